package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Button of a form. name is the action id handed to MainController.handleDialogResult, text is
 * the caption drawn on the button.
 */
public final class ActionItem extends Component {

    public ActionItem(String action, String caption) {
        this.name = action;
        this.text = caption;
        this.font = UiTheme.smallBoldFont;
        this.fontHeight = this.font.getHeight();
        // The button is the caption plus 8 px on each side, and the font height plus 6 px tall,
        // with 2 px above and below.
        this.width = this.font.stringWidth(caption) + 16;
        this.height = this.fontHeight + 10;
        this.selectable = true;
    }

    public final void paint(int x, int y, int w, Graphics g, UiTheme theme) {
        y += 2;
        int h = this.fontHeight + 6;
        if (this.highlighted) {
            g.setColor(this.pulsing ? this.pulse : this.highlightColor);
        } else {
            g.setColor(theme.getInt("COMBO_MAINBOX_FILL"));
        }
        g.fillRoundRect(x, y, this.width, h, 5, 5);
        g.setColor(theme.getInt("COMBO_SMALLBOX_FILL"));
        g.drawRoundRect(x, y, this.width, h, 5, 5);
        g.setFont(this.font);
        g.setColor(theme.getInt("COMBO_CONTENT_TEXT"));
        g.drawString(this.text, x + 8, y + 3, Graphics.TOP | Graphics.LEFT);
    }
}
