/*
 * Double-buffered canvas: all drawing goes through the shared FileViewer.gfx into an off-screen
 * image, and paint just copies that image to the screen while counting frames into fps. Key events
 * are not handled here; they are stored in static FileViewer fields that the UI loop polls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BaseCanvas extends Canvas {
    static int fps=0;
    private static int frames=0;
    private static Image buffer;

    BaseCanvas() {
        super();
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
        FileViewer.gfx = buffer.getGraphics();
    }

    /**
     * The buffer is made again at the new size, so the stored dimensions never exceed it.
     */
    protected void sizeChanged(int newWidth, int newHeight) {
        buffer = Image.createImage(newWidth, newHeight);
        FileViewer.gfx = buffer.getGraphics();
        FileViewer.width = newWidth;
        FileViewer.height = newHeight;
    }

    public void paint(Graphics g) {
        ++frames;
        // Throttle slot 1 returns 0 once at least 1000 ms have passed, so fps holds the number of
        // paints in the last one-second window.
        if(FileBrowser.throttle(1000,1)==0) {
            fps=frames;
            frames=0;
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int keyCode) {
        FileViewer.pendingKey = keyCode;
        FileViewer.lastKey = keyCode;
    }

    public void keyReleased(int ignored) {
        FileViewer.lastKey = 0;
    }
}
