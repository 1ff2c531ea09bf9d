/*
 * Draws a framed, scrolling list of ObjectEntry rows with a title bar, alternating row fills, a
 * gradient on the selected row and a scrollbar, or "Empty List" when there are no rows. paint
 * recomputes the layout, counts the rows and moves firstVisibleIndex until the selected row fits.
 * The key handlers only change selectedIndex, firstVisibleIndex or scrollOffset and leave the rest
 * to the next paint. While the inherited menu is open, keys drive the menu, and onItemSelected
 * routes menu actions by screen name. Setting closing shrinks the screen over successive paints
 * until the navigator closes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * List screen that draws its own rows. What selecting a row or a menu action does depends on the
 * screen's registry name.
 */
public class ListScreen extends MenuScreen implements CommandListener {
	/**
	 * Row count taken at the last paint; the key and menu handlers read this value rather than
	 * entries.size().
	 */
	private int itemCount; 
	private int titleBottom;
	private int listLeft;
	private int listHeight;
	private int listWidth;

	/**
	 * Zero or a negative pixel shift applied to the first drawn row, used to scroll inside a
	 * selected row that is taller than the list.
	 */
	private int scrollOffset; 
	private int textX; 

	/**
	 * While set, up and down keys shift scrollOffset by one font height instead of changing the
	 * selection.
	 */
	private boolean scrollingUp;
	public Vector entries;
	private Vector images;

	/**
	 * Index of the last row painted, used after the row loop to pull an off-screen selection into
	 * view.
	 */
	private int lastDrawnIndex;
	private int firstVisibleIndex;
	public int selectedIndex;

	private int mode;
	public static int MODE_TEXT;
	public static int MODE_IMAGE;
	public static int MODE_CHECKBOX;
	public static int MODE_TWO_LINE;
	private static int MODE_HIDDEN;
	/**
	 * True draws each entry's options array one string per line; false draws the entry name
	 * through InlineSpriteText.
	 */
	public boolean singleLine;
	public String title2;

	MainController client;
	/**
	 * Created on the first "addGroup" action and reused afterwards.
	 */
	private TextBox addGroupBox;
	private int gap;
	private String currentText;
	private String[] currentLines;
	private Font emptyFont;

	public ListScreen(int pX, int pY, int pWidth, int pHeight) {
		super(pX, pY, pWidth, pHeight);

		this.scrollOffset = 0;

		this.singleLine = true;
		this.gap = 5;
		this.currentText = "";

		client = MainController.getInstance();

		this.firstVisibleIndex = 0;
		this.selectedIndex = 0;
		this.rootMenu = new MenuModel(0, 0);
		this.currentMenu = this.rootMenu;

		this.entries = new Vector();
		initLayout();
	}

	/**
	 * Sets the font of the "Empty List" text.
	 */
	private void initLayout() {
		this.emptyFont = UiTheme.smallBoldFont;
	}

