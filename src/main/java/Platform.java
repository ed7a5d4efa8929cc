import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's view of the phone: screen size, keys, the soft-key bar with its commands, the
 * string tables, resources by id, settings from the JAD and sound.
 *
 * A resource id is (pack << 16) | index: an image is r/pack/index.png, data r/pack/index.bin
 * and a sound r/pack/index.wav. Texts are r/text/n.txt, one file per language, line k holding
 * string id k.
 */
public class Platform {

    /** MicroEmulator's key codes of the left and right soft keys. */
    private static final int SOFTKEY_LEFT = -6;
    static final int SOFTKEY_RIGHT = -7;

    /** Text id that holds each language's own name (the language list shows it). */
    private static final int LANGUAGE_NAME_ID = 599;

    /**
     * Built-in soft-key commands: command id, text id of its label, kind (0 select, 1 other,
     * 2 back). setCommand and setCommandLabel override these.
     */
    private static final int[][] COMMANDS = {
        { 0, 600, 0 }, { 1, 601, 1 }, { 2, 602, 1 }, { 3, 603, 1 }, { 4, 604, 1 },
        { 5, 605, 2 }, { 6, 606, 2 }, { 7, 607, 2 }, { 9, 609, 1 }, { 10, 610, 2 },
        { 12, 612, 1 }, { 13, 613, 1 }, { 14, 614, 1 }, { 15, 615, 1 }, { 20, 620, 1 },
        { 28, 628, 1 }, { 29, 629, 1 }, { 30, 630, 1 }, { 102, 632, 1 }
    };

    private static Canvas canvas;
    private static int width;
    private static int height;
    private static Font softkeyFont;
    private static Font textFont;

    private static String[] texts = new String[0];
    private static String[][] languages;

    /** Command ids shown on the left (0) and right (1) soft key, -1 for none. */
    private static final int[] slots = { -1, -1 };
    private static final Hashtable labels = new Hashtable();
    private static final Hashtable icons = new Hashtable();
    private static final Hashtable kinds = new Hashtable();

    private static int soundMode = 3;
    private static int volume = 3;
    private static Player music;
    private static final Vector players = new Vector();

    private static Form portal;

    /**
     * Called by the canvas before the menus are built: screen size, fonts and the texts of
     * language DCDots.languageIndex.
     */
    public static void init(Canvas c) {
        canvas = c;
        width = c.getWidth();
        height = c.getHeight();
        softkeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        MenuScreen.font = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        MenuScreen.textFont = new BitmapFont(textFont);
        setLanguage(DCDots.languageIndex);
    }

    // ---- screen ----

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static int getHalfHeight() {
        return getHeight() >> 1;
    }

    public static int getSoftkeyHeight() {
        return softkeyFont.getHeight() + 4;
    }

    public static int getFontHeight() {
        return textFont.getHeight();
    }

    // ---- keys ----

