/*
 * Acts as the single shared controller of a MIDP messaging client. It builds each screen through
 * CanvasRegistry and turns form, list and yes/no dialog results into server commands sent through
 * MessageSender. It also keeps settings, lists and histories in record stores. setMidlet must come
 * first, then initialize, which creates the main canvas, registers the message handlers and fills
 * the fields that most show methods read (themeList, photoHistory, chatHistory, widgetProps,
 * customStatusList, imAccounts). Each show method either creates its screen under a fixed registry
 * name, sized from the screen, or brings the existing one to the front. handleDialogResult and
 * handleListResult dispatch on those names, while handleCommand and handleDecline switch on the
 * numeric command ids given to showDialog. Each persisted list is a count-prefixed, '|'-separated
 * string that its save method writes and its load method reads back in the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.d3s.main.YBMidlet;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MainController {
        
    //singleton instance
    private static MainController instance;
    
    //app related
    private YBMidlet midlet;
    /**
     * Registry that owns every screen shown here. Its screenWidth and screenHeight feed all the
     * size and centring arithmetic in the show methods.
     */
    private CanvasRegistry canvasManager = CanvasRegistry.getInstance();
    /**
     * Shared outgoing connection. It is public and is only replaced, by connect, when it is found
     * to be null.
     */
    public MessageSender connection = MessageSender.getInstance();
    /**
     * Created in initialize. setCurrentDisplay and enterFullScreen dereference it, so neither may
     * run before initialize.
     */
    private MainCanvas mainCanvas;
    public static int STATE_IDLE = 0;
    /**
     * setOnline assigns this value to presence, so going online sets the same code 1 that the
     * "Available" row of the presence screen uses.
     */
    public static int STATE_ACTIVE = 1;
    public boolean minimized = false;
    /**
     * Status code from 1 to 5, matching the combo keys in showCustomStatus and the fixed rows of
     * showStatusCanvas. initialize reads it from "presence", with 1 when nothing is stored, and
     * setPresence writes it back.
     */
    public int presence = 0;
    public String customStatus = "";
    /**
     * buildChatMessage treats any sender string that contains this id as the local user and prints
     * the alias instead of a nick.
     */
    public String selfId;
    public String defaultTitle = "default ";
    /**
     * Enrollment progress. promptEnrollment treats 0, 1 and 3 as wizard steps and 4 or more as
     * enrolled. setEnrollStatus writes it to storage before updating the field.
     */
    public short enrollStatus = 0;
    public String title;
    /**
     * Built lazily by getEmoticonList. saveSmileyGroups sets it to null so that the next call
     * rebuilds it with the current group order.
     */
    public List emoticonList = null;
    /**
     * Theme id read from "themeSelected" during initialize, "default" when absent. loadProperties
     * uses it to choose the stored theme record and its "-images" record.
     */
    private String selectedTheme;
    /**
     * Column of 16x16 network icons. The IM list screens crop one tile from it at a vertical
     * offset of 16 times the tile index.
     */
    private Image iconSheet;
    /**
     * Makes openMenu call promptEnrollment only the first time it runs.
     */
    private boolean menuPromptPending = true;
    public boolean chatHistoryEnabled = false;
    public boolean photoHistoryEnabled = false;
    /**
     * Maximum number of messages addChatMessage keeps per buddy. loadHistorySettings may replace
     * it from storage.
     */
    public int maxHistory = 10;
    public boolean rememberPassword = false;
    public boolean showAvatar = true;
    public String password = "";
    public String version = "YehBA*3.0 Beta7d";
    /**
     * One WidgetInfo per installed widget, stored under "widgetPropList". deleteWidget removes the
     * same index here and in widgetList, so the two vectors must stay in the same order.
     */
    public Vector widgetProps;
    /**
     * Each entry is a String[4] holding sender, time, path and target, in the order
     * loadPhotoHistory reads them.
     */
    private Vector photoHistory;
    /**
     * Each entry is a String[3]. showThemeList shows element 1 as the title and element 2 as the
     * description, and uses element 0 as the entry label.
     */
    private Vector themeList;
    /**
     * One KeyValueList per widget. Its name is the widget id, its keys are stored file paths, and
     * a value of "I" marks a file that loadWidget decodes as an image.
     */
    public Vector widgetList;
    /**
     * loadBookmarks always puts a MenuEntry header at index 0, followed by ChatRoom entries.
     * saveBookmarks and refreshBookmarks skip the header by type.
     */
    public Vector bookmarkRooms;
    public Vector ignoreList;
    /**
     * Maps a buddy id to a byte array holding an avatar file name under "avatar/". It stays null
     * if loading it in initialize throws.
     */
    public Hashtable avatarRegistry;
    public Image myAvatar;
    public boolean editingWidget = false;
    public boolean connecting = false;
    /**
     * Set to true only as the last step of initialize.
     */
    public boolean initialized;
    /**
     * Progress text that initialize and loadThemeImages overwrite step by step while loading.
     */
    public String loadingStatus = "";
    /**
     * Maps a buddy id to a Vector of ChatMessage. addChatMessage caps each Vector at maxHistory,
     * and saveChatHistory writes the whole table.
     */
    private Hashtable chatHistory;
    /**
     * showComboList overwrites this field and the next two on every call: the option ParamMaps,
     * the callback map, and the selection it was opened with.
     */
    public Vector comboItems;
    public ParamMap comboCallback;
    public String comboSelection;
    /**
     * FIFO queue of widget ids. sendNextRequest takes the head, handleDecline case 22 empties it,
     * and showWidgetList asks for the default widgets only while it is empty.
     */
    public Vector pendingRequests = new Vector();
    /**
     * Ensures the default-widget list request is sent at most once. sendNextRequest also sets it,
     * which suppresses that request after any queued widget has been sent.
     */
    private boolean widgetDefaultsSent = false;
    public boolean enabled = true;
    public String platform;
    private Vector registeredNumbers;
    /**
     * Filled by handleListResult from the contact or group checklist and consumed when the
     * broadcast form is submitted. The recipients therefore come from here, not from the form's
     * "To" text.
     */
    private String[] broadcastIds;
    /**
     * Entries are "code|text" strings, for example "3|In a meeting". ADD in handleDialogResult
     * keeps at most five of them.
     */
    private Vector customStatusList;
    public Vector imAccounts;
    public Hashtable themeMap = new Hashtable();
    /**
     * Built between beginWidgetEdit and endWidgetEdit. updateWidget dereferences it, so
     * beginWidgetEdit must run first.
     */
    private KeyValueList pendingWidget;
    
    /**
     * Lazily creates the single controller. The field is read and written without locking.
     */
    public static MainController getInstance() {
        if (instance == null)
            instance = new MainController();
        return instance;
    }
    
    /**
     * Fills ImageCache with named icons and with frame images fitted to the screen. An IOException
     * anywhere, such as a missing "fold" resource, silently ends the method, and entries already
     * cached stay in place.
     */
    private synchronized void loadThemeImages() {
        try {
            UiTheme values = UiTheme.getInstance();
            ImageCache icons = ImageCache.getInstance();
            // The getIcon calls sit between getInstance and release. iconSheet keeps its own
            // reference to tile 9 after the release.
            IconSheet.getInstance();
            
            icons.putImage("avatar", IconSheet.getIcon(0));
            icons.putImage("cht", IconSheet.getIcon(1));
            icons.putImage("envelope", IconSheet.getIcon(2));
            icons.putImage("fileFolder", IconSheet.getIcon(5));
            icons.putImage("fileImage", IconSheet.getIcon(6));
            icons.putImage("newcht", IconSheet.getIcon(8));
            iconSheet = IconSheet.getIcon(9);
            
            IconSheet.release();
            
            Image img;
            int width = canvasManager.screenWidth;
            int height = canvasManager.screenHeight;
            int psize = width - 10;
            int qsize = height - 10;
            // Frame bounds are the screen minus 10 pixels, clamped to 230x310. On a 240x320 screen
            // both clamps apply, giving 230x310. On 176x208 the result is 166x198.
            width = psize > 230 ? 230 : psize;
            height = qsize > 310 ? 310 : qsize;
            
            img = icons.getImage(values.getImagePath("frameImage"));
            // The frame is only scaled when it is shorter than the target. A frame that is already
            // tall enough keeps its own size.
            if (img.getHeight() < height) {
                loadingStatus = "Fitting to screen...";
                img = ImageUtils.scaleImage(img, width, height);
            }
            
            icons.putImage("frameImage", img);
            
            // The bottom strip is scaled to the width the frame actually ended up with, at a fixed
            // height of 5 pixels.
            width = img.getWidth();
            img = icons.getImage(values.getImagePath("framebottom"));
            img = ImageUtils.scaleImage(img, width, 5);
            icons.putImage("framebottom", img);
            
            width = canvasManager.screenWidth;
            height = canvasManager.screenHeight;
            psize = width - 20;
            // Form background bounds are the width minus 20 and 80% of the height, clamped to
            // 230x310. A 240x320 screen gives 220x256.
            qsize = height * 80 / 100;
            width = psize > 230 ? 230 : psize;
            height = qsize > 310 ? 310 : qsize;
            
            img = icons.getImage(values.getImagePath("formscreen"));
            if (img.getHeight() < height)
                img = ImageUtils.scaleImage(img, width, height);
            icons.putImage("formscreen", img);
            
            // Loaded straight from the resource path without scaling. If it is missing, the
            // IOException skips the System.gc call.
            icons.putImage("fold", Image.createImage(values.getImagePath("fold")));
            System.gc();
        } catch (IOException ex) {
            
        }
    }
    
    /**
     * Must be called before initialize, getDisplay, setCurrentDisplay, enterFullScreen and
     * minimize, because each of them reaches the display through this midlet.
     */
    public final void setMidlet(YBMidlet applet) {
        midlet = applet;
    }

    public final Display getDisplay() {
        return midlet.getDisplay();
    }
    
    public final CanvasRegistry getCanvasManager() {
        return canvasManager;
        
    }
    
    /**
     * Reuses the registered chat screen if one exists. Otherwise it builds one at 98% of the
     * screen height, centred vertically: a 320-pixel screen gives a height of 313 and y =
     * (320-313)/2 = 3. Either way the screen is activated.
     */
    public final void showChatCanvas() {
        ChatCanvas chatCanvas = null;
        if (!canvasManager.isShowing("ChatCanvas")) {
            int canvasHeight = canvasManager.screenHeight * 98 / 100;
            chatCanvas = new ChatCanvas(2, (canvasManager.screenHeight - canvasHeight)/2,
                                              canvasManager.screenWidth - 2, canvasHeight);
            chatCanvas.icon = ImageCache.getInstance().getImage("roomlist");
        
            chatCanvas.title = "Chat Form";
            
            //main menu
            
            chatCanvas.addMenuItem(new MenuItem("chat", "Chat"));
            
            // Parent item whose two sub-items open as a submenu rather than acting on their own.
            MenuItem comItem = new MenuItem("Com", "Communicate");
            comItem.addSubItem(new MenuItem("chat1", "Chat"));
            comItem.addSubItem(new MenuItem("call", "Call"));
            chatCanvas.addMenuItem(comItem);
            
            chatCanvas.addMenuItem(new MenuItem("contactInfo", "Contact Info"));
            chatCanvas.addMenuItem(new MenuItem("chathistory", "Show Chat History"));
            chatCanvas.addMenuItem(new MenuItem("chatRoom", "Chat Rooms"));
            chatCanvas.addMenuItem(new MenuItem("close", "Close Chat"));
            
            chatCanvas.leftSoftKey = "Options";
            chatCanvas.rightSoftKey = "Back";
            
            canvasManager.show("ChatCanvas", chatCanvas, true, true);
        } else {
            chatCanvas = (ChatCanvas) canvasManager.getCanvas("ChatCanvas");
            canvasManager.bringToFront("ChatCanvas");
        }
        
        // Runs on both paths, so a chat screen that already existed is re-activated when brought
        // to the front.
        chatCanvas.activate();
        
    }
    
    /**
     * Builds the four-step enrollment wizard, registered as "EnrollmentCanvas". showLogin closes
     * it, and setOnline closes it through closeForm. Its bounds use the same clamp as the frame:
     * 176x208 gives 166x198 at x = 5, y = 5.
     */
    public final void showEnrollmentCanvas() {
        if (!canvasManager.isShowing("EnrollmentCanvas")) { 
            int psize = canvasManager.screenWidth - 10;
            int qsize = canvasManager.screenHeight - 10;
            int width = psize > 230 ? 230 : psize;
            int height = qsize > 310 ? 310 : qsize;
            int screenWidth = canvasManager.screenWidth;
            int screenHeight = canvasManager.screenHeight;
            int x = (screenWidth - width)/2;
            int y = (screenHeight - height)/2;
        
            VerificationScreen ver = new VerificationScreen(x, y, width, height);
            ver.title3 = "Enrollment Wizard";
        
            ver.title = "Enrollment Wizard";
        
            // Each WizardStep is sized to the wizard's width. The step order added here is the
            // order the wizard shows them.
            WizardStep step = new WizardStep(ver.width);
            step.addLine("Step 1: Enter your phone number: \n<country code><cell number>", true);
            step.addTextField("Phone Number", "", 3, "Enter your phone number here", true, false);
            step.addItem(new ActionItem("next", "Next >>"));
        
            ver.addScreen(step, "Step1");
        
            step = new WizardStep(ver.width);
            step.addLine("Step 2: Mobile Verification", true);
        
            //add the combo and the list screen 
            String text = "PIN Based (Not all Countries Supported)";
            // The initial display text equals the first option's text, so the box starts out
            // showing the first method.
            ComboBox ver1 = new ComboBox("verMethod", "Method:", text);
            ver1.addItem("pin", text);
            ver1.addItem("sms", "Self Verification (Not All Phone Models Supported)");
            step.addItem(ver1);
            
            //add the action item
            step.addItem(new ActionItem("next", "Next >>"));
            ver.addScreen(step, "Step2");
            
            //step3: PIN MOBILE verification
            step = new WizardStep(ver.width);
        
            //add the label
            step.addLine("Step 3: Enter PIN", true);

            //add the form items
            step.addTextField("PIN Number", "", 3, "PIN Number", true, false);            

            //add the action button
            step.addItem(new ActionItem("next", "Next >>"));
            ver.addScreen(step, "Step3");
            
            //step4: enter password
            step = new WizardStep(ver.width);
            
            //add the label
            step.addLine("Step 4: Enrollment", true);
            
            //add the form items
            step.addTextField("Choose Password", "", 0, "Alpha numerics", true, false);
            step.addTextField("Confirm Password", "", 0, "Repeat Password", true, false);
            step.addTextField("Email (Optional)", "", 0, "For Password Retrieval Purposes", true, false);
            
            //add the action buttons
            step.addItem(new ActionItem("finish", "Finish"));
            ver.addScreen(step, "Step4");
            
            canvasManager.show("EnrollmentCanvas", ver, true, true);
        } else
            canvasManager.bringToFront("EnrollmentCanvas");
    }
    
    /**
     * Builds the account registration form. handleDialogResult reads its items by position: 0 is
     * the user name, 1 is the password and 2 is the type combo. The width is the screen minus 20
     * with no upper clamp, and the height is 80% of the screen.
     */
    public final void showAddOtherIMCanvas() {
        if (!canvasManager.isShowing("AddOtherIMCanvas")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas addIMForm = new FormCanvas(x, y, psize, height);
        
            addIMForm.title = "Add Other IM";
            addIMForm.title3 = "Add Other IM";
        
            addIMForm.icon = ImageCache.getInstance().getImage("imgateway");
        
            addIMForm.addTextField("User name", "", 0, "Your userName for this account", true);
            addIMForm.addTextField("Password", "", 65536, "Fill in the passoword for this account", true);
            ComboBox imType = new ComboBox("IMType", "IM Type", "Yahoo!");
            // The first argument of addItem is what getSelectedLabel returns (the custom status
            // handler parses it as a number). handleDialogResult stores it as Account.type, and
            // showOtherIMList compares the type against these same keys to choose an icon.
            imType.addItem("yahoo", "Yahoo!");
            imType.addItem("google", "Google");
            imType.addItem("msn", "MSN");
            imType.addItem("ICQ", "ICQ"); 
            imType.addItem("AIM", "AIM");
            addIMForm.addItem(imType);
        
            addIMForm.addItem(new ActionItem("Register", "Register"));
        
            canvasManager.show("AddOtherIMCanvas", addIMForm, true, true);
        } else
            canvasManager.bringToFront("AddOtherIMCanvas");
    }
    
    /**
     * Creates the option list on first use, with one text row per ParamMap "label". If the list
     * already exists it is only brought forward, and its rows are not rebuilt from the new values.
     */
    public final void showComboList(String title, Vector values, ParamMap item, String selected) {
        VariableForm combolist;
        if (!canvasManager.isShowing("ComboList")) {
            int psize = canvasManager.screenWidth - 10;
            int qsize = canvasManager.screenHeight - 10;
            int width = psize > 230 ? 230 : psize;
            int height = qsize > 310 ? 310 : qsize;
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;
            combolist = new VariableForm(x, y, width, height);
            combolist.title = title;
        
            // Takes the icon from the menu item that opened the list, so a current menu item must
            // exist.
            combolist.icon = canvasManager.getCurrentItem().icon;
            combolist.setMode(0);
        
            for (int i=0, size = values.size(); i < size; i++) {
                ParamMap p = (ParamMap) values.elementAt(i);
                combolist.addTextEntry(p.getParam("label"));
            }
            canvasManager.show("ComboList", combolist, true, true);
        
        } else {
            canvasManager.bringToFront("ComboList");
        }
                
        comboItems = values;
        comboCallback = item;
        comboSelection = selected;
    }
    
    /**
     * Shows the given entries as checkboxes. handleListResult casts each entry to RoomInvitee and
     * reads its flagged and label fields, so the vector must hold objects of that type.
     */
    public final void showIgnoreList(Vector ignoredList) {
        ListScreen list = null;
        if (!canvasManager.isShowing("IgnoreList")) {
            int psize = canvasManager.screenWidth - 10;
            int qsize = canvasManager.screenHeight - 10;
            int width = psize > 230 ? 230 : psize;
            int height = qsize > 310 ? 310 : qsize;
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;

            list = new ListScreen(x, y, width, height);
            list.title = "Ignore List";
            list.icon = canvasManager.getCurrentItem().icon;
            list.setMode(ListScreen.MODE_CHECKBOX);
            list.singleLine = false;
            
            list.setEntries(ignoredList);
            
            list.leftSoftKey = "Options";
            list.rightSoftKey = "Back";
            
            list.addMenuItem(new MenuItem("remove", "Remove to Ignore"));
            list.addMenuItem(new MenuItem("close", "Close"));   
            
            canvasManager.show("IgnoreList", list, true, true);
        } else {
            canvasManager.getCanvas("IgnoreList");
            canvasManager.bringToFront("IgnoreList");
        }
    }
    
    /**
     * Lists stored themes. The height is 70% of the screen, clamped to 250, and a 320-pixel screen
     * gives 224. Entries are rebuilt on both paths, so deleteTheme can call this to refresh a list
     * that is already open.
     */
    public final void showThemeList() {
        ListScreen listScreen = null;
        String[] theme = null;
        if (!canvasManager.isShowing("ThemeList")) {
            int width = canvasManager.screenWidth;
            int height = canvasManager.screenHeight;

            width = (width - 10 > 230) ? 230 : width - 10;
            height = (height * 70/100 > 250) ? 250 : height * 70/100;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            listScreen = new ListScreen(x, y, width, height);
        
            listScreen.title = "Theme List";
            listScreen.icon = canvasManager.getCurrentItem().icon;
            listScreen.setMode(ListScreen.MODE_TWO_LINE);
            listScreen.singleLine = false;
	
            ObjectEntry item;
            for (int i = 0, n = themeList.size(); i < n; i++) {
                theme = (String[]) themeList.elementAt(i);
                item = new ObjectEntry(theme[1], null, 0);
                item.setDescription(theme[2]);
                // The label carries the theme's element 0 so the "set" and "delete" handlers can
                // tell which theme was chosen.
                item.label = theme[0];
                listScreen.addEntry(item);
            }
        
            listScreen.leftSoftKey = "Options";
            listScreen.rightSoftKey = "Back";
        
            listScreen.addMenuItem(new MenuItem("set", "Set"));
            listScreen.addMenuItem(new MenuItem("delete", "Delete"));
            listScreen.addMenuItem(new MenuItem("close", "Close"));
        
            canvasManager.show("ThemeList", listScreen, true, true);
        } else {
            listScreen = (ListScreen) canvasManager.getCanvas("ThemeList");
            listScreen.clearEntries();
            
            ObjectEntry item;
            for (int i = 0, n = themeList.size(); i < n; i++) {
                theme = (String[]) themeList.elementAt(i);
                item = new ObjectEntry(theme[1], null, 0);
                item.setDescription(theme[2]);
                item.label = theme[0];
                listScreen.addEntry(item);
            }            
            canvasManager.bringToFront("ThemeList");
        }
    }
    
    /**
     * Lists shared photos. An entry whose sender equals the local alias was sent by this user and
     * shows its target; any other entry shows its sender. The re-show path rebuilds the entries
     * with the same rule.
     */
    public final void showPhotoHistoryList() {
        ListScreen listScreen = null;
        if (!canvasManager.isShowing("PhotoHisList")) {
            int width = canvasManager.screenWidth;
            int height = canvasManager.screenHeight;

            width = (width - 10 > 230) ? 230 : width - 10;
            height = (height * 70/100 > 250) ? 250 : height * 70/100;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            listScreen = new ListScreen(x, y, width, height);
        
            listScreen.title = "Photo History List";
            listScreen.icon = canvasManager.getCurrentItem().icon;
            listScreen.setMode(ListScreen.MODE_TWO_LINE);
            listScreen.singleLine = false;
	
            ObjectEntry item;
            String sendTo;
            for (int i = 0, n = photoHistory.size(); i < n; i++) {
                String[] hist = (String[]) photoHistory.elementAt(i);
                sendTo = "Sender: " + hist[0];
                if (hist[0].equals(connection.alias)) {
                    sendTo = "Send to: " + hist[3];
                }
                
                item = new ObjectEntry(sendTo, null, 0);
                item.setDescription("Date: " + hist[1]);
                // The label holds the stored path so the "view" action can find the photo.
                item.label = hist[2];
                listScreen.addEntry(item);
            }
        
            listScreen.leftSoftKey = "Options";
            listScreen.rightSoftKey = "Back";
        
            listScreen.addMenuItem(new MenuItem("view", "View"));
            listScreen.addMenuItem(new MenuItem("clear", "Clear All"));
            listScreen.addMenuItem(new MenuItem("close", "Close"));
        
            canvasManager.show("PhotoHisList", listScreen, true, true);
        } else {
            listScreen = (ListScreen) canvasManager.getCanvas("PhotoHisList");
            listScreen.clearEntries();
            
            ObjectEntry item;
            for (int i = 0, n = photoHistory.size(); i < n; i++) {
                String[] hist = (String[]) photoHistory.elementAt(i);
                item = new ObjectEntry(hist[0].equals(connection.alias) ? "Send to: " + hist[3] : "Sender: " + hist[0], null, 0);
                item.setDescription("Date: " + hist[1]);
                item.label = hist[2];
                listScreen.addEntry(item);
            }            
            canvasManager.bringToFront("PhotoHisList");
        }
    }
    
    /**
     * Lists one row per buddy that has stored chat history. Rows are rebuilt when the screen is
     * already open, so clearing one buddy's history and calling this again refreshes the list.
     */
    public final void showChatHistoryList() {
        ListScreen listScreen = null;
        Image avatarImage = ImageCache.getInstance().getImage("avatar");
        String buddyId, nick;
        BuddyEntry buddy;
        Image buddyAvatar;
        if (!canvasManager.isShowing("ChatHisList")) {
            int width = canvasManager.screenWidth;
            int height = canvasManager.screenHeight;

            width = (width - 10 > 230) ? 230 : width - 10;
            height = (height * 70/100 > 250) ? 250 : height * 70/100;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            listScreen = new ListScreen(x, y, width, height);
        
            listScreen.title = "Chat History List";
            listScreen.icon = canvasManager.getCurrentItem().icon;
            listScreen.setMode(ListScreen.MODE_IMAGE);
            listScreen.singleLine = false;
	
            ObjectEntry item;
            // Each key in chatHistory is a buddy id. One the registry no longer holds (an unknown
            // sender after a restart) is listed by its id.
            for (Enumeration e = chatHistory.keys(); e.hasMoreElements(); ) {
                buddyId = (String) e.nextElement();
                buddy = BuddyRegistry.getInstance().findBuddy(buddyId);
                nick = buddy != null ? buddy.name : buddyId;
                // The buddy's scaled avatar is used only when the buddy is known, has a scaled
                // image and avatars are enabled. Otherwise the generic "avatar" icon is used.
                buddyAvatar = buddy != null && buddy.scaled != null && showAvatar ? buddy.scaled : avatarImage;
                item = new ObjectEntry(nick, buddyAvatar, 0);
                // The label keeps the raw buddy id even when the row shows a nick, so "view" and
                // "clear" act on the right history key.
                item.label = buddyId;
                listScreen.addEntry(item);
            }
        
            listScreen.leftSoftKey = "Options";
            listScreen.rightSoftKey = "Back";
        
            listScreen.addMenuItem(new MenuItem("view", "View"));
            listScreen.addMenuItem(new MenuItem("clear", "Clear"));
            listScreen.addMenuItem(new MenuItem("clearAll", "Clear All"));
            listScreen.addMenuItem(new MenuItem("close", "Close"));
        
            canvasManager.show("ChatHisList", listScreen, true, true);
        } else {
            listScreen = (ListScreen) canvasManager.getCanvas("ChatHisList");
            listScreen.clearEntries();
            
            ObjectEntry item;
            for (Enumeration e = chatHistory.keys(); e.hasMoreElements(); ) {
                buddyId = (String) e.nextElement();
                buddy = BuddyRegistry.getInstance().findBuddy(buddyId);
                nick = buddy != null ? buddy.name : buddyId;
                buddyAvatar = buddy != null && buddy.scaled != null && showAvatar ? buddy.scaled : avatarImage;
                item = new ObjectEntry(nick, buddyAvatar, 0);
                item.label = buddyId;
                listScreen.addEntry(item);
            }            
            canvasManager.bringToFront("ChatHisList");
        }
    }
    
    /**
     * Builds a checkbox list whose menu depends on the title. handleListResult dispatches on the
     * same exact titles, so any rename must change both methods. title2 carries the group name or,
     * for invitations, the room id.
     */
    public final void showCheckList(String title, Vector items, String groupName) {
        ListScreen checklist = null;
        if (!canvasManager.isShowing("CheckList")) {
            int psize = canvasManager.screenWidth - 10;
            int qsize = canvasManager.screenHeight - 10;
            int width = psize > 230 ? 230 : psize;
            int height = qsize > 310 ? 310 : qsize;
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;

            checklist = new ListScreen(x, y, width, height);
            checklist.title = title;
            checklist.title2 = groupName;
            checklist.icon = canvasManager.getCurrentItem().icon;
            checklist.setMode(ListScreen.MODE_CHECKBOX);
            checklist.singleLine = false;
            
            if (title.equals("Group Management")) {
                checklist.addMenuItem(new MenuItem("set", "Set"));
                checklist.addMenuItem(new MenuItem("addGroup", "Add Group"));
            } else if (title.equals("Contact List") || title.equals("Group List")) {
                checklist.addMenuItem(new MenuItem("createmsg", "Create Message"));
            } else if (title.equals("Invite to Room")) {
                checklist.addMenuItem(new MenuItem("invite", "Invite"));
            }
            checklist.addMenuItem(new MenuItem("close", "Close"));
            
            for (int i = 0, size = items.size(); i < size; i++) {
                checklist.setEntries(items);
            }
            checklist.leftSoftKey = "Options";
            checklist.rightSoftKey = "Back";
            canvasManager.show("CheckList", checklist, true, true);
        } else {
            // When the list is already open, only the group management list reloads its entries.
            // The other titles keep the rows they were created with.
            checklist = (ListScreen) canvasManager.getCanvas("CheckList");
            if (title.equals("Group Management")) {
                checklist.clearEntries();
                for (int i = 0, size = items.size(); i < size; i++) {
                    checklist.setEntries(items);
                }                
            }
            canvasManager.bringToFront("CheckList");
        }
        
        checklist.activate();
    }
    
    /**
     * Member list at 70% of the screen height, the screen width minus 10, placed at x = 2 and
     * centred vertically.
     */
    public final void showMemberList() {
        if (!canvasManager.isShowing("MemberList")) {
            int x;
            int y;
            int width;
            int height;
            height = canvasManager.screenHeight * 70/100;
            width = canvasManager.screenWidth - 10;
        
            x = 2;
            y = (canvasManager.screenHeight - height)/2;
            MemberList memberList = new MemberList("MemberList", x, y, width, height);
            canvasManager.show("MemberList", memberList, true, true);
        } else {
            canvasManager.bringToFront("MemberList");
        }
    }
    
    /**
     * Lists the networks that are online, plus a final entry for the app's own service.
     * handleCommand case 7 checks the chosen name for that service to decide between a plain
     * "LOGOUT|" and a per-network logout. The height is fixed at 130 pixels and the list sits 10
     * pixels below centre.
     */
    public final void showLogOffList() {    
        ListScreen list;
        if (!canvasManager.isShowing("LogOffList")) {
            int height;
            int width;
            int x;
            int y;
            height = 130;
            width = canvasManager.screenWidth - 10;
        
            x = 2;
            y = (canvasManager.screenHeight - height)/2 + 10;
            list = new ListScreen(x, y, width, height);
            list.title = "Logout IMs";
            list.icon = ImageCache.getInstance().getImage("imgateway");
            list.setMode(ListScreen.MODE_IMAGE);
            list.singleLine = false;
            
            for (int i =0, size = connection.onlineNetworks.size(); i < size; i++) {
                String net = (String) connection.onlineNetworks.elementAt(i);
                int icon_index = 0;
                // Any network name that is not matched keeps tile 0, the same tile as the first
                // network.
                if (net.equals("YAHOO"))
                    icon_index = 0;
                else if (net.equals("MSN"))
                    icon_index = 2;
                else if (net.equals("GTALK"))
                    icon_index = 1;
                else if (net.equals("ICQ"))
                    icon_index = 3;
                else if (net.equals("AIM"))
                    icon_index = 4;
                // Crops one 16x16 tile from the sheet. Tile 2, for example, is read from y = 32.
                list.addImageEntry(net, Image.createImage(iconSheet, 0, icon_index*16, 16, 16, 0));
            }
            //add the YB entry
            
            try {
                list.addImageEntry("YehBA*", Image.createImage("/image/icon.png"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            list.addMenuItem(new MenuItem("LogoutIM", "Logout"));
            list.addMenuItem(new MenuItem("close", "Close"));   
            canvasManager.show("LogOffList", list, true, true);
        } else {
            canvasManager.bringToFront("LogOffList");
        }
    }
    
    /**
     * Same tile mapping as the logoff list, but keyed on the lowercase type strings that the
     * registration form stores in Account.type. The title comes from the menu item that opened the
     * list.
     */
    public final void showOtherIMList() {    
        ListScreen list;
        if (!canvasManager.isShowing("OtherIMList")) {
            int height;
            int width;
            int x;
            int y;
            height = 130;
            width = canvasManager.screenWidth - 10;
        
            x = 2;
            y = (canvasManager.screenHeight - height)/2 + 10;
            list = new ListScreen(x, y, width, height);
            list.title = canvasManager.getCurrentItem().text;
            list.icon = ImageCache.getInstance().getImage("imgateway");
            list.setMode(ListScreen.MODE_IMAGE);
            list.singleLine = false;
            
            for (int i =0, size = imAccounts.size(); i < size; i++) {
                Account acct = getImAccount(i);
                String net = acct.type;
                int icon_index = 0;
                if (net.equals("yahoo"))
                    icon_index = 0;
                else if (net.equals("msn"))
                    icon_index = 2;
                else if (net.equals("google"))
                    icon_index = 1;
                else if (net.equals("ICQ"))
                    icon_index = 3;
                else if (net.equals("AIM"))
                    icon_index = 4;
                Image img = Image.createImage(iconSheet, 0, icon_index*16, 16, 16, 0);
                list.addImageEntry(acct.name, img);
            }
            
            list.addMenuItem(new MenuItem("LoginOIM", "Login"));
            list.addMenuItem(new MenuItem("AddOIM", "Add New Registration"));
            list.addMenuItem(new MenuItem("EditOIM", "Edit IM"));
            list.addMenuItem(new MenuItem("DelOIM", "Delete IM"));
            list.addMenuItem(new MenuItem("close", "Close"));   
            canvasManager.show("OtherIMList", list, true, true);
        } else {
            canvasManager.bringToFront("OtherIMList");
        }
    }
    
    /**
     * Single-field search form. Its handler reads item 0 and sends a CHAT|SEARCH request.
     */
    public final void showSearchChatRoom() {
        if (!canvasManager.isShowing("SearchChatRoom")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas addIMForm = new FormCanvas(x, y, psize, height);
        
            addIMForm.title = "Search Room";
            MenuItem menuItem = canvasManager.getCurrentItem();
            addIMForm.title3 = menuItem.text;
        
            addIMForm.icon = ImageCache.getInstance().getImage("roomlist");
            
            addIMForm.addTextField("search for chat room", "", 0, "Search for chat rooms", true);
            
            addIMForm.addItem(new ActionItem("search", "Search"));
        
            canvasManager.show("SearchChatRoom", addIMForm, true, true);
        } else
            canvasManager.bringToFront("SearchChatRoom");
    }
    
    /**
     * Room creation form. The handler reads by position: 0 is the room name, 1 is the password
     * toggle and 2 is the password, so the order of the additions here matters.
     */
    public final void showCreateRoom() {
        if (!canvasManager.isShowing("CreateRoom")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas form = new FormCanvas(x, y, psize, height);
        
            form.title = "Create Chat Room";
        
            form.title3 = "Create Chat Room";
            form.icon = ImageCache.getInstance().getImage("roomlist");
            
            form.addTextField("Room Name", "", 0, "Desire chat room name", true);

            form.addToggle("pass", "", "Password Protected", false);
            form.addTextField("Password", "", 65536, "Password for the room", true);
        
            form.addItem(new ActionItem("create", "Create"));
        
            canvasManager.show("CreateRoom", form, true, true);
        } else
            canvasManager.bringToFront("CreateRoom");
    }
    
    /**
     * Prefills the current alias. closeOnBack is set so that the back key dismisses the form.
     */
    public final void showChangeAlias(String alias) {
        if (!canvasManager.isShowing("ChgAliasCanvas")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas form = new FormCanvas(x, y, psize, height);
            form.closeOnBack = true;
        
            form.title = "Change Alias";
        
            form.title3 = canvasManager.getCurrentItem().text;
            form.icon = ImageCache.getInstance().getImage("roomlist");
            
            form.addTextField("Change Alias", alias, 0, "new chat room alias", true);
        
            form.addItem(new ActionItem("change", "Change"));
        
            canvasManager.show("ChgAliasCanvas", form, true, true);
        } else
            canvasManager.bringToFront("ChgAliasCanvas");
    }

    /**
     * Shows a photo with its path as the block caption. The block's x puts the image 2 pixels from
     * the form's right edge. The handler reads item 0's value as the path to open, so the block
     * must stay the first item.
     */
    public final void showPhotoViewer(Image photo, String imagePath) {
        if (!canvasManager.isShowing("PhotoViewer")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas form = new FormCanvas(x, y, psize, height);
            form.closeOnBack = true;
        
            form.title = "Photo Viewer";
        
            form.title3 = "Photo Viewer";
            form.icon = canvasManager.getCurrentItem().icon;
        
            ImageBlock block = new ImageBlock(form.x + form.width - photo.getWidth() - 2, form.y + 2, photo);
            block.setCaption(imagePath);
            form.addItem(block);
            form.addItem(new ActionItem("open", "Open"));
            form.addItem(new ActionItem("close", "Close"));
            canvasManager.show("PhotoViewer", form, true, true);
        } else {
            FormCanvas form = (FormCanvas) canvasManager.getCanvas("PhotoViewer");
            form.addImageItem(0, photo);
            // The new block carries the new path, which "Open" hands on.
            form.getItem(0).setCaption(imagePath);
            
            canvasManager.bringToFront("PhotoViewer");
        }
    }
    
    /**
     * title3 holds the room name, and the handler reuses it as the room id in CHAT|JOIN, so it
     * must not be changed to display text.
     */
    public final void showChatRoomPassword(String room) {
        if (!canvasManager.isShowing("chgRoomPass")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
        
            form.title = "Chat Room Password";
        
            form.title3 = room;
            form.icon = ImageCache.getInstance().getImage("roomlist");
            
            form.addTextField("Chat Room's Password", "", 0, "enter here the password for this chat room", true);
            
            form.addItem(new ActionItem("change", "Change"));
            
            canvasManager.show("chgRoomPass", form, true, true);
        } else {
            canvasManager.bringToFront("chgRoomPass");
        }
    }
    
    
    /**
     * Broadcast form. The "To" field only shows the semicolon-joined names. The handler sends to
     * broadcastIds and reads just the message at item 1.
     */
    private void showBroadcastMessage(String subject) {
        if (!canvasManager.isShowing("broadCastMsg")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
        
            form.title = "Broadcast message";
        
            form.title3 = "Broadcast message";
            form.icon = canvasManager.getCurrentItem().icon;
            
            form.addTextField("To", subject, 0, "the receipients of broadcast msg separated by semicolon", false);
            
            form.addTextField("Message", "", 0, "Your message", true);
            
            form.addItem(new ActionItem("send", "Send"));
            canvasManager.show("broadCastMsg", form, true, true);
        } else
            canvasManager.bringToFront("broadCastMsg");
    }
    
    public final void showChangeSubRoom(String room) {
        if (!canvasManager.isShowing("ChangeSubRoom")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
        
            form.title = "Chat Room";
        
            form.title3 = canvasManager.getCurrentItem().text;
            form.icon = ImageCache.getInstance().getImage("roomlist");
            
            form.addTextField("Room Subject", "", 0, "Change Chat Room Subject", true);
            
            form.addItem(new ActionItem("change", "Change"));
            
            // iconName carries the room id, which the handler places in CHAT|SUBJ.
            form.iconName = room;
            canvasManager.show("ChangeSubRoom", form, true, true);
        } else
            canvasManager.bringToFront("ChangeSubRoom");
    }
    
    /**
     * Room list bounds are the width minus 5 and 95% of the height, clamped to 235x310. loadRooms
     * runs only when the list is first created.
     */
    public final void showRoomList() {
        RoomListForm list = null;
        if (!canvasManager.isShowing("RoomListCanvas")) {
            int width = canvasManager.screenWidth - 5;
            int height = canvasManager.screenHeight * 95 / 100;
            width = (width) > 235 ? 235: width;
            height = height > 310 ? 310 : height;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            list = new RoomListForm(x, y, width, height);
        
            list.title = "Room List";
            list.icon = ImageCache.getInstance().getImage("roomlist");
            
            list.addMenuItem(new MenuItem("join", "Join Room"));
            list.addMenuItem(new MenuItem("create", "Create Room"));
            list.addMenuItem(new MenuItem("search", "Search"));
            list.addMenuItem(new MenuItem("refresh", "Refresh List"));
            list.addMenuItem(new MenuItem("list", "List Rooms"));
            list.addMenuItem(new MenuItem("bookmark", "Bookmark Room"));
            list.addMenuItem(new MenuItem("change", "Change alias"));
            list.addMenuItem(new MenuItem("entranceMsg", "Entrance Msg"));
            list.addMenuItem(new MenuItem("togglefast", "Toggle Fast Chat"));
            list.addMenuItem(new MenuItem("close", "Close"));
            list.loadRooms();

            list.leftSoftKey = "Options";
            list.rightSoftKey = "Close";
            canvasManager.show("RoomListCanvas", list, true, true);
        } else {
            list = (RoomListForm) canvasManager.getCanvas("RoomListCanvas");
            canvasManager.bringToFront("RoomListCanvas");
        }
        
        list.activate();
    }
    
    /**
     * Full-screen widget host. The icon falls back in this order: the widget's own icon, then
     * "widget", then "toggleMenu" if that is missing. Any icon taller than 35 pixels is replaced
     * by "widget".
     */
    public final void showWidgetCanvas(String widget) {
        WidgetCanvas canvas = null;
        if (!canvasManager.isShowing("WidgetCanvas")) {
            int width = canvasManager.screenWidth;
            int height = canvasManager.screenHeight;
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            canvas = new WidgetCanvas(x, y, width, height);
        
            canvas.title = widget;
            WidgetInfo info = null;
            // Linear search for the WidgetInfo whose id matches. No match leaves info null and
            // uses the generic icon.
            for (int i=0, size = widgetProps.size(); i < size; i++) {            
                WidgetInfo inf = (WidgetInfo) widgetProps.elementAt(i);
                if (inf.id.equals(widget)) {
                    info = inf;
                    break;
                }
            }
            if (info != null && info.iconName != null)
                canvas.icon = ImageCache.getInstance().getImage(info.iconName);
            else
                canvas.icon = ImageCache.getInstance().getImage("widget");
            
            if (canvas.icon == null)
                canvas.icon = ImageCache.getInstance().getImage("toggleMenu");
            
            if (canvas.icon.getHeight() > 35)
                canvas.icon = ImageCache.getInstance().getImage("widget");
            
            canvas.leftSoftKey = "";
            canvas.rightSoftKey = "Close";
            canvasManager.show("WidgetCanvas", canvas, true, true);
        } else {
            canvas = (WidgetCanvas) canvasManager.getCanvas("WidgetCanvas");
            canvasManager.bringToFront("WidgetCanvas");
        }
        
        canvas.activate();
    }
    
    /**
     * Widget list clamped to 175x186. Only on first creation, with no widget requests queued and
     * no default request sent before, does it ask the server for the default widgets.
     */
    public final void showWidgetList() {
        WidgetList list = null;
        if (!canvasManager.isShowing("WidgetListCanvas")) {
            int width = canvasManager.screenWidth - 5;
            int height = canvasManager.screenHeight * 95 / 100;
            width = (width) > 175 ? 175 : width;
            height = (height) > 186 ? 186 : height;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            list = new WidgetList(x, y, width, height);
            list.icon = ImageCache.getInstance().getImage("widget");
            list.reloadServices();
            list.title = "Widget List";
            list.addMenuItem(new MenuItem("launch", "Launch"));
            list.addMenuItem(new MenuItem("list", "List Widgets"));
            list.addMenuItem(new MenuItem("add", "Add Widget"));
            list.addMenuItem(new MenuItem("service", "Set as Service"));
            list.addMenuItem(new MenuItem("delete", "Delete "));
            list.addMenuItem(new MenuItem("close", "Close"));
            list.leftSoftKey = "Options";
            list.rightSoftKey = "Close";
        
            canvasManager.show("WidgetListCanvas", list, true, true);
            if (pendingRequests.size() == 0 && !widgetDefaultsSent) {
                widgetDefaultsSent = true;
                connection.send("WIDGET|LISTDEFAULT|");
            }
        } else {
            list = (WidgetList) canvasManager.getCanvas("WidgetListCanvas");
            canvasManager.bringToFront("WidgetListCanvas");
        }
       
        list.activate();
    }
    
    /**
     * Settings screen with six pages, added in the order the pages appear. The history page is
     * added without a heading line.
     */
    public final void showSettings() {
        SettingsScreen settings = null;
        if (!canvasManager.isShowing("SettingCanvas")) {
            int psize = canvasManager.screenWidth - 10;
            int qsize = canvasManager.screenHeight - 10;
            int width = psize > 230 ? 230 : psize;
            int height = qsize > 310 ? 310 : qsize;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            settings = new SettingsScreen(x, y, width, height);
        
            settings.icon = ImageCache.getInstance().getImage("settings");
        
            settings.title = "Settings";
            settings.addMenuItem(new MenuItem("close", "Close"));
        
            WizardStep step;
        
            step = new WizardStep(settings.width);
            step.addLine("Account Settings", false);
        
            settings.addScreen(step, "Account Settings");
        
            step = new WizardStep(settings.width);
            step.addLine("Alert & Sound Settings", false);
        
            settings.addScreen(step, "Alerts & Sounds");
        
            step = new WizardStep(settings.width);
            step.addLine("Misc. Settings", false);
            settings.addScreen(step, "Misc. Settings");
        
            step = new WizardStep(settings.width);
            settings.addScreen(step, "History Manager");
        
            step = new WizardStep(settings.width);
            step.addLine("Smiley Manager", false);
            settings.addScreen(step, "Smiley Manager");

            step = new WizardStep(settings.width);
            step.addLine("Status Manager", false);
            settings.addScreen(step, "Status Manager");
        
            settings.leftSoftKey = "Options";
            settings.rightSoftKey = "Close";
            
            canvasManager.show("SettingCanvas", settings, true, true);
        } else {
            settings = (SettingsScreen) canvasManager.getCanvas("SettingCanvas");
            canvasManager.bringToFront("SettingCanvas");
        }
        
        settings.activate();
    }
    
    /**
     * History viewer with two pages, each holding a "save" action. It uses the same clamped bounds
     * as the settings screen.
     */
    public final void showHistory() {
        SettingsScreen history = null;
        if (!canvasManager.isShowing("HistoryCanvas")) {
            int psize = canvasManager.screenWidth - 10;
            int qsize = canvasManager.screenHeight - 10;
            int width = psize > 230 ? 230 : psize;
            int height = qsize > 310 ? 310 : qsize;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            history = new SettingsScreen(x, y, width, height);
        
            history.title = "History Viewer";
            history.icon = ImageCache.getInstance().getImage("theme");
            
            history.addMenuItem(new MenuItem("photoList", "Photo History"));
            history.addMenuItem(new MenuItem("close", "Close"));
        
            WizardStep step;
        
            step = new WizardStep(history.width);
            step.addLine("Photo Shared History", false);
            step.addItem(new ActionItem("save", "Save"));
        
            history.addScreen(step, "Photo Shared History");
        
            step = new WizardStep(history.width);
            step.addLine("Chat History", false);
            step.addItem(new ActionItem("save", "Save"));
            history.addScreen(step, "Chat History");
        
            history.leftSoftKey = "Options";
            history.rightSoftKey = "Close";
            
            canvasManager.show("HistoryCanvas", history, true, true);
        } else {
            history = (SettingsScreen) canvasManager.getCanvas("HistoryCanvas");
            canvasManager.bringToFront("HistoryCanvas");
        }
        
        history.activate();
    }
    
    /**
     * Presence screen with six fixed rows (five codes plus a "Custom Status" row using code 1)
     * followed by the stored custom statuses. showCustomStatus subtracts 6 from a row index to
     * reach customStatusList.
     */
    public final void showStatusCanvas() {
        PresenceScreen presence = null;
        if (!canvasManager.isShowing("StatusCanvas")) {
            int width = canvasManager.screenWidth - 10;
            int height = canvasManager.screenHeight - 10;
            width = width > 230 ? 230 : width;
            height = height > 310 ? 310 : height;
        
            int x = (canvasManager.screenWidth - width)/2;
            int y = (canvasManager.screenHeight - height)/2;
            presence = new PresenceScreen(x, y, width, height);
            presence.icon = ImageCache.getInstance().getImage("presence");
            presence.addStatus(1, "Available", TopLogoCanvas.getStatusImage(1), 0);
            presence.addStatus(2, "Chat", TopLogoCanvas.getStatusImage(2), 0);
            presence.addStatus(3, "Away", TopLogoCanvas.getStatusImage(3), 0);
            presence.addStatus(4, "Do not Disturb", TopLogoCanvas.getStatusImage(4), 0);
            presence.addStatus(5, "Invisible", TopLogoCanvas.getStatusImage(5), 0);
            presence.addStatus(1, "Custom Status", TopLogoCanvas.getStatusImage(0), 0);
            presence.title = "Presence";
            
            String item;
            int code;
            String status;
            Sprite spriteIcon;
            for (int i = 0, size = customStatusList.size(); i < size; i++) {
                item = (String) customStatusList.elementAt(i);
                // Splits a stored "code|text" entry at the first '|'. "3|Busy" gives code 3 and
                // the text "Busy".
                code = Integer.parseInt(item.substring(0, item.indexOf("|")));
                status = item.substring(item.indexOf("|") + 1);
                
                PresenceIcons icons = PresenceIcons.getInstance();
                spriteIcon = AvatarSet.getInstance().getSprite(status);
                // With no named sprite, the shared default sprite is used with its frame set to
                // the code. The frame is passed explicitly because the same sprite object is
                // reused for every row.
                if (spriteIcon == null) {
                    spriteIcon = icons.defaultSprite;
                    icons.defaultSprite.setFrame(code);
                }
                presence.addStatus(code, status, spriteIcon, spriteIcon.getFrame());
            }
        
            presence.addMenuItem(new MenuItem("CustomStatus", "Custom Status"));
            presence.addMenuItem(new MenuItem("EditStatus", "Edit Status"));
            presence.addMenuItem(new MenuItem("DelStatus", "Delete Status"));
            presence.addMenuItem(new MenuItem("Close", "Close"));
            presence.leftSoftKey = "Options";
            presence.rightSoftKey = "Close";
        
            canvasManager.show("StatusCanvas", presence, true, true);
        } else {
            presence = (PresenceScreen) canvasManager.getCanvas("StatusCanvas");
            canvasManager.bringToFront("StatusCanvas");
        }
        
        presence.activate();
    }
      
    /**
     * Full-size chat room screen placed at x = 2. y comes out as 0 because the height equals the
     * screen height.
     */
    public final void showChatRoomCanvas() {
        ChatRoomScreen chatRoom = null;
        if (!canvasManager.isShowing("ChatRoomCanvas")) {
            int width = canvasManager.screenWidth;
            int height = canvasManager.screenHeight;
                 
            int y = (canvasManager.screenHeight - height)/2;
            chatRoom = new ChatRoomScreen(2, y, width, height);
        
            chatRoom.title = "Chat Room";
            chatRoom.icon = ImageCache.getInstance().getImage("roomlist");
        
            chatRoom.addMenuItem(new MenuItem("chat", "Chat"));
            chatRoom.addMenuItem(new MenuItem("invite", "Invite"));
            chatRoom.addMenuItem(new MenuItem("viewMem", "View Chat Members"));
            chatRoom.addMenuItem(new MenuItem("subject", "Change Subject"));
            chatRoom.addMenuItem(new MenuItem("conv", "Conversation"));
            chatRoom.addMenuItem(new MenuItem("close", "Leave Room"));
                
            chatRoom.leftSoftKey = "Options";
            chatRoom.rightSoftKey = "Back";
            canvasManager.show("ChatRoomCanvas", chatRoom, true, true);
        } else {
            chatRoom = (ChatRoomScreen) canvasManager.getCanvas("ChatRoomCanvas");
            canvasManager.bringToFront("ChatRoomCanvas");        
        }
        
        chatRoom.activate();
        
    }
    
    /**
     * Single-field form. The handler passes the entered id to requestWidget and shows a download
     * progress dialog.
     */
    public final void showAddWidget() {
        if (!canvasManager.isShowing("AddWidget")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas addIMForm = new FormCanvas(x, y, psize, height);
        
            addIMForm.title = "Add Widget";
            addIMForm.title3 = "Add Widget";
        
            addIMForm.icon = ImageCache.getInstance().getImage("widget");
            addIMForm.addTextField("Enter widget ID", "", 0, "Widget ID", true);
                        
            addIMForm.addItem(new ActionItem("Add", "Add"));
            
            canvasManager.show("AddWidget", addIMForm, true, true);
        } else
            canvasManager.bringToFront("AddWidget");
    }
    
    /**
     * Closes the enrollment wizard before building the login form. The handler reads the items by
     * position: 0 is the user, 1 is the password and 2 is the auto-login toggle.
     */
    public final void showLogin() {
        if (!canvasManager.isShowing("LoginCanvas")) {
            canvasManager.closeScreen("EnrollmentCanvas", true);
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas loginform = null;
            int width = psize > 230 ? 230 : psize;
            height = height > 310 ? 310 : height;
            loginform = new FormCanvas(x, y, width, height);
        
            loginform.title = "Log in ";
        
            loginform.title3 = "log in";
            loginform.icon = ImageCache.getInstance().getImage("login");
        
            // 3 = phone number field, 65536 = password field
            loginform.addTextField("UserName", connection.mobileNumber, 3, "You will be log in to this number", false);
            // The password field is prefilled only when the user chose to be remembered. Otherwise
            // it starts empty.
            String text = "";
            if (rememberPassword)
               text  = password;
            loginform.addTextField("Password", text, 65536, "type your password here", true);

            loginform.selectFirst(1);

            loginform.addToggle("autoLogin", "", "Sign in automatically", rememberPassword);        
            loginform.addLabel("btnlog", "Login");
            loginform.addLabel("btnforogot", "Forgot Password");
        
            canvasManager.show("LoginCanvas", loginform, true, true);
        } else
            canvasManager.bringToFront("LoginCanvas");
    }
    
    /**
     * iconName carries the hint string, and the handler passes it with the entered text to
     * submitForm.
     */
    public final void showGenericForm(String fieldName, String title, String hint, String type) {
        if (!canvasManager.isShowing("GenericForm")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas form = new FormCanvas(x, y, psize, height);
        
            form.title = title;
        
            form.icon = ImageCache.getInstance().getImage("toggleMenu");
            form.iconName = hint;
            form.title3 = title;
            form.addTextField(fieldName, "", 0, type, true);
            form.addLabel("btnSubmit", "Submit");
            canvasManager.show("GenericForm", form, true, true);
        } else
            canvasManager.bringToFront("GenericForm");
    }
    
    /**
     * Packs id, path and type into iconName as "id|path|type|" for the handler to split. Only
     * "text" and "dropdown" add an input. For "dropdown" the first option is preselected.
     */
    public final void showQueryForm(String title, String id, String path, String type, int length, String[] items) {
        if (!canvasManager.isShowing("QueryForm")) {
            int psize = canvasManager.screenWidth - 20;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - psize)/2;
            FormCanvas form = new FormCanvas(x, y, psize, height);
        
            form.title = "Query";
        
            form.icon = ImageCache.getInstance().getImage("presence");
            form.iconName = id + "|" + path + "|" + type + "|";
            form.title3 = "Query:";
            if ("text".equals(type)) {
                form.addTextField(title, "", length, title, true);
            } else if ("dropdown".equals(type)) {
                ComboBox ver1 = new ComboBox("Combo", title, "");
                ver1.setLabel(title);
                for (int i = 0; i < items.length; i++) {
                    ver1.addItem(items[i], items[i]);
                }
                ver1.selectedIndex = 0;
                ver1.updateSelection();
                form.addItem(ver1);
            }
            form.addLabel("btnSubmit", "Submit");
            canvasManager.show("QueryForm", form, true, true);
        } else
            canvasManager.bringToFront("QueryForm");
    }
    
    /**
     * An index of 0 marks an ADD. Any other index is an EDIT of the custom row that
     * handleDialogResult later replaces.
     */
    public final void showCustomStatus(int status_code, String text, int index) {
        if (!canvasManager.isShowing("CUSTOMSTAT")) {
            int psize = canvasManager.screenWidth;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
            if (index == 0)
                form.iconName = "ADD";
            else {
                form.iconName = "EDIT";
                // The presence screen lists six fixed rows ahead of the custom ones, so
                // subtracting 6 turns a screen index into a customStatusList index. For example,
                // index 7 edits custom entry 1. handleDialogResult reads the value back from
                // customStatusIndex.
                form.customStatusIndex = index - 6;
            }
        
            form.title = "Custom Status Form";
        
            form.title3 = canvasManager.getCurrentItem().text;

            form.icon = ImageCache.getInstance().getImage("presence");
            ComboBox ver1 = new ComboBox("Combo", "Status ", "AVAILABLE");
            ver1.setLabel("Set your status");
            
            ver1.addItem("1", "AVAILABLE");
            ver1.addItem("2", "CHAT");
            ver1.addItem("3", "AWAY");
            ver1.addItem("4", "DND");
            ver1.addItem("5", "INVISIBLE");
            
            // Combo keys run from "1" to "5", so code 3 selects index 2 ("AWAY"). status_code must
            // be between 1 and 5.
            ver1.selectedIndex = status_code - 1;
            ver1.updateSelection();
            form.addItem(ver1);
        
            form.addTextField("Custom Status", text, 0, "Enter custom status message", true);
            form.addLabel("btnChange", "Change");
            canvasManager.show("CUSTOMSTAT", form, true, true);
        } else
            canvasManager.bringToFront("CUSTOMSTAT");
    }  
    
    /**
     * Read-only contact card. The buddy's own avatar is shown only when it exists and avatars are
     * enabled. The id is shown only for entry types "2" and "3"; other types show "- Hidden -".
     */
    public final void showContactInfo(BuddyEntry entry) {
        if (!canvasManager.isShowing("ContactInfo")) {
            int psize = canvasManager.screenWidth;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;
            FormCanvas contactInfo = new FormCanvas(x, y, width, height);
        
            contactInfo.title = "Contact's Info";
        
            contactInfo.title3 = "Contact's Info";
        
            contactInfo.icon = ImageCache.getInstance().getImage("roster");
            if (entry.avatar != null && showAvatar) {
                ImageBlock block = new ImageBlock(contactInfo.x + contactInfo.width - entry.avatar.getWidth() - 2, contactInfo.y + 2, entry.avatar);
                block.showBorder = false;
                contactInfo.addItem(block);
            } else {
                Image img = ImageCache.getInstance().getImage("avatar");
                ImageBlock block = new ImageBlock(contactInfo.x + contactInfo.width - img.getWidth()  - 2, contactInfo.y + 2, img);
                block.showBorder = false;
                contactInfo.addItem(block);
            }
            String text = "- Hidden -";
            if (entry.type.equals("2") || entry.type.equals("3"))
                text = entry.id;
            
            contactInfo.addTextField("User Id", text, 0, "Contacts ID", false);
            text = entry.getNick();
            contactInfo.addTextField("Nick", text, 0, "Nick", false);
            contactInfo.addTextField("Status Message", entry.statusMessage, 0, "Contact's status message", false);
            contactInfo.addItem(new ActionItem("btnclose", "Close"));
            canvasManager.show("ContactInfo", contactInfo, true, true);
        } else
            canvasManager.bringToFront("ContactInfo");
    }
    
    /**
     * The handler requires both the id and the nick to be non-blank before calling addContact.
     */
    public final void showAddContact() {
        if (!canvasManager.isShowing("AddContact")) {
            int psize = canvasManager.screenWidth;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
        
            form.title = "Add New Contact";
        
            MenuItem menuItem = canvasManager.getCurrentItem();
            form.title3 = menuItem.text;

            form.icon = ImageCache.getInstance().getImage("roster");
            form.addTextField("User Id", "", 0, "Contact's phone number", true);
            form.addTextField("Nick", "", 0, "Nick", true);
            form.addLabel("btnclose", "Add");
        
            canvasManager.show("AddContact", form, true, true);
        } else
            canvasManager.bringToFront("AddContact");
    }
    
    /**
     * Phone-number form. The "send" action requires a non-empty number, and "close" just dismisses
     * the form.
     */
    public final void showInviteFriend() {
        if (!canvasManager.isShowing("InvAFriend")) {
            int psize = canvasManager.screenWidth;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
        
            form.title = "Invite A Friend";
        
            form.title3 = "Invite A Friend";
            form.icon = ImageCache.getInstance().getImage("roster");
        
            form.addTextField("Phone Number", "", 3, "Invite your friend by entering his phonenumber.He will receive a download link for YehBA*", true);

            form.addLabel("send", "Send");
            form.addLabel("close", "Close");
        
            canvasManager.show("InvAFriend", form, true, true);
        } else
            canvasManager.bringToFront("InvAFriend");
    }
    
    public final void showEditContact(BuddyEntry entry) {
        if (!canvasManager.isShowing("EditContact")) {
            int psize = canvasManager.screenWidth;
            int qsize = canvasManager.screenHeight * 80 / 100;
            int width = psize;
            int height = qsize;
        
            int y = (canvasManager.screenHeight - height)/2;
            int x = (canvasManager.screenWidth - width)/2;
            FormCanvas form = new FormCanvas(x, y, width, height);
        
            form.title = "Edit Contact's Info";
        
            MenuItem menuItem = canvasManager.getCurrentItem();
            form.title3 = menuItem.text;
            form.icon = ImageCache.getInstance().getImage("roster");
            
            String text = "- Hidden -";
            if (entry.type.equals("2") || entry.type.equals("3"))
                text = entry.id;
            
            form.addLine(entry.id);
            form.addTextField("User Id", text, 0, "Contacts ID", false);
            text = entry.getNick();
            form.addTextField("Nick", text, 0, "enter new nickname here", true);
            form.addLabel("btnclose", "Save");
            canvasManager.show("EditContact", form, true, true);
        } else {
            canvasManager.bringToFront("EditContact");
        }
    }
    
    /**
     * Full-screen contact list with nested submenus. It is activated on both the create path and
     * the re-show path.
     */
    public final void showRosterCanvas() {
        int height;
        int width;
        RosterCanvas rosterCanvas = null;
        if (!canvasManager.isShowing("RosterCanvas2")) {
            height = canvasManager.screenHeight;
            width = canvasManager.screenWidth;
        
            rosterCanvas = new RosterCanvas(0, 0, width, height);
            rosterCanvas.title = "Contacts";
            rosterCanvas.icon = ImageCache.getInstance().getImage("roster");
            MenuItem comMenu = new MenuItem("Com", "Communicate");
            comMenu.addSubItem(new MenuItem("Chat", "Chat"));
            comMenu.addSubItem(new MenuItem("Call", "Call"));
            comMenu.addSubItem(new MenuItem("SharePhoto", "Share a Photo"));
            MenuItem broad = new MenuItem("broad", "BroadCast");
            broad.addSubItem(new MenuItem("contacts", "Contacts"));
            broad.addSubItem(new MenuItem("group", "Groups"));
            comMenu.addSubItem(broad);
            rosterCanvas.addMenuItem(comMenu);
        
            rosterCanvas.addMenuItem(new MenuItem("mnuStatus", "My Status"));
            rosterCanvas.addMenuItem(new MenuItem("mnuInvite", "Invite a friend"));
            MenuItem addContact = new MenuItem("mnuAddContact", "Add Contact");
            
            MenuItem manage = new MenuItem("mnuManage", "Manage Contact");
            manage.addSubItem(new MenuItem("contactInfo", "Contact Info"));
            manage.addSubItem(new MenuItem("contactTrust", "Show My #"));
            manage.addSubItem(new MenuItem("contactEdit", "Edit Contact"));
            manage.addSubItem(new MenuItem("contactIgnore", "Ignore Contact"));
            manage.addSubItem(new MenuItem("contactDel", "Delete Contact"));
            manage.addSubItem(new MenuItem("manageGroup", "Manage Group"));
            manage.addSubItem(new MenuItem("refresh", "Fetch Avatar"));
            
            rosterCanvas.addMenuItem(addContact);
            rosterCanvas.addMenuItem(manage);
            rosterCanvas.addMenuItem(new MenuItem("ignorelist", "Ignore list"));
            rosterCanvas.addMenuItem(new MenuItem("close", "Close"));
            rosterCanvas.leftSoftKey = "Options";
            rosterCanvas.rightSoftKey = "Close";
            canvasManager.show("RosterCanvas2", rosterCanvas, true, true);
        } else {
            rosterCanvas = (RosterCanvas) canvasManager.getCanvas("RosterCanvas2");
            canvasManager.bringToFront("RosterCanvas2");
        }

        rosterCanvas.activate();
    }
    
    /**
     * The JSR-75 FileConnection version property is present only on devices with the file API, so
     * without it a message is shown instead of the file list. uploadKind records why the list was
     * opened.
     */
    public final void showFileList(String root) {
        boolean okToShow = System.getProperty("microedition.io.file.FileConnection.version") != null;
        if (okToShow) {
            FileListForm fileList = null;
            if (!canvasManager.isShowing("FileListCanvas")) {
                int width = canvasManager.screenWidth - 18;
                int height = canvasManager.screenHeight - 18;
                int x = (canvasManager.screenWidth - width)/2;
                int y = (canvasManager.screenHeight - height)/2;
                fileList = new FileListForm(x, y, width, height);
                fileList.icon = canvasManager.getCurrentItem().icon;
                fileList.uploadKind = root;
                fileList.leftSoftKey = "Options";
                fileList.rightSoftKey = "Close";
                canvasManager.show("FileListCanvas", fileList, true, true);
            } else {
                fileList = (FileListForm) canvasManager.getCanvas("FileListCanvas");
                canvasManager.bringToFront("FileListCanvas");
            }
            fileList.activate();
        } else {
            showMessage("", "Your phone doesnt have support for viewing the file list", 0);
        }
    }

    /**
     * Dismisses the main canvas before handing the display to a plain LCDUI displayable.
     */
    public final void setCurrentDisplay(Displayable disp) {
        mainCanvas.dismiss();
        Display.getDisplay(midlet).setCurrent(disp);
    }
    
    /**
     * Closes the progress dialog opened by showProgress, then resets the registry.
     */
    public final void dismissProgress() {
        canvasManager.closeScreen("ProgressDialog", true);
        canvasManager.reset();
    }
    
    /**
     * Stores the code in memory and writes it to "presence" so that the next initialize restores
     * it.
     */
    public final void setPresence(int i) {
        canvasManager.getCanvas("TopLogoCanvas");
        presence = i;
        FileStore.getInstance().putBytes("mainSettings", "presence", String.valueOf(presence).getBytes(), 'N');
    }
    
    /**
     * Reattaches the main canvas to the display in full-screen mode and enables it, which is how
     * minimize restores the app when hiding fails.
     */
    public final void enterFullScreen() {
        mainCanvas.setDisplay(Display.getDisplay(midlet));
        mainCanvas.setFullScreenMode(true);
        mainCanvas.repaintAll();
        mainCanvas.enabled = true;
    }
    
    /**
     * Startup sequence. The main canvas and message handlers come first, then the splash screen.
     * Next, settings are read from a single open "mainSettings" store that is passed to each
     * loader and closed after them. Then avatars, properties and the emoticon list load.
     * initialized is set only at the end.
     */
    public final void initialize() {
        this.platform = System.getProperty("microedition.platform");
        // Some runtimes report the generic value "j2me", and then the device.model property, if
        // present, is used instead. minimize later checks this string's prefix.
        if (platform.equals("j2me")) {
            String model = System.getProperty("device.model");
            if (model != null)
                platform = model;
        }

        mainCanvas = new MainCanvas();
        mainCanvas.setFullScreenMode(true);
        
        mainCanvas.setDisplay(Display.getDisplay(midlet));
        MessageDispatcher.getInstance().register(new ServerMessageHandler());
        MessageDispatcher.getInstance().register(new WidgetMessageHandler());
        MessageDispatcher.getInstance().register(new ChatCommandHandler());
        MessageDispatcher.getInstance().register(new ChatRoomRegistry());
        MessageDispatcher.getInstance().register(new ChatCanvasDispatcher());
        canvasManager.showClock = false;
        SplashCanvas splash = new SplashCanvas(0, 0, mainCanvas.getWidth(), mainCanvas.getHeight());
        canvasManager.show("SplashCanvas", splash, true, true);                                         
        mainCanvas.repaintAll();
        FileStore.getInstance();
        RecordStore settings = FileStore.openRecordStore("mainSettings");
        connection.owner = this;
        //these must be read from the recordstores
        connection.mobileNumber = FileStore.getInstance().getString("mainSettings", "mobileNumber", "", settings);
        password = FileStore.getInstance().getString("mainSettings", "password", "", settings);
        connection.alias = FileStore.getInstance().getString("mainSettings", "alias", "", settings);
        // Stored values are strings, so the numeric fields are parsed here. A stored non-number
        // would throw and stop initialize.
        enrollStatus = Short.parseShort(FileStore.getInstance().getString("mainSettings", "enrollStatus", "0", settings));
        presence = Integer.parseInt(FileStore.getInstance().getString("mainSettings", "presence", "1", settings));
        customStatus = FileStore.getInstance().getString("mainSettings", "customStatusMsg", "", settings);
        String arg = FileStore.getInstance().getString("mainSettings", "rememberPassword", "false", settings);
        connection.vibrateLevel = FileStore.getInstance().getString("mainSettings", "vibrateLevel", "3", settings);
        connection.volumeLevel = FileStore.getInstance().getString("mainSettings", "volumeLevel", "3", settings);
        connection.blogAlias = FileStore.getInstance().getString("mainSettings", "blogAlias", "", settings);
        selectedTheme = FileStore.getInstance().getString("mainSettings", "themeSelected", "default", settings);
        if (arg.equals("true"))
            rememberPassword = true;
        
        String lock = FileStore.getInstance().getString("mainSettings", "systemLock", "false", settings);
        canvasManager.systemLock = false;
        if (lock.equals("true"))
            canvasManager.systemLock = true;
        
        String showAvatar_ = FileStore.getInstance().getString("mainSettings", "showAvatar", "true", settings);
        
        if (showAvatar_.equals("false"))
            showAvatar = false;
        
        showAvatar_ = FileStore.getInstance().getString("mainSettings", "showClock", "false", settings);
        if (showAvatar_.equals("true"))
            canvasManager.showClock = true;
        else
            canvasManager.showClock = false;
        
        // Stored as "count|n1|n2|". The default "0|" gives an empty list, and "2|a|b|" gives two
        // numbers.
        String registry = FileStore.getInstance().getString("mainSettings", "registerNum", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(registry.getBytes());
        registeredNumbers = new Vector();
        int orderSize = Integer.parseInt(reader.readString());
        for (int i = 0; i < orderSize; i++) {
            registry = reader.readString();
            registeredNumbers.addElement(registry);
        }
        // Each loader receives the already open store. loadCustomStatus fills its list only when
        // it is still null.
        loadCustomStatus(settings);
        imAccounts = new Vector();
        loadImAccounts(settings);
        loadingStatus = "Loading Photo History ...";
        loadPhotoHistory(settings);
        loadingStatus = "Loading Widgets ...";
        loadWidgets(settings);
        loadWidgetList(settings);
        loadingStatus = "Loading Ignore List";
        loadIgnoreList(settings);
        loadingStatus = "Loading Bookmarks ...";
        loadBookmarks(settings);
        loadingStatus = "Loading History ...";
        loadChatHistory(settings);
        
        loadingStatus = "Loading Settings ...";
        loadHistorySettings(settings);
        
        try {
            settings.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        loadingStatus = "Loading Avatars ...";
        try {
            avatarRegistry = FileStore.getInstance().getHashtable("AvatarRegistry");
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
            
        String avatarFile = "avatar/myavatar";
        byte[] data = FileStore.getInstance().getFile("FileSystem", avatarFile, true);
        try {
            if (data != null ) {
                Image avatar = Image.createImage(new ByteArrayInputStream(data));
                // The own avatar is scaled to a square of 13% of the screen height only when that
                // size is under 40 pixels. A 320-pixel screen gives 41 and no scaling; a 208-pixel
                // screen gives 27x27.
                int size = canvasManager.screenHeight * 13/100;
                if (size < 40)
                    avatar = ImageUtils.scaleImage(avatar, size, size);
                myAvatar = avatar;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        loadingStatus = "Loading Properties ...";
        loadProperties();
        loadingStatus = "Loading Smiley Lists ...";
        getEmoticonList();
        loadingStatus = "Checking for Errors ...";
       
        loadingStatus = "Done!";
        String errorMessage = "";
        byte[] errored = FileStore.getInstance().getFile("ErrorDB", "ERROR_FOUND", true);
        String error = "";
        // When a stored error flag reads "true", the stored message is read and the flag is reset
        // to "false", so the message is picked up only once.
        if (errored != null) {
            error = new String(errored);
            if (error.equals("true")) {
                byte[] errorMsg = FileStore.getInstance().getFile("ErrorDB", "ERROR_MSG", true);
                errorMessage = new String(errorMsg);
                FileStore.getInstance().putBytes("ErrorDB", "ERROR_FOUND", "false".getBytes(), 'S');
            }
        }
        
        initialized = true;        
    }

    /**
     * Appends the number and rewrites the whole list in the same "count|n1|…|" form that
     * initialize reads.
     */
    private void addRegisteredNumber(String number) {
        registeredNumbers.addElement(number);
        StringBuffer buffer = new StringBuffer();
        int size = registeredNumbers.size();
        buffer.append(size);
        buffer.append('|');
        for (int i = 0; i < size; i++) {
            buffer.append((String) registeredNumbers.elementAt(i));
            buffer.append('|');
        }
        FileStore.getInstance().putBytes("mainSettings", "registerNum", buffer.toString().getBytes(), 'S');
    }
    
    /**
     * A new number is registered with the server and stored only while at most five are stored and
     * the number is not already present. Otherwise the user is told the allowance is used up.
     */
    public final void registerNumber(String number) {
        if (registeredNumbers.size() <= 5) {
            if (!registeredNumbers.contains(number)) {
                connection.send("YMV|REGISTER|" + number + "|");
                addRegisteredNumber(number);
            }
        } else {
            showMessage("", "You have exceeded the number of times allowed " +
                            "to change to a new unregistered number. " +
                            "You will have to reinstall YehBA* !", 0);
        }
    }
            
    /**
     * Enrolled users are offered a login (command 1, handled by connect) unless already connected.
     * Statuses 0, 1 and 3 resume the wizard with command 5. Status 2 matches no case and shows
     * nothing.
     */
    public final void promptEnrollment() {
        if (enrollStatus >= 4) {
            if (connection.connected) {
                showMessage("DIALOG", "You are already connected!", 0);
            } else {
                showDialog(1,
                           "Log in now as " + connection.mobileNumber + " ?", "",
                           1);
            }
        } else {
            switch (enrollStatus) {
                case 0:
                    showDialog(1,
                               "Welcome! Would you like to enter your mobile number now?", "",
                               5);
                    break;
                case 1:
                    showDialog(1,
                               "(Continue) Step 2: Please choose the method you would like to use in verifying your mobile number.", "",
                               5);
                    break;
                case 3:
                    showDialog(1,
                               "(Continue) Step 3: Enroll your account", "",
                               5); 
                    break;
            }
        }
    }
    
    /**
     * Builds the overlay screens: the top logo and helper dialog are shown without focus, then the
     * menu takes the front. Screens 168 pixels tall or less get a 44x113 single-cell menu; a
     * 160-pixel screen places it at y = (160-113+10)/2 = 28.
     */
    public final void openMenu() {
        minimized = false;
        
        TopLogoCanvas top = new TopLogoCanvas(canvasManager.screenWidth - 45, -2, 20, 20);
        canvasManager.show("TopLogoCanvas", top, false, false);
        HelperDialog message = new HelperDialog(0, 0, 0, 0);
        canvasManager.show("HelperDialogCanvas", message, false, false);
        
        MenuCanvas menu = new MenuCanvas(canvasManager.screenWidth - 44, (canvasManager.screenHeight - 158)/2 - 10, 44, 168);
        if (canvasManager.screenHeight <= 168) {
            menu.setSize(44, 113);
            menu.setPosition(canvasManager.screenWidth - 44, (canvasManager.screenHeight - 113 + 10)/2);
            menu.columns = 1;
            menu.rows = 1;
        }
        menu.title = "Menu";
        canvasManager.show("MenuCanvas", menu, true, true);
        canvasManager.bringToFront("MenuCanvas");
        // Widget shortcuts are added only after the menu canvas is registered, because refreshMenu
        // looks it up by name.
        refreshMenu(false);
        if (menuPromptPending) {
            menuPromptPending = false;
            promptEnrollment();
        }
    }
    
    /**
     * Removes every item with id 100, the marker for widget shortcuts, walking backwards so that
     * removals do not shift indices still to be visited. It then appends one shortcut per enabled
     * widget, using the "toggleMenu" icon when the widget's own icon is not cached.
     */
    public final void refreshMenu(boolean scroll) {
        Image img;
        MenuCanvas menuCanvas = (MenuCanvas) canvasManager.getCanvas("MenuCanvas");

        if (scroll) {
            menuCanvas.resetMenuScroll();
        }
        
        // enabled widgets get a shortcut in the menu
        for (int i = menuCanvas.items.size() - 1; i >= 0; i--)
            if (((MenuItem) menuCanvas.items.elementAt(i)).id == 100)
                menuCanvas.items.removeElementAt(i);
        for (int i = 0, n = widgetProps.size(); i < n; i++) {
            WidgetInfo p = (WidgetInfo) widgetProps.elementAt(i);
            if (p.enabled) {
                img = ImageCache.getInstance().getImage(p.iconName);
                if (img == null)
                    img = ImageCache.getInstance().getImage("toggleMenu");
                menuCanvas.appendItem(new MenuItem(100, p.caption, img, p.id));
            }
        }
    }
    
    /**
     * The bar is created once. A null label, or a bar that already exists, leaves things
     * unchanged, and an existing bar's text is not updated.
     */
    public final void showLowerOption(String label) {
        LowerOptionBar bar;
        
        if (!canvasManager.canvases.containsKey("LowerOptionCanvas") && label != null) {
            bar = new LowerOptionBar(0, canvasManager.screenHeight - 25, canvasManager.screenWidth, 25);
            bar.setText(label);
            canvasManager.show("LowerOptionCanvas", bar, false, false);
        }
        
    }
    
    /**
     * Fixed 75x20 dialog at (25, 25). Each call registers a new dialog under the same name, which
     * dismissProgress closes.
     */
    public final void showProgress(String text) {
        ProgressDialog progress = new ProgressDialog(25, 25, 75, 20);
        progress.setText(text);
        canvasManager.show("ProgressDialog", progress, true, true);
        canvasManager.bringToFront("ProgressDialog");
    }
    
    public final void showMessage(String label, String text, int timeout) {
        canvasManager.showDialog(label, text, timeout, null);
        canvasManager.getCanvas("HelperDialogCanvas");
    }
    
    /**
     * The command id becomes the dialog's label string. The answers come back through
     * handleCommand and handleDecline, whose switch cases use the same numbers.
     */
    public final void showDialog(int type, String text, String caption, int command) {
        canvasManager.showDialog(String.valueOf(command), text, type, caption);
    }
     
    public final void showMessage(String caption, String text, String fg, String bg, String data) {
        canvasManager.showTicker(caption, text, fg, bg, data);
    }
    
    /**
     * Adds up the unread counts, which are stored as strings. Counts of "2" and "1" give 3. When
     * exactly one conversation has unread messages, its buddy name is shown, falling back to the
     * part of the id before '@' when the name is empty. With nothing unread, the registry's queued
     * messages are cleared instead.
     */
    public final void showTicker() {
        String text = "";
        String id;
        int size;
        int unread = 0;
        MessageStore store = MessageStore.getInstance();
        for (Enumeration e = store.unreadCounts.keys(); e.hasMoreElements();) {
            id = (String) e.nextElement();
            unread += Integer.parseInt((String) store.unreadCounts.get(id));
        }
        size = unread;
        if (size > 0) {
            if (MessageStore.getInstance().unreadCounts.size() == 1) {
                id = (String) MessageStore.getInstance().unreadCounts.keys().nextElement();
                BuddyEntry buddy = BuddyRegistry.getInstance().findBuddy(id);
                text = buddy.name;
                if (text.length() == 0) {
                    int index = buddy.id.indexOf("@");
                    if (index != -1)
                        text = buddy.id.substring(0, index);
                }
            }
            showMessage(text, "chatTicker", "0xFFFFFF", "0x00000", String.valueOf(size));
        } else CanvasRegistry.getInstance().messages.removeAllElements();
    }

    /**
     * Shows the progress dialog before connecting, so the connection's handlers can dismiss it
     * once the connection succeeds or fails.
     */
    public final void connect() {
        showProgress("Connecting....");
        if (connection == null) {
            connection = MessageSender.getInstance();
        }
        connection.connect(connection.host, connection.port, false);
    }
    
    /**
     * Time is formatted as hour:minute with only the minutes zero-padded, so 9:05 rather than
     * 09:05. The message goes into history only when that is enabled, always goes into the message
     * store, and is then sent.
     */
    public final void sendChat(String id, String text) {
        String hours = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        String minutes = (minute < 10 ? "0" : "") + minute;
        String time = hours + ":" + minutes;
        ChatMessage msg = buildChatMessage(id, selfId, text, time, true, "0xFF0000");
        if (chatHistoryEnabled)
            addChatMessage(id, msg);
        
        MessageStore.getInstance().addMessage(msg);
        connection.send("SENDMSG|CHAT|" + id + "|" + text + "|");
    }
    
    /**
     * Dispatches on the registry name each show method gave the form. roomId is the id of the
     * action or label that was pressed, for example "btnforogot", "send", "open" or "close".
     */
    public final void handleDialogResult(String roomId, FormCanvas form) {
        if (form.name.equals("LoginCanvas")) {
            canvasManager.closeScreen(form.name, true);
            String username = form.getItemText(0);
            // The forgot-password label sends only the user name. Any other action logs in with
            // the entered password.
            if (roomId.equals("btnforogot")) {
                connection.send("D3S|RETPASS|" + username + "|");
            } else {
                password = form.getItemText(1);
                CheckBoxItem entry = (CheckBoxItem) form.getItem(2);
                rememberPassword = entry.checked;
                // The current presence is written to storage before logging in, so the session
                // starts with the last chosen status.
                setPresence(presence);
                connection.login(username, password);
                // The password is written only when "remember" is checked, but the remember flag
                // itself is always written.
                if (rememberPassword)
                    FileStore.getInstance().putBytes("mainSettings", "password", password.getBytes(), 'S');
                FileStore.getInstance().putBytes("mainSettings", "rememberPassword", String.valueOf(rememberPassword).getBytes(), 'S');
            }
        } else if (form.name.equals("ContactInfo")) {
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
        } else if (form.name.equals("CUSTOMSTAT")) {
            ComboBox statusCombo = (ComboBox) form.getItem(0);
            // The selected key is "1" to "5", so it parses straight to a presence code.
            presence = Integer.parseInt(statusCombo.getSelectedLabel());
            customStatus = form.getItem(1).getValue();
            
            connection.setPresence(presence, customStatus);
            setPresence(presence);
            // The server receives the raw text. Only the copy kept in memory, the list and storage
            // has its tags replaced.
            customStatus = InlineSpriteText.getInstance().replaceTags(customStatus);
            if (form.iconName.equals("ADD")) {
                // An ADD is skipped when the same "code|text" already exists. With five entries
                // stored, the oldest (index 0) is dropped before appending.
                if (customStatusList.indexOf(presence + "|" + customStatus) == -1) {
                    if (customStatusList.size() == 5)
                        customStatusList.removeElementAt(0);
                    customStatusList.addElement(presence + "|" + customStatus);
                    saveCustomStatuses();
                }
            } else if (form.iconName.equals("EDIT")) {
                // customStatusIndex holds the screen index minus 6. An index at or past the end of the list
                // leaves both the list and storage unchanged.
                if (customStatusList.size() > form.customStatusIndex) {
                    customStatusList.removeElementAt(form.customStatusIndex);
                    customStatusList.insertElementAt(presence + "|" + customStatus, form.customStatusIndex);
                    saveCustomStatuses();
                }
            }
            // Both values are written here, so the next initialize restores this status even when
            // the custom list was unchanged.
            FileStore.getInstance().putBytes("mainSettings", "presence", String.valueOf(presence).getBytes(), 'S');
            FileStore.getInstance().putBytes("mainSettings", "customStatusMsg", customStatus.getBytes(), 'S');
            canvasManager.closeScreen(form.name, true);
            // The presence is set, as a fixed row sets it, so the status list (built before this
            // change) closes too.
            canvasManager.closeScreen("StatusCanvas", true);
            canvasManager.reset();
        } else if (form.name.equals("AddContact")) {
            // Both fields must contain more than whitespace. Otherwise a message is shown and no
            // request is sent.
            String userId = ((TextFieldItem)form.getItem(0)).getValue();
            String nick = ((TextFieldItem)form.getItem(1)).getValue();
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
            
            if (userId.trim().equals("") || nick.trim().equals(""))
                showMessage("", "Insufficient data. Cannot Add the contact.", 0);
            else
                connection.addContact(userId, nick);
        } else if (form.name.equals("EditContact")) {
            String userId = form.getLine(0);
            String nick = ((TextFieldItem)form.getItem(1)).getValue();
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
            
            if (userId.trim().equals("") || nick.trim().equals(""))
                showMessage("", "Insufficient data. Cannot Edit the contact.", 0);
            else
                connection.editContact(userId, nick);
        } else if (form.name.equals("InvAFriend")) {
            // For "send", a blank number shows a message, and the early return skips closeForm so
            // the form stays open for another try. A failed SMS send is only printed, and the form
            // still closes.
            String phoneNum = form.getItem(0).getValue();
            if (roomId.equals("send")) {
                if (phoneNum.length() > 0) {
                    try {
                        String text = "Please download and install YB IM on your phone now so I can add you to my contact list. Here's the link http://www.download.example";
                        SmsSender sender = SmsSender.getInstance();
                        sender.send(text, phoneNum);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    canvasManager.closeScreen(form.name, true);
                    canvasManager.reset();
                } else
                    showMessage("", "Please enter a value from the necessary field", 0);
                if (phoneNum.length() == 0)
                    return;
            } else {
                canvasManager.closeScreen(form.name, true);
                canvasManager.reset();
            }
        } else if (form.name.equals("SearchChatRoom")) {
            String keyWord = ((TextFieldItem)form.getItem(0)).getValue();
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
            connection.send("CHAT|SEARCH|" + keyWord + "|");
        } else if (form.name.equals("CreateRoom")) {
            // When a password is requested but left blank, the room is joined without one. A
            // non-blank password is sent with a raw CHAT|JOIN.
            String roomName = ((TextFieldItem)form.getItem(0)).getValue();
            CheckBoxItem entry = (CheckBoxItem) form.getItem(1);
            boolean passwordProtected = entry.checked;
            if (passwordProtected) {
                String roomPassword = ((TextFieldItem)form.getItem(2)).getValue();
                if (roomPassword.equals(""))
                    connection.joinRoom(roomName);
                else
                    connection.send("CHAT|JOIN|" + roomName + "|" + roomPassword + "|");
            } else
                connection.joinRoom(roomName);
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
        } else if (form.name.equals("ChangeSubRoom")) {
            String fromData = ((TextFieldItem)form.getItem(0)).getValue();
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
            connection.send("CHAT|SUBJ|" + form.iconName + "|" + fromData + "|");
        } else if (form.name.equals("ChgAliasCanvas")) {
            String newChatAlias = ((TextFieldItem)form.getItem(0)).getValue();
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
            // The requested alias is stored on the connection before the change request is sent.
            connection.pendingAlias = newChatAlias;
            connection.changeAlias(newChatAlias);
        } else if (form.name.equals("chgRoomPass")) {
            String chatRoomPassword = ((TextFieldItem)form.getItem(0)).getValue();
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
            connection.send("CHAT|JOIN|" + form.title3 + "|" + chatRoomPassword + "|");
        } else if (form.name.equals("AddOtherIMCanvas")) {
            String imUserName = ((TextFieldItem)form.getItem(0)).getValue();
            String imPassWord = ((TextFieldItem)form.getItem(1)).getValue();
            ComboBox imType = (ComboBox) form.getItem(2);
            String otherImType = imType.getSelectedLabel();
            // Appends and saves the new account, then closes and reopens the account list.
            // Reopening is needed because showOtherIMList only builds rows when it creates the
            // screen.
            Account acct = new Account(this);
            acct.name = imUserName;
            acct.password = imPassWord;
            acct.type = otherImType;
            imAccounts.addElement(acct);
            saveImAccounts();
            canvasManager.closeScreen(form.name, true);
            canvasManager.closeScreen("OtherIMList", true);
            showOtherIMList();
        } else if (form.name.equals("AddWidget")) {
            String widgetName = ((TextFieldItem)form.getItem(0)).getValue();
            canvasManager.closeScreen(form.name, true);
            connection.requestWidget(widgetName);
            showProgress("Downloading");
        } else if (form.name.equals("QueryForm")) {
            // Splits the "id|path|type|" string that showQueryForm packed into iconName. A type
            // other than "text" or "dropdown" sends an empty answer.
            PacketReader reader = new PacketReader();
            reader.setData(form.iconName.getBytes());
            String id = reader.readString();
            String path = reader.readString();
            String type = reader.readString();
            String text = "";
            if ("text".equals(type)) {
                text = form.getItemText(0);
            } else if ("dropdown".equals(type)) {
                text = ((ComboBox) form.getItem(0)).getSelectedLabel();
            }
            
            // An alias query goes out as a CHAT|ALIAS command. Every other query is echoed back as
            // QUERY with its id and path.
            if (id.equals("CHAT") && path.equals("ALIAS")) {
                connection.send("CHAT|ALIAS|" + text + "|");
            } else
                connection.send("QUERY|" + id + "|" + path + "|" + text + "|");
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
        } else if (form.name.equals("broadCastMsg")) {
            String message = ((TextFieldItem)form.getItem(1)).getValue();
            canvasManager.closeScreen(form.name, true);
            showRosterCanvas();
            // The roster is shown before the message is sent to the ids chosen in the checklist.
            connection.broadcast(broadcastIds, message);
        } else if (form.name.equals("PhotoViewer")) {
            if (roomId.equals("open")) {
                 // The stored path goes out as the dialog caption under command 17, which
                 // handleCommand opens with platformRequest. Returning here keeps the viewer open
                 // while the warning is up.
                 showDialog(1, "Warning Downloading the  Picture might close the Application. Are you sure you want to download", form.getItem(0).getValue(), 17);
                 return;
            } else if (roomId.equals("close")) {
                canvasManager.closeScreen(form.name, true);
                canvasManager.reset();
            }
        } else if (form.name.equals("GenericForm")) {
            String data = form.getItem(0).getValue();
            connection.submitForm(form.iconName, data);
            canvasManager.closeScreen(form.name, true);
            canvasManager.reset();
        }
        
        // Every other branch ends by closing the form, including when no form name matched.
        form.closeForm();
    }
    
    // handles the "no" answer of a dialog
    public final void handleDecline(int id, String data) {
        // Cases that return skip the registry reset at the end. Cases that break fall through to
        // it.
        switch(id) {
            case 1:
                // Declining to log in asks whether to change the number. A "yes" to that comes
                // back as handleCommand 6, which restarts enrollment.
                showDialog(2,
                           "Do you want to change  the number you are using?\nWarning! Changing number may  erase user's data",
                           "", 6);
                return;
            case 8: {
                // data is "userId!nick", and only the part before '!' is sent with DENYFRIEND.
                String userId = data.substring(0, data.indexOf("!"));
                StringBuffer buffer = new StringBuffer();
                buffer.append("DENYFRIEND|");
                buffer.append(userId);
                buffer.append("|");
                connection.send(buffer.toString());
                return;
            }
            case 13: {
                // data holds the room id and then the user id, in the delimited form PacketReader
                // reads, and the refusal is sent as SUBREQ NO.
                PacketReader reader = new PacketReader();
                reader.setData(data.getBytes());
                String roomId = reader.readString();
                String userId = reader.readString();
                connection.send("CHAT|SUBREQ|NO|" + roomId + "|" + userId + "|");
                break;
            }
            case 22:
                pendingRequests.removeAllElements();
                break;
            case 23:
                AvatarUploader.getInstance().handle("AVATAR_UPLOAD", data);
                return;
            default:
                break;
        }
        canvasManager.reset();
    }
    
    // handles the "yes" answer of a dialog
    public final void handleCommand(int commandId, String data) {
        // Carries out the confirmed action for each command id given to showDialog. Cases that
        // return skip the final registry reset.
        switch (commandId) {
            case 1:
                connect();
                return;
            case 2:
                // Chat history is saved only here and when it is cleared, so exiting through this
                // command keeps the messages added since the last save.
                saveChatHistory();
                midlet.destroyApp(true);
                return;
            case 3: {
                String userId = data;
                // A bare id gets "@" plus the connection's domain appended, so "bob" becomes
                // "bob@" followed by the domain, before it is deleted on the server and in the
                // registry.
                if (userId.indexOf("@") == -1)
                    userId = userId + "@" + connection.domain;
                connection.send("DELETEFRIEND|" + userId + "|");
                BuddyRegistry.getInstance().removeBuddy(userId);
                return;
            }
            case 4:
                showProgress("Joining " + data);
                connection.joinRoom(data);
                return;
            case 5:
                showEnrollmentCanvas();
                return;
            case 6:
                // Resets enrollment, forgets the stored own avatar and restarts the wizard for a
                // new number.
                enrollStatus = 0;
                connection.enrollNumber = 0;
                myAvatar = null;
                FileStore.getInstance().deleteRecord("FileSystem", "avatar/myavatar");
                showEnrollmentCanvas();
                return;
            case 7:
                // While connected, the app's own entry sends a plain LOGOUT and any other entry
                // logs off that network only; the list is marked as closing. When not connected,
                // the app exits.
                if (connection.connected) {
                    if (data.indexOf("YehBA*") != -1) {
                        showProgress("Logging off");
                        connection.send("LOGOUT|");
                    } else {
                        showProgress("Logging off " + data + " ...");
                        connection.send("LOGOUT|" + data + "|");
                    }
                    canvasManager.getCanvas("LogOffList").closing = true;
                    return;
                }
                midlet.destroyApp(true);
                return;
            case 8: {
                // For data "alice!Al", index is 5, requestor is "alice" and nickName is "Al". An
                // unknown requestor is added under the built-in group; a known one is renamed only
                // when the nick is non-empty.
                int index = data.indexOf("!");
                String requestor = data.substring(0, index);
                String nickName = data.substring(index + 1);
                StringBuffer buffer = new StringBuffer();
                buffer.append("ALLOWFRIEND|");
                buffer.append(requestor);
                buffer.append("|");
                buffer.append(nickName);
                buffer.append("|");
                connection.send(buffer.toString());
                if (!BuddyRegistry.getInstance().contains(requestor)) {
                    String[] groups = new String[] { "YehBA*" };
                    BuddyRegistry.getInstance().addBuddy(requestor, nickName, groups);
                    return;
                }
                if (!nickName.equals(""))
                   BuddyRegistry.getInstance().findBuddy(requestor).name = nickName;
                return;
            }
            case 9: {
                // Cases 9 to 13 all read a room id and a user id from data and send the matching
                // room moderation or subject-request command.
                PacketReader reader = new PacketReader();
                reader.setData(data.getBytes());
                String roomId = reader.readString();
                String userId = reader.readString();
                connection.send("CHAT|MOD|BAN|" + roomId + "|" + userId + "|");
                return;
            }
            case 10: {
                PacketReader reader = new PacketReader();
                reader.setData(data.getBytes());
                String roomId = reader.readString();
                String userId = reader.readString();
                connection.send("CHAT|KICK|" + roomId + "|" + userId + "|");
                return;
            }
            case 11: {
                PacketReader reader = new PacketReader();
                reader.setData(data.getBytes());
                String roomId = reader.readString();
                String userId = reader.readString();
                connection.send("CHAT|MOD|GRANTMOD|" + roomId + "|" + userId + "|");
                return;
            }
            case 12: {
                PacketReader reader = new PacketReader();
                reader.setData(data.getBytes());
                String roomId = reader.readString();
                String userId = reader.readString();
                connection.send("CHAT|MOD|UNMOD|" + roomId + "|" + userId + "|");
                return;
            }
            case 13: {
                PacketReader reader = new PacketReader();
                reader.setData(data.getBytes());
                String roomId = reader.readString();
                String userId = reader.readString();
                connection.send("CHAT|SUBREQ|YES|" + roomId + "|" + userId + "|");
                return;
            }
            case 14:
                // Mode 0 removes a smiley pack, and only this case also saves the smiley group
                // order, which rebuilds the emoticon list.
                deleteSmileyPack(data, 0);
                canvasManager.closeScreen("SettingCanvas", true);
                saveSmileyGroups();
                canvasManager.reset();
                showMessage("", data + " smiley pack deleted", 0);
                return;
            case 15:
                deleteSmileyPack(data, 1);
                canvasManager.closeScreen("SettingCanvas", true);
                canvasManager.reset();
                showMessage("", data + " status pack deleted", 0);
                return;
            case 16:
                showPhoto(data, null, "Photo Viewer");
                return;
            case 17:
                try {
                    // platformRequest returning true means the MIDlet must exit before the device
                    // can handle the request, so the app closes itself.
                    if (midlet.platformRequest(data))
                       midlet.destroyApp(true);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            case 18:
                // Clears the list in memory, writes an empty "0|" record and refreshes the open
                // list.
                photoHistory.removeAllElements();
                FileStore.getInstance().putBytes("mainSettings", "photoHistory", "0|".getBytes(), 'S');
                showPhotoHistoryList();
                break;
            case 19:
                clearChatHistory(data);
                showChatHistoryList();
                return;
            case 20:
                // Clears every buddy's history and saves. data names the screen to close.
                chatHistory.clear();
                saveChatHistory();
                canvasManager.closeScreen(data, true);
                break;
            case 21:
                canvasManager.closeScreen("WidgetCanvas", true);
                break;
            case 22:
                // Confirming sends the next queued widget request. Declining (handleDecline case
                // 22) empties the whole queue instead.
                sendNextRequest();
                break;
            case 23:
                showFileList("AVATAR_UPLOAD");
                return;
            default:
                break;
        }
        canvasManager.reset();
    }
    
    public final void returnToMain() {
        // Resets the registry only when no screens remain stacked.
        if (canvasManager.screenStack.size() <= 0) {
            canvasManager.reset();
        }
    }
    
    /**
     * Applies a checklist's result according to its title, which must match a title set in
     * showCheckList. The list is always closed and the registry reset at the end.
     */
    public final void handleListResult(ListScreen list) {
        //handle multiple selections with group contact manager
        BuddyRegistry registry = BuddyRegistry.getInstance();
        RoomInvitee entry;
        if (list.title.equals("Group Management")) {
            String groupName = list.title2;
            String buddyGroup;
            int count = 0;
            // Entry i is taken to be buddy i in the registry, so the list must be built in
            // registry order. Buddies whose group is "YehBA*" are skipped.
            // Group rows that "Add Group" appended after the buddies are not read.
            for (int i = 0, size = registry.buddies.size(); i < size; i++) {
                
                buddyGroup = registry.getBuddyAt(i).group;
                if (buddyGroup.equals("YehBA*"))
                    continue;
                entry = (RoomInvitee) list.entries.elementAt(i);
                
                if (entry.flagged) {
                    registry.setGroupAt(i, groupName);
                    count++;
                } else {
                    registry.removeFromGroupAt(i, registry.getGroupEntry(groupName));
                }
            }
            
            // When no buddy was flagged, the registry entry that indexOf returns for the built-in
            // group label is assigned to the group instead.
            if (count == 0) {
                registry.setGroupAt(registry.indexOf("YehBA*"), groupName);
            }
            
            String[] members = registry.getGroupMembers(groupName);
            String msg;
            String groupMembers;
            Vector v = new Vector();
            groupMembers = "";
            // Builds the member list without the built-in label. Members "a" and "b" of group
            // "Work" give "ROSTERGROUP|UPDCONTACT|Work|2|a|b|".
            for (int i = 0; i < members.length; i++) {
                if (!members[i].equals("YehBA*")) {
                    groupMembers += members[i] + "|";
                    v.addElement(members[i]);
                }
            }
            
            int buddies = v.size();
            msg = "ROSTERGROUP|UPDCONTACT|" + groupName + "|" + buddies + "|" + groupMembers;
            members = new String[buddies];
            for (int i = 0; i < buddies; i++) {
                members[i] = (String) v.elementAt(i);
            }
            
            connection.send(msg);
            // An empty group still gets the built-in label as its only local member, while the
            // server was told the count is 0.
            if (members.length > 0) {
                BuddyRegistry.getInstance().setGroupMembers(BuddyRegistry.getInstance().getGroupEntry(groupName), members);
            } else {
                members = new String[] { "YehBA*" };
                BuddyRegistry.getInstance().setGroupMembers(BuddyRegistry.getInstance().getGroupEntry(groupName), members);
            }
        } else if (list.title.equals("Ignore List")) {
            String buddyGroup;
            int size = list.entries.size();
            Vector vector = new Vector();
            
            // Entries left unflagged form the new ignore list. Flagged entries are taken off it,
            // and the registry is refreshed and resorted afterwards.
            for (int i = 0; i < size; i++) {
                entry = (RoomInvitee) list.entries.elementAt(i);
                if (entry.flagged) {
                    for (int j = 0; j < registry.buddies.size(); j++) {
                        buddyGroup = registry.getBuddyAt(j).group;
                        if (buddyGroup.equals("YehBA*"))
                            registry.setGroupAt(j, entry.label);
                        else if (buddyGroup.equals("IgnoreList"))
                            registry.removeFromGroupAt(j, registry.getGroupEntry(buddyGroup));
                        registry.findBuddy(entry.label).ignored = !entry.flagged;
                    }
                } else vector.addElement(entry.label);
            }
            ignoreList = vector;
            saveIgnoreList();
            registry.refreshAll();
            registry.sortBuddies(0);
        } else if (list.title.equals("Contact List")) {
            int size = list.entries.size();
            Vector vector = new Vector();
            String name = "";
            // Labels hold the ids sent to and names hold the display text. Flagged "Ann" and "Bo"
            // give the To field "Ann;Bo;".
            for (int i =0; i < size; i++) {
                entry = (RoomInvitee) list.entries.elementAt(i);
                if (entry.flagged) {
                    vector.addElement(entry.label);
                    name += entry.name + ";";
                }
            }
            broadcastIds = new String[vector.size()];
            vector.copyInto(broadcastIds);
            showBroadcastMessage(name);
        } else if (list.title.equals("Group List")) {
            int size = list.entries.size();
            Vector vector = new Vector();
            String name = "";
            
            // Each flagged group is expanded into its members' ids. The To field lists the group
            // names.
            for (int i =0; i < size; i++) {
                entry = (RoomInvitee) list.entries.elementAt(i);
                if (entry.flagged) {
                    name += entry.name + ";";
                    Vector groupMembers = registry.getGroupEntry(entry.name).members;
                    for (int j=0; j < groupMembers.size(); j++) {
                        BuddyEntry member = (BuddyEntry) groupMembers.elementAt(j);
                        vector.addElement(member.id);
                    }
                }
            }
            broadcastIds = new String[vector.size()];
            vector.copyInto(broadcastIds);
            showBroadcastMessage(name);
        } else if (list.title.equals("Invite to Room")) {
            int size = list.entries.size();
            Vector vector = new Vector();
            for (int i = 0; i < size; i++) {
                entry = (RoomInvitee) list.entries.elementAt(i);
                if (entry.flagged) {
                    vector.addElement(entry.label);
                }
            }
            String[] chosen = new String[vector.size()];
            vector.copyInto(chosen);
            // title2 holds the room id set when the checklist was opened.
            connection.inviteToRoom(list.title2, chosen);
        }
        canvasManager.closeScreen(list.name, true);
        canvasManager.reset();
    }
    
    /**
     * For an avatar upload, the decoded image is set before prepare runs, and the raw bytes and
     * state are set after it. For a photo share, null data falls back to the bytes last stored on
     * the uploader, and the photo is sent to the uploader's target.
     */
    public final void handleUpload(byte[] imageData, String id) {
        if (id.equals("AVATAR_UPLOAD")) {
            AvatarUploader.getInstance().pending = true;
            AvatarUploader.getInstance().kind = id;
            AvatarUploader.getInstance().image = Image.createImage(imageData, 0, imageData.length);
            AvatarUploader.getInstance().prepare();
            AvatarUploader.getInstance().bytes = imageData;
            AvatarUploader.getInstance().state = 2;
        } else if (id.equals("SharePhoto")) {
            if (imageData == null) {
                imageData = AvatarUploader.getInstance().bytes;
            }
            
            if (imageData != null) {
                try {
                    connection.sendPhoto(AvatarUploader.getInstance().target, imageData.length, imageData);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            
        }
    }
    
    /**
     * Builds a display-ready message. The wrap width is 40 pixels less than the larger of the chat
     * screen's width and the screen width; a 240-pixel screen gives 200. Own messages read "alias:
     * text", or "You: text" when the alias is blank. Other messages flagged as mine show
     * "<time>text", and the rest show "<nick> text".
     */
    public final ChatMessage buildChatMessage(String roomId, String sender, String data, String time, boolean mine, String color) {
        String[] lines;
        int width = canvasManager.screenWidth - 40;
        MenuScreen canvas = canvasManager.getCanvas("ChatCanvas");
        if (canvas != null) {
            int newWidth = canvas.width - 40;
            
            if (newWidth < canvasManager.screenWidth - 40)
                newWidth = canvasManager.screenWidth - 40;
            width = newWidth;
        }
        
        String alias;
        String pureData;
        String nick = sender;
        // The nick is the id before '@', replaced by the registry nick when the sender is a known
        // buddy.
        int atIndex = sender.indexOf("@");
        if (atIndex != -1)
            nick = nick.substring(0, atIndex);
        BuddyEntry mem = BuddyRegistry.getInstance().findBuddy(sender);
        if (mem != null)
            nick = mem.getNick();
        if (sender.indexOf(MainController.getInstance().selfId) != -1) {
            alias = MessageSender.getInstance().alias;
            if (alias == null || alias.trim().length() == 0)
                alias = "You";
            pureData = alias + ": " + data;
        } else {
            if (mine)
                pureData = "<" + time + ">" + data;
            else
                pureData = "<" + nick + "> " + data;
        }
        
        // Tags are replaced before wrapping so the wrap sees their replacement text. Each wrapped
        // line is then passed through again.
        pureData = InlineSpriteText.getInstance().replaceTags(pureData);
        Vector vector = ImageUtils.wrapText(pureData, UiTheme.smallFont, 5, width);
        lines = new String[vector.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) vector.elementAt(i);
            lines[i] = InlineSpriteText.getInstance().replaceTags(lines[i]);
        }
        vector.removeAllElements();
        return new ChatMessage(roomId, sender, lines, time, color);
    }
    
    public final void handleRoomList(ChatRoom room) {
        if (canvasManager.getCanvas("RoomListCanvas") != null) {
            RoomListForm canvas = (RoomListForm) canvasManager.getCanvas("RoomListCanvas");
            canvas.selectRoom(room);
        }
    }
    
    /**
     * When a number was already stored, the settings, file and avatar stores are cleared and the
     * saved password is forgotten. In every case presence resets to 1, the new number is stored
     * and a connection starts.
     */
    public final void changeMobileNumber(String mobileNumber) {
        if (connection.mobileNumber != null && connection.mobileNumber.length() > 0) {
            FileStore.getInstance();
            FileStore.clearStore("mainSettings");
            FileStore.getInstance();
            FileStore.clearStore("FileStore");
            FileStore.getInstance();
            FileStore.clearStore("AvatarRegistry");
            password = "";
            rememberPassword = false;
        }
        presence = 1;
        FileStore.getInstance().putBytes("mainSettings", "mobileNumber", mobileNumber.getBytes(), 'S');
        connection.mobileNumber = mobileNumber;
        connect();
    }
    
    /**
     * Moves enrollment to step 3 and connects only when the connection is not ready.
     */
    public final void setMobileNumber(String mobileNumber) {
        connection.mobileNumber = mobileNumber;
        setEnrollStatus(3);
        if (!connection.isReady())
            connect();
    }
    
    /**
     * When not ready, the PIN is stored on the connection after connect is called and nothing more
     * is sent here. When ready, it is submitted right away.
     */
    public final void submitPin(String pinNumber) {
        if (!connection.isReady()) {
            connect();
            connection.pin = pinNumber;
            return;
        }
        
        showProgress("Processing the PIN");
        connection.submitPin(connection.mobileNumber, pinNumber);
    }
    
    /**
     * The credentials are stored on the connection before the readiness check, so a deferred
     * enrollment still has them once the connection is up.
     */
    public final void enroll(String password, String email) {
        connection.email = email;
        connection.password = password;
        if (!connection.isReady()) {
            connect();
            return;
        }
        
        showProgress("Enrolling...");
        connection.enroll(connection.mobileNumber, password, email, connection.mode);
    }
    
    /**
     * Writes to storage first, then narrows the value to short for the field.
     */
    public final void setEnrollStatus(int status) {
        FileStore.getInstance().putBytes("mainSettings", "enrollStatus", String.valueOf(status).getBytes(), 'N');
        enrollStatus = (short) status;
    }
    
    /**
     * Sends one refresh request for each room the message store knows.
     */
    public static void refreshChatRooms() {
        for (int i = 0, size = MessageStore.getInstance().groups.size(); i < size; i++) {
            String room = ((ChatRoom) MessageStore.getInstance().groups.elementAt(i)).name;
            MessageSender.getInstance().send("CHAT|REFRESH|" + room + "|");
        }
        
    }
    
    public final void sendLogin(Account acct) {
       showProgress("Logging " + acct.name + " account....");
       connection.login(acct.type, acct.name, acct.password, connection.mode);
    }
    
    /**
     * Runs only while the list is still null. Stored "2|1|Hi|3|Out|" gives the entries "1|Hi" and
     * "3|Out". A count that is not a number is printed and leaves the list empty.
     */
    private void loadCustomStatus(RecordStore settings) {
        if (customStatusList == null) {
            customStatusList = new Vector();
            String popupStatus = FileStore.getInstance().getString("mainSettings", "customStatus", "0|", settings);
            PacketReader reader = new PacketReader();
            reader.setData(popupStatus.getBytes());
            String format = reader.readString();
            if (format.length() == 0)
                return;
            try {
                String item;
                int size = Integer.parseInt(format);
                for (int i=0; i < size; i++) {
                    format = reader.readString();
                    popupStatus = reader.readString();
                    item = format + "|" + popupStatus;
                    customStatusList.addElement(item);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Each entry already contains its own '|', so appending one more per entry writes the code and
     * text pair that loadCustomStatus reads back.
     */
    private void saveCustomStatuses() {
        String data = customStatusList.size() + "|";
        for (int i=0, size = customStatusList.size(); i < size; i++) {
            data += customStatusList.elementAt(i) + "|";
        }
        FileStore.getInstance().putBytes("mainSettings", "customStatus", data.getBytes(), 'S');
    }
    
    /**
     * Indices outside the list, or any index when the list is empty, are ignored.
     */
    public final void removeCustomStatus(int index) {
        int size;
        if ((size = customStatusList.size()) > 0 && index >= 0 && index < size) {
            customStatusList.removeElementAt(index);
            saveCustomStatuses();
        }
    }
    
    public final Account getImAccount(int index) {
        return (Account) imAccounts.elementAt(index);
    }
    
    public final void removeImAccount(int index) {
        imAccounts.removeElementAt(index);
        saveImAccounts();
    }
    
    /**
     * Writes four fields per account (name, password, type, extra), the same order loadImAccounts
     * reads.
     */
    private void saveImAccounts() {
        String data = imAccounts.size() + "|";
        Account account;
        for (int i=0, size = imAccounts.size(); i < size; i++) {
            account = getImAccount(i);
            data += account.name + "|" + account.password + "|" + account.type + "|" + account.extra + "|";
        }
        FileStore.getInstance().putBytes("mainSettings", "IMList", data.getBytes(), 'S');
    }
    
    /**
     * Replaces the account list. A count that is not a number is printed and keeps the accounts
     * read so far.
     */
    private void loadImAccounts(RecordStore settings) {
        imAccounts = new Vector();
        String data = FileStore.getInstance().getString("mainSettings", "IMList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(data.getBytes());
        String count = reader.readString();
        if (count.length() == 0)
            return;
        try {
            int size = Integer.parseInt(count);
            for (int i=0; i < size; i++) {
                Account item = new Account(this);
                item.name = reader.readString();
                item.password = reader.readString();
                item.type = reader.readString();
                item.extra = reader.readString();
                imAccounts.addElement(item);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads four fields per entry in the order savePhotoHistory writes them. With nothing stored,
     * the "0|" default gives an empty list.
     */
    private void loadPhotoHistory(RecordStore settings) {
        photoHistory = new Vector();
        String data = FileStore.getInstance().getString("mainSettings", "photoHistory", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(data.getBytes());
        int size = Integer.parseInt(reader.readString());
        for (int i=0; i < size; i++) {
            String[] item = new String[4];
            item[0] = reader.readString();
            item[1] = reader.readString();
            item[2] = reader.readString();
            item[3] = reader.readString();
            photoHistory.addElement(item);
        }
    }
    
    /**
     * Writes "count|" followed by sender, time, path and target for each entry.
     */
    private void savePhotoHistory() {
        int size = photoHistory.size();
        StringBuffer buffer = new StringBuffer();
        buffer.append(size);
        buffer.append('|');
        String[] item;
        for (int i=0; i < size; i++) {
            item = (String[]) photoHistory.elementAt(i);
            buffer.append(item[0]);
            buffer.append('|');
            buffer.append(item[1]);
            buffer.append('|');
            buffer.append(item[2]);
            buffer.append('|');
            buffer.append(item[3]);
            buffer.append("|");
        }
        FileStore.getInstance().putBytes("mainSettings", "photoHistory", buffer.toString().getBytes(), 'S');
    }
    
    /**
     * With more than ten entries stored, the oldest is removed before appending, so the list holds
     * at most eleven.
     */
    public final void addPhotoHistory(String[] item) {
        if (photoHistory.size() > 10)
            photoHistory.removeElementAt(0);
        photoHistory.addElement(item);
        savePhotoHistory();
    }
    
    /**
     * Wraps the four values in the entry layout the history list reads, appends it without a size
     * check, and saves.
     */
    public final void addPhotoEntry(String sender, String time, String path, String target) {
        String[] entry = new String[4];
        entry[0] = sender;
        entry[1] = time;
        entry[2] = path;
        entry[3] = target;
        photoHistory.addElement(entry);
        savePhotoHistory();
    }
    
    /**
     * Reads five fields per badge (label, group, path, name, tag). Each badge loads before it is
     * registered, and the group order is sorted once at the end.
     */
    private static void loadSmileys(String smileys) {
        PacketReader reader = new PacketReader();
        reader.setData(smileys.getBytes());
        String code;
        String group;
        String path;
        String name;
        String tag;
        Badge badge;
        int size = Integer.parseInt(reader.readString());
        for (int i=0; i < size; i++) {
            code = reader.readString();
            group = reader.readString();
            path = reader.readString();
            name = reader.readString();
            tag = reader.readString();
            
            badge = new Badge();
            badge.label = code;
            badge.group = group;
            badge.path = path;
            badge.name = name;
            badge.tag = tag;
            badge.load();
            InlineSpriteText.getInstance().addSprite(badge);
        }
        InlineSpriteText.getInstance().sortGroupOrder();
        
    }
    
    /**
     * Writes every registered sprite's five fields in the order loadSmileys reads them.
     */
    private static void saveSmileys() {
        int size = InlineSpriteText.getInstance().sprites.size();
        
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(size));
        sb.append("|");
        Badge item;
        for (int i=0; i < size; i++) {
            item = (Badge) InlineSpriteText.getInstance().sprites.elementAt(i);
            sb.append(item.label);
            sb.append("|");
            sb.append(item.group);
            sb.append("|");
            sb.append(item.path);
            sb.append("|");
            sb.append(item.name);
            sb.append("|");
            sb.append(item.tag);
            sb.append("|");
        }
        String data = sb.toString();
        FileStore.getInstance().putBytes("ybprops", "smileylist", data.getBytes(), 'S');
    }
    
    // mode 0 removes a smiley pack, any other mode a status pack
    private void deleteSmileyPack(String tag, int mode) {
        boolean deleted = false;
	if (mode == 0) {
            SpriteSet pack;
            Badge item;
            pack = (SpriteSet)
                InlineSpriteText.getInstance().spriteLists.remove(tag);
            if (pack != null) {
                int size = InlineSpriteText.getInstance().sprites.size();
                // The index advances only when nothing was removed, so the element that shifts
                // into a removed slot is still checked.
                for (int i = 0; i < size; ) {
                    item = (Badge)
                        InlineSpriteText.getInstance().sprites.elementAt(i);
                    if (item.tag.equals(tag)) {
                        InlineSpriteText.getInstance().sprites.removeElementAt(i);
                        size--;
                    } else
                        i++;
                }
                int count2 = pack.badges.size();
                boolean removed = false;
                SpriteGroup spriteGroup;
                for (int i = 0; i < count2; i++) {
                    item = (Badge)
                        pack.badges.elementAt(i);
                    spriteGroup = (SpriteGroup)
                        InlineSpriteText.getInstance().groups.get(item.label);
                    if (spriteGroup == null)
                        continue;
                    int count3 = spriteGroup.sprites.size();
                    for (int j = 0; j < count3; j++) {
                        Badge badge = (Badge)
                            spriteGroup.sprites.elementAt(j);
                        if (badge.tag.equals(item.tag)) {
                            spriteGroup.index = 0;
                            spriteGroup.sprites.removeElementAt(j);
                            if (spriteGroup.sprites.size() == 0)
                                InlineSpriteText.getInstance().groups.remove(item.label);
                            if (!removed) {
                                // The removed flag limits the file deletion to once per pack,
                                // using the path of the first badge matched.
                                FileStore.getInstance().deleteRecord("FileSystem", item.path);
                                removed = true;
                            }
                            break;
                        }
                    }
                }
                deleted = true;
            }
            if (deleted)
                saveSmileys();
	} else {
            WeightedChoice deletedDesc;
            StatusGroup deletedGroup;
            ItemList group = (ItemList)
                AvatarSet.getInstance().groupsByName.remove(tag);
            // Status packs follow the same steps as smiley packs, working on AvatarSet's statuses,
            // groups and labels, and deleting the hint file of the first match.
            if (group != null) {
                int size = AvatarSet.getInstance().statuses.size();
                for (int i = 0; i < size; ) {
                    deletedDesc = (WeightedChoice)AvatarSet.getInstance().statuses.elementAt(i);
                    if (deletedDesc.tag.equals(tag)) {
                        AvatarSet.getInstance().statuses.removeElementAt(i);
                        size--;
                    } else
                        i++;
                }
                int count2 = group.items.size();
                boolean removed = false;
                for (int i = 0; i < count2; i++) {
                    deletedDesc = (WeightedChoice)
                        group.items.elementAt(i);
                    deletedGroup = (StatusGroup)
                        AvatarSet.getInstance().byLabel.get(deletedDesc.label);
                    if (deletedGroup == null)
                        continue;
                    int count3 = deletedGroup.items.size();
                    for (int j = 0; j < count3; j++) {
                        WeightedChoice descriptor = (WeightedChoice)
                            deletedGroup.items.elementAt(j);
                        if (descriptor.tag.equals(deletedDesc.tag)) {
                            deletedGroup.index = 0;
                            deletedGroup.items.removeElementAt(j);
                            if (deletedGroup.items.size() == 0)
                                AvatarSet.getInstance().byLabel.remove(deletedDesc.label);
                            if (!removed) {
                                FileStore.getInstance().deleteRecord("FileSystem", deletedDesc.hint);
                                removed = true;
                            }
                            break;
                        }
                    }
                }
                deleted = true;
            }
            if (deleted)
                saveStatuses();
	}
    }
    
    /**
     * Writes the colour pairs under the theme id as "count|key|value|…". The image URLs go under
     * id plus "-images", and only when there are any.
     */
    private static void saveProps(String id, Hashtable colors, Hashtable urls) {
        StringBuffer sb = new StringBuffer();
        sb.append(colors.size());
        sb.append('|');
        Enumeration coll = colors.keys();
        String label;
        String value;
        while (coll.hasMoreElements()) {
            label = (String) coll.nextElement();
            value = (String) colors.get(label);
            sb.append(label);
            sb.append('|');
            sb.append(value);
            sb.append('|');
        }
        
        String data = sb.toString();
        FileStore.getInstance().putBytes("ybprops", id, data.getBytes(), 'S');
        if (!urls.isEmpty()) {
            sb = new StringBuffer();
            sb.append(urls.size());
            sb.append('|');
            coll = urls.keys();
            while (coll.hasMoreElements()) {
                label = (String) coll.nextElement();
                value = (String) urls.get(label);
                sb.append(label);
                sb.append('|');
                sb.append(value);
                sb.append('|');
            }
            data = sb.toString();
            FileStore.getInstance().putBytes("ybprops", id + "-images", data.getBytes(), 'S');
        }
    }
    
    /**
     * Writes each status's label, spec, hint, prefix and tag, the order loadStatuses reads.
     */
    public static void saveStatuses() {
        int size = AvatarSet.getInstance().statuses.size();
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(size));
        
        sb.append("|");
        WeightedChoice item;
        for (int i=0; i < size; i++) {
            item = (WeightedChoice) AvatarSet.getInstance().statuses.elementAt(i);
            sb.append(item.label);
            sb.append("|");
            sb.append(item.spec);
            sb.append("|");
            sb.append(item.hint);
            sb.append("|");
            sb.append(item.prefix);
            sb.append("|");
            sb.append(item.tag);
            sb.append("|");
        }
        String data = sb.toString();
        
        FileStore.getInstance().putBytes("ybprops", "statuslist", data.getBytes(), 'S');
    }
    
    /**
     * Vector.contains compares with equals, which for arrays means identity, so only the very same
     * array object is skipped. The list is saved in both cases.
     */
    private void addTheme(String[] item) {
        if (!themeList.contains(item))
            themeList.addElement(item);
        saveThemes();
    }
    
    /**
     * Writes each item's length before its fields. loadProperties skips that length and reads
     * exactly three fields.
     */
    private void saveThemes() {
        int size = themeList.size();
        String[] item;
        StringBuffer sb = new StringBuffer();
        sb.append(size);
        sb.append('|');
        for (int i=0; i < size; i++) {
            item = (String[]) themeList.elementAt(i);
            int items = item.length;
            sb.append(items);
            sb.append('|');
            for (int j=0; j < items; j++) {
                sb.append(item[j]);
                sb.append('|');
            }
        }        
        String data = sb.toString();
        FileStore.getInstance().putBytes("mainSettings", "themelist", data.getBytes(), 'S');
    }
    
    /**
     * Loads themes, smileys, statuses and the group order. When either stored list is still the
     * empty "0|", the bundled XML defaults are parsed and saved instead. It then applies the
     * selected theme's image URLs, builds the theme images and publishes the theme values as
     * themeMap.
     */
    private void loadProperties() {
        FileStore.getInstance();
        RecordStore smileyStore = FileStore.openRecordStore("ybprops");
        String smileys = FileStore.getInstance().getString("ybprops", "smileylist", "0|", smileyStore);
        String ordering = FileStore.getInstance().getString("ybprops", "smileygroupindexes", "0|", smileyStore);
        
        String statuses = FileStore.getInstance().getString("ybprops", "statuslist", "0|", smileyStore);
        // The theme list lives in the settings store, which is not open here, so no store handle
        // is passed.
        String themeLists = FileStore.getInstance().getString("mainSettings", "themelist", "0|");
        PacketReader reader = new PacketReader();
        themeList = new Vector();
        reader.setData(themeLists.getBytes());
        int size = Integer.parseInt(reader.readString());
        String[] item;
        for (int i=0; i < size; i++) {
            // skip the stored item count
            reader.readString();
            item = new String[3];
            item[0] = reader.readString();
            item[1] = reader.readString();
            item[2] = reader.readString();
            themeList.addElement(item);
        }
        // A length of 2 means the stored value is the empty "0|".
        if (statuses.length() == 2 || smileys.length() == 2) {
            // nothing stored yet: load the bundled defaults
            InputStream propsStream = null;
            try {
                propsStream = getClass().getResourceAsStream("/files/ybprops.xml");
                ConfigParser.getInstance().parse(propsStream);
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    propsStream.close();
                } catch (IOException ex) {
                }
            }
            // After a successful default parse, smileys and statuses are saved, and the parsed
            // theme is stored, selected, loaded and added to the list. lastThemeId is cleared so
            // that a later parse does not store it again.
            if (ConfigParser.getInstance().isParsed()) {
                saveSmileys();
                saveStatuses();                    
                String themeId;
                if ((themeId = ConfigParser.getInstance().lastThemeId) != null) {
                    saveProps(themeId, ConfigParser.getInstance().themeColors, ConfigParser.getInstance().themeUrls);
                    FileStore.getInstance().putBytes("mainSettings", "themeSelected", themeId.getBytes(), 'S');
                    String[] description = ConfigParser.getInstance().themeDescription;
                    loadTheme(themeId);
                    addTheme(description);
                    ConfigParser.getInstance().lastThemeId = null;
                }
            }
        } else {
            loadingStatus = "Loading Themes ...";
            loadTheme(selectedTheme);
            loadingStatus = "Loading Smileys ...";
            loadSmileys(smileys);
            loadingStatus = "Loading Statuses ...";
            loadStatuses(statuses);
        }
        // A value longer than "0|" holds at least one "tag|index" pair. Tags with no loaded group
        // are skipped.
        if (ordering.length() > 2) {
            reader = new PacketReader();
            reader.setData(ordering.getBytes());
            int gSize = Integer.parseInt(reader.readString());
            String tag;
            String index;
            for (int i=0; i < gSize; i++) {
                tag = reader.readString();
                index = reader.readString();
                SpriteGroup container = InlineSpriteText.getInstance().getGroup(tag);
                if (container != null)
                    container.index = Integer.parseInt(index);
            }
        }
        // For a theme other than the default, its stored image URLs are copied into UiTheme before
        // images are rebuilt.
        if (!selectedTheme.equals("default")) {
            String imageIds = FileStore.getInstance().getString("ybprops", selectedTheme + "-images", "0|", smileyStore);
            reader = new PacketReader();
            reader.setData(imageIds.getBytes());
            int urlSize = Integer.parseInt(reader.readString());
            for (int i=0; i < urlSize; i++) {
                String index = reader.readString();
                String url = reader.readString();
                UiTheme.getInstance().images.put(index, url);
            }
            canvasManager.reloadImages();
        }
        
        try {
            smileyStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadThemeImages();
        themeMap = UiTheme.getInstance().values;
    }
    
    /**
     * Applies a stored theme and reloads images while the progress dialog is up. The message warns
     * that some images change only after a restart.
     */
    public final void changeTheme(String id) {
        showProgress("Changing Theme...");
        loadTheme(id);
        canvasManager.reloadImages();
        dismissProgress();
        showMessage("", "Some images will take effect after you restart the application", 0);
    }
       
    /**
     * Removes the theme at index from the list, deletes its colour and image records, falls back
     * to the default theme and refreshes the open theme list.
     */
    public final void deleteTheme(String id, int index) {
        showProgress("Deleting " + id + " Theme...");
        themeList.removeElementAt(index);
        FileStore.getInstance().deleteRecord("ybprops", id);
        FileStore.getInstance().deleteRecord("ybprops", id + "-images");
        saveThemes();
        loadTheme("default");
        canvasManager.reloadImages();
        showThemeList();
        showMessage("", "Some images will take effect after you restart the application", 0);
        dismissProgress();
    }
    
    /**
     * Copies a stored theme's key and value pairs into UiTheme and records it as selected. A
     * missing record reads as "0|", adds nothing, and still marks the id as selected.
     */
    private static void loadTheme(String themeId) {
        PacketReader reader;
        UiTheme values = UiTheme.getInstance();
        String data = FileStore.getInstance().getString("ybprops", themeId, "0|");
        reader = new PacketReader();
        reader.setData(data.getBytes());
        int size = Integer.parseInt(reader.readString());
        for (int i = 0; i < size; i++) {
            values.put(reader.readString(), reader.readString());
        }
        FileStore.getInstance().putBytes("mainSettings", "themeSelected", themeId.getBytes(), 'S');
    }
    
    /**
     * Reads five fields per status. parseSpec runs before each status is added.
     */
    private static void loadStatuses(String data) {
        PacketReader reader = new PacketReader();
        reader.setData(data.getBytes());
        WeightedChoice desc;
        int size = Integer.parseInt(reader.readString());
        for (int i=0; i < size; i++) {
            desc = new WeightedChoice();
            desc.label = reader.readString();
            desc.spec = reader.readString();
            desc.hint = reader.readString();
            desc.prefix = reader.readString();
            desc.tag = reader.readString();
            desc.parseSpec();
            AvatarSet.getInstance().addStatus(desc);
        }
    }
    
    /**
     * Reads seven fields per widget. enabled is true only for the exact string "true".
     */
    private void loadWidgets(RecordStore settings) {
        widgetProps = new Vector();
        widgetList = new Vector();
        String rcWidget = FileStore.getInstance().getString("mainSettings", "widgetPropList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(rcWidget.getBytes());
        int size = Integer.parseInt(reader.readString());
        String str;
        WidgetInfo widget;
        for (int i = 0; i < size; i++) {
            widget = new WidgetInfo();
            str = reader.readString();
            widget.id = str;
            
            str = reader.readString();
            widget.name = str;
            
            str = reader.readString();
            widget.caption = str;
            
            str = reader.readString();
            widget.version = str;
            
            str = reader.readString();
            widget.author = str;
            
            str = reader.readString();
            widget.iconName = str;
            
            str = reader.readString();
            widget.enabled = str.equals("true");
            widgetProps.addElement(widget);
        }
    }
    
    /**
     * With no widgets, the record is deleted rather than written, so the loader falls back to its
     * "0|" default.
     */
    public final void saveWidgets() {
        int size = widgetProps.size();
        String data = size + "|";
        WidgetInfo widget;
        for (int i = 0; i < size; i++) {
            widget = (WidgetInfo) widgetProps.elementAt(i);
            data += widget.id + "|";
            data += widget.name + "|";
            data += widget.caption + "|";
            data += widget.version + "|";
            data += widget.author + "|";
            data += widget.iconName + "|";
            data += widget.enabled + "|";
        }
        if (size > 0)
            FileStore.getInstance().putBytes("mainSettings", "widgetPropList", data.getBytes(), 'S');
        else
            FileStore.getInstance().deleteRecord("mainSettings", "widgetPropList");
    }
    
    /**
     * Relies on widgetProps and widgetList sharing indices. It removes and saves the properties,
     * refreshes the menu, deletes every stored file listed in the widget's keys, removes and saves
     * the list entry, then updates an open widget list.
     */
    public final void deleteWidget(int index, String name) {
        KeyValueList widget = (KeyValueList) widgetList.elementAt(index);
        widgetProps.removeElementAt(index);
        saveWidgets();
        // a shortcut of the deleted widget goes too (it could no longer be loaded)
        refreshMenu(false);
        String[] files = new String[widget.count()];
        for (int j = 0, size2 = widget.count(); j < size2; j++) {
            files[j] = widget.keyAt(j);
        }
        FileStore.getInstance().deleteRecord("FileSystem", files);
        widgetList.removeElementAt(index);
        saveWidgetList();
        dismissProgress();
        showMessage("", name + " successfully deleted", 0);
        WidgetList canvas;
        if ((canvas = (WidgetList) canvasManager.getCanvas("WidgetListCanvas")) != null)
            canvas.removeItem(index);
    }
    
    /**
     * Replaces the widget with a matching id in place, keeping its position, or appends the item
     * when there is none, then saves.
     */
    public final void setWidgetValue(WidgetInfo item, String id) {
        int index = -1;
        WidgetInfo widget;
        for (int i = 0, size = widgetProps.size(); i < size; i++) {
            widget = (WidgetInfo) widgetProps.elementAt(i);
            if (widget.id.equals(id)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            widgetProps.setElementAt(item, index);
        } else {
            widgetProps.addElement(item);
        }
        saveWidgets();
    }
    
    /**
     * Parses the widget's stored widget.xml, resets the loader afterwards, and refreshes the
     * services of an open widget list. Parse errors are only printed.
     */
    public static void installWidget(String id) {
        String path = "widgets/" + id + "/widget.xml";
        byte[] data = FileStore.getInstance().getFile("FileSystem", path, true);
        try {
            WidgetLoader.getInstance().load(data, id);
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        WidgetLoader.getInstance();
        WidgetLoader.resetInstance();
        WidgetList list = (WidgetList) CanvasRegistry.getInstance().getCanvas("WidgetListCanvas");
        if (list != null)
            list.reloadServices();
    }
    
    /**
     * Sends the oldest queued request first. It always marks the defaults as sent, even with an
     * empty queue.
     */
    public final void sendNextRequest() {
        if (pendingRequests.size() > 0) {
            String request = (String) pendingRequests.elementAt(0);
            pendingRequests.removeElementAt(0);
            connection.requestWidget(request);
        }
        widgetDefaultsSent = true;
    }
    
    /**
     * Finds the widget by id, letting the last match win, clears the game state and sets its
     * folder. Files marked "I" are decoded into ImageStore; other files are parsed as page XML.
     * After each page, queued instant actions run only when the widget screen already exists and
     * is initialized.
     */
    public final void loadWidget(String id) {
        showProgress("Loading");
        KeyValueList widget = null;
        for (int i=0, size = widgetList.size(); i < size; i++) {
            KeyValueList item = (KeyValueList) widgetList.elementAt(i);
            if (item.name.equals(id)) {
                widget = item;
            }
        }
        
        int size = widget.count();
        String file;
        byte[] data;
        GameState.getInstance().clearState();
        GameState.getInstance().widgetFolder = id;
        for (int k=0; k < size; k++) {
            file = widget.keyAt(k);
            data = FileStore.getInstance().getFile("FileSystem", file, true);
            if (widget.valueAt(k).equals("I")) {
                Image img = null;
                try {
                    if (data != null) {
                        img = Image.createImage(new ByteArrayInputStream(data));
                        ImageStore.getInstance().putImage(file, img);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else if (data != null) {
                    KXmlParser parseSource = new KXmlParser();
                    try {
                        PageParser parser = new PageParser();
                        parseSource.setInput(new ByteArrayInputStream(data), null);
                        parser.parse(parseSource);
                        WidgetCanvas canvas = (WidgetCanvas) canvasManager.getCanvas("WidgetCanvas");
                        if (canvas != null && canvas.initialized && GameState.getInstance().instant != null) {
                            TemplateEngine.executeActions(GameState.getInstance().instant);
                            GameState.getInstance().instant = null;
                        }
                    } catch (XmlPullParserException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        dismissProgress();
    }
    
    public final void updateWidget(String name, String value) {
        pendingWidget.put(name, value);
    }
    
    /**
     * Starts an edit session by setting a flag and creating an empty list for updateWidget to
     * fill.
     */
    public final void beginWidgetEdit(String id) {
        editingWidget = true;
        pendingWidget = new KeyValueList(id);
    }
    
    /**
     * Ends the session by replacing the widget entry with the same name, or appending one, then
     * saving the list.
     */
    public final void endWidgetEdit(String id) {
        editingWidget = false;
        int index = -1;
        KeyValueList widget;
        for (int i=0, size = widgetList.size(); i < size; i++) {
            widget = (KeyValueList) widgetList.elementAt(i);
            if (widget.name.equals(id)) {
                index = i;
                break;
            }
        }
        
        if (index != -1) {
            widgetList.setElementAt(pendingWidget, index);
        } else {
            widgetList.addElement(pendingWidget);
        }
        saveWidgetList();
    }
    
    /**
     * Each widget is stored as "name|count|" followed by count key and value pairs.
     */
    private void loadWidgetList(RecordStore settings) {
        widgetList = new Vector();
        
        String rcWidget = FileStore.getInstance().getString("mainSettings", "widgetList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(rcWidget.getBytes());
        int size = Integer.parseInt(reader.readString());
        String str;
        KeyValueList pending;
        for (int i = 0; i < size; i++) {
            str = reader.readString();
            pending = new KeyValueList(str);
            
            int pendingSize = Integer.parseInt(reader.readString());
            for (int j = 0; j < pendingSize; j++) {
                pending.put(reader.readString(), reader.readString());
            }
            
            widgetList.addElement(pending);
        }
    }
    
    
    /**
     * Reads "count|id|…". With nothing stored the list is empty.
     */
    private void loadIgnoreList(RecordStore settings) {
        ignoreList = new Vector();
        
        String ignored = FileStore.getInstance().getString("mainSettings", "ignoreList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(ignored.getBytes());
        int size = Integer.parseInt(reader.readString());
        
        for (int i = 0; i < size; i++) {
            ignoreList.addElement(reader.readString());
        }
    }
    
    /**
     * Adds the id and flags the buddy only when the id is not listed yet. The list is saved in
     * both cases.
     */
    public final void ignoreContact(BuddyEntry buddy) {
        if (ignoreList.indexOf(buddy.id) == - 1) {
            ignoreList.addElement(buddy.id);
            buddy.ignored = true;
        }
        saveIgnoreList();
    }
    
    private void saveIgnoreList() {
        int size = ignoreList.size();
        StringBuffer buffer = new StringBuffer();
        buffer.append(size);
        buffer.append('|');
        for (int i = 0; i < size; i++) {
            buffer.append((String) ignoreList.elementAt(i));
            buffer.append('|');
        }
        FileStore.getInstance().putBytes("mainSettings", "ignoreList", buffer.toString().getBytes(), 'S');
    }
    
    
    /**
     * Writes each widget as name, count and its key and value pairs. One widget "w1" with the
     * single file "a" of type "I" gives "1|w1|1|a|I|". An empty list deletes the record.
     */
    private void saveWidgetList() {
        KeyValueList widget;
        int size = widgetList.size();
        StringBuffer buffer = new StringBuffer();
        buffer.append(size);
        buffer.append('|');
        for (int i = 0; i < size; i++) {
            widget = (KeyValueList) widgetList.elementAt(i);
            buffer.append(widget.name);
            buffer.append('|');
            
            buffer.append(widget.count());
            buffer.append('|');
            for (int j = 0; j < widget.count(); j++) {
                buffer.append(widget.keyAt(j));
                buffer.append('|');
                buffer.append(widget.valueAt(j));
                buffer.append('|');
            }
        }
        if (size > 0)
            FileStore.getInstance().putBytes("mainSettings", "widgetList", buffer.toString().getBytes(), 'S');
        else
            FileStore.getInstance().deleteRecord("mainSettings", "widgetList");
    }
    
    /**
     * Reads name, maxUsers and accessType triples, each resolved to a ChatRoom through the message
     * store. A header entry is then placed at index 0.
     */
    private void loadBookmarks(RecordStore settings) {
        bookmarkRooms = new Vector();
        
        String room = FileStore.getInstance().getString("mainSettings", "bookmarkRoomList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(room.getBytes());
        int size = Integer.parseInt(reader.readString());
        
        String name;
        String accessType;
        int maxUsers;
        for (int i = 0; i < size; i++) {
            name = reader.readString();
            maxUsers = Integer.parseInt(reader.readString());
            accessType = reader.readString();
            
            // Each triple is name, maxUsers and accessType, and maxUsers must parse as an int.
            ChatRoom gc = MessageStore.getInstance().getOrCreateGroup(name, maxUsers, accessType, true);
            bookmarkRooms.addElement(gc);
        }
        // header entry shown above the bookmarked rooms
        MenuEntry header = new MenuEntry();
        header.setLabel("Bookmark Rooms");
        bookmarkRooms.insertElementAt(header, 0);
    }
    
    private void saveBookmarks() {
        Object item;
        int size = bookmarkRooms.size();
        StringBuffer buffer = new StringBuffer();
        // The count is size minus 1 to leave out the header at index 0, and only ChatRoom entries
        // are written. For example, a header plus two rooms writes "2|" and then two
        // "name|maxUsers|accessType|" triples.
        buffer.append(size - 1);
        buffer.append('|');
        for (int i = 0; i < size; i++) {
            item = bookmarkRooms.elementAt(i);
            if (item instanceof ChatRoom) {
                ChatRoom room;
                room = (ChatRoom) item;
            
                buffer.append(room.name);
                buffer.append('|');
                buffer.append(room.maxUsers);
                buffer.append('|');
                buffer.append(room.accessType);
                buffer.append('|');
            }
        }
        FileStore.getInstance().putBytes("mainSettings", "bookmarkRoomList", buffer.toString().getBytes(), 'S');
    }
    
    /**
     * Sends one refresh per bookmarked room. The header fails the instanceof test and is skipped.
     */
    public final void refreshBookmarks() {
        Object item;
        int size = bookmarkRooms.size();
        for (int i = 0; i < size; i++) {
            item = bookmarkRooms.elementAt(i);
            if (item instanceof ChatRoom) {
                ChatRoom room;
                room = (ChatRoom) item;
                
                connection.send("CHAT|REFRESH|" + room.name + "|");
            }
        }
    }
    
    /**
     * Only rooms the message store knows can be bookmarked, and a room already listed is not added
     * twice.
     */
    public final void addBookmark(String id) {
        ChatRoom room = MessageStore.getInstance().getGroup(id);
        if (room != null) {
            if (!bookmarkRooms.contains(room)) {
                bookmarkRooms.addElement(room);
                saveBookmarks();
            }
        }
    }
    
    /**
     * Removes a known, bookmarked room and saves. Unknown rooms are ignored.
     */
    public final void removeBookmark(String room) {
        ChatRoom br = MessageStore.getInstance().getGroup(room);
        if (br != null) {
            if (bookmarkRooms.contains(br)) {
                bookmarkRooms.removeElement(br);
                saveBookmarks();
            }
        }
    }
    
    /**
     * Reads "users|" followed, for each user, by "id|count|", and for each message by roomId,
     * sender, the number of parts, the parts, time and color.
     */
    private void loadChatHistory(RecordStore settings) {
        chatHistory = new Hashtable();
        
        String history = FileStore.getInstance().getString("mainSettings", "chatHistoryList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(history.getBytes());
        int size = Integer.parseInt(reader.readString());
        String str;
        Vector vector;
        String user;
        String roomId;
        
        ChatMessage item;
        String time;
        String color;
        for (int i = 0; i < size; i++) {
            user = reader.readString();
            vector = new Vector();
            int count = Integer.parseInt(reader.readString());
            for (int j = 0; j < count; j++){
                roomId = reader.readString();
                str = reader.readString();
                int partsSize = Integer.parseInt(reader.readString());
                String[] parts = new String[partsSize];
                for (int k = 0; k < partsSize; k++) {
                    parts[k] = reader.readString();
                }        
                time = reader.readString();
                color = reader.readString();
                item = new ChatMessage(roomId, str, parts, time, color);
                vector.addElement(item);
            }
            
            chatHistory.put(user, vector);
        }
    }
    
    /**
     * Writes the layout loadChatHistory reads, iterating the table in its own key order.
     */
    private void saveChatHistory() {
        String user;
        Vector vector;
        StringBuffer buffer = new StringBuffer();
        buffer.append(chatHistory.size());
        buffer.append('|');
        ChatMessage message;
        for (Enumeration e = chatHistory.keys(); e.hasMoreElements();) {
            user = (String) e.nextElement();
            vector = (Vector) chatHistory.get(user);
            buffer.append(user);
            buffer.append("|");
            
            int count = vector.size();
            buffer.append(count);
            buffer.append("|");
            
            for (int i = 0; i < count; i++) {
                message = (ChatMessage) vector.elementAt(i);
                buffer.append(message.roomId);
                buffer.append('|');
                buffer.append(message.sender);
                buffer.append('|');
                
                int size = message.parts.length;
                buffer.append(size);
                buffer.append('|');
                for (int j = 0; j < size; j++) {
                    buffer.append(message.parts[j]);
                    buffer.append('|');
                }
                buffer.append(message.time);
                buffer.append('|');
                buffer.append(message.color);
                buffer.append('|');
            }
        }
        
        FileStore.getInstance().putBytes("mainSettings", "chatHistoryList", buffer.toString().getBytes(), 'S');
    }
    
    /**
     * Only messages for known buddies are kept. At maxHistory entries (10 by default) the oldest
     * is removed before appending, so the count stays at 10. Nothing is written to storage here.
     */
    public final void addChatMessage(String id, ChatMessage msg) {
        Vector vector;
        if (BuddyRegistry.getInstance().findBuddy(id) != null) {
            vector = null;
            if (chatHistory.containsKey(id)) {
                vector = (Vector) chatHistory.get(id);
            }
            if (vector == null)
                vector = new Vector();
            if (vector.size() >= maxHistory)
                vector.removeElementAt(0);
        
            vector.addElement(msg);
            chatHistory.put(id, vector);
        }
    }
    
    /**
     * Removes the buddy's key and saves. A buddy with no key causes no write.
     */
    public final void clearChatHistory(String id) {
        Vector vector;
        if (chatHistory.containsKey(id)) {
            vector = (Vector) chatHistory.get(id);
            if (vector != null) {
                vector.removeAllElements();
            }
            
            chatHistory.remove(id);
            saveChatHistory();
        }
    }
    
    /**
     * Replaces a conversation's messages with the stored history only when the history holds more.
     * The same ChatMessage objects end up shared by both lists.
     */
    public final void syncChatHistory(String id) {
        Vector vector;
        ChatSession currConvo;
        if (chatHistory.containsKey(id)) {
            vector = (Vector) chatHistory.get(id);
            if (vector != null && (currConvo = MessageStore.getInstance().findConversation(id)) != null) {
                int count = vector.size();
                if (currConvo.messages.size() < count) {
                    currConvo.messages.removeAllElements();
                    currConvo.messages = new Vector();
                    for (int i = 0; i < count; i++) {
                        currConvo.messages.addElement(vector.elementAt(i));
                    }
                }
            }
        }
    }
    
    /**
     * Reads key and value pairs. Keys that are not recognised are skipped, and a non-numeric
     * maxHistory would throw.
     */
    private void loadHistorySettings(RecordStore settings) {
        String temp;
        temp = FileStore.getInstance().getString("mainSettings", "historySettingList", "0|", settings);
        PacketReader reader = new PacketReader();
        reader.setData(temp.getBytes());
        int size = Integer.parseInt(reader.readString());
        String str;
        String value;
        
        for (int i = 0; i < size; i++) {
            str = reader.readString();
            value = reader.readString();
            
            if (str.equals("chatHistory"))
                chatHistoryEnabled = value.equals("true");
            else if (str.equals("maxHistory"))
                maxHistory = Integer.parseInt(value);
            else if (str.equals("photoHistory"))
                photoHistoryEnabled = value.equals("true");
        }
    }
    
    /**
     * The count is fixed at 3, matching the three pairs written after it.
     */
    public final void saveHistorySettings() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(3);
        buffer.append('|');
        
        buffer.append("chatHistory");
        buffer.append('|');
        buffer.append(chatHistoryEnabled);
        buffer.append('|');
        
        buffer.append("maxHistory");
        buffer.append('|');
        buffer.append(maxHistory);
        buffer.append('|');
        
        buffer.append("photoHistory");
        buffer.append('|');
        buffer.append(photoHistoryEnabled);
        buffer.append('|');
        
        FileStore.getInstance().putBytes("mainSettings", "historySettingList", buffer.toString().getBytes(), 'S');
    }
    
    /**
     * Writes each group's current index as "tag|index|". The emoticon list is then rebuilt so it
     * shows each group's new index.
     */
    public final void saveSmileyGroups() {
        int size = InlineSpriteText.getInstance().groups.size();
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(size));
        sb.append("|");
        String item;
        SpriteGroup container;
        for (Enumeration e = InlineSpriteText.getInstance().groups.keys(); e.hasMoreElements();) {
            item = (String) e.nextElement();
            container = InlineSpriteText.getInstance().getGroup(item);
            sb.append(item);
            sb.append("|");
            sb.append(container.index);
            sb.append("|");
        }
        String data = sb.toString();
        FileStore.getInstance().putBytes("ybprops", "smileygroupindexes", data.getBytes(), 'S');
        emoticonList = null;
        getEmoticonList();
    }
    
    /**
     * Creates an implicit LCDUI list with a Back command on first use. Later calls return the same
     * list.
     */
    public final List getEmoticonList() {
        //initialize the list upon request
        if (emoticonList == null) {
            emoticonList = new List("Emoticons", Choice.IMPLICIT);
            emoticonList.addCommand(new Command("Back", "Back", Command.BACK, 1));
            fillEmoticonList();
        }
        return emoticonList;
    }
    
    /**
     * Adds one row per non-empty group, using the badge at the group's current index. The icon is
     * a square frame cropped at y = frame times the image width; a 16-pixel-wide image at frame 2
     * is cropped at y = 32 as 16x16.
     */
    public final void fillEmoticonList() {
        for (Enumeration e = InlineSpriteText.getInstance().groups.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                SpriteGroup group = (SpriteGroup) InlineSpriteText.getInstance().groups.get(key);
                if (group != null && group.sprites.size() >= 1) {
                    Badge badge = (Badge) group.sprites.elementAt(group.index);

                    Image img = ImageCache.getInstance().getImage(badge.path);
                    int frames = badge.getFrame();
                    int frameW = img.getWidth();
                    Image image = Image.createImage(img, 0, frames * frameW, frameW, frameW, 0);

                    emoticonList.append(badge.label, image);
                }
            }
        
    }
    /**
     * Starts a new BackgroundTask thread on each call.
     */
    public final void startBackgroundTask() {
        new BackgroundTask(this).start();
    }
    
    /**
     * Looks up the buddy's avatar file name, decodes the file, and scales a copy to twice the
     * small font height minus 4, so a 14-pixel font gives 24x24. A missing file leaves the avatar
     * unchanged, and all screens are still refreshed.
     */
    public final void resizeAvatar(BuddyEntry buddy) {
        byte[] buffer = (byte[]) avatarRegistry.get(buddy.id);
        if (buffer != null) {
            canvasManager.setStatusText("Resizing Avatar of " + buddy.getNick());
            String file = new String(buffer);
            buddy.avatarFile = file;
            byte[] data = FileStore.getInstance().getFile("FileSystem", "avatar/" + file, true);
            if (data != null ) {
                try {
                    buddy.avatar = Image.createImage(new ByteArrayInputStream(data));
                    buddy.scaled = buddy.avatar;
                    int size = ((UiTheme.smallFont.getHeight() << 1) - 4);
                    if (buddy.avatar.getWidth() != size)
                        buddy.scaled = ImageUtils.scaleImage(buddy.avatar, size, size);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            canvasManager.refreshAll();
        }
    }
    
    /**
     * Parses each listed theme file. After each successful parse it rewrites the smiley list from
     * every registered sprite, saves statuses, and stores the parsed theme with its description.
     * Unlike the first-start path it does not select the theme.
     */
    public final void parseThemeFiles() {
        Vector files = ThemeFileIndex.getInstance().listFiles();
        int size = files.size();
        String id;
        byte[] data;
        for (int i = 0; i < size; i++) {
            id = (String)files.elementAt(i);
            data = FileStore.getInstance().getFile("FileSystem", id, true);
            InputStream propsStream = null;
            try {
                propsStream = new ByteArrayInputStream(data);
                ConfigParser.getInstance().parse(propsStream);
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            
            if (ConfigParser.getInstance().isParsed()) {
                int sizew = InlineSpriteText.getInstance().sprites.size();
        
                StringBuffer sb = new StringBuffer();
                sb.append(String.valueOf(sizew));
                sb.append("|");
                Badge item;
                for (int j=0; j < sizew; j++) {
                    item = (Badge) InlineSpriteText.getInstance().sprites.elementAt(j);
                    sb.append(item.label);
                    sb.append("|");
                    sb.append(item.group);
                    sb.append("|");
                    sb.append(item.path);
                    sb.append("|");
                    sb.append(item.name);
                    sb.append("|");
                    sb.append(item.tag);
                    sb.append("|");
                }
                String data2 = sb.toString();
                FileStore.getInstance().putBytes("ybprops", "smileylist", data2.getBytes(), 'S');
                // The pack's statuses are kept too, as the first-start parse keeps them.
                saveStatuses();
                String themeId;
                if ((themeId = ConfigParser.getInstance().lastThemeId) != null) {
                    saveProps(themeId, ConfigParser.getInstance().themeColors, ConfigParser.getInstance().themeUrls);
                    ConfigParser.getInstance().lastThemeId = null;
                    addTheme(ConfigParser.getInstance().themeDescription);
                }
            }
        }
    }
    
    /**
     * Sets presence to the active code, marks enrollment complete and closes the wizard if it is
     * open.
     */
    public final void setOnline() {
        presence = STATE_ACTIVE;
        setEnrollStatus(4);
        if (canvasManager.isShowing("EnrollmentCanvas")) {
            ((FormCanvas) canvasManager.getCanvas("EnrollmentCanvas")).closeForm();
        }
    }
    
    /**
     * Clearing the current displayable asks the device to move the app to the background. The
     * result is then checked to decide between marking the app minimized and restoring full screen
     * with a message. Platforms whose name has the prefix tested below are judged by whether the
     * current displayable is still shown; all others by whether it is now null.
     */
    public final void minimize() {
        Display.getDisplay(midlet).setCurrent(null);
        if (platform.startsWith("Sony")) {
            if (midlet.getDisplay().getCurrent().isShown()) {
                showMessage("", "Your phone  has no minimizing feature", 0);
                enterFullScreen();
                minimized = false;
            } else minimized = true;
        } else {
            if (midlet.getDisplay().getCurrent() == null) {
               minimized = true;
            } else {
                canvasManager.hide("MenuCanvas");
                enterFullScreen();
                minimized = false;
                showMessage("", "Your phone  has no minimizing feature", 0);
            }
        }
    }
    
    /**
     * Bytes already in hand are decoded and shown at once. Otherwise a fetcher thread is started
     * with the URL and a requested size of 70% of the screen, so a 240x320 screen asks for
     * 168x224.
     */
    public final void showPhoto(String url, byte[] data, String filename) {
    
        if (data != null) {
            Image img = Image.createImage(data, 0, data.length);
            showPhotoViewer(img, url);
        } else {
            HttpParams params = new HttpParams();
            params.setParam("URL", url);
            int height = canvasManager.screenHeight;
            int width = canvasManager.screenWidth;
            params.setParam("height", height * 70/100);
            params.setParam("width", width * 70/100);
        
            PhotoFetcher fetcher = new PhotoFetcher(this, params.toString(), url, filename);
            fetcher.start();
        }
    }
}
