/*
 * Runs the game on one canvas thread. run reads the settings, sets up Platform and the shared
 * sprites, loads the saved profile and the hub, and then loops about every 40 ms. Each frame takes
 * the key events that keyPressed and keyReleased queued and hands them to one part only: a running
 * network thread, then the minigame, then the hub. Request codes returned by MenuScreen.update are
 * either handled in runCode or handed to a background thread in runNetworkCode. That thread builds
 * a NetworkRequest of endpoints, waits for it, copies the reply into the static world, player and
 * server ids, and picks the hub's next screen. frame, paint, pause and resume all lock the canvas,
 * so a paint falls between frames. The settings and the world are each kept as the single record
 * of their own store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen canvas. Its thread runs the frame loop that drives the hub (MenuScreen),
 * the minigame (GameScreen) and online requests (NetworkRequest); its statics hold the hub's state.
 */
public class DCDots extends Canvas implements Runnable {

    /**
     * Set by the constructor; runNetworkCode reaches shownScreen through it from the network
     * thread.
     */
    public static DCDots instance;

    // model
    public static Board world;
    /**
     * Always member 0 of world; loadProfile assigns both together.
     */
    public static Individual player;
    /** Trophy names (tag -> {name, icon}) as the server last sent them; kept with the settings. */
    public static Hashtable catalog = new Hashtable();
    /**
     * Once trophies are read from the settings or a reply, this is the same table object as
     * catalog.
     */
    public static Hashtable itemTable;
    /**
     * One slot per catalog entry; a reply with more trophies replaces it with a larger array, and
     * it never shrinks.
     */
    public static Image[][] itemIcons;

    // feature flags and modes
    public static boolean onlineMode;
    /**
     * 1 means solo play. It is set when Platform setting 13 is absent, and by sendRequest when a
     * request fails outside states 8 and 9.
     */
    public static int playMode;
    public static boolean communityEnabled;
    public static boolean recommendEnabled;
    public static boolean portalEnabled;
    public static boolean hasBonus;
    public static boolean isPremium;

    // account, news and online state
    public static boolean needsSync;
    public static String savedName;
    public static boolean nameChanged;
    public static boolean saveNeeded;
    public static int visitCount;
    public static boolean teamWon;
    public static boolean newsPending;
    public static boolean newsAvailable;
    public static String newsText;
    public static String newsCommand;
    public static String newsUrl;
    public static int languageIndex;
    public static int pauseReason;
    public static int accountState;
    public static String accountId;

    // network flags
    public static boolean networkReady = true;
    public static boolean cancelRequested;
    public static boolean requestFailed;
    public static int connectionState;
    // the request being shown; set by runNetworkCode, cleared by the host when runNetworkCode returns
    static NetworkRequest request;

    // assets and drawing
    public static Image logo;
    public static Sprite fullStar;
    public static Sprite emptyStar;
    public static Sprite fullBar;
    public static Sprite emptyBar;
    public static int barWidth;
    public static boolean redrawWorld;

    // timing and control
    public static int frameTime;
    public static boolean ready;
    public static boolean running;
    // a reply's score holds the points putAvatar uploaded (Individual.readState)
    public static boolean scoreCarry = true;
    public static boolean copyLabel;

    /**
     * Target length of a frame; run sleeps for whatever part of it the frame did not use.
     */
    private static final int FRAME_MS = 40;
    private static final String SETTINGS_STORE = "settings";
    // r/8/2.png; the star and bar sprites are r/11/1..4.bin
    private static final int LOGO_ID = (8 << 16) | 2;
    private static final int FULL_STAR_ID = (11 << 16) | 1;
    private static final int EMPTY_STAR_ID = (11 << 16) | 2;
    private static final int FULL_BAR_ID = (11 << 16) | 3;
    private static final int EMPTY_BAR_ID = (11 << 16) | 4;
    // JAD property of the community link (Property-12)
    private static final int COMMUNITY_LINK = 12;

