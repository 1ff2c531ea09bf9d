/*
 * Lists the controller's widget records as framed rows with an icon, name, caption and version,
 * and drives launching, adding, deleting and switching each widget's service flag through a menu.
 * reloadServices rebuilds two parallel vectors, services and images, that must stay index-aligned;
 * removeItem removes from both. The key handlers only move selectedIndex or the pixel offset.
 * paint draws the rows and also moves topIndex, lastVisible and scrollOffset so the selection
 * comes into view on the next paint. When not the current screen, paint draws the list as a 40x40
 * icon at the navigator's next icon slot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetList extends MenuScreen
{
    private MainController controller;

    private Image frameBottom;

    /**
     * Parallel to images: entry i of each belongs to the same widget.
     */
    private Vector services;
    /**
     * Holds toggleMenuImage wherever a widget has no cached icon, so paint can draw every row.
     */
    private Vector images;
    
    private Image sampleImage;
    private Image toggleMenuImage;

    private int iconGap=5;
    private int iconX;
    private int textX;
    private int itemX;
    private int fontHeight;

    /**
     * Pixel shift of the rows; keyDown lowers it by one small-font line while scrolling, and keyUp
     * raises it back toward 0.
     */
    private int scrollOffset=0;
    private String itemLabel="";
    private Image frameImage;
    /**
     * Index of the first row that paint draws.
     */
    private int topIndex;
    /**
     * Refreshed from services.size() in paint; keyFire and keyDown use the value from the last
     * paint.
     */
    private int itemCount;
    private int selectedIndex;
    /**
     * Index of the last row drawn in the last paint.
     */
    private int lastVisible;
    /**
     * Set while the selected row is the top row and still does not fit, so the keys shift the
     * offset instead of the selection.
     */
    private boolean scrolling=false;
    
    public final void onBlur()
    {

    }

    public final void keyFire() {

        if(inMenu) {

            select();
        } else {
            
            if(itemCount > 0) {
                
                 // The widget is loaded, this list closed, and then the widget canvas shown, in
                 // that order.
                 controller.loadWidget(getItem(selectedIndex).id);
                 navigator.closeScreen(name,true);
                 controller.showWidgetCanvas(getItem(selectedIndex).id);
            }
        }
    }

    public final void softLeft() {

        if(inMenu)
            select();
        else {

           // The fourth root entry (index 3) is rewritten each time the menu opens, so its name
           // matches the highlighted widget's current enabled flag and picks the service or
           // unservice branch.
           MenuItem item=rootMenu.getItem(3);
           
           if(services.size() > 0) {
             WidgetInfo i=(WidgetInfo)services.elementAt(selectedIndex);
               
               item.enabled=true;

               if(i.enabled) {
                  item.name="unservice";
                  item.text="Unset as Service";
               }
               else {
                  item.name="service";
                  item.text="Set as Service";
               }
           }
           else {
               
               // With no widgets, the entry stays visible but disabled.
               item.enabled=false;
           }

           enterMenu();
        }
    }

    public final  void softRight()
    {
        if(inMenu) {

            exitMenu();
        } else {

            navigator.closeScreen(name,true);
            navigator.reset();
        }
    }

    public final  void onDestroy()
    {
       active=false;
       // The icon reference is released; a later paint would draw a null image where it is needed.
       toggleMenuImage=null;

    }

    public WidgetList(int x, int y,int width,int height) {

        super(x,y,width,height);
        
        fontHeight=UiTheme.smallFont.getHeight();

        controller=MainController.getInstance();

        // Starts at 10% of the width; paint resets it to 5%.
        iconX=this.x+(this.width*10)/100;

        services=new Vector();

        images=new Vector();
        
        rootMenu=new MenuModel(0,0);
        currentMenu=rootMenu; // main menu is default screen

        frameImage=ImageCache.getInstance().getImage("frameImage");
        frameBottom=ImageCache.getInstance().getImage("framebottom");
        toggleMenuImage=ImageCache.getInstance().getImage("toggleMenu");

    }

    public final void onFocus()
    {

    }

    public final void keyLeft()
    {

    }

    public final void keyRight()
    {

    }

    public final void centerOnScreen()
    {
        // Leaves a 10-pixel total margin and caps the size at 230x310; a 240x320 screen gives
        // 230x310 at (5,5), and a 176x208 screen gives 166x198 at (5,5).
        int w=navigator.screenWidth-10;
        int h=navigator.screenHeight-10;

        setSize(w > 230?230:w,h > 310?310:h);
        setPosition((navigator.screenWidth-width)/2,(navigator.screenHeight-height)/2);
    }

    public final void placeAtCorner()
    {
      setSize(40,40);
      // The corner position is also recorded in slotX and slotY.
      setPosition(slotX=navigator.screenX,slotY=navigator.screenY);
    }

    public final void onKeyEvent(int action)
    {

    }

    public final void onItemSelected(MenuItem item)
    {
         exitMenu();

         String act=item.name;

         if(act.equals("close")) {

                          navigator.closeScreen(name,true);
                          navigator.reset();

         } else if(act.equals("launch")) {

                      keyFire();

         } else if(act.equals("add")) {
             
                      navigator.closeScreen(name,true);             
                      controller.showAddWidget();

        } else if(act.equals("delete")) {
                  
                      if(services.size() > 0) {

                        controller.showProgress("Deleting Widget ...");
                        // The controller receives both the list index and the widget id.
                        controller.deleteWidget(selectedIndex,getItem(selectedIndex).id);
                       controller.dismissProgress();

                      }
        }
        else if(act.equals("service")) {

               if(services.size() > 0) {
               
                       WidgetInfo i=(WidgetInfo)services.elementAt(selectedIndex);
               
                       // The flag change is followed by a menu refresh and a save, so it persists.
                       i.enabled=true;

                         MainController.getInstance().refreshMenu(true);
                  
                        MainController.getInstance().saveWidgets();
               }
            }
            else if(act.equals("unservice")) {

               if(services.size() > 0) {
               
                       WidgetInfo i=(WidgetInfo)services.elementAt(selectedIndex);
               
                       i.enabled=false;
                 
                        MainController.getInstance().refreshMenu(true);

                        MainController.getInstance().saveWidgets();
               }
            }
            else if(act.equals("list"))    
            {
                // Only sends the request; this list is not reloaded here.
                controller.connection.send("WIDGET|LIST|");
            }

    }

    public final void paint(Graphics g)
    {
        try
        {
           super.paint(g);

            if(isCurrent())
            {
                iconX=x+5*width/100;

                // Falls back to 5 pixels without a bottom image; the clip keeps the frame from
                // covering that strip.
                int bh=5;
                if(frameBottom != null)
                    bh=frameBottom.getHeight();

                g.setClip(x,y,width,height-bh);
                g.drawImage(frameImage,x,y,Graphics.TOP | Graphics.LEFT);

            // heading

            int h=height*21/100;

            // The header band is 21% of the height, e.g. 65 pixels for height 310, and the icon is
            // centered in it.
            g.drawImage(icon,x+width-icon.getWidth()-15,y+(h-icon.getHeight())/2,Graphics.TOP | Graphics.LEFT);

            g.setFont(UiTheme.largeFont);
            g.setColor(theme.getInt("FORM_TITLE_TEXT"));

            g.drawString(title,iconX+5,y+(h-g.getFont().getHeight())/2,Graphics.TOP | Graphics.LEFT);   

            g.setFont(UiTheme.smallFont);

           int rowHeight;

           itemX=iconX;

           lastVisible=topIndex;

           itemCount=services.size();

           if(itemCount > 0)  // If some item present
           {
                 int  xx=x;
                 // The rows start 20% down and end 22% above the bottom; for a 230x310 panel, h2
                 // is 242 and w1 is 214, which leaves room for the 7-pixel scrollbar.
                 int  h1=this.y+height*20/100;
                 int  w1=width-7-(width << 2)/100;
                 int  h2=height-(height*22/100);

                 g.setClip(xx,h1,w1-3,h2-4);


              int lineHeight;

              g.setFont(UiTheme.smallBoldFont);

              lineHeight=g.getFont().getHeight();
      
              // A row holds a bold name at least 13 pixels high plus three small-font lines; e.g.
              // 14 + 3*12 = 50.
              rowHeight=(lineHeight > 13?lineHeight:13)+3*fontHeight;


              itemCount=services.size();

              // Element 0 is null only if toggleMenuImage was null when reloadServices ran.
              sampleImage=(Image)images.elementAt(0);         

             // because all icons are expected to be of same size

              if(rowHeight < sampleImage.getHeight() && sampleImage.getHeight() < 30)                 
                    rowHeight=sampleImage.getHeight();

              if(itemCount > 0)  // If some item present
              {

                              int yOffset=h1+scrollOffset;

                              for(int i=topIndex;i<itemCount;i++)
                              {

                                  WidgetInfo obj=(WidgetInfo)services.elementAt(i);

                                  itemLabel=obj.name;

                                   if(selectedIndex == i)
                                    {                   
                                        // When the selected row ends below the panel and is not
                                        // the top row, topIndex grows by one and drawing restarts;
                                        // setting i to the old topIndex makes the loop's i++ land
                                        // on the new topIndex.
                                        if(yOffset+rowHeight*1 >y+height)
                                        {
                                             if(topIndex!=selectedIndex)
                                             {
                                                 // restart the pass one row further down
                                                 yOffset=h1+scrollOffset;
                                                 i=topIndex;
                                                 topIndex++;
                                                 continue;
                                             }
                                             else
                                                 scrolling=true; /// cursor hitting the barrier
                                        }
                                        else
                                        {                           
                                            // A selected row that fits clears any pixel shift.
                                            scrollOffset=0;
                                            scrolling=false;
                                        }

                                        scrolling=false;
                                    }

                             if(selectedIndex == i)                             
                             {
                                 ImageUtils.fillGradient(itemX,yOffset,width,rowHeight*1,theme.getInt("HIGHLIGHT_GRAD1"),theme.getInt("HIGHLIGHT_GRAD2"),5,g);
                             }

                             // Paint icon corresponding to image loaded
                                              
                             Image im= (Image)images.elementAt(i);

                             if(im!=null) {

                                 // Icons wider than 30 pixels are replaced by toggleMenuImage.
                                 if(im.getWidth() > 30)

                                     im=toggleMenuImage;

                                 g.drawImage(im,iconX+1,yOffset+4,Graphics.TOP | Graphics.LEFT);
                                 // Text starts after the icon width plus iconGap.
                                 textX=im.getWidth()+iconGap+itemX;

                              } else {


                                     g.drawImage(toggleMenuImage,iconX+1,yOffset+4,Graphics.TOP | Graphics.LEFT);
                                     textX=toggleMenuImage.getWidth()+iconGap+itemX;                                     
                              }

                              g.setFont(UiTheme.mediumBoldFont);

                              g.setColor(theme.getInt("WID_TITLE"));
                              g.drawString(itemLabel,textX,yOffset,Graphics.TOP | Graphics.LEFT);
                              int yOffset1=yOffset;

                              g.setColor(theme.getInt("WID_DESC"));
                              if(obj.caption != null) {
                                   // The caption sits one medium-bold line below the name; the
                                   // version follows one small-font line lower, or directly below
                                   // the name when there is no caption.
                                   yOffset1+=g.getFont().getHeight();     
                                   g.setFont(UiTheme.smallFont);
                                   g.drawString(obj.caption,textX+3,yOffset1,Graphics.TOP | Graphics.LEFT);                                 
                              }

                             if(obj.version != null) {

                                yOffset1+=g.getFont().getHeight();
                                g.setFont(UiTheme.smallFont);
                                g.drawString(obj.version,textX+3,yOffset1,Graphics.TOP | Graphics.LEFT);              
                             }

                              yOffset+=rowHeight*1;

                              lastVisible=i;

                              // Stops after the first row that ends below the panel, so the last
                              // row drawn may be partly clipped.
                              if(yOffset >y+height)
                                  break;
                    }

                // If keyDown moved the selection past the last drawn row, topIndex is pushed
                // forward for the next paint; e.g. topIndex 0, lastVisible 4 and selectedIndex 6
                // give topIndex 3.
                if(selectedIndex>lastVisible) {

                   int diff =selectedIndex-lastVisible;
                   lastVisible+=diff;
                   topIndex+=diff+1;
                }

                g.setClip(0,0,navigator.screenWidth,navigator.screenHeight);

                // Scrollbar starts

                int hbar=h2-3;

                // The thumb's position and size divide the bar by itemCount; e.g. hbar 239, 5
                // items and selection 2 give offset 95 and height 47.
                int hblock=selectedIndex*hbar/itemCount;
                int hwidth=hbar/itemCount;
                int yOfset=h1;
                int xOfset=x+width-7-(width << 2)/100;

                g.setColor(theme.getInt("SCROLLBAR_FILL")); // Background color

                g.fillRect(xOfset,yOfset,7,hbar);

                // A single item draws only the bar background.
                if(itemCount > 1) {
                        ImageUtils.fillGradient(xOfset,yOfset+hblock,7,hwidth,theme.getInt("SCROLLBAR_FILL_GRAD1"),theme.getInt("SCROLLBAR_FILL_GRAD2"),5,g);
                }
             }
      }

                g.setClip(0,0,navigator.screenWidth,navigator.screenHeight);

                // The bottom frame image is drawn only when frameImage is taller than the panel.
                if(frameImage.getHeight() >height)
                       g.drawImage(frameBottom,x,y+height-bh,Graphics.TOP | Graphics.LEFT);

               if(inMenu)

                     super.drawRootMenu(g,x+2,null);

            }
            else
            {
                // nextIconSlot is called after this screen takes the current slot, so the next
                // minimized screen gets another slot.
                setPosition(slotX=navigator.screenX,slotY=navigator.screenY);

                navigator.nextIconSlot();

                setSize(40,40);
                g.drawImage(icon,x+8,y+8,Graphics.TOP | Graphics.LEFT);
            }
        }
        catch(Exception ex)
        {
            // Any exception stops painting for this frame and is logged.
            ex.printStackTrace();
            ErrorLog.log("Error Setting up Canvas in WidgetList "+ex.toString());
        }
    }

    public final void reloadServices()
    {
        // Both vectors are cleared together so their indices start aligned.
        images.removeAllElements();
        services.removeAllElements();

        int size=MainController.getInstance().widgetProps.size();

        for(int i=0;i<size;i++) {

            WidgetInfo obj=(WidgetInfo)MainController.getInstance().widgetProps.elementAt(i);
            Image i2=null;
            if(obj.iconName != null)
                i2=ImageCache.getInstance().getImage(obj.iconName);

            // Missing icon names and uncached icons both become toggleMenuImage.
            images.addElement((i2==null)?toggleMenuImage:i2);
            services.addElement(obj);
        }
    }

    private WidgetInfo getItem(int index)
    {
        return (WidgetInfo)services.elementAt(index);
    }

    public final void removeItem(int index)
    {
        services.removeElementAt(index);
        images.removeElementAt(index);

        // The selection returns to the first row after any removal.
        selectedIndex=0;
    }

    public final void keyUp()
    {
        if(inMenu)

               moveUp();
        else
        {
            if(selectedIndex>0)
            {
                // While scrolling, keyUp first moves the rows back one small-font line; at offset
                // 0 it clears scrolling and calls itself once to move the selection.
                if(scrolling)
                {
                    if(scrollOffset <0) {

                        scrollOffset+=UiTheme.smallFont.getHeight();
                    } else {
                        scrolling=false;
                        keyUp();
                    }

                    return;
                }

                if(itemCount>0)
                {
                    selectedIndex--;

                    // Keeps the top row from staying below the selection.
                    if(selectedIndex<topIndex)
                        topIndex=selectedIndex;
                }



            }
        }
    }

     public final void keyDown()
     {
          if(inMenu)

               moveDown();
           else
           {

            // While scrolling, keyDown shifts the rows only; the selection stays put.
            if(scrolling)
            {
                 scrollOffset-=UiTheme.smallFont.getHeight();
                 return;
            }

            // Stops at the last row according to the itemCount from the last paint.
            if(selectedIndex<itemCount-1)
            {
                selectedIndex++;

            }

          }
    }
}
