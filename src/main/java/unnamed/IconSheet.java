package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The UI icon sheet /image/icons.png. Icons 0-8 are 16x16 cells down its left column; icon 9 is
 * the 16x80 strip of IM network icons (yahoo, google, msn, icq, aim) in its right column.
 */
public final class IconSheet {
    // x, y, width, height of each icon
    private static final int[] AREAS = {
        0, 0, 16, 16,  0, 16, 16, 16,  0, 32, 16, 16,  0, 48, 16, 16,  0, 64, 16, 16,
        0, 80, 16, 16,  0, 96, 16, 16,  0, 112, 16, 16,  0, 128, 16, 16,  16, 0, 16, 80 };
    private static IconSheet instance;
    private static Image sheet;

    // Loads the sheet again after release.
    public static IconSheet getInstance() throws IOException {
        if (instance == null) {
            instance = new IconSheet();
        }
        if (sheet == null) {
            sheet = Image.createImage("/image/icons.png");
        }
        return instance;
    }

    public static Image getIcon(int index) {
        int area = index * 4;
        return Image.createImage(sheet, AREAS[area], AREAS[area + 1], AREAS[area + 2], AREAS[area + 3], Sprite.TRANS_NONE);
    }

    public static void release() {
        sheet = null;
    }
}
