package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * File browser over the JSR-75 file API ("FileListCanvas"), used to pick an image to upload.
 * FileListLoader fills fileEntries for a folder in the background; a picked file is read by
 * FileLoader and handed to MainController.handleUpload with uploadKind.
 */
public final class FileListForm extends ListScreen {
    /** The upload kind, "AVATAR_UPLOAD" or "SharePhoto" (not a folder). */
    public String uploadKind;
    /** TextItem rows: label = shown name, value = full path (null = the roots), selectable = folder. */
    public Vector fileEntries;
    public int chunkSize = 1024;
    public String screenName = "FileListCanvas";
    private Object shownFirst;
    private Object shownLast;
    private int shownCount = -1;

    public FileListForm(int x, int y, int w, int h) {
        super(x, y, w, h);
        this.title = "Select a file";
        this.singleLine = false;
        setMode(MODE_IMAGE);
        this.fileEntries = new Vector();
        addMenuItem(new MenuItem("open", "Open"));
        addMenuItem(new MenuItem("close", "Close"));
        listRoots();
    }

    private void listRoots() {
        this.fileEntries.removeAllElements();
        try {
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                String root = (String) e.nextElement();
                this.fileEntries.addElement(new TextItem(root, root, true));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The rows are rebuilt whenever the loader has changed fileEntries since the last paint.
     */
    public final void paint(Graphics g) {
        int count = this.fileEntries.size();
        Object first = count > 0 ? this.fileEntries.elementAt(0) : null;
        Object last = count > 0 ? this.fileEntries.elementAt(count - 1) : null;
        if (count != this.shownCount || first != this.shownFirst || last != this.shownLast) {
            this.shownCount = count;
            this.shownFirst = first;
            this.shownLast = last;
            Image folder = ImageCache.getInstance().getImage("fileFolder");
            Image file = ImageCache.getInstance().getImage("fileImage");
            Vector rows = new Vector();
            for (int i = 0; i < count; i++) {
                TextItem item = (TextItem) this.fileEntries.elementAt(i);
                rows.addElement(new ObjectEntry(item.label, item.selectable ? folder : file, 0));
            }
            setEntries(rows);
            if (this.selectedIndex >= count) {
                this.selectedIndex = 0;
            }
        }
        super.paint(g);
    }

    /** A folder (or "..") is listed; a file is read and uploaded. */
    private void open() {
        if (this.selectedIndex >= this.fileEntries.size()) {
            return;
        }
        TextItem item = (TextItem) this.fileEntries.elementAt(this.selectedIndex);
        this.selectedIndex = 0;
        if (!item.selectable) {
            new FileLoader(this, item.value, this.uploadKind).start();
        } else if (item.value == null) {
            listRoots();
        } else {
            new FileListLoader(this, item.value, parentOf(item.value)).start();
        }
    }

    /** "E:/photos/" gives "E:/"; a root gives null, which lists the roots again. */
    private static String parentOf(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int i = p.lastIndexOf('/');
        return i == -1 ? null : p.substring(0, i + 1);
    }

    public final void keyFire() {
        if (this.inMenu) {
            select();
        } else {
            open();
        }
    }

    public final void onItemSelected(MenuItem item) {
        if (item.name.equals("open")) {
            open();
        } else if (item.name.equals("close")) {
            this.navigator.closeScreen(this.name, true);
            this.navigator.reset();
        }
    }
}
