package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu component whose paint draws nothing. selectable is a plain flag.
 */
public final class MenuEntry extends Component
{
    public boolean selectable;
    
    public MenuEntry()
    {
    }
    
    public final void paint(int x, int y, int width, Graphics gfx, UiTheme theme)
    {
    }
}
