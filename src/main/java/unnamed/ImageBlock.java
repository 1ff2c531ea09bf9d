/*
 * An image component that keeps an immutable copy of the given image and reports a size four
 * pixels larger than it in each direction. paint draws the copy with its top-left corner at the
 * given point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBlock extends Component
{
    private Image image;
    public boolean showBorder;
    private String iconName;
    
    public ImageBlock(final int x, final int y, final Image image) {
        this.image = Image.createImage(image);
        // For example, a 16x16 image gives a 20x20 block, while paint still draws the image at x,
        // y without offsetting it.
        this.width = image.getWidth() + 4;
        this.height = image.getHeight() + 4;
    }
    
    public final void setIconName(final String iconName) {
        this.iconName = iconName;
    }
    
    public final void paint(final int x, final int y, final int width, final Graphics graphics, final UiTheme uiTheme) {
        graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