    /**
     * Stays null until every hub asset step has finished.
     */
    private MenuScreen menu;
    /**
     * Non-null while the minigame runs; frame then routes all input and updates to it instead of
     * the hub.
     */
    private GameScreen game;
    private Thread thread;
    // percentage shown by paint while the hub or the minigame loads, -1 otherwise
    private int loadPercent = 0;
    // screen the hub showed before its last request code; the hub goes back to it
    private int shownScreen = 74;
    // sound setting read before Platform is set up
    private static int soundMode = -1;
    /**
     * Set by runCode and handled at the top of the loop, outside the lock, so the load shows its
     * progress bar instead of stalling a frame.
     */
    private boolean gameRequested;
    /**
     * Handled like gameRequested; clearData has already removed the world record when this is set.
     */
    private boolean resetRequested;
    // runs runNetworkCode; the hub waits while it is alive
    private Thread network;
    /**
     * Stops a second pause from rebuilding the pause screen; resume acts only while it is set.
     */
    private boolean paused;
    // queued key events: type, code, raw key code
    private final int[] events = new int[96];
    /**
     * Counts ints, not events, so it stays a multiple of 3; the 96-int array holds 32 events.
     */
    private int eventCount;

    public DCDots() {
        instance = this;
        // The canvas covers the whole screen; Platform draws its own soft key labels in paint.
        setFullScreenMode(true);
    }

    final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public static int getAccountState() {
        return accountState;
    }

    public static String getAccountId() {
        // Returns an empty string in place of null, which lets saveSettings pass it to writeUTF.
        return accountId == null ? "" : accountId;
    }

