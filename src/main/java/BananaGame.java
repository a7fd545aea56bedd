/*
 * Runs a small banana-throwing game that also serves as an animated title menu. A host canvas
 * calls paint with each frame's Graphics, forwards key presses and releases, and drives two update
 * paths: update moves the player during play and slides the menu carousel, and gameTick advances
 * the game clock. The phase field routes every entry point. In 0 the tree layers slide in and the
 * player rises. In 1, holding and releasing 5 charges and throws bananas at three rising balloon
 * lanes. In 15 the player drops away, word images fly in, and a ten-item carousel and a mode and
 * difficulty panel take over. The constructor's setMode call runs loadResources and resetState,
 * which fill the image fields and the banana, balloon, tree and word arrays that every draw and
 * update method indexes. Popped balloons add score and combos, and some add coins to stats[0] or
 * cards to stats[1], saved through SaveStore.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BananaGame
{

	/**
	 * Index into menuItems of the centred carousel item, kept in 0..9 by updateMenuSlide. It is
	 * static so getMenuIndex can report it without an instance.
	 */
	public static byte			menuIndex		= 0;
	Font						font			= Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	/**
	 * Every character is assumed to be 8 px wide instead of measuring the font. This width sizes
	 * menuWidth and decides when the scrolling hint has fully left the screen.
	 */
	private int					charWidth		= 8;
	private int					fontHeight		= font.getHeight( );
	public static final byte	KIND_0			= 0, KIND_1 = 1, KIND_2 = 2, KIND_3 = 3, KIND_4 = 4, KIND_5 = 5, KIND_6 = 6, KIND_7 = 7, KIND_8 = 8, KIND_9 = 9, KIND_10 = 10;
	private byte				pendingKey;
	private final byte			menuItemCount	= 10;
	private byte				menuPadding		= 10;
	private byte				textSpacing		= 6;
	/**
	 * Carousel motion: 0 at rest, -1 or 1 while the items slide. handleGameKey ignores keys until
	 * updateMenuSlide sets it back to 0.
	 */
	private byte				slideDirection	= 0;
	/**
	 * Neighbours of menuIndex, drawn beside it during a slide and recomputed with wraparound by
	 * updateMenuText.
	 */
	private byte				prevMenuItem	= 9;
	private byte				nextMenuItem	= 1;
	private final int			centerX			= 125;
	/**
	 * x of the centred menu item. It moves 15 px per update during a slide and snaps back to 125
	 * when the slide completes.
	 */
	private int					curX			= 125;
	private int					menuY			= 240;
	/**
	 * 8 * 12 * 2 + 10 * 2 = 212. Half of that, 106, is both the gap between neighbouring items and
	 * the travel that completes one slide.
	 */
	private int					menuWidth		= charWidth * 12 * 2 + menuPadding * 2;
	private int					menuItemHeight	= fontHeight + textSpacing;
	public static final byte	MODE_DEMO		= 0;
	public static final byte	MODE_SURVIVAL	= 2;
	/**
	 * Game mode: 0 is the demo, which ends after 300 play ticks or when usedMask reaches 15. 2 is
	 * survival, where losing a balloon or a banana that hits nothing ends play and shows a restart
	 * prompt.
	 */
	private byte				mode			= 0;
	final byte					phaseIdle		= 0, phaseLaunch = 1, phaseOver = 15;
	/**
	 * Screen phase read by paint, keyPressed, keyReleased, update and gameTick: 0 intro, 1 play,
	 * 15 ending and menu.
	 */
	private byte				phase			= 0;
	/**
	 * Best number of balloons popped by one banana in the current streak, shown through
	 * setBannerValue. comboTimer is set to 10 on a raise and counted down by gameTick, which
	 * clears combo eleven ticks later.
	 */
	private byte				combo			= 0;
	private byte				comboTimer;
	public static int			score			= 0;
	/**
	 * Bit set of word directions seen: startWord ORs in 1 << wordDir. Directions 0 to 3 set the
	 * low four bits; negative directions shift to bits 29 to 31, which the byte narrowing drops.
	 * So 15 means every non-negative direction has occurred.
	 */
	private byte				usedMask		= 0;
	/**
	 * Counts gameTick calls during demo play; once past 300 the round ends.
	 */
	private int					demoTimer;
	Graphics					g;
	/**
	 * Body poses. Each pose lists parts as {rect index into orangeRects, drawRegion transform, dx,
	 * dy}, which drawPlayer places relative to playerX and playerY + 38.
	 */
	byte[][][]					frameParts		=
												{
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -2 }, { 23, 0, -9, -19 }, { 20, 0, 4, -22 },
			{ 12, 0, -2, -46 }, { 24, 0, -3, -60 }, { 8, 0, -27, -5 }, { 9, 0, 30, -38 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 12, 0, -2, -46 }, { 25, 0, -3, -61 }, { 7, 0, -27, -4 }, { 9, 0, 30, -40 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -22 }, { 20, 0, 4, -25 },
			{ 12, 0, -2, -46 }, { 25, 0, -3, -61 }, { 8, 0, -27, -5 }, { 9, 0, 30, -41 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 12, 0, -2, -46 }, { 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -52 }, { 1, 0, -3, -2 }, { 23, 0, -10, -21 }, { 20, 0, 3, -24 },
			{ 12, 0, -2, -45 }, { 7, 0, -27, -4 }, { 9, 0, 29, -40 }, { 25, 0, -3, -60 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 12, 0, -2, -46 }, { 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 }, { 18, 0, 2, -38 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 12, 0, -2, -46 }, { 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 }, { 19, 0, 3, -38 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 12, 0, -2, -46 }, { 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 }, { 4, 0, 3, -38 } },
			{ { 17, 0, -17, -20 }, { 26, 0, -31, -54 }, { 12, 0, -15, -47 }, { 8, 0, -28, -3 }, { 24, 0, -16, -61 },
			{ 21, 0, -33, -24 }, { 22, 0, -51, -57 }, { 9, 0, -38, -71 }, { 0, 0, -3, -1 } },
			{ { 15, 0, -10, -23 }, { 26, 0, -15, -53 }, { 1, 0, -1, -1 }, { 25, 0, 0, -61 }, { 13, 0, 6, -41 },
			{ 7, 0, -29, -5 }, { 23, 6, -9, -30 }, { 16, 0, 5, -63 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -13, -53 }, { 1, 0, -3, -1 }, { 25, 0, 2, -61 }, { 13, 0, 6, -41 },
			{ 14, 0, -7, -23 }, { 3, 0, 16, -25 }, { 2, 0, 33, -32 }, { 7, 0, -29, -6 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 }, { 13, 0, 1, -41 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -52 }, { 1, 0, -3, -2 }, { 23, 0, -10, -21 }, { 20, 0, 3, -24 },
			{ 7, 0, -27, -4 }, { 9, 0, 29, -40 }, { 25, 0, -3, -60 }, { 13, 0, 1, -40 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 }, { 11, 0, 1, -41 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -52 }, { 1, 0, -3, -2 }, { 23, 0, -10, -21 }, { 20, 0, 3, -24 },
			{ 7, 0, -27, -4 }, { 9, 0, 29, -40 }, { 25, 0, -3, -60 }, { 11, 0, 1, -40 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -53 }, { 1, 0, -3, -1 }, { 23, 0, -9, -21 }, { 20, 0, 4, -24 },
			{ 9, 0, 30, -40 }, { 8, 0, -26, -5 }, { 24, 0, -3, -60 }, { 10, 0, 1, -42 } },
			{ { 15, 0, -9, -23 }, { 26, 0, -18, -52 }, { 1, 0, -3, -2 }, { 23, 0, -10, -21 }, { 20, 0, 3, -24 },
			{ 7, 0, -27, -4 }, { 9, 0, 29, -40 }, { 25, 0, -3, -60 }, { 10, 0, 1, -41 } } };
	/**
	 * Animations as lists of frames {pose index into frameParts, dx, dy}. Animation 0 is idle, 1
	 * is moving or diving, and 2 is the throw, whose frame 1 is the charging hold. Animations 3 to
	 * 6 are the idle variations updateIdle may pick.
	 */
	byte[][][]					animations		=
												{
			{ { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 } },
			{ { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } },
			{ { 3, 0, 0 }, { 8, 0, 0 }, { 9, 0, 0 }, { 10, 0, 0 }, { 10, 0, 0 }, { 10, 0, 0 } },
			{ { 3, 0, 0 }, { 5, 0, 0 }, { 6, 0, 0 }, { 7, 0, 0 }, { 5, 0, 0 } },
			{ { 11, 0, 0 }, { 11, 0, 0 }, { 11, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } },
			{ { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 14, 0, 0 }, { 14, 0, 0 }, { 14, 0, 0 } },
			{ { 15, 0, 0 }, { 15, 0, 0 }, { 15, 0, 0 }, { 16, 0, 0 }, { 16, 0, 0 }, { 16, 0, 0 } } };
	/**
	 * playerState is set with these same values as literals: 0 idle, 1 rising while 2 is held, 2
	 * holding or throwing, 3 diving.
	 */
	private final byte			stateIdle		= 0, stateMove = 1, stateThrow = 2, stateFall = 3;
	/**
	 * The same 18 appears as a literal in updateLaunch, where the dive speed stops growing.
	 */
	private final byte			maxFallSpeed	= 18;
	private final byte			playerStartX	= 33;
	/**
	 * Added to fallSpeed on each dive step: 2 while speeding up, -4 once the dive turns or 8 is
	 * released.
	 */
	private byte				fallStep		= 2;
	int							anim;
	int							frame;
	int							playerX			= 0;
	int							playerY;
	/**
	 * Floor for the player during play and after the ending's drop; updateLaunch clamps playerY to
	 * it.
	 */
	int							groundY			= 250;
	int							fallSpeed;
	int							playerState		= 0;
	private byte				throwFlag;
	public byte					missCount;
	/**
	 * Tree layouts. Row 0 is the layout's own origin and each later row is {rect in treeRects,
	 * transform, x, y}. drawClouds places each part at its x and y minus that origin, so row 0
	 * itself is never drawn.
	 */
	public static int[][][]		treeLayouts		=
												{
			{ { -75, -136 }, { 20, 0, 4, -106 }, { 17, 0, 5, -73 }, { 5, 0, -16, 3 }, { 7, 0, -19, -73 },
			{ 15, 0, -57, -83 }, { 13, 0, -75, -101 }, { 11, 0, -39, -136 }, { 10, 0, -43, -74 }, { 6, 0, 1, -84 } },
			{ { -72, -132 }, { 18, 0, 5, -75 }, { 19, 0, 4, -105 }, { 5, 0, -16, 3 }, { 7, 0, -19, -73 }, { 16, 0, -54, -84 },
			{ 14, 0, -72, -100 }, { 12, 0, -41, -132 }, { 9, 0, -44, -74 }, { 8, 0, 0, -84 } },
			{ { -36, -100 }, { 0, 0, -36, -100 }, { 1, 0, -13, -23 } },
			{ { -50, -142 }, { 2, 0, -50, -142 }, { 4, 0, -11, -40 }, { 3, 0, -9, 40 } },
			{ { -36, -100 }, { 0, 2, -40, -100 }, { 1, 2, -13, -23 } } };
	/**
	 * Scene entries {layout in treeLayouts, transform bits XORed into each part's transform, x,
	 * y}. Entries 0 to 2 follow treeX[2], entry 3 follows treeX[1] and entry 4 follows treeX[0].
	 */
	int[][]						trees			=
												{ { 4, 0, 40, 175 }, { 2, 0, 70, 175 }, { 2, 0, 180, 190 }, { 3, 0, 90, 95 }, { 0, 0, -15, 5 } };
	/**
	 * Resting x of the three tree layers; resetState assigns a new array here before any use.
	 */
	private byte[]				treeBaseX		=
												{ -10, -28, 47 };
	/**
	 * Current x of the three tree layers. updateStartPhase moves them from -100 to their rest + 43
	 * and back; treeY stays 0.
	 */
	private int[]				treeX;
	private int[]				treeY;
	int							introCounter	= 1;
	int							introStep;
	/**
	 * Banana spin poses, each a list of parts {rect in bananaRects, transform, dx, dy}.
	 * bananaFrames advances one pose per paint, so a flying banana turns through all four.
	 */
	private final int[][][]		bananaParts		=
												{
			{ { 1, 0, -18, -6 }, { 0, 0, 0, -18 } },
			{ { 1, 5, -7, -18 }, { 0, 5, -6, 0 } },
			{ { 0, 3, -19, -6 }, { 1, 3, 0, -7 } },
			{ { 0, 6, -18, -18 }, { 1, 6, -6, 0 } } };
	private byte[][]			bananaFrames	=
												{ { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 } };
	/**
	 * Banana hit box {dx, dy, width, height} relative to the banana position, tested against every
	 * balloon box in updateBananas.
	 */
	private final byte[]		bananaHitBox	=
												{ -12, -11, 23, 21 };
	private final byte			maxBananas		= 4;
	private int[]				bananaFrame		= new int[4];
	private int[]				bananaX			= new int[4];
	private int[]				bananaY			= new int[4];
	/**
	 * Charge level 0 to 2. It chooses the throw strength in releaseBanana and the aim ring colours
	 * in drawAim.
	 */
	private byte				powerLevel;
	private boolean[]			bananaActive	= new boolean[4];
	private byte[]				bananaHits		= new byte[4];
	/**
	 * Banana slot reserved by findFreeBanana when charging starts, and set to -1 once
	 * releaseBanana fires it.
	 */
	private byte				freeBanana;
	/**
	 * Per-banana velocity and acceleration, applied once per gameTick by updateBananas.
	 */
	private int[]				bananaVx		= new int[4];
	private int[]				bananaAx		= new int[4];
	private int[]				bananaVy		= new int[4];
	private int[]				bananaAy		= new int[4];
	/**
	 * Four balloon colours plus, at index 4, the highlight overlay.
	 */
	private Image[]				balloonImages	= new Image[5];
	private final byte			balloonCount	= 3;
	private boolean[]			balloonActive	= new boolean[3];
	/**
	 * Per-lane balloon state: 0 rising intact, 1 just hit, 2 popping while its word flies.
	 * drawEffect moves 1 to 2, and resetSlot frees the lane.
	 */
	private byte[]				balloonState	= new byte[3];
	/**
	 * Lane x each balloon returns to; balloonX drifts away from it.
	 */
	private final int[]			balloonBaseX	=
												{ 87, 117, 147 };
	private int[]				balloonX		=
												{ 87, 117, 147 };
	/**
	 * A start y of 350 parks balloons below the 320 px screen until they rise into view.
	 */
	private int[]				balloonY		=
												{ 350, 350, 350 };
	/**
	 * Sideways drift speed, lowered by 1 each tick, and its sign in balloonDir: -1, 0 or 1.
	 */
	private byte[]				balloonDrift	= new byte[3];
	private byte[]				balloonDir		= new byte[3];
	private int[]				balloonColor	= new int[3];
	private byte[]				balloonSpeed	= new byte[3];
	/**
	 * hitCount / 50 capped at 2. It picks the speedChances row, so balloons rise faster as hits
	 * accumulate.
	 */
	private byte				speedStage;
	/**
	 * Two balloon hit boxes {dx, dy, width, height}, one tall and one wide; a banana overlapping
	 * either counts as a hit.
	 */
	private final byte[][]		balloonHitBoxes	=
												{
			{ 14, 4, 24, 51 },
			{ 4, 12, 44, 33 }, };
	private final byte[]		highlightOffset	=
												{ 8, 7 };
	private final byte			wordCount		= 6;
	Image[]						wordImages		= new Image[6];
	private int[]				wordX			= new int[6];
	private int[]				wordY			= new int[6];
	private int[]				wordKind		= new int[6];
	/**
	 * These match the literals -20, 5 and 10 that startWord and updateWord use for a popped word's
	 * launch speed, gravity and sideways speed.
	 */
	private final byte			wordJumpSpeed	= -20, wordGravity = 5, wordSideSpeed = 10;
	private byte[]				wordVy			= new byte[6];
	private byte[]				wordVx			= new byte[6];
	private byte[]				wordDir			= new byte[6];
	private byte[]				wordFlags;
	/**
	 * Resting x of the six ending words. updateWords eases words toward these values, and
	 * updateBounce snaps a shaken word back to its value.
	 */
	private final int[]			wordTargetX		=
												{ 20, 70, 120, 170, 124, 9 };
	/**
	 * Nine ring points around the aim centre, starting straight up and going round with offsets of
	 * 12 on the axes and 8 on the diagonals. drawTriangles fans consecutive pairs, so eight
	 * triangles close the ring.
	 */
	private final byte[]		aimPoints		=
												{ 0, -12, -8, -8, -12, 0, -8, 8, 0, 12, 8, 8, 12, 0, 8, -8, 0, -12 };
	private int					aimWidth		= 100, aimHeight = 50;
	/**
	 * Triangles filled in the current charge level, 0 to 8, raised by chargeSpeed on each hold
	 * update.
	 */
	private byte				chargeStep		= 0;
	private byte				chargeSpeed;
	/**
	 * Ring colours by powerLevel. drawAim paints the full ring in the previous level's colour and
	 * the filled part in the current level's colour.
	 */
	private int[]				powerColors		=
												{ 0x00ff00, 0xff0000, 0xffffff };
	/**
	 * Levels completed during this hold; charging stops once it reaches 2.
	 */
	private byte				chargeLevels;
	/**
	 * Per-lane frame counters for the hit burst and, below, the smoke of a popped balloon;
	 * startWord sets both to 0.
	 */
	byte[]						hitFrame		=
												{ 0, 0, 0 };
	int[]						hitX			= new int[3];
	int[]						hitY			= new int[3];
	/**
	 * Burst layouts using the same scheme as treeLayouts: row 0 is an origin, later rows are {rect
	 * in hitEffectRects, transform, x, y}.
	 */
	byte[][][]					hitEffectLayouts =
												{
			{ { -11, -12 }, { 7, 0, -11, -12 } },
			{ { -18, -19 }, { 0, 0, -18, -19 } },
			{ { -26, -21 }, { 1, 0, -15, -21 }, { 2, 0, 8, -19 }, { 3, 0, -26, -4 }, { 4, 0, -17, 12 }, { 5, 0, 3, 14 },
			{ 6, 0, 15, -1 } } };
	/**
	 * Burst frames {layout, dx, dy}; frame i uses layout i.
	 */
	byte[][]					hitEffectFrames	=
												{ { 0, 0, 0 }, { 1, -7, -7 }, { 2, -15, -9 } };
	byte[]						smokeFrame		=
												{ 0, 0, 0 };
	byte[]						smokeOffsetX	= new byte[3];
	byte[]						smokeOffsetY	= new byte[3];
	/**
	 * Smoke layouts in the same origin-then-parts scheme, cut from smokeRects.
	 */
	byte[][][]					smokeLayouts	=
												{
			{ { -22, -23 }, { 1, 0, -22, -23 } },
			{ { -24, -23 }, { 0, 0, -24, -23 } },
			{ { -28, -24 }, { 8, 0, -6, -5 }, { 9, 0, -1, -5 }, { 7, 0, 3, -4 }, { 5, 0, -17, 14 }, { 4, 0, -28, 5 },
			{ 2, 0, -15, -24 }, { 6, 0, 13, 11 }, { 5, 0, 12, -15 } } };
	byte[][]					smokeFrames		=
												{ { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } };
	int							originX, originY, extentX, extentY;
	short[][][]					panelLayouts	=
												{
			{ { 77, 4, 0 }, { 136, 32, 0 }, { 26, 61, 0 } },
			{ { 93, 36, 0 }, { 12, 7, 0 } } };
	Image						groundImage, arrowImage, backImage, pauseImage;
	WDHMIDlet					midlet;
	MainCanvas					canvas;
	Random						random;
	/**
	 * Bottom-line hint scrolled by paint; loadResources picks one of two texts by mode.
	 */
	private String				hint			= "\u63095\u952e\u84c4\u529b\uff0c\u63090\u952e\u8df3\u8fc7";
	/**
	 * Paints left before the hint scrolls again. While it is negative, the hint moves 6 px per
	 * paint; once the hint leaves the screen it is set back to 60.
	 */
	byte						hintDelay;
	private int					hintX			= 88;
	private String[]			helpLines;
	Image[]						goldImages;
	Image						cardImage, goldSmallImage, cardSmallImage;
	int[][]						orangeRects;
	int[][]						bananaRects;
	Image						orangeImage, bananaImage;
	static int[][]				treeRects;
	static Image				treeImage;
	int[][]						hitEffectRects;
	int[][]						smokeRects;
	Image						hitEffectImage, smokeImage;
	/**
	 * Scratch values for the part drawPlayer is currently drawing.
	 */
	int							partIndex, partTransform, partX, partY;
	/**
	 * Coin animation state: goldFrame runs 0..3 and back, goldReverse marks the backward half, and
	 * goldFlip toggles after each round trip and is passed as the draw transform.
	 */
	byte						goldFrame, goldFlip;
	boolean						goldReverse;
	/**
	 * Offsets of the five coins drawn for a gold reward, each in -24..24, re-rolled whenever a
	 * gold balloon spawns.
	 */
	int[][]						goldOffsets		= new int[5][2];
	/**
	 * Counts paints in 0..11 while full charge shows; even values draw the light blink colour.
	 */
	byte						blinkCounter;
	/**
	 * Countdown that shakes the last tree entry. Values 7 to 4 draw layout 1 shifted 3 px right
	 * and 4 px down; values 3 to 1 draw layout 0.
	 */
	byte						treeShake;
	/**
	 * Transform sequence cycled by spinFrame while word 4 slides in during the ending.
	 */
	private int[]				spinTransforms	=
												{ 6, 0, 5, 3 };
	private int					spinFrame, spinHalfW, spinHalfH;
	/**
	 * Counter wrapping through 0..99; its parity jitters the menu arrows by 1 px.
	 */
	byte						tick;
	private final byte			menuClosed		= 0, menuOpen = 1;
	byte						introPhase		= 0;
	private final byte			overFall		= 0, overWords = 1, overRise = 2, overMenu = 3, overEnd = 4;
	private byte				overStep		= 0;
	boolean						paused;
	/**
	 * Ending step: 0 the player falls off screen, 1 words fly in, 2 the player rises, 3 idle
	 * antics with the menu active, 4 the survival game-over prompt.
	 */
	byte						overState		= 0;
	/**
	 * autoAction is the key updateRandomAction acts as holding (1 up, 2 throw, 3 dive, 0 none);
	 * autoTimer is the ticks left until it releases that key.
	 */
	private byte				autoAction		= 0, autoTimer = 0;
	/**
	 * hitCount counts every hit and drives speedStage; spawnCount counts spawned balloons and
	 * restarts after the 50th.
	 */
	int							hitCount, spawnCount;
	/**
	 * Word kinds past the six word images, marking a gold or card reward in wordKind.
	 */
	int							goldWord		= 6, cardWord = 7;
	/**
	 * Per-lane reward flags set at spawn and cleared by startWord when that lane's balloon is hit.
	 * A balloon that escapes leaves its flag set for the lane's next balloon.
	 */
	byte[]						carriesGold, carriesCard;
	/**
	 * Per speedStage, {limit for speed 4, limit for speed 6} against a roll of 0..99. Row 0 gives
	 * 34% speed 4, 33% speed 6 and 33% speed 8; row 2 gives 26%, 25% and 49%.
	 */
	final int[][]				speedChances	=
												{ { 34, 67 }, { 26, 76 }, { 26, 51 } };
	/**
	 * Per-word ending state: 0 sweeping left, 1 easing back right, 2 settled.
	 */
	private byte[]				wordState;
	/**
	 * Left turning points the sweeping words clamp to before easing right.
	 */
	private byte[]				wordBackX;
	private byte				wordStage;
	/**
	 * updateBounce state: the word being shaken, ticks left and the current step sign.
	 */
	byte						shakeTimer, shakeDir;
	byte						shakeWord		= -1;
	boolean						shaking;
	/**
	 * Help lines. Entries 0 to 9 follow menuItems by menuIndex, and entries 10 to 13 follow
	 * modeNames through selectedMode + menuItems.length.
	 */
	String[]					helpTexts		=
												{
			"\u9009\u62e9\u6e38\u620f\u6a21\u5f0f\u548c\u6e38\u620f\u96be\u5ea6\u5e76\u5f00\u59cb\u6e38\u620f\u3002",
			"\u8f7b\u677e\u641e\u7b11\u7684\u7838\u6c14\u7403\u5c0f\u6e38\u620f\uff0c\u53ef\u4ee5\u83b7\u5f97\u91d1\u5e01\u548c\u6218\u9017\u5361\u5956\u52b1\u3002",
			"\u8d2d\u4e70\u5404\u79cd\u8d85\u503c\u9053\u5177\u548c\u5b9d\u77f3\uff0c\u8ba9\u4f60\u7684\u89d2\u8272\u8d8a\u6765\u8d8a\u5f3a\u3002",
			"\u8bbe\u7f6e\u6e38\u620f\u97f3\u4e50\u97f3\u91cf\u548c\u6e38\u620f\u96be\u5ea6\u3002",
			"\u6e38\u620f\u5185\u64cd\u4f5c\u7cfb\u7edf\u7684\u8bf4\u660e\u548c\u63d0\u793a\u3002",
			"\u6e38\u620f\u53d1\u884c\u5546\u548c\u5f00\u53d1\u5546\u7684\u4fe1\u606f\u3002",
			"\u67e5\u770b\u5728\u4e91\u6e38\u4e16\u754c\uff0c\u751f\u5b58\u6311\u6218\uff0c\u8ff7\u4f60\u6e38\u620f\u4e2d\u7684\u79ef\u5206\u6392\u884c\u699c\u3002",
			"\u6e05\u7a7a\u9009\u4e2d\u89d2\u8272\u7684\u5b9d\u77f3\u6863\u6848\uff0c\u628a\u4eba\u7269\u6062\u590d\u6210\u521d\u59cb\u72b6\u6001\u3002",
			"\u9000\u51fa\u6e38\u620f\u3002",
			"\u8bbf\u95ee\u6e38\u620f\u4e2d\u5fc3,\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
			"\u524d\u5f80\u4e16\u754c\u5404\u5730\u6311\u6218\u5404\u4f4d\u6b66\u9017\u6218\u58eb\u3002",
			"\u53c2\u52a0\u683c\u6597\u4e4b\u738b\u6b66\u9017\u4f1a\uff0c\u6700\u7ec8\u593a\u53d6\u6b66\u9017\u795e\u7684\u79f0\u53f7\uff0c\u8d62\u5f97\u5c5e\u4e8e\u6b66\u9017\u795e\u7684\u5956\u52b1\u3002",
			"\u9762\u5bf9\u4e0d\u65ad\u524d\u6765\u6311\u6218\u7684\u6b66\u9017\u6218\u58eb\uff0c\u6311\u6218\u751f\u5b58\u7684\u6781\u9650\uff0c\u5e76\u80fd\u83b7\u5f97\u5c5e\u4e8e\u4f60\u7684\u5956\u52b1\u3002",
			"\u81ea\u7531\u7ec3\u4e60\u5404\u79cd\u6b66\u9017\u7edd\u6280\uff0c\u953b\u70bc\u81ea\u5df1\u7684\u64cd\u4f5c\u6280\u5de7\u3002" };
	private String[]			menuItems		=
												{ "\u5f00\u59cb\u6e38\u620f", "\u8ff7\u4f60\u6e38\u620f", "\u8d85\u7ea7\u5546\u5e97",
			"\u8bbe  \u7f6e", "\u5e2e  \u52a9", "\u5173  \u4e8e", "\u6218\u7ee9\u4e00\u89c8",
			"\u5b9d\u77f3\u6e05\u7a7a", "\u9000  \u51fa", "QQ\u6e38\u620f\u4e2d\u5fc3" };
	/**
	 * 125 - (212 >> 2) - 3 = 69, the left edge of the carousel frame, computed once from the
	 * initial curX.
	 */
	int							menuLeft		= curX - ( menuWidth >> 2 ) - 3;
	final byte					focusMode		= 0, focusDifficulty = 1;
	static final byte			GAME_WORLD		= 0;
	static final byte			GAME_SURVIVAL	= 2;
	static final byte			GAME_TOURNAMENT	= 1;
	static final byte			GAME_PRACTICE	= 3;
	final byte					panelMenu		= 0, panelMode = 1;
	/**
	 * Mode names indexed by selectedMode, in the order of the GAME_ constants; index 1 needs a
	 * card before it starts.
	 */
	String[]					modeNames		=
												{ "\u4e91\u6e38\u4e16\u754c", "\u6b66\u9017\u5927\u4f1a", "\u751f\u5b58\u6311\u6218",
			"\u81ea\u7531\u4fee\u70bc" };
	String[]					difficultyNames	=
												{ "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be" };
	byte						focus;
	byte						selectedMode;
	byte						panel;
	/**
	 * Dialog states for the mode panel; dialogLines row (state - 1) holds each state's text.
	 */
	final byte					dialogNone		= -1, dialogNoCard = 1, dialogConfirm = 2, dialogWelcome = 3;
	private byte				dialogState		= -1;
	/**
	 * Paints the welcome dialog has been shown. drawModePanel counts them and gameTick reads the
	 * count.
	 */
	private byte				dialogTimer;
	String[][]					dialogLines;
	Image[]						digitImages;

	public BananaGame( WDHMIDlet midlet, MainCanvas canvas, int startMode )
	{
		this.midlet = midlet;
		this.canvas = canvas;
		// Seeded from the clock; drives idle picks, balloon colours, speeds and drift, word kinds
		// and the ending antics.
		random = new Random( System.currentTimeMillis( ) );
		canvas.onTick( 2 );
		// Loads images and resets every round field before the first paint.
		setMode( startMode );
	}

	/**
	 * Stores the mode and reloads through loadResources. Images load only when the mode is 0;
	 * resetState always runs and puts phase back to 0.
	 */
	public void setMode( int next )
	{
		mode = ( byte ) next;
		loadResources( );
	}

	public static byte getMenuIndex( )
	{
		return menuIndex;
	}

	public void paint( Graphics g )
	{
		// Each paint's Graphics is kept for every draw helper here.
		this.g = g;
		// Clears the 240 by 320 screen to the sky colour before the phase draws over it.
		g.setColor( 0x5b8bd0 );
		g.fillRect( 0, 0, 240, 320 );
		switch ( phase )
		{
			case 0:
			case 1:
				// Layers draw back to front: backdrop, trees, bananas, player, balloons, then the
				// aim ring on top.
				drawBackground( );
				drawClouds( );
				drawBananas( );
				drawPlayer( );
				drawSlots( );
				drawAim( );
				if ( score > 0 ) drawScore( score, 220, 10 );

				canvas.drawComboBanner( 0 );
				// Card and coin counters appear on the bottom row only during play and while no
				// dialog is open.
				if ( phase == 1 && dialogState == -1 )
				{
					MainCanvas.drawImage( cardSmallImage, 50, 298, 20, 0 );
					canvas.drawText( "" + canvas.stats[1], 52 + cardSmallImage.getWidth( ), 300, 20, 0,
							0xfff08c, true );
					MainCanvas.drawImage( goldSmallImage, 50 + cardSmallImage.getWidth( ) + 36, 300, 20, 0 );
					canvas.drawText( "" + canvas.stats[0], 109 + goldSmallImage.getWidth( ), 300, 20, 0,
							0xfff08c, true );
				}
				// playerY equals exactly 130 only after the intro rise finishes, so the help text
				// replaces the scrolling hint until 0 is pressed.
				if ( phase == 0 && playerY == 130 )
				{
					drawHelp( 40, 50 );
					break;
				}
				if ( hintDelay < 0 )
				{
					hintX -= 6;
					// The hint's width is estimated as charWidth per character plus 3. Once the
					// text is fully past the left edge, it restarts at the right edge after 60
					// paints.
					if ( hintX < -( hint.length( ) * charWidth + 3 ) )
					{
						hintX = 240;
						hintDelay = 60;
					}
					canvas.drawText( hint, hintX, 280, 20, 0, 0xffffff, true );
					break;
				}
				hintDelay--;
				break;

			case 15:
				// The mode panel replaces the whole scene.
				if ( panel == 1 )
				{
					drawModePanel( 20, 160 );
					return;
				}
				drawBackground( );
				drawClouds( );
				drawBananas( );
				drawPlayer( );
				drawWords( );
				// Survival's ending stops at overState 4 and shows the score and a restart prompt
				// instead of the menu.
				if ( mode == 2 && overState == 4 )
				{
					canvas.drawText( "\u6e38 \u620f \u7ed3 \u675f \uff01", 75, 70, 20, 0, 0xfff08c, true );
					canvas.drawText( "\u6700\u540e\u5f97\u5206: " + score, 75, 100, 20, 0, 0xfff08c, true );
					canvas.drawText( "\u662f\u5426\u91cd\u65b0\u5f00\u59cb? ", 66, 130, 20, 0, 0xfff08c, true );
					MainCanvas.menuPanel.drawLeftButton( );
					MainCanvas.menuPanel.drawButtonOne( );
					break;
				}
				drawMenuPanel( );
				break;
			default:
				break;
		}
	}

	private void drawHelp( int x, int y1 )
	{
		for ( int i = 0; i < helpLines.length; i++ )
		{
			canvas.drawText( helpLines[i], x, y1 + i * 22, 20, 0, 0xfff08c, true );
		}
		canvas.drawText( "\u63090\u952e\u7ee7\u7eed", 84, 280, 20, 0, 0xffffff, true );
	}

	public void keyPressed( int key )
	{
		switch ( phase )
		{
			case 0:
				// 48 is the MIDP key code of the 0 key; 53, 50, 56, 52 and 54 below are 5, 2, 8, 4
				// and 6.
				if ( key == 48 )
				{
					// With the help showing, 0 starts play; otherwise it skips the intro straight
					// to the ending.
					if ( playerY == 130 )
					{
						phase = 1;
						return;
					}
					// Ending entry sequence, repeated in gameTick, updateBananas, updateSlots and
					// resetSlot: clear the round, start the downward dive as key 8 would, park the
					// words off the right edge, then switch to phase 15.
					mode = 0;
					resetRound( );
					handleStartKey( -2 );
					resetWords( );
					phase = 15;
				}
				break;
			case 1:
				if ( key == 48 )
				{
					mode = 0;
					resetRound( );
					handleStartKey( -2 );
					resetWords( );
					phase = 15;
					return;
				}
				// Other keys go to the press handler; keyReleased completes them through
				// handleFireKey.
				handleStartKey( key );
				break;
			case 15:
				// In survival only the prompt's keys count, and only once the fall has reached
				// overState 4.
				if ( mode == 2 )
				{
					if ( overState == 4 )
					{
						switch ( key )
						{
							// -22 hands control back through canvas.menu.changeState, while -21,
							// -5 or 5 clear the score and reload survival.
							case -22:
								canvas.menu.changeState( ( byte ) 0, ( byte ) 7, ( byte ) 21 );
								break;
							case -21:
							case -5:
							case 53:
								score = 0;
								setMode( 2 );
								break;
							default:
								break;
						}
					}
					return;
				}

				MainCanvas.logMessage( " gameoverprocessstate = " + overState );
				// Keys are ignored until overState reaches 2, when the words have settled and the
				// player starts rising.
				if ( overState < 2 ) return;
				if ( panel == 0 )
				{
					handleGameKey( key );
					break;
				}
				if ( panel == 1 )
				{
					handleMenuKey( key );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only play handles releases, which is where a charged throw fires.
	 */
	public void keyReleased( int key )
	{
		switch ( phase )
		{
			case 1:
				handleFireKey( key );
				break;
			default:
				break;
		}
	}

	/**
	 * Per-frame motion separate from gameTick: the player during play, the carousel slide in the
	 * ending. During the intro and the ending the player is moved from gameTick instead.
	 */
	public void update( )
	{
		switch ( phase )
		{
			case 1:
				updatePhase( );
				break;
			case 15:
				updateMenuSlide( );
				break;
			default:
				break;
		}
	}

	private void loadResources( )
	{
		canvas.prepareScreen( );
		// The demo and the other modes get different hint texts.
		if ( mode == 0 )
			hint = "\u63095\u952e\u84c4\u529b\uff0c\u63090\u952e\u8df3\u8fc7";
		else
			hint = "\u63095\u952e\u84c4\u529b\uff0c\u63090\u952e\u9000\u51fa";

		canvas.showComboBanner( ( short ) 25, ( short ) 70 );
		// Images load only in mode 0; in other modes the image fields keep whatever this instance
		// already holds.
		if ( mode == 0 )
		{
			loadTreeImage( );
			loadOrangeSprites( );
			canvas.onTick( 2 );
			loadBalloonImages( );
			loadHitEffects( );
			loadWordImages( );
			canvas.onTick( 2 );
			try
			{
				groundImage = canvas.loadImageOrNull( "/pfmenu/ground.thumb" );
				arrowImage = canvas.loadImageOrNull( "/pfmenu/arrow.thumb" );
				backImage = canvas.loadImageOrNull( "/pfmenu/back.thumb" );
				canvas.onTick( 2 );
				canvas.onTick( 2 );
				digitImages = new Image[10];
				for ( int i = 0; i < digitImages.length; i++ )
				{
					digitImages[i] = canvas.loadImageOrNull( "/UI/n" + i + ".thumb" );
				}
				canvas.onTick( 2 );
				pauseImage = canvas.loadImageOrNull( "/UI/pause4.thumb" );
				goldImages = new Image[4];
				for ( int i = 0; i < goldImages.length; i++ )
				{
					goldImages[i] = canvas.loadImageOrNull( "/sms/gold" + i + ".thumb" );
				}
				cardImage = canvas.loadImageOrNull( "/sms/products1.thumb" );
				goldSmallImage = canvas.loadImageOrNull( "/sms/gold_s.thumb" );
				cardSmallImage = canvas.loadImageOrNull( "/sms/card_s.thumb" );
				goldFrame = 0;
				goldFlip = 0;
				goldReverse = false;
			}
			catch ( Exception ex )
			{
				ex.printStackTrace( );
			}
		}

		// Runs in every mode, after any loading.
		resetState( );
	}

	private void resetState( )
	{
		hitCount = 0;
		introPhase = 0;
		combo = 0;
		usedMask = 0;
		// Resting layer positions that the intro slides toward and resetRound snaps back to.
		treeBaseX = new byte[] { -10, -28, -47 };
		// The layers start 100 px off the left edge so the intro can slide them in.
		treeX = new int[] { -100, -100, -100 };
		treeY = new int[] { 0, 0, 0 };
		introCounter = 1;
		introStep = 0;
		demoTimer = 0;
		panel = 0;
		fallStep = 2;
		anim = 0;
		frame = 0;
		playerX = 0;
		// Starting below the 320 px screen lets the intro rise bring the player up.
		playerY = 340;
		fallSpeed = 0;
		playerState = 0;
		throwFlag = 0;
		missCount = 0;
		overState = 0;
		bananaX = null;
		bananaX = new int[4];
		bananaY = new int[4];
		powerLevel = 0;
		bananaActive = new boolean[4];
		freeBanana = 0;
		bananaVx = new int[4];
		bananaAx = new int[4];
		bananaVy = new int[4];
		bananaAy = new int[4];
		bananaHits = new byte[4];
		chargeSpeed = 1;
		canvas.onTick( 2 );
		balloonActive = new boolean[3];
		balloonState = new byte[3];
		// Balloons return to their lane x and are parked below the screen.
		balloonX[0] = 87;
		balloonX[1] = 117;
		balloonX[2] = 147;
		balloonY[0] = 350;
		balloonY[1] = 350;
		balloonY[2] = 350;
		balloonDrift = new byte[3];
		balloonDir = new byte[3];
		balloonColor = new int[3];
		wordState = new byte[6];
		// Turning points the ending words sweep to before easing right.
		wordBackX = new byte[] { 15, 46, 92, 127, 107, 20 };
		wordStage = 0;
		score = 0;
		menuIndex = 0;
		updateMenuText( );
		phase = 0;
		combo = 0;
		canvas.setBannerValue( combo, ( byte ) 1 );
		System.gc( );
		canvas.onTick( 2 );
		String introduce = "\u5c0f\u6e38\u620f";
		if ( mode == 2 )
			introduce = "\u63095\u952e\u84c4\u529b\uff0c\u677e\u5f005\u952e\u6295\u63b7\u9999\u8549\u6f0f\u6389\u4e00\u4e2a\u6c14\u7403\u6216\u8005\u63b7\u7a7a\u4e00\u6839\u9999\u8549\uff0c\u6e38\u620f\u7ed3\u675f\u3002\u6e38\u620f\u4e2d\u63090\u952e\u9000\u51fa\u6e38\u620f\uff0c\u63090\u952e\u8fdb\u5165\u4e3b\u83dc\u5355";
		else if ( mode == 0 )
			introduce = "\u5c0f\u6e38\u620f\u6f14\u793a\uff01|\u63095\u952e\u84c4\u529b\uff0c\u677e\u5f005\u952e\u6295\u63b7\u9999\u8549\u51fb\u6253\u51fa\u6240\u6709\u6587\u5b57\u6216\u800530\u79d2\u540e\u6e38\u620f\u7ed3\u675f\u3002\u6e38\u620f\u4e2d\u63090\u952e\u9000\u51fa\u6e38\u620f\uff0c\u8fdb\u5165\u4e3b\u83dc\u5355";
		// Wraps the help text to 170 px for drawHelp; survival and the demo each get their own
		// text.
		helpLines = MainCanvas.wrapText( introduce, 170 );
		// Dialog texts in dialogState order: no card, confirm with the current card count,
		// welcome.
		String[] strings = new String[] {
				"\u8fdb\u5165\u6b66\u9017\u5927\u4f1a\u9700\u8981\u6218\u9017\u5361\u4e00\u5f20,\u60a8\u7684\u6218\u9017\u5361\u4e0d\u8db3,\u662f\u5426\u53bb\u5546\u5e97\u8d2d\u4e70?",
				cardQuestion( ),
				"\u6b22\u8fce\u60a8\u6765\u5230\u6b66\u9017\u5927\u4f1a!" };
		dialogLines = new String[strings.length][];
		for ( int i = 0; i < strings.length; i++ )
			dialogLines[i] = MainCanvas.wrapText( strings[i], 160 );
		dialogState = -1;
		carriesGold = new byte[3];
		carriesCard = new byte[3];
		canvas.setBannerValue( combo, ( byte ) 1 );
		System.gc( );
		Thread.yield( );
	}

	/**
	 * Clears bananas and balloons and puts the trees at rest and the player at x 33, while leaving
	 * score, coins, speedStage and the words alone. It runs just before every switch to phase 15.
	 */
	private void resetRound( )
	{
		introPhase = 0;
		combo = 0;
		usedMask = 0;
		playerX = 33;
		// Trees snap to their resting layer positions.
		for ( int i = 0; i < treeBaseX.length; i++ )
			treeX[i] = treeBaseX[i];
		introCounter = 0;
		bananaX = null;
		bananaX = new int[4];
		bananaY = new int[4];
		powerLevel = 0;
		bananaActive = new boolean[4];
		freeBanana = 0;
		bananaVx = new int[4];
		bananaAx = new int[4];
		bananaVy = new int[4];
		bananaAy = new int[4];
		canvas.clearKeys( );
		balloonActive = new boolean[3];
		balloonState = new byte[3];
		balloonX[0] = 87;
		balloonX[1] = 117;
		balloonX[2] = 147;
		for ( int i = 0; i < balloonY.length; i++ )
			balloonY[i] = 350;
		balloonDrift = new byte[3];
		balloonDir = new byte[3];
		balloonColor = new int[3];
		System.gc( );
	}

	private void loadOrangeSprites( )
	{
		// Source rectangles {x, y, width, height} on the sprite sheet, indexed by the first value
		// of each frameParts part.
		orangeRects = new int[][] {
				{ 77, 126, 39, 18 },
				{ 81, 107, 35, 18 },
				{ 99, 74, 31, 33 },
				{ 81, 81, 17, 15 },
				{ 82, 68, 16, 10 },
				{ 100, 49, 19, 24 },
				{ 82, 52, 18, 13 },
				{ 101, 22, 27, 27 },
				{ 74, 22, 26, 27 },
				{ 108, 0, 22, 21 },
				{ 88, 1, 19, 20 },
				{ 68, 1, 19, 20 },
				{ 49, 22, 23, 26 },
				{ 48, 1, 19, 20 },
				{ 49, 50, 24, 13 },
				{ 58, 63, 23, 35 },
				{ 43, 99, 33, 40 },
				{ 33, 64, 25, 33 },
				{ 18, 133, 17, 10 },
				{ 1, 133, 16, 10 },
				{ 2, 104, 40, 28 },
				{ 4, 89, 25, 14 },
				{ 1, 56, 31, 33 },
				{ 29, 38, 19, 20 },
				{ 1, 48, 27, 7 },
				{ 1, 39, 27, 8 },
				{ 0, 0, 47, 38 },
		};
		try
		{
			orangeImage = canvas.loadImageOrNull( "/pfmenu/orang.thumb" );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
			System.out.println( "create orang module error " );
		}
		// These three are orangeRects entries 5, 6 and 9.
		bananaRects = new int[][] { { 100, 49, 19, 24 }, { 82, 52, 18, 13 }, { 108, 0, 22, 21 } };
		// bananas are cut from the orange sprite sheet
		bananaImage = orangeImage;
	}

	/**
	 * Static, so the tree sheet and its rects are shared by every instance. Image.createImage is
	 * called directly, so a failure prints the error and leaves treeImage as it was.
	 */
	public static void loadTreeImage( )
	{
		treeRects = new int[][] {
				{ 399, 104, 72, 77 },
				{ 449, 4, 22, 90 },
				{ 347, 1, 102, 102 },
				{ 371, 103, 28, 52 },
				{ 348, 103, 21, 80 },
				{ 304, 4, 43, 179 },
				{ 235, 81, 65, 88 },
				{ 259, 4, 43, 77 },
				{ 171, 81, 64, 89 },
				{ 210, 4, 50, 77 },
				{ 162, 4, 47, 76 },
				{ 127, 100, 44, 64 },
				{ 81, 100, 46, 64 },
				{ 1, 106, 79, 31 },
				{ 1, 76, 76, 30 },
				{ 105, 51, 56, 48 },
				{ 106, 1, 55, 50 },
				{ 75, 1, 30, 69 },
				{ 46, 1, 30, 69 },
				{ 1, 38, 45, 37 },
				{ 1, 1, 45, 37 }, };
		try
		{
			treeImage = Image.createImage( "/pfmenu/tree.thumb" );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
			System.out.println( " \u521b\u5efa\u6930\u6811\u56fe\u7247\u9519\u8bef" );
		}
	}

	private void loadHitEffects( )
	{
		// Burst rectangles {x, y, width, height}, indexed by the first value of each
		// hitEffectLayouts part.
		hitEffectRects = new int[][] { { 0, 0, 36, 36 },
				{ 39, 1, 6, 6 },
				{ 38, 8, 6, 9 },
				{ 38, 18, 6, 7 },
				{ 38, 26, 7, 7 },
				{ 48, 0, 8, 8 },
				{ 59, 0, 7, 7 },
				{ 47, 9, 21, 24 } };
		System.gc( );
		try
		{
			hitEffectImage = canvas.loadImageOrNull( "/pfmenu/hiteffect.thumb" );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
			System.out.println( " \u521b\u5efa\u51fb\u6253\u7279\u6548\u56fe\u7247\u9519\u8bef" );
		}
		// Smoke rectangles in the same form, indexed from smokeLayouts.
		smokeRects = new int[][] { { 0, 0, 52, 45 },
				{ 53, 0, 43, 46 },
				{ 97, 9, 7, 7 },
				{ 97, 17, 6, 5 },
				{ 97, 28, 5, 5 },
				{ 97, 34, 6, 6 },
				{ 97, 42, 7, 7 },
				{ 106, 5, 3, 9 },
				{ 104, 16, 5, 13 },
				{ 105, 32, 4, 13 } };

		try
		{
			smokeImage = canvas.loadImageOrNull( "/pfmenu/smokeeffect.thumb" );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
			System.out.println( " \u521b\u5efa\u70df\u96fe\u56fe\u7247\u9519\u8bef" );
		}
	}

	private void loadWordImages( )
	{
		try
		{
			for ( int i = 0; i < 6; i++ )
			{
				// Word images 0 to 5, used for popped balloons and for the ending words.
				wordImages[i] = canvas.loadImageOrNull( "/UI/wor" + i + ".thumb" );
			}
			return;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
			System.out.println( " create words iamge error" );
		}
	}

	/**
	 * Takes the pose from the current animation frame and draws each of its parts from the orange
	 * sheet at the part offset plus the frame offset. drawRegion anchor 20 is top-left.
	 */
	private void drawPlayer( )
	{
		byte part = animations[anim][frame][0];
		for ( int i = 0; i < frameParts[part].length; i++ )
		{
			partIndex = frameParts[part][i][0];
			partTransform = frameParts[part][i][1];
			partX = frameParts[part][i][2] + playerX + animations[anim][frame][1];
			// Pose offsets are measured from 38 px below playerY.
			partY = frameParts[part][i][3] + playerY + 38 + animations[anim][frame][2];
			g.drawRegion( orangeImage, orangeRects[partIndex][0], orangeRects[partIndex][1],
					orangeRects[partIndex][2], orangeRects[partIndex][3], partTransform, partX, partY, 20 );
		}
	}

	/**
	 * Runs inside paint for a hit balloon: marks it popping, moves and draws its word, then draws
	 * the smoke and burst frames. The counters advance once per paint, so these animations run at
	 * paint rate, not tick rate.
	 */
	private void drawEffect( int x, int y1, int slot )
	{
		balloonState[slot] = 2;
		updateWord( slot );
		drawSmoke( x, y1, slot );
		// The burst ends after hitEffectFrames.length paints.
		if ( hitFrame[slot] < hitEffectFrames.length )
		{
			byte layout = hitEffectFrames[hitFrame[slot]][0];
			for ( int i = 1; i < hitEffectLayouts[layout].length; i++ )
			{
				byte rect = hitEffectLayouts[layout][i][0];
				byte transform = hitEffectLayouts[layout][i][1];
				// Part position relative to the layout origin, shifted to the hit point (balloon
				// position + 10, + 4) and by the frame offset.
				int px = hitEffectLayouts[layout][i][2] - hitEffectLayouts[layout][0][0] + hitX[slot]
						+ hitEffectFrames[layout][1];
				int py = hitEffectLayouts[layout][i][3] - hitEffectLayouts[layout][0][1] + hitY[slot]
						+ hitEffectFrames[layout][2];

				g.drawRegion( hitEffectImage, hitEffectRects[rect][0], hitEffectRects[rect][1], hitEffectRects[rect][2],
						hitEffectRects[rect][3], transform, px, py, 20 );
			}
		}
		hitFrame[slot]++;
	}

	/**
	 * Same origin-relative drawing as the burst, placed at the balloon position.
	 */
	private void drawSmoke( int x, int y, int slot )
	{
		if ( smokeFrame[slot] < smokeFrames.length )
		{
			byte layout = smokeFrames[smokeFrame[slot]][0];
			for ( int i = 1; i < smokeLayouts[layout].length; i++ )
			{
				byte rect = smokeLayouts[layout][i][0];
				byte transform = smokeLayouts[layout][i][1];
				int px = smokeLayouts[layout][i][2] - smokeLayouts[layout][0][0] + x + smokeFrames[layout][1];
				int py = smokeLayouts[layout][i][3] - smokeLayouts[layout][0][1] + y + smokeFrames[layout][2];

				g.drawRegion( smokeImage, smokeRects[rect][0], smokeRects[rect][1], smokeRects[rect][2],
						smokeRects[rect][3], transform, px, py, 20 );
			}
		}
		else if ( smokeFrame[slot] > smokeFrames.length - 1 ) return;
		smokeFrame[slot]++;
	}

	/**
	 * Draws a popped balloon's word or reward, then moves it one step. Vertical speed gains 5 per
	 * call and sideways speed loses 2, down to 0. From vy -20 the word rises 15, 10 and 5 px, then
	 * falls; it travels dir * 20 px sideways in total.
	 */
	private void updateWord( int i )
	{
		if ( wordKind[i] == goldWord )
			drawGold( wordX[i], wordY[i] );
		else if ( wordKind[i] == cardWord )
			drawCard( wordX[i], wordY[i] );
		else
			MainCanvas.drawImage( wordImages[wordKind[i]], wordX[i], wordY[i], 20, 0 );
		wordVy[i] += 5;
		wordY[i] += wordVy[i];
		wordVx[i] -= 2;
		if ( wordVx[i] < 0 )
		{
			wordVx[i] = 0;
		}
		wordX[i] += wordDir[i] * wordVx[i];
		// The lane is freed only after the word falls past 340, below the screen.
		if ( wordY[i] > 340 )
		{
			resetSlot( i );
		}
	}

	/**
	 * Draws the five coins around the word position with the shared animation frame.
	 */
	private void drawGold( int x, int y )
	{
		for ( int i = 0; i < goldOffsets.length; i++ )
		{
			MainCanvas.drawImage( goldImages[goldFrame], x + goldOffsets[i][0], y + goldOffsets[i][1], 20, goldFlip * 1 );
		}
		// the coin animation plays forward, then backward, flipping after each round trip
		if ( !goldReverse )
		{
			goldFrame++;
			if ( goldFrame > goldImages.length - 1 )
			{
				// Turning at 3 and again at 0 avoids showing the end frames twice: 0, 1, 2, 3, 2,
				// 1, 0, 1, 2, 3 and so on.
				goldFrame = ( byte ) ( goldImages.length - 2 );
				goldReverse = true;
			}
		}
		else
		{
			goldFrame--;
			if ( goldFrame < 0 )
			{
				goldFrame = 1;
				goldReverse = false;
				goldFlip ^= 1;
			}
		}
	}

	private void drawCard( int x, int y )
	{
		MainCanvas.drawImage( cardImage, x, y, 20, 0 );
	}

	/**
	 * nextInt() % 25 keeps the sign, so each offset is in -24..24.
	 */
	private void randomizeOffsets( )
	{
		for ( int i = 0; i < goldOffsets.length; i++ )
		{
			goldOffsets[i][0] = MainCanvas.random.nextInt( ) % 25;
			goldOffsets[i][1] = MainCanvas.random.nextInt( ) % 25;
		}
	}

	/**
	 * Shown only in the charging pose, anim 2 frame 1.
	 */
	private void drawAim( )
	{
		if ( anim == 2 && frame == 1 )
		{
			int prev = powerLevel - 1;
			int zero = 0;
			int color;
			if ( prev < 0 )
			{
				// At level 0 there is no previous level, so the full ring is grey.
				color = 0xaaaaaa;
			}
			else
			{
				color = powerColors[powerLevel - 1];
			}

			// The post-increment is overwritten by the assignment of the incremented value, so the
			// counter runs 1..11 and then 0.
			blinkCounter = blinkCounter++ > 10 ? ( byte ) 0 : blinkCounter;
			if ( powerLevel == 2 && blinkCounter % 2 == 0 )
			{
				g.setColor( 0xffe0e0 );
			}
			else
			{
				g.setColor( color );
			}
			// Full ring in the base colour, centred 5 px right of playerX and 34 px above playerY,
			// then the charged part on top.
			drawTriangles( aimPoints, playerX + 5, playerY - 34, ( byte ) 8 );
			g.setColor( powerColors[powerLevel] );
			drawTriangles( aimPoints, playerX + 5, playerY - 34, chargeStep );
		}
	}

	/**
	 * Fills count triangles fanned from (x, y) through consecutive point pairs. count is capped at
	 * 8 because nine points give eight pairs.
	 */
	private void drawTriangles( byte[] points, int x, int y, byte count )
	{
		if ( count > 8 )
		{
			count = 8;
		}
		for ( int i = 0; i < count; i++ )
		{
			int offset = i * 2;
			int x1 = points[offset] + x;
			int y1 = points[offset + 1] + y;
			int x2 = points[offset + 2] + x;
			int y2 = points[offset + 3] + y;

			g.fillTriangle( x, y, x1, y1, x2, y2 );
		}
	}

	private void drawBananas( )
	{
		// Bananas are drawn in all four slots; each active one advances its spin pose every paint.
		for ( int i = 0; i < 4; i++ )
		{
			if ( bananaActive[i] )
			{
				byte layout = bananaFrames[bananaFrame[i]][0];

				for ( int ne = 0; ne < bananaParts[layout].length; ne++ )
				{
					int rect = bananaParts[layout][ne][0];
					int transform = bananaParts[layout][ne][1];
					int px = bananaParts[layout][ne][2] + bananaX[i] + bananaFrames[bananaFrame[i]][1];
					int py = bananaParts[layout][ne][3] + bananaY[i] + bananaFrames[bananaFrame[i]][2];
					MainCanvas.logMessage( " s bananaX = " + px + "            " + bananaFrames[bananaFrame[i]][1] );

					g.drawRegion( bananaImage, bananaRects[rect][0], bananaRects[rect][1], bananaRects[rect][2],
							bananaRects[rect][3], transform, px, py, 20 );
				}

				bananaFrame[i]++;
				if ( bananaFrame[i] > bananaFrames.length - 1 )
				{
					bananaFrame[i] = 0;
				}
			}
		}
	}

	private void drawSlots( )
	{
		for ( int i = 0; i < 3; i++ )
		{
			if ( balloonActive[i] )
			{
				if ( balloonState[i] < 1 )
				{
					// The same balloon image is drawn twice, 27 px apart, with transforms 2 and 0,
					// then the highlight at its fixed offset.
					MainCanvas.drawImage( balloonImages[balloonColor[i]], balloonX[i], balloonY[i], 20, 2 );
					MainCanvas.drawImage( balloonImages[balloonColor[i]], balloonX[i] + 27, balloonY[i], 20, 0 );
					MainCanvas.drawImage( balloonImages[4], balloonX[i] + highlightOffset[0], balloonY[i] + highlightOffset[1],
							20, 0 );
				}
				// Intact balloons draw as balloons; hit ones draw the pop effect instead.
				if ( balloonState[i] > 0 )
				{
					drawEffect( balloonX[i], balloonY[i], i );
				}
			}
		}
	}

	private void drawClouds( )
	{
		// Draws the five tree entries from the tree sheet, each following one of the three scroll
		// layers.
		for ( int i = 0; i < trees.length; i++ )
		{
			int layout = trees[i][0];
			int baseX = treeX[0];
			int baseY = treeY[0];
			if ( i < 3 )
			{
				baseX = treeX[2];
			}
			else if ( i < 4 )
			{
				baseX = treeX[1];
			}
			// An idle shake starts on a 1 in 100 roll, checked for each entry; the countdown is
			// only used up on the last entry.
			if ( treeShake == 0 && Math.abs( MainCanvas.random.nextInt( ) ) % 100 == 0 )
			{
				treeShake = 7;
			}
			else if ( treeShake > 0 && i == trees.length - 1 )
			{
				// treeShake 7 to 4 divides to layout 1 with a small shift, and 3 to 1 to layout 0,
				// which is the entry's own layout.
				layout = treeShake-- / 4;
				if ( layout == 1 )
				{
					baseX += 3;
					baseY += 4;
				}
			}

			for ( int ne = 1; ne < treeLayouts[layout].length; ne++ )
			{
				int rect = treeLayouts[layout][ne][0];
				int transform = treeLayouts[layout][ne][1];
				int px = treeLayouts[layout][ne][2] - treeLayouts[layout][0][0] + baseX + trees[i][2];
				int py = treeLayouts[layout][ne][3] - treeLayouts[layout][0][1] + baseY + trees[i][3];

				g.drawRegion( treeImage, treeRects[rect][0], treeRects[rect][1], treeRects[rect][2], treeRects[rect][3],
						transform ^ trees[i][1], px, py, 20 );
			}
		}
	}

	private void drawBackground( )
	{
		MainCanvas.drawImage( backImage, 0, 0, 20, 0 );
	}

	private void drawWords( )
	{
		// Ending words 0 to 3 are drawn on every paint in phase 15.
		for ( int i = 0; i < 4; i++ )
		{
			MainCanvas.drawImage( wordImages[i], wordX[i], wordY[i], 20, 0 );
		}
		// Word 4 appears once the spin stage has begun and is centred on its point, using the half
		// sizes of the current transform.
		if ( wordStage > 0 )
		{
			// rotated transforms swap width and height
			switch ( spinTransforms[spinFrame] )
			{
				case 0:
				case 3:
					spinHalfW = wordImages[4].getWidth( ) / 2;
					spinHalfH = wordImages[4].getHeight( ) / 2;
					break;
				case 5:
				case 6:
					spinHalfH = wordImages[4].getWidth( ) / 2;
					spinHalfW = wordImages[4].getHeight( ) / 2;
					break;
				default:
					break;
			}
			MainCanvas.drawImage( wordImages[4], wordX[4] - spinHalfW, wordY[4] - spinHalfH, 20, spinTransforms[spinFrame] );
		}
	}

	public void gameTick( )
	{
		// The welcome dialog closes and the chosen game starts once drawModePanel has counted more
		// than 14 paints of it.
		if ( dialogState != -1 && dialogState == 3 && dialogTimer > 14 )
		{
			dialogTimer = 0;
			dialogState = -1;
			canvas.menu.deactivate( );
			startGame( );
			return;
		}
		// Wraps through 0..99.
		tick = ++tick > 99 ? ( byte ) 0 : tick;
		switch ( phase )
		{
			case 0:
				updateStartPhase( );
				break;
			case 1:
				updateBananas( );
				spawnSlot( );
				updateSlots( );
				// The post-decrement means a combo set with comboTimer 10 survives ten ticks and
				// is cleared on the eleventh.
				if ( comboTimer-- < 1 )
				{
					comboTimer = 0;
					combo = 0;
					canvas.setBannerValue( combo, ( byte ) 1 );
				}
				if ( mode == 0 )
				{
					MainCanvas.logMessage( " menugame ! " + demoTimer );
					demoTimer++;
					// After 300 demo ticks the round goes to the ending, as if 0 were pressed.
					if ( demoTimer > 300 )
					{
						demoTimer = 0;
						resetRound( );
						handleStartKey( -2 );
						resetWords( );
						phase = 15;
						return;
					}
				}
				break;
			case 15:
				updateGameOver( );
				updateBananas( );
				break;
			default:
				break;
		}
	}

	private void updateStartPhase( )
	{
		switch ( introPhase )
		{
			case 0:
				// Layers slide right at 8, 6 and 4 px per tick until layer 0 reaches its rest +
				// 43. From -100 toward 33 that takes 17 ticks, the last one clamped from 36.
				if ( treeX[0] < treeBaseX[0] + 43 )
				{
					treeX[0] += 8;
					treeX[1] += 6;
					treeX[2] += 4;
				}
				if ( treeX[0] > treeBaseX[0] + 43 ) treeX[0] = treeBaseX[0] + 43;
				// After that the scene holds for two more ticks (introCounter from 1 to 3) before
				// the player starts rising.
				if ( treeX[0] == treeBaseX[0] + 43 && introPhase == 0 )
				{
					introCounter++;
					if ( introCounter > 2 )
					{
						introCounter = 0;
						introPhase = 1;
						// 33 + 43 offsets the player's start x by the same 43 px as the trees, so
						// both slide back left together at 3 px per tick.
						playerX = 33 + 43;
						handleStartKey( -1 );
					}
				}
				break;
			case 1:
				updatePhase( );
				// updatePhase above moves the player up, since update does nothing during the
				// intro.
				playerX -= 3;
				if ( treeX[0] <= treeBaseX[0] )
				{
					treeX[0] = treeBaseX[0];
					playerX = 33;
				}
				else
				{
					treeX[0] -= 3;
					treeX[1] -= 2;
					treeX[2]--;
				}
				// Rising 5 px per tick from 340, the player first goes below 130 after 43 ticks,
				// at 125. It is then set to exactly 130 and the rise released, which paint reads
				// as the help screen.
				if ( playerY < 130 )
				{
					playerY = 130;
					handleFireKey( -1 );
				}
				break;
			default:
				break;
		}
	}

	private void updateGameOver( )
	{
		switch ( overState )
		{
			case 0:
				// overState is 0 during the drop, so updateLaunch neither turns the dive nor stops
				// at groundY. The speed holds at 19 until the player passes 340.
				updatePhase( );
				if ( playerY > 340 )
				{
					anim = 0;
					frame = 0;
					playerState = 0;
					// Sets up the rising state that overState 2 plays once the words have settled.
					handleStartKey( -1 );
					overState = 1;
					if ( mode == 2 )
					{
						overState = 4;
					}
				}
				break;
			case 1:
				// Words fly in while the player stays off screen.
				updateWords( );
				if ( wordStage == 3 )
				{
					overState = 2;
					return;
				}
				break;
			case 2:
				updatePhase( );
				// The player rises 5 px per tick and is stopped at 130, where the menu stands.
				if ( playerY < 130 )
				{
					playerY = 130;
					anim = 0;
					frame = 0;
					playerState = 0;
					overState = 3;
				}
				break;
			case 3:
				// Idle antics and word shaking continue for as long as the menu is up.
				updateRandomAction( );
				updateBounce( );
				break;
			default:
				break;
		}
	}

	/**
	 * Axis-aligned box overlap with strict comparisons, so boxes that only share an edge do not
	 * hit. For example, x1 = 10 with width1 = 5 against x2 = 15 fails because 10 > 15 - 5 is
	 * false.
	 */
	private boolean hitTest( int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2 )
	{
		if ( x1 > x2 - width1 && x1 < x2 + width2 && y1 > y2 - height1 && y1 < y2 + height2 )
		{
			return true;
		}
		return false;
	}

	private void setState( byte state )
	{
		mode = state;
	}

	private void handleStartKey( int key )
	{
		// Any key other than 5 drops the charge in progress.
		if ( key != -5 && key != 53 )
		{
			powerLevel = 0;
			chargeStep = 0;
			chargeLevels = 0;
		}
		switch ( key )
		{
			case -5:
			case 53:
				// A throw can start only from idle.
				if ( playerState != 0 ) return;
				// With all four bananas in flight the key does nothing.
				if ( findFreeBanana( ) )
				{
					anim = 2;
					frame = 1;
					playerState = 2;
				}
				break;
			case -2:
			case 56:
				// The dive starts at speed 1 and grows by 2 per step in updateLaunch.
				fallSpeed = 1;
				fallStep = 2;
				anim = 1;
				frame = 1;
				playerState = 3;
				break;
			case -1:
			case 50:
				// Rising is refused near the top of the screen.
				if ( playerY < 16 ) return;
				anim = 1;
				frame = 0;
				playerState = 1;
				break;
			default:
				break;
		}
	}

	private void handleFireKey( int key )
	{
		switch ( key )
		{
			case -5:
			case 53:
				// Releasing 5 fires only from the charging hold.
				if ( playerState != 2 ) return;
				if ( freeBanana != -1 )
				{
					anim = 2;
					frame = 2;
					playerState = 2;
					releaseBanana( );
					chargeStep = 0;
					powerLevel = 0;
					chargeLevels = 0;
				}
				break;
			case -2:
			case 56:
				frame = 0;
				// Releasing 8 turns the dive into deceleration.
				fallStep = -4;
				break;
			case -1:
			case 50:
				anim = 0;
				frame = 0;
				playerState = 0;
				break;
			default:
				break;
		}
	}

	private void updatePhase( )
	{
		switch ( playerState )
		{
			case 0:
				updateIdle( );
				break;
			case 1:
				updateMove( );
				break;
			case 2:
				updateHold( );
				break;
			case 3:
				updateLaunch( );
				break;
			default:
				break;
		}
	}

	private void updateIdle( )
	{
		frame++;
		if ( frame > animations[anim].length - 1 )
		{
			frame = 0;
			// Of 30 outcomes, 3 to 6 pick one of the four idle variations and any other returns to
			// anim 0.
			int pick = Math.abs( random.nextInt( ) ) % 30;
			if ( pick > 2 && pick < 7 )
			{
				anim = pick;
			}
			else
			{
				anim = 0;
			}
		}
	}

	private void updateMove( )
	{
		frame++;
		// Rises 5 px per call and stops at 100.
		playerY -= 5;
		if ( playerY < 100 ) playerY = 100;
		if ( frame > animations[anim].length - 1 )
		{
			frame = 0;
		}
	}

	private void updateLaunch( )
	{
		// In play the speed goes 1, 3, ..., 17, 19, then turns at 19: 15, 11, 7, 3. The next step
		// would be -1, so the player goes idle. The turn and the groundY floor apply only in play
		// or after the ending's drop.
		if ( fallSpeed < 18 && fallSpeed > 0 || fallStep < 0 )
		{
			fallSpeed += fallStep;
		}
		else if ( fallSpeed > 18 - 1 && ( overState != 0 || phase == 1 ) )
		{
			frame = 0;
			fallStep = -4;
			fallSpeed += fallStep;
		}
		// The step that takes the speed to 0 or below is not applied to playerY.
		if ( fallStep < 0 && fallSpeed <= 0 )
		{
			anim = 0;
			frame = 0;
			playerState = 0;
			return;
		}
		playerY += fallSpeed;
		if ( ( overState != 0 || phase == 1 ) && playerY > groundY )
		{
			playerY = groundY;
			anim = 0;
			frame = 0;
			playerState = 0;
		}
	}

	private void updateHold( )
	{
		// With chargeSpeed 1, each level fills after 8 hold updates, so full power needs 16.
		if ( frame == 1 )
		{
			if ( chargeLevels < 2 )
			{
				chargeStep += chargeSpeed;
				if ( chargeStep > 7 )
				{
					powerLevel++;
					chargeLevels++;
					if ( powerLevel > 2 )
					{
						powerLevel = 2;
						return;
					}
					chargeStep = 0;
				}
			}
		}
		else
		{
			// After release, from frame 2, the rest of anim 2 plays out, then the player goes
			// idle.
			frame++;
			if ( frame > animations[anim].length - 1 )
			{
				anim = 0;
				frame = 0;
				playerState = 0;
				throwFlag = 0;
			}
		}
	}

	private void updateRandomAction( )
	{
		if ( playerState == 0 )
		{
			// |nextInt % 24| - 20 lies in -20..3, so only rolls 21 to 23 produce actions 1 to 3
			// and everything else gives 0.
			autoAction = ( byte ) ( Math.abs( random.nextInt( ) % 24 ) - 20 );
			if ( autoAction < 0 )
			{
				autoAction = 0;
			}
			switch ( autoAction )
			{
				case 1:
					handleStartKey( -1 );
					// Each action is held for 2 to 11 ticks.
					autoTimer = ( byte ) ( Math.abs( random.nextInt( ) % 10 ) + 2 );
					break;
				case 2:
					handleStartKey( -5 );
					autoTimer = ( byte ) ( Math.abs( random.nextInt( ) % 10 ) + 2 );
					break;
				case 3:
					handleStartKey( -2 );
					autoTimer = ( byte ) ( Math.abs( random.nextInt( ) % 10 ) + 2 );
					break;
				default:
					break;
			}
		}
		// Once the timer goes below 0, the matching release is sent on every tick until the player
		// is idle again and a new action is picked.
		autoTimer--;
		if ( autoTimer < 0 )
		{
			switch ( autoAction )
			{
				case 0:
					autoTimer = 0;
					break;
				case 1:
					handleFireKey( -1 );
					break;
				case 2:
					handleFireKey( -5 );
					break;
				case 3:
					handleFireKey( -2 );
					break;
				default:
					break;
			}
		}
		updatePhase( );
	}

	/**
	 * Reserves the lowest inactive slot.
	 */
	private boolean findFreeBanana( )
	{
		for ( byte i = 0; i < 4; i++ )
		{
			if ( !bananaActive[i] )
			{
				freeBanana = i;
				return true;
			}
		}
		return false;
	}

	private void releaseBanana( )
	{
		if ( freeBanana == -1 ) return;
		switch ( powerLevel )
		{
			case 0:
				// The weakest throw: vx 8 losing 1 per tick covers 28 px, and vy -10 plus 10 gives
				// 0 on the first tick, so it never climbs.
				setBananaPos( freeBanana, playerX + 50, playerY + 20 );
				setBananaVel( freeBanana, ( byte ) 8, ( byte ) -10, ( byte ) -1, ( byte ) 10 );
				break;
			case 1:
				// Medium: vx 20 losing 2 covers 90 px, and it climbs 10 px before falling.
				setBananaPos( freeBanana, playerX + 40, playerY + 15 );
				setBananaVel( freeBanana, ( byte ) 20, ( byte ) -20, ( byte ) -2, ( byte ) 10 );
				break;
			case 2:
				setBananaPos( freeBanana, playerX + 35, playerY + 10 );
				// Strongest: vx 30 losing 3 covers 135 px, and vy -30 plus 10 per tick climbs 20
				// and then 10 px before falling at up to 20 px per tick.
				setBananaVel( freeBanana, ( byte ) 30, ( byte ) -30, ( byte ) -3, ( byte ) 10 );
				break;
			default:
				break;
		}
		bananaActive[freeBanana] = true;
		bananaHits[freeBanana] = 0;
		// Clearing the reservation makes the next throw go through findFreeBanana again.
		freeBanana = -1;
	}

	private void setBananaPos( int i, int x1, int y1 )
	{
		bananaX[i] = x1;
		bananaY[i] = y1;
	}

	private void setBananaVel( int i, byte vx, byte vy, byte ax, byte ay )
	{
		bananaVx[i] = vx;
		bananaVy[i] = vy;
		bananaAx[i] = ax;
		bananaAy[i] = ay;
	}

	/**
	 * Moves each live banana, tests it against intact balloons, and handles it leaving the field.
	 */
	private void updateBananas( )
	{
		for ( int i = 0; i < 4; i++ )
		{
			if ( bananaActive[i] )
			{
				// Horizontal speed is clamped at 0, so bananas never drift back left.
				bananaVx[i] += bananaAx[i];
				if ( bananaVx[i] < 0 )
				{
					bananaVx[i] = 0;
				}
				bananaX[i] += bananaVx[i];
				// Vertical speed gains ay only while below 20, capping the fall at 20 px per tick.
				if ( bananaVy[i] < 20 )
				{
					bananaVy[i] += bananaAy[i];
				}
				bananaY[i] += bananaVy[i];
				// A banana stays live while x <= 267 and y <= 330; past either limit it leaves the
				// field below.
				if ( bananaX[i] <= 267 && bananaY[i] <= 330 )
				{
					for ( int slot = 0; slot < 3; slot++ )
					{
						if ( balloonActive[slot] && balloonState[slot] < 1 )
						{
							for ( int box = 0; box < balloonHitBoxes.length; box++ )
							{
								if ( hitTest( bananaHitBox[0] + bananaX[i], bananaHitBox[1] + bananaY[i], bananaHitBox[2],
										bananaHitBox[3], balloonHitBoxes[box][0] + balloonX[slot],
										balloonHitBoxes[box][1] + balloonY[slot], balloonHitBoxes[box][2],
										balloonHitBoxes[box][3] ) )
								{
									// the weakest throw stops at the first balloon
									if ( bananaAx[i] == -1 )
									{
										bananaActive[i] = false;
									}
									// bananaHits counts balloons popped by this banana, and score
									// adds that count. One banana popping three balloons adds 1 +
									// 2 + 3 = 6 and raises combo to 2, then 3.
									bananaHits[i]++;
									balloonState[slot] = 1;
									hitX[slot] = balloonX[slot] + 10;
									hitY[slot] = balloonY[slot] + 4;
									startWord( slot, balloonX[slot] - 4, balloonY[slot] - 10 );
									// A combo needs at least two pops by one banana and must
									// exceed the current combo.
									if ( bananaHits[i] > 1 && bananaHits[i] > combo )
									{
										combo = bananaHits[i];
										comboTimer = 10;
										canvas.setBannerValue( combo, ( byte ) 1 );
									}
									score += bananaHits[i];
									hitCount++;
									byte stage = ( byte ) ( hitCount / 50 );
									// Grants a card when the new stage is above the stored one,
									// that is at 50 and 100 hits, the two stage advances.
									if ( speedStage < stage && speedStage < 2 )
									{
										canvas.addCoins( 1 );
									}
									speedStage = stage;
									if ( speedStage > 2 )
									{
										speedStage = 2;
									}
									chargeSpeed = 1;
									// Returning here ends the whole pass, so at most one hit is
									// handled per tick and bananas in later slots skip their
									// movement for this tick.
									return;
								}
							}
						}
					}
					continue;
				}
				// Outside the demo, a banana leaving the field without a single pop during play
				// ends the round. The return again limits this to one banana per tick.
				bananaActive[i] = false;
				if ( mode != 0 && phase != 15 && bananaHits[i] == 0 )
				{
					resetRound( );
					handleStartKey( -2 );
					resetWords( );
					bananaHits[i] = 0;
					phase = 15;
				}
				else
				{
					bananaHits[i] = 0;
				}
				return;
			}
		}
	}

	private void loadBalloonImages( )
	{
		balloonImages[0] = canvas.loadImageOrNull( "/pfmenu/ballon_red.thumb" );
		balloonImages[1] = canvas.loadImageOrNull( "/pfmenu/ballon_green.thumb" );
		balloonImages[2] = canvas.loadImageOrNull( "/pfmenu/ballon_yellow.thumb" );
		balloonImages[3] = canvas.loadImageOrNull( "/pfmenu/ballon_purpel.thumb" );
		balloonImages[4] = canvas.loadImageOrNull( "/pfmenu/hightlight.thumb" );
	}

	private void updateSlots( )
	{
		for ( byte i = 0; i < 3; i++ )
		{
			if ( balloonActive[i] && balloonState[i] < 2 )
			{
				// Intact and just-hit balloons keep rising by their speed; popping ones stay where
				// they burst.
				balloonY[i] -= balloonSpeed[i];
				// Above -50 the balloon has escaped, and its lane is reset below the screen.
				if ( balloonY[i] < -50 )
				{
					balloonActive[i] = false;
					balloonY[i] = 350;
					balloonX[i] = balloonBaseX[i];
					if ( mode != 0 )
					{
						// missCount is greater than 0 after any increment, so outside the demo the
						// first escape ends play.
						missCount++;
						if ( missCount > 0 )
						{
							resetRound( );
							handleStartKey( -2 );
							resetWords( );
							phase = 15;
						}
					}
					combo = 0;
				}
				// Drift slows by 1 per tick until it reaches 0.
				balloonDrift[i]--;
				if ( balloonDrift[i] < 0 ) balloonDrift[i] = 0;
				balloonX[i] += balloonDir[i] * balloonDrift[i];
				// Drifting past x 230 recycles the lane without counting an escape.
				if ( balloonX[i] > 230 )
				{
					balloonActive[i] = false;
					balloonY[i] = 350;
					balloonX[i] = balloonBaseX[i];
					balloonDir[i] = 1;
				}
				// nextInt() % 2 is 1 only for positive odd values, so about a quarter of ticks may
				// pick a new drift, and only once the old one has run out.
				switch ( random.nextInt( ) % 2 )
				{
					case 1:
						if ( balloonDrift[i] == 0 )
						{
							// A new drift is 0..7. Above 4 the balloon moves left when it is right
							// of its lane base and right otherwise; 4 or less sets dir 0, so it
							// stays put.
							balloonDrift[i] = ( byte ) Math.abs( random.nextInt( ) % 8 );
							if ( balloonDrift[i] > 4 )
								if ( balloonX[i] > balloonBaseX[i] )
								{
									balloonDir[i] = -1;
								}
								else
								{
									balloonDir[i] = 1;
								}
							else
								balloonDir[i] = 0;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private void spawnSlot( )
	{
		// At most one lane spawns per tick, the lowest inactive one.
		for ( byte i = 0; i < 3; i++ )
		{
			if ( !balloonActive[i] )
			{
				byte color = ( byte ) Math.abs( random.nextInt( ) % 4 );
				// Adds 0, 30, 60 or 90 to the parked y, so lanes start at staggered depths.
				balloonY[i] += Math.abs( random.nextInt( ) % 4 ) * 30;
				balloonX[i] = balloonBaseX[i];
				balloonSpeed[i] = ( byte ) pickSlotSpeed( );
				spawnCount++;
				// Every fifth spawn below 50 (5, 10, ..., 45) carries gold, and the 50th carries a
				// card, after which counting restarts.
				if ( spawnCount < 50 && spawnCount % 5 == 0 )
				{
					carriesGold[i] = 1;
					randomizeOffsets( );
				}
				else if ( spawnCount == 50 )
				{
					carriesCard[i] = 1;
					spawnCount = 0;
				}
				activateSlot( i, color );
				return;
			}
		}
	}

	private int pickSlotSpeed( )
	{
		// With speedStage 0, rolls 0..33 give speed 4, 34..66 give 6, and 67..99 give 8.
		int rand = Math.abs( random.nextInt( ) ) % 100;
		if ( rand < speedChances[speedStage][0] )
		{
			return 4;
		}
		if ( rand < speedChances[speedStage][1] )
		{
			return 6;
		}
		return 8;
	}

	private void activateSlot( byte slot, byte color )
	{
		balloonColor[slot] = color;
		balloonActive[slot] = true;
		balloonState[slot] = 0;
	}

	/**
	 * Called once a popped word falls past 340. It frees the lane, parks the balloon at 320, and
	 * ends the demo once usedMask is 15.
	 */
	private void resetSlot( int i )
	{
		balloonActive[i] = false;
		balloonState[i] = 2;
		balloonX[i] = balloonBaseX[i];
		balloonY[i] = 320;
		if ( usedMask == 15 && mode == 0 )
		{
			resetRound( );
			handleStartKey( -2 );
			resetWords( );
			phase = 15;
			return;
		}
	}

	private void startWord( int i, int x, int y )
	{
		smokeFrame[i] = 0;
		hitFrame[i] = 0;
		wordX[i] = x;
		wordY[i] = y;
		if ( carriesGold[i] == 1 )
		{
			carriesGold[i] = 0;
			wordKind[i] = goldWord;
			// Gold adds 5 coins, capped at 99999, and writes the total through SaveStore.
			canvas.stats[0] = canvas.stats[0] + 5 > 99999 ? 99999 : canvas.stats[0] + 5;
			SaveStore.putInt( canvas.stats[0], 5 );
		}
		else if ( carriesCard[i] == 1 )
		{
			carriesCard[i] = 0;
			wordKind[i] = cardWord;
			// A card adds 1, capped at 99, and is saved the same way.
			canvas.stats[1] = ++canvas.stats[1] > 99 ? 99 : canvas.stats[1];
			SaveStore.putInt( canvas.stats[1], 6 );
		}
		else
		{
			// A plain word picks one of the six word images.
			wordKind[i] = ( byte ) Math.abs( random.nextInt( ) % 6 );
		}
		// The signed remainder gives a direction of -3..3 that scales the sideways speed; 0 sends
		// the word straight up and down.
		wordDir[i] = ( byte ) ( random.nextInt( ) % 4 );
		usedMask |= 1 << wordDir[i];
		wordVy[i] = -20;
		wordVx[i] = 10;
	}

	private void updateWords( )
	{
		switch ( wordStage )
		{
			// Words 0 to 3 sweep left 65 px per tick to their turning point, then ease right with
			// speed starting at 22 and losing 4 per tick until they pass their target.
			case 0:
				for ( int i = 0; i < 4; i++ )
				{
					if ( wordState[i] == 1 )
					{
						wordVx[i] -= 4;
						if ( wordVx[i] < 0 ) wordVx[i] = 0;
						wordX[i] += wordVx[i];
						// Word 0 from 240 goes to 175, 110 and 45, then is clamped at 15. The next
						// tick moves it to 33, past 20, so it settles at 20.
						if ( wordX[i] > wordTargetX[i] )
						{
							MainCanvas.logMessage( "sssss word[" + i + "] = " + wordX[i] + "  wordXspeed[" + i
									+ "]" + wordVx[i] );
							wordX[i] = wordTargetX[i];
							wordState[i] = 2;
							// Only word 3 settling advances the stage. It starts farthest right
							// and settles last, at 175, past 170.
							if ( i == 3 )
							{
								wordStage = 1;
							}
						}
					}
					if ( wordState[i] == 0 )
					{
						wordX[i] -= 65;
						if ( wordX[i] < wordBackX[i] )
						{
							wordX[i] = wordBackX[i];
							spinFrame = 0;
							wordVx[i] = 22;
							wordState[i] = 1;
						}
					}
				}
				break;
			case 1:
				spinFrame++;
				if ( spinFrame > spinTransforms.length - 1 )
				{
					spinFrame = 0;
				}
				// Word 4 slides left 25 px per tick from 240 and is clamped to 124 on the fifth
				// tick, at 115. Stage 3 then ends the sequence.
				wordX[4] -= 25;
				if ( wordX[4] < wordTargetX[4] )
				{
					wordX[4] = wordTargetX[4];
					wordStage = 3;
				}
				break;
			case 2:
				if ( wordState[5] == 1 )
				{
					wordVx[5] -= 2;
					if ( wordVx[5] < 0 )
					{
						wordVx[5] = 0;
					}
					wordX[5] -= wordVx[5];
					if ( wordX[5] < wordTargetX[5] )
					{
						wordX[5] = wordTargetX[5];
						wordState[5] = 2;
						wordStage = 3;
					}
				}
				if ( wordState[5] == 0 )
				{
					wordX[5] += 35;
					if ( wordX[5] > wordBackX[5] )
					{
						wordX[5] = wordBackX[5];
						wordVx[5] = 10;
						wordState[5] = 1;
					}
				}
				break;
			default:
				break;
		}
	}

	private void resetWords( )
	{
		// Words start off the right edge, 48 px apart for words 0 to 3, so they arrive one after
		// another.
		wordX = new int[] { 240, 288, 336, 384, 240, 240 };
		wordY = new int[] { 40, 37, 38, 40, 152, 182 };
		wordVy = new byte[6];
		for ( int i = 0; i < wordVx.length; i++ )
		{
			wordVx[i] = 1;
		}
	}

	private void updateBounce( )
	{
		if ( !shaking )
		{
			// About 60% of idle ticks start no shake.
			if ( Math.abs( random.nextInt( ) % 100 ) < 60 ) return;
			shakeWord = ( byte ) Math.abs( random.nextInt( ) % 4 );
			shaking = true;
			shakeTimer = 8;
		}
		// Nine ticks alternate -2 and +2 px from timer 8 down to 0, then the word snaps back to
		// its target.
		switch ( shakeTimer % 2 )
		{
			case 0:
				shakeDir = -1;
				break;
			case 1:
				shakeDir = 1;
				break;
			default:
				break;
		}
		wordX[shakeWord] += shakeDir * 2;
		shakeTimer--;
		if ( shakeTimer < 0 )
		{
			wordX[shakeWord] = wordTargetX[shakeWord];
			shakeTimer = 0;
			shaking = false;
		}
	}

	private void handleGameKey( int key )
	{
		// Keys are ignored while a slide is in progress.
		if ( slideDirection != 0 ) return;
		switch ( key )
		{
			case -21:
			case -5:
			case 53:
				if ( canvas.menu != null )
				{
					// Selecting the centred item is handled by canvas.menu.
					canvas.menu.onMenuSelect( );
				}
				break;
			case -4:
			case 54:
				// Key 6 slides with direction -1, which advances menuIndex; key 4 goes back.
				slideDirection = -1;
				break;
			case -3:
			case 52:
				slideDirection = 1;
				break;
			default:
				break;
		}
	}

	public int getPendingKey( )
	{
		return pendingKey;
	}

	public byte getScreenState( )
	{
		return phase;
	}

	private void updateMenuSlide( )
	{
		if ( slideDirection == 0 ) return;
		curX += slideDirection * 15;
		// At 15 px per update, the slide completes after 8 updates (120 >= 106).
		if ( Math.abs( curX - 125 ) >= menuWidth >> 1 )
		{
			// Direction -1 moves to the next item; the index wraps between 0 and 9.
			menuIndex -= slideDirection;
			if ( menuIndex < 0 ) menuIndex = 9;
			else if ( menuIndex > 9 ) menuIndex = 0;
			updateMenuText( );
			curX = 125;
			slideDirection = 0;
		}
	}

	public void restart( )
	{
		// Takes the 0-key path, which from play or the intro animation moves to phase 15. The
		// lines below then jump the ending to its final idle state with the menu ready.
		keyPressed( 48 );
		anim = 0;
		frame = 0;
		playerState = 0;
		handleStartKey( -1 );
		// All six words go straight to their resting x.
		for ( int i = 0; i < wordX.length; i++ )
		{
			wordX[i] = wordTargetX[i];
		}
		wordStage = 3;
		playerY = 130;
		anim = 0;
		frame = 0;
		playerState = 0;
		spinFrame = 1;
		overState = 3;
		menuIndex = 0;
		mode = 0;
		updateMenuText( );
	}

	private void updateMenuText( )
	{
		// Neighbours wrap, so item 0 has item 9 on its left.
		prevMenuItem = ( byte ) ( menuIndex - 1 );
		if ( prevMenuItem < 0 )
		{
			prevMenuItem = 9;
		}
		else if ( prevMenuItem > 9 )
		{
			prevMenuItem = 0;
		}
		nextMenuItem = ( byte ) ( menuIndex + 1 );
		if ( nextMenuItem < 0 )
		{
			nextMenuItem = 9;
		}
		else if ( nextMenuItem > 9 )
		{
			nextMenuItem = 0;
		}
		// The help line follows the centred item.
		canvas.setText( helpTexts[menuIndex], 273 );
	}

	private void drawMenuPanel( )
	{
		// The menu appears only once the player has started rising.
		if ( overState < 2 ) return;
		// Clips to x 84 with width 81, the window between the arrows, so neighbouring items show
		// only while they slide through it.
		g.setClip( menuLeft + 15, menuY, ( menuWidth >> 1 ) - 25, 200 );
		// cases fall through
		switch ( slideDirection )
		{
			case 1:
				canvas.drawText( menuItems[prevMenuItem], curX - ( menuWidth >> 1 ), menuY + ( textSpacing >> 1 ), 17, 0,
						0xfff08c, true );
				canvas.drawText( menuItems[menuIndex], curX, menuY + ( textSpacing >> 1 ), 17, 0, 0xfff08c, true );
			case 0:
				canvas.drawText( menuItems[menuIndex], curX, menuY + ( textSpacing >> 1 ), 17, 0, 0xfff08c, true );
			case -1:
				canvas.drawText( menuItems[menuIndex], curX, menuY + ( textSpacing >> 1 ), 17, 0, 0xfff08c, true );
				canvas.drawText( menuItems[nextMenuItem], curX + ( menuWidth >> 1 ), menuY + ( textSpacing >> 1 ), 17, 0,
						0xfff08c, true );
				break;
			default:
				break;
		}
		// Clips to the full screen again before drawing the arrows.
		g.setClip( 0, 0, 240 - tick % 2, 320 );
		// The right arrow sits at 169 - tick % 2 and the left one, drawn with transform 2, at 69 +
		// tick % 2, so they nudge by one pixel on alternate ticks.
		MainCanvas.drawImage( arrowImage, menuLeft + ( menuWidth >> 1 ) - 12 - tick % 2 + 6, menuY + 4, 20, 0 );
		MainCanvas.drawImage( arrowImage, menuLeft + 3 + tick % 2 - 3, menuY + 4, 20, 2 );
		canvas.drawScroll( );
	}

	/**
	 * Draws the mode row at y1 and the difficulty row 27 px below it, each with jittering arrows.
	 * The pause image marks the focused row at y1 + focus * 27.
	 */
	private void drawModePanel( int x, int y1 )
	{
		MainCanvas.menuPanel.render( );
		canvas.drawText( "\u96be\u5ea6\uff1a", x + 30, y1 + 27, 20, 0, 0xfff08c, true );
		canvas.drawText( difficultyNames[MainCanvas.difficulty], x + 45 + 54, y1 + 27, 20, 0, 0xfff08c, true );
		MainCanvas.drawImage( arrowImage, x + 15 + 90 + 40 + tick % 2, y1 + 27 + 2, 20, 0 );
		MainCanvas.drawImage( arrowImage, x + 25 + 54 + 5 - tick % 2, y1 + 27 + 2, 20, 2 );
		canvas.drawText( "\u6a21\u5f0f\uff1a", x + 30, y1 + 0, 20, 0, 0xfff08c, true );
		canvas.drawText( modeNames[selectedMode], x + 45 + 54, y1 + 0, 20, 0, 0xfff08c, true );
		MainCanvas.drawImage( arrowImage, x + 53 + 90 + 40 + tick % 2, y1 + 0, 20, 0 );
		MainCanvas.drawImage( arrowImage, x + 25 + 54 + 5 - tick % 2, y1 + 0, 20, 2 );
		MainCanvas.drawImage( pauseImage, x - tick % 2 - 3, y1 + focus * 27, 20, 0 );
		if ( dialogState != -1 )
		{
			canvas.menu.drawTextBox( 20, 130, 35, 147, 4 );
			if ( dialogState == 3 )
			{
				// The count is read by gameTick to close the welcome dialog.
				dialogTimer++;
			}
		}
		canvas.drawScroll( );
		MainCanvas.menuPanel.drawButtonThree( );
	}

	private void startGame( )
	{
		// Hands the chosen mode to MainCanvas, saves the difficulty through saveByte, and switches
		// scene.
		MainCanvas.gameMode = selectedMode;
		MainCanvas.startLevel = 0;
		canvas.saveByte( MainCanvas.difficulty, 3 );
		canvas.changeScene( ( byte ) 0, ( byte ) 5, ( byte ) 1, true, true );
	}

	// The tournament's entry question, with the cards the player holds.
	private String cardQuestion( )
	{
		return "\u73b0\u5728\u62e5\u6709" + canvas.stats[1]
				+ "\u5f20\u6218\u9017\u5361,\u8fdb\u5165\u6b66\u9017\u5927\u4f1a\u9700\u8981\u6d88\u8017\u6218\u9017\u5361\u4e00\u5f20,\u662f\u5426\u8fdb\u5165?";
	}

	private void handleMenuKey( int key )
	{
		if ( dialogState != -1 )
		{
			// The welcome dialog ignores keys until gameTick closes it.
			if ( dialogState == 3 ) return;
			// Any key pages an open dialog, and the switch below still runs.
			canvas.menu.turnPage( key );
		}
		byte previousMode = this.selectedMode;
		switch ( key )
		{
			// -22 closes an open dialog; without one, it returns to the carousel.
			case -22:
				if ( dialogState != -1 )
				{
					dialogState = -1;
					canvas.menu.deactivate( );
					focus = 0;
					return;
				}
				togglePanel( );
				break;
			case -21:
			case -5:
			case 53:
				// The first select moves focus from the mode row to the difficulty row, and a
				// second select starts the game.
				if ( focus != 1 )
				{
					focus = 1;
					break;
				}
				// the tournament costs one card
				if ( this.selectedMode == 1 )
				{
					// The first select opens either the no-card text or the confirm text.
					if ( dialogState == -1 )
					{
						if ( canvas.stats[1] < 1 )
						{
							dialogState = 1;
							canvas.menu.setText( dialogLines[0] );
						}
						else
						{
							dialogState = 2;
							// the card count as it is now, not as it was when the menu was built
							dialogLines[1] = MainCanvas.wrapText( cardQuestion( ), 160 );
							canvas.menu.setText( dialogLines[1] );
						}
					}
					else if ( dialogState == 2 )
					{
						// Confirming rechecks the card count before a card is spent and the
						// welcome text shown.
						if ( canvas.stats[1] < 1 )
						{
							dialogState = 1;
							canvas.menu.setText( dialogLines[0] );
						}
						else
						{
							canvas.addCoins( -1 );
							dialogTimer = 0;
							dialogState = 3;
							canvas.menu.setText( dialogLines[2] );
						}
					}
					else if ( dialogState == 1 )
					{
						// Selecting again from the no-card text switches to another scene.
						canvas.changeScene( ( byte ) 0, ( byte ) 7, ( byte ) -1, true, true );
					}
					return;
				}
				startGame( );
				break;
			case -4:
			case 54:
				if ( dialogState == -1 )
				{
					if ( focus == 1 )
					{
						// Difficulty steps through the three names and wraps to 0.
						MainCanvas.difficulty = ++MainCanvas.difficulty > difficultyNames.length - 1 ? ( byte ) 0
								: MainCanvas.difficulty;
						break;
					}
					if ( focus == 0 )
					{
						// Mode steps through the four names and wraps.
						this.selectedMode = ++this.selectedMode > modeNames.length - 1 ? ( byte ) 0 : this.selectedMode;
					}
				}
				break;
			case -3:
			case 52:
				if ( dialogState == -1 )
				{
					if ( focus == 1 )
					{
						MainCanvas.difficulty = --MainCanvas.difficulty < 0 ? ( byte ) ( difficultyNames.length - 1 )
								: MainCanvas.difficulty;
						break;
					}
					if ( focus == 0 )
					{
						this.selectedMode = --this.selectedMode < 0 ? ( byte ) ( modeNames.length - 1 ) : this.selectedMode;
					}
				}
				break;
			case -2:
			case 56:
				if ( dialogState == -1 )
				{
					// Focus alternates between the two rows.
					focus = ++focus > 1 ? ( byte ) 0 : focus;
				}
				break;
			case -1:
			case 50:
				if ( dialogState == -1 )
				{
					focus = --focus < 0 ? ( byte ) 1 : focus;
				}
				break;
			default:
				break;
		}
		// The help line follows the mode whenever the key changed it.
		if ( previousMode != this.selectedMode )
		{
			canvas.setText( helpTexts[this.selectedMode + menuItems.length], 273 );
		}
	}

	/**
	 * Switches between the carousel and the mode panel. Opening the panel resets it to mode 0 with
	 * focus on the mode row; closing it sets the help line to entry 0.
	 */
	void togglePanel( )
	{
		if ( panel == 0 )
		{
			selectedMode = 0;
			focus = 0;
			panel = 1;
			canvas.setText( helpTexts[selectedMode + menuItems.length], 273 );
		}
		else if ( panel == 1 )
		{
			panel = 0;
			canvas.setText( helpTexts[0], 273 );
		}
	}

	/**
	 * Draws value right to left ending at x, with each glyph one digit-9 width plus 2 px further
	 * left. A value of 0 draws the single 0 glyph directly.
	 */
	private void drawScore( int value, int x, int y1 )
	{
		int rest = value;
		if ( value == 0 )
		{
			MainCanvas.drawImage( digitImages[0], x, y1, 20, 0 );
			return;
		}
		int remainder = 0;
		int position = 0;
		while ( true )
		{
			// Each pass takes the remainder modulo powerOf(10, position + 1), subtracts it, and
			// divides by powerOf(10, position) to get one digit. With powers of ten, 305 draws 5,
			// then 0, then 3.
			int part = rest % MainCanvas.powerOf( 10, position + 1 );
			rest -= part;
			int digit = part / MainCanvas.powerOf( 10, position );
			try
			{
				MainCanvas.drawImage( digitImages[digit], x - position * ( digitImages[9].getWidth( ) + 2 ), y1, 20, 0 );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace( );
				MainCanvas.logMessage( "11111111111111 number = " + digit + "  score = " + value );
			}
			// The loop ends once all digits have been subtracted, so inner zeros such as the 0 in
			// 305 are still drawn.
			if ( rest == 0 )
			{
				return;
			}
			position++;
		}
	}
}
