package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/**
 * Widgets (the server stand-in's samples demo and hello): defaults offered after login, add by id,
 * run a widget's pages, fill and submit its form, shortcut / leave / delete. One phone, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetsTest {
    static final String DEMO_CAPTION = "Pages, keys, menu, list, form and images";

    /** Keeps the output from before the phone starts. */
    @BeforeClass
    public static void watchTheOutput() {
        watchOutput();
    }

    /** Logs alice in (once), closes the windows back to the launcher and opens Widgets. */
    static void openList() throws Exception {
        logInOnce();
        backToLauncher();
        launch("Widgets");
        waitForScreen("WidgetListCanvas");
        waitFor("the list painted", new Check() {
            public boolean ok() throws Exception {
                return field(registry().getCanvas("WidgetListCanvas"), "itemCount").equals(new Integer(listed().size()));
            }
        });
    }

    /** The WidgetInfo rows of the open widget list. */
    static Vector listed() throws Exception {
        return (Vector) field(registry().getCanvas("WidgetListCanvas"), "services");
    }

    /** Opens the widget in the given row of the list and waits for its start alert. */
    static Page openWidget(int row, String alert) throws Exception {
        openList();
        keys(DOWN, row);
        key(FIRE);
        waitForScreen("WidgetCanvas");
        waitForDialog(alert);
        key(FIRE);
        return GameState.getInstance().getCurrentPage();
    }

    static MenuItem shortcut(String id) {
        Vector items = ((MenuCanvas) registry().getCanvas("MenuCanvas")).items;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (item.id == 100 && item.name.equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void test1OffersTheDefaultWidgetsOneByOne() throws Exception {
        openList();
        waitForOutput("<< #\\d+ WIDGET\\|LISTDEFAULT\\|");
        waitForDialog("download the Demo widget");
        key(FIRE);
        waitForOutput(">> #\\d+ WIDGET\\|END\\|demo\\|");
        waitForDialog("download the Hello widget"); // offered only after the first is in
        key(RIGHT);
        key(FIRE); // No drops the rest of the queue
        assertEquals(0, MainController.getInstance().pendingRequests.size());
        waitFor("the Demo row", new Check() {
            public boolean ok() throws Exception {
                return listed().size() == 1;
            }
        });
        WidgetInfo demo = (WidgetInfo) listed().elementAt(0);
        assertEquals("Demo", demo.name);
        assertEquals("Version: 1.0", demo.version);
        assertEquals("widgets/demo/icon.png", demo.iconName);
    }

    @Test
    public void test2AddsAWidgetByIdThatStaysAfterARestart() throws Exception {
        openList();
        menu("Add Widget");
        waitForScreen("AddWidget");
        key(FIRE);
        type("hello", "Ok");
        key(DOWN);
        key(FIRE);
        waitForOutput("<< #\\d+ WIDGET\\|GET\\|hello\\|");
        waitFor("hello installed", new Check() {
            public boolean ok() throws Exception {
                return MainController.getInstance().widgetProps.size() == 2 && dialog() == null;
            }
        });

        restart();
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        logInForm();
        openList();
        waitForDialog("download the Demo widget"); // the defaults are asked for once per run
        key(RIGHT);
        key(FIRE);
        assertEquals(2, listed().size());
        assertEquals("Hello", ((WidgetInfo) listed().elementAt(1)).name);
        keys(DOWN, 1);
        key(FIRE);
        waitForDialog("Hello again"); // its pages came back from the record store
        key(FIRE);
        key(FIRE); // its fire key runs closewidget
        waitForScreen("MenuCanvas");
    }

    @Test
    public void test3RunsAWidgetsKeysMenuListingAlertTickerAnimationAndImages() throws Exception {
        System.setProperty("chatserver.chunked", "true"); // the image service declares no length
        final Page main = openWidget(0, "Welcome to the demo");
        final ParamMap ball = (ParamMap) main.elementsById.get("ball");
        final String x = ball.getParam("posx");
        waitFor("the ball to bounce", new Check() {
            public boolean ok() {
                return !x.equals(ball.getParam("posx"));
            }
        });
        key(LEFT);
        assertEquals("stop", ball.getParam("animstate"));
        assertNotNull(ImageStore.getInstance().getImage("widgets/demo/ball.png"));
        key(DOWN);
        assertEquals(1, main.listIndex);
        key(UP);
        assertEquals(0, main.listIndex);

        key(LEFT_SOFT);
        assertTrue(main.menuOpen);
        key(DOWN);
        key(FIRE); // "Close menu"
        assertTrue(!main.menuOpen);
        key(LEFT_SOFT);
        key(FIRE); // "Form"
        assertEquals("form", GameState.getInstance().currentPageId);
        WidgetCanvas canvas = (WidgetCanvas) registry().getCanvas("WidgetCanvas");
        assertNotNull(field(canvas, "background")); // bg.png
        key(LEFT_SOFT); // back to main
        key(DOWN);
        key(FIRE); // the listing's second row: browse
        assertEquals("browse", GameState.getInstance().currentPageId);
        waitFor("the pointer-hit ticker", new Check() {
            public boolean ok() {
                for (int i = 0; i < registry().messages.size(); i++) {
                    if (((String[]) registry().messages.elementAt(i))[0].equals("Pointer hit")) {
                        return true;
                    }
                }
                return false;
            }
        });
        String url = "http://images.example/widgets/demo/pic.png";
        waitForOutput("http POST /ImageService/ImageManagerServlet URL=" + url + " \\d+x\\d+ -> \\d+ bytes");
        Image pic = ImageStore.getInstance().getImage(url);
        assertEquals(canvas.width * 40 / 100, pic.getWidth());
        key(FIRE); // compare: not 10 yet, so the score is bumped
        key(FIRE);
        waitForDialog("Score is 10");
        String since = waitForOutput("(?s)(.*)"); // all printed since pic.png came, the page painted again and again
        assertEquals(1, since.split("URL=http://images.example/widgets/demo/gone.png", -1).length - 1);
    }

    @Test
    public void test4FillsAndSubmitsAWidgetsForm() throws Exception {
        Page main = openWidget(0, "Welcome to the demo");
        key(LEFT_SOFT);
        key(FIRE); // menu "Form"
        key(FIRE);
        type("bob", "Ok"); // text box
        keys(DOWN, 2);
        key(FIRE); // checkbox
        key(DOWN);
        key(FIRE); // select
        waitForScreen("ComboList");
        key(DOWN);
        key(FIRE); // Nairobi
        waitForScreen("WidgetCanvas");
        key(DOWN);
        key(FIRE); // Send
        String fields = waitForOutput("<< #\\d+ (WIDGET\\|SUBMIT\\|demo\\|6\\|.*)");
        assertTrue(fields, fields.indexOf("|user|bob|") > 0 && fields.indexOf("|pass|secret|") > 0
                && fields.indexOf("|news|true|") > 0 && fields.indexOf("|city|NBO|") > 0);
        waitForDialog("Received 6 fields from demo.");
        key(FIRE);
        ParamMap form = (ParamMap) GameState.getInstance().getCurrentPage().elementsById.get("signup");
        String top = form.getParam("curry");
        key(DOWN); // the checkbox below Send fits in the form, which does not scroll to it
        assertEquals(top, form.getParam("curry"));
    }

    @Test
    public void test5SetsAShortcutLaunchesLeavesUnsetsAndDeletes() throws Exception {
        openList();
        menu("Set as Service");
        assertNotNull(shortcut("demo"));
        key(RIGHT_SOFT);
        launch(DEMO_CAPTION);
        waitForScreen("WidgetCanvas");
        waitForDialog("Welcome to the demo"); // its pages were loaded
        key(FIRE);
        key(RIGHT_SOFT);
        waitForDialog("Exit Widget");
        key(RIGHT);
        key(FIRE); // No: stays
        assertEquals("WidgetCanvas", registry().currentName);
        key(RIGHT_SOFT);
        waitForDialog("Exit Widget");
        key(FIRE);
        waitForScreen("MenuCanvas");

        openList();
        menu("Unset as Service");
        assertNull(shortcut("demo"));
        menu("Set as Service");
        menu("Delete ");
        waitForDialog("demo successfully deleted");
        key(FIRE);
        assertNull(shortcut("demo"));
        assertEquals(1, listed().size());
        assertEquals("Hello", ((WidgetInfo) listed().elementAt(0)).name);
        assertEquals(1, MainController.getInstance().widgetList.size());
        assertNull(FileStore.getInstance().getFile("FileSystem", "widgets/demo/main.xml", true));
    }
}
