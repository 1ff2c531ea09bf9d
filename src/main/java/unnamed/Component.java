package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every drawable item in forms, lists and menus. The container sets highlighted on the
 * selected row; while pulsing, the highlight takes the pulse colour.
 */
public abstract class Component
{
    public String name;
    public String text;
    public String value;
    public int id;
    public Font font = UiTheme.smallFont;
    public int fontHeight = UiTheme.smallFont.getHeight();
    public int height;
    public int width;
    public int padding = this.fontHeight / 2;
    public boolean highlighted;
    public int highlightColor = UiTheme.getInstance().getInt("PULSATE_GRAD1");
    public int pulse;
    public boolean pulsing;
    public boolean selectable = true;
    public boolean editable;
    
    public abstract void paint(int x, int y, int width, Graphics g, UiTheme theme);
    
    public int getHeight() {
        return this.height;
    }
    
    public int getPreferredHeight() {
        return this.height;
    }
    
    public int getPreferredWidth() {
        return this.width;
    }
    
    public int getWidth() {
        return this.width;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getText() {
        return this.text;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public void setLabel(String label) {
        this.text = label;
    }
    
    public String getLabel() {
        return this.text;
    }
    
    /**
     * The caption is both the shown text and the value, e.g. an image block's file path.
     */
    public void setCaption(String caption) {
        this.text = caption;
        this.value = caption;
    }
    
    /**
     * The description is the second line of a list row.
     */
    public void setDescription(String description) {
        this.text = description;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
}
