import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 3: .txt files in the text viewer. */
public class TextIT {

    static final String DIR="/phone/texts/";

    /** Opens name from the folder and waits until its loader thread has read it. */
    static List<String> show(String name)
    {
        final Object before=MidletHarness.field("FileBrowser", "threadLoad");
        MidletHarness.open(MidletHarness.list(2).indexOf(name));
        MidletHarness.waitFor(() -> {
            Thread loader=(Thread) MidletHarness.field("FileBrowser", "threadLoad");
            return loader!=before && loader.getState()==Thread.State.TERMINATED;
        });
        assertEquals(DIR+name, MidletHarness.field("FileViewer", "currentFile"));
        return MidletHarness.list(0);
    }

    @Test
    public void readsWrapsAndScrollsText() throws Exception
    {
        MidletHarness.write("phone/texts/cp.txt", "Привет, мир".getBytes("windows-1251"));
        MidletHarness.write("phone/texts/bom.txt", "\uFEFFПривет".getBytes("UTF-8"));
        StringBuilder page=new StringBuilder();
        for (int i=0;i<40;i++) page.append("line ").append(i).append("\r\n");
        MidletHarness.write("phone/texts/long.txt", page.toString().getBytes("US-ASCII"));
        MidletHarness.write("phone/texts/short.txt", "short".getBytes("US-ASCII"));
        MidletHarness.start();
        // the line is too wide only from its last word on, which is wrapped at the CR or "." after it
        Font font=((Font[]) MidletHarness.field("FileBrowser", "fonts"))[0];
        String wide=new String(new char[(176-10)/font.charWidth('a')-1]).replace('\0', 'x')+" yy";
        MidletHarness.write("phone/texts/wrap.txt", (wide+"\r\n"+wide+".").getBytes("US-ASCII"));
        MidletHarness.enter(0, "/phone/");
        MidletHarness.enter(1, DIR);

        assertEquals(Arrays.asList("Привет, мир"), show("cp.txt"));
        MidletHarness.close(DIR);
        assertTrue(show("bom.txt").get(0).endsWith("Привет"));
        MidletHarness.close(DIR);

        // each wide line wraps at its space, and CR or the file's last byte still ends it
        String head=wide.substring(0, wide.length()-2);
        assertEquals(Arrays.asList(head, "yy", head, "yy."), show("wrap.txt"));
        MidletHarness.close(DIR);

        assertEquals(41, show("long.txt").size());
        int lineHeight=MidletHarness.number("lineHeight");
        assertEquals(-lineHeight, MidletHarness.step(MidletHarness.DOWN, 1));
        assertEquals(-(1+220/lineHeight)*lineHeight, MidletHarness.step(MidletHarness.RIGHT, 1));
        MidletHarness.close(DIR);

        assertEquals(1, show("short.txt").size());
        assertEquals(0, MidletHarness.settled(1));
        MidletHarness.close(DIR);
    }
}
