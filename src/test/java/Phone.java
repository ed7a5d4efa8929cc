/*
 * Drives the game from tests inside this JVM. boot starts MicroEmulator headless with the system
 * class loader, then polls until DCDots.instance holds a MenuScreen whose screenId is not
 * negative. After that, press sends key events straight to DCDots.instance, and menu, game, panel
 * and itemRow read private fields of DCDots, MenuScreen and Panel by reflection. menu and game
 * give null while DCDots.instance is null, but press, panel and itemRow need boot to have run
 * first. confirm waits for a TextBox, fills it and fires its OK commands through the listener it
 * holds.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/** Test helper: runs the game headless in MicroEmulator in this JVM and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM and waits until the hub shows its first screen. */
    static synchronized void boot() {
        // A second call skips the start when DCDots.instance is already non-null, and only waits.
        if (DCDots.instance == null) {
            // Set before Headless.main so AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "Application"});
        }
        waitFor("the hub", new Check() {
            public boolean holds() {
                MenuScreen menu = menu();
                // Ready means the menu field is set and its screenId is not negative.
                return menu != null && menu.screenId >= 0;
            }
        });
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check) {
        // Polls every 20 ms for up to 20 s, then fails the test with an AssertionError that names
        // what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped as unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int keyCode) {
        // Both events go straight to the game object, so each press is a full press and release
        // with no hold time.
        DCDots.instance.keyPressed(keyCode);
        DCDots.instance.keyReleased(keyCode);
        sleep(200);
    }

    static MenuScreen menu() {
        return (MenuScreen) field("menu");
    }

    static GameScreen game() {
        return (GameScreen) field("game");
    }

    private static Object field(String name) {
        return DCDots.instance == null ? null : get(DCDots.instance, DCDots.class, name);
    }

    static Panel panel(int screen) {
        // The panel array is indexed by screen id, so a screen id outside the array throws.
        return ((Panel[]) get(menu(), MenuScreen.class, "panels"))[screen];
    }

    /** The row of the selectable item with this id in the panel the hub shows. */
    static int itemRow(int id) {
        Panel panel = panel(menu().screenId);
        int[] ids = (int[]) get(panel, Panel.class, "ids");
        int[] kinds = (int[]) get(panel, Panel.class, "kinds");
        for (int i = 0; i < ids.length; i++) {
            // Only entries of kind 0 count, and the first matching row wins.
            if (kinds[i] == 0 && ids[i] == id) {
                return i;
            }
        }
        throw new AssertionError("no item " + id + " on screen " + menu().screenId);
    }

    /** Types text into the TextBox that shows and presses its OK, as the player does. */
    static void confirm(String text) {
        final Display display = Display.getDisplay(Application.getInstance());
        Phone.waitFor("the TextBox", new Phone.Check() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // Both methods are read on Displayable with setAccessible, because the TextBox does not
        // expose its commands or listener.
        Vector commands = (Vector) call(box, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // Every OK command on the box is fired, not just the first one.
            if (command.getCommandType() == Command.OK) {
                ((CommandListener) call(box, "getCommandListener")).commandAction(command, box);
            }
        }
        Phone.sleep(200);
    }

    static Object get(Object owner, Class<?> type, String name) {
        try {
            // getDeclaredField only finds fields declared on exactly this class, not on its
            // superclasses.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(Displayable owner, String name) {
        try {
            Method method = Displayable.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
