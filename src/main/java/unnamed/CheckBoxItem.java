/*
 * A check box component whose paint draws an optional caption, a highlight bar when highlighted,
 * the box border, an inner fill when checked is true, and the label to the right of the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends Component {
	public boolean checked;
	private String label;

	public CheckBoxItem(String text1, String text2, String text3,
			boolean isChecked) {
		this.checked = false;

		this.name = text1;

		this.text = text2;
		this.label = text3;
		this.checked = isChecked;

		// Height is twice the padding plus 6, so a padding of 4 gives 14.
		this.height = ((this.padding << 1) + 6);
	}

	public final void paint(int x, int y, int width, Graphics g, UiTheme theme) {
		int w = this.width;
		y += 2;
		if ((this.text != null) && (!this.text.equals(""))) {
			g.setFont(this.font);
			g.setColor(theme.getInt("YBITEM_LABEL"));
			g.drawString(this.text, x + 4, y, 20);

			y += 2 + g.getFont().getHeight();
		} else {
			y += g.getFont().getHeight() / 2;
		}
		if (this.highlighted) {
			g.setColor(this.pulsing ? this.pulse : this.highlightColor);
			g.fillRect(x + 4, y, w - 6, this.padding);
		}
		g.setFont(UiTheme.smallFont);
		g.setColor(theme.getInt("CHECK_BOX_BORDER"));
		// The box side is the small font height minus 4, so a 12 px font gives an 8 px square with
		// a 5 px fill inset by 2.
		int gr1 = g.getFont().getHeight() - 4;
		g.drawRect(x + 6, y + 1, gr1, gr1);

		if (this.checked) {
			g.setColor(theme.getInt("CHECK_BOX_MARKER_FILL"));
			g.fillRect(x + 8, y + 3, gr1 - 3, gr1 - 3);
		}

		g.setColor(theme.getInt("CHECK_VALUE_TEXT"));
		g.drawString(this.label, x + 8 + this.padding + 5, y, 20);
	}
}
