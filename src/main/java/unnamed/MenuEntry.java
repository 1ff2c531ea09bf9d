package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu component whose paint draws nothing. collapsed is a plain flag.
 */
public final class MenuEntry extends Component
{
    public boolean collapsed;
    
    public MenuEntry()
    {
    }
    
    public final void paint(int x, int y, int width, Graphics gfx, UiTheme theme)
    {
    }
}
