/*
 * Shows one MessageStore conversation and routes keys either to its option menu or to conversation
 * navigation. paint takes the session at conversationIndex, clamps its selection and first visible
 * row, marks it read, and draws a header with the contact's nick and arrows, then the messages
 * from firstVisible down with a scrollbar. When the screen is not current it shrinks to a 40x40
 * icon at the registry's next icon slot instead. Fire or a chat menu item opens a TextBox whose
 * Send passes the text to MainController.sendChat, while Insert switches to the emoticon list,
 * whose pick is appended to the box.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * One-to-one conversation screen. It shows MessageStore conversation conversationIndex; left and
 * right switch to the previous or next conversation, up and down move through its messages.
 */
public final class ChatCanvas extends MenuScreen implements CommandListener {
    public int conversationIndex;
    /**
     * The conversation index painted last; -1 makes the next paint treat the conversation as newly
     * shown and jump to its end.
     */
    private int shownIndex = -1;
    private MainController controller;
    private MessageStore store;
    /**
     * Kept between openings so an unsent draft survives a Send-less return; Back and onDestroy
     * drop it.
     */
    private TextBox inputBox;
    private List insertList;

    public ChatCanvas(int x, int y, int w, int h) {
        super(x, y, w, h);
        this.controller = MainController.getInstance();
        this.store = MessageStore.getInstance();
        this.rootMenu = new MenuModel(0, 0);
        this.currentMenu = this.rootMenu;
    }

