/*
 * Checks that opening a file of an unknown extension shows a two-entry choice, text first and
 * image second. FIRE on the first entry opens the text viewer, entry 1 opens the image viewer, and
 * BACK returns to the folder. ask opens the named entry and waits until the picker's list holds
 * only that choice. The two .dat files hold plain text and PNG bytes, so each pick has data to
 * load.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 5: a file of another extension is opened as text or image, as the user picks. */
public class OpenAsIT {

    static void ask(String name)
    {
        MidletHarness.open(MidletHarness.list(2).indexOf(name));
        MidletHarness.waitFor(() -> Arrays.asList("Текст", "Изображение").equals(MidletHarness.list(2)));
    }

    @Test
    public void opensAsTextOrImageOrNothing() throws Exception
    {
        MidletHarness.write("phone/note.dat", "hello".getBytes("US-ASCII"));
        MidletHarness.write("phone/pic.dat", ImageIT.png(30, 40));
        MidletHarness.start();
        MidletHarness.enter(0, "/phone/");

        ask("note.dat");
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor(() -> Arrays.asList("hello").equals(MidletHarness.list(0)));
        MidletHarness.close("/phone/");

        ask("pic.dat");
        // One DOWN step moves to the image entry before FIRE.
        MidletHarness.open(1);
        MidletHarness.waitFor(() -> MidletHarness.number("imageWidth")==30);
        MidletHarness.close("/phone/");

        // back leaves the question for the folder, and neither viewer loads the file
        ask("pic.dat");
        MidletHarness.hold(MidletHarness.BACK, () -> MidletHarness.list(2).contains("pic.dat")
                && "".equals(MidletHarness.field("FileViewer", "currentFile")));
        // The pause gives a wrongly started load time to finish, so the following checks on list 0
        // and imageWidth would see it.
        MidletHarness.sleep(300);
        assertEquals("/phone/", MidletHarness.field("FileViewer", "currentDir"));
        assertEquals(Arrays.asList("hello"), MidletHarness.list(0));
        assertEquals(30, MidletHarness.number("imageWidth"));
    }
}
