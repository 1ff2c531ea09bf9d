package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The presence icons /image/status.png, a vertical strip of square frames: 0 offline or custom,
 * 1 available, 2 chat, 3 away, 4 do not disturb, 5 invisible.
 */
public final class PresenceIcons {
    public Sprite defaultSprite;
    private static PresenceIcons instance;

    public PresenceIcons() {
        try {
            Image image = Image.createImage("/image/status.png");
            this.defaultSprite = new Sprite(image, image.getWidth(), image.getWidth());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PresenceIcons getInstance() {
        if (instance == null) {
            instance = new PresenceIcons();
        }
        return instance;
    }
}
