/*
 * Draws every screen of the game on a 176 x 208 full-screen canvas and loads the images and stage
 * data those screens need. paint dispatches on GameData.state to one draw method per state, then
 * draws titleImage when tickCounter is even and covers everything with the pause screen while
 * paused. The GameLoop created in the constructor owns stateTimer, stateLimit and activeTicks,
 * which the draw methods read to time slides, typing, countdowns and blinking. The loaders call
 * refreshScreen after each image, so the loading bar advances and repaints while loading runs.
 * drawWorld also changes game state: it spawns enemies and boxes from level notes as they scroll
 * into view. Key presses are queued in keyEvents, and hideNotify pauses the screen and drops that
 * queue.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 176 x 208 canvas that draws every game state from GameData.state. paint picks
 * a draw method per state, and keyPressed queues key codes in keyEvents.
 */
public class GameScreen extends FullCanvas {

	/**
	 * Created in the constructor with this screen. Its stateTimer, stateLimit and activeTicks
	 * fields time every animation drawn here.
	 */
	GameLoop loop;
	Game game;
	/**
	 * Note objects for the current stage part, loaded by loadStage. cellLists holds indices into
	 * this vector, and drawWorld reads each note's x, y and type.
	 */
	Vector entries;
	/**
	 * One IntValue per key press made while not paused. clearKeys, hideNotify and loadLevelSprites
	 * empty it.
	 */
	Vector keyEvents = new Vector();
	/**
	 * The most recently pressed key code. keyReleased sets it back to 0 whatever key was released.
	 */
	int lastKey = 0;

	/**
	 * The player's position, action, frame, health and facing are read by drawPlayer and drawHud,
	 * and by drawGameplay to place the camera.
	 */
	GridCell player = new GridCell(0, 76, 0, 0, 0, 90, 8);

	/**
	 * Indexed [column][layer]. Each cell is a Vector of IntValue indices into entries. drawWorld
	 * reads layers 1 to 6 of the visible columns and removes an index once its enemy has been
	 * spawned.
	 */
	Vector[][] cellLists;

	/**
	 * Pixel width that drawWorld divides the scroll offset by to find the first grid column to
	 * scan.
	 */
	final int columnWidth = 64;

	/**
	 * Codes compared against GameData.state in paint and loadMenuData. Each value must match the
	 * codes stored in GameData.state elsewhere, so renumbering one changes which screen is drawn
	 * for it.
	 */
	final int state_splash = -3,
		state_logo = -1,
		state_mainmenu = 0,
		state_play = 1,
		state_divider = -2,
		state_help = 4,
		state_about = 5,
		state_options = 2,
		state_stages = 3,
		state_quit = 6,
		state_ready = 7,
		state_dialog = 8,
		state_gameMenu = 9,
		state_optionsClosing = 12,
		state_stagesClosing = 13,
		state_helpClosing = 14,
		state_aboutClosing = 15,
		state_ending = 100,
		state_pic = 1000,
		state_continue = 115;

	// Written by the key and display threads while the loop spins on it, so every read must see
	// the latest write.
	volatile boolean paused = false;
	boolean skipStart = false;

	Image logoImage,
		flashImage,
		spareImage,
		scImage,
		scrollTile,
		buttonImage;
	Image[] frames;
	Image playerRight,
		playerLeft,
		pauseImage,
		stageImage,
		hudBar,
		iconSheet,
		comboCount,
		menuImage;
	/**
	 * buttonImages holds two sheets: index 0 is the button bar and index 1 holds four 21 x 10
	 * arrow frames at x 0, 21, 42 and 63.
	 */
	Image[] buttonImages, altImages, numberImages, fontImages, bgImages;
	Image dialogIcons,
		itemIcons,
		digitFont,
		explosionSheet,
		boxSheet,
		effectRight,
		effectLeft,
		secImg,
		bulletImage,
		shotImage,
		shotRightImage,
		skillRight,
		skill,
		bomb2right,
		bomb2,
		bomb3,
		type0Right,
		type0Left,
		type1Right,
		type1Left,
		type2Right,
		type2Left,
		type3Right,
		type3Left,
		type4Right,
		type4Left,
		type5Right,
		type5Left,
		type6Right,
		type6Left,
		type7Right,
		type7Left;
	/**
	 * Sixteen sheets, two per enemy type t: slot 2t is the sheet loaded with the r suffix and slot
	 * 2t + 1 the plain one. drawEnemy and drawHud pick a slot by type and facing.
	 */
	Image[] levelFrames;
	Image shadowImage,
		healthPickups,
		wallframeImg,
		shotSheet;
	Image[] helpImages;
	Image menuBackdrop;
	Image[] unitFrames;
	Image secImg2,
		scrollTop,
		scrollSide,
		scrollBits,
		dialogImage = null,
		titleImage = null;

	/**
	 * paint draws titleImage only when tickCounter is even. colorTimer counts paints of the stage
	 * intro from 0 to 5, and textColorA and textColorB hold the stage title colours it picks.
	 */
	int tickCounter = 0, colorTimer = 0,
	textColorA, textColorB;

