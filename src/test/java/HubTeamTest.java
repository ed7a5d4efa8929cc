/*
 * Drives the hub's team jobs offline for a registered player, with keys and with direct writes to
 * DCDots state. setUp registers a player, writes a team, a teammate and two trophy names into the
 * world under the DCDots.instance lock, then restarts the hub so these are read back from what was
 * saved. The tests run in name order on that one phone. The label test ends on screen 68, and the
 * quiz test starts from the map through HubTest.toLocation. The quiz test answers each question
 * about the teammate from the teammate's own extras and checks the coins and the unlocked item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hub's team jobs with the game's JAD while no server answers: a registered player whose
 * team, teammate and trophy names an earlier online session left on the phone, after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTeamTest {

    @BeforeClass
    public static void setUp() {
        // From the welcome screen the steps go through avatar creation (screens 80, 16, 90), a
        // typed name, and confirmations (1004, 43, 44) until the map (1001) shows with the new
        // player registered.
        Phone.boot();
        HubTest.await(42);
        HubTest.press(Phone.LEFT_SOFT);
        HubTest.await(80);
        HubTest.pick(16);
        HubTest.await(16);
        HubTest.press(Phone.RIGHT_SOFT);
        HubTest.await(90);
        HubTest.select(0);
        HubTest.press(Phone.LEFT_SOFT);
        Phone.confirm("Zoe");
        HubTest.press(Phone.FIRE);
        HubTest.await(1004);
        HubTest.press(Phone.FIRE);
        HubTest.await(43);
        HubTest.press(Phone.LEFT_SOFT);
        HubTest.await(44);
        HubTest.press(Phone.LEFT_SOFT);
        HubTest.await(1001);
        // what the server's last reply left: the team Reds with Ann, and the trophy names
        synchronized (DCDots.instance) {
            DCDots.world.teamName = "Reds";
            DCDots.world.code = "RED123";
            DCDots.world.level = 2;
            DCDots.world.setPlayerCount(2);
            DCDots.world.getPlayer(1).reset(true);
            DCDots.world.getPlayer(1).name = "Ann";
            DCDots.catalog.put(new Integer(3), trophy("Long snake", 0));
            DCDots.catalog.put(new Integer(5), trophy("Double six", 1));
            // itemTable points at the same Hashtable as catalog, and two icon rows are set aside
            // for the two trophies, with icon indexes 0 and 1.
            DCDots.itemTable = DCDots.catalog;
            DCDots.itemIcons = new Image[2][];
        }
        // The restart saves this state and reads it back, so the tests below see the team as a
        // fresh start would load it.
        HubTest.restart();
        HubTest.toMap();
    }

    /**
     * A catalog entry as the hub stores one: a Vector holding the name first and the icon index
     * second.
     */
    private static Vector trophy(String name, int icon) {
        Vector entry = new Vector();
        entry.addElement(name);
        entry.addElement(new Integer(icon));
        return entry;
    }

    @Test
    public void a1BlankLabelIsRefusedAndTypingReopensTheField() {
        HubTest.toLocation(3);
        HubTest.await(68);
        HubTest.pick(10);
        HubTest.await(10);
        // the field opens by itself; a label of spaces is refused
        Phone.confirm("   ");
        HubTest.press(Phone.FIRE);
        // A refused label keeps the player on screen 10 and leaves nameChanged unset.
        assertEquals(10, HubTest.menu().screenId);
        assertFalse(DCDots.nameChanged);
        // a key the player types with opens the field again
        HubTest.press('1');
        Phone.confirm("Domino fan");
        HubTest.press(Phone.FIRE);
        HubTest.await(9);
        // Screen 9 follows an accepted label, and the typed text is stored as the player's label.
        assertEquals("Domino fan", DCDots.player.label);
        assertTrue(DCDots.nameChanged);
        HubTest.press(Phone.LEFT_SOFT);
        HubTest.await(68);
    }

    @Test
    public void b1QuizAboutATeammateRunsOfflineAndRightAnswersCount() {
        assertEquals(2, DCDots.catalog.size());
        synchronized (DCDots.instance) {
            // item 14 is 10 coins away; the next one, 15, has no name and is passed over
            HubTest.set(DCDots.player, "currentIndex", new Integer(14));
            DCDots.player.stepsToNext = 10;
            Individual.clearBits();
        }
        int coins = DCDots.player.totalCoins();
        HubTest.toLocation(1);
        HubTest.await(1002);
        // RIGHT moves the selection to the second entry on screen 1002, which opens the quiz about
        // the teammate.
        HubTest.press(Phone.RIGHT);
        assertEquals(1, Phone.get(HubTest.menu(), MenuScreen.class, "selectedIndex"));
        HubTest.press(Phone.FIRE);
        HubTest.await(0);
        HubTest.press(Phone.LEFT_SOFT);
        Individual ann = DCDots.world.getPlayer(1);
        String trophyQuestion = null;
        int right = 0;
        // Screen 2 ends the quiz. Screens 5 and 6 each need an answer before the loop goes on.
        while (awaitAny(5, 6, 2) != 2) {
            if (HubTest.menu().screenId == 5) {
                int question = (Integer) Phone.get(HubTest.menu(), MenuScreen.class, "statIndex");
                if (question == 0) {
                    trophyQuestion = ((String[]) Phone.get(Phone.panel(5), Panel.class, "texts"))[0];
                }
                // The left soft key answers yes when the teammate's extra for this question is 1,
                // and the right soft key answers no otherwise. Each answer is expected to be
                // right, so the result must be screen 3 and not 4.
                HubTest.press(ann.getExtra(question) == 1 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
                assertEquals(3, awaitAny(3, 4));
                right++;
            }
            // continue after a result, or answer a question about oneself
            final int shown = HubTest.menu().screenId;
            HubTest.press(Phone.LEFT_SOFT);
            Phone.waitFor("a move from screen " + shown, new Phone.Check() {
                public boolean holds() {
                    return HubTest.menu().screenId != shown;
                }
            });
        }
        assertEquals(5, right);
        assertTrue(trophyQuestion, trophyQuestion.contains("Long snake") || trophyQuestion.contains("Double six"));
        HubTest.press(Phone.LEFT_SOFT);
        HubTest.await(1002);
        // Each right answer pays 25 coins, so five right answers add 125 to the coins counted
        // before the quiz.
        assertEquals(coins + 25 * right, DCDots.player.totalCoins());
        assertTrue(DCDots.saveNeeded);
        assertTrue("the item unlocked shows as new", Individual.isBitSet(14));
    }

    /**
     * Polls for up to 20 seconds until one of the given screens is shown with no move pending,
     * then waits for its soft keys through HubTest.await. It returns the screen that showed: after
     * an answer, awaitAny(3, 4) returns 3 when the answer was right.
     */
    private static int awaitAny(int... screens) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (int screen : screens) {
                if (HubTest.menu().screenId == screen && HubTest.menu().nextScreen == -1) {
                    HubTest.await(screen);
                    return screen;
                }
            }
            assertTrue("shown " + HubTest.menu().screenId + ", not one of " + java.util.Arrays.toString(screens), System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
    }
}
