package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Run-time state of the open widget: its parsed pages and objects, the page shown, and the text
 * box that edits a form field (this is its command listener).
 */
public final class GameState implements CommandListener {
    private static GameState instance;

    /** Page id -> Page. */
    public Hashtable pages;
    /** Instance id -> ParamMap. */
    public Hashtable objects;
    /** Id of the page shown; set by the parser and by gotopage. */
    public String currentPageId;
    /** Start action of the widget, run once and then cleared. */
    public String instant;
    /** First attribute of the ysp tag; the session id of WIDGET|SUBMIT. */
    public String yspSource;
    /** Widget id; its images are widgets/<widgetFolder>/<name>. */
    public String widgetFolder;
    public boolean listsDirty;
    /** Model and key the text box edits. */
    public ParamMap currentForm;
    public String currentField;
    public TextBox textBox;
    public MainController mainController;

    public GameState() {
        this.pages = new Hashtable();
        this.objects = new Hashtable();
        this.mainController = MainController.getInstance();
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    public final Page getCurrentPage() {
        if (this.currentPageId == null) {
            return null;
        }
        return (Page) this.pages.get(this.currentPageId);
    }

    public final void clearState() {
        this.pages.clear();
        this.objects.clear();
        this.currentPageId = null;
        this.instant = null;
        this.yspSource = null;
        this.widgetFolder = null;
        this.currentForm = null;
        this.currentField = null;
        this.listsDirty = true;
    }

    public final void commandAction(Command c, Displayable d) {
        // Ok stores the text in the model; Ok and Back both return to the widget canvas.
        if (c.getCommandType() == Command.OK && this.currentForm != null) {
            this.currentForm.setString(this.currentField, this.textBox.getString());
        }
        this.mainController.enterFullScreen();
    }
}
