package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cuts 16x16 icons from the room list strip /image/roomicons.png (cell 2 is the lock).
 */
public final class ImageLoader {

    // Null when the strip cannot be read.
    public static Image load(int cell) {
        try {
            Image strip = Image.createImage("/image/roomicons.png");
            return Image.createImage(strip, 0, cell * 16, 16, 16, Sprite.TRANS_NONE);
        } catch (IOException e) {
            return null;
        }
    }
}
