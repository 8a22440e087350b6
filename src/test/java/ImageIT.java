import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Job 4: .png files in the image viewer. */
public class ImageIT {

    static final String DIR="/phone/";

    static byte[] png(int width, int height) throws Exception
    {
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Opens name from the folder and waits until it is loaded at the given width. */
    static void show(String name, final int width)
    {
        MidletHarness.open(MidletHarness.list(2).indexOf(name));
        MidletHarness.waitFor(() -> MidletHarness.number("imageWidth")==width);
        assertEquals(DIR+name, MidletHarness.field("FileViewer", "currentFile"));
    }

    @Test
    public void showsAndScrollsImages() throws Exception
    {
        MidletHarness.write("phone/big.png", png(400, 300));
        MidletHarness.write("phone/tiny.png", png(20, 30));
        MidletHarness.start();
        MidletHarness.enter(0, DIR);

        show("big.png", 400);
        assertEquals(300, MidletHarness.number("imageHeight"));
        // offsets[4] and [5] are where the image is drawn; it slides in to the top left
        assertEquals(16, MidletHarness.settled(4));
        assertEquals(2, MidletHarness.settled(5));
        assertEquals(16-27, MidletHarness.step(MidletHarness.DOWN, 4));
        assertEquals(2-27, MidletHarness.step(MidletHarness.RIGHT, 5));
        // a screen down stops where the bottom of the image shows
        assertEquals(-(300-(220-22)), MidletHarness.step('8', 4));
        MidletHarness.close(DIR);

        show("tiny.png", 20);
        assertEquals(16, MidletHarness.settled(4));
        assertEquals(2, MidletHarness.settled(5));
        MidletHarness.close(DIR);
    }
}
