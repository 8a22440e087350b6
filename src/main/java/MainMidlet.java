import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private Display display;


    /************************************************************************
     *                               MIDlet implementation...
     *************************************************************************/

    public void startApp() {
        // FileViewer.instance must exist before runApp, because runApp and initUI read it for
        // size, key mapping and repaints.
        FileViewer.instance = new FileViewer();
        display = Display.getDisplay(this);
        display.setCurrent(FileViewer.instance);

        try {
            // runApp loops without end, so it runs on its own thread and startApp returns.
            new Thread(FileViewer.instance).start();
        }  catch(Exception e) {}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }


}
