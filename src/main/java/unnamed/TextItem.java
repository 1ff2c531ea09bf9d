/*
 * A Component carrying a label, a value, a selectable flag, an index and a checked flag; its paint
 * method is empty, so it draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Component {
    public String label;
    public String value;
    public boolean selectable;
    public int index;
    public boolean checked;

    public TextItem(String label, String value, boolean selectable) {
        this.label = label;
        this.value = value;
        this.selectable = selectable;
    }

    public final void paint(int x, int y, int w, Graphics g, UiTheme theme) {
    }
}
