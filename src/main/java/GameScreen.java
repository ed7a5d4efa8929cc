/*
 * Runs a dominoes match on a canvas. It loads art and tables in numbered steps and deals a 28-tile
 * set whose pips run 0 to 6 from a shuffled deck. Turns pass between a bottom hand, computer seats
 * or several people sharing the device, and tiles are laid in two lanes that bend around a track
 * from a central stop, while scores, achievements and difficulty are kept in a stored record. Each
 * tick counts down the timed entries of the phases array, then runs updateTurn, updateAnimation
 * and the other per-frame checks. Those checks move the game by calling setSlot, which runs an
 * exit handler for a slot's old value and an entry handler for the new one. Slot 0 drives the
 * round, slot 1 one turn, slot 2 the placing animation and slot 5 the tutorial step; keys go to a
 * handler picked by inputMode, and almost all state is static, built by loadStage, set up per
 * level in onShow and released by reset.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	/**
	 * Mode 1 uses levelOffsets, unlocking and the double bonus label; mode 2 makes every player
	 * human and rotates seats each turn; mode 0 shifts difficulty after each round; -1 means not
	 * chosen.
	 */
	public static int gameMode;
	public static int playerCount;
	public static int variant;
	public static int level;
	/**
	 * Raised by one when a human wins the level equal to it in mode 1; achievement 0 checks for 5.
	 */
	public static int unlockedLevels;
	/**
	 * Three flags set one per call by checkAchievement and kept in the stored record.
	 */
	private static boolean[] achievements;
	private static ScreenManager engine;

	/**
	 * Milliseconds run while the engine reports the game screen active; reset in onShow and added
	 * to the stored game time at scoring.
	 */
	public static int elapsed;

	private static boolean loaded;

	private static Sprite[] dialogs;

	private static Sprite dialogLabel;

	private static int leftSlot;
	private static int rightSlot;

	private static boolean bannerShown;

	/**
	 * Index 0 is the left-end marker and index 1 the right-end marker drawn by paintDialogs.
	 */
	private static boolean[] sideVisible;

	/**
	 * Eight slots holding phase codes, with 99 as the idle value; setSlot runs handlers, while a
	 * direct write into this array skips them.
	 */
	public static int[] phases;

	/**
	 * Value a timed slot takes when its timer runs out, set by startPhase.
	 */
	private static int[] phaseDuration;

	/**
	 * Milliseconds left before the slot's stored value is applied.
	 */
	private static int[] phaseTimer;

	private static boolean[] phaseActive;

	private static int idleCount;

	/**
	 * With tileFamilyB gives the two pip values of each tile id 0..27, A never above B, so id 0 is
	 * 0-0 and id 27 is 6-6.
	 */
	private static final int[] tileFamilyA;

	private static final int[] tileFamilyB;

	/**
	 * True exactly where A equals B, at ids 0, 7, 13, 18, 22, 25 and 27.
	 */
	private static final boolean[] tileIsDouble;

	/**
	 * Rank used to pick the opener, lower position first; its first seven entries are the doubles
	 * from 6-6 down to 0-0.
	 */
	private static final int[] tileDealOrder;

	private static int tileWidth;

	private static int boardWidth;

	private static int tileHeight;

	private static int tileOffsetX;

	private static short[][] tileFrames;

	/**
	 * Board line of tile ids indexed outward from 28: the left grows down through leftEnd and the
	 * right up through rightEnd, so the opening tile sits at 28.
	 */
	private static int[] playedTiles;

	private static int leftEnd;

	private static int rightEnd;

	public static boolean boardStarted;

	private static boolean[] playedFlipped;

	private static int leftValue;

	private static int rightValue;

	/**
	 * Halves of each pip value on the board; a value occurs on eight halves (six plain tiles once,
	 * its double twice), so 8 means no tile with it remains.
	 */
	private static int[] usedCounts;

	private static int maxSteps;

	/**
	 * Signed run lengths of the lane path, in units where a plain tile takes two and a crosswise
	 * double one; the sign is the direction along the run.
	 */
	private static int[] baseSteps;

	/**
	 * Per run, 0 means the run moves along x and 1 along y; it also selects the laneMetrics row.
	 */
	private static int[] stepPattern;

	/**
	 * Per lane and run, the second argument given to Actor.addActor; advanceStep rewrites a lane's
	 * copy in laneSteps at turns.
	 */
	private static int[][] laneTurns;

	/**
	 * Per run, the first argument given to Actor.addActor for board tiles.
	 */
	private static final int[] moveAnim;

	private static int[][] stepSchedule;

	private static int[] stepIndex;

	private static int[] stepRemain;

	private static int[] stepSpeed;

	private static int[] stepDir;

	/**
	 * Index into stopActors of the stop region holding the lane head; laneStop % 7 selects the
	 * tile frame and the laneCurve entry.
	 */
	private static int[] laneStop;

	private static int[][] laneSteps;

	private static int[][] lanePos;

	private static int[][] laneSize;

	/**
	 * Row 0 is read from the first lane sprite and row 1 from the second, and rows are chosen by
	 * run direction: [2] width, [5] height, [1] half width, [0] quarter width, [4] half height,
	 * [3] quarter height.
	 */
	private static int[][] laneMetrics;

	private static int[][] laneOffsets;

	private static int[][][] laneFrameOffsets;

	/**
	 * X shifts per stop frame, symmetric about the middle entry 0.
	 */
	private static final int[] laneCurve;

	private static boolean[] laneAcross;

	private static int[] laneLastStep;
	private static int activeLane;

	private static Actor trackActor;

	private static Actor[] stopActors;

	private static int stopCount;
	private static int lastStop;

	private static int actorIndex;

	private static Actor[] tileActors;

	/**
	 * tileActors from handBoundary to 27 show the bottom hand, hand position i at index 27 - i, so
	 * handBoundary equals 28 minus the tiles shown.
	 */
	private static int handBoundary;

	private static Actor cameraActor;

	private static int cameraSpeed;

	private static int[] savedCamera;

	private static int panX;
	private static int panY;

	private static int[] deckOrder;

	private static int deckSize;

	private static Actor scoreActor;

	private static int[][] handTiles;

	/**
	 * Per player, positions in handTiles of the tiles that fit, in hand order; only the first
	 * playableCounts entries are valid.
	 */
	private static int[][] playableIdx;

	public static int[] handCounts;

	private static int[] playableCounts;

	public static boolean[] isHuman;

	public static int currentPlayer;

	public static boolean turnPlayed;

	/**
	 * When true, the next tick of turn phase 2 plays the chosen tile; computer players get it at
	 * turn start and a human sets it with code 53.
	 */
	private static boolean endRequested;

	/**
	 * With difficultyOffsets, the magnitude becomes pathRemain and the sign pathDir for every
	 * computer seat.
	 */
	private static final int[] levelOffsets;

	private static final int[] difficultyOffsets;

	private static int difficulty;

	/**
	 * Indexed by player - 1: 0 turns off tile weighting, 1 or more weighs the pip tally, 2 or more
	 * also weighs doubles.
	 */
	private static int[] pathRemain;

	private static int[] pathDir;

	/**
	 * Per computer player, counts of each pip value in its own hand: added on deal and draw,
	 * removed when chooseAiTile picks a tile.
	 */
	private static int[][] pathTally;

	private static int[] pathWeights;

	private static int[] seatX;

	private static int[] seatY;

	private static Actor[] seatPanels;

	/**
	 * Screen seat per player: 3 is the bottom hand drawn with tileActors, 0..2 index seatPanels,
	 * seatX/seatY and the meter rows.
	 */
	public static int[] seatKinds;

	private static int rowY;

	private static int handY;

	private static int selectedIndex;

	private static int handCount;

	private static Actor activeActor;

	private static boolean pendingChoice;

	/**
	 * Draws in a row during the current turn, reset when the player plays or passes.
	 */
	private static int idleTurns;

	private static int startPlayer;

	private static int startIndex;

	private static short[][] bannerFrames;

	private static Actor handActor;

	public static Actor[] borderActors;

	private static boolean scoreEventPending;

	public static Actor scoreLabel;
	private static boolean scoreVisible;
	private static int scoreRise;
	private static int scoreStep;

	private static Actor[] hintActors;

	private static short[][] hintFrames;

	private static Sprite meter;

	private static int[][] meterPos;

	private static int[] meterStep;

	private static int[] meterIncr;

	private static int[] meterCount;
	private static boolean meterVisible;

	private static boolean panelVisible;

	public static int inputMode;

	public static int prevInputMode;

	/**
	 * setInputMode changes the mode only while this is true; the tutorial clears it to hold mode
	 * 8.
	 */
	public static boolean modeLocked;

	/**
	 * Each saved array has two slots, written by saveSlot and read back by restoreSlot.
	 */
	private static int[][] savedTiles;

	private static int[] savedStart;

	private static int[] savedEnd;

	private static int[][] savedDeck;

	private static int[] savedDeckSize;

	private static int[] savedVariant;

	private static int[] savedMode;

	private static int[] savedPlayerCount;

	private static int[][][] savedHands;

	private static int[][] savedHandCounts;

	private static boolean[][] savedHuman;

	private static int[] savedPlayer;

	private static boolean[] savedOpen;

	private static int[][] savedSeatKinds;

	private static boolean[][] savedSeatPanels;

	private static int[] savedHandLength;

	private static int[][] savedPlayed;

	private static int[] savedSelected;

	private static boolean[] savedPending;

	private static int[] savedIdle;

	private static int[] savedPhase;

	public static int[] tutorialSteps;
	public static int tutorialStep;
	public static boolean tutorialMode;
	private static boolean tutorialArmed;
	private static boolean roundEnding;
	private static boolean firstRun;

	/**
	 * While true, animateMove adds no score and shows no label; set during board replays in
	 * restoreSlot.
	 */
	private static boolean suppressEvents;

	private static ByteArrayOutputStream saveBuffer;

	private static DataOutputStream saveStream;
	public static boolean messageVisible;

	private static int bannerY;
	private static int bannerX;

	private static int[] letterProgress;

	private static int bannerHeight;

	private static int bannerDuration;

	private static int bannerTime;

	private static String[] bannerTexts;

	private static int bannerIndex;

	private static int[] letterX;

	private static int[] letterY;

	private static int letterCount;

	private static int letterRise;

	private static boolean bannerDone;

	private static int timerValue;

	private static boolean skipRequested;

	/**
	 * Creates the screen manager bound to this canvas, then reads the stored record; a missing
	 * record is reset and written back at once.
	 */
	public GameScreen() {
		gameMode = -1;
		playerCount = -1;
		variant = -1;
		engine = new ScreenManager(this);
		loadSavedState();
	}

	public final int getStateValue() {
		return -1;
	}

	/**
	 * Does one numbered unit of loading per call, 0 to 131, so loading can be spread across
	 * frames; numbers without a branch do nothing. Later steps read earlier results: 4 parses the
	 * track made in 2, 49 builds tile actors over frames 15 to 44, 50 reads their size, and the
	 * ranges from 103 on use the track, stops and camera. After step 131 sets loaded, calls return
	 * at once until reset clears it.
	 */
	public final void loadStage(int step) {
		if (!loaded) {
			if (step == 0) {
				ScreenManager.init();
				Platform.clearCommands();
			} else if (step == 1) {
				Actor.allocate(65, 10);
			} else if (step == 2) {
				trackActor = new Actor();
				trackActor.loadFrames(Sprite.loadData(new int[] { 262150 }), false);

				// When the screen is taller than trackActor.size[0] the spare is split evenly
				// above and below, e.g. 320 and 240 give y = 40; otherwise y is 0.
				int spare = Platform.getHeight() - trackActor.size[0];
				trackActor.setPosition(0, spare > 0 ? spare >> 1 : 0);
			} else if (step == 4) {
				int anchor;

				final short[] data = trackActor.sprite.getData();
				int offset = trackActor.sprite.getOffset();

				// Stop data is a count followed by five shorts per stop (index, dx, dy, width,
				// height) relative to the track; stops are stored under their own index, not
				// record order.
				stopCount = data[offset++];
				// The lanes start from the stop a quarter of the way through the count, rounded
				// down, e.g. 7 for 28 stops.
				lastStop = stopCount >> 2;
				stopActors = new Actor[stopCount];

				for (int i = 0; i < stopCount; i++) {
					anchor = data[offset++];

					final int dx = data[offset++];
					final int dy = data[offset++];
					final int w = data[offset++];
					final int h = data[offset++];

					stopActors[anchor] = new Actor();
					stopActors[anchor].setBounds(w, h);
					stopActors[anchor].setPosition(trackActor.position[0] + dx, trackActor.position[1] + dy);
				}
			} else if (step == 5) {
				laneMetrics = new int[2][6];
				laneOffsets = new int[7][2];
			} else if (step == 6) {
				final Sprite sprite = new Sprite(Sprite.loadData(262162), false);
				for (int i = 0; i < 7; i++) {
					sprite.setSequence(i);

					final short[] data = sprite.getData();
					int offset = sprite.getOffset();

					// Each region record is five shorts with the first skipped; sequence i keeps
					// its last region's offsets, and the last region read overall sets the row 0
					// width and height.
					short regionCount = data[offset++];
					for (int j = 0; j < regionCount; j++) {
						offset++;
						laneOffsets[i][0] = data[offset++];
						laneOffsets[i][1] = data[offset++];
						laneMetrics[0][2] = data[offset++];
						laneMetrics[0][5] = data[offset++];
					}
				}
				sprite.release();
				// Half and quarter sizes come from shifts, e.g. width 24 gives 12 and 6.
				laneMetrics[0][1] = laneMetrics[0][2] >> 1;
				laneMetrics[0][0] = laneMetrics[0][2] >> 2;
				laneMetrics[0][4] = laneMetrics[0][5] >> 1;
				laneMetrics[0][3] = laneMetrics[0][5] >> 2;
			} else if (step == 7) {
				final Sprite sprite = new Sprite(Sprite.loadData(327697), false);
				laneFrameOffsets = new int[7][2][2];
				for (int outer = 0; outer < 7; outer++) {
					sprite.setSequence(outer);

					final short[] data = sprite.getData();
					int offset = sprite.getOffset();

					// Records are three shorts (side, dx, dy), except the first, which adds width
					// and height; the height is doubled for row 1.
					int regionCount = data[offset++];
					for (int i = 0; i < regionCount; i++) {
						final int side = data[offset++];
						final int dx = data[offset++];
						final int dy = data[offset++];

						if (i == 0) {
							final int w0 = data[offset++];
							final int h0 = data[offset++];
							laneMetrics[1][2] = w0;
							laneMetrics[1][5] = h0 << 1;
						}

						laneFrameOffsets[outer][side][0] = dx;
						laneFrameOffsets[outer][side][1] = dy;
					}
				}
				sprite.release();
				laneMetrics[1][1] = laneMetrics[1][2] >> 1;
				laneMetrics[1][0] = laneMetrics[1][2] >> 2;
				laneMetrics[1][4] = laneMetrics[1][5] >> 1;
				laneMetrics[1][3] = laneMetrics[1][5] >> 2;
			} else if (step == 8) {
				seatPanels = new Actor[3];
				seatPanels[0] = new Actor();
			} else if (step == 9) {
				seatPanels[0].loadFrames(Sprite.loadData(new int[] { 196631 }), false);
			} else if (step == 10) {
				seatPanels[1] = new Actor();
			} else if (step == 11) {
				seatPanels[1].loadFrames(Sprite.loadData(new int[] { 196612 }), false);
			} else if (step == 12) {
				seatPanels[2] = new Actor();
			} else if (step == 13) {
				seatPanels[2].loadFrames(Sprite.loadData(new int[] { 196619 }), false);
			} else if (step == 14) {
				tileFrames = new short[30][];
			} else if (step == 15) {
				tileFrames[0] = Sprite.loadData(131105);
			} else if (step == 16) {
				tileFrames[1] = Sprite.loadData(131090);
			} else if (step == 17) {
				tileFrames[2] = Sprite.loadData(131117);
			} else if (step == 18) {
				tileFrames[3] = Sprite.loadData(196626);
			} else if (step == 19) {
				tileFrames[4] = Sprite.loadData(131115);
			} else if (step == 20) {
				tileFrames[5] = Sprite.loadData(327682);
			} else if (step == 21) {
				tileFrames[6] = Sprite.loadData(131095);
			} else if (step == 22) {
				tileFrames[7] = Sprite.loadData(131113);
			} else if (step == 23) {
				tileFrames[8] = Sprite.loadData(327690);
			} else if (step == 24) {
				tileFrames[9] = Sprite.loadData(262155);
			} else if (step == 25) {
				tileFrames[10] = Sprite.loadData(131116);
			} else if (step == 26) {
				tileFrames[11] = Sprite.loadData(196608);
			} else if (step == 27) {
				tileFrames[12] = Sprite.loadData(196609);
			} else if (step == 28) {
				tileFrames[13] = Sprite.loadData(131107);
			} else if (step == 29) {
				tileFrames[14] = Sprite.loadData(196617);
			} else if (step == 30) {
				tileFrames[15] = Sprite.loadData(131112);
			} else if (step == 31) {
				tileFrames[16] = Sprite.loadData(131119);
			} else if (step == 32) {
				tileFrames[17] = Sprite.loadData(131118);
			} else if (step == 33) {
				tileFrames[18] = Sprite.loadData(196623);
			} else if (step == 34) {
				tileFrames[19] = Sprite.loadData(131087);
			} else if (step == 35) {
				tileFrames[20] = Sprite.loadData(131111);
			} else if (step == 36) {
				tileFrames[21] = Sprite.loadData(131106);
			} else if (step == 37) {
				tileFrames[22] = Sprite.loadData(196613);
			} else if (step == 38) {
				tileFrames[23] = Sprite.loadData(131088);
			} else if (step == 39) {
				tileFrames[24] = Sprite.loadData(196616);
			} else if (step == 40) {
				tileFrames[25] = Sprite.loadData(196620);
			} else if (step == 41) {
				tileFrames[26] = Sprite.loadData(131124);
			} else if (step == 42) {
				tileFrames[27] = Sprite.loadData(131114);
			} else if (step == 43) {
				tileFrames[28] = Sprite.loadData(327701);
			} else if (step == 44) {
				tileFrames[29] = Sprite.loadData(131086);
			} else if (step == 49) {
				// Each of the 28 actors has two sprites over the same frame set, so any actor can
				// serve as a board tile (sprite 0) or a hand tile (body on sprite 0, face on
				// sprite 1).
				tileActors = new Actor[28];

				for (int i = 0; i < 28; i++) {
					tileActors[i] = new Actor(new Sprite[] { new Sprite(tileFrames, false), new Sprite(tileFrames, false) });
					tileActors[i].layer = 1;
				}
			} else if (step == 50) {
				Sprite sprite = tileActors[0].sprites[0];
				sprite.setFrame(0, false, false);

				final short[] data = sprite.getData();
				final int offset = sprite.getOffset();

				// Tile width and height are read directly from the frame data at offsets 4 and 5
				// of the first frame.
				tileWidth = data[offset + 4];
				tileHeight = data[offset + 5];
				tileOffsetX = sprite.getAnchorX();

				boardWidth = sprite.getWidth();
			} else if (step == 51) {
				bannerFrames = new short[1][];
				bannerFrames[0] = Sprite.loadData(327685);
			} else if (step == 52) {
				borderActors = new Actor[4];
				borderActors[0] = new Actor();
			} else if (step == 53) {
				borderActors[0].loadFrames(Sprite.loadData(new int[] { 196628 }), false);
			} else if (step == 54) {
				borderActors[1] = new Actor();
			} else if (step == 55) {
				borderActors[1].loadFrames(Sprite.loadData(new int[] { 131121 }), false);
			} else if (step == 56) {
				borderActors[2] = new Actor();
			} else if (step == 57) {
				borderActors[2].loadFrames(Sprite.loadData(new int[] { 196622 }), false);
			} else if (step == 58) {
				borderActors[3] = new Actor();
			} else if (step == 59) {
				borderActors[3].loadFrames(Sprite.loadData(new int[] { 131120 }), false);
			} else if (step == 67) {
				hintFrames = Sprite.loadData(new int[] { 131092, 196615 });
			} else if (step == 68) {
				ScreenManager.loadMenus();
			} else if (step == 69) {
				Platform.setCommand(27, 395, Platform.loadImage(65555), 0);
				Platform.setCommand(10000, 401, null, 3);
			} else if (step == 75) {
				meter = new Sprite(Sprite.loadData(new int[] { 131123, 196633, 131110 }), true);
			} else if (step >= 76 && step < 84) {
				// Steps 76 to 83 are numbered from base 76 inside loadDialogs.
				loadDialogs(76, step);
			} else if (step >= 87 && step < 103) {
				allocLevelArray(step - 87);
			} else if (step >= 103 && step < 108) {
				buildCameraStep(step - 103);
			} else if (step >= 108 && step < 118) {
				loadPathStage(step - 108);
			} else if (step >= 118 && step < 131) {
				buildStageActors(step - 118);
			} else if (step == 131) {
				// Marks loading done so later calls skip all steps; the collector is asked to run
				// after the many allocations.
				loaded = true;
				System.gc();
			}
		}
	}

	public final int getLoadSteps() {
		return 132;
	}

	/**
	 * Writes the stored record before teardown, then drops all level state so the next loadStage
	 * pass starts again from step 0; clearing bannerTexts makes resetBanner fetch the strings
	 * again.
	 */
	public final void reset() {
		writeSave(false, false);
		gameMode = -1;
		playerCount = -1;
		variant = -1;

		clearSlots();
		initSession();

		ScreenManager.shutdown();
		bannerTexts = null;
	}

	/**
	 * Releases the actor registry first, then nulls each group of level data; loaded = false
	 * reopens loadStage.
	 */
	private static void initSession() {
		Actor.releaseAll();
		clearPlayer();
		releaseLevelData();
		clearCamera();
		clearBoardData();
		clearBoardDataAll();
		clearLevelDataAll();
		releaseImages();
		loaded = false;
	}

	/**
	 * ensureSlots must run before resetTurn, which writes phases[0]; initLevel allocates arrays of
	 * playerCount length, so a count must already be chosen.
	 */
	public final void onShow() {
		setupSoftKeys(true);
		super.onShow();

		elapsed = 0;

		ScreenManager.hideOverlay();
		ensureSlots();
		resetTurn();
		resetMessages();
		initLevel();
	}

	/**
	 * setupBoard places the track before initCamera attaches to it, initBoardState allocates hands
	 * before the deck is shuffled, and clearFlags needs sideVisible from loading.
	 */
	private static void initLevel() {
		Actor.resetAll();

		resetInputMode();
		setupBoard();
		initCamera();
		initBoardState();
		shuffleDeck();
		ScreenManager.closeDialog();
		ScreenManager.resetScreen();
		initSpritesForScreen();
		clearFlags();
		resetBanner();
	}

	public final void keyEvent(int type, int key) {
		// Type 3 events carry command ids: 9 pauses, 27 opens overlay 9 and hides the edge
		// indicators; the event still goes on to the engine.
		if (type == 3) {
			if (key == 9) {
				setPaused(true);
			} else if (key == 27) {
				ScreenManager.screens[9].select(0);
				ScreenManager.openOverlay(9);
				setAllVisible(false);
			}
		}

		// Only keys the engine declines reach the handler chosen by inputMode; with no handler for
		// the mode, code 53 leaves the game once slot 0 reaches 5.
		if (!engine.handleKeyPressed(type, key)) {
			if (inputMode == 5 || ScreenManager.state == 17) {
				ScreenManager.handleOverlayKey(type, key);
				return;
			}
			if (inputMode == 1) {
				handleArrowKey(type, key);
				return;
			}
			if (inputMode == 3) {
				handleDirectionKey(type, key);
				return;
			}
			if (inputMode == 4) {
				ScreenManager.handleDialogKey(type, key);
				return;
			}
			if (inputMode == 7) {
				handleKeyAll(type, key);
				return;
			}
			if (inputMode == 8) {
				handleTutorialKey(type, key);
				return;
			}
			if (inputMode == 9) {
				forwardKey(type, key);
				return;
			}
			if (inputMode == 10) {
				handleSkipKey(type, key);
				return;
			}

			if (type == 0 && Platform.toKeyChar(key) == 53 && phases[0] == 5) {
				leaveGame();
			}
		}
	}

	public final int tick(int delta) {
		// Phase timers stop while an overlay is open, so timed steps wait under menus.
		if (!ScreenManager.overlayActive) {
			updatePhaseTimers(delta);
		}

		// The rest of the frame runs only when engine.tickScreen returns true; the order puts
		// camera and animation checks before the turn logic that reads their results.
		if (engine.tickScreen(delta)) {
			elapsed += delta;
			Actor.progressAll(delta);
			updateCameraEdges();
			checkPromotion();
			updateAnimation();
			checkWinCondition();
			ScreenManager.handleDialogTick(delta);
			updateTurn();
			updateMeter(delta);
			updateDialogs(delta);

			if (messageVisible) {
				updateBanner(delta);
			}
		}
		return 0;
	}

	/**
	 * Drawing order is actors, side markers, dialog, meter strip, banner (hidden under an open
	 * dialog), then the overlay on top.
	 */
	public final void paint(Graphics graphics) {
		if (ScreenManager.paintScreen(graphics)) {
			Actor.renderActors(graphics);
			paintDialogs(graphics);
			ScreenManager.paintDialog(graphics);
			drawMeter(graphics);

			if (messageVisible && !ScreenManager.dialogOpen) {
				drawBanner(graphics);
			}
			ScreenManager.paintOverlay(graphics);
		}
	}

	public final void loadMenuStep(int step) {
		engine.loadImage(step);
	}

	public final int getMenuLoadSteps() {
		return 96;
	}

	public final void onResume() {
		super.onResume();
		ScreenManager.updateCommands();
	}

	public final void onMessage(int[] request) {
		// Only request 27 is handled, which unpauses and tells ScreenManager.
		switch (request[1]) {
			case 27:
				setPaused(false);
				ScreenManager.pushPauseState(false);
				break;
		}
	}

	public final void forwardKey(int type, int key) {
		engine.dispatchKey(type, key);
	}

	public final int getChoice(int eventId) {
		return engine.handleMenuAction(eventId);
	}

	public final int adjustInput(int keys) {
		return ScreenManager.handleBack(super.adjustInput(keys));
	}

	public final void paintBackdrop(Graphics graphics) {
		ScreenManager.paintPanel(graphics);
	}

	public final void addMenuItem(Panel panel, int id) {
		panel.addItem(id, 0, Platform.getString(410), new Image[] { ScreenManager.images[3], ScreenManager.images[3], null }, 27);
	}

	public final void setupSoftKeys(boolean add) {
		if (add) {
			menu.addItem(7, 0, Platform.getString(410), new Image[] { ScreenManager.images[3], ScreenManager.images[3], null }, 27);
		} else {
			menu.clear(7);
		}

		menu.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
		menu.select(0);
	}

	public final void resetMode() {
		gameMode = -1;
	}

	/**
	 * The pause change goes through only when isExitBlocked returns true, and the commands are
	 * then refreshed.
	 */
	public final void setPaused(boolean paused) {
		if (ScreenManager.isExitBlocked(paused)) {
			super.setPaused(paused);
			ScreenManager.updateCommands();
		}
	}

	/**
	 * Reports at most one newly met achievement per call, lowest index first, and marks it so it
	 * isn't reported again; -1 when none is new.
	 */
	public final int checkAchievement() {
		int found = -1;

		if (!achievements[0] && isAchieved(0)) {
			found = 0;
			achievements[0] = true;
		} else if (!achievements[1] && isAchieved(1)) {
			found = 1;
			achievements[1] = true;
		} else if (!achievements[2] && isAchieved(2)) {
			found = 2;
			achievements[2] = true;
		}
		return found;
	}

	/**
	 * 0 needs five unlocked levels, 1 a play count of exactly 10, 2 a rank of 0 from computeRank.
	 */
	private static boolean isAchieved(int index) {
		boolean achieved = false;

		if (index == 0) {
			achieved = unlockedLevels == 5;
		} else if (index == 1) {
			achieved = ScreenManager.playTime == 10;
		} else if (index == 2) {
			achieved = ScreenManager.computeRank() == 0;
		}
		return achieved;
	}

	/**
	 * Resets the stored record to defaults and writes it at once.
	 */
	public final void onStart() {
		resetSavedState();
		writeSave(false, false);
		ScreenManager.initRankList();
	}

	public final int getPriority() {
		return 1;
	}

	public final void onAction(int action) {
		getChoice(action);
	}

	public final void onKeyRepeat(int type, int key) {
		forwardKey(type, key);
	}

	public final void onClose() {
		ScreenManager.resolveMenuChoice();
	}

	public final void paintForeground(Graphics graphics) {
		ScreenManager.paintPanel(graphics);
	}

	/**
	 * Step base allocates the array, base+1 to base+4 load the four marker sprites, base+5 the pip
	 * label and base+7 the visibility flags; base+6 does nothing. The null checks stop a second
	 * loading pass from reallocating them.
	 */
	private static void loadDialogs(int base, int step) {
		if (step == base) {
			if (dialogs == null) {
				dialogs = new Sprite[4];
			}
		} else if (step == base + 1) {
			dialogs[0] = new Sprite(Sprite.loadData(131082), true);
		} else if (step == base + 2) {
			dialogs[1] = new Sprite(Sprite.loadData(131079), true);
		} else if (step == base + 3) {
			dialogs[2] = new Sprite(Sprite.loadData(131075), true);
		} else if (step == base + 4) {
			dialogs[3] = new Sprite(Sprite.loadData(131078), true);
		} else if (step == base + 5) {
			if (dialogLabel == null) {
				dialogLabel = new Sprite(Sprite.loadData(131108), false);
			}
		} else if (step == base + 7) {
			if (sideVisible == null) {
				sideVisible = new boolean[2];
			}
		}
	}

	private static void clearFlags() {
		bannerShown = false;
		for (int i = 0; i < 2; i++) {
			sideVisible[i] = false;
		}
	}

	private static void paintDialogs(Graphics graphics) {
		if (bannerShown) {
			final int y = Platform.getHeight() >> 1;
			// The left marker sits 3 px right of border 0 plus half its width, and the right one
			// mirrors it; e.g. border at 2 and 10 wide with a 20-wide marker gives x = 25 and
			// width - 25.
			final int x = borderActors[0].position[0] + borderActors[0].size[0] + (dialogs[leftSlot].getWidth() >> 1) + 3;

			if (sideVisible[0]) {
				dialogs[leftSlot].draw(graphics, x, y);
				// The label shows the end's pip value over the marker only when above 0.
				if (leftValue > 0) {
					dialogLabel.setSequence(leftValue);
					dialogLabel.draw(graphics, x, y);
				}
			}
			if (sideVisible[1]) {
				dialogs[rightSlot].draw(graphics, Platform.getWidth() - x, y);
				if (rightValue > 0) {
					dialogLabel.setSequence(rightValue);
					dialogLabel.draw(graphics, Platform.getWidth() - x, y);
				}
			}
		}
	}

	private static void updateDialogs(int delta) {
		int player;

		// While markers are on, each side is shown only when the camera is not on that lane's
		// newest tile.
		if (bannerShown) {
			final boolean left = sideVisible[0];
			final boolean right = sideVisible[1];

			if (actorIndex > 0) {
				// Until both lanes hold a tile, the empty lane borrows the other lane's newest
				// tile, so both markers follow the same tile.
				if (laneLastStep[1] == -1) {
					laneLastStep[1] = laneLastStep[0];
				} else if (laneLastStep[0] == -1) {
					laneLastStep[0] = laneLastStep[1];
				} else {
					sideVisible[0] = !cameraActor.isAt(tileActors[laneLastStep[0]]);
					sideVisible[1] = !cameraActor.isAt(tileActors[laneLastStep[1]]);
				}
			}
			// Slots 0 and 1 are the plain left and right markers; 2 and 3 mark an end the player
			// holds a matching tile for, checked on the current player's hand in mode 2 and player
			// 0's otherwise.
			if (isHuman[currentPlayer] && (sideVisible[0] || sideVisible[1])) {
				player = 0;

				if (gameMode == 2) {
					player = currentPlayer;
				}
				rightSlot = 1;
				leftSlot = 0;

				for (int i = 0; i < playableCounts[player]; i++) {
					final int fa = tileFamilyA[handTiles[player][playableIdx[player][i]]];
					final int fb = tileFamilyB[handTiles[player][playableIdx[player][i]]];
					if (fb == rightValue || fa == rightValue) {
						rightSlot = 3;
					}
					if (fb == leftValue || fa == leftValue) {
						leftSlot = 2;
					}
				}
			}
			// A marker that just appeared copies the other marker's sequence so both animate in
			// step, or starts at 0 when the other is hidden.
			if (sideVisible[0] && !left) {
				player = right ? dialogs[rightSlot].sequence : 0;
				dialogs[leftSlot].setSequence(player);
			}
			if (sideVisible[1] && !right) {
				player = left ? dialogs[leftSlot].sequence : 0;
				dialogs[rightSlot].setSequence(player);
			}
			if (sideVisible[0]) {
				dialogs[leftSlot].advance(delta);
			}
			if (sideVisible[1]) {
				dialogs[rightSlot].advance(delta);
			}
		}
	}

	private static void releaseImages() {
		if (dialogs != null) {
			for (int i = 0; i < 4; i++) {
				dialogs[i].release();
			}
			dialogs = null;
		}

		if (dialogLabel != null) {
			dialogLabel.release();
		}
		dialogLabel = null;
		sideVisible = null;
	}

	private static void ensureSlots() {
		if (phases == null) {
			phases = new int[8];
			phaseDuration = new int[8];
			phaseTimer = new int[8];
			phaseActive = new boolean[8];
		}
	}

	private static void clearSlots() {
		phases = null;
		phaseDuration = null;
		phaseTimer = null;
		phaseActive = null;
	}

	/**
	 * Exit handlers exist for slots 0 and 1 and entry handlers for 0 to 3; other slots just store
	 * the value. Handlers may call setSlot again, so one change can cascade before this returns.
	 */
	public static void setSlot(int index, int value) {
		// leave the old phase
		if (index == 0) {
			handleSlotEnd(phases[index]);
		} else if (index == 1) {
			handleTurnEvent(phases[index]);
		}

		phases[index] = value;

		// enter the new phase
		if (index == 0) {
			handlePhase(phases[index]);
		} else if (index == 1) {
			handlePhaseEvent(phases[index]);
		} else if (index == 2) {
			handleMoveAction(phases[index]);
		} else if (index == 3) {
			onRoundEnd(phases[index]);
		}
	}

	/**
	 * Parks the slot at 99 now, running its handlers, and arms a timer that later sets it to
	 * value; e.g. startPhase(1, 2, 500) gives slot 1 the value 2 on the first tick after more than
	 * 500 ms.
	 */
	private static void startPhase(int index, int value, int duration) {
		setSlot(index, 99);
		phaseDuration[index] = value;
		phaseTimer[index] = duration;
		phaseActive[index] = true;
	}

	private static void updatePhaseTimers(int delta) {
		for (int i = 0; i < 8; i++) {
			if (phaseActive[i]) {
				phaseTimer[i] -= delta;

				// The test is < 0, so the full time must pass; the timer is disarmed before
				// setSlot so a handler can arm it again.
				if (phaseTimer[i] < 0) {
					phaseActive[i] = false;
					setSlot(i, phaseDuration[i]);
				}
			}
		}
	}

	private static void resetTurn() {
		idleCount = 0;
		// Written directly so no handler runs; the next updateTurn shows the opening banner.
		phases[0] = 1;
	}

	/**
	 * Round machine on slot 0: 1 banner, 2 deal and pick the opener, 3 decide whether the round is
	 * over, 4 score, 6 wait for dialog and banner, 7 start the exit transition; 5 and 99 do
	 * nothing here.
	 */
	private void updateTurn() {
		switch (phases[0]) {
			case 1:
				setupSoftKeys(false);
				showBanner(0);
				setSlot(0, 2);
				return;

			case 2:
				setupSoftKeys(true);
				setSeatsForTurn(0);
				dealTiles();
				pickFirstPlayer();
				setSlot(0, 3);
				return;

			// Reached once before the opening tile, when the board isn't started and the opener's
			// turn simply begins, and after each play with currentPlayer still the player who just
			// played.
			case 3: {
				int next = 99;

				if (boardStarted) {
					if (handCounts[currentPlayer] == 0) {
						ScreenManager.rebuildNeeded = true;

						if (isHuman[currentPlayer]) {
							Platform.stopSounds();
							Platform.playSample(65565, 1);

							// In mode 0 difficulty rises after a human win and falls after a
							// computer win, kept within 0..2, the range of difficultyOffsets.
							if (gameMode == 0 && difficulty < 2) {
								difficulty++;
							}
						} else {
							Platform.stopSounds();
							Platform.playSample(65566, 1);

							if (gameMode == 0 && difficulty > 0) {
								difficulty--;
							}
						}

						if (isHuman[currentPlayer]) {
							showBanner(2);
						} else {
							ScreenManager.openDialog(562, 0, 6, seatKinds[currentPlayer]);
						}
						next = 6;

						// Winning the highest unlocked level in mode 1 unlocks the next and marks
						// it selectable.
						if (isHuman[currentPlayer] && gameMode == 1 && level == unlockedLevels) {
							unlockedLevels++;
							ScreenManager.markSelectable(ScreenManager.screens[3], unlockedLevels);
						}
						if (isHuman[currentPlayer]) {
							ScreenManager.categoryScores[2] = 40;
						}
					} else {
						// A player who passed leaves playableCounts at 0, so idleCount counts
						// passes in a row; the achievement flag is set on player 0's first pass in
						// mode 1.
						if (playableCounts[currentPlayer] == 0) {
							idleCount++;

							if (!ScreenManager.achieved[1] && gameMode == 1 && currentPlayer == 0 && idleCount == 1) {
								ScreenManager.newAchievements[1] = true;
							}
						} else {
							idleCount = 0;
						}

						// Play goes on unless every player has passed in a row or neither end
						// value can ever match again; otherwise the blocked-round banner 1 is
						// shown.
						if (idleCount < playerCount && !bothEndsFull()) {
							advancePlayer(true);
							next = 99;

							if (gameMode == 2) {
								ScreenManager.buildLevelScreen();
								ScreenManager.openOverlay(6);
							} else if (isHuman[currentPlayer]) {
								Platform.playFeedback();
								ScreenManager.setCommands(27, 0, 9, 0);
							}
						} else {
							ScreenManager.rebuildNeeded = true;
							showBanner(1);
							next = 6;
						}
					}
				}

				// next is still 99 when play continues: slot 1 starts the turn and slot 0 idles
				// until the turn hands back.
				if (next == 99) {
					setSlot(1, 1);
				}
				setSlot(0, next);
				return;
			}

			case 4:
				// Scores only when a round result is pending; modes 0 and 2 show the result
				// overlay, other modes add to the stored totals and best score.
				if (ScreenManager.rebuildNeeded) {
					turnPlayed = false;
					int score = 0;
					if (ScreenManager.rebuildNeeded) {
						score = computeScore();
					}

					if (gameMode != 2 && gameMode != 0) {
						ScreenManager.totalCount++;
						ScreenManager.rankValue += score;

						if (ScreenManager.score < score) {
							ScreenManager.score = score;
						}
						ScreenManager.gameTime += elapsed;

						if (isHuman[currentPlayer] && handCounts[currentPlayer] == 0) {
							ScreenManager.doneCount++;
						}

						ScreenManager.buildScoreScreen();
						ScreenManager.savedState = 12;
					} else {
						if (ScreenManager.rebuildNeeded) {
							ScreenManager.buildResultScreen();
							Platform.stopSounds();
							ScreenManager.openOverlay(7);
							ScreenManager.inTransition = true;
							ScreenManager.savedState = 22;
						}

						if (gameMode == 2 && ScreenManager.rebuildNeeded) {
							ScreenManager.playTime++;
						}
					}

					ScreenManager.checkAchievements();
					setSlot(0, 7);
					return;
				}
				resetView();
				return;

			case 6:
				// Waits for the dialog to close and the banner to finish before scoring.
				if (!ScreenManager.dialogOpen) {
					if (messageVisible) {
						return;
					}
					setSlot(0, 4);
					return;
				}
				break;

			case 7:
				// Sets ScreenManager's loading fields to state 21 and parks slot 0 at 5, where
				// keyEvent's fallback lets code 53 leave.
				ScreenManager.inTransition = true;

				Platform.stopSounds();
				Platform.playFeedback();

				ScreenManager.progress = 0;
				ScreenManager.state = 21;
				ScreenManager.loadStep = 0;

				DCDots.running = false;

				setSlot(0, 5);
				break;

			default:
				break;
		}
	}

	/**
	 * Entering 5 moves the camera to player 0's seat and drops input to mode 0.
	 */
	private static void handlePhase(int phase) {
		switch (phase) {
			case 5:
				cameraActor.moveTo(1, 0, seatX[seatKinds[0]], seatY[seatKinds[0]], -1, -1);
				setInputMode(0);
				break;
			default:
				break;
		}
	}

	/**
	 * Leaving 6 clears the soft commands.
	 */
	private static void handleSlotEnd(int phase) {
		switch (phase) {
			case 6:
				ScreenManager.setCommands(-1, -1, -1, -1);
				break;
			default:
				break;
		}
	}

	private static void clearBoardDataAll() {
		tileFrames = null;
	}

	/**
	 * Steps 0 to 15; step 3 must come before 6 and 15 because maxSteps sizes their arrays.
	 */
	private static void allocLevelArray(int step) {
		if (step == 0) {
			playedTiles = new int[56];
		} else if (step == 1) {
			playedFlipped = new boolean[56];
		} else if (step == 2) {
			usedCounts = new int[7];
		} else if (step == 3) {
			maxSteps = 10;

			baseSteps = new int[] { 4, -4, 6, 7, -11, -11, -7, 6, 4, 4 };
		} else if (step == 4) {
			stepPattern = new int[] { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0 };
		} else if (step == 5) {
			laneSize = new int[2][6];

			laneTurns = new int[][] { { 3, 3, 3, 5, 5, 4, 4, 2, 2, 2 }, { 2, 2, 2, 4, 4, 5, 5, 3, 3, 3 } };
		} else if (step == 6) {
			stepSchedule = new int[2][maxSteps];
		} else if (step == 7) {
			stepIndex = new int[2];
		} else if (step == 8) {
			stepRemain = new int[2];
		} else if (step == 9) {
			stepSpeed = new int[2];
		} else if (step == 10) {
			stepDir = new int[2];
		} else if (step == 11) {
			laneStop = new int[2];
		} else if (step == 12) {
			laneAcross = new boolean[2];
		} else if (step == 13) {
			lanePos = new int[2][2];
		} else if (step == 14) {
			laneLastStep = new int[2];
		} else if (step == 15) {
			laneSteps = new int[2][maxSteps];
		}
	}

	/**
	 * Empties the board and readies both lanes to grow from stop lastStop, lane 0 starting
	 * laneSize[0][1] to one side of the stop and lane 1 the same distance to the other.
	 */
	private static void setupBoard() {
		for (int i = 0; i < playedTiles.length; i++) {
			playedFlipped[i] = false;
		}

		leftEnd = 28;
		rightEnd = 28;

		boardStarted = false;
		for (int i = 0; i < 7; i++) {
			usedCounts[i] = 0;
		}
		int spare = Platform.getHeight() - trackActor.size[0];
		trackActor.setPosition(0, spare > 0 ? spare >> 1 : 0);
		trackActor.visible = true;

		Actor.addActor(1, 0, trackActor);

		actorIndex = 0;
		activeLane = -1;

		for (int lane = 0; lane < 2; lane++) {
			laneLastStep[lane] = -1;
			laneSize[lane][2] = laneMetrics[0][1];
			laneSize[lane][5] = laneMetrics[0][5];
			laneSize[lane][1] = laneSize[lane][2] >> 1;
			laneSize[lane][4] = laneSize[lane][5] >> 1;

			lanePos[lane][0] = stopActors[lastStop].position[0];

			System.arraycopy(baseSteps, 0, stepSchedule[lane], 0, maxSteps);
			System.arraycopy(laneTurns[lane], 0, laneSteps[lane], 0, maxSteps);

			if (lane == 0) {
				// Lane 0 negates the x runs so the lanes leave the centre in opposite x
				// directions; e.g. baseSteps[0] = 4 becomes -4 for lane 0.
				for (int k = 0; k < maxSteps; k++) {
					if (stepPattern[k] == 0) {
						stepSchedule[0][k] = -stepSchedule[0][k];
					}
				}
				lanePos[0][0] += laneSize[0][1];
			} else {
				lanePos[1][0] -= laneSize[1][1];
			}

			lanePos[lane][1] = stopActors[lastStop].position[1] + stopActors[lastStop].origin[1];

			laneStop[lane] = lastStop;

			stepIndex[lane] = 0;
			stepDir[lane] = 0;
			// stepRemain is the run length as a positive count and stepSpeed its sign, found by
			// division, so schedule entries must be non-zero; e.g. -4 gives 4 and -1.
			stepRemain[lane] = stepSchedule[lane][stepIndex[lane]];

			if (stepRemain[lane] < 0) {
				stepRemain[lane] = -stepRemain[lane];
			}
			stepSpeed[lane] = stepSchedule[lane][stepIndex[lane]] / stepRemain[lane];
			laneAcross[lane] = false;
		}
		// Set directly so no move handler runs.
		phases[2] = 99;
	}

	private static void releaseLevelData() {
		stepSchedule = null;
		stepIndex = null;
		stepRemain = null;
		stepSpeed = null;
		stepDir = null;
		laneAcross = null;
		trackActor = null;
		tileActors = null;
		lanePos = null;
		baseSteps = null;
		stepPattern = null;
		laneTurns = null;
		laneMetrics = null;
		laneLastStep = null;
		stopActors = null;
		laneSize = null;
		laneSteps = null;
		laneOffsets = null;
		laneFrameOffsets = null;
		laneStop = null;
	}

	/**
	 * Once a placed tile's effect has run 1600 ms and camera flag 3 is clear, ends the placing
	 * phase: the tutorial continues, a player left with one tile gets dialog 567, otherwise slot 1
	 * goes to 7 to check the next player.
	 */
	private static void checkPromotion() {
		if (phases[2] == 1 && !cameraActor.flags[3] && tileActors[laneLastStep[activeLane]].animTime >= 1600) {
			tileActors[laneLastStep[activeLane]].finish();
			setSlot(2, 99);

			if (tutorialMode) {
				roundEnding = true;
				setSlot(1, 1);
				return;
			}
			if (handCounts[currentPlayer] == 1) {
				ScreenManager.openDialog(567, 1, 7, seatKinds[currentPlayer]);
				return;
			}
			setSlot(1, 7);
		}
	}

	/**
	 * Entering 1 plays the sound, brings the camera to the new tile if it isn't there already and
	 * starts the tile's effect.
	 */
	private static void handleMoveAction(int action) {
		switch (action) {
			case 1: {
				Platform.stopSounds();
				Platform.playSample(65568, 1);

				final Actor actor = tileActors[laneLastStep[activeLane]];

				if (!cameraActor.isAt(actor)) {
					cameraActor.moveTo(1, 0, actor.position[0], actor.position[1], -1, -1, true);
				}
				tileActors[laneLastStep[activeLane]].startEffect(2, 200);
				break;
			}
			default:
				break;
		}
	}

	/** 0: not playable, 1: fits the left end, 2: fits the right end, 3: fits both. */
	private static int getPlayState(int tile) {
		int state = 0;

		// Before the opening tile every tile reports 3, and refreshPlayable narrows the opening to
		// the start tile. e.g. left 3 and right 5: tile 19 (3-4) gives 1, tile 20 (3-5) gives 3,
		// tile 12 (1-6) gives 0.
		if (!boardStarted) {
			state = 3;
		} else {
			if (leftValue == tileFamilyA[tile] || leftValue == tileFamilyB[tile]) {
				state = 1;
			}
			if (rightValue == tileFamilyB[tile] || rightValue == tileFamilyA[tile]) {
				if (state == 1) {
					state = 3;
				} else {
					state = 2;
				}
			}
		}
		return state;
	}

	private static boolean needsFlip(boolean left, int tile) {
		boolean flip = false;

		// A flip keeps the A half exposed. On the left an unflipped tile joins by A, so it flips
		// when only B matches: left 4 and tile 15 (2-4) flips, leaving 2. On the right it joins by
		// B and flips when only A matches.
		if (boardStarted) {
			if (left) {
				if (leftValue != tileFamilyA[tile] && leftValue == tileFamilyB[tile]) {
					flip = true;
				}
			} else if (rightValue != tileFamilyB[tile] && rightValue == tileFamilyA[tile]) {
				flip = true;
			}
		}
		return flip;
	}

	/**
	 * Returns false and changes nothing when the tile doesn't fit the chosen end; an opening
	 * played on the left sets rightValue to A and leftValue to the exposed half.
	 */
	private static boolean tryPlay(int tile, boolean left, boolean flipped) {
		boolean played = false;
		if (left && (getPlayState(tile) == 1 || getPlayState(tile) == 3)) {
			if (!boardStarted) {
				boardStarted = true;
				rightValue = tileFamilyA[tile];
			} else {
				// Each end moves outward before the tile is stored, so leftEnd and rightEnd always
				// index the outermost tiles.
				leftEnd--;
			}
			playedTiles[leftEnd] = tile;

			if (flipped) {
				playedFlipped[leftEnd] = true;
				leftValue = tileFamilyA[tile];
			} else {
				leftValue = tileFamilyB[tile];
			}
			played = true;
		} else if (!left && (getPlayState(tile) == 2 || getPlayState(tile) == 3)) {
			if (!boardStarted) {
				boardStarted = true;
			} else {
				rightEnd++;
			}
			playedTiles[rightEnd] = tile;

			if (flipped) {
				playedFlipped[rightEnd] = true;
				rightValue = tileFamilyB[tile];
			} else {
				rightValue = tileFamilyA[tile];
			}
			played = true;
		}
		return played;
	}

	/**
	 * Places tileActors[actorIndex] as a lane's next tile and moves the lane head past it.
	 * dirIndex and step describe the run being left, side and speed the run being entered; they
	 * are equal without a turn. across lays a double crosswise, and the frame base depends on run
	 * direction, crosswise placement and whether the facing half matches the end.
	 */
	private static void animateMove(int lane, int tileIndex, int dirIndex, int step, boolean across, int side, int speed) {
		int points = -1;

		if (across) {
			if (side == 0) {
				// When the step would leave the current stop region the lane moves to the next
				// stop, so frame and curve follow the track.
				if (!stopActors[laneStop[lane]].contains(lanePos[lane][0] + laneMetrics[dirIndex][1] * step, lanePos[lane][1])) {
					laneStop[lane] += step;
				}
				final int frame = laneStop[lane] % 7;

				int x = lanePos[lane][0] + (laneMetrics[dirIndex][0] + laneMetrics[1][1]) * speed;
				int curve = laneCurve[frame] * speed >> 1;

				if (speed == 1) {
					curve = -curve;
				}
				tileActors[actorIndex].sprites[0].setFrame(16 + frame, false, false);
				tileActors[actorIndex].position[0] = x + curve - laneMetrics[1][1] - laneFrameOffsets[frame][0][0];
				tileActors[actorIndex].position[1] = lanePos[lane][1] - laneMetrics[1][4] - laneOffsets[frame][1];
				lanePos[lane][0] += laneMetrics[1][2] * speed;
				hintActors[lane].position[0] = lanePos[lane][0] + laneMetrics[1][1] * speed;
				hintActors[lane].position[1] = lanePos[lane][1];
			} else {
				final int frame = laneStop[lane] % 7;
				lanePos[lane][0] += (laneCurve[frame] >> 1) * speed;

				final int y = lanePos[lane][1] + (laneMetrics[dirIndex][3] + laneMetrics[0][4]) * speed;

				tileActors[actorIndex].sprites[0].setFrame(2 + frame, false, false);
				tileActors[actorIndex].position[0] = lanePos[lane][0] - laneMetrics[0][1] - laneOffsets[frame][0];
				tileActors[actorIndex].position[1] = y - laneMetrics[0][4] - laneOffsets[frame][1];
				lanePos[lane][1] += laneMetrics[0][5] * speed;
				hintActors[lane].position[0] = lanePos[lane][0];
				hintActors[lane].position[1] = lanePos[lane][1] + laneMetrics[0][4] * speed;

				if (speed == 1) {
					hintActors[lane].position[1] += laneMetrics[0][3];
				}
			}
		} else {
			final int end = lane == 0 ? leftValue : rightValue;
			final int target = (speed == 1) ? tileFamilyA[tileIndex] : tileFamilyB[tileIndex];
			// unmatched is 1 when the facing half differs from the end value or the board hasn't
			// started; besides the frame base it picks which half's pips the bottom seat scores.
			final int unmatched = (boardStarted && end == target) ? 0 : 1;

			// Category 0 gets one half's pips for the bottom seat, except in the tutorial or while
			// events are suppressed.
			if (seatKinds[currentPlayer] == 3 && !suppressEvents && !tutorialMode) {
				points = unmatched != 0 ? target : ((speed == -1) ? tileFamilyA[tileIndex] : tileFamilyB[tileIndex]);
				ScreenManager.categoryScores[0] += points;
			}

			// Staying on an x run only advances x; turning onto an x or y run shifts the head onto
			// the new run and swaps laneSize to that run's metrics.
			if (dirIndex == side) {
				if (dirIndex == 0) {
					lanePos[lane][0] += (laneSize[lane][1] + laneMetrics[side][0]) * speed;
				}
			} else if (dirIndex == 0) {
				if (!stopActors[laneStop[lane]].contains(lanePos[lane][0], lanePos[lane][1])) {
					laneStop[lane] += step;
				}
				lanePos[lane][0] += (laneMetrics[dirIndex][0] + laneMetrics[side][1]) * step;
				laneSize[lane][2] = laneMetrics[side][2];
				laneSize[lane][5] = laneMetrics[side][4];
				laneSize[lane][1] = laneSize[lane][2] >> 1;
				laneSize[lane][4] = laneSize[lane][5] >> 1;
			} else {
				lanePos[lane][0] += laneCurve[laneStop[lane] % 7] * step;
				lanePos[lane][1] += (laneSize[lane][4] + laneMetrics[side][4]) * step;
				laneSize[lane][2] = laneMetrics[side][1];
				laneSize[lane][5] = laneMetrics[side][5];
				laneSize[lane][1] = laneSize[lane][2] >> 1;
				laneSize[lane][4] = laneSize[lane][5] >> 1;
			}

			if (side == 0) {
				for (int k = 0; k < 2; k++) {
					if (k == 0) {
						lanePos[lane][0] += laneSize[lane][2] * speed;
					}
				}
				final int x = lanePos[lane][0] - laneMetrics[side][0] * speed;

				if (!stopActors[laneStop[lane]].contains(x, lanePos[lane][1])) {
					laneStop[lane] += speed;
				}

				final int frame = laneStop[lane] % 7;

				int offsetBase = unmatched != 0 ? 2 : 9;
				tileActors[actorIndex].sprites[0].setFrame(offsetBase + frame, false, false);
				tileActors[actorIndex].position[0] = x - laneMetrics[side][1] - laneOffsets[frame][0];
				tileActors[actorIndex].position[1] = lanePos[lane][1] - laneMetrics[side][4] - laneOffsets[frame][1];
				hintActors[lane].position[0] = lanePos[lane][0] + laneMetrics[side][0] * speed;
				hintActors[lane].position[1] = lanePos[lane][1];
			} else {
				int frame = laneStop[lane] % 7;

				if (dirIndex == 1) {
					lanePos[lane][0] += laneCurve[frame] * speed;
				}
				final int dirOff = (speed == -1) ? 1 : 0;

				for (int k = 0; k < 2; k++) {
					if (dirIndex == 1 || k > 0) {
						lanePos[lane][1] += laneMetrics[side][4] * speed;
					}

					final int other = (dirOff + 1) % 2;

					if (k > 0) {
						lanePos[lane][0] += laneFrameOffsets[frame][other][0] - laneFrameOffsets[frame][dirOff][0];
					}
				}
				final int sideBase = unmatched != 0 ? 16 : 23;
				tileActors[actorIndex].sprites[0].setFrame(sideBase + frame, false, false);
				tileActors[actorIndex].position[0] = lanePos[lane][0] - laneMetrics[side][1] - laneFrameOffsets[frame][(speed == -1) ? 0 : 1][0];

				final int yy = (speed == -1) ? lanePos[lane][1] : lanePos[lane][1] - laneMetrics[side][4];

				tileActors[actorIndex].position[1] = yy - laneMetrics[side][3] - laneOffsets[frame][1];

				hintActors[lane].position[0] = lanePos[lane][0];
				hintActors[lane].position[1] = lanePos[lane][1] + laneMetrics[side][3] * speed;

				if (speed == 1) {
					hintActors[lane].position[1] += laneMetrics[side][3];
				}
			}
		}

		// A double adds twice its pip value to category 0 and 15 to category 1; 0-0 shows +15. The
		// label appears only while scoreVisible, which is true in mode 1.
		if (seatKinds[currentPlayer] == 3 && !suppressEvents) {
			final int x = lanePos[lane][0];
			final int y = lanePos[lane][1];

			if (tileIsDouble[tileIndex]) {
				points = tileFamilyA[tileIndex] << 1;

				if (!tutorialMode) {
					ScreenManager.categoryScores[0] += points;
					ScreenManager.categoryScores[1] += 15;

					if (points == 0) {
						points = 15;
					}
				}
			}

			if (points > 0 && scoreVisible) {
				scoreLabel.showText("+" + points, x, y, 0xff00);
				scoreLabel.moveTo(2, (points == 15) ? -1 : 1, 0, y - scoreRise, 0, scoreStep);
			}
		}

		tileActors[actorIndex].sprites[0].setSequence(tileIndex);
		tileActors[actorIndex].anchor = 1;
		// actorIndex counts board tiles, so board actors fill from index 0 upward while the hand
		// uses the top end down from 27.
		Actor.addActor(moveAnim[stepIndex[lane]], laneSteps[lane][stepIndex[lane]], tileActors[actorIndex]);
		actorIndex++;

		// After the opening tile both end hints start at the same row, the right one a tile width
		// further along.
		if (actorIndex == 1) {
			hintActors[1].position[0] = hintActors[lane].position[0] + laneMetrics[across ? 1 : 0][2];
			hintActors[1].position[1] = hintActors[lane].position[1];
		}
	}

	/**
	 * Works out where a lane's next tile goes before tryPlay records it. When the run is used up
	 * it moves to the next schedule entry and passes animateMove both the old and new run.
	 * stepRemain then drops by 2 for a plain tile or 1 for a crosswise double, e.g. a run of 4
	 * takes two plain tiles before the lane moves on.
	 */
	private static void advanceStep(int lane, int tileIndex) {
		boolean across = tileIsDouble[tileIndex];
		tileActors[actorIndex].layer = 1;

		if (stepRemain[lane] <= 1 && !laneAcross[lane]) {
			final int prevRemain = stepRemain[lane];
			final int prevDir = stepDir[lane];
			final int prevSpeed = stepSpeed[lane];
			stepIndex[lane]++;
			stepRemain[lane] = stepSchedule[lane][stepIndex[lane]];

			if (stepRemain[lane] < 0) {
				stepRemain[lane] = -stepRemain[lane];
			}
			stepSpeed[lane] = stepSchedule[lane][stepIndex[lane]] / stepRemain[lane];
			stepDir[lane] = stepPattern[stepIndex[lane]];

			// A double that starts a new direction is laid lengthwise instead of crosswise.
			if (across && prevDir != stepDir[lane]) {
				across = false;
			}

			// After a y run the head's stop is found again by scanning stopActors for the one
			// containing the head.
			if (prevDir == 1) {
				int idx;
				for (idx = 0; idx < stopCount && !stopActors[idx].contains(lanePos[lane][0], lanePos[lane][1]); idx++) {
				}
				laneStop[lane] = idx;
			}

			// A remainder of 1 means half a tile was left, so the tile straddles the turn and
			// animateMove gets both runs.
			if (prevRemain == 1) {
				// Turning from an x run into a y run swaps the laneSteps values on either side of
				// the turn, and the actor layers to match.
				if (prevDir == 0 && stepDir[lane] == 1) {
					final int nextLayer = laneSteps[lane][stepIndex[lane]];
					final int prevLayer = laneSteps[lane][stepIndex[lane] - 1];

					for (int k = stepIndex[lane]; k < maxSteps && laneSteps[lane][k] == nextLayer; k++) {
						laneSteps[lane][k] = prevLayer;
					}

					for (int k = stepIndex[lane] - 1; k > -1 && laneSteps[lane][k] == prevLayer; k--) {
						laneSteps[lane][k] = nextLayer;
					}

					Actor.swapLayers(prevLayer, nextLayer);
				}

				animateMove(lane, tileIndex, prevDir, prevSpeed, across, stepDir[lane], stepSpeed[lane]);
			} else {
				stepRemain[lane]--;

				if (prevRemain < 0 && prevDir != stepDir[lane]) {
					final int k = stepIndex[lane] + 1;
					int length = stepSchedule[lane][k];

					if (length < 0) {
						length = -length;
					}
					final int speed = stepSchedule[lane][k] / length;

					if (prevSpeed == speed) {
						stepSchedule[lane][k] = (length - 1) * speed;
					}
				}
				animateMove(lane, tileIndex, stepDir[lane], stepSpeed[lane], across, stepDir[lane], stepSpeed[lane]);
			}
		} else {
			animateMove(lane, tileIndex, stepDir[lane], stepSpeed[lane], across, stepDir[lane], stepSpeed[lane]);
		}
		laneAcross[lane] = across;
		stepRemain[lane] -= across ? 1 : 2;

		// Records the newest tile's actor and lane for checkPromotion, handleMoveAction and the
		// side markers.
		laneLastStep[lane] = actorIndex - 1;
		activeLane = lane;
	}

	/**
	 * True when all eight halves of both end values are on the board, e.g. both ends 3 with all
	 * seven tiles holding a 3 played, so no tile can match.
	 */
	private static boolean bothEndsFull() {
		boolean full = false;

		if (usedCounts[leftValue] == 8 && usedCounts[rightValue] == 8) {
			full = true;
		}
		return full;
	}

	private static void buildCameraStep(int step) {
		if (step == 0) {
			cameraActor = new Actor();
		} else if (step == 1) {
			savedCamera = new int[2];
		} else if (step >= 2) {
			configureCamera(step - 2);
		}
	}

	/**
	 * cameraSpeed, the pan step per tick, is a quarter of the smaller camera side; e.g. 240 by 320
	 * gives 60.
	 */
	private static void configureCamera(int step) {
		if (step == 0) {
			cameraActor.setBounds(Platform.getWidth(), Platform.getHeight());
		} else if (step == 1) {
			cameraActor.centerOn(trackActor);
		} else if (step == 2) {
			cameraSpeed = cameraActor.size[0] / 4;

			if (cameraActor.size[1] / 4 < cameraSpeed) {
				cameraSpeed = cameraActor.size[1] / 4;
			}
		}
	}

	private static void initCamera() {
		cameraActor.attachTo(trackActor);
		cameraActor.centerOn(trackActor);
		cameraActor.flags[4] = true;

		Actor.cameraFollow = true;
		Actor.cameraTarget = cameraActor;
	}

	private static void clearCamera() {
		cameraActor = null;
		savedCamera = null;
	}

	/**
	 * Stores the camera spot so the pan can return there, shows all four edge indicators and the
	 * side panel, and hides the pointer.
	 */
	private static void beginPan() {
		savedCamera[0] = cameraActor.position[0];
		savedCamera[1] = cameraActor.position[1];

		setAllVisible(true);

		handActor.visible = false;
		panY = 0;
		panX = 0;

		panelVisible = true;
	}

	/**
	 * In side choice (phase 4) the left and right indicators stay on; the pointer comes back only
	 * when the player has a playable tile.
	 */
	private static void endPan() {
		setAllVisible(false);

		if (phases[1] == 4) {
			borderActors[0].visible = true;
			borderActors[1].visible = true;
		}

		if (playableCounts[currentPlayer] > 0) {
			handActor.visible = true;
		}

		panY = 0;
		panX = 0;
		panelVisible = false;
	}

	/**
	 * While panning, code 53 ends the pan and returns the camera to where it began; 52/54 and
	 * 50/56 set the x and y direction on press (type 0) and clear it on release (type 1).
	 */
	private static void handleArrowKey(int type, int key) {
		final int code = Platform.toKeyChar(key);

		if (type == 0) {
			if (code == 53) {
				setInputMode(3);
				endPan();
				cameraActor.moveTo(1, 0, savedCamera[0], savedCamera[1], -1, -1, true);
			} else if (code == 52) {
				panX = -1;
			} else if (code == 54) {
				panX = 1;
			} else if (code == 50) {
				panY = -1;
			} else if (code == 56) {
				panY = 1;
			}
		} else if (type == 1) {
			if (code == 52 || code == 54) {
				panX = 0;
			} else if (code == 50 || code == 56) {
				panY = 0;
			}
		}
	}

	private static void updateCameraEdges() {
		// Each indicator shows whether the camera can still scroll that way; a held direction
		// moves the target by cameraSpeed per tick, e.g. panX -1 with speed 60 moves 60 left.
		if (inputMode == 1 || tutorialArmed) {
			borderActors[0].visible = cameraActor.position[0] > cameraActor.minPos[0];
			borderActors[1].visible = cameraActor.position[0] < cameraActor.maxPos[0];
			borderActors[2].visible = cameraActor.position[1] > cameraActor.minPos[1];
			borderActors[3].visible = cameraActor.position[1] < cameraActor.maxPos[1];

			if (panX != 0 || panY != 0) {
				int x = cameraActor.position[0];
				int y = cameraActor.position[1];

				if (panX != 0) {
					x += cameraSpeed * panX;
				}
				if (panY != 0) {
					y += cameraSpeed * panY;
				}
				cameraActor.moveTo(1, 0, x, y, -1, -1, true);
			}
		}
	}

	/**
	 * Puts each tile id 0..27 into a random empty slot, retrying while the slot is taken, so the
	 * deck ends as a full permutation with deckSize 28; retries grow as slots fill.
	 */
	private static void shuffleDeck() {
		if (deckOrder == null) {
			deckOrder = new int[28];
		}
		deckSize = 0;

		for (int i = 0; i < deckOrder.length; i++) {
			deckOrder[i] = -1;
		}

		for (int i = 0; i < 28; i++) {
			int slot;
			do {
				slot = random() % 28;
			} while (deckOrder[slot] != -1);
			deckOrder[slot] = i;
			deckSize++;
		}
	}

	/**
	 * Takes the top tile at deckSize - 1 and marks that slot empty; callers must check deckSize >
	 * 0 first, as handleTurnTimeout does before drawing.
	 */
	private static int popDeck() {
		final int tile = deckOrder[--deckSize];
		deckOrder[deckSize] = -1;

		return tile;
	}

	/**
	 * Slot 3 at 1 returns to idle once camera flag 3 is clear and scoreActor has run 1600 ms.
	 */
	private static void checkWinCondition() {
		switch (phases[3]) {
			case 1:
				if (!cameraActor.flags[3] && scoreActor.animTime >= 1600) {
					setSlot(3, 99);
				}
				break;
			default:
				break;
		}
	}

	private static void onRoundEnd(int phase) {
		switch (phase) {
			case 1:
				setSlot(3, 99);
				break;
			default:
				break;
		}
	}

	private static void clearPlayer() {
		scoreActor = null;
	}

	/**
	 * Steps 0 to 9; 5 and later need seatPanels, the track, the camera and stops from earlier
	 * loading.
	 */
	private static void loadPathStage(int step) {
		if (step == 0) {
			pathRemain = new int[3];
			pathDir = new int[3];
		} else if (step == 1) {
			pathTally = new int[3][7];
		} else if (step == 2) {
			pathWeights = new int[21];
		} else if (step == 3) {
			seatKinds = new int[4];
		} else if (step == 4) {
			seatX = new int[4];
			seatY = new int[4];
		} else if (step >= 5) {
			initPathStage(step - 5);
		}
	}

	private static void initPathStage(int step) {
		if (step == 0) {
			for (int i = 0; i < 3; i++) {
				seatPanels[i].attachTo(trackActor);
			}
		} else if (step == 1) {
			rowY = trackActor.position[1];
		} else if (step == 2) {
			handY = rowY + (tileHeight >> 2);
		} else if (step == 3) {
			// If the camera sits at or heads for seat 3, it is sent to the recomputed seat so it
			// keeps following it.
			final boolean sameSeat = (cameraActor.position[0] == seatX[3] && cameraActor.position[1] == seatY[3]) || (cameraActor.target[0] == seatX[3] && cameraActor.target[1] == seatY[3]);

			seatX[3] = stopActors[lastStop].position[0];
			seatY[3] = handY - tileOffsetX + (46 - (cameraActor.origin[1] - Platform.getHalfHeight()));

			if (sameSeat) {
				cameraActor.moveTo(1, 0, seatX[3], seatY[3], -1, -1, true);
			}
		} else if (step == 4) {
			resetHandSeats();
		}
	}

	/**
	 * Outside mode 2, seats 0..2 sit at stop 0, stop lastStop and stop 6, seat 3 above the start
	 * stop; in mode 2 every seat uses seat 3's spot.
	 */
	private static void resetHandSeats() {
		if (gameMode != 2) {
			seatX[3] = stopActors[lastStop].position[0];
			seatX[0] = stopActors[0].position[0];
			seatY[1] = stopActors[lastStop].position[1];
			seatX[2] = stopActors[6].position[0];
			seatY[0] = trackActor.position[1];
			seatX[1] = seatX[3];
			seatY[2] = seatY[0];
		} else {
			for (int i = 0; i < 4; i++) {
				if (i != 3) {
					seatX[i] = seatX[3];
					seatY[i] = seatY[3];
				}
			}
		}
	}

	/**
	 * Allocates per-player arrays of playerCount length for each level. Mode 2 makes every player
	 * human, otherwise only player 0. Computer weighting comes from levelOffsets[level] in mode 1
	 * or difficultyOffsets[difficulty] otherwise, e.g. -2 gives pathRemain 2 and pathDir -1.
	 */
	private static void initBoardState() {
		pendingChoice = false;
		idleTurns = 0;
		handTiles = new int[playerCount][28];
		handCounts = new int[playerCount];
		playableIdx = new int[playerCount][28];

		playableCounts = new int[playerCount];
		boardStarted = false;
		isHuman = new boolean[playerCount];

		if (gameMode == 2) {
			for (int i = 0; i < playerCount; i++) {
				isHuman[i] = true;
			}
		} else {
			isHuman[0] = true;

			for (int i = 1; i < playerCount; i++) {
				isHuman[i] = false;
			}

			ScreenManager.setCommands(27, 0, 9, 0);
		}

		int step;

		if (gameMode == 1) {
			step = levelOffsets[level];
		} else {
			step = difficultyOffsets[difficulty];
		}
		int dir = 1;
		if (step < 0) {
			step = -step;
			dir = -1;
		}

		for (int i = 0; i < 3; i++) {
			pathRemain[i] = step;
			pathDir[i] = dir;

			for (int k = 0; k < 7; k++) {
				pathTally[i][k] = 0;
			}
		}

		for (int i = 0; i < 3; i++) {
			seatPanels[i].visible = false;

			Actor.addActor(1, 1, seatPanels[i]);
		}
		handCount = 0;

		resetHandSeats();

		// Written directly so no turn handler runs before dealing.
		phases[1] = 99;
	}

	private static void clearBoardData() {
		seatX = null;
		seatY = null;
		seatPanels = null;
		seatKinds = null;
		pathRemain = null;
		pathDir = null;
		pathTally = null;
		pathWeights = null;
	}

	/**
	 * Deals count tiles round-robin from the deck top, 7 each for two players and 5 for three or
	 * four. Bottom-seat tiles fill tileActors from 27 down; other seats add to the pip tally and
	 * show a panel whose sequence is count - 1.
	 */
	private static void dealTiles() {
		int count;
		if (playerCount == 2) {
			count = 7;
		} else {
			count = 5;
		}

		// Centres count + 1 tile widths on the track origin, e.g. 7 tiles of width 20 start at
		// origin - 80; layoutHand later re-centres the hand.
		final int startX = trackActor.origin[0] - ((count * tileWidth + tileWidth) >> 1);
		handBoundary = 28 - count;

		for (int round = 0; round < count; round++) {
			for (int player = 0; player < playerCount; player++) {
				final int tile = popDeck();
				handTiles[player][handCounts[player]] = tile;
				handCounts[player]++;

				if (seatKinds[player] == 3) {
					final Actor actor = tileActors[27 - round];

					actor.placeAt(startX + round * tileWidth, rowY);
					actor.layer = 2;
					actor.sprites[0].setFrame(0, false, false);
					actor.sprites[1].setFrame(1, false, false);
					actor.sprites[1].setSequence(tile);
					actor.visible = true;

					Actor.addActor(0, 9, actor);
					handCount++;
				} else {
					rememberTile(player, tile, 1);
				}
			}
		}

		for (int player = 0; player < playerCount; player++) {
			if (seatKinds[player] != 3) {
				seatPanels[seatKinds[player]].sprite.setSequence(count - 1);
				seatPanels[seatKinds[player]].visible = true;
			}
		}

		for (int player = 0; player < playerCount; player++) {
			refreshPlayable(player);
		}
		resetHandVisuals();
		layoutHand(false);
	}

	/**
	 * The player holding the tile ranked earliest in tileDealOrder opens, so the highest double
	 * held leads; startIndex is its hand position, used by refreshPlayable. In mode 2 the overlay
	 * for that player opens and seats rotate to them.
	 */
	private static void pickFirstPlayer() {
		int bestIndex = 27;

		startIndex = 27;
		startPlayer = 0;

		for (int player = 0; player < playerCount; player++) {
			for (int i = 0; i < handCounts[player]; i++) {
				for (int k = 0; k < 28; k++) {
					if (tileDealOrder[k] == handTiles[player][i] && k < bestIndex) {
						bestIndex = k;
						startPlayer = player;
						startIndex = i;
					}
				}
			}
		}
		currentPlayer = startPlayer;

		if (gameMode == 2) {
			ScreenManager.buildLevelScreen();
			ScreenManager.openOverlay(6);
			advancePlayer(false);
		}
	}

	/**
	 * Before the opening tile only the opener's start tile counts; afterwards every tile
	 * getPlayState accepts.
	 */
	private static void refreshPlayable(int player) {
		playableCounts[player] = 0;

		for (int i = 0; i < handCounts[player]; i++) {
			if (boardStarted) {
				if (getPlayState(handTiles[player][i]) != 0) {
					playableIdx[player][playableCounts[player]] = i;
					playableCounts[player]++;
				}
			} else if (i == startIndex && player == startPlayer) {
				playableIdx[player][playableCounts[player]] = i;
				playableCounts[player]++;
			}
		}
	}

	/**
	 * Runs each tick of turn phase 2. With nothing playable the player passes when variant isn't 0
	 * or the deck is empty, else draws through phase 6 then 5; the 4th, 7th and 11th draws in a
	 * row open dialogs voiced by a random other seat. With a play requested, a human whose tile
	 * fits both ends goes to side choice (phase 4).
	 */
	private static void handleTurnTimeout() {
		if (playableCounts[currentPlayer] == 0) {
			if (variant != 0 || playableCounts[currentPlayer] != 0 || deckSize <= 0) {
				pendingChoice = false;
				idleTurns = 0;
				endTurn();
				ScreenManager.openDialog(560, 1, 3, seatKinds[currentPlayer]);
				return;
			}

			idleTurns++;
			int other;

			// Retries until it differs from currentPlayer, so at least two players are needed.
			while ((other = random() % playerCount) == currentPlayer) {
			}

			if (!ScreenManager.achieved[3] && !ScreenManager.newAchievements[3] && idleTurns == 4 && isHuman[currentPlayer] && gameMode == 1) {
				ScreenManager.newAchievements[3] = true;
			}

			if (idleTurns == 4) {
				ScreenManager.openDialog(564, 1, 6, seatKinds[other]);

				if (gameMode != 2) {
					setSlot(1, 99);
					return;
				}
			} else if (idleTurns == 7) {
				ScreenManager.openDialog(565, 1, 6, seatKinds[other]);

				if (gameMode != 2) {
					setSlot(1, 99);
					return;
				}
			} else {
				if (idleTurns != 11) {
					setSlot(1, 6);
					return;
				}
				ScreenManager.openDialog(566, 1, 6, seatKinds[other]);

				if (gameMode != 2) {
					setSlot(1, 99);
					return;
				}
			}
		} else if (endRequested) {
			pendingChoice = false;
			idleTurns = 0;

			// isHuman is tested before getChosenIndex, so a computer's choice, which changes its
			// tally, is made once, inside playSelected.
			if (boardStarted && isHuman[currentPlayer] && getPlayState(handTiles[currentPlayer][getChosenIndex()]) == 3) {
				setSlot(1, 4);
				return;
			}
			playSelected(-1);
		}
	}

	/** Records the pips of a tile for the AI opponent's memory. */
	private static void rememberTile(int player, int tile, int delta) {
		// Player 1 maps to index 0, so player must be 1 or more; doubles count their value once.
		player--;

		if (pathRemain[player] >= 1) {
			pathTally[player][tileFamilyA[tile]] += delta;

			if (!tileIsDouble[tile]) {
				pathTally[player][tileFamilyB[tile]] += delta;
			}
		}
	}

	/**
	 * Weights each playable tile as its pip sum plus pathDir times the tally of its values, plus
	 * 12 times pathDir for a double when pathRemain is 2 or more, and keeps the highest with later
	 * tiles winning ties; e.g. dir -1, tile 3-5 with tallies 2 and 1 gives 8 - 2 - 1 = 5. With one
	 * playable tile or pathRemain 0 the first playable tile is taken.
	 */
	private static int chooseAiTile(int player) {
		int best = 0;

		if (playableCounts[player] > 1) {
			final int prev = player - 1;

			if (pathRemain[prev] != 0) {
				for (int i = 0; i < playableCounts[player]; i++) {
					final int tile = handTiles[player][playableIdx[player][i]];

					pathWeights[i] = tileFamilyA[tile] + tileFamilyB[tile];

					if (pathRemain[prev] >= 1) {
						pathWeights[i] = pathWeights[i] + pathDir[prev] * pathTally[prev][tileFamilyA[tile]];

						if (!tileIsDouble[tile]) {
							pathWeights[i] = pathWeights[i] + pathDir[prev] * pathTally[prev][tileFamilyB[tile]];
						}
					}
					if (pathRemain[prev] >= 2 && tileIsDouble[tile]) {
						pathWeights[i] = pathWeights[i] + pathDir[prev] * 12;
					}

					if (pathWeights[i] >= pathWeights[best]) {
						best = i;
					}
				}
			}
		}
		rememberTile(player, handTiles[player][playableIdx[player][best]], -1);

		return playableIdx[player][best];
	}

	private static void playTile(int player, int index, boolean left, boolean flipped) {
		// advanceStep runs before tryPlay because animateMove reads the end values and
		// boardStarted before they change.
		advanceStep(left ? 0 : 1, handTiles[player][index]);
		final boolean played = tryPlay(handTiles[player][index], left, flipped);

		if (played) {
			if (!tutorialMode) {
				turnPlayed = true;
			}

			usedCounts[tileFamilyA[handTiles[player][index]]]++;
			usedCounts[tileFamilyB[handTiles[player][index]]]++;

			// A human double other than 0-0 in mode 1 queues the +15 label shown by
			// updateHighlight.
			if (gameMode == 1 && tileIsDouble[handTiles[player][index]] && isHuman[player] && handTiles[player][index] != 0) {
				scoreEventPending = true;
			}

			// Later tiles shift down one place to close the gap.
			for (int i = 0; i < handCounts[player]; i++) {
				if (i >= index) {
					handTiles[player][i] = handTiles[player][i + 1];
				}
			}
			handCounts[player]--;
			Platform.playFeedback();

			if (tutorialMode) {
				ScreenManager.setCommands(-1, -1, 14, 3);
				return;
			}
			ScreenManager.setCommands(-1, -1, 9, 0);
		}
	}

	/**
	 * Moves to the next player modulo playerCount; in mode 2 seats rotate so that player is at the
	 * bottom, the hand is reloaded and panels show the others' counts.
	 */
	private static void advancePlayer(boolean next) {
		if (next) {
			currentPlayer++;
			currentPlayer %= playerCount;
		}

		if (gameMode == 2) {
			setSeatsForTurn(currentPlayer);
			updateMoves();

			for (int i = 0; i < playerCount; i++) {
				if (seatKinds[i] != 3) {
					seatPanels[seatKinds[i]].sprite.setSequence(handCounts[i] - 1);
				}
			}
		}

		if (!tutorialMode) {
			turnPlayed = false;
		}
	}

	/**
	 * Gives the turn's player seat 3 and the others panels 0..2 in rotation, showing the used
	 * panels. With two players the other always takes panel 1. e.g. three players, turn 1: player
	 * 0 panel 2, player 1 bottom, player 2 panel 0.
	 */
	private static void setSeatsForTurn(int turn) {
		for (int i = 0; i < 3; i++) {
			if (seatKinds[i] != 3) {
				seatPanels[seatKinds[i]].visible = false;
			}
		}

		if (playerCount == 2) {
			final int current = turn % playerCount;
			final int other = (1 + turn) % playerCount;
			seatKinds[current] = 3;

			seatKinds[other] = 1;
			seatPanels[seatKinds[other]].visible = true;
			return;
		}

		switch (turn) {
			case 0:
				seatKinds[0] = 3;
				seatKinds[1] = 0;
				seatKinds[2] = 1;
				seatPanels[0].visible = true;
				seatPanels[1].visible = true;

				if (playerCount == 4) {
					seatKinds[3] = 2;
					seatPanels[2].visible = true;
					break;
				}
				seatPanels[2].visible = false;
				break;

			case 1:
				seatKinds[0] = 2;
				seatKinds[1] = 3;
				seatKinds[2] = 0;
				seatPanels[2].visible = true;
				seatPanels[0].visible = true;

				if (playerCount == 4) {
					seatKinds[3] = 1;
					seatPanels[1].visible = true;
					break;
				}
				seatPanels[1].visible = false;
				break;

			case 2:
				seatKinds[0] = 1;
				seatKinds[1] = 2;
				seatKinds[2] = 3;
				seatPanels[1].visible = true;
				seatPanels[2].visible = true;

				if (playerCount == 4) {
					seatKinds[3] = 0;
					seatPanels[0].visible = true;
					break;
				}
				seatPanels[0].visible = false;
				break;

			case 3:
				if (playerCount == 4) {
					seatKinds[0] = 0;
					seatKinds[1] = 1;
					seatKinds[2] = 2;
					seatKinds[3] = 3;
					seatPanels[0].visible = true;
					seatPanels[1].visible = true;
					seatPanels[2].visible = true;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Turn machine on slot 1: 1 camera to the seat, 2 choose or draw, 3 back to the round check, 4
	 * side choice, 5 draw animation, 6 start a draw, 7 check the next player.
	 */
	private static void updateAnimation() {
		switch (phases[1]) {
			case 1:
				if (!cameraActor.flags[3]) {
					if (tutorialMode) {
						setSlot(1, 2);
					} else {
						startPhase(1, 2, 500);
					}
				}
				break;

			case 2:
				handleTurnTimeout();
				break;

			case 3:
				setSlot(0, 3);
				setSlot(1, 99);
				break;

			case 5:
				// Waits for the draw animation to run 1000 ms, or a skip, then hands back to phase
				// 2 without its entry handler.
				if (skipRequested || (!cameraActor.flags[3] && activeActor.animTime >= 1000)) {
					handleTurnEvent(5);
				}
				break;

			case 6:
				if (ScreenManager.newAchievements[5] && isHuman[currentPlayer]) {
					ScreenManager.newAchievements[5] = false;
				}
				setSlot(1, 5);
				break;

			// If the next player holds nothing that fits while the current player still has tiles,
			// dialog 568 shows for the next seat; otherwise the round check runs.
			case 7: {
				int found = 0;
				final int next = (currentPlayer + 1) % playerCount;

				for (int i = 0; i < handCounts[next]; i++) {
					if (getPlayState(handTiles[next][i]) != 0) {
						found = 1;
					}
				}

				if (found == 0 && handCounts[currentPlayer] > 0) {
					ScreenManager.openDialog(568, 1, 3, seatKinds[next]);
				} else {
					setSlot(1, 3);
				}
				break;
			}

			default:
				break;
		}
	}

	private static void handlePhaseEvent(int event) {
		switch (event) {
			case 1:
				meterVisible = false;

				if (!isHuman[currentPlayer]) {
					resumeMode(true);
				}
				cameraActor.moveTo(1, 0, seatX[seatKinds[currentPlayer]], seatY[seatKinds[currentPlayer]], -1, -1, true);
				break;

			// Works out which ends the player can reach; for a human after the opening tile, hint
			// frames 1 or 0 show each end as reachable or not and the side markers turn on.
			case 2: {
				refreshPlayable(currentPlayer);
				endRequested = !isHuman[currentPlayer];

				final boolean[] sides = new boolean[2];

				for (int i = 0; i < playableCounts[currentPlayer]; i++) {
					final int fa = tileFamilyA[handTiles[currentPlayer][playableIdx[currentPlayer][i]]];
					final int fb = tileFamilyB[handTiles[currentPlayer][playableIdx[currentPlayer][i]]];

					if (!sides[1]) {
						sides[1] = (fb == rightValue || fa == rightValue);
					}

					if (!sides[0]) {
						sides[0] = (fb == leftValue || fa == leftValue);
					}
				}

				if (isHuman[currentPlayer] && actorIndex > 0) {
					for (int i = 0; i < 2; i++) {
						hintActors[i].sprite.setFrame(sides[i] ? 1 : 0, false, false);
						hintActors[i].visible = true;
					}
					bannerShown = true;
				}

				if (isHuman[currentPlayer]) {
					updateMoves();
					setInputMode(3);
				}

				if (roundEnding) {
					roundEnding = false;
					nextTutorialStep();
					return;
				}
				break;
			}

			case 4:
				borderActors[0].visible = true;
				borderActors[1].visible = true;
				break;

			// Draws a tile, then animates it: the bottom seat's new tile blinks with the camera
			// brought to it if off screen, while a panel seat flips between its new and old
			// counts.
			case 5:
				placeTile();

				if (!skipRequested) {
					if (seatKinds[currentPlayer] == 3) {
						activeActor = tileActors[handBoundary];

						if (!cameraActor.canMoveTo(activeActor.position[0], seatY[3], activeActor.origin[0], activeActor.origin[1], activeActor.anchor)) {
							cameraActor.moveTo(1, 0, activeActor.position[0], seatY[3], -1, -1, true);
						}
						activeActor.startEffect(2, 200);
					} else {
						activeActor = seatPanels[seatKinds[currentPlayer]];
						cameraActor.moveTo(1, 0, seatX[seatKinds[currentPlayer]], seatY[seatKinds[currentPlayer]], 24, 24);
						activeActor.animateFrames(2, 200, new int[] { handCounts[currentPlayer] - 1, handCounts[currentPlayer] - 2 });
					}

					if (isHuman[currentPlayer]) {
						setInputMode(3);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Exit handlers: leaving 1 shows the meter strip for a panel seat outside mode 2, leaving 4
	 * hides the side indicators, leaving 5 stops the animation and returns to phase 2.
	 */
	private static void handleTurnEvent(int event) {
		switch (event) {
			case 1:
				if (gameMode != 2 && seatKinds[currentPlayer] != 3) {
					meterVisible = true;
					meter.setFrame(seatKinds[currentPlayer], true, false);
				}
				break;

			case 4:
				borderActors[0].visible = false;
				borderActors[1].visible = false;
				break;

			case 5:
				if (activeActor != null) {
					activeActor.stop();
				}
				phases[1] = 2;
				endRequested = !isHuman[currentPlayer];

				if (seatKinds[currentPlayer] == 3) {
					bannerShown = true;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Restyles the bottom hand: sequences 1, 2 and 3 for the two ends and the middle (4 for a lone
	 * tile), then playable tiles are lifted to handY with 8 alone, 5 starting, 6 ending and 7
	 * inside a run of adjacent positions; e.g. positions 1, 2, 3 and 5 get 5, 7, 6 and 8. Mode 2
	 * first reloads the current player's hand.
	 */
	private static void updateMoves() {
		if (gameMode == 2) {
			refreshPlayable(currentPlayer);

			final int spare = 28 - handCounts[currentPlayer];

			// Actors between the old and new boundary are hidden when the hand shrank.
			if (spare > handBoundary) {
				for (int i = handBoundary; i < spare; i++) {
					tileActors[i].visible = false;
				}
			}
			handBoundary = spare;
			handCount = handCounts[currentPlayer];
			layoutHand(false);
		}

		for (int i = 27; i >= handBoundary; i--) {
			int seq;

			if (i == 27) {
				seq = 1;
			} else if (i == handBoundary) {
				seq = 2;
			} else {
				seq = 3;
			}
			tileActors[i].sprites[0].setSequence(seq);

			if (gameMode == 2) {
				tileActors[i].sprites[1].setSequence(handTiles[currentPlayer][27 - i]);
				tileActors[i].visible = true;
				tileActors[i].position[1] = rowY;
			}
		}

		if (handCount == 1) {
			tileActors[handBoundary].sprites[0].setSequence(4);
		}

		if (playableCounts[currentPlayer] > 0) {
			for (int i = 0; i < playableCounts[currentPlayer]; i++) {
				final Actor actor = tileActors[27 - playableIdx[currentPlayer][i]];
				int seq;

				if (i == 0) {
					if (i < playableCounts[currentPlayer] - 1) {
						if (playableIdx[currentPlayer][i + 1] - 1 == playableIdx[currentPlayer][i]) {
							seq = 5;
						} else {
							seq = 8;
						}
					} else {
						seq = 8;
					}
				} else if (playableIdx[currentPlayer][i - 1] + 1 == playableIdx[currentPlayer][i]) {
					if (i < playableCounts[currentPlayer] - 1) {
						if (playableIdx[currentPlayer][i + 1] - 1 == playableIdx[currentPlayer][i]) {
							seq = 7;
						} else {
							seq = 6;
						}
					} else {
						seq = 6;
					}
				} else if (i < playableCounts[currentPlayer] - 1) {
					if (playableIdx[currentPlayer][i + 1] - 1 == playableIdx[currentPlayer][i]) {
						seq = 5;
					} else {
						seq = 8;
					}
				} else {
					seq = 8;
				}

				actor.sprites[0].setSequence(seq);
				actor.position[1] = handY;
			}
			selectedIndex = 0;

			focusCurrentTile();
		}
	}

	/**
	 * Code 50 starts a pan when the bottom human is choosing and hasn't played. In side choice 53
	 * and 52 pick the left end and 54 the right. Otherwise 53 requests the play, raw key 48
	 * empties the hand when cheatUnlocked is set, and 52/54 cycle the selection with wraparound,
	 * e.g. three choices at 0 with 52 gives 2.
	 */
	private static void handleDirectionKey(int type, int key) {
		if (type == 0) {
			final int code = Platform.toKeyChar(key);

			if (code == 50 && seatKinds[currentPlayer] == 3 && playableCounts[currentPlayer] > 0 && phases[1] == 2 && isHuman[currentPlayer] && !turnPlayed) {
				setInputMode(1);
				beginPan();
			}

			if (phases[1] == 4) {
				int dir = -1;

				if (code == 53) {
					dir = 0;
				} else if (code == 52) {
					dir = 0;
				} else if (code == 54) {
					dir = 1;
				}

				if (dir != -1) {
					playSelected(dir);
				}
			} else if (code == 53) {
				endRequested = true;
			} else if (key == 48) {
				if (ScreenManager.cheatUnlocked) {
					handCounts[currentPlayer] = 0;
					setSlot(0, 3);
				}
			} else if (playableCounts[currentPlayer] > 1) {
				int index = selectedIndex;

				if (code == 52) {
					if (--index < 0) {
						index = playableCounts[currentPlayer] - 1;
					}
				} else if (code == 54) {
					index = (index + 1) % playableCounts[currentPlayer];
				}

				if (index != selectedIndex) {
					selectedIndex = index;
					focusCurrentTile();
				}
			}
		}
	}

	/**
	 * Humans use the selection; a computer calls chooseAiTile, which updates its tally, so call
	 * this once per play.
	 */
	private static int getChosenIndex() {
		if (isHuman[currentPlayer]) {
			return playableIdx[currentPlayer][selectedIndex];
		}
		return chooseAiTile(currentPlayer);
	}

	/**
	 * side -1 picks the left end when the tile fits it, else the right. After the play slot 2 runs
	 * the placing animation and slot 1 idles.
	 */
	private static void playSelected(int side) {
		final int chosen = getChosenIndex();
		final boolean left = (side == -1) ? (getPlayState(handTiles[currentPlayer][chosen]) == 1 || getPlayState(handTiles[currentPlayer][chosen]) == 3) : (side == 0);
		final boolean flipped = needsFlip(left, handTiles[currentPlayer][chosen]);

		playTile(currentPlayer, chosen, left, flipped);
		setSlot(2, 1);
		setSlot(1, 99);

		if (seatKinds[currentPlayer] == 3) {
			// Each later hand tile's face moves one actor up to fill the gap, and the actor at
			// handBoundary is hidden before the boundary rises.
			for (int i = 27 - playableIdx[currentPlayer][selectedIndex]; i > handBoundary; i--) {
				final Actor previous = tileActors[i - 1];
				tileActors[i].sprites[0].setSequence(previous.sprites[0].sequence);
				tileActors[i].sprites[1].setSequence(previous.sprites[1].sequence);
			}
			handCount--;
			tileActors[handBoundary].visible = false;
			handBoundary++;
			layoutHand(false);
		} else if (handCounts[currentPlayer] == 0) {
			seatPanels[seatKinds[currentPlayer]].visible = false;
		} else {
			seatPanels[seatKinds[currentPlayer]].sprite.setSequence(seatPanels[seatKinds[currentPlayer]].sprite.sequence - 1);
		}
		endTurn();
	}

	/**
	 * Draws the top deck tile into the current hand and adds it to the playable list if it fits.
	 * The bottom seat takes the actor just below handBoundary, restyles the old end tile as a
	 * middle tile, lifts the new one if playable and re-centres; panel seats step their count. End
	 * hints turn on for an end the tile matches.
	 */
	private static void placeTile() {
		final int tile = popDeck();
		handTiles[currentPlayer][handCounts[currentPlayer]] = tile;

		boolean playable = false;

		if (getPlayState(tile) != 0) {
			playable = true;
			playableIdx[currentPlayer][playableCounts[currentPlayer]] = handCounts[currentPlayer];
			playableCounts[currentPlayer]++;

			if (seatKinds[currentPlayer] == 3) {
				selectedIndex = 0;
			}
		}
		handCounts[currentPlayer]++;

		if (seatKinds[currentPlayer] == 3) {
			handBoundary--;
			tileActors[handBoundary].sprites[0].setFrame(0, false, false);

			if (handCount >= 2) {
				tileActors[handBoundary + 1].sprites[0].setSequence(3);
			} else {
				tileActors[handBoundary + 1].sprites[0].setSequence(1);
			}

			if (playable) {
				tileActors[handBoundary].sprites[0].setSequence(8);
			} else {
				tileActors[handBoundary].sprites[0].setSequence(2);
			}
			tileActors[handBoundary].layer = 2;
			tileActors[handBoundary].sprites[1].setFrame(1, false, false);
			tileActors[handBoundary].sprites[1].setSequence(tile);
			tileActors[handBoundary].position[1] = playable ? handY : rowY;
			tileActors[handBoundary].visible = true;

			Actor.addActor(0, 9, tileActors[handBoundary]);
			handCount++;
			layoutHand(playable);
		} else {
			seatPanels[seatKinds[currentPlayer]].sprite.setSequence(seatPanels[seatKinds[currentPlayer]].sprite.sequence + 1);
		}
		final int fa = tileFamilyA[tile];
		final int fb = tileFamilyB[tile];

		if (fa == rightValue || fb == rightValue) {
			hintActors[1].sprite.setFrame(1, false, false);
		}

		if (fa == leftValue || fb == leftValue) {
			hintActors[0].sprite.setFrame(1, false, false);
		}

		if (!isHuman[currentPlayer]) {
			rememberTile(currentPlayer, tile, 1);
		}
	}

	/**
	 * Centres handCount tiles across boardWidth from the track origin, e.g. width 200 with 5 tiles
	 * of 24 starts 40 in; animate also refocuses the selection.
	 */
	private static void layoutHand(boolean animate) {
		final int startX = trackActor.origin[0] + ((boardWidth - handCount * tileWidth) >> 1);

		for (int i = 27; i >= handBoundary; i--) {
			tileActors[i].position[0] = startX + (27 - i) * tileWidth;
		}

		if (animate) {
			focusCurrentTile();
		}
	}

	/**
	 * Humans get a plain hand, input mode 0 and hidden hints and markers; a computer turn restores
	 * the input mode saved before it.
	 */
	private static void endTurn() {
		if (isHuman[currentPlayer]) {
			resetHandVisuals();
			setInputMode(0);

			for (int i = 0; i < 2; i++) {
				hintActors[i].visible = false;
			}
			bannerShown = false;
		} else if (!isHuman[currentPlayer]) {
			resumeMode(false);
		}
	}

	private static void resetHandVisuals() {
		for (int i = handBoundary; i < 28; i++) {
			tileActors[i].sprites[0].setSequence(0);
			tileActors[i].position[1] = rowY;
		}

		handActor.visible = false;
	}

	/**
	 * Sums the three score categories and shows the total unless cheatUnlocked is set.
	 */
	private int computeScore() {
		int total = 0;
		for (int i = 0; i < 3; i++) {
			total += ScreenManager.categoryScores[i];
		}

		if (!ScreenManager.cheatUnlocked) {
			showScore(total, true);
		}

		return total;
	}

	private static void buildStageActors(int step) {
		if (step == 0) {
			handActor = new Actor();
			handActor.loadFrames(bannerFrames, true);
		} else if (step == 1) {
			scoreLabel = new Actor();
		} else if (step == 2) {
			hintActors = new Actor[2];

			for (int i = 0; i < 2; i++) {
				hintActors[i] = new Actor();
				hintActors[i].loadFrames(hintFrames, false);
			}
		} else if (step == 3) {
			meterPos = new int[3][2];
			meterStep = new int[3];
			meterIncr = new int[3];
			meterCount = new int[3];
		} else if (step >= 4) {
			positionActors(step - 4);
		}
	}

	/**
	 * Steps 0 to 7; 3 does nothing.
	 */
	private static void positionActors(int step) {
		if (step == 0) {
			final int y = cameraActor.origin[1] - borderActors[0].origin[1];

			// The left and right indicators sit 2 px inside the camera edges, centred vertically.
			borderActors[0].setPosition(2, y);
			borderActors[1].setPosition(cameraActor.size[0] - borderActors[0].size[0] - 2, y);
		} else if (step == 1) {
			final int x = cameraActor.origin[0] - borderActors[0].origin[0];

			int top = 0;

			if (0 < MenuScreen.font.getHeight()) {
				top = MenuScreen.font.getHeight();
			}
			borderActors[2].setPosition(x, top + 0);
			borderActors[3].setPosition(x, cameraActor.size[1] - borderActors[0].size[1]);
		} else if (step == 2) {
			ScreenManager.screens[16].setBounds(cameraActor.size[0], ScreenManager.screens[16].height);
		} else if (step == 4) {
			// The score label rises a third of the camera height in tenths, e.g. 320 gives 106 and
			// 10.
			scoreRise = cameraActor.size[1] / 3;
			scoreStep = scoreRise / 10;
		} else if (step == 5) {
			meter.setFrame(0, true, false);

			meterPos[0][0] = 0;
			meterPos[0][1] = 0;
			meterStep[0] = 1;
			meterIncr[0] = meter.getHeight();
			// Each meter row repeats one frame along an edge, rows 0 and 2 down the left and right
			// and row 1 across the top; the count rounds up to cover the edge, e.g. 320 high with
			// 48-high frames gives 7.
			meterCount[0] = cameraActor.size[1] / meterIncr[0];

			if (cameraActor.size[1] % meter.getHeight() > 0) {
				meterCount[0]++;
			}
		} else if (step == 6) {
			meter.setFrame(1, true, false);

			meterPos[1][0] = 0;
			meterPos[1][1] = 0;
			meterStep[1] = 0;
			meterIncr[1] = meter.getWidth();
			meterCount[1] = cameraActor.size[0] / meterIncr[1];

			if (cameraActor.size[0] % meter.getWidth() > 0) {
				meterCount[1]++;
			}
		} else if (step == 7) {
			meter.setFrame(2, true, false);

			meterPos[2][0] = cameraActor.size[0];
			meterPos[2][1] = 0;
			meterStep[2] = 1;
			meterIncr[2] = meter.getHeight();
			meterCount[2] = cameraActor.size[1] / meterIncr[2];

			if (cameraActor.size[1] % meter.getHeight() > 0) {
				meterCount[2]++;
			}

			if (meterVisible) {
				meter.setFrame(seatKinds[currentPlayer], true, false);
			}
		}
	}

	/**
	 * Registers the pointer, edge indicators, score label and hints for this level; the label is
	 * used only in mode 1.
	 */
	private static void initSpritesForScreen() {
		handActor.flags[0] = true;
		Actor.addActor(1, 9, handActor);

		for (int i = 0; i < 4; i++) {
			borderActors[i].visible = false;
			Actor.addActor(borderActors[i]);
		}
		panelVisible = false;
		scoreEventPending = false;

		Actor.addActor(1, 9, scoreLabel);
		scoreVisible = gameMode == 1;

		for (int i = 0; i < 2; i++) {
			hintActors[i].visible = false;

			Actor.addActor(1, 1, hintActors[i]);
		}
		meterVisible = false;
	}

	private static void clearLevelDataAll() {
		bannerFrames = null;
		handActor = null;
		borderActors = null;
		hintFrames = null;
		hintActors = null;
		scoreLabel = null;

		if (meter != null) {
			meter.release();
			meter = null;
		}
		meterPos = null;
		meterStep = null;
		meterIncr = null;
		meterCount = null;
	}

	private static void updateMeter(int delta) {
		if (meterVisible) {
			meter.advance(delta);
		}
		ScreenManager.screens[16].update(delta);
	}

	/**
	 * Advances one coordinate meterCount times to draw the acting seat's strip, then restores it
	 * so the next frame starts in the same place.
	 */
	private static void drawMeter(Graphics graphics) {
		if (meterVisible) {
			final int seat = seatKinds[currentPlayer];
			final int saved = meterPos[seat][meterStep[seat]];

			for (int i = 0; i < meterCount[seat]; i++) {
				meter.draw(graphics, meterPos[seat][0], meterPos[seat][1]);
				meterPos[seat][meterStep[seat]] += meterIncr[seat];
			}
			meterPos[seat][meterStep[seat]] = saved;
		}

		if (panelVisible) {
			ScreenManager.screens[16].paint(graphics, 0, 0);
		}
	}

	public static void setAllVisible(boolean visible) {
		for (int i = 0; i < 4; i++) {
			borderActors[i].visible = visible;
		}
	}

	/**
	 * Brings the camera to the selected tile if canMoveTo reports it cannot already show it, and
	 * attaches the pointer; the pointer stays hidden during tutorial step -4.
	 */
	private static void focusCurrentTile() {
		final Actor actor = tileActors[27 - playableIdx[currentPlayer][selectedIndex]];

		if (!cameraActor.canMoveTo(actor.position[0], seatY[3], actor.origin[0], actor.origin[1], actor.anchor)) {
			cameraActor.moveTo(1, 0, actor.position[0], seatY[3], -1, -1, true);
		}
		handActor.attachTo(actor);

		if (phases[5] != -4) {
			handActor.visible = true;
		}
	}

	private static void handleKeyAll(int type, int key) {
		if (type == 0) {
			Platform.toKeyChar(key);
		}
	}

	private static void resetInputMode() {
		prevInputMode = 0;
		inputMode = 0;
		modeLocked = true;
	}

	/**
	 * Saves the old mode so resumeMode(false) can return to it.
	 */
	public static void setInputMode(int next) {
		if (modeLocked) {
			prevInputMode = inputMode;
			inputMode = next;
		}
	}

	/**
	 * Rebuilds a saved game: initLevel clears the board, then saved tiles are replayed outward
	 * through advanceStep and tryPlay so lane geometry is recomputed rather than stored. Deck,
	 * hands, seats and bottom hand faces are copied back; past dealing (phase above 2) a turn
	 * starts, otherwise slot 1 idles. Both callers set suppressEvents so the replay adds no score.
	 */
	private static void restoreSlot(int slot) {
		variant = savedVariant[slot];
		gameMode = savedMode[slot];
		playerCount = savedPlayerCount[slot];

		initLevel();
		phases[0] = savedPhase[slot];

		if (savedOpen[slot]) {
			// The left replay starts at 28 with the board not started, so the first tryPlay opens
			// it; the right replay continues from 29.
			for (int i = 28; i >= savedStart[slot]; i--) {
				advanceStep(0, savedTiles[slot][i]);
				tryPlay(savedTiles[slot][i], true, needsFlip(true, savedTiles[slot][i]));
				tileActors[laneLastStep[activeLane]].visible = true;
			}

			for (int i = 29; i <= savedEnd[slot]; i++) {
				advanceStep(1, savedTiles[slot][i]);
				tryPlay(savedTiles[slot][i], false, needsFlip(false, savedTiles[slot][i]));
				tileActors[laneLastStep[activeLane]].visible = true;
			}
		}
		System.arraycopy(savedDeck[slot], 0, deckOrder, 0, 28);
		deckSize = savedDeckSize[slot];

		for (int i = 0; i < playerCount; i++) {
			System.arraycopy(savedHands[slot][i], 0, handTiles[i], 0, 28);
		}
		System.arraycopy(savedHandCounts[slot], 0, handCounts, 0, playerCount);
		System.arraycopy(savedHuman[slot], 0, isHuman, 0, playerCount);
		currentPlayer = savedPlayer[slot];
		boardStarted = savedOpen[slot];

		System.arraycopy(savedSeatKinds[slot], 0, seatKinds, 0, 4);

		for (int i = 0; i < playerCount; i++) {
			System.arraycopy(savedHands[slot][i], 0, handTiles[i], 0, 28);
		}
		System.arraycopy(savedHandCounts[slot], 0, handCounts, 0, playerCount);
		System.arraycopy(savedHuman[slot], 0, isHuman, 0, playerCount);

		for (int i = 0; i < 3; i++) {
			seatPanels[i].visible = savedSeatPanels[slot][i];
		}

		for (int i = 0; i < playerCount; i++) {
			if (seatKinds[i] != 3) {
				seatPanels[seatKinds[i]].sprite.setSequence(handCounts[i] - 1);
			}
		}

		handCount = savedHandLength[slot];
		handBoundary = 28 - handCount;

		for (int i = 27; i >= handBoundary; i--) {
			tileActors[i].layer = 2;
			tileActors[i].sprites[0].setFrame(0, false, false);
			tileActors[i].sprites[1].setFrame(1, false, false);
			tileActors[i].sprites[1].setSequence(savedPlayed[slot][27 - i]);
			tileActors[i].visible = true;

			Actor.addActor(0, 9, tileActors[i]);
		}
		resetHandVisuals();
		layoutHand(false);

		if (phases[0] > 2) {
			setSlot(1, 1);
		} else {
			phases[1] = 99;
		}

		pendingChoice = savedPending[slot];
		idleTurns = savedIdle[slot];
	}

	/**
	 * Copies the live game into a slot in the form restoreSlot reads back.
	 */
	private static void saveSlot(int slot) {
		savedPhase[slot] = phases[0];
		System.arraycopy(playedTiles, 0, savedTiles[slot], 0, 56);
		savedStart[slot] = leftEnd;
		savedEnd[slot] = rightEnd;
		System.arraycopy(deckOrder, 0, savedDeck[slot], 0, 28);
		savedDeckSize[slot] = deckSize;
		savedVariant[slot] = variant;
		savedMode[slot] = gameMode;
		savedPlayerCount[slot] = playerCount;

		for (int i = 0; i < playerCount; i++) {
			System.arraycopy(handTiles[i], 0, savedHands[slot][i], 0, 28);
		}
		System.arraycopy(handCounts, 0, savedHandCounts[slot], 0, playerCount);
		System.arraycopy(isHuman, 0, savedHuman[slot], 0, playerCount);
		savedPlayer[slot] = currentPlayer;
		savedOpen[slot] = boardStarted;
		System.arraycopy(seatKinds, 0, savedSeatKinds[slot], 0, 4);

		for (int i = 0; i < 3; i++) {
			savedSeatPanels[slot][i] = seatPanels[i].visible;
		}
		savedHandLength[slot] = handCount;

		for (int i = 0; i < handCount; i++) {
			savedPlayed[slot][i] = tileActors[27 - i].sprites[1].sequence;
		}
		savedSelected[slot] = selectedIndex;
		savedPending[slot] = pendingChoice;
		savedIdle[slot] = idleTurns;
	}

	/**
	 * Stashes the live game in slot 0, loads the fixed practice board from slot 1, and holds input
	 * at mode 8 by clearing modeLocked after setting it.
	 */
	public static void startTutorial() {
		suppressEvents = true;

		saveSlot(0);
		restoreSlot(1);

		tutorialStep = -1;
		tutorialMode = true;
		roundEnding = false;
		phases[5] = 1;

		setInputMode(8);

		modeLocked = false;
		suppressEvents = false;
		nextTutorialStep();
	}

	/**
	 * Restores the live game with modeLocked back on and input at mode 3; the pause overlay opens
	 * unless this is the first run, which only clears firstRun.
	 */
	private static void endTutorial() {
		suppressEvents = true;
		setSlot(5, 99);

		tutorialMode = false;
		tutorialArmed = false;
		modeLocked = true;

		ScreenManager.closeDialog();
		restoreSlot(0);

		inputMode = 3;
		prevInputMode = 3;

		if (firstRun) {
			firstRun = false;
		} else {
			ScreenManager.screens[9].select(0);
			ScreenManager.openOverlay(9);
		}
		scoreLabel.visible = false;

		// If the live player had already played, the turn moves on.
		if (turnPlayed && !tutorialMode) {
			advancePlayer(true);
		}
		suppressEvents = false;
	}

	/**
	 * Command 14 ends the tutorial. Steps with a positive entry pass keys to the overlay; at step
	 * -4, code 50 starts panning, after which 53 advances and other keys pan; other steps use the
	 * normal choosing keys except 50.
	 */
	private static void handleTutorialKey(int type, int key) {
		if (type == 3) {
			if (key == 14) {
				endTutorial();
			} else if (tutorialSteps[tutorialStep] > 0) {
				ScreenManager.handleOverlayKey(type, key);
			}
		}
		final int code = Platform.toKeyChar(key);

		if (tutorialSteps[tutorialStep] > 0) {
			ScreenManager.handleOverlayKey(type, key);
		} else if (tutorialMode && (type == 0 || type == 1)) {
			if (phases[5] == -4) {
				if (tutorialArmed) {
					if (code == 53 && type == 0) {
						nextTutorialStep();
					} else {
						handleArrowKey(type, key);
					}
				} else if (code == 50) {
					beginPan();
					tutorialArmed = true;
				}
			} else if (code != 50) {
				handleDirectionKey(type, key);
			}
		}
	}

	/**
	 * Step 9 ends the tutorial; a negative entry sets slot 5 and starts a turn on the practice
	 * board.
	 */
	private static void nextTutorialStep() {
		tutorialStep++;

		if (tutorialStep == 9) {
			endTutorial();
		} else if (tutorialSteps[tutorialStep] < 0) {
			setSlot(5, tutorialSteps[tutorialStep]);
			setSlot(1, 1);
			ScreenManager.setCommands(-1, -1, 14, 3);
		} else {
			setSlot(5, 2);
		}
	}

	/**
	 * Reads fields in the order writeSaveStep writes them in steps 2 to 4. A missing record is
	 * reset and written; a read error stops reading and keeps the fields read so far.
	 */
	private void loadSavedState() {
		DataInputStream stream = null;

		if (hasSavedData()) {
			stream = openSavedData();
		}

		if (achievements == null) {
			achievements = new boolean[3];
		}

		if (ScreenManager.achieved == null) {
			ScreenManager.achieved = new boolean[20];
		}

		if (stream == null) {
			resetSavedState();
			writeSave(false, false);
			return;
		}

		try {
			ScreenManager.rankValue = stream.readInt();
			firstRun = stream.readBoolean();
			unlockedLevels = stream.readInt();
			ScreenManager.playTime = stream.readInt();
			ScreenManager.totalCount = stream.readInt();
			ScreenManager.doneCount = stream.readInt();
			ScreenManager.score = stream.readInt();
			ScreenManager.gameTime = stream.readInt();

			for (int i = 0; i < 3; i++) {
				achievements[i] = stream.readBoolean();
			}

			for (int i = 0; i < 20; i++) {
				ScreenManager.achieved[i] = stream.readBoolean();
			}
			difficulty = stream.readInt();
		} catch (Exception e) {
		}
	}

	private static void resetSavedState() {
		ScreenManager.rankValue = 100;
		firstRun = true;
		unlockedLevels = 0;
		ScreenManager.playTime = 0;
		ScreenManager.totalCount = 0;
		ScreenManager.doneCount = 0;
		ScreenManager.score = 0;
		ScreenManager.gameTime = 0;

		for (int i = 0; i < 3; i++) {
			achievements[i] = false;
		}

		for (int i = 0; i < 20; i++) {
			ScreenManager.achieved[i] = false;
		}
		difficulty = 0;
	}

	/**
	 * Stepwise, each call does one step and advances ScreenManager.progress, returning true once
	 * progress reaches 9; with cheatUnlocked set the steps are counted but nothing is written.
	 * Otherwise all eight steps run at once.
	 */
	public final boolean writeSave(boolean writeAll, boolean stepwise) {
		if (stepwise) {
			ScreenManager.progress++;

			if (!ScreenManager.cheatUnlocked && ScreenManager.progress < 9) {
				writeSaveStep(writeAll, ScreenManager.progress);
			}

			if (ScreenManager.progress >= 9) {
				return true;
			}
			return false;
		}

		for (int i = 1; i < 9; i++) {
			writeSaveStep(writeAll, i);
		}
		return true;
	}

	/**
	 * Step 1 opens the buffer, 2 to 4 write the fields, 5 takes the bytes, 6 stores them, 7 and 8
	 * bracket the write with DCDots for writeAll, and 8 drops the buffer; every step uses the
	 * stream from step 1, so they must run in order.
	 */
	private void writeSaveStep(boolean writeAll, int step) {
		if (step == 1) {
			saveBuffer = new ByteArrayOutputStream();
			saveStream = new DataOutputStream(saveBuffer);
		}

		try {
			if (step == 2) {
				saveStream.writeInt(ScreenManager.rankValue);
				saveStream.writeBoolean(firstRun);
				saveStream.writeInt(unlockedLevels);
				saveStream.writeInt(ScreenManager.playTime);
				saveStream.writeInt(ScreenManager.totalCount);
				saveStream.writeInt(ScreenManager.doneCount);
				saveStream.writeInt(ScreenManager.score);
				saveStream.writeInt(ScreenManager.gameTime);

				for (int i = 0; i < 3; i++) {
					saveStream.writeBoolean(achievements[i]);
				}
			} else if (step == 3) {
				for (int i = 0; i < 20; i++) {
					saveStream.writeBoolean(ScreenManager.achieved[i]);
				}
			} else if (step == 4) {
				saveStream.writeInt(difficulty);
			} else if (step == 5) {
				saveData = saveBuffer.toByteArray();
			} else if (step == 6) {
				storeSaveData();
			} else if (step == 7 && writeAll) {
				DCDots.begin(true);
			} else if (step == 8) {
				if (writeAll) {
					DCDots.finish();
				}
				saveStream = null;
				saveBuffer = null;
			}
		} catch (Exception ex) {
			// Cannot save data
			ex.printStackTrace();
		}
	}

	/**
	 * The three banner strings are fetched once and kept until reset.
	 */
	private static void resetBanner() {
		messageVisible = false;

		if (bannerTexts == null) {
			bannerTexts = new String[] { Platform.getString(569), Platform.getString(561), Platform.getString(562) };
		}
	}

	private static void showBanner(int index) {
		ScreenManager.setCommands(-1, 0, -1, -1);

		bannerIndex = index;
		// Subtraction binds before >>, so bannerX is (screen width - text width) / 2, and bannerY
		// works the same way.
		bannerX = Platform.getWidth() - MenuScreen.font.stringWidth(bannerTexts[bannerIndex]) >> 1;
		bannerY = Platform.getHeight() - MenuScreen.font.getHeight() >> 1;

		bannerHeight = MenuScreen.font.getHeight() - 1;
		letterCount = bannerTexts[bannerIndex].length();
		letterProgress = new int[letterCount];
		letterX = new int[letterCount];
		letterY = new int[letterCount];

		for (int i = 0; i < letterCount; i++) {
			letterProgress[i] = 0;
			letterX[i] = bannerX + MenuScreen.font.stringWidth(bannerTexts[bannerIndex].substring(0, i));
			letterY[i] = bannerY;
		}

		// 500 ms for a letter's hop, 100 ms of stagger per extra letter and a 1000 ms hold; e.g. 5
		// letters give 1900 ms.
		bannerDuration = 500 + 100 * (letterCount - 1) + 1000;
		bannerTime = 0;
		letterRise = MenuScreen.font.getHeight();
		bannerDone = false;
		messageVisible = true;
	}

	private void updateBanner(int delta) {
		bannerTime += delta;

		if (bannerTime > bannerDuration || bannerDone) {
			clearMessage();
			return;
		}

		// each letter hops up and back down, starting from the last one
		for (int i = 0; i < letterCount; i++) {
			// Letter i starts 100 * (letterCount - 1 - i) ms in, rises letterRise pixels over 250
			// ms and falls over the next 250; e.g. with 5 letters letter 0 starts at 400 ms.
			final int start = 100 * (letterCount - 1 - i);

			if (bannerTime >= start && bannerTime < start + 500) {
				letterProgress[i] += delta;

				if (letterProgress[i] <= 250) {
					letterY[i] = bannerY - letterRise * letterProgress[i] / 250;
				} else {
					letterY[i] = bannerY - letterRise + letterRise * (letterProgress[i] - 250) / 250;
				}
			}

			if (bannerTime >= start + 500) {
				letterY[i] = bannerY;
			}
		}
	}

	private static void drawBanner(Graphics graphics) {
		int offset;

		// The band grows to bannerHeight over the first half of the duration and then stays, e.g.
		// half 950 ms at 475 ms gives half height.
		if (bannerTime < bannerDuration >> 1) {
			offset = bannerHeight * bannerTime / (bannerDuration >> 1);
		} else {
			offset = bannerHeight;
		}

		// Letters not yet past their rise are drawn under the band and falling letters on top, so
		// each letter passes behind and then in front of it.
		for (int i = 0; i < letterCount; i++) {
			if (letterProgress[i] <= 250) {
				MenuScreen.font.drawString(graphics, bannerTexts[bannerIndex].substring(i, i + 1), letterX[i], letterY[i], 20);
			}
		}
		graphics.setColor(6985735);

		// Half the unused height centres the growing band on the full-height strip.
		final int band = bannerHeight - offset >> 1;

		graphics.fillRect(0, bannerY - 4 + band, Platform.getWidth(), offset + 8);
		graphics.setColor(16765492);
		graphics.fillRect(0, bannerY - 2 + band, Platform.getWidth(), offset + 4);

		// An ArithmeticException from the gradient is swallowed so the falling letters are still
		// drawn.
		try {
			Panel.fillGradient(graphics, 0, bannerY + band, Platform.getWidth(), offset, 6985735, 10341940, 4);
		} catch (ArithmeticException arithmeticException) {
			// ignore
		}

		for (int i = 0; i < letterCount; i++) {
			if (letterProgress[i] > 250) {
				MenuScreen.font.drawString(graphics, bannerTexts[bannerIndex].substring(i, i + 1), letterX[i], letterY[i], 20);
			}
		}
	}

	/**
	 * During phase 6 the commands stay cleared; otherwise a human gets the play commands back.
	 */
	private static void clearMessage() {
		messageVisible = false;

		if (phases[0] == 6) {
			ScreenManager.setCommands(-1, -1, -1, -1);
			return;
		}

		if (isHuman[currentPlayer]) {
			ScreenManager.setCommands(27, 0, 9, 0);
		}
	}

	public static void setTimer(int value) {
		timerValue = value;
	}

	/**
	 * Counts down by delta and reports true once the value reaches zero or below.
	 */
	public static boolean consumeTimer(int delta) {
		timerValue -= delta;

		if (timerValue <= 0) {
			return true;
		}
		return false;
	}

	private static void resetMessages() {
		skipRequested = false;
	}

	/**
	 * true switches to mode 10, where code 50 skips ahead; false returns to the saved mode.
	 */
	private static void resumeMode(boolean autoMode) {
		setInputMode(autoMode ? 10 : prevInputMode);
		skipRequested = false;
	}

	/**
	 * Code 50 sets skipRequested; if the turn hasn't reached choosing yet, the pending timer is
	 * cancelled and slot 1 jumps to 2.
	 */
	private static void handleSkipKey(int type, int key) {
		if (type == 0 && Platform.toKeyChar(key) == 50) {
			skipRequested = true;

			if (phases[1] < 2 || phases[1] == 99) {
				phaseActive[1] = false;
				setSlot(1, 2);
			}
		}
	}

	/**
	 * At state 1 a queued double bonus shows +15 starting scoreRise below the label and rising;
	 * with nothing queued the label hides.
	 */
	public static void updateHighlight(Actor actor) {
		if (actor.state == 1) {
			if (scoreEventPending) {
				scoreEventPending = false;

				scoreLabel.showText("+15", scoreLabel.position[0], scoreLabel.position[1] + scoreRise, 0xff00);
				scoreLabel.moveTo(2, -1, 0, scoreLabel.position[1] - scoreRise, 0, scoreStep);
				return;
			}
			scoreLabel.visible = false;
		}
	}

	static {
		tileFamilyA = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6 };
		tileFamilyB = new int[] { 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 2, 3, 4, 5, 6, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6 };
		tileIsDouble = new boolean[] { true, false, false, false, false, false, false, true, false, false, false, false, false, true, false,
				false, false, false, true, false, false, false, true, false, false, true, false, true };
		tileDealOrder = new int[] { 27, 25, 22, 18, 13, 7, 0, 26, 24, 21, 23, 17, 20, 12, 16, 19, 6, 11, 15, 5, 10, 14, 4, 9, 3, 8, 2, 1 };
		moveAnim = new int[] { 0, 0, 0, 1, 1, 0, 0, 1, 1, 1 };
		laneCurve = new int[] { -8, -4, -3, 0, 3, 4, 8 };
		levelOffsets = new int[] { -2, -2, 0, 0, 1, 1 };
		difficultyOffsets = new int[] { -2, 0, 1 };

		// slot 0 keeps the live game during practice, slot 1 is the practice board
		savedTiles = new int[2][56];
		savedStart = new int[2];
		savedEnd = new int[2];
		savedDeck = new int[2][];
		savedDeckSize = new int[2];
		savedVariant = new int[2];
		savedMode = new int[2];
		savedPlayerCount = new int[2];
		savedHands = new int[2][4][28];
		savedHandCounts = new int[2][4];
		savedHuman = new boolean[2][4];
		savedPlayer = new int[2];
		savedOpen = new boolean[2];
		savedSeatKinds = new int[2][];
		savedSeatPanels = new boolean[2][3];
		savedHandLength = new int[2];
		savedPlayed = new int[2][28];
		savedSelected = new int[2];
		savedPending = new boolean[2];
		savedIdle = new int[2];
		savedPhase = new int[2];
		savedDeck[0] = new int[28];
		savedSeatKinds[0] = new int[4];

		// Practice board: six tiles left in the deck, five tiles laid at 26 to 30, player 0
		// holding four tiles and a computer holding six.
		savedDeck[1] = new int[] { 22, 9, 20, 12, 13, 5, 2, 10, 8, 7, 4, 3, 0, 16, 21, 11, 25, 1, 6, 24, 23, 26, 14, 18, 19, 15, 17,
				27 };
		savedDeckSize[1] = 6;
		System.arraycopy(new int[] { 18, 21, 27, 24, 19 }, 0, savedTiles[1], 26, 5);
		savedStart[1] = 26;
		savedEnd[1] = 30;
		savedVariant[1] = 0;
		savedMode[1] = 0;
		savedPlayerCount[1] = 2;
		savedPlayer[1] = 0;
		savedOpen[1] = true;
		System.arraycopy(new int[] { 14, 6, 23, 3 }, 0, savedHands[1][0], 0, 4);
		System.arraycopy(new int[] { 16, 11, 25, 26, 15, 17 }, 0, savedHands[1][1], 0, 6);
		System.arraycopy(savedHands[1][0], 0, savedPlayed[1], 0, 4);
		savedHandLength[1] = 4;
		savedHandCounts[1] = new int[] { 4, 6, 0, 0 };
		savedHuman[1] = new boolean[] { true, false, false, false };
		savedSeatKinds[1] = new int[] { 3, 1, 0, 0 };
		savedSeatPanels[1][1] = true;
		savedPhase[1] = 99;
		savedPending[1] = false;
		savedIdle[1] = 0;
		// Nine tutorial steps; each negative entry becomes slot 5's value, and -4 is the pan step
		// that handleTutorialKey and focusCurrentTile treat specially.
		tutorialSteps = new int[] { -2, -2, -3, -2, -4, -2, -6, -2, -2 };
	}
}