	public GameScreen(Game midlet) {
		try {
			game = midlet;
			// The three images load in sequence, so a failure on the first one also leaves the
			// other two unloaded. The exception is ignored and construction continues.
			try {
				titleImage = Image.createImage("/demo.png");
				dialogImage = Image.createImage("/perfect.png");
				pauseImage = Image.createImage("/pause.png");
			} catch(Exception e) {
			}

			// The starting stage, part and splash state must be set before loadMenuData, which
			// picks its time limit and images from GameData.state.
			GameData.partCount = 3;
			GameData.stageCount = 5;
			GameData.part = 0;
			GameData.stage = 1;
			GameData.state = state_splash;

			// The loop gets this screen and the midlet. loadMenuData below resets stateTimer and
			// sets the splash limit to 36, replacing the 32 set here.
			loop = new GameLoop(this, game);
			loop.stateLimit = 32;

			// With the state at splash, this loads menuImage for drawSplash. It runs before the
			// loop starts, so the first timed paint already has the image.
			loadMenuData();

			if (!skipStart) {
				loop.start();
			}

			System.gc();
			GameData.awaitingFire = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a pair of sheets for each of the eight enemy types from "/p", named by type + 1, with
	 * the r suffix for the second sheet. Types 6 and 7 also bring their bomb sheets and type 7 the
	 * explosion sheet from "/o". Each image is followed by refreshScreen, 20 calls in all, so this
	 * method adds 20 to loadingProgress.
	 */
	void loadLevelSprites() {
		System.gc();
		for (int i = 0; i < 8; i++) {
			if (i != -1) {
				if (i == 0) {
					// Type 0 reads files "1" and "1r". The same rule gives "8" and "8r" for type
					// 7.
					type0Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type0Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
				} else if (i == 1) {
					type1Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type1Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
				}
				if (i == 2) {
					type2Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type2Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
				} else if (i == 3) {
					type3Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type3Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
				} else if (i == 4) {
					type4Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type4Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
				} else if (i == 5) {
					type5Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type5Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
				} else if (i == 6) {
					type6Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type6Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
					// The type 6 bomb sheets are used by drawEnemy for its fuse animation. bomb3
					// and explosionSheet are used by drawShot for shot kinds 3, -3 and -30.
					bomb2 = Utils.loadPackedImage("b2b", "/o");
					refreshScreen();
					bomb2right = Utils.loadPackedImage("b2br", "/o");
					refreshScreen();
				} else if (i == 7) {
					type7Left = Utils.loadPackedImage("" + (i + 1), "/p");
					refreshScreen();
					type7Right = Utils.loadPackedImage("" + (i + 1) + "r", "/p");
					refreshScreen();
					bomb3 = Utils.loadPackedImage("b3b", "/o");
					refreshScreen();
					explosionSheet = Utils.loadPackedImage("f2", "/o");
					refreshScreen();
				}
			}
		}
		// even index: facing one way, odd index: the mirrored sheet
		levelFrames = new Image[] {
			type0Right, type0Left, type1Right, type1Left,
			type2Right, type2Left, type3Right, type3Left,
			type4Right, type4Left, type5Right, type5Left,
			type6Right, type6Left, type7Right, type7Left
		};

		// A new level starts with no summoners counted, the player in state 0 and no queued keys.
		GameData.summoners = 0;
		// Both action fields are reset so drawPlayer starts the new level from the standing frame
		// mapping of action 0.
		player.action = 0;
		player.nextAction = 0;
		keyEvents.removeAllElements();

		System.gc();
	}

	public void runGc() {
		System.gc();
	}

	/**
	 * Loads every gameplay sheet, then the level sprites, then the player sheets, calling
	 * refreshScreen after each one. One call advances loadingProgress by 18 here, 20 in
	 * loadLevelSprites, then 3 more, 41 in total. That still fits inside the 45 px the loading bar
	 * can fill.
	 */
	public void loadGameImages() {
		runGc();
		shadowImage = Utils.loadImage("/9.png");
		refreshScreen();
		dialogIcons = Utils.loadPackedImage("k", "/o");
		refreshScreen();
		// The logo sheet is no longer needed once gameplay loads. Dropping it before System.gc
		// lets its memory be reclaimed before the larger sheets are loaded.
		logoImage = null;
		System.gc();
		hudBar = Utils.loadPackedImage("i1", "/o");
		refreshScreen();
		iconSheet = Utils.loadPackedImage("i2", "/o");
		refreshScreen();
		shotSheet = Utils.loadPackedImage("b", "/o");
		refreshScreen();
		healthPickups = Utils.loadPackedImage("m", "/o");
		refreshScreen();
		itemIcons = Utils.loadPackedImage("w4", "/o");
		refreshScreen();
		boxSheet = Utils.loadPackedImage("bx", "/o");
		refreshScreen();
		digitFont = Utils.loadPackedImage("d", "/o");
		refreshScreen();
		effectLeft = Utils.loadPackedImage("f1", "/o");
		refreshScreen();
		effectRight = Utils.loadPackedImage("f1r", "/o");
		refreshScreen();
		bulletImage = Utils.loadPackedImage("e1", "/o");
		refreshScreen();
		// secImg is read from the same "e1" file as bulletImage, so it is a second copy of that
		// sheet.
		secImg = Utils.loadPackedImage("e1", "/o");
		refreshScreen();
		shotImage = Utils.loadPackedImage("e2", "/o");
		refreshScreen();
		shotRightImage = Utils.loadPackedImage("e2r", "/o");
		refreshScreen();
		skill = Utils.loadPackedImage("sk", "/o");
		refreshScreen();
		skillRight = Utils.loadPackedImage("skr", "/o");
		refreshScreen();
		flashImage = Utils.loadPackedImage("g", "/o");
		refreshScreen();
		loadLevelSprites();
		refreshScreen();
		// playerLeft comes from "0l" and playerRight from "0". drawPlayer and drawEnemy choose
		// between them by facingLeft.
		playerLeft = Utils.loadPackedImage("0l", "/p");
		refreshScreen();
		playerRight = Utils.loadPackedImage("0", "/p");
		refreshScreen();

		// Resetting the action here, after all images exist, means the next paint of the player
		// uses action 0's frame mapping.
		player.action = 0;
		System.gc();
		// In the main menu state a set loading flag shows the loading screen, so clearing it brings
		// back the menu.
		GameData.loading = false;
	}

	// advances the loading bar and redraws it immediately
	void refreshScreen()
	{
		// loadingProgress grows by one per call and drawLoading uses it directly as the bar width
		// in pixels.
		GameData.loadingProgress++;
		repaint();
		// serviceRepaints blocks until the pending paint has run. Loading happens in one long
		// call, so without this the bar would not be redrawn until loading finished.
		serviceRepaints();
	}

	/**
	 * Prepares the current GameData.stage and part: the scroll tile, the walkable band between
	 * topY and groundY, the shadow colour and the scenery sheet are set on every call, and the
	 * note list and grid only when dirty is set. Box lists are always emptied first, so boxes
	 * spawned in an earlier part do not carry over.
	 */
	void loadStage() {

		scrollTile = Utils.loadImage("/b" + GameData.stage + ".png");
		GameData.boxEntries.removeAllElements();
		GameData.boxes.removeAllElements();
		// topY and groundY bound the band the player walks in. Stage 1 gives 88 to 184, stage 2 73
		// to 164, and stage 5 or any other value 88 to 178.
		if(GameData.stage == 1) {
			GameData.topY = 88;
			GameData.groundY = 184;
		}else
		if(GameData.stage == 2) {
			GameData.topY = 73;
			GameData.groundY = 164;
		}else 	if(GameData.stage == 3) {
			GameData.topY = 88;
			GameData.groundY = 180;
		}else 	if(GameData.stage == 4) {
			GameData.topY = 88;
			GameData.groundY = 180;
		}else {
			GameData.topY = 88;
			GameData.groundY = 178;
		}

		int part = GameData.part;
		// Stage data is reloaded only when dirty is set. The file names combine stage and part,
		// with a for the entries and b for the grid.
		if (GameData.dirty){
		    // openingDialog is 0 on the first part of a stage and -1 otherwise.
		    if(part == 1) {
				GameData.openingDialog = 0;
			} else {
				GameData.openingDialog = -1;
			}

			// Old references are dropped and every enemy, shot and summon list is cleared before
			// the new files load, so nothing from the previous part survives into the new grid.
			entries = null;
			cellLists = null;
			GameData.enemies.removeAllElements();
			GameData.enemyShots.removeAllElements();
			GameData.playerShots.removeAllElements();
			GameData.summoners = 0;
			GameData.summons = 0;
			// Stage 2 part 1 reads "2-1a" for the notes and "2-1b" for the grid, both under "/m".
			entries   = Utils.loadEntries("" + GameData.stage + "-" + GameData.part + "a", "/m");
			cellLists = Utils.loadGrid("" + GameData.stage + "-" + GameData.part + "b", "/m");

			// The player starts halfway down the band. On stage 1 that is (184 + 88) / 2 = 136.
			player.y = (GameData.groundY + GameData.topY) / 2;
		}
		// shadow colour per stage
		GameData.shadowColor = (GameData.stage == 1) ? 11491091 :
							(GameData.stage == 2) ? 4067588 :
							(GameData.stage == 3) ? 14653198 :
							(GameData.stage == 4) ? 7180 : 9618381;

		// This scenery sheet is what drawWorld crops with GameData.sceneryRects for note types
		// above 18.
		stageImage = Utils.loadPackedImage("" + GameData.stage, "/o");
	}

	/**
	 * Chooses one draw method from GameData.state. Exceptions thrown while drawing are caught and
	 * printed, and the pause overlay after the catch is still drawn, so a failing screen cannot
	 * hide the pause screen.
	 */
	protected void paint(Graphics g) {

		int currentState;

		try {
			// The font is set first because every text helper below measures and draws with
			// GameData.font.
			g.setFont(GameData.font);
			currentState = GameData.state;
			if (currentState == state_splash) {
				drawSplash(g);
			} else if (currentState == state_divider) {
				drawFadeScreen(g);
			} else if (currentState == state_logo) {
				drawLogo(g);
			} else if (currentState == state_mainmenu) {
				if (GameData.loading) {
					drawLoading(g);
				} else {
					drawMainMenu(g, true);
				}
			} else if (currentState == state_play) {
				// While awaitingFire is set, the playfield is replaced by a single prompt string
				// centred on the screen: x is (SCREEN_W - text width) / 2 and y is (SCREEN_H -
				// font height) / 2.
				if(GameData.awaitingFire){
                    int txtW = GameData.font.stringWidth("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01");
                    int txtH = GameData.font.getHeight();
                    Utils.drawOutlinedText(g, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01",
					                      (GameData.SCREEN_W-txtW)/2, (GameData.SCREEN_H-txtH)/2, 0, -1);
                }else{
					drawGameplay(g);
				}
			} else if (currentState == state_help || currentState == state_about) {
				drawTextPage(g, true);
			} else if (currentState == state_options) {
				drawOptionsMenu(g, true);
			} else if (currentState == state_stages) {
				drawStageMenu(g, true);
			} else if (currentState == state_optionsClosing) {
				drawOptionsMenu(g, false);
			} else if (currentState == state_stagesClosing) {
				drawStageMenu(g, false);
			} else if (currentState == state_quit) {
			} else if (currentState == state_ready) {
				drawStageIntro(g);
			} else if (currentState == state_dialog) {
				// The dialog state uses the same prompt rule as play, and otherwise draws the
				// playfield with the dialog box on top of it.
				if(GameData.awaitingFire){
                    int txtW = GameData.font.stringWidth("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01");
                    int txtH = GameData.font.getHeight();
                    Utils.drawOutlinedText(g, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01",
					                      (GameData.SCREEN_W-txtW)/2, (GameData.SCREEN_H-txtH)/2, 0, -1);
                }else{
				    drawGameplay(g);
                    drawDialog(g);
                }
			} else if (currentState == state_gameMenu) {
				drawMainMenu(g, false);
			} else if (currentState == state_helpClosing || currentState == state_aboutClosing) {
                drawTextPage(g, false);
			} else if (currentState == state_continue) {
				drawContinue(g);
			} else if (currentState == state_pic) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the same anchor written out
				// by name elsewhere in this class.
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(dialogImage, 15, 71, 20);
			} else if (currentState == state_ending) {
				drawScrollText(g);
			}

			// Drawn after the state's screen so it sits on top. It shows on paints where
			// tickCounter is even.
			if (tickCounter % 2 == 0) {
				g.setClip(0, 0, 176, 208);
				g.drawImage(titleImage, 144, 0, 20);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Drawn last and over the whole screen. keyPressed clears paused only on key code -7.
		if (paused)
		{
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.setColor(0);
			g.fillRect(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.drawImage(pauseImage, 15, 64, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the stage picker: the shared backdrop slid to slide[step], an orange panel, the title
	 * and five stage numbers, and the two soft-key labels. Every y value adds slide[step], so the
	 * whole panel moves as one piece.
	 */
	void drawStageMenu( Graphics g, boolean opening) {
		int slide[] = {
			-86, -74, -62, -50, -38,-28,-19,-10,-1,
			7, 15, 21, 27, 32,36,39,42,44,46,48,49,50
		};
		// The table has 22 offsets, and every step value stays between 0 and 21.
		int slideSteps = slide.length;
		// Slide index into slide. When opening is set, the panel moves from offset 50 to -86 over 22
		// ticks and stays at -86. Otherwise it runs from -86 to 50 and stays at 50.
		int step = (loop.stateTimer < slideSteps ? (opening ? slideSteps - loop.stateTimer - 1 : loop.stateTimer) : (opening ? 0 : 21));

		// The backdrop draws the frame and the main menu title at the same offset as this panel.
		drawMenuBackdrop(g, slide, step);

		int panelX = 40;
		int panelY = 108;
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		g.setColor(15613184);
		// At step 0 (offset -86) the panel top lands at 165 - 86 = 79.
		g.fillRect(40, 165+slide[step], 100, 36);

		Utils.drawOutlinedText(g, "\u5173\u5361\u9009\u62e9", panelX+24, panelY+62+slide[step], 0, 268435455);
		String[] stageNames = {"1", "2", "3", "4", "5", "6"};
		g.setColor(16763510);

		// The highlight moves 10 px per stage, so stageChoice is 1 to 5. Five of the six names are drawn.
		g.fillRect(panelX+13+GameData.stageChoice*10, panelY+77+slide[step], 11, 12);
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

		for (int i = 0; i < 5; i++) {
			// Label i stands for stage i + 1, so it is drawn in the highlight colour only when i +
			// 1 equals stageChoice.
			if (i + 1 != GameData.stageChoice) {
				Utils.drawOutlinedText(g, stageNames[i], panelX+26+i*10, panelY+77+slide[step],
				                      0, 10526880);
			} else {
				Utils.drawOutlinedText(g, stageNames[i], panelX+26+i*10, panelY+77+slide[step],
				                      0, 16777215);
			}
		}

		// At the resting offset -86 both labels sit at y 192, along the bottom edge. At offset 50
		// they are at 328, below the screen.
		Utils.drawOutlinedText(g, "\u8fd4\u56de",  152, 278+slide[step], 0, -1);
		Utils.drawOutlinedText(g, "\u786e\u5b9a",  2, 278+slide[step], 0, -1);
	}

	/**
	 * Draws the menu backdrop, a loading caption and a rounded progress bar whose fill tracks
	 * GameData.loadingProgress.
	 */
	void drawLoading(Graphics g) {
		g.drawImage(menuBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		Utils.drawOutlinedText(g, "\u6e38\u620f\u8f7d\u5165\u4e2d", 58, 156, 15327986, 3770335);

		// 49 x 7 outer bar. The light inner strip is inset 1 px and the fill 2 px, leaving 45 px
		// of fill room.
		Rect loadingBarRect = new Rect(63, 171, 49, 7);
		g.setColor(0);
		g.fillRoundRect(loadingBarRect.x, loadingBarRect.y,
			loadingBarRect.width, loadingBarRect.height, 3, 3);
		g.setColor(15327986);

		g.fillRoundRect(loadingBarRect.x+1, loadingBarRect.y+1,
			loadingBarRect.width-2, loadingBarRect.height-2, 2, 2);

		g.setColor(8981214);
		// The fill width is loadingProgress, which refreshScreen advances once per loaded image.
		g.fillRoundRect(loadingBarRect.x + 2, loadingBarRect.y + 2, GameData.loadingProgress, 3, 2, 2);
		// The dark fill is 3 px shorter than the light fill drawn just before, so the leading 3 px
		// stay light. At loadingProgress 10 the light part is 10 px and the dark part 7 px.
		g.setColor(3770335);
		g.fillRoundRect(loadingBarRect.x + 2, loadingBarRect.y + 2,
			Math.max(GameData.loadingProgress-3, 0), 3, 2, 2);
	}

	/**
	 * The continue screen shows only the playfield for 16 ticks, then adds a countdown digit and
	 * caption for the next 50 ticks. From tick 66 on, nothing at all is drawn.
	 */
	void drawContinue(Graphics g) {
		if (loop.stateTimer < 16) {
			drawGameplay(g);
		} else if (loop.stateTimer < 66) {
			drawGameplay(g);

			// The digit drops by one every 5 ticks: tick 16 gives 9, tick 21 gives 8 and tick 65
			// gives 9 - 49 / 5 = 0. digitFont holds 7 px glyphs in order, so the crop starts at
			// counter * 7.
			int counter = 9 - (loop.stateTimer - 16) / 5;
			Rect counterRect = new Rect(counter * 7, 0, 7, 7);
			Utils.drawImageClipped(g, digitFont, 84, 116, counterRect);
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			Utils.drawOutlinedText(g, "\u7ee7\u7eed\u6e38\u620f", 64, 84, 0, 268435455);
		}
	}

	/**
	 * Types the ending text onto a black screen one character at a time, assuming 13 characters
	 * per line and 15 px line spacing from y 80, then shows all lines for the last 8 ticks of
	 * stateLimit.
	 */
	void drawScrollText(Graphics g) {
		Utils.fillRect(g, new Rect(0, 0, GameData.SCREEN_W, GameData.SCREEN_H), 0);

		int linesToShow, remainder;
		// Ticks per character: 6 with slowText, 3 without.
		int charRate = (GameData.slowText) ? 6 : 3;

		// Characters shown = (stateTimer - 8) / charRate + 2. At rate 3 and tick 50 that is 42 / 3
		// + 2 = 16, which gives one full line and 3 characters of the next. Java rounds the
		// negative division toward zero, so tick 5 gives -1 + 2 = 1 character and tick 0 gives
		// none.
		linesToShow = ((loop.stateTimer - 8) / charRate + 2) / 13;
		remainder = ((loop.stateTimer - 8) / charRate + 2) % 13;

		// The last 8 ticks of stateLimit show every line in full. stateLimit for this state is
		// length * 6 or 3 + 8, set in loadMenuData.
		if (loop.stateTimer < loop.stateLimit - 8) {
			for (int i = 0; i < linesToShow; i++) {
				// Whole lines are drawn in one colour pair, and the partial line below uses a
				// different pair so the line being typed stands out.
				Utils.drawOutlinedText(g, (String)GameData.textLines.elementAt(i), 10,
				                      i*15+80, 268435455, 0);
			}

			if (remainder > 0) {
				// Only reached when remainder is above 0, so textLines must have an entry at index
				// linesToShow at that moment.
				String text = (String)GameData.textLines.elementAt(linesToShow);
				Utils.drawOutlinedText(g, text.substring(0, Math.min(remainder,
				                                                     text.length())), 10, linesToShow*15+80, 255, 268435455);
			}
		} else {
			for (int i = 0; i < GameData.textLines.size(); i++) {
				Utils.drawOutlinedText(g, (String)GameData.textLines.elementAt(i), 10,
				                      80+i*15, 268435455, 0);
			}
		}
	}

	/**
	 * Draws the story bubble over the playfield. A rounded box grows for 16 ticks with corner
	 * tiles from dialogIcons, then the stage's text is typed into two visible lines. This method
	 * also sets loop.stateLimit, which decides when the dialog state ends.
	 */
	void drawDialog(Graphics g) {

		g.setColor(8991757);
		int expand;

		if (loop.stateTimer < 16) {
			expand = loop.stateTimer;
		} else {
			expand = 15;
		}

		// the box grows from the centre for the first 16 ticks
		g.fillRoundRect((15 - expand) * 11 / 2, 192 - expand,
		                (expand + 1) * 11, (expand + 1) * 2, 4, 4);

		int cornerStep = 11;

		// The four 8 x 8 quarters of the dialogIcons tile go to the four corners, computed with
		// the same expand so the corners follow the growing box.
		Utils.drawImageClipped(g, dialogIcons, (15 - expand) * cornerStep / 2, 192 - expand,
		                       new Rect(0, 0, 8, 8));
		Utils.drawImageClipped(g, dialogIcons, (16 + expand) * cornerStep / 2 - 4, 192 - expand,
		                       new Rect(8, 0, 8, 8));
		Utils.drawImageClipped(g, dialogIcons, (15 - expand) * cornerStep / 2, 193 + expand / 2,
		                       new Rect(0, 8, 8, 8));
		Utils.drawImageClipped(g, dialogIcons, (16 + expand) * cornerStep / 2 - 4, 193 + expand / 2,
		                       new Rect(8, 8, 8, 8));

		// Bubble text exists only when part is 1. Otherwise it stays empty, and the timing below
		// then gives stateLimit 16 - charRate.
		String bubble = "";
		String speaker = "\u4ee3\u53f7\u96f6\uff1a";
		// A text is chosen only when part is 1 and stage is 1 to 5. Every text starts with the
		// speaker label and ends with a newline.
		if (GameData.stage == 1) {
			if (GameData.part == 1) {
				bubble = speaker + "\u4e0a\u6821\uff01\u4e0a\u6821\uff01\uff01\u89c1\u9b3c\uff0c\u8c01\u6539\u4e86\u901a\u8baf\u9891\u7387\uff1f\u5012\u9709\uff0c\u662f\u6b7b\u8def\u4e5f\u53ea\u6709\u8fd9\u4e00\u6761\u4e86\uff0c\u51b2\u5427\uff01\uff08\u987a\u4fbf\u8bf4\u51e0\u53e5\uff1a\u63095\u653b\u51fb\uff0c\u63099\u7279\u6b8a\u653b\u51fb\uff0c\u63093\u8eb2\u907f\u3002\u4f7f\u7528\u624b\u96f7\u53ef\u4ee5\u9707\u843d\u654c\u4eba\u5c04\u51fa\u7684\u5b50\u5f39\uff0c\u5f88\u5f3a\u5427\uff1f\u6709\u5927\u91cf\u9690\u85cf\u6218\u6597\u6280\u5de7\u9700\u8981\u638c\u63e1\uff0c\u505a\u6211\u8fd9\u6837\u7684\u6218\u6597\u82f1\u96c4\u53ef\u6ca1\u90a3\u4e48\u7b80\u5355\uff01\uff09\n";
			}
		} else if (GameData.stage == 2) {
			if (GameData.part == 1) {
				bubble = speaker + "\u8fd9\u4e2a\u6050\u6016\u535a\u58eb\u8fd8\u662f\u6709\u4e24\u628a\u5237\u5b50\u7684\u561b\uff0c\u8fd9\u4e9b\u673a\u5668\u5b9d\u5b9d\u5f53\u67aa\u9776\u5b50\u53ef\u771f\u4e0d\u9519\uff01\u7ee7\u7eed\u51b2\uff0c\u6218\u53cb\u4eec\u5e94\u8be5\u4e5f\u5728\u8fd9\u4e2a\u65b9\u5411\u4e0a\uff01\n";
			}
		} else if (GameData.stage == 3) {
			if (GameData.part == 1) {
				bubble = speaker + "\u4e3a\u4ec0\u4e48\u5f17\u5170\u514b\u4e0a\u6821\u5230\u73b0\u5728\u8fd8\u4e0d\u8ddf\u6211\u8054\u7cfb\uff1f\u9664\u4e86\u4ed6\uff0c\u8fd8\u6709\u8c01\u80fd\u4fee\u6539\u901a\u8baf\u9891\u7387\u5462\uff1f\n";
			}
		} else if (GameData.stage == 4) {
			if (GameData.part == 1) {
				bubble = speaker + "\u5c45\u9c81\u58eb\u5e94\u8be5\u4e0d\u8fdc\u4e86\uff0c\u53ef\u662f\u4e3a\u4ec0\u4e48\u8fde\u4e00\u4e2a\u6218\u53cb\u90fd\u8054\u7cfb\u4e0d\u4e0a\uff1f\u96be\u9053\uff01\u96be\u9053\uff01\u54fc\uff0c\u8c41\u51fa\u53bb\u4e86\uff0c\u518d\u5371\u9669\u4e5f\u8981\u5f04\u660e\u767d\uff01\n";
			}
		} else if (GameData.stage == 5 && GameData.part == 1) {
			bubble = speaker + "\u8fd9\u4e00\u8def\u7684\u654c\u4eba\u600e\u4e48\u8001\u773c\u719f\u554a\uff0c\u60f3\u8d77\u6765\u4e86\uff0c\u90a3\u5929\u8bef\u95ef\u4e0a\u6821\u623f\u95f4\u770b\u5230\u7684\u8bbe\u8ba1\u56fe\u7a3f\uff01\u9f9f\u513f\u5b50\uff0c\u6765\u4e0d\u53ca\u60f3\u4e86\uff0c\u80fd\u6d3b\u547d\u518d\u8bf4\uff01\n";
		}
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

		if (loop.stateTimer > 16) {
			// Typing runs at 3 ticks per character when slowText is set, otherwise 2. stateLimit is
			// recomputed on every paint, so the dialog ends when the last character is shown.
			int charRate = (GameData.slowText) ? 3 : 2;
			// With a 40-character bubble at rate 2, the limit is 16 + 39 * 2 = 94 ticks.
			loop.stateLimit = 16 + (bubble.length() - 1) * charRate;
			Vector lines = Utils.wrapText(bubble, 156, 26);
			// Typed characters = (stateTimer - 16) / charRate. current is the line being typed and
			// remainder its visible length. At rate 2 and tick 50 that is 17 characters, so
			// current is 1 and remainder 4.
			int current = (loop.stateTimer - 16) / charRate / 13;
			int remainder = (loop.stateTimer - 16) / charRate % 13;
			// The character count of the final line. length - 1
			// leaves out the trailing newline that every bubble ends with.
			int lastLineLength = (bubble.length() - 1) % 13;

			// Once past the first line, the previous line stays at y 180 and the line being typed
			// moves to y 193, so only two lines are on screen at any time.
			if (current > 0) {
				if (current + 1 < lines.size()) {
					Utils.drawOutlinedText(g, (String)lines.elementAt(current-1), 10, 180, 0, 268435455);
					Utils.drawOutlinedText(g, ((String)lines.elementAt(current)).substring(0, remainder), 10, 193, 0, 268435455);
				} else {
					Utils.drawOutlinedText(g, (String)lines.elementAt(current-1), 10, 180, 0, 16777215);
					Utils.drawOutlinedText(g, ((String)lines.elementAt(current)).substring(0, lastLineLength), 10, 193, 0, 16777215);
				}
			} else {
				Utils.drawOutlinedText(g, ((String)lines.elementAt(0)).substring(0, remainder), 10, 180, 0, 268435455);
			}
		}
	}

	/**
	 * Builds a depth-sorted list of everything visible at this scroll offset and draws it back to
	 * front. It scans the grid columns near the view, spawns enemies and boxes whose notes come
	 * into range, and queues scenery, pickups, shots, the player, enemies and boxes. Painting
	 * therefore also changes GameData.enemies, boxes, summoners, wayOpen and scrollLimit.
	 */
	void drawWorld(Graphics g, int screenOffsetX) {
		Vector enemies;

		int firstCol = 1;
		if (screenOffsetX > -columnWidth) {
			firstCol = 1;
		} else if (screenOffsetX == -GameData.scrollLimit)
		{
			// When the offset equals -scrollLimit exactly, the first column is derived from
			// scrollLimit instead of the offset.
			firstCol = (GameData.scrollLimit / columnWidth + 1) * 2 - 6;
		} else {
			// Two grid columns are counted per 64 px scrolled. An offset of -200 gives 200 / 64 *
			// 2 = 6, and the step below lowers it to 5.
			firstCol = -screenOffsetX / columnWidth * 2;
		}

		firstCol = Math.max(0, firstCol - 1);
		// Ten columns are scanned from firstCol, capped at the last column of the grid.
		int lastCol = Math.min(cellLists.length - 1, firstCol + 9);

		// [i][0] = sort depth, [i][1] = what to draw
		int[][] renderQueue = new int[100][2];
		// The counter is incremented before each write, so entries live in rows 1 to queueCount
		// and row 0 is never used. The 100-row table holds at most 99 entries. The draw value
		// encodes the source: 0 or more is a note index, -(i + 1) enemy i, -(1001 + i) player shot
		// i, -(2001 + i) enemy shot i, -(3001 + i) box i, and -10000 the player. For example,
		// enemy 0 is stored as -1 and decoded as -(-1 + 1) = 0.
		int queueCount = 0;

		Rect[] defaultFrames = {new Rect(0, 0, 12, 12)};

		for (int layer = 1; layer < 7; layer++) {
			for (int col = firstCol; col <= lastCol; col++) {
				Vector cellList = cellLists[col][layer];

				int cellSize = cellList.size();
				for (int i = 0; i < cellSize; i++) {
					int elementIndex = ((IntValue)cellList.elementAt(i)).value;
					Note element = ((Note)entries.elementAt(elementIndex));
					int type = element.type;
					if (type != -1) {
						// Types 13 to 18 are pickups and are culled with the 12 x 12 default
						// frame. Types 19 and up are scenery: row (type - 19) / 4 of sceneryRects
						// and frame (type - 19) % 4, so type 23 is row 1, frame 0.
						if (type > 12) {
							int activeFrame = (type < 19
												 ?  0
												 : (type - 18 - 1) % 4);

							Rect[] frames =
							(type < 19
							 ? defaultFrames
							 : GameData.sceneryRects[(type - 18 - 1) / 4]);

							int screenX = element.x + screenOffsetX;

							// An item is queued only if some part of it lies between x 0 and 176.
							// Its depth is its bottom edge minus 5, so it sorts against actors by
							// where it touches the ground.
							if (screenX + frames[activeFrame].width > -1
							    && screenX < 177) {
								queueCount++;
								renderQueue[queueCount][1] = elementIndex;
								renderQueue[queueCount][0] =
								element.y + frames[activeFrame].height -
								5;
							}
						} else {
							int screenX = element.x + screenOffsetX;
							// Spawn notes are checked in a wider window than they are drawn in,
							// from 36 px off the left edge to 183 px, so enemies appear just
							// before they come into view.
							if (screenX + 30 > -6 && screenX < 183) {
								// Code 12 spawns a box once: the note is pushed to boxEntries, a
								// type 8 effect is added, and type becomes -1, so the type
								// check above skips it on every later paint.
								if (type == 12) {
									GameData.boxEntries.addElement(
									element);
									GameData.boxes.addElement(new GridCell(element.x, element.y, 0, 0, 0, 0, 8));
									element.type = -1;
								} else if (element.type != -5) {
									// spawn the object once it scrolls into view
									GridCell cell =
									new GridCell(
									element.x,
									element.y,
									0, 0, 0,
									(element.type < 9
									 ? (Utils.randomInt(4) + 6) * 10
									 : (element.type == 9
									    ? 364
									    : (element.type == 10
									       ? 546
									       : (element.type == 11
									          ? 648
									          : 100)))),
									element.type - 4);

									cell.facingLeft = true;

									GameData.enemies.addElement(cell);
									// The index is removed so the enemy spawns only once. Stepping
									// i and cellSize back by one keeps the loop on the element
									// that moved into slot i; without that, it would be skipped.
									cellList.removeElementAt(i);
									GameData.wayOpen = false;
									if(element.type == 10){
										GameData.summoners++;
									}

									i--;
									cellSize--;
									// The camera may then scroll to 32 px past the newest spawn,
									// but never less than 216. A spawn at x 300 sets the limit to
									// 332.
									GameData.scrollLimit = Math.max(element.x + 32, 216);
								}
							}
						}
					}
				}
			}
		}

		Vector playerShots = GameData.playerShots;
		Vector enemyShots = GameData.enemyShots;
		int playerShotCount = playerShots.size();
		for (int i = 0; i < playerShotCount; i++) {
			Counter shot = (Counter)playerShots.elementAt(i);
			if (shot.kind != 2) {
				if (shot.x + screenOffsetX + 9 > -1
				    && shot.x + screenOffsetX <= GameData.SCREEN_W) {
					queueCount++;
					// Enemies of kind 2 are queued even when off screen, because their drawing is
					// a beam whose x can lie outside the view.
					renderQueue[queueCount][1] = -(1001 + i);
					// The depth adds 13 to the shot's y, so shots sort by a point below their
					// drawn top.
					renderQueue[queueCount][0] = shot.y + 13;
				}
			} else {
				queueCount++;
				renderQueue[queueCount][1] = -(1001 + i);
				renderQueue[queueCount][0] = shot.y + 13;
			}
		}

		int enemyShotCount = enemyShots.size();
		for (int i = 0; i < enemyShotCount; i++) {
			Counter shot = (Counter)enemyShots.elementAt(i);
			if (shot.kind != 2) {
				if (shot.x + screenOffsetX + 9 > -1
				    && shot.x + screenOffsetX <= GameData.SCREEN_W) {
					queueCount++;
					renderQueue[queueCount][1] = -(2001 + i);
					// Kinds 3 and -3 sort by begin rather than y. These are the bomb sprites,
					// whose drawn position and ground point differ.
					if (shot.kind == 3) {
						renderQueue[queueCount][0] = shot.begin + 13;
					} else if (shot.kind == -3) {
						renderQueue[queueCount][0] =
						shot.begin + 13;
					} else {
						renderQueue[queueCount][0] = shot.y + 13;
					}
				}
			} else {
				queueCount++;
				renderQueue[queueCount][1] = -(2001 + i);
				renderQueue[queueCount][0] = shot.y + 13;
			}
		}

		queueCount++;
		renderQueue[queueCount][1] = -10000;
		renderQueue[queueCount][0] =
		  (player.action == 10 ? GameData.respawnY : player.y) + 20;

		enemies = GameData.enemies;
		int enemyCount = enemies.size();
		// Per-type depth offsets for enemies, indexed 0 to 8. Type 7 adds 30, so taller sprites
		// sort by a lower foot line.
		int[] depthOffsets = {16, 20, 20, 18, 20, 25, 25, 30, 20};

		for (int i = 0; i < enemyCount; i++) {
			GridCell cell = (GridCell)enemies.elementAt(i);

			// A negative type sorts with the type 8 depth offset. depthOffsets has 9 entries, so
			// type must stay in 0 to 8 or be negative.
			int type = ((cell.type < 0) ? 8 : cell.type);
			if (cell.x + 24 + screenOffsetX >= 0
			    && cell.x + screenOffsetX <= GameData.SCREEN_W) {
				queueCount++;
				renderQueue[queueCount][1] = -(i + 1);
				renderQueue[queueCount][0] = cell.y + depthOffsets[type];
			}
		}

		Vector boxes = GameData.boxes;
		int boxCount = boxes.size();
		for (int i = 0; i < boxCount; i++) {
			GridCell cell = (GridCell)boxes.elementAt(i);

			if (cell.x + 24 + screenOffsetX >= 0
			    && cell.x + screenOffsetX <= GameData.SCREEN_W) {
				queueCount++;
				renderQueue[queueCount][1] = -(i + 3001);
				renderQueue[queueCount][0] = cell.y + 18;
			}
		}

		// The depth sort puts smaller depths first, and the loop below draws in that order, so
		// things higher on screen are painted first and covered by those below them.
		Utils.sortByFirst(renderQueue, queueCount);

		for (int i = 1; i <= queueCount; i++) {
			int drawValue = renderQueue[i][1];
			if (drawValue == -10000) {
				// The player is kept in the sort but not drawn during the continue screen.
				if (GameData.state != state_continue) {
					drawPlayer(g, screenOffsetX);
				}
			} else if (drawValue > -1) {
				Note element =
				  (Note)entries.elementAt(renderQueue[i][1]);
				// Scenery crops use the current stage's row of sceneryRects, while the culling
				// above used the row derived from the type.
				int thisState = GameData.stage - 1;
				int activeFrame = (element.type - 18 - 1) % 4;
				if (element.type > 18) {
					Utils.drawImageClipped(g, stageImage,
					                       element.x + screenOffsetX,
					                       element.y,
					                       GameData.sceneryRects[thisState][activeFrame]);
				} else if (element.type > 12) {

					if (element.type == 13) {
						// Type 13 draws the 13 x 15 crop and type 14 the 9 x 11 crop at x 13 of
						// healthPickups. Types 15 to 18 draw 9 px icons from itemIcons at (type -
						// 15) * 9.
						Utils.drawImageClipped(g, healthPickups,
						                       element.x + screenOffsetX, element.y,
						                       new Rect(0, 0, 13, 15));
					} else if (element.type == 14) {
						Utils.drawImageClipped(g, healthPickups,
						                       element.x + screenOffsetX, element.y,
						                       new Rect(13, 0, 9, 11));
					} else {
						Utils.drawImageClipped(g, itemIcons,
						                       element.x + screenOffsetX, element.y,
						                       new Rect((element.type - 15) * 9,
						                              0, 9, 9));
					}
				}
			} else if (drawValue > -1000) {
				drawEnemy(g, screenOffsetX, (GridCell)enemies.elementAt(-(drawValue + 1)));
			} else if (drawValue > -2000) {
				drawShot(g, (Counter)playerShots.elementAt(-(drawValue + 1001)), screenOffsetX);
			} else if (drawValue > -3000) {
				drawShot(g, (Counter)enemyShots.elementAt(-(drawValue + 2001)), screenOffsetX);
			} else {
				drawEnemy(g, screenOffsetX, (GridCell)boxes.elementAt(-(drawValue + 3001)));
			}
		}
	}

	/**
	 * Draws the scrolling background, then the sorted world, then the HUD, so the HUD is always on
	 * top.
	 */
	void drawGameplay(Graphics g) {
		// The camera keeps the player at x 76 and clamps the offset between 176 - scrollLimit and
		// 0. With scrollLimit 400, x 200 gives -124, and x 300 hits the clamp at -224.
		int screenOffsetX = 76 - player.x  > 0
		                    ? 0
		                    : (76 - player.x < GameData.SCREEN_W - GameData.scrollLimit
		                       ? GameData.SCREEN_W - GameData.scrollLimit
		                       : 76 - player.x);

		drawScrollBackground(g, screenOffsetX);
		drawWorld(g, screenOffsetX);
		drawHud(g);
	}

	/**
	 * Prepares the state held in GameData.state: restarts stateTimer, sets stateLimit (36 for
	 * splash, 10 for the divider, 32 for the logo, 48 for the main menu, 1 for play and 32
	 * otherwise) and loads that screen's images. For help and the other page states it also fills
	 * GameData.textLines. This must run after GameData.state changes, because every draw method
	 * here relies on these fields.
	 */
	void loadMenuData()
	{
		loop.stateTimer = 0;
		loop.stateLimit = (GameData.state == state_splash)
						 ? 36   :  (GameData.state == state_divider)
						 ? 10   :  (GameData.state == state_logo)
						 ? 32   :  (GameData.state == state_mainmenu)
						 ? 48   :  (GameData.state == state_play)
						 ? 1   : 32;

		if (GameData.state == state_splash) {
			menuImage = Utils.loadPackedImage("m", "/l");
		} else  if (GameData.state == state_divider) {
			// Clearing buttonImages and calling System.gc frees those sheets before the logo state
			// loads its own images.
			menuImage = Utils.loadImage("/box.png");
			buttonImages = null;
			System.gc();
		} else if (GameData.state == state_logo) {
			menuImage = Utils.loadImage("/c_logo.png");
			logoImage  = Utils.loadPackedImage("f", "/l");
			scImage = Utils.loadPackedImage("sc", "/l");
		}  else if (GameData.state == state_mainmenu) {
			// The splash and logo images are dropped before the menu sheets load. The backdrop and
			// both button sheets loaded here are also used by the page, options and stage menus
			// through drawMenuBackdrop.
			scImage = null;
			bgImages = null;
			menuImage = Utils.loadPackedImage("l", "/l");
			scImage  = null;

			logoImage  = null;
			menuBackdrop = Utils.loadImage("/bk_m.png");
			menuImage = Utils.loadPackedImage("l", "/l");
			buttonImages = new Image[2];

			buttonImages[0] = Utils.loadPackedImage("lb", "/l");
			buttonImages[1] = Utils.loadPackedImage("ls", "/l");

			buttonImage = Utils.loadPackedImage("cp", "/l");
		} else if (GameData.state != state_help && GameData.state != state_about
				&& GameData.state != state_options && GameData.state != state_stages) {
			if (GameData.state == state_ending) {
				String ending = "\u674e\u5965\uff1a\u5f17\u5170\u514b\uff0c\u4e0d\u7ba1\u662f\u4e0d\u662f\u4f60\u51fa\u5356\u4e86\u6211\uff0c\u987a\u7740\u4f60\u8fd9\u6839\u85e4\uff0c\u6211\u5c31\u80fd\u6478\u5230\u90a3\u4e2a\u74dc\uff01\u522b\u52a8\u961f\u6211\u662f\u56de\u4e0d\u53bb\u4e86\uff0c\u4f46\u6211\u4e00\u5b9a\u4f1a\u5f04\u4e2a\u6c34\u843d\u77f3\u51fa\uff0c\u4f60\u7b49\u7740\uff01\n";
				// The end text is wrapped into GameData.textLines, which drawScrollText reads. The
				// timer restarts so the typing begins at once.
				GameData.textLines = Utils.wrapText(ending, 156, 75);
				// A 40-character ending at the fast rate gets 40 * 3 + 8 = 128 ticks, which
				// matches drawScrollText's 3 ticks per character plus its 8-tick lead-in.
				loop.stateLimit = ending.length() * (GameData.slowText ? 6 : 3) + 8;
				loop.stateTimer = 0;
			}
		} else {
			// menu pages share the scroll frame and the text list
			GameData.textLines = new Vector();
			// The help state gets its own line list. Every other state reaching this branch
			// (about, options and stages) gets the second list.
			if (GameData.state == state_help) {
				GameData.textLines.addElement(new String("\u64cd\u4f5c\uff1a "));
				GameData.textLines.addElement(new String("\u4e0a\uff1a\u65b9\u5411\u952e\u4e0a\u62162"));
				GameData.textLines.addElement(new String("\u4e0b\uff1a\u65b9\u5411\u952e\u4e0b\u62168"));
				GameData.textLines.addElement(new String("\u5de6\uff1a\u65b9\u5411\u952e\u5de6\u62164"));
				GameData.textLines.addElement(new String("\u53f3\uff1a\u65b9\u5411\u952e\u53f3\u62166"));
				GameData.textLines.addElement(new String("\u653b\u51fb\uff1a\u786e\u5b9a\u62165"));
				GameData.textLines.addElement(new String("\u7279\u6b8a\u653b\u51fb\uff1a9"));
				GameData.textLines.addElement(new String("\u6ed1\u884c\uff1a3"));
				GameData.textLines.addElement(new String("      \u4e0a\u4e16\u7eaa\u672b\uff0c\u6050"));
				GameData.textLines.addElement(new String("\u6016\u6d6a\u6f6e\u5e2d\u5377\u5168\u7403\u3002"));
				GameData.textLines.addElement(new String("\u8054\u5408\u56fd\u79d8\u5bc6\u51b3\u8bae\u8981"));
				GameData.textLines.addElement(new String("\u6c42\u5404\u56fd\u9009\u6d3e\u9876\u5c16\u6218"));
				GameData.textLines.addElement(new String("\u58eb\uff0c\u7ec4\u6210\u7edd\u5bc6\u522b\u52a8"));
				GameData.textLines.addElement(new String("\u961f\uff0c\u6253\u51fb\u6050\u6016\u6d3b\u52a8"));
				GameData.textLines.addElement(new String("\u3002"));
				GameData.textLines.addElement(new String("      \u522b\u52a8\u961f\u5458\u4e2a\u4e2a"));
				GameData.textLines.addElement(new String("\u81ea\u89c6\u751a\u9ad8\uff0c\u5c24\u5176\u603b"));
				GameData.textLines.addElement(new String("\u5bf9\u4e2d\u56fd\u519b\u4eba\u51b7\u5632\u70ed"));
				GameData.textLines.addElement(new String("\u8bbd\u3002\u4f46\u4e8c\u5341\u5929\u96c6\u8bad"));
				GameData.textLines.addElement(new String("\u540e\uff0c\u603b\u5206\u699c\u524d\u5341\u540d"));
				GameData.textLines.addElement(new String("\u4e2d\uff0c\u5374\u6709\u4e03\u4e2a\u4e2d\u56fd"));
				GameData.textLines.addElement(new String("\u7279\u79cd\u5175\uff0c\u5305\u62ec\u6700\u725b"));
				GameData.textLines.addElement(new String("\u6c14\u7684\u7b2c\u4e00\u540d\uff01\u6309\u6761"));
				GameData.textLines.addElement(new String("\u4f8b\uff0c\u7b2c\u4e00\u540d\u5c06\u83b7\u5f97"));
				GameData.textLines.addElement(new String("\u6b8a\u8363\uff1a\u4ee3\u53f7\u96f6\uff01\u4e2d"));
				GameData.textLines.addElement(new String("\u56fd\u4eba\u593a\u8d70\u4e86\u5b83\uff01"));
				GameData.textLines.addElement(new String("      \u7d27\u63a5\u7740\uff0c\u522b\u52a8"));
				GameData.textLines.addElement(new String("\u961f\u6536\u5230\u4e86\u4ee3\u53f7\u201c\u6b63"));
				GameData.textLines.addElement(new String("\u4e49\u4e4b\u77db\u201d\u7684\u884c\u52a8\u6307"));
				GameData.textLines.addElement(new String("\u4ee4\uff0c\u7c89\u788e\u65b0\u79d1\u6050\u6016"));
				GameData.textLines.addElement(new String("\u5927\u4ea8\u5c45\u9c81\u58eb\u535a\u58eb\u7b56"));
				GameData.textLines.addElement(new String("\u5212\u7684\uff0c\u6697\u53f7\u201c\u6492\u65e6"));
				GameData.textLines.addElement(new String("\u76fe\u724c\u201d\u7684\u60ca\u5929\u88ad\u51fb"));
				GameData.textLines.addElement(new String("\u3002"));
				GameData.textLines.addElement(new String("      \u7136\u800c\uff0c\u884c\u52a8\u521a"));
				GameData.textLines.addElement(new String("\u5f00\u59cb\uff0c\u201c\u4ee3\u53f7\u96f6\u201d"));
				GameData.textLines.addElement(new String("\u5c31\u5931\u53bb\u4e86\u548c\u884c\u52a8\u603b"));
				GameData.textLines.addElement(new String("\u6307\u6325\uff0c\u7f8e\u519b\u5f17\u5170\u514b"));
				GameData.textLines.addElement(new String("\u4e0a\u6821\u7684\u8054\u7cfb\u3002"));
				GameData.textLines.addElement(new String("      \u6e29\u99a8\u63d0\u793a\uff1a\u6e38"));
				GameData.textLines.addElement(new String("\u620f\u524d\u8bbe\u7f6e\u597d\u624b\u673a\u58f0"));
				GameData.textLines.addElement(new String("\u97f3\uff0c\u4ee5\u83b7\u5f97\u6700\u4f73\u6548"));
				GameData.textLines.addElement(new String("\u679c\u3002"));
				GameData.textLines.addElement(new String("\u670d\u52a1\u7535\u8bdd\uff1a"));
				GameData.textLines.addElement(new String("0000-5550100"));
				GameData.textLines.addElement(new String("015550100100"));
				GameData.textLines.addElement(new String("\u670d\u52a1\u90ae\u7bb1\uff1a"));
				GameData.textLines.addElement(new String("service@games"));
				GameData.textLines.addElement(new String(".example"));
			} else {
				GameData.textLines.addElement(new String("\u6beb\u4e0d\u8fdf\u7591\u52a0\u5165\u201c\u70ed"));
				GameData.textLines.addElement(new String("\u73a9\u90e8\u843d\u201d\u5373\u523b\u83b7\u8d60"));
				GameData.textLines.addElement(new String("\u65b0\u70ed\u529b\u6700\u706b\u6e38\u620f\uff01"));
				GameData.textLines.addElement(new String("\u8fd8\u53ef\u4ee5\u6bcf\u6708\u62a2\u6e38\u620f"));
				GameData.textLines.addElement(new String("\u624b\u673a\uff0c\u66f4\u53ef\u80fd\u5168\u5e74"));
				GameData.textLines.addElement(new String("\u73a9\u514d\u8d39\u6e38\u620f\u54e6\uff01\u8be6"));
				GameData.textLines.addElement(new String("\u89c1\uff1a"));
				GameData.textLines.addElement(new String("\u624b\u673a\u7f51\u5740\uff1a"));
				GameData.textLines.addElement(new String("play.games.example"));
				GameData.textLines.addElement(new String("\u4e92\u8054\u7f51\u7ad9\uff1a"));
				GameData.textLines.addElement(new String("play.games.example"));
				GameData.textLines.addElement(new String("\u6700\u52b2\u7cbe\u54c1\u63a8\u4ecb"));
				GameData.textLines.addElement(new String("\u738b\u724c\u5c0f\u5175\u7cfb\u5217\uff1a"));
				GameData.textLines.addElement(new String("\u300a\u6b63\u4e49\u4e4b\u77db\u300b"));
				GameData.textLines.addElement(new String("\u300a3 D\u5766\u514b\u5927\u6218\u300b"));
				GameData.textLines.addElement(new String("\u300a3 D\u673a\u7532\u7279\u52e4\u300b"));
				GameData.textLines.addElement(new String("\u300a3 D\u7279\u79cd\u7cbe\u82f1\u300b"));
				GameData.textLines.addElement(new String("\u300a\u706b\u661f\u4efb\u52a1\u300b"));
				GameData.textLines.addElement(new String("\u300a\u654c\u540e\u6b66\u5de5\u961f\u300b"));
				GameData.textLines.addElement(new String("\u300a\u738b\u724c\u5c0f\u5175\u300b"));
				GameData.textLines.addElement(new String("\u574f\u4f01\u9e45\u7cfb\u5217\uff1a"));
				GameData.textLines.addElement(new String("\u300a3 D\u5149\u5b50\u96a7\u9053\u300b"));
				GameData.textLines.addElement(new String("\u300a\u6cf0\u5766\u5c3c\u514b\u300b"));
				GameData.textLines.addElement(new String("\u300a\u6781\u5730\u8fd0\u52a8\u5bb6\u300b"));
				GameData.textLines.addElement(new String("\u300a\u592a\u7a7a\u9a87\u5ba2\u300b"));
				GameData.textLines.addElement(new String("\u300a\u70bc\u72f1\u9b54\u9f99\u300b"));
				GameData.textLines.addElement(new String("\u300a\u51b0\u5c9b\u60ca\u9b42\u300b"));
				GameData.textLines.addElement(new String("\u300a\u574f\u4f01\u9e45\u300b"));
				GameData.textLines.addElement(new String("\u300a\u574f\u4f01\u9e45II\u300b"));
				GameData.textLines.addElement(new String("\u897f\u6e38\u4e09\u90e8\u66f2\uff1a"));
				GameData.textLines.addElement(new String("\u300a\u609f\u7a7a\u4f20\u300b"));
				GameData.textLines.addElement(new String("\u53cc\u4eba\u5bf9\u6218\uff1a"));
				GameData.textLines.addElement(new String("\u300a\u695a\u6c49\u4e89\u9738\u300b"));
				GameData.textLines.addElement(new String("\u5341\u4e09\u59e8\u63a2\u6848\u7cfb\u5217\uff1a"));
				GameData.textLines.addElement(new String("\u300a\u5b64\u5c9b\u8ff7\u6848\u300b"));
				GameData.textLines.addElement(new String("\u89d2\u8272\u626e\u6f14\uff1a"));
				GameData.textLines.addElement(new String("\u300a\u9b54\u9f99\u4f20\u5947\u300b"));
				GameData.textLines.addElement(new String("\u6076\u641e\u52a8\u4f5c\u6e38\u620f\uff1a"));
				GameData.textLines.addElement(new String("\u300a\u9b54\u5154\u4e4b\u6708\u300b"));
				GameData.textLines.addElement(new String(""));
				GameData.textLines.addElement(new String("\u5c3d\u5728\u68a6\u7f51\u767e\u5b9d\u7bb1\uff1a"));
				GameData.textLines.addElement(new String("Wap\u5730\u5740\uff1a"));
				GameData.textLines.addElement(new String("mbox.monternet"));
				GameData.textLines.addElement(new String(".com"));
				GameData.textLines.addElement(new String("Web\u5730\u5740\uff1a"));
				GameData.textLines.addElement(new String("www.monternet."));
				GameData.textLines.addElement(new String("com"));
			}
			helpImages = new Image[15];

			// The scroll frame sheets used by drawMenuBackdrop and the arrows in drawTextPage are
			// loaded for every page state, including options and stages.
			scrollTop = Utils.loadPackedImage("sh", "/l");
			scrollSide = Utils.loadPackedImage("sv", "/l");
			scrollBits = Utils.loadPackedImage("s", "/l");
		}
	}

	/**
	 * Clears the screen, draws the upper 96 x 51 part of the splash sheet, then reveals the 14 px
	 * strip at sheet y 60 from left to right.
	 */
	void drawSplash(Graphics g)
	{
		Utils.fillRect(g, new Rect(0, 0, GameData.SCREEN_W, GameData.SCREEN_H), 268435455);
		Utils.drawImageClipped(g, menuImage, 40, 67, new Rect(0, 0, 96, 51));

		// the lower strip is revealed from left to right
		if (loop.stateTimer < 32) {
			// The strip grows 3 px per tick: tick 10 shows 30 px and tick 31 shows 93. From tick
			// 32 on, the full 96 px width is drawn.
			Utils.drawImageClipped(g, menuImage, 40, 135, new Rect(0, 60, loop.stateTimer * 3, 14));
		} else {
			Utils.drawImageClipped(g, menuImage, 40, 135, new Rect(0, 60, 96, 14));
		}
	}

	void drawFadeScreen(Graphics g)
	{
		Utils.fillRect(g, new Rect(0, 0, GameData.SCREEN_W, GameData.SCREEN_H), -1);
		g.drawImage(menuImage, 50, 65, Graphics.TOP | Graphics.LEFT);
	}

	void drawLogo(Graphics g)
	{
		g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int logoState = loop.stateTimer;
		if (logoState > 12) {
			// After tick 12 one 8 x 9 frame of a seven-frame loop is drawn, and it advances each
			// tick. Tick 13 shows the frame at x 8 and tick 19 wraps back to x 0.
			Utils.drawImageClipped(g, logoImage, 95, 72, new Rect((logoState-12)%7*8, 0, 8, 9));
		}
	}

	/**
	 * Draws either the main menu (six options) or the in-game menu (five options). Only the option
	 * at mainMenuItem is shown, between two arrow buttons. The title slides in over 22 ticks, the
	 * arrows bounce for the next 7, and then the layout stays still.
	 */
	void drawMainMenu(Graphics g, boolean mainMenu)
	{
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		g.drawImage(menuBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		int slide[]={-62, -50, -38,-28,-19,-10,-1,7, 15, 21, 27, 32, 36, 39, 42, 44, 46, 48, 49, 50, 49, 50};
		int slideSteps=slide.length;
		int timer = loop.stateTimer;

		String[] mainMenuOptions;

		if (mainMenu) {
			mainMenuOptions = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u5361\u9009\u62e9",
				"\u6e38\u620f\u5e2e\u52a9", "\u5bfb\u5b9d\u884c\u52a8", "\u9000\u51fa\u6e38\u620f"};
		} else {
			mainMenuOptions = new String[]{"1\u65b0\u7684\u6e38\u620f", "2\u7ee7\u7eed\u6e38\u620f", "3\u6e38\u620f\u8bbe\u7f6e",
				"4\u6e38\u620f\u5e2e\u52a9", "5\u7ed3\u675f\u4efb\u52a1"};
		}

		// During the first 22 ticks the menu slides in. mainMenuItem indexes the options, so it must
		// be 0 to 5 for the main menu and 0 to 4 for the in-game menu.
		if (timer < slideSteps) {
			// sliding in
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			// The buttons move opposite to the title at half its speed: at tick 0 the title is at
			// y -62 and the button bar at 177 + 31 = 208. At rest they are at 50 and 177 - 25 =
			// 152.
			g.drawImage(menuImage, 24, slide[timer], Graphics.TOP | Graphics.LEFT);
			g.drawImage(buttonImages[0], 42, 177-slide[timer]/2, Graphics.TOP | Graphics.LEFT);
			// The arrow sheet holds four 21 x 10 frames: left idle at 0, left pressed at 21, right
			// pressed at 42 and right idle at 63.
			Utils.drawImageClipped(g, buttonImages[1],
			                       37, 194-slide[timer]/2, new Rect(0, 0, 21, 10));
			Utils.drawImageClipped(g, buttonImages[1],
			                       118, 194-slide[timer]/2, new Rect(63, 0, 21, 10));
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

			Utils.drawOutlinedText(g, mainMenuOptions[GameData.mainMenuItem], 64, 189-slide[timer]/2,
			                       10296064, 16777215);
			g.drawImage(buttonImage, 46, 219-slide[timer]/2, Graphics.TOP | Graphics.LEFT);

		} else if (timer < slideSteps + 7) {
			// arrow button bounce after a press
			int bounce = timer - slideSteps;
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.drawImage(menuImage, 24, slide[slideSteps-1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(buttonImages[0], 42, 177-slide[slideSteps-1]/2, Graphics.TOP | Graphics.LEFT);

			int offset = bounce < 4 ? bounce : 6 - bounce;

			if (GameData.menuArrow == -1) {
				Utils.drawImageClipped(g, buttonImages[1],
				                       37 - offset, 194-slide[slideSteps-1]/2, new Rect(21, 0, 21, 10));
			} else {
				Utils.drawImageClipped(g, buttonImages[1],
				                       37, 194-slide[slideSteps-1]/2, new Rect(0, 0, 21, 10));
			}

			if (GameData.menuArrow == 1) {
				Utils.drawImageClipped(g, buttonImages[1],
				                       118 + offset, 194-slide[slideSteps-1]/2, new Rect(42, 0, 21, 10));
			} else {
				Utils.drawImageClipped(g, buttonImages[1],
				                       118, 194-slide[slideSteps-1]/2, new Rect(63, 0, 21, 10));
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

			Utils.drawOutlinedText(g, mainMenuOptions[GameData.mainMenuItem], 64, 189 - slide[slideSteps-1]/2,
			                       10296064, 16777215);
			g.drawImage(buttonImage, 46, 219-slide[slideSteps-1]/2, Graphics.TOP | Graphics.LEFT);

		} else {
			g.drawImage(menuImage, 24, slide[slideSteps-1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(buttonImages[0], 42, 177 - slide[slideSteps-1]/2, Graphics.TOP | Graphics.LEFT);
			// At rest the arrow frame still follows menuArrow: the left arrow uses frame 1 when it
			// is -1, and the right arrow uses frame 2 when it is 1.
			Utils.drawImageClipped(g, buttonImages[1],
			                       37, 194-slide[slideSteps-1]/2, new Rect(
					(GameData.menuArrow == -1 ? 1 : 0) * 21, 0, 21, 10));
			Utils.drawImageClipped(g, buttonImages[1],
			                       118, 194-slide[slideSteps-1]/2, new Rect(
					(GameData.menuArrow == 1 ? 2 : 3) * 21, 0, 21, 10));
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			Utils.drawOutlinedText(g, mainMenuOptions[GameData.mainMenuItem], 64, 189-slide[slideSteps-1]/2,
			                       10296064, 16777215);
			g.drawImage(buttonImage, 46, 219-slide[slideSteps - 1]/2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a text page inside the shared scroll frame, seven lines from GameData.firstLine, with
	 * blinking up and down arrows once the page has opened.
	 */
	void drawTextPage(Graphics g, boolean opening)
	{
		int slide[]={-86, -74, -62, -50, -38,-28,-19,-10,-1,
				   7, 15, 21, 27, 32,36,39,42,44,46,48,49,50};
		int slideSteps=slide.length;
		// Same slide rule as drawStageMenu: 22 steps, ending at index 0 when opening is set and at
		// 21 otherwise.
		int step= (loop.stateTimer < slideSteps ? (opening ? slideSteps - loop.stateTimer - 1 : loop.stateTimer) : (opening ? 0 : 21));

		drawMenuBackdrop(g, slide, step);

		g.setColor(-1);
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

		// seven lines visible from the current scroll position
		for (int line = GameData.firstLine; line < GameData.firstLine + 7; line++) {
			// Lines are 16 px apart from 166 + slide. At the resting offset -86 the first line is
			// at 80 and the seventh at 176. Every index from firstLine to firstLine + 6 must exist
			// in textLines.
			int py = 166+slide[step]+
					 (line- GameData.firstLine)*16;
			if (py < GameData.SCREEN_H) {
				g.drawString((String)GameData.textLines.elementAt(line), 42, py, Graphics.TOP | Graphics.LEFT);
			}
		}

		int arrowTop = 60;

		// Arrows appear only after the page has finished opening and while firstLine is not -1.
		// The top of the text shows only the down arrow (y 192), the bottom shows only the up
		// arrow (y 62), and anywhere between shows both. Each arrow alternates between sheet x 35
		// and 45 every 2 activeTicks.
		if (loop.stateTimer > 22 && opening && GameData.firstLine != -1) {
			if (GameData.firstLine == 0) {
				if (loop.activeTicks/2%2 == 0) {
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+132, new Rect(35, 6, 10, 6));
				} else {
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+132, new Rect(45, 6, 10, 6));
				}
			}
			else if (GameData.firstLine == GameData.textLines.size() - 7) {
				if (loop.activeTicks/2%2 == 0) {
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+2, new Rect(35, 0, 10, 6));
				} else {
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+2, new Rect(45, 0, 10, 6));
				}
			} else {
				if (loop.activeTicks/2%2 == 0) {
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+2, new Rect(35, 0, 10, 6));
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+132, new Rect(35, 6, 10, 6));
				} else {
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+2, new Rect(45, 0, 10, 6));
					Utils.drawImageClipped(g, scrollBits, 86, arrowTop+132, new Rect(45, 6, 10, 6));
				}
			}
		}

		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		Utils.drawOutlinedText(g, "\u8fd4\u56de", 152, 278+slide[step], 0, 16777215);
	}

	/**
	 * Draws the parts shared by the page, options and stage screens: the backdrop, the sliding
	 * title with the current main menu option, and a framed panel built from fills and
	 * scroll-sheet pieces. mainMenuItem must index the six-entry option list.
	 */
	void drawMenuBackdrop(Graphics g, int[] slide, int step) {
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		g.drawImage(menuBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The backdrop is drawn twice, at x 0 and x 64, so together the two copies cover the full
		// 176 px width.
		g.drawImage(menuBackdrop, 64, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(menuImage, 24, slide[step], Graphics.TOP | Graphics.LEFT);
		g.drawImage(buttonImages[0],42,102+slide[step],Graphics.TOP | Graphics.LEFT);
		String[] optionsMenuOptions  = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u5361\u9009\u62e9",
			"\u6e38\u620f\u5e2e\u52a9", "\u5bfb\u5b9d\u884c\u52a8", "\u9000\u51fa\u6e38\u620f"};

		Utils.drawOutlinedText(g, optionsMenuOptions[GameData.mainMenuItem], 64, 114+slide[step],
			                       10296064, 16777215);

		// scroll frame around the page text
		int frameTop = 148;
		// The second fill is inset by 1 px, leaving a 1 px border in the first colour.
		g.setColor(10631168);
		g.fillRect(31, frameTop+4+slide[step], 119, 126);
		g.setColor(9633792);
		g.fillRect(32, frameTop+5+slide[step], 117, 124);
		// Each 100 px edge piece is drawn at x 36 and again at x 50, so together they span x 36 to
		// 150. The 70 px side pieces are drawn at +6 and +56, overlapping to cover the full
		// height, and 11 x 11 corner pieces finish the frame.
		Utils.drawImageClipped(g, scrollTop,
							 36, frameTop+3+slide[step], new Rect(0, 0, 100, 4));
		Utils.drawImageClipped(g, scrollTop,
							 36, frameTop+128+slide[step], new Rect(0, 4, 100, 4));
		Utils.drawImageClipped(g, scrollTop,
							   50, frameTop+3+slide[step], new Rect(0, 0, 100, 4));
		Utils.drawImageClipped(g, scrollTop,
							   50, frameTop+128+slide[step], new Rect(0, 4, 100, 4));
		Utils.drawImageClipped(g, scrollSide,
							30, frameTop+6+slide[step], new Rect(0, 0, 4, 70));
		Utils.drawImageClipped(g, scrollSide,
							146, frameTop+6+slide[step], new Rect(4, 0, 4, 70));
		Utils.drawImageClipped(g, scrollSide,
							30, frameTop+56+slide[step], new Rect(0, 0, 4, 70));
		Utils.drawImageClipped(g, scrollSide,
							146, frameTop+56+slide[step], new Rect(4, 0, 4, 70));
		Utils.drawImageClipped(g, scrollBits, 29, frameTop+3+slide[step], new Rect(0, 0, 11, 11));
		Utils.drawImageClipped(g, scrollBits,
							139, frameTop+3+slide[step], new Rect(0, 0, 11, 11));
		Utils.drawImageClipped(g, scrollBits, 29, frameTop+124+slide[step], new Rect(0, 0, 11, 11));
		Utils.drawImageClipped(g, scrollBits,
							139, frameTop+124+slide[step], new Rect(0, 0, 11, 11));
	}

	/**
	 * Draws the options screen: three stacked 36 px rows with a 2 px gap, each filled in the
	 * highlight colour when it is the selected optionRow, and each filled in by drawOptionRow.
	 */
	void drawOptionsMenu(Graphics g, boolean opening)
	{
		int slide[]={-86, -74, -62, -50, -38, -28, -19, -10, -1,
				   7, 15, 21, 27, 32,36,39,42,44,46,48,49,50};
		int slideSteps=slide.length;
		int step= (loop.stateTimer < slideSteps ? (opening ? slideSteps - loop.stateTimer - 1 : loop.stateTimer) : (opening ? 0 : 21));

		drawMenuBackdrop(g, slide, step);

		int rowHeight = 36;
		int rowGap = 2;
		int left = 35;
		int top = 100;

		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		if (GameData.optionRow == 0) {
			g.setColor(15613184);
		} else {
			g.setColor(12328960);
		}
		// With top 100 the rows start at 160, 198 and 236 before the slide offset is added. At
		// offset -86 that is 74, 112 and 150.
		g.fillRect(left+5, top+60+slide[step], 100, rowHeight);
		if (GameData.optionRow == 1) {
			g.setColor(15613184);
		} else {
			g.setColor(12328960);
		}
		g.fillRect(left+5, top+60+rowHeight+rowGap+slide[step], 100, rowHeight);

		if (GameData.optionRow == 2) {
			g.setColor(15613184);
		} else {
			g.setColor(12328960);
		}
		g.fillRect(left+5, top+60+2*(rowHeight+rowGap)+slide[step], 100, rowHeight);

		// Rows 0 to 2 are shown while optionRow is below 3, and optionRow picks the highlighted
		// row.
		int startIndex = (GameData.optionRow < 3 ? 0 : 1);
		// Each call passes the same y offset as its fill above it. drawOptionRow adds 60 or more
		// to that y, so its contents land inside the matching row.
		drawOptionRow(g, slide, left+5, top, startIndex, step);
		drawOptionRow(g, slide, left+5, top+rowHeight+rowGap, startIndex+1, step);
		drawOptionRow(g, slide, left+5, top+2*(rowHeight+rowGap), startIndex+2, step);

		Utils.drawOutlinedText(g, "\u8fd4\u56de", 152, 278+slide[step], 0, -1);
		Utils.drawOutlinedText(g, "\u786e\u5b9a", 2, 278+slide[step], 0, -1);
	}

	/**
	 * Draws one options row: a label from a three-entry table, so rowIndex must be 0 to 2,
	 * followed by either the volume bar or a pair of two-way choices.
	 */
	void drawOptionRow(Graphics g, int[] slide,int x,int y,int rowIndex,int step) {

		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

		Utils.drawOutlinedText(g,
		  (new String[]{
			 "\u97f3\u91cf\u8bbe\u7f6e",
			 "\u96be\u5ea6\u9009\u62e9",
			 "\u6587\u5b57\u901f\u5ea6"})[rowIndex], x+24, y+62 +slide[step], 0, 268435455);
		if (rowIndex == 0) {
			x -= 5;
			// Volume row. optionArrow -1 or 1 highlights the left or right arrow. volumeChoice filled steps
			// (0 to 10), 6 px apart, are followed by empty ones up to 10.
			if (GameData.optionRow == 0 || GameData.lastKey == 0) {
				g.setColor(16763510);
				if (GameData.optionArrow == -1) {
					g.fillRect(x+5, y+79+slide[step], 10, 10);
				} else if (GameData.optionArrow == 1) {
					g.fillRect(x+85, y+79+slide[step], 10, 10);
				}
			}
			Utils.drawImageClipped(g, scrollBits,
								   x+6,
								   y+82+slide[step], new Rect(19, 0, 8, 4));
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			// volume bar: filled steps, then empty ones
			for (int j = 0; j < GameData.volumeChoice; j++) {
				Utils.drawImageClipped(g, scrollBits,
									   x+22+j*6, y+80+slide[step], new Rect(11, 0, 4, 8));
			}
			for (int j = GameData.volumeChoice; j < 10; j++) {
				Utils.drawImageClipped(g, scrollBits,
									   x+22+j*6, y+80+slide[step], new Rect(15, 0, 4, 8));
			}
			Utils.drawImageClipped(g, scrollBits,
								x+86,
								y+80+slide[step], new Rect(19, 4, 8, 8));
		} else if (rowIndex == 1){

			if (GameData.optionRow == 1) {
				g.setColor(16763510);
				// easyChoice moves the box between the two choices, 48 px apart. The same applies to
				// slowTextChoice (standard text speed) below.
				g.fillRect(x + (GameData.easyChoice ? 9 : 57), y+76+slide[step], 31, 16);
			}

			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

			Utils.drawOutlinedText(g, "\u7b80\u5355", x+13, y+77+slide[step],
				                       0, GameData.easyChoice ? 16777215 : 10526880);
			Utils.drawOutlinedText(g, "\u56f0\u96be", x+61, y+77+slide[step],
				                       0, GameData.easyChoice ? 10526880 : 16777215);
		} else if (rowIndex == 2) {
			if (GameData.optionRow == 2) {
				g.setColor(16763510);
				g.fillRect(x + (GameData.slowTextChoice ? 9 : 57), y+76+slide[step], 31, 16);
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			Utils.drawOutlinedText(g, "\u6807\u51c6", x+13, y+77+slide[step], 0, GameData.slowTextChoice ? 16777215 : 10526880);
			Utils.drawOutlinedText(g, "\u5feb\u901f", x+61, y+77+slide[step], 0, GameData.slowTextChoice ? 10526880 : 16777215);
		}
	}

	/**
	 * Repeats the 48 px stage tile five times, shifted by the scroll offset modulo 48. Java keeps
	 * the sign of the offset, so the shift runs from -47 to 0 and the last tile always reaches
	 * past x 176. An offset of -100 draws tiles at -4, 44, 92, 140 and 188.
	 */
	void drawScrollBackground(Graphics g, int screenOffsetX)
	{
		for (int i = 0; i < 5; i++) {
			g.drawImage(scrollTile,
						(screenOffsetX % 48) + 48 * i, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the player sprite with its shadow, then an attack effect. The sheet column comes from
	 * action and frame. Before GameData.ready the sprite blinks, and during action 5 it flashes
	 * between two fixed columns.
	 */
	void drawPlayer(Graphics g, int screenOffsetX)
	{
		int frame;
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		// Actions 0 and below use frame / 12, actions 1 and 10 add 2, action 2 and any other
		// action add 4, action 3 is fixed at 7 and action 8 at 6. Action 1 at frame 15 gives
		// column 3, sheet x 72.
		frame = (player.action  < 0
				 ? (player.frame / 12)
				 : (player.action == 0
					? (player.frame / 12)
					: (player.action == 1
					   ? (player.frame / 12 + 2)
					   : (player.action  == 2
						  ? (player.frame / 12 + 4)
						  : (player.action == 3
							 ? 7
							 : (player.action == 8
								? 6
								: (player.action  == 10
								   ? (player.frame / 12 + 2)
								   : (player.frame / 12 + 4)
								)))))));

		// shadow offset and width per frame
		int[] shadowOffsets = {2, 2, 4, 4, 1, 0, 0, 4, 0};
		int[] shadowWidths = {20, 20, 20, 20, 23, 24, 24, 18, 18};

		if (!GameData.ready) {
			if (player.action != 5) {
				// Before ready, the player is drawn only on even activeTicks, which makes it
				// blink.
				if (loop.activeTicks % 2 == 0) {
					if (player.facingLeft) {
						// Facing left mirrors the shadow: x + 24 - offset - width. For frame 4
						// that is x + 24 - 1 - 23 = x, while facing right gives x + 1.
						Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
														player.y + 22, shadowWidths[frame], 4));
						Utils.drawImageClipped(g, playerLeft,
						                       player.x + screenOffsetX, player.y,
						                       new Rect(frame * 24, 0, 24, 24));
					} else {
						Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + shadowOffsets[frame],
														player.y + 22, shadowWidths[frame], 4));
						Utils.drawImageClipped(g, playerRight,
						                       player.x + screenOffsetX, player.y,
						                       new Rect(frame * 24, 0, 24, 24));
					}
				}
			} else if (player.frame < 6) {
				if (player.facingLeft) {
					Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
													player.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerLeft,
					                       player.x + screenOffsetX, player.y,
					                       new Rect(168, 0, 24, 24));
				} else {
					Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + shadowOffsets[frame],
														player.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerRight,
					                       player.x + screenOffsetX, player.y,
					                       new Rect(168, 0, 24, 24));
				}
			} else if (player.frame < 12) {
				if (player.facingLeft) {
					Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
													player.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerLeft,
					                       player.x + screenOffsetX, player.y,
					                       new Rect(192, 0, 24, 24));
				} else {
					Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + shadowOffsets[frame],
														player.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerRight,
					                       player.x + screenOffsetX, player.y,
					                       new Rect(192, 0, 24, 24));
				}
			} else if (player.frame % 6 == 0) {
				if (player.facingLeft) {
					Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
					                              player.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerLeft,
					                       player.x + screenOffsetX, player.y,
					                       new Rect(192, 0, 24, 24));
				} else {
					Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + shadowOffsets[frame],
													player.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerRight,
					                       player.x + screenOffsetX, player.y,
					                       new Rect(192, 0, 24, 24));
				}
			}
		} else if (player.action != 5) {
			if (player.facingLeft) {
				Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
												player.y + 22, shadowWidths[frame], 4));
				Utils.drawImageClipped(g, playerLeft,
				                       player.x + screenOffsetX, player.y,
				                       new Rect(frame * 24, 0, 24, 24));
			} else {
				Utils.fillEllipse(g, new Rect(player.x + screenOffsetX + shadowOffsets[frame],
												player.y + 22, shadowWidths[frame], 4));
				Utils.drawImageClipped(g, playerRight,
				                       player.x + screenOffsetX, player.y,
				                       new Rect(frame * 24, 0, 24, 24));
			}
		}

		// Actions 3 and 8 draw their effect unless the player is in action 7 holding item 0 or 3.
		// Action 2, and action 7 with those items, fall to the else branch.
		if (player.action != 2 && (player.action != 7
								  || GameData.selectedItem != 0
									  && GameData.selectedItem != 3)) {
			if (player.action == 3) {
				int effectFrame = player.frame / 12;
				if (player.facingLeft) {
					Utils.drawImageClipped(g, shotImage,
					                       player.x + screenOffsetX + 8, player.y,
					                       new Rect(effectFrame * 8, 0, 8, 9));
				} else {
					Utils.drawImageClipped(g, shotRightImage,
					                       player.x + 16 + screenOffsetX, player.y,
					                       new Rect(effectFrame * 8, 0, 8, 9));
				}
			} else
			if (player.action == 8) {
				int effectFrame = player.frame / 12;
				if (player.facingLeft) {
					Utils.drawImageClipped(g, skill,
					                       player.x + screenOffsetX + 18, player.y+18,
					                       new Rect(effectFrame * 13, 0, 13, 7));
				} else {
					Utils.drawImageClipped(g, skillRight,
					                       player.x - 2 + screenOffsetX, player.y+18,
					                       new Rect(effectFrame * 13, 0, 13, 7));
				}
			}
		} else if (player.frame > 6) {
			// effectFrame is 0 for frames 7 to 14 and selects a 14 px crop at x 0. Later frames
			// select a 10 px crop at x 14. Both facings crop effectLeft, placed at x - 10 or x +
			// 24.
			int effectFrame = (player.frame - 6) / 9;
			if (player.facingLeft) {
				Utils.drawImageClipped(g, effectLeft, player.x-10 + screenOffsetX,
				                       player.y+5,
				                       new Rect(effectFrame == 0 ? 0 : 14, 0, effectFrame == 0 ? 14 : 10, 16));
			} else {
				Utils.drawImageClipped(g, effectLeft,
				                       player.x+24 + screenOffsetX, player.y+5,
				                       new Rect(effectFrame == 0 ? 0 : 14, 0, effectFrame == 0 ? 14 : 10, 16));
			}
		}
	}

	/**
	 * Draws one enemy or box. Negative types are drawn with the player sheets like the player.
	 * Types 0 to 7 use their level sheets and per-type shadow tables from GameData, plus bombs,
	 * muzzle effects and moving shots. Type 8 draws box frames from boxSheet.
	 */
	void drawEnemy(Graphics g, int screenOffsetX, GridCell enemy)
	{
		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);

		// Sprite heights for types 0 to 7, read with the type as index.
		int[] frameHeights = {20, 24, 22, 24, 24, 30, 30, 35};
		int frame = 0;
		int type = enemy.type;
		int[] shadowOffsets = {2, 2, 4, 4, 1, 0, 0, 4, 0}, shadowWidths = {20, 20, 20, 20, 23, 24, 24, 18, 18};

		// Frame choice per type. Types below 6 and type 6 add action * 2 for states 0 to 2. Type 7
		// has its own mapping, and type 8 is a box that gets a negative frame.
		if (type < 6) {
			// For these types, actions 0 to 2 pick frame / 12 + action * 2, so action 2 at frame
			// 13 gives 5. Actions 3 and up give 6, or 7 for a negative type.
			frame = (enemy.action  < 0
					 ? (enemy.frame / 12)
					 : (enemy.action < 3
						? (enemy.frame / 12 + enemy.action * 2)
						: (type  < 0 ? 7 : 6)));

		} else if (type == 6) {
			frame = (enemy.action  < 0
					 ? (enemy.frame / 12)
					 : (enemy.action < 3
						? (enemy.frame / 12 + enemy.action * 2)
						:
						(enemy.frame == 3 ? 6 : enemy.frame / 12)));
		} else
		if (type == 7) {
			// Type 7 maps its actions separately: actions below 2 and action 6 use frame / 12,
			// action 2 adds 4, action 4 adds 4 and every other action shows frame 0.
			frame = (enemy.action  < 2
					 ? (enemy.frame / 12)
					 : (enemy.action  < 3
						? (enemy.frame / 12 + enemy.action * 2)
						: (enemy.action  == 6
						   ? (enemy.frame / 12)
							: (enemy.action  == 4
							   ? (enemy.frame / 12 + 4)
							   : 0))));
		} else if (type == 8)
		{
			// -1: box being hit, -2: plain box
			frame = (enemy.action  == 20 ? -1 : -2);
		}

		// Negative types reuse the player's sheets and the 9-entry shadow tables, so their frame
		// must stay between 0 and 8.
		if (type < 0) {
			if (enemy.action  == 2) {
				if (enemy.facingLeft) {
					Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
													enemy.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerLeft,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(frame * 24, 0, 24, 24));
				} else {
					Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + shadowOffsets[frame],
													enemy.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerRight,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(frame * 24, 0, 24, 24));
				}
				int effectFrame = enemy.frame / 12;
				if (enemy.facingLeft) {
					Utils.drawImageClipped(g, effectLeft,
					                       enemy.x + screenOffsetX - 10, enemy.y + 5,
					                       new Rect(effectFrame == 0 ? 0 : 14, 0, effectFrame == 0 ? 14 : 10, 16));
				} else {
					Utils.drawImageClipped(g, effectLeft,
					                       enemy.x + 24 + screenOffsetX, enemy.y + 5,
					                       new Rect(effectFrame == 0 ? 0 : 14, 0, effectFrame == 0 ? 14 : 10, 16));
				}

			} else
			if (enemy.action  != 5) {
				if (enemy.facingLeft) {
					Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
													enemy.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerLeft,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(frame * 24, 0, 24, 24));
				} else {
					Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + shadowOffsets[frame],
													enemy.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerRight,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(frame * 24, 0, 24, 24));
				}
			} else if (enemy.frame%2 == 0) {
				if (enemy.facingLeft) {
					Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + 24 - shadowOffsets[frame] - shadowWidths[frame],
													enemy.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerLeft,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(168, 0, 24, 24));
				} else {
					Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + shadowOffsets[frame],
													enemy.y + 22, shadowWidths[frame], 4));
					Utils.drawImageClipped(g, playerRight,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(168, 0, 24, 24));
				}
			}

		} else {
			if (frame > -1) {
				if (enemy.action  != 5) {
					// Sheet cell width is 24 px for types 0 to 4, 30 for 5 and 6, and 35 for 7.
					// The crop x is GameData.sheetFrames[type][frame] times that width.
					int width = (type < 5 ? 24 : (type < 7 ? 30 : 35));
					if (enemy.facingLeft) {
						Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + width - GameData.shadowWidths[type][frame] - GameData.shadowOffsets[type][frame],
						                              (enemy.type == 2 ? 5 : 0) + enemy.y + GameData.shadowTops[type], width, GameData.shadowHeights[type]));
					} else {
						Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + GameData.shadowOffsets[type][frame],
						                              (enemy.type == 2 ? 5 : 0) + enemy.y + GameData.shadowTops[type],
						                              GameData.shadowWidths[type][frame], GameData.shadowHeights[type]));
					}
					// levelFrames holds two images per type. The even slot (files with the r
					// suffix) is used when facingLeft is false, and the odd slot when it is true.
					Utils.drawImageClipped(g, levelFrames[enemy.facingLeft ? type+type + 1 : type+type],
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(GameData.sheetFrames[type][frame]*width,
					                              0, width, frameHeights[type]));
				}else{
					if (enemy.frame%2 == 0) {
						int width = (type < 5 ? 24 : (type < 7 ? 30 : 35));
						if (enemy.facingLeft) {
							Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + width - GameData.shadowWidths[type][frame] - GameData.shadowOffsets[type][frame],
							                              (enemy.type == 2 ? 5 : 0) + enemy.y + GameData.shadowTops[type], width, GameData.shadowHeights[type]));
						} else {
							Utils.fillEllipse(g, new Rect(enemy.x + screenOffsetX + GameData.shadowOffsets[type][frame],
							                              (enemy.type == 2 ? 5 : 0) + enemy.y + GameData.shadowTops[type],
							                              GameData.shadowWidths[type][frame], GameData.shadowHeights[type]));
						}
						Utils.drawImageClipped(g, levelFrames[enemy.facingLeft ? type+type + 1 : type+type],
						                       enemy.x + screenOffsetX, enemy.y,
						                       new Rect(GameData.sheetFrames[type][6]*width,
						                              0, width, frameHeights[type]));
					}
				}
				if (type == 6 && (enemy.action  == 2)) {
					if (enemy.facingLeft) {
						// The fuse length rises with frame from 0 to 11, then falls as 23 - frame:
						// frame 15 gives 8. The bomb sits fuse * 3 px out from the sprite, one
						// trail piece is drawn per step, and a shadow dot and strip follow
						// underneath.
						int fuse = enemy.frame < 12 ? enemy.frame : 23 - enemy.frame;
						Utils.drawImageClipped(g, bomb2,enemy.x - fuse*3 + screenOffsetX, enemy.y  + 10, new Rect(0, 0, 10, 9));
						g.setClip(0,0, GameData.SCREEN_W, GameData.SCREEN_H);
						g.setColor(GameData.shadowColor);
						g.fillArc(enemy.x - fuse*3 + screenOffsetX, enemy.y  + 27, 4, 3, 0, 360);
						for (int i = 0; i < fuse; i++) {
							Utils.drawImageClipped(g, bomb2,enemy.x - i*3 + screenOffsetX, enemy.y  + 10, new Rect(10, 0, 10, 9));
						}
						g.setClip(0,0, GameData.SCREEN_W, GameData.SCREEN_H);
						g.setColor(GameData.shadowColor);
						g.fillRect(enemy.x - (fuse - 1)*3 + screenOffsetX, enemy.y+ 28, fuse*3, 2);
					} else {
						// Facing right, everything starts 30 px to the right of the enemy's x, the
						// width of a type 6 cell.
						int fuse = enemy.frame < 12 ? enemy.frame : 23 - enemy.frame;
						Utils.drawImageClipped(g, bomb2right,
						                       enemy.x + fuse*3+30 + screenOffsetX, enemy.y  + 10, new Rect(0, 0, 10, 9));
						g.setClip(0,0, GameData.SCREEN_W, GameData.SCREEN_H);
						g.setColor(GameData.shadowColor);
						g.fillArc(enemy.x + fuse*3+30 + screenOffsetX, enemy.y  + 27, 4, 3, 0, 360);
						for (int i = 0; i < fuse; i++) {
							Utils.drawImageClipped(g, bomb2right,enemy.x + i*3+30 + screenOffsetX, enemy.y  + 10, new Rect(10, 0, 10, 9));
						}
						g.setClip(0,0, GameData.SCREEN_W, GameData.SCREEN_H);
						g.setColor(GameData.shadowColor);
						g.fillRect(enemy.x + screenOffsetX + 30, enemy.y+ 28, fuse*3, 2);
					}
				}
				// Only type 1 draws a muzzle effect during action 2. The crop rule is the same as
				// the player's effect.
				if (enemy.action  == 2) {
					if (type == 1) {
						int effectFrame = enemy.frame / 12;
						if (enemy.facingLeft) {
							Utils.drawImageClipped(g, effectLeft,
							                       enemy.x + screenOffsetX - 10, enemy.y + 5,
							                       new Rect(effectFrame == 0 ? 0 : 14, 0, effectFrame == 0 ? 14 : 10, 16));
						} else {
							Utils.drawImageClipped(g, effectLeft,
							                       enemy.x + 24 + screenOffsetX, enemy.y + 5,
							                       new Rect(effectFrame == 0 ? 0 : 14, 0, effectFrame == 0 ? 14 : 10, 16));
						}
					}
				} else
				if (enemy.action  == 3 || enemy.action  == 20) {
					// Painting moves these objects by one pixel, toward or away depending on
					// player.facingLeft. Their speed therefore follows the repaint rate, and a
					// skipped paint also skips the move.
					enemy.x = player.facingLeft ? enemy.x - 1 : enemy.x + 1;
					if (type != 1) {
						if (enemy.facingLeft) {
							Utils.drawImageClipped(g, bulletImage,
							                       enemy.x + screenOffsetX + 8, enemy.y,
							                       new Rect(0, 0, 13, 15));
						} else {
							Utils.drawImageClipped(g, bulletImage,
							                       enemy.x + screenOffsetX + 8, enemy.y,
							                       new Rect(0, 0, 13, 15));
						}
					} else {
						int effectFrame = enemy.frame/12;

						if (enemy.facingLeft) {
							Utils.drawImageClipped(g, shotImage,
							                       enemy.x + screenOffsetX + 8, enemy.y,
							                       new Rect(effectFrame * 8, 0, 8, 9));
						} else {
							Utils.drawImageClipped(g, shotRightImage,
							                       enemy.x + 16 + screenOffsetX, enemy.y,
							                       new Rect(effectFrame * 8, 0, 8, 9));
						}
					}
				}
			} else if (frame == -1) {
				// A box being hit shows the whole box for its first 4 frames, then the broken crop
				// at x 28 on even frames only, so it flickers.
				if (enemy.frame < 4) {
					Utils.drawImageClipped(g, boxSheet,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(0, 0, 28, 26));
				} else if (enemy.frame%2 == 0) {
					Utils.drawImageClipped(g, boxSheet,
					                       enemy.x + screenOffsetX, enemy.y,
					                       new Rect(28, 0, 28, 26));
				}
			} else {
				Utils.drawImageClipped(g, boxSheet,
				                       enemy.x + screenOffsetX, enemy.y,
				                       new Rect(0, 0, 28, 26));
			}
		}
	}

	/**
	 * Draws one shot by kind. Most kinds crop a 9 x 9 cell from shotSheet whose row alternates
	 * every 4 activeTicks and add a shadow arc. Kind 2 is a blinking beam, kinds 3 and -3 are
	 * bombs, and -30 is an explosion. Kinds matching no branch draw nothing.
	 */
	void drawShot(Graphics g, Counter shot, int screenOffsetX){

		int frame;
		if (shot.kind == 0) {
			// (activeTicks / 4) % 2 switches between the two rows of the sheet every 4 ticks.
			frame = (loop.activeTicks/4)%2;
			if (player.facingLeft) {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(0, frame * 9, 9, 9));
			} else {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(0, frame * 9, 9, 9));
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.setColor(GameData.shadowColor);
			g.fillArc(shot.x + screenOffsetX + 2, shot.y + 14, 4, 2, 0, 360);
		} else if (shot.kind == 5||shot.kind == 8) {
			frame = (loop.activeTicks/4)%2;
			if (player.facingLeft) {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(0, frame * 9, 9, 9));
			} else {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(0, frame * 9, 9, 9));
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.setColor(GameData.shadowColor);
			g.fillArc(shot.x + screenOffsetX + 2, shot.y + 14, 4, 2, 0, 360);
		} else
		if (shot.kind == 6 || shot.kind == 16) {
			frame = (loop.activeTicks/4)%2;
			if (player.facingLeft) {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(27, frame * 9, 9, 9));
			} else {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(27, frame * 9, 9, 9));
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.setColor(GameData.shadowColor);
			if (shot.kind == 6) {
				g.fillArc(shot.x + screenOffsetX, shot.y+14, 8, 2, 0, 360);
			} else {
				g.fillArc(shot.x + screenOffsetX, shot.y+20, 8, 2, 0, 360);
			}
		} else
		if (shot.kind > 10) {
			frame = (loop.activeTicks/4)%2;
			// Above 10, kind 15 uses column 18 and every other kind column 9. Only kinds 12, 13
			// and 15 draw a shadow.
			int frameX = (shot.kind  == 12 ? 9 : (shot.kind  == 15 ? 18 : 9));
			if (player.facingLeft) {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(frameX, frame * 9, 9, 9));
			} else {
				Utils.drawImageClipped(g, shotSheet,
				                       shot.x + screenOffsetX,
				                       shot.y,
				                       new Rect(frameX, frame * 9, 9, 9));
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.setColor(GameData.shadowColor);
			if (shot.kind  == 12 || shot.kind  == 13) {
				g.fillArc(shot.x + screenOffsetX + 2, shot.y + 14, 4, 2, 0, 360);
			} else if (shot.kind  == 15) {
				g.fillArc(shot.x + screenOffsetX + 2, shot.y + 15, 6, 3, 0, 360);
			}
		} else
		if (shot.kind == 2) {
			// blinking beam
			g.setColor(loop.activeTicks%2 == 0 ? 255 : 268435455);
			// The beam is (reverse + dy) * 8 px long and extends left or right depending on
			// beamEmitter.facingLeft. With beamEmitter null nothing is drawn.
			int width = (shot.reverse + shot.dy)*8;
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			if (GameData.beamEmitter !=null) {
				if (GameData.beamEmitter.facingLeft) {
					g.fillRect(shot.x + screenOffsetX - width, shot.y+5, width, 5);
				} else {
					g.fillRect(shot.x + screenOffsetX, shot.y+5, width, 5);
				}
			}
		} else
		if (shot.kind == 3) {
			// The 22 px body is drawn first, then one of two 15 px lower halves (sheet y 22 or 37)
			// that alternate every 4 ticks.
			frame = (loop.activeTicks/4)%2 + 1;
			Utils.drawImageClipped(g, bomb3,
			                       shot.x + screenOffsetX, shot.y,
			                       new Rect(0, 0, 16, 22));
			Rect frameRect = frame == 1 ? new Rect(0, 22, 16, 15) : new Rect(0, 37, 16, 15);
			Utils.drawImageClipped(g, bomb3,
			 shot.x + screenOffsetX, shot.y+15, frameRect);
		} else if (shot.kind == -3) {
			// Column 16 of the same sheet. The alternating top piece is 15 or 7 px tall and is
			// drawn that far above shot.y.
			frame = (loop.activeTicks/4)%2 + 3;
			Utils.drawImageClipped(g, bomb3,
									 shot.x + screenOffsetX, shot.y, new Rect(16, 0, 16, 22));
			Rect frameRect = (frame == 3)
							 ? new Rect(16, 22, 16, 15)
							 : new Rect(16, 37, 16, 7);

			Utils.drawImageClipped(g, bomb3,
			   shot.x + screenOffsetX, shot.y - (frame == 3 ? 15: 7), frameRect);
			g.setColor(GameData.shadowColor);
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			// The shadow is drawn at the ground point begin + 46 and shrinks as reverse grows:
			// reverse 0 gives 15 x 5, reverse 23 gives 12 x 4.
			g.fillArc(shot.x + screenOffsetX + 3, shot.begin + 46, 15 - shot.reverse*3/23, 5 - shot.reverse/23, 0, 360);
		} else if (shot.kind == -30) {
			// The explosion frame counts down as reverse rises: reverse 1 gives frame 2, 3 gives 1
			// and 5 gives 0. Each frame is 25 px wide.
			frame = 2 - (shot.reverse - 1)/2;
			Utils.drawImageClipped(g, explosionSheet,
			     shot.x + screenOffsetX, shot.y + 24, new Rect(frame *25, 0, 25, 28));
		}
	}

	/**
	 * Draws the status bar: the player's health bar, lives digit and selected item with its count,
	 * then the portrait and layered health bar of the last enemy hit, and a blinking marker while
	 * wayOpen is set.
	 */
	void drawHud(Graphics g) {
		// One crop rectangle per enemy type 0 to 7, applied to that type's plain sheet to show a
		// face in the portrait slot.
		Rect[] icons = {
			new Rect(4, 0, 11, 11),
			new Rect(6, 1, 11, 11), new Rect(8, 0, 11, 11),
			new Rect(6, 1, 11, 11), new Rect(3, 0, 11, 11),
			new Rect(6, 1, 11, 11), new Rect(8, 0, 11, 11),
			new Rect(9, 0, 11, 11)
		};

		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		int iconY = 4;
		g.drawImage(hudBar, 0, iconY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(shadowImage, 3, iconY+5, Graphics.TOP | Graphics.LEFT);

		// player health bar
		g.setColor(3522566);
		g.fillRect(21, iconY+1, player.health / 2, 4);
		g.setColor(9040674);
		g.fillRect(22, iconY+2, player.health / 2 - 2, 2);

		// One 7 px glyph per digit, so only lives of 0 to 9 display as a single digit.
		Utils.drawImageClipped(g, digitFont,
							   19, iconY+9, new Rect(GameData.lives*7, 0, 7, 7));
		if (GameData.selectedItem != -1) {
			Utils.drawImageClipped(g, itemIcons,
			                       33, iconY+7,
			                       new Rect(GameData.selectedItem*9, 0, 9, 9));
			// Two digits are drawn when the count is 10 or more. 23 uses glyph 2 at x 43 and glyph
			// 3 at x 50, while a count below 10 shows only its units glyph at x 50.
			int tens = GameData.itemUses / 10;
			if (tens > 0) {
				Utils.drawImageClipped(g, digitFont,
				                       43, iconY+7, new Rect(tens*7, 0, 7, 7));
				Utils.drawImageClipped(g, digitFont,
				                       50, iconY+7, new Rect(
						GameData.itemUses % 10 * 7, 0, 7, 7));
			} else {
				Utils.drawImageClipped(g, digitFont,
				                       50, iconY+7, new Rect(
						GameData.itemUses % 10 * 7, 0, 7, 7));
			}
		}

		if (GameData.lastHit != null && GameData.lastHit.type != 8) {
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			g.drawImage(iconSheet, 122, iconY, Graphics.TOP | Graphics.LEFT);
			if (GameData.lastHit.type != 8) {
				if (GameData.lastHit.type < 0) {
					g.drawImage(shadowImage, 159, iconY+3, Graphics.TOP | Graphics.LEFT);
				} else {
					Utils.drawImageClipped(g, levelFrames[GameData.lastHit.type*2+1],
					                       160, iconY+3, icons[GameData.lastHit.type]);
				}
			}
			// Row 0 holds the outer bar colours and row 1 the inner line colours, four layers
			// each. The layer index must stay at 3 or below, which means health under 324, or
			// under 648 for types 5 to 7.
			int[][] colors
			= new int[][] {
				{3522566, 16749824, 15142912, 13970365}, {9040674, 16765696,
				   16464916, 15288308}};

			// each 81 points fills one bar layer, drawn in the next colour
			int layer = GameData.lastHit.health / 81;
			int rest = GameData.lastHit.health % 81;
			// Types 5 to 7 are measured at half their health, so a bar layer stands for 162 of
			// their points.
			if (GameData.lastHit.type > 4 && GameData.lastHit.type < 8) {
				layer = GameData.lastHit.health / 2 / 81;
				rest = GameData.lastHit.health / 2 % 81;
			}
			g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
			// Health 200 gives layer 2 and rest 38. The layer 1 colour then fills from x 127 for
			// 27 - 12 = 15 px, and the layer 2 colour fills the 12 px from x 142 to 154.
			if(layer > 0) {
				g.setColor(colors[0][layer-1]);
				g.fillRect(127, iconY+1, 27 - rest/3, 4);
				g.setColor(colors[1][layer-1]);
				g.fillRect(128, iconY+2, 25 - rest/3, 2);

				g.setColor(colors[0][layer]);
				g.fillRect(154 - rest/3, iconY+1, rest/3, 4);

				g.setColor(colors[1][layer]);
				g.fillRect(155 - rest/3, iconY+2, rest/3 - 2, 2);
			}else{
				g.setColor(colors[0][layer]);
				g.fillRect(154 - rest/3, iconY+1, rest/3, 4);
				g.setColor(colors[1][layer]);
				g.fillRect(155 - rest/3, iconY+2, rest/3 - 2, 2);
			}
		}

		g.setClip(0, 0, GameData.SCREEN_W, GameData.SCREEN_H);
		// The marker shows on one paint in every four.
		if (GameData.wayOpen && loop.activeTicks % 4 == 0) {
			g.drawImage(flashImage, 138, 96, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the stage intro: a loading caption, a stage title in colours that change every six
	 * paints, and a progress bar driven by stateTimer.
	 */
	void drawStageIntro(Graphics g)
	{
		Utils.fillRect(g, new Rect(0, 0, GameData.SCREEN_W, GameData.SCREEN_H), 10974264);
		String loadingText = "\u52a0\u8f7d\u4e2d";
		String[] stageNames = {"\u7b2c\u4e00\u5173\uff1a\u585e\u5916\u8fb9\u5883",
						 "\u7b2c\u4e8c\u5173\uff1a\u6df1\u5165\u654c\u7a74",
						 "\u7b2c\u4e09\u5173\uff1a\u5927\u6f20\u4e2d\u5fc3",
						 "\u7b2c\u56db\u5173\uff1a\u9ed1\u591c\u68ee\u6797",
						 "\u7b2c\u4e94\u5173\uff1a\u6797\u6d77\u96ea\u539f"};
		Utils.drawOutlinedText(g,
							 loadingText, 70, GameData.part == 1 ? 120 : 110, 15327986, 3770335);

		// new random title colours every six frames
		if (colorTimer == 0) {
			textColorA = Utils.randomInt(268435455);
			textColorB = Utils.randomInt(268435455);
		}
		colorTimer = colorTimer < 5 ? colorTimer+1 : 0;
		// The stage name is shown only on the first part of a stage. name has five entries, so
		// stage must be 1 to 5.
		if (GameData.part == 1) {
			Utils.drawOutlinedText(g, stageNames[GameData.stage-1], 40, 76, textColorA, textColorB);
		}
		Rect progressRect = new Rect(64, 141, 49, 7);
		g.setColor(0);
		g.fillRoundRect(progressRect.x, progressRect.y,
			progressRect.width, progressRect.height, 3, 3);
		g.setColor(15327986);
		g.fillRoundRect(progressRect.x+1, progressRect.y+1,
			progressRect.width-2, progressRect.height-2, 2, 2);
		g.setColor(8981214);
		// The fill grows 1 px per tick, with a dark part 3 px shorter as in drawLoading, and stays
		// inside the 45 px fill area while stateTimer is 45 or less.
		g.fillRoundRect(progressRect.x + 2, progressRect.y + 2, loop.stateTimer, 3, 2, 2);
		g.setColor(3770335);
		g.fillRoundRect(progressRect.x + 2, progressRect.y + 2,
			Math.max(loop.stateTimer-3, 0), 3, 2, 2);
	}

	/**
	 * While running, every key is recorded as lastKey and queued. While paused, keys are not
	 * queued, and only -7 clears paused.
	 */
	protected void keyPressed(int keyCode) {

		if (!paused) {
			lastKey = keyCode;
			keyEvents.addElement(new IntValue(keyCode));
			return;
		}
		// only the right soft key leaves the pause screen
		if (keyCode == -7) {
			paused = false;
		}
	}

	/**
	 * Any release clears lastKey, even if another key is still held.
	 */
	protected void keyReleased(int keyCode) {
		lastKey = 0;
	}

	public void showNotify() {
	}

	/**
	 * Dropping queued keys here means presses made before the canvas was hidden are not acted on
	 * afterwards. Setting paused makes paint show the pause screen and keyPressed wait for -7.
	 */
	public void hideNotify() {
		clearKeys();
		paused = true;
	}

	public void clearKeys() {
		lastKey = 0;
		keyEvents.removeAllElements();
	}
}
