/*
 * Runs the whole UI on its own thread: runApp resets shared state, calls initUI and then calls
 * FileBrowser.openFile forever, which leads through chooseFile, sometimes pickFileType, and then
 * showText or showImage. Each screen is a polling loop that draws into the shared gfx buffer,
 * samples keys with updateKeys, eases moving positions with approach, and pushes the frame out
 * with repaint and serviceRepaints. Key fields are written by the canvas callbacks on the event
 * thread and read here. offsets holds eased pixel positions by slot: 1 for text scroll, 3 and 6
 * for the picker, and 4 and 5 for the image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileViewer extends BaseCanvas implements Runnable {
    public FileViewer() {
        super();
        setFullScreenMode(true);
    }

/**
 * Set by the MIDlet before this thread starts; the static methods use it for repaint, size and
 * getGameAction.
 */
public static FileViewer instance;
    public final void run() {
        try {
            FileViewer.runApp();
        }  catch(Exception e) {}
    }

    public static void setInkBlack() {
        FileViewer.gfx.setColor(0, 0, 0);
    }

    public static void setInkBlue() {
        FileViewer.gfx.setColor(0, 0x92, 255);
    }

    /**
     * Clears the screen to white, draws the header and footer bars and a grey frame, and leaves
     * the clip on the frame interior from (4,19) to (width-3,height-22). drawSoftKey and drawTitle
     * widen the clip for their text and then restore this same rectangle.
     */
    public static void drawFrame() {
        FileViewer.gfx.setClip(0, 0, FileViewer.width, FileViewer.height);
        FileViewer.gfx.setColor(255, 255, 255);
        FileViewer.gfx.fillRect(0, 0, FileViewer.width, FileViewer.height);
        FileViewer.gfx.setColor(204, 204, 204);
        FileBrowser.drawHeader();
        FileViewer.gfx.drawRect(3, 18, FileViewer.width - 6, FileViewer.height - 40);
        FileViewer.gfx.setClip(4, 19, FileViewer.width - 7, FileViewer.height - 41);
    }

    /**
     * At most once per 100 ms (slot 0) this moves the pending press into pressedKey and copies the
     * key held now into heldKey. Between ticks both read 0, so a loop sees a press once and a held
     * key repeats at the tick rate.
     */
    public static void updateKeys() {
        if(FileBrowser.throttle(100, 0)==0) {
            int key=FileViewer.pendingKey;
            FileViewer.pendingKey=0;
            FileViewer.pressedKey=key;
            FileViewer.heldKey=FileViewer.lastKey;
        }
        else {
            FileViewer.pressedKey=FileViewer.heldKey=0;
        }
    }

    /**
     * Returns the game action of a key, but 0 for digit keys 2, 4, 5, 6 and 8 and for code 0. This
     * keeps those digits from also firing the direction checks, because the viewers test KEY_NUM2,
     * 4, 6 and 8 on their own.
     */
    private static int mapKey(int keyCode) {
        return !((keyCode==Canvas.KEY_NUM2)|(keyCode==Canvas.KEY_NUM4)|(keyCode==Canvas.KEY_NUM6)|(keyCode==Canvas.KEY_NUM8)|(keyCode==Canvas.KEY_NUM5))?(keyCode!=0?instance.getGameAction(keyCode):0):0;
    }

    /**
     * Moves offsets[slot] a divisor-th of the way toward target*unit and then one more pixel, so
     * it keeps moving when the fraction rounds to 0 and stops exactly on target. For example,
     * offset 0, target 10, unit 15 and divisor 3 give 50 and then 51, and the next call gives 84
     * and then 85.
     */
    public static void approach(int target, int slot, int unit, int divisor) {
        if(FileViewer.offsets[slot] < target * unit) {
            FileViewer.offsets[slot] += (target * unit - FileViewer.offsets[slot]) / divisor;
        } else if(FileViewer.offsets[slot] > target * unit) {
            FileViewer.offsets[slot] -= (FileViewer.offsets[slot] - target * unit) / divisor;
        }

        if(FileViewer.offsets[slot] < target * unit) {
            ++FileViewer.offsets[slot];
        } else if(FileViewer.offsets[slot] > target * unit) {
            --FileViewer.offsets[slot];
        }

    }

    /**
     * The thumb is visible/total of the track, at least 2 px, and nothing is drawn when total is
     * 0, so position, total and visible only need to share one unit. A nonzero vertical draws a 6
     * px bar at the right edge over height-42 px starting at y 19; otherwise a 4 px bar is drawn
     * at y height-25.
     */
    public static void drawScrollbar(int position, int total, int visible, int vertical) {
        setInkBlack();
        if(vertical!=0 ) {
            int size=total>0?visible*(FileViewer.height-42)/total:0;
            if(size<2) {
                size=2;
            }

            if(total>0) {
                FileViewer.gfx.fillRect(width-6, position*(FileViewer.height-42)/total+19, 6, size);
            }
        } else {
            int  size=total>0?visible*(FileViewer.width-8)/total:0;
            if(size<2) {
                size=2;
            }

            if(total>0) {
                FileViewer.gfx.fillRect(position*(FileViewer.width-4)/total+4, FileViewer.height-25, size, 4);
            }
        }
    }

    /**
     * align 1 is left, 2 is centred in bold, and 3 is right; drawText adds 16, so the label sits
     * at y height-lineHeight.
     */
    public static void drawSoftKey(String label, int align) {
        FileViewer.gfx.setClip(0, 0, FileViewer.width, FileViewer.height);
        setInkBlack();
        FileBrowser.setFontStyle(0);
        if(align==1) {
            FileBrowser.drawText(label, -1, FileViewer.height - lineHeight - 16);
        } else if(align==2) {
            FileBrowser.setFontStyle(1);
            FileBrowser.drawText(label, -2, FileViewer.height - lineHeight - 16);
        } else if(align==3) {
            FileBrowser.drawText(label, -3, FileViewer.height - lineHeight - 16);
        }

        FileViewer.gfx.setClip(4, 19, FileViewer.width - 7, FileViewer.height - 41);
        FileBrowser.setFontStyle(0);
    }

    /**
     * An x of 0 is not one of drawText's codes, so the title starts at the left edge, and y -16
     * becomes 0 once drawText adds its 16.
     */
    public static void drawTitle(String title) {
        FileViewer.gfx.setClip(0, 0, FileViewer.width, FileViewer.height);
        FileBrowser.setFontStyle(1);
        setInkBlack();
        FileBrowser.drawText(title, 0, -16);
        FileBrowser.setFontStyle(0);
        FileViewer.gfx.setClip(4, 19, FileViewer.width - 7, FileViewer.height - 41);
    }

    /**
     * While a load runs, only the progress bar strip is redrawn and needsRedraw is set. After the
     * load ends, the next call redraws the header and footer once to cover the bar and clears the
     * flag.
     */
    private static void updateHeader() {
        if(progressTotal>0 & progressTotal!=FileViewer.readPos) {
            FileViewer.gfx.setClip(0, FileViewer.height - 19, FileViewer.width, FileViewer.height);
            FileBrowser.drawProgress(FileViewer.readPos, FileViewer.progressTotal);
            FileViewer.gfx.setClip(4, 19, FileViewer.width - 7, FileViewer.height - 41);
            FileViewer.needsRedraw =-1;
        } else if(needsRedraw!=0) {
            FileViewer.gfx.setClip(0, 0, FileViewer.width, FileViewer.height);
            FileBrowser.drawHeader();
            FileViewer.gfx.setClip(4, 19, FileViewer.width - 7, FileViewer.height - 41);
            FileViewer.needsRedraw=0;
        }

    }

    /**
     * Repeats pickItem until a file is chosen. An entry longer than one character and not ending
     * in '/' is a file. ".../" or a cancelled pick (-1) goes up through parentPath, and any other
     * entry is appended to currentDir; for example, "/" plus the root "E:/" gives "/E:/", and
     * going up from there returns to "/", which lists the roots again.
     */
    public static void chooseFile() {
        int index=0;
        FileBrowser.loadDir(FileViewer.currentDir);
        FileViewer.currentFile = "";

        String item;
        do {
            FileViewer.updateKeys();
            index=FileBrowser.pickItem(FileViewer.currentDir);
            item=FileBrowser.listGet(index,2);
            if((item.length()>1 ) & (FileBrowser.endsWithIgnoreCase(item, "/")==-1) ) {
                FileViewer.currentFile = FileViewer.currentDir + item;
            } else {
                if(item.compareTo(".../")==0|index==-1) {
                    FileViewer.currentDir = FileBrowser.parentPath(FileViewer.currentDir);
                } else {
                    FileViewer.currentDir = FileViewer.currentDir + item;
                }
                // Clears the -5 left by the pick that ended, so the next pickItem does not return
                // before any input.
                FileViewer.updateKeys();
               FileBrowser.loadDir(FileViewer.currentDir);
            }

            FileViewer.updateKeys();
        } while(FileViewer.currentFile.compareTo("")==0 );

        // A loader still reading an earlier text file stops, because its loop needs progressTotal
        // above 0.
        FileViewer.progressTotal=0;
    }

    public static int pickFileType() {
        FileBrowser.parseList("Текст;Изображение");
        return FileBrowser.pickItem("Открыть как") + 1;
    }

    /**
     * scrollPos counts lines and stays at 0 or below. offsets[1] eases toward scrollPos*lineHeight
     * with divisor 25, and the first row drawn is -offsets[1]/lineHeight. Rows may still arrive
     * from the loader, so listLen and the scroll limit grow while the text is shown.
     */
    public static void showText() {
        boolean done;

        do {
            FileViewer.updateKeys();
            FileViewer.drawFrame();
            FileViewer.setInkBlack();
            FileViewer.drawTitle(FileViewer.currentFile);
            FileViewer.drawSoftKey("Закрыть", 3);
            int visibleRows = (FileViewer.height - (38 + FileViewer.lineHeight)) / FileViewer.lineHeight;
            FileViewer.drawScrollbar(-(FileViewer.offsets[1] / FileViewer.lineHeight), FileBrowser.listLen(0), visibleRows, -1);
            FileViewer.approach(FileViewer.scrollPos, 1, FileViewer.lineHeight, 25);
            int line = -FileViewer.offsets[1] / FileViewer.lineHeight;

            // The >= test also draws the row just past the end, which listGet returns as "".
            // Drawing stops once the rows after the first one drawn exceed the screen.
            while(FileBrowser.listLen(0) >= line) {
                FileBrowser.drawText(FileBrowser.listGet(line, 0), 4, FileViewer.offsets[1] + line * FileViewer.lineHeight + 2);
                if(line - -FileViewer.offsets[1] / FileViewer.lineHeight + 2 > FileViewer.height / FileViewer.lineHeight) {
                    break;
                }

                ++line;
            }

            FileViewer.updateHeader();
            FileViewer.instance.repaint();
            FileViewer.instance.serviceRepaints();
            if(mapKey(FileViewer.heldKey) == Canvas.DOWN) {
                --FileViewer.scrollPos;
            }

            if(mapKey(FileViewer.heldKey) == Canvas.UP) {
                ++FileViewer.scrollPos;
            }

            if(mapKey(FileViewer.heldKey) == Canvas.RIGHT | FileViewer.heldKey == Canvas.KEY_NUM8) {
                FileViewer.scrollPos -= FileViewer.height / FileViewer.lineHeight;
            }

            if(mapKey(FileViewer.heldKey) == Canvas.LEFT | FileViewer.heldKey == Canvas.KEY_NUM2) {
                FileViewer.scrollPos += FileViewer.height / FileViewer.lineHeight;
            }

            // Keeps scrollPos between -(lines-visibleRows) and 0; for example, 100 lines and 18
            // rows allow -82. With fewer lines than rows the second check sets it to 0.
            if(-FileViewer.scrollPos > FileBrowser.listLen(0) - visibleRows) {
                FileViewer.scrollPos = -(FileBrowser.listLen(0) - visibleRows);
            }

            if(FileViewer.scrollPos > 0) {
                FileViewer.scrollPos = 0;
            }

            done = mapKey(FileViewer.pressedKey) == Canvas.FIRE | FileViewer.pressedKey == -7;
        } while(!done);

        // Resets the scroll for the next file, and stops the loader if it is still reading.
        FileViewer.scrollPos = 0;
        FileViewer.progressTotal = 0;
    }

    public static void showImage() {
        int offsetY = 0;
        int offsetX = 0;
        // The eased image position starts a screen below and to the right, so the image slides in
        // toward the targets offsetX and offsetY.
        FileViewer.offsets[4] = FileViewer.height + 16;
        FileViewer.offsets[5] = FileViewer.width + 4;

        do {
            FileViewer.drawFrame();
            FileViewer.setInkBlack();
            FileViewer.updateKeys();
            FileViewer.approach(offsetY, 4, 1, FileViewer.lineHeight);
            FileViewer.approach(offsetX, 5, 1, FileViewer.lineHeight);
            FileViewer.updateHeader();
            if(mapKey(FileViewer.heldKey) == Canvas.DOWN) {
                offsetY -= 27;
            }

            if(mapKey(FileViewer.heldKey) == Canvas.UP) {
                offsetY += 27;
            }

            if(mapKey(FileViewer.heldKey) == Canvas.LEFT) {
                offsetX += 27;
            }

            if(mapKey(FileViewer.heldKey) == Canvas.RIGHT) {
                offsetX -= 27;
            }

            if(FileViewer.heldKey == Canvas.KEY_NUM8) {
                offsetY -= FileViewer.height - 40;
            }

            if(FileViewer.heldKey == Canvas.KEY_NUM2) {
                offsetY += FileViewer.height - 40;
            }

            if(FileViewer.heldKey == Canvas.KEY_NUM4) {
                offsetX += FileViewer.width - 4;
            }

            if(FileViewer.heldKey == Canvas.KEY_NUM6) {
                offsetX -= FileViewer.width - 4;
            }

            // offsetY stays between -(imageHeight-(height-22)) and 16, and offsetX between
            // -(imageWidth-(width-4)) and 2. The upper bound is applied last, so an image smaller
            // than the view ends up at 16 and 2.
            if(offsetY < -(FileViewer.imageHeight - (FileViewer.height - 22))) {
                offsetY = -(FileViewer.imageHeight - (FileViewer.height - 22));
            }

            if(offsetY > 16) {
                offsetY = 16;
            }

            if(offsetX < -(FileViewer.imageWidth - (FileViewer.width - 4))) {
                offsetX = -(FileViewer.imageWidth - (FileViewer.width - 4));
            }

            if(offsetX > 2) {
                offsetX = 2;
            }

            FileViewer.gfx.drawImage(FileViewer.image, FileViewer.offsets[5], FileViewer.offsets[4], Graphics.TOP | Graphics.LEFT);
            FileViewer.drawScrollbar(-FileViewer.offsets[4], FileViewer.imageHeight, FileViewer.height - 19, -1);
            FileViewer.drawScrollbar(-FileViewer.offsets[5], FileViewer.imageWidth, FileViewer.width - 4, 0);

            FileViewer.drawTitle(FileViewer.currentFile);
            FileViewer.drawSoftKey("Закрыть", 3);
            FileViewer.instance.repaint();
            FileViewer.instance.serviceRepaints();
        } while(!(mapKey(FileViewer.pressedKey) == Canvas.FIRE | FileViewer.pressedKey == -7));

    }

    /**
     * Resets every shared field before initUI fills in width, height and lineHeight. currentDir
     * "/" makes the first listing show the file system roots. Each return from openFile, through
     * close or failure, starts a new pick in the directory last visited.
     */
    public static void runApp() {
        FileViewer.pendingKey = 0;
        FileViewer.lastKey = 0;
        FileViewer.pressedKey = 0;
        FileViewer.heldKey = 0;
        FileViewer.width = 0;
        FileViewer.height = 0;
        FileViewer.scrollPos = 0;
        FileViewer.lineHeight = 0;
        FileViewer.readPos = 0;
        FileViewer.progressTotal = 0;
        FileViewer.offsets = new int[11];
        FileViewer.currentDir = "";
        FileViewer.currentFile = "";
        FileViewer.imageHeight = 0;
        FileViewer.imageWidth = 0;
        FileViewer.image = Image.createImage(1, 1);
        FileViewer.needsRedraw = 0;
        FileBrowser.initUI();
        FileViewer.currentDir = "/";

        while(true) {
            FileBrowser.openFile();
        }
    }
        /**
         * pendingKey holds a press not yet taken by updateKeys, and lastKey the key down now (0
         * after release); pressedKey and heldKey are their per-tick samples.
         */
        public static int pendingKey;
        public static int lastKey;
        public static int pressedKey;
        public static int heldKey;

        public static int width;
        public static int height;

        /**
         * Lines scrolled in showText, 0 or negative.
         */
        private static int scrollPos;

        public static int lineHeight;
        /**
         * Loader progress in bytes: readPos is the last byte index read and progressTotal the
         * size, or 0 when no text load is running.
         */
        public static int readPos;
        public static int progressTotal;
        public static int[] offsets;
        private static String currentDir;
        public static String currentFile;
        public static int imageHeight;
        public static int imageWidth;
        public static Image image;
        /**
         * Set to -1 after the progress bar is drawn, so that updateHeader repaints the header once
         * when the load ends.
         */
        private static int needsRedraw;
            /**
             * Graphics of the off-screen buffer; BaseCanvas replaces it whenever the buffer is
             * recreated.
             */
            public static Graphics gfx;
}
