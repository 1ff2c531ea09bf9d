package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The strip along the bottom edge naming the selected form item. The current form reopens it on
 * every frame, so it closes itself once no form is current.
 */
public final class LowerOptionBar extends MenuScreen
{
    private String text = "";
    
    public LowerOptionBar(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
    }
    
    public final void setText(final String text) {
        this.text = text;
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        if (!(this.navigator.getCurrentScreen() instanceof FormCanvas)) {
            this.navigator.closeScreen(this.name, true);
            return;
        }
        g.setColor(this.theme.getInt("STAT_BAR_BORDER"));
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(this.theme.getInt("STAT_BAR_FILL"));
        g.drawLine(this.x, this.y, this.x + this.width, this.y);
        g.setFont(UiTheme.smallFont);
        g.setColor(this.theme.getInt("STAT_BAR_TEXT"));
        g.drawString(this.text, this.x + this.width / 2, this.y + 2, Graphics.TOP | Graphics.HCENTER);
    }
}
