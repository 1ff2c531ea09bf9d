/*
 * A popup form drawn on a canvas that holds a vector of Component items (text fields, clickable
 * labels, check boxes, combo boxes, an image block) and paints them under a header in a clipped,
 * scrollable area. keyUp and keyDown move selectedIndex and scroll by shifting scrollOffset, using
 * the selected item's y span that paint records. keyFire acts on the selected item; for text
 * fields and combo boxes it hands the display to a native TextBox or List, whose commands return
 * through commandAction, which writes the result back into the item at selectedIndex. paint also
 * runs two animations, a pulsing highlight colour and a slide-out to the left started by
 * softRight. When the form is not current it draws itself as a 40 by 40 icon instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormCanvas extends MenuScreen implements
CommandListener
{
	/**
	 * Index into items of the highlighted component; keyFire and commandAction cast the item at
	 * this index.
	 */
	int selectedIndex=0;
	public boolean useListHeader=false;
	MainController displayManager=MainController.getInstance();
	/**
	 * Screen y of the first item; keyDown lowers it and keyUp raises it by one item height for
	 * each scroll step.
	 */
	int scrollOffset;
	Vector items;
	int selectedBottom=0;
	int topIndex=0;
	/**
	 * Gap below the form's top reserved for the header before items start.
	 */
	int itemsTop=20;
	int selectedY=0;
	/**
	 * Base y of the scrollbar; set to y+30 on each frame while sliding.
	 */
	int scrollbarTop;
	/**
	 * Remaining slide distance, started at width+x; slideOut shrinks it until it is at or below
	 * -slideTargetX.
	 */
	int slideX;
	int slideTargetX;
	int drawY;
	public String title3;
	private Vector textLines;
	public String iconName;
	private boolean timedOut=false;
	/**
	 * Colour from pulseGradient handed to the selected item each frame.
	 */
	int pulseValue;
	private Image headerImage;
	int itemTotal;
	boolean pulseUp=true;
	int[] pulseGradient;
	/**
	 * Current position in pulseGradient; paint walks it up to the end and back down.
	 */
	int pulseStep;
	boolean sliding;
	public boolean closeOnBack;

	public FormCanvas(int x,
			int y,
			int w,
			int h)
	{
		super(x, y, w, h);
		initialize();
	}


	public void hide() {
		super.hide();
	}

	/**
	 *    Adds a text field to the canvas
	 *    @param ref Reference id
	 *    @param label Label to be displayed
	 *    @param maxlen Maximum length of the string
	 *    @param value Value to be displayed
	 *    @param editable true if field editable false otherwise
	 */
	public final void addTextField(String ref,
			String label,
			int maxlen,
			String value,
			boolean editable)
	{
		// The width comes from headerImage, so initialize must have loaded it first; every text
		// field gets the same name "txtfield".
		TextFieldItem item =new TextFieldItem("txtfield",
				ref,
				label,
				maxlen,
				headerImage.getWidth()-10,
				editable);
		item.setDefault(value);
		items.addElement(item);
	}

	/**
	 * Adds clickable label to the canvas
	 * @param label Label to display
	 * @param action Action to be performed
	 */
	public final void addLabel(
			String label,
			String action)
	{
		final ActionItem listItem=
			new ActionItem(label,
					action);
		items.addElement(listItem);
	}
	public int customStatusIndex;
	/**
	 * Add the buddy icon to the canvas
	 * @param position Position of the item
	 * @param img Image to display
	 */
	public final void addImageItem(int position,
			Image img)
	{
		// Placed at the form's top-right corner, 2 px in from each edge.
		ImageBlock imageItem=new ImageBlock(
				x+width-img.getWidth()-2,
				y+2,
				img);
		imageItem.setIconName(iconName);
		// Replaces element 0 rather than adding, so an item must already sit at index 0 or
		// setElementAt throws.
		items.setElementAt(imageItem, 0);
	}
	/**
	 * Adds a check box to the canvas
	 * @param ref Reference for name
	 * @param value Value to display
	 * @param custValue Custom value
	 * @param checked Whether the field is checked or not
	 */
	public final void addToggle(
			String ref,
			String value,
			String custValue,
			boolean checked)
	{
		final CheckBoxItem checkBox=
			new CheckBoxItem(ref,
					value,
					custValue,
					checked);
		checkBox.setWidth(headerImage.getWidth()-10);

		items.addElement(checkBox);
	}
	/**
	 * * Adds a custom component to the canvas
	 * @param item
	 */
	public final void addItem(Component item)
	{
		items.addElement(item);
	}
	/**
	 * To add Lines
	 */
	public final void addLine(String line)
	{
		// The line vector is made on first use; calling getLine before any addLine throws
		// NullPointerException.
		if(textLines == null)
		{
			textLines = new Vector();
		}
		textLines.addElement(line);
	}
	public final String getLine(int i)
	{
		return(String)textLines.elementAt(i);
	}
	public final void paintBase(Graphics g)
	{
		super.paint(g);
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		int i=0;
		if(isCurrent())
		{
			// While sliding, each frame moves the form one step through slideOut before drawing.
			if(sliding)
			{
				scrollbarTop=y+30;
				slideTargetX=x+4		;




				slideOut();
			}

			// The list-style header is a filled rounded box with a small title; otherwise the
			// header image is drawn with a large title.
			if(useListHeader)
			{
				g.setColor(theme
						.getInt("LIST_HEADER_FILL"));	
				g.fillRoundRect(
						x+1,
						y+1, 
						width-2,
						height,
						5,5);

				g.setColor(theme.getInt("LIST_HEADER_BORDER"));
				g.drawRoundRect(
						x+1,
						y+1, 
						width-2,
						height,5,5);					
				g.setColor(theme.getInt("FORM_TITLE_TEXT"));
				g.setFont(UiTheme.smallBoldFont);
				g.drawString(
						title3,
						x+5,
						y+2,
						Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				g.drawImage(
						headerImage,
						x,
						y,
						Graphics.TOP |Graphics.LEFT);
				
				g.setColor(theme.getInt("FORM_TITLE_TEXT"));
				g.setFont(UiTheme.largeBoldFont);
				g.drawString(
						title3,
						x+5,
						y+2,
						Graphics.TOP|Graphics.LEFT);
			}
			// drawY starts at scrollOffset, which begins at itemsTop plus the initial y and
			// shrinks as keyDown scrolls down.
			drawY=scrollOffset;			
			// The selected item pulses only after 2 seconds without input.
			if(System.currentTimeMillis()-navigator.lastInputTime>=2000)
			{
				timedOut=true;
			}
			else
			{
				timedOut=false;
			}
			// The clip covers the item area only, starting itemsTop below the form's top, so items
			// scrolled above it are cut off.
			g.clipRect(
					x+5,
					itemsTop+y,
					width,
					(height-20)+2);
			Component c;
			itemTotal=items.size();


			for(i=0;i<itemTotal;i++)
			{
				c=((Component)
						items
						.elementAt(i));
				boolean selected=false;
				// Drawing stops once an item would start 20 px or less from the form's bottom, so
				// items past that point record no position in this frame.
				if(drawY-y>=height-20)
				{
					break;
				}
				// The selected item's y span is kept in selectedY and selectedBottom for the
				// scroll test in keyDown. The lower option bar is reopened on every frame.
				if(selectedIndex==i)
				{
					selected=true;
					selectedY=drawY;
					c.pulse=pulseValue;
					c.highlighted=true;
					displayManager.showLowerOption(c.getName());
					selectedBottom=drawY+c.getHeight();
					if(timedOut)
					{
						c.pulsing=true;
					}
					else
					{
						c.pulsing=false;
					}
				}
				else
				{
					c.highlighted=false;
					c.pulsing=false;
				}
				// Items whose y is 0 or less are skipped, but their height still advances drawY so
				// those below stay in place.
				if(drawY>0)
				{
					c.highlighted=selected;
					// Image blocks get a grey frame offset 2 px, with the image drawn 4 px in.
					if(c instanceof ImageBlock)
					{
						ImageBlock block=(ImageBlock)c;
						g.setColor(0xcccccc);
						g.fillRect(
								x+5+2,
								drawY+2,
								block.getWidth(),
								block.getHeight());
						g.setColor(0x000000);
						g.drawRect(
								x+5+2,
								drawY+2,
								block.getWidth(),
								block.getHeight());
						c.paint(
								x+5+4, 
								drawY+4,
								block.getWidth(), 
								g, 
								theme);
					}
					else
					{
						c.paint(x+5,
								drawY,
								width-15,
								g,
								theme);
					}
					
				}//paint ends
				drawY+=c.getHeight();
			}	
			
			// The clip is reset to the full screen so the scrollbar can sit outside the item area.
			g.setClip(0,0,
					navigator
					.screenWidth,
					navigator
					.screenHeight);
			if(items
					.size()>1)
			{
				int top=
					scrollbarTop+
					g.getFont()
					.getHeight()
					+4;
				int height2=height-20;
				// Thumb position and size are proportional to the index, multiplied before
				// dividing; e.g. height 200, so height2 180, with 10 items and index 3 gives
				// thumbTop 54 and thumbHeight 18.
				int thumbTop=selectedIndex*
				height2/
				items.size();
				int thumbHeight=(height2)/items.size();
				int thumbWidth=7;
				int left=x+width-thumbWidth-3;
				g.setColor(theme.getInt("SCROLLBAR_FILL"));
				g.fillRect(left,top,thumbWidth,height2);
				ImageUtils.fillGradient(
						left,
						top+thumbTop,
						thumbWidth,
						thumbHeight,
						theme.getInt(
						"SCROLLBAR_FILL_GRAD1"),
						theme.getInt(
						"SCROLLBAR_FILL_GRAD2"),
						5,
						g);
				
			}
			// Ping-pong through the gradient: on reaching the end the step drops back and the
			// direction flips, so each end colour shows on two frames in a row.
			if(pulseUp)
			{
				pulseStep++;
				
				if(pulseStep==pulseGradient.length)
				{
					pulseStep--;
					pulseUp=false;
				}
			}
			else
			{
				pulseStep--;
				if(pulseStep==-1)
				{
					pulseStep=0;
					pulseUp=true;
				}
			}
			pulseValue=pulseGradient[pulseStep];
		}
		else
		{
			// Not current: the form moves to the navigator's next icon slot, shrinks to 40 by 40
			// and draws only its icon.
			slotX = navigator.screenX ;
			slotY = navigator.screenY ;
			setPosition(slotX,slotY);
			navigator.nextIconSlot();
			setSize(40,40);
			g.drawImage(icon,
					x+8,
					y+8,
					Graphics.TOP|Graphics.LEFT);
		}
		hide();
	}
	public void onFocus()
	{
	}

	public void onBlur()
	{

	}
	/**
	 * Moves the selector one item up
	 */
	public void keyUp()
	{
		Component prev;
		if(selectedIndex > 0)
		{
			//Check if it selectable
			prev=((Component)
					items
					.elementAt(
							selectedIndex-1));
			if(prev
					.selectable)
			{
				selectedIndex--;
				// This reduces to y > scrollOffset, which holds only after keyDown has scrolled;
				// e.g. y 50 and itemsTop 20 start scrollOffset at 70, and two 30 px scrolls leave
				// 10, so moving up scrolls back by the new item's height.
				if( selectedY+y>
				scrollOffset+selectedY)
				{
					scrollOffset+=prev.getHeight();
					topIndex--;
					if(topIndex<0)
					{
						topIndex=0;
					}
				}
				closeLowerOption();
			}
			else
			{
				
				// A non-selectable item above is stepped onto and keyUp recurses to test the one
				// above it, but only while that item's index is above 0.
				if(selectedIndex-1>0)
				{
					selectedIndex--;
					topIndex--;
					keyUp();
				}
			}
		}
	}
	/**
	 * Moves the selector one item down
	 */
	public void keyDown()
	{
		Component current;
		itemTotal=items.size();
		if(selectedIndex < itemTotal-1)
		{

			current=((Component)
					items
					.elementAt(
							selectedIndex+1));

			if(current.selectable)
			{
				// selectedBottom comes from the last paint; e.g. y 50, height 300 and itemsTop 20
				// give a limit of 340, so a bottom of 325 scrolls by the height of the item being
				// moved to.
				if(selectedBottom+itemsTop>
				(height-10)+y)
				{
					topIndex++;					
					scrollOffset-=current.getHeight();

				}

				selectedIndex++;
				closeLowerOption();
			}
			else
			{
				// Non-selectable items are stepped over by recursion, but not when the next one is
				// the last item.
				if( selectedIndex+1<itemTotal-1)
				{
					selectedIndex++;
					topIndex++;
					keyDown();
				}
			}
		}
	}
	public final void selectFirst(
			int countforrand)
	{
		// Index 0 is the slot that addImageItem replaces, so selection starts on the item after
		// it.
		selectedIndex=1;
	}
	/**
	 * Activates an item.
	 * 
	 */
	public void keyFire()
	{
		Component item;
		int constraints;
		item=((Component)
				items
				.elementAt(selectedIndex));

		if(item instanceof TextFieldItem)
		{
			TextFieldItem field=
				(TextFieldItem)item;
			if(field.editable)
			{
				// The TextBox is built once and reused until commandAction clears it after Ok or
				// Back.
				if(textBox == null)
				{
					textBox = new TextBox(
							field.title,
							InlineSpriteText
							.getInstance().resolveTags(
									field.getText()),
							field.maxLength,
							field.constraints);
					textBox.addCommand(
							new Command(
									"Ok",
									"Ok",
									Command.OK,
									1));
					textBox.addCommand(
							new Command(
									"Back",
									"Back",
									Command.BACK,
									1));
					// Only free-text fields get Insert; commandAction tells it from Ok by its
					// label, as both are OK commands.
					if(field.constraints==TextField.ANY)
					{
						textBox
						.addCommand(
								new Command(
										"Insert",
										"Insert YehBA* Smileys",
										Command.OK,
										2));
					}
					textBox.setCommandListener(this);
				}				
				else
				{
					// A reused box is refilled from the current field each time.
					textBox.setTitle(field.title);
					textBox.setString
					(InlineSpriteText
					.getInstance().resolveTags(
					field.getText()));
					textBox.setMaxSize(
							field.maxLength);
					if((constraints=field.constraints)
						==TextField.PASSWORD)
						{
							textBox
							.setConstraints(TextField.PASSWORD);
						}
					else
					{
						textBox
						.setConstraints(field.constraints);
					}
				}
				displayManager
				.setCurrentDisplay(
						textBox);
			}

		}
		else if(item instanceof ActionItem)
		{
			// The label's name is passed with this form to the controller to act on.
			displayManager
			.handleDialogResult(
					item.name,
					this);
		}
		else if(item instanceof ComboBox)
		{
			ComboBox combo=(ComboBox)item;
			// A fresh IMPLICIT list is built on every press, so picking an entry sends
			// SELECT_COMMAND to commandAction.
			optionList=new List(
					combo.text,
					Choice.IMPLICIT);
			optionList
			.addCommand(
					new Command(
							"Back",
							"Back",
							Command.BACK,
							1));
			for(int i=0;
			i<combo.getItemCount();
			i++)
			{
				optionList.append(
						combo.getValueAt(
								i),
								null);
			}
			optionList.setCommandListener(
					this);
			displayManager
			.setCurrentDisplay(
					optionList);
		}
		else if(item
				instanceof 
				CheckBoxItem)
		{
			CheckBoxItem cbItem
			=(CheckBoxItem)item;
			if(!cbItem.checked)
			{
				cbItem.checked=true;
			}
			else
			{
				cbItem.checked=false;
			}
		}
		else if(item
				instanceof 
				ImageBlock)
		{
			ImageBlock block
			=(ImageBlock)item;
			String imgPath=
				block.getText();
			// The block's text is passed as the picture path with the confirmation message.
			displayManager
			.showDialog(1,
					"Warning "
					+"Downloading the "
					+" Picture might"
					+" close the Application."
					+" Are you sure you  "
					+"want"
					+"to download?",
					imgPath,
					17);
		}
	}
	public void onDestroy()
	{
	}
	public void closeForm()
	{
		navigator.closeScreen(name,true);
		navigator.reset();
	}

	/**
	 * Back closes the form at once when closeOnBack is set; otherwise the form slides out to the
	 * left and is closed by slideOut.
	 */
	public void softRight()
	{
		if(closeOnBack)
		{
			closeForm();
		}
		else
		{
			sliding=true;
		}
	}

	public void deactivate()
	{
		active=false;
		closeLowerOption();

	}
	public final void closeLowerOption()
	{
		navigator.closeScreen("LowerOptionCanvas",
				true);
	}
	public void updateLayout()
	{
		centerInScreen();
	}

	public void centerInScreen()
	{
		// Width is the screen width less 20, capped at 230; height is 80% of the screen, capped at
		// 310; e.g. a 240 by 320 screen gives 220 by 256 at (10, 32).
		int wid=navigator
		.screenWidth-20;
		int hei=(navigator.screenHeight*80)/100;
		if(wid>230)
		{
			wid=230;
		}
		if(hei>310)
		{
			hei=310;
		}
		int x=(navigator
				.screenWidth-wid)/2;
		int y=(navigator
				.screenHeight-hei)/2;
		setPosition(x,y);
		setSize(wid,hei);
	}
	public void placeAndSize()
	{
		slotX = navigator.screenX ;
		slotY = navigator.screenY ;
		setPosition(slotX,slotY);
		setSize(40,40);
		navigator.closeScreen("LowerOptionCanvas",true);
	}

	public void initialize()
	{
		// Order matters: items must exist before any add call, and the slide and scroll anchors
		// are taken from the current x and y, giving scrollOffset = itemsTop + y.
		onUpdate();
		items=new Vector();		
		slideTargetX=x;
		scrollbarTop=y;
		visible=true;
		scrollOffset=itemsTop+scrollbarTop;
		slideX=width+x;
		loadPulseGradient();
		headerImage=ImageCache
		.getInstance()
		.getImage("formscreen");	
	}
	
	public void loadPulseGradient()
	{
		pulseGradient=ImageUtils.interpolateColors(
				theme.getInt("PULSATE_GRAD1"),
				theme.getInt("PULSATE_GRAD2"),				
				15);
	}
	
	public void onUpdate()
	{
	}
	private TextBox textBox;
	private List optionList;
	public void commandAction(
			Command cmd,
			Displayable disp)
	{
		if(disp instanceof TextBox)
		{
			int type=cmd
			.getCommandType();
			if(type==Command.OK)
			{
				// Any OK command not labelled "Ok" is Insert: it opens the emoticon list and
				// returns without leaving full screen.
				if(!cmd.getLabel().equals("Ok"))
				{
					emoticonList=
					displayManager
					.getEmoticonList();
					emoticonList
					.setCommandListener(
							this);
					displayManager
					.setCurrentDisplay(
							emoticonList);
					return;
				}
				else
				{
					// The edited text goes into the item at selectedIndex, so the selection must
					// not change while the box is shown.
					String val=
					textBox.getString();
					((TextFieldItem)
							items
							.elementAt(
									selectedIndex))
									.setValue(
									InlineSpriteText
									.getInstance()
									.replaceTags(val));
				}
				
				// Clearing the box makes the next keyFire rebuild it for whichever field is
				// selected.
				textBox=null;
			}
			else if(type==Command.BACK)
			{
				textBox=null;
			}
			else
			{
				return;
			}
		}
		else if(disp instanceof List)
		{
			if(cmd.equals(
					List
					.SELECT_COMMAND))
			{
				String title=
					((List)disp).getTitle();
					// A pick from the emoticon list goes in at the kept TextBox's caret, and the
					// display returns to that box.
					if(title.equals(
							"Emoticons"))
					{
						String emoticon=
							emoticonList
							.getString(emoticonList
							.getSelectedIndex());
						textBox.insert(emoticon,
								textBox.getCaretPosition());
						displayManager
						.setCurrentDisplay(textBox);
						return;
					}

				// Any other list is the combo option list; the chosen index is mapped to a value
				// in the selected ComboBox.
				int index=optionList
				.getSelectedIndex();
				ComboBox combo
				=(ComboBox)items.
				elementAt(selectedIndex);
				combo.setValue(combo.select(
						index));
				combo.updateSelection();
			}
			else if(cmd
					.getCommandType()
					==Command.BACK)
			{
				String title=
					((List)disp).getTitle();
				if(title.equals(
						"Emoticons"))
				{
					displayManager.setCurrentDisplay(
							textBox);
					return;
				}
			}
			else
			{
				return;
			}

		}
		else
		{
			return;
		}
		// Reached after Ok or Back in the text box, a combo choice, or Back from the option list.
		displayManager.enterFullScreen();
	}

	private List emoticonList;

	public final String getItemText(int i)
	{
		return(((Component)
				items
				.elementAt(
						i)).getText());
	}
	public final Component getItem(int index)
	{
		return (Component)
		items
		.elementAt(
				index);
	}
	public void onKeyEvent(int key)
	{
		switch(key)
		{			
		// Either key code clears the selected item when it is an editable text field.
		case -16:
		case -8:
		{
			
			Component c=
				((Component)
						items.elementAt
						(selectedIndex));
			if(c.editable
					&&c instanceof 
					TextFieldItem)
			{
				((TextFieldItem)
						items.elementAt(
								selectedIndex)
								)
								.setValue("");
			}
			break;
		}

		}

	}
	public void onItemSelected(
			MenuItem item)
	{

	}




	public void slideOut()
	{
		// Each step is a third of what remains, at least 2, so the slide slows as it goes; e.g.
		// 240 gives steps of 80, then 53, then 35.
		int decr=slideX/3;
		if(decr < 2)
		{
			decr=2;
		}
		if(slideX > -slideTargetX)
		{
			slideX-=decr;
			x-=decr;
			setPosition(x,y);
		}
		else
		{
			// When the slide is done the form closes itself and its option bar, and the navigator
			// is reset and set minimized.
			navigator.closeScreen(name,true);
			closeLowerOption();
			navigator.reset();
			navigator.minimized=true;
		}
	}


}
