import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Job 1: the MIDlet starts with its palette and screen size, the browser at "/" on the roots. */
public class StartIT {

    @Test
    public void opensAtTheRootsWithTheScreenAndPalette()
    {
        MidletHarness.folder("phone");
        MidletHarness.folder("card");
        MidletHarness.start();

        List<String> roots=MidletHarness.list(2);
        Collections.sort(roots);
        assertEquals(Arrays.asList("card/", "phone/"), roots);
        assertEquals(176, MidletHarness.number("width"));
        assertEquals(220, MidletHarness.number("height"));
        assertTrue(MidletHarness.number("lineHeight")>0);

        int[] colors=(int[]) MidletHarness.field("FileBrowser", "Colors");
        assertEquals(0xCCCCCC, colors[0] & 0xFFFFFF);
        assertEquals(0x000000, colors[35] & 0xFFFFFF);
        assertEquals(0xEEEEEE, colors[36] & 0xFFFFFF);
        assertEquals(0x0092FF, colors[48] & 0xFFFFFF);

        // the header and footer on screen take the palette, and the footer's fps count runs
        final Image screen=(Image) MidletHarness.field("BaseCanvas", "buffer");
        final int[] pixel=new int[1];
        MidletHarness.waitFor(() -> {
            screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            int top=pixel[0];
            screen.getRGB(pixel, 0, 1, 0, 220-20, 1, 1);
            return (top & 0xFFFFFF)==0xCCCCCC && (pixel[0] & 0xFFFFFF)==0xCCCCCC;
        });
        MidletHarness.waitFor(() -> ((Integer) MidletHarness.field("BaseCanvas", "fps")).intValue()>0);

        // turned to 220x176 as the emulator's Resize dialog does it, the screen is drawn to its new edge
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 220, 176));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        MidletHarness.waitFor(() -> {
            ((Image) MidletHarness.field("BaseCanvas", "buffer")).getRGB(pixel, 0, 1, 219, 176-20, 1, 1);
            return (pixel[0] & 0xFFFFFF)==0xCCCCCC;
        });
    }
}
