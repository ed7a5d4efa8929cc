/*
 * Runs the dominoes minigame inside the hub, with keys, queued commands and reflection on the
 * static state of GameScreen, ScreenManager and DCDots. Each test enters through request code 1
 * and waits for the root menu. After each test, backToHub resumes a paused game, sets
 * GameCanvas.done and waits until the hub is back, so the next test starts from the hub. State
 * changes are made under the DCDots.instance lock, the same lock the frame loop holds. playUntil
 * keeps a round going by pressing fire on dialogs and on the human's turns. goOut and
 * blockHumanHand rewrite the human's hand to force one outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dominoes minigame as the player reaches it: the hub's request code 1 loads it, its root menu
 * opens, rounds are played with the keys and the hub takes over again when it is left. The tests
 * run in name order on one phone; the challenge and save tests build on each other's progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {

    @BeforeClass
    public static void setUp() {
        Phone.boot();
    }

    @After
    public void backToHub() {
        if (Phone.game() != null) {
            if (Phone.game().paused) {
                // A paused game would not react to the done flag, so command 12 resumes it first.
                command(12);
            }
            synchronized (DCDots.instance) {
                // GameCanvas.done is set under the lock so the frame loop reads it between frames
                // and unloads the minigame.
                GameCanvas.done = true;
            }
            waitFor("the hub", new Phone.Check() {
                public boolean holds() {
                    return Phone.game() == null;
                }
            });
        }
    }

    // ---- jobs ----

    @Test
    public void a1RootMenuOpensItsScreensAndLeavesToTheHub() {
        enter();
        Panel root = ScreenManager.screens[1];
        // The root menu has five rows: quick game 4, challenge 5, pass-and-play 6, achievements 26
        // and ranking 17. Command 5 returns from each of their screens to the root (state 1).
        assertEquals(5, root.itemCount);
        int[] ids = (int[]) Phone.get(root, Panel.class, "ids");
        assertEquals(4, ids[0]);
        assertEquals(5, ids[1]);
        assertEquals(6, ids[2]);
        assertEquals(26, ids[3]);
        assertEquals(17, ids[4]);
        choose(17);
        assertEquals("ranking", 11, ScreenManager.state);
        command(5);
        assertEquals(1, ScreenManager.state);
        choose(26);
        assertEquals("achievements", 14, ScreenManager.state);
        command(5);
        choose(6);
        assertEquals("pass-and-play setup", 2, ScreenManager.state);
        assertEquals(2, GameScreen.gameMode);
        command(5);
        assertEquals(1, ScreenManager.state);
        // the right soft key (13) hands the hub back
        assertEquals(13, Platform.softkeyCommand(Phone.RIGHT_SOFT));
        Phone.press(Phone.RIGHT_SOFT);
        waitFor("the hub", new Phone.Check() {
            public boolean holds() {
                return Phone.game() == null && !DCDots.running && Phone.menu().screenId >= 0;
            }
        });
        // Leaving through the soft key hands the hub back without the done flag that backToHub
        // uses.
        assertFalse(GameCanvas.done);
    }

    @Test
    public void a2QuickGameAgainstTheComputerPlaysARoundToItsResult() {
        enter();
        choose(4);
        Panel setup = ScreenManager.screens[2];
        // 4 players (third choice), variant 1
        synchronized (DCDots.instance) {
            // Choice 1 takes the player count minus 2, so index 2 asks for 4 players. Choice 2 is
            // the variant index.
            setup.setChoice(1, 2);
            setup.setChoice(2, 1);
        }
        // The private static difficulty is read before the round, to check how the round's outcome
        // changes it.
        int before = (Integer) Phone.get(null, GameScreen.class, "difficulty");
        choose(7);
        assertEquals(4, GameScreen.playerCount);
        assertEquals(1, GameScreen.variant);
        assertEquals(4, Phone.game().sessionState);
        awaitHumanTurn();
        assertTrue(GameScreen.isHuman[0]);
        for (int p = 1; p < 4; p++) {
            assertFalse(GameScreen.isHuman[p]);
        }
        final int[] hands = GameScreen.handCounts;
        playUntil("the result overlay", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 7;
            }
        });
        // the computer gets stronger when the human goes out, weaker when a computer does
        boolean lost = false;
        for (int p = 1; p < 4; p++) {
            lost |= hands[p] == 0;
        }
        int after = (Integer) Phone.get(null, GameScreen.class, "difficulty");
        // The human going out raises the difficulty by one, up to 2. A computer going out lowers
        // it by one, down to 0. Otherwise it stays. For example, at 1, a human win makes it 2, and
        // at 0 a computer win keeps it at 0.
        int expected = hands[0] == 0 ? Math.min(before + 1, 2) : lost ? Math.max(before - 1, 0) : before;
        assertEquals(expected, after);
        // A quick game is mode 0, so it adds nothing to the statistics: totalCount stays 0.
        assertEquals("mode 0 counts no statistics", 0, ScreenManager.totalCount);
        // fire closes the result; the round's menus come back
        playUntil("the setup menu", new Phone.Check() {
            public boolean holds() {
                return Phone.game().sessionState == 2 && ScreenManager.state == 2;
            }
        });
    }

    @Test
    public void a3LockedChallengeLevelIsRefusedUntilTheLevelBelowIsWon() {
        enter();
        choose(5);
        assertEquals("level select", 3, ScreenManager.state);
        // On a fresh record store no level is unlocked yet, so row 12 (level 1) only shows the
        // locked notice, state 5, and sets no game mode.
        assertEquals(0, GameScreen.unlockedLevels);
        choose(12);
        assertEquals("locked notice", 5, ScreenManager.state);
        assertEquals(-1, GameScreen.gameMode);
        command(5);
        assertEquals(3, ScreenManager.state);
        choose(11);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(0, GameScreen.level);
        // Level 0 is a two-player game on variant 0, in challenge mode 1.
        assertEquals(2, GameScreen.playerCount);
        assertEquals(0, GameScreen.variant);
        // the human goes out: the hand is emptied as its last tile is played
        goOut();
        waitFor("the level above unlocked", new Phone.Check() {
            public boolean holds() {
                return GameScreen.unlockedLevels == 1;
            }
        });
        // fire during the save pass's bar does not leave the minigame before its results
        waitFor("the save pass", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 21;
            }
        });
        // This fire press comes while the save pass bar (state 21) is shown; the checks below show
        // the minigame is still there and the results still come.
        Phone.press(Phone.FIRE);
        // fire in the count-up's first tick, before a category shows, skips to the totals; fire
        // again moves on to the achievements
        long end = System.currentTimeMillis() + 20000;
        // The check for the count-up's first tick and the fire press happen inside one lock, so
        // the frame loop cannot move on to the first category in between. The poll sleeps only 1
        // ms because this window lasts a single tick.
        while (true) {
            assertTrue("timed out waiting for the results count-up", System.currentTimeMillis() < end);
            synchronized (DCDots.instance) {
                if (ScreenManager.state == 12 && (Integer) Phone.get(null, ScreenManager.class, "categoryIndex") == -1) {
                    DCDots.instance.keyPressed(Phone.FIRE);
                    DCDots.instance.keyReleased(Phone.FIRE);
                    break;
                }
            }
            Phone.sleep(1);
        }
        assertEquals(1, ScreenManager.totalCount);
        assertEquals(1, ScreenManager.doneCount);
        // Category 2 of the results gives 40 points for going out, and this single round is
        // counted once in totalCount, doneCount and the player's games.
        assertEquals("40 for going out", 40, ScreenManager.categoryScores[2]);
        assertEquals(1, DCDots.player.games);
        Phone.sleep(200);
        // 200 ms after the skip, phase 6 has reached 4 while the results screen (12) is still up.
        // A second fire press, in playUntil below, goes on from there.
        assertEquals(4, GameScreen.phases[6]);
        assertEquals(12, ScreenManager.state);
        playUntil("the ranking after the round", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 11;
            }
        });
        assertTrue("first challenge game", ScreenManager.achieved[0]);
        // the level above is open now, the one above it not
        playUntil("the level select", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 3 && Phone.game().sessionState == 2;
            }
        });
        // Winning level 0 opened only level 1 (row 12); row 13 still gives the locked notice.
        choose(13);
        assertEquals(5, ScreenManager.state);
        command(5);
        choose(12);
        assertEquals(1, GameScreen.level);
        // Level 1 plays with three players.
        assertEquals(3, GameScreen.playerCount);
    }

    @Test
    public void a4ProgressSurvivesLeavingAndLoadingTheMinigameAgain() throws Exception {
        // the previous test won level 0; a new GameScreen reads it back from the record store
        enter();
        // Depends on a3 having run first, as the name order makes sure. The unlocked level, the
        // game count and the first achievement are read back from the record store.
        assertEquals(1, GameScreen.unlockedLevels);
        assertEquals(1, ScreenManager.totalCount);
        assertTrue(ScreenManager.achieved[0]);
        choose(5);
        choose(12);
        assertEquals("level 1 opens", 1, GameScreen.gameMode);
        // the record GameCanvas keeps is what storeSaveData wrote
        GameScreen game = Phone.game();
        java.io.DataInputStream in = game.openSavedData();
        // The record starts with the rank value as an int, then a boolean that is skipped here,
        // then an int that must be 1 after a3's single challenge win.
        assertEquals(ScreenManager.rankValue, in.readInt());
        in.readBoolean();
        assertEquals(1, in.readInt());
    }

    @Test
    public void a5PassAndPlayHandsThePhoneOverBetweenTurns() {
        enter();
        choose(6);
        choose(7);
        waitFor("the hand-over screen", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 6;
            }
        });
        assertTrue(GameScreen.isHuman[0] && GameScreen.isHuman[1]);
        int first = GameScreen.currentPlayer;
        // Command 15 closes the hand-over screen. The same seat then gets its turn on the board.
        command(15);
        awaitHumanTurn();
        assertEquals(first, GameScreen.currentPlayer);
        Phone.press(Phone.FIRE);
        // When the chosen tile fits both ends, phase 1 is 4 and waits for an end to be picked;
        // LEFT picks one.
        if (GameScreen.phases[1] == 4) {
            Phone.press(Phone.LEFT);
        }
        waitFor("the next hand-over", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 6;
            }
        });
        // With two seats the turn alternates, so seat 0 hands over to seat 1 and seat 1 to seat 0.
        assertEquals((first + 1) % 2, GameScreen.currentPlayer);
    }

    // ---- the rules of a turn ----

    @Test
    public void b1OnlyTilesMatchingAnEndArePlayableAndPlayingOneMovesThatEnd() {
        startQuickGame(2, 0);
        awaitBoardTurn();
        int left = (Integer) Phone.get(null, GameScreen.class, "leftValue");
        int right = (Integer) Phone.get(null, GameScreen.class, "rightValue");
        int[] a = (int[]) Phone.get(null, GameScreen.class, "tileFamilyA");
        int[] b = (int[]) Phone.get(null, GameScreen.class, "tileFamilyB");
        int[] hand = GameScreen.handCounts;
        int[][] tiles = (int[][]) Phone.get(null, GameScreen.class, "handTiles");
        // Row 0 of playableIdx is the human's playable list: hand indexes in hand order, counted
        // in playableCounts[0].
        int[] playable = ((int[][]) Phone.get(null, GameScreen.class, "playableIdx"))[0];
        int count = ((int[]) Phone.get(null, GameScreen.class, "playableCounts"))[0];
        int fitting = 0;
        for (int i = 0; i < hand[0]; i++) {
            int t = tiles[0][i];
            // A tile fits when either of its two values matches either open end. Each fitting tile
            // must be the next entry of the playable list, so the list holds exactly the fitting
            // tiles, in order.
            boolean fits = a[t] == left || b[t] == left || a[t] == right || b[t] == right;
            if (fits) {
                assertEquals("tile " + i + " fits", i, playable[fitting++]);
            }
        }
        assertEquals(fitting, count);
        if (count == 0) {
            // A hand with no fitting tile cannot be played here, so the test ends after the list
            // check.
            return;
        }
        int tile = tiles[0][playable[0]];
        final int inHand = hand[0];
        Phone.press(Phone.FIRE);
        boolean both = GameScreen.phases[1] == 4;
        if (both) {
            // fits both ends: 6 puts it on the right end
            Phone.press('6');
        }
        waitFor("the tile played", new Phone.Check() {
            public boolean holds() {
                return GameScreen.handCounts[0] < inHand;
            }
        });
        assertEquals(inHand - 1, GameScreen.handCounts[0]);
        int newLeft = (Integer) Phone.get(null, GameScreen.class, "leftValue");
        int newRight = (Integer) Phone.get(null, GameScreen.class, "rightValue");
        // The right end is the one played on when its value changed or when the tile fit both ends
        // and '6' put it on the right. The new end is then the tile's other value: ends 3 and 5
        // with tile 5|2 played on the right leave the ends at 3 and 2.
        if (newRight != right || both) {
            assertEquals(left, newLeft);
            assertTrue(a[tile] == right || b[tile] == right);
            assertEquals(a[tile] == right ? b[tile] : a[tile], newRight);
        } else {
            assertTrue(a[tile] == left || b[tile] == left);
            assertEquals(a[tile] == left ? b[tile] : a[tile], newLeft);
        }
        // the turn goes on to the computer before the round is left
        playUntil("the next seat", new Phone.Check() {
            public boolean holds() {
                // Phase 0 leaving 99 or another seat coming up means the turn has passed on.
                return GameScreen.currentPlayer != 0 || GameScreen.phases[0] != 99;
            }
        });
    }

    @Test
    public void b2WithNoFittingTileThePlayerDrawsFromTheBoneyard() {
        startQuickGame(2, 0);
        awaitBoardTurn();
        int deck = (Integer) Phone.get(null, GameScreen.class, "deckSize");
        // A boneyard with tiles is needed for this test, and blockHumanHand then leaves the human
        // with no move.
        assertTrue(deck > 0);
        int hand = GameScreen.handCounts[0];
        blockHumanHand();
        waitFor("a tile drawn", new Phone.Check() {
            public boolean holds() {
                return GameScreen.handCounts[0] > 0 && ((Integer) Phone.get(null, GameScreen.class, "deckSize")) < 14;
            }
        });
        Phone.sleep(300);
        assertEquals(hand + 1, GameScreen.handCounts[0]);
        assertEquals(deck - 1, ((Integer) Phone.get(null, GameScreen.class, "deckSize")).intValue());
        // Drawing adds one tile to the hand, takes one from the boneyard and keeps the turn on
        // seat 0.
        assertEquals(0, GameScreen.currentPlayer);
    }

    @Test
    public void b3WithoutABoneyardThePlayerPassesWithAMessage() {
        startQuickGame(2, 0);
        awaitBoardTurn();
        int hand = GameScreen.handCounts[0];
        synchronized (DCDots.instance) {
            set(GameScreen.class, "deckSize", 0);
        }
        int deck = (Integer) Phone.get(null, GameScreen.class, "deckSize");
        blockHumanHand();
        waitFor("the pass message", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.dialogOpen;
            }
        });
        String[] texts = (String[]) Phone.get(ScreenManager.screens[4], Panel.class, "texts");
        // The pass dialog, screen 4, shows text 560. The hand and the boneyard are left as they
        // were.
        assertEquals(Platform.getString(560), texts[0]);
        assertEquals(hand, GameScreen.handCounts[0]);
        assertEquals(deck, ((Integer) Phone.get(null, GameScreen.class, "deckSize")).intValue());
        // keys reach only the dialog; fire closes it and the turn goes on to the next seat
        assertEquals(15, Platform.softkeyCommand(Phone.LEFT_SOFT));
        // the next seat may play or pass within a frame or two: watch for its turn from now on
        final boolean[] seen = new boolean[1];
        // The watcher starts before fire because the next seat may move within a frame or two,
        // faster than waitFor's checks. It is a daemon thread so it never holds up the end of the
        // JVM.
        Thread watch = new Thread() {
            public void run() {
                while (!seen[0] && !isInterrupted()) {
                    seen[0] = GameScreen.currentPlayer == 1;
                    Phone.sleep(1);
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        Phone.press(Phone.FIRE);
        assertFalse(ScreenManager.dialogOpen);
        waitFor("the next seat", new Phone.Check() {
            public boolean holds() {
                return seen[0];
            }
        });
        // Called here, the hub is back before the watcher's last check. The @After run then finds
        // no game and does nothing.
        backToHub();
    }

    // ---- help, practice, pause ----

    @Test
    public void c1HelpOpensItsTopicsAndPracticeReturnsToTheLiveGame() {
        startQuickGame(2, 0);
        awaitHumanTurn();
        // The hand is copied before help and practice, so the copy can show that neither changed
        // the live hand.
        int[] hand = ((int[][]) Phone.get(null, GameScreen.class, "handTiles"))[0].clone();
        int count = GameScreen.handCounts[0];
        assertEquals(27, Platform.softkeyCommand(Phone.LEFT_SOFT));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("help menu", 9, ScreenManager.state);
        choose(18);
        assertEquals("help page", 10, ScreenManager.state);
        command(5);
        assertEquals(9, ScreenManager.state);
        String[] texts = (String[]) Phone.get(ScreenManager.screens[9], Panel.class, "texts");
        int row = rowOf(ScreenManager.screens[9], 25);
        assertTrue("practice is worded", texts[row] != null && texts[row].length() > 0);
        choose(25);
        assertTrue(GameScreen.tutorialMode);
        // Practice switches input to mode 8. Ending it with command 14 brings back mode 3 for the
        // live game.
        assertEquals(8, GameScreen.inputMode);
        // the first practice ends straight in the game, later ones back in the help menu
        command(14);
        assertFalse(GameScreen.tutorialMode);
        // The first practice ends straight in the game with no overlay. The second one, below,
        // ends back in the help menu.
        assertFalse(ScreenManager.overlayActive);
        assertEquals(3, GameScreen.inputMode);
        Phone.press(Phone.LEFT_SOFT);
        choose(25);
        assertTrue(GameScreen.tutorialMode);
        command(14);
        assertFalse(GameScreen.tutorialMode);
        assertEquals("help comes back", 9, ScreenManager.state);
        assertEquals(count, GameScreen.handCounts[0]);
        int[] after = ((int[][]) Phone.get(null, GameScreen.class, "handTiles"))[0];
        for (int i = 0; i < count; i++) {
            assertEquals(hand[i], after[i]);
        }
        command(5);
        assertEquals(3, GameScreen.inputMode);
    }

    @Test
    public void c2PauseResumesOrQuitsToTheMinigameRoot() {
        startQuickGame(2, 0);
        awaitHumanTurn();
        final int before = ScreenManager.state;
        // On the human's turn the right soft key carries command 9, which pauses the round.
        assertEquals(9, Platform.softkeyCommand(Phone.RIGHT_SOFT));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.game().paused);
        // resume from the pause menu
        command(12);
        assertFalse(Phone.game().paused);
        assertEquals(before, ScreenManager.state);
        // the pause menu's quit row asks first; yes goes to the root menu
        Phone.press(Phone.RIGHT_SOFT);
        // Row 27 of the pause menu is quit, and it must have text to show.
        int row = rowOf(Phone.game().menu, 27);
        assertTrue(texts(Phone.game().menu)[row].length() > 0);
        synchronized (DCDots.instance) {
            Phone.game().menu.selectedIndex = row;
        }
        Phone.press(Phone.FIRE);
        assertEquals("quit panel", 17, ScreenManager.state);
        // Command 7 answers no: the round goes on with sessionState 4 and the pause menu shows
        // again.
        command(7);
        assertEquals("no keeps the game", before, ScreenManager.state);
        assertEquals(4, Phone.game().sessionState);
        assertTrue("and goes back to the pause menu", Phone.game().paused);
        synchronized (DCDots.instance) {
            Phone.game().menu.selectedIndex = row;
        }
        Phone.press(Phone.FIRE);
        assertEquals(17, ScreenManager.state);
        // Command 2 answers yes: the session drops to 2, the root menu shows and the pause is
        // lifted.
        command(2);
        waitFor("the root menu", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 1 && Phone.game().sessionState == 2;
            }
        });
        assertFalse(Phone.game().paused);
    }

    @Test
    public void c3HidingThePhonePausesTheRound() throws Exception {
        startQuickGame(2, 0);
        awaitHumanTurn();
        // pause and resume are private to DCDots, so they are called through reflection as the
        // platform calls them when the phone is hidden and shown again.
        Method pause = DCDots.class.getDeclaredMethod("pause");
        Method resume = DCDots.class.getDeclaredMethod("resume");
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(DCDots.instance);
        assertTrue(Phone.game().paused);
        int turn = GameScreen.currentPlayer;
        Phone.press(Phone.FIRE);
        // While paused, fire reaches the pause menu and not the board, so no tile is played and
        // the turn stays the same.
        assertFalse("keys go to the pause menu", GameScreen.turnPlayed);
        assertEquals(turn, GameScreen.currentPlayer);
        resume.invoke(DCDots.instance);
        command(12);
        assertFalse(Phone.game().paused);
    }

    // ---- cheat, achievements ----

    @Test
    public void d1CheatCodeOnTheRootOpensAllLevelsAndAWrongKeyStartsOver() {
        enter();
        // One full sequence is typed first; the single wrong key '9' must clear it. The sequence
        // typed again must not unlock anything until its last key, '7', comes.
        for (char c : "4682326".toCharArray()) {
            Phone.press(c);
        }
        Phone.press('9');
        for (char c : "4682326".toCharArray()) {
            Phone.press(c);
        }
        assertFalse(ScreenManager.cheatUnlocked);
        Phone.press('7');
        assertTrue(ScreenManager.cheatUnlocked);
        choose(5);
        choose(16);
        // With the cheat on, row 16 opens level 5: 4 players on variant 1.
        assertEquals(5, GameScreen.level);
        assertEquals(4, GameScreen.playerCount);
        assertEquals(1, GameScreen.variant);
        awaitBoardTurn();
        // quick play: key 0 ends the round with the hand emptied
        Phone.press('0');
        assertEquals(0, GameScreen.handCounts[0]);
        playUntil("the results", new Phone.Check() {
            public boolean holds() {
                return ScreenManager.state == 12;
            }
        });
    }

    @Test
    public void d2AchievementBrowserPagesThroughTwentyAndShowsEarnedOnes() {
        enter();
        choose(26);
        Panel page = ScreenManager.screens[14];
        assertEquals(Platform.getString(458), texts(page)[0]);
        // LEFT on the first page stays at index 0, and each RIGHT moves on one page.
        Phone.press(Phone.LEFT);
        assertEquals(0, ScreenManager.index);
        Phone.press(Phone.RIGHT);
        assertEquals(1, ScreenManager.index);
        assertEquals(Platform.getString(479), texts(ScreenManager.screens[14])[0]);
        for (int i = 0; i < 25; i++) {
            Phone.press(Phone.RIGHT);
        }
        // Twenty-five more RIGHT presses stop at index 19, the twentieth and last page.
        assertEquals(19, ScreenManager.index);
        command(5);
        // Command 5 sets the index back to 0 and returns to the root.
        assertEquals(0, ScreenManager.index);
        assertEquals(1, ScreenManager.state);
    }

    // ---- helpers ----

    /** The hub's request code 1, as the frame loop gets it from the hub's Play. */
    private static void enter() {
        try {
            // runCode is private, so it is invoked under the lock with code 1, as the hub's Play
            // row would start it.
            Method run = DCDots.class.getDeclaredMethod("runCode", int.class);
            run.setAccessible(true);
            synchronized (DCDots.instance) {
                run.invoke(DCDots.instance, 1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        waitFor("the minigame root", new Phone.Check() {
            public boolean holds() {
                // The root is ready once the game exists, DCDots is ready, state 1 shows and
                // loadPercent is back to -1, which marks the end of loading.
                return Phone.game() != null && DCDots.ready && ScreenManager.state == 1
                    && ((Integer) Phone.get(DCDots.instance, DCDots.class, "loadPercent")) == -1;
            }
        });
        Phone.sleep(200);
    }

    private static void startQuickGame(int players, int variant) {
        enter();
        choose(4);
        synchronized (DCDots.instance) {
            // Choice 1 is an index from 2 players up, so 2 players gives 0 and 4 gives 2.
            ScreenManager.screens[2].setChoice(1, players - 2);
            ScreenManager.screens[2].setChoice(2, variant);
        }
        choose(7);
    }

    /** Picks the item with this command id on the shown minigame panel. */
    private static void choose(int id) {
        // The panel shown is the entry of screens indexed by the current state, and the cursor is
        // moved under the lock before fire.
        Panel panel = ScreenManager.screens[ScreenManager.state];
        int row = rowOf(panel, id);
        synchronized (DCDots.instance) {
            panel.selectedIndex = row;
        }
        Phone.press(Phone.FIRE);
    }

    private static int rowOf(Panel panel, int id) {
        int[] ids = (int[]) Phone.get(panel, Panel.class, "ids");
        for (int i = 0; i < panel.itemCount; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        // A missing id fails the test and names the state that was shown.
        throw new AssertionError("no item " + id + " on state " + ScreenManager.state);
    }

    private static String[] texts(Panel panel) {
        return (String[]) Phone.get(panel, Panel.class, "texts");
    }

    /** A soft-key command, queued as DCDots queues it. */
    private static void command(int id) {
        try {
            Method queue = DCDots.class.getDeclaredMethod("queue", int.class, int.class, int.class);
            queue.setAccessible(true);
            // Queued as an event of kind 3 on the left soft key, as DCDots queues a soft key. The
            // sleep gives the frame loop time to handle it before the next step.
            queue.invoke(DCDots.instance, 3, id, Phone.LEFT_SOFT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Phone.sleep(200);
    }

    private static boolean humanTurn() {
        // The human's turn: a round running (session 4) in input mode 3, phase 1 at 2, a human
        // seat whose tile is not played yet, and no dialog, hand-over (state 6) or message in the
        // way.
        return Phone.game().sessionState == 4 && GameScreen.inputMode == 3 && GameScreen.phases != null
            && GameScreen.phases[1] == 2 && GameScreen.isHuman[GameScreen.currentPlayer]
            && !GameScreen.turnPlayed && !ScreenManager.dialogOpen && ScreenManager.state != 6
            && !GameScreen.messageVisible;
    }

    private static void awaitHumanTurn() {
        playUntil("the human's turn", new Phone.Check() {
            public boolean holds() {
                return humanTurn();
            }
        });
    }

    /** The human's turn on a board that has a tile on it. */
    private static void awaitBoardTurn() {
        playUntil("a turn on a started board", new Phone.Check() {
            public boolean holds() {
                return humanTurn() && GameScreen.boardStarted;
            }
        });
    }

    /** Plays the human's tiles and confirms messages until the check holds. */
    private static void playUntil(String what, Phone.Check check) {
        // Gives up after 60 seconds, and fails at once if the minigame closes while it waits.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what + " (" + shownState() + ")",
                System.currentTimeMillis() < end);
            if (Phone.game() == null) {
                throw new AssertionError("the minigame was left waiting for " + what);
            }
            int state = ScreenManager.state;
            // Fire closes dialogs and passes the hand-over (6), result (7), ranking (11), results
            // (12), 13 and 15 screens, and on the human's turn it plays the tile under the cursor.
            if (ScreenManager.dialogOpen || state == 6 || state == 7 || state == 11 || state == 12
                || state == 13 || state == 15 || humanTurn()) {
                Phone.press(Phone.FIRE);
            } else if (GameScreen.phases != null && GameScreen.phases[1] == 4) {
                // Phase 1 at 4 waits for an end to be picked for a tile that fits both ends; LEFT
                // picks one.
                Phone.press(Phone.LEFT);
            } else {
                Phone.sleep(50);
            }
        }
    }

    /**
     * The state, session, phases, input mode, seat, played flag, dialog and board flag, put into
     * the timeout message so a failure shows where the round stopped.
     */
    private static String shownState() {
        return "state " + ScreenManager.state + " session " + Phone.game().sessionState + " phases "
            + (GameScreen.phases == null ? "-" : GameScreen.phases[0] + "/" + GameScreen.phases[1])
            + " input " + GameScreen.inputMode + " seat " + GameScreen.currentPlayer + " played "
            + GameScreen.turnPlayed + " dialog " + ScreenManager.dialogOpen + " board " + GameScreen.boardStarted;
    }

    /** On the human's turn, with no key waiting, empties the hand and lets the turn end. */
    private static void goOut() {
        while (true) {
            awaitBoardTurn();
            synchronized (DCDots.instance) {
                // The turn is checked again under the lock. The hand is emptied only when no key
                // event is queued and no end is already requested, so nothing else can act on the
                // hand first.
                if (humanTurn() && ((Integer) Phone.get(DCDots.instance, DCDots.class, "eventCount")) == 0
                    && !((Boolean) Phone.get(null, GameScreen.class, "endRequested"))) {
                    GameScreen.handCounts[0] = 0;
                    // as after a played tile: the turn is over, the round checks who went out
                    call("setSlot", new Class[] {int.class, int.class}, 1, 99);
                    call("setSlot", new Class[] {int.class, int.class}, 0, 3);
                    return;
                }
            }
        }
    }

    /** Gives the human only tiles that fit neither end, so no move is left. */
    private static void blockHumanHand() {
        synchronized (DCDots.instance) {
            int left = (Integer) Phone.get(null, GameScreen.class, "leftValue");
            int right = (Integer) Phone.get(null, GameScreen.class, "rightValue");
            int[] a = (int[]) Phone.get(null, GameScreen.class, "tileFamilyA");
            int[] b = (int[]) Phone.get(null, GameScreen.class, "tileFamilyB");
            int[][] tiles = (int[][]) Phone.get(null, GameScreen.class, "handTiles");
            int k = 0;
            // Tiles 0 to 27 are tried in order, and each one with neither value on an open end
            // goes into the next hand slot, up to the hand's count.
            for (int t = 0; t < 28 && k < GameScreen.handCounts[0]; t++) {
                if (a[t] != left && b[t] != left && a[t] != right && b[t] != right) {
                    tiles[0][k++] = t;
                }
            }
            // refreshPlayable(0) rebuilds the human's playable list from the new hand. Phase 1 is
            // then set back to 2, the human's turn, so that the turn is judged again with no move
            // left.
            call("refreshPlayable", new Class[] {int.class}, 0);
            set(GameScreen.class, "phases", GameScreen.phases);
            GameScreen.phases[1] = 2;
        }
    }

    private static void waitFor(String what, Phone.Check check) {
        Phone.waitFor(what, check);
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // The null owner means only static fields can be set this way.
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = GameScreen.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            // Invoked with a null target, so only static methods of GameScreen can be called.
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
