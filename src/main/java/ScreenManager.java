/*
 * Runs the game's menus, pause screen, help overlay, pop-up dialog, results count-up, achievement
 * pop-ups and ranking table. The state uses values below 21 as indexes into the screens panel
 * array, and 21 to 24 as special states. Panels are built in numbered steps from loadImage, and
 * most of them are rebuilt again when they are shown. Every tick, tickScreen and the key handlers
 * read the commands the panels report and change state, panels and soft-key commands. The game
 * canvas calls the paint methods to draw whichever of these is active. All the data is static, so
 * one instance, made with the game canvas, drives everything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {

	private static GameScreen game;

	/**
	 * Step of the loading pass that state 21 runs: 0 waits until the game's save call succeeds,
	 * and 1 advances progress.
	 */
	public static int loadStep;

	/**
	 * Counts ticks in the loading pass. Values 10 to 47 feed ranking build steps 0 to 37, and 48
	 * ends the pass.
	 */
	public static int progress;

	/**
	 * State restored when the loading pass ends. A value of 12 also selects the first argument of
	 * saveState.
	 */
	public static int savedState;

	public static boolean inTransition;

	/**
	 * Set by pushPauseState. When it is true, leaving the pause state returns to previousState,
	 * otherwise to state 24.
	 */
	private static boolean resumeAfterPause;

	/**
	 * Two remembered soft-key command slots, kept beside commandArgs so restoreCommands can put
	 * back the last pair given to setCommands. They exist only between init and shutdown.
	 */
	private static int[] commandIds;

	private static int[] commandArgs;

	/**
	 * Current screen. From 0 to 20 it indexes screens, 17 is the pause panel, and 21 to 24 have no
	 * panel, so screens[state] is only read after a state < 21 check or in states that are known
	 * to be panels.
	 */
	public static int state;

	public static Image[] images;

	/**
	 * Panels indexed by state. Entry 1 is the root menu, 2 the mode menu, 3 level selection, 11
	 * the ranking, 12 the results count-up and 14 the achievement browser.
	 */
	public static Panel[] screens;

	public static boolean backPending;

	public static boolean rebuildNeeded;

	/**
	 * Single saved state for the pause screen and the in-game command setup. Pausing while already
	 * paused overwrites it.
	 */
	public static int previousState;

	public static int playTime;

	public static int totalCount;

	public static int doneCount;

	public static int score;

	public static int gameTime;

	/**
	 * Achievements already earned, indexed 0 to 19. It is read here but allocated by other code,
	 * and resetNewAchievements and buildAchievementPage need it to be non-null.
	 */
	public static boolean[] achieved;

	/**
	 * Achievements earned during the current session and not yet shown. handleSequence clears each
	 * flag as it moves it into achieved.
	 */
	public static boolean[] newAchievements;

	/**
	 * Shared cursor: the page shown in the achievement browser (0 to 19), and the achievement being
	 * scanned by handleSequence.
	 */
	public static int index;

	private static int[] achievementNameIds;

	private static int[] achievementDescIds;

	private static int[] achievementHintIds;

	public static Sprite prevArrow;

	public static Sprite nextArrow;

	private static int[] rankingNameIds;

	/**
	 * Holds string ids at first. buildScreen step 35 replaces them with the parsed numbers, which
	 * computeRank expects in falling order from index 0 to index 29.
	 */
	private static int[] rankThresholds;

	/**
	 * Value that computeRank places among the 30 thresholds.
	 */
	public static int rankValue;

	private static int highlightIndex;

	private static String playerName;

	private static int currentRank;

	private static int topValue;

	private static int[] listStyle;

	private static int[] listLayout;

	public static int[] categoryScores;

	private static int categoryIndex;

	private static boolean finished;

	private static int totalCollected;

	private static String timeText;

	private static int nextStep;

	private static int tickAccum;

	private static int[] categoryNameIds;

	private static int[] rankNameIds;

	private static int[] sequence;

	/**
	 * Position in sequence. showNextInSequence increments it before reading, so -1 means the next
	 * call shows entry 0.
	 */
	private static int sequenceIndex;

	private static int sequenceLength;

	private static final int[] cheatCode;

	/**
	 * Number of cheat keys matched in order so far, from 0 to 8.
	 */
	private static int cheatProgress;

	public static boolean cheatUnlocked;

	public static boolean overlayActive;

	/**
	 * State restored by restoreOverlayState. It holds only one level, so opening a second overlay
	 * loses the first saved state.
	 */
	private static int stateBeforeOverlay;

	public static boolean dialogOpen;

	/**
	 * Coordinates kept from openDialog until closeDialogAndApply passes them to
	 * GameScreen.setSlot.
	 */
	private static int pendingX;

	private static int pendingY;

	/**
	 * Set by layoutDialog and used as the dialog's width and height by openDialog
	 * and paintDialog.
	 */
	public static int dialogWidth;

	public static int dialogHeight;

	static {
		int[][] bitmapLayout = {
			{5, 5},
			{5, 5},
			{5, 4}
		};

		int[][][] bitmapColumns = {
			{
				{0, 3, 5, 6, 8},
				{1, 2, 4, 7, 9}
			},
			{
				{1, 3, 7, 8, 9},
				{0, 2, 4, 5, 6}
			},
			{
				{1, 2, 4, 7, 8},
				{0, 3, 5, 6}
			}
	};

		// Cheat code key sequence: 4, 6, 8, 2, 3, 2, 6, 7 (numeric keys).
		cheatCode = new int[] {
			'4',
			'6',
			'8',
			'2',
			'3',
			'2',
			'6',
			'7'
	};
	}

	public ScreenManager(GameScreen owner) {
		// Store the canvas reference so the manager can drive rendering/input.
		game = owner;
		// Allocate the panel array (21 entries) used for UI screens.
		screens = new Panel[21];
		// Cheat is not unlocked by default.
		cheatUnlocked = false;
	}

	public static void init() {
		allocCommandSlots();
	}

	/**
	 * Clears pending back-navigation and prepares the post-game screen order and the session
	 * achievement flags. It must run after achieved has been allocated.
	 */
	public static void resetScreen() {
		backPending = false;
		rebuildNeeded = false;
		initScoreSequence();
		resetNewAchievements();
	}

	/**
	 * Drops the name and score tables, the arrow sprites and the command slots. setCommands fails
	 * until init runs again.
	 */
	public static void shutdown() {
		clearNames();
		releaseArrows();
		releaseCommands();
	}

	/**
	 * Returns false only when the caller asks to skip the transition while the loading pass (state
	 * 21) runs in session state 4. Every other case reports that exit is blocked.
	 */
	public static boolean isExitBlocked(boolean skipTransition) {
		if (skipTransition && state == 21 && game.sessionState == 4) {
			return false;
		}
		return true;
	}

	/**
	 * Chooses the soft-key commands for the current screen while a session in state 4 is running
	 * and not paused. The checks run in priority order and the first match wins and returns. So
	 * state 6 is always handled by the first branch, and a pending quit or an open dialog
	 * overrides the stage checks below them.
	 */
	public static void updateCommands() {
		if (game.sessionState == 4 && !game.paused) {
			if (state == 6) {
				Platform.clearCommands();
				Platform.addCommand(15, 0);
				return;
			}
			if (state == 17) {
				Platform.clearCommands();
				if (resumeAfterPause) {
					state = previousState;
				} else {
					state = 24;
				}
				return;
			}
			if (state == 12) {
				inTransition = true;
				Platform.clearCommands();
				Platform.addCommand(categoryIndex >= 3 ? 1 : 14, 1);
				Platform.addCommand(10000, 3);
				return;
			}
			if (state == 7 || state == 6) {
				inTransition = true;
				Platform.clearCommands();
				Platform.addCommand(15, 0);
				return;
			}
			if (state == 9) {
				Platform.clearCommands();
				Platform.addCommand(0, 1);
				Platform.addCommand(5, 3);
				return;
			}
			if (state == 10) {
				Platform.clearCommands();
				Platform.addCommand(5, 3);
				return;
			}
			if (GameScreen.inputMode == 8) {
				Platform.clearCommands();
				Platform.addCommand(14, 3);
				if (GameScreen.tutorialSteps[GameScreen.tutorialStep] > 0) {
					Platform.addCommand(1, 1);
				}
				return;
			}
			if (state == 11 || (state == 13 && GameScreen.phases[7] == 3)) {
				inTransition = true;
				Platform.clearCommands();
				Platform.addCommand(1, 1);
				return;
			}
			if (state == 15) {
				inTransition = true;
				Platform.addCommand(10, 3);
				return;
			}
			if (GameScreen.messageVisible) {
				Platform.clearCommands();
				return;
			}
			if (dialogOpen) {
				Platform.clearCommands();
				Platform.addCommand(15, 0);
				return;
			}
			if (GameScreen.turnPlayed || GameScreen.seatKinds[GameScreen.currentPlayer] != 3 || !GameScreen.isHuman[GameScreen.currentPlayer]) {
				Platform.clearCommands();
				Platform.addCommand(9, 0);
				return;
			}
			// State 24 keeps whatever commands are already registered.
			if (state == 24) {
				return;
			}
			// Normal play registers the remembered pair first and then replaces it with commands
			// 27 and 9. previousState is saved so the pause screen can come back here.
			restoreCommands();
			Platform.clearCommands();
			Platform.addCommand(27, 0);
			Platform.addCommand(9, 0);
			previousState = state;
			return;
		}
		// A paused game still showing the pause panel leaves it; popPauseState keeps paused set.
		if (game.paused && state == 17) {
			popPauseState();
		}
	}

	/**
	 * Only the pause screen (17) takes keys here; every other state returns false so the caller
	 * handles the key. The codes tested under event 3 are the same ids that are registered through
	 * Platform.addCommand.
	 */
	public final boolean handleKeyPressed(int event, int code) {
		boolean handled = false;
		if (state == 17) {
			dispatchKey(event, code);
			// Command 7 resumes the earlier screen and restores the 0/13 command pair. Command 2,
			// or a plain key with action 53, asks handleBack to return to the root menu.
			if (event == 3) {
				if (code == 7) {
					popPauseState();
					setCommands(0, 0, 13, 0);
				} else if (code == 2) {
					backPending = true;
					game.setPaused(false);
				}
			} else if (event == 0 && Platform.toKeyChar(code) == 53) {
				backPending = true;
				game.setPaused(false);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Runs one frame of screen logic with the frame time from the caller. Returns true
	 * only when no overlay, pause, dialog, results, achievement or ranking handler took the frame.
	 */
	public final boolean tickScreen(int frameTime) {
		boolean advance = false;
		if (inTransition || state == 17 || dialogOpen) {
			handleMenuAction(frameTime);
		}
		// Loading pass: save first, then one ranking build step per tick. For example, progress 10
		// builds step 0 and progress 47 builds step 37. At 48 the saved state comes back and its
		// panel is activated if it has one.
		if (state == 21 && DCDots.ready) {
			if (loadStep == 0) {
				if (game.writeSave(savedState == 12, true)) {
					loadStep = 1;
				}
			} else if (loadStep == 1) {
				// Ticks 1 to 9 pass negative steps, which buildRankList ignores. This gives a
				// short pause before building starts.
				progress++;
				if (progress < 48) {
					buildRankList(progress - 10);
				} else {
					state = savedState;
					if (state < 21) {
						if (screens[state] != null) screens[state].activate();
					}
				}
			}
		} else if (state == 22) {
			// State 22 restarts the post-game sequence from its first entry.
			sequenceIndex = -1;
			GameScreen.setInputMode(9);
			showNextInSequence();
		}
		// Overlay input goes through handleMenuPress unless the state is 24. The pause screen is
		// skipped here because handleMenuAction already served it above.
		if ((!overlayActive || state == 24) && state != 17) {
			if (dialogOpen) {
				handleDialogTick(frameTime);
			} else if (state == 12) {
				handleResultsTick(frameTime);
			} else if (state == 13 || state == 23) {
				handleSequence();
			} else if (state != 15 && state != 11) {
				advance = true;
			}
		} else if (state != 17) {
			handleMenuPress(frameTime);
		}
		return advance;
	}

	/**
	 * Returns true when nothing was drawn, so the caller paints the normal game. State 21 draws
	 * the loading bar: progress 47 maps to 100 and progress 20 to 42.
	 */
	public static boolean paintScreen(Graphics g) {
		if (state == 21) {
			DCDots.paintProgress(g, progress * 100 / 47, false);
			return false;
		}
		if (inTransition || state == 15) {
			paintPanel(g);
			return false;
		}
		return true;
	}

	/**
	 * Saves the current state and opens the pause panel. A pause that counts also puts the session
	 * into state 4, which updateCommands needs before it sets commands.
	 */
	public static void pushPauseState(boolean countsAsPause) {
		previousState = state;
		state = 17;
		screens[state].activate();
		inTransition = true;
		resumeAfterPause = countsAsPause;
		if (countsAsPause) {
			game.sessionState = 4;
		}
	}

	/**
	 * Returns to the saved state but sets paused, so paintPanel then draws the background image
	 * instead of a panel.
	 */
	private static void popPauseState() {
		game.paused = true;
		inTransition = false;
		state = previousState;
	}

	/**
	 * Only allocates once, so calling init again keeps the remembered commands.
	 */
	private static void allocCommandSlots() {
		if (commandIds == null) {
			commandIds = new int[2];
			commandArgs = new int[2];
		}
	}

	private static void releaseCommands() {
		commandIds = null;
		commandArgs = null;
	}

	/**
	 * Replaces all registered commands with up to two new ones and remembers both. An id of -1 is
	 * still remembered but never registered, so restoreCommands reproduces a pair with one empty
	 * slot exactly.
	 */
	public static void setCommands(int command1, int arg1, int command2, int arg2) {
		Platform.clearCommands();
		commandIds[0] = command1;
		commandArgs[0] = arg1;
		if (command1 != -1) {
			Platform.addCommand(command1, arg1);
		}
		commandIds[1] = command2;
		commandArgs[1] = arg2;
		if (command2 != -1) {
			Platform.addCommand(command2, arg2);
		}
	}

	/**
	 * Puts back the last pair given to setCommands. It needs init to have run.
	 */
	private static void restoreCommands() {
		setCommands(commandIds[0], commandArgs[0], commandIds[1], commandArgs[1]);
	}

	/**
	 * One call per loading step. Step 0 sets up commands, step 1 makes the image array, and steps
	 * 2 to 10 each load one image into a fixed slot and return. Any other step, or an image step
	 * whose image already exists, falls through to buildScreen.
	 */
	public final void loadImage(int stage) {
		if (stage == 0) {
			Platform.setCommand(27, 395, Platform.loadImage(65555), 0);
			Platform.setCommand(10000, 401, null, 3);
		}
		if (stage == 1 && images == null) {
			images = new Image[9];
			return;
		}
		if (stage == 2 && images[0] == null) {
			images[0] = Platform.loadImage(65556);
			return;
		}
		if (stage == 3 && images[1] == null) {
			images[1] = Platform.loadImage(65559);
			return;
		}
		if (stage == 4 && images[7] == null) {
			images[7] = Platform.loadImage(65564);
			return;
		}
		if (stage == 5 && images[4] == null) {
			images[4] = Platform.loadImage(65562);
			return;
		}
		if (stage == 6 && images[5] == null) {
			images[5] = Platform.loadImage(65557);
			return;
		}
		if (stage == 7 && images[6] == null) {
			images[6] = Platform.loadImage(65558);
			return;
		}
		if (stage == 8 && images[8] == null) {
			images[8] = Platform.loadImage(65563);
			return;
		}
		if (stage == 9 && images[2] == null) {
			images[2] = Platform.loadImage(65560);
			return;
		}
		if (stage == 10 && images[3] == null) {
			images[3] = Platform.loadImage(65561);
			return;
		}
		// buildScreen subtracts 17, so steps 0 to 16 match none of its branches and do nothing
		// there.
		buildScreen(stage);
	}

	/**
	 * Builds one panel per step number after removing the offset of 17. For example, step 19
	 * builds the level menu (3), step 26 the level record, and steps 57 to 94 run ranking build
	 * steps 0 to 37. Panels use images loaded in earlier steps, so the image steps must come
	 * first.
	 */
	private static void buildScreen(int screenId) {
		// With the offset removed, screenId 0 builds the root menu and 1 the mode menu.
		screenId -= 17;
		if (screenId == 0) {
			screens[1] = MenuScreen.createPanel(0, 5, 376);
			screens[1].addItem(0, 0, Platform.getString(415), new Image[] {
					images[5], images[5], images[1]
			}, 4);
			screens[1].addItem(1, 0, Platform.getString(416), new Image[] {
					images[6], images[6], images[1]
			}, 5);
			screens[1].addItem(2, 0, Platform.getString(417), new Image[] {
					images[7], images[7], images[1]
			}, 6);
			screens[1].addItem(3, 0, Platform.getString(435), new Image[] {
					images[8], images[8], images[1]
			}, 26);
			screens[1].addItem(4, 0, Platform.getString(434), new Image[] {
					images[4], images[4], images[4]
			}, 17);
			screens[1].setCommand(0, 0);
			screens[1].setCommand(13, 1);
			screens[1].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
			return;
		}
		if (screenId == 1) {
			buildMainMenu();
			return;
		}
		if (screenId == 2) {
			screens[3] = MenuScreen.createPanel(0, 6, 416);
			screens[3].addItem(0, 0, Platform.getString(432), new Image[] {
					images[0], images[0], images[1]
			}, 11);
			screens[3].addItem(1, 0, Platform.getString(430), new Image[] {
					images[0], images[0], images[1]
			}, 12);
			screens[3].addItem(2, 0, Platform.getString(428), new Image[] {
					images[0], images[0], images[1]
			}, 13);
			screens[3].addItem(3, 0, Platform.getString(433), new Image[] {
					images[0], images[0], images[1]
			}, 14);
			screens[3].addItem(4, 0, Platform.getString(431), new Image[] {
					images[0], images[0], images[1]
			}, 15);
			screens[3].addItem(5, 0, Platform.getString(429), new Image[] {
					images[0], images[0], images[1]
			}, 16);
			// Items past the unlocked count are given 1 and the others 0, unless the cheat is
			// active.
			markSelectable(screens[3], GameScreen.unlockedLevels);
			screens[3].setCommand(0, 0);
			screens[3].setCommand(5, 1);
			screens[3].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
			screens[3].layout();
			return;
		}
		if (screenId == 3) {
			screens[4] = new Panel();
			screens[4].init(1, 1, 3);
			screens[4].addItem(0, 1, Platform.getString(560), (Image[]) null, 0);
			screens[4].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
			screens[4].layout();
			return;
		}
		if (screenId == 4) {
			screens[5] = MenuScreen.createMenu(408, -1, (String[]) null, 0, 5);
			screens[5].addItem(0, 1, Platform.getString(407), (Image[]) null, 0);
			screens[5].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
			return;
		}
		if (screenId == 5) {
			buildLevelScreen();
			return;
		}
		if (screenId == 6) {
			buildResultScreen();
			return;
		}
		if (screenId == 7) {
			buildHelpMenu();
			return;
		}
		if (screenId == 8) {
			buildIconScreen(10, 381, 382, 0, 5);
			return;
		}
		if (screenId == 9) {
			// Three parallel tables of 20 string ids, indexed by achievement: a name, a
			// description shown once earned, and a hint shown before.
			if (achievementNameIds == null) {
				achievementNameIds = (new int[] {
						438, 439, 440, 441, 442, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453,
						454, 455, 456, 457
				});
			}
			if (achievementDescIds == null) {
				achievementDescIds = (new int[] {
						458, 459, 460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472, 473,
						474, 475, 476, 477
				});
			}
			if (achievementHintIds == null) {
				achievementHintIds = (new int[] {
						478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 493,
						494, 495, 496, 497
				});
				return;
			}
		} else {
			if (screenId == 33) {
				screens[13] = MenuScreen.createPanel(1, 2, 436);
				screens[13].init(1, 1, 3);
				screens[13].addItem(0, 1, Platform.getString(achievementNameIds[0]), (Image[]) null, 0);
				screens[13].setTitle(Platform.getString(436), (Image) null, 1);
				screens[13].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
				return;
			}
			if (screenId == 34) {
				buildAchievementPage();
				return;
			}
			if (screenId == 35) {
				if (rankingNameIds == null) {
					rankingNameIds = (new int[] {
							498, 499, 500, 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513,
							514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527
					});
					rankThresholds = (new int[] {
							528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543,
							544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557
					});
					// The threshold string ids are replaced by their parsed numeric values.
					for (int idx = 0; idx < 30; idx++) {
						rankThresholds[idx] = Integer.parseInt(Platform.getString(rankThresholds[idx]));
					}
					return;
				}
			} else {
				if (screenId == 36) {
					screens[16] = MenuScreen.createPanel(1, 1, 411);
					screens[16].addItem(0, 1, "", (Image[]) null, 0);
					screens[16].setCommand(27, 0);
					screens[16].setCommand(9, 1);
					screens[16].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
					screens[16].layout();
					return;
				}
				if (screenId == 38) {
					screens[17] = MenuScreen.createMenu(376, 590, (String[]) null, 2, 7);
					screens[17].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
					return;
				}
				// Ids 40 to 77 map to ranking steps 0 to 37. This is the same range that
				// initRankList and the loading pass go through.
				if (screenId >= 40 && screenId < 78) {
					buildRankList(screenId - 40);
				}
			}
		}
	}

	public static void buildLevelScreen() {
		if (screens[6] == null) {
			screens[6] = new Panel();
		}
		screens[6].init(1, 1, 3);
		screens[6].setTitle(Platform.getString(583), (Image) null, 1);
		screens[6].setCommand(15, 0);
		screens[6].addItem(0, 1, Platform.format(Platform.getString(584), new String[] {
				"" + (GameScreen.currentPlayer + 1)
		}), (Image[]) null, 0);
		screens[6].setBounds(Platform.getWidth(), Platform.getHeight());
	}

	public static void buildResultScreen() {
		if (screens[7] == null) {
			screens[7] = new Panel();
		}
		screens[7].init(1, 1, 3);
		screens[7].setTitle(Platform.getString(GameScreen.gameMode == 2 ? 585 : 409), (Image) null, 1);
		screens[7].setCommand(15, 0);
		if (GameScreen.boardStarted) {
			String message;
			if (GameScreen.handCounts[GameScreen.currentPlayer] <= 0) {
				if (GameScreen.gameMode == 0 && GameScreen.currentPlayer == 0) {
					message = Platform.getString(588);
				} else {
					int stageNumber = GameScreen.currentPlayer;
					if (GameScreen.gameMode == 2) {
						stageNumber++;
					}
					message = Platform.format(Platform.getString(586), new String[] {
							"" + stageNumber
					});
				}
				screens[7].addItem(0, 1, message, (Image[]) null, 0);
			} else {
				screens[7].addItem(0, 1, Platform.getString(587), (Image[]) null, 0);
			}
		} else {
			screens[7].addItem(0, 1, "", (Image[]) null, 0);
		}
		screens[7].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	private static void buildHelpMenu() {
		screens[9] = MenuScreen.createPanel(0, 8, 395);
		screens[9].addItem(0, 0, Platform.getString(396), new Image[] {
				images[2], images[2], null
		}, 18);
		screens[9].addItem(1, 0, Platform.getString(397), new Image[] {
				images[2], images[2], null
		}, 19);
		screens[9].addItem(2, 0, Platform.getString(398), new Image[] {
				images[2], images[2], null
		}, 20);
		screens[9].addItem(3, 0, Platform.getString(399), new Image[] {
				images[2], images[2], null
		}, 21);
		screens[9].addItem(4, 0, Platform.getString(394), new Image[] {
				images[2], images[2], null
		}, 22);
		screens[9].addItem(5, 0, Platform.getString(392), new Image[] {
				images[2], images[2], null
		}, 23);
		screens[9].addItem(6, 0, Platform.getString(390), new Image[] {
				images[2], images[2], null
		}, 24);
		screens[9].addItem(7, 0, Platform.getString(400), new Image[] {
				images[2], images[2], null
		}, 25);
		screens[9].setCommand(0, 0);
		screens[9].setCommand(5, 1);
		screens[9].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	/**
	 * Gives setItemStyle 1 for each item whose index is above the threshold and 0 for the rest; the
	 * cheat gives 0 to all items. For example, threshold 2 on six items gives 0 to items 0 to 2
	 * and 1 to items 3 to 5.
	 */
	public static void markSelectable(Panel panel, int threshold) {
		for (int idx = 0; idx < panel.itemCount; idx++) {
			if (idx > threshold && !cheatUnlocked) {
				panel.setItemStyle(idx, 1);
			} else {
				panel.setItemStyle(idx, 0);
			}
		}
	}

	/**
	 * Chooses where the menu goes from the current mode. Mode 1 opens level selection with the
	 * focus on the next locked level (at most 5), and modes 0 and 2 rebuild the mode menu. Any
	 * other mode returns to the root menu with the 0/13 commands and restarts cheat entry.
	 */
	public static void resolveMenuChoice() {
		int mode = GameScreen.gameMode;
		screens[1].select(0);
		if (mode == 1) {
			state = 3;
			if (GameScreen.unlockedLevels < 6) {
				screens[3].select(GameScreen.unlockedLevels);
			}
		} else if (mode == 0 || mode == 2) {
			buildMainMenu();
			state = 2;
		} else {
			state = 1;
			Platform.clearCommands();
			Platform.addCommand(0, 0);
			Platform.addCommand(13, 0);
		}
		if (state == 1) {
			resetCheatProgress();
		}
		screens[state].activate();
		inTransition = false;
	}

	/**
	 * Acts on a command reported by the current panel when the command's first element is 1. The
	 * second element selects the action: 4 and 6 start mode 0 or 2, 5 opens level selection, 26
	 * opens the achievement browser at page 0, and 7 to 9 read the mode menu's choices. Always returns
	 * 0.
	 */
	public final int handleMenuAction(int frameTime) {
		int[] command;
		// Only panel states are checked, because states 21 and above have no entry in screens.
		if (state < 21 && (command = screens[state].getCommand(frameTime)) != null && command[0] == 1) {
			if (command[1] == 17) {
				updateRankName(true);
				screens[11].setCommand(5, 0);
				showRankList();
			} else if (command[1] == 4) {
				GameScreen.gameMode = 0;
				Platform.clearCommands();
				Platform.addCommand(0, 0);
				Platform.addCommand(5, 0);
				buildMainMenu();
				state = 2;
				screens[state].activate();
				GameScreen.playerCount = 2;
			} else if (command[1] == 5) {
				openSettings();
			} else if (command[1] == 6) {
				GameScreen.gameMode = 2;
				Platform.clearCommands();
				Platform.addCommand(0, 0);
				Platform.addCommand(5, 0);
				buildMainMenu();
				state = 2;
				screens[state].activate();
				GameScreen.playerCount = 2;
			} else if (command[1] == 26) {
				Platform.clearCommands();
				index = 0;
				buildAchievementPage();
				adjustIndex(0);
				state = 14;
				screens[state].activate();
			} else if (command[1] == 7) {
				GameScreen.playerCount = 2 + screens[2].getChoice(1);
				GameScreen.variant = screens[2].getChoice(2);
				game.showNextScreen();
			} else if (command[1] == 8) {
				GameScreen.playerCount = 2 + screens[2].getChoice(1);
			} else if (command[1] == 9) {
				GameScreen.variant = screens[2].getChoice(2);
			} else if (command[1] >= 11 && command[1] <= 16) {
				if (command[1] == 11) {
					if (GameScreen.unlockedLevels < 0 && !cheatUnlocked) {
						state = 5;
						Platform.addCommand(5, 0);
						screens[state].activate();
					} else {
						GameScreen.gameMode = 1;
						GameScreen.level = 0;
						GameScreen.playerCount = 2;
						GameScreen.variant = 0;
					}
				} else if (command[1] == 12) {
					if (GameScreen.unlockedLevels < 1 && !cheatUnlocked) {
						state = 5;
						Platform.clearCommands();
						Platform.addCommand(5, 0);
						screens[state].activate();
					} else {
						GameScreen.gameMode = 1;
						GameScreen.level = 1;
						GameScreen.playerCount = 3;
						GameScreen.variant = 0;
					}
				} else if (command[1] == 13) {
					if (GameScreen.unlockedLevels < 2 && !cheatUnlocked) {
						state = 5;
						Platform.clearCommands();
						Platform.addCommand(5, 0);
						screens[state].activate();
					} else {
						GameScreen.gameMode = 1;
						GameScreen.level = 2;
						GameScreen.playerCount = 4;
						GameScreen.variant = 0;
					}
				} else if (command[1] == 14) {
					if (GameScreen.unlockedLevels < 3 && !cheatUnlocked) {
						state = 5;
						Platform.clearCommands();
						Platform.addCommand(5, 0);
						screens[state].activate();
					} else {
						GameScreen.gameMode = 1;
						GameScreen.level = 3;
						GameScreen.playerCount = 2;
						GameScreen.variant = 1;
					}
				} else if (command[1] == 15) {
					if (GameScreen.unlockedLevels < 4 && !cheatUnlocked) {
						state = 5;
						Platform.clearCommands();
						Platform.addCommand(5, 0);
						screens[state].activate();
					} else {
						GameScreen.gameMode = 1;
						GameScreen.level = 4;
						GameScreen.playerCount = 3;
						GameScreen.variant = 1;
					}
				} else if (command[1] == 16) {
					if (GameScreen.unlockedLevels < 5 && !cheatUnlocked) {
						state = 5;
						Platform.clearCommands();
						Platform.addCommand(5, 0);
						screens[state].activate();
					} else {
						GameScreen.gameMode = 1;
						GameScreen.level = 5;
						GameScreen.playerCount = 4;
						GameScreen.variant = 1;
					}
				}
				// Only a level that opened its game skips the locked notice and moves on.
				if (state != 5) {
					game.showNextScreen();
				}
			} else if (command[1] < 21) {
				state = command[1];
				screens[state].activate();
			}
		}
		return 0;
	}

	/**
	 * Takes the caller's visible value and returns the one to use. Outside the root menu, a value
	 * of 1 pauses and returns 0. Otherwise a pending back request jumps to the root menu in
	 * session state 2 and returns 1.
	 */
	public static int handleBack(int visible) {
		if (state != 1 && visible == 1) {
			pushPauseState(true);
			visible = 0;
		} else if (backPending) {
			state = 1;
			game.sessionState = 2;
			visible = 1;
			inTransition = false;
			backPending = false;
		}
		return visible;
	}

	/**
	 * Passes the key to the current panel and then applies the screen rules. Event 3 is a command
	 * whose code is a registered id, and event 0 is a plain key read through
	 * Platform.toKeyChar. Only the root menu feeds keys to the cheat check.
	 */
	public final void dispatchKey(int event, int code) {
		if (state < 21) {
			screens[state].handleKey(code, event);
		}
		boolean isCommand;
		boolean isFireKey = (isCommand = event == 3) && code == 10;
		boolean nextKey = isCommand && code == 14;
		boolean generalKey = event == 0 && Platform.toKeyChar(code) == 53;
		// Command 1 or a plain key with action 53 confirms the ranking, achievement and results
		// screens.
		boolean confirmed = isCommand && code == 1 || generalKey;
		if (state == 1) {
			checkCheatCode(event, code);
		}
		if (event == 3) {
			if (code == 5) {
				Platform.clearCommands();
				if (state == 2 || state == 14 || state == 3 || state == 11) {
					if (state == 14) {
						index = 0;
					}
					Platform.addCommand(0, 0);
					Platform.addCommand(13, 0);
					state = 1;
				} else if (state == 5) {
					Platform.addCommand(0, 0);
					Platform.addCommand(5, 0);
					state = 3;
				}
				screens[state].activate();
			} else if (code == 13) {
				game.reloadScreen();
				game.sessionState = 2;
				state = 1;
				screens[state].activate();
				GameScreen.gameMode = -1;
				GameScreen.playerCount = -1;
				GameScreen.variant = -1;
				game.reloadScreen();
			}
			if (event == 3 && code == 10000) {
				showStatistics();
				setCommands(10, 0, -1, -1);
			}
		} else if (state == 14 && event == 0) {
			// Paging is limited to pages 0 to 19, which match the 20 achievement slots. The page
			// is rebuilt after each move.
			if (Platform.toKeyChar(code) == 52 && index > 0) {
				adjustIndex(-1);
				buildAchievementPage();
			} else if (Platform.toKeyChar(code) == 54 && index < 19) {
				adjustIndex(1);
				buildAchievementPage();
			}
		}
		// A confirm on the ranking screen moves the post-game sequence on only during a
		// transition.
		if (state == 11 && confirmed) {
			if (inTransition) {
				showNextInSequence();
				return;
			}
			return;
		}
		// Setting the flag back to 2 makes handleSequence look for the next new achievement.
		if (state == 13 && confirmed) {
			GameScreen.phases[7] = 2;
			return;
		}
		if (state != 12) {
			if (state == 15 && isFireKey) {
				showNextInSequence();
			}
		}
		else {
			if (event == 3 && code == 10000) {
				showStatistics();
				setCommands(10, 0, -1, -1);
				return;
			}
			// During the count-up a confirm skips to the final totals. Once the flag shows the
			// final step (4), it moves to the next screen in the sequence.
			if (confirmed || nextKey) {
				if (GameScreen.phases[6] == 4) {
					showNextInSequence();
				} else {
					accumulateScore();
				}
			}
		}
	}

	/**
	 * Draws the current panel centred on the screen. The shifts apply after the subtraction, so a
	 * 240-wide screen with a 200-wide panel starts at x 20. Achievement pop-ups draw only in
	 * display phase 3, and non-panel states draw nothing.
	 */
	public static void paintPanel(Graphics g) {
		if (state == 13 && GameScreen.phases[7] != 3) {
			return;
		}
		if (state >= 21) {
			return;
		}
		int menuH = screens[state].height;
		int menuW = screens[state].width;
		int panelX = Platform.getWidth() - menuW >> 1;
		int panelY = Platform.getHeight() - menuH >> 1;
		if (game.paused || game.sessionState == 2 || inTransition || state == 15) {
			GameScreen.paintBackground(g);
		}
		if (state == 14) {
			panelY = 0;
			if (index < 19) {
				// The browser arrows sit at the screen edges, centred at (height + arrow height) /
				// 2, and are hidden on the first and last pages.
				nextArrow.draw(g, (Platform.getWidth() - nextArrow.getWidth() + nextArrow.getAnchorX()), Platform.getHeight() + nextArrow.getHeight() >> 1);
			}
			if (index > 0) {
				prevArrow.draw(g, prevArrow.getAnchorX(), Platform.getHeight() + prevArrow.getHeight() >> 1);
			}
		}
		g.setColor(11712334);
		Panel.fillGradient(g, panelX, panelY, menuW, menuH, 10397814, 12632627, 4);
		// Menu states get a coloured header band as tall as one root-menu item, so screens[1] must
		// already be built.
		if (state == 3 || state == 14 || state == 2 || state == 11) {
			int headerH = screens[1].itemHeight;
			int fillColor = 0;
			int borderColor = 0;
			if (state == 3) {
				fillColor = 6109469;
				borderColor = 9722669;
			} else if (state == 2) {
				if (GameScreen.gameMode == 2) {
					fillColor = 3761450;
					borderColor = 6005315;
				} else {
					fillColor = 7674651;
					borderColor = 12397355;
				}
			} else if (state == 14) {
				fillColor = 9456640;
				borderColor = 15104512;
			} else if (state == 11) {
				fillColor = 6629933;
				borderColor = 10634056;
			}
			g.setColor(fillColor);
			Panel.fillGradient(g, panelX, panelY, menuW, headerH, fillColor, borderColor, 2);
		}
		// While paused, the background image replaces the frame and the panel.
		if (game.paused) {
			game.background.paint(g, panelX, panelY);
			return;
		}
		GameCanvas.drawBorder(g, panelX, panelY, menuW, menuH, 0);
		if (state < 21) {
			screens[state].paint(g, panelX, panelY);
		}
	}

	private static void buildIconScreen(int screenIndex, int textId, int titleId, int leftCommand, int rightCommand) {
		screens[screenIndex] = MenuScreen.createMenu(titleId, -1, (String[]) null, leftCommand, rightCommand);
		screens[screenIndex].addItem(0, 1, Platform.getString(textId), (Image[]) null, 0);
		screens[screenIndex].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	private static void buildTextScreen(int screenIndex, String body, int titleId, int leftCommand, int rightCommand) {
		screens[screenIndex] = MenuScreen.createMenu(titleId, -1, (String[]) null, leftCommand, rightCommand);
		screens[screenIndex].addItem(0, 1, body, (Image[]) null, 0);
		screens[screenIndex].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	/**
	 * Rebuilds the mode menu. Mode 2 uses different title and option text, and the option choices
	 * are read back through getChoice(1) and getChoice(2) in handleMenuAction.
	 */
	private static void buildMainMenu() {
		int titleIndex = GameScreen.gameMode == 2 ? 417 : 415;
		screens[2] = MenuScreen.createPanel(0, 3, titleIndex);
		screens[2].addItem(0, 0, Platform.getString(418), new Image[] {
				images[0], images[0], images[1]
		}, 7);
		if (GameScreen.gameMode == 2) {
			screens[2].addChoice(1, Platform.getString(420), new Image[] {
					images[0], images[0], images[1]
			}, new String[] {
					Platform.getString(421), Platform.getString(422), Platform.getString(423)
			}, (Image[]) null, 8);
		} else {
			screens[2].addChoice(1, Platform.getString(419), new Image[] {
					images[0], images[0], images[1]
			}, new String[] {
					Platform.getString(421), Platform.getString(422), Platform.getString(423)
			}, (Image[]) null, 8);
		}
		screens[2].addChoice(2, Platform.getString(424), new Image[] {
				images[0], images[0], images[1]
		}, new String[] {
				Platform.getString(425), Platform.getString(426)
		}, (Image[]) null, 9);
		screens[2].setCommand(0, 0);
		screens[2].setCommand(5, 1);
		screens[2].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
		screens[2].layout();

	}

	private static void openSettings() {
		markSelectable(screens[3], GameScreen.unlockedLevels);
		Platform.clearCommands();
		Platform.addCommand(0, 0);
		Platform.addCommand(5, 0);
		state = 3;
		screens[3].select(0);
		screens[state].activate();
	}

	/**
	 * Builds and opens the statistics panel from the counters. The percentage is doneCount * 100 /
	 * totalCount, and 0 when nothing was counted: 7 of 30 shows 23.
	 */
	public static void showStatistics() {
		inTransition = true;
		if (screens == null) {
			screens[15] = new Panel();
		}
		if (screens[15] == null) {
			screens[15] = new Panel();
		}
		screens[15].init(1, 4, 1);
		screens[15].setTitle(Platform.getString(401), (Image) null, 1);
		// Milliseconds are split into hours, two-digit minutes and two-digit seconds. For example,
		// 3725000 gives 1, 02 and 05.
		int seconds = gameTime / 1000 % 60;
		int min = gameTime / 60000 % 60;
		int hour = gameTime / 3600000;
		String minutesText = (min < 10 ? "0" : "") + min;
		String secondsText = (seconds < 10 ? "0" : "") + seconds;
		String percentText = Platform.format(Platform.getString(402), new String[] {
				"" + (totalCount == 0 ? 0 : (doneCount * 100) / totalCount)
		});
		String gamesText = Platform.format(Platform.getString(403), new String[] {
				"" + totalCount
		});
		String scoreText = Platform.format(Platform.getString(404), new String[] {
				"" + score
		});
		String playedText = Platform.format(Platform.getString(405), new String[] {
				"" + hour, minutesText, secondsText
		});
		screens[15].addItem(0, 1, percentText, (Image[]) null, 0);
		screens[15].addItem(1, 1, gamesText, (Image[]) null, 0);
		screens[15].addItem(2, 1, scoreText, (Image[]) null, 0);
		screens[15].addItem(3, 1, playedText, (Image[]) null, 0);
		screens[15].setCommand(10, 0);
		screens[15].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
		state = 15;
		screens[state].activate();
	}

	/**
	 * Clears the session flags. Achievement 5 starts as a candidate in mode 1, variant 0, and
	 * checkAchievements keeps it only if the stage is cleared.
	 */
	private static void resetNewAchievements() {
		if (newAchievements == null) {
			newAchievements = new boolean[20];
		}
		for (int idx = 0; idx < 20; idx++) {
			newAchievements[idx] = false;
		}
		if (!achieved[5] && GameScreen.gameMode == 1 && GameScreen.variant == 0) {
			newAchievements[5] = true;
		}
	}

	private static void releaseArrows() {
		newAchievements = null;
		if (prevArrow != null) {
			prevArrow.release();
			prevArrow = null;
		}
		if (nextArrow != null) {
			nextArrow.release();
			nextArrow = null;
		}
	}

	/**
	 * Builds the browser page for index. Until that achievement is earned (or the cheat is on) it
	 * shows the hint instead of the description. The panel width leaves room for two arrows, and
	 * its height leaves room for one line of text.
	 */
	private static void buildAchievementPage() {
		screens[14] = MenuScreen.createPanel(1, 1, achievementNameIds[index]);
		screens[14].init(1, 1, 3);
		if (!achieved[index] && !cheatUnlocked) {
			screens[14].addItem(0, 1, Platform.getString(achievementHintIds[index]), (Image[]) null, 0);
		} else {
			screens[14].addItem(0, 1, Platform.getString(achievementDescIds[index]), (Image[]) null, 0);
		}
		screens[14].setTitle(Platform.getString(achievementNameIds[index]), (Image) null, 1);
		screens[14].setCommand(5, 1);
		screens[14].layout();
		if (prevArrow == null) {
			prevArrow = new Sprite(Sprite.loadData(new int[] {
					196628
			}), false);
		}
		if (nextArrow == null) {
			nextArrow = new Sprite(Sprite.loadData(new int[] {
					131121
			}), false);
		}
		screens[14].setBounds(Platform.getWidth() - (nextArrow.getWidth() << 1), Platform.getHeight() - Platform.getFontHeight());
	}

	private static void adjustIndex(int step) {
		index += step;
	}

	/**
	 * Shows earned achievements one at a time, driven by GameScreen.phases[7]. Phase 1 looks for
	 * the first pending flag, and phase 2 moves the next one into achieved and switches to display
	 * phase 3. A confirm key sets the phase back to 2. When none are left, the cursor resets and
	 * the post-game sequence moves on.
	 */
	private void handleSequence() {
		switch (GameScreen.phases[7]) {
			case 1: {
				index = 0;
				for (; index < 20 && !newAchievements[index]; index++) {
				}
				if (index < 20) {
					state = 13;
					setCommands(1, 0, -1, -1);
					GameScreen.phases[7] = 2;
					break;
				}
				index = 0;
				showNextInSequence();
				break;
			}

			// The scan continues from the current index, so flags that have already been shown are
			// never revisited.
			case 2: {
				for (; index < 20 && !newAchievements[index]; index++) {
				}
				if (index < 20) {
					newAchievements[index] = false;
					achieved[index] = true;
					GameScreen.phases[7] = 3;
					screens[13].addItem(0, 1, Platform.getString(achievementNameIds[index]), (Image[]) null, 0);
					screens[13].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
					screens[13].activate();
					setCommands(1, 0, -1, -1);
					break;
				}
				index = 0;
				showNextInSequence();
			}
		}
	}

	/**
	 * Marks the achievements that the finished game reached. Tiered ones use else-if, so a higher
	 * tier is only tested in a later call, after the lower tier has been moved into achieved. For
	 * example, achievement 15 needs 14 to be earned first.
	 */
	public static void checkAchievements() {
		if (!achieved[13] && totalCount == 30) {
			newAchievements[13] = true;
		}
		if (GameScreen.gameMode == 1) {
			if (!achieved[0]) {
				newAchievements[0] = true;
			}
			if (!achieved[5]) {
				newAchievements[5] = newAchievements[5] && GameScreen.isHuman[GameScreen.currentPlayer];
			}
			if (!achieved[2] && GameScreen.playerCount == 3 && GameScreen.isHuman[GameScreen.currentPlayer]) {
				newAchievements[2] = true;
			}
			if (!achieved[4] && GameScreen.playerCount == 4 && GameScreen.variant == 1) {
				newAchievements[4] = true;
			}
			// The time checks compare gameTime in milliseconds: 1800000 is 30 minutes and 3600000
			// is one hour.
			if (!achieved[14]) {
				if (gameTime > 1800000) {
					newAchievements[14] = true;
				}
			} else if (!achieved[15] && gameTime > 3600000) {
				newAchievements[15] = true;
			}
			if (!achieved[6]) {
				if (totalCount == 5) {
					newAchievements[6] = true;
				}
			} else if (!achieved[7]) {
				if (totalCount == 20) {
					newAchievements[7] = true;
				}
			} else if (!achieved[8]) {
				if (totalCount == 50) {
					newAchievements[8] = true;
				}
			}
			// Lower ranks are better, so reaching rank 1 in one game can flag all four rank
			// achievements together.
			if (!achieved[16] && computeRank() < 15) {
				newAchievements[16] = true;
			}
			if (!achieved[17] && computeRank() < 10) {
				newAchievements[17] = true;
			}
			if (!achieved[18] && computeRank() < 5) {
				newAchievements[18] = true;
			}
			if (!achieved[19] && computeRank() < 2) {
				newAchievements[19] = true;
			}
			if (GameScreen.isHuman[GameScreen.currentPlayer]) {
				if (GameScreen.handCounts[GameScreen.currentPlayer] == 0) {
					if (!achieved[11]) {
						if (doneCount == 10) {
							newAchievements[11] = true;
						}
					} else if (!achieved[12] && doneCount == 20) {
						newAchievements[12] = true;
					}
					if (!achieved[10]) {
						if (GameScreen.variant == 0 && GameScreen.playerCount == 4) {
							newAchievements[10] = true;
						}
					} else if (!achieved[9]) {
						if (GameScreen.variant == 1 && GameScreen.playerCount == 4) {
							newAchievements[9] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first index whose threshold is not above rankValue. For example, with thresholds
	 * 500, 400 and so on and a value of 450, it returns 1. A value at or below the last threshold,
	 * or no match, gives 29.
	 */
	public static int computeRank() {
		int lastThreshold = rankThresholds[29];
		int rank;
		if (rankValue > lastThreshold) {
			rank = 0;
			while (rank < 30 && rankThresholds[rank] > rankValue) {
				rank++;
			}

		} else {
			rank = 30;
		}
		if (rank == 30) {
			rank--;
		}
		return rank;
	}

	/**
	 * Builds the ranking panel one step at a time. Steps 0 to 7 create and set up the panel and
	 * compute currentRank. Then each step adds one row, 38 steps in all. Rows above the player's
	 * rank take table entry stage - 8, the player's row goes at currentRank, and later rows shift
	 * down by one so that the table stays at 30 rows.
	 */
	private static void buildRankList(int stage) {
		if (stage == 0) {
			if (screens[11] == null) {
				screens[11] = MenuScreen.createPanel(1, 2, 434);
			}
		} else if (stage == 1) {
			screens[11].layout();
		} else if (stage == 2) {
			screens[11].init(1, 30, 0);
		} else if (stage == 3) {
			screens[11].setTitle(Platform.getString(434), (Image) null, 1);
			screens[11].setCommand(5, 0);
			screens[11].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
		} else if (stage == 4) {
			updateRankName(false);
		} else if (stage == 5) {
			currentRank = computeRank();
			topValue = rankThresholds[29];
			if (rankValue > topValue) {
				topValue = rankValue;
			}
		} else if (stage == 6) {
			if (listStyle == null) {
				listStyle = (new int[] {
						100, -1
				});
			}
		} else if (stage == 7) {
			if (listLayout == null) {
				listLayout = (new int[] {
						2, 6
				});
			}
		} else if (stage >= 8 && stage < 8 + currentRank) {
			// Row idx shows position idx + 1 and the threshold at idx.
			int idx = stage - 8;
			screens[11].addRow(idx, listStyle, listLayout, new String[] {
					"" + (idx + 1) + Platform.getString(558) + " " + Platform.getString(rankingNameIds[idx]),
					rankThresholds[idx] + ""
			}, (int[][]) null);
			System.gc();
		} else {
			// The player's row shows topValue, which is at least the last threshold.
			if (stage == 8 + currentRank) {
				highlightIndex = currentRank;
				screens[11].addRow(highlightIndex, listStyle, listLayout, new String[] {
						"" + (currentRank + 1) + Platform.getString(558) + " " + playerName, topValue + ""
				}, (int[][]) null);
				return;
			}
			// For example, with currentRank 3, step 12 uses entry 3 and puts it in row 4 as
			// position 5.
			if (stage >= 8 + currentRank + 1 && stage < 38) {
				int idx = stage - 9;
				screens[11].addRow(idx + 1, listStyle, listLayout, new String[] {
						"" + (idx + 2) + Platform.getString(558) + " " + Platform.getString(rankingNameIds[idx]),
						rankThresholds[idx] + ""
				}, (int[][]) null);
			}
		}
	}

	/**
	 * Fills the ranking with every step at once, with the player placed last at the final
	 * threshold. It does nothing until buildScreen step 35 has created the tables.
	 */
	public static void initRankList() {
		if (rankThresholds != null) {
			currentRank = 29;
			rankValue = rankThresholds[currentRank];
			playerName = Platform.getString(rankingNameIds[currentRank]);
			for (int idx = 0; idx < 38; idx++) {
				buildRankList(idx);
			}
		}
	}

	private static void showRankList() {
		screens[11].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
		state = 11;
		screens[state].activate();
		screens[11].select(highlightIndex);
	}

	/**
	 * A new record takes the player's entered name. Names shorter than three characters fall back
	 * to the last table name. With true, the player's row is redrawn with that name.
	 */
	private static void updateRankName(boolean redraw) {
		if (GameScreen.hasPlayerName()) {
			playerName = DCDots.player.name;
		}
		if (playerName == null || playerName.length() < 3) {
			playerName = Platform.getString(rankingNameIds[29]);
		}
		if (redraw) {
			screens[11].addRow(highlightIndex, listStyle, listLayout, new String[] {
					"" + (currentRank + 1) + Platform.getString(558) + " " + playerName,
					topValue + ""
			}, (int[][]) null);

		}
	}

	/**
	 * Clears the count-up totals and fills the post-game screen order: results (12), achievements
	 * (13) and ranking (11) in mode 1, and only achievements in other modes. The array is sized
	 * from the counter's incoming value, then the counter is set to the number of entries written.
	 */
	private static void initScoreSequence() {
		totalCollected = 0;
		if (categoryScores == null) {
			categoryScores = new int[3];
		}
		if (categoryNameIds == null) {
			categoryNameIds = new int[3];
			categoryNameIds[0] = 571;
			categoryNameIds[1] = 572;
			categoryNameIds[2] = 573;
		}
		if (rankNameIds == null) {
			rankNameIds = new int[4];
			rankNameIds[0] = 577;
			rankNameIds[1] = 578;
			rankNameIds[2] = 579;
			rankNameIds[3] = 580;
		}
		for (int idx = 0; idx < 3; idx++) {
			categoryScores[idx] = 0;
		}
		// showNextInSequence increments before reading, so from 0 the first step it takes uses
		// entry 1.
		sequenceIndex = 0;
		sequenceLength++;
		if (GameScreen.gameMode == 1) {
			sequenceLength++;
			sequenceLength++;
		}
		sequence = new int[sequenceLength];
		// The length is recounted while the screen sequence is filled in.
		sequenceLength = 0;
		if (GameScreen.gameMode == 1) {
			sequence[sequenceLength++] = 12;
		}
		sequence[sequenceLength++] = 13;
		if (GameScreen.gameMode == 1) {
			sequence[sequenceLength++] = 11;
		}
	}

	/**
	 * Counts up the results screen using GameScreen.phases[6] as the step. Step 1 sets up, step 2
	 * shows the next category with a score or the final totals, step 3 counts the current category
	 * down, and step 5 waits for a delay and then jumps to nextStep. The final step, 4, does
	 * nothing here.
	 */
	private static void handleResultsTick(int elapsed) {
		int step;
		if ((step = GameScreen.phases[6]) == 1) {
			categoryIndex = -1;
			finished = false;
			GameScreen.phases[6] = 2;
			inTransition = true;
			GameScreen.setInputMode(9);
			return;
		}
		if (step == 2) {
			categoryIndex++;
			while (categoryIndex < 3 && categoryScores[categoryIndex] == 0) {
				categoryIndex++;
			}
			if (categoryIndex >= 3) {
				screens[12].addItem(0, 1, "", (Image[]) null, 0);
				String total;
				for (total = "" + totalCollected; total.length() < 3; total = "0" + total) {
				}
				screens[12].addRow(1, new int[] {
						-1,
						-1
				}, new int[] {
						2, 6
				}, new String[] {
						Platform.getString(574), total
				}, (int[][]) null);
				// Tiles left in the first hand: 0 gives rank text 3, 1 gives 2, 2 or 3
				// give 1, and 4 or more give 0.
				int rank = 0;
				int tilesLeft;
				if ((tilesLeft = GameScreen.handCounts[0]) == 0) {
					rank = 3;
				} else if (tilesLeft < 2) {
					rank = 2;
				} else if (tilesLeft < 4) {
					rank = 1;
				}
				screens[12].addItem(3, 1, Platform.getString(rankNameIds[rank]), (Image[]) null, 0);
				nextStep = 4;
				Platform.clearCommands();
				Platform.addCommand(1, 1);
				Platform.addCommand(10000, 3);
			} else {
				screens[12].addItem(0, 1, Platform.getString(categoryNameIds[categoryIndex]), (Image[]) null, 0);
				tickAccum = 0;
				nextStep = 3;
			}
			if (!finished) {
				// Wait before moving on to the next step.
				GameScreen.setTimer(1500);
				GameScreen.phases[6] = 5;
				return;
			}
			GameScreen.phases[6] = nextStep;
		} else {
			// For example, at 50 ms a tick, a score of 4 needs six ticks: the total rises by one
			// on the 2nd, 3rd, 5th and 6th tick, and the remainder carries over.
			if (step == 3) {
				if (categoryScores[categoryIndex] <= 0) {
					GameScreen.phases[6] = 2;
				} else {
					// Count the category score into the total one point every 75 ms.
					tickAccum += elapsed;
					if (tickAccum >= 75) {
						tickAccum -= 75;
						totalCollected += categoryScores[categoryIndex] < 1 ? categoryScores[categoryIndex] : 1;
						categoryScores[categoryIndex]--;
					}
				}
				refreshTimeLabels();
				return;
			}
			if (step != 5) {
				return;
			}
			if (GameScreen.consumeTimer(elapsed)) {
				GameScreen.phases[6] = nextStep;
			}
		}
		screens[12].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	/**
	 * Starts a results screen with an elapsed time of hh:mm:ss or mm:ss and a leading space. For
	 * example, 3725000 ms gives " 01:02:05" and 65000 ms gives " 01:05". Setting the flag to 1
	 * lets handleResultsTick start the count-up on the next tick.
	 */
	public static void buildScoreScreen() {
		game.setActive(false);
		screens[12] = new Panel();
		screens[12].init(1, 4, 3);
		screens[12].setTitle(Platform.getString(570), (Image) null, 1);
		screens[12].addItem(0, 1, (String) null, (Image[]) null, 0);
		int elapsed;
		int seconds = (elapsed = GameScreen.elapsed) / 1000 % 60;
		int minutes = elapsed / 60000 % 60;
		int hours = elapsed / 3600000;
		timeText = "";
		// Hours appear only when non-zero, and are padded to two digits.
		if (hours > 0) {
			if (hours >= 10) {
				timeText = timeText + hours + ":";
			} else {
				timeText = "0" + timeText + hours + ":";
			}
		}
		if (minutes >= 10) {
			timeText = timeText + minutes + ":";
		} else {
			timeText = timeText + "0" + minutes + ":";
		}
		if (seconds >= 10) {
			timeText = timeText + seconds;
		} else {
			timeText = timeText + "0" + seconds;
		}
		timeText = " " + timeText;
		refreshTimeLabels();
		screens[12].addItem(3, 1, " ", (Image[]) null, 0);
		GameScreen.phases[6] = 1;
		screens[12].setCommand(14, 0);
		screens[12].setCommand(10000, 1);
		screens[12].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	/**
	 * Moves to the next post-game screen. Past the last entry, control goes back to the game.
	 * Entry 11 opens the ranking and entry 13 starts the achievement pop-ups in state 23.
	 */
	private void showNextInSequence() {
		sequenceIndex++;
		if (sequenceIndex == sequenceLength) {
			game.showNextScreen();
			return;
		}
		if (sequence[sequenceIndex] == 11) {
			screens[11].setCommand(1, 0);
			showRankList();
			return;
		}
		if (sequence[sequenceIndex] == 13) {
			GameScreen.phases[7] = 1;
			state = 23;
		}
	}

	private static void clearNames() {
		playerName = null;
		rankNameIds = null;
		categoryNameIds = null;
		categoryScores = null;
		sequence = null;
	}

	private static void refreshTimeLabels() {
		String value = totalCollected + "";
		while (value.length() < 3) {
			value = "0" + value;
		}
		screens[12].addRow(1, new int[] {
				-1,
				-1
		}, new int[] {
				2, 6
		}, new String[] {
				Platform.getString(576), value
		}, (int[][]) null);
		screens[12].addRow(2, new int[] {
				-1,
				-1
		}, new int[] {
				2, 6
		}, new String[] {
				Platform.getString(575), timeText
		}, (int[][]) null);
		screens[12].setBounds(MenuScreen.screenWidth, MenuScreen.screenHeight);
	}

	/**
	 * Adds every remaining category score to the total at once. finished stops step 2 from waiting
	 * again, and categoryIndex at 3 makes it show the totals.
	 */
	private static void accumulateScore() {
		// a key before the first category is shown (step 1 sets -1) counts from the first one
		if (categoryIndex < 0) {
			categoryIndex = 0;
		}
		while (categoryIndex < 3) {
			totalCollected += categoryScores[categoryIndex];
			categoryIndex++;
		}
		if (screens[12] != null) {
			refreshTimeLabels();
		}
		finished = true;
		GameScreen.phases[6] = 2;
	}

	private static void resetCheatProgress() {
		if (!cheatUnlocked) {
			cheatProgress = 0;
		}
	}

	/**
	 * Only plain key events count. A wrong key resets progress to 0 without checking it as a new
	 * first key. The cheat stays on once all 8 keys have matched.
	 */
	private static void checkCheatCode(int event, int code) {
		if (!cheatUnlocked && cheatProgress < 8) {
			if (event == 0) {
				if (code == cheatCode[cheatProgress]) {
					cheatProgress++;
					if (cheatProgress == 8) {
						cheatUnlocked = true;
					}
				} else {
					cheatProgress = 0;
				}
			}
		}
	}

	public static void hideOverlay() {
		overlayActive = false;
	}

	/**
	 * Opens a panel over the game and remembers the state to return to. restoreOverlayState undoes
	 * this and sets the in-game commands 27 and 9.
	 */
	public static void openOverlay(int screenIndex) {
		stateBeforeOverlay = state;
		state = screenIndex;
		GameScreen.setInputMode(5);
		overlayActive = true;
		screens[state].activate();
	}

	/**
	 * Handles commands from the help menu. Commands 18 to 24 each rebuild panel 10 with their own
	 * text and open it, and command 25 closes the overlay and starts practice.
	 */
	private static void handleMenuPress(int frameTime) {
		int[] command;
		if ((command = screens[state].getCommand(frameTime)) != null && command[0] == 1) {
			if (command[1] == 18) {
				buildIconScreen(10, 383, 384, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 19) {
				buildIconScreen(10, 381, 382, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 20) {
				buildIconScreen(10, 385, 386, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 21) {
				buildIconScreen(10, 387, 388, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 22) {
				// The extra lines are added only when the bonus flags are set, and the second also
				// needs premium.
				String text = Platform.getString(393);
				if (DCDots.hasBonus) {
					text = text + Platform.getString(192);
				}
				if (DCDots.hasBonus && DCDots.isPremium) {
					text = text + Platform.getString(191);
				}
				buildTextScreen(10, text, 394, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 23) {
				buildIconScreen(10, 391, 392, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 24) {
				buildIconScreen(10, 389, 390, 0, 5);
				state = 10;
				screens[state].activate();
				return;
			}
			if (command[1] == 25) {
				restoreOverlayState();
				Platform.clearCommands();
				GameScreen.startTutorial();
				return;
			}
		}
		return;
	}

	/**
	 * Command 5 goes from a help page (10) back to the help menu (9), and from the menu back to
	 * the game. When it does, it makes objects visible again in phase 1 and marks both game panels
	 * ready in flag state 4. Command 15 or 1 always closes the overlay, and a plain key with
	 * action 53 closes it outside the help states.
	 */
	public static void handleOverlayKey(int event, int code) {
		screens[state].handleKey(code, event);
		boolean isBack = event == 3 && code == 5;
		if (isBack) {
			if (state == 10) {
				state = 9;
				screens[state].activate();
			} else if (state == 9) {
				restoreOverlayState();
				if (GameScreen.inputMode == 1) {
					GameScreen.setAllVisible(true);
				}
				if (GameScreen.phases[1] == 4) {
					GameScreen.borderActors[0].visible = true;
					GameScreen.borderActors[1].visible = true;
				}
			}
		} else if (event == 0 && Platform.toKeyChar(code) == 53 && state != 9 && state != 10 || event == 3 && (code == 15 || code == 1)) {
			restoreOverlayState();
		}
	}

	public static void paintOverlay(Graphics g) {
		if (overlayActive) {
			paintPanel(g);
		}
	}

	public static void restoreOverlayState() {
		state = stateBeforeOverlay;
		overlayActive = false;
		GameScreen.setInputMode(GameScreen.prevInputMode);
		setCommands(27, 0, 9, 0);
	}

	/**
	 * The dialog size is three quarters of the screen width and the screen height minus two and a
	 * half font heights. For example, 240 by 320 with a 16-pixel font gives 180 by 280.
	 */
	public static void layoutDialog() {
		dialogWidth = MenuScreen.screenWidth - (MenuScreen.screenWidth >> 2);
		dialogHeight = MenuScreen.screenHeight - (Platform.getFontHeight() << 1) - (Platform.getFontHeight() >> 1);
		screens[4].setBounds(dialogWidth, dialogHeight);
		screens[4].layout();
	}

	/**
	 * Builds every menu panel by running the game's menu loading steps in order, then sizes the
	 * dialog, which needs panel 4.
	 */
	public static void loadMenus() {
		for (int step = 0; step < game.getMenuLoadSteps(); step++) {
			game.loadMenuStep(step);
		}
		layoutDialog();
	}

	public static void closeDialog() {
		dialogOpen = false;
	}

	/**
	 * Centres the dialog box from the size set by layoutDialog, then draws the frame and panel 4
	 * on top.
	 */
	public static void paintDialog(Graphics g) {
		if (dialogOpen) {
			int borderW = dialogWidth;
			int borderH = dialogHeight;
			int bx = Platform.getWidth() - borderW >> 1;
			int by = Platform.getHeight() - borderH >> 1;
			g.setColor(11712334);
			Panel.fillGradient(g, bx, by, borderW, borderH, 16043373, 16051417, 4);
			GameCanvas.drawBorder(g, bx, by, borderW, borderH, 0);
			screens[4].paint(g, bx, by);
		}
	}

	/**
	 * A plain key with action 53, or command 15, closes the dialog and applies its target.
	 */
	public static void handleDialogKey(int event, int code) {
		boolean isFireKey;
		if (dialogOpen) {
			screens[4].handleKey(code, event);
			int action = Platform.toKeyChar(code);
			isFireKey = event == 0 && action == 53;
			if (isFireKey || event == 3 && code == 15) {
				closeDialogAndApply();
			}
		}
	}

	public static void handleDialogTick(int frameTime) {
		if (dialogOpen) {
			screens[4].getCommand(frameTime);
		}
	}

	/**
	 * Shows a message and remembers the slot to apply when it closes. In mode 2 no dialog opens
	 * and the slot is applied at once. layoutDialog must already have set the size.
	 */
	public static void openDialog(int bodyIndex, int x, int y, int screenIndex) {
		pendingX = x;
		pendingY = y;
		if (GameScreen.tutorialMode) {
			GameScreen.modeLocked = true;
		}
		GameScreen.setInputMode(4);
		if (GameScreen.gameMode == 2) {
			closeDialogAndApply();
			return;
		}
		dialogOpen = true;
		screens[4].addItem(0, 1, Platform.getString(bodyIndex), (Image[]) null, 0);
		screens[4].setBounds(dialogWidth, dialogHeight);
		screens[4].activate();
		setCommands(15, 0, -1, -1);
	}

	/**
	 * Applies the remembered slot and restores the screen and visibility. Outside the menu, a
	 * cleared stage of type 3 in flag state 5 or 6 gets the 9/27 commands and any other stage gets
	 * only 9. From the menu only command 14 is registered.
	 */
	private static void closeDialogAndApply() {
		GameScreen.setSlot(pendingX, pendingY);
		GameScreen.setInputMode(GameScreen.prevInputMode);
		if (GameScreen.tutorialMode) {
			GameScreen.modeLocked = false;
		}
		dialogOpen = false;
		if (!GameScreen.tutorialMode) {
			if (GameScreen.seatKinds[GameScreen.currentPlayer] == 3 && GameScreen.isHuman[GameScreen.currentPlayer] && (GameScreen.phases[1] == 5 || GameScreen.phases[1] == 6)) {
				Platform.clearCommands();
				setCommands(9, 0, 27, 0);
				return;
			}
			Platform.clearCommands();
			setCommands(-1, -1, 9, 0);
			return;
		}
		Platform.clearCommands();
		Platform.addCommand(14, 3);
	}
}
