import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of the minigame. The host loads it, starts it and then, every frame, updates it, draws
 * it and hands it the key events. It runs in two session states: 2 while its own menus are shown
 * and 4 while a round is played, and switches between them with showNextScreen. While paused it
 * shows its pause menu over everything. It also keeps the game's saved data in the record store
 * and holds the drawing and number helpers that the other screens share.
 */
public abstract class GameCanvas {

    /** Set when the player leaves the minigame; the host then drops it and shows the hub. */
    public static boolean done;

    /** The score of the last scored round, for the host. */
    public static int score;

    private static final String STORE = "minigame";

    /** Item id of the pause menu's row that resumes. */
    private static final int RESUME = 12;

    /** The pause menu: resume, and the rows the game adds. */
    public Panel menu;

    /** What is shown in place of the current menu panel while paused: the pause menu. */
    public Panel background;

    /** 2 while the game's own menus are shown, 4 while a round is played. */
    public int sessionState;

    public boolean paused;

    /** The bytes storeSaveData writes. */
    public byte[] saveData;

    protected GameCanvas() {
        menu = new Panel();
        menu.init(0, 8, 0);
        menu.setTitle(Platform.getString(609), (Image) null, 1);
        menu.addItem(0, 0, Platform.getString(612), (Image[]) null, RESUME);
        menu.setCommand(0, 0);
        menu.setCommand(RESUME, 1);
        menu.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        background = menu;
    }

    // ---- what the game provides ----

    public abstract void keyEvent(int type, int key);

    public abstract int tick(int delta);

    public abstract void paint(Graphics graphics);

    public abstract void onMessage(int[] request);

    public abstract void forwardKey(int type, int key);

    public abstract int getChoice(int eventId);

    public abstract void paintBackdrop(Graphics graphics);

    public abstract void setupSoftKeys(boolean add);

    public abstract void resetMode();

    public abstract void onClose();

    // ---- the host's calls ----

    /** Opens the game's root menu once loading is done. */
    public void start() {
        done = false;
        paused = false;
        sessionState = 2;
        resetMode();
        onClose();
    }

    /** One frame of logic; ms is the time since the last frame. */
    public void update(int ms) {
        if (paused) {
            int[] command = menu.update(ms);
            if (command != null) {
                if (command[1] == RESUME) {
                    onResume();
                } else if (command[0] == 1) {
                    onMessage(command);
                }
            }
            return;
        }
        if (sessionState == 4) {
            tick(ms);
        } else {
            getChoice(ms);
        }
        // a quit confirmed on the game's pause panel comes back as 1: show the root menu
        if (adjustInput(0) == 1) {
            resetMode();
            onClose();
        }
    }

    public void draw(Graphics g) {
        if (sessionState == 4) {
            paint(g);
            if (paused) {
                int x = Platform.getWidth() - menu.width >> 1;
                int y = Platform.getHeight() - menu.height >> 1;
                Panel.fillGradient(g, x, y, menu.width, menu.height, 10397814, 12632627, 4);
                drawBorder(g, x, y, menu.width, menu.height, 0);
                menu.paint(g, x, y);
            }
        } else {
            paintBackdrop(g);
        }
    }

    /** A key or command event: type 0 press, 1 release, 3 command. */
    public void handleEvent(int type, int code) {
        if (paused) {
            menu.handleKey(code, type);
        } else if (sessionState == 4) {
            keyEvent(type, code);
        } else {
            forwardKey(type, code);
        }
    }

    // ---- lifecycle the game builds on ----

    /** A round starts. */
    public void onShow() {
        sessionState = 4;
        paused = false;
    }

    /** Goes on after a pause. */
    public void onResume() {
        setPaused(false);
    }

    /** The value the game's screens act on: 1 asks for a pause. */
    public int adjustInput(int keys) {
        return keys;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            menu.select(0);
            menu.activate();
        }
    }

    /** From the menus a round starts; after a round the menus come back. */
    public void showNextScreen() {
        if (sessionState == 4) {
            sessionState = 2;
            onClose();
        } else {
            onShow();
        }
    }

    /** The player leaves the minigame. */
    public void reloadScreen() {
        done = true;
    }

    /** Fire after a round, while its save pass runs: the pass goes on to the after-round screens. */
    public void leaveGame() {
    }

    /** Adds or removes the game's rows in the pause menu. */
    public void setActive(boolean active) {
        setupSoftKeys(active);
    }

    /** Only a finished round changes the view; nothing is left to reset while it runs. */
    public void resetView() {
    }

    /** Hands the round's score to the host, added to the last one or replacing it. */
    public void showScore(int points, boolean replace) {
        score = replace ? points : score + points;
    }

    // ---- saved data ----

    public boolean hasSavedData() {
        return DCDots.readRecord(STORE) != null;
    }

    public DataInputStream openSavedData() {
        byte[] data = DCDots.readRecord(STORE);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public void storeSaveData() {
        DCDots.writeRecord(STORE, saveData);
    }

    /** Whether the ranking shows the player's own name. */
    public static boolean hasPlayerName() {
        return DCDots.player != null && DCDots.player.name != null;
    }

    // ---- numbers ----

    /** Fixed point with 8 fraction bits. */
    public static int toFixed(int value) {
        return value << 8;
    }

    public static int fromFixed(int value) {
        return value >> 8;
    }

    /** a * b / 256. */
    public static int scale(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    /** A random number from 0 up. */
    public static int random() {
        return RandomSource.nextRandom();
    }

    /** The text that says how long ago the last visit was, or -1 for none. */
    public static int getDayTextId(int days) {
        if (days <= 0) {
            return -1;
        }
        if (days == 1) {
            return 640;
        }
        if (days < 7) {
            return 641;
        }
        return days < 30 ? 642 : 643;
    }

    /** Makes the sound settings take effect. */
    public static void applyOptions() {
        Platform.setVolume(Platform.getSoundMode());
    }

    // ---- drawing ----

    /** Thickness of the frame drawn around boxes. */
    public static int getBorderSize() {
        return 3;
    }

    /**
     * Draws the frame just outside a box. Style 0 is the plain frame; a style with the LEFT (4)
     * or RIGHT (8) anchor bit adds a speech tail under that end of the box.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
        int b = getBorderSize();
        g.setColor(0x5D391D);
        g.fillRect(x - b, y - b, w + 2 * b, b);
        g.fillRect(x - b, y + h, w + 2 * b, b);
        g.fillRect(x - b, y, b, h);
        g.fillRect(x + w, y, b, h);
        g.setColor(0xC0A060);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        if ((style & (Graphics.LEFT | Graphics.RIGHT)) != 0) {
            int tip = (style & Graphics.LEFT) != 0 ? x + 8 : x + w - 8;
            int side = (style & Graphics.LEFT) != 0 ? 8 : -8;
            g.setColor(0x5D391D);
            g.fillTriangle(tip, y + h + b, tip + side, y + h + b, tip, y + h + b + 10);
        }
    }

    /** The full-screen backdrop behind the game's menus. */
    public static void paintBackground(Graphics g) {
        Panel.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
    }
}
