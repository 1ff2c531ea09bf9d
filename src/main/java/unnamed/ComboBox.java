package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a combo box
 * 
 */
public final class ComboBox extends Component {

	private Vector labels;
	private Vector values;
	public int selectedIndex = 0;

	private int boxWidth = 20;
	private int padding = 5;
	private int scroll_X;

	/**
	 * Full constructor
	 */
	public ComboBox(String name, String label, String value) {
		this.value = value;
		this.name = name;
		this.text = label;
		this.font = UiTheme.smallFont;
		fontHeight = font.getHeight();
		// Height is a 2-pixel top pad, the label line, the box (font + 6), a 3-pixel gap and 2
		// pixels at the bottom. With fontHeight 12 that is 2+24+6+5 = 37.
		height = 2 + fontHeight * 2 + 6 + (3 + 2);

		this.labels = new Vector();
		this.values = new Vector();
	}

	/**
	 * Paints itself
	 */
	public final void paint(int x, int y, int width, Graphics pG,
			UiTheme UITheme) {
		y = y + 2;

		if (highlighted) {

			// Draw main rectangle
			pG.setColor(pulsing ? pulse : highlightColor);
			pG.fillRect(x, y + fontHeight + 2,
					width - 2 - padding - boxWidth - padding, fontHeight + 2
							+ 7);

			// Second rect
			pG.fillRect(x + width - 4 - boxWidth, y + fontHeight + 2,
					boxWidth + padding + 2, fontHeight + 2 + 7);
		}

		// Render the label
		pG.setColor(UITheme.getInt("YBITEM_LABEL"));

		pG.setFont(font);

		int labelWidth = 0;
		int xx = x + 3;

		// A label wider than the space after xx marquee-scrolls left one pixel per paint. Once
		// fully past xx, it restarts at the right edge x+width. A label that fits stays anchored
		// at xx.
		if ((labelWidth = pG.getFont().stringWidth(text)) > width - 3) {

			if (xx < scroll_X + labelWidth)

				scroll_X--;

			else
				scroll_X = x + width;

		} else
			scroll_X = xx;

		pG.drawString(text, scroll_X, y, 20); // TOP|LEFT

		y += (fontHeight + 3);

		// Start rendering the combobox
		// Clip to only printing in the box rectangle
		pG.clipRect(x, y, width - 4 - padding - boxWidth - padding,
				fontHeight + 6);

		// Draw main rectangle
		pG.setColor(UITheme.getInt("COMBO_MAINBOX_FILL"));
		pG.fillRect(x, y, width - 4 - padding - boxWidth - padding,
				fontHeight + 6);

		// Render text
		pG.setColor(UITheme.getInt("COMBO_CONTENT_TEXT"));
		pG.setFont(UiTheme.smallFont);

		pG.drawString(value, x + 3, y + 3, 20);

		// Render the button
		pG.setClip(0, 0, CanvasRegistry.getInstance().screenWidth, CanvasRegistry.getInstance().screenHeight);

		pG.setColor(UITheme.getInt("COMBO_MAINBOX_FILL"));
		pG.fillRect(x + width - 6 - boxWidth, y, boxWidth + padding,
				fontHeight + 6);

		if (highlighted) {
			pG.setColor(pulsing ? pulse : highlightColor);

		} else {
			// Draw button outline
			pG.setColor(UITheme.getInt("COMBO_SMALLBOX_FILL"));
		}

		// Draw main rectangle
		pG.drawRect(x, y, width - 4 - padding - boxWidth - padding,
				fontHeight + 6);

		// Draw small rectangle
		pG.drawRect(x + width - 6 - boxWidth, y, boxWidth + padding,
				fontHeight + 6);

		// Now the inside lines
		pG.setColor(UITheme.getInt("COMBO_LINES"));

		// Draw line
		pG.drawLine(x + 1, y + 1, width - 4 - padding - boxWidth - padding
				+ x, y + 1);

		// Draw line second
		pG.drawLine(x + 1, y + 1, x + 1, y + 1 + fontHeight + 6);

		// Now draw the arrow hint
		int x_y = x + width - 6 - boxWidth + 4;
		int y_y = y + 4;

		if (highlighted) {
			pG.setColor(UITheme.getInt("COMBO_TRI_HIGHLIGHTED"));
		} else {
			pG.setColor(UITheme.getInt("COMBO_TRI_NORMAL"));
		}
		// Downward-pointing arrow inside the button box.
		pG.fillTriangle(x_y, y_y, x + width - 2, y_y, x + width - 11, y
				+ fontHeight + 2);
	}

	/**
	 * Update selection value
	 */
	public final void updateSelection() {

		// value is taken from values at selectedIndex, so the index must be valid.
		value = values.elementAt(selectedIndex).toString();

		// Reset font
		fontHeight = font.getHeight();

		// Readjust height
		height = 2 + fontHeight * 2 + 6 + (3 + 2);
	}

	/**
	 * Adds an item to select
	 */
	public final void addItem(String label, String element) {
		labels.addElement(label);
		values.addElement(element);
	}

	/**
	 * Select an item into the list
	 */
	public final String select(int index) {
		// Only the index changes here; value is refreshed by updateSelection.
		this.selectedIndex = index;
		String _text = labels.elementAt(selectedIndex).toString();
		return _text;
	}

	/**
	 * Return the value for an item
	 */
	public final String getValueAt(int index) {
		// This also moves selectedIndex to index.
		this.selectedIndex = index;
		String _text = values.elementAt(selectedIndex).toString();
		return _text;
	}

	/**
	 * Get selected item as string
	 */
	public final String getSelectedLabel() {
		String _text = labels.elementAt(selectedIndex).toString();
		return _text;
	}

	/**
	 * Count items inside the combobox
	 */
	public final int getItemCount() {
		return labels.size();
	}

	/**
	 * Returns the preferred width for this component
	 */
	public final int getPreferredWidth() {
		return super.getPreferredWidth();
	}
}
