package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import static org.junit.Assert.assertTrue;

/**
 * Test harness: the server stand-in and the MIDlet in the headless emulator, in this JVM (surefire forks
 * one JVM per test class), driven as a user drives them: keys on MainCanvas, the dialogs, and the soft
 * commands of the native TextBox and List screens.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String ALICE = "63920000001", BOB = "63920000002", PASSWORD = "secret";
    private static boolean serverStarted;
    static File home;

    private Phone() {
    }

    /** Starts the server stand-in (once) and the program on a fresh phone; returns when the launcher shows. */
    public static MainController start() throws Exception {
        if (!serverStarted) {
            serverStarted = true;
            System.setProperty("chatserver.ads", "false");
            Thread server = new Thread() {
                public void run() {
                    try {
                        chatserver.ChatServer.main(new String[] { "110", "80", "stubs/data" });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            server.setDaemon(true);
            server.start();
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "org.d3s.main.YBMidlet" });
        waitFor("the launcher menu", new Check() {
            public boolean ok() {
                return registry().isShowing("MenuCanvas") && !registry().isShowing("SplashCanvas");
            }
        });
        return MainController.getInstance();
    }

    /** Ends the program and starts it again on the same phone (its record stores stay). */
    public static MainController restart() throws Exception {
        MessageSender.getInstance().disconnect();
        ((MainCanvas) field(MainController.getInstance(), "mainCanvas")).enabled = false;
        File classes = new File("target/classes/unnamed");
        String[] names = classes.list();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].endsWith(".class")) {
                continue;
            }
            Class c = Class.forName("unnamed." + names[i].substring(0, names[i].length() - 6));
            Field[] fields = c.getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                int m = fields[j].getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && fields[j].getType() == c) {
                    fields[j].setAccessible(true);
                    fields[j].set(null, null);
                }
            }
        }
        return start();
    }

    public static CanvasRegistry registry() {
        return CanvasRegistry.getInstance();
    }

    /** Presses and releases one key on the canvas, then lets a few frames pass. */
    public static void key(int code) throws Exception {
        MainCanvas canvas = (MainCanvas) field(MainController.getInstance(), "mainCanvas");
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
        m.setAccessible(true);
        m.invoke(canvas, new Object[] { new Integer(code) });
        Thread.sleep(250);
    }

    public static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** The text of the dialog now open, or null. */
    public static String dialog() throws Exception {
        MenuScreen d = registry().getCanvas("HelperDialogCanvas");
        return d == null ? null : (String) field(d, "text");
    }

    /** Waits for a dialog whose text contains the given words. */
    public static void waitForDialog(final String words) throws Exception {
        waitFor("a dialog with \"" + words + "\"", new Check() {
            public boolean ok() throws Exception {
                String text = dialog();
                return text != null && text.indexOf(words) >= 0;
            }
        });
    }

    /** Waits for the named window to be the current one. */
    public static void waitForScreen(final String name) throws Exception {
        waitFor("the window " + name, new Check() {
            public boolean ok() {
                return name.equals(registry().currentName);
            }
        });
    }

    /** The native screen (TextBox, List) the program has put on the display, or null while the canvas shows. */
    public static Displayable nativeScreen() throws Exception {
        Displayable d = Display.getDisplay((javax.microedition.midlet.MIDlet) field(MainController.getInstance(), "midlet")).getCurrent();
        return d instanceof MainCanvas ? null : d;
    }

    /** Types into the TextBox that is open and presses its command with the given label. */
    public static void type(String text, String command) throws Exception {
        waitFor("a text box", new Check() {
            public boolean ok() throws Exception {
                return nativeScreen() instanceof TextBox;
            }
        });
        ((TextBox) nativeScreen()).setString(text);
        command(command);
    }

    /** Picks a row of the native List that is open. */
    public static void choose(int index) throws Exception {
        waitFor("a list", new Check() {
            public boolean ok() throws Exception {
                return nativeScreen() instanceof List;
            }
        });
        List list = (List) nativeScreen();
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
        Thread.sleep(250);
    }

    /** Presses the soft command with the given label on the native screen that is open. */
    public static void command(String label) throws Exception {
        Displayable d = nativeScreen();
        Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d, new Object[0]);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                listener(d).commandAction(c, d);
                Thread.sleep(250);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        m.setAccessible(true);
        return (CommandListener) m.invoke(d, new Object[0]);
    }

    public static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls for up to 15 s. */
    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
