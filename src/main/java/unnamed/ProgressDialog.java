package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The modal "please wait" box: its text and a block that runs along the bottom edge, one step
 * per frame. It grows to fit the text.
 */
public final class ProgressDialog extends MenuScreen
{
    private String text = "";
    
    public ProgressDialog(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.leftSoftKey = "";
        this.rightSoftKey = "";
    }
    
    public final void setText(final String text) {
        this.text = text;
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        g.setFont(UiTheme.smallFont);
        final int fh = g.getFont().getHeight();
        final int w = Math.max(this.width, g.getFont().stringWidth(this.text) + 10);
        final int h = Math.max(this.height, fh + 8);
        g.setColor(this.theme.getInt("DLG_FILL"));
        g.fillRect(this.x, this.y, w, h);
        g.setColor(this.theme.getInt("DLG_BORDER"));
        g.drawRect(this.x, this.y, w - 1, h - 1);
        g.setColor(this.theme.getInt("DLG_TXT"));
        g.drawString(this.text, this.x + 5, this.y + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(this.theme.getInt("DLG_BTN_BORDER"));
        g.fillRect(this.x + 2 + this.navigator.tick * 3 % (w - 14), this.y + h - 4, 10, 2);
    }
}
