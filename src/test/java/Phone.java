import java.lang.reflect.Field;

/** Test helper: runs the game headless in MicroEmulator in this JVM and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM and waits until the hub shows its first screen. */
    static synchronized void boot() {
        if (DCDots.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "Application"});
        }
        waitFor("the hub", new Check() {
            public boolean holds() {
                MenuScreen menu = menu();
                return menu != null && menu.screenId >= 0;
            }
        });
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check) {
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
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int keyCode) {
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
        if (DCDots.instance == null) {
            return null;
        }
        try {
            Field f = DCDots.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(DCDots.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