    /** Draws the loading bar for percent (0..100); clear first paints the loading screen behind it. */
    public static void paintProgress(Graphics g, int percent, boolean clear) {
        // Layout example for a 240 by 320 screen: the bar is 160 wide at x 40 and y 240, and at 50
        // percent the inner fill is (160 - 4) * 50 / 100 = 78 pixels.
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        if (clear) {
            g.setColor(0x9ea876);
            g.fillRect(0, 0, width, height);
            if (logo != null) {
                g.drawImage(logo, width >> 1, height / 3, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int w = width * 2 / 3;
        int x = (width - w) >> 1;
        int y = height - (height >> 2);
        g.setColor(0x2a2a2a);
        g.fillRect(x, y, w, 10);
        g.setColor(0xc0c033);
        g.fillRect(x + 2, y + 2, (w - 4) * percent / 100, 6);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, 9);
    }

    /** Notes today's date on the player, for the welcome-back notice. */
    public static void updateTime() {
        if (player.lastDay == 0) {
            // Whole days since the epoch, recorded only the first time, while lastDay is still 0.
            player.lastDay = (int) (System.currentTimeMillis() / 86400000L);
        }
    }

    public static void openUrl(String url) {
        try {
            // MIDP's platformRequest returns true when the program must close before the URL can
            // be opened; exitRequested then ends the frame loop, which calls quit.
            if (Application.getInstance().platformRequest(url)) {
                Application.getInstance().exitRequested = true;
            }
        } catch (ConnectionNotFoundException e) {
            // The URL is carried in the exception; runCode catches it and goes on.
            throw new RuntimeException(url);
        }
    }

    /** Hub side of a minigame save: a finished game counts for the player, */
    public static void begin(boolean finished) {
        if (finished) {
            // The counter is written out with the member by Board.save.
            player.games++;
        }
    }

    /** and the player's world is stored. */
    public static void finish() {
        world.save();
    }

    public void run() {
        // The settings are read before Platform.init, so the stored sound mode can be applied as
        // soon as Platform exists.
        readSettings();
        Platform.init(this);
        if (soundMode != -1) {
            Platform.setSoundMode(soundMode);
        }
        // Online play is enabled only when Platform.getSetting(13) returns a value.
        onlineMode = Platform.getSetting(13) != null;
        if (!onlineMode) {
            // no server: solo play
            playMode = 1;
        }
        communityEnabled = Platform.getProperty(COMMUNITY_LINK) != null;
        recommendEnabled = true;
        portalEnabled = Platform.getProperty(11) != null;
        hasBonus = onlineMode;
        // Follows recommendEnabled, which is set to true just above.
        isPremium = recommendEnabled;
        logo = Sprite.loadImage(LOGO_ID, 0, 1);
        fullStar = new Sprite(Sprite.loadData(FULL_STAR_ID), false);
        emptyStar = new Sprite(Sprite.loadData(EMPTY_STAR_ID), false);
        fullBar = new Sprite(Sprite.loadData(FULL_BAR_ID), false);
        emptyBar = new Sprite(Sprite.loadData(EMPTY_BAR_ID), false);
        barWidth = emptyBar.getWidth();
        loadProfile();
        loadHub();
        long last = System.currentTimeMillis();
        // stop() nulls thread, so the loop ends at its next check; exitRequested ends it too.
        while (thread == Thread.currentThread() && !Application.getInstance().exitRequested) {
            long now = System.currentTimeMillis();
            // Milliseconds since the previous frame; this is the delta given to the hub and the
            // minigame.
            int ms = (int) (now - last);
            last = now;
            if (gameRequested) {
                gameRequested = false;
                loadGame();
                // The clock restarts after the load, so the load time is not passed on as one
                // large frame delta.
                last = System.currentTimeMillis();
                continue;
            }
            if (resetRequested) {
                resetRequested = false;
                // Both are dropped before reloading; after clearData, Board.load finds no record
                // and builds a new world.
                player = null;
                world = null;
                loadProfile();
                loadHub();
                last = System.currentTimeMillis();
                continue;
            }
            // The lock is shared with paint, pause and resume, so none of them sees a frame half
            // done.
            synchronized (this) {
                frame(ms);
            }
            repaint();
            // Waits until the paint has run, so each frame is drawn before the next update.
            serviceRepaints();
            // A frame that took 30 ms sleeps 10 ms; one that took 38 ms gives rest 2 and sleeps
            // the 5 ms minimum.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        // quit is called only when the loop's own thread ended it. After stop() nulls thread, the
        // platform is already destroying the program.
        if (thread == Thread.currentThread()) {
            Application.getInstance().quit();
        }
    }

    /** Loads the hub: a fresh MenuScreen through all its asset steps, with the loading bar. */
    private void loadHub() {
        loadPercent = 0;
        menu = null;
        MenuScreen hub = new MenuScreen();
        int count = MenuScreen.getAssetCount();
        int step = 0;
        while (step < count) {
            // advanceLoad returns the next step, and the loop ends once it reaches count; with 20
            // steps, step 5 shows 25 percent.
            step = hub.advanceLoad(step);
            showProgress(step * 100 / count);
        }
        menu = hub;
        // Keys pressed during loading are dropped, so they do not act on the new hub.
        clearEvents();
        // -1 makes paint draw the parts again instead of the loading bar.
        loadPercent = -1;
    }

    /** Starts the minigame: a new GameScreen through its load steps, with the loading bar. */
    private void loadGame() {
        loadPercent = 0;
        // Cleared first, so a flag left from an earlier game cannot end the new one in its first
        // frame.
        GameCanvas.done = false;
        game = new GameScreen();
        running = true;
        int steps = game.getLoadSteps();
        for (int s = 0; s < steps; s++) {
            game.loadStage(s);
            // With 4 steps the bar shows 25, 50, 75 and then 100 percent.
            showProgress((s + 1) * 100 / steps);
        }
        game.start();
        ready = true;
        clearEvents();
        loadPercent = -1;
    }

    private void showProgress(int percent) {
        // Repaints only when the shown percentage changes, which keeps many small steps cheap.
        if (percent != loadPercent) {
            loadPercent = percent;
            repaint();
            serviceRepaints();
        }
    }

    /** One frame of the active part: a request, the minigame or the hub. */
    private void frame(int ms) {
        frameTime = ms;
        int[] queued;
        int count;
        // Copies the queue under its own lock, so the UI thread can keep queueing while this frame
        // handles its copy.
        synchronized (events) {
            count = eventCount;
            queued = new int[count];
            System.arraycopy(events, 0, queued, 0, count);
            eventCount = 0;
        }
        // While a request thread lives, the hub and the minigame are frozen. Only presses and soft
        // key commands reach the request, since type 1 is a key release, and only once sendRequest
        // has set request.
        if (network != null) {
            for (int i = 0; i < count; i += 3) {
                if (request != null && queued[i] != 1) {
                    networkKey(queued[i], queued[i + 2]);
                }
            }
            // The request is over once its thread has ended, and the hub gets a screen back if the
            // code left it without one.
            if (!network.isAlive()) {
                network = null;
                request = null;
                networkReady = true;
                handBack();
            }
            return;
        }
        if (game != null) {
            for (int i = 0; i < count; i += 3) {
                // The minigame gets the event type and the command or key code, not the raw key
                // code.
                game.handleEvent(queued[i], queued[i + 1]);
            }
            game.update(ms);
            // GameCanvas.done ends the minigame; the hub goes back to the screen it showed before.
            if (GameCanvas.done) {
                GameCanvas.done = false;
                game.reset();
                game = null;
                running = false;
                redrawWorld = true;
                menu.nextScreen = shownScreen;
            }
            return;
        }
        for (int i = 0; i < count; i += 3) {
            menu.handleKey(queued[i], queued[i + 1]);
        }
        // The pending screen wins over the current one, and -1 is never recorded, so shownScreen
        // keeps the last real screen.
        int screen = menu.nextScreen != -1 ? menu.nextScreen : menu.screenId;
        if (screen != -1) {
            shownScreen = screen;
        }
        int before = menu.screenId;
        int code = menu.update(ms);
        // Compares the screen id before and after update to notice that update switched screens.
        if (menu.screenId != before) {
            // a new screen: the world behind it is drawn afresh
            redrawWorld = true;
            if (menu.screenId >= 1000) {
                // the map and its views hold no panel: their soft keys are select and back
                Platform.clearCommands();
                Platform.addCommand(0, 1);
                Platform.addCommand(5, 3);
            }
        }
        if (code != 0) {
            runCode(code);
        }
    }

    /** Acts on a request code returned by MenuScreen.update. */
    private void runCode(int code) {
        // Codes 1 to 4, 19 to 21 and 31 are handled here; any other code goes to a new network
        // thread. The cases that return skip handBack because a load, a reset or the request will
        // decide the next screen.
        switch (code) {
            case 1:
                gameRequested = true;
                return;
            case 2:
                try {
                    openUrl(WebLink.getUrl());
                } catch (RuntimeException e) {
                }
                break;
            case 3:
                String link = Platform.getProperty(COMMUNITY_LINK);
                if (link != null) {
                    try {
                        openUrl(link);
                    } catch (RuntimeException e) {
                    }
                }
                break;
            case 4:
                // The reset itself happens at the top of the next loop pass, which reloads the
                // profile and the hub.
                clearData();
                resetRequested = true;
                return;
            case 19:
                // The same three rebuilds as rebuildHub, followed by saving the settings.
                menu.buildScreen(-1);
                menu.buildPanelList();
                menu.buildPreview();
                saveSettings();
                break;
            case 20:
                world.save();
                break;
            case 21:
                saveSettings();
                break;
            case 31:
                // Screen 70 opens only when Platform property 11 is present.
                if (portalEnabled) {
                    menu.nextScreen = 70;
                }
                break;
            default:
                // A final copy, so the anonymous thread class can read the code.
                final int networkCode = code;
                // From the next frame on, frame sees network set and stops driving the hub until
                // this thread ends.
                network = new Thread() {
                    public void run() {
                        runNetworkCode(networkCode, menu);
                    }
                };
                network.start();
                return;
        }
        handBack();
    }

    /** A key press during a request: cancel while it runs, dismiss its result panel when done. */
    private void networkKey(int type, int keyCode) {
        // While request.state is 2, only the right soft key sets cancelRequested. From state 3 on,
        // any soft key command or the 5 key does, which ends the wait in sendRequest. Each key is
        // also passed to the request.
        if (request.state == 2) {
            if (keyCode == Platform.SOFTKEY_RIGHT) {
                cancelRequested = true;
            }
        } else if (request.state >= 3 && (type == 3 || Platform.toKeyChar(keyCode) == KEY_NUM5)) {
            cancelRequested = true;
        }
        request.handleKey(keyCode);
    }

    /** Gives the hub a screen again when a request code left it without one. */
    private void handBack() {
        // Acts only when the hub has neither a current screen nor a pending one.
        if (menu.screenId == -1 && menu.nextScreen == -1) {
            menu.nextScreen = shownScreen;
        }
    }

    protected void paint(Graphics g) {
        // While loading, only the bar is drawn, and no lock is taken for it.
        if (loadPercent >= 0) {
            paintProgress(g, loadPercent, true);
            return;
        }
        synchronized (this) {
            // A request panel is drawn first, then the minigame, then the hub, which is drawn only
            // when it has a screen.
            if (request != null) {
                request.paint(g);
            } else if (game != null) {
                game.draw(g);
            } else if (menu != null && (menu.screenId != -1 || menu.nextScreen != -1)) {
                menu.paint(g);
            }
            // The soft key labels are drawn over whichever part was painted.
            Platform.paintSoftkeys(g);
        }
    }

    protected void keyPressed(int keyCode) {
        // Soft key presses are queued as type 3 with their command; other keys as type 0 with the
        // key code in both slots.
        int command = Platform.softkeyCommand(keyCode);
        if (command != -1) {
            queue(3, command, keyCode);
        } else {
            queue(0, keyCode, keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // Soft key releases are not queued; other releases become type 1.
        if (Platform.softkeyCommand(keyCode) == -1) {
            queue(1, keyCode, keyCode);
        }
    }

    private void queue(int type, int code, int keyCode) {
        synchronized (events) {
            // Once 32 events are waiting, further ones are dropped until the next frame drains the
            // queue.
            if (eventCount + 3 <= events.length) {
                events[eventCount++] = type;
                events[eventCount++] = code;
                events[eventCount++] = keyCode;
            }
        }
    }

    private void clearEvents() {
        synchronized (events) {
            eventCount = 0;
        }
    }

    /** The program is hidden: the hub shows its pause screen, the minigame pauses. */
    final void pause() {
        synchronized (this) {
            // A pause during loading is ignored, and so is a second pause.
            if (paused || loadPercent >= 0) {
                return;
            }
            paused = true;
            if (game != null) {
                game.setPaused(true);
            } else if (network == null && menu != null) {
                pauseReason = 0;
                // The hub's pause screen is shown only when no request is running.
                menu.pauseScreen();
            }
        }
    }

    /** Back from another screen (a text box): the world behind the hub is drawn afresh. */
    protected void showNotify() {
        redrawWorld = true;
    }

    final void resume() {
        synchronized (this) {
            // Acts only after a recorded pause, so a resume with no pause before it changes
            // nothing.
            if (paused) {
                paused = false;
                redrawWorld = true;
                if (game != null) {
                    game.onResume();
                }
            }
        }
    }

    /** Saves everything and stops the frame loop. */
    final void stop() {
        // The loop sees thread as null at its next check. The saves run on the caller's thread,
        // and only once a world has been loaded.
        thread = null;
        if (world != null) {
            world.save();
            saveSettings();
        }
    }

    /** Settings: language, sound, visits, play mode and the account. */
    private static void readSettings() {
        // On a first run there is no record, and the field defaults stay.
        byte[] data = readRecord(SETTINGS_STORE);
        if (data == null) {
            return;
        }
        // Fields are read in exactly the order saveSettings writes them. A short or damaged record
        // leaves the fields read before the failure set and the rest at their defaults.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            languageIndex = in.readInt();
            soundMode = in.readInt();
            visitCount = in.readInt();
            playMode = in.readInt();
            needsSync = in.readBoolean();
            accountState = in.readInt();
            accountId = in.readUTF();
            ServerLink.cid = in.readInt();
            ServerLink.did = in.readInt();
            ServerLink.aid = in.readInt();
            // Each trophy is stored as a tag, a name and an icon number, and rebuilt as a Vector
            // holding a String and an Integer.
            int trophies = in.readInt();
            for (int i = 0; i < trophies; i++) {
                Vector entry = new Vector();
                int tag = in.readInt();
                entry.addElement(in.readUTF());
                entry.addElement(new Integer(in.readInt()));
                catalog.put(new Integer(tag), entry);
            }
            // Same sharing and sizing as when a reply brings trophies.
            if (trophies > 0) {
                itemTable = catalog;
                itemIcons = new Image[catalog.size()][];
            }
            in.close();
        } catch (Exception e) {
        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Must stay in step with readSettings.
            out.writeInt(languageIndex);
            out.writeInt(Platform.getSoundMode());
            out.writeInt(visitCount);
            out.writeInt(playMode);
            out.writeBoolean(needsSync);
            out.writeInt(accountState);
            out.writeUTF(getAccountId());
            out.writeInt(ServerLink.cid);
            out.writeInt(ServerLink.did);
            out.writeInt(ServerLink.aid);
            // The count comes first. Hashtable order is arbitrary, which does not matter because
            // readSettings puts each entry back by its tag.
            out.writeInt(catalog.size());
            Enumeration tags = catalog.keys();
            while (tags.hasMoreElements()) {
                Integer tag = (Integer) tags.nextElement();
                Vector entry = (Vector) catalog.get(tag);
                out.writeInt(tag.intValue());
                out.writeUTF((String) entry.elementAt(0));
                out.writeInt(((Integer) entry.elementAt(1)).intValue());
            }
            out.close();
            writeRecord(SETTINGS_STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The player and the world: the saved ones, or new. */
    private static void loadProfile() {
        world = Board.load();
        // The local player is always slot 0 of the world.
        player = world.getPlayer(0);
    }

    /** Option "reset": the phone is a new phone (the online account stays on the server); the hub then loads anew. */
    private static void clearData() {
        // Deletes the world record and zeroes the ids and the account. Language, sound, play mode
        // and the trophy catalog are kept when the settings are rewritten.
        Board.clear();
        visitCount = 0;
        needsSync = false;
        ServerLink.aid = ServerLink.did = ServerLink.cid = accountState = 0;
        accountId = null;
        saveSettings();
    }

    /** The one record of a store, or null. */
    static byte[] readRecord(String name) {
        try {
            // Opened without creating it, so a missing store throws and the method returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // writeRecord only ever adds one record, so it has id 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data as the one record of a store. */
    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Network request codes (5-18, 22).
    public static void runNetworkCode(int code, MenuScreen menu) {
        // the leaderboards were closed: nothing to ask
        if (code == 15) {
            return;
        }
        // Endpoints run in the order they are added; an endpoint gets null when it takes no
        // parameters.
        Hashtable params = new Hashtable();
        NetworkRequest req = new NetworkRequest();
        switch (code) {
            case 5:
            case 22:
                putAvatar(params);
                req.addEndpoint(7, params);
                req.addEndpoint(8, null);
                req.addEndpoint(6, null);
                req.addEndpoint(12, null);
                break;
            case 6:
                putAvatar(params);
                if (MenuScreen.newTeamName != null) {
                    params.put("cafe", MenuScreen.newTeamName);
                }
                // When no aid has been received yet, endpoints 0 and 5 are used in place of 7.
                if (ServerLink.aid == 0) {
                    req.addEndpoint(0, params);
                    req.addEndpoint(5, null);
                } else {
                    req.addEndpoint(7, params);
                }
                if (MenuScreen.newTeamName != null) {
                    req.addEndpoint(9, null);
                }
                req.addEndpoint(6, null);
                req.addEndpoint(11, null);
                req.addEndpoint(12, null);
                break;
            case 7:
                params.put("name", menu.results[0]);
                params.put("pin", menu.results[1]);
                req.addEndpoint(1, params);
                req.addEndpoint(3, null);
                req.addEndpoint(6, null);
                req.addEndpoint(11, null);
                req.addEndpoint(12, null);
                break;
            case 8:
                params.put("code", menu.results[0]);
                req.addEndpoint(4, params);
                req.addEndpoint(6, null);
                break;
            case 9:
                // a team from the list is joined, a typed new name creates one
                params.put("cafe", menu.results[0]);
                // A name from the shown list gets endpoint 10; any other name gets 9.
                req.addEndpoint(listed(menu, menu.results[0]) ? 10 : 9, params);
                req.addEndpoint(6, null);
                break;
            case 10:
                // Asks for 10 more names than are shown; with 20 shown it asks for 30.
                params.put("count", new Integer((menu.teamNames == null ? 0 : menu.teamNames.length) + 10));
                req.addEndpoint(11, params);
                break;
            case 11:
                params.put("phone", menu.results[0]);
                req.addEndpoint(2, params);
                break;
            case 12:
                req.addEndpoint(13, null);
                break;
            case 13:
                // Turns the chosen index string into the board key kept from the last list reply
                // (code 12).
                params.put("board", boardOrder.get(menu.results[0]));
                req.addEndpoint(14, params);
                break;
            case 14:
                params.put("name", menu.results[0]);
                params.put("pin", menu.results[1]);
                req.addEndpoint(15, params);
                req.addEndpoint(16, null);
                break;
            case 16:
                req.addEndpoint(16, null);
                break;
            case 17:
                putAvatar(params);
                req.addEndpoint(7, params);
                req.addEndpoint(6, null);
                req.addEndpoint(12, null);
                break;
            case 18:
                putAvatar(params);
                req.addEndpoint(ServerLink.aid == 0 ? 0 : 5, params);
                if (ServerLink.aid == 0) {
                    req.addEndpoint(5, null);
                }
                req.addEndpoint(6, null);
                req.addEndpoint(12, null);
                break;
        }
        // Blocks this network thread until a reply arrives or the error panel is dismissed.
        Hashtable reply = sendRequest(req);
        if (reply == null) {
            // an upload that did not get through is made before the next team action
            needsSync |= code == 5 || code == 17 || code == 22;
            if (playMode == 1) {
                // no connection: the hub goes on in offline play, on the team menu or the map if its screen is gone
                rebuildHub(menu);
                // If the remembered hub screen has lost its panel in the rebuild, the hub goes to
                // 68 when in a team and to 1001 otherwise.
                if (instance.shownScreen < 1000 && !menu.hasPanel(instance.shownScreen)) {
                    instance.shownScreen = world.isJoined() ? 68 : 1001;
                }
            }
            return;
        }
        // Only code 7 counts as a login, which replaces the local avatar.
        applyReply(reply, menu, code == 7);
        switch (code) {
            case 5:
            case 22:
                needsSync = false;
                rebuildHub(menu);
                // Code 5 sent from screen 69 returns to 69; code 22 goes to 68 with a team, or
                // 1001 without one.
                menu.nextScreen = code == 5 && instance.shownScreen == 69 ? 69 : world.isJoined() ? 68 : 1001;
                break;
            case 6:
                rebuildHub(menu);
                menu.nextScreen = MenuScreen.newTeamName != null ? 1005 : world.isJoined() ? 68 : 67;
                MenuScreen.newTeamName = null;
                break;
            case 7:
                // A login reply with no avatar keeps the returned name and opens screen 16.
                if (reply.get("avatar") == null) {
                    savedName = (String) reply.get("name");
                    menu.nextScreen = 16;
                } else {
                    menu.canContinue = true;
                    menu.nextScreen = 1000;
                }
                rebuildHub(menu);
                break;
            case 8:
            case 9:
                rebuildHub(menu);
                menu.nextScreen = 1005;
                break;
            case 10:
                rebuildHub(menu);
                menu.nextScreen = 67;
                break;
            case 11:
            case 14:
            case 16:
                menu.buildAccountPanel();
                menu.nextScreen = code == 11 ? 97 : 82;
                break;
            case 12:
                boardOrder = (Hashtable) reply.get("order");
                menu.buildLeaderboardList((Hashtable) reply.get("boards"), boardOrder);
                menu.nextScreen = 91;
                break;
            case 13:
                menu.buildLeaderboard((Hashtable) reply.get("boards"), (String) params.get("board"));
                menu.nextScreen = 92;
                break;
            case 17:
                menu.buildSaveMenu();
                menu.nextScreen = 85;
                break;
        }
        // Only replies that arrived are saved; failures returned above without saving.
        world.save();
        saveSettings();
    }

    // order of the leaderboards in the last list (index as a string -> board key)
    private static Hashtable boardOrder;

    /** Runs a request while its panels show; the reply, or null after its error panel was dismissed. */
    private static Hashtable sendRequest(NetworkRequest req) {
        // Cleared, so a dismissal left over from an earlier request cannot end this one.
        cancelRequested = false;
        // the right soft key cancels while the request runs, the left one closes its result
        Platform.clearCommands();
        Platform.addCommand(5, 3);
        // run is called only when connect returns 0; otherwise the request is shown as it is and
        // its result is read straight away.
        boolean connected = req.connect() == 0;
        request = req;
        if (connected) {
            req.run();
        }
        Hashtable reply = req.getResult();
        if (reply == null) {
            // Any failure outside states 8 and 9 switches to solo play.
            if (req.state != 8 && req.state != 9) {
                playMode = 1;
            }
            Platform.clearCommands();
            Platform.addCommand(1, 1);
            cancelRequested = false;
            // Polls every 50 ms until networkKey on the frame thread sets cancelRequested, which
            // is why frame keeps passing keys while this thread lives.
            while (!cancelRequested) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            cancelRequested = false;
        }
        return reply;
    }

    /** The player's avatar, trophies and stats as the server keeps them. */
    private static void putAvatar(Hashtable params) {
        Vector tags = new Vector();
        player.writeState(params, true);
        player.collectTagged(tags);
        params.put("name", player.name);
        params.put("tags", tags);
        // coins earned since the last upload wait as pending score until a reply's score holds them
        player.pendingScore += player.coins;
        player.coins = 0;
        params.put("pts", new Integer(player.totalScore()));
        params.put("gms", new Integer(player.getGames()));
    }

    /** Takes ids, account, avatar, team, trophy names, team list and news from a reply. */
    private static void applyReply(Hashtable reply, MenuScreen menu, boolean login) {
        // aid and did are read together, so a reply with aid must also hold did.
        if (reply.get("aid") != null) {
            ServerLink.aid = ((Integer) reply.get("aid")).intValue();
            ServerLink.did = ((Integer) reply.get("did")).intValue();
        }
        if (reply.get("ast") != null) {
            accountState = ((Integer) reply.get("ast")).intValue();
            accountId = (String) reply.get("acc");
        }
        if (reply.get("avatar") != null) {
            if (login) {
                // A login starts from a reset avatar carrying the server's name before the state
                // is read.
                player.reset(true);
                player.name = (String) reply.get("name");
            }
            player.readState((Hashtable) reply.get("avatar"), (Vector) reply.get("tags"), login);
        }
        if (reply.get("cid") != null) {
            ServerLink.cid = ((Integer) reply.get("cid")).intValue();
            Hashtable cafe = (Hashtable) reply.get("cafe");
            world.teamName = cafe == null ? null : (String) cafe.get("name");
            if (cafe != null) {
                Vector members = (Vector) cafe.get("members");
                world.code = (String) cafe.get("code");
                world.level = ((Integer) cafe.get("level")).intValue();
                world.points = ((Integer) cafe.get("points")).intValue();
                world.basePoints = ((Integer) cafe.get("base")).intValue();
                world.pendingCount = ((Integer) cafe.get("pending")).intValue();
                teamWon = cafe.get("won") != null;
                // fresh members for the team as it is now
                world.setPlayerCount(1);
                world.setPlayerCount(members.size() + 1);
                for (int i = 0; i < members.size(); i++) {
                    Hashtable member = (Hashtable) members.elementAt(i);
                    Individual other = world.getPlayer(i + 1);
                    other.name = (String) member.get("name");
                    other.readState((Hashtable) member.get("avatar"), (Vector) member.get("tags"), true);
                }
                world.setNotified(cafe.get("notify") != null);
            }
        }
        if (reply.get("trophies") != null) {
            catalog = (Hashtable) reply.get("trophies");
            itemTable = catalog;
            // The icon array only grows, so icons already loaded stay where they are.
            if (itemIcons == null || itemIcons.length < catalog.size()) {
                itemIcons = new Image[catalog.size()][];
            }
        }
        if (reply.get("cafes") != null) {
            menu.teamNames = (String[]) reply.get("cafes");
            menu.listedTeams = menu.teamNames;
        }
        if (reply.get("news") != null) {
            Hashtable news = (Hashtable) reply.get("news");
            newsText = (String) news.get("text");
            newsCommand = (String) news.get("cmd");
            newsUrl = (String) news.get("url");
            newsPending = true;
            newsAvailable = true;
        }
    }

    /** Whether the team list shown by the hub holds this name. */
    private static boolean listed(MenuScreen menu, String name) {
        // A null list means no name is listed.
        for (int i = 0; menu.listedTeams != null && i < menu.listedTeams.length; i++) {
            if (menu.listedTeams[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Rebuilds the hub's panels after the player or the team changed. */
    private static void rebuildHub(MenuScreen menu) {
        menu.buildScreen(-1);
        menu.buildPanelList();
        menu.buildPreview();
    }
}
