/*
 * Drives the MIDlet through MidletHarness to check folder browsing. It builds files under the
 * emulated phone root, then starts the MIDlet once. It enters /phone/ and checks the order of the
 * listing, then visits an empty folder and pages through a 40-file folder. Finally it holds BACK
 * to climb up to "/". currentDir reads FileViewer's static field so the hold conditions can tell
 * when a level change has happened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Job 2: moving through folders with the picker. */
public class BrowseIT {

    static String currentDir()
    {
        return (String) MidletHarness.field("FileViewer", "currentDir");
    }

    @Test
    public void browsesFoldersUpAndDown() throws Exception
    {
        MidletHarness.folder("phone/empty");
        // Forty files make the folder taller than one screen, so a page down has room to move.
        for (int i=0;i<40;i++) MidletHarness.write("phone/full/f"+i+".txt", new byte[] {'x'});
        MidletHarness.write("phone/a.txt", new byte[] {'a'});
        MidletHarness.write("phone/b.png", new byte[] {'b'});
        MidletHarness.start();

        MidletHarness.enter(0, "/phone/");
        // ".../" first, then the folders, then the files
        List<String> entries=MidletHarness.listing();
        assertEquals(".../", entries.get(0));
        // There are exactly two folders, so entries 1 and 2 must be them if folders come first.
        assertTrue(entries.get(1).endsWith("/") && entries.get(2).endsWith("/"));
        List<String> names=new ArrayList<String>(entries.subList(1, entries.size()));
        // Sorted because only the group order is checked, not the order within each group.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "b.png", "empty/", "full/"), names);

        MidletHarness.enter(entries.indexOf("empty/"), "/phone/empty/");
        assertEquals(Arrays.asList(".../"), MidletHarness.listing());
        MidletHarness.enter(0, "/phone/");

        // a page down scrolls the list by a screen of rows, a page up back to the top
        MidletHarness.enter(entries.indexOf("full/"), "/phone/full/");
        int lineHeight=MidletHarness.number("lineHeight");
        // Rows that fit between the 20-pixel bars of the 220-pixel screen, less one; with
        // lineHeight 16, 200/16-1 gives 11 rows, so a page down moves offset 6 to 176.
        int rows=(220-20)/lineHeight-1;
        assertEquals(rows*lineHeight, MidletHarness.step(MidletHarness.RIGHT, 6));
        assertEquals(0, MidletHarness.step('2', 6));

        // Each hold releases as soon as currentDir changes, so each hold climbs exactly one level.
        MidletHarness.hold(MidletHarness.BACK, () -> "/phone/".equals(currentDir()));
        MidletHarness.hold(MidletHarness.BACK, () -> "/".equals(currentDir()));
        assertEquals(Arrays.asList("phone/"), MidletHarness.listing());

        // back at "/" stays at the roots
        MidletHarness.hold(MidletHarness.BACK, () -> { MidletHarness.sleep(300); return true; });
        assertEquals("/", currentDir());
        assertEquals(Arrays.asList("phone/"), MidletHarness.listing());
    }
}
