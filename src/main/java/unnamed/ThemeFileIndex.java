package unnamed;

import java.util.Vector;

/**
 * Names of the XML theme and pack files the server stored in "FileSystem", which
 * MainController.parseThemeFiles parses.
 */
public final class ThemeFileIndex {
    private Vector files = new Vector();
    private static ThemeFileIndex instance;

    public static ThemeFileIndex getInstance() {
        if (instance == null) {
            instance = new ThemeFileIndex();
        }
        return instance;
    }

    public final void onFileStored(String name) {
        if (!this.files.contains(name)) {
            this.files.addElement(name);
        }
    }

    public final Vector listFiles() {
        return this.files;
    }
}
