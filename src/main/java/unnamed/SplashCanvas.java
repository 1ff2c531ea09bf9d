package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen. It shows MainController.loadingStatus while the stored data loads, then
 * closes itself and opens the launcher menu.
 */
public final class SplashCanvas extends MenuScreen
{
    public SplashCanvas(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.leftSoftKey = "";
        this.rightSoftKey = "";
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        final MainController controller = MainController.getInstance();
        if (controller.initialized) {
            this.navigator.closeScreen(this.name, true);
            controller.openMenu();
            return;
        }
        g.setColor(0);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setFont(UiTheme.smallFont);
        final int fh = g.getFont().getHeight();
        final int cy = this.y + this.height / 2;
        g.setColor(0xFFFFFF);
        g.drawString(controller.loadingStatus, this.x + this.width / 2, cy, Graphics.TOP | Graphics.HCENTER);
        // A block runs along a track under the text, one step per frame.
        final int track = this.width * 60 / 100;
        final int left = this.x + (this.width - track) / 2;
        g.drawRect(left, cy + fh + 4, track, 6);
        g.fillRect(left + 2 + this.navigator.tick * 4 % (track - 14), cy + fh + 6, 10, 3);
    }
}
