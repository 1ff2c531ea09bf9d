/*
 * Shows a caption, the label of the selected entry and a strip of sprites, one per entry, with the
 * selected sprite outlined. setItems appends Badge or WeightedChoice entries, chosen by kind, and
 * loadSprite looks up each entry's sprite to grow the cell width and the component height. paint
 * reads selectedIndex, itemCount and the cell size that setItems left behind, so items must be set
 * before the first paint. selectPrevious and selectNext move the selection within the list, and
 * scrollOffset persists between paints so the strip shifts one cell at a time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ItemChooser extends Component {
    private Vector items;
    private int selectedIndex = 0;
    private int itemCount;
    /**
     * Largest sprite width seen by loadSprite; paint uses it as the fixed width of every cell in
     * the strip.
     */
    private int maxItemWidth;
    private int maxItemHeight;
    /**
     * Either KIND_ITEM or KIND_STATUS; it decides whether entries are cast to Badge or
     * WeightedChoice.
     */
    private int kind;
    public static int KIND_ITEM = 0;
    public static int KIND_STATUS = 1;
    /**
     * Horizontal pixel shift of the sprite strip, changed by one cell width per paint while the
     * selection is out of view.
     */
    private int scrollOffset;
    
    public ItemChooser(String name, String caption, int kind){
        this.name = name;
        this.text = caption;
        this.items = new Vector();
        this.kind = kind;
        // Height before any sprite is known: one text line plus padding. loadSprite replaces it
        // once a sprite is found.
        this.height = fontHeight + 2 + 6;
        selectedIndex = 0;
    }
    
    private void loadSprite(String spriteName){
        Sprite sprite = null;
        // itemCount only changes here, so paint draws items up to the last one whose sprite was
        // looked up.
        itemCount = items.size();
        if ((sprite = ImageCache.getInstance().getSprite(spriteName)) != null){
            if (sprite.getHeight() > maxItemHeight)
                maxItemHeight = sprite.getHeight();
            if (sprite.getWidth() > maxItemWidth)
                maxItemWidth = sprite.getWidth();

            // Room for the label line plus the tallest sprite, e.g. fontHeight 12 and
            // maxItemHeight 16 give 12 + 2 + 4 + 16 = 34.
            height = fontHeight + 2 + 4 + maxItemHeight;
        }
    }

    public final void paint(int x, int y, int width, Graphics g, UiTheme theme){

        y += 2;

        if (highlighted){
            g.setColor(pulsing ? pulse : highlightColor);

            // Two rectangles offset by one pixel give a two-pixel outline.
            g.drawRect(x, y, width - 2, height);
            g.drawRect(x - 1, y - 1, width - 2, height);
        }

        if (highlighted)
            g.setColor(theme.getInt("CHOOSER_HIGHLIGHTED"));
        else
            g.setColor(theme.getInt("CHOOSER_NORMAL"));
        
        g.fillRect(x + 1, y + 1, width - 4, UiTheme.smallFont.getHeight());

        if (highlighted)
            g.setFont(UiTheme.smallBoldFont);
        else
            g.setFont(UiTheme.smallFont);

        g.setColor(theme.getInt("YBITEM_LABEL"));

        String el = "";
        
        if (kind == ItemChooser.KIND_ITEM)
            el = ((Badge)items.elementAt(selectedIndex)).label;
        else if (kind == ItemChooser.KIND_STATUS)
            el = ((WeightedChoice)items.elementAt(selectedIndex)).prefix;
        
        g.drawString(el, x + 5, y, Graphics.TOP | Graphics.LEFT);

        // The caption and the sprite strip sit on a second row, below the label drawn in the
        // current font.
        int labelY = y + (g.getFont().getHeight() + 2);
        g.setFont(UiTheme.smallFont);
        g.drawString(text, x + 5, labelY, Graphics.TOP | Graphics.LEFT);

        int x1, x2;
        x1 = g.getFont().stringWidth(text) + x + 10 + 5;
        x2 = g.getFont().stringWidth("WWW") + x + 10 + 5;
        // The sprite box starts after the caption, but never closer to x than the width of "WWW"
        // plus margins.
        int boxX = (x1 > x2) ? x1 : x2;

        g.setColor(theme.getInt("CHOOSER_BOXFILL"));
        g.fillRect(boxX - 5, labelY - 1, width + x - boxX + 2, height - g.getFont().getHeight() - 2);

        // keep the selected sprite inside the visible box
        if (boxX + scrollOffset + (maxItemWidth * selectedIndex) + maxItemWidth > (x + width) - maxItemWidth)
            scrollOffset -= maxItemWidth;
        else if (boxX + scrollOffset + (maxItemWidth * selectedIndex) < boxX)
            scrollOffset += maxItemWidth;
        
        for (int i = 0; i < itemCount; i++){

            Sprite sprite = null;
            // For example, scrollOffset -32, boxX 60, cell width 16 and i = 3 give ix = -32 + 60 +
            // 48 + 5 = 81.
            int ix = scrollOffset + boxX + (i * maxItemWidth) + 5;
        
            if (kind == ItemChooser.KIND_ITEM){
                Badge p = (Badge)items.elementAt(i);
                sprite = InlineSpriteText.getInstance().getSprite(p);

            }else if (kind == ItemChooser.KIND_STATUS){
                WeightedChoice p = (WeightedChoice)items.elementAt(i);
                AvatarSet a = AvatarSet.getInstance();
                int index;
                // Only choices found in AvatarSet.statuses get a sprite; the others draw nothing
                // but keep their slot.
                if ((index = a.statuses.indexOf(p)) != -1){
                    // The element stored in statuses is used for hint and frame, not p itself.
                    WeightedChoice ch = (WeightedChoice)a.statuses.elementAt(index);
                    String filename = ch.hint;

                    int frame = ch.pick();
                    System.out.println("statusInfo" + ch.tag);
                    if ((sprite = ImageCache.getInstance().getSprite(filename)) != null)
                        sprite.setFrame(frame);
                }
            }

            if (sprite != null){

                // Items that would cross the right edge end the loop, so nothing after them is
                // drawn.
                if (ix + sprite.getWidth() > x - 2 + width)
                    break;
                
                if (i == selectedIndex){
                    g.setColor(theme.getInt("CHOOSER_HIGHLIGHTED"));
                    g.drawRect(ix, labelY, sprite.getWidth(), sprite.getHeight());
                }
                
                // Cells scrolled left of the box are not painted, but the selection outline above
                // is drawn before this check.
                if (ix >= boxX){
                    sprite.setPosition(ix, labelY);
                    sprite.paint(g);
                }
            }
        }
    }

    public final void selectPrevious(){
        if (selectedIndex != 0)            
            selectedIndex--;
    }

    public final void selectNext(){
        int size = items.size();
        // On an empty list size - 1 is -1, so the index stays put.
        if (selectedIndex < size - 1)
            selectedIndex++;
    }
    
    /**
     * Items are appended to the current list. index must be valid for the resulting list, because
     * paint reads items.elementAt(selectedIndex).
     */
    public final void setItems(Vector vec, int index){
        selectedIndex = index;
        int size = vec.size();
        for (int i = 0; i < size; i++){
            // Any kind other than KIND_ITEM takes the WeightedChoice branch, using hint as the
            // sprite name.
            if (kind == ItemChooser.KIND_ITEM){
                Badge p = (Badge)vec.elementAt(i);
                items.addElement(p);
                loadSprite(p.path);
            }else{
                WeightedChoice p = (WeightedChoice)vec.elementAt(i);
                items.addElement(p);
                loadSprite(p.hint);
            }
        }
    }

    public final int getSelectedIndex(){
        return selectedIndex;
    }
}
