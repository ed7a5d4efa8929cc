import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs against the stand-in server, on one phone. Another player, Ann, is on the
 * stand-in before the phone's player: she made the team Reds and holds a trophy. The tests
 * run in name order, as a player goes: register, team, status, account, records, log in,
 * and last the server stops.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static int annId;
    private static String redsCode;

    @BeforeClass
    public static void setUp() throws Exception {
        Server.start();
        Phone.boot();
        // Ann registers with 30000 points and trophy 3 twice, and makes the team Reds
        Hashtable params = new Hashtable();
        DCDots.player.writeState(params, true);
        Vector tags = new Vector();
        Hashtable tag = new Hashtable();
        tag.put("tag", new Integer(3));
        tag.put("count", new Integer(2));
        tags.addElement(tag);
        params.put("tags", tags);
        params.put("name", "Ann");
        params.put("pts", new Integer(30000));
        params.put("cafe", "Reds");
        Hashtable reply = send(params, 0, 5, 9, 6);
        annId = ((Integer) reply.get("aid")).intValue();
        redsCode = (String) ((Hashtable) reply.get("cafe")).get("code");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Server.stop();
    }

    @Test
    public void a1RegisterANewPlayerAndGoOnline() throws Exception {
        register("Zoe");
        assertTrue(Server.log().contains("new account Zoe"));
        assertTrue(ServerLink.aid > annId);
        assertEquals(0, DCDots.playMode);
        assertTrue(shown(Phone.panel(67)).contains("Reds"));
        // the trophy names came with it
        assertEquals(20, DCDots.itemTable.size());
        assertEquals("Long snake", ((Vector) DCDots.itemTable.get(new Integer(3))).elementAt(0));
    }

    @Test
    public void a2JoinATeamFromTheListAndSeeItsMember() {
        go(67);
        pickRow(row(Phone.panel(67), "Reds"));
        await(1005);
        assertEquals("Reds", DCDots.world.teamName);
        assertEquals(redsCode, DCDots.world.code);
        assertEquals(2, DCDots.world.playerCount);
        assertEquals("Ann", DCDots.world.getPlayer(1).name);
        assertEquals(2, DCDots.world.level);
    }

    @Test
    public void a3TrophiesOfATeammateShowWithTheirNames() {
        go(85);
        pick(86);
        await(86);
        pick(49);
        await(49);
        assertTrue(shown(Phone.panel(49)), shown(Phone.panel(49)).contains("Long snake"));
    }

    @Test
    public void b1CreateATeamAndATakenName() {
        go(67);
        pick(89);
        await(89);
        fill(0, "reds", Phone.FIRE);
        pick(504);
        assertTrue(message().contains("The team name reds is taken."));
        dismiss();
        await(89);
        assertEquals("Reds", DCDots.world.teamName);

        fill(0, "Blues", Phone.FIRE);
        pick(504);
        await(1005);
        assertEquals("Blues", DCDots.world.teamName);
        assertEquals(1, DCDots.world.playerCount);
        assertEquals(6, DCDots.world.code.length());
    }

    @Test
    public void b2JoinATeamByCodeAndAWrongCode() {
        go(68);
        pick(66);
        await(66);
        fill(0, "NOSUCH", Phone.FIRE);
        pick(503);
        assertTrue(message().contains("No team has the code NOSUCH."));
        dismiss();
        assertEquals("Blues", DCDots.world.teamName);

        go(66);
        fill(0, redsCode, Phone.FIRE);
        pick(503);
        await(1005);
        assertEquals("Reds", DCDots.world.teamName);
    }

    @Test
    public void c1TeamStatusAfterASync() {
        // Ann's phone reports 90000 points: her team reaches level 3 on the server
        int aid = ServerLink.aid;
        ServerLink.aid = annId;
        Hashtable params = new Hashtable();
        params.put("pts", new Integer(90000));
        send(params, 8);
        ServerLink.aid = aid;

        go(69);
        assertEquals(2, DCDots.world.level);
        Phone.press(Phone.LEFT_SOFT);
        await(69);
        assertEquals(3, DCDots.world.level);
        assertEquals(90000, DCDots.world.points);
        assertTrue(shown(Phone.panel(69)).contains("Reds"));
    }

    @Test
    public void c2NeedsSyncPromptsBeforeATeamAction() {
        // changes not uploaded yet, as a failed upload leaves them, and coins from a quiz
        DCDots.needsSync = true;
        synchronized (DCDots.instance) {
            DCDots.player.advanceBy(4);
        }
        int points = DCDots.player.totalScore();
        go(68);
        pick(66);
        await(101);
        Phone.press(Phone.LEFT_SOFT);
        await(68);
        assertFalse(DCDots.needsSync);
        assertEquals("the server's score holds the coins once", points, DCDots.player.totalScore());
        pick(66);
        await(66);
    }

    @Test
    public void d1AccountInfoAndPhoneValidation() throws Exception {
        go(68);
        pick(513);
        await(82);
        assertTrue(shown(Phone.panel(82)).contains(DCDots.getAccountId()));
        assertEquals(0, DCDots.getAccountState());
        Phone.press(Phone.LEFT_SOFT);
        await(93);
        assertEquals("5550100", Phone.panel(93).getText(0));
        pick(510);
        await(97);
        assertEquals(2, DCDots.getAccountState());
        pick(96);
        await(96);
        Matcher sms = Pattern.compile("SMS to 5550100: code (\\d{4})").matcher(Server.log());
        assertTrue(sms.find());
        fill(0, sms.group(1), Phone.FIRE);
        pick(514);
        await(82);
        assertEquals(3, DCDots.getAccountState());
        assertTrue(shown(Phone.panel(82)).contains(Platform.getText(292)));
    }

    @Test
    public void e1LeaderboardsListAndOneBoard() {
        go(85);
        pick(511);
        await(91);
        assertTrue(shown(Phone.panel(91)).contains("Players"));
        pickRow(row(Phone.panel(91), "Teams"));
        await(92);
        assertTrue(shown(Phone.panel(92)), shown(Phone.panel(92)).contains("1. Reds: 90100"));
        Phone.press(Phone.RIGHT_SOFT);
        await(91);
    }

    @Test
    public void f1AResetPhoneRegistersItsNewPlayerAsANewAccount() throws Exception {
        int zoe = ServerLink.aid;
        reset();
        register("Bea");
        assertTrue(Server.log().contains("new account Bea"));
        assertTrue(ServerLink.aid > zoe);
        assertEquals(null, DCDots.world.teamName);
    }

    @Test
    public void f2LogInWithNameAndCodeAndAWrongCode() throws Exception {
        // the phone is reset (the account stays on the server); Ann logs in on it
        reset();
        Phone.press(Phone.LEFT_SOFT);
        await(80);
        pick(83);
        await(83);
        fill(0, "Ann", Phone.FIRE);
        fill(1, "0000", Phone.FIRE);
        pick(509);
        assertTrue(message().contains("Wrong code for Ann."));
        dismiss();
        await(83);
        assertFalse(DCDots.player.isRegistered());

        Matcher code = Pattern.compile("new account Ann, code (\\d{4})").matcher(Server.log());
        assertTrue(code.find());
        fill(1, code.group(1), Phone.FIRE);
        pick(509);
        // the arrival notice (1000) opens its tip (8) in the world
        await(8);
        assertEquals(annId, ServerLink.aid);
        assertEquals("Ann", DCDots.player.name);
        assertTrue(DCDots.player.isRegistered());
        assertEquals("Reds", DCDots.world.teamName);
        Phone.press(Phone.UP);
        Phone.press(Platform.softkeyCommand(Phone.RIGHT_SOFT) == 14 ? Phone.RIGHT_SOFT : Phone.LEFT_SOFT);
        await(1001);
    }

    @Test
    public void z1ServerStoppedOnAnOnlineScreenShowsTheConnectionMessageAndTheHubGoesOnOffline() throws Exception {
        Server.stop();
        go(66);
        fill(0, redsCode, Phone.FIRE);
        pick(503);
        assertTrue(message().contains(Platform.getText(237)));
        // the phone shows it, framed, with no key pressed since the request began
        Image shot = Image.createImage(240, 320);
        DCDots.instance.paint(shot.getGraphics());
        int[] corner = new int[1];
        int border = GameCanvas.getBorderSize();
        shot.getRGB(corner, 0, 1, (Platform.getWidth() - MenuScreen.screenWidth) / 2 - border,
            (Platform.getHeight() - MenuScreen.screenHeight) / 2 - border, 1, 1);
        assertEquals(0x5D391D, corner[0] & 0xFFFFFF);
        dismiss();
        // Join by code is not built offline: the team menu shows
        await(68);
        assertEquals(1, DCDots.playMode);
        assertNull(Phone.panel(66));
        assertTrue(row(Phone.panel(68), Platform.getText(269)) >= 0);
    }

    // ---- helpers ----

    /** A new player registers from the welcome and goes online, as on a new phone. */
    private static void register(String name) {
        await(42);
        Phone.press(Phone.LEFT_SOFT);
        await(80);
        pick(16);
        await(16);
        Phone.press(Phone.RIGHT_SOFT);
        await(90);
        fill(0, name, Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        await(1004);
        Phone.press(Phone.FIRE);
        await(43);
        Phone.press(Phone.LEFT_SOFT);
        await(44);
        Phone.press(Phone.LEFT_SOFT);
        await(1001);
        assertTrue(DCDots.player.isRegistered());
        assertEquals(0, ServerLink.aid);
        go(41);
        Phone.press(Phone.LEFT_SOFT);
        // not in a team yet: the team list, with Ann's team
        await(67);
    }

    /** Options > Reset progress: the welcome of a new phone shows. */
    private static void reset() {
        go(37);
        Phone.press(Phone.LEFT_SOFT);
        await(42);
        assertFalse(DCDots.player.isRegistered());
    }

    /** A request of the program's own client, outside the hub (another player's phone). */
    private static Hashtable send(Hashtable params, int... endpoints) {
        NetworkRequest req = new NetworkRequest();
        for (int i = 0; i < endpoints.length; i++) {
            req.addEndpoint(endpoints[i], i == 0 ? params : null);
        }
        assertEquals(0, req.connect());
        req.run();
        Hashtable reply = req.getResult();
        assertNotNull("request failed: state " + req.state, reply);
        return reply;
    }

    private static MenuScreen menu() {
        return Phone.menu();
    }

    private static void await(int screen) {
        long end = System.currentTimeMillis() + 20000;
        // a panel takes its keys once it has slid or zoomed in
        while (DCDots.request != null || menu().screenId != screen || menu().nextScreen != -1
            || screen < 1000 && ((Integer) Phone.get(menu(), MenuScreen.class, "slideOffset")).intValue() != 0
            || ((Boolean) Phone.get(menu(), MenuScreen.class, "transitioning")).booleanValue()) {
            assertTrue("waiting for screen " + screen + ", shown " + menu().screenId,
                System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
        Phone.sleep(100);
    }

    /** Shows a screen the way the hub's own moves do (MenuScreen.nextScreen). */
    private static void go(int screen) {
        synchronized (DCDots.instance) {
            menu().nextScreen = screen;
        }
        await(screen);
    }

    /** Puts the cursor on the row with this id in the shown panel and presses fire. */
    private static void pick(int id) {
        pickRow(Phone.itemRow(id));
    }

    private static void pickRow(int row) {
        Panel panel = Phone.panel(menu().screenId);
        synchronized (DCDots.instance) {
            panel.selectedIndex = row;
        }
        Phone.press(Phone.FIRE);
    }

    /** The row whose text is this. */
    private static int row(Panel panel, String text) {
        String[] texts = (String[]) Phone.get(panel, Panel.class, "texts");
        for (int i = 0; i < texts.length; i++) {
            if (text.equals(texts[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the field's TextBox with key, types text and presses its OK, as the player does. */
    private static void fill(int row, String text, int key) {
        synchronized (DCDots.instance) {
            Phone.panel(menu().screenId).selectedIndex = row;
        }
        Phone.press(key);
        Phone.confirm(text);
    }

    /** The text of the request's result panel, once it shows. */
    private static String message() {
        Phone.waitFor("the result panel", new Phone.Check() {
            public boolean holds() {
                NetworkRequest r = DCDots.request;
                return r != null && r.resultScreen != null && (r.finished || r.state == 6);
            }
        });
        return shown(DCDots.request.resultScreen);
    }

    /** Closes the result panel with its soft key. */
    private static void dismiss() {
        long end = System.currentTimeMillis() + 10000;
        while (DCDots.request != null && System.currentTimeMillis() < end) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertNull(DCDots.request);
    }

    /** Title, texts and table cells of a panel. */
    private static String shown(Panel panel) {
        StringBuilder all = new StringBuilder(String.valueOf(Phone.get(panel, Panel.class, "title")));
        for (String text : (String[]) Phone.get(panel, Panel.class, "texts")) {
            all.append('|').append(text);
        }
        return all.toString();
    }

}
