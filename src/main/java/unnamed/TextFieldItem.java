package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Editable text field of a form: a label line and a box with the value. FormCanvas edits it in a
 * native TextBox titled title, limited to maxLength and constraints.
 */
public final class TextFieldItem extends Component {
    public String title;
    public int maxLength = 100;
    public int constraints;
    private String hint;

    public TextFieldItem(String name, String title, String value, int constraints, int width,
            boolean editable) {
        this.name = name;
        this.title = title;
        this.value = value;
        this.constraints = constraints;
        this.width = width;
        this.editable = editable;
        this.selectable = true;
        this.font = UiTheme.smallFont;
        this.fontHeight = this.font.getHeight();
        // Same layout as ComboBox: label line, a box of font height plus 6, and 5 px below.
        this.height = 2 + this.fontHeight * 2 + 6 + 5;
    }

    /**
     * The hint describes the field. It is shown in the lower option bar (getName) and in the box
     * while the value is empty.
     */
    public final void setDefault(String hint) {
        this.hint = hint;
    }

    public final String getName() {
        return this.hint != null ? this.hint : this.name;
    }

    public final String getText() {
        return this.value;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final void paint(int x, int y, int w, Graphics g, UiTheme theme) {
        y += 2;
        g.setFont(this.font);
        g.setColor(theme.getInt("YBITEM_LABEL"));
        g.drawString(this.title, x + 3, y, Graphics.TOP | Graphics.LEFT);
        y += this.fontHeight + 3;
        int boxH = this.fontHeight + 6;
        if (this.highlighted) {
            g.setColor(this.pulsing ? this.pulse : this.highlightColor);
            g.fillRect(x - 2, y - 2, w + 4, boxH + 4);
        }
        g.setColor(theme.getInt("COMBO_MAINBOX_FILL"));
        g.fillRect(x, y, w, boxH);
        g.setColor(theme.getInt("COMBO_SMALLBOX_FILL"));
        g.drawRect(x, y, w, boxH);
        String shown = this.value;
        if (shown == null || shown.length() == 0) {
            shown = this.hint;
            g.setColor(theme.getInt("MENU_TEXT_DISABLED"));
        } else {
            g.setColor(theme.getInt("COMBO_CONTENT_TEXT"));
            // A password field shows one '*' per character.
            if ((this.constraints & TextField.PASSWORD) != 0) {
                StringBuffer mask = new StringBuffer();
                for (int i = 0; i < shown.length(); i++) {
                    mask.append('*');
                }
                shown = mask.toString();
            }
        }
        if (shown != null) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x, y, w, boxH);
            // Smiley tags (a contact's status message, a custom status) are drawn as sprites.
            InlineSpriteText.drawText(shown, x + 3, y + 3, g);
            g.setClip(cx, cy, cw, ch);
        }
    }
}