	public void paint(Graphics gr) {
		super.paint(gr);

		// Layout is rebuilt on every paint from the current bounds: a 176x200 screen gives a list
		// body 159 wide and 177 high, starting 5 px right of x and 20 px below the top.
		this.textX = 10;

		this.titleBottom = 20;
		this.listWidth = this.width - 17;
		this.listLeft = 5 + this.x;

		this.listHeight = this.height - 23;

		this.lastDrawnIndex = this.firstVisibleIndex;

		gr.setColor(theme.getInt("LIST_HEADER_FILL"));

		// The header colour fills the title bar and the side and bottom borders around the list
		// body.
		gr.fillRoundRect(this.x + 1, this.y + 1, this.width - 2, 20, 5, 5);
		gr.fillRect(this.x + 1, this.y + 20, 5, this.listHeight);
		gr.fillRect(this.x + this.width - 5 - 1, this.y + 20, 5, this.listHeight);
		gr.fillRect(this.x + 1, this.y + this.height - 4, this.width - 2, 5);

		gr.setColor(theme.getInt("LIST_HEADER_BORDER"));
		
		gr.drawRoundRect(this.x + 1, this.y + 1, this.width - 2, this.listHeight + 24, 5, 5); 

		gr.setColor(theme.getInt("LIST_BODY_FILL"));
		gr.fillRect(this.listLeft, this.y + 20, this.listWidth + 7, this.listHeight);

		this.itemCount = this.entries.size();

		// Rows are clipped to the list body so tall or scrolled rows do not paint over the header
		// or the borders.
		gr.setClip(this.listLeft, this.titleBottom + this.y, this.listWidth, this.listHeight);
		
		gr.setFont(UiTheme.smallFont);
		// The row height is the small font height, with a minimum of 13: an 11 px font gives 13
		// and a 16 px font gives 16.
		int h = gr.getFont().getHeight();
		if (h > 13) {
			h = gr.getFont().getHeight();
		} else {
			h = 13;
		}
		// Two-line rows get double height. In MODE_HIDDEN the height grows to the first entry's
		// graphic height and applies to every row.
		if (this.mode == MODE_TWO_LINE) {
			h <<= 1;
		} else if (this.mode == MODE_HIDDEN) {
			ObjectEntry en = (ObjectEntry) this.entries.elementAt(0);
			int th = en.getGraphicHeight();
			if (h < th) {
				h = th;
			}
		}
		int lines;
		if (this.itemCount > 0) {
			int y = this.scrollOffset + this.titleBottom + this.y;

			for (int i = this.firstVisibleIndex; i < this.itemCount; i++) {
				ObjectEntry e = (ObjectEntry) this.entries.elementAt(i);
				// In image mode the height only grows as rows are drawn, so one tall image also
				// makes every later row on this pass taller.
				if (this.mode == MODE_IMAGE) {
					int th = e.getGraphicHeight();
					if (h < th) {
						h = th;
					}
				}
				lines = 1;
				if (this.singleLine) {
					this.currentLines = e.options;
					lines = this.currentLines.length;
				} else {
					this.currentText = e.name;
				}
				if (this.selectedIndex == i) {
					// The fit test uses the bottom of the whole screen area, not the bottom of the
					// list body.
					if (y + lines * h > this.height + this.y) {
						if (this.firstVisibleIndex != this.selectedIndex) {
							// selected row does not fit: scroll one row and redraw from the top
							y = this.scrollOffset + this.titleBottom + this.y;
							// i is set to the old first index, so the loop's i++ lands on the new
							// first row. Scrolling goes on one row at a time until the selected
							// row fits or is itself the first row.
							i = this.firstVisibleIndex;
							this.firstVisibleIndex += 1;

							gr.setColor(this.theme.getInt("LIST_BODY_FILL"));
							gr.fillRect(this.listLeft, this.titleBottom + this.y,
									this.listWidth, this.listHeight);
							continue;
						}
						this.scrollingUp = true;
					} else {
						// A selected row that fits needs no pixel shift, so any earlier offset is
						// dropped.
						this.scrollOffset = 0;
						this.scrollingUp = false;
					}
					this.scrollingUp = false;
				}
				int lH = lines * h;
				if (this.selectedIndex == i) {
					ImageUtils.fillGradient(this.listLeft, y, this.width, lH,
							this.theme.getInt("HIGHLIGHT_GRAD1"), 
							this.theme.getInt("HIGHLIGHT_GRAD2"), 5, 
							gr);						
				} else {
					// Fills alternate by absolute index, so each row keeps its colour while the
					// list scrolls.
					if (i % 2 == 0) {
						gr.setColor(this.theme.getInt("LIST_ITEM_FILL_HIGHLIGHTED_EVEN"));
					} else {
						gr.setColor(this.theme.getInt("LIST_ITEM_FILL_HIGHLIGHTED_ODD"));
					}
					gr.fillRect(this.listLeft, y, this.width, lH);
				}

				int textY = y;

				// textX is reset for every row. The image, checkbox and hidden modes then move it
				// right past what they draw.
				this.textX = 12;

				if (this.mode == MODE_IMAGE) {
					Image img = (Image) e.graphic;
					if (img != null) {
						gr.drawImage(img, this.x + 10, textY, 20);
						// The text starts after the image plus the gap, measured from listLeft: a
						// 16 px image puts it at x + 26.
						this.textX = (img.getWidth() + this.gap + this.listLeft);
					}
				}
				else if (this.mode == MODE_CHECKBOX) {
					// The checkbox side is the row height minus 4. In this mode every entry must
					// be a RoomInvitee, because its flagged field chooses the inner fill.
					int gr1 = h - 4;
					gr.setColor(this.theme.getInt("LIST_CHECKBOX_FILL"));
					gr.drawRect(this.textX, textY + 2, gr1, gr1);

					if (((RoomInvitee) e).flagged) {
						gr.setColor(this.theme
								.getInt("LIST_CHECKBOX_INSIDE_FILL"));
						gr.fillRect(this.textX + 2, textY + 4, gr1 - 3, gr1 - 3);
					}
					this.textX += (this.gap + gr1);
				} else if (this.mode == MODE_HIDDEN) {
					int gr1 = h - 4;
					gr.setColor(this.theme.getInt("LIST_CHECKBOX_FILL"));
					gr.drawRect(this.textX, textY + 2, gr1, gr1);

					if (((RoomInvitee) e).flagged) {
						gr.setColor(this.theme
								.getInt("LIST_CHECKBOX_INSIDE_FILL"));
						gr.fillRect(this.textX + 2, textY + 4, gr1 - 3, gr1 - 3);
					}

					this.textX += (this.gap + gr1);

					Image img = (Image) e.graphic;
					if (img != null) {
						gr.drawImage(img, this.textX, textY, 20);
						this.textX += (img.getWidth() + this.gap);
					}
				}
				gr.setFont(UiTheme.smallFont);
				gr.setColor(this.theme.getInt("LIST_ITEM_TEXT"));
				if (!this.singleLine) {
					// Status messages carry smiley tags, drawn as their sprites.
					InlineSpriteText.drawText(this.currentText, this.textX, textY, gr);
					if (this.mode == MODE_TWO_LINE)
						gr.drawString(getItemText(i), this.textX, textY + h - h / 2, 20);
				}
				else {
					for (int z = 0; z < lines; z++) {
						gr.drawString(this.currentLines[z], this.textX, textY, 20);
						textY += h;
					}
				}
				y += lH;

				this.lastDrawnIndex = i;
				// Drawing stops after the first row whose bottom passes the screen area. That row
				// is still recorded as the last drawn.
				if (y > this.height + this.y) {
					break;
				}
			}

			// When the selection lies past the last drawn row, the next paint starts further down.
			// With selected 9 and last drawn 7, firstVisibleIndex grows by 2 and then by 1 more.
			if (this.selectedIndex > this.lastDrawnIndex) {
				int h2;
				this.firstVisibleIndex += (h2 = this.selectedIndex
						- this.lastDrawnIndex);
				this.lastDrawnIndex += h2;

				this.firstVisibleIndex += 1;
			}

			gr.setClip(0, 0, this.navigator.screenWidth,
					this.navigator.screenHeight);

			int scroll = this.listHeight - 2;

			// The thumb position is proportional to the selected index, and its height is the
			// track divided by the row count: a 175 px track with 10 rows and row 3 selected gives
			// thumbY 52 and height 17.
			int thumbY = this.selectedIndex * scroll / this.itemCount;
			int maxH = scroll / this.itemCount;

			gr.setColor(this.theme.getInt("SCROLLBAR_FILL"));
			gr.fillRect(this.width - 10 - 2 + this.x, this.titleBottom + this.y, 7, this.listHeight);

			ImageUtils.fillGradient(this.width - 9 - 2 + this.x,
					this.titleBottom + this.y + thumbY, 5, maxH, this.theme.getInt("SCROLLBAR_FILL_GRAD1"), 
					this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, gr);
		}
		else {
			gr.setFont(this.emptyFont);
			gr.setColor(0);
			// lines is reused here for the text width, to centre "Empty List" across the screen.
			lines = gr.getFont().stringWidth("Empty List");

			gr.drawString("Empty List", (this.width - lines) / 2 + this.x,
					this.height / 2 + this.y, 20);
		}
		gr.setClip(0, 0, this.navigator.screenWidth, this.navigator.screenHeight);

		// Each paint while closing moves the origin 8 px and shrinks the screen 15 px. A 176x200
		// screen reaches a width of -4 after 12 shrinks, so the 13th paint closes it.
		if (this.closing) {
			if ((this.width > 0) && (this.height > 0)) {
				this.x += 8;
				this.y += 8;
				this.width -= 15;
				this.height -= 15;

				setPosition(this.x, this.y);
				setSize(this.width, this.height);
			} else {
				this.navigator.closeScreen(this.name, true);
				this.navigator.reset();
			}
		} else {
			// The title is drawn only when the screen is not closing.
			gr.setColor(this.theme.getInt("LIST_INFO_TEXT"));
			gr.drawString(this.title, this.x + 5, this.y + 4, 20);
		}
		// The menu is painted last, so it stays on top of the list.
		if (this.inMenu) {
			drawRootMenu(gr, this.x, null);
		}
	}

