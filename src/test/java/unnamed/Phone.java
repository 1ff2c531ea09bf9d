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

    /** On a fresh phone: Login, the number in the enrollment wizard, then the password in the log-in form. */
    public static void logIn(String number) throws Exception {
        reachLogInForm(number);
        logInForm();
    }

    /** On a fresh phone: Login, then the number in the enrollment wizard, which leads to the log-in form. */
    public static void reachLogInForm(String number) throws Exception {
        waitForDialog("enter your mobile number");
        key(FIRE);
        waitForScreen("EnrollmentCanvas");
        key(FIRE);
        type(number, "Ok");
        key(DOWN);
        key(FIRE);
    }

    /** In the log-in form (the cursor on the password): types the password, ticks "Sign in automatically" if asked, logs in. */
    public static void logInWith(String password, boolean remember) throws Exception {
        waitForScreen("LoginCanvas");
        key(FIRE);
        type(password, "Ok");
        key(DOWN);
        if (remember) {
            key(FIRE);
        }
        key(DOWN);
        key(FIRE);
    }

    /** In the log-in form: the password, Login, then closes "Login Complete". */
    public static void submitPassword() throws Exception {
        logInWith(PASSWORD, false);
        waitForDialog("Login Complete");
        key(FIRE);
    }

    /** "No" to the offer to upload an avatar, shown after a log-in while the phone keeps none. */
    public static void declineAvatarOffer() throws Exception {
        waitForDialog("no avatar yet");
        key(RIGHT_SOFT);
    }

    /** Waits for the dialog with the tip of the day. */
    public static void waitForTipOfTheDay() throws Exception {
        waitFor("the tip of the day", new Check() {
            public boolean ok() throws Exception {
                return dialog() != null && "Tip of the Day".equals(field(registry().getCanvas("HelperDialogCanvas"), "id"));
            }
        });
    }

    /** The log-in form: the password, Login, then the dialogs that follow a log-in. */
    public static void logInForm() throws Exception {
        submitPassword();
        declineAvatarOffer();
        waitForTipOfTheDay();
        key(FIRE);
        waitForScreen("RosterCanvas2");
    }

    private static boolean loggedInOnce;

    /**
     * Starts the program and logs alice in, on the first call only, so that the tests of a class share one phone
     * (surefire forks one JVM per test class).
     */
    public static void logInOnce() throws Exception {
        if (!loggedInOnce) {
            loggedInOnce = true;
            start();
            logIn(ALICE);
        }
    }

    /** Closes the dialogs and the windows until the launcher menu shows. */
    public static void backToLauncher() throws Exception {
        while (dialog() != null || !"MenuCanvas".equals(registry().currentName)) {
            key(dialog() != null ? FIRE : RIGHT_SOFT);
        }
    }

    /** Opens the Options menu of the current window and picks an item by its texts, e.g. "Manage Contact/Edit Contact". */
    public static void menu(String path) throws Exception {
        key(LEFT_SOFT);
        String[] texts = path.split("/");
        for (int t = 0; t < texts.length; t++) {
            MenuModel m = (MenuModel) field(registry().getCurrentScreen(), "currentMenu");
            int index = -1;
            for (int i = 0; i < m.size(); i++) {
                if (m.getItem(i).text.equals(texts[t])) {
                    index = i;
                }
            }
            assertTrue("no menu item " + texts[t], index >= 0);
            keys(DOWN, index - m.getSelectedIndex());
            key(FIRE);
        }
    }

    /** Makes a w x h PNG at the given path of the emulator's JSR-75 file root ("file:///" + path), e.g. "photos/cat.png". */
    public static File picture(String path, int w, int h) throws Exception {
        File file = new File(home, ".microemulator/filesystem/" + path);
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x80);
            }
        }
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    private static final StringBuffer output = new StringBuffer();

    /** From now on keeps what the program and the server stand-in print: their logs and the texts they "SMS". */
    public static void watchOutput() {
        final java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                synchronized (output) {
                    output.append(new String(b, off, len));
                }
            }
        }, true));
    }

    /** Waits until the output not yet matched matches the pattern; returns the match's last group (output up to it is dropped). */
    public static String waitForOutput(final String regex) throws Exception {
        final java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
        final String[] found = new String[1];
        waitFor("output matching " + regex, new Check() {
            public boolean ok() {
                synchronized (output) {
                    java.util.regex.Matcher m = p.matcher(output);
                    if (m.find()) {
                        found[0] = m.group(m.groupCount());
                        output.delete(0, m.end());
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** From now on keeps, in the returned cell, the last URL the program asks the platform to open (the emulator reports it). */
    public static String[] watchPlatformRequests() {
        final String[] request = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                request[0] = text;
            }
        });
        return request;
    }

    /** In the PhotoViewer: Open, Yes to downloading the picture, then waits until the platform is asked for the url. */
    public static void openViewedPicture(final String[] request, final String url) throws Exception {
        key(DOWN);
        key(FIRE); // Open
        waitForDialog("Downloading the  Picture");
        key(LEFT_SOFT);
        waitFor("the platform request for " + url, new Check() {
            public boolean ok() {
                return request[0] != null && request[0].endsWith(url);
            }
        });
    }

    /** On the launcher menu: moves the selection to the entry with the given text and opens it. */
    public static void launch(String text) throws Exception {
        waitForScreen("MenuCanvas");
        MenuCanvas menu = (MenuCanvas) registry().getCanvas("MenuCanvas");
        for (int i = 0; i < menu.items.size(); i++) {
            if (((MenuItem) menu.items.elementAt(i)).text.equals(text)) {
                keys(i < menu.selectedIndex ? UP : DOWN, Math.abs(i - menu.selectedIndex));
                key(FIRE);
                return;
            }
        }
        throw new AssertionError("no launcher entry " + text);
    }

    /** From now on records the duration of each vibration the program asks for (the emulator's device ignores them). */
    public static Vector watchVibrations() {
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        final Vector durations = new Vector();
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                device.getClass().getClassLoader(), new Class[] { org.microemu.device.Device.class },
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            durations.addElement(args[0]);
                        }
                        return m.invoke(device, args);
                    }
                }));
        return durations;
    }
}
