/*
 * Drives the menu layer of the game. It loads the shared sprite table in numbered stages and
 * builds every dialog Panel into an array indexed by screen id. It then runs a per-update state
 * machine over those screens and over a scrolling world map. Screen ids below 1000 show one Panel
 * from that array, while 1000 to 1005 are map modes in which a fixed-point camera glides between
 * points. Callers pass key events to handleKey, call update with the elapsed step and then paint;
 * handleKey and paint do nothing while a screen change requested through nextScreen is waiting for
 * update to apply it. Requests that leave this class go out as the state code update returns,
 * which is reported once and then cleared.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Screen on show. Below 1000 it indexes panels, 1000 to 1005 are the map modes run by
     * updateMenu, and -1 means none, in which case handleKey forwards no keys to a panel.
     */
    public int screenId = -1;
    /**
     * Screen requested for the next update, or -1 when none. Handlers set it instead of switching
     * directly, so sound, slide and layout for the switch happen once in changeScreen at the top
     * of update.
     */
    public int nextScreen = -1;
    /**
     * Screen to resume after the pause screen 99; pauseScreen stores it and command 15 on screen
     * 99 restores it.
     */
    public int lastScreen;
    /**
     * When false, changeScreen resets the incoming panel before laying it out; commands 5 and 15
     * set it so the target panel keeps its state.
     */
    private boolean needsRedraw;
    /**
     * Sprite table of 232 entries indexed by sprite number, also handed to the player object and
     * the world; advanceLoad fills it and releaseAssets clears the entries that were loaded as
     * required.
     */
    public static Sprite[] sprites;
    /**
     * Load state per sprite: 0 not wanted, 1 required, 4 optional, 2 and 5 loaded from 1 and 4.
     * releaseAssets frees only state 2, so optional sprites stay loaded.
     */
    private byte[] spriteState;
    /**
     * Point targets per star level, indexed by the current level; buildTeamStatusPanel uses costs
     * for a joined world outside play mode 1 and times otherwise.
     */
    public static int[] upgradeCosts;
    public static int[] upgradeTimes;
    private String[] labels;
    /**
     * Cursor moves over map spots 0 to 4, indexed by the current spot; the values are set in the
     * static initializer.
     */
    private static final byte[] navLeftTable;
    private static final byte[] navRightTable;
    private static final byte[] navUpTable;
    private static final byte[] navDownTable;
    /**
     * Current map spot and list panel index; openSelected handles 0 to 10, and 11 is used while
     * choosing a player on screen 1002.
     */
    private int selected;
    /**
     * How far the map bar can slide off screen: twice the content height of list panel 0, set in
     * buildPanelList.
     */
    private static int scrollLimit;
    /**
     * Camera glide progress from 0 to 1024. setScrollTarget sets it to 0, and advanceScroll snaps
     * the view to the target when it reaches 1024.
     */
    private int slideProgress;
    /**
     * Camera centre in GameCanvas fixed point; every pixel use goes through fromFixed first.
     */
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    /**
     * Outbound state handoff: handlers set nextState, update copies it into prevState, returns it
     * and clears nextState, so each request is reported once.
     */
    private int nextState;
    private int prevState;
    /**
     * Dialog panels indexed by screen id. Many slots stay null depending on online mode, play mode
     * and the feature flags, so routing only targets screens its own conditions built.
     */
    private Panel[] panels;
    /**
     * Pixels still to grow in the opening animation of a panel; panel contents are painted only
     * once it is 0.
     */
    private int slideOffset;
    private boolean slidingIn;
    /**
     * Page swipe between wardrobe screens 11 to 15: 1, -1, or 0 when idle. slideDistance counts
     * down by 35 per update while it runs.
     */
    private int slideDirection;
    private int slideDistance;
    private int slideFromId;
    private static Image tileImage;
    private static Image gridImage;
    /**
     * Right answers in the current question round; showResult shows it and command 1 on screen 2
     * passes it to player.advanceBy.
     */
    private int purchaseCount;
    private int selectedIndex;
    /**
     * Question index for the round, from pickQuestion or findFreeSlot; -1 from pickQuestion ends
     * the round.
     */
    private int statIndex;
    public static int screenWidth;
    public static int screenHeight;
    private int panelHeight;
    public String[] teamNames;
    public String[] listedTeams;
    private boolean facingLeft;
    /**
     * Answer countdown on dialogs 5 and 6: -1 when idle, set to 1500 by an answer, reduced by the
     * update step except on pause screen 99.
     */
    private int timer;
    private String message;
    /**
     * Answer code 1 or 2 chosen by commands 2 and 7; compared with the member's stored value when
     * the timer runs out and picks the box colour in paintDialog.
     */
    private int messageKind;
    public String[] results;
    /**
     * Row of the equipped item in each of the five wardrobe panels, so the marker icon can be
     * moved when another item is equipped.
     */
    private int[] savedSlots;
    /**
     * Resource id per sprite index, read in stage 0 of advanceLoad; 0 and -1 mean nothing to load.
     */
    private int[] assetIds;
    /**
     * Camera waypoints in map tiles; users multiply by 24 and 12 to get pixels, the same tile size
     * paintWorld uses for its bounds.
     */
    private static final int[][] scrollSteps;
    private int scrollIndex;
    private int scrollTime;
    /**
     * Title panels for the map bar, indexed by selected; 0 to 4 name the map spots and 11 shows
     * the chosen player on screen 1002.
     */
    private Panel[] listPanels;
    private Panel overlay;
    /**
     * True while the banner built by buildPreview is shown; overlayTimer counts it down from 10000
     * on map modes.
     */
    private boolean overlayActive;
    private int overlayTimer;
    /**
     * Decoration codes from the world, two per map cell at index cell * 2 and cell * 2 + 1, read
     * by paintWorld.
     */
    private byte[] mapData;
    /**
     * Questions asked so far in the round; more than five ends it in nextResult.
     */
    private int menuTicks;
    public static String newTeamName;
    /**
     * Screen to go back to after the sync prompt 101, which goTo and the play menu detour through.
     */
    private int returnScreen;
    private boolean firstVisit;
    /**
     * Set when prompt 102 opens account screen 93, so backing out of 93 returns to 102 instead of
     * 82.
     */
    private boolean pendingRoute;
    private int pendingScreen;
    private String hintText;
    private int hintKind;
    private int fadeTime;
    private boolean transitioning;
    /**
     * Set by handleKey on map mode 1001 and consumed by updateMenu, so a press opens the spot from
     * the update pass.
     */
    private static boolean selectPressed;
    /**
     * Height of the ground strip behind the wardrobe figure: half the figure height plus 5, set in
     * the last load stage.
     */
    private int sliderHeight;
    public boolean canContinue;
    /**
     * How far the map bar sits below its resting place; paintMenuBar moves it by 10 per paint,
     * toward 0 on map modes and toward scrollLimit on panel screens.
     */
    private int scrollOffset;
    /**
     * When set in online mode, buildScreen adds the naming panels 76 and 77, and map spot 3 opens
     * 76 once before clearing it.
     */
    public static boolean pendingNameEntry;
    public static boolean firstFrame;
    public static BitmapFont font;
    public static BitmapFont textFont;
    /**
     * Latch that lets paintSlotBackground draw the dimmed world frame once when a slide starts,
     * and rearms when the slide ends.
     */
    private static boolean hudVisible;
    
    public MenuScreen() {
        this.nextState = 0;
        this.prevState = 0;
        this.timer = -1;
        this.results = new String[3];
        this.canContinue = true;
        // Panel area left after margins; e.g. a 240x320 screen with border 2 and 20-pixel soft
        // keys gives 240 - 28 - 4 = 208 wide and 320 - 20 - 56 - 4 = 240 high.
        MenuScreen.screenWidth = Platform.getWidth() - 28 - (GameCanvas.getBorderSize()<<1);
        MenuScreen.screenHeight = Platform.getHeight() - Platform.getSoftkeyHeight() - 56 - (GameCanvas.getBorderSize()<<1);
    }
    
    /**
     * Marks the sprites that the sprite stages of advanceLoad must load. Both mark helpers change
     * only state 0, so the first mark a sprite receives, including any made during collectBounds,
     * is the one that stays.
     */
    private void loadAssets() {
        Individual.collectBounds(this);
        this.markAssetNeeded(3);
        this.markAssetNeeded(208);
        this.markAssetNeeded(199);
        this.markAssetNeeded(200);
        this.markAssetNeeded(201);
        this.markAssetNeeded(202);
        this.markAssetNeeded(203);
        this.markAssetNeeded(204);
        this.markAssetNeeded(205);
        this.markAssetNeeded(211);
        this.markAssetNeeded(212);
        this.markAssetNeeded(209);
        this.markAssetNeeded(210);
        this.markAssetNeeded(213);
        this.markAssetNeeded(214);
        this.markAssetNeeded(219);
        this.markAssetNeeded(218);
        this.markAssetNeeded(227);
        // Optional marks load like required ones but end at state 5, which releaseAssets keeps.
        this.markAssetOptional(217);
        this.markAssetNeeded(226);
        this.markAssetNeeded(223);
        this.markAssetNeeded(222);
        this.markAssetOptional(224);
        this.markAssetNeeded(220);
        this.markAssetNeeded(216);
        this.markAssetNeeded(215);
        this.markAssetNeeded(221);
        this.markAssetNeeded(225);
        this.markAssetOptional(228);
        this.markAssetNeeded(229);
    }
    
    /**
     * Runs for map mode 1000. It picks at most one message and shows it on dialog 8, or glides
     * straight to spot 0 of the map when there is none. Checks run in this order: the first-frame
     * welcome notice, then pending news, then a join prompt on even odds, then a random tip.
     */
    private void updateHint() {
        String text = null;
        this.hintText = null;
        this.hintKind = -1;
        // The welcome check needs online mode outside play mode 1 and runs only while firstFrame
        // is set; welcomeShown keeps it from repeating for this world.
        if (DCDots.onlineMode && DCDots.playMode != 1) {
            if (MenuScreen.firstFrame && !DCDots.world.welcomeShown) {
                if (DCDots.world.hasNotification(true)) {
                    text = Platform.getText(157);
                    this.hintText = Platform.getText(20);
                    this.hintKind = 5;
                }
                else {
                    DCDots.world.setNotified(false);
                }
                DCDots.world.welcomeShown = true;
            }
            MenuScreen.firstFrame = false;
        }
        // Pending news is consumed here so it is shown once; a news command becomes the hint
        // command with kind 25.
        if (text == null && DCDots.newsPending) {
            DCDots.newsPending = false;
            text = DCDots.newsText;
            if (DCDots.newsCommand != null) {
                this.hintText = DCDots.newsCommand;
                this.hintKind = 25;
            }
        }
        // With nothing chosen yet, a registered online player whose world is not joined gets the
        // join prompt when GameCanvas.random() is even.
        if (DCDots.onlineMode && text == null && DCDots.player.isRegistered() && DCDots.playMode != 1 && !DCDots.world.isJoined() && GameCanvas.random() % 2 == 0) {
            text = Platform.getText(282);
            this.hintText = Platform.getText(4);
            this.hintKind = 6;
        }
        if (text == null) {
            // Pick 0 needs communityEnabled, 1 needs a joined world and recommendEnabled and
            // varies with pendingCount, 2 to 4 repeat the news text, 5 needs a joined world, 6 and
            // 7 always show a text, and 8 shows nothing.
            final int pick = GameCanvas.random() % 9;
            if (DCDots.communityEnabled && pick == 0) {
                text = Platform.getText(273);
            }
            else if (DCDots.onlineMode && DCDots.world.isJoined() && DCDots.recommendEnabled && pick == 1) {
                if (DCDots.world.pendingCount > 0) {
                    text = Platform.getText(274);
                }
                else {
                    text = Platform.getText(275);
                }
            }
            else if (DCDots.newsAvailable && pick >= 2 && pick <= 4) {
                text = DCDots.newsText;
                if (DCDots.newsCommand != null) {
                    this.hintText = DCDots.newsCommand;
                }
            }
            else if (DCDots.onlineMode && DCDots.world.isJoined() && pick == 5) {
                text = Platform.getText(279);
            }
            else if (pick == 6) {
                text = Platform.getText(278);
            }
            else if (pick == 7) {
                text = Platform.getText(277);
            }
        }
        // An empty text counts as none. The player name is the single format argument, prefixed by
        // one space when it is not empty; a null name is passed on as null.
        if (text != null && text.length() > 0) {
            String name = DCDots.player.name;
            if (DCDots.player.name != null && DCDots.player.name.length() > 0) {
                name = new StringBuffer().append(" ").append(name).toString();
            }
            final String formatted = Platform.format(text, new String[] { name });
            // Dialog 8 is rebuilt on each call: one text row with command 14 in slot 0, and with a
            // hint command, 102 takes slot 0 and 14 moves to slot 1.
            this.panels[8] = createPanel(2, 1, -1);
            this.panels[8].addItem(0, 1, formatted, (Image[])null, 0);
            this.panels[8].setCommand(14, 0);
            if (this.hintText != null) {
                Platform.setCommandLabel(102, this.hintText);
                this.panels[8].setCommand(102, 0);
                this.panels[8].setCommand(14, 1);
            }
            this.panels[8].setSize(MenuScreen.screenWidth, (Platform.getHeight() >> 1) + 0);
            // Screen 8 is a dialog id, so changeScreen zooms the camera toward the second player
            // before the text appears.
            this.nextScreen = 8;
            return;
        }
        // No message: glide to map spot 0 and enter map mode 1001.
        this.selectItem(0, false);
    }
    
    /**
     * Builds the panel groups chosen by which (-1 for all, 1 to 7 for one group), then the panels
     * shared by all screens. The array is replaced first, so a call for one group leaves only that
     * group and the shared panels in place.
     */
    public final void buildScreen(final int which) {
        this.panels = new Panel[108];
        if (which == -1 || which == 2) {
            this.buildWardrobePanels();
        }
        if (which == -1 || which == 4) {
            this.buildSaveMenu();
        }
        if (which == -1 || which == 1) {
            this.buildMainMenu();
        }
        if (which == -1 || which == 3) {
            this.buildPlayPanel();
        }
        if (which == -1 || which == 6) {
            this.buildHelpTopicsPanel();
        }
        if (which == -1 || which == 5) {
            this.buildOptionsPanel();
        }
        if (which == -1 || which == 7) {
            this.buildHelpPanel();
        }
        // The sign-up panels 36 and 16, plus 80, 83 and 90 when online, are built only while the
        // player is not registered.
        if (!DCDots.player.isRegistered() && this.panels[36] == null) {
            this.buildSettingsPanel();
        }
        // Panel 46 opens through command 6 from any panel that has it; on 46 command 2 requests
        // application exit and command 7 returns to the start menu 74.
        this.panels[46] = createMenu(46, 47, null, 2, 7);
        if (DCDots.onlineMode) {
            this.panels[21] = createMenu(163, 162, null, 1, 0);
            if (!DCDots.world.isJoined() || DCDots.playMode == 1) {
                this.panels[40] = createMenu(166, 167, null, 2, 7);
                this.panels[41] = createMenu(166, 168, null, 2, 7);
            }
        }
        this.panels[65] = createMenu(264, -1, null, 1, 0);
        int row = 0;
        // Start menu 74: rows are filled with a running counter, so rows left out by feature flags
        // leave no gaps. Each item value is the screen or action that updateFlow case 74 routes
        // on.
        if (DCDots.portalEnabled) {
            this.panels[74] = createPanel(0, 8, 280);
        }
        else {
            this.panels[74] = createPanel(0, 8, -1);
        }
        if (DCDots.portalEnabled) {
            final Sprite icon = MenuScreen.sprites[226];
            String s;
            if ((s = Platform.getPortal().getTitle()) != null) {
                this.panels[74].addIconItem(row++, 0, s, icon, 518);
            }
        }
        if (DCDots.portalEnabled) {
            this.panels[74].addIconItem(row++, 0, Platform.getText(281), MenuScreen.sprites[220], 508);
        }
        else {
            this.panels[74].addIconItem(row++, 0, Platform.getText(126), MenuScreen.sprites[220], 508);
        }
        this.panels[74].addIconItem(row++, 0, Platform.getText(134), MenuScreen.sprites[218], 1001);
        if (DCDots.communityEnabled) {
            this.panels[74].addIconItem(row++, 0, Platform.getText(28), MenuScreen.sprites[226], 507);
        }
        if (DCDots.recommendEnabled) {
            this.panels[74].addIconItem(row++, 0, Platform.getText(33), MenuScreen.sprites[225], 502);
        }
        this.panels[74].addIconItem(row++, 0, Platform.getText(44), MenuScreen.sprites[216], 78);
        this.panels[74].addIconItem(row++, 0, Platform.getText(183), MenuScreen.sprites[223], 75);
        this.panels[74].addIconItem(row, 0, Platform.getText(131), MenuScreen.sprites[219], 17);
        // Height leaves room for the logo that paintPanel draws above this panel, its margins and
        // the soft key bar.
        this.panels[74].setSize(MenuScreen.screenWidth - 30, Platform.getHeight() - DCDots.logo.getHeight() - 10 - 8 - Platform.getSoftkeyHeight());
        this.panels[74].setCommand(0, 0);
        this.panels[74].setCommand(6, 1);
        if (DCDots.onlineMode) {
            this.panels[42] = createMenu(212, 213, null, 12, 13);
        }
        else {
            this.panels[42] = createMenu(212, 214, null, 12, 13);
        }
        this.panels[43] = createMenu(215, 216, null, 12, 0);
        this.panels[44] = createMenu(217, 218, null, 1, 0);
        // Team naming flow: 76 asks, and 77 holds a name field plus item 504, which submits the
        // name through updateFlow case 77.
        if (DCDots.onlineMode && MenuScreen.pendingNameEntry) {
            this.panels[76] = createMenu(204, 205, null, 2, 7);
            this.panels[77] = createPanel(0, 2, 207);
            this.panels[77].addField(0, 0, "", Platform.getText(253), null, 20, 0);
            this.panels[77].addItem(1, 0, Platform.getText(252), (Image[])null, 504);
            this.panels[77].setCommand(1, 0);
            this.panels[77].setCommand(5, 1);
            this.panels[77].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
        if (DCDots.onlineMode) {
            this.panels[19] = createMenu(203, 156, null, 2, 7);
            this.panels[20] = createMenu(269, 155, null, 2, 7);
            this.panels[100] = createMenu(313, 314, null, 1, 0);
            this.panels[101] = createMenu(203, 316, null, 1, 5);
            this.panels[102] = createMenu(285, 318, null, 2, 7);
            this.panels[103] = createMenu(285, 59, null, 1, 0);
        }
        // Pause screen 99, opened by pauseScreen; command 15 resumes in updateFlow.
        this.panels[99] = new Panel();
        this.panels[99].init(1, 1, 3);
        this.panels[99].addItem(0, 1, Platform.getText(55), (Image[])null, 0);
        this.panels[99].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        this.panels[99].setCommand(15, 0);
        this.panels[99].setCommand(-1, 1);
        this.panels[99].setFont(MenuScreen.textFont);
        // The link screen 70 gets command 20, which opens the link, only when property 10 exists
        // and is not "nolink"; otherwise it has command 0.
        if (DCDots.portalEnabled) {
            String link;
            if ((link = Platform.getProperty(10)) != null && !link.equals("nolink")) {
                this.panels[70] = createMenu(29, 30, null, 20, 5);
                return;
            }
            this.panels[70] = createMenu(29, 43, null, 0, 5);
        }
    }
    
    /**
     * Sign-up screens: 36 explains, and 16 holds two choices stored on the player at once through
     * items 500 and 501. Online, 90 asks for a name, 80 offers a new start or an existing account,
     * and 83 collects account login fields.
     */
    private void buildSettingsPanel() {
        this.panels[36] = createMenu(164, 165, null, 1, 5);
        this.panels[16] = createPanel(0, 3, 118);
        this.panels[16].addChoice(0, Platform.getText(122), (Image[])null, new String[] { Platform.getText(123), Platform.getText(124) }, (Image[])null, 501);
        final String[] choices = { Platform.getText(120), Platform.getText(121) };
        // Shift binds after the subtraction, so this is half the height above the soft keys; e.g.
        // 320 with 20-pixel soft keys gives 150.
        final int halfHeight = Platform.getHeight() - Platform.getSoftkeyHeight() >> 1;
        this.panels[16].addChoice(1, Platform.getText(119), (Image[])null, choices, (Image[])null, 500);
        this.panels[16].setSize(MenuScreen.screenWidth, halfHeight);
        this.panels[16].setCommand(4, 0);
        this.panels[16].setCommand(10, 1);
        if (DCDots.onlineMode) {
            this.panels[90] = createPanel(0, 1, 226);
            this.panels[90].addField(0, 0, null, Platform.getText(206), null, 12, 0);
            this.panels[90].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
            this.panels[90].setCommand(3, 0);
            this.panels[90].setCommand(5, 1);
            this.panels[80] = createPanel(0, 2, 212);
            this.panels[80].addItem(0, 0, Platform.getText(219), (Image[])null, 16);
            this.panels[80].addItem(1, 0, Platform.getText(220), (Image[])null, 83);
            this.panels[80].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
            this.panels[80].setCommand(0, 0);
            this.panels[80].setCommand(5, 1);
            (this.panels[83] = new Panel()).init(0, 3, 0);
            this.panels[83].setTitle(Platform.getText(244), (Image)null, 1);
            this.panels[83].addField(0, 0, "", Platform.getText(206), null, 12, 0);
            this.panels[83].addField(1, 3, "", Platform.getText(245), null, 4, 0);
            this.panels[83].addItem(2, 0, Platform.getText(244), (Image[])null, 509);
            this.panels[83].setCommand(0, 0);
            this.panels[83].setCommand(5, 1);
            // Leaves a band of soft-key height plus 4 pixels at top and bottom; e.g. 320 high with
            // 20-pixel soft keys gives 320 - 48 = 272.
            this.panels[83].setSize(MenuScreen.screenWidth, Platform.getHeight() - (Platform.getSoftkeyHeight() + 4) * 2);
            this.panels[83].layout();
        }
    }
    
    /**
     * Help screen 17 has two text rows. With the portal enabled, the first text receives a
     * backslash-n marker followed by another text as its argument; without it, the argument is an
     * empty string.
     */
    private void buildHelpPanel() {
        final Panel panel;
        (panel = new Panel()).init(1, 3, 0);
        panel.setTitle(Platform.getText(131), (Image)null, 1);
        String s;
        if (DCDots.portalEnabled) {
            s = Platform.format(Platform.getText(132), new String[] { new StringBuffer().append("\\n").append(Platform.getText(370)).toString() });
        }
        else {
            s = Platform.format(Platform.getText(132), new String[] { "" });
        }
        panel.addItem(0, 1, s, (Image[])null, 0);
        panel.addItem(1, 1, Platform.getText(133), (Image[])null, 0);
        panel.setFont(MenuScreen.textFont);
        panel.setCommand(5, 1);
        panel.setSize(MenuScreen.screenWidth + 0, MenuScreen.screenHeight);
        this.panels[17] = panel;
    }
    
    private void buildOptionsPanel() {
        final int rows = 20;
        final Panel panel;
        // Options panel 78 has 20 rows. The sound toggle is at row 4, and item 102 reads it back
        // from row 4 in updateFlow case 78.
        addSoundRow(panel = createPanel(0, rows, 44));
        if (Platform.getLanguages().length > 1) {
            panel.addIconItem(7, 0, Platform.getText(51), MenuScreen.sprites[222], 79);
        }
        panel.addIconItem(8, 0, Platform.getText(52), MenuScreen.sprites[228], 37);
        if (DCDots.onlineMode) {
            this.panels[37] = createMenu(25, 53, null, 2, 7);
        }
        else {
            this.panels[37] = createMenu(25, 54, null, 2, 7);
        }
        // applyOptions also runs for any options item that case 78 does not route elsewhere.
        GameCanvas.applyOptions();
        panel.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        panel.setCommand(0, 0);
        panel.setCommand(5, 1);
        this.panels[78] = panel;
        // Language list 79 has one row per entry of getLanguages, labelled by its first string;
        // choosing any row calls applySettings.
        if (Platform.getLanguages().length > 1) {
            final String[][] languages = Platform.getLanguages();
            this.panels[79] = createPanel(0, languages.length, 51);
            this.panels[79].setCommand(0, 0);
            this.panels[79].setCommand(5, 1);
            for (int i = 0; i < languages.length; ++i) {
                this.panels[79].addItem(i, 0, languages[i][0], (Image[])null, 101);
            }
            this.panels[79].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
    }
    
    private void buildHelpTopicsPanel() {
        this.panels[75] = createPanel(0, 13, 183);
        // Text ids in title and body pairs: topic i uses entries 2i and 2i + 1, and only the first
        // 14 are read. E.g. topic 2 takes 386 as its title and 385 as its body.
        final int[] topicTextIds = { 382, 381, 384, 383, 386, 385, 388, 387, 390, 389, 392, 391, 394, 393, -2, -2, -2, -2, -2, -2 };
        for (int i = 0; i < 7; ++i) {
            this.addHelpTopic(i, topicTextIds[i << 1], topicTextIds[(i << 1) | 0x1]);
        }
        // Extra topics use rows 10 to 12 and screens 23 to 25; rows 7 to 9 stay empty.
        this.panels[75].addIconItem(10, 0, Platform.getText(184), MenuScreen.sprites[223], 23);
        if (DCDots.onlineMode) {
            this.panels[23] = createMenu(184, 185, null, 0, 5);
        }
        else {
            this.panels[23] = createMenu(184, 186, null, 0, 5);
        }
        if (DCDots.recommendEnabled && DCDots.onlineMode) {
            this.panels[75].addIconItem(11, 0, Platform.getText(187), MenuScreen.sprites[223], 24);
            this.panels[24] = createMenu(187, 188, null, 0, 5);
        }
        if (DCDots.onlineMode) {
            this.panels[75].addIconItem(12, 0, Platform.getText(189), MenuScreen.sprites[223], 25);
            this.panels[25] = createMenu(189, 190, null, 0, 5);
        }
        this.panels[75].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        this.panels[75].setCommand(0, 0);
        this.panels[75].setCommand(5, 1);
    }
    
    /**
     * Question round dialogs 0 to 6 and name screens 9 and 10; most are half the screen high.
     */
    private void buildMainMenu() {
        this.panels[22] = createMenu(127, 169, null, 12, 5);
        this.panels[0] = createMenu(127, -1, null, 2, 7);
        this.panels[0].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        // Dialog 1 shows the player's name and label; its command 1 leads to the player chooser
        // 1002.
        this.panels[1] = createPanel(2, 1, 171);
        this.panels[1].addItem(0, 1, Platform.format(Platform.getText(172), new String[] { new StringBuffer().append("").append(DCDots.player.name).toString(), new StringBuffer().append("").append(DCDots.player.getLabel()).toString() }), (Image[])null, 0);
        this.panels[1].setCommand(1, 0);
        this.panels[1].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[5] = createMenu(173, -1, null, 2, 7);
        this.panels[5].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[6] = createMenu(175, -1, null, 2, 7);
        this.panels[6].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[3] = createMenu(176, 177, null, 12, 28);
        this.panels[3].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[4] = createMenu(178, 179, null, 12, 28);
        this.panels[4].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[2] = createMenu(182, -1, null, 1, 0);
        this.panels[2].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[10] = createPanel(0, 2, 136);
        // Name field for screen 10, prefilled with the current label; handleKey submits it through
        // submitName.
        this.panels[10].addField(0, 1, DCDots.player.getLabel(), Platform.getText(148), null, 255, 1);
        this.panels[10].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.panels[10].setCommand(1, 0);
        this.panels[9] = createMenu(147, 150, null, 1, 0);
    }
    
    private void buildPlayPanel() {
        this.panels[45] = createMenu(129, 170, null, 12, 5);
        // Play menu 68 uses fixed row slots 0 to 6 that are filled only when their feature
        // applies; item values route in updateFlow case 68.
        this.panels[68] = createPanel(0, 8, 193);
        if (DCDots.onlineMode) {
            if (DCDots.recommendEnabled && DCDots.playMode != 1 && DCDots.world.isJoined()) {
                this.panels[68].addItem(0, 0, Platform.getText(137), (Image[])null, 502);
            }
            if (DCDots.playMode == 1) {
                if ((NetworkRequest.baseUrl != null && NetworkRequest.baseUrl.length() > 0) || NetworkRequest.baseUrl == null) {
                    this.panels[68].addItem(1, 0, Platform.getText(269), (Image[])null, 41);
                }
            }
            else {
                // Outside play mode 1, online mode also builds the account screens 93, 94, 95, 96,
                // 97 and 98, the rename panel 66 and the team list 67.
                this.panels[68].addItem(1, 0, Platform.getText(141), (Image[])null, 10);
                this.panels[68].addItem(2, 0, Platform.getText(284), (Image[])null, 513);
                this.panels[98] = createMenu(285, 300, null, 2, 7);
                this.panels[94] = createMenu(285, 294, null, 1, 0);
                this.panels[95] = createMenu(285, 295, null, 1, 0);
                (this.panels[97] = new Panel()).init(0, 2, 0);
                this.panels[97].setTitle(Platform.getText(285), (Image)null, 1);
                this.panels[97].addItem(0, 0, Platform.getText(296), (Image[])null, 93);
                this.panels[97].addItem(1, 0, Platform.getText(297), (Image[])null, 96);
                this.panels[97].setCommand(0, 0);
                this.panels[97].setCommand(5, 1);
                this.panels[97].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                (this.panels[93] = new Panel()).init(0, 3, 0);
                this.panels[93].setTitle(Platform.getText(285), (Image)null, 1);
                this.panels[93].addField(0, 2, Platform.getProperty(8), Platform.getText(243), null, 12, 0);
                this.panels[93].addItem(1, 0, Platform.getText(242), (Image[])null, 510);
                this.panels[93].setCommand(0, 0);
                this.panels[93].setCommand(5, 1);
                this.panels[93].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                (this.panels[96] = new Panel()).init(0, 3, 0);
                this.panels[96].setTitle(Platform.getText(285), (Image)null, 1);
                this.panels[96].addField(0, 3, "", Platform.getText(245), null, 4, 0);
                this.panels[96].addItem(1, 0, Platform.getText(242), (Image[])null, 514);
                this.panels[96].setCommand(0, 0);
                this.panels[96].setCommand(5, 1);
                this.panels[96].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                this.panels[68].addItem(4, 0, Platform.getText(139), (Image[])null, 504);
                this.panels[68].addItem(5, 0, Platform.getText(138), (Image[])null, 66);
                this.panels[66] = createPanel(0, 2, 138);
                this.panels[66].addField(0, 1, "", Platform.getText(143), null, 24, 0);
                this.panels[66].setCommand(1, 0);
                this.panels[66].setCommand(5, 1);
                this.panels[66].addItem(1, 0, Platform.getText(138), (Image[])null, 503);
                this.panels[66].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                this.panels[38] = createMenu(145, 146, null, 2, 7);
                this.buildTeamListPanel();
            }
        }
        // Row 3 and the team status panel 69 are built in every mode.
        this.panels[68].addItem(3, 0, Platform.getText(140), (Image[])null, 69);
        this.buildTeamStatusPanel();
        if (DCDots.communityEnabled) {
            this.panels[68].addItem(6, 0, Platform.getText(28), (Image[])null, 507);
        }
        this.panels[68].setCommand(0, 0);
        this.panels[68].setCommand(5, 1);
        this.panels[68].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    /**
     * Adds topic index as a row of help list 75 and creates its text screen 26 + index, e.g. topic
     * 6 uses screen 32. Topics whose body text is null or empty are skipped. In online mode topic
     * 6 gets one or two more texts appended.
     */
    private void addHelpTopic(final int index, final int slotA, final int slotB) {
        String text;
        if ((text = Platform.getText(slotB)) != null && text.length() > 0) {
            if (index == 6) {
                if (DCDots.onlineMode) {
                    text = new StringBuffer().append(text).append(Platform.getText(192)).toString();
                }
                if (DCDots.onlineMode && DCDots.recommendEnabled) {
                    text = new StringBuffer().append(text).append(Platform.getText(191)).toString();
                }
            }
            this.panels[75].addIconItem(index, 0, Platform.getText(slotA), MenuScreen.sprites[223], 26 + index);
            this.panels[26 + index] = createMenu(slotA, -1, null, 0, 5);
            this.panels[26 + index].addItem(0, 1, text, (Image[])null, 0);
            this.panels[26 + index].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
    }
    
    /**
     * Sound toggle at row 4: choice 0 when the sound mode is 0, and 1 for any other mode; case 78
     * maps it back to mode 0 or 3.
     */
    public static void addSoundRow(final Panel panel) {
        panel.addIconChoice(4, Platform.getText(48), MenuScreen.sprites[224], new String[] { Platform.getText(49), Platform.getText(50) }, null, 102);
        panel.setChoice(4, (Platform.getSoundMode() == 0) ? 0 : 1);
    }
    
    /**
     * Builds a type 1 panel with a title, an optional single text row formatted with args, and up
     * to two commands. A textId of -1 means no text, and 0 for leftId (slot 0) or rightId (slot 1)
     * means no command.
     */
    public static Panel createMenu(final int titleId, final int textId, final String[] args, final int leftId, final int rightId) {
        final Panel panel = createPanel(1, 1, titleId);
        if (textId != -1) {
            String s = Platform.getText(textId);
            if (args != null) {
                s = Platform.format(s, args);
            }
            panel.addItem(0, 1, s, (Image[])null, 0);
        }
        panel.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        panel.setFont(MenuScreen.textFont);
        if (rightId != 0) {
            panel.setCommand(rightId, 1);
        }
        if (leftId != 0) {
            panel.setCommand(leftId, 0);
        }
        return panel;
    }
    
    public final void buildSaveMenu() {
        // Records menu 85: row 0 requests state 17, and the trophy screen 48 shows the local
        // record.
        this.panels[85] = createPanel(0, 5, 208);
        this.panels[85].addItem(0, 0, Platform.getText(270), (Image[])null, 516);
        this.panels[48] = buildTrophyPanel(0);
        if (DCDots.onlineMode) {
            this.panels[85].addItem(1, 0, Platform.getText(210), (Image[])null, 86);
            // Member list 86 has room for every world player plus two. Row i and screen 48 + i
            // belong to player i, which ties player indices to trophy screens 48 to 64.
            this.panels[86] = createPanel(0, 2 + DCDots.world.playerCount, 0);
            this.panels[86].setTitle(Platform.getText(247), (Image)null, 1);
            this.panels[86].addItem(0, 0, Platform.getText(251), (Image[])null, 48);
            if (DCDots.world.isJoined()) {
                // Players with no items get neither a row nor a screen, so their row stays empty.
                for (int i = 1; i < DCDots.world.playerCount; ++i) {
                    if (DCDots.world.getPlayer(i).totalCount() > 0) {
                        this.panels[86].addItem(i, 0, DCDots.world.getPlayer(i).name, (Image[])null, 48 + i);
                        this.panels[48 + i] = buildTrophyPanel(i);
                    }
                }
            }
            this.panels[86].setCommand(0, 0);
            this.panels[86].setCommand(5, 1);
            this.panels[86].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
        else {
            this.panels[85].addItem(1, 0, Platform.getText(251), (Image[])null, 48);
        }
        if (DCDots.onlineMode && DCDots.playMode != 1) {
            this.panels[85].addItem(2, 0, Platform.getText(246), (Image[])null, 511);
        }
        this.panels[85].setCommand(0, 0);
        this.panels[85].setCommand(5, 1);
        this.panels[85].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    /**
     * Lists a member's collected items with an icon row and a text row per item. rows starts at 2
     * and grows by 2 per item, so rows equal to 2 means nothing was collected, and the member 0
     * panel then shows an empty-list text. E.g. three items give rows 8 and a panel of 9.
     */
    private static Panel buildTrophyPanel(final int member) {
        final Panel panel = new Panel();
        int rows = 2;
        if (DCDots.itemTable != null) {
            final Enumeration enumeration = DCDots.itemTable.keys();
            while (enumeration.hasMoreElements()) {
                final Integer key = (Integer)enumeration.nextElement();
                Vector entry;
                int count;
                // Only items this member holds at least once are counted, matching what the second
                // pass fills; the second pass skips the icon row when the icon is null.
                if ((entry = (Vector)DCDots.itemTable.get(key)) != null && (count = DCDots.world.getPlayer(member).countOf(key)) > 0) {
                    ++rows;
                    ++rows;
                }
            }
        }
        panel.init(2, rows + 1, 0);
        if (member == 0) {
            panel.setTitle(Platform.getText(251), (Image)null, 1);
            if (rows == 2) {
                panel.addItem(0, 1, Platform.getText(317), (Image[])null, 0);
            }
        }
        else {
            panel.setTitle(DCDots.world.getPlayerName(member), (Image)null, 1);
        }
        if (DCDots.itemTable != null && rows > 2) {
            final Enumeration enumeration = DCDots.itemTable.keys();
            int row = 0;
            while (enumeration.hasMoreElements()) {
                final Integer key = (Integer)enumeration.nextElement();
                Vector entry;
                if ((entry = (Vector)DCDots.itemTable.get(key)) != null) {
                    final String label = (String)entry.elementAt(0);
                    final int iconIndex = ((Integer)entry.elementAt(1)).intValue();
                    int count;
                    if ((count = DCDots.world.getPlayer(member).countOf(key)) > 0) {
                        if (DCDots.itemIcons[iconIndex] != null) {
                            panel.addItem(row++, 1, "", DCDots.itemIcons[iconIndex], 0);
                        }
                        final String line = Platform.format(Platform.getText(196), new String[] { label, new StringBuffer().append("").append(count).toString() });
                        panel.addItem(row++, 1, line, (Image[])null, 0);
                    }
                }
            }
        }
        panel.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        panel.setCommand(5, 1);
        return panel;
    }
    
    private void buildTeamStatusPanel() {
        this.panels[69] = new Panel();
        // Team status panel 69: the title is the team name, or a fixed text in play mode 1; rows 2
        // to 6 hold stars, progress, code and note.
        this.panels[69].init(1, 7, 1);
        if (DCDots.playMode != 1) {
            this.panels[69].setTitle(DCDots.world.teamName, (Image)null, 1);
        }
        else {
            this.panels[69].setTitle(Platform.getText(260), (Image)null, 1);
        }
        final int level = DCDots.world.level;
        // Star strip: five slots, each one star width plus 2 pixels, with full stars for slots
        // below the level. E.g. a 10-pixel star at level 2 gives a 60-pixel image with full stars
        // in the first two slots.
        final Image image = Image.createImage((DCDots.fullStar.getWidth() + 2) * 5 + 0, DCDots.fullStar.getHeight() + 3);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(11712334);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int x = DCDots.fullStar.getAnchorX(), i = 0; i < 5; ++i) {
            if (i < level) {
                DCDots.fullStar.draw(graphics, x, 0);
            }
            else {
                DCDots.emptyStar.draw(graphics, x, 0);
            }
            x += DCDots.fullStar.getWidth() + 2;
        }
        this.panels[69].addItem(2, 1, null, new Image[] { image }, 0);
        // A progress bar appears only below level 5, the last level the star strip shows.
        if (level < 5) {
            this.panels[69].addItem(3, 1, Platform.getText(257), (Image[])null, 0);
            final Image barImage = Image.createImage(DCDots.emptyBar.getWidth() + 2, DCDots.emptyBar.getHeight() + 3);
            // progress counts points since basePoints. barWidth scales DCDots.barWidth by the part
            // of the target still missing; e.g. level 1 with cost 28500 and progress 9500 gives
            // two thirds of it.
            final int progress = DCDots.world.getPoints() - DCDots.world.basePoints;
            int barWidth;
            if (DCDots.playMode != 1 && DCDots.world.isJoined()) {
                barWidth = DCDots.barWidth * (MenuScreen.upgradeCosts[level] - progress) / MenuScreen.upgradeCosts[level];
            }
            else {
                barWidth = DCDots.barWidth * (MenuScreen.upgradeTimes[level] - progress) / MenuScreen.upgradeTimes[level];
            }
            final Graphics barGraphics = barImage.getGraphics();
            barGraphics.setColor(11712334);
            barGraphics.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
            DCDots.emptyBar.draw(barGraphics, DCDots.emptyBar.getAnchorX(), 0);
            // The clip limits the full bar to barWidth pixels drawn over the empty bar.
            barGraphics.setClip(0, 0, barWidth, DCDots.emptyBar.getHeight());
            DCDots.fullBar.draw(barGraphics, DCDots.emptyBar.getAnchorX(), 0);
            this.panels[69].addItem(4, 1, null, new Image[] { barImage }, 0);
        }
        // The team code row and command 29 appear only outside play mode 1; command 29 requests
        // state 5 through goTo.
        if (DCDots.playMode != 1) {
            this.panels[69].addItem(5, 1, Platform.format(Platform.getText(256), new String[] { DCDots.world.code }), (Image[])null, 0);
            this.panels[69].addItem(6, 1, Platform.getText(371), (Image[])null, 0);
            this.panels[69].setCommand(29, 0);
        }
        this.panels[69].setCommand(5, 1);
        this.panels[69].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    /**
     * Team list 67 has one row per known team name plus two fixed rows at the end. The current
     * team's row is skipped and its slot stays empty. Row values are team indexes that case 67
     * uses to read listedTeams. E.g. three names give count 5 with fixed rows 3 and 4.
     */
    private void buildTeamListPanel() {
        int count = 2;
        if (this.teamNames != null) {
            count = 2 + this.teamNames.length;
        }
        this.panels[67] = createPanel(0, count, 149);
        if (this.teamNames != null) {
            for (int i = 0; i < this.teamNames.length; ++i) {
                if (!this.teamNames[i].equals(DCDots.world.teamName)) {
                    this.panels[67].addItem(i, 0, this.teamNames[i], (Image[])null, i);
                }
            }
        }
        this.panels[67].addItem(count - 2, 0, Platform.getText(154), (Image[])null, 89);
        this.panels[67].addItem(count - 1, 0, Platform.getText(255), (Image[])null, 505);
        this.panels[67].setCommand(0, 0);
        this.panels[67].setCommand(5, 1);
        this.panels[67].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        // Panel 89 asks for a new team name; item 504 with non-empty text requests state 9 through
        // goTo.
        this.panels[89] = createPanel(0, 2, -1);
        this.panels[89].setTitle(Platform.getText(252), (Image)null, 1);
        this.panels[89].addField(0, 0, "", Platform.getText(253), null, 24, 0);
        this.panels[89].addItem(1, 0, Platform.getText(252), (Image[])null, 504);
        this.panels[89].setCommand(0, 0);
        this.panels[89].setCommand(5, 1);
        this.panels[89].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    /**
     * Builds wardrobe screens 11 to 15, one per item category, marking locked, highlighted and
     * equipped items. It also creates the locked-item notice 104. It can be called again after
     * unlocks or a reset to rebuild the lists.
     */
    private void buildWardrobePanels() {
        if (this.savedSlots == null) {
            this.savedSlots = new int[5];
        }
        final int[] array = new int[5];
        // Panels are titled by category index 0 to 4 through getBaseName.
        for (int i = 11; i < 16; ++i) {
            this.panels[i] = createPanel(0, 15, 0);
            this.panels[i].setFont(MenuScreen.textFont);
            this.panels[i].setTitle(Individual.getBaseName(i - 11), (Image)null, 1);
        }
        for (int i = 0; i < Individual.geneCount(); ++i) {
            final String itemName;
            if ((itemName = DCDots.player.nameOf(i)).length() > 0) {
                final int category = DCDots.player.getItemCategory(i);
                // The per-category counter is increased before use, so rows start at 1 and row 0
                // stays empty.
                ++array[category];
                // Items past the unlocked count show sprite 201 with style 1; choosing one opens
                // notice 104 in updateFlow.
                if (i > DCDots.player.getUnlockedCount()) {
                    this.panels[11 + category].addIconItem(array[category], 0, itemName, MenuScreen.sprites[201], i);
                    this.panels[11 + category].setItemStyle(array[category], 1);
                }
                else {
                    final Sprite icon;
                    // Items whose Individual bit is set show sprite 202. Otherwise the item in the
                    // category's slot shows sprite 200, and its row is saved in savedSlots.
                    if (Individual.isBitSet(i)) {
                        icon = MenuScreen.sprites[202];
                    }
                    else {
                        final boolean equipped = DCDots.player.getSlot(category) == i;
                        if (equipped) {
                            this.savedSlots[category] = array[category];
                        }
                        icon = equipped ? MenuScreen.sprites[200] : null;
                    }
                    this.panels[11 + category].addIconItem(array[category], 0, itemName, icon, i);
                }
            }
        }
        for (int i = 11; i < 16; ++i) {
            // Shift binds after the subtraction: half the height above the soft keys.
            final int halfHeight = Platform.getHeight() - Platform.getSoftkeyHeight() >> 1;
            this.panels[i].setSize(MenuScreen.screenWidth, halfHeight);
            this.panels[i].setCommand(0, 0);
            this.panels[i].setCommand(10, 1);
        }
        // Screen 104 is the locked-item notice; its command 5 returns to pendingScreen.
        this.panels[104] = createMenu(271, 272, null, 0, 5);
    }
    
    /**
     * New panel of the given type and row count, titled by text id unless textId is -1.
     */
    public static Panel createPanel(final int type, final int rows, final int textId) {
        final Panel panel;
        (panel = new Panel()).init(type, rows, 0);
        if (textId != -1) {
            panel.setTitle(Platform.getText(textId), (Image)null, 1);
        }
        return panel;
    }
    
    /**
     * Number of advanceLoad stages: 0 to 2 for setup, 3 to 234 for sprites 0 to 231, and 235 for
     * the final build.
     */
    public static int getAssetCount() {
        return 236;
    }
    
    /**
     * Runs one loading stage per call and returns the stage to run next. Stage 0 reads asset ids
     * and marks wanted sprites, 1 loads two images, 2 sets up the world, 3 to 234 load at most one
     * sprite each, and later stages build panels and choose the first screen.
     */
    public final int advanceLoad(int n) {
        if (n == 0) {
            if (MenuScreen.sprites == null) {
                MenuScreen.sprites = new Sprite[232];
            }
            DCDots.player.sprites = MenuScreen.sprites;
            // The stream holds one resource id per sprite index from 1 to 231. Index 0 keeps id 0
            // and is never loaded, and a read failure leaves the remaining ids at 0.
            final DataInputStream stream = Platform.openResource(589900);
            try {
                this.assetIds = new int[232];
                this.spriteState = new byte[232];
                for (int i = 1; i < 232; ++i) {
                    this.assetIds[i] = stream.readInt();
                }
                stream.close();
            }
            catch (IOException ex) {}
            for (int i = 0; i < MenuScreen.sprites.length; ++i) {
                if (this.spriteState[i] == 3) {
                    MenuScreen.sprites[i] = null;
                    this.spriteState[i] = 0;
                }
            }
            this.loadAssets();
        }
        else if (n == 1) {
            if (MenuScreen.tileImage == null) {
                MenuScreen.tileImage = Sprite.loadImage(524291, 0, 1);
            }
            if (MenuScreen.gridImage == null) {
                MenuScreen.gridImage = Sprite.loadImage(524289, 0, 1);
            }
        }
        else if (n == 2) {
            // Marks the sprite of each occupied cell among the 110 map cells, so the sprite stages
            // load what paintWorld draws.
            DCDots.world.setup(MenuScreen.sprites, MenuScreen.tileImage);
            this.mapData = DCDots.world.decorations;
            final int[][] cells = DCDots.world.cells;
            for (int i = 0; i < 110; ++i) {
                if (cells[i][0] != 0) {
                    this.markAssetNeeded(Board.spriteIndexFor(cells[i][0]));
                }
            }
        }
        else if (n < getAssetCount() - 1) {
            int index = n - 3;
            do {
                if (this.assetIds[index] != -1 && this.assetIds[index] != 0) {
                    if (this.assetIds[index] == -1) {
                        MenuScreen.sprites[index] = null;
                    }
                    else if (index == 200 || index == 219 || index == 218 || index == 227 || index == 217 || index == 226 || index == 223 || index == 222 || index == 224 || index == 220 || index == 216 || index == 215 || index == 221 || index == 228 || index == 229 || index == 225 || index == 200 || index == 201 || index == 202) {
                        if (this.spriteState[index] == 1 || this.spriteState[index] == 4) {
                            if (MenuScreen.sprites[index] == null) {
                                final short[] frames = Sprite.loadData(this.assetIds[index]);
                                MenuScreen.sprites[index] = new Sprite(new short[][] { frames, frames, frames }, index == 221);
                            }
                            // 1 becomes 2 and 4 becomes 5, keeping track of whether the sprite was
                            // required or optional.
                            if (this.spriteState[index] == 1) {
                                this.spriteState[index] = 2;
                            }
                            else {
                                this.spriteState[index] = 5;
                            }
                        }
                    }
                    else if (this.spriteState[index] == 1 || this.spriteState[index] == 4) {
                        // Exactly the sprites that update and updateMenu animate each frame get
                        // true here.
                        final boolean animated = index == 214 || index == 213 || index == 211 || index == 212 || index == 210 || index == 209 || index == 203 || index == 204 || index == 205;
                        if (MenuScreen.sprites[index] == null) {
                            MenuScreen.sprites[index] = new Sprite(Sprite.loadData(this.assetIds[index]), animated);
                        }
                        if (this.spriteState[index] == 1) {
                            this.spriteState[index] = 2;
                        }
                        else {
                            this.spriteState[index] = 5;
                        }
                    }
                    // A sprite index with an id ends the call here whether or not it was loaded,
                    // so stages advance one sprite at a time.
                    return n + 1;
                }
                ++n;
                MenuScreen.sprites[index] = null;
                index = n - 3;
            } while (n != getAssetCount() - 1);
            // Reached only after skipping ids up to the last sprite stage; returning 235 makes the
            // next call run the final build.
            return n;
        }
        else {
            // Wardrobe strip sizes come from the figure height; e.g. height 40 gives panelHeight
            // 60 and sliderHeight 25.
            this.panelHeight = DCDots.player.getFigureHeight() + 20;
            this.sliderHeight = (DCDots.player.getFigureHeight() >> 1) + 5;
            this.buildScreen(-1);
            this.buildPanelList();
            // First screen unless one was already requested: the start menu 74 for an unregistered
            // player, otherwise the hint check 1000.
            if (this.nextScreen == -1) {
                if (!DCDots.player.isRegistered()) {
                    this.canContinue = false;
                    this.nextScreen = 74;
                }
                else {
                    this.canContinue = true;
                    this.nextScreen = 1000;
                }
            }
            // A new world replaces that with the intro flight 1003, or 1005 when online and
            // registered, and zeroes overlayTimer.
            if (DCDots.world.isNew) {
                if (DCDots.onlineMode && DCDots.player.isRegistered()) {
                    this.nextScreen = 1005;
                }
                else {
                    this.nextScreen = 1003;
                }
                this.overlayTimer = 0;
            }
            else {
                // Otherwise the camera starts settled on spot 0, and a joined world shows the
                // banner for 10000 units of the update step.
                this.slideProgress = 1024;
                this.selected = 0;
                this.listPanels[this.selected].reset();
                this.viewX = GameCanvas.toFixed(DCDots.world.getX(0));
                this.viewY = GameCanvas.toFixed(DCDots.world.getY(0));
                if (DCDots.world.isJoined()) {
                    this.buildPreview();
                    this.overlayActive = true;
                    this.overlayTimer = 10000;
                }
            }
        }
        return n + 1;
    }
    
    /**
     * Banner for the map modes showing the team name and level; it is built only for a joined
     * world and sized to the full screen.
     */
    public final void buildPreview() {
        if (DCDots.world.isJoined()) {
            this.overlay = null;
            (this.overlay = new Panel()).init(1, 1, 1);
            this.overlay.setTitle(Platform.format(Platform.getText(266), new String[] { DCDots.world.teamName, new StringBuffer().append("").append(DCDots.world.level).toString() }), (Image)null, 1);
            this.overlay.setSize(Platform.getWidth(), Platform.getHeight());
        }
    }
    
    public final void buildPanelList() {
        (this.labels = new String[14])[0] = Platform.getText(126);
        this.labels[2] = Platform.getText(128);
        this.labels[3] = Platform.getText(129);
        this.labels[4] = Platform.getText(130);
        this.labels[1] = Platform.getText(127);
        // Two thirds of the width, narrowed so the arrow sprite 211 fits twice beside it; e.g.
        // width 240 gives 160, and with a 20-wide arrow the limit 200 keeps 160.
        final int twoThirds = Platform.getWidth() / 3 << 1;
        int width;
        if (MenuScreen.sprites[211] != null) {
            width = Math.min(twoThirds, Platform.getWidth() - (MenuScreen.sprites[211].getWidth() << 1));
        }
        else {
            width = Platform.getWidth() - (Platform.getWidth() >> 4);
        }
        this.listPanels = new Panel[15];
        for (int i = 0; i < 14; ++i) {
            (this.listPanels[i] = new Panel()).init(2, 1, 1);
            this.listPanels[i].setTitle(this.labels[i], (Image)null, 1);
            this.listPanels[i].setSize(width, 100);
        }
        (this.listPanels[11] = new Panel()).init(2, 1, 1);
        this.listPanels[11].setTitle("", (Image)null, 1);
        this.listPanels[11].setSize(width, 100);
        // The bar starts fully hidden and slides up on the first map paint.
        MenuScreen.scrollLimit = this.listPanels[0].contentHeight << 1;
        this.scrollOffset = MenuScreen.scrollLimit;
    }
    
    /**
     * Index 0 and indexes outside 1 to 231 are ignored; a sprite that is already marked or loaded
     * keeps its state.
     */
    public final void markAssetNeeded(final int index) {
        if (index > 0 && index < 232 && this.spriteState[index] == 0) {
            this.spriteState[index] = 1;
        }
    }
    
    private void markAssetOptional(final int index) {
        if (index > 0 && index < 232 && this.spriteState[index] == 0) {
            this.spriteState[index] = 4;
        }
    }
    
    /**
     * Routes a key by screen: panel screens get the key unless a swipe or name submit takes it,
     * map mode 1001 moves the cursor, 1002 picks a player, and the intro modes can be skipped.
     */
    public final void handleKey(final int type, final int keyCode) {
        if (this.nextScreen != -1) {
            return;
        }
        final int key = Platform.toKeyChar(keyCode);
        // select is a press of key 53 or the soft key of type 0; fire is that key press only when
        // no command is bound to it.
        boolean select = type == 0 && key == 53;
        final boolean fire = select && Platform.findCommand(keyCode, 1) == null;
        boolean back = false;
        // Type 3 events are soft keys: soft key type 0 selects, and types 2 and 3 go back.
        if (type == 3) {
            final int softkey = Platform.getSoftkeyType(keyCode);
            select |= softkey == 0;
            back = softkey == 2 || softkey == 3;
        }
        if (this.screenId < 1000) {
            // On wardrobe screens keys 52 and 54 swipe between categories instead of reaching the
            // panel.
            if (type == 0 && isSlotScreen(this.screenId) && (key == 52 || key == 54)) {
                this.startSlide(key);
                return;
            }
            // On screen 90, fire or soft key 1 submits the name only when it has at least 3
            // characters, and shorter names are ignored. On screen 10 the same keys go to
            // submitName. Other keys reach the panel unless state 19 is pending or 21 was just
            // reported.
            if ((!fire && (type != 3 || keyCode != 1)) || this.screenId != 90) {
                if ((fire || (type == 3 && keyCode == 1)) && this.screenId == 10) {
                    this.submitName();
                    return;
                }
                if (this.nextState != 19 && this.prevState != 21 && this.screenId != -1) {
                    this.panels[this.screenId].keyPressed(keyCode, type);
                }
            }
            else {
                final String name;
                if ((name = this.panels[90].getText(0)).length() >= 3) {
                    this.restartWithName(name);
                }
            }
        }
        else if (this.screenId == 1001) {
            // On map mode 1001 select only sets a flag that updateMenu consumes.
            if (select) {
                MenuScreen.selectPressed = true;
                return;
            }
            if (type == 0) {
                if (key == 50) {
                    // Table lookups move the cursor; e.g. from spot 0, key 56 gives spot 1, but in
                    // play mode 1 spot 1 is skipped with a second lookup, giving 2.
                    this.selected = navUpTable[this.selected];
                    if (DCDots.playMode == 1 && this.selected == 1) {
                        this.selected = navUpTable[this.selected];
                    }
                }
                else if (key == 56) {
                    this.selected = navDownTable[this.selected];
                    if (DCDots.playMode == 1 && this.selected == 1) {
                        this.selected = navDownTable[this.selected];
                    }
                }
                else if (key == 52) {
                    this.selected = navLeftTable[this.selected];
                    if (DCDots.playMode == 1 && this.selected == 1) {
                        this.selected = navLeftTable[this.selected];
                    }
                }
                else if (key == 54) {
                    this.selected = navRightTable[this.selected];
                    if (DCDots.playMode == 1 && this.selected == 1) {
                        this.selected = navRightTable[this.selected];
                    }
                }
                // Each move glides from the current view to the new spot and rewinds its title
                // panel.
                this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), DCDots.world.getX(this.selected), DCDots.world.getY(this.selected));
                this.listPanels[this.selected].reset();
                return;
            }
            // Back from the map returns to the start menu 74.
            if (back) {
                this.nextScreen = 74;
            }
        }
        else if (this.screenId == 1002) {
            // The chooser ignores keys while a zoom runs.
            if (this.transitioning) {
                return;
            }
            if (select && !this.transitioning) {
                this.showPurchase();
                return;
            }
            if (back && !this.transitioning) {
                this.selectItem(1, false);
                return;
            }
            if (type == 0 && !this.transitioning && (key == 52 || key == 54)) {
                if (key == 52) {
                    // Left and right cycle through the world players with wrap-around; e.g. left
                    // from 0 goes to playerCount - 1.
                    if (--this.selectedIndex < 0) {
                        this.selectedIndex = DCDots.world.playerCount - 1;
                    }
                    this.updateSelection();
                }
                else {
                    if (++this.selectedIndex >= DCDots.world.playerCount) {
                        this.selectedIndex = 0;
                    }
                    this.updateSelection();
                }
                this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), DCDots.world.getPlayerX(this.selectedIndex), DCDots.world.getPlayerY(this.selectedIndex));
            }
        }
        else if (select) {
            // Select skips an intro flight, jumping to the screen it would have reached.
            if (this.screenId == 1003) {
                this.nextScreen = 42;
            }
            else if (this.screenId == 1004) {
                if (!this.canContinue) {
                    this.nextScreen = 43;
                }
                else {
                    this.selectItem(0, false);
                }
            }
            else if (this.screenId == 1005) {
                if (DCDots.recommendEnabled) {
                    this.nextScreen = 47;
                }
                else {
                    this.selectItem(0, false);
                }
            }
        }
    }
    
    /**
     * Starts a camera glide: the pixel positions are converted to fixed point, the view jumps to
     * the start, and progress restarts at 0.
     */
    private void setScrollTarget(final int startXValue, final int startYValue, final int targetXValue, final int targetYValue) {
        this.viewX = GameCanvas.toFixed(startXValue);
        this.viewY = GameCanvas.toFixed(startYValue);
        this.startX = this.viewX;
        this.startY = this.viewY;
        this.targetX = GameCanvas.toFixed(targetXValue);
        this.targetY = GameCanvas.toFixed(targetYValue);
        this.slideProgress = 0;
    }
    
    /**
     * Key 54 goes to the next category and 52 to the previous, wrapping within 11 to 15, e.g. 54
     * on screen 15 gives 11. The direction is 1 for key 52 and -1 for 54; paintSlotPanel uses it
     * to choose the side each panel slides from.
     */
    private void startSlide(final int key) {
        int screenId = this.screenId;
        this.slideDirection = ((key == 52) ? 1 : -1);
        this.slideFromId = this.screenId;
        // Start distance: the screen width less the side margin; e.g. width 240 and screenWidth
        // 208 give 240 - 16 = 224, which reaches 0 after 7 updates of 35.
        this.slideDistance = Platform.getWidth() - (Platform.getWidth() - MenuScreen.screenWidth >> 1);
        if (key == 54) {
            if (++screenId > 15) {
                screenId = 11;
            }
        }
        else if (key == 52 && --screenId < 11) {
            screenId = 15;
        }
        this.nextScreen = screenId;
    }
    
    private void selectItem(final int selected, final boolean force) {
        // Glides to spot selected and enters map mode 1001; checkDayChange may replace nextScreen
        // with the day notice 65.
        this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), DCDots.world.getX(selected), DCDots.world.getY(selected));
        this.nextScreen = 1001;
        this.checkDayChange();
        this.listPanels[this.selected = selected].reset();
    }
    
    /**
     * Fills dialog 0 with the chosen player's text, restarts the point count and starts the zoom;
     * when the zoom ends, update opens dialog 1 for index 0 or dialog 0 for any other index.
     */
    private void showPurchase() {
        final Individual member = DCDots.world.getPlayer(this.selectedIndex);
        final String text = Platform.format(Platform.getText(227), new String[] { member.getLabel() });
        this.panels[0].setTitle(member.name, (Image)null, 1);
        this.panels[0].addItem(0, 1, text, (Image[])null, 0);
        this.panels[0].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.startZoom();
        this.purchaseCount = 0;
    }
    
    /**
     * Retitles list panel 11 with the chosen player's name at half the screen width, and rewinds
     * sprite 213.
     */
    private void updateSelection() {
        this.listPanels[11].setTitle(DCDots.world.getPlayer(this.selectedIndex).name, (Image)null, 1);
        this.listPanels[11].setSize(Platform.getWidth() >> 1, 100);
        MenuScreen.sprites[213].setFrame(0);
    }
    
    /**
     * Result dialog 2 picks one of four texts by whether the member has all items and whether the
     * count is exactly 1. Command 1 on screen 2 then applies purchaseCount.
     */
    private void showResult() {
        final Individual member = DCDots.world.getPlayer(this.selectedIndex);
        String text;
        if (member.allCollected()) {
            if (this.purchaseCount == 1) {
                text = Platform.format(Platform.getText(231), new String[] { new StringBuffer().append("").append(this.purchaseCount).toString() });
            }
            else {
                text = Platform.format(Platform.getText(230), new String[] { new StringBuffer().append("").append(this.purchaseCount).toString() });
            }
        }
        else if (this.purchaseCount == 1) {
            text = Platform.format(Platform.getText(229), new String[] { new StringBuffer().append("").append(this.purchaseCount).toString() });
        }
        else {
            text = Platform.format(Platform.getText(228), new String[] { new StringBuffer().append("").append(this.purchaseCount).toString() });
        }
        this.panels[2].setTitle(member.name, (Image)null, 1);
        this.panels[2].addItem(0, 1, text, (Image[])null, 0);
        this.panels[2].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.nextScreen = 2;
    }
    
    /**
     * Wardrobe category screens 11 to 15.
     */
    public static boolean isSlotScreen(final int screen) {
        return screen >= 11 && screen <= 15;
    }
    
    /**
     * Acts on the map spot latched by select. Spots 0 to 10 lead to a screen, a state request or a
     * glide, and an unregistered player trying spots 2, 3 or 4 gets the sign-up screen 36.
     */
    private void openSelected() {
        this.needsRedraw = false;
        switch (this.selected) {
            case 0: {
                this.nextScreen = 1001;
                this.nextState = 1;
                break;
            }
            case 1: {
                // Spot 1 needs a joined world to reach the player chooser 1002; otherwise screen
                // 22 is shown.
                this.statIndex = 0;
                if (!DCDots.world.isJoined()) {
                    this.nextScreen = 22;
                    break;
                }
                this.nextScreen = 1002;
                break;
            }
            case 2: {
                if (!DCDots.player.isRegistered()) {
                    this.nextScreen = 36;
                    break;
                }
                // The player is snapshotted before the wardrobe opens; isModified is checked when
                // it closes.
                DCDots.player.snapshot();
                this.nextScreen = 11;
                break;
            }
            case 3: {
                if (!DCDots.player.isRegistered()) {
                    this.nextScreen = 36;
                    break;
                }
                // Spot 3: play mode 1 goes to play menu 68, a pending team name to 76 once, an
                // unjoined world to 45, and otherwise 68. Without community or online mode it
                // shows team status 69.
                if (DCDots.communityEnabled || DCDots.onlineMode) {
                    if (DCDots.playMode == 1) {
                        this.nextScreen = 68;
                        break;
                    }
                    if (MenuScreen.pendingNameEntry) {
                        this.nextScreen = 76;
                        MenuScreen.pendingNameEntry = false;
                        break;
                    }
                    if (!DCDots.world.isJoined()) {
                        this.nextScreen = 45;
                        break;
                    }
                    this.nextScreen = 68;
                    break;
                }
                else {
                    this.nextScreen = 69;
                    break;
                }
            }
            case 4: {
                if (!DCDots.player.isRegistered()) {
                    this.nextScreen = 36;
                    break;
                }
                this.nextScreen = 85;
                break;
            }
            case 5: {
                this.nextScreen = 78;
                break;
            }
            case 6: {
                this.nextScreen = 75;
                break;
            }
            case 7: {
                this.nextScreen = 17;
                break;
            }
            // Spots 8 and 10 glide to themselves and report a state; spot 9 only reports state 31.
            case 8: {
                this.selectItem(8, false);
                this.nextState = 3;
                break;
            }
            case 9: {
                this.nextState = 31;
                break;
            }
            case 10: {
                showMessage(Platform.getText(31), Platform.getText(259));
                this.selectItem(10, false);
                this.nextState = 2;
                break;
            }
        }
    }
    
    /**
     * Asks the next question on dialog 5, or shows the result when pickQuestion gives -1 or after
     * more than five questions. Questions 0, 1 and 3 format their text with a name from the
     * member, chosen by getExtra; e.g. question 1 with extra 1 uses nameOfSlot(2).
     */
    private void nextResult() {
        final Individual member = DCDots.world.getPlayer(this.selectedIndex);
        this.statIndex = member.pickQuestion();
        ++this.menuTicks;
        if (this.statIndex == -1 || this.menuTicks > 5) {
            this.menuTicks = 0;
            this.showResult();
            return;
        }
        this.panels[5].setTitle(DCDots.world.getPlayerName(this.selectedIndex), (Image)null, 1);
        String s = Platform.getText(Individual.ANIM_IDS[this.statIndex]);
        if (this.statIndex == 3) {
            if (member.getExtra(this.statIndex) == 1) {
                s = Platform.format(s, new String[] { member.nameOfSlot(4) });
            }
            else {
                s = Platform.format(s, new String[] { member.pickNeighbor(4) });
            }
        }
        else if (this.statIndex == 0) {
            final boolean b = member.getExtra(this.statIndex) == 1;
            s = Platform.format(s, new String[] { member.pickName(b) });
        }
        else if (this.statIndex == 1) {
            if (member.getExtra(this.statIndex) == 1) {
                s = Platform.format(s, new String[] { member.nameOfSlot(2) });
            }
            else {
                s = Platform.format(s, new String[] { member.pickNeighbor(2) });
            }
        }
        this.panels[5].addItem(0, 1, s, (Image[])null, 0);
        this.panels[5].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
        this.nextScreen = 5;
    }
    
    /**
     * Advances one update of n units and returns the state request. The order matters: the pending
     * screen is applied before anything reads screenId. Slides, the zoom or screen logic, overlays
     * and animations follow, and the state handoff comes last.
     */
    public final int update(final int n) {
        if (this.nextScreen != -1) {
            this.changeScreen(this.nextScreen);
            this.nextScreen = -1;
        }
        this.updateSlide(n);
        if (this.transitioning) {
            // A zoom glides at double speed. When it ends, screen 8 is re-entered without a new
            // zoom because transitioning is still true inside changeScreen; other zooms open
            // dialog 1 for index 0 or dialog 0 otherwise.
            if (this.slideProgress < 1024) {
                this.advanceScroll(n);
            }
            else {
                if (this.screenId == 8) {
                    this.changeScreen(8);
                }
                else if (this.selectedIndex == 0) {
                    this.nextScreen = 1;
                }
                else {
                    this.nextScreen = 0;
                }
                this.transitioning = false;
            }
        }
        else if (this.screenId < 1000) {
            this.updateFlow(n);
        }
        else {
            this.updateMenu(n);
        }
        // The banner only shows and counts down on map modes; elsewhere the notification sprite
        // animates while a notification exists.
        if (this.isMenuState()) {
            this.overlay.update(DCDots.frameTime);
            this.overlayTimer -= n;
            if (this.overlayTimer <= 0) {
                this.overlayActive = false;
            }
        }
        else if (DCDots.world.hasNotification(false)) {
            MenuScreen.sprites[221].animate(DCDots.frameTime);
        }
        MenuScreen.sprites[214].animate(DCDots.frameTime);
        MenuScreen.sprites[213].animate(DCDots.frameTime);
        MenuScreen.sprites[203].animate(DCDots.frameTime);
        MenuScreen.sprites[204].animate(DCDots.frameTime);
        MenuScreen.sprites[205].animate(DCDots.frameTime);
        // Each state is reported once. E.g. nextState 20 makes this call return 20; on the next
        // call 0 differs from 20, so that call returns 0. States other than 0, 2, 3 and 17 also
        // drop the current screen to -1.
        if (this.nextState != this.prevState) {
            this.prevState = this.nextState;
            this.nextState = 0;
            if (this.prevState != 3 && this.prevState != 2 && this.prevState != 0 && this.prevState != 17) {
                this.screenId = -1;
            }
        }
        return this.prevState;
    }
    
    private void updateMenu(final int n) {
        switch (this.screenId) {
            case 1000: {
                // updateHint always sets nextScreen, so mode 1000 lasts one update.
                this.updateHint();
                return;
            }
            case 1001: {
                DCDots.world.update(DCDots.frameTime);
                MenuScreen.sprites[211].animate(DCDots.frameTime);
                MenuScreen.sprites[212].animate(DCDots.frameTime);
                MenuScreen.sprites[210].animate(DCDots.frameTime);
                MenuScreen.sprites[209].animate(DCDots.frameTime);
                this.listPanels[this.selected].update(DCDots.frameTime);
                if (this.slideProgress < 1024) {
                    this.advanceScroll(n);
                }
                // The latched select opens the spot after this update's glide step; clearing the
                // flag afterwards means one press opens one spot.
                if (MenuScreen.selectPressed) {
                    this.openSelected();
                    MenuScreen.selectPressed = false;
                    return;
                }
                break;
            }
            case 1002: {
                DCDots.world.update(DCDots.frameTime);
                this.listPanels[11].update(DCDots.frameTime);
                this.advanceScroll(n);
                return;
            }
            case 1003:
            case 1005: {
                // Intro flights: scrollTime grows on every update and each finished leg targets
                // the next waypoint. They stop once 4000 units pass or the view rests on waypoint
                // 3 at pixels (216, 312); then 1003 goes to 42, and 1005 goes to 47 or the map.
                this.scrollTime += n;
                if (this.slideProgress < 1024) {
                    this.advanceScroll(n);
                    return;
                }
                ++this.scrollIndex;
                if (this.scrollTime < 4000 && (MenuScreen.scrollSteps[3][0] * 24 != GameCanvas.fromFixed(this.viewX) || MenuScreen.scrollSteps[3][1] * 12 != GameCanvas.fromFixed(this.viewY))) {
                    this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), MenuScreen.scrollSteps[this.scrollIndex][0] * 24, MenuScreen.scrollSteps[this.scrollIndex][1] * 12);
                    return;
                }
                if (this.screenId == 1003) {
                    this.nextScreen = 42;
                    return;
                }
                if (DCDots.recommendEnabled) {
                    this.nextScreen = 47;
                    return;
                }
                this.selectItem(0, false);
                return;
            }
            case 1004: {
                // Mode 1004 waits for its glide and then until scrollTime reaches 4000.
                // changeScreen starts that count at 0 only after name screen 90, and at 4000
                // otherwise, so the mode ends right after the glide.
                if (this.slideProgress < 1024) {
                    this.advanceScroll(n);
                    return;
                }
                this.scrollTime += n;
                if (this.scrollTime >= 4000) {
                    if (!this.canContinue) {
                        this.nextScreen = 43;
                        return;
                    }
                    this.selectItem(0, false);
                }
                break;
            }
        }
    }
    
    /**
     * Update logic for panel screens: answer timers, the waypoint walk on 42, then the panel's
     * action. action[0] 0 is a command routed by command id and screen, and action[0] 1 is an item
     * choice routed by screen and item value.
     */
    private void updateFlow(final int n) {
        if (this.timer >= 0) {
            // The pause screen freezes the answer timer.
            if (this.screenId != 99) {
                this.timer -= n;
            }
            if (this.timer < 0) {
                // On dialog 5 expiry scores the answer: a match with the member's stored value
                // counts a point and shows 3, otherwise 4. On dialog 6 the answer is stored on the
                // player and the round moves on.
                if (this.screenId == 5) {
                    if (DCDots.world.getPlayer(this.selectedIndex).getExtra(this.statIndex) == this.messageKind) {
                        ++this.purchaseCount;
                        this.nextScreen = 3;
                    }
                    else {
                        this.nextScreen = 4;
                    }
                }
                else {
                    DCDots.player.setExtra(this.statIndex, this.messageKind);
                    this.nextResult();
                }
            }
        }
        // Screen 42 keeps the camera walking through all four waypoints behind the panel.
        if (this.screenId == 42) {
            if (this.slideProgress < 1024) {
                this.advanceScroll(n);
            }
            else if (this.scrollIndex < MenuScreen.scrollSteps.length - 1) {
                ++this.scrollIndex;
                this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), MenuScreen.scrollSteps[this.scrollIndex][0] * 24, MenuScreen.scrollSteps[this.scrollIndex][1] * 12);
            }
        }
        final int[] action;
        // Any reported action clears needsRedraw, so the next screen change resets its panel
        // unless the handler sets it again.
        if ((action = this.panels[this.screenId].update(DCDots.frameTime)) != null) {
            this.needsRedraw = false;
        }
        if (action != null && action[0] == 0) {
            switch (action[1]) {
                case 1: {
                    // Command 1 confirms and then moves on; the target depends on the screen.
                    if (this.screenId == 44) {
                        this.canContinue = true;
                        this.selectItem(0, false);
                        this.nextState = 20;
                        return;
                    }
                    if (this.screenId == 7) {
                        this.nextScreen = 68;
                        return;
                    }
                    if (this.screenId == 9) {
                        this.nextScreen = 68;
                        return;
                    }
                    if (this.screenId == 105) {
                        this.nextScreen = 78;
                        return;
                    }
                    if (this.screenId == 36) {
                        if (DCDots.onlineMode) {
                            this.nextScreen = 80;
                            return;
                        }
                        this.nextScreen = 16;
                        return;
                    }
                    if (this.screenId == 1) {
                        this.nextScreen = 1002;
                        return;
                    }
                    // Result dialog 2 applies the round: any points mark a save, the player
                    // advances by the count, and the wardrobe is rebuilt when checkUnlocks reports
                    // new unlocks.
                    if (this.screenId == 2) {
                        if (this.purchaseCount > 0) {
                            DCDots.saveNeeded = true;
                        }
                        DCDots.player.advanceBy(this.purchaseCount);
                        if (DCDots.player.checkUnlocks()) {
                            this.buildWardrobePanels();
                        }
                        this.nextScreen = 1002;
                        return;
                    }
                    if (this.screenId == 101) {
                        this.nextState = 22;
                        return;
                    }
                    if (this.screenId == 65) {
                        this.nextScreen = 1001;
                        return;
                    }
                    // Remaining screens return to the map spot; on 16, 66, 82, 83, 89 and 48 to 64
                    // command 1 does nothing.
                    if (this.screenId != 83 && this.screenId != 16 && this.screenId != 82 && this.screenId != 66 && this.screenId != 89 && (this.screenId < 48 || this.screenId > 64)) {
                        this.selectItem(this.selected, true);
                    }
                    return;
                }
                case 2: {
                    // Command 2 confirms, exits or answers, depending on the screen.
                    if (this.screenId == 46) {
                        Application.getInstance().exitRequested = true;
                        return;
                    }
                    if (this.screenId == 19) {
                        this.goTo(5);
                        return;
                    }
                    if (this.screenId == 18) {
                        this.goTo(5);
                        return;
                    }
                    if (this.screenId == 47) {
                        showMessage(Platform.format(Platform.getText(232), new String[] { DCDots.world.code }), Platform.format(Platform.getText(258), new String[] { DCDots.world.code }));
                        this.selectItem(0, false);
                        this.nextState = 2;
                        return;
                    }
                    if (this.screenId == 40 || this.screenId == 41 || this.screenId == 20) {
                        DCDots.playMode = 0;
                        DCDots.needsSync = false;
                        this.nextState = 6;
                        return;
                    }
                    // On dialogs 5 and 6 an answer counts only while no timer runs: it starts the
                    // 1500 countdown with answer code 1.
                    if ((this.screenId == 5 || this.screenId == 6) && this.timer <= 0) {
                        this.timer = 1500;
                        this.messageKind = 1;
                        this.message = Platform.getText(4);
                        Platform.stopSounds();
                        return;
                    }
                    if (this.screenId == 0) {
                        DCDots.world.getPlayer(this.selectedIndex).prepareRound(DCDots.player);
                        this.nextResult();
                        return;
                    }
                    if (this.screenId == 37) {
                        this.overlay = null;
                        this.overlayActive = false;
                        this.nextState = 4;
                        return;
                    }
                    if (this.screenId == 76) {
                        this.nextScreen = 77;
                        return;
                    }
                    // Prompt 102 builds the account panel and sets pendingRoute, so leaving 93
                    // with account state 0 returns to 102.
                    if (this.screenId == 102) {
                        this.buildAccountPanel();
                        this.pendingRoute = true;
                        this.nextScreen = 93;
                    }
                    return;
                }
                case 5: {
                    // Command 5 steps back one level; needsRedraw keeps the target panel's state.
                    this.needsRedraw = true;
                    if (this.screenId == 79) {
                        this.nextScreen = 78;
                    }
                    else if (this.screenId == 90) {
                        this.nextScreen = 16;
                    }
                    else if (this.screenId == 80) {
                        this.nextScreen = 42;
                    }
                    else if (this.screenId == 78) {
                        this.nextScreen = 74;
                        this.nextState = 21;
                    }
                    else if (this.screenId == 17 || this.screenId == 75 || this.screenId == 70) {
                        this.nextScreen = 74;
                    }
                    else if (this.screenId == 89) {
                        this.nextScreen = 67;
                    }
                    else if (DCDots.onlineMode && (this.screenId == 67 || this.screenId == 82 || this.screenId == 69 || this.screenId == 66)) {
                        this.nextScreen = 68;
                    }
                    else if (!DCDots.onlineMode && this.screenId == 69) {
                        if (!DCDots.communityEnabled) {
                            this.selectItem(this.selected, true);
                        }
                        else {
                            this.nextScreen = 68;
                        }
                    }
                    else if (this.screenId == 97 || this.screenId == 98) {
                        this.nextScreen = 82;
                    }
                    else if (this.screenId == 96) {
                        this.nextScreen = 97;
                    }
                    else if (this.screenId == 93) {
                        if (DCDots.getAccountState() == 0) {
                            if (this.pendingRoute) {
                                this.pendingRoute = false;
                                this.nextScreen = 102;
                            }
                            else {
                                this.nextScreen = 82;
                            }
                        }
                        else {
                            this.nextScreen = 97;
                        }
                    }
                    else if (this.screenId == 23 || this.screenId == 24 || this.screenId == 25 || (this.screenId >= 26 && this.screenId <= 35)) {
                        this.nextScreen = 75;
                    }
                    else if (this.screenId == 86) {
                        this.nextScreen = 85;
                    }
                    else if (this.screenId >= 48 && this.screenId <= 64) {
                        if (DCDots.onlineMode && DCDots.playMode != 1) {
                            this.nextScreen = 86;
                        }
                        else {
                            this.nextScreen = 85;
                        }
                    }
                    else if (this.screenId == 36) {
                        this.nextScreen = 42;
                    }
                    else if (this.screenId == 104) {
                        this.nextScreen = this.pendingScreen;
                    }
                    else if (this.screenId == 83) {
                        this.nextScreen = 80;
                    }
                    else if (this.screenId == 92) {
                        this.nextScreen = 91;
                    }
                    else if (this.screenId == 101) {
                        this.nextScreen = this.returnScreen;
                    }
                    else if (this.screenId == 91) {
                        // Closing a leaderboard list also requests state 15.
                        this.nextState = 15;
                        this.nextScreen = 85;
                    }
                    else {
                        this.selectItem(this.selected, true);
                    }
                    return;
                }
                case 6: {
                    this.nextScreen = 46;
                    return;
                }
                case 7: {
                    // Command 7 declines or cancels, depending on the screen.
                    if (this.screenId == 46) {
                        this.nextScreen = 74;
                        return;
                    }
                    if (this.screenId == 37) {
                        this.nextScreen = 78;
                        return;
                    }
                    if (this.screenId == 19 || this.screenId == 20) {
                        this.nextScreen = 1004;
                        this.nextState = 20;
                        return;
                    }
                    // On dialogs 5 and 6, while no timer runs, this starts the 1500 countdown with
                    // answer code 2.
                    if ((this.screenId == 5 || this.screenId == 6) && this.timer <= 0) {
                        this.timer = 1500;
                        this.message = Platform.getText(9);
                        this.messageKind = 2;
                        Platform.stopSounds();
                        return;
                    }
                    if (this.screenId == 76) {
                        if (!DCDots.player.isRegistered()) {
                            this.nextScreen = 36;
                            return;
                        }
                        if (!DCDots.world.isJoined()) {
                            this.nextScreen = 41;
                        }
                        return;
                    }
                    if (this.screenId == 0) {
                        this.nextScreen = 1002;
                        return;
                    }
                    if (this.screenId == 102) {
                        this.nextScreen = 103;
                        return;
                    }
                    if (this.screenId == 41) {
                        this.nextState = 20;
                    }
                    this.selectItem(this.selected, true);
                    return;
                }
                // Command 10, and command 28 (reached directly or by falling through from 30) on
                // screens it does not handle, leave the switch and go to the wardrobe and settings
                // handling below.
                case 10: {
                    break;
                }
                case 12: {
                    // Command 12 moves forward, depending on the screen.
                    if (this.screenId == 22) {
                        this.nextScreen = 40;
                    }
                    else if (this.screenId == 45) {
                        this.nextScreen = 41;
                    }
                    else if (this.screenId == 42) {
                        if (DCDots.onlineMode) {
                            this.nextScreen = 80;
                        }
                        else {
                            this.nextScreen = 16;
                        }
                    }
                    else if (this.screenId == 43) {
                        this.nextScreen = 44;
                    }
                    else if (this.screenId == 3 || this.screenId == 4) {
                        // On dialogs 3 and 4, below question 5, findFreeSlot chooses the next
                        // index. If one exists, dialog 6 shows the text one past its ANIM_IDS
                        // entry; otherwise the round continues. From 5 up, dialog 6 appears only
                        // for a locked item.
                        if (this.statIndex < 5) {
                            if ((this.statIndex = DCDots.player.findFreeSlot(false)) != -1) {
                                this.panels[6].addItem(0, 1, Platform.getText(Individual.ANIM_IDS[this.statIndex] + 1), (Image[])null, 0);
                                this.panels[6].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
                                this.nextScreen = 6;
                                return;
                            }
                            this.nextResult();
                            return;
                        }
                        if (!DCDots.player.isUnlocked(this.statIndex)) {
                            this.panels[6].addItem(0, 1, Platform.getText(Individual.ANIM_IDS[this.statIndex] + 1), (Image[])null, 0);
                            this.panels[6].setSize(MenuScreen.screenWidth, Platform.getHeight() >> 1);
                            this.nextScreen = 6;
                            return;
                        }
                        this.nextResult();
                    }
                    else if (this.screenId == 82) {
                        this.nextScreen = 97;
                    }
                    return;
                }
                case 13: {
                    this.nextScreen = 74;
                    return;
                }
                case 14: {
                    if (this.screenId == 8) {
                        this.selectItem(0, true);
                    }
                    return;
                }
                case 15: {
                    this.needsRedraw = true;
                    if (this.screenId == 99) {
                        // Pause reason 12 resumes with state 3. Reason 5 resumes with state 17 and
                        // sets screenId to 85 before the switch. Other reasons resume and restart
                        // music unless the screen being returned to is options 78, 37, 79 or 105.
                        if (DCDots.pauseReason == 12) {
                            this.nextState = 3;
                            this.nextScreen = this.lastScreen;
                        }
                        else if (DCDots.pauseReason == 5) {
                            this.nextState = 17;
                            this.screenId = 85;
                            this.nextScreen = this.lastScreen;
                            playRandomMusic();
                        }
                        else {
                            this.nextScreen = this.lastScreen;
                            if (this.lastScreen != 78 && this.lastScreen != 37 && this.lastScreen != 79 && this.lastScreen != 105) {
                                playRandomMusic();
                            }
                        }
                    }
                    return;
                }
                case 20: {
                    final String link;
                    // On screen 70, command 20 opens the link from property 10 unless it reads
                    // "nolink".
                    if (this.screenId == 70 && !(link = Platform.getProperty(10)).equals("nolink")) {
                        DCDots.openUrl(link);
                    }
                    return;
                }
                // Command 30 on account screen 82 opens 93; on other screens it falls through into
                // the command 28 handling.
                case 30: {
                    if (this.screenId == 82) {
                        this.nextScreen = 93;
                        return;
                    }
                }
                // Command 28 on dialogs 3 and 4 ends the round early with the result.
                case 28: {
                    if (this.screenId == 3 || this.screenId == 4) {
                        this.menuTicks = 0;
                        this.showResult();
                        return;
                    }
                    break;
                }
                case 29: {
                    this.goTo(5);
                    return;
                }
                // Command 102 comes from the hint dialog, and hintKind from updateHint chooses the
                // action. Kind 5 requests state 5, and kind 6 clears play mode and needsSync and
                // requests state 6. Kind 25 opens the news link; if that throws, news is turned
                // off.
                case 102: {
                    if (this.hintKind == 5) {
                        this.goTo(5);
                        return;
                    }
                    if (this.hintKind == 6) {
                        DCDots.playMode = 0;
                        DCDots.needsSync = false;
                        this.nextState = 6;
                        return;
                    }
                    if (this.hintKind == 25) {
                        try {
                            DCDots.openUrl(DCDots.newsUrl);
                        }
                        catch (Exception ex) {
                            DCDots.newsAvailable = false;
                            DCDots.newsPending = false;
                        }
                    }
                    return;
                }
                default: {
                    return;
                }
            }
            // Finishing settings 16: online, it asks for a name on 90 unless one was saved, in
            // which case the player restarts with it and state 18 is requested. Offline, the
            // player is reset and the flight 1004 follows.
            if (this.screenId == 16) {
                if (DCDots.onlineMode) {
                    if (DCDots.savedName == null) {
                        this.nextScreen = 90;
                        return;
                    }
                    this.restartWithName(DCDots.savedName);
                    DCDots.savedName = null;
                    this.nextState = 18;
                    return;
                }
                DCDots.player.reset(true);
                this.buildWardrobePanels();
                this.nextScreen = 1004;
                return;
            }
            // Closing a wardrobe screen: a modified player online outside play mode 1 goes to
            // prompt 19 when joined, or 20 otherwise. Any other modified player requests state 20.
            // Then the flight 1004 follows.
            if (isSlotScreen(this.screenId)) {
                if (DCDots.onlineMode && DCDots.player.isModified() && DCDots.world.isJoined() && DCDots.playMode != 1) {
                    this.nextScreen = 19;
                    return;
                }
                if (DCDots.onlineMode && DCDots.player.isModified() && DCDots.playMode != 1) {
                    this.nextScreen = 20;
                    return;
                }
                if (DCDots.player.isModified()) {
                    this.nextState = 20;
                }
                this.nextScreen = 1004;
                return;
            }
        }
        // Item choices, routed by screen; item values are the ones given to addItem or addIconItem
        // when the panel was built.
        if (action != null && action[0] == 1) {
            if (this.screenId >= 11 && this.screenId <= 15) {
                final int category = this.screenId - 11;
                // A locked item opens notice 104 and remembers this screen for its back command.
                if (action[1] > DCDots.player.getUnlockedCount()) {
                    this.pendingScreen = this.screenId;
                    this.nextScreen = 104;
                    return;
                }
                // Equipping another item moves the marker sprite 200 from the saved row to the
                // selected row, clears the item's bit, and re-lays out the panel at its current
                // size. Choosing the equipped item does nothing.
                if (action[1] != DCDots.player.getSlot(category)) {
                    DCDots.player.setSlot(category, action[1]);
                    final int previous = this.savedSlots[this.screenId - 11];
                    final int current = this.panels[this.screenId].selectedIndex;
                    this.panels[this.screenId].setIcon(current, MenuScreen.sprites[200]);
                    this.panels[this.screenId].setIcon(previous, null);
                    Individual.setBit(action[1], false);
                    this.savedSlots[this.screenId - 11] = current;
                    this.panels[this.screenId].select(current);
                    this.panels[this.screenId].setSize(this.panels[this.screenId].width, this.panels[this.screenId].height);
                    this.panels[this.screenId].layout();
                    return;
                }
            }
            else {
                switch (this.screenId) {
                    case 16: {
                        // Settings choices are stored on the player at once: row 1 into slot and
                        // row 0 into generation.
                        if (action[1] == 500) {
                            DCDots.player.slot = this.panels[16].getChoice(1);
                            return;
                        }
                        if (action[1] == 501) {
                            DCDots.player.generation = this.panels[16].getChoice(0);
                            return;
                        }
                        break;
                    }
                    case 66: {
                        if (action[1] == 503) {
                            this.goTo(8);
                            this.results[0] = this.panels[66].getText(0);
                            return;
                        }
                        break;
                    }
                    case 67: {
                        // Item 89 opens the new-team screen and 505 requests state 10.
                        if (action[1] == 89) {
                            this.nextScreen = action[1];
                            return;
                        }
                        if (action[1] == 505) {
                            this.goTo(10);
                            return;
                        }
                        this.goTo(9);
                        // Any other row requests state 9, with the team's name from listedTeams at
                        // the row value in results[0].
                        this.results[0] = this.listedTeams[action[1]];
                        return;
                    }
                    case 68: {
                        // Items 504 and 66 detour to sync prompt 101 while needsSync is set,
                        // remembering 68 as the screen to return to.
                        if (action[1] == 504) {
                            if (DCDots.needsSync) {
                                this.returnScreen = this.screenId;
                                this.nextScreen = 101;
                                return;
                            }
                            this.buildTeamListPanel();
                            this.nextScreen = 67;
                            return;
                        }
                        if (DCDots.recommendEnabled && action[1] == 502) {
                            showMessage(Platform.format(Platform.getText(232), new String[] { DCDots.world.code }), Platform.format(Platform.getText(258), new String[] { DCDots.world.code }));
                            this.nextScreen = 68;
                            this.nextState = 2;
                            return;
                        }
                        if (DCDots.communityEnabled && action[1] == 507) {
                            this.nextScreen = 68;
                            this.nextState = 3;
                            return;
                        }
                        if (action[1] == 513) {
                            this.buildAccountPanel();
                            this.nextScreen = 82;
                            return;
                        }
                        if (action[1] == 66) {
                            if (DCDots.needsSync) {
                                this.returnScreen = this.screenId;
                                this.nextScreen = 101;
                                return;
                            }
                            this.nextScreen = action[1];
                            return;
                        }
                        this.nextScreen = action[1];
                        return;
                    }
                    case 74: {
                        // Start menu items: some report states (5, 3, 2, 1, 31); others name the
                        // screen to open.
                        if (action[1] == 506) {
                            this.goTo(5);
                            return;
                        }
                        if (DCDots.communityEnabled && action[1] == 507) {
                            this.nextScreen = 74;
                            this.nextState = 3;
                            return;
                        }
                        if (DCDots.recommendEnabled && action[1] == 502) {
                            showMessage(Platform.getText(31), Platform.getText(259));
                            this.nextScreen = 74;
                            this.nextState = 2;
                            this.needsRedraw = true;
                            return;
                        }
                        if (action[1] == 508) {
                            this.nextScreen = 74;
                            this.nextState = 1;
                            return;
                        }
                        if (action[1] == 518) {
                            this.nextState = 31;
                            return;
                        }
                        // Opening the map as an unregistered player plays the intro flight 1003
                        // instead.
                        if (action[1] == 1001 && !DCDots.player.isRegistered()) {
                            this.nextScreen = 1003;
                            return;
                        }
                        this.nextScreen = action[1];
                        return;
                    }
                    case 75: {
                        this.nextScreen = action[1];
                        return;
                    }
                    case 77: {
                        // Naming screen 77 requests state 6 and keeps the new name in the static
                        // newTeamName.
                        if (action[1] == 504 && this.panels[77].getText(0).length() > 0) {
                            this.goTo(6);
                            MenuScreen.newTeamName = this.panels[77].getText(0);
                            return;
                        }
                        break;
                    }
                    case 78: {
                        if (action[1] == 102) {
                            final int mode;
                            // Choice 0 maps to sound mode 0 and any other choice to 3; the same
                            // value sets the volume, and a sample is played.
                            Platform.setSoundMode(mode = ((this.panels[78].getChoice(4) == 0) ? 0 : 3));
                            Platform.setVolume(mode);
                            Platform.playSample(65540, 1);
                            return;
                        }
                        if (action[1] == 79) {
                            this.nextScreen = 79;
                            return;
                        }
                        if (action[1] == 37) {
                            this.nextScreen = 37;
                            return;
                        }
                        GameCanvas.applyOptions();
                        return;
                    }
                    case 79: {
                        this.applySettings();
                        return;
                    }
                    case 83: {
                        // Login item 509 passes both fields on with state 7 and clears the sync
                        // and naming flags.
                        if (action[1] == 509) {
                            this.results[0] = this.panels[83].getText(0);
                            this.results[1] = this.panels[83].getText(1);
                            this.nextState = 7;
                            DCDots.needsSync = false;
                            MenuScreen.pendingNameEntry = false;
                            return;
                        }
                        break;
                    }
                    case 85: {
                        if (action[1] == 511) {
                            this.openLeaderboards();
                            return;
                        }
                        // Item 511 opens leaderboards, 516 requests state 17, and other values
                        // name the screen.
                        if (action[1] == 516) {
                            this.nextScreen = 85;
                            this.nextState = 17;
                            return;
                        }
                        this.nextScreen = action[1];
                        return;
                    }
                    case 89: {
                        if (action[1] == 504 && this.panels[89].getText(0).length() > 0) {
                            this.goTo(9);
                            this.results[0] = this.panels[89].getText(0);
                            return;
                        }
                        break;
                    }
                    case 91: {
                        if (action[1] == 512) {
                            this.goTo(13);
                            // results[0] carries the chosen row number as text, e.g. "2" for the
                            // third board, which matches the keys buildLeaderboardList reads from
                            // order.
                            this.results[0] = new StringBuffer().append("").append(this.panels[91].selectedIndex).toString();
                            return;
                        }
                        break;
                    }
                    case 93: {
                        if (action[1] == 510) {
                            this.results[0] = this.panels[93].getText(0);
                            this.nextState = 11;
                            return;
                        }
                        break;
                    }
                    case 96: {
                        if (action[1] == 514) {
                            this.results[0] = DCDots.player.name;
                            this.results[1] = this.panels[96].getText(0);
                            this.nextState = 14;
                            return;
                        }
                        break;
                    }
                    case 97: {
                        // Item 515 opens screen 96 when the account state is 2, and otherwise
                        // requests state 16 through goTo.
                        if (action[1] == 515) {
                            if (DCDots.getAccountState() == 2) {
                                this.nextScreen = 96;
                                return;
                            }
                            this.goTo(16);
                            return;
                        }
                        this.nextScreen = action[1];
                        return;
                    }
                    default: {
                        // On other screens a positive item value is taken as the screen to open.
                        if (action[1] > 0) {
                            this.nextScreen = action[1];
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Switches language to the chosen row, turns news off, returns to options and requests state
     * 19. handleKey forwards no keys while state 19 is pending.
     */
    private void applySettings() {
        DCDots.languageIndex = this.panels[79].selectedIndex;
        Platform.stopSounds();
        Platform.setLanguage(DCDots.languageIndex);
        DCDots.newsAvailable = false;
        this.nextScreen = 78;
        this.nextState = 19;
    }
    
    /**
     * Leaderboards need registration (otherwise screen 36) and a joined world (otherwise screen
     * 40) before state 12 is requested.
     */
    private void openLeaderboards() {
        if (!DCDots.player.isRegistered()) {
            this.nextScreen = 36;
            return;
        }
        if (!DCDots.world.isJoined()) {
            this.nextScreen = 40;
            return;
        }
        this.goTo(12);
    }
    
    /**
     * Stores a non-blank name as the player's label, shows confirmation dialog 9 and sets
     * nameChanged; a blank name leaves everything unchanged.
     */
    private void submitName() {
        String name;
        if (!isNotBlank(name = this.panels[10].getText(0))) {
            return;
        }
        DCDots.player.label = name;
        final String text = Platform.format(Platform.getText(150), new String[] { DCDots.player.getLabel() });
        this.panels[9].addItem(0, 1, text, (Image[])null, 0);
        this.panels[9].setSize(MenuScreen.screenWidth, Platform.getHeight() + 0 >> 1);
        this.nextScreen = 9;
        DCDots.nameChanged = true;
    }
    
    /**
     * True when any character is not a space; empty and all-space strings count as blank, while
     * tabs count as content.
     */
    private static boolean isNotBlank(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }
    
    private void updateSlide(final int n) {
        if (this.slidingIn) {
            // n2 uses fadeTime from before this step, scaled over 512 units; e.g. screenWidth 208
            // and fadeTime 256 give 104, so the offset becomes min(104, 198) = 104.
            final int n2 = MenuScreen.screenWidth * Math.min(this.fadeTime, 512) >> 9;
            this.fadeTime += n;
            this.slideOffset = Math.min(MenuScreen.screenWidth - n2, MenuScreen.screenWidth - 10);
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
                this.slidingIn = false;
            }
        }
        if (this.slideDirection != 0) {
            // The swipe shrinks by 35 pixels per update and stops at 0, which also clears the
            // direction.
            this.slideDistance -= 35;
            if (this.slideDistance <= 0) {
                this.slideDistance = 0;
                this.slideDirection = 0;
            }
        }
    }
    
    // Sets the camera up to zoom in on the chosen player before its dialog opens.
    private void startZoom() {
        // Zoom target: screen 8 uses player 1, the chooser uses selectedIndex, and otherwise pixel
        // (0, 0).
        int x = 0;
        int y = 0;
        if (this.screenId == 8) {
            // With fewer than two players, a default second player is created with fixed
            // attributes and the world is saved, so screen 8 has a player to zoom to.
            if (DCDots.world.playerCount < 2) {
                DCDots.world.setPlayerCount(2);
                DCDots.world.getPlayer(1).generation = 0;
                DCDots.world.getPlayer(1).name = Platform.getText(174);
                DCDots.world.getPlayer(1).setAttribute(0, 10);
                DCDots.world.getPlayer(1).setAttribute(1, 0);
                DCDots.world.getPlayer(1).setAttribute(2, 3);
                DCDots.world.getPlayer(1).setAttribute(3, 4);
                DCDots.world.getPlayer(1).setAttribute(4, 5);
                DCDots.world.save();
            }
            x = DCDots.world.getPlayerX(1);
            y = DCDots.world.getPlayerY(1);
            this.facingLeft = DCDots.world.isFacingLeft(1);
        }
        else if (this.selected == 11) {
            x = DCDots.world.getPlayerX(this.selectedIndex);
            y = DCDots.world.getPlayerY(this.selectedIndex);
            this.facingLeft = DCDots.world.isFacingLeft(this.selectedIndex);
        }
        // The target is a third of the screen width beside the player, on the side it faces; e.g.
        // x 300 on a 240-wide screen gives 380, or 220 when facing left.
        int zoomX = x + Platform.getWidth() / 3;
        if (this.facingLeft) {
            zoomX = x - Platform.getWidth() / 3;
        }
        final int halfHeight = Platform.getHeight() >> 1;
        // Lifts the target by half of figure height plus half the screen; e.g. figure 40 on a
        // 320-high screen gives y - 100.
        final int zoomY = y - (DCDots.player.getFigureHeight() + halfHeight >> 1);
        // The start y is clamped at 0; transitioning makes update run this glide at double speed
        // and makes the chooser ignore keys.
        this.setScrollTarget(GameCanvas.fromFixed(this.viewX), Math.max(GameCanvas.fromFixed(this.viewY), 0), zoomX, zoomY);
        this.transitioning = true;
        Platform.stopSounds();
    }
    
    /**
     * Applies a screen change. It clears wardrobe highlights, runs the entry setup of map modes,
     * and can redirect to the intro 21 or prompt 102. For panel screens it then starts the opening
     * slide and resets, lays out and focuses the panel.
     */
    private void changeScreen(final int screen) {
        boolean slideIn = !isSlotScreen(screen) && !isDialogScreen(screen);
        final int previous = this.screenId;
        this.screenId = screen;
        // Leaving a wardrobe screen, except to notice 104 or pause 99, clears the highlight and
        // the bit of each item in that category.
        if (isSlotScreen(previous) && screen != 104 && screen != 99) {
            for (int i = 0; i < Individual.geneCount(); ++i) {
                if (DCDots.player.getItemCategory(i) == previous - 11 && Individual.isBitSet(i)) {
                    this.panels[previous].clearHighlight(i);
                    Individual.setBit(i, false);
                }
            }
        }
        if (screen == 1001) {
            // visitCount rises at most once per instance and stops at 5.
            if (DCDots.world.isJoined() && !this.firstVisit) {
                this.firstVisit = true;
                if (DCDots.visitCount < 5) {
                    ++DCDots.visitCount;
                }
            }
            if (DCDots.world.showIntro) {
                DCDots.world.showIntro = false;
                this.screenId = 21;
                slideIn = false;
            }
            else if (DCDots.visitCount == 5 && DCDots.getAccountState() == 0) {
                this.screenId = 102;
                ++DCDots.visitCount;
            }
            else {
                this.listPanels[this.selected].layout();
                Platform.stopSounds();
                Platform.playSound(0, 0);
                Platform.playSound(13, 0);
            }
        }
        else if (screen == 1003) {
            Platform.stopSounds();
            Platform.playSound(14, 0);
            // The intro flight starts at waypoint 0 and glides to waypoint 1, i.e. from (552, 252)
            // to (456, 276) in pixels.
            this.scrollIndex = 1;
            this.scrollTime = 0;
            this.setScrollTarget(MenuScreen.scrollSteps[0][0] * 24, MenuScreen.scrollSteps[0][1] * 12, MenuScreen.scrollSteps[this.scrollIndex][0] * 24, MenuScreen.scrollSteps[this.scrollIndex][1] * 12);
        }
        else if (screen == 1004) {
            Platform.stopSounds();
            Platform.playSound(14, 0);
            if (previous == 90) {
                this.scrollTime = 0;
            }
            else {
                this.scrollTime = 4000;
            }
            this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), DCDots.world.getPlayerX(0), DCDots.world.getPlayerY(0) - DCDots.player.getFigureHeight());
        }
        else if (screen == 1005) {
            Platform.stopSounds();
            Platform.playSound(14, 0);
            // The closing flight 1005 shows one of two texts depending on DCDots.teamWon.
            final int textId = DCDots.teamWon ? 263 : 262;
            this.panels[47] = createMenu(261, textId, new String[] { DCDots.world.teamName }, 2, 7);
            this.scrollIndex = 1;
            this.scrollTime = 0;
            this.setScrollTarget(MenuScreen.scrollSteps[0][0] * 24, MenuScreen.scrollSteps[0][1] * 12, MenuScreen.scrollSteps[this.scrollIndex][0] * 24, MenuScreen.scrollSteps[this.scrollIndex][1] * 12);
        }
        else if (screen == 1002) {
            this.setScrollTarget(GameCanvas.fromFixed(this.viewX), GameCanvas.fromFixed(this.viewY), DCDots.world.getPlayerX(this.selectedIndex), DCDots.world.getPlayerY(this.selectedIndex));
            Platform.stopSounds();
            Platform.playSound(0, 0);
            Platform.playSound(5, 0);
            this.updateSelection();
            // The chooser uses list panel 11 for the player name.
            this.selected = 11;
            this.listPanels[this.selected].reset();
        }
        else if (screen != previous && (screen == 78 || screen == 37 || screen == 79)) {
            Platform.pauseMusic();
        }
        // Entering dialog 8 outside a zoom starts one and defers the panel setup until the zoom
        // ends.
        if (this.screenId == 8 && !this.transitioning) {
            this.startZoom();
            return;
        }
        if (this.screenId < 1000) {
            // The opening slide starts at two thirds of the panel width, e.g. 208 gives 138;
            // wardrobe and dialog screens open without it.
            if (slideIn) {
                this.slideOffset = (MenuScreen.screenWidth << 1) / 3;
                this.fadeTime = 0;
                this.slidingIn = true;
            }
            else {
                this.slideOffset = 0;
                this.slidingIn = false;
            }
            if (!this.needsRedraw) {
                this.panels[this.screenId].reset();
            }
            else if (this.screenId != 78 && this.prevState != 2) {
                this.needsRedraw = false;
            }
            this.panels[this.screenId].layout();
            // Name screens 10 and 90 always get focus; other panels only when they contain a text
            // field.
            if (screen == 10 || screen == 90) {
                this.panels[this.screenId].setFocus(true);
                return;
            }
            if (this.panels[this.screenId].hasTextField()) {
                this.panels[this.screenId].setFocus(true);
            }
        }
    }
    
    /**
     * Moves a glide on by n units, or 2n during a zoom. The view is the sum of two
     * GameCanvas.scale terms weighted 1024 - progress and progress, shifted right by 2; at
     * progress 512 both ends weigh the same. From 1024 on, the view snaps to the target.
     */
    private void advanceScroll(final int n) {
        if (this.transitioning) {
            this.slideProgress += n << 1;
        }
        else {
            this.slideProgress += n;
        }
        if (this.slideProgress < 1024) {
            this.viewX = GameCanvas.scale(1024 - this.slideProgress, this.startX) + GameCanvas.scale(this.slideProgress, this.targetX) >> 2;
            this.viewY = GameCanvas.scale(1024 - this.slideProgress, this.startY) + GameCanvas.scale(this.slideProgress, this.targetY) >> 2;
            return;
        }
        this.viewX = this.targetX;
        this.viewY = this.targetY;
        this.slideProgress = 1024;
    }
    
    /**
     * Paints the current screen over the world or a gradient, then the banner on map modes or the
     * notification icon elsewhere.
     */
    public final void paint(final Graphics graphics) {
        if (this.nextScreen != -1) {
            return;
        }
        // Panel screens repaint the world only when DCDots.redrawWorld asks, and then dimmed; map
        // modes and zooms repaint it every frame.
        if (this.screenId <= 1000 && !this.transitioning) {
            if (isDialogScreen(this.screenId)) {
                this.paintDialog(graphics);
            }
            else if (!isSlotScreen(this.screenId) && this.screenId != 16) {
                if (this.screenId == 104) {
                    Panel.fillGradient(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
                }
                else {
                    if (DCDots.redrawWorld) {
                        DCDots.redrawWorld = false;
                        this.paintWorld(graphics, true);
                    }
                    // On panel screens the map bar keeps sliding away until scrollOffset reaches
                    // scrollLimit.
                    if (this.scrollOffset < MenuScreen.scrollLimit) {
                        this.paintMenuBar(graphics);
                    }
                }
                this.paintPanel(graphics);
            }
            else {
                this.paintSlotPanel(graphics);
            }
        }
        else {
            this.paintWorld(graphics, false);
            if (this.screenId != 1003 && this.screenId != 1004 && this.screenId != 1005 && !this.transitioning) {
                this.paintMenuBar(graphics);
            }
        }
        // The banner replaces the notification icon while it shows.
        if (this.isMenuState()) {
            GameCanvas.drawBorder(graphics, 0, 0, Platform.getWidth(), this.overlay.contentHeight, 0);
            this.overlay.paint(graphics, 0, 0);
            return;
        }
        if (DCDots.world.hasNotification(false)) {
            MenuScreen.sprites[221].draw(graphics, MenuScreen.sprites[221].getAnchorX(), MenuScreen.sprites[221].getAnchorY());
        }
    }
    
    public final boolean isMenuState() {
        // Only map modes show the banner.
        return this.overlayActive && !this.isPanelScreen();
    }
    
    private void paintDialog(final Graphics graphics) {
        this.paintWorld(graphics, false);
        final int width = this.panels[this.screenId].width;
        final int height = this.panels[this.screenId].height;
        final int x = Platform.getWidth() - width >> 1;
        // Dialogs are centred 10 pixels below the top, with border style 8 or 4 depending on the
        // zoomed player's facing.
        this.paintFrame(graphics, x, 10, width, height, this.facingLeft ? 8 : 4);
        this.panels[this.screenId].paint(graphics, x, 10);
        // The answer box shows while the timer is at least 300, which is the first 1200 of its
        // 1500 units. It sits right of centre, or at x 20 when the chosen player faces left, and
        // its colour follows the answer code.
        if (this.timer >= 300) {
            int boxX = Platform.getWidth() >> 1;
            final int boxY = Platform.getHeight() >> 1;
            final int boxWidth = (Platform.getWidth() >> 1) - 20;
            final int boxHeight = Platform.getHeight() >> 2;
            int style = 8;
            if (DCDots.world.isFacingLeft(this.selectedIndex)) {
                boxX = 20;
                style = 4;
            }
            if (this.messageKind == 2) {
                graphics.setColor(13591605);
            }
            else {
                graphics.setColor(8507189);
            }
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            GameCanvas.drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, style);
            graphics.setColor(0);
            // The message is centred in the box by font width and height.
            final int textX = boxX + (boxWidth - MenuScreen.font.stringWidth(this.message) >> 1);
            final int textY = boxY + (boxHeight - MenuScreen.font.getHeight() >> 1);
            MenuScreen.font.drawString(graphics, this.message, textX, textY, 20);
        }
    }
    
    private void paintPanel(final Graphics graphics) {
        int width = this.panels[this.screenId].width;
        int height = this.panels[this.screenId].height;
        int x = Platform.getWidth() - width >> 1;
        int y = Platform.getHeight() - height >> 1;
        // The start menu sits below the logo instead of being centred vertically.
        if (this.screenId == 74) {
            graphics.drawImage(DCDots.logo, Platform.getWidth() >> 1, 4, 17);
            y = DCDots.logo.getHeight() + 10 + 4;
        }
        // During the opening slide the frame shrinks about its centre, to at least 5 pixels; e.g.
        // a 208-wide panel with offset 60 is drawn 148 wide.
        if (this.slideOffset != 0) {
            final int centerX = Platform.getWidth() >> 1;
            final int centerY = y + (height >> 1);
            height = Math.max(height - this.slideOffset, 5);
            y = centerY - (height >> 1);
            width = Math.max(width - this.slideOffset, 5);
            x = centerX - (width >> 1);
        }
        this.paintFrame(graphics, x, y, width, height, 0);
        if (this.slideOffset == 0) {
            this.panels[this.screenId].paint(graphics, x, y);
        }
    }
    
    /**
     * Paints a wardrobe or settings screen: a background with the player figure, a category tab
     * with arrows, and the panel anchored above the soft keys. During a swipe both the old and the
     * new panel are painted.
     */
    private void paintSlotPanel(final Graphics graphics) {
        int width = this.panels[this.screenId].width;
        int height = this.panels[this.screenId].height;
        final int x = Platform.getWidth() - width >> 1;
        // The bottom edge sits 5 pixels above the soft key bar.
        int y = Platform.getHeight() - Platform.getSoftkeyHeight() - height - 5;
        // During the opening slide the frame grows upward from its fixed bottom edge.
        if (this.slideOffset != 0) {
            final int fullHeight = height;
            height = Math.max(height - this.slideOffset, 5);
            y = y + fullHeight - height;
            width = Math.max(width - this.slideOffset, 5);
        }
        this.paintSlotBackground(graphics);
        if (this.screenId >= 11 && this.screenId <= 15) {
            final int category = this.screenId - 11;
            final int tabX = x + width + 0;
            MenuScreen.sprites[199].setFrame(category);
            MenuScreen.sprites[199].draw(graphics, tabX, y - 3);
            // The arrows sit at the left and right edges of the tab sprite, at its vertical
            // middle.
            final int leftX = tabX - MenuScreen.sprites[199].getAnchorX();
            final int arrowY = y - 3 - MenuScreen.sprites[199].getAnchorY() + (MenuScreen.sprites[199].getHeight() >> 1);
            MenuScreen.sprites[211].draw(graphics, leftX, arrowY);
            final int rightX = leftX + MenuScreen.sprites[199].getWidth();
            MenuScreen.sprites[212].draw(graphics, rightX, arrowY);
        }
        // Direction -1 (next category): the old panel exits left and the new one enters from the
        // right, arriving at x as slideDistance reaches 0; direction 1 mirrors this.
        if (this.slideDirection == -1) {
            this.paintFrame(graphics, x - (Platform.getWidth() - x - this.slideDistance), y, width, height, 0);
            this.panels[this.slideFromId].paint(graphics, x - (Platform.getWidth() - x - this.slideDistance), y);
            this.paintFrame(graphics, x + this.slideDistance, y, width, height, 0);
            this.panels[this.screenId].paint(graphics, x + this.slideDistance, y);
            return;
        }
        if (this.slideDirection == 1) {
            this.paintFrame(graphics, x + (Platform.getWidth() - x - this.slideDistance), y, width, height, 0);
            this.panels[this.slideFromId].paint(graphics, x + (Platform.getWidth() - x - this.slideDistance), y);
            this.paintFrame(graphics, x - this.slideDistance, y, width, height, 0);
            this.panels[this.screenId].paint(graphics, x - this.slideDistance, y);
            return;
        }
        this.paintFrame(graphics, x, y, width, height, 0);
        if (this.slideOffset == 0) {
            this.panels[this.screenId].paint(graphics, x, y);
        }
    }
    
    private static boolean isDialogScreen(final int screen) {
        // Dialog screens 0 to 8, painted over the world by paintDialog.
        return screen >= 0 && screen <= 8;
    }
    
    /**
     * Draws the visible part of the map centred on the camera, with the sprites of all 110 cells,
     * the players on them and cell decorations. When dimmed, it also tiles gridImage over the
     * screen.
     */
    public final void paintWorld(final Graphics graphics, final boolean dimmed) {
        final int width = Platform.getWidth();
        final int height = Platform.getHeight();
        // The top-left corner is kept inside the map; e.g. viewX 100 on a 240-wide screen gives
        // -20, which is clamped to 0.
        final int x = GameCanvas.fromFixed(this.viewX) - (width >> 1);
        final int y = GameCanvas.fromFixed(this.viewY) - (height >> 1);
        final int left = Math.min(Math.max(x, 0), DCDots.world.columns * 24 - width);
        final int top = Math.min(Math.max(y, 0), DCDots.world.rows * 12 - height);
        DCDots.world.background.draw(graphics, 0, 0, width, height, left, top);
        final int[][] cells = DCDots.world.cells;
        for (int cell = 0; cell < 110; ++cell) {
            final int[] data;
            if ((data = cells[cell])[0] != 0) {
                final int index = Board.spriteIndexFor(data[0]);
                final Sprite sprite;
                if ((sprite = MenuScreen.sprites[index]) != null) {
                    final int drawY = data[2] - top;
                    final int drawX = data[1] - left;
                    // A sprite is skipped when its bounds, offset by its anchor, lie fully outside
                    // the screen.
                    if (drawX - sprite.getAnchorX() < width && drawY - sprite.getAnchorY() < height && drawX - sprite.getAnchorX() > -sprite.getWidth() && drawY - sprite.getAnchorY() > -sprite.getHeight()) {
                        sprite.draw(graphics, drawX, drawY);
                    }
                    // Cell types 1 to 3 and 45 to 47 draw every player standing on this cell; 45
                    // to 47 pass true, and the chosen player on 1002 is flagged.
                    switch (data[0]) {
                        case 1:
                        case 2:
                        case 3:
                        case 45:
                        case 46:
                        case 47: {
                            for (int p = 0; p < DCDots.world.playerCount; ++p) {
                                final Individual member;
                                if ((member = DCDots.world.getPlayer(p)).cellIndex == cell) {
                                    member.draw(graphics, drawX, drawY, data[0] == 45 || data[0] == 46 || data[0] == 47, this.screenId == 1002 && p == this.selectedIndex, false);
                                }
                            }
                            break;
                        }
                        case 18:
                        case 19:
                        case 20: {
                            // Types 18 to 20 have two decoration points read from the sprite's
                            // frame data, starting two entries past the frame offset and five
                            // entries apart.
                            final short[] frames = sprite.getData();
                            int offset = sprite.getFrameOffset();
                            offset += 2;
                            int slot = cell << 1;
                            for (int k = 0; k < 2; ++k) {
                                if (this.mapData[slot] != 0) {
                                    Sprite decoration = MenuScreen.sprites[205];
                                    // Code 1 uses sprite 203, code 2 uses sprite 204, and any
                                    // other non-zero code uses 205.
                                    switch (this.mapData[slot]) {
                                        case 1: {
                                            decoration = MenuScreen.sprites[203];
                                            break;
                                        }
                                        case 2: {
                                            decoration = MenuScreen.sprites[204];
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    final int decoY = drawY + frames[offset + 1];
                                    final int decoX = drawX + frames[offset];
                                    if (decoX - decoration.getAnchorX() < width && decoY - decoration.getAnchorY() < height && decoX - decoration.getAnchorX() > -decoration.getWidth() && decoY - decoration.getAnchorY() > -decoration.getHeight()) {
                                        decoration.draw(graphics, decoX, decoY);
                                    }
                                }
                                ++slot;
                                offset += 5;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // The dimming image is tiled over the whole screen from the top-left.
        if (dimmed) {
            for (int tileX = 0; tileX < Platform.getWidth(); tileX += MenuScreen.gridImage.getWidth()) {
                for (int tileY = 0; tileY < Platform.getHeight(); tileY += MenuScreen.gridImage.getHeight()) {
                    graphics.drawImage(MenuScreen.gridImage, tileX, tileY, 20);
                }
            }
        }
    }
    
    private void paintSlotBackground(final Graphics graphics) {
        final boolean slotScreen = this.screenId >= 11 && this.screenId <= 15;
        // The figure moves left by the slide offset while the panel opens.
        final int figureX = Platform.getWidth() / 5 - this.slideOffset;
        // Shift binds last: ((height - soft keys) + 2 × figure height) / 4; e.g. 320, 20 and 40
        // give 95.
        final int groundY = Platform.getHeight() - Platform.getSoftkeyHeight() + (DCDots.player.getFigureHeight() << 1) >> 2;
        final int stripY = groundY - this.sliderHeight - 5;
        // The dimmed world frame is drawn once as a slide starts and rearmed when the slide ends.
        if (this.slideOffset > 0 && MenuScreen.hudVisible) {
            this.paintWorldOverlay(graphics);
            MenuScreen.hudVisible = false;
        }
        if (this.slideOffset <= 0 && !MenuScreen.hudVisible) {
            MenuScreen.hudVisible = true;
        }
        // The gradient shrinks by twice the slide offset, leaving earlier pixels below it.
        Panel.fillGradient(graphics, 0, 0, Platform.getWidth(), Platform.getHeight() - (this.slideOffset << 1), 12285730, 10699793, 4);
        graphics.setColor(196, 119, 35);
        graphics.fillRect(0, groundY - this.sliderHeight, Platform.getWidth(), 3);
        graphics.fillRect(0, stripY, Platform.getWidth(), this.sliderHeight - 5);
        if (slotScreen || this.screenId == 16) {
            MenuScreen.sprites[3].draw(graphics, figureX, groundY);
            DCDots.player.draw(graphics, figureX, groundY, false, false, true);
        }
    }
    
    private void paintFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        // Dialogs use one gradient and other panels another; both get the same border style
        // argument.
        if (isDialogScreen(this.screenId)) {
            Panel.fillGradient(graphics, x, y, width, height, 16043373, 16051417, 4);
        }
        else {
            Panel.fillGradient(graphics, x, y, width, height, 10397814, 12632627, 4);
        }
        GameCanvas.drawBorder(graphics, x, y, width, height, style);
    }
    
    private void paintMenuBar(final Graphics graphics) {
        DCDots.updateTime();
        // Slides the bar by 10 per paint: in on map modes, out on panel screens.
        if (this.screenId >= 1000 && this.scrollOffset > 0) {
            this.scrollOffset -= 10;
        }
        else if (this.screenId < 1000 && this.scrollOffset < MenuScreen.scrollLimit) {
            this.scrollOffset += 10;
        }
        final int width = this.listPanels[this.selected].width;
        final int height = this.listPanels[this.selected].contentHeight;
        final int x = Platform.getWidth() - width >> 1;
        // The bar rests 25 pixels above the bottom and is pushed down by scrollOffset; the arrows
        // sit on its left and right edges at mid-height.
        final int y = Platform.getHeight() - 25 - height + this.scrollOffset;
        GameCanvas.drawBorder(graphics, x, y, width, this.listPanels[this.selected].contentHeight, 0);
        this.listPanels[this.selected].paint(graphics, x, y);
        MenuScreen.sprites[211].draw(graphics, x - 2, y + (height >> 1));
        MenuScreen.sprites[212].draw(graphics, x + width + 2, y + (height >> 1));
        if (this.screenId != 1002) {
            MenuScreen.sprites[210].draw(graphics, x + (width >> 1), y - 2);
            MenuScreen.sprites[209].draw(graphics, x + (width >> 1), y + height + 2);
        }
        if (this.screenId == 1002) {
            return;
        }
        MenuScreen.sprites[210].draw(graphics, x + (width >> 1), y - 2);
        MenuScreen.sprites[209].draw(graphics, x + (width >> 1), y + height + 2);
    }
    
    /**
     * Frees the required sprites and the two images; optional sprites (state 5) stay loaded.
     */
    public final void releaseAssets() {
        for (int i = 0; i < MenuScreen.sprites.length; ++i) {
            if (this.spriteState[i] == 2 && MenuScreen.sprites[i] != null) {
                MenuScreen.sprites[i] = null;
                this.spriteState[i] = 0;
            }
        }
        MenuScreen.gridImage = null;
        MenuScreen.tileImage = null;
    }
    
    final boolean hasPanel(final int screen) {
        // Tells callers whether the screen's panel was built under the current flags.
        return this.panels[screen] != null;
    }
    
    public final boolean isPanelScreen() {
        // Screen ids below 1000 are panel screens, the rest map modes.
        return this.screenId < 1000;
    }
    
    /**
     * For a registered player, shows notice 65 when a new day has begun since the last check; a
     * lastDay of 0 is first set to today.
     */
    private void checkDayChange() {
        if (DCDots.player.isRegistered()) {
            if (DCDots.player.lastDay == 0) {
                DCDots.player.lastDay = currentDay();
            }
            final int days;
            final int textId;
            // The day gap chooses the text, and -1 from getDayTextId means no notice; e.g. lastDay
            // 19000 and today 19003 pass 3.
            if (DCDots.player.lastDay != currentDay() && (textId = GameCanvas.getDayTextId(days = currentDay() - DCDots.player.lastDay)) != -1) {
                final String text = Platform.format(Platform.getText(265), new String[] { Platform.getText(textId) });
                this.panels[65].addItem(0, 1, text, (Image[])null, 0);
                this.panels[65].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
                this.nextScreen = 65;
                DCDots.player.lastDay = currentDay();
            }
        }
    }
    
    public static void playRandomMusic() {
        int track = 65537;
        final int pick;
        // A remainder of 1 or 2 picks the second or third track; any other remainder keeps the
        // first. The track plays with -1 as its second argument.
        if ((pick = GameCanvas.random() % 3) == 1) {
            track = 65538;
        }
        else if (pick == 2) {
            track = 65539;
        }
        Platform.playMusic(track, -1);
    }
    
    private static int currentDay() {
        // Whole days since the epoch in UTC; e.g. 86,400,000 ms is day 1.
        return (int)(System.currentTimeMillis() / 86400000L);
    }
    
    /**
     * Leaderboard list 91: order maps "0", "1", … to board keys, and each row shows that board's
     * "tl" title with item value 512. Case 91 reads the chosen row from selectedIndex.
     */
    public final void buildLeaderboardList(final Hashtable boards, final Hashtable order) {
        final int size = order.size();
        this.panels[91] = new Panel();
        this.panels[91].init(0, size, 0);
        this.panels[91].setTitle(Platform.getText(246), (Image)null, 1);
        for (int i = 0; i < size; ++i) {
            final Hashtable board = (Hashtable)boards.get(order.get(new StringBuffer().append("").append(i).toString()));
            this.panels[91].addItem(i, 0, (String)board.get("tl"), (Image[])null, 512);
        }
        this.panels[91].setCommand(0, 0);
        this.panels[91].setCommand(5, 1);
        this.panels[91].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    public final void buildLeaderboard(final Hashtable boards, final String key) {
        final Hashtable board = (Hashtable)boards.get(key);
        // Board table "td": row 0 holds column names and the rest hold entries; the rank column is
        // the one named "rank".
        final String[][] table = (String[][])board.get("td");
        this.panels[92] = new Panel();
        this.panels[92].init(1, table.length + 1, 0);
        this.panels[92].setTitle((String)board.get("tl"), (Image)null, 1);
        int rankColumn = -1;
        for (int c = 0; c < table[0].length; ++c) {
            if (table[0][c].equals("rank")) {
                rankColumn = c;
                break;
            }
        }
        int lastRank = 1;
        int row = 0;
        boolean gapShown = false;
        // Builds one line per entry: the rank gets ". ", the second-to-last column ": ", the last
        // column nothing, and other columns a space; e.g. ranks 3, abc, 120 give "3. abc: 120".
        for (int r = 1; r < table.length; ++r) {
            String line = "";
            for (int c = 0; c < table[r].length; ++c) {
                if (c == rankColumn) {
                    line = new StringBuffer().append(line).append(table[r][c]).append(". ").toString();
                }
                else if (c == table[r].length - 2) {
                    line = new StringBuffer().append(line).append(table[r][c]).append(": ").toString();
                }
                else if (c == table[r].length - 1) {
                    line = new StringBuffer().append(line).append(table[r][c]).toString();
                }
                else {
                    line = new StringBuffer().append(line).append(table[r][c]).append(" ").toString();
                }
            }
            // A single "..." row is inserted before the first rank that jumps by more than 1, e.g.
            // between 3 and 17; a non-numeric rank makes parseInt throw NumberFormatException.
            if (rankColumn > -1 && !gapShown) {
                final int rank;
                if ((rank = Integer.parseInt(table[r][rankColumn])) > lastRank + 1) {
                    this.panels[92].addItem(row++, 1, "...", (Image[])null, 0);
                    gapShown = true;
                }
                lastRank = rank;
            }
            this.panels[92].addItem(row++, 1, line, (Image[])null, 0);
        }
        this.panels[92].setCommand(5, 1);
        this.panels[92].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    /**
     * Account panel 82: name, id (or a placeholder text when shorter than 4 characters), total
     * score and games. Account state 0 offers command 30 (on to 93), states 1 and 2 offer command
     * 12 (on to 97), and state 3 offers no forward command.
     */
    public final void buildAccountPanel() {
        (this.panels[82] = new Panel()).init(1, 5, 0);
        this.panels[82].setTitle(Platform.getText(284), (Image)null, 1);
        String s = Platform.format(Platform.getText(286), new String[] { DCDots.player.name });
        this.panels[82].addItem(0, 1, s, (Image[])null, 0);
        String s2;
        if (DCDots.getAccountId().length() >= 4) {
            s2 = Platform.format(Platform.getText(287), new String[] { new StringBuffer().append("").append(DCDots.getAccountId()).toString() });
        }
        else {
            s2 = Platform.format(Platform.getText(287), new String[] { Platform.getText(301) });
        }
        this.panels[82].addItem(1, 1, s2, (Image[])null, 0);
        s = Platform.format(Platform.getText(288), new String[] { new StringBuffer().append("").append(DCDots.player.totalScore()).toString() });
        this.panels[82].addItem(2, 1, s, (Image[])null, 0);
        s = Platform.format(Platform.getText(289), new String[] { new StringBuffer().append("").append(DCDots.player.getGames()).toString() });
        this.panels[82].addItem(3, 1, s, (Image[])null, 0);
        switch (DCDots.getAccountState()) {
            case 0: {
                this.panels[82].addItem(4, 1, new StringBuffer().append("\\n").append(Platform.getText(290)).toString(), (Image[])null, 0);
                this.panels[82].setCommand(30, 0);
                break;
            }
            case 1:
            case 2: {
                this.panels[82].addItem(4, 1, new StringBuffer().append("\\n").append(Platform.getText(291)).toString(), (Image[])null, 0);
                this.panels[82].setCommand(12, 0);
                break;
            }
            case 3: {
                this.panels[82].addItem(4, 1, new StringBuffer().append("\\n").append(Platform.getText(292)).toString(), (Image[])null, 0);
                break;
            }
        }
        this.panels[82].setCommand(5, 1);
        this.panels[82].setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    }
    
    public final void refresh() {
        // Re-applies the current screen, running its entry setup and layout again.
        if (this.screenId != -1) {
            this.changeScreen(this.screenId);
        }
    }
    
    private void restartWithName(final String name) {
        // Resets the player, sets the name, rebuilds the wardrobe and continues to the flight
        // 1004.
        DCDots.player.reset(true);
        DCDots.player.name = name;
        this.buildWardrobePanels();
        this.nextScreen = 1004;
    }
    
    public final void pauseScreen() {
        // Ignored when already paused, when no screen is shown, or when a pause is pending; it
        // cancels any zoom.
        if (this.screenId != 99 && this.screenId != -1 && this.nextScreen != 99) {
            this.transitioning = false;
            this.lastScreen = this.screenId;
            this.nextScreen = 99;
        }
    }
    
    private void paintWorldOverlay(final Graphics graphics) {
        // Dimmed world with an empty panel frame of full panel size, shown as the backdrop while a
        // panel opens.
        this.paintWorld(graphics, true);
        final int x = Platform.getWidth() - MenuScreen.screenWidth >> 1;
        final int y = Platform.getHeight() - MenuScreen.screenHeight >> 1;
        Panel.fillGradient(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 10397814, 12632627, 4);
        GameCanvas.drawBorder(graphics, x, y, MenuScreen.screenWidth, MenuScreen.screenHeight, 0);
    }
    
    private void goTo(final int nextState) {
        // While a sync is needed, every state except 5 goes first through prompt 101, remembering
        // this screen to return to.
        if (DCDots.needsSync && nextState != 5) {
            this.returnScreen = this.screenId;
            this.nextScreen = 101;
            return;
        }
        this.nextState = nextState;
    }
    
    public final void release() {
        // Drops the map bar panels and all dialog panels; buildPanelList and buildScreen must run
        // again before the menus are shown.
        this.labels = null;
        this.listPanels = null;
        this.panels = new Panel[108];
    }
    
    public final void clampSelection(final int count) {
        // Resets the chosen player to index 0 when it is no longer below count.
        if (this.selectedIndex >= count) {
            this.selectedIndex = 0;
        }
    }
    
    private static void showMessage(final String subject, final String text) {
        // Fills the WebLink subject and text for a following send request.
        WebLink.setSubject(subject);
        WebLink.setText(text);
    }
    
    static {
        // Indexed by star level 0 to 4; e.g. level 3 needs 60000 points in a joined world and 5600
        // otherwise.
        upgradeCosts = new int[] { 0, 28500, 48000, 60000, 120000 };
        upgradeTimes = new int[] { 0, 2700, 4500, 5600, 11100 };
        // Indexed by spot 0 to 4; e.g. from spot 3, left gives 4, right 0, up 2 and down 1.
        navLeftTable = new byte[] { 3, 3, 3, 4, 0 };
        navRightTable = new byte[] { 4, 4, 4, 0, 3 };
        navUpTable = new byte[] { 2, 0, 1, 2, 2 };
        navDownTable = new byte[] { 1, 2, 0, 1, 1 };
        // Four waypoints in tiles; e.g. waypoint 2 is (13 × 24, 25 × 12) = (312, 300) pixels.
        scrollSteps = new int[][] { { 23, 21 }, { 19, 23 }, { 13, 25 }, { 9, 26 } };
        MenuScreen.firstFrame = true;
        MenuScreen.hudVisible = true;
    }
}