	public final void keyLeft() {
		if (this.inMenu){
			moveBack();}
	}

	public final void keyRight() {
		if (this.inMenu){
			openSelected();}
	}

	public final void keyUp() {
		if (this.inMenu) {
			moveUp();
			return;
		}
		// When scrolled inside a tall row, up first undoes the pixel shift. Once the offset is
		// back to zero the flag is cleared and keyUp runs again to move the selection.
		if (this.selectedIndex > 0) {
			if (this.scrollingUp) {
				if (this.scrollOffset < 0) {
					this.scrollOffset += UiTheme.smallFont.getHeight();
				} else {
					this.scrollingUp = false;
					keyUp();
				}
			} else if (this.itemCount > 0) {
				this.selectedIndex -= 1;
				// Moving above the first visible row makes the selected row the first one, so it
				// stays on screen.
				if (this.selectedIndex < this.firstVisibleIndex)
					this.firstVisibleIndex = this.selectedIndex;
			}
		}
	}

	public final void keyDown() {
		if (this.inMenu) {
			moveDown();
			return;
		}
		// down moves the selection at most to the last row counted by paint. paint then scrolls it
		// into view.
		if (this.scrollingUp) {
			this.scrollOffset -= UiTheme.smallFont.getHeight();
		} else if (this.selectedIndex < this.itemCount - 1)
			this.selectedIndex += 1;
	}

