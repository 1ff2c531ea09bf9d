/*
 * A component entry that pairs a name and type with a graphic held as a plain Object; paint draws
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ObjectEntry extends Component
{
    /**
     * May hold an Image, a Sprite or anything else; only the first two have a height here.
     */
    public Object graphic;
    public String name;
    public String label;
    public int type;
    public String[] options;
    
    public ObjectEntry(final String name, final Object graphic, final int type) {
        this.graphic = graphic;
        this.name = name;
        this.type = type;
    }
    
    public final void paint(final int x, final int y, final int width, final Graphics graphics, final UiTheme uiTheme) {
    }
    
    public final int getGraphicHeight() {
        // A null graphic, or one that is neither an Image nor a Sprite, gives a height of 0.
        int height = 0;
        if (this.graphic != null) {
            if (this.graphic instanceof Image) {
                height = ((Image)this.graphic).getHeight();
            }
            else if (this.graphic instanceof Sprite) {
                height = ((Sprite)this.graphic).getHeight();
            }
        }
        return height;
    }
}
