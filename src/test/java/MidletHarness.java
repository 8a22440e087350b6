import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs the built JAR in MicroEmulator as its users do, over a file system under a temporary
 * user.home, drives it with keys and reads the MIDlet's static fields. The MIDlet lives once per
 * JVM, so each test class makes its files, then calls start once.
 */
final class MidletHarness {
    static final int DOWN=-2, RIGHT=-4, FIRE=-5, BACK=-7;
    /** The folder whose subfolders are the file system's roots. */
    static final File FILESYSTEM;

    static {
        try {
            File home=Files.createTempDirectory("midlet-home").toFile();
            System.setProperty("user.home", home.getPath());
            FILESYSTEM=new File(home, ".microemulator/filesystem");
        } catch(IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void write(String path, byte[] data) throws IOException
    {
        File file=new File(FILESYSTEM, path);
        file.getParentFile().mkdirs();
        FileOutputStream out=new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static void folder(String path)
    {
        new File(FILESYSTEM, path).mkdirs();
    }

    /** Starts the MIDlet and waits for the browser at "/". */
    static void start()
    {
        Thread host=new Thread(() -> Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                "--appclasspath", System.getProperty("midlet.jar"), "MainMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> "/".equals(field("FileViewer", "currentDir")) && list(2).size()>0);
        listing();
    }

    static Object field(String cls, String name)
    {
        try {
            Field f=Class.forName(cls, false, MIDletResourceLoader.classLoader).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch(Exception e) {
            throw new IllegalStateException(cls+"."+name, e);
        }
    }

    static int number(String name)
    {
        return ((Integer) field("FileViewer", name)).intValue();
    }

    static int offset(int slot)
    {
        return ((int[]) field("FileViewer", "offsets"))[slot];
    }

    static List<String> list(int handle)
    {
        return new ArrayList<String>(((Vector[]) field("FileBrowser", "VList"))[handle]);
    }

    /** Polls until the condition holds; it may throw while the MIDlet is still starting. */
    static void waitFor(BooleanSupplier condition)
    {
        long end=System.currentTimeMillis()+20000;
        while (true) {
            try {
                if (condition.getAsBoolean()) return;
            } catch(RuntimeException e) {
                if (System.currentTimeMillis()>end) throw e;
            }
            if (System.currentTimeMillis()>end) throw new AssertionError("timed out");
            sleep(5);
        }
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch(InterruptedException e) {}
    }

    /** A press the MIDlet reads once as pressedKey. */
    static void press(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Holds a key, read as heldKey at every 100 ms sample, until the state changes. */
    static void hold(int key, BooleanSupplier changed)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            waitFor(changed);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    /** Waits until what value reads has held still for 200 ms and returns it. */
    static <T> T settled(Supplier<T> value)
    {
        T last=value.get();
        long since=System.currentTimeMillis();
        while (System.currentTimeMillis()-since<200) {
            sleep(5);
            T now=value.get();
            if (!now.equals(last)) {
                last=now;
                since=System.currentTimeMillis();
            }
        }
        return last;
    }

    static int settled(final int slot)
    {
        return settled(() -> offset(slot)).intValue();
    }

    /** The entries that the picker shows, once loadDir has filled them. */
    static List<String> listing()
    {
        return settled(() -> list(2));
    }

    /** One held-key move: holds the key until offsets[slot] starts to change, then lets it settle. */
    static int step(int key, int slot)
    {
        final int from=settled(slot);
        hold(key, () -> offset(slot)!=from);
        return settled(slot);
    }

    /** Opens entry index of the list shown by the picker, which starts on the first entry. */
    static void open(int index)
    {
        for (int i=0;i<index;i++) step(DOWN, 3);
        press(FIRE);
    }

    /** Opens the folder at index and waits until the browser shows dir. */
    static void enter(int index, final String dir)
    {
        open(index);
        waitFor(() -> dir.equals(field("FileViewer", "currentDir")));
        listing();
    }

    /** Closes a viewer with back and checks that the browser shows dir again. */
    static void close(String dir)
    {
        press(BACK);
        waitFor(() -> "".equals(field("FileViewer", "currentFile")));
        assertEquals(dir, field("FileViewer", "currentDir"));
    }
}
