/*
 * Runs a two-fighter fighting game on a 240×320 canvas, switching between menu pages, a loading
 * page and the battle scene. The constructor loads saved data, enters the menu through changeScene
 * and starts a GameLoop thread. Key callbacks only record one pending press and one pending
 * release, which handleKeys later routes to the menu or the fighters. updateFrame advances
 * fighters, AI, effects and camera, and paint draws by gameState and currentScene. startBattle
 * builds a battle and releaseResources drops it, while the inner BattleRound keeps run state
 * across fights: tutorial, bracket, scoring and where play goes next. Each save access opens
 * SaveStore and closes it again through flushSave.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {
    public static final byte SIG_NEG1 = -1;
    public static final byte SIG_NEG2 = -2;
    public static final byte SIG_NEG3 = -3;
    public static final byte SIG_NEG4 = -4;
    public static final byte SIG_NEG5 = -5;
    /**
     * The _ALT names carry the same codes as KEY_SOFT_RIGHT and KEY_SOFT_LEFT, so both pairs match
     * the same soft keys; the input code compares against the literals -21 and -22 rather than
     * these names.
     */
    public static final byte KEY_SOFT_RIGHT_ALT = -21;
    public static final byte KEY_SOFT_LEFT_ALT = -22;
    public static final byte KEY_SOFT_RIGHT = -21;
    public static final byte KEY_SOFT_LEFT = -22;
    /**
     * 48 to 57 are the standard Canvas codes for the digit keys 0 to 9; the handlers below test
     * these literal values rather than the names.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final int MODE_NONE = 0;
    public static final int CODE_FIVE = 5;
    public static final int CODE_THREE = 3;
    public static final int CODE_SIX = 6;
    public static final int CODE_TWO = 2;
    public static final int CODE_SEVEN = 7;
    public static final int CODE_ONE = 1;
    public static final int CODE_FOUR = 4;
    public static final int CODE_ZERO = 0;
    public static final int COLOR_GOLD = 16773260;
    public static final int COLOR_WHITE = 16777215;
    /**
     * The drawing code uses the literals 240 and 320 itself, so changing these constants alone
     * moves nothing on screen.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Set in the constructor to the small plain monospace font (Font constants 32, 0, 8) and
     * applied to the Graphics on every paint.
     */
    Font font;
    public static final int ITEM_HEIGHT = 18;
    public static final int ITEM_SPACING = 22;
    private final short maxEnergy;
    public static boolean loaded;
    public WDHMIDlet midlet;
    Thread loopThread;
    /**
     * Static and volatile so every class can draw through it. It stays null until the first paint,
     * and the static helpers drawImage and drawText write through it, so nothing may draw before
     * that paint has run.
     */
    public static volatile Graphics graphics;
    public static Random random;
    public TileMap tileMap;
    /**
     * Music for a battle is track startLevel + 1, loaded in startBattle.
     */
    public static byte startLevel;
    public LevelData levelData;
    public PlayerFighter playerOne;
    /**
     * roleA is the player's role, roleB the opponent's. Values 0 to 5 load a plain portrait,
     * values above 5 build one through loadRoleImage, and role % 6 picks the hero slot used for
     * portrait offsets and diamonds.
     */
    public static byte roleA;
    /**
     * Page (0/1) of roleA: shuffleRoles stores the player's seat as roleA % 6 + roleGroup * 6.
     */
    public static byte roleGroup;
    /**
     * Twelve counters saved as record 2; buildResultTable raises both index slot and index slot +
     * 6 for the player's hero slot when a bracket is won.
     */
    byte[] diamonds;
    public PlayerFighter playerTwo;
    public static byte roleB;
    // Page (0/1) of roleB, the twin of roleGroup: roleB = slot + rolePageB * 6.
    public static byte rolePageB;
    public static byte sceneId;
    // Written by BattleScreen (the state to go back to, and a flag cleared before the menu game is
    // built); nothing reads them.
    public static byte musicState;
    public static byte sceneFlag;
    EffectManager effectManager;
    /**
     * Draws and handles every menu page and the loading page; changeScene creates it if it is
     * missing.
     */
    public BattleScreen menu;
    /**
     * Run state shared by the fights of one mode; null outside a run, see ensureBattleRound.
     */
    public BattleRound round;
    /**
     * Shared by the whole canvas; changeScene stops its music on every scene change and restarts
     * the loop afterwards.
     */
    static SoundPlayer soundPlayer;
    /**
     * Scene ids matching the values of currentScene; the code itself compares against the
     * literals.
     */
    public static final byte SCENE_MENU = 0;
    public static final byte SCENE_FOUR = 4;
    public static final byte SCENE_BATTLE = 1;
    public static final byte SCENE_NEG_TWO = -2;
    public static final byte SCENE_TWO = 2;
    public static final byte SCENE_THREE = 3;
    public static final byte SCENE_FIVE = 5;
    public static final byte SCENE_SIX = 6;
    public static final byte SCENE_SEVEN = 7;
    /**
     * -2 is the loading page, 1 the battle, 3 the pause panel, and 0, 2 and 4 to 7 are menu pages
     * drawn by the BattleScreen; paint and handleKeys dispatch on it.
     */
    public static byte currentScene;
    public static final byte SCENE_NONE = -1;
    public static final byte PAGE_ZERO = 0;
    public static final byte PAGE_ONE = 1;
    public static final byte PAGE_TWO = 2;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    /**
     * 0 shows the splash and takes no keys, 1 shows the pause panel and sends every key straight
     * to it, and 2 is normal play; handleKeys does nothing unless it is 2.
     */
    public static byte gameState;
    public static MenuPanel menuPanel;
    /**
     * -1 runs the tutorial, 0 plays the intro and countdown, 1 is live fighting (clock, bars,
     * enemy AI), and 2 shows the round result. setupRound, drawPhaseScreen and decideRound move it
     * along in that order.
     */
    public static byte battlePhase;
    /**
     * Super-move overlay, created by startBattle and set to null again by releaseResources.
     */
    public static Battle battle;
    public static byte menuSelection;
    public final byte slotA;
    public final byte slotB;
    public final byte slotC;
    public static byte difficulty;
    public static EnemyAi enemyAi;
    long frameStart;
    long frameEnd;
    long frameDuration;
    // Frame pacing for GameLoop: slowFrame adds extraDelay (200 ms) to the frame's sleep.
    int extraDelay;
    boolean slowFrame;
    public static boolean inSpecial;
    // Global hit-stop: effects and fighters skip movement and hit tests while it is set.
    public static boolean frozen;
    // The start-up splash; BattleScreen drops it once the start-up sound question is answered.
    SplashScreen splash;
    short scoreShort;
    /**
     * Frame counter for the result screen and the tutorial: decideRound sets it to 0,
     * drawPhaseScreen raises it to at most 101 in phase 2, and updateState wraps it from 99 to 0
     * during the tutorial.
     */
    byte animTick;
    /**
     * A one-slot buffer filled by the platform key callbacks and emptied by handleKeys. A second
     * press before the next handleKeys replaces the first, so only the latest key of each kind is
     * handled.
     */
    private boolean keyDownPending;
    private boolean keyUpPending;
    private int pendingKey;
    private int releasedKey;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;
    public static final int FLAG_SIXTY_FOUR = 64;
    /**
     * While set, drawBattleScene replaces the map by a flashing fill, in the colour that setFlash
     * picked.
     */
    boolean flashing;
    byte flashTick;
    final int[] flashColors;
    private byte flashColor;
    /**
     * setDrawOrder fills these; the second one is drawn over the first and over the short effects.
     */
    PlayerFighter drawFirst;
    PlayerFighter drawSecond;
    Image[] thumbImages;
    Image[] roleThumbs;
    Image[] apImages;
    /**
     * Round wins, shown as icons on each side of the HUD. A fight is decided once either count is
     * above markerTotal / 2; in mode 2 both counts start at 1.
     */
    byte leftLives;
    byte rightLives;
    /**
     * Rounds in the current fight: setupRoles sets 3, and each bracket level the player wins adds
     * 2. With 3 a fight ends at 2 wins (2 > 3 / 2); with 5 it ends at 3 wins.
     */
    byte markerTotal;
    /**
     * Per hero slot (role % 6): [0] is the x of the left portrait, and [1] is added to 240 for the
     * right portrait.
     */
    final int[][] portraitOffsets;
    /**
     * The last entry colours the trailing part of an energy bar; the first seven are stacked as
     * stripes over the current energy.
     */
    int[] barColors;
    /**
     * Each side has a target width (its current energy) and a shown width that trails down to it
     * one pixel per tick in tickBars, so lost energy stays visible for a moment; full width is
     * barWidth, 53 px.
     */
    short leftBarTarget;
    short barWidth;
    short leftBarShown;
    short rightBarTarget;
    short rightBarShown;
    /**
     * Power-bar stripe colours: palette 0 normally, palette 1 on alternate frames while that
     * side's power level is above 5.
     */
    int[][] barPalettes;
    byte leftPowerLevel;
    byte rightPowerLevel;
    short gaugeLimit;
    short rightPowerWidth;
    short leftPowerWidth;
    /**
     * Full power-bar width; setPowerBar scales a 0 to 100 value to at most barMaxW + 1 = 62 px.
     */
    short barMaxW;
    /**
     * The clock digits; initCounter points this at digitImages, so both share the same ten images.
     */
    Image[] counterImages;
    byte counterTens;
    byte counterOnes;
    byte counterTick;
    short counterX;
    short counterY;
    String[] heroNames;
    private boolean leftChanged;
    private boolean rightChanged;
    private boolean blinkLeft;
    private boolean blinkRight;
    private byte leftAnim;
    private byte rightAnim;
    /**
     * Positions of the five power-level dots, measured from the left (or, mirrored, the right)
     * screen edge and from the bottom; entry k is the dot for level k + 1.
     */
    private final byte[] dotOffsetX;
    private final byte[] dotOffsetY;
    Image[] comboImages;
    Image[] digitImages;
    /**
     * Combo banner: bannerCount is the combo shown (hidden below 2), bannerSlide the animated y,
     * bannerMode 0 while sliding down and 1 at rest, and bannerAlign 0 for the left side and 1 for
     * the right.
     */
    short bannerX;
    short bannerY;
    short bannerSpare;
    short bannerSlide;
    short bannerCount;
    short bannerMode;
    int padA;
    int padB;
    int padC;
    int padD;
    /**
     * Three digits, ones at index 0, with -1 for a leading digit that is not shown.
     * measureNumberWidth writes it and drawDigits reads it, so it holds the last number measured.
     */
    int[] digitBuf;
    byte bannerAlign;
    /**
     * Round start: countdownIdx steps from 2 down to 0 through the countdown images, each dropping
     * in from countdownBob pixels above centre, and countdownDelay then holds it a few frames.
     */
    Image[] countdownImages;
    Image[] dialogImages;
    byte countdownIdx;
    byte countdownBob;
    byte countdownDelay;
    byte slideAccel;
    byte slideVel;
    byte shakeTick;
    /**
     * Result image drop: slideVel grows by slideAccel each frame and slideY by slideVel until the
     * image is centred; shakeTick then jiggles it by one pixel.
     */
    short slideY;
    short phaseTimer;
    /**
     * Wrapped dialogue lines for each side. leftLine/leftChar and rightLine/rightChar say how much
     * drawDialogue has revealed, and dialogSlide (0 to 100) how far the panels have slid in.
     */
    String[] leftWords;
    String[] rightWords;
    int dialogSlide;
    int leftLine;
    int leftChar;
    int rightLine;
    int rightChar;
    final byte idxA;
    final byte idxB;
    final byte idxC;
    final byte idxD;
    final byte idxE;
    final byte idxF;
    final byte idxG;
    final byte idxH;
    final byte idxI;
    final byte idxJ;
    final byte minIdx;
    /**
     * Tutorial progress, saved as record 1: 0 offers the tutorial, 1 to 9 are lessons, 10 ends it,
     * and 11 or more means it is done, after which updateFrame no longer runs it and saveProgress
     * writes it.
     */
    byte tutorialStep;
    /**
     * Set to 1 by the jump lessons; updateFrame then returns right after the tutorial update, so
     * fighters, effects and camera stand still.
     */
    byte tutorialFlag;
    /**
     * 0 is the world tour against six opponents, which also hosts the tutorial; 1 is the
     * eight-seat bracket; 2 is the survival run; 3 runs with neither clock nor enemy AI.
     */
    public static byte gameMode;
    /**
     * Rounds played in the current fight: scoreRound adds one, nextStage clears it, and the intro
     * dialogue only plays while it is 0.
     */
    public static byte roundTicks;
    /**
     * Fights won in the current run. It picks the world-tour opponent in currentRole and, in mode
     * 2, makes changeScene carry energy into the next fight.
     */
    public static byte fightIndex;
    // Fights won in the survival run that just ended, for the survival ranking page.
    public static int survivalScore;
    /**
     * Round wins and losses this run; BattleRound's constructor resets them along with the scores
     * below.
     */
    public byte winCount;
    public byte lossCount;
    /**
     * Parts of the last won round's score (see scoreRound); totalScore sums round scores over the
     * run.
     */
    short strengthScore;
    short timeScore;
    short comboScore;
    short resultRank;
    short roundScore;
    short bestScore;
    int totalScore;
    /**
     * Role ids by seat: six world-tour opponents in random order in mode 0, or eight bracket
     * entrants in mode 1.
     */
    byte[] roleOrder;
    /**
     * Track id last loaded by playMusic, so asking for the same track while it is loaded does not
     * reload it.
     */
    short lastMidi;
    boolean hidden;
    /**
     * Scrolling text for drawScroll; setText starts it at x 240 on row textY.
     */
    String pendingText;
    int textX;
    int textY;
    final byte maxLevel;
    /**
     * Name of the record store that openSave opens.
     */
    String saveName;
    final int saveBase;
    final int saveStep;
    final int saveCount;
    /**
     * Saved as record 4; a finished world tour raises it by one, up to 6.
     */
    byte stageNo;
    byte[] rankLevels;
    /**
     * Written as record 40 when a new store is filled.
     */
    byte savedPower;
    /**
     * Nine saved counters in records 5 to 13. The code here uses 0 (capped at 99999), 1 (added to
     * by addCoins, capped at 99 in addStat), 2 (sum of 3 to 5, capped at 100000), 3 (tested when a
     * super move ends), 6 (tours finished), 7 (brackets won) and 8 (best survival score).
     */
    int[] stats;
    /**
     * Six bytes saved as record 14.
     */
    byte[] achievements;

    /**
     * Static so other classes can switch between splash (0), pause panel (1) and play (2).
     */
    public static void setGameState(byte state) {
        gameState = state;
    }

    /**
     * Save data is read before the first changeScene, and the loop thread starts last, so the loop
     * only begins once every field above is set.
     */
    public MainCanvas(WDHMIDlet midlet) {
        this.font = Font.getFont(32, 0, 8);
        this.maxEnergy = (short) 100;
        this.slotA = (byte) 0;
        this.slotB = (byte) 1;
        this.slotC = (byte) 2;
        // Six fill colours for setFlash, chosen by index, so setFlash's index must be 0 to 5.
        this.flashColors = new int[]{8229375, 16734553, 16755286, 16758223, 16708271, 14679985};
        this.portraitOffsets = new int[][]{new int[]{-16, 15}, new int[]{-6, 5}, new int[]{-15, 14}, new int[]{-7, 6}, new int[]{-13, 12}, new int[]{-10, 9}};
        this.barColors = new int[]{16734777, 16628562, 16774883, 16628562, 16746310, 16734777, 14494986, 10682368};
        this.barWidth = (short) 53;
        this.barPalettes = new int[][]{new int[]{10682368, 16751515, 15684949, 14618640}, new int[]{16769248, 16777215, 16769248, 16754599}};
        this.barMaxW = (short) 61;
        this.dotOffsetX = new byte[]{50, 33, 11, 0, 1};
        this.dotOffsetY = new byte[]{46, 58, 55, 39, 18};
        this.idxA = 1;
        this.idxB = 2;
        this.idxC = 3;
        this.idxD = 4;
        this.idxE = 5;
        this.idxF = 6;
        this.idxG = 7;
        this.idxH = 8;
        this.idxI = 9;
        this.idxJ = 10;
        this.minIdx = 0;
        this.maxLevel = (byte) 5;
        this.saveName = "wdh00";
        this.saveBase = 14;
        this.saveStep = 1;
        this.saveCount = 4;
        this.stageNo = (byte) 1;
        this.savedPower = (byte) 0;
        this.stats = new int[9];
        this.achievements = new byte[6];
        this.rankLevels = new byte[0];
        // Seeded from the clock, so bracket seats, opponent order and dialogue lines differ
        // between runs.
        random = new Random(System.currentTimeMillis());
        gameState = (byte) 0;
        menuPanel = new MenuPanel(this);
        this.splash = new SplashScreen();
        this.midlet = midlet;
        setFullScreenMode(true);
        logMessage("screenW = " + getWidth() + " screenH = " + getHeight());
        difficulty = (byte) 0;
        soundPlayer = new SoundPlayer();
        this.diamonds = new byte[12];
        // Reads stats, diamonds, achievements and difficulty; on a first run openSave creates the
        // store with default values.
        loadSaveData();
        repaint();
        // callPoint -10 matches no release case, and scene 0 with page 13 loads no menu scene, so
        // this shows the loading page and then sets menu page 13 through changeState.
        changeScene((byte) -10, (byte) 0, (byte) 13, true, true);
        this.loopThread = new GameLoop(this);
        this.loopThread.start();
    }

    /**
     * In tutorial mode, round state runs first, and tutorialFlag 1 freezes the rest of the frame.
     * The battle overlay takes over while the player's specialDir is negative. On its end, the
     * player's stun count becomes 4 if stats[3] is positive, or the hit index otherwise, and control
     * returns.
     */
    public void updateFrame() {
        // The tutorial check runs first, so that a tutorialFlag of 1 stops the fighters before
        // they move in this frame.
        if (gameMode == 0 && this.round != null && this.tutorialStep < 11) {
            this.round.updateState();
            if (this.tutorialFlag == 1) {
                return;
            }
        }
        if (this.playerOne != null) {
            this.playerOne.update();
        }
        // The enemy AI only acts during live fighting, and mode 3 never runs it.
        if (battlePhase == 1 && gameMode != 3 && enemyAi != null) {
            enemyAi.update();
        }
        if (this.playerTwo != null) {
            this.playerTwo.update();
        }
        if (this.effectManager != null) {
            this.effectManager.update(this.tileMap);
        }
        if (this.tileMap != null) {
            this.tileMap.updateCamera();
        }
        // playerOne is read here without a null test, so inSpecial may only be set while a battle
        // exists.
        if (inSpecial && this.playerOne.specialDir < 0) {
            if (battle.update()) {
                if (this.stats[3] > 0) {
                    this.playerOne.setStun((byte) 4);
                } else {
                    this.playerOne.setStun((byte) battle.getHitIndex());
                }
                this.playerOne.specialDir = 0;
                inSpecial = false;
                this.playerOne.paused = false;
            }
        } else if (battlePhase == 1) {
            // Bars and clock only run during live fighting, and they pause while the super-move
            // overlay is active.
            tickBars();
        }
    }

    /**
     * The first paint only captures Graphics into the static field that every draw helper uses,
     * and draws nothing. Later paints publish their own Graphics there too (a device may hand a new
     * one to each paint) and clear to black at 240×320 before the scene is drawn.
     */
    protected void paint(Graphics g) {
        if (graphics == null) {
            graphics = g;
            return;
        }
        graphics = g;
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        graphics.setFont(this.font);
        // The pause panel takes precedence over every scene.
        if (gameState == 1) {
            menuPanel.showPaused();
        } else if (gameState == 0) {
            this.splash.paint(graphics);
        } else {
            switch (currentScene) {
                // Scene -2 is the loading page; the BattleScreen draws it like the other menu
                // pages.
                case -2:
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                    this.menu.paint();
                    break;
                case 1:
                    drawBattleScene();
                    break;
                case 3:
                    menuPanel.showPaused();
                    break;
            }
        }
    }

    /**
     * Called by the platform. In gameState 1 the key is handled at once; otherwise it is only
     * stored for handleKeys, always in the battle scene and elsewhere only in play state.
     */
    protected void keyPressed(int keyCode) {
        if (gameState == 1) {
            menuPanel.handleKey(keyCode);
            return;
        }
        // Keys are ignored while BattleScreen.currentMode is 22, which is the mode changeState gets
        // while the loading screen is shown.
        if (currentScene == 1 || (BattleScreen.currentMode != 22 && gameState == 2)) {
            this.keyDownPending = true;
            this.pendingKey = keyCode;
        }
    }

    /**
     * Unlike a press, a release during live fighting or the tutorial reaches playerOne.onKeyHeld
     * at once; the code is also stored for handleKeyRelease.
     */
    protected void keyReleased(int keyCode) {
        if (currentScene == 1 || (BattleScreen.currentMode != 22 && gameState == 2)) {
            this.keyUpPending = true;
            if (currentScene == 1 && this.playerOne != null && (battlePhase == 1 || battlePhase == -1)) {
                this.playerOne.onKeyHeld(keyCode);
            }
            this.releasedKey = keyCode;
        }
    }

    /**
     * On menu scenes 0, 5 and 6 a release goes to the menu and clears both fighters' heldKeys. In
     * battle, the last released code goes to forwardKey on every call, because keyUpPending is not
     * tested on that path.
     */
    private void handleKeyRelease() {
        if (gameState == 2) {
            switch (currentScene) {
                case 0:
                case 5:
                case 6:
                    if (this.keyUpPending) {
                        this.keyUpPending = false;
                        if (this.menu != null) {
                            this.menu.onKeyReleased(this.releasedKey);
                        }
                        if (this.playerOne != null) {
                            this.playerOne.heldKeys = 0;
                        }
                        if (this.playerTwo != null) {
                            this.playerTwo.heldKeys = 0;
                            return;
                        }
                        return;
                    }
                    return;
                case 1:
                    forwardKey(this.releasedKey);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Presses are handled before releases, so a press and its release caught in the same frame are
     * seen in that order.
     */
    final void handleKeys() {
        if (gameState == 2) {
            if (this.keyDownPending) {
                this.keyDownPending = false;
                switch (currentScene) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        this.menu.onKey(this.pendingKey);
                        break;
                    case 1:
                        handleKeyInput(this.pendingKey);
                        break;
                }
            }
            handleKeyRelease();
        }
    }

    /**
     * Drops any queued press or release, so input made before a reset is not handled after it.
     */
    public void clearKeys() {
        this.keyDownPending = false;
        this.keyUpPending = false;
        this.pendingKey = 0;
        this.releasedKey = 0;
    }

    /**
     * Has an effect only on the loading page: it advances the menu panel and paints at once with
     * serviceRepaints. This is how the long loads in changeScene, startBattle and BattleRound keep
     * the loading page moving while they run on the calling thread.
     */
    public void onTick(int n) {
        if (currentScene == -2) {
            menuPanel.tick();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * callPoint 1 with doLoad drops the battle's resources first, and in scene 1 callPoints 2 and
     * 3 resume the existing battle instead of building one. currentScene is set last, so the
     * onTick calls during loading keep drawing the loading page; scene 3 returns early and leaves
     * scene 2 set instead.
     */
    public void changeScene(byte callPoint, byte sceneId2, byte page, boolean doLoad, boolean showLoading) {
        if (this.menu == null) {
            this.menu = new BattleScreen(graphics, this, (byte) 0);
        }
        // The repaint is forced with serviceRepaints, so the loading page is on screen before the
        // slow work below starts.
        if (doLoad && showLoading) {
            currentScene = (byte) -2;
            this.menu.changeState((byte) -2, (byte) -1, (byte) 22);
            repaint();
            serviceRepaints();
        }
        // Music stops on every change; it starts again at the end for every scene except 3.
        soundPlayer.stopMusic();
        if (doLoad) {
            switch (callPoint) {
                case 1:
                    releaseResources();
                    break;
            }
            onTick(10);
        }
        switch (sceneId2) {
            case 0:
                switch (page) {
                    case 7:
                        this.round = null;
                        // The run's fight count goes with its round: the menu's BattleStage below
                        // would otherwise ask the dropped round for the next world-tour opponent.
                        fightIndex = 0;
                        logMessage("GAMEMENU_MMD GAMEMENU_MMD GAMEMENU_MMD");
                        onTick(2);
                        this.menu.loadScene(0);
                        break;
                    case 9:
                        logMessage("TZEND_MMD TZEND_MMD TZEND_MMD");
                        this.menu.loadScene(8);
                        this.round = null;
                        break;
                    case 10:
                        logMessage("YYEND_MMD YYEND_MMD YYEND_MMD");
                        openSave();
                        // A finished tour writes stageNo to record 4.
                        SaveStore.putByte(this.stageNo, 4);
                        flushSave();
                        this.menu.loadScene(6);
                        this.round = null;
                        break;
                    case 11:
                        this.menu.loadScene(1);
                        break;
                    case 18:
                        logMessage("WDHEND_MMD WDHEND_MMD WDHEND_MMD");
                        this.menu.loadScene(7);
                        break;
                }
                this.menu.changeState((byte) 0, (byte) -1, page);
                break;
            case 1:
                if (callPoint != 2 && callPoint != 3) {
                    startBattle();
                    if (gameMode == 2 && fightIndex > 0) {
                        // In survival, later fights begin with the energy and power the player had
                        // at the end of the previous one, as saved by advanceStage.
                        this.playerOne.setEnergy(this.round.energyA);
                        this.playerOne.setPower(this.round.powerA, this.round.stepA);
                        // The trailing bar is set level with the target, so it does not slide down
                        // from full width.
                        this.leftBarShown = this.leftBarTarget;
                    }
                    onTick(100);
                } else {
                    // The pause scenes held the looping effects still.
                    this.effectManager.resumeLong();
                }
                soundPlayer.startLoop();
                currentScene = sceneId2;
                break;
            case 2:
                this.menu.changeState(callPoint, (byte) -1, (byte) 2);
                soundPlayer.startLoop();
                break;
            case 3:
                this.menu.changeState(callPoint, (byte) -1, (byte) 8);
                // The "暂 停" page is a menu page: it is painted and takes its keys in scene 2, and
                // the music stays off until it is left.
                currentScene = (byte) 2;
                return;
            case 4:
                this.menu.loadScene(1);
                this.menu.changeState((byte) 0, (byte) -1, (byte) 1);
                soundPlayer.startLoop();
                break;
            case 5:
                openSave();
                // Scene 5 reloads stageNo from the store and makes sure a run exists before menu
                // page 1 opens.
                this.stageNo = SaveStore.getByte(4);
                flushSave();
                ensureBattleRound();
                this.menu.loadScene(1);
                this.menu.changeState((byte) 0, (byte) -1, (byte) 1);
                break;
            case 6:
                this.menu.loadScene(6);
                this.menu.changeState((byte) 0, (byte) -1, (byte) 10);
                break;
            case 7:
                this.menu.loadScene(9);
                this.menu.changeState((byte) 0, (byte) -1, (byte) 24);
                break;
        }
        soundPlayer.startLoop();
        onTick(100);
        currentScene = sceneId2;
    }

    /**
     * In live fighting and the tutorial, keys go to playerOne, or to the super-move overlay while
     * it runs. In phase 2 the key '0' ends the result screen. Outside the tutorial the soft keys
     * then open the pause page (-22) or menu page 2 (-21); this includes the countdown and the
     * result screen.
     */
    private void handleKeyInput(int key) {
        if (battlePhase == 1 || battlePhase == -1) {
            if (battlePhase == -1) {
                this.round.handleKey(key);
            }
            if (inSpecial && this.playerOne.specialDir < 0) {
                battle.onKey(key);
            } else {
                if (battlePhase == -1) {
                    switch (this.tutorialStep) {
                        case 0:
                            // Step 0 waits for the offer to be answered with a soft key, so no key
                            // reaches the fighter.
                            return;
                        case 1:
                            // Each lesson lets through only its own keys: step 1 the '4' key or
                            // code -3, step 2 '6' or -4, steps 3 and 4 '1', '2', '3' or -1, and
                            // step 5 '5' or -5.
                            if (key != 52 && key != -3) {
                                return;
                            }
                            break;
                        case 2:
                            if (key != 54 && key != -4) {
                                return;
                            }
                            break;
                        case 3:
                        case 4:
                            if (key != 49 && key != 51 && key != 50 && key != -1) {
                                return;
                            }
                            break;
                        case 5:
                            if (key != -5 && key != 53) {
                                return;
                            }
                            break;
                        case 6:
                            // In step 6, only '5' or -5 pass while playerOne is in state 2; in any
                            // other state, only the keys of step 3 pass.
                            logMessage("" + this.playerOne.getState());
                            if (this.playerOne.getState() == 2 && key != -5 && key != 53) {
                                return;
                            }
                            if (this.playerOne.getState() != 2 && key != 49 && key != 51 && key != 50 && key != -1) {
                                return;
                            }
                            break;
                        // Step 7 lets through only '8', step 8 '7', '8' or '9', and step 9 the
                        // keys of steps 1 to 3 except -1.
                        case 7:
                            if (key != 56) {
                                return;
                            }
                            break;
                        case 8:
                            if (key != 57 && key != 56 && key != 55) {
                                return;
                            }
                            break;
                        case 9:
                            if (key != 52 && key != -3 && key != 54 && key != -4 && key != 49 && key != 50 && key != 51) {
                                return;
                            }
                            break;
                    }
                }
                this.playerOne.onKeyPressed(key);
            }
        } else if (battlePhase == 2 && key == 48) {
            // Requiring animTick above 15 keeps a '0' pressed just as the round ends from skipping
            // the result at once.
            if (this.animTick > 15) {
                this.round.advanceStage();
            }
            return;
        }
        if (battlePhase != -1) {
            switch (key) {
                case -22:
                    // With doLoad false nothing is released, so the battle is still there when
                    // scene 1 is entered again with callPoint 2 or 3.
                    changeScene((byte) 0, (byte) 3, (byte) 8, false, false);
                    return;
                case -21:
                    changeScene((byte) 1, (byte) 2, (byte) 2, false, false);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Passes a released key to playerOne's flag handling; only the battle scene calls it.
     */
    private void forwardKey(int key) {
        this.playerOne.processKeyFlags(key);
    }

    public void setFlash(byte colorIdx) {
        this.flashing = true;
        this.flashColor = colorIdx;
    }

    /**
     * The world is drawn shifted by the camera, and the translate is undone before the HUD. While
     * flashing or inSpecial, the map is replaced by a fill: the colour on odd ticks and white on
     * even ticks. flashTick wraps to 0 after 101.
     */
    private void drawBattleScene() {
        graphics.translate(-TileMap.cameraX, -TileMap.scrollY);
        if (!inSpecial && !this.flashing) {
            this.tileMap.initialize();
        } else {
            if (this.flashing) {
                this.flashTick = this.flashTick > 101 ? (byte) 0 : (byte) (this.flashTick + 1);
                if (this.flashTick % 2 == 1) {
                    graphics.setColor(this.flashColors[this.flashColor]);
                } else {
                    graphics.setColor(255, 255, 255);
                }
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(TileMap.cameraX, TileMap.scrollY, 240, 320);
        }
        // Both shadows go down before either body, so no shadow is drawn over a fighter.
        this.drawFirst.drawShadow();
        this.drawSecond.drawShadow();
        // drawSecond is painted over drawFirst and the short effects, and the long effects go over
        // both.
        this.drawFirst.render();
        this.effectManager.drawShort();
        this.drawSecond.render();
        this.effectManager.drawLong();
        // Undoing the camera shift here puts the overlay and the HUD in screen coordinates.
        graphics.translate(TileMap.cameraX, TileMap.scrollY);
        if (inSpecial) {
            if (this.playerOne.paused) {
                battle.draw();
            } else if (this.playerTwo.paused) {
                battle.drawScroll();
            }
        }
        drawHud();
        if (battlePhase != 2) {
            drawComboBanner(59);
        }
        // This runs in phases -1, 0 and 2.
        if (battlePhase != 1 || battlePhase == -1) {
            drawPhaseScreen();
        }
    }

    /**
     * Discards its message; callers still build the string before calling.
     */
    public static void logMessage(String msg) {
    }

    /**
     * When the given fighter is on side 1, playerOne is drawn first and playerTwo on top;
     * otherwise the order is swapped. Only the fighter's side decides it.
     */
    public void setDrawOrder(PlayerFighter fighter) {
        if (fighter.getSide() == 1) {
            this.drawFirst = this.playerOne;
            this.drawSecond = this.playerTwo;
            return;
        }
        this.drawFirst = this.playerTwo;
        this.drawSecond = this.playerOne;
    }

    /**
     * The order matters. loadUiImages fills the HUD state, TileMap must exist before loadMap, and
     * the EffectManager before the fighters that receive it. Both fighters must exist before they
     * are linked and before EnemyAi. setupRound comes last because it reads round
     * (ensureBattleRound must have run) and the chosen roles.
     */
    private void startBattle() {
        // A failing BattleScreen load is only logged; the battle is built anyway.
        try {
            if (this.menu == null) {
                this.menu = new BattleScreen(graphics, this, (byte) (gameMode + 1));
            } else {
                this.menu.loadScene(gameMode + 2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logMessage("menu = null ");
        }
        onTick(90);
        loadUiImages();
        this.flashing = false;
        onTick(20);
        setHeroName((byte) 1, (byte) 0);
        setHeroName((byte) -1, (byte) 1);
        battle = new Battle(this, roleA, roleB);
        // The super-move bar: one row of four markers; hit k clears marker k (steps are 1-based).
        battle.setGrid(new byte[][]{{1, 1, 1, 1}}, new byte[][]{{1, 2, 3, 4}});
        this.levelData = new LevelData(this);
        onTick(30);
        this.tileMap = new TileMap(this);
        this.levelData.loadMap();
        this.effectManager = new EffectManager(this);
        inSpecial = false;
        onTick(45);
        this.playerOne = new PlayerFighter(this, this.effectManager, (byte) 0);
        this.levelData.loadThumbs(roleA);
        onTick(50);
        this.playerTwo = new PlayerFighter(this, this.effectManager, (byte) 1);
        this.levelData.loadEnemyThumbs(roleB);
        onTick(55);
        this.playerOne.setOpponent(this.playerTwo);
        this.playerTwo.setOpponent(this.playerOne);
        setDrawOrder(this.playerOne);
        enemyAi = new EnemyAi(this);
        onTick(60);
        setBannerValue((short) 0, (byte) 0);
        setupRound();
        onTick(80);
        // Loads the battle track; startLoop below starts it.
        playMusic(startLevel + 1);
        soundPlayer.applyVolume();
        soundPlayer.startLoop();
    }

    /**
     * Starts the next round of the same fight. The fighters reset and take back the power that
     * advanceStage saved in the round, the camera re-centres, and the countdown, clock, banner and
     * energy bars start over.
     */
    private void restartRound() {
        this.playerOne.reset();
        this.playerTwo.reset();
        this.playerOne.setPower(this.round.powerA, this.round.stepA);
        this.playerTwo.setPower(this.round.powerB, this.round.stepB);
        this.tileMap.centerCamera();
        setupRound();
        initCounter();
        setBannerValue((short) 0, (byte) 0);
        this.leftBarShown = this.barWidth;
        this.leftBarTarget = this.barWidth;
        this.rightBarTarget = this.barWidth;
        this.rightBarShown = this.barWidth;
        setLives(5, (byte) 0);
        setLives(2, (byte) 0);
    }

    /**
     * Drops every battle object and HUD image set, asking for garbage collection after each large
     * one. The digit, combo and dialogue images, heroNames and round survive, so a later battle
     * reuses them.
     */
    public void releaseResources() {
        this.thumbImages = null;
        System.gc();
        this.roleThumbs = null;
        System.gc();
        this.counterImages = null;
        System.gc();
        this.apImages = null;
        System.gc();
        this.tileMap = null;
        System.gc();
        this.effectManager = null;
        System.gc();
        // The draw-order aliases are cleared together with playerOne, so neither fighter stays
        // reachable through them.
        this.playerOne = null;
        this.drawSecond = null;
        this.drawFirst = null;
        System.gc();
        this.playerTwo = null;
        System.gc();
        battle = null;
        System.gc();
        this.flashing = false;
        this.flashTick = (byte) 0;
        releaseCountdownImages();
        enemyAi = null;
        this.levelData = null;
        System.gc();
    }

    /**
     * Called before the menu game loads its images: frees whatever a battle left behind.
     */
    public void prepareScreen() {
        releaseResources();
    }

    /**
     * Leaving a battle for the main menu: the battle and its round are dropped.
     */
    public void resetScreen() {
        releaseResources();
        this.round = null;
    }

    /**
     * Loads the HUD images and resets every HUD value to the start of a battle. One failing image
     * stops the loading, and the images after it stay null.
     */
    private void loadUiImages() {
        String[] demoArry = {"h11.thumb", "h21.thumb", "h31.thumb", "h41.thumb", "h51.thumb", "h61.thumb"};
        this.thumbImages = new Image[8];
        this.roleThumbs = new Image[2];
        this.apImages = new Image[5];
        try {
            for (int i = 0; i < this.thumbImages.length; i++) {
                this.thumbImages[i] = Image.createImage(new StringBuffer().append("/UI/0").append(i).append(".thumb").toString());
            }
            // Per hero slot, w holds the byte length of the base portrait file and h that of its
            // patch file, as loadRoleImage takes them; they are not image sizes.
            int[] w = {1286, 1016, 1089, 1161, 1166, 835};
            int[] h = {131, 110, 98, 95, 95, 80};
            // Roles above 5 get their portrait built from the slot's base file plus a patch; roles
            // 0 to 5 load the base file directly.
            if (roleA > 5) {
                this.roleThumbs[0] = loadRoleImage(new StringBuffer().append("/role/").append(demoArry[roleA % 6]).toString(), new StringBuffer().append("/role/h").append((roleA % 6) + 1).append("1.date").toString(), w[roleA % 6], h[roleA % 6], (byte) 0);
            } else {
                this.roleThumbs[0] = Image.createImage(new StringBuffer().append("/role/").append(demoArry[roleA]).toString());
            }
            if (roleB > 5) {
                this.roleThumbs[1] = loadRoleImage(new StringBuffer().append("/role/").append(demoArry[roleB % 6]).toString(), new StringBuffer().append("/role/h").append((roleB % 6) + 1).append("1.date").toString(), w[roleB % 6], h[roleB % 6], (byte) 0);
            } else {
                this.roleThumbs[1] = Image.createImage(new StringBuffer().append("/role/").append(demoArry[roleB]).toString());
            }
            for (int i2 = 0; i2 < this.apImages.length; i2++) {
                this.apImages[i2] = Image.createImage(new StringBuffer().append("/UI/ap").append(i2).append(".thumb").toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(" initUI error ");
        }
        this.leftBarShown = this.barWidth;
        this.leftBarTarget = this.barWidth;
        this.rightBarTarget = this.barWidth;
        this.rightBarShown = this.barWidth;
        this.leftPowerLevel = (byte) 0;
        this.rightPowerLevel = (byte) 0;
        this.rightPowerWidth = 0;
        this.leftPowerWidth = 0;
        this.gaugeLimit = (short) 102;
        this.leftChanged = true;
        this.rightChanged = true;
        this.blinkLeft = false;
        this.blinkRight = false;
        this.leftAnim = (byte) 0;
        this.rightAnim = (byte) 0;
        this.leftLives = (byte) 0;
        this.rightLives = (byte) 0;
        if (gameMode == 2) {
            this.leftLives = (byte) 1;
            this.rightLives = (byte) 1;
        }
        initCounter();
        this.heroNames = new String[2];
        inSpecial = false;
        showComboBanner((short) 25, (short) 70);
    }

    /**
     * Draws both energy bars under the frame image, then the two portraits, the extra round
     * markers of longer fights, the win icons, the power bars, power blinks and dots, and the
     * clock. Left-side items use TOP|LEFT anchors, and right-side items mirror them with TOP|RIGHT
     * or BOTTOM|RIGHT and the mirror transform.
     */
    private void drawHud() {
        drawPlayerBar();
        drawOpponentBar();
        drawImage(this.thumbImages[0], 0, 0, 20, 0);
        drawImage(this.roleThumbs[0], this.portraitOffsets[roleA % 6][0], this.thumbImages[0].getHeight() - 16, 36, 0);
        drawImage(this.roleThumbs[1], 240 + this.portraitOffsets[roleB % 6][1], this.thumbImages[0].getHeight() - 16, 40, 2);
        // Only fights longer than three rounds get extra markers: markerTotal 5 draws one per
        // side, 7 draws two, spaced 17 px apart.
        if (this.markerTotal > 3) {
            for (int i = 0; i < (this.markerTotal / 2) - 1; i++) {
                drawImage(this.thumbImages[7], 56 + (i * 17), this.thumbImages[0].getHeight() - 25, 20, 0);
                drawImage(this.thumbImages[7], 183 - (i * 17), this.thumbImages[0].getHeight() - 25, 24, 2);
            }
        }
        // The first two win icons sit on the upper row (frame height - 46); later ones go on the
        // lower row with the markers (frame height - 25).
        for (int i2 = 0; i2 < this.leftLives; i2++) {
            if (i2 > 1) {
                drawImage(this.thumbImages[1], 56 + ((i2 - 2) * 17), this.thumbImages[0].getHeight() - 25, 20, 0);
            } else {
                drawImage(this.thumbImages[1], 56 + (i2 * 17), this.thumbImages[0].getHeight() - 46, 20, 0);
            }
        }
        for (int i3 = 0; i3 < this.rightLives; i3++) {
            if (i3 > 1) {
                drawImage(this.thumbImages[1], 183 - ((i3 - 2) * 17), this.thumbImages[0].getHeight() - 25, 24, 2);
            } else {
                drawImage(this.thumbImages[1], 183 - (i3 * 17), this.thumbImages[0].getHeight() - 46, 24, 2);
            }
        }
        drawLeftPowerBar();
        drawRightPowerBar();
        drawImage(this.thumbImages[4], 0, 320 - this.thumbImages[4].getHeight(), 20, 0);
        drawSubtitleBlink();
        drawRightMarkers();
        drawComboMarks();
        drawCounter();
    }

    /**
     * Black backdrop at full width, then the trailing colour at the shown width, then seven
     * stripes at the target width. Stripe i starts 2·i px lower and is 2·i px shorter, so all end
     * at y 28 and overlap into a gradient: stripe 0 covers y 14 to 28, stripe 6 only y 26 to 28.
     */
    private void drawPlayerBar() {
        graphics.setColor(0);
        graphics.fillRect(60, 12, this.barWidth, 14);
        graphics.setColor(this.barColors[this.barColors.length - 1]);
        graphics.fillRect(60, 12, this.leftBarShown, 14);
        for (int i = 0; i < this.barColors.length - 1; i++) {
            graphics.setColor(this.barColors[i]);
            graphics.fillRect(60, 14 + (i * 2), this.leftBarTarget, 14 - (i * 2));
        }
    }

    /**
     * The same bar mirrored: it is anchored at x 179 and grows to the left, so a width w covers x
     * 179 - w to 179.
     */
    private void drawOpponentBar() {
        graphics.setColor(0);
        graphics.fillRect(179 - this.barWidth, 12, this.barWidth, 14);
        graphics.setColor(this.barColors[this.barColors.length - 1]);
        graphics.fillRect(179 - this.rightBarShown, 12, this.rightBarShown, 14);
        for (int i = 0; i < this.barColors.length - 1; i++) {
            graphics.setColor(this.barColors[i]);
            graphics.fillRect(179 - this.rightBarTarget, 14 + (i * 2), this.rightBarTarget, 14 - (i * 2));
        }
    }

    /**
     * value is a percentage of full energy, and width = 53 × value / 100, e.g. 60 gives 3180 / 100
     * = 31 px. A gain moves the shown width up at once, and a loss leaves it for tickBars to
     * lower. Side 1 is the left bar, -1 the right; other sides are ignored.
     */
    public void setEnergyBar(int side, int value) {
        switch (side) {
            case -1:
                this.rightBarTarget = (short) (this.barWidth * value);
                this.rightBarTarget = (short) (this.rightBarTarget / 100);
                if (this.rightBarShown < this.rightBarTarget) {
                    this.rightBarShown = this.rightBarTarget;
                    return;
                }
                return;
            case 1:
                this.leftBarTarget = (short) (this.barWidth * value);
                this.leftBarTarget = (short) (this.leftBarTarget / 100);
                if (this.leftBarShown < this.leftBarTarget) {
                    this.leftBarShown = this.leftBarTarget;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Closes the gap between shown and target width by 1 px per battle tick. It never raises the
     * shown width; setEnergyBar does that.
     */
    private void tickBars() {
        if (this.leftBarShown > this.leftBarTarget) {
            this.leftBarShown--;
        }
        if (this.rightBarShown > this.rightBarTarget) {
            this.rightBarShown--;
        }
        tickCounter();
    }

    /**
     * Caps the count at 2. Side 1 sets the left count, -1 the right, and other sides change
     * nothing.
     */
    public void setLives(int side, byte n) {
        byte n2 = n > 2 ? (byte) 2 : n;
        switch (side) {
            case -1:
                this.rightLives = n2;
                return;
            case 1:
                this.leftLives = n2;
                return;
            default:
                return;
        }
    }

    /**
     * Four stripes, each 2 px lower and shorter than the last, at leftPowerWidth. Above level 5
     * the palette switches on every even leftAnim, which makes the full bar flash.
     */
    private void drawLeftPowerBar() {
        int flashIdx = 0;
        if (this.leftPowerLevel > 5 && this.leftAnim % 2 == 0) {
            flashIdx = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(50, 298, this.barMaxW + 2, 11);
        for (int k = 0; k < this.barPalettes[flashIdx].length; k++) {
            graphics.setColor(this.barPalettes[flashIdx][k]);
            graphics.fillRect(50, 298 + (k * 2), this.leftPowerWidth, 11 - (k * 2));
        }
    }

    /**
     * Mirror of the left bar, anchored at x 190 and growing leftward.
     */
    private void drawRightPowerBar() {
        int flashIdx = 0;
        if (this.rightPowerLevel > 5 && this.rightAnim % 2 == 0) {
            flashIdx = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(190 - (this.barMaxW + 2), 298, this.barMaxW, 11);
        for (int k = 0; k < this.barPalettes[flashIdx].length; k++) {
            graphics.setColor(this.barPalettes[flashIdx][k]);
            graphics.fillRect(190 - this.rightPowerWidth, 298 + (k * 2), this.rightPowerWidth, 11 - (k * 2));
        }
    }

    /**
     * value 0 to 100 becomes a width of 62 × value / 100, e.g. 50 gives 31 px. A level higher than
     * before sets that side's changed flag, which makes its level indicator blink for one 8-frame
     * cycle.
     */
    public void setPowerBar(int side, int value, byte level) {
        switch (side) {
            case -1:
                this.rightPowerWidth = (short) (byte) (((this.barMaxW + 1) * value) / 100);
                if (level > this.rightPowerLevel) {
                    this.rightChanged = true;
                }
                this.rightPowerLevel = level;
                return;
            case 1:
                this.leftPowerWidth = (short) (byte) (((this.barMaxW + 1) * value) / 100);
                if (level > this.leftPowerLevel) {
                    this.leftChanged = true;
                }
                this.leftPowerLevel = level;
                return;
            default:
                return;
        }
    }

    /**
     * Mode 2 starts the clock at 00. In other modes it starts at 99. counterImages borrows the
     * digit images, so loadDigitImages must have run first, which loadUiImages ensures through
     * showComboBanner.
     */
    private void initCounter() {
        if (this.counterImages == null) {
            this.counterImages = this.digitImages;
        }
        this.counterTens = (byte) 9;
        this.counterOnes = (byte) 9;
        if (gameMode == 2) {
            this.counterTens = (byte) 0;
            this.counterOnes = (byte) 0;
        }
        // With digits as wide as the 9, the tens digit ends at x 119 and the ones digit starts at
        // x 121, around the screen's centre line.
        this.counterX = (short) (120 - this.counterImages[9].getWidth() - 1);
        this.counterY = (short) 30;
        this.counterTick = (byte) 0;
    }

    /**
     * In modes other than 2 and 3, the two-digit clock counts down one unit every 10 calls during
     * phase 1, for example 99 becomes 98 after 10 ticks. Reaching 00 ends the round through
     * decideRound on every later call, until battlePhase leaves 1. If counting were to go
     * below 00, the clock wraps back to 99.
     */
    private void tickCounter() {
        if (this.counterOnes == 0 && this.counterTens == 0 && gameMode != 3 && gameMode != 2) {
            this.round.decideRound();
        } else if (battlePhase == 1 && gameMode != 3 && gameMode != 2) {
            this.counterTick++;
            if (this.counterTick == 10) {
                this.counterTick = (byte) 0;
                this.counterOnes--;
                if (this.counterOnes < 0) {
                    this.counterTens--;
                    this.counterOnes = (byte) 9;
                    if (this.counterTens < 0) {
                        this.counterTens = (byte) 9;
                        this.counterOnes = (byte) 9;
                    }
                }
            }
        }
    }

    /**
     * The ones digit starts 2 px after the tens digit, whatever the tens digit's width.
     */
    private void drawCounter() {
        drawImage(this.counterImages[this.counterTens], this.counterX, this.counterY, 20, 0);
        drawImage(this.counterImages[this.counterOnes], this.counterX + this.counterImages[this.counterTens].getWidth() + 2, this.counterY, 20, 0);
    }

    /**
     * Side 1 names the left fighter and -1 the right; heroIdx indexes six names, so it must be 0
     * to 5.
     */
    public void setHeroName(byte side, byte heroIdx) {
        String[] names = {"\u72c2\u62f3", "\u9189\u8001", "\u6cf0\u864e", "\u5c3c\u514b", "\u5510\u4e3d", "\u5c0f\u7329"};
        switch (side) {
            case -1:
                this.heroNames[1] = names[heroIdx];
                return;
            case 1:
                this.heroNames[0] = names[heroIdx];
                return;
            default:
                return;
        }
    }

    /**
     * While the left power level has just risen, or stays above 5, leftAnim counts from 1 to 7 and
     * the indicator alternates between thumbImages[3] and [2]. On the eighth frame leftAnim
     * resets; below level 6 the blink then stops and nothing is drawn that frame, while at level 6
     * or more it keeps going. Otherwise blinkLeft shows thumbImages[2] steadily.
     */
    private void drawSubtitleBlink() {
        if (this.leftChanged || this.leftPowerLevel > 5) {
            this.leftAnim++;
            if (this.leftAnim > 7) {
                this.leftAnim = (byte) 0;
                if (this.leftPowerLevel < 6) {
                    this.leftChanged = false;
                    return;
                }
            }
            drawImage(this.thumbImages[(this.leftAnim % 2) + 2], 24, 311, 36, 0);
            return;
        }
        if (this.blinkLeft) {
            drawImage(this.thumbImages[2], 24, 311, 36, 0);
        }
    }

    /**
     * Draws one dot per power level for levels 1 to 5, so any level above 5 still shows five.
     * Level 3 draws the dots from dotOffset entries 0, 1 and 2, with the right side measured from
     * x 240.
     */
    private void drawComboMarks() {
        for (int i = 0; i < this.rightPowerLevel + 1; i++) {
            if (i > 0 && i < 6) {
                drawImage(this.thumbImages[6], 240 - this.dotOffsetX[i - 1], 320 - this.dotOffsetY[i - 1], 24, 0);
            }
        }
        for (int i2 = 0; i2 < this.leftPowerLevel + 1; i2++) {
            if (i2 > 0 && i2 < 6) {
                drawImage(this.thumbImages[6], this.dotOffsetX[i2 - 1], 320 - this.dotOffsetY[i2 - 1], 20, 0);
            }
        }
    }

    /**
     * Right-side twin of drawSubtitleBlink, except that on the wrap frame it draws nothing even at
     * level 6 or more.
     */
    private void drawRightMarkers() {
        if (this.rightChanged || this.rightPowerLevel > 5) {
            this.rightAnim++;
            if (this.rightAnim > 7) {
                this.rightAnim = (byte) 0;
                if (this.rightPowerLevel < 6) {
                    this.rightChanged = false;
                    return;
                }
                return;
            }
            drawImage(this.thumbImages[(this.rightAnim % 2) + 2], 216, 311, 40, 2);
            return;
        }
        if (this.blinkRight) {
            drawImage(this.thumbImages[2], 216, 311, 40, 2);
        }
    }

    /**
     * Flips both steady indicators together; they only show while no blink animation runs.
     */
    public void toggleBlink() {
        this.blinkLeft = !this.blinkLeft;
        this.blinkRight = !this.blinkRight;
    }

    /**
     * Loads the two banner images once, places the banner at rest at (x, y), and makes sure the
     * digit images exist. A failed load is only printed and leaves the later images null.
     */
    public void showComboBanner(short x, short y) {
        if (this.comboImages == null) {
            this.comboImages = new Image[2];
            System.gc();
            try {
                for (int i = 0; i < this.comboImages.length; i++) {
                    this.comboImages[i] = Image.createImage(new StringBuffer().append("/UI/lianji").append(i).append(".thumb").toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        setBannerPos(x, y);
        loadDigitImages();
    }

    /**
     * Loads the ten digit images once; later calls keep the loaded set.
     */
    private void loadDigitImages() {
        if (this.digitImages == null) {
            this.digitImages = null;
            this.digitImages = new Image[10];
            try {
                for (int i = 0; i < this.digitImages.length; i++) {
                    this.digitImages[i] = Image.createImage(new StringBuffer().append("/UI/sn").append(i).append(".thumb").toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * digits holds the ones digit first. Digit i is drawn with its left edge at bx - 20·(i + 1)
     * and its bottom at by, so higher digits go further left. Index 0 is always drawn, and other
     * -1 entries are skipped; e.g. [2, 4, -1] at bx 80 draws 2 at x 60 and 4 at x 40.
     */
    private void drawDigits(int[] digits, int bx, int by) {
        for (int i = 0; i < digits.length; i++) {
            if (i == 0) {
                drawImage(this.digitImages[digits[0]], bx - (i * 20) - 20, by, 36, 0);
            } else if (digits[i] > -1) {
                drawImage(this.digitImages[digits[i]], bx - (i * 20) - 20, by, 36, 0);
            }
        }
    }

    /**
     * Sets the resting position. The slide start 20 px above it is replaced by setBannerValue,
     * which starts each new slide 30 px above.
     */
    private void setBannerPos(short x, short y) {
        this.bannerX = x;
        this.bannerY = y;
        this.bannerSlide = (short) (y - 20);
        this.bannerMode = 1;
    }

    /**
     * Shows a new combo count: the banner restarts its slide from 30 px above bannerY. A count
     * below 2 hides it; align 0 puts it on the left, 1 on the right.
     */
    public void setBannerValue(short count, byte align) {
        this.bannerCount = count;
        this.bannerMode = 0;
        this.bannerSlide = (short) (this.bannerY - 30);
        this.bannerAlign = align;
    }

    /**
     * Splits n into digitBuf with the ones digit first, marks leading digits that are not shown
     * with -1, and returns 20 px per digit shown. For example, 7 gives [7, -1, -1] and 20, 42
     * gives [2, 4, -1] and 40, and 305 gives [5, 0, 3] and 60.
     */
    public int measureNumberWidth(int n) {
        if (this.digitBuf == null) {
            this.digitBuf = new int[3];
        }
        int w = 0;
        this.digitBuf[2] = n / 100;
        this.digitBuf[1] = (n - (this.digitBuf[2] * 100)) / 10;
        this.digitBuf[0] = (n - (this.digitBuf[2] * 100)) - (this.digitBuf[1] * 10);
        if (n < 100) {
            this.digitBuf[2] = -1;
        }
        if (n < 10) {
            this.digitBuf[1] = -1;
        }
        for (int i = 0; i < this.digitBuf.length; i++) {
            if (this.digitBuf[i] != -1) {
                w += 20;
            } else if (i == 0) {
                w = 20;
            }
        }
        return w;
    }

    /**
     * The anchor x is comboWidth for align 0, so the digits to its left start at x 0, and 240
     * minus the label width for align 1; the label is drawn from that x. While bannerMode is 0 the
     * banner moves down 15 px a frame; from 30 px above it lands on the second frame, the only
     * frame that draws comboImages[1].
     */
    public void drawComboBanner(int off) {
        if (this.bannerCount < 2) {
            return;
        }
        int comboWidth = measureNumberWidth(this.bannerCount);
        switch (this.bannerMode) {
            case 0:
                this.bannerSlide += 15;
                if (this.bannerSlide >= this.bannerY) {
                    this.bannerSlide = this.bannerY;
                    this.bannerMode = 1;
                }
                drawDigits(this.digitBuf, (this.bannerAlign * (240 - this.comboImages[0].getWidth())) + ((1 - this.bannerAlign) * comboWidth), this.bannerSlide + off);
                if (this.bannerSlide == this.bannerY) {
                    drawImage(this.comboImages[1], (this.bannerAlign * (240 - this.comboImages[0].getWidth())) + ((1 - this.bannerAlign) * comboWidth), this.bannerY + off, 36, 0);
                    return;
                } else {
                    drawImage(this.comboImages[0], (this.bannerAlign * (240 - this.comboImages[0].getWidth())) + ((1 - this.bannerAlign) * comboWidth), this.bannerY + off, 36, 0);
                    return;
                }
            case 1:
                drawDigits(this.digitBuf, (this.bannerAlign * (240 - this.comboImages[0].getWidth())) + ((1 - this.bannerAlign) * comboWidth), this.bannerY + off);
                drawImage(this.comboImages[0], (this.bannerAlign * (240 - this.comboImages[0].getWidth())) + ((1 - this.bannerAlign) * comboWidth), this.bannerY + off, 36, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Prepares the start of a round. The countdown and dialogue frames are loaded whenever the
     * countdown images are missing, since they are freed after each countdown, and the intro and
     * countdown state is reset. The tutorial phase -1 is chosen only in mode 0, at tutorial step
     * 0, on the first fight.
     */
    private void setupRound() {
        if (this.countdownImages == null) {
            this.countdownImages = new Image[3];
            this.dialogImages = new Image[3];
            try {
                for (int i = 0; i < this.countdownImages.length; i++) {
                    this.countdownImages[i] = Image.createImage(new StringBuffer().append("/UI/n1").append(i).append(".thumb").toString());
                    this.dialogImages[i] = Image.createImage(new StringBuffer().append("/UI/dia").append(i).append(".thumb").toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.countdownIdx = (byte) 2;
        this.countdownBob = (byte) 15;
        this.slideAccel = (byte) 20;
        this.slideVel = (byte) 0;
        this.slideY = (short) 0;
        this.countdownDelay = (byte) 0;
        this.shakeTick = (byte) 0;
        if (gameMode == 0 && this.tutorialStep == 0 && fightIndex < 1) {
            battlePhase = -1;
        } else {
            battlePhase = (byte) 0;
        }
        this.phaseTimer = (short) 0;
        this.dialogSlide = 0;
        this.leftLine = 0;
        this.leftChar = 0;
        this.rightLine = 0;
        this.rightChar = 0;
        // sideA and sideB pick column 0 or 1 of the dialogue tables. When both fighters share a
        // hero slot, e.g. roles 1 and 7, sideB is drawn again until it differs, so the two never
        // get the same line.
        this.round.sideA = Math.abs(random.nextInt() % 2);
        do {
            this.round.sideB = Math.abs(random.nextInt() % 2);
        } while (roleA % 6 == roleB % 6 && this.round.sideB == this.round.sideA);
        // Lines are wrapped to 150 px for the dialogue panels.
        this.leftWords = wrapText(this.round.getDialogue(roleA, this.round.sideA), 150);
        this.rightWords = wrapText(this.round.getDialogue(roleB, this.round.sideB), 150);
    }

    /**
     * Only the countdown images are dropped; the dialogue frames stay, but setupRound reloads both
     * because it tests only the countdown array.
     */
    private void releaseCountdownImages() {
        this.countdownImages = null;
        System.gc();
    }

    /**
     * Draws the overlay of the current phase and advances its animation: tutorial text in -1,
     * intro dialogue and countdown in 0, and in 2 the result image, end-of-fight dialogue and
     * score panel. Phase 0 turns into 1 here.
     */
    private void drawPhaseScreen() {
        if (battlePhase == -1) {
            // At phaseTimer 1 both fighters get a key press, '3' for playerOne and '1' for
            // playerTwo; wrapping the timer from 101 to 3 keeps that from happening twice.
            if (this.phaseTimer == 1) {
                this.playerOne.onKeyPressed(51);
                this.playerTwo.onKeyPressed(49);
                logMessage("TEACH ROLE JUMP IN");
            }
            this.round.drawTutorialText();
            this.phaseTimer = this.phaseTimer > 100 ? (short) 3 : (short) (this.phaseTimer + 1);
        } else if (battlePhase == 0) {
            // A fresh fight (roundTicks 0), in survival or with no wins on either side, first
            // gives 15 frames to the entrance and then 35 frames of dialogue with both panels
            // (request 3) before the countdown.
            if ((gameMode == 2 || (this.leftLives == 0 && this.rightLives == 0)) && roundTicks == 0) {
                if (this.phaseTimer < 15) {
                    if (this.phaseTimer == 1) {
                        logMessage("TEACH ROLE JUMP IN");
                        this.playerOne.onKeyPressed(51);
                        this.playerTwo.onKeyPressed(49);
                    }
                    this.phaseTimer = (short) (this.phaseTimer + 1);
                    return;
                } else if (this.phaseTimer < 50) {
                    drawDialogue(3);
                    this.phaseTimer = (short) (this.phaseTimer + 1);
                    return;
                }
            }
            // Each countdown image is centred and drawn 15, 10 and 5 px above centre before it
            // rests at centre.
            drawImage(this.countdownImages[this.countdownIdx], (240 - this.countdownImages[this.countdownIdx].getWidth()) / 2, ((320 - this.countdownImages[this.countdownIdx].getHeight()) / 2) - this.countdownBob, 20, 0);
            if (this.countdownBob > 0) {
                this.countdownBob = (byte) (this.countdownBob - 5);
                if (this.countdownBob == 0) {
                    this.countdownDelay = (byte) 0;
                }
            }
            // countdownDelay is read as 0 on the frame the bob reaches 0, then as 1, 2 and 3, and
            // the image changes on the frame it reads 4.
            if (this.countdownBob == 0 && this.countdownDelay++ > 3) {
                this.countdownIdx = (byte) (this.countdownIdx - 1);
                this.countdownBob = (byte) 15;
                // After the last image the round goes live: a start effect appears at the map
                // centre, the countdown images are freed, and phase 1 begins with the dialogue
                // state cleared.
                if (this.countdownIdx < 0) {
                    this.countdownIdx = (byte) 2;
                    short[] params = {0, 0, 0, 0};
                    this.effectManager.addEffect(this.playerOne, (byte) 0, (byte) 0, (short) (TileMap.mapWidth / 2), (short) 128, params);
                    releaseCountdownImages();
                    this.slideAccel = (byte) 20;
                    this.slideVel = (byte) 0;
                    this.slideY = (short) 0;
                    this.shakeTick = (byte) 0;
                    battlePhase = (byte) 1;
                    this.phaseTimer = (short) 0;
                    this.dialogSlide = 0;
                    this.leftLine = 0;
                    this.leftChar = 0;
                    this.rightLine = 0;
                    this.rightChar = 0;
                }
            }
        } else if (battlePhase == 2) {
            int temp = 25;
            logMessage(" position = " + this.slideY);
            // The result image falls with growing speed: slideVel 20, 40, 60 moves slideY to 20,
            // 60, 120, until it stops at the vertical centre.
            if (this.slideY < (320 - this.apImages[0].getHeight()) / 2) {
                this.slideVel = (byte) (this.slideVel + this.slideAccel);
                this.slideY = (short) (this.slideY + this.slideVel);
                if (this.slideY >= (320 - this.apImages[0].getHeight()) / 2) {
                    this.slideY = (short) ((320 - this.apImages[0].getHeight()) / 2);
                }
            } else if (this.animTick > 12 && this.animTick < 20 && (this.leftLives > this.markerTotal / 2 || this.rightLives > this.markerTotal / 2 || gameMode == 2)) {
                if (this.phaseTimer == 0) {
                    // relation 0 gives the left side a getHintText line and the right a
                    // getOpponentDialogue line; relation 1 swaps the two tables, and a draw gives
                    // both getHintText.
                    if (this.round.relation == 0) {
                        this.leftWords = wrapText(this.round.getHintText(roleA, this.round.sideA), 150);
                        this.rightWords = wrapText(this.round.getOpponentDialogue(roleB, this.round.sideB), 150);
                    } else if (this.round.relation == 1) {
                        this.leftWords = wrapText(this.round.getOpponentDialogue(roleA, this.round.sideA), 150);
                        this.rightWords = wrapText(this.round.getHintText(roleB, this.round.sideB), 150);
                    } else {
                        this.leftWords = wrapText(this.round.getHintText(roleA, this.round.sideA), 150);
                        this.rightWords = wrapText(this.round.getHintText(roleB, this.round.sideB), 150);
                    }
                    this.phaseTimer = (short) (this.phaseTimer + 1);
                    return;
                } else if (this.phaseTimer < temp) {
                    logMessage("readycounter  temp == " + temp);
                    // A draw shows no dialogue: phaseTimer jumps straight to 25.
                    if (this.round.relation == -1) {
                        this.phaseTimer = (short) temp;
                    } else {
                        drawDialogue(this.round.relation);
                    }
                    this.phaseTimer = (short) (this.phaseTimer + 1);
                    return;
                } else {
                    this.animTick = (byte) 21;
                }
            } else if (this.animTick > 20 && this.playerOne.getEnergy() > this.playerTwo.getEnergy()) {
                drawScoreResult();
            }
            // shakeTick runs 1, 2, 3, 4 and then stays at 4, so the image is offset by 1, 0, 1, 0
            // pixels and then rests.
            if (this.animTick < 20 || this.playerOne.getEnergy() <= this.playerTwo.getEnergy()) {
                if (this.slideY >= (320 - this.apImages[0].getHeight()) / 2) {
                    this.shakeTick = this.shakeTick > 3 ? (byte) 4 : (byte) (this.shakeTick + 1);
                }
                graphics.drawImage(this.apImages[this.resultRank], ((240 - this.apImages[0].getWidth()) / 2) + (this.shakeTick % 2), this.slideY + (this.shakeTick % 2), 20);
            }
            if (this.animTick > 20) {
                drawText("\u63090\u952e\u7ee7\u7eed", 67, 289, 20, 0, 16777215, true);
            }
            // Capping at 101 keeps the byte from wrapping during a long result screen.
            this.animTick = (byte) (this.animTick + 1);
            if (this.animTick > 101) {
                this.animTick = (byte) 101;
            }
        }
    }

    /**
     * request says which panels show: 1 the left only, 0 the right only, and -1 or above 1 both.
     * The panels slide in as dialogSlide goes 0, 20, 40, 60, 80, then 100. From then on the left
     * text is revealed two characters a frame, and the right text starts once the left is done, or
     * at once when only the right panel shows.
     */
    private void drawDialogue(int request) {
        if (this.dialogSlide == 100) {
            if (this.leftLine != this.leftWords.length + 1) {
                this.leftChar += 2;
            }
            this.leftLine = this.leftLine == 0 ? 1 : this.leftLine;
            // Line progress is measured against the length of the first line for every line.
            if (this.leftChar > this.leftWords[0].length() - 1) {
                this.leftLine++;
                this.leftChar = 1;
                if (this.leftLine > this.leftWords.length + 1) {
                    this.leftLine = this.leftWords.length + 1;
                    this.rightLine = 1;
                }
            }
            if (this.leftLine == this.leftWords.length + 1 || request == 0) {
                this.rightChar += 2;
                if (this.rightChar > this.rightWords[0].length() - 1) {
                    this.rightLine++;
                    this.rightChar = 1;
                    if (this.rightLine > this.rightWords.length + 2) {
                        this.rightLine = this.rightWords.length + 2;
                    }
                }
            }
        }
        if (request == -1 || request == 1 || request > 1) {
            drawPanelFrame(-20 - (100 - this.dialogSlide), 30);
            drawWrappedText(this.leftWords, 7 + battle.roleImage.getWidth() - (100 - this.dialogSlide), 34, this.leftLine, this.leftChar);
            drawImage(battle.roleImage, 2 - (100 - this.dialogSlide), 60, 20, 0);
        }
        if (request == -1 || request == 0 || request > 1) {
            drawPanelFrame(8 + (100 - this.dialogSlide), 150);
            drawWrappedText(this.rightWords, 22 + (100 - this.dialogSlide), 154, this.rightLine, this.rightChar);
            drawImage(battle.altRoleImage, 192 - battle.altRoleImage.getWidth() - 14 + (100 - this.dialogSlide) + 64, 228, 36, 2);
        }
        this.dialogSlide = this.dialogSlide + 25 > 99 ? 100 : this.dialogSlide + 20;
    }

    /**
     * Lines before line - 1 are drawn whole and line - 1 only up to col characters, 22 px apart; a
     * line of 0 draws nothing.
     */
    private void drawWrappedText(String[] lines, int lx, int ly, int line, int col) {
        graphics.setColor(0, 255, 0);
        for (int j = 0; j < lines.length && j < line; j++) {
            if (j == line - 1) {
                for (int k = 0; k < lines[j].length(); k++) {
                    if (col < lines[j].length()) {
                        drawText(lines[j].substring(0, col), lx, ly + (j * 22), 20, 0, 16777215, true);
                    } else {
                        drawText(lines[j], lx, ly + (j * 22), 20, 0, 16777215, true);
                    }
                }
            } else {
                drawText(lines[j], lx, ly + (j * 22), 20, 0, 16777215, true);
            }
        }
    }

    /**
     * A left cap at px, six middle tiles every 32 px from px + 32, and a right cap at px + 224.
     */
    private void drawPanelFrame(int px, int py) {
        drawImage(this.dialogImages[0], px, py, 20, 0);
        for (int i = 0; i < 6; i++) {
            drawImage(this.dialogImages[1], px + ((i + 1) * 32), py, 20, 0);
        }
        drawImage(this.dialogImages[2], px + 224, py, 20, 0);
    }

    /**
     * Prints the parts that scoreRound computed. The combo digits come from digitBuf, which still
     * holds the combo count measured in scoreRound, because drawComboBanner is skipped in phase 2.
     * The 1500 bonus line matches scoreRound's bonus for rank 3.
     */
    private void drawScoreResult() {
        int bonus = 0;
        if (this.animTick > 5) {
            graphics.setColor(22, 234, 33);
            drawText(new StringBuffer().append("\u4f53\u529b\u5f97\u5206\uff1a").append((int) this.strengthScore).toString(), 120, 80, 17, 0, 16773260, true);
            drawText(new StringBuffer().append("\u65f6\u95f4\u5f97\u5206\uff1a").append((int) this.timeScore).toString(), 120, 110, 17, 0, 16773260, true);
            drawDigits(this.digitBuf, 85, 158);
            drawText(new StringBuffer().append("\u8fde\u51fb\uff1a").append((int) this.comboScore).toString(), 130, 140, 17, 0, 16773260, true);
            if (this.resultRank == 3) {
                bonus = 1500;
            }
            drawText(new StringBuffer().append("\u534e\u4e3d\u5956\u52b1\uff1a").append(bonus).toString(), 120, 170, 17, 0, 16773260, true);
            drawText(new StringBuffer().append("\u672c\u573a\u5f97\u5206\uff1a").append((int) this.roundScore).toString(), 120, 200, 17, 0, 16773260, true);
            drawText(new StringBuffer().append("\u603b\u5f97\u5206\u6570\uff1a").append(this.totalScore).toString(), 120, 230, 17, 0, 16773260, true);
        }
    }

    /**
     * Only builds a new round if there is none. roleA is reset to 0, and setGameMode sets
     * gameMode and sets up the roles.
     */
    public void ensureBattleRound() {
        if (this.round == null) {
            roleA = 0;
            this.round = new BattleRound();
            this.round.setGameMode(gameMode);
        }
    }

    /**
     * Repeated multiplication: powerOf(10, 3) is 1000, an exponent of 0 or less gives 1, and
     * results past int range wrap.
     */
    public static int powerOf(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    // Splits text into lines no wider than maxWidth pixels; '|' forces a break and Latin words are kept whole.
    public static String[] wrapText(String text, int maxWidth) {
        // Text of length 0 skips the loop, so null comes back rather than an empty array.
        String[] result = null;
        int unusedCount = 0;
        int lineStart = 0;
        int pos = -1;
        int scan = pos;
        int lineWidth = 0;
        int unusedWidth = 0;
        int wordWidth = 0;
        // pos is the next character to commit, while scan runs ahead over a Latin word. A letter
        // only extends the word, and the word's width counts once the next non-letter, or the end
        // of the text, is reached.
        while (lineStart < text.length()) {
            int index;
            if (pos == scan) {
                pos++;
                index = pos;
                scan = pos;
                if (pos > text.length() - 1) {
                    return appendLine(result, text.substring(lineStart));
                }
            } else {
                index = scan;
            }
            // Anything other than A to Z or a to z, including each CJK character, is its own
            // breakable unit.
            if ((text.charAt(index) < 'A' || text.charAt(index) > 'Z') && (text.charAt(index) < 'a' || text.charAt(index) > 'z')) {
                // '|' ends the line before it and is dropped; pos is set back one so that the next
                // step lands right after it.
                if (text.charAt(index) == '|') {
                    result = appendLine(result, text.substring(lineStart, pos));
                    pos++;
                    lineStart = pos;
                    lineWidth = 0;
                    int cleared = 0;
                    pos--;
                    scan = pos;
                    continue;
                }
                if (scan > pos) {
                    int wordLength = scan - pos;
                    lineWidth += wordWidth;
                    int cleared = 0;
                    scan--;
                } else {
                    // Widths come from the platform default font, not from the canvas font set in
                    // paint.
                    lineWidth += Font.getDefaultFont().charWidth(text.charAt(index));
                }
                // On overflow the line ends before the unit or word at pos, and pos steps back so
                // that unit starts the new line and is measured again.
                if (lineWidth > maxWidth) {
                    result = appendLine(result, text.substring(lineStart, pos));
                    lineStart = pos;
                    lineWidth = 0;
                    int cleared = 0;
                    pos--;
                    scan = pos;
                    continue;
                }
                pos = scan;
                wordWidth = 0;
                continue;
            }
            scan++;
            wordWidth += Font.getDefaultFont().charWidth(text.charAt(index));
            if (scan <= text.length() - 1) {
                continue;
            }
            int wordLength = scan - pos;
            // A word that reaches the end of the text goes on its own last line if it does not
            // fit.
            if (lineWidth + wordWidth > maxWidth) {
                result = appendLine(appendLine(result, text.substring(lineStart, pos)), text.substring(pos));
            } else {
                result = appendLine(result, text.substring(lineStart));
            }
            break;
        }
        return result;
    }

    /**
     * Returns a new array one longer with item appended, or a one-element array when arr is null,
     * so wrapText grows its result one line at a time.
     */
    private static String[] appendLine(String[] arr, String item) {
        if (arr == null) {
            String[] single = new String[1];
            single[0] = item;
            return single;
        }
        String[] temp = new String[arr.length + 1];
        System.arraycopy(arr, 0, temp, 0, arr.length);
        temp[temp.length - 1] = item;
        return temp;
    }

    /**
     * Called once the start-up sound question is answered, before the main menu opens.
     */
    public void resetCanvas() {
        clearKeys();
    }

    /**
     * Loads music track id (0 is the menu track; battles use startLevel + 1); changeScene starts it.
     */
    public void setLevel(int id) {
        playMusic(id);
    }

    /**
     * Skips the reload when the same track is asked for while a sound is loaded; otherwise loads
     * /sound/<id>.mid. lastMidi starts at 0, so the first request for track 0 still loads, because
     * no sound exists yet.
     */
    public void playMusic(int id) {
        if (id != this.lastMidi || soundPlayer.currentSound == null) {
            this.lastMidi = (short) id;
            soundPlayer.playMidi(new StringBuffer().append("/sound/").append(id).append(".mid").toString());
        }
    }

    /**
     * When the app is hidden (for example by a call), music stops and the game drops to the title
     * state, unless the menu game is in screen state 0.
     */
    public void hideNotify() {
        this.hidden = true;
        if (gameState != 0 && (this.menu.challengeDialog == null || this.menu.challengeDialog.getScreenState() != 0)) {
            soundPlayer.stopMusic();
            setGameState((byte) 1);
        }
    }

    public void showNotify() {
        this.hidden = false;
    }

    /**
     * Whatever platformRequest answers, the player is closed and the app quits; an exception
     * anywhere, including from the request, leaves the app running.
     */
    public void openUrlAndExit(String url) {
        try {
            if (this.midlet.platformRequest(url)) {
                soundPlayer.closePlayer();
                this.midlet.quit();
                this.midlet.destroyApp(true);
            } else {
                soundPlayer.closePlayer();
                this.midlet.quit();
                this.midlet.destroyApp(true);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Starts the text just off the right edge.
     */
    public void setText(String s, int y) {
        this.pendingText = s;
        this.textY = y;
        this.textX = 240;
    }

    /**
     * Moves the text 4 px left per call and restarts it at x 240 once its estimated end, at 18 px
     * per character, is left of x 40: 5 characters (90 px) restart when textX drops below -50.
     */
    public void drawScroll() {
        this.textX -= 4;
        if (this.textX + (this.pendingText.length() * 18) < 40) {
            this.textX = 240;
        }
        drawText(this.pendingText, this.textX, this.textY, 20, 0, 16777215, true);
    }

    /**
     * The shadow colour is drawn one pixel down and right and, with outline, at seven more
     * one-pixel offsets, forming a border; the fill colour goes on top at (x, y). An outlined call
     * makes nine drawString calls.
     */
    public void drawText(String text, int x, int y, int anchor, int shadowColor, int fillColor, boolean outline) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        if (outline) {
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x - 1, y + 1, anchor);
            graphics.drawString(text, x + 1, y - 1, anchor);
            graphics.drawString(text, x - 1, y - 1, anchor);
        }
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Reads colorsLen bytes of the first file and pixelsLen bytes of the second, and lowers every
     * first-file byte by shift (0 leaves them as they are). It then copies the second file from
     * its index 4 onward over the first from index 41 and decodes the result as an image.
     * pixelsLen may be at most colorsLen - 37, and any failure returns null.
     */
    public static Image loadRoleImage(String colorsPath, String pixelsPath, int colorsLen, int pixelsLen, byte shift) {
        try {
            byte[] data = new byte[colorsLen];
            byte[] patch = new byte[pixelsLen];
            InputStream colorsIn = new Object().getClass().getResourceAsStream(colorsPath);
            InputStream pixelsIn = new Object().getClass().getResourceAsStream(pixelsPath);
            colorsIn.read(data);
            colorsIn.close();
            pixelsIn.read(patch);
            pixelsIn.close();
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) (data[j] - shift);
            }
            for (int j2 = 4; j2 < patch.length; j2++) {
                data[37 + j2] = patch[j2];
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Opens the save store; a freshly created store is filled with default values.
    void openSave() {
        // An answer of 1 from SaveStore.open marks a new store. Records 1 to 4 then take tutorial
        // step, diamonds, difficulty and stage; 5 to 13 the stats; 14 the achievements; 15 to 34
        // and 35 to 39 start at -1; and 40 takes savedPower.
        if (SaveStore.open(this.saveName, 40) == 1) {
            SaveStore.putByte(this.tutorialStep, 1);
            SaveStore.putBytes(this.diamonds, 2);
            SaveStore.putByte(difficulty, 3);
            SaveStore.putByte(this.stageNo, 4);
            SaveStore.putByte(this.savedPower, 40);
            for (int i = 0; i < this.stats.length; i++) {
                SaveStore.putInt(this.stats[i], 5 + i);
            }
            SaveStore.putBytes(this.achievements, 14);
            int last = 0;
            for (int j = 0; j < 20; j++) {
                SaveStore.putInt(-1, j + 14 + 1);
                last = j + 14 + 1;
            }
            for (int j2 = 0; j2 < 5; j2++) {
                SaveStore.putInt(-1, j2 + last + 1);
            }
        }
    }

    /**
     * Two interleaved tables of five (head, score) pairs in records 15 to 34: entry j of table
     * index goes to record 15 + 4j + 2·index and the record after it. Index 0 uses 15/16, 19/20
     * and so on, and index 1 uses 17/18, 21/22; other indices fall outside that range.
     */
    void saveRecords(byte[] headindex, int[] scores, int index) {
        openSave();
        for (int j = 0; j < 5; j++) {
            SaveStore.putInt(headindex[j], 14 + (j * 4) + 1 + (index * 2));
            SaveStore.putInt(scores[j], 14 + (j * 4) + 2 + (index * 2));
            logMessage("save recored index = " + (14 + (j * 4) + 2 + (index * 2)) + "   headindex[" + j + "] = " + ((int) headindex[j]) + " scores [" + j + "] = " + scores[j]);
        }
        flushSave();
    }

    /**
     * Five scores in records 35 to 39; loadScores reads the same records back.
     */
    void saveScores(int[] scores) {
        openSave();
        for (int j = 0; j < 5; j++) {
            SaveStore.putInt(scores[j], 34 + (j * 1) + 1);
        }
        flushSave();
    }

    int[] loadScores() {
        openSave();
        int[] temp = new int[5];
        for (int j = 0; j < 5; j++) {
            temp[j] = SaveStore.getInt(34 + (j * 1) + 1);
        }
        flushSave();
        return temp;
    }

    void saveDiamonds() {
        openSave();
        SaveStore.putBytes(this.diamonds, 2);
        flushSave();
    }

    /**
     * Replaces diamonds with the array the store holds at record 2.
     */
    void loadDiamonds() {
        openSave();
        this.diamonds = SaveStore.getBytes(2);
        for (int i = 0; i < this.diamonds.length; i++) {
            logMessage(" diamondcollection[" + i + "] = " + ((int) this.diamonds[i]));
        }
        flushSave();
    }

    /**
     * Writes the tutorial step only once it is past 10, so an unfinished tutorial is not saved.
     */
    void saveProgress() {
        if (this.tutorialStep > 10) {
            openSave();
            SaveStore.putByte(this.tutorialStep, 1);
            flushSave();
        }
    }

    /**
     * Closes the store; every openSave in this class is followed by it.
     */
    void flushSave() {
        SaveStore.close();
    }

    /**
     * Returns null instead of throwing when the image cannot be made.
     */
    public Image loadImageOrNull(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append(" create image error path = ").append(path).toString());
            return null;
        }
    }

    /**
     * mirror 0 draws the image plainly; any other value is a Sprite transform applied to the whole
     * image through drawRegion, such as 2 for a mirror or 3 for a half turn.
     */
    public static void drawImage(Image img, int x, int y, int anchor, int mirror) {
        if (mirror == 0) {
            graphics.drawImage(img, x, y, anchor);
        } else {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mirror, x, y, anchor);
        }
    }

    /**
     * Each load opens and closes the store on its own; on a first run, the first of them fills a
     * new store.
     */
    private void loadSaveData() {
        loadStats();
        loadDiamonds();
        openSave();
        this.achievements = SaveStore.getBytes(14);
        difficulty = SaveStore.getByte(3);
        flushSave();
    }

    private void saveStats() {
        openSave();
        for (int i = 0; i < this.stats.length; i++) {
            SaveStore.putInt(this.stats[i], 5 + i);
        }
        flushSave();
    }

    private void loadStats() {
        openSave();
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = SaveStore.getInt(5 + i);
        }
        flushSave();
    }

    void saveByte(byte value, int index) {
        openSave();
        SaveStore.putByte(value, index);
        flushSave();
    }

    void saveBytes(byte[] values, int index) {
        openSave();
        SaveStore.putBytes(values, index);
        flushSave();
    }

    /**
     * Adds to stats[1] and saves; unlike addStat, it applies no cap.
     */
    void addCoins(int amount) {
        this.stats[1] += amount;
        saveStats();
    }

    /**
     * reset sets stats[index] to 0. Otherwise indexes 3 to 5 also add into stats[2], capped at
     * 100000; e.g. 99990 plus 20 gives 100000. After the addition, stats[0] and stats[1] are
     * capped at 99999 and 99, and every call saves all stats.
     */
    void addStat(int index, int amount, boolean reset) {
        if (reset) {
            this.stats[index] = 0;
        } else {
            if (index > 2 && index < 6) {
                this.stats[2] = this.stats[2] + amount > 100000 ? 100000 : this.stats[2] + amount;
            }
            this.stats[index] += amount;
            this.stats[0] = this.stats[0] > 99999 ? 99999 : this.stats[0];
            this.stats[1] = this.stats[1] > 99 ? 99 : this.stats[1];
        }
        saveStats();
    }

    /**
     * Run state shared by the fights of one game mode; ensureBattleRound creates it, and returning
     * to the main menu drops it. Besides scoring, it runs the tutorial lessons and the eight-seat
     * bracket of mode 1, and it decides where play goes after each fight.
     */
    class BattleRound {
        /**
         * The player's seat (0 to 7) in the bracket.
         */
        byte roundIndex;
        /**
         * Bracket levels of 8, 4, 2 and 1 entries, each {seat, flag}. Seat -1 means not filled
         * yet; flag 1 means the entry won its pair and moved up, 2 marks third place, and 0 means
         * neither.
         */
        public short[][][] stageRoles;
        /**
         * Final placings in rows champion, runner-up and third, each {code, seat}, with code 300,
         * 200 + pair·10 + side, or 100 + pair·10 + side.
         */
        short[][] hitTable;
        Image[] portraitImages;
        /**
         * Tutorial lesson state: 0 while waiting, 1 once the requested action is done, and 2 while
         * success is shown and lockTimer counts down 10 frames.
         */
        byte phase;
        byte lockTimer;
        boolean stepAdvanced;
        long lastTimeMillis;
        int spareY = 40;
        int textY = 89;
        /**
         * Fighter state at the end of the last round, for restartRound and for the next survival
         * fight.
         */
        short energyA;
        short energyB;
        byte powerA;
        byte powerB;
        byte stepA;
        byte stepB;
        /**
         * Outcome of the last round for the player: 1 won, 0 lost (a survival draw also counts as
         * 0), and -1 draw.
         */
        byte relation;
        /**
         * stageIndex is the bracket level being played (0 to 3); rowIndex is the level the player
         * has reached.
         */
        byte stageIndex;
        byte rowIndex;
        /**
         * Seat codes of the form level·100 + pair·10 + side. shuffleRoles sets the first one; e.g.
         * seat 5 gives 2·10 + 1 = 21.
         */
        short pickedCode;
        short nextCode;
        boolean hasPicked;
        boolean bonusGranted;
        byte foundRow;
        int digitWidth;
        /**
         * Column 0 or 1 of the dialogue tables for each fighter.
         */
        int sideA;
        int sideB;

        /**
         * Resets the counters and scores of a new run and reads the tutorial step from record 1;
         * the onTick calls keep the loading page moving.
         */
        public BattleRound() {
            MainCanvas.roundTicks = (byte) 0;
            MainCanvas.fightIndex = (byte) 0;
            MainCanvas.this.winCount = (byte) 0;
            MainCanvas.this.lossCount = (byte) 0;
            MainCanvas.this.strengthScore = (short) 0;
            MainCanvas.this.timeScore = (short) 0;
            MainCanvas.this.comboScore = (short) 0;
            MainCanvas.this.resultRank = (short) 0;
            MainCanvas.this.roundScore = (short) 0;
            MainCanvas.this.bestScore = (short) 0;
            MainCanvas.this.totalScore = 0;
            MainCanvas.this.onTick(2);
            MainCanvas.this.openSave();
            MainCanvas.this.onTick(2);
            MainCanvas.this.tutorialStep = SaveStore.getByte(1);
            MainCanvas.this.flushSave();
            MainCanvas.this.onTick(2);
        }

        /**
         * Every mode starts with fights of three rounds. Mode 0 loads the tutorial key images only
         * while the tutorial is at step 0 and fills roleOrder with a random order of 0 to 5. Mode
         * 1 allocates the result table; its roleOrder comes from shuffleRoles.
         */
        public void setupRoles() {
            MainCanvas.this.markerTotal = (byte) 3;
            switch (MainCanvas.gameMode) {
                case 0:
                    if (MainCanvas.this.tutorialStep == 0) {
                        this.portraitImages = new Image[11];
                        try {
                            for (int i = 0; i < this.portraitImages.length; i++) {
                                this.portraitImages[i] = Image.createImage(new StringBuffer().append("/UI/t").append(i).append(".thumb").toString());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            MainCanvas.logMessage("create teachnumber error!");
                        }
                    }
                    MainCanvas.this.roleOrder = new byte[]{-1, -1, -1, -1, -1, -1};
                    // Each index is placed in a random slot, retrying until a free (-1) slot is
                    // hit, which yields a permutation of 0 to 5.
                    for (byte index = 0; index < 6; index = (byte) (index + 1)) {
                        int k;
                        do {
                            k = Math.abs(MainCanvas.random.nextInt() % 6);
                        } while (MainCanvas.this.roleOrder[k] != -1);
                        MainCanvas.this.roleOrder[k] = index;
                        MainCanvas.logMessage("set wdh modle role rolearry[" + k + "] = " + ((int) MainCanvas.this.roleOrder[k]));
                    }
                    return;
                case 1:
                    this.hitTable = new short[3][2];
                    this.bonusGranted = false;
                    return;
                default:
                    return;
            }
        }

        /**
         * Puts the player at a random seat with its role plus page offset. The other seven seats
         * get distinct roles from 0 to 11, excluding the player's; random picks are retried, and
         * each used entry is marked -1.
         */
        public void shuffleRoles() {
            this.stageRoles = new short[][][]{new short[][]{new short[]{0, 0}, new short[]{1, 0}, new short[]{2, 0}, new short[]{3, 0}, new short[]{4, 0}, new short[]{5, 0}, new short[]{6, 0}, new short[]{7, 0}}, new short[][]{new short[]{-1, 0}, new short[]{-1, 0}, new short[]{-1, 0}, new short[]{-1, 0}}, new short[][]{new short[]{-1, 0}, new short[]{-1, 0}}, new short[][]{new short[]{-1, 0}}};
            this.roundIndex = (byte) Math.abs(MainCanvas.random.nextInt() % 8);
            byte[] tempArry = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
            MainCanvas.this.roleOrder = new byte[8];
            for (int i = 0; i < MainCanvas.this.roleOrder.length; i++) {
                if (i == this.roundIndex) {
                    MainCanvas.this.roleOrder[i] = (byte) ((MainCanvas.roleA % 6) + (MainCanvas.roleGroup * 6));
                } else {
                    byte p;
                    do {
                        p = (byte) Math.abs(MainCanvas.random.nextInt() % tempArry.length);
                    } while (tempArry[p] == -1 || tempArry[p] == (MainCanvas.roleA % 6) + (MainCanvas.roleGroup * 6));
                    MainCanvas.this.roleOrder[i] = tempArry[p];
                    tempArry[p] = -1;
                }
            }
            this.pickedCode = (short) (((this.roundIndex / 2) * 10) + (this.roundIndex % 2));
            this.nextCode = this.pickedCode;
            this.bonusGranted = false;
        }

        /**
         * One tutorial frame. After a success, lockTimer holds 10 frames before the next lesson
         * listens. Each lesson sets phase 1 when the fighter enters the state it teaches, and
         * success is counted once the fighter is back in state 0.
         */
        public void updateState() {
            MainCanvas.this.animTick = (byte) (MainCanvas.this.animTick + 1 > 99 ? 0 : MainCanvas.this.animTick + 1);
            if (this.lockTimer > 0) {
                if (this.lockTimer-- == 1) {
                    this.lockTimer = (byte) 0;
                    this.phase = (byte) 0;
                }
                return;
            }
            if (this.phase == 1 && MainCanvas.this.playerOne.getState() == 0) {
                this.phase = (byte) 2;
                advanceTutorial();
            }
            switch (MainCanvas.this.tutorialStep) {
                case 1:
                case 2:
                    if (MainCanvas.this.playerOne.getState() == 1) {
                        this.phase = (byte) 1;
                        return;
                    }
                    return;
                case 3:
                    if (MainCanvas.this.playerOne.getState() == 2) {
                        this.phase = (byte) 1;
                        return;
                    }
                    return;
                case 4:
                    if (MainCanvas.this.playerOne.getState() == 2) {
                        // Lessons 4 and 6 set tutorialFlag 1, which freezes the rest of
                        // updateFrame, while playerOne is in state 2 above y 149 without the
                        // awaited action. They clear it once the action comes: jumpCount above 1,
                        // or sub-state 4.
                        if (MainCanvas.this.playerOne.jumpCount > 1) {
                            MainCanvas.this.tutorialFlag = (byte) 0;
                            this.phase = (byte) 1;
                            return;
                        } else if (MainCanvas.this.playerOne.getY() < 149) {
                            MainCanvas.this.tutorialFlag = (byte) 1;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 5:
                    if (MainCanvas.this.playerOne.getState() == 3 && MainCanvas.this.playerOne.getAttackType() == 0) {
                        this.phase = (byte) 1;
                        return;
                    }
                    return;
                case 6:
                    if (MainCanvas.this.playerOne.getState() != 2) {
                        return;
                    }
                    if (MainCanvas.this.playerOne.getSubState() == 4) {
                        MainCanvas.this.tutorialFlag = (byte) 0;
                        this.phase = (byte) 1;
                        return;
                    } else if (MainCanvas.this.playerOne.getY() < 149) {
                        MainCanvas.this.tutorialFlag = (byte) 1;
                        return;
                    } else {
                        return;
                    }
                case 7:
                    if (MainCanvas.this.playerOne.getAttackType() == 3 || MainCanvas.this.playerOne.getAttackType() == 4) {
                        this.phase = (byte) 1;
                        return;
                    }
                    // Lessons 7 and 8 refill the power needed for their move on every frame until
                    // the move is used.
                    MainCanvas.this.playerOne.setPower((byte) 1, (byte) 0);
                    return;
                case 8:
                    if (MainCanvas.inSpecial && (MainCanvas.this.playerOne.getAttackType() == 1 || MainCanvas.this.playerOne.getAttackType() == 2)) {
                        MainCanvas.battle.checkAim();
                    }
                    if (MainCanvas.this.playerOne.getAttackType() == 1 || MainCanvas.this.playerOne.getAttackType() == 2) {
                        this.phase = (byte) 1;
                        return;
                    }
                    MainCanvas.this.playerOne.setPower((byte) 2, (byte) 0);
                    return;
                case 9:
                    if (MainCanvas.this.playerOne.getState() == 10) {
                        this.phase = (byte) 2;
                        advanceTutorial();
                        return;
                    } else if (Math.abs(MainCanvas.this.playerOne.getX() - MainCanvas.this.playerTwo.getX()) < 40) {
                        if (MainCanvas.this.playerTwo.getState() != 3) {
                            MainCanvas.this.playerTwo.clearInput();
                            MainCanvas.this.playerTwo.onKeyPressed(53);
                            MainCanvas.this.playerTwo.onKeyHeld(53);
                            MainCanvas.this.playerTwo.processKeyFlags(53);
                            return;
                        }
                        return;
                    } else {
                        if (MainCanvas.this.playerTwo.getState() != 1) {
                            MainCanvas.this.playerTwo.clearInput();
                            if (MainCanvas.this.playerOne.getX() > MainCanvas.this.playerTwo.getX()) {
                                MainCanvas.this.playerTwo.onKeyPressed(54);
                            } else {
                                MainCanvas.this.playerTwo.onKeyPressed(52);
                            }
                        }
                        if (MainCanvas.this.playerOne.facing == MainCanvas.this.playerTwo.facing) {
                            MainCanvas.this.playerTwo.clearInput();
                            return;
                        }
                        return;
                    }
                case 10:
                    // Lesson 10 waits 4000 ms after the last advance, then resets the fighters and
                    // moves to step 11, which ends the tutorial.
                    if (System.currentTimeMillis() - this.lastTimeMillis > 4000) {
                        resetRound();
                        advanceTutorial();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        /**
         * -22 jumps to step 10; that step's 4-second wait is measured from the last
         * advanceTutorial, so it can end as soon as the lock runs out. -21 skips the current
         * lesson, first calling battle.startReturn in lesson 8, and is ignored at step 10.
         */
        private void handleKey(int key) {
            switch (key) {
                case -22:
                    MainCanvas.this.saveProgress();
                    MainCanvas.this.tutorialStep = (byte) 10;
                    this.lockTimer = (byte) 10;
                    return;
                case -21:
                    if (MainCanvas.this.tutorialStep == 10) {
                        return;
                    }
                    if (MainCanvas.this.tutorialStep == 8) {
                        MainCanvas.battle.startReturn();
                    }
                    this.phase = (byte) 2;
                    this.stepAdvanced = true;
                    advanceTutorial();
                    return;
                default:
                    return;
            }
        }

        /**
         * Clears the fight for a countdown start as setupRound does, but with phaseTimer 2, so the
         * entrance key presses at timer 1 are skipped, and without changing the dialogue lines or
         * the round wins.
         */
        private void resetRound() {
            MainCanvas.this.playerTwo.reset();
            MainCanvas.this.playerOne.reset();
            MainCanvas.this.tileMap.centerCamera();
            MainCanvas.this.flashing = false;
            MainCanvas.inSpecial = false;
            MainCanvas.this.countdownIdx = (byte) 2;
            MainCanvas.this.countdownBob = (byte) 15;
            MainCanvas.this.slideAccel = (byte) 20;
            MainCanvas.this.slideVel = (byte) 0;
            MainCanvas.this.slideY = (short) 0;
            MainCanvas.this.countdownDelay = (byte) 0;
            MainCanvas.this.shakeTick = (byte) 0;
            MainCanvas.battlePhase = (byte) 0;
            MainCanvas.this.phaseTimer = (short) 2;
            MainCanvas.this.dialogSlide = 0;
            MainCanvas.this.leftLine = 0;
            MainCanvas.this.leftChar = 0;
            MainCanvas.this.rightLine = 0;
            MainCanvas.this.rightChar = 0;
        }

        /**
         * Stamps the time for lesson 10, moves one step, saves it once past 10, and locks for 10
         * frames; reaching step 10 also resets the enemy AI.
         */
        private void advanceTutorial() {
            this.lastTimeMillis = System.currentTimeMillis();
            MainCanvas.this.tutorialStep = (byte) (MainCanvas.this.tutorialStep + 1);
            MainCanvas.this.saveProgress();
            this.lockTimer = (byte) 10;
            MainCanvas.this.tutorialFlag = (byte) 0;
            MainCanvas.battle.lastSlot = 0;
            if (MainCanvas.this.tutorialStep == 10) {
                MainCanvas.this.tutorialStep = (byte) 10;
                this.lockTimer = (byte) 10;
                MainCanvas.enemyAi.reset();
            }
        }

        /**
         * In phase 2 it draws one of three messages: one for step 1, one after a completed action,
         * and one after a skip, told apart by stepAdvanced. Otherwise it draws the current
         * lesson's prompt, with key images placed in the gaps of the text at fixed x. Soft-key
         * labels show at the bottom until step 10.
         */
        public void drawTutorialText() {
            if (this.phase == 2) {
                if (MainCanvas.this.tutorialStep == 1) {
                    MainCanvas.this.drawText("\u6559\u5b66\u5f00\u59cb\uff01", 75, this.textY, 20, 0, 16773260, true);
                } else if (!this.stepAdvanced) {
                    MainCanvas.this.drawText("\u8f93\u5165\u6b63\u786e\uff01", 75, this.textY, 20, 0, 16773260, true);
                } else if (this.stepAdvanced) {
                    MainCanvas.this.drawText("\u4e0b\u4e00\u6b65\uff01", 75, this.textY, 20, 0, 16773260, true);
                }
            } else {
                this.stepAdvanced = false;
                switch (MainCanvas.this.tutorialStep) {
                    case 0:
                        MainCanvas.this.drawText("\u662f\u5426\u5f00\u59cb\u6559\u5b66\uff1f", 39, this.textY, 20, 0, 16773260, true);
                        break;
                    case 1:
                        MainCanvas.this.drawText("\u6309      \u952e\u5411\u5de6\u79fb\u52a8", 39, this.textY, 20, 0, 16773260, true);
                        MainCanvas.drawImage(this.portraitImages[4], 59, this.textY, 20, 0);
                        break;
                    case 2:
                        MainCanvas.this.drawText("\u6309      \u952e\u5411\u53f3\u79fb\u52a8", 39, this.textY, 20, 0, 16773260, true);
                        MainCanvas.drawImage(this.portraitImages[6], 59, this.textY, 20, 0);
                        break;
                    case 3:
                        MainCanvas.this.drawText("\u6309      \u6216       \u6216      \u952e\u8df3\u8dc3", 39, this.textY, 20, 0, 16773260, true);
                        MainCanvas.drawImage(this.portraitImages[1], 59, this.textY, 20, 0);
                        MainCanvas.drawImage(this.portraitImages[2], 100, this.textY, 20, 0);
                        MainCanvas.drawImage(this.portraitImages[3], 137, this.textY, 20, 0);
                        break;
                    case 4:
                        if (MainCanvas.this.tutorialFlag != 1 && MainCanvas.this.playerOne.jumpCount <= 1) {
                            if (MainCanvas.this.playerOne.getState() == 0) {
                                MainCanvas.this.drawText("\u6309       \u6216      \u6216       \u952e\u8df3\u8d77", 39, this.textY, 20, 0, 16773260, true);
                            }
                        } else {
                            MainCanvas.this.drawText("\u6309       \u6216      \u6216       \u952e\u4e8c\u6bb5\u8df3", 39, this.textY, 20, 0, 16773260, true);
                        }
                        MainCanvas.drawImage(this.portraitImages[1], 59, this.textY, 20, 0);
                        MainCanvas.drawImage(this.portraitImages[2], 100, this.textY, 20, 0);
                        MainCanvas.drawImage(this.portraitImages[3], 138, this.textY, 20, 0);
                        break;
                    case 5:
                        MainCanvas.this.drawText("\u6309      \u952e\u666e\u901a\u653b\u51fb", 39, this.textY, 20, 0, 16773260, true);
                        MainCanvas.drawImage(this.portraitImages[5], 59, this.textY, 20, 0);
                        break;
                    case 6:
                        if (MainCanvas.this.tutorialFlag != 1 && MainCanvas.this.playerOne.getSubState() != 4) {
                            if (MainCanvas.this.playerOne.getState() == 0) {
                                MainCanvas.this.drawText("\u6309       \u6216      \u6216       \u952e\u8df3\u8d77", 39, this.textY, 20, 0, 16773260, true);
                                MainCanvas.drawImage(this.portraitImages[1], 59, this.textY, 20, 0);
                                MainCanvas.drawImage(this.portraitImages[2], 100, this.textY, 20, 0);
                                MainCanvas.drawImage(this.portraitImages[3], 138, this.textY, 20, 0);
                            }
                            break;
                        }
                        MainCanvas.this.drawText("\u6309      \u952e\u8df3\u8dc3\u653b\u51fb", 39, this.textY, 20, 0, 16773260, true);
                        MainCanvas.drawImage(this.portraitImages[5], 59, this.textY, 20, 0);
                        break;
                    case 7:
                        if (MainCanvas.this.playerOne.getState() == 0) {
                            MainCanvas.this.drawText("\u6309                \u53d1\u52a8\u5fc5\u6740", 48, this.textY, 20, 0, 16773260, true);
                            MainCanvas.this.drawText("\u6d88\u80171\u683c\u6c14", 75, this.textY + 22, 20, 0, 16773260, true);
                            MainCanvas.drawImage(this.portraitImages[8], 69, this.textY, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[10], 91, this.textY + 2, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[8], 104, this.textY, 20, 0);
                            // A key image turned half round (transform 3) bobs by one pixel at y
                            // 280, and a highlight rectangle blinks on even ticks.
                            MainCanvas.drawImage(this.portraitImages[10], 74 + MainCanvas.this.animTick % 2, 280, 20, 3);
                            if (MainCanvas.this.animTick % 2 == 0) {
                                drawHighlightRect(47, 271, 23, 23);
                            }
                        }
                        break;
                    case 8:
                        if (MainCanvas.inSpecial && (MainCanvas.this.playerOne.getAttackType() == 1 || MainCanvas.this.playerOne.getAttackType() == 2)) {
                            MainCanvas.battle.drawTutorial();
                            break;
                        }
                        if (MainCanvas.this.playerOne.getState() == 0) {
                            MainCanvas.this.drawText("\u6309               \u6216             ", 48, this.textY, 20, 0, 16773260, true);
                            MainCanvas.this.drawText("\u53d1\u52a8\u8d85\u6740,\u6d88\u80172\u683c\u6c14", 30, this.textY + 22, 20, 0, 16773260, true);
                            MainCanvas.drawImage(this.portraitImages[8], 70, this.textY, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[10], 91, this.textY + 2, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[7], 105, this.textY, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[8], 144, this.textY, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[10], 165, this.textY + 2, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[9], 179, this.textY, 20, 0);
                            MainCanvas.drawImage(this.portraitImages[10], 74 + MainCanvas.this.animTick % 2, 280, 20, 3);
                            if (MainCanvas.this.animTick % 2 == 0) {
                                drawHighlightRect(30, 259, 40, 34);
                            }
                        }
                        break;
                    case 9:
                        MainCanvas.this.drawText("\u654c\u4eba\u653b\u51fb\u65f6\u6309     \u6216     ", 39, this.textY, 20, 0, 16773260, true);
                        MainCanvas.this.drawText("\u540e\u9000\u8fdb\u884c\u9632\u5fa1", 66, this.textY + 22, 20, 0, 16773260, true);
                        MainCanvas.drawImage(this.portraitImages[4], 130, this.textY, 20, 0);
                        MainCanvas.drawImage(this.portraitImages[6], 168, this.textY, 20, 0);
                        break;
                    case 10:
                        MainCanvas.this.drawText("\u6559\u5b66\u7ed3\u675f\uff01", 59, this.textY, 20, 0, 16773260, true);
                        break;
                    default:
                        break;
                }
            }
            if (MainCanvas.this.tutorialStep == 0) {
                MainCanvas.this.drawText("\u5f00\u59cb", 199, 240, 20, 0, 16773260, true);
                MainCanvas.this.drawText("\u8df3\u8fc7", 5, 240, 20, 0, 16773260, true);
            } else if (MainCanvas.this.tutorialStep != 10) {
                MainCanvas.this.drawText("\u4e0b\u4e00\u6b65", 199, 240, 20, 0, 16773260, true);
                MainCanvas.this.drawText("\u8df3\u8fc7", 5, 240, 20, 0, 16773260, true);
            }
        }

        /**
         * Draws a gray copy one pixel down and right, under a green outline.
         */
        private void drawHighlightRect(int x, int y, int w, int h) {
            MainCanvas.graphics.setColor(50, 50, 50);
            MainCanvas.graphics.drawRect(x + 1, y + 1, w, h);
            MainCanvas.graphics.setColor(0, 255, 0);
            MainCanvas.graphics.drawRect(x, y, w, h);
        }

        /**
         * The mode must be set before setupRoles, which branches on it.
         */
        public void setGameMode(byte mode) {
            MainCanvas.gameMode = mode;
            setupRoles();
        }

        /**
         * Called when the result screen is left; saves both fighters' energy and power first. Mode
         * 3 goes straight on. Mode 1 restarts the round until the fight is decided, then moves the
         * bracket. Modes 0 and 2 restart until decided, count a won fight, and go on.
         */
        public void advanceStage() {
            this.energyA = MainCanvas.this.playerOne.getEnergy();
            this.powerA = MainCanvas.this.playerOne.powerLevel;
            this.stepA = (byte) MainCanvas.this.playerOne.powerStep;
            this.energyB = MainCanvas.this.playerTwo.getEnergy();
            this.powerB = MainCanvas.this.playerTwo.powerLevel;
            this.stepB = (byte) MainCanvas.this.playerTwo.powerStep;
            if (MainCanvas.gameMode == 3) {
                nextStage();
            } else if (MainCanvas.gameMode == 1) {
                if (MainCanvas.this.leftLives > MainCanvas.this.markerTotal / 2 || MainCanvas.this.rightLives > MainCanvas.this.markerTotal / 2 || MainCanvas.gameMode == 2) {
                    // Decide the other pairings of the current bracket stage at random.
                    for (int i = 0; i < this.stageRoles[this.stageIndex].length; i += 2) {
                        int pick = Math.abs(MainCanvas.random.nextInt() % 2);
                        if (this.stageRoles[this.stageIndex][i][0] != this.roundIndex && this.stageRoles[this.stageIndex][i + 1][0] != this.roundIndex) {
                            this.stageRoles[this.stageIndex][i + pick][1] = 1;
                            if (this.stageIndex < this.stageRoles.length - 1) {
                                this.stageRoles[this.stageIndex + 1][i / 2][0] = this.stageRoles[this.stageIndex][i + pick][0];
                            }
                        }
                    }
                    this.stageIndex++;
                    // The loop only runs while the player is still at the level just played, so
                    // once the player's pair is settled and rowIndex rises, it stops.
                    for (int i = 0; i < this.stageRoles[this.rowIndex].length && this.rowIndex == this.stageIndex - 1; i += 2) {
                        int unusedIndex = 0;
                        // A relation other than 0 advances the player: the player's entry is
                        // flagged and copied up, the next fight gets two more rounds, and
                        // pickedCode and nextCode record the old and new seats. A loss flags the
                        // opponent and copies it up instead.
                        if (this.relation != 0) {
                            int side;
                            if (this.stageRoles[this.rowIndex][i][0] == this.roundIndex) {
                                side = 0;
                            } else {
                                if (this.stageRoles[this.rowIndex][i + 1][0] != this.roundIndex) {
                                    continue;
                                }
                                side = 1;
                            }
                            this.pickedCode = (short) (this.rowIndex * 100 + (i + side) / 2 * 10 + side);
                            this.rowIndex++;
                            MainCanvas.this.markerTotal += 2;
                            this.nextCode = (short) (this.rowIndex * 100 + (i + side) / 2 / 2 * 10 + (i + side) / 2 % 2);
                            this.hasPicked = true;
                            this.stageRoles[this.rowIndex - 1][i + side][1] = 1;
                            this.stageRoles[this.rowIndex][i / 2][0] = this.stageRoles[this.rowIndex - 1][i + side][0];
                        } else if (this.relation != 1) {
                            int side;
                            if (this.stageRoles[this.rowIndex][i][0] == this.roundIndex) {
                                side = 1;
                            } else {
                                if (this.stageRoles[this.rowIndex][i + 1][0] != this.roundIndex) {
                                    continue;
                                }
                                side = 0;
                            }
                            this.stageRoles[this.rowIndex][i + side][1] = 1;
                            this.stageRoles[this.rowIndex + 1][i / 2][0] = this.stageRoles[this.rowIndex][i + side][0];
                        }
                    }
                    // A player out at the first level plays no more fights, so the rest of the
                    // bracket is played out at once by calling advanceStage again.
                    if (this.rowIndex == 0 && this.stageIndex < this.stageRoles.length - 1) {
                        advanceStage();
                        return;
                    }
                    // Bracket finished. Third place (value 2 in level 1) is marked: at random when
                    // the player went out in the first round or won it all, and by the player's
                    // own result when the player went out in the semifinal. After that, the result
                    // page is opened.
                    // A final lost (rowIndex 2) draws third place at random too.
                    if (this.stageIndex > this.stageRoles.length - 2) {
                        if (this.rowIndex != 1) {
                            int count = 0;
                            int pick = Math.abs(MainCanvas.random.nextInt() % 2);
                            for (int i = 0; i < this.stageRoles[1].length; i++) {
                                if (this.stageRoles[1][i][1] == 0) {
                                    if (count == pick) {
                                        this.stageRoles[1][i][1] = 2;
                                        break;
                                    }
                                    count++;
                                }
                            }
                        } else if (this.rowIndex == 1) {
                            for (int i = 0; i < this.stageRoles[this.rowIndex].length; i++) {
                                if (this.relation != 0) {
                                    if (this.stageRoles[this.rowIndex][i][0] == this.roundIndex) {
                                        this.stageRoles[this.rowIndex][i][1] = 2;
                                        break;
                                    }
                                } else if (this.stageRoles[this.rowIndex][i][0] != this.roundIndex && this.stageRoles[this.rowIndex][i][1] == 0) {
                                    this.stageRoles[this.rowIndex][i][1] = 2;
                                    break;
                                }
                            }
                        }
                        buildResultTable();
                        MainCanvas.this.changeScene((byte) 1, (byte) 0, (byte) 11, true, true);
                        MainCanvas.this.menu.matchListPanel.resetState();
                        this.stageIndex = 0;
                        return;
                    }
                    nextStage();
                    return;
                }
                MainCanvas.this.restartRound();
            } else {
                // Mode 0 clamps fightIndex at 5, the last index of its six-entry roleOrder.
                if (MainCanvas.gameMode == 0 && MainCanvas.fightIndex > 5) {
                    MainCanvas.fightIndex = 5;
                }
                if (MainCanvas.this.leftLives <= MainCanvas.this.markerTotal / 2 && MainCanvas.this.rightLives <= MainCanvas.this.markerTotal / 2 && MainCanvas.gameMode != 2) {
                    MainCanvas.this.restartRound();
                } else {
                    // Only a win (relation 1) counts as a fight won, and the first win calls
                    // randomizeDelay.
                    if ((this.relation != 0 || MainCanvas.gameMode != 2) && this.relation == 1) {
                        MainCanvas.fightIndex++;
                        if (MainCanvas.fightIndex == 1) {
                            MainCanvas.this.menu.randomizeDelay();
                        }
                    }
                    nextStage();
                }
            }
        }

        /**
         * Fills the three placings from the finished bracket. A bracket won by the player adds a
         * diamond for its hero slot, to both counters, while the slot has fewer than (difficulty +
         * 1)·3, e.g. 6 on difficulty 1; the win also counts in stats[7]. foundRow is the player's
         * placing row, or -1.
         */
        public void buildResultTable() {
            this.hitTable[0][0] = 300;
            this.hitTable[0][1] = this.stageRoles[3][0][0];
            for (int i = 0; i < MainCanvas.this.round.stageRoles[2].length; i++) {
                if (this.stageRoles[2][i][1] == 0) {
                    this.hitTable[1][0] = (short) (200 + i / 2 * 10 + i % 2);
                    this.hitTable[1][1] = this.stageRoles[2][i][0];
                }
            }
            for (int i = 0; i < this.stageRoles[1].length; i++) {
                if (this.stageRoles[1][i][1] == 2) {
                    this.hitTable[2][0] = (short) (100 + i / 2 * 10 + i % 2);
                    this.hitTable[2][1] = this.stageRoles[1][i][0];
                }
            }
            if (this.hitTable[0][1] == this.roundIndex) {
                if (MainCanvas.this.diamonds[MainCanvas.roleA % 6] < (MainCanvas.difficulty + 1) * 3) {
                    this.bonusGranted = true;
                    MainCanvas.this.diamonds[MainCanvas.roleA % 6]++;
                    MainCanvas.this.diamonds[MainCanvas.roleA % 6 + 6]++;
                } else {
                    this.bonusGranted = false;
                }
                MainCanvas.this.stats[7] = MainCanvas.this.stats[7] + 1 > 10000 ? 10000 : MainCanvas.this.stats[7] + 1;
                MainCanvas.this.saveStats();
                MainCanvas.this.saveDiamonds();
            }
            this.foundRow = -1;
            for (int i = 0; i < this.hitTable.length; i++) {
                if (this.hitTable[i][1] == this.roundIndex) {
                    this.foundRow = (byte) i;
                    break;
                }
            }
        }

        /**
         * Role ids of champion, runner-up and third, found by mapping their seats through
         * roleOrder.
         */
        public int[] getResultRoles() {
            int[] roles = new int[3];
            for (int i = 0; i < roles.length; i++) {
                roles[i] = MainCanvas.this.roleOrder[this.hitTable[i][1]];
            }
            return roles;
        }

        /**
         * Compares energies: more energy for the player is a win and less a loss; equal energy is
         * a draw, except in survival, where it is a loss. The AI is then reset, the result screen
         * starts and the round is scored.
         */
        public void decideRound() {
            if (MainCanvas.this.playerOne.getEnergy() < MainCanvas.this.playerTwo.getEnergy()) {
                this.relation = (byte) 0;
            } else if (MainCanvas.this.playerOne.getEnergy() > MainCanvas.this.playerTwo.getEnergy()) {
                this.relation = (byte) 1;
            } else if (MainCanvas.gameMode == 2) {
                this.relation = (byte) 0;
            } else {
                this.relation = (byte) -1;
            }
            MainCanvas.enemyAi.reset();
            MainCanvas.this.animTick = (byte) 0;
            MainCanvas.battlePhase = (byte) 2;
            scoreRound();
        }

        /**
         * A loss raises the right win count and gives rank 1, or rank 0 when playerOne's
         * deadReason is 1 or the opponent's energy is exactly 50. A win raises the left count and
         * gives rank 2, or rank 3 with a 1500 bonus in the mirrored case. A draw gives rank 4, and
         * resultRank picks one of the five result images.
         */
        public void scoreRound() {
            int bonus = 0;
            MainCanvas.roundTicks = (byte) (MainCanvas.roundTicks + 1);
            if (this.relation == 0) {
                MainCanvas.this.lossCount = (byte) (MainCanvas.this.lossCount + 1);
                // The count rises through the post-increment in the argument.
                MainCanvas.this.setLives(5, MainCanvas.this.rightLives++);
                if (MainCanvas.this.playerOne.deadReason != 1 && MainCanvas.this.playerTwo.energy != 50) {
                    MainCanvas.this.resultRank = (short) 1;
                } else {
                    MainCanvas.this.resultRank = (short) 0;
                }
            } else if (this.relation == 1) {
                MainCanvas.this.winCount = (byte) (MainCanvas.this.winCount + 1);
                MainCanvas.this.setLives(2, MainCanvas.this.leftLives++);
                if (MainCanvas.this.playerTwo.deadReason != 1 && MainCanvas.this.playerOne.energy != 50) {
                    MainCanvas.this.resultRank = (short) 2;
                } else {
                    MainCanvas.this.resultRank = (short) 3;
                    bonus = 1500;
                }
                int unusedIndex = 0;
                int factor;
                if (MainCanvas.difficulty == 0) {
                    factor = 6;
                } else if (MainCanvas.difficulty == 1) {
                    factor = 10;
                } else {
                    factor = 15;
                }
                // Example with energy 40 on difficulty 1 (factor 10): 30*40*10/10 = 1200. With 45
                // on the clock on difficulty 0: 15*45*6/10 = 405. A combo of 5 gives 3*5*4 = 60.
                // Rank 3 adds 1500. The sum is cast to short, which wraps above 32767.
                MainCanvas.this.strengthScore = (short) ((30 * MainCanvas.this.playerOne.energy * factor) / 10);
                MainCanvas.this.timeScore = (short) ((15 * ((MainCanvas.this.counterTens * 10) + MainCanvas.this.counterOnes) * factor) / 10);
                MainCanvas.this.comboScore = (short) (3 * MainCanvas.this.playerOne.comboCount * (MainCanvas.this.playerOne.comboCount - 1));
                // Measuring the combo count fills digitBuf, which the score panel draws.
                this.digitWidth = MainCanvas.this.measureNumberWidth(MainCanvas.this.playerOne.comboCount);
                MainCanvas.this.roundScore = (short) (MainCanvas.this.strengthScore + MainCanvas.this.timeScore + MainCanvas.this.comboScore + bonus);
                MainCanvas.logMessage("   total_score = " + ((int) MainCanvas.this.roundScore));
                MainCanvas.this.totalScore += MainCanvas.this.roundScore;
            } else {
                MainCanvas.this.resultRank = (short) 4;
            }
        }

        /**
         * Takes the last round's score back out of the run total.
         */
        public void undoScore() {
            MainCanvas.this.totalScore -= MainCanvas.this.roundScore;
        }

        /**
         * Routes play after a decided fight. Mode 0 ends the tour after its last opponent, shows
         * the prompt page after a loss and goes to the next fight after a win. Mode 1 shows the
         * match list. Mode 2 ends the run on a loss, recording the best in stats[8]. Mode 3 always
         * goes on. Every route except the loss prompt leaves through changeScene with callPoint 1,
         * which frees the battle.
         */
        public void nextStage() {
            MainCanvas.roundTicks = (byte) 0;
            switch (MainCanvas.gameMode) {
                case 0:
                    if (MainCanvas.fightIndex > MainCanvas.this.roleOrder.length - 1) {
                        MainCanvas.this.stageNo = (byte) (MainCanvas.this.stageNo + 1 > 6 ? 6 : MainCanvas.this.stageNo + 1);
                        MainCanvas.this.saveByte(MainCanvas.this.stageNo, 4);
                        MainCanvas.this.stats[6] = MainCanvas.this.stats[6] + 1 > 10000 ? 1000 : MainCanvas.this.stats[6] + 1;
                        MainCanvas.this.saveStats();
                        MainCanvas.this.changeScene((byte) 1, (byte) 0, (byte) 10, true, true);
                        return;
                    } else if (this.relation == 0) {
                        MainCanvas.this.menu.changeState((byte) 0, (byte) -1, (byte) 15);
                        // The prompt is a menu page: paint and keys reach it only outside scene 1.
                        MainCanvas.currentScene = (byte) 2;
                        return;
                    } else {
                        MainCanvas.this.changeScene((byte) 1, (byte) 4, (byte) 4, true, true);
                        return;
                    }
                case 1:
                    MainCanvas.this.changeScene((byte) 1, (byte) 0, (byte) 11, true, true);
                    return;
                case 2:
                    if (this.relation == 0) {
                        if (MainCanvas.fightIndex > MainCanvas.this.stats[8]) {
                            MainCanvas.this.stats[8] = MainCanvas.fightIndex;
                            MainCanvas.this.saveStats();
                        }
                        MainCanvas.survivalScore = MainCanvas.fightIndex;
                        MainCanvas.this.changeScene((byte) 1, (byte) 0, (byte) 9, true, true);
                        return;
                    }
                    MainCanvas.this.changeScene((byte) 1, (byte) 4, (byte) 4, true, true);
                    return;
                case 3:
                    MainCanvas.this.changeScene((byte) 1, (byte) 4, (byte) 4, true, true);
                    return;
                default:
                    return;
            }
        }

        /**
         * The world-tour opponent for the current fight; fightIndex must be below 6.
         */
        public byte currentRole() {
            MainCanvas.logMessage("getCurrentRoundRole fightcouner " + ((int) MainCanvas.fightIndex) + " rolearry  = " + MainCanvas.this.roleOrder);
            return MainCanvas.this.roleOrder[MainCanvas.fightIndex];
        }

        /**
         * Sets roleA from the player's seat and roleB from the partner in the player's pair at the
         * level being played. At level 1, a player already out keeps the old roleB. At level 2, a
         * player who went out at level 1 meets the other level-1 entry that did not move up.
         */
        public void selectOpponentRole() {
            MainCanvas.roleA = MainCanvas.this.roleOrder[this.roundIndex];
            switch (this.stageIndex) {
                case 0:
                    for (int i = 0; i < this.stageRoles[this.stageIndex].length; i += 2) {
                        if (this.stageRoles[this.stageIndex][i][0] == this.roundIndex) {
                            MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.stageIndex][i + 1][0]];
                            return;
                        }
                        if (this.stageRoles[this.stageIndex][i + 1][0] == this.roundIndex) {
                            MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.stageIndex][i][0]];
                            return;
                        }
                    }
                    return;
                case 1:
                    if (this.rowIndex == 0) {
                        return;
                    }
                    for (int i = 0; i < this.stageRoles[this.stageIndex].length; i += 2) {
                        if (this.stageRoles[this.stageIndex][i][0] == this.roundIndex) {
                            MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.stageIndex][i + 1][0]];
                            return;
                        }
                        if (this.stageRoles[this.stageIndex][i + 1][0] == this.roundIndex) {
                            MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.stageIndex][i][0]];
                            return;
                        }
                    }
                    return;
                case 2:
                    if (this.rowIndex == 1) {
                        for (int i = 0; i < this.stageRoles[this.rowIndex].length; i++) {
                            if (this.stageRoles[this.rowIndex][i][0] != this.roundIndex && this.stageRoles[this.rowIndex][i][1] == 0) {
                                MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.rowIndex][i][0]];
                                return;
                            }
                        }
                        return;
                    }
                    for (int i = 0; i < this.stageRoles[this.stageIndex].length; i += 2) {
                        if (this.stageRoles[this.stageIndex][i][0] == this.roundIndex) {
                            MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.stageIndex][i + 1][0]];
                            return;
                        }
                        if (this.stageRoles[this.stageIndex][i + 1][0] == this.roundIndex) {
                            MainCanvas.roleB = MainCanvas.this.roleOrder[this.stageRoles[this.stageIndex][i][0]];
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }

        /**
         * Six rows of two lines; row is a role index and col the side picked in setupRound.
         */
        public String getDialogue(int row, int col) {
            return new String[][]{{"\u65e0\u540d\u5c0f\u5352\uff01",
                    "\u54fc\uff0c\u53c8\u4e00\u4e2a\u4e0d\u81ea\u91cf\u529b\u7684\u5bb6\u4f19\uff01"},
                    {"\u770b\u6211\u534e\u4e3d\u7684\u6253\u8d25\u4f60\uff01",
                    "\u7acb\u523b\u7528\u5b8c\u7f8e\u7684\u821e\u6280\u5f81\u670d\u4f60\uff01"},
                    {"\u8ba9\u4f60\u77e5\u9053\u6cf0\u62f3\u7684\u5389\u5bb3\uff01",
                    "\u4e09\u79d2\u949f\u5185\u7ed3\u675f\u6218\u6597\uff01"},
                    {"\u4e0d\u8981\u5c0f\u77a7\u5973\u4eba\uff01",
                    "\u5c0f\u77a7\u5973\u4eba\u4f1a\u5403\u82e6\u5934\u7684\uff01"},
                    {"\u51b3\u6597\u5427\uff0c\u4f60\u8f93\u4e86\u8981\u8bf7\u6211\u5403\u9999\u8549\uff01",
                    "\u4f60\u77e5\u9053\u5417\uff1f\u9999\u8549\u662f\u6700\u597d\u5403\u7684\u4e1c\u897f\u54e6\uff01"},
                    {"\u5e74\u8f7b\u4eba\uff0c\u6211\u63a5\u53d7\u4f60\u7684\u6311\u6218",
                    "\u9152\u4e2d\u4e7e\u5764\u5927\uff0c\u4f55\u5fc5\u4e89\u6597\u82e6"}}[row][col];
        }

        /**
         * Same shape as getDialogue; several rows hold the same line in both columns, so the side
         * pick makes no difference there.
         */
        public String getOpponentDialogue(int row, int col) {
            return new String[][]{{"\u4e0b\u4e00\u4e2a\uff01", "\u4e0b\u4e00\u4e2a\uff01"},
                    {"\u54c8\u54c8\uff01\u6211\u662f\u6700\u70ab\u7684\u53d8\u8eab\u9017\u58eb\uff01",
                    "\u54c8\u54c8\uff01\u6211\u662f\u6700\u70ab\u7684\u53d8\u8eab\u9017\u58eb\uff01"},
                    {"\u5e05\uff01\u65e0\u654c\u7684\u6211\uff01", "\u5e05\uff01\u65e0\u654c\u7684\u6211\uff01"},
                    {"\u563b\u563b\uff0c\u8d62\u4e86\uff01\u6211\u8d62\u4e86\uff01",
                    "\u563b\u563b\uff0c\u8d62\u4e86\uff01\u6211\u8d62\u4e86\uff01"},
                    {"\u9999\u8549\u62ff\u6765\uff01\u4e0d\u8bb8\u800d\u8d56\uff01",
                    "\u591a\u5403\u70b9\u9999\u8549\u5c31\u4f1a\u50cf\u6211\u4e00\u6837\u5389\u5bb3\u4e86\uff01"},
                    {"\u4f60\u8fd8\u5dee\u90a3\u4e48\u4e00\u70b9", "\u4f60\u8fd8\u5dee\u90a3\u4e48\u4e00\u70b9"}}[row][col];
        }

        /**
         * Same shape as getDialogue, read for the end-of-fight dialogue.
         */
        public String getHintText(int row, int col) {
            return new String[][]{{"2222222222222222222222", "3222222222222222222"},
                    {"2222222222222222222222", "3222222222222222222"},
                    {"2222222222222222222222", "322222222222222222222"},
                    {"22222222222222222222222", "0222222222222222"},
                    {"22222222222222222222222", "32222222222222222222"},
                    {"2222222222222222222222222", "3222222222222222222"}}[row][col];
        }
    }
}