    /** Turns a key code into the keypad code: arrows and fire to 50/52/54/56/53, digits unchanged. */
    public static int toKeyChar(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
        }
        return keyCode;
    }

    // ---- commands and the soft-key bar ----

    private static int slotOf(int keyCode) {
        if (keyCode == SOFTKEY_LEFT) {
            return 0;
        }
        if (keyCode == SOFTKEY_RIGHT) {
            return 1;
        }
        return -1;
    }

    /**
     * Shows a command on a soft key. Kind 1 takes the left key, 2 and 3 the right key, 0 the
     * first free one.
     */
    public static void addCommand(int commandId, int kind) {
        int slot;
        if (kind == 1) {
            slot = 0;
        } else if (kind == 2 || kind == 3) {
            slot = 1;
        } else {
            slot = slots[0] == -1 ? 0 : 1;
        }
        slots[slot] = commandId;
    }

    public static void clearCommands() {
        slots[0] = -1;
        slots[1] = -1;
    }

    /** Defines a command: its label (a text id), an optional icon and its kind. */
    public static void setCommand(int commandId, int labelId, Image icon, int kind) {
        Integer key = new Integer(commandId);
        labels.put(key, getText(labelId));
        if (icon != null) {
            icons.put(key, icon);
        } else {
            icons.remove(key);
        }
        kinds.put(key, new Integer(kind));
    }

    public static void setCommandLabel(int commandId, String label) {
        labels.put(new Integer(commandId), label);
    }

    /**
     * The command shown on the soft key with this key code, or null (fire and every other key
     * carry no command). Each soft key shows one command, so n, the place among the key's
     * commands, is always 1 here.
     */
    public static Integer findCommand(int keyCode, int n) {
        int slot = slotOf(keyCode);
        if (slot < 0 || slots[slot] == -1) {
            return null;
        }
        return new Integer(slots[slot]);
    }

    /** For the host: the id of the command on this soft key, else -1. */
    public static int softkeyCommand(int keyCode) {
        Integer command = findCommand(keyCode, 1);
        return command == null ? -1 : command.intValue();
    }

    private static int[] builtIn(int commandId) {
        for (int i = 0; i < COMMANDS.length; i++) {
            if (COMMANDS[i][0] == commandId) {
                return COMMANDS[i];
            }
        }
        return null;
    }

    /** 0 = select, 2 or 3 = back/cancel, 1 = any other command. */
    public static int getSoftkeyType(int commandId) {
        Integer kind = (Integer) kinds.get(new Integer(commandId));
        if (kind != null) {
            return kind.intValue();
        }
        int[] command = builtIn(commandId);
        return command == null ? 1 : command[2];
    }

    private static String labelOf(int commandId) {
        String label = (String) labels.get(new Integer(commandId));
        if (label == null) {
            int[] command = builtIn(commandId);
            label = command == null ? "" : getText(command[1]);
        }
        return label;
    }

    /** For the host: the soft-key bar along the bottom with the two commands' labels. */
    public static void paintSoftkeys(Graphics g) {
        int h = getSoftkeyHeight();
        int y = height - h;
        g.setClip(0, y, width, h);
        g.setColor(0x202020);
        g.fillRect(0, y, width, h);
        g.setColor(0xFFFFFF);
        g.setFont(softkeyFont);
        for (int slot = 0; slot < 2; slot++) {
            if (slots[slot] == -1) {
                continue;
            }
            Integer key = new Integer(slots[slot]);
            int x = slot == 0 ? 2 : width - 2;
            int anchor = Graphics.TOP | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT);
            Image icon = (Image) icons.get(key);
            if (icon != null) {
                g.drawImage(icon, x, y + (h >> 1), Graphics.VCENTER | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
                x += slot == 0 ? icon.getWidth() + 2 : -icon.getWidth() - 2;
            }
            g.drawString(labelOf(slots[slot]), x, y + 2, anchor);
        }
        g.setClip(0, 0, width, height);
    }

    // ---- texts ----

    /** The string with this id in the current language, "" when there is none. */
    public static String getText(int id) {
        String[] table = texts;
        if (id < 0 || id >= table.length) {
            return "";
        }
        return table[id];
    }

    public static String getString(int id) {
        return getText(id);
    }

    /** Fills the placeholders {0}, {1}, ... of a template with the arguments (null gives ""). */
    public static String format(String template, String[] args) {
        if (args == null) {
            return template;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int close = template.indexOf('}', i);
            if (c == '{' && close > i + 1) {
                int n = -1;
                try {
                    n = Integer.parseInt(template.substring(i + 1, close));
                } catch (NumberFormatException e) {
                }
                if (n >= 0 && n < args.length) {
                    if (args[n] != null) {
                        sb.append(args[n]);
                    }
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String[] readTexts(int language) {
        InputStream in = Platform.class.getResourceAsStream("/r/text/" + language + ".txt");
        if (in == null) {
            return null;
        }
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (IOException e) {
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    /** One row per text file: the language's own name, then its file number. */
    public static String[][] getLanguages() {
        if (languages == null) {
            Vector found = new Vector();
            String[] table;
            for (int n = 0; (table = readTexts(n)) != null; n++) {
                String name = LANGUAGE_NAME_ID < table.length ? table[LANGUAGE_NAME_ID] : "" + n;
                found.addElement(new String[] { name, "" + n });
            }
            languages = new String[found.size()][];
            found.copyInto(languages);
        }
        return languages;
    }

    public static void setLanguage(int index) {
        String[] table = readTexts(index);
        if (table == null) {
            table = readTexts(0);
        }
        texts = table;
    }

    // ---- images, data, settings ----

    private static String path(int resId, String extension) {
        return "/r/" + (resId >>> 16) + "/" + (resId & 0xFFFF) + extension;
    }

    /** The image with this resource id, or null when it cannot be read. */
    public static Image loadImage(int resId) {
        try {
            return Image.createImage(path(resId, ".png"));
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openResource(int resId) {
        return new DataInputStream(Platform.class.getResourceAsStream(path(resId, ".bin")));
    }

    /** JAD property "Property-key". */
    public static String getProperty(int key) {
        return Application.getInstance().getAppProperty("Property-" + key);
    }

    /** JAD property "Setting-key". */
    public static String getSetting(int key) {
        return Application.getInstance().getAppProperty("Setting-" + key);
    }

    /** The operator portal; its title (JAD property 11) names the start-menu row. */
    public static Form getPortal() {
        if (portal == null) {
            portal = new Form(getProperty(11));
        }
        return portal;
    }

    // ---- sound ----

    /** Starts the sound with this resource id; loops -1 repeats for ever. Failures are ignored. */
    private static Player play(int resId, int loops) {
        if (soundMode == 0) {
            return null;
        }
        try {
            InputStream in = Platform.class.getResourceAsStream(path(resId, ".wav"));
            if (in == null) {
                return null;
            }
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            applyVolume(player);
            player.start();
            players.addElement(player);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static void applyVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 100 / 3);
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < players.size(); i++) {
            Player player = (Player) players.elementAt(i);
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
        }
        players.removeAllElements();
        music = null;
    }

    /** Sound n of pack 1; a count of 0 repeats it until stopped. */
    public static void playSound(int id, int count) {
        play((1 << 16) | id, count == 0 ? -1 : count);
    }

    /** Background music: replaces the music that plays. */
    public static void playMusic(int resId, int loops) {
        if (music != null) {
            players.removeElement(music);
            try {
                music.stop();
            } catch (Exception e) {
            }
            music.close();
        }
        music = play(resId, loops);
    }

    public static void pauseMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void playSample(int resId, int loops) {
        play(resId, loops);
    }

    /** A short cue (sound 31 of pack 1). */
    public static void playFeedback() {
        playSample((1 << 16) | 31, 1);
    }

    public static int getSoundMode() {
        return soundMode;
    }

    /** 0 = sound off (stops what plays), anything else on. */
    public static void setSoundMode(int mode) {
        soundMode = mode;
        if (mode == 0) {
            stopSounds();
        }
    }

    /** Volume 0 to 3. */
    public static void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.size(); i++) {
            applyVolume((Player) players.elementAt(i));
        }
    }
}
