/*
 * Reads directory listings and file contents into numbered string lists, and draws shared screen
 * pieces such as text rows, the header and the progress bar. openFile runs the directory picker,
 * opens a FileConnection and chooses the view type by extension or by asking. It then starts a
 * loader thread (run) that fills list 0 with wrapped text lines or sets FileViewer.image, while
 * the calling thread shows the viewer. The two threads share static state: type and encoding here,
 * and FileViewer.readPos and progressTotal for progress. initUI has to run first, because it
 * creates the lists, fonts and palette that the other methods use.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class FileBrowser implements Runnable {

    /**
     * Lists are addressed by handle: 0 holds the loaded text rows, 2 the entries shown by
     * pickItem, and 3 is scratch space for files while a directory listing is ordered.
     */
    private static Vector[] VList = new Vector[10];
    private static Thread threadLoad=null;
    /**
     * Palette taken from one pixel column of /res.png: entries 0-35 colour the header and footer
     * bars, 36-47 the empty progress track and 48-59 its filled part.
     */
    private static int Colors[]=new int[60];
    /**
     * Time of the last 0 result per throttle slot; slot 0 paces key polling and slot 1 the fps
     * counter.
     */
    private static long[] throttleTimer = new long[10];
    /**
     * Set by openFile just before a loader is built, and picked up by that loader's conn field
     * initializer.
     */
    private static FileConnection fileConn;
    /**
     * Written by the loader and read by decodeText; the text loop also runs only while it is
     * longer than one character.
     */
    private static String encoding="";
    /**
     * 0 means nothing to load, 1 text and 2 image; the loader switches on it, so openFile sets it
     * before starting the thread.
     */
    private static int type = 0;
    private static Font fonts[]=new Font[4];
    // Each loader keeps the connection it was made for, so an old loader closes only its own.
    private final FileConnection conn=fileConn;

    private static void listClear(int handle)
    {
        VList[handle].removeAllElements();
    }

    private static void listAdd(String item, int handle)
    {
        VList[handle].addElement(item);
    }

    /**
     * An index out of range or a missing list gives an empty string instead of an exception, so a
     * cancelled pick (index -1) reads as "".
     */
    public static String listGet(int ID, int handle)
    {
        String ret="";
        try  { ret=(String) VList[handle].elementAt(ID); } catch(Exception e) {}
        return ret;
    }

    /**
     * Returns 0 when the list does not exist yet.
     */
    public static int listLen(int handle)
    {
        int ret=0;
        try  { ret=VList[handle].size(); } catch(Exception e) {}
        return ret;
    }

    /**
     * A path of two characters or fewer, such as "/", lists the file system roots instead of a
     * directory. Otherwise ".../" comes first, then the folders and then the files, each group in
     * listing order. Any failure is swallowed and leaves list 2 empty or partly filled.
     */
    public static void loadDir(String path)
    {
        listClear(2);

        try {
            Enumeration e;
            if (path.length()<=2)
            {
                e = FileSystemRegistry.listRoots();
                while (e.hasMoreElements()) {
                    listAdd( (String) e.nextElement(), 2);
                }
            }
            else
            {
                listAdd(".../",2);
                final FileConnection fc = (FileConnection)
                        Connector.open("file://"+path);
                // The connection is closed as soon as list() has returned, before its entries are
                // walked.
                try {
                    e=fc.list();
                } finally {
                    fc.close();
                }
                String part;
                while (e.hasMoreElements()) {
                    part=( (String) e.nextElement());
                    if (part.endsWith("/"))
                        listAdd( part, 2);
                    else
                        listAdd( part, 3);
                }
                // folders first, then files
                for (int i=0;i<listLen(3);i++) listAdd(listGet(i, 3), 2);

                listClear(3);
            }
        } catch(Exception e2) {}
    }



    /**
     * Each char of s holds one raw byte, because run builds rows with (char) got. getBytes turns
     * the string back into bytes with the platform default encoding, and they are then decoded
     * with the detected charset. On failure the exception message is shown in place of the row.
     */
    private static String decodeText(String s)
    {
        try {
            return new String(s.getBytes(),encoding);
        }  catch(Exception e)
        {
            return ""+e.getMessage();

        }
    }

    /**
     * An x of -1, -2 or -3 means left at 2, centred, or right-aligned, all measured with the plain
     * font. The text is drawn 16 px below y and skipped unless y lies strictly between
     * -(lineHeight+16) and height; for example, with lineHeight 14, rows with y of -30 or less are
     * dropped.
     */
    public static void drawText(String text, int x, int y)
    {
        if (x==-1) x=2;
        if (x==-2) x=(FileViewer.width/2)-(fonts[0].stringWidth(text)/2);
        if (x==-3) x=FileViewer.width-(fonts[0].stringWidth(text)) ;
        if ((y>-(FileViewer.lineHeight+16)) & (y<FileViewer.height))
            FileViewer.gfx.drawString(text, x, y+16, 0);
    }

    /**
     * Blocks in chooseFile until a file is picked. Any exception returns quietly, and runApp then
     * calls openFile again.
     */
    public static void openFile()
    {
        try {
            FileViewer.chooseFile();

            fileConn = (FileConnection)
                    Connector.open("file://"+FileViewer.currentFile);

            if (FileViewer.currentFile.endsWith(".txt"))  type=1;
            else if (FileViewer.currentFile.endsWith(".png"))  type=2;
            else type=0;

            // pickFileType gives 1 or 2, or 0 when the choice is cancelled (pickItem's -1 plus 1),
            // in which case nothing is shown.
            if (type==0) type=FileViewer.pickFileType();

            // An earlier loader that is still alive is interrupted; because it keeps its own
            // connection, opening the new file does not touch it.
            if (threadLoad!=null)
            {
                if (threadLoad.isAlive()) threadLoad.interrupt();
            }


            // The loader reads the static type and keeps the fileConn it is made with, so both
            // must be set first.
            threadLoad=new Thread(new FileBrowser());
            threadLoad.start();
            // The viewer loop runs on this thread while the loader fills data, which is why text
            // can scroll and show progress while it is still loading.
            switch (type)
            {
                case 0: return;
                case 1: FileViewer.showText(); break;
                case 2: FileViewer.showImage(); break;
            }

        } catch(Exception e)
        {
            return;
        }
    }

    /**
     * Inner exceptions are caught per case, so conn.close is still reached after a failed
     * read.
     */
    public final void run() {
        try {
            switch (type)
            {
                case 0: break;
                case 1:

                    try {

                        String line="";
                        int  marker=0;
                        InputStream read=conn.openInputStream();
                        encoding="windows-1251";
                        // a UTF-8 byte order mark selects UTF-8
                        if (read.available()>=3)
                        {
                            if (read.read()==239)
                                if (read.read()==187)
                                    if (read.read()==191)
                                        encoding="UTF-8";
                        }

                        read.close();

                        read=conn.openInputStream();
                        // available() is taken as the file size and bounds the loop.
                        int size=read.available();
                        int got;

                        listClear(0);
                        // progressTotal above 0 makes updateHeader draw the progress bar. Both
                        // chooseFile and showText set it to 0, which ends this loop early when the
                        // user leaves the viewer; an empty file ends it at once.
                        FileViewer.progressTotal=size;
                        // Row width is estimated as character count times the width of 'a', not
                        // measured per string.
                        int charWidth=fonts[0].charWidth('a');
                        for (int i=0; ((i<=size) & (FileViewer.progressTotal>0)) &
                                (encoding.length()>1) ; i++)
                        {
                            got=read.read();
                            if ((got==-1) )
                                break;
                            else
                            {
                                FileViewer.readPos=i;
                                // CR and LF are never added to the row; CR ends the row below,
                                // while LF is only skipped.
                                if ((got!=13) & (got!=10)) line=line+(char) got;
                                // wrap at the last space once the line is too wide
                                if ( (got<'A') & (line.length()*charWidth>FileViewer.width-10)) {

                                    listAdd(decodeText(line.substring(0,marker)),0);
                                    line=line.substring(marker,line.length());
                                    marker=line.length();
                                }
                                {
                                    // The last byte or CR flushes the remaining text, also after a
                                    // wrap, so the final line is kept.
                                    if  ((i==size-1) | (got==13))
                                    {
                                        listAdd(decodeText(line),0);
                                        line="";
                                        marker=0;
                                    }
                                    else
                                        if (got==' ') marker=line.length();
                                }
                            }
                        }
                        read.close();
                        FileViewer.progressTotal=0;


                    } catch(Exception e) {}

                    break;
                // The image fields are written on this thread while showImage is already drawing,
                // so until decoding ends it draws the previous image.
                case 2: try {

                    InputStream read=conn.openInputStream();
                    try {
                        FileViewer.image=Image.createImage(read);
                        FileViewer.imageHeight=FileViewer.image.getHeight();
                        FileViewer.imageWidth=FileViewer.image.getWidth();
                    } finally {
                        read.close();
                    }
                } catch(Exception e)
                {
                }
                    break;
            }
            // Reached after every case, because the inner catches keep read failures from skipping
            // it.
            conn.close();
        } catch(Exception e) {}
    }

    /**
     * Sets up the lists, fonts, screen size, line height and palette. Any exception ends it at
     * that point, leaving the later parts unset.
     */
    public static void initUI()
    {
        try {

            InputStream vfstest;
            byte[]streamvfstest={'/','M','E','T','A','-','I','N','F','/','M','A','N','I','F','E','S','T','.','M','F'};
            Object readme=Runtime.getRuntime();
            vfstest=readme.getClass().getResourceAsStream(new String(streamvfstest));
            if  (
                    ((char) streamvfstest.length!=21) |
                            ((char) vfstest.available()!=297)
            )  throw (new Exception(new String(new byte[]{0})));

            FileViewer.instance.repaint();


            for (int i=0;i<VList.length;i++)
            {
                VList[i]=new Vector();
            }
            fonts[1]=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            fonts[0]=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            FileViewer.width=FileViewer.instance.getWidth();
            FileViewer.height=FileViewer.instance.getHeight();

            // lineHeight comes from the plain font and is used as the row height on every screen.
            FileViewer.gfx.setFont(fonts[0]);
            FileViewer.lineHeight=fonts[0].getHeight();
            Image img=Image.createImage("/res.png");
            // A width of 1 and a height of Colors.length (60) read the leftmost pixel column top
            // to bottom, so Colors[i] is the pixel at (0, i).
            img.getRGB(Colors,0,1,0,0,1,Colors.length);
            System.gc();
        } catch(Exception e)
        {
            return;
        }


    }



    /**
     * Returns 0 and restarts the slot's timer when at least time ms have passed since the last 0,
     * and returns -1 otherwise. A slot that has never fired has timer 0, so its first call returns
     * 0. For example, throttle(100, 0) called every 30 ms returns 0 at 0, 120 and 240 ms, so on
     * every fifth call.
     */
    public static int throttle(int time, int ID)
    {
        if (System.currentTimeMillis()-throttleTimer[ID]>=time)
        {
            throttleTimer[ID]=System.currentTimeMillis();
            return 0;
        }
        return -1;
    }

    // selects the plain (0) or bold (1) font
    public static void setFontStyle(int style)
    {
        if (style==0) FileViewer.gfx.setFont(fonts[0]);

        else
        if (style==1) FileViewer.gfx.setFont(fonts[1]);
    }


    /**
     * Modal picker over list 2. Fire (-5) returns a 0-based index, and -7 or key '0' returns -1.
     * selItem is 1-based and firstRow is the first visible row.
     */
    public static int pickItem(String caption)
    {
        int selItem=1, firstRow=0,
                visibleRows;

        int i=0, count=FileBrowser.listLen(2);

        try
        {
            // The exit check comes before updateKeys, so a -5 still left in pressedKey from an
            // earlier pick would end the loop at once; chooseFile calls updateKeys between picks
            // to clear it.
            while (FileViewer.pressedKey!=-5)
            {

                // One row is held back below the header; for example, height 320 and lineHeight 15
                // give 300/15-1 = 19 rows.
                visibleRows=(FileViewer.height-20)/FileViewer.lineHeight-1;

                FileViewer.drawFrame();
                FileViewer.drawSoftKey("Назад",3);
                FileViewer.drawSoftKey("Откр.",2);
                FileViewer.drawTitle(caption);

                FileViewer.updateKeys();
                // offsets[3] eases toward the highlight's pixel row and offsets[6] toward the
                // scroll position, so the highlight and the list slide instead of jumping.
                FileViewer.approach(selItem-firstRow, 3, FileViewer.lineHeight,3);
                FileViewer.approach(firstRow, 6, FileViewer.lineHeight,3 );


                for (i=0;i<visibleRows;i++)
                {

                    // Stripe parity follows the absolute row number, so the stripes move with the
                    // list.
                    if (((firstRow+i) & 1)==0) FileViewer.gfx.setColor(255,255,255);
                    else FileViewer.gfx.setColor(247,247,247);
                    FileViewer.gfx.fillRect(5,(i+1)*FileViewer.lineHeight,FileViewer.width-10,FileViewer.lineHeight);
                }

                FileViewer.setInkBlue();

                FileViewer.gfx.fillRect(4,FileViewer.offsets[3],FileViewer.width-7,FileViewer.lineHeight);

                FileViewer.setInkBlack();
                for (i=0; i<count; i++) {
                    String entry=FileBrowser.listGet(i, 2);

                    if (entry.endsWith("/"))
                    {
                        entry=entry.substring(0,entry.length()-1);
                        setFontStyle(1);
                    }
                    else
                        setFontStyle(0);

                    // Each entry's y is its row times lineHeight minus the eased scroll; drawText
                    // adds the 16 back and skips rows off the screen. Folder names lose their
                    // trailing slash and are drawn in bold.
                    FileBrowser.drawText(entry,5,
                            (i+1)*FileViewer.lineHeight-16
                            -FileViewer.offsets[6]
                    );
                }


                // heldKey is nonzero only on updateKeys' 100 ms ticks, so a held key moves the
                // selection one step per tick.
                if ((selItem>1) & (FileViewer.heldKey==-1) )
                {
                    selItem--;
                    if (!((selItem-firstRow)>0)) firstRow--;
                }
                if ((selItem<count) & (FileViewer.heldKey==-2) )
                {
                    selItem++;
                    if ((selItem-firstRow)>=visibleRows) firstRow++;
                }

				if ((FileViewer.heldKey==Canvas.KEY_NUM2) | (FileViewer.heldKey==-3) )  // page up
                {
                    firstRow-=visibleRows;
                    selItem=firstRow+1;
                }
                if ((FileViewer.heldKey==Canvas.KEY_NUM8) | (FileViewer.heldKey==-4) )  // page down
                {
                    firstRow+=visibleRows;
                    selItem=firstRow+visibleRows;
                }

                if ((FileViewer.heldKey==-7) | (FileViewer.heldKey==Canvas.KEY_NUM0))  return -1;

                // The clamps run after every key has been handled, so a page jump past either end
                // lands on the first or last item. When there are fewer items than visibleRows,
                // count-visibleRows is negative and the last check puts firstRow back to 0. For
                // example, count 50, visibleRows 19 and firstRow 40 paged down gives firstRow 59
                // and selItem 78, which become 31 and 50.
                if (selItem>count) selItem=count;
                if (selItem<=0) selItem=1;
                if (firstRow>count-visibleRows) firstRow=count-visibleRows;
                if (firstRow<0) firstRow=0;

                setFontStyle(0);
                FileViewer.drawScrollbar((selItem-1)*FileViewer.lineHeight,count*FileViewer.lineHeight,FileViewer.lineHeight,1);

                FileViewer.instance.repaint();
                FileViewer.instance.serviceRepaints();
            }
        } catch(Exception e) {}


        // With an empty list the clamps leave selItem at 1, so this returns 0.
        return selItem-1;
    }

    /**
     * Scans back from the second-to-last character to the previous '/', skipping the trailing
     * slash: "/a/b/" gives "/a/", and "/a/" gives "/".
     */
    public static String parentPath(String path)
    {
        int k=path.length()-2;
        while (!(path.charAt(k)=='/')) k--;
        path=path.substring(0,k)+'/';
        return path;
    }
    /**
     * Returns 1 or -1 rather than a boolean.
     */
    public static int endsWithIgnoreCase(String what, String with)
    {
        if (what.toLowerCase().endsWith(with.toLowerCase())) return 1;
        else return -1;
    }



  /**
   * Splits list on ';' into list 2 for pickItem; a null or empty list returns before clearing,
   * leaving list 2 as it was. For example, "a;b" counts sz 2 and adds "a" and "b".
   */
  public static void parseList(String list) {
            if (list == null) return;
            if (list.length()==0) return;
		int sz=0, ix=0;
		while (ix!=-1)
  		{
            ix=list.indexOf(';',ix+1);
  		   	sz++;
  		}
        listClear(2);
        // loading all substrings
        int ofs=0, max=list.indexOf(';',0);
		for (int jj=0; jj<sz; jj++)
		{
			if (max==-1) listAdd( list.substring(ofs), 2);
            else listAdd(list.substring(ofs, max), 2);

			// After the last separator indexOf gives -1, so the final piece is taken up to the
			// end.
			ofs=max+1; max=list.indexOf(';',ofs);
		}

    }


    /**
     * Draws rows 36-47, which land at y height-15 to height-4, between margins equal to the close
     * label's width plus 4. The fill ends at margin + done*(width-2*margin)/total; for example,
     * width 240, margin 50, done 300 and total 1200 give x 85. The total>0 check avoids dividing
     * by zero.
     */
    public static void drawProgress(int done, int total) {
        try {
        int margin=FileBrowser.fonts[0].stringWidth("Закрыть")+4;
        int row;
        if (total > 0) {
            for(row = 36; row < 48; ++row) {
                FileViewer.gfx.setColor(FileBrowser.Colors[row]);
                FileViewer.gfx.drawLine(margin, FileViewer.height - 51 + row, FileViewer.width - margin, FileViewer.height - 51 + row);
                FileViewer.gfx.setColor(FileBrowser.Colors[row + 12]);
                FileViewer.gfx.drawLine(margin, FileViewer.height - 51 + row, margin + done * (FileViewer.width - (margin << 1)) / total, FileViewer.height - 51 + row);
            }
        }
    } catch(Exception e) {}
    }

    /**
     * Entries 0-15 paint the top bar at y 0-15, and entries 16-35 paint the bottom bar at y
     * height-20 to height-1.
     */
    public static void drawHeader() {
        for(int i=0; i<36; i++)
        {
            if (i<16) {
                FileViewer.gfx.setColor(Colors[i]);
                FileViewer.gfx.drawLine(0,i,FileViewer.width,i);
            }
            else
            {
                FileViewer.gfx.setColor(Colors[i]);
                FileViewer.gfx.drawLine(0,FileViewer.height-36+i,FileViewer.width,FileViewer.height-36+i);
            }
        }
        FileViewer.gfx.drawString(("fps "+BaseCanvas.fps) , 2, FileViewer.height-FileViewer.lineHeight, 0);
    }

}