    private ChatSession getSession() {
        // The index can fall out of range after conversations are removed; null makes paint show
        // "No Conversation" and the up and down keys do nothing.
        if (this.conversationIndex < 0 || this.conversationIndex >= this.store.conversationList.size()) {
            return null;
        }
        return this.store.getConversation(this.conversationIndex);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (!isCurrent()) {
            // Collapsed to a 40x40 icon at the registry's icon slot, as the other screens do.
            this.slotX = this.navigator.screenX;
            this.slotY = this.navigator.screenY;
            setPosition(this.slotX, this.slotY);
            // Each collapsed screen advances the shared slot, so the order in which screens paint
            // decides where their icons land.
            this.navigator.nextIconSlot();
            setSize(40, 40);
            g.drawImage(this.icon, this.x + 8, this.y + 8, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(this.theme.getInt("CHAT_BG_FILL"));
        g.fillRoundRect(this.x, this.y, this.width, this.height, 5, 5);
        ChatSession session = getSession();
        if (session == null) {
            g.setFont(UiTheme.smallFont);
            g.setColor(this.theme.getInt("CHATROOM_INFO_TEXT"));
            String none = "No Conversation";
            g.drawString(none, this.x + (this.width - g.getFont().stringWidth(none)) / 2, this.y + this.height / 2,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            // A newly shown conversation starts at its last message; viewing it marks it read.
            if (this.shownIndex != this.conversationIndex) {
                this.shownIndex = this.conversationIndex;
                session.atEnd = true;
            }
            // Only an unread conversation triggers the store update and the controller's ticker
            // call, so repaints of a read one do neither.
            if (!this.store.isRead(session.buddyId)) {
                this.store.markRead(session.buddyId);
                this.controller.showTicker();
            }
            int count = session.messages.size();
            // While atEnd the selection follows the newest message, and a selection past the end
            // is pulled back to the last one. With zero messages this gives -1, which the next
            // check lifts to 0.
            if (session.atEnd || session.selectedIndex >= count) {
                session.selectedIndex = count - 1;
            }
            if (session.selectedIndex < 0) {
                session.selectedIndex = 0;
            }
            // Keeps the first visible row at or above the selection, so moving up past the top
            // scrolls the view with it.
            if (session.firstVisible > session.selectedIndex) {
                session.firstVisible = session.selectedIndex;
            }
            int boxLeft = this.x + 5;
            int boxWidth = this.width - 12;
            int headerTop = this.y + 5;
            int headerHeight = UiTheme.smallBoldFont.getHeight() + 5;
            this.drawBox(g, boxLeft, headerTop, boxWidth, headerHeight);
            BuddyEntry buddy = BuddyRegistry.getInstance().findBuddy(session.buddyId);
            String heading = buddy != null ? buddy.getNick() : session.buddyId;
            g.setFont(UiTheme.smallBoldFont);
            g.drawString(heading, boxLeft + (boxWidth - g.getFont().stringWidth(heading)) / 2, headerTop + 3,
                    Graphics.TOP | Graphics.LEFT);
            // Arrows show that left/right lead to another conversation.
            g.setColor(this.theme.getInt("CHAT_TRIANGLE"));
            // The 10 px tall arrows are centred on the header's vertical middle.
            int arrowY = headerTop + headerHeight / 2 - 5;
            if (this.conversationIndex > 0) {
                g.fillTriangle(boxLeft + 2, arrowY + 5, boxLeft + 7, arrowY, boxLeft + 7, arrowY + 10);
            }
            if (this.conversationIndex < this.store.conversationList.size() - 1) {
                int rx = boxLeft + boxWidth - 9;
                g.fillTriangle(rx + 5, arrowY + 5, rx, arrowY, rx, arrowY + 10);
            }
            int boxTop = headerTop + headerHeight + 6;
            // The message box fills the space below the header down to 5 px above the screen's
            // bottom edge.
            int boxHeight = this.y + this.height - 5 - boxTop;
            this.drawBox(g, boxLeft, boxTop, boxWidth, boxHeight);
            // The clip keeps rows wider or taller than the box from drawing over its frame.
            g.setClip(boxLeft + 2, boxTop + 2, boxWidth - 4, boxHeight - 4);
            g.setFont(UiTheme.smallFont);
            // A line is never shorter than 16 px: a 12 px font still gives 16 px lines.
            int lineHeight = g.getFont().getHeight() > 16 ? g.getFont().getHeight() : 16;
            int rowY = boxTop + 2;
            for (int i = session.firstVisible; i < count; i++) {
                ChatMessage message = (ChatMessage) session.messages.elementAt(i);
                // Each message is already split into lines in parts; 3 parts at 16 px make a 48 px
                // row.
                int rowHeight = message.parts.length * lineHeight;
                // A selected message that does not fit pushes the first visible one out; the next
                // paint shows the rest.
                if (i == session.selectedIndex && rowY + rowHeight > boxTop + boxHeight
                        && session.firstVisible < session.selectedIndex) {
                    session.firstVisible++;
                }
                if (i == session.selectedIndex) {
                    g.setColor(this.theme.getInt("CHAT_BOX_FILL_HIGHLIGHTED"));
                } else {
                    g.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                }
                g.fillRect(boxLeft + 2, rowY, boxWidth - 10, rowHeight);
                g.setColor(this.theme.getInt("CHAT_BOX_BORDER"));
                g.drawRect(boxLeft + 2, rowY, boxWidth - 10, rowHeight);
                g.setColor(message.getColor());
                for (int j = 0; j < message.parts.length; j++) {
                    InlineSpriteText.drawText(message.parts[j], boxLeft + 5, rowY + j * lineHeight, g);
                }
                // Rows are 4 px apart; drawing stops after the first row whose end passes the box
                // bottom, and the clip cuts off its overflow.
                rowY += rowHeight + 4;
                if (rowY > boxTop + boxHeight) {
                    break;
                }
            }
            // Restores the full-screen clip before the scrollbar and menu are drawn.
            g.setClip(0, 0, this.navigator.screenWidth, this.navigator.screenHeight);
            if (count > 1) {
                int trackHeight = boxHeight - 4;
                int trackX = boxLeft + boxWidth - 6;
                g.setColor(this.theme.getInt("SCROLLBAR_FILL"));
                g.fillRect(trackX, boxTop + 2, 4, trackHeight);
                // The thumb is proportional: with 10 messages, a 100 px track and selectedIndex 4,
                // it starts 40 px down and is 10 px tall.
                ImageUtils.fillGradient(trackX, boxTop + 2 + session.selectedIndex * trackHeight / count, 4,
                        trackHeight / count, this.theme.getInt("SCROLLBAR_FILL_GRAD1"),
                        this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
            }
        }
        if (this.inMenu) {
            // Drawn last so the menu sits above the messages.
            drawRootMenu(g, this.x, null);
        }
    }

    /** A framed box: the outer fill, the inner fill and the border of the chat theme. */
    private void drawBox(Graphics g, int left, int top, int width, int height) {
        g.setColor(this.theme.getInt("CHAT_FILL1"));
        g.fillRect(left - 2, top - 2, width + 4, height + 4);
        g.setColor(this.theme.getInt("CHAT_FILL2"));
        g.fillRect(left, top, width, height);
        g.setColor(this.theme.getInt("CHAT_BORDER"));
        // The border uses width - 1 and height - 1 so it lies inside the inner fill.
        g.drawRect(left, top, width - 1, height - 1);
    }

    public final void keyLeft() {
        if (this.inMenu) {
            // In the menu left goes back a level; otherwise the previous conversation is shown,
            // and the next paint jumps to its end since shownIndex no longer matches.
            moveBack();
        } else if (this.conversationIndex > 0) {
            this.conversationIndex--;
        }
    }

    public final void keyRight() {
        if (this.inMenu) {
            openSelected();
        } else if (this.conversationIndex < this.store.conversationList.size() - 1) {
            this.conversationIndex++;
        }
    }

    public final void keyUp() {
        ChatSession session = getSession();
        if (this.inMenu) {
            moveUp();
        } else if (session != null && session.selectedIndex > 0) {
            session.selectedIndex--;
            // Moving up detaches the view from the end so incoming messages no longer drag the
            // selection down.
            session.atEnd = false;
        }
    }

    public final void keyDown() {
        ChatSession session = getSession();
        if (this.inMenu) {
            moveDown();
        } else if (session != null && session.selectedIndex < session.messages.size() - 1) {
            session.selectedIndex++;
            // Reaching the last message reattaches the view to the end.
            session.atEnd = session.selectedIndex == session.messages.size() - 1;
        }
    }

    public final void keyFire() {
        if (this.inMenu) {
            select();
        } else {
            showInputBox();
        }
    }

    public final void softLeft() {
        if (this.inMenu) {
            select();
        } else {
            enterMenu();
        }
    }

    public final void softRight() {
        if (this.inMenu) {
            exitMenu();
        } else {
            // Outside the menu the screen is closed and released, then reset makes the previous
            // stacked window current.
            this.navigator.closeScreen(this.name, true);
            this.navigator.reset();
        }
    }

    public final void onDestroy() {
        this.inMenu = false;
        // Dropping the box discards any draft, so the next opening starts empty.
        this.inputBox = null;
    }

    public final void onItemSelected(MenuItem item) {
        ChatSession session = getSession();
        String action = item.name;
        // The room list and history work without a conversation; every other action needs one and
        // is ignored when there is none.
        if (action.equals("chatRoom")) {
            this.controller.showRoomList();
        } else if (action.equals("chathistory")) {
            this.controller.showChatHistoryList();
        } else if (session == null) {
            return;
        } else if (action.equals("chat") || action.equals("chat1")) {
            showInputBox();
        } else if (action.equals("call")) {
            // The number is the id before '@'; handleCommand 17 hands the URL to platformRequest.
            String number = session.buddyId;
            if (number.indexOf("@") != -1) {
                number = number.substring(0, number.indexOf("@"));
            }
            this.controller.handleCommand(17, "tel:" + number);
        } else if (action.equals("contactInfo")) {
            this.controller.showContactInfo(BuddyRegistry.getInstance().findBuddy(session.buddyId));
        } else if (action.equals("close")) {
            // After removal the index steps back one, or stays at 0: closing index 2 of 3 shows
            // index 1.
            this.store.removeConversation(session.buddyId);
            if (this.conversationIndex > 0) {
                this.conversationIndex--;
            }
            // Forces the next paint to start at the end of whichever conversation now sits at the
            // index.
            this.shownIndex = -1;
            // The screen closes with its last conversation.
            if (this.store.conversationList.size() == 0) {
                this.navigator.closeScreen(this.name, true);
                this.navigator.reset();
            }
        }
    }

    private void showInputBox() {
        if (this.inputBox == null) {
            // Allows up to 300 characters with constraint 0, any text.
            this.inputBox = new TextBox("Chat", "", 300, 0);
            this.inputBox.addCommand(new Command("Send", "Send", Command.OK, 0));
            this.inputBox.addCommand(new Command("Insert", "Insert Smileys", Command.OK, 1));
            this.inputBox.addCommand(new Command("Back", "Back", Command.BACK, 1));
            this.inputBox.setCommandListener(this);
        }
        this.controller.setCurrentDisplay(this.inputBox);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d instanceof TextBox) {
            // Send and Insert share the OK type, so their labels tell them apart.
            if (c.getCommandType() == Command.OK && c.getLabel().equals("Send")) {
                String text = this.inputBox.getString();
                ChatSession session = getSession();
                if (text.length() > 0 && session != null) {
                    this.controller.sendChat(session.buddyId, text);
                    // The view is set to follow the end so it is at the newest message on return.
                    session.atEnd = true;
                }
                // The box is cleared after every Send, empty text included.
                this.inputBox.setString("");
                this.controller.enterFullScreen();
            } else if (c.getCommandType() == Command.OK && c.getLabel().equals("Insert")) {
                this.insertList = this.controller.getEmoticonList();
                // The list reports to this same listener, so its picks arrive in the List branch
                // below.
                this.insertList.setCommandListener(this);
                this.controller.setCurrentDisplay(this.insertList);
            } else if (c.getCommandType() == Command.BACK) {
                this.inputBox = null;
                this.controller.enterFullScreen();
            }
        } else if (d instanceof List) {
            // A pick from the emoticon list is inserted; Back returns to the text box unchanged.
            if (c.equals(List.SELECT_COMMAND)) {
                // The chosen entry is appended at the end of the text, not at the cursor.
                this.inputBox.insert(this.insertList.getString(this.insertList.getSelectedIndex()),
                        this.inputBox.size());
            }
            this.controller.setCurrentDisplay(this.inputBox);
        }
    }
}
