/*
 * Lists chat rooms in two sections: the bookmark entries held by MainController, then rootRooms,
 * which is a "General Rooms" header followed by MessageStore's groups. selectedIndex is one flat
 * row number across both sections. keyUp and keyDown move it, paint scrolls to it and draws the
 * rows, and keyFire, softLeft and onItemSelected map it back to an element, counting bookmark rows
 * first and a collapsed group as one row. Choosing a room that is not joined sends a join request
 * and shows progress, while a joined room opens the chat room canvas. While the form is not
 * current, paint draws it as its icon at the navigator's next icon slot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoomListForm extends MenuScreen {
    private Vector rootRooms;
    private int selectedIndex;
    /**
     * Each row is two small bold text lines tall, e.g. 14 px font gives 28.
     */
    private int rowHeight;
    private int titleX;
    /**
     * Vertical pixel shift of the list, changed by one rowHeight per paint until the selected row
     * is visible.
     */
    private int scrollOffset;
    private MainController chatController;
    private MessageSender chatConnection;
    private Image highlightImage;
    private Image frameImage;
    private Image frameBottomImage;
    /**
     * Set to the last group header met while painting the bookmark section; keyDown, keyFire,
     * softLeft and onItemSelected read its collapsed flag, so they follow the last paint.
     */
    private MenuEntry bookmarkGroup;
    /**
     * Same as bookmarkGroup, for the rootRooms section.
     */
    private MenuEntry rootGroup;
    /**
     * Left edge of the joined-room mark, 22% of the width in from the right edge.
     */
    private int lockX;
    /**
     * Fallback height for the bottom frame strip when no "framebottom" image is cached.
     */
    private int bottomHeight = 5;
    private Image normalImage;
    private Image lockImage;
    private Image groupImage;

    public RoomListForm(int x, int y, int width, int height){
        super(x, y, width, height);

        rootRooms = new Vector();
        // rowHeight must be set before onUpdate below, which sizes the row images from it.
        rowHeight = UiTheme.smallBoldFont.getHeight() << 1;

        loadRooms();
        selectedIndex = 0;
        chatController = MainController.getInstance();
        chatConnection = MessageSender.getInstance();
        rootMenu = new MenuModel(0, 0);
        currentMenu = rootMenu;

        // Builds the row and group images from rowHeight and theme colors.
        onUpdate();

        slotX = navigator.screenX;
        slotY = navigator.screenY;

        lockImage = ImageLoader.load(2);
        // E.g. x 0 and width 200 give 200 - 44 = 156.
        lockX = x + width - width * 22 / 100;

    }

    public final void hide(){
        super.hide();
    }

    public final void paint(Graphics g){
        super.paint(g);

        int size = chatController.bookmarkRooms.size();
        int totalSize = size + rootRooms.size();

        if (isCurrent()){

            int titleY = y;
            titleX = x + (width * 5) / 100;

            int maxHeight = height;

            bottomHeight = (frameBottomImage == null) ? bottomHeight : frameBottomImage.getHeight();
            
            // Clip leaves out the bottom frame strip so rows cannot draw over it.
            g.setClip(x, y, width, maxHeight - bottomHeight);
            if (frameImage != null)
                g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Title band is 21% of the height; the icon and title are centred vertically in it.
            int topHeight = (height * 21) / 100;

            int imageX = x + (width) - icon.getWidth() - 15;
            g.drawImage(icon, imageX, titleY + ((topHeight - icon.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

            g.setFont(UiTheme.largeFont);
            g.setColor(theme.getInt("FORM_TITLE_TEXT"));
            g.drawString(title, titleX + 5, titleY + ((topHeight - g.getFont().getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

            if (totalSize > 0){

                // Narrows the clip by 5% of the width on the right while rows are drawn.
                g.setClip(x, y, width - (width * 5) / 100, maxHeight - bottomHeight);

                titleY = y;
                
                // Rows start 20% of the height below the top.
                int listY = titleY + (height * 20) / 100;                
                int listHeight = height - (height * 20) / 100;

                // Scrolls so the selected row is visible, one row per paint: with listY 60,
                // rowHeight 28, selectedIndex 8, scrollOffset 0 and y + height 300, 60 + 224 + 28
                // = 312 > 300, so scrollOffset becomes -28.
                if (listY + scrollOffset + (rowHeight * selectedIndex) + rowHeight > y + height)
                    scrollOffset -= rowHeight;
                else if (listY + scrollOffset + (rowHeight * selectedIndex) < listY)
                    scrollOffset += rowHeight;

                // Left margin of the rows, 4% of the width in from x.
                int centerX = x + (width << 2) / 100;

                // size can drop to 1 inside this loop when a collapsed group is met, which ends
                // the loop after that row.
                for (short i = 0; i < size; i++){
                    int itemY = listY + scrollOffset + (i * rowHeight);

                    // Rows above the list top are skipped; the first row below the list bottom
                    // ends the loop.
                    if (itemY < listY)
                        continue;
                    else if (itemY > listY + listHeight)
                        break;

                    Object elem = chatController.bookmarkRooms.elementAt(i);
                    if (elem instanceof ChatRoom){
                        ChatRoom room = (ChatRoom)elem;

                        if (selectedIndex == i)
                            g.drawImage(highlightImage, centerX + 4, itemY, Graphics.LEFT | Graphics.TOP);
                        else
                            g.drawImage(normalImage, centerX + 4, itemY, Graphics.LEFT | Graphics.TOP);

                        g.setColor(theme.getInt("ROOMLIST_ITEM_BORDER"));
                        g.drawRect(centerX + 4, itemY, highlightImage.getWidth(), highlightImage.getHeight());

                        g.setColor(theme.getInt("ROOMLIST_ITEM_TEXT_HIGHLIGHTED"));

                        g.setFont(UiTheme.smallBoldFont);
                        g.drawString(room.name, centerX + 8, itemY + 1, Graphics.LEFT | Graphics.TOP);

                        g.setFont(UiTheme.smallFont);
                        g.drawString(room.getCount() + "/" + room.maxUsers, centerX + 10, itemY + (rowHeight / 2) - 2, Graphics.LEFT | Graphics.TOP);

                        if (room.joined)
                            g.drawImage(lockImage, lockX, itemY + ((rowHeight - lockImage.getHeight()) / 2), Graphics.LEFT | Graphics.TOP);

                   }else if (elem instanceof MenuEntry){
                        bookmarkGroup = (MenuEntry)elem;
                        // a collapsed group shows only its header row
                        size = (bookmarkGroup.collapsed) ? 1 : size;

                        g.drawImage(groupImage, centerX + 4, itemY, Graphics.LEFT | Graphics.TOP);

                        if (selectedIndex == i)
                            g.setColor(theme.getInt("ROOMLIST_TREEBAR_BORDER_HIGHLIGHTED"));
                        else
                            g.setColor(theme.getInt("ROOMLIST_TREEBAR_BORDER_NORMAL"));

                        g.drawRect(centerX + 4, itemY, highlightImage.getWidth(), highlightImage.getHeight());

                        g.setColor(theme.getInt("ROOMLIST_TREE_TEXT"));
                        g.setFont(UiTheme.mediumBoldFont);

                        String sign = (bookmarkGroup.collapsed) ? " + " : " - ";
                        
                        // Long group labels fall back to the smaller bold font.
                        if (g.getFont().stringWidth(bookmarkGroup.getLabel()) > width - centerX - 8 - 7)
                            g.setFont(UiTheme.smallBoldFont);

                        g.drawString(sign + bookmarkGroup.getLabel(), centerX + 8, itemY + 2, Graphics.LEFT | Graphics.TOP);
                    }
                }

                int groupSize = rootRooms.size();
                for (short elementNo = 0; elementNo < groupSize; elementNo++){
                    // Root rows follow the bookmark section, which counts as one row when its
                    // group is collapsed.
                    int itemY = listY + scrollOffset + (rowHeight * (size + elementNo));

                    if (itemY < listY)
                        continue;
                    else if (itemY > listY + listHeight)
                        break;

                    Object elem = rootRooms.elementAt(elementNo);
                    if (elem instanceof ChatRoom){
                        ChatRoom room = (ChatRoom)elem;

                        if (selectedIndex == size + elementNo)
                            g.drawImage(highlightImage, centerX + 4, itemY, Graphics.LEFT | Graphics.TOP);
                        else
                            g.drawImage(normalImage, centerX + 4, itemY, Graphics.LEFT | Graphics.TOP);

                        g.setColor(theme.getInt("ROOMLIST_ITEM_BORDER"));
                        g.drawRect(centerX + 4, itemY, highlightImage.getWidth(), highlightImage.getHeight());

                        g.setColor(theme.getInt("ROOMLIST_ITEM_TEXT_HIGHLIGHTED"));

                        g.setFont(UiTheme.smallBoldFont);
                        g.drawString(room.name, centerX + 8, itemY + 1, Graphics.LEFT | Graphics.TOP);

                        g.setFont(UiTheme.smallFont);
                        g.drawString(room.getCount() + "/" + room.maxUsers, centerX + 10, itemY + (rowHeight / 2) - 2, Graphics.LEFT | Graphics.TOP);

                        if (room.joined)
                            g.drawImage(lockImage, lockX, itemY + ((rowHeight - lockImage.getHeight()) / 2), Graphics.LEFT | Graphics.TOP);

                    }else if (elem instanceof MenuEntry){
                        rootGroup = (MenuEntry)elem;
                        // A collapsed header sets groupSize to 1, which ends this loop and also
                        // counts the section as one row for the scrollbar.
                        groupSize = (rootGroup.collapsed) ? 1 : groupSize;

                        g.drawImage(groupImage, centerX + 4, itemY, Graphics.LEFT | Graphics.TOP);

                        if (selectedIndex == size + elementNo)
                            g.setColor(theme.getInt("ROOMLIST_TREEBAR_BORDER_HIGHLIGHTED"));
                        else
                            g.setColor(theme.getInt("ROOMLIST_TREEBAR_BORDER_NORMAL"));

                        g.drawRect(centerX + 4, itemY, highlightImage.getWidth(), highlightImage.getHeight());

                        g.setColor(theme.getInt("ROOMLIST_TREE_TEXT"));
                        g.setFont(UiTheme.mediumBoldFont);

                        String sign = (rootGroup.collapsed) ? " + " : " - ";
                    
                        if (g.getFont().stringWidth(rootGroup.getLabel()) > width - centerX - 8 - 7)
                            g.setFont(UiTheme.smallBoldFont);

                        g.drawString(sign + rootGroup.getLabel(), centerX + 8, itemY + 1, Graphics.LEFT | Graphics.TOP);
                    }
                }

                g.clipRect(0, 0, navigator.screenWidth, navigator.screenHeight);

                // rootRooms holds at least its header after loadRooms, so groupSize, and with it
                // rowsFit, is at least 1 here.
                int rowsFit = size + groupSize;
                int scrollBarY = listHeight - 3;
                // Thumb position and height split the track by row count, e.g. listHeight 240,
                // track 237, 10 rows and selectedIndex 3 give offset 71 and height 23.
                int scrollY = selectedIndex * scrollBarY / rowsFit;
                int scrollX = x + width;
                // The 7 px track sits inside the right edge, with 4% of the width plus 5 px of
                // margin.
                scrollX -= 7 + (width << 2) / 100;
                scrollX -= 5;
                int scrollH = scrollBarY / rowsFit;

                g.setColor(theme.getInt("SCROLLBAR_FILL"));
                g.fillRect(scrollX, listY, 7, scrollBarY);

                scrollY += listY;

                ImageUtils.fillGradient(scrollX, scrollY, 7, scrollH, theme.getInt("SCROLLBAR_FILL_GRAD1"),
                    theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);

                g.setClip(0, 0, navigator.screenWidth, navigator.screenHeight);

                if (inMenu)
                    drawRootMenu(g, x + 5, null);
            }

            // Full-screen clip again so the bottom frame strip can be drawn.
            g.setClip(0, 0, navigator.screenWidth, navigator.screenHeight);

            if (frameBottomImage != null)
                g.drawImage(frameBottomImage, x, y + height - bottomHeight, Graphics.TOP | Graphics.LEFT);

        }else{
            // When not current, the form shrinks to a 40x40 icon placed at the registry icon slot.
            slotX = navigator.screenX;
            slotY = navigator.screenY;
            setPosition(slotX, slotY);

            // Moves the navigator on to another slot for the next icon drawn.
            navigator.nextIconSlot();
            setSize(40, 40);

            g.drawImage(icon, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
        }

        super.hide();
    }

    public final void keyLeft(){
        // In the menu, left goes back one menu level.
        if (inMenu)
            moveBack();
    }

    public final void keyRight(){
        if (inMenu)
            exitMenu();
    }

    public final void keyUp(){
        if (!inMenu){
            if (selectedIndex != 0)
                selectedIndex--;
        }else
            moveUp();
    }

    public final void keyDown(){
        if (!inMenu){
            // a collapsed group takes a single row, as in paint
            int size = (bookmarkGroup == null || !bookmarkGroup.collapsed) ? chatController.bookmarkRooms.size() : 1;
            size += (rootGroup == null || !rootGroup.collapsed) ? rootRooms.size() : 1;
            // selectedIndex stops at the last visible row.
            if (selectedIndex < size - 1)
                selectedIndex++;

        }else
            moveDown();
    }

    public final void keyFire(){

        if (inMenu){
            // In the menu, fire selects the highlighted menu item.
            select();
            return;
        }

        int size = chatController.bookmarkRooms.size();
        // a collapsed bookmark group takes a single row
        size = (bookmarkGroup == null || !bookmarkGroup.collapsed) ? size : 1;

        Object elem = null;
        // Rows past the bookmark section index rootRooms, e.g. 3 bookmark rows and selectedIndex 4
        // give rootRooms element 1.
        if (selectedIndex > size - 1){
            elem = rootRooms.elementAt(selectedIndex - size);
        }else{
            elem = chatController.bookmarkRooms.elementAt(selectedIndex);
        }

        if (elem instanceof ChatRoom){
            ChatRoom room = (ChatRoom)elem;
            String name = room.name;
            // Joined rooms are not joined again; they go through selectRoom, which opens the chat room
            // canvas instead.
            if (!room.joined){
                joinRoom(name);
            }else
                selectRoom(room);
        }else if (elem != null && elem instanceof MenuEntry){
            MenuEntry selectedGroup = (MenuEntry)elem;
            // paint shows a collapsed group with a "+".
            selectedGroup.collapsed = !selectedGroup.collapsed;
        }
    }

    private void joinRoom(String roomName){
        // Sends the join request first, then shows a progress message with the room name.
        chatConnection.joinRoom(roomName);
        chatController.showProgress("Joining " + roomName);
    }


    /** Opens the menu. */
    public final void softLeft(){

        // While the menu is open, the left soft key acts as select.
        if (inMenu){
            select();
            return;
        }

        int size = chatController.bookmarkRooms.size();
        size = (bookmarkGroup == null || !bookmarkGroup.collapsed) ? size : 1;

        if (selectedIndex < size){
            Object elem = chatController.bookmarkRooms.elementAt(selectedIndex);
            // Menu item 5 is reset before each open: its name becomes the command that
            // onItemSelected dispatches on, or it is disabled for group rows.
            MenuItem item = rootMenu.getItem(5);

            if (elem instanceof ChatRoom){
                item.enabled = true;
                item.name = "unbookmark";
                item.text = "Remove Bookmark";
            }else{
                item.enabled = false;
            }

        }else{
            Object elem = rootRooms.elementAt(selectedIndex - size);
            MenuItem item = rootMenu.getItem(5);

            if (elem instanceof ChatRoom){
                item.enabled = true;
                item.name = "bookmark";
                item.text = "Bookmark Room";
            }else{
                item.enabled = false;
            }
        }

        enterMenu();
    }

    public final void softRight(){
        // Outside the menu the right soft key closes the form.
        if (inMenu)
            exitMenu();
        else
            closeForm();
    }

    public final void onUpdate(){
        ImageCache cache = ImageCache.getInstance();
        frameImage = cache.getImage("frameImage");
        frameBottomImage = cache.getImage("framebottom");
        int width = navigator.screenWidth - 5;
        // Width is capped at 235 as in relayout, and row images are 82% of it: 235 gives 235 - 42
        // = 193 px.
        width = (width > 235) ? 235 : width;

        // Group rows use fixed colors, while the room row images take theirs from the theme.
        groupImage = ImageUtils.createBandedGradientImage(width - ((width * 18) / 100), rowHeight - 4, 0x0F0F0F, 0xAFACAA);

        highlightImage = ImageUtils.createBandedGradientImage(width - ((width * 18) / 100), rowHeight - 4, theme.getInt("HIGHLIGHT_GRAD1"), theme.getInt("HIGHLIGHT_GRAD2"));

        normalImage = ImageUtils.createBandedGradientImage(width - ((width * 18) / 100), rowHeight - 4, theme.getInt("NORMAL_GRAD1"), theme.getInt("NORMAL_GRAD2"));

    }

    public final void resetRedraw(){
        dirty = false;
    }

    public final void onFocus(){

    }

    public final void onKeyEvent(int key){

    }

    public final void relayout(){
        // Sizes the form to 95% of the screen height (at most 310) and the screen width less 5 (at
        // most 235), then centres it.
        int width, height;

        width = navigator.screenWidth - 5;
        height = (navigator.screenHeight * 95) / 100;

        if (height > 310)
            height = 310;

        if (width > 235)
            width = 235;

        setSize(width, height);

        int left = (navigator.screenWidth - width) / 2;
        // height is reused for the top offset: a 240x320 screen gives size 235x304 at (2, 8), and
        // lockX 2 + 235 - 51 = 186.
        height = (navigator.screenHeight - height) / 2;
        setPosition(left, height);

        lockX = left + width - (width * 22) / 100;
    }

    public final void resetLayout(){
        // Puts the form back as a 40x40 icon at the navigator's current slot.
        slotX = navigator.screenX;
        slotY = navigator.screenY;
        setPosition(slotX, slotY);

        setSize(40, 40);
    }

    public final void loadRooms(){
        // Rebuilds the list from MessageStore's groups, then puts a header at index 0 so the first
        // root row is always a group.
        rootRooms = new Vector();

        int groupSize = MessageStore.getInstance().groups.size();
        int i;
        for (i = 0; i < groupSize; i++){
            rootRooms.addElement(MessageStore.getInstance().groups.elementAt(i));
        }

        MenuEntry generals = new MenuEntry();
        generals.setLabel("General Rooms");
        rootRooms.insertElementAt(generals, 0);
    }

    public final void selectRoom(ChatRoom group){
        int index;

        // The canvas is shown first; the room index is set only if the canvas exists and the room
        // is among the selected groups.
        chatController.showChatRoomCanvas();

        index = MessageStore.getInstance().getSelectedGroups().indexOf(group);

        ChatRoomScreen canvas = (ChatRoomScreen)navigator.getCanvas("ChatRoomCanvas");
        boolean canvasPresent = (canvas != null);
        canvasPresent &= (index != -1);

        if (canvasPresent)
            canvas.roomIndex = index;
    }

    public final void onItemSelected(MenuItem item){
        String cmd;

        // The menu is closed before dispatching on the item's name.
        exitMenu();

        if  ((cmd = item.name).equals("close")){
            closeForm();

        }else if (cmd.equals("refresh")){
            MainController.refreshChatRooms();

        }else if (cmd.equals("join")){
            int size = chatController.bookmarkRooms.size();
            size = (bookmarkGroup == null || !bookmarkGroup.collapsed) ? size : 1;
            // The row is mapped the same way as in keyFire (bookmark rows first); a header row
            // joins nothing.
            Object elem = selectedIndex < size ? chatController.bookmarkRooms.elementAt(selectedIndex) : rootRooms.elementAt(selectedIndex - size);
            if (elem instanceof ChatRoom)
                joinRoom(((ChatRoom)elem).name);

        }else if (cmd.equals("search")){
            chatController.showSearchChatRoom();

        }else if (cmd.equals("create")){
            chatController.showCreateRoom();

        }else if (cmd.equals("change")){
            chatController.showChangeAlias(chatConnection.alias);

        }else if (cmd.equals("bookmark")){
            int size = chatController.bookmarkRooms.size();
            size = (bookmarkGroup == null || !bookmarkGroup.collapsed) ? size : 1;

            // softLeft enables "bookmark" only for a room row in the root section, so this index
            // lands on a ChatRoom.
            ChatRoom elem = (ChatRoom)rootRooms.elementAt(selectedIndex - size);
            chatController.addBookmark(elem.name);

        }else if (cmd.equals("unbookmark")){
            // softLeft offers "unbookmark" only when the selection is a bookmark room, so
            // selectedIndex indexes bookmarkRooms directly.
            ChatRoom elem = (ChatRoom)chatController.bookmarkRooms.elementAt(selectedIndex);
            chatController.removeBookmark(elem.name);

        }else if (cmd.equals("entranceMsg")){
            chatController.showGenericForm("create entrance msg", "Enterance Message", "chatentrancemsg", "serves as entrance msg when you enter a room");

        }else if (cmd.equals("list")){
            MessageSender sender = chatController.connection;
            // Asks the server for the room list by sending the raw command string.
            sender.send("CHAT|LIST|");

        }else if (cmd.equals("togglefast")){
            // Flips MainController's enabled flag and reports the new state.
            if (chatController.enabled){
                chatController.enabled = false;
                chatController.showMessage("", "Toggle fast chat disable", 0);
            }else{
                chatController.enabled = true;
                chatController.showMessage("", "Toggle fast chat enable", 0);
            }
        }
    }

    private void closeForm(){
        // Closes this screen and makes the previous one current.
        navigator.closeScreen(name, true);
        // Resets the navigator after the screen is closed.
        navigator.reset();
    }
}
