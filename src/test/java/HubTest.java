/*
 * Runs the hub on the MicroEmulator headless with keys and reflection, offline, from a new phone
 * through to a reset and an exit. setUp rewrites the game's JAD without its Setting-13 line,
 * starts the emulator on that JAD and boots the phone. The tests run in name order and each builds
 * on the state the one before left: a1 makes the avatar that later tests dress, save and restart,
 * h1 erases it, and z1 exits last. The static helpers (restart, toMap, toLocation, press, await,
 * go, pick, select, shown, set) are also called from HubTeamTest. They move between screens
 * through MenuScreen.nextScreen or keys, and wait until a screen shows and its soft keys are set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hub's offline jobs on a phone whose JAD names no server (no Setting-13), driven with
 * keys from a new phone on, as a player goes: first landing and a new avatar, main menu,
 * map, wardrobe, team status, label, records, options, help, pause, welcome-back, and the
 * world and the player kept across a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest {
    private static Image screen;

    @BeforeClass
    public static void setUp() throws Exception {
        // the game's JAD without the server's base URL
        StringBuilder jad = new StringBuilder();
        // Lines are copied as they are except the Setting-13 entry, so the hub finds no server URL
        // and runs offline.
        for (String line : Files.readAllLines(new File("game.jad").toPath())) {
            if (!line.startsWith("Setting-13:")) {
                jad.append(line).append('\n');
            }
        }
        File file = new File("target/hub-offline.jad");
        FileWriter out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        System.setProperty("java.awt.headless", "true");
        // The application class loader is the system one, so the test code and the hub share the
        // same static classes such as DCDots and Phone. The device is 240 x 320, the same size
        // that paint() draws into.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
            "--resizableDevice", "240", "320", "--propertiesjad", file.getPath(), "Application"});
        Phone.boot();
    }

    @Test
    public void a1NewPhoneLandsOnTheIntroAndMakesAnAvatar() {
        // a new world pans over the map, fire skips to the welcome
        await(1003);
        // A new phone starts offline in play mode 1 with an unregistered player on the pan screen
        // 1003.
        assertFalse(DCDots.onlineMode);
        assertEquals(1, DCDots.playMode);
        assertFalse(DCDots.player.isRegistered());
        press(Phone.FIRE);
        await(42);
        press(Phone.LEFT_SOFT);
        // offline the two choices come at once
        await(16);
        select(0);
        press(Phone.RIGHT);
        // One RIGHT press on screen 16 moves the avatar to generation 1, and the saved copy below
        // must keep that value.
        assertEquals(1, DCDots.player.generation);
        press(Phone.RIGHT_SOFT);
        await(1004);
        press(Phone.FIRE);
        await(43);
        press(Phone.LEFT_SOFT);
        await(44);
        press(Phone.LEFT_SOFT);
        await(1001);
        assertTrue(DCDots.player.isRegistered());
        // the new avatar was saved
        Individual saved = Board.load().getPlayer(0);
        assertTrue(saved.isRegistered());
        assertEquals(1, saved.generation);
    }

    @Test
    public void a2MainMenuItemsAndExitAnsweredNo() {
        press(Phone.RIGHT_SOFT);
        await(74);
        int[] ids = (int[]) Phone.get(Phone.panel(74), Panel.class, "ids");
        // The main menu rows are listed in this order, from the portal row 518 to the about row
        // 17.
        assertEquals("[518, 508, 1001, 507, 502, 78, 75, 17]", java.util.Arrays.toString(ids));
        press(Phone.RIGHT_SOFT);
        // The right soft key on the menu opens the exit question (46), and its own right soft key
        // answers no.
        await(46);
        press(Phone.RIGHT_SOFT);
        await(74);
        assertFalse(Application.getInstance().exitRequested);
    }

    @Test
    public void a3PlayStartsTheMinigameAndLeavingItBringsTheMenuBack() {
        go(74);
        pick(508);
        Phone.waitFor("the minigame", new Phone.Check() {
            public boolean holds() {
                return Phone.game() != null && DCDots.ready;
            }
        });
        assertTrue(DCDots.running);
        // reloadScreen is called under the lock the frame loop uses, and it makes the minigame
        // hand control back to the hub.
        synchronized (DCDots.instance) {
            Phone.game().reloadScreen();
        }
        Phone.waitFor("the hub", new Phone.Check() {
            public boolean holds() {
                return Phone.game() == null;
            }
        });
        await(74);
    }

    @Test
    public void b1MapVisitsFourLocationsWithTheirLabelsAndSkipsTheTeamInSoloPlay() {
        go(74);
        pick(1001);
        await(1001);
        boolean[] seen = new boolean[5];
        // From the starting location the keys visit locations 0, 2, 3 and 4 but never 1, the team
        // location, in solo play. Each selection is checked against its label text, which is the
        // text numbered 126 plus the location index.
        int[] keys = {Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT};
        for (int key : keys) {
            press(key);
            int selected = (Integer) Phone.get(menu(), MenuScreen.class, "selected");
            seen[selected] = true;
            Panel label = ((Panel[]) Phone.get(menu(), MenuScreen.class, "listPanels"))[selected];
            assertEquals(Platform.getText(126 + selected), Phone.get(label, Panel.class, "title"));
        }
        assertEquals("[true, false, true, true, true]", java.util.Arrays.toString(seen));
    }

    @Test
    public void c1WardrobeWearsAnUnlockedItemRefusesALockedOneAndSaves() {
        toLocation(2);
        await(11);
        int unlocked = DCDots.player.getUnlockedCount();
        Panel hats = Phone.panel(11);
        int[] ids = (int[]) Phone.get(hats, Panel.class, "ids");
        int worn = DCDots.player.getSlot(0);
        int free = -1;
        int locked = -1;
        for (int row = 0; row < hats.itemCount; row++) {
            // The first row whose item id is at most the unlocked count and is not already worn is
            // one the player can put on. The first row whose id is above that count is locked.
            if (ids[row] <= unlocked && ids[row] != worn && free == -1) {
                free = row;
            }
            if (ids[row] > unlocked && locked == -1) {
                locked = row;
            }
        }
        pickRow(locked);
        // A locked item opens notice 104 and leaves the worn hat as it was.
        await(104);
        press(Phone.RIGHT_SOFT);
        await(11);
        assertEquals(worn, DCDots.player.getSlot(0));

        pickRow(free);
        // Picking an unlocked row puts the item on at once, and leaving the wardrobe saves it, as
        // Board.load shows.
        assertEquals(ids[free], DCDots.player.getSlot(0));
        press(Phone.RIGHT_SOFT);
        await(1001);
        assertEquals(ids[free], Board.load().getPlayer(0).getSlot(0));
    }

    @Test
    public void c2TeamStatusShowsTheSoloTitleStarsAndBarAndTheLevelGrowsWithTimeOnTheMap() {
        int level = DCDots.world.level;
        synchronized (DCDots.instance) {
            // one second short of the next level
            DCDots.world.points = DCDots.world.basePoints + MenuScreen.upgradeTimes[level] - 1;
        }
        Phone.sleep(1500);
        assertEquals(level + 1, DCDots.world.level);
        toLocation(3);
        await(68);
        pick(69);
        await(69);
        assertEquals(Platform.getText(260), Phone.get(Phone.panel(69), Panel.class, "title"));
        Image[][] icons = (Image[][]) Phone.get(Phone.panel(69), Panel.class, "icons");
        // Icon rows 2 and 4 of the team status panel must hold images; per the test name these are
        // the stars and the bar.
        assertNotNull(icons[2]);
        assertNotNull(icons[4]);
        press(Phone.RIGHT_SOFT);
        await(68);
    }

    @Test
    public void d1RecordsShowOwnTrophiesOrTheEmptyNotice() {
        toLocation(4);
        await(85);
        pick(48);
        await(48);
        // A player with no trophies sees the empty notice, text 317, as the first line of screen
        // 48.
        assertEquals(Platform.getText(317), ((String[]) Phone.get(Phone.panel(48), Panel.class, "texts"))[0]);
        press(Phone.RIGHT_SOFT);
        await(85);
    }

    @Test
    public void e1OptionsSoundLanguageAndTheConfirmAnsweredNo() {
        go(74);
        pick(78);
        await(78);
        int sound = Platform.getSoundMode();
        // Row 102 toggles the sound mode at once, so the mode read before must differ afterwards.
        pick(102);
        assertTrue(sound != Platform.getSoundMode());
        pick(79);
        await(79);
        pickRow(1);
        await(78);
        assertEquals(1, DCDots.languageIndex);
        // Picking the second language makes the options panel re-read its title in that language,
        // text 44.
        assertEquals(Platform.getText(44), Phone.get(Phone.panel(78), Panel.class, "title"));
        pick(37);
        // Row 37 asks to reset, and the right soft key answers no, so nothing is erased here; h1
        // answers yes later.
        await(37);
        press(Phone.RIGHT_SOFT);
        await(78);
        press(Phone.RIGHT_SOFT);
        await(74);
        pick(78);
        await(78);
        pick(79);
        await(79);
        pickRow(0);
        await(78);
        press(Phone.RIGHT_SOFT);
        await(74);
        assertEquals(0, DCDots.languageIndex);
    }

    @Test
    public void e2HelpTopicsAndAbout() {
        go(74);
        pick(75);
        await(75);
        pickRow(0);
        await(26);
        assertEquals(Platform.getText(382), Phone.get(Phone.panel(26), Panel.class, "title"));
        press(Phone.RIGHT_SOFT);
        await(75);
        press(Phone.RIGHT_SOFT);
        await(74);
        pick(17);
        await(17);
        press(Phone.RIGHT_SOFT);
        await(74);
    }

    @Test
    public void e3RecommendAndCommunityOpenTheirLinksAndStayOnTheMenu() {
        go(74);
        pick(502);
        await(74);
        // Picking row 502 leaves the hub on the menu but fills WebLink's private subject and text.
        // These are read through Phone.get because WebLink exposes no getters.
        assertEquals(Platform.getText(31), Phone.get(null, WebLink.class, "subject"));
        assertEquals(Platform.getText(259), Phone.get(null, WebLink.class, "text"));
        // The JAD gives Property-8 a phone number, so the link takes the sms: form.
        assertTrue(WebLink.getUrl().startsWith("sms:5550100?body="));
        pick(507);
        await(74);
        // the portal row (Property-11) asks before it opens its link (Property-10)
        pick(518);
        await(70);
        // Screen 70 puts command 20 on the left soft key. Pressing left and then right leaves the
        // hub back on the menu with no exit requested.
        assertEquals(20, Platform.softkeyCommand(Phone.LEFT_SOFT));
        press(Phone.LEFT_SOFT);
        press(Phone.RIGHT_SOFT);
        await(74);
        assertFalse(Application.getInstance().exitRequested);
    }

    @Test
    public void f1PauseShowsItsScreenAndResumeGoesBack() {
        go(85);
        // Calling pause directly, as a hidden phone would, shows screen 99. Resume then waits for
        // the left soft key to go back to location 85.
        DCDots.instance.pause();
        await(99);
        DCDots.instance.resume();
        press(Phone.LEFT_SOFT);
        await(85);
    }

    @Test
    public void f2WelcomeBackAfterDaysAway() {
        // A day number counted in whole days since the epoch, in UTC. Setting lastDay three days
        // back makes the next exit from a location show the welcome-back screen 65.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        DCDots.player.lastDay = today - 3;
        go(85);
        press(Phone.RIGHT_SOFT);
        await(65);
        assertTrue(shown(Phone.panel(65)).contains(Platform.getText(641)));
        // Showing the notice stamps lastDay with today, so a second exit on the same day goes
        // straight to the map.
        assertEquals(today, DCDots.player.lastDay);
        press(Phone.LEFT_SOFT);
        await(1001);
        // the same day again: no notice
        toLocation(4);
        await(85);
        press(Phone.RIGHT_SOFT);
        await(1001);
    }

    @Test
    public void g1WorldAndPlayerAfterARestart() {
        Board board;
        int points;
        synchronized (DCDots.instance) {
            // an avatar as a server sends it without its label ("gr")
            Hashtable avatar = new Hashtable();
            // writeState and then readState make the avatar pass through the same Hashtable form a
            // server reply uses. The label is left out and the score is added as "scr", so the
            // player read back has an empty label.
            DCDots.player.writeState(avatar, false);
            avatar.put("scr", new Integer(DCDots.player.score));
            DCDots.player.readState(avatar, null, false);
            // advanceBy(3) changes the player after the round trip, so the save below must carry
            // the new values.
            DCDots.player.advanceBy(3);
            // The save, the load and the read of points all happen under the lock, so the frame
            // loop cannot add map points between them.
            DCDots.world.save();
            board = Board.load();
            points = DCDots.world.points;
        }
        Individual player = board.getPlayer(0);
        Individual now = DCDots.player;
        assertFalse(board.isNew);
        assertEquals(DCDots.world.level, board.level);
        assertEquals(points, board.points);
        assertEquals(now.getSlot(0), player.getSlot(0));
        assertEquals(now.generation, player.generation);
        assertEquals(now.totalCoins(), player.totalCoins());
        assertEquals(now.lastDay, player.lastDay);
        assertEquals(now.getGames(), player.getGames());
        assertEquals("", player.getLabel());
        assertTrue(player.isRegistered());
        // a restart lands on the map with the saved player; news waiting shows in a bubble
        // said by a neighbour, who moves in if the world has none
        DCDots.newsText = "Double points today";
        DCDots.newsPending = true;
        // Before the restart the world holds one player. The waiting news needs a neighbour to say
        // it, so a second player named with text 174 moves in and is saved.
        restart();
        await(8);
        assertTrue(shown(Phone.panel(8)).contains("Double points today"));
        assertEquals(2, DCDots.world.playerCount);
        assertEquals(Platform.getText(174), Board.load().getPlayerName(1));
        press(Phone.LEFT_SOFT);
        await(1001);
        // The restart builds a new player object from what was saved, so only the stored values
        // carry over.
        assertTrue(DCDots.player != now);
        assertEquals(now.getSlot(0), DCDots.player.getSlot(0));
        assertEquals(board.level, DCDots.world.level);
    }

    @Test
    public void h1ResetConfirmedForgetsThePlayer() {
        go(74);
        pick(78);
        await(78);
        pick(37);
        await(37);
        // Yes on the reset question (37) sends the hub back to the new-phone pan screen 1003 and
        // leaves a new, empty board in storage.
        press(Phone.LEFT_SOFT);
        await(1003);
        assertFalse(DCDots.player.isRegistered());
        assertTrue(Board.load().isNew);
    }

    @Test
    public void z1ExitAnsweredYesSavesAndEnds() {
        go(74);
        press(Phone.RIGHT_SOFT);
        await(46);
        // Yes on the exit question sets exitRequested.
        press(Phone.LEFT_SOFT);
        assertTrue(Application.getInstance().exitRequested);
    }

    // ---- helpers ----

    /** Starts the hub again on what is saved, as the program does on its next start. */
    static void restart() {
        synchronized (DCDots.instance) {
            // The world and the settings are saved first, and the item tables are emptied.
            // readSettings is private to DCDots, so it is called through reflection.
            DCDots.world.save();
            DCDots.saveSettings();
            DCDots.catalog = new Hashtable();
            DCDots.itemTable = null;
            try {
                Method read = DCDots.class.getDeclaredMethod("readSettings");
                read.setAccessible(true);
                read.invoke(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            set(DCDots.instance, "resetRequested", Boolean.TRUE);
        }
        Phone.waitFor("the hub again", new Phone.Check() {
            public boolean holds() {
                return !(Boolean) Phone.get(DCDots.instance, DCDots.class, "resetRequested") && menu() != null && menu().screenId >= 0;
            }
        });
    }

    /** From the first landing of a registered player past a tip, if one shows, to the map. */
    static void toMap() {
        Phone.waitFor("a tip or the map", new Phone.Check() {
            public boolean holds() {
                // A screen counts only once no move is pending, or the tip might be caught while
                // it is still on the way out.
                return (menu().screenId == 8 || menu().screenId == 1001) && menu().nextScreen == -1;
            }
        });
        if (menu().screenId == 8) {
            await(8);
            press(Phone.LEFT_SOFT);
        }
        await(1001);
    }

    /** From the map, the location with the keys and fire. */
    static void toLocation(int location) {
        go(1001);
        set(menu(), "selected", new Integer(location));
        press(Phone.FIRE);
    }

    /** Paints a frame, as the screen would (the soft keys take their commands then), and presses. */
    static void press(int key) {
        // Painting first lets the soft keys take up the shown panel's commands before the key
        // arrives.
        paint();
        Phone.press(key);
    }

    static MenuScreen menu() {
        return Phone.menu();
    }

    static void await(int screen) {
        long end = System.currentTimeMillis() + 20000;
        // Waits until no hub request is running, the screen is shown with no move pending and, for
        // a panel screen (id below 1000), its transition is over. The wait gives up after 20
        // seconds.
        while (DCDots.request != null || menu().screenId != screen || menu().nextScreen != -1
            || screen < 1000 && (Boolean) Phone.get(menu(), MenuScreen.class, "transitioning")) {
            assertTrue("waiting for screen " + screen + ", shown " + menu().screenId, System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
        // until the panel shows and its soft keys are on the bar
        int[] commands = screen < 1000 ? (int[]) Phone.get(Phone.panel(screen), Panel.class, "commands") : new int[] {-1, -1};
        while ((commands[0] != -1 || commands[1] != -1) && (Platform.softkeyCommand(Phone.LEFT_SOFT) != commands[0]
            || Platform.softkeyCommand(Phone.RIGHT_SOFT) != commands[1])) {
            assertTrue("waiting for the soft keys of " + screen, System.currentTimeMillis() < end);
            paint();
            Phone.sleep(20);
        }
        // The short sleep gives the frame loop time to settle before the next key.
        Phone.sleep(100);
    }

    static void paint() {
        if (screen == null) {
            // The offscreen image is made once, at 240 x 320 to match the emulated device, and is
            // reused on every paint.
            screen = Image.createImage(240, 320);
        }
        DCDots.instance.paint(screen.getGraphics());
    }

    /** Shows a screen the way the hub's own moves do (MenuScreen.nextScreen). */
    static void go(int screen) {
        synchronized (DCDots.instance) {
            // Written under the hub's lock so the frame loop sees the new target as a whole. await
            // then waits until the move has finished.
            menu().nextScreen = screen;
        }
        await(screen);
    }

    /** Puts the cursor on the row with this id in the shown panel and presses fire. */
    static void pick(int id) {
        // Phone.itemRow turns the item id into a row index on the shown panel.
        pickRow(Phone.itemRow(id));
    }

    static void pickRow(int row) {
        select(row);
        press(Phone.FIRE);
    }

    static void select(int row) {
        synchronized (DCDots.instance) {
            // Moves the cursor on the panel of the screen that is shown at this moment, so the
            // right screen must be up first.
            Phone.panel(menu().screenId).selectedIndex = row;
        }
    }

    /** Title and texts of a panel. */
    static String shown(Panel panel) {
        StringBuilder all = new StringBuilder(String.valueOf(Phone.get(panel, Panel.class, "title")));
        for (String text : (String[]) Phone.get(panel, Panel.class, "texts")) {
            // The title comes first and each text is added after a '|', which lets a contains
            // check find a text anywhere on the panel.
            all.append('|').append(text);
        }
        return all.toString();
    }

    static void set(Object owner, String name, Object value) {
        try {
            // getDeclaredField only looks at the owner's own class, so a field inherited from a
            // superclass is not found and throws.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
