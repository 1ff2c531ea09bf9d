package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The presence logo near the top-right corner, with the clock to its left when the "showClock"
 * setting is on.
 */
public final class TopLogoCanvas extends MenuScreen
{
    private int shownPresence = -1;
    private Sprite logo;
    
    public TopLogoCanvas(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
    }
    
    /**
     * A new sprite over the status strip (frames 0 custom, 1 available, 2 chat, 3 away, 4 do not
     * disturb, 5 invisible) whose frame 0 shows the given status.
     */
    public static Sprite getStatusImage(final int code) {
        final Sprite strip = ImageCache.getInstance().getSprite("/image/status.png");
        if (strip == null) {
            return null;
        }
        final Sprite sprite = new Sprite(strip);
        if (code >= 0 && code < sprite.getRawFrameCount()) {
            sprite.setFrameSequence(new int[] { code });
        }
        return sprite;
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        final int presence = MainController.getInstance().presence;
        if (presence != this.shownPresence) {
            this.shownPresence = presence;
            this.logo = getStatusImage(presence);
        }
        if (this.logo != null) {
            this.logo.setPosition(this.x + (this.width - this.logo.getWidth()) / 2, this.y + (this.height - this.logo.getHeight()) / 2);
            this.logo.paint(g);
        }
        if (this.navigator.showClock) {
            final Calendar now = Calendar.getInstance();
            final int minute = now.get(Calendar.MINUTE);
            g.setFont(UiTheme.smallFont);
            g.setColor(this.theme.getInt("MENU_TEXT_NORMAL"));
            g.drawString(now.get(Calendar.HOUR_OF_DAY) + ((minute < 10) ? ":0" : ":") + minute, this.x - 2, this.y + 4, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