	/**
	 * Action depends on the screen name. itemCount is the count from the last paint, so entries
	 * added since then are not seen.
	 */
	public void keyFire() {
		if (this.inMenu){
			select();}
		else {
			if (this.itemCount > 0) {
				ObjectEntry selected;
				// The selected entry's name is used both in the logout prompt and as the dialog's
				// data.
				if (this.name.equals("LogOffList")) {
					String name = (selected = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex)).name;
					this.client.showDialog(1, "Do you really want to logout from " + name, name, 7);
					return;
				}
				if (this.name.equals("OtherIMList")) {
					// Logs into the IM account at the selected index and starts the closing
					// shrink.
					this.client
							.sendLogin(this.client
									.getImAccount(this.selectedIndex));
					this.closing = true;
					return;
				}
				if (this.name.equals("CheckList")) {
					// In CheckList and IgnoreList, fire toggles the selected RoomInvitee's flag,
					// which paint shows as a filled box.
					RoomInvitee invitee;
					(invitee = (RoomInvitee) this.entries
							.elementAt(this.selectedIndex)).flagged = (!invitee.flagged);
					return;
				}
				if (this.name.equals("IgnoreList")) {
					RoomInvitee invitee;
					(invitee = (RoomInvitee) this.entries
							.elementAt(this.selectedIndex)).flagged = (!invitee.flagged);
					return;
				}
				if (this.name.equals("PhotoHisList")) {
					// The photo entry's label, not its name, is passed with the view prompt.
					ObjectEntry photoEntry = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex);
					this.client.showDialog(1, "Would you like to view it?",
							photoEntry.label, 16);
					return;
				}
				if (this.name.equals("ChatHisList")) {
					ObjectEntry chatEntry = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex);
					openChat(chatEntry.label);
					return;
				}
				if (this.name.equals("ThemeList")) {
					ObjectEntry themeEntry = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex);
					// The theme is applied by label and the list stays open.
					this.client.changeTheme(themeEntry.label);
				}
			}
		}
	}

	public void softLeft() {
		if (this.inMenu) {
			select();
		} else {
			this.enterMenu();
		}
	}

	/**
	 * Gets or creates the conversation for who, shows the chat canvas and points it at that
	 * conversation's index. It marks the conversation read and refreshes the ticker if who is
	 * known, then asks the controller to sync that chat's history.
	 */
	final void openChat(String who) {
		ChatSession conv = MessageStore.getInstance()
				.getOrCreateConversation(who,
				"");
		int convI = MessageStore.getInstance().indexOfConversation(conv);

		this.client.showChatCanvas();

		MenuScreen chatCanvas;
		// The canvas may be absent, and then its index is not set.
		if ((chatCanvas = this.navigator.getCanvas("ChatCanvas")) != null) {
			((ChatCanvas) this.navigator.getCanvas("ChatCanvas")).conversationIndex = convI;
		}
		if (MessageStore.getInstance().isKnown(who)) {
			MessageStore.getInstance().markRead(who);
			MainController.getInstance().showTicker();
		}
		this.client.syncChatHistory(who);
	}

	public final void openHandler() {
		this.navigator.closeScreen(this.name, true);
		this.navigator.reset();
	}

	/**
	 * With the menu open, the right soft key closes the menu; otherwise it closes the screen at
	 * once, without the shrink.
	 */
	public final void softRight() {
		if (this.inMenu) {
			this.exitMenu();
		} else {
			this.navigator.closeScreen(this.name, true);
			this.navigator.reset();
		}
	}

	public final void onFocus() {
	}

	public final void onBlur() {
	}

	public final void resetRedraw() {
		this.dirty = false;
	}

	public void commandAction(Command c, Displayable displayable) {
		// Only the "Add group" TextBox reaches here. OK with non-empty text finds or creates the
		// group and appends a RoomInvitee row titled with the group's title; empty text adds
		// nothing. OK and Back both go back to the full-screen canvas.
		if (displayable instanceof TextBox) {
			if (c.getCommandType() == Command.OK) {
				if (c.getLabel().equals("Ok")) {
					String name;
					if (!(name = this.addGroupBox.getString()).equals("")) {
						ContactGroup group = BuddyRegistry
								.getInstance().findOrCreateGroup(name);
						RoomInvitee entry = new RoomInvitee(group.title,
								null, 0);
						this.entries.addElement(entry);
					}
					this.client.enterFullScreen();
				}
			} else if (c.getCommandType() == Command.BACK) {
				this.client.enterFullScreen();
			}
		}
	}

	public final void onKeyEvent(int position) {
	}

	public final void addEntry(ObjectEntry entry) {
		this.entries.addElement(entry);
	}

	/**
	 * A one-element options array lets paint draw the text in singleLine mode.
	 */
	public final void addTextEntry(String text) {
		String[] opts = { text };
		ObjectEntry ne = new ObjectEntry(text, null, 0);
		ne.options = opts;
		addEntry(ne);
	}

	public final void addImageEntry(String text, Image image) {
		// images exists only after setMode with MODE_IMAGE or MODE_HIDDEN, so setMode must be
		// called before this. In singleLine mode the row holds only the text, not the image.
		this.images.addElement(image);
		if (this.singleLine) {
			addTextEntry(text);
		} else {
			addEntry(new ObjectEntry(text, image, 0));
		}
	}

	/**
	 * The given Vector becomes the list itself, so later addEntry calls add to the caller's
	 * Vector.
	 */
	public final void setEntries(Vector vector) {
		this.entries = vector;
	}

	public final void setMode(int mode) {
		this.mode = mode;
		// The image modes start with a fresh images Vector, dropping any previous one.
		if (mode == MODE_IMAGE) {
			this.images = new Vector();
			this.textX = 10;
		} else if (mode == MODE_CHECKBOX) {
			this.textX = 20;
		} else if (mode == MODE_HIDDEN) {
			this.images = new Vector();
			this.textX = 10;
		}
	}

	/**
	 * Entries must be Components here; two-line mode uses this text as the second line.
	 */
	public String getItemText(int index) {
		return ((Component) this.entries.elementAt(index)).getText();
	}

	public final void clearEntries() {
		this.entries.removeAllElements();
		// The selection goes back to the first row. paint recounts the rows on its next pass.
		this.selectedIndex = 0;
	}

	/**
	 * The menu is closed first. With no rows, only "close" and adding an IM account are handled.
	 */
	public void onItemSelected(MenuItem item) {
		exitMenu();
		String action = item.name;
		// itemCount comes from the last paint, so an empty list only lets "AddOIM" through, and
		// "close" in the branch below.
		if (this.itemCount > 0 || action.equals("AddOIM")) {
			if (this.name.equals("OtherIMList")) {
				if (action.equals("LoginOIM")) {
					this.client
							.sendLogin(this.client
									.getImAccount(this.selectedIndex));
					this.closing = true;
				} else if (action.equals("AddOIM")) {
					this.client.showAddOtherIMCanvas();
				} else if (action.equals("DelOIM")) {
					// The selected account is removed and the screen shrinks closed; "EditOIM"
					// only resets the navigator.
					this.client.removeImAccount(this.selectedIndex);
					this.closing = true;
				} else if (action.equals("EditOIM")) {
					this.navigator.reset();
				} else if (action.equals("close")) {
					this.navigator.closeScreen(this.name, true);
					this.navigator.reset();
				}

			} else if (this.name.equals("LogOffList")) {
				if (action.equals("LogoutIM")) {
					String name;
					this.client.showDialog(1, "Do you really want to logout from " + 
							(name = ((ObjectEntry) this.entries
							.elementAt(this.selectedIndex)).name), name, 7);
				} else if (action.equals("close")) {
					this.navigator.closeScreen(this.name, true);
					this.navigator.reset();
				}

			} else if (this.name.equals("CheckList")) {
				if (action.equals("set")) {
					// The "set", "createmsg" and "invite" actions all hand this screen to the
					// controller.
					MainController.getInstance().handleListResult(this);
				}
				else if (action.equals("close")) {
					// The screen's visible flag is passed here, where other lists pass true.
					this.navigator.closeScreen(this.name, this.visible);
					this.navigator.reset();
				}
				else if (action.equals("addGroup")) {
					if (this.addGroupBox == null) {
						// A 10-character box accepting any text, with OK and Back commands. Later
						// uses clear the old text, and the listener is set again each time.
						this.addGroupBox = new TextBox("Add group", "", 10, 0);
						this.addGroupBox.addCommand(new Command("Ok", "Ok",
								Command.OK, 1));
						this.addGroupBox.addCommand(new Command("Back", "Back",
								Command.BACK, 1));
					}
					else {
						this.addGroupBox.setString("");
					}
					this.addGroupBox.setCommandListener(this);
					this.client.setCurrentDisplay(this.addGroupBox);
				} else if (action.equals("createmsg")) {
					MainController.getInstance().handleListResult(this);
				} else if (action.equals("invite")) {
					MainController.getInstance().handleListResult(this);
				}
			}
			else if (this.name.equals("IgnoreList")) {
				if (action.equals("remove")) {
					MainController.getInstance().handleListResult(this);
				}
				else if (action.equals("close")) {
					this.navigator.closeScreen(this.name, this.visible);
					this.navigator.reset();
				}
			}
			else if (this.name.equals("PhotoHisList")) {
				if (action.equals("view")) {
					ObjectEntry photoEntry = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex);
					this.client.showDialog(1, "Would you like to view it?",
							photoEntry.label, 16);
				}
				else if (action.equals("close")) {
					this.navigator.closeScreen(this.name, true);
					this.navigator.reset();
				}
				else if (action.equals("clear")) {
					this.client.showDialog(1, "Would you like to clear all Photo History?", 
							this.title, 18);
				}
			}
			else if (this.name.equals("ChatHisList")) {
				if (action.equals("view")) {
					ObjectEntry chatEntry = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex);
					openChat(chatEntry.label);
				}
				else if (action.equals("close")) {
					this.navigator.closeScreen(this.name, true);
					this.navigator.reset();
				}
				else if (action.equals("clear")) {
					ObjectEntry chatEntry = (ObjectEntry) this.entries
							.elementAt(this.selectedIndex);
					this.client.showDialog(1, "Would you like to clear " + 
							chatEntry.name + " chat history ?", chatEntry.label, 19);
				}
				else if (action.equals("clearAll")) {
					this.client.showDialog(1, "Would you like to clear All your chat history ?", this.name, 20);
				}
			}
			else if (this.name.equals("ThemeList")) {
				// The selected theme is read before the action is checked. The theme named
				// "default" is never deleted.
				ObjectEntry themeEntry = (ObjectEntry) this.entries
						.elementAt(this.selectedIndex);

				String name = themeEntry.label;
				if (action.equals("close")) {
					this.navigator.closeScreen(this.name, true);
					this.navigator.reset();
				}
				else if (action.equals("set")) {
					this.client.changeTheme(name);
				}
				else if ((action.equals("delete")) && (!name.equals("default"))) {
					this.client.deleteTheme(themeEntry.label, this.selectedIndex);
				}
			}
			else {
				// Lists with any other name only reset the navigator.
				this.navigator.reset();
			}
		} else if (action.equals("close")) {
			this.navigator.closeScreen(this.name, true);
			this.navigator.reset();
		}
	}

	public final void onPress() {
	}

	public final void onRelease() {
	}

	static {
		// Mode codes compared against mode in paint and setMode. MODE_HIDDEN, which draws both a
		// checkbox and an image, is private to this class.
		MODE_TEXT = 0;
		MODE_IMAGE = 1;
		MODE_CHECKBOX = 2;
		MODE_TWO_LINE = 3;
		MODE_HIDDEN = 5;
	}
}
