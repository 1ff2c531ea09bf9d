/*
 * Shows the chat rooms the user has joined, one at a time, and handles typing and sending messages
 * to the shown room. When it is the current screen, paint draws the room name, a scrolling subject
 * line, a box of messages with the selection highlighted, a scrollbar and the menu; otherwise it
 * draws only a 40x40 icon in the navigator's next slot. The key handlers and paint share scroll
 * state through roomIndex, scrollOffset, scrollPending and the room's selectedIndex and
 * firstVisible, so a key press changes state and the next paint lays out from it. Text entry goes
 * through a lazily built TextBox whose commands route through commandAction to sending, the font
 * colour list and the emoticon list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class ChatRoomScreen extends MenuScreen implements CommandListener {
   
   /**
    * Built on first use by showInputBox and reused until Back or onDestroy sets it to null, so
    * typed text survives trips to the colour and emoticon lists.
    */
   private TextBox inputBox;
   private List insertList;
   private MainController controller;
   /**
    * Index into MessageStore.getSelectedGroups(); key handlers keep it within 0 and the room count
    * minus one.
    */
   public int roomIndex;
   private MessageStore roomManager;
   private ChatRoom currentRoom;
   /**
    * selectedMessage, messageCount and firstVisible are copied from the current room at each paint
    * so the key handlers can read them without fetching the room again.
    */
   private int selectedMessage;
   private int messageCount;
   private int boxTop;
   private int boxLeft;
   private int boxHeight;
   private int boxWidth;
   /**
    * Vertical pixel shift of the message list, zero or negative; keyDown lowers it by one font
    * height while scrollPending is set, so a selected message taller than the box can be read line
    * by line.
    */
   private int scrollOffset = 0;
   /**
    * Set by paint when the selected message is the first visible one and still overflows the box,
    * so it cannot be brought into view by dropping earlier messages.
    */
   private boolean scrollPending = false;
   /**
    * After the message loop this holds the index of the last message drawn, not the first.
    */
   private int firstVisible;
   /**
    * Left edge of the subject text; it persists between paints so a long subject can move one
    * pixel per paint.
    */
   private int subjectX;
   /**
    * A field rather than a local so the overflow case in paint can rewind the loop and restart
    * from a new first message.
    */
   private int loopIndex;
   private List colorList;
   
   public ChatRoomScreen(int x, int y, int width, int height) {
      super(2, y, width, height);
      this.controller = MainController.getInstance();
      this.roomManager = MessageStore.getInstance();
      this.roomIndex = 0;
      this.boxHeight = this.height * 70 / 100;
      MainController.getInstance();
      this.rootMenu = new MenuModel(0, 0);
      this.currentMenu = this.rootMenu;
      if(this.colorList == null) {
         // Type 3 is List.IMPLICIT, so picking an entry fires List.SELECT_COMMAND straight away;
         // the title string is also how commandAction tells this list from the emoticon list.
         this.colorList = new List("Chat room font Color", 3);
         // Command type 2 is BACK.
         this.colorList.addCommand(new Command("Back", 2, 1));
         // The entry strings, trailing space included, become controller.defaultTitle, which
         // commandAction compares with "default " when sending.
         this.colorList.append("default ", (Image)null);
         this.colorList.append("blue ", createColorSwatch(153));
         this.colorList.append("green ", createColorSwatch(6736896));
         this.colorList.append("pink ", createColorSwatch(16751052));
         this.colorList.append("gold ", createColorSwatch(10066176));
         this.colorList.append("gray ", createColorSwatch(10066329));
         this.colorList.append("maroon ", createColorSwatch(10027008));
      }

      this.colorList.setCommandListener(this);
      this.show();
   }

   public final void hide() {
      super.hide();
   }

   public final void paint(Graphics g) {
      super.paint(g);
      // Only the current screen draws the full room view; any other state draws the icon in the
      // else branch.
      if(this.isCurrent()) {
         this.boxHeight = this.height * 70 / 100;
         g.setColor(this.theme.getInt("CHAT_BG_FILL"));
         g.fillRoundRect(this.x, this.y, this.width, this.height, 5, 5);
         // With no joined rooms the else branch shows a single centred notice instead.
         if(this.roomManager.getSelectedGroups().size() > 0) {
            this.currentRoom = this.roomManager.getSelectedGroup(this.roomIndex);
            this.selectedMessage = this.currentRoom.selectedIndex;
            this.messageCount = this.currentRoom.messages.size();
            this.firstVisible = this.currentRoom.firstVisible;
            this.boxLeft = this.x + 5;
            this.boxWidth = this.width - 12;
            int headerTop = this.y + 5;
            int headerHeight = UiTheme.smallBoldFont.getHeight() + 5;
            g.setColor(this.theme.getInt("CHAT_FILL1"));
            g.fillRect(this.boxLeft - 2, headerTop - 2, this.boxWidth + 4, headerHeight + 4);
            g.setColor(this.theme.getInt("CHAT_FILL2"));
            g.fillRect(this.boxLeft, headerTop, this.boxWidth, headerHeight);
            g.setColor(this.theme.getInt("CHAT_BORDER"));
            g.drawRect(this.boxLeft, headerTop, this.boxWidth - 1, headerHeight - 1);
            String roomName = this.currentRoom.name;
            g.setFont(UiTheme.smallBoldFont);
            // Centres the name; a name wider than the box gives a negative offset and is drawn
            // starting left of the box.
            int nameLeft = this.boxLeft + (this.boxWidth - g.getFont().stringWidth(roomName)) / 2;
            g.drawString(roomName, nameLeft, headerTop + 3, 20);
            String subject = this.currentRoom.topic;
            int subjectWidth;
            // A subject wider than the header scrolls from right to left
            if((subjectWidth = g.getFont().stringWidth(subject)) > this.boxWidth - 6) {
               // Moves one pixel left per paint until the right end of the text reaches boxLeft +
               // 5, then jumps back to the right edge. Example: boxLeft 5, boxWidth 200, subject
               // 300 wide: subjectX falls until subjectX + 300 <= 10, then resets to 205.
               if(this.boxLeft + 5 < this.subjectX + subjectWidth) {
                  --this.subjectX;
               } else {
                  this.subjectX = this.boxLeft + this.boxWidth;
               }
            } else {
               this.subjectX = this.boxLeft + 5;
            }

            g.setColor(16777215);
            g.drawString(subject, this.subjectX, headerTop + headerHeight, 20);
            // Message box height leaves room for the header plus 20 pixels; for height 300 and a
            // header of 17 this gives 261.
            this.boxHeight = this.height - 2 - (headerHeight + 20);
            this.boxTop = headerTop + headerHeight + UiTheme.smallBoldFont.getHeight();
            g.setColor(this.theme.getInt("CHAT_FILL1"));
            g.fillRect(this.boxLeft - 2, this.boxTop - 2, this.boxWidth + 4, this.boxHeight + 4);
            g.setColor(this.theme.getInt("CHAT_FILL2"));
            g.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight);
            g.setColor(this.theme.getInt("CHAT_BORDER"));
            g.drawRect(this.boxLeft, this.boxTop, this.boxWidth - 1, this.boxHeight - 1);
            g.setColor(this.theme.getInt("CHAT_TRIANGLE"));
            int leftArrowX = this.boxLeft - 2;
            int arrowY = this.y + 36;
            // The left arrow appears only when an earlier room exists, the right one only when a
            // later room exists, mirroring the bounds in keyLeft and keyRight.
            if(this.roomIndex != 0) {
               g.fillTriangle(leftArrowX, arrowY + 5, leftArrowX + 5, arrowY, leftArrowX + 5, arrowY + 10);
            }

            int rightArrowX = this.boxLeft + this.boxWidth - 4;
            if(this.roomIndex < this.getRoomCount() - 1) {
               g.fillTriangle(rightArrowX + 5, arrowY + 5, rightArrowX, arrowY, rightArrowX, arrowY + 10);
            }

            this.boxTop += 2;
            // Clips message drawing to the inside of the box border; the full-screen clip is
            // restored before the scrollbar and menu are drawn.
            g.setClip(this.boxLeft + 2, this.boxTop, this.boxWidth - 4, this.boxHeight - 4);
            g.setFont(UiTheme.smallFont);
            int fontHeight;
            // Rows are at least 16 pixels tall: a 12 pixel font gives 16, a 20 pixel font gives
            // 20.
            int lineHeight = (fontHeight = g.getFont().getHeight()) > 16 ? fontHeight : 16;

            if(this.messageCount > 0) {
               // Starting from scrollOffset shifts every row up by the amount already scrolled
               // inside an oversized selected message.
               int rowY = this.scrollOffset + this.boxTop;

               for(this.loopIndex = this.currentRoom.firstVisible; this.loopIndex < this.messageCount; ++this.loopIndex) {
                  ChatMessage message = (ChatMessage)this.currentRoom.messages.elementAt(this.loopIndex);
                  message.sender.indexOf(this.controller.selfId);
                  String[] lines;
                  int lineCount = (lines = message.parts).length;

                  if(this.selectedMessage == this.loopIndex) {
                     g.setColor(this.theme.getInt("CHAT_BOX_FILL_HIGHLIGHTED"));
                     // Tests whether the selected message's bottom would pass the box's lower edge
                     // (box height plus y plus one line, less 10 pixels).
                     if(rowY + lineCount * lineHeight > this.boxHeight + this.y + lineHeight - 10) {
                        if(this.currentRoom.firstVisible == this.selectedMessage) {
                           this.scrollPending = true;
                        } else {
                           // Selected message does not fit: drop the first visible one and redraw from the top
                           rowY = this.boxTop + this.scrollOffset;
                           // The loop's own increment moves loopIndex to the new firstVisible, so
                           // drawing restarts one message later after the box is cleared; this
                           // repeats until the selected message fits or becomes the first visible.
                           this.loopIndex = this.currentRoom.firstVisible;
                           ++this.currentRoom.firstVisible;
                           g.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                           g.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight - 4);
                           continue;
                        }
                     } else {
                        // The selected message now fits, so pixel scrolling ends; if it had been
                        // pending, keyDown runs with scrollPending already cleared and so moves
                        // the selection to the next message.
                        boolean wasPending = false;
                        if(this.scrollPending) {
                           wasPending = true;
                        }

                        this.scrollOffset = 0;
                        this.scrollPending = false;
                        if(wasPending) {
                           this.keyDown();
                        }
                     }
                  } else {
                     // Unselected messages show at most two lines; the selected one shows all its
                     // lines.
                     lineCount = lineCount > 2?2:lineCount;
                     g.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                  }

                  int rowHeight = lineCount * lineHeight;
                  int rowWidth = this.boxWidth - 10;
                  int rowLeft = this.boxLeft + 2;
                  g.fillRect(rowLeft, rowY, rowWidth, rowHeight);
                  g.setColor(this.theme.getInt("CHAT_BOX_BORDER"));
                  g.drawRect(rowLeft, rowY, rowWidth, rowHeight);
                  g.setColor(7829367);
                  g.drawLine(rowLeft + 2, rowY + rowHeight + 1, rowLeft + rowWidth - 2, rowY + rowHeight + 1);
                  int textY = rowY;
                  g.setFont(UiTheme.smallFont);
                  // Each message carries its own text colour.
                  g.setColor(message.getColor());

                  for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                     boolean truncated = false;
                     String line = lines[lineIndex];
                     if(this.loopIndex != this.selectedMessage && lineCount > 2 && lineIndex == 1) {
                        line = line + " ... ";
                        truncated = true;
                     }

                     int textX = this.boxLeft + 5;
                     InlineSpriteText.getInstance();
                     // Draws the line through InlineSpriteText rather than Graphics.drawString.
                     InlineSpriteText.drawText(line, textX, textY, g);
                     textY += lineHeight;
                     if(truncated) {
                        break;
                     }
                  }

                  rowY += rowHeight + 4;
                  this.firstVisible = this.loopIndex;
                  // Stops once a row starts below the screen height; firstVisible then names the
                  // last message drawn.
                  if(rowY > this.height) {
                     break;
                  }
               }

               // When the selection lies beyond the last message drawn, the room's firstVisible
               // moves forward so the next paint shows it. Example: last drawn 7, selected 9:
               // hiddenCount is 2 and room.firstVisible grows by 3.
               if(this.selectedMessage > this.firstVisible) {
                  int hiddenCount = this.selectedMessage - this.firstVisible;
                  this.firstVisible += hiddenCount;
                  this.currentRoom.firstVisible += hiddenCount + 1;
               }

               g.setClip(0, 0, this.navigator.screenWidth, this.navigator.screenHeight);
               if(this.messageCount > 1) {
                  int trackHeight = this.boxHeight - 4;
                  // Thumb position and height are proportional to selection and count: track 200,
                  // 10 messages, selection 3 gives an offset of 60 and a height of 20.
                  int thumbOffset = this.selectedMessage * trackHeight / this.messageCount;
                  int trackTop = this.boxTop;
                  int trackX = this.boxLeft + this.boxWidth - 6;
                  int thumbHeight = trackHeight / this.messageCount;
                  g.setColor(this.theme.getInt("SCROLLBAR_FILL"));
                  g.fillRect(trackX, trackTop, 4, trackHeight);
                  ImageUtils.fillGradient(trackX, trackTop + thumbOffset, 4, thumbHeight, this.theme.getInt("SCROLLBAR_FILL_GRAD1"), this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
               }
            }

            if(this.inMenu) {
               drawRootMenu(g, this.x, null);
            }
         } else {
            g.setFont(UiTheme.smallFont);
            int textWidth = g.getFont().stringWidth("No Chat Room Joined");
            g.setColor(this.theme.getInt("CHATROOM_INFO_TEXT"));
            g.drawString("No Chat Room Joined", (this.width - textWidth) / 2, this.height / 2, 20);
         }
      } else {
         // As an icon the screen takes the navigator's current slot, sizes itself to 40x40 and
         // advances the navigator to the next slot.
         this.slotX = this.navigator.screenX;
         this.slotY = this.navigator.screenY;
         this.setPosition(this.slotX, this.slotY);
         this.navigator.nextIconSlot();
         this.setSize(40, 40);
         g.drawImage(this.icon, this.x + 8, this.y + 8, 20);
      }

      super.hide();
   }

   /**
    * In the menu Left goes back a level; otherwise it shows the previous room, stopping at the
    * first.
    */
   public final void keyLeft() {
      if(this.inMenu) {
         this.moveBack();
      } else {
         if(this.roomIndex > 0) {
            --this.roomIndex;
         }

      }
   }

   /**
    * In the menu Right opens the highlighted item; otherwise it shows the next room, stopping at
    * the last.
    */
   public final void keyRight() {
      if(this.inMenu) {
         this.openSelected();
      } else {
         if(this.roomIndex < this.getRoomCount() - 1) {
            ++this.roomIndex;
         }

      }
   }

   /**
    * Moves the selection up one message; during pixel scrolling it first scrolls back up a font
    * height at a time, and once the offset reaches zero it clears scrollPending and calls itself
    * again to move the selection.
    */
   public final void keyUp() {
      if(this.inMenu) {
         this.moveUp();
      } else {
         ChatRoom room;
         if(this.selectedMessage > 0) {
            if(this.scrollPending) {
               if(this.scrollOffset >= 0) {
                  this.scrollPending = false;
                  this.keyUp();
               } else {
                  this.scrollOffset += UiTheme.smallFont.getHeight();
               }
            } else if(this.messageCount > 0) {
               room = this.roomManager.getSelectedGroup(this.roomIndex);
               --room.selectedIndex;
               this.selectedMessage = room.selectedIndex;
               // Pulls firstVisible back so a selection above the top of the box becomes the first
               // row drawn.
               if(this.selectedMessage < this.roomManager.getSelectedGroup(this.roomIndex).firstVisible) {
                  this.roomManager.getSelectedGroup(this.roomIndex).firstVisible = this.selectedMessage;
               }
            }
         }

         room = this.roomManager.getSelectedGroup(this.roomIndex);
         int size = room.messages.size();
         // Any selection other than the last message clears atEnd on the room.
         if(this.selectedMessage != size - 1) {
            room.atEnd = false;
         }

      }
   }

   /**
    * While scrollPending is set, Down scrolls the oversized message a font height at a time;
    * otherwise it advances the selection and sets atEnd once the last message is selected.
    */
   public final void keyDown() {
      if(this.inMenu) {
         this.moveDown();
      } else {
         if(this.scrollPending) {
            this.scrollOffset -= UiTheme.smallFont.getHeight();
         } else {
            ChatRoom room = this.roomManager.getSelectedGroup(this.roomIndex);
            int size = room.messages.size();
            if(this.selectedMessage < size - 1) {
               room = this.roomManager.getSelectedGroup(this.roomIndex);
               ++room.selectedIndex;
               this.selectedMessage = room.selectedIndex;
               if(this.selectedMessage == size - 1) {
                  room.atEnd = true;
               }
            }

         }
      }
   }

   public final void keyFire() {
      if(this.inMenu) {
         this.select();
      } else {
         this.showInputBox();
      }
   }

   private void showInputBox() {
      if(this.inputBox == null) {
         // Up to 300 characters with constraint 0 (TextField.ANY); types 4 and 2 are SCREEN and
         // BACK, and commandAction dispatches on the short labels.
         this.inputBox = new TextBox("Chat", "", 300, 0);
         this.inputBox.addCommand(new Command("Send", "Send", 4, 0));
         this.inputBox.addCommand(new Command("Change", "Change chat color", 4, 2));
         this.inputBox.addCommand(new Command("Back", "Back", 2, 1));
         this.inputBox.addCommand(new Command("Insert", "Insert Chatly* Smileys", 4, 1));
         this.inputBox.addCommand(new Command("Copy", "Copy", 4, 1));
         this.inputBox.addCommand(new Command("Paste", "Paste", 4, 1));
         this.inputBox.setCommandListener(this);
      }

      this.controller.setCurrentDisplay(this.inputBox);
   }

   public final void softLeft() {
      if(this.inMenu) {
         this.select();
      } else {
         this.enterMenu();
      }
   }

   /**
    * Closes this screen through the navigator under its own name.
    */
   private void close() {
      this.navigator.closeScreen(this.name, true);
   }

   public final void softRight() {
      if(this.inMenu) {
         this.exitMenu();
      } else {
         this.close();
         this.navigator.reset();
      }
   }

   public final void onBlur() {}

   public final void onDestroy() {
      super.inMenu = false;
      this.inputBox = null;
   }

   public final void onFocus() {}

   /**
    * Handles commands from the input box, the colour list and the emoticon list, told apart by
    * Displayable type and list title.
    */
   public final void commandAction(Command c, Displayable s) {
      if(s instanceof TextBox) {
         if(c.getCommandType() == 4) {
            if(c.getLabel().equals("Send")) {
               String text;
               if((text = this.inputBox.getString()).length() > 0) {
                  String roomName = MessageStore.getInstance().getSelectedGroup(this.roomIndex).name;
                  // The chosen colour is sent as a prefix in the message text: "default " adds
                  // nothing, "brown" adds "!", and any other choice adds "?" followed by the
                  // colour name.
                  if(!this.controller.defaultTitle.equals("default ")) {
                     if(this.controller.defaultTitle.equals("brown")) {
                        text = "!" + text;
                     } else {
                        text = "?" + this.controller.defaultTitle + text;
                     }
                  }

                  MessageSender sender = MessageSender.getInstance();

                  // Wire format is CHAT|SENDMSG|<room>|<text>| with the text unescaped, so a "|"
                  // in the text ends up inside the field separators.
                  sender.send("CHAT|SENDMSG|" + roomName + "|" + text + "|");
                  // Adds the user's own message to the local store only when the controller is
                  // enabled and the text does not start with "!", so a message sent with the
                  // "brown" prefix is not shown locally.
                  if(this.controller.enabled && text.charAt(0) != '!') {
                     ChatMessage message = this.controller.buildChatMessage("", this.controller.selfId, text, "", false, "");
                     MessageStore.getInstance().addGroupMessage(roomName, message);
                  }
               }

               // Leaves the box after sending, and also after Send with empty text; the box keeps
               // existing but is cleared.
               this.controller.enterFullScreen();
               this.inputBox.setString("");
               return;
            } else if(c.getLabel().equals("Change")) {
               this.controller.setCurrentDisplay(this.colorList);
               return;
            } else if(c.getLabel().equals("Insert")) {
               this.insertList = this.controller.getEmoticonList();
               this.insertList.setCommandListener(this);
               this.controller.setCurrentDisplay(this.insertList);
               return;
            } else if(c.getLabel().equals("Copy")) {
               // Copy keeps the whole box text in controller.title and Paste inserts it at the
               // caret; both then show the box again.
               this.controller.title = this.inputBox.getString();
            } else if(c.getLabel().equals("Paste")) {
               this.inputBox.insert(this.controller.title, this.inputBox.getCaretPosition());
            } else {
               return;
            }

            this.showInputBox();
         } else if(c.getCommandType() == 2) {
            // Back drops the box, so its text is lost and showInputBox builds a fresh one next
            // time.
            this.inputBox = null;
            this.controller.enterFullScreen();
            return;
         }

         return;
      }

      if(s instanceof List) {
         if(c.equals(List.SELECT_COMMAND)) {
            String selected;
            if(((List)s).getTitle().equals("Chat room font Color")) {
               // Stores the picked colour name only when it differs, then returns to the input box
               // without sending.
               if(!(selected = this.colorList.getString(this.colorList.getSelectedIndex())).equals(this.controller.defaultTitle)) {
                  this.controller.defaultTitle = selected;
               }

               this.controller.setCurrentDisplay(this.inputBox);
               return;
            }

            // Any other list is the emoticon list, whose picked string is inserted at the caret
            // before the box is shown again.
            selected = this.insertList.getString(this.insertList.getSelectedIndex());
            this.inputBox.insert(selected, this.inputBox.getCaretPosition());
         } else {
            // Only BACK is handled among non-select commands; Back on the emoticon list reaches
            // showInputBox below.
            if(c.getCommandType() != 2) {
               return;
            }

            if(((List)s).getTitle().equals("Chat room font Color")) {
               this.controller.setCurrentDisplay(this.inputBox);
               return;
            }
         }

         this.showInputBox();
      }

   }

   /**
    * Fills the whole navigator screen from the origin; the centring offsets come out as zero
    * because the view is as large as the screen.
    */
   public final void centerView() {
      int viewWidth = this.navigator.screenWidth;
      int viewHeight = this.navigator.screenHeight;
      int top = (this.navigator.screenHeight - viewHeight) / 2;
      this.setPosition((this.navigator.screenWidth - viewWidth) / 2, top);
      this.setSize(viewWidth, viewHeight);
   }

   /**
    * Returns to the 40x40 icon at the navigator's current slot without advancing to the next slot,
    * unlike the icon branch of paint.
    */
   public final void layoutDefault() {
      this.slotX = this.navigator.screenX;
      this.slotY = this.navigator.screenY;
      this.setPosition(this.slotX, this.slotY);
      this.setSize(40, 40);
   }

   private int getRoomCount() {
      return this.roomManager.getSelectedGroups().size();
   }

   /**
    * Back steps to the previous room; from the first room it closes this screen and shows the room
    * list.
    */
   public final void onBack() {
      if(this.roomIndex > 0) {
         if(this.roomIndex > 0) {
            --this.roomIndex;
         } else if(this.getRoomCount() == 0) {
            this.controller.showRoomList();
         }
      } else {
         this.close();
         this.controller.showRoomList();
      }
   }

   /**
    * Runs the menu action named by the item, then always leaves the menu.
    */
   public final void onItemSelected(MenuItem item) {
      String action;
      if((action = item.name).equals("conv")) {
         this.navigator.closeScreen(this.name, true);
         this.controller.showChatCanvas();
      } else if(action.equals("close")) {
         String roomName = MessageStore.getInstance().getSelectedGroup(this.roomIndex).name;
         MessageSender sender = MessageSender.getInstance();

         // Leaving is requested from the server with CHAT|LEAVE|<room>| and a progress message is
         // shown; the room is not removed here.
         sender.send("CHAT|LEAVE|" + roomName + "|");
         this.controller.showProgress("Leaving " + roomName);
      } else if(action.equals("subject")) {
         String roomName = MessageStore.getInstance().getSelectedGroup(this.roomIndex).name;
         this.controller.showChangeSubRoom(roomName);
      } else if(action.equals("chat")) {
         this.showInputBox();
      } else if(action.equals("viewMem")) {
         this.controller.showProgress("Viewing the member");
         this.controller.showMemberList();
      } else if(action.equals("invite")) {
         String roomName = MessageStore.getInstance().getSelectedGroup(this.roomIndex).name;
         Vector invitees = new Vector();
         BuddyRegistry registry;
         Hashtable buddies = (registry = BuddyRegistry.getInstance()).buddies;
         Enumeration keys = buddies.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Offers only buddies that the registry reports as visible to the user's own mobile
            // number and whose status is 1 or 2, labelled with the buddy's name.
            if(registry.isVisibleTo(key, this.controller.connection.mobileNumber)) {
               BuddyEntry buddy;
               if((buddy = (BuddyEntry)buddies.get(key)).status == 1 || buddy.status == 2) {
                  String displayName;
                  RoomInvitee invitee = new RoomInvitee(displayName = buddy.getNick(), (Object)null, 0);
                  String buddyName = buddy.name;

                  invitee.label = buddyName;
                  invitees.addElement(invitee);
               }
            }
         }

         MainController.getInstance().showCheckList("Invite to Room", invitees, roomName);
      }

      this.exitMenu();
   }

   public final void onKeyEvent(int keyCode) {
      switch(keyCode) {
      // 55 is Canvas.KEY_NUM7, a shortcut that switches to the chat canvas as the "conv" menu item
      // does.
      case 55:
         this.navigator.closeScreen(this.name, true);
         this.controller.showChatCanvas();
      default:
      }
   }

   /**
    * Builds a 20x20 mutable image filled with one colour, used as the icon of a colour list entry.
    */
   private static Image createColorSwatch(int color) {
      Image swatch;
      Graphics swatchGraphics;
      (swatchGraphics = (swatch = Image.createImage(20, 20)).getGraphics()).setColor(color);
      swatchGraphics.fillRect(0, 0, 20, 20);
      return swatch;
   }
}
