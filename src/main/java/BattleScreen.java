/*
 * Runs one screen as a set of modes. The static currentMode byte picks which panel gets each
 * update, onKey, onKeyReleased and paint call, and most panels are created only when first needed.
 * changeState switches the mode, records a state to go back to and an optional pending state,
 * builds the panel the new mode needs, and reports loading progress to the canvas along the way.
 * loadScene frees the panels listed in the current actionTable row and builds those of another
 * row. A paged three-line text frame (setText, drawTextBox, turnPage) and a small continue
 * prompt share the same drawing helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    /**
     * Action and state codes; the values are not contiguous, so code should compare against these
     * names and not assume an order.
     */
	public static final byte NO_ACTION = -1;

	public static final byte IDLE = 0;
	public static final byte ACTION_UP = 1;
	public static final byte STATE_PAUSE_MENU = 2;
	public static final byte STATE_SOUND = 3;
	public static final byte HEAL = 4;
	public static final byte ESCAPE = 5;
	public static final byte ACTION_LEFT = 6;
	public static final byte ID_SELECT = 7;
	public static final byte STATE_PAUSE_PAGE = 8;
	public static final byte STATE_ITEM_INFO = 9;
	public static final byte STATE_OPTION = 10;
	public static final byte ACTION_RIGHT = 11;
	public static final byte ACTION_CONFIRM = 12;
	public static final byte STATE_SOUND_PROMPT = 13;
				public static final byte CHARGE = 14;
				public static final byte ACTION_CANCEL = 15;
	public static final byte STATE_SCORE = 16;
	public static final byte STATE_RANKING = 17;
	public static final byte COUNTER = 21;
						public static final byte ACTION_MENU = 18;
	public static final byte FINISH = 20;
	public static final byte STATE_LOADING = 22;
	public static final byte ITEM_BACK = 23;
	public static final byte DEFEAT = 24;
				public static final byte STATE_SELECTION_ALT = 25;
						public static final byte ACTION_HELP = 19;
								/**
								 * Static, so every instance and any outside code see the same
								 * mode; it starts at 1 (ROUND_INIT) and every dispatcher switches
								 * on it.
     * Shared by every instance; BattleStage tests it for the literals 19 and 25, which per the
     * hint texts are the gem-clearing and gem-giving role picks.
								 */
								public static byte currentMode = 1;
									/**
									 * Together with pendingState this drives handleBack: -1 in
									 * either field means nothing is recorded, and resetState sets
									 * both to -1.
									 */
									private byte previousState = 2;
    /**
     * Starts at -1; SoundOptions treats the value 2 as a lock that greys out the difficulty and
     * ignores left and right on that row.
     */
									private byte pendingState = -1;

    /**
     * Final x positions of the four top icons; updateAnimation() clamps hpValues to these after
     * the slide-in.
     */
									private final short[] columnOffsets = {20, 70, 120, 170};

    /**
     * Fixed y positions of the same four icons, read by paint() by the same index.
     */
										private final short[] cellSizes = {17, 10, 10, 17};
										/**
										 * Advanced once per update and set back to 0 by
										 * changeState; drawTextBox uses its parity to nudge the
										 * page arrows by one pixel.
     * Shared animation clock read by BattleStage; updateAnimation() stops animating once it
     * reaches 100, and paint() picks its drawing stage from it.
										 */
										private byte frameTick;
		
	Image[] bankImages;
	Image[] iconImages;
    /**
     * Small-diamond sheet, loaded once by the first ScorePanel created in mode 2 and reused by
     * later ones.
     */
	Image bgImage;

										byte action;
		Image[] sideImages;
							public static final byte SCENE_MAIN = 0;
 
			public static final byte ROUND_INIT = 1;
				
					public static final byte MODE_SINGLE = 2;
				public static final byte SCENE_ITEM = 3;
				public static final byte MAX_ROWS = 4;
				
			public static final byte MODE_TWO = 5;
			public static final byte MODE_MULTI = 6;
			public static final byte SCENE_AWARD = 7;
			
			public static final byte MODE_FOUR = 9;
			public static final byte SCENE_EXTRA = 8;
							private byte cursorIndex;
		/**
		 * Each row lists the modes whose panels loadScene builds or frees through togglePanel, and
		 * cursorIndex picks the row; row 0, for example, covers ID_SELECT, ACTION_HELP,
		 * STATE_SOUND, ESCAPE and STATE_RANKING.
		 */
		byte[][] actionTable = { 
        { 7, 19, 3, 5, 17}, 
        			{ 11, 14, 1 },
        { 
        	2, 3, 5, 15
        },
        {
        	 2, 3, 5
        },
        {2, 3, 5},
        {2, 3, 5},
		{10, 16},
								{18, 12},
										{9, 17},

				{24,25}
				};
	
	
	Image arrowImage;
	
	
	
    /**
     * Source rectangles {x, y, width, height} in bgImage, picked by the first entry of each
     * smallFrames piece.
     */
	int[][] diamondRegions = { 
			  { 0, 0, 8, 11 }, 
			  { 1, 11, 9, 12},
			  { 8, 0, 7, 10},
			  {15, 0, 7, 10},
			  {10, 11, 9, 12},
			  {19, 12, 7, 10}
			  };
	Image backgroundImage;
	
	byte focusIndex;
	
    /**
     * Source rectangles {x, y, width, height} in bgImage2, picked by the first entry of each
     * effectFrames piece.
     */
	int[][] spriteRects = { 
				{ 0, 0, 52, 45 }, 
				{ 53, 0, 43, 46 },
				{97, 9, 7, 7 },
				{97, 17, 6, 5},
				{97, 28, 5, 5},
				{97, 34, 6, 6},
				{97, 42, 7, 7},
				{106, 5, 3, 9},
				{104, 16, 5, 13},
				{105, 32, 4, 13}
				};
	
    /**
     * Burst sprite sheet shared by ScorePanel and SlideEffect; whichever loads first fills it, and
     * releaseChangeImage empties it so the next loader fetches it again.
     */
	Image bgImage2;
	short baseX;
	short baseY;
	
	
    /**
     * The intro scene uses this as the row index into frameTable.
     */
		short boundX;
	
    /**
     * The intro scene uses this as the column index within the current frameTable row.
     */
		short bonusValue;		short emceeX;
		
    /**
     * The intro's text box is drawn only while emceeX equals this value.
     */
			short emceeTargetX;
	
			short emceeY = 260;
					/**
					 * The page currently shown is lines currentIndex*3 up to currentIndex*3+2;
					 * pageCount is set by setText.
					 */
					String[] messageLines;
											byte currentIndex;
						byte pageCount;
    /**
     * When set, handleResult clears the item lock and calls deactivate before reporting the
     * result.
     */
						boolean active;
				
				
    /**
     * Every drawRegion call below goes through this field, so it must hold the current Graphics
     * before any paint method runs.
     */
			Graphics graphics;
	/**
	 * Percentage-style multiplier for gold prices, so a base cost of 5 becomes 500 gold.
	 * Set by randomizeDelay to one of 90, 100, 110 or 120.
	 */
	int priceFactor = 100;
	/**
	 * Selects which shop tip initState shows, and advances through 0 to 2 with each initState
	 * call, so repeated visits rotate the tip.
	 */
		byte actionPhase;
    /**
     * Must be set before any inner class is constructed, because their constructors load images
     * through it.
     */
	MainCanvas canvas;
	RankingMenu rankPanel;
	SlideEffect battlePanel;
		SoundOptions soundOptions;
	ScorePanel background;
	PauseMenu pauseMenu;
	HelpPages helpPages;
	BananaGame challengeDialog;
	BattleStage selectionPanel;
	StageMapView matchListPanel;
	RolePanel awardPanel;
	ItemData effects;

				ChallengeDialog continuePrompt;
	/**
	 * loadImages also resets the shared dialog and clears the back-navigation states, so a new
	 * screen starts with nothing to return to.
	 */
	public BattleScreen(Graphics g, MainCanvas canvas, byte index) {
		this.graphics = g;
		this.canvas = canvas;
		this.cursorIndex = index;
			loadImages();
	}

	/**
	 * Several cases call their panel without a null check, so changeState or loadScene must have
	 * created that panel before the mode is entered.
	 */
	public void update() {
		switch (currentMode) {
		case ROUND_INIT:
		case ACTION_HELP:
		case STATE_SELECTION_ALT:
			if (selectionPanel != null) {
			selectionPanel.updateAnimation();

			}
			break;
		case FINISH:
		case ID_SELECT:
						challengeDialog.update();
						challengeDialog.gameTick();
			break;
		case ACTION_RIGHT:
			matchListPanel.update();
			break;
		case ACTION_CONFIRM:
			awardPanel.update();
			break;
		case ESCAPE:
			helpPages.scrollPage();
			break;
		case CHARGE:
			battlePanel.advance();
			break;
		case STATE_RANKING:
		case STATE_SCORE:
		case COUNTER:
			rankPanel.updateScroll();
			break;
				case DEFEAT:
			effects.tick();
			break;
		default:
			break;
		}
		// Wrapping from 121 back to 100 keeps the byte below its limit of 127, and the jump keeps
		// the parity alternating (121 odd, 100 even).
		frameTick++;
		if (frameTick > 120) {
			frameTick = 100;
		}
	}
	/**
	 * pre becomes previousState, turn becomes pendingState (-1 means none), and next becomes the
	 * new mode; progress goes to 25, 35 and 75 as the switch runs.
	 */
	public void changeState(byte pre,byte turn,byte next){
		canvas.onTick(25);
				// while the loading state (22) is shown, the mode is only switched once loading is done
				if(BattleScreen.currentMode!=22)
			BattleScreen.currentMode=next;
		previousState = pre;
		
		if(turn==-1)
			pendingState = -1;
		else
			pendingState=turn;
		canvas.onTick(35);
		switch(next){
		case IDLE:
			// Returns early, so the progress step to 75 and the musicState assignment at the end
			// are skipped, leaving musicState at 1.
			canvas.changeScene((byte)2,(byte)1,(byte)-1,false,false);
			MainCanvas.musicState=1;
			
			frameTick=0;
			return;
		case ROUND_INIT:
				if(selectionPanel == null){
					selectionPanel = new BattleStage();
					MainCanvas.logMessage("----------------------selection null------------------------------------------------");
				}
				selectionPanel.resetState();
				break;
			case STATE_PAUSE_MENU:
				if(pauseMenu == null){
					pauseMenu = new PauseMenu();
					MainCanvas.logMessage("----------------Rpause null--------------------");
				}
				break;
			case STATE_SOUND:
				if(soundOptions == null){
					soundOptions = new SoundOptions();
					MainCanvas.logMessage("----------------------SoundSet null------------------------------------------------");
				}
				break;
			case ESCAPE:
				if (helpPages == null) {
					helpPages = new HelpPages((short) 30, (short) 65, (short) 180);
				}
				helpPages.setLayout((short) 30, (short) 65, (short) 180);
				break;
			// The nested call sets the mode to ID_SELECT and overwrites previousState with IDLE
			// and pendingState with -1. The outer call therefore ends with ID_SELECT as the mode,
			// and the dialog is then restarted as handleBack does.
			case ACTION_LEFT:
				canvas.resetScreen();
				changeState(IDLE, (byte) -1, ID_SELECT);
				challengeDialog.keyPressed(48);
				challengeDialog.restart();
				break;
			case ID_SELECT:
				if(challengeDialog==null){
					challengeDialog= new BananaGame(canvas.midlet, canvas, 0);
					MainCanvas.logMessage("----------------------MS_MENU pfmenu  null------------------------------------------------");
				}
				// Leaving canvas.round null means ChallengeDialog.handleKey cannot run in
				// this state, because it calls undoScore on that round.
				canvas.round = null;

				MainCanvas.soundPlayer.startLoop();
				break;
			case STATE_PAUSE_PAGE:
				MainCanvas.logMessage("leftpause");
MainCanvas.soundPlayer.stopMusic();
break;
			case STATE_ITEM_INFO:	
				if(background == null){
					background = new ScorePanel(1);
					MainCanvas.logMessage("-----------------------bjg MS_TIAOZHANXINXI NULL ----------------");
				}
				break;

				case STATE_OPTION:
					if(background==null){
					background=new ScorePanel(0);
					MainCanvas.logMessage("--------------------------bjg null----------------------");
	      			}
						break;
			case ACTION_RIGHT:
				if (matchListPanel == null) {
					matchListPanel = new StageMapView();
					MainCanvas.logMessage("----------------------matchlist null--------------------");
				}else{
						matchListPanel.resetState();
						// The panel built with the scene predates shuffleRoles: place the pointer on
						// the player's slot and set the emcee's text again.
						matchListPanel.loadStageInfo();
				}
				break;
			case ACTION_CONFIRM:
				if (awardPanel == null) {
					awardPanel = new RolePanel();
					MainCanvas.logMessage("---------------jiangtai null--------------");
				}
				break;
					
			// rankPanel is shared by STATE_SCORE, STATE_RANKING and COUNTER. The constructor
			// argument only counts when the panel is first built, so an existing panel keeps its
			// kind. In stage 6 no setModel call is made.
			case STATE_SCORE:
				if(BananaGame.getMenuIndex()==6){
					if (rankPanel == null) {
            		rankPanel = new RankingMenu(3);
            		MainCanvas.logMessage("----------------------ph 3 null------------------------------------------------");
					}
					MainCanvas.logMessage("score show ");
				}else{
					MainCanvas.logMessage("yunyou score show ");
					if (rankPanel == null) {
            		rankPanel = new RankingMenu(0);
            		MainCanvas.logMessage("----------------------ph0 null------------------------------------------------");
					}
						rankPanel.setModel(0);
        		}
				break;
			
			case STATE_RANKING:
				if (rankPanel == null) {
            		rankPanel = new RankingMenu(1);
            		MainCanvas.logMessage("----------------------MS_WINPAIHANG ph 1 null------------------------------------------------");
					}
						rankPanel.setModel(1);
        		
				break;
					case CHARGE:
				if (battlePanel == null) {
					battlePanel = new SlideEffect();
					MainCanvas.logMessage("----------------------dou null------------------------------------------------");	
				}
				battlePanel.loadRoleImages();
				break;
			case ACTION_MENU:
				if(background==null){
				background=new ScorePanel(2);
				MainCanvas.logMessage("---------------------MS_ITEMGET null--------------");
				}
				break;
					case ACTION_HELP:
					case STATE_SELECTION_ALT:
						if (selectionPanel ==null){
						selectionPanel = new BattleStage();
						MainCanvas.logMessage("----------------------item set selection  null------------------------------------------------");
						}
							selectionPanel.resetState();				
						break;
					case ACTION_CANCEL:
							if (continuePrompt == null) {
								continuePrompt = new ChallengeDialog();
								MainCanvas.logMessage("------------------------------cfight null-------------------------");
							}
						break;
			case FINISH:

				if(challengeDialog==null){
					challengeDialog = new BananaGame(canvas.midlet, canvas, 2);
					MainCanvas.logMessage("----------------------MS_MIMIGAME pfmenu null------------------------------------------------");
				}
				// The static score is reset before the mode switch, so a new round never starts
				// with a leftover total.
				BananaGame.score = 0;
				challengeDialog.setMode(2);
				break;
			case COUNTER:
				if (rankPanel == null) {
            		rankPanel = new RankingMenu(2);
            		MainCanvas.logMessage("----------------------MS_PFMPAIHANG ph 1 null------------------------------------------------");
					}
				rankPanel.setModel(2);
				break;
							case STATE_LOADING:		
						MainCanvas.menuPanel.resetSelection();	
						break;
			default:
				break;
			}
						canvas.onTick(75);
		
								// This is the other half of the loading rule: the deferred mode
								// change happens only once the panel setup above is done.
								if(BattleScreen.currentMode==22)
					BattleScreen.currentMode=next;
					// musicState always ends up equal to the pre argument here.
					MainCanvas.musicState=previousState;

								frameTick=0;
	}

	  /**
	   * challengeDialog and effects are kept, so a BananaGame survives a scene change unless
	   * togglePanel frees it.
	   */
	  private void releasePanels() {
          selectionPanel = null;
          pauseMenu = null;
          soundOptions = null;
          helpPages = null;
          matchListPanel = null;
          awardPanel = null;
          battlePanel = null;
          continuePrompt = null;
          background = null;
		rankPanel=null;
          System.gc();
      }

	/**
	 * Modes with no panel, such as IDLE, ignore keys. Cases without a null check depend on their
	 * panel already existing.
	 */
	public void onKey(int key) {
			switch (currentMode) {
			case ROUND_INIT:
			case ACTION_HELP:
			case STATE_SELECTION_ALT:
				if(selectionPanel != null){
					selectionPanel.handleKey(key);
				}
			break;			
			case STATE_PAUSE_MENU:
				pauseMenu.handleKey(key);
				break;
			case STATE_SOUND:
				soundOptions.handleKey(key);
				
			break;
			// Only key code -22 does anything in HEAL; it goes back through handleBack.
			case HEAL:					switch(key){
				case -22:
					handleBack();
									break;
					default:
					break;
				}
				break;
					case ESCAPE:
				helpPages.handleKey(key);
				break;
				case ID_SELECT:
						case FINISH:    
        					challengeDialog.keyPressed(key);
        					break;
        				// Key code -22 restarts the music that changeState stopped for this mode
        				// and moves the canvas to scene 3.
        				case STATE_PAUSE_PAGE:
				if (key == -22) {
					MainCanvas.soundPlayer.startLoop();
					canvas.changeScene((byte)3,(byte)1, (byte) -1, false, false);
				}
			break;
		case STATE_ITEM_INFO:
			background.handleScoreKey(key);
		break;

			case STATE_OPTION:
				
        			background.handleScoreKey(key);
					break;
					case ACTION_MENU:
						background.handleScoreKey(key);
						break;
					case ACTION_RIGHT:
							matchListPanel.handleKeyPress(key);
							break;
						case ACTION_CONFIRM:
								awardPanel.handleKey(key); 
								break;
								case STATE_SCORE:
							case COUNTER:
								case STATE_RANKING:
									rankPanel.onKey(key);
									break;
									case DEFEAT:		
										effects.handleKey(key);
												break;
												
				case ACTION_CANCEL:
					continuePrompt.handleKey(key);
					break;
			case STATE_SOUND_PROMPT:     
				onSoundPromptKey(key);
				break;

			default:
				break;
		}
	}
				/**
				 * Only these modes react to a key release, and the key value is passed on unchanged. Here
				 * rankPanel gets the release handler, while onKey calls its onKey.
				 */
				public void onKeyReleased(int key) {
			switch (currentMode) {
			case ESCAPE:
				helpPages.stopScroll(key);
				break;
			case FINISH:
			case ID_SELECT:

				if (challengeDialog != null) {
					challengeDialog.keyReleased(key);
				}
				break;
			case ACTION_RIGHT:
				if (matchListPanel != null) {
				matchListPanel.clearInputs(key);
				}
				break;
						case STATE_RANKING:
					case COUNTER:
					case STATE_SCORE:
						if(rankPanel!=null){
							rankPanel.onKeyReleased(key);
						}
						break;
						default:
				break;
			}
		}
public void paint() {
		// Takes the canvas's Graphics of this paint, in place of the constructor's or an older one.
		if(graphics != MainCanvas.graphics){
			graphics = MainCanvas.graphics;
		}
			switch (currentMode) {
		case ROUND_INIT:
			case ACTION_HELP:
			case STATE_SELECTION_ALT:
			if (selectionPanel != null) {
				selectionPanel.paint();
	
			}

			break;
			case STATE_PAUSE_MENU:
			pauseMenu.paint();
			break;
			case STATE_SOUND:
				soundOptions.draw();
			break;
			case HEAL:
				drawContactInfo();
				break;
		case ESCAPE:
			helpPages.render();
			break;
				case ID_SELECT:
			case FINISH:
				if(challengeDialog == null){
					return;
				}
				challengeDialog.paint(graphics);
				// Screen state 15 of the game also gets the shared left soft key after the frame is
				// drawn.
				if(challengeDialog.getScreenState()==15){
					MainCanvas.menuPanel.drawLeftButton();
				}
				break;
				case STATE_PAUSE_PAGE:
					MainCanvas.menuPanel.showPaused();
					break;
					case STATE_ITEM_INFO:
			case STATE_OPTION:
				background.paint();
				break;
				case ACTION_RIGHT:
				if (matchListPanel != null){

				matchListPanel.paint();
				}
				
				break;
				case ACTION_CONFIRM:
				
								awardPanel.paint(); 
								break;
							case STATE_SOUND_PROMPT:
			drawSoundDialog();

			break;
			case CHARGE:
				battlePanel.paint();
							break;
				
				case ACTION_CANCEL:
					continuePrompt.showPrompt();
					break;
				case STATE_SCORE:	
						case STATE_RANKING:
					case COUNTER:
				rankPanel.paint();
				break;
			case ACTION_MENU:
				background.paint();
				break;
				case STATE_LOADING:
				MainCanvas.menuPanel.drawLoading();
				break;
				
						case DEFEAT:
				effects.paint();
				break;
				default:
					break;
		}
	}

	/**
	 * Six lines drawn between the shared panel's render and drawButtonThree calls, 22 pixels
	 * apart from y=40, so they land at 40, 62, 84, 106, 128 and 150.
	 */
	private void drawContactInfo() {
			String[] cons={"示例公司","客服电话：","000-00000000","客服EMAIL:","service@games.example","内容提供商：样例工作室"};
		
			MainCanvas.menuPanel.render();
			for(int i=0;i<cons.length;i++){
				canvas.drawText(cons[i],20,40+i*22, Graphics.LEFT | Graphics.TOP, 0, 0xfff08c, true);
			}
			
			MainCanvas.menuPanel.drawButtonThree();
	}
	/**
	 * Uses loadImageOrNull, so any entry may be null. sideImages are the left cap, repeated middle
	 * and right cap that drawTextBox tiles into a frame.
	 */
	private void loadImages() {


	backgroundImage=canvas.loadImageOrNull("/UI/pause4"+".thumb");
	arrowImage = canvas.loadImageOrNull("/UI/arrow.thumb");
		
	
	
	sideImages= new Image[3];
	for(int i=0;i<sideImages.length;i++){
		sideImages[i] = canvas.loadImageOrNull("/UI/dia"+i+".thumb");
	}
	
	iconImages= new Image[5];
	for(int i=0;i<iconImages.length;i++){
		iconImages[i] = canvas.loadImageOrNull("/UI/wor"+i+".thumb");
	}
	
	
		resetState();
	
		canvas.onTick(2);
	}


								/**
								 * The order matters: unloadScene must read the old cursorIndex row
								 * before it is replaced by sceneId, which must be a valid
								 * actionTable row (0 to 9).
								 */
								public void loadScene(int sceneId) {
		unloadScene();
		System.gc();
		cursorIndex = (byte)sceneId;
		loadSceneItems(cursorIndex);
	}

	/**
	 * Frees each panel of the current row through togglePanel, then releasePanels clears any other
	 * panel that changeState created outside the row.
	 */
	private void unloadScene() {
		for (int i = 0; i < actionTable[cursorIndex].length; i++) {
			togglePanel(actionTable[cursorIndex][i], 0);		}
		
		releasePanels();
	}

	/**
	 * Builds a fresh panel for each listed mode; panels built earlier for those modes are
	 * replaced.
	 */
	private void loadSceneItems(int menuId) {
		for (int i = 0; i < actionTable[menuId].length; i++) {
			togglePanel(actionTable[menuId][i], 1);
		}
				System.gc();
	}
	// creates (b == 1) or releases the panel belonging to the given mode
	private void togglePanel(int mode, int b) {

		MainCanvas.logMessage(" wdhcanvas = " + canvas); 

		// Any b other than 1 frees. Frees call releaseImages, release or releaseChangeImage first
		// where the panel needs it. Score, ranking and COUNTER modes always build RankingMenu(3) here, unlike
		// changeState.
		switch(mode) {
		case ROUND_INIT:
		case STATE_SELECTION_ALT:
		case ACTION_HELP:
			if (b == 1) {
				selectionPanel = new BattleStage();
			} else {
				if(selectionPanel != null){
						selectionPanel.releaseImages();
						selectionPanel = null;
				}
			}
			break;
		case STATE_SOUND:
			if (b == 1) {
				soundOptions = new SoundOptions();
				
			} else {
				if(soundOptions != null){
					soundOptions.release();
					soundOptions = null;
				}
			}
		break;
		case STATE_PAUSE_MENU:
			if (b == 1) {
				
				pauseMenu = new PauseMenu();
 			}else {
 				if(pauseMenu != null){
 					
 					pauseMenu = null;
 				}
 			}	break;
		case ESCAPE:
			if (b == 1) {
				helpPages = new HelpPages((short) 30, (short) 65, (short) 180);
			} else {
				if(helpPages != null){
					helpPages = null;
				}
			}
			break;
		case ID_SELECT:
			if (b == 1) {
				// sceneFlag is cleared before the game is built.
				MainCanvas.sceneFlag = 0;
				challengeDialog = new BananaGame(canvas.midlet, canvas, 0);
			} else {
				if(challengeDialog != null){
					challengeDialog = null;
				}
			}
			break;
			case STATE_ITEM_INFO:
			if (b ==1) {
 
			background=new ScorePanel(1);
			 
			}else {
				if (background !=null){
			background =null;
				}
			}
							break;
							case STATE_OPTION:
								if (b ==1) {
 			
			background=new ScorePanel(0);
			 
			}else {
				if (background !=null){
			background =null;
				}
			}
			break;
							case ACTION_RIGHT:
				if (b == 1) {
					matchListPanel = new StageMapView();
				} else {
					if (matchListPanel !=null){
					matchListPanel = null;
					}
				}
				break;
							case ACTION_CONFIRM:			
								if(b==1){
									awardPanel = new RolePanel();
								}else{
									if(awardPanel !=null){
									awardPanel=null;
								}
								}
								break;
					case CHARGE:
				if (b == 1) {
					battlePanel = new SlideEffect();
				} else {
					if(battlePanel != null){
						battlePanel.releaseChangeImage();
						battlePanel = null;
					}
				}
				break;
				case ACTION_CANCEL:
					if (b == 1) {
 
					continuePrompt = new ChallengeDialog();
 
					}else {
						if (continuePrompt != null){
							continuePrompt = null;
					}
					}
								break;
								
								 case STATE_SCORE:	
						case STATE_RANKING:
					case COUNTER:
						if (b==1){
						rankPanel = new RankingMenu(3);
            		
					}else{
						if(rankPanel !=null){
							rankPanel=null;
						}
					}
				 break;
							case DEFEAT:
							if (b ==1) {
								effects=new ItemData();
							}else if (effects != null){
								effects=null;
							}
							break;	
							case ACTION_MENU:
							if(b==1){
							background=new ScorePanel(2);
							
							}else if(background!=null){
							background=null;
							}
							break;
				default:
					break;
		}
	}

		/**
		 * Leaves handleBack with nothing to do until a changeState call records a state.
		 */
		private void resetState() {
		MainCanvas.menuPanel.resetSelection();
	
		previousState = -1;
		pendingState = -1;
		}
		/**
		 * Example: menu entry 5 calls changeState(IDLE, ID_SELECT, HEAL), which stores previous 0
		 * and pending 7. Back in HEAL then runs changeState(0, -1, 7) and restarts the dialog.
		 * That clears pending, so a second back goes to returnToMenu.
		 */
		private void handleBack() {
		// Copied first because changeState overwrites pendingState.
		byte tmpBackTo = pendingState;
		if (pendingState != -1) {
			changeState(previousState, (byte) -1, tmpBackTo);
			if (tmpBackTo == ID_SELECT) {
				challengeDialog.keyPressed(48);
				challengeDialog.restart();
			}
		} else if (previousState != -1)
			returnToMenu();
	}
		private void returnToMenu() {
		// Afterwards the game is sent key code 48 and restarted, as the other return paths do.
		canvas.changeScene((byte)0, (byte)0, ID_SELECT, true, true);
		if (challengeDialog != null) {
			challengeDialog.keyPressed(48);
			challengeDialog.restart();
		}
	}

/**
 * Text is drawn between render and drawLeftButton, then drawButtonOne adds the second soft key.
 */
public void drawSoundDialog(){

		MainCanvas.menuPanel.render();
							canvas.drawText("是否开启声音？", 58,150, Graphics.LEFT | Graphics.TOP,
							0, 0xfff08c, true);

		MainCanvas.menuPanel.drawLeftButton();
		MainCanvas.menuPanel.drawButtonOne();

}
/**
 * -22 sets volume 0 and -21 sets volume 2. Any other key returns before the canvas reset and scene
 * switch run.
 */
public void onSoundPromptKey(int key){
					switch(key){
		case -22:
			
			MainCanvas.soundPlayer.volume = 0;
			MainCanvas.soundPlayer.applyVolume();
			break;
			case -21:
			
			MainCanvas.soundPlayer.volume = 2;
			MainCanvas.soundPlayer.applyVolume();
			break;
			default:
				return;
		}
			canvas.splash=null;  
			canvas.resetCanvas();
			canvas.setLevel(0);
			canvas.changeScene((byte)0,(byte)0, ID_SELECT, true, true);
MainCanvas.soundPlayer.startLoop();
		
		
	}
/**
 * Entries that open a sub-mode pass IDLE as previous and ID_SELECT as pending, so the back key in
 * that mode returns to ID_SELECT. Entry 8 exits the MIDlet.
 */
public void onMenuSelect() {
		switch (BananaGame.menuIndex) {
			case 0:
				challengeDialog.togglePanel(); 
				break;  
			case 1:
			
				changeState(IDLE, ID_SELECT, FINISH);
				
				break;
								case 2:
				
				
				canvas.changeScene((byte)0, (byte)7,(byte) -1, true, true);
				
								break;
			case 3:
			
				changeState(IDLE, ID_SELECT, STATE_SOUND);
				
				break;
			case 4:
			
						 changeState(IDLE, ID_SELECT, ESCAPE);
				
				break;
			case 5:
			
                 changeState(IDLE, ID_SELECT, HEAL);
				
				break;
			case 6:
			
        	changeState(IDLE, ID_SELECT, STATE_SCORE);
				
				break;
				
					case 7:
			
				changeState(IDLE, ID_SELECT, ACTION_HELP);
				
				break;
			case 8:
				canvas.midlet.exit(); 
				break;
			case 9:
				canvas.openUrlAndExit("http://games.example/forward.jsp?from=kjavagame&bid=4");
			break;
			default:
				break;
		}
	}
			/**
			 * pageCount is the ceiling of words.length / 3; seven lines give 7/3 = 2 plus one for
			 * the remainder, so 3 pages. An empty array gives 0 pages. arrowImage is reloaded only
			 * if the first load returned null.
			 */
			public void setText(String[] words){
	
		currentIndex=0;
		pageCount = (byte) (words.length/3);
		if (words.length%3 > 0) 
			pageCount++;
			if (arrowImage == null)
			arrowImage = canvas.loadImageOrNull("/UI/arrow" + ".thumb");
		messageLines = words;
	}
		/**
		 * The frame is sideImages[0], then pingNum copies of sideImages[1], then sideImages[2];
		 * txHang ends at its right edge and positions the arrows.
		 */
		public void drawTextBox(int optionX,int optionY, int contentX, int contentY,int pingNum) {

		MainCanvas.drawImage(sideImages[0],optionX,
				optionY,Graphics.LEFT | Graphics.TOP, 0);
		
			int txHang = optionX+sideImages[0].getWidth();
		for (int i = 0; i < pingNum; i++) {
		
			MainCanvas.drawImage(sideImages[1],txHang,
				optionY, Graphics.LEFT | Graphics.TOP, 0);
				txHang+=sideImages[1].getWidth();
		}
		
		MainCanvas.drawImage(sideImages[2],txHang,
				optionY, Graphics.LEFT | Graphics.TOP, 0);

		// With no text loaded, a fixed message is drawn instead of pages and no arrows appear.
		if ( messageLines == null) {
			canvas.drawText(" 没有内容 ！", contentX, contentY, Graphics.LEFT | Graphics.TOP, 0, 0xfff08c, true);
			return;
		}
		
		int line;
		for (line = currentIndex*3;(line <(currentIndex*3)+3) && (line < messageLines.length);line++)
		
			canvas.drawText(messageLines[line], contentX, contentY + 22*(line%3),Graphics.LEFT | Graphics.TOP,0,	0xfff08c,true);

			// One arrow shows unless on the last page and the other unless on the first;
			// frameTick%2 shifts each by one pixel.
			if (pageCount > 1) {
		
			if (currentIndex != pageCount - 1) {
				MainCanvas.drawImage(arrowImage,
						txHang+7, optionY+65+frameTick % 2, Graphics.LEFT | Graphics.TOP, 5);
			}
			if (currentIndex != 0) {
							MainCanvas.drawImage(arrowImage,
						txHang+7, optionY+50 - frameTick % 2, Graphics.LEFT | Graphics.TOP, 6);
			}
		}
	}
	
		public void clearText() {
		messageLines = null;
				currentIndex=0;
				pageCount=0;
	}
	
		public void activate() {
		active = true;
		
	}
	
		/**
		 * Also drops the text, so a later drawTextBox shows the empty message until setText is
		 * called again.
		 */
		public void deactivate() {
		active = false;
					clearText();
	}
		/**
		 * Key codes 56 and 50 are the digit keys 8 and 2; with -2 and -1 they move one page
		 * forward or back, clamped to the first and last page.
		 */
		public void turnPage(int nKeyCode) {
		switch (nKeyCode) {
		case 56:
		case -2:
			currentIndex = (++currentIndex > pageCount - 1) ? (byte) Math.max(pageCount - 1, 0) : currentIndex;
			break;
		case 50:
		case -1:
			currentIndex = (--currentIndex < 0) ? (byte) 0 : currentIndex;
			break;
		default:
			break;
		}
	}
		public void randomizeDelay() {
		// nextInt()%4 lies between -3 and 3, so its absolute value is 0 to 3, giving 90 + 0, 10,
		// 20 or 30.
		priceFactor = Math.abs(MainCanvas.random.nextInt() % 4) * 10 + 90;
	}
				
												
/*
 * Runs a shop screen and a "continue challenge?" prompt as inner classes that share the outer
 * screen's canvas, images, frame counter and message box. The shop path is: initState builds
 * wrapped descriptions, a tip and gold prices, loadImages fetches the artwork, and tick, paint and
 * handleKey then run each frame. A product window of three rows scrolls over six items, and a
 * separate description pager steps through the selected item's wrapped text three lines at a time.
 * Confirming first shows a message through the outer setText and activate, and a second confirm,
 * on the message's last page, completes the purchase. ChallengeDialog only draws its prompt and
 * switches scenes on its two keys.
 */
	/**
	 * Inner class, so it draws through the enclosing screen's canvas and reaches
	 * canvas.round.
	 */
	class ChallengeDialog {
		
		public ChallengeDialog() {
			initialize();
		}

		/**
		 * Only calls reset, which is empty, so construction leaves no state to set up.
		 */
		private void initialize() {
			reset();
		}

		public void reset() {
			
		}


		/**
		 * Uses the same render, text, drawLeftButton, drawButtonOne order as drawSoundDialog, with
		 * its own message position.
		 */
		public void showPrompt() {
			MainCanvas.menuPanel.render();
			canvas.drawText("是否继续挑战？", 66,160, Graphics.LEFT | Graphics.TOP,
							0, 0xfff08c, true);
			MainCanvas.menuPanel.drawLeftButton();
			MainCanvas.menuPanel.drawButtonOne();
			
		}


		/**
		 * Both keys call canvas.round.undoScore before switching scenes, so that round must be set;
		 * -22 and -21 lead to different scene arguments.
		 */
		public void handleKey(int keyCode) {
			switch(keyCode){
		case -22:{
			canvas.round.undoScore();
			canvas.changeScene((byte)1, (byte)6, (byte)16, true, true);
				break;
		}
		case -21:{		 
			canvas.round.undoScore();
			canvas.changeScene((byte)1, (byte)5, (byte)1, true, true);
			break;
		}
		default:
			break;
	}
}
}
/**
 * Backs the DEFEAT mode through the effects field, which is created in togglePanel and ticked, fed
 * keys and painted by the screen.
 */
class ItemData{
	
		/**
		 * The six ids 0 to 5 match the six entries of itemNames, altNames and costTable rows.
		 */
		private final byte ITEM_GOLD=0;			private final byte ITEM_CARD=1;			private final byte ITEM_GEM=2;				private final byte ITEM_WILL=3;
			private final byte ITEM_LOVE=4;			private final byte ITEM_GOD=5;				
		
		/**
		 * Index of the selected product, 0 to 5. It also picks the description paged by
		 * computePages and drawItemNames.
		 */
	byte rewardType;							boolean confirmMode;				
		String[] itemNames= {"金币","战逗卡","逗宝石","武之心","逗之心","神之心"};				Image[] bankIcons;				Image[] iconFrames;				Image backdrop;					Image cardIcon2;				Image diaBank;					Image goldIcon;				Image cardIcon;				Image frameImage;				Image bonusIcon;				
		private final byte KIND_SINGLE=0;				private final byte KIND_MULTI=1;				
		byte busy=0;
		byte idleTicks;
        Image cardIcon1;

		/**
		 * Left-edge tile positions. paint repeats them three times with a 41-pixel vertical stride
		 * and mirrors them at x + 174 for the right edge.
		 */
		final short[][] itemPos = { { 0, 52 }, { 0, 98 }, { 0, 143 },
				{ 0, 190 } };

		final short[][] posTableAlt = { { 24, 32 }, { 24, 75 }, { 24, 120 },
				{ 24, 166 } };

						int count = 10;				
			int maxValue = 219;				
		/**
		 * Per-product x and y offsets that line up each product icon inside its row.
		 */
		final int[][] costTable = { { 13, -2 }, { 11, -4 }, { 9, -6 },
				{ 23, -6 }, { 19, -5 }, { 23, -2 } };
		/**
		 * Indexed by frameTick % 4, so the selection frame is drawn with variant 1 once every four
		 * ticks and variant 0 otherwise.
		 */
		final int[] blinkFrames = { 0, 0, 0, 1 };
					String[] altNames = {"金币","战逗卡","逗神石","武之心","逗之心","神之心"};
						int[] costs;
		/**
		 * The three product indices shown in the visible rows, starting as {0, 1, 2} and scrolled
		 * by moveCursor.
		 */
		int[] amounts;
		/**
		 * Number of three-line description pages for the selected product, with pageIndex as the
		 * current page.
		 */
		int cursor;							int pageIndex;							int cursorRow;							String[][] descriptions;						String tipText;
		private SoundToggle battlePanel;
		boolean locked;
			
			/**
			 * Icons are loaded before initState runs.
			 */
			public ItemData(){
				loadImages();
				initState();
			}

		private void initState() {

			if (battlePanel == null)
				battlePanel = new SoundToggle(canvas);

			idleTicks = 0;
			busy = 0;

			System.gc();

			canvas.onTick(2);

			confirmMode = false;
			rewardType = 0;
			cursorRow = 0;

			String[] descs = { "怎么？手头有点紧了？来找我算是你找对人了，我的确可以通过一些特别途径帮你弄些金币，当然，交易是相互的……",
					"只有被称为武逗士的人才会被赋予的卡片，也只有持有此卡者方可参加武逗大会。我有稳定货源，一次可以给你10张，不过你也知道，有些东西不是金币可以解决的……",
					"使你的能量球在对战开始前就增加一个。没错，这就是武逗大会的奖品，如果你出得起价，神通广大的我完全可以帮你搞到手。",
					"可以让你的超必杀技必定实现完美攻击，此宝石世间独有一颗。",
					"可以使你能量的获得速度提高一倍！此宝石世间独此一颗。", "可以使你战斗开始就获得6颗能量球！真正的极品之物！" };

			descriptions = new String[descs.length][];

			for (int i = 0; i < descs.length; i++) {
				descriptions[i] = MainCanvas.wrapText(descs[i], 200);
			}

			descs = null;

			System.gc();
			canvas.onTick(4);

			String[] tipLines = { "在这里，谈话的内容只有交易，大家各取所需，不要做无聊的举动。",
					"我可以帮你弄到你想要的所有东西，你可以点选物品来查询物价，因为行情不稳，所以物品价格是随时变化的。",
					"累计消费5000金的话，就是我的老主顾了，在我这里，老主顾可以获得所有物品半价的优惠哦！" };

			// The modulo keeps the index inside the tip array even if actionPhase holds a larger
			// value.
			tipText = tipLines[actionPhase % tipLines.length];

			amounts = new int[] { 0, 1, 2 };

			actionPhase++;

			if (actionPhase > tipLines.length - 1) {
				actionPhase = 0;
			}

			tipLines = null;

			System.gc();
			canvas.onTick(4);

			// A cost of -1 marks the first two products, which have no gold price; confirmPurchase
			// offers them as paid text-message purchases instead.
			costs = new int[] { -1, -1, 5, 10, 20, 30 };

			// computes costs based on price factor
			for (int i = 0; i < costs.length; i++) {
				if (costs[i] != -1) {
					if (canvas.stats[2] > 4999) {// regular customers (5000+ gold spent) pay half
						// Regular-customer factor 50 halves the standard 100, so the cost of 5
						// becomes 250 gold instead of 500.
						costs[i] *= 50;
					} else {
						costs[i] *= priceFactor;
					}
				}
			}

			computePages();
		}

		private void loadImages() {
			bankIcons = new Image[2];
			for (int i = 0; i < bankIcons.length; i++) {
				bankIcons[i] = canvas.loadImageOrNull("/sms/bank" + i
						+ ".thumb");
			}

			canvas.onTick(3);

			backdrop = canvas.loadImageOrNull("/sms/tree.thumb");

			cardIcon2 = canvas.loadImageOrNull("/sms/shop_title.thumb");
			diaBank = canvas.loadImageOrNull("/sms/diabank.thumb");

			canvas.onTick(3);

			goldIcon = canvas.loadImageOrNull("/sms/gold_s.thumb");
			cardIcon = canvas.loadImageOrNull("/sms/card_s.thumb");
			frameImage = canvas.loadImageOrNull("/sms/sbank.thumb");

			canvas.onTick(3);

			bonusIcon = canvas.loadImageOrNull("/sms/js.thumb");

			iconFrames = new Image[6];

			for (int i = 0; i < iconFrames.length; i++) {
				iconFrames[i] = canvas
						.loadImageOrNull("/sms/products" + i + ".thumb");
			}

			canvas.onTick(3);

			if (arrowImage == null) {
				arrowImage = canvas.loadImageOrNull("/UI/arrow.thumb");
			}

			canvas.onTick(3);

		}

		public void paint() {

			MainCanvas.menuPanel.drawTiles();

			MainCanvas.drawImage(backdrop, -56, -46, 20, 0);

			MainCanvas.drawImage(backdrop, 105, -16, 20, 2);

			for (int i = 0; i < 3; i++) {

				for (int j = 0; j < itemPos.length; j++) {
					MainCanvas.drawImage(bankIcons[0], itemPos[j][0], itemPos[j][1]
							+ 41 * i, 20, 0);

					MainCanvas.drawImage(bankIcons[0], itemPos[j][0] + 174, itemPos[j][1]
							+ 41 * i, 20, 2);
				}

				for (int j = 0; j < posTableAlt.length; j++) {
					for (int h = 0; h < 3; h++) {
						MainCanvas.drawImage(bankIcons[1], posTableAlt[j][0] + h
								* bankIcons[1].getWidth(), posTableAlt[j][1] + 41
								* i, 20, 0);
					}
				}
			}

			drawProducts();

			MainCanvas.drawImage(cardIcon2, (240 - cardIcon2.getWidth()) / 2, 0,
					20, 0);

			for (int i = 0; i < 6; i++) {
				MainCanvas.drawImage(diaBank, i * diaBank.getWidth(), 214,
						20, 0);
			}

			// The right arrow appears only when a later description page exists. Adding frameTick
			// % 2 makes it shift by one pixel each tick; the left arrow below does the same in the
			// other direction.
			if (cursor > 1 && pageIndex < cursor - 1) {
				MainCanvas.drawImage(arrowImage, 227 + frameTick % 2, 262,
						20, 0);
			}

			if (pageIndex > 0) {
				MainCanvas.drawImage(arrowImage, 3 - frameTick % 2, 262,
						20, 2);
			}

			drawItemNames();

			MainCanvas.drawImage(cardIcon, 58, 298, 20, 0);
			canvas.drawText(canvas.stats[1] + "", 60 + cardIcon.getWidth(), 299,
					20, 0, 0xfff08c, true);

			MainCanvas.drawImage(goldIcon, 50 + cardIcon.getWidth() + 36, 300,
					20, 0);
			canvas.drawText(canvas.stats[0] + "", 108 + goldIcon.getWidth(), 299,
					20, 0, 0xfff08c, true);

			if (active) {
				drawTextBox(-10, 193, 95, 208, 6);
				MainCanvas.drawImage(bonusIcon, 4, 224, 20, 0);
			}

			// The left button is hidden while a message box is open and not on its last page,
			// matching the confirm rule in handleKey.
			if (!active || (active && currentIndex == pageCount - 1)) {
				MainCanvas.menuPanel.drawLeftButton();
			}

			MainCanvas.menuPanel.drawButtonThree();
		}

		public void computePages() {
			pageIndex = 0;
			// Ceiling division into pages of three lines, for example 7 lines gives 2 and then 3
			// pages. The page resets to 0 because the selected product may have changed.
			cursor = descriptions[rewardType].length / 3;

			if (descriptions[rewardType].length % 3 > 0) {
				cursor++;
			}

		}

		private void drawItemNames() {
			for (int i = pageIndex * 3; i < pageIndex * 3 + 3
					&& i < descriptions[rewardType].length; i++) {
				canvas.drawText(descriptions[rewardType][i], count + 2, maxValue
						+ i % 3 * 22, 20, 0, 0xfff08c, false);
			}
		}

		private void drawProducts() {
			String t = "";
			for (int i = 0; i < 3; i++) {

				t = altNames[amounts[i]];

				MainCanvas.drawImage(iconFrames[amounts[i]], 38
						+ costTable[amounts[i]][0],
						83 + i % 3 * 41 + costTable[amounts[i]][1], 20, 0);

				// Products without a gold price show only their name; the others append the cost
				// and the gold suffix.
				if (costs[amounts[i]] != -1) {
					t = altNames[amounts[i]] + " " + costs[amounts[i]] + "金";
				}

				canvas.drawText(t, 75, 83 + i % 3 * 41 + 8, 20, 0, 0xfff08c,
						false);

				if (rewardType == amounts[i]) {
					MainCanvas.drawImage(frameImage, 37, 83 + i % 3 * 41, 20,
							blinkFrames[frameTick % 4]);
				}
			}
		}

		private void moveCursor(int step) {
			rewardType += step;

			// Wraps the selection at both ends using the six icon frames, so moving up from 0
			// gives 5 and moving down from 5 gives 0.
			rewardType = rewardType < 0 ? (byte) (iconFrames.length - 1)
					: rewardType;

			rewardType = rewardType > iconFrames.length - 1 ? 0 : rewardType;

			cursorRow += step;

			// Past the bottom row, the cursor stays on row 2 and the window scrolls. For example,
			// {0,1,2} with selection 3 becomes {1,2,3}, and {4,5,0} follows selection 0.
			if (cursorRow > 2) {
				cursorRow = 2;
				amounts[0] = ++amounts[0] % 6;
				amounts[1] = ++amounts[1] % 6;
				amounts[2] = rewardType;
			} else if (cursorRow < 0) {
				cursorRow = 0;
				amounts[0] = rewardType;
				amounts[1] = --amounts[1] < 0 ? itemNames.length - 1
						: amounts[1];
				amounts[2] = --amounts[2] < 0 ? itemNames.length - 1
						: amounts[2];
			}
		}

		public void handleKey(int keycode) {

			// Once a text-message purchase starts, locked ignores every key until handleResult
			// clears it.
			if (locked)
				return;

			if (busy == 1)
				return;

			switch (keycode) {
			case -22:
				if (active) {
					deactivate();
				} else {
					BattleScreen.this.handleBack();
				}
				break;
			case -21:
			case -5:
			case 53:

				// Confirming is accepted only when no message is open, or when the open message is
				// on its last page.
				if (!active
						|| (active && currentIndex == pageCount - 1)) {
					if (active) {
						deactivate();

						// Because of the rewardType < 2 test, products 0 and 1 take the
						// text-message path, and gem purchases go to handleResult.
						// showMessage runs after deactivate, so the sending notice reopens the
						// box.
						if (confirmMode && rewardType < 2) {
							showMessage("短信发送中，请等待.", true);
							battlePanel.toggle();
							locked = true;
						} else if (confirmMode) {
							handleResult(true);
						}

					} else {
						confirmPurchase();
					}
				}

				break;
			case -4:
			case 54:
				if (!active) {

					// Page forward is clamped at the last page and page back at 0, so key presses
					// at either end change nothing.
					pageIndex = ++pageIndex > cursor - 1 ? cursor - 1
							: pageIndex;

				}
				break;

			case -2:
			case 56:
				if (active) {
					// While a message is open, the up and down keys page through the message
					// instead of moving the product cursor.
					turnPage(keycode);
					return;
				}

				moveCursor(1);

				computePages();

				break;

			case -3:
			case 52:

				if (!active) {
					pageIndex = --pageIndex < 0 ? 0 : pageIndex;
				}
				break;
			case -1:
			case 50:
				if (active) {
					turnPage(keycode);

					return;
				}

				moveCursor(-1);

				computePages();

				break;
			}
		}

		public void tick() {
			if (busy == 1) return;
			// The tip appears automatically once, on the third tick. The counter stops at 10, so
			// it never repeats.
			if (idleTicks < 10) {
				idleTicks++;

				if (idleTicks == 3)
					showMessage(tipText, false);
			}
		}

		void confirmPurchase() {

			String s = "";

			switch (rewardType) {

			case 0:
				s = "支付信息费2元/次购买1000金币吗？(不含通信费)";
				// Purchases are refused when they would push gold past 99999 or cards past 99, and
				// those refusal messages open without confirm mode.
				if (canvas.stats[0] + 1000 > 99999) {
					showMessage("您已经很富有了！不需要再购买金币了。", false);
				} else {
					showMessage(s, true);
				}
				break;

			case 1:
				s = "支付信息费2元/次购买10张战逗卡吗？(不含通信费)";

				if (canvas.stats[1] + 10 > 99) {
					showMessage("您持有的战逗卡已经很多喽！不需要再购买。", false);
				} else {
					showMessage(s, true);
				}
				break;

			case 2:
				s = "确定购买逗神宝石吗？";

				if (canvas.stats[0] < costs[2]) {
					showMessage("对不起，您的金币不够！", false);
				} else {
					showMessage(s, true);
				}

				break;

			case 3:

				int n = 6 - canvas.stats[6];

				// All three tests must pass: stats[6] above 4, stats[3] below 1 (the gem is not
				// yet owned), and enough gold. On failure, the message starts as the gold
				// shortage, then the qualification message, then the ownership message overrides
				// it in that order. For example, stats[6] = 3 reports 3 remaining.
				if (canvas.stats[6] > 4 && canvas.stats[3] < 1
						&& canvas.stats[0] > costs[3] - 1) {
					s = "确定购买终极宝石“武之心”吗？";
					showMessage(s, true);
				} else {
					s = "对不起，您的金币不够！";
					if (canvas.stats[6] < 5) {
						s = "你还不够资格获得，去世界模式通关6次再来找我吧，也许我还可以考虑给你出个价。(还剩下"
								+ n + "次)";
					} else if (canvas.stats[3] > 0) {
						s = "您已经持有这颗宝石了！好好利用吧！";
					}
					showMessage(s, false);
				}

				break;

			case 4:
				n = 10 - canvas.stats[7];

				if (canvas.stats[7] > 9 && canvas.stats[4] < 1
						&& canvas.stats[0] > costs[4] - 1) {
					s = "确定购买终极宝石“逗之心”吗？";
					showMessage(s, true);
				} else {
					s = "对不起，您的金币不够！";
					if (canvas.stats[7] < 10) {
						s = "你还不够资格获得，获得10次武逗大会冠军之后再来找我，也许我还可以考虑给你出个价。(还剩下"
								+ n + "次)";
					} else if (canvas.stats[4] > 0) {
						s = "您已经持有这颗宝石了！好好利用吧！";
					}
					showMessage(s, false);
				}

				break;

			case 5:
				// This gate uses the best streak in stats[8], which must be at least 20, and
				// reports that streak when it falls short.
				if (canvas.stats[8] > 19 && canvas.stats[5] < 1
						&& canvas.stats[0] > costs[5] - 1) {
					s = "确定购买终极宝石“神之心”吗？";
					showMessage(s, true);
				} else {
					s = "对不起，您的金币不够！";
					if (canvas.stats[8] < 20) {
						s = "以你的实力，还不配拥有它，等你生存模式连续打败20个人之后再来找我，也许我还可以考虑给你出个价。(您的最高记录是连胜"
								+ canvas.stats[8] + "人)";
					} else if (canvas.stats[5] > 0) {
						s = "您已经持有这颗宝石了！好好利用吧！";
					}
					showMessage(s, false);
				}

				break;

			}

		}

		private void showMessage(String msg, boolean mode) {
			// confirmMode records whether the message is a yes/no prompt. handleKey reads it later
			// to decide whether confirming completes the purchase. Lines are wrapped to width 130
			// before the message box is shown.
			confirmMode = mode;

			String[] lines = MainCanvas.wrapText(msg, 130);

			BattleScreen.this.setText(lines);
			BattleScreen.this.activate();
		}

        /**
         * A failure picks a message by rewardType (0, 1 or a generic one) and returns without
         * touching confirmMode. A success with confirmMode set grants the reward and returns. Only
         * when confirmMode is clear, or rewardType is outside 0 to 5, does control fall through
         * and clear confirmMode.
         */
        public void handleResult(boolean success) {
            if (active) {
                locked = false;
                deactivate();
            }

            if (!success) {
                String message = "\u8d2d\u4e70\u5931\u8d25\uff01";
                if (rewardType == 0) message = "\u6ca1\u6709\u83b7\u5f97\u91d1\u5e01\uff01";
                else if (rewardType == 1) message = "\u6ca1\u6709\u83b7\u5f97\u6218\u6597\u5361\uff01";
                showMessage(message, false);
                return;
            }

            switch (rewardType) {
                case 0:
                    if (!confirmMode) break;
                    if (success) {
                        showMessage("\u6210\u529f\u83b7\u5f971000\u91d1\u5e01\uff01", false);
                        canvas.addStat(0, 1000, false);
                    }
                    return;

                case 1:
                    if (!confirmMode) break;
                    if (success) {
                        showMessage("\u6210\u529f\u83b7\u5f9710\u5f20\u6218\u6597\u5361\uff01", false);
                        canvas.addStat(1, 10, false);
                    }
                    return;

                case 2:
                    if (!confirmMode) break;
                    if (success) {
                        changeState((byte) 0, (byte) 24, (byte) 25);
                        return;
                    }
                    break;

                case 3:
                    if (!confirmMode) break;
                    if (success) {
                        canvas.addStat(3, 1, false);
                        canvas.addStat(0, -costs[3], false);
                        return;
                    }
                    break;

                case 4:
                    if (!confirmMode) break;
                    if (success) {
                        canvas.addStat(4, 1, false);
                        canvas.addStat(0, -costs[4], false);
                        return;
                    }
                    break;

                case 5:
                    if (!confirmMode) break;
                    if (success) {
                        canvas.addStat(5, 1, false);
                        canvas.addStat(0, -costs[5], false);
                        return;
                    }
                    break;
            }
            confirmMode = false;
        }
	}
/*
 * Holds the battle screen's drawing state and four inner helpers: a continue-challenge prompt
 * whose two softkeys switch screens, a purchase and reward result handler that grants items and
 * deducts costs through canvas.addStat, an intro scene that assembles an emcee from sprite regions
 * and steps through a frame table, and a ranking menu with three score pages. The intro reads the
 * outer boundX and bonusValue as frame-table row and column, and reads emceeX, emceeTargetX and
 * emceeY for position. The intro and the ranking menu share arrowImage and load it lazily. The
 * ranking menu must run initPage before loading head images, because initPage reallocates
 * headIndices and scores.
 */

    class IntroScene {
        /**
         * Each frame lists parts as {regionId, transform, dx, dy}, with dx and dy relative to the
         * emcee position. Parts draw in array order, so later entries overlay earlier ones;
         * transform 2 is the MIDP mirror transform.
         */
        final short[][][] spriteFrames = {
            {{8,2,-49,-115},{7,2,-2,-48},{5,2,-49,-48},{2,2,-38,-26},{3,2,-77,-60},{4,2,-16,48}},
            {{8,2,-49,-115},{6,2,-49,-48},{7,2,-2,-48},{3,2,-77,-60},{4,2,-16,48}},
            {{1,2,-130,-85},{0,2,-76,-51},{8,2,-49,-115},{7,2,-2,-48},{5,2,-49,-48},{2,2,-38,-26},{3,2,-77,-60},{4,2,-16,48}},
            {{1,2,-130,-82},{0,2,-76,-48},{8,2,-49,-115},{7,2,-2,-48},{5,2,-49,-48},{2,2,-38,-26},{3,2,-77,-60},{4,2,-16,48}},
            {{1,2,-130,-82},{0,2,-76,-48},{8,2,-49,-115},{6,2,-49,-48},{7,2,-2,-48},{3,2,-77,-60},{4,2,-16,48}},
        };

        /**
         * Each row is an animation sequence. Only the first value of each entry is read, and it
         * selects a frame in spriteFrames.
         */
        final short[][][] frameTable = {
            {{0,0,0},{0,0,0},{1,0,0},{1,0,0},{0,0,0},{0,0,0},{1,0,0},{1,0,0},{0,0,0},{0,0,0},{0,0,0},{0,0,0}},
            {{2,0,0},{2,0,0},{3,0,0},{3,0,0}},
            {{2,0,0},{2,0,0},{2,0,0},{4,0,0},{4,0,0},{2,0,0},{2,0,0},{2,0,0},{4,0,0},{4,0,0}},
        };

        /**
         * Source rectangles {x, y, width, height} inside emceeImage, indexed by each part's
         * regionId.
         */
        short[][] regionRects = {
            {196,71,57,57},
            {199,2,54,67},
            {145,110,37,17},
            {74,1,122,108},
            {83,109,52,11},
            {1,106,47,22},
            {25,69,47,36},
            {0,68,24,23},
            {1,1,70,67},
        };

        Image emceeImage;
        Image[] diaThumbs;
        int skipTimer;
        short posX;
        short posY;
        short frameSpeed;
        short frameDelay;
        String[] wrappedLines;

        public IntroScene(String text) {
            loadAssets(text);
        }

        private void loadAssets(String text) {
            try {
                // Each image is loaded only while still null, so calling loadAssets again reuses
                // what is already loaded. A failure is logged, and the text is still laid out
                // afterwards.
                if (diaThumbs == null) {
                    diaThumbs = new Image[3];
                    for (int i = 0; i < diaThumbs.length; i++) {
                        diaThumbs[i] = canvas.loadImageOrNull("/UI/dia" + i + ".thumb");
                    }
                }
                if (emceeImage == null) {
                    emceeImage = canvas.loadImageOrNull("/UI/emcee.thumb");
                }
                if (arrowImage == null) {
                    arrowImage = canvas.loadImageOrNull("/UI/arrow.thumb");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MainCanvas.logMessage("init emcee source error");
            }
            layoutText(text);
        }

        /**
         * Resets the text box origin to (15, 19) and restarts the skip hint, then wraps the text
         * to width 220 and hands the lines to setText.
         */
        public void layoutText(String text) {
            posX = 15;
            posY = 19;
            skipTimer = 0;
            wrappedLines = MainCanvas.wrapText(text, 220);
            setText(wrappedLines);
        }

        private void drawFrame() {
            // Past x 300 the emcee is treated as off screen, and neither the emcee nor the skip
            // hint is drawn.
            if (emceeX > 300) return;
            if (emceeX == emceeTargetX) {
                drawTextBox(posX, posY, posX + 7, posY + 16, 4);
            }
            // Example: boundX 2 with bonusValue 3 reads frameTable[2][3][0], which is 4, so the
            // parts of spriteFrames[4] are drawn.
            short frame = frameTable[boundX][bonusValue][0];
            for (int part = 0; part < spriteFrames[frame].length; part++) {
                short regionId = spriteFrames[frame][part][0];
                short flip = spriteFrames[frame][part][1];
                int x = spriteFrames[frame][part][2] + emceeX;
                int y = spriteFrames[frame][part][3] + emceeY;
                // Anchor 20 is TOP|LEFT, so x and y give the top-left corner of each drawn region.
                graphics.drawRegion(emceeImage, regionRects[regionId][0], regionRects[regionId][1], regionRects[regionId][2], regionRects[regionId][3], flip, x, y, 20);
            }
            // scrolls the skip hint to the left and wraps it around
            skipTimer = (skipTimer++ > 105) ? 0 : skipTimer;
            // skipTimer runs 0, 1, …, 106 and then returns to 0, so the hint's x slides from 220
            // down to -416 in 6-pixel steps.
            canvas.drawText("\u63095\u952e\u8df3\u8fc7", 220 - skipTimer * 6, 274, 20, 0, 0xffffff, true);
        }

        public void advanceRow() {
            boundX++;
            if (boundX > frameTable.length - 1) boundX = 0;
        }

        /**
         * The column wraps to 0 at the end of its row and then advances the row, which itself
         * wraps after the last row. Example: column 3 of row 1, which has four entries, becomes
         * column 0 of row 2.
         */
        public void advanceCol() {
            bonusValue++;
            if (bonusValue > frameTable[boundX].length - 1) bonusValue = 0;
            if (bonusValue == 0) {
                advanceRow();
            }
        }
    }

    class RankingMenu {
        final byte tabWorld = 0;
        final byte tabSurvive = 1;
        final byte tabBalloon = 2;
        final byte tabFour = 3;

        byte page = 0;
        byte modelIndex = 0;
        /**
         * Indexed by page, which the constructor, setModel and the left/right keys always keep in
         * 0 to 2.
         */
        private final String[] tabTitles = { "\u4e91\u6e38\u4e16\u754c", "\u751f\u5b58\u6311\u6218", "\u6253\u6c14\u7403" };
        int[] scores;
        byte[] headIndices;
        short scrollY;
        short listTop = 92;
        short rowHeight;
        short scrollMin;
        short scrollDir;
        short currentRow;

        Image[] headImages = new Image[5];
        Image[] numberImages = new Image[10];

        private boolean loading;
        private boolean firstVisit;
        byte leftPage;
        byte rightPage;
        boolean scrolling;
        boolean dirty;

        /**
         * Example: model 3 gives page 0, but modelIndex 3 skips score insertion and never shows
         * the row marker, because the marker needs modelIndex == page.
         */
        public RankingMenu(int model) {
            page = (byte) (model % 3);
            modelIndex = (byte) model;
            firstVisit = true;
            loadImages();
        }

        public void setModel(int model) {
            page = (byte) (model % 3);
            modelIndex = (byte) model;
            MainCanvas.logMessage(" intmodel = " + modelIndex);
            firstVisit = true;
            // Setting loading and forcing a synchronous repaint shows the loading text before the
            // blocking load; loadImages clears the flag when it finishes.
            loading = true;
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
            loadImages();
        }

        private void loadImages() {
            // initPage must come first: it reallocates headIndices and scores, which the
            // head-image loop reads.
            initPage();
            int[] widths = { 471, 398, 373, 402, 440, 377 };
            int[] heights = { 83, 62, 53, 56, 68, 71 };
            try {
                for (int index = 0; index < numberImages.length; index++) {
                    numberImages[index] = canvas.loadImageOrNull("/UI/n" + index + ".thumb");
                }
                for (int index = 0; index < headIndices.length; index++) {
                    // Heads above 5 come from the second set. Example: head 7 maps to 7 % 6 = 1,
                    // loading "/role/h20" from .thumb and .date at 398×62. Heads 0 to 5 load a
                    // plain thumb; negative heads leave the slot's previous image in place.
                    if (headIndices[index] > 5) {
                        headImages[index] = MainCanvas.loadRoleImage(
                            "/role/h" + ((headIndices[index] % 6) + 1) + "0.thumb",
                            "/role/h" + ((headIndices[index] % 6) + 1) + "0.date",
                            widths[headIndices[index] % 6],
                            heights[headIndices[index] % 6],
                            (byte) 0);
                    } else if (headIndices[index] >= 0) {
                        headImages[index] = canvas.loadImageOrNull("/role/h" + (headIndices[index] + 1) + "0.thumb");
                    }
                }
                if (arrowImage == null) {
                    arrowImage = canvas.loadImageOrNull("/UI/arrow.thumb");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MainCanvas.logMessage(" init paihang error");
            }
            // The most negative scrollY allowed. With listTop 80, rowHeight 40 and five heads this
            // is 25 - 2 × arrow width, so scrolling is enabled only if the arrow is wider than 12
            // pixels.
            scrollMin = (short) (320 - listTop - 2 * arrowImage.getWidth() - 25 - rowHeight * headImages.length + 10);
            loading = false;
        }

        public void requestGc() {
            System.gc();
        }

        /**
         * listTop is reset to 80 here, replacing the field's initial 92. currentRow 10 lies past
         * every row, so no marker shows until a score is inserted.
         */
        public void initPage() {
            scrollY = 0;
            listTop = 80;
            scrollDir = 0;
            rowHeight = 40;
            if (firstVisit) currentRow = 10;
            headIndices = new byte[5];
            scores = new int[5];
            // Neighbouring pages wrap within 0 to 2: page 0 has left 2 and right 1.
            leftPage = (page - 1 < 0) ? (byte) 2 : (byte) (page - 1);
            MainCanvas.logMessage(" pfmpaihang leftpage = " + leftPage);
            rightPage = (page + 1 > 2) ? (byte) 0 : (byte) (page + 1);
            MainCanvas.logMessage(" pfmpaihang rightpage = " + rightPage);

            switch (page) {
                case 0:
                case 1:
                    flushScores();
                    break;

                case 2:
                    loadScores();
                    break;
            }
            // Clearing firstVisit here means the player's score is inserted at most once per
            // construction or setModel, not again on page flips.
            firstVisit = false;
        }

        private void flushScores() {
            canvas.openSave();
            // stored records start at 14, four per entry and two per page
            for (int index = 0; index < 5; index++) {
                // Example: page 1, entry 2 reads the head from record 14 + 8 + 1 + 2 = 25 and the
                // score from record 26.
                headIndices[index] = (byte) SaveStore.getInt(14 + index * 4 + 1 + page * 2);
                scores[index] = SaveStore.getInt(14 + index * 4 + 2 + page * 2);
                MainCanvas.logMessage("flushpaihang  data index = " + (14 + index * 4 + 2 + page * 2) + "  headindeis[" + index + "] = " + headIndices[index] + "   scores[" + index + "]=" + scores[index]);
            }
            if (modelIndex != 3) {
                MainCanvas.logMessage("paihang flushPaiHangData intomodel = " + modelIndex + "  wdhcanvas.all_score = " + canvas.totalScore);
                // The score goes into the first slot whose stored score it equals or beats, so a
                // tie ranks above the existing entry. Lower entries are shifted down first.
                for (int slot = 0; slot < scores.length && firstVisit; slot++) {
                    if (page == 0 && canvas.totalScore >= scores[slot]) {
                        shiftScores(slot);
                        scores[slot] = canvas.totalScore;
                        // The head is encoded as roleA % 6 + roleGroup × 6, the same scheme
                        // loadImages decodes with % 6.
                        headIndices[slot] = (byte) (MainCanvas.roleA % 6 + MainCanvas.roleGroup * 6);
                        currentRow = (short) slot;
                        MainCanvas.logMessage("paihang  wdhcanvas.all_score = " + canvas.totalScore);
                        break;
                    } else if (page == 1 && MainCanvas.survivalScore >= scores[slot]) {
                        shiftScores(slot);
                        scores[slot] = MainCanvas.survivalScore;
                        headIndices[slot] = (byte) (MainCanvas.roleA % 6 + MainCanvas.roleGroup * 6);
                        currentRow = (short) slot;
                        break;
                    }
                }
            }
            MainCanvas.logMessage(" currentindex = " + currentRow);
            // The page is saved back even when nothing was inserted.
            canvas.saveRecords(headIndices, scores, page);
        }

        private void loadScores() {
            scores = canvas.loadScores();
            MainCanvas.logMessage(" PFMenu.score = " + BananaGame.score + " isfirst = " + firstVisit);
            if (modelIndex != 3) {
                for (int index = 0; index < scores.length && firstVisit; index++) {
                    MainCanvas.logMessage(" PFMenu.score[" + index + "] = " + scores[index]);
                    if (BananaGame.score >= scores[index]) {
                        MainCanvas.logMessage(" PFMenu.score instand i = " + index);
                        shiftScores(index);
                        scores[index] = BananaGame.score;
                        currentRow = (short) index;
                        break;
                    }
                }
            }
            // Balloon entries store no heads, so every row gets head 4, which loads
            // "/role/h50.thumb".
            headIndices = new byte[] { 4, 4, 4, 4, 4 };
            canvas.saveScores(scores);
        }

        // moves the entries below slot down by one, dropping the last
        private void shiftScores(int slot) {
            // When slot is the last index there is nothing to move; the caller simply overwrites
            // that last entry.
            if (slot > scores.length - 2) return;
            for (int pos = scores.length - 1; pos > -1 && pos > slot; pos--) {
                // Example with five entries and slot 1: 4 takes 3, then 3 takes 2, then 2 takes 1,
                // and the old last entry is lost.
                scores[pos] = scores[pos - 1];
                headIndices[pos] = headIndices[pos - 1];
                MainCanvas.logMessage(" change paihang index " + pos);
            }
        }

        public void paint() {
            MainCanvas.menuPanel.render();
            MainCanvas.menuPanel.drawButtonThree();
            if (loading) {
                canvas.drawText("\u6570\u636e\u66f4\u65b0\u4e2d\u2026\u2026", 57, 149, 20, 0, 0xfff08c, true);
                return;
            }
            MainCanvas.drawImage(arrowImage, 120 - arrowImage.getWidth() / 2 - 5 + 17 + frameTick % 2, 320 - arrowImage.getHeight() - 4, 20, 0);
            // The second arrow is mirrored (transform 2) and jitters opposite to the first, so the
            // pair moves apart and together.
            MainCanvas.drawImage(arrowImage, 120 - arrowImage.getWidth() / 2 - 5 - 18 + 1 - frameTick % 2, 320 - arrowImage.getHeight() - 4, 20, 2);
            // The clip is set before the translate, so it is in screen coordinates and keeps rows
            // out of the arrow strip at the bottom.
            graphics.setClip(0, listTop - 2, 240, 320 - 2 * arrowImage.getWidth() - 8 - listTop);
            graphics.translate(0, listTop);
            // The title is centred assuming 18 pixels per character.
            canvas.drawText(tabTitles[page], (240 - tabTitles[page].length() * 18) / 2, scrollY - 1, 20, 0, 0xfff08c, true);
            for (int index = 0; index < headIndices.length; index++) {
                drawRow(index, scores[index], 40, scrollY + index * rowHeight + 20);
                // The marker shows only on the inserted row, and only while viewing the page that
                // matches modelIndex.
                if (index == currentRow && modelIndex == page) {
                    MainCanvas.drawImage(arrowImage, 20 + frameTick % 2, scrollY + index * rowHeight + 28 + 20, 36, 0);
                }
            }
            graphics.translate(0, -listTop);
        }

        private void drawRow(int index, int value, int x, int y) {
            if (headIndices[index] != -1) {
                MainCanvas.drawImage(headImages[index], x + 20, y + 30, 36, 0);
            } else {
                // A head index of -1 draws a text placeholder instead of an image.
                canvas.drawText("cwa", x + 20, y + 10, 20, 0, 0xfff08c, true);
            }
            // Negative scores are displayed as 0.
            drawNumber((value < 0) ? 0 : value, x + 120, y + 6);
        }

        // draws the digits from right to left, starting at x
        private void drawNumber(int value, int x, int y) {
            int rest = value;
            if (value == 0) {
                MainCanvas.drawImage(numberImages[0], x, y, 20, 0);
                return;
            }

            int spare = 0;
            int digit = 0;
            while (true) {
                // Reading powerOf(10, n) as ten to the n, 305 gives digit 5 (rest 300), then 0
                // (rest 300), then 3 (rest 0). These draw at x, x - (w + 2) and x - 2(w + 2),
                // where w is the width of digit 9.
                int part = rest % MainCanvas.powerOf(10, digit + 1);
                rest -= part;
                int digitValue = part / MainCanvas.powerOf(10, digit);
                MainCanvas.drawImage(numberImages[digitValue], x - digit * (numberImages[9].getWidth() + 2), y, 20, 0);
                if (rest == 0) break;
                digit++;
            }
        }

        /**
         * Each call moves the list 20 pixels while a scroll key is held, clamped to the range
         * scrollMin to 0.
         */
        public void updateScroll() {
            if (loading) return;
            if (scrollDir != 0) {
                scrollY += scrollDir * 20;
                if (scrollY < scrollMin) {
                    scrollY = scrollMin;
                } else if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        }

        public void onKey(int key) {
            if (loading) return;

            switch (key) {
                case -22:
                    if (challengeDialog != null) {
                        changeState((byte) 0, (byte) -1, (byte) 7);
                    } else {
                        MainCanvas.logMessage("sssssssssdfffffffffffffffffffffsssssssss");
                        MainCanvas.survivalScore = 0;
                        canvas.changeScene((byte) 0, (byte) 0, (byte) 7, true, true);
                    }

                    challengeDialog.keyPressed(48);
                    challengeDialog.restart();
                    break;

                case -1:
                case 50:
                    // Up (-1 or numeric key 2) moves content toward 0 and down (-2 or key 8)
                    // toward scrollMin; both do nothing when the list fits.
                    if (scrollMin < 0) scrollDir = 1;
                    break;

                case -2:
                case 56:
                    if (scrollMin < 0) scrollDir = -1;
                    break;

                case -3:
                case 52:
                    // Left (-3 or key 4) and right (-4 or key 6) wrap through pages 0 to 2, then
                    // reload with the loading text shown.
                    page = (--page < 0) ? (byte) 2 : page;
                    loading = true;
                    ((Canvas) canvas).repaint();
                    ((Canvas) canvas).serviceRepaints();
                    loadImages();
                    break;

                case -4:
                case 54:
                    page = (++page > 2) ? (byte) 0 : page;
                    loading = true;
                    ((Canvas) canvas).repaint();
                    ((Canvas) canvas).serviceRepaints();
                    loadImages();
                    break;
            }
        }

        /**
         * Releasing any scroll key stops the motion started in onKey; other keys are ignored.
         */
        public void onKeyReleased(int key) {
            switch (key) {
                case -1:
                case 50:
                case -2:
                case 56:
                    scrollDir = 0;
                    break;
            }
        }
    }

/*
 * Draws the screens around a battle: ScorePanel shows a world score or win count digit by digit,
 * or in mode 2 a role portrait with an animated stack of diamonds; ChallengeDialog asks whether to
 * continue and maps two soft keys to state switches; SlideEffect slides the player's and rival's
 * portraits in from opposite edges, then plays a burst and lights before switching state. All
 * three draw through the shared graphics and canvas fields. They share the lazily loaded sheets
 * bgImage and bgImage2, cut by the rectangle tables below. Every animation steps one counter per
 * paint call, so its pace follows the paint rate.
 */
    class ScorePanel {
        /**
         * Modes 0 and 1 pick the number that splitDigits shows; any other mode builds the diamond
         * frame tables instead.
         */
        private final byte MODE_FIRST = 0;
        private final byte MODE_SECOND = 1;
        private final byte MODE_THIRD = 2;
        int score;
        int mode;
        Image roleImage;
        Image numberImages[];
        /**
         * One counter per shown digit, most significant first: values 0 to 2 draw a burst frame
         * and 3 or more draw the digit itself.
         */
        int[] digitSpins;
        int digits[];
        byte digitCount;
        /**
         * Paint counter shared by the digit reveal and the diamond stack; paint increments it and
         * wraps it into the range 12 to 101.
         */
        byte frame;
        /**
         * Three burst frames; each piece is {spriteRects index, 0, dx, dy}, and the second entry
         * is never read in this class.
         */
        short[][][] effectFrames = {
            {{1, 0, -22, -23}},
            {{0, 0, -24, -23}},
            {{8, 0, -6, -5}, {9, 0, -1, -5}, {7, 0, 3, -4}, {5, 0, -17, 14}, {4, 0, -28, 5}, {2, 0, -15, -24}, {6, 0, 13, 11}, {5, 0, 12, -15}}
        };

        /**
         * Source rectangles in diamondImage, picked by the first entry of each largeFrames piece.
         */
        int[][] regions = {
            {0, 0, 25, 34},
            {26, 0, 25, 34},
            {52, 0, 15, 35},
            {68, 3, 11, 17},
            {0, 35, 25, 34},
            {26, 35, 26, 35},
            {53, 36, 26, 35},
        };
        Image diamondImage;

        /**
         * Five frames of small-diamond pieces {diamondRegions index, 0, dx, dy}; only built when
         * mode is neither 0 nor 1.
         */
        byte[][][] smallFrames;

        byte[][][] largeFrames;

        /**
         * Ends up as the first power of ten above the score, as a by-product of counting digits.
         */
        int divisor;
        /**
         * Separate counter for the last diamond's animation; it only advances while drawFrameTail
         * runs.
         */
        byte fxFrame;

        public ScorePanel(int Mode) {
            mode = Mode;
            loadImages();
        }

        /**
         * A failure while loading is printed and stops the remaining loads, which leaves those
         * images null, but splitDigits still runs afterwards.
         */
        private void loadImages() {
            int roleWidths[] = {1286, 1016, 1089, 1161, 1166, 835};
            int roleHeights[] = {131, 110, 98, 95, 95, 80};
            numberImages = new Image[10];

            try {
                if (bgImage2 == null) {
                    bgImage2 = canvas.loadImageOrNull("/effect/change.thumb");
                }

                if (mode == MODE_THIRD) {
                    if (bgImage == null) {
                        bgImage = canvas.loadImageOrNull("/UI/sdiamond.thumb");
                    }

                    diamondImage = canvas.loadImageOrNull("/UI/bdiamond.thumb");
                }

                // With roleGroup 1 the portrait is loaded from a .thumb and .date pair, using the
                // width and height for roleA % 6; otherwise it is a plain image numbered
                // roleA + 1.
                roleImage = (MainCanvas.roleGroup == 1) ?
                            MainCanvas.loadRoleImage("/role/h" + (MainCanvas.roleA % 6 + 1) + "1.thumb",
                                                     "/role/h" + (MainCanvas.roleA % 6 + 1) + "1.date",
                                                     roleWidths[MainCanvas.roleA % 6],
                                                     roleHeights[MainCanvas.roleA % 6], (byte) 0)
                            : canvas.loadImageOrNull("/role/h" + (MainCanvas.roleA + 1) + "1.thumb");

                // Loads digit images sn0 to sn9, so numberImages[d] is the picture for digit d.
                for (int i = 0; i < numberImages.length; i++) {
                    numberImages[i] = canvas.loadImageOrNull("/UI/sn" + i + ".thumb");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            splitDigits();
        }

        /**
         * Also restarts both animation counters, so calling it again replays the reveal.
         */
        public void splitDigits() {
            divisor = 1;
            frame = 0;
            fxFrame = 0;

            // In any other mode score is left as it is, so the panel shows whatever value it
            // already holds.
            if (mode == MODE_FIRST) {
                score = canvas.totalScore;
            } else if (mode == MODE_SECOND) {
                score = MainCanvas.fightIndex;
            } else {
                smallFrames = new byte[][][]{
                    {{5, 0, -8, -10}, {1, 0, -1, -10}},
                    {{4, 0, -1, -10}, {2, 0, -8, -10}},
                    {{4, 0, -1, -10}, {0, 0, -8, -10}},
                    {{4, 0, -1, -10}, {3, 0, -8, -10}},
                    {{3, 0, -8, -10}, {1, 0, -1, -10}},
                };
                largeFrames = new byte[][][]{
                    {{1, 0, -25, -35}, {2, 0, 0, -35}, {3, 0, 15, -32}},
                    {{2, 0, 0, -35}, {3, 0, 15, -32}, {4, 0, -25, -35}},
                    {{2, 0, 0, -35}, {3, 0, 15, -32}, {0, 0, -25, -35}, {6, 0, -11, -35}},
                    {{0, 0, -25, -35}, {5, 0, 0, -35}},
                    {{0, 0, -25, -35}, {2, 0, 0, -35}, {3, 0, 15, -32}},
                };
            }

            // For score 305, the quotients 305, 30 and 3 are positive and 0 ends the loop, so
            // three digits are counted.
            while (score / divisor > 0) {
                digitCount++;
                divisor *= 10;
            }

            // The loop counts nothing for 0, yet one digit must still be drawn.
            if (score == 0) {
                digitCount++;
            }

            digits = new int[digitCount];
            digitSpins = new int[digitCount];
            MainCanvas.logMessage(" wdhcanvas.all_score = " + score + " numberbit =  " + digitCount);

            // digits[0] is the lowest decimal place
            int remaining = score;
            // Treating powerOf(10, n) as ten to the n, 305 gives 5 % 10 = 5, then 300 % 100 = 0, then
            // 300 % 1000 / 100 = 3, so digits is {5, 0, 3}.
            for (int i = 0; i < digits.length; i++) {
                digits[i] = remaining % MainCanvas.powerOf(10, i + 1);
                remaining -= digits[i];

                digits[i] /= MainCanvas.powerOf(10, i);
                MainCanvas.logMessage(" number[" + i + "] = " + digits[i]);
            }
        }

        /**
         * Mode 2 draws the portrait and diamond stack from the first paint; other modes wait until
         * frame passes 4 before drawing the score.
         */
        public void paint() {
            MainCanvas.menuPanel.render();

            if (mode == MODE_THIRD) {
                // Places the portrait at x 35, centered in a 320-pixel height and moved 10 pixels
                // down.
                MainCanvas.drawImage(roleImage, 35, (320 - roleImage.getHeight()) / 2 + 10, 20, 0);
                // The diamond count comes from canvas.diamonds at roleA + roleGroup * 6.
                drawFrameStack(canvas.diamonds[MainCanvas.roleA + MainCanvas.roleGroup * 6], 130, (320 - roleImage.getHeight()) / 2 + 30);
            } else if (frame > 4) {
                drawScore();
            }

            // frame++ yields the old value, so frame grows by one each paint until the old value
            // is 101, then resets to 12. That lies past the burst window of 9 to 11, so the burst
            // plays only once.
            frame = frame++ > 100 ? (byte) (9 + effectFrames.length) : frame;

            MainCanvas.menuPanel.drawLeftButton();
        }

        private void drawScore() {
            if (mode == MODE_FIRST) {
                canvas.drawText("云游世界得分", 66, 77, 20, 0, 16773260, true);

                if (MainCanvas.fightIndex > canvas.rankLevels.length - 1) {
                }
            } else {
                canvas.drawText("胜利场次", 84, 77, 20, 0, 16773260, true);
            }

            // Centers the portrait horizontally in a 240-pixel width.
            MainCanvas.drawImage(roleImage, (240 - roleImage.getWidth()) / 2, ((320 - roleImage.getHeight()) / 2) - 10, 20, 0);

            // digits is stored least significant first, so indexing from the end draws the most
            // significant digit leftmost. The row, each slot the width of digit 9 plus 2, is
            // centered in 240 pixels and moved 10 left.
            for (int i = 0; i < digitSpins.length; i++) {
                drawDigit(digitSpins[i],
                          digits[digits.length - 1 - i],
                          (240 - digitSpins.length * (numberImages[9].getWidth() + 2)) / 2 + i * (numberImages[9].getWidth() + 2) - 10,
                          (320 - roleImage.getHeight()) / 2 + 35);

                // digits appear one after another
                if (digitSpins[i]++ < 4) break;
            }
        }

        /**
         * Mode 2 only, since it reads smallFrames and largeFrames. The grid draws count - 1 small
         * diamonds and drawFrameTail animates the last one separately.
         */
        private void drawFrameStack(int count, int x, int y) {
            if (count < 1) return;
            if (count > 1) {
                // With more than 8 diamonds, once frame passes 8 the grid is replaced by a single
                // large diamond plus a short burst, and no tail is drawn.
                if ((count > 8) && (frame > 8)) {
                    // 9 + 3 - 3 is 9, so the large diamond appears from frame 10, using
                    // largeFrames[frame % 5].
                    if (frame > 9 + (effectFrames.length) - 3) {
                        for (int dst = 0; dst < largeFrames[frame % largeFrames.length].length; dst++) {
                            graphics.drawRegion(diamondImage,
                                                regions[largeFrames[frame % largeFrames.length][dst][0]][0],
                                                regions[largeFrames[frame % largeFrames.length][dst][0]][1],
                                                regions[largeFrames[frame % largeFrames.length][dst][0]][2],
                                                regions[largeFrames[frame % largeFrames.length][dst][0]][3], 0,
                                                x + 18 + largeFrames[frame % largeFrames.length][dst][2],
                                                y + 30 + largeFrames[frame % largeFrames.length][dst][3], 20);
                        }
                    }

                    // The burst covers frames 9 to 11, one effectFrames entry each since frame % 3
                    // runs 0, 1, 2.
                    if ((frame > 8) && frame < (9 + (effectFrames.length))) {
                        for (int dst = 0; dst < effectFrames[frame % effectFrames.length].length; dst++) {
                            graphics.drawRegion(bgImage2,
                                                spriteRects[effectFrames[frame % effectFrames.length][dst][0]][0],
                                                spriteRects[effectFrames[frame % effectFrames.length][dst][0]][1],
                                                spriteRects[effectFrames[frame % effectFrames.length][dst][0]][2],
                                                spriteRects[effectFrames[frame % effectFrames.length][dst][0]][3], 0,
                                                x - 5 + effectFrames[frame % effectFrames.length][dst][2],
                                                y - 15 + effectFrames[frame % effectFrames.length][dst][3], 20);
                        }
                        return;
                    }

                    return;
                }

                // Each diamond sits 16 pixels right of the one before, and each row of three sits
                // 14 pixels lower; the page counter is the row.
                int drawn = 0;
                int page = 0;

                // three diamonds per row, one row per page
                outer_loop:
                while (true) {
                    for (int dst = 0; dst < 3; dst++) {
                        for (int i = 0; i < smallFrames[frame % smallFrames.length].length; i++) {
                            graphics.drawRegion(bgImage,
                                                diamondRegions[smallFrames[frame % smallFrames.length][i][0]][0],
                                                diamondRegions[smallFrames[frame % smallFrames.length][i][0]][1],
                                                diamondRegions[smallFrames[frame % smallFrames.length][i][0]][2],
                                                diamondRegions[smallFrames[frame % smallFrames.length][i][0]][3], 0,
                                                x + dst * 16 + smallFrames[frame % smallFrames.length][i][2],
                                                y + page * 14 + smallFrames[frame % smallFrames.length][i][3], 20);
                        }

                        drawn++;
                        // Stops after count - 1 diamonds; for count 5 that is three on row 0 and
                        // one on row 1.
                        if (drawn > count - 2) break outer_loop;
                    }

                    page++;
                }
            }

            // The last diamond waits three paints, so its animation starts after the grid has
            // shown.
            if (frame > 2) {
                drawFrameTail(count, x, y);
            }
        }

        private void drawFrameTail(int count, int x, int y) {
            // Turns the 1-based count into the last diamond's column and row. Count 5 gives column
            // 1, row 1; count 6 gives column 2, row 1; count 1 gives column 0, row 0.
            int dst = (count % 3) - 1;
            if (dst < 0) dst = 2;

            int page = count / 3 - 1;
            if ((count % 3) > 0) page++;

            // The diamond itself appears from fxFrame 2, while the burst covers fxFrames 0 to 2.
            if (fxFrame > 1) {
                for (int i = 0; i < smallFrames[fxFrame % smallFrames.length].length; i++) {
                    graphics.drawRegion(bgImage,
                                        diamondRegions[smallFrames[fxFrame % smallFrames.length][i][0]][0],
                                        diamondRegions[smallFrames[fxFrame % smallFrames.length][i][0]][1],
                                        diamondRegions[smallFrames[fxFrame % smallFrames.length][i][0]][2],
                                        diamondRegions[smallFrames[fxFrame % smallFrames.length][i][0]][3], 0,
                                        x + dst * 16 + smallFrames[fxFrame % smallFrames.length][i][2],
                                        y + page * 14 + smallFrames[fxFrame % smallFrames.length][i][3], 20);
                }
            }
            // The burst is shifted 23 left and 30 up so it sits over the diamond's cell.
            if (fxFrame < (effectFrames.length)) {
                for (int i = 0; i < effectFrames[fxFrame % effectFrames.length].length; i++) {
                    graphics.drawRegion(bgImage2,
                                        spriteRects[effectFrames[fxFrame % effectFrames.length][i][0]][0],
                                        spriteRects[effectFrames[fxFrame % effectFrames.length][i][0]][1],
                                        spriteRects[effectFrames[fxFrame % effectFrames.length][i][0]][2],
                                        spriteRects[effectFrames[fxFrame % effectFrames.length][i][0]][3], 0,
                                        x + dst * 16 - 23 + effectFrames[fxFrame % effectFrames.length][i][2],
                                        y + page * 14 - 30 + effectFrames[fxFrame % effectFrames.length][i][3], 20);
                }
            }

            // Same post-increment pattern as frame: it counts up and, once the old value is 101,
            // resets to 5, which keeps the burst from replaying.
            fxFrame = fxFrame++ > 100 ? (byte) 5 : fxFrame;
        }

        /**
         * spinStatus indexes effectFrames directly, so only values 0 to 2 play the burst; any
         * larger value draws numberImages[digit].
         */
        public void drawDigit(int spinStatus, int digit, int x, int y) {
            if (spinStatus < 3) {
                for (int dst = 0; dst < effectFrames[spinStatus].length; dst++) {
                    graphics.drawRegion(bgImage2, spriteRects[effectFrames[spinStatus][dst][0]][0],
                                        spriteRects[effectFrames[spinStatus][dst][0]][1],
                                        spriteRects[effectFrames[spinStatus][dst][0]][2],
                                        spriteRects[effectFrames[spinStatus][dst][0]][3], 0,
                                        x + effectFrames[spinStatus][dst][2], y + effectFrames[spinStatus][dst][3], 20);
                }
            } else {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used by every draw in this
                // class.
                MainCanvas.drawImage(numberImages[digit], x + 14, y + 13, 20, 0);
            }
        }

        public void handleScoreKey(int key) {
            // 53 is Canvas.KEY_NUM5; the other keys are negative device codes, and keys not listed
            // are ignored.
            switch (key) {
                case -21:
                case -5:
                case 53:
                    // The third argument depends on the mode: 0x10 for the world score, 0x11 for
                    // the win count and ACTION_CONFIRM for any other mode.
                    if (mode == MODE_FIRST) {
                        changeState((byte) 0, (byte) 0xFF, (byte) 0x10);
                    } else if (mode == MODE_SECOND) {
                        changeState((byte) 0, (byte) 0xFF, (byte) 0x11);
                    } else {
                        changeState((byte) 0, (byte) 0xFF, ACTION_CONFIRM);
                    }
                    break;
            }
        }
    }

    class SlideEffect {
        /*人物推进效果图片*/
        Image roleImage;
        Image rivalImage;
        Image bannerImage;
        Image[] lightImages;
        int step;
        short[][][] effectFrames = {
            {{1, 0, -22, -23}},
            {{0, 0, -24, -23}},
            {{8, 0, -6, -5}, {9, 0, -1, -5}, {7, 0, 3, -4},
             {5, 0, -17, 14}, {4, 0, -28, 5}, {2, 0, -15, -24},
             {6, 0, 13, 11}, {5, 0, 12, -15}}
        };
        short slideX;
        short slideY;
        short frameIndex;
        short anchorX;
        short anchorY;

        public SlideEffect() {
            loadImages();
        }

        /**
         * Like ScorePanel, a load failure is printed and skips the rest, but reset still runs.
         */
        private void loadImages() {
            try {
                if (bgImage2 == null) {
                    bgImage2 = canvas.loadImageOrNull("/effect/change.thumb");
                }

                lightImages = new Image[2];

                for (int i = 0; i < lightImages.length; i++) {
                    lightImages[i] = canvas.loadImageOrNull("/UI/light" + i + ".thumb");
                }

                bannerImage = canvas.loadImageOrNull("/UI/wor7.thumb");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            reset();
        }

        /**
         * Here an index above 5 picks the .thumb and .date pair, using the width and height for
         * index % 6; portraits load only when this is called, and paint needs both.
         */
        public void loadRoleImages() {
            try {
                int roleWidths[] = {1286, 1016, 1089, 1161, 1166, 835};
                int roleHeights[] = {131, 110, 98, 95, 95, 80};

                roleImage = (MainCanvas.roleA > 5) ?
                            MainCanvas.loadRoleImage("/role/h" + (MainCanvas.roleA % 6 + 1) + "1.thumb",
                                                     "/role/h" + (MainCanvas.roleA % 6 + 1) + "1.date",
                                                     roleWidths[MainCanvas.roleA % 6],
                                                     roleHeights[MainCanvas.roleA % 6], (byte) 0)
                            : canvas.loadImageOrNull("/role/h" + (MainCanvas.roleA + 1) + "1.thumb");

                rivalImage = (MainCanvas.roleB > 5) ?
                            MainCanvas.loadRoleImage("/role/h" + (MainCanvas.roleB % 6 + 1) + "1.thumb",
                                                     "/role/h" + (MainCanvas.roleB % 6 + 1) + "1.date",
                                                     roleWidths[MainCanvas.roleB % 6],
                                                     roleHeights[MainCanvas.roleB % 6], (byte) 0)
                            : canvas.loadImageOrNull("/role/h" + (MainCanvas.roleB + 1) + "1.thumb");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Clears the sheet ScorePanel also draws from; the next loadImages of either class reloads
         * it because both check for null.
         */
        public void releaseChangeImage() {
            bgImage2 = null;
        }

        /**
         * step is not cleared here, so the slide does not restart from the beginning.
         */
        public void reset() {
            slideX = 0;
            slideY = 0;
            anchorX = 120;
            anchorY = 175;
            frameIndex = 0;
        }

        /**
         * The first five calls move each portrait 15 pixels, reaching 75 for the player and -75
         * for the rival. Steps 5 to 14 only count up. After that every call switches state and
         * returns without counting.
         */
        public void advance() {
            if (step < 5) {
                slideX += 15;
                slideY -= 15;
                frameIndex = 0;
            } else if (step > 14) {
                canvas.changeScene((byte) 0, (byte) 0x01, (byte) 0xff, true, true);
                return;
            }

            step++;
        }

        public void paint() {
            MainCanvas.menuPanel.render();

            // frameIndex has been increased by earlier paints, so with one paint per step, step 6
            // shows lightImages[0] and step 7 onward shows lightImages[1].
            if (step > 5) {
                MainCanvas.drawImage(lightImages[frameIndex - 1], anchorX - lightImages[frameIndex - 1].getWidth() / 2, anchorY - lightImages[frameIndex - 1].getHeight() / 2, 20, 0);
                MainCanvas.drawImage(bannerImage, anchorX - bannerImage.getWidth() / 2, anchorY - bannerImage.getHeight() / 2, 20, 0);
            }

            // Plays the three burst frames at the anchor over steps 5 to 7; stopping the increment
            // at step 7 keeps frameIndex at 2, the last valid entry.
            if (step > 4 && step < 8) {
                for (int i = 0; i < effectFrames[frameIndex].length; i++) {
                    graphics.drawRegion(bgImage2, spriteRects[effectFrames[frameIndex][i][0]][0],
                                        spriteRects[effectFrames[frameIndex][i][0]][1],
                                        spriteRects[effectFrames[frameIndex][i][0]][2],
                                        spriteRects[effectFrames[frameIndex][i][0]][3], 0,
                                        effectFrames[frameIndex][i][2] + anchorX, effectFrames[frameIndex][i][3] + anchorY, 20);
                }

                if (step < 7) {
                    frameIndex++;
                }
            }

            // The player enters from the left edge and the rival from x 240, each 15 pixels per
            // step; the portraits are drawn last, so they sit above the lights and the burst.
            MainCanvas.drawImage(roleImage, 0 - roleImage.getWidth() + slideX, 120, 20, 0);
            MainCanvas.drawImage(rivalImage, 240 + slideY, 170, 20, 2);
        }
    }

/*
 * Draws and drives a scrolling tournament-bracket map plus a small "continue the challenge?"
 * prompt, both as inner classes sharing the outer fields (graphics, canvas, baseX/baseY, emceeX,
 * arrowImage, bgImage2). StageMapView's constructor loads images once and then resets its state,
 * which on first use also places the pointer from canvas.round.pickedCode and nextCode. Each tick,
 * update applies the scroll input that handleKeyPress stored in moveInput, slides the emcee in or
 * out and walks the pointer along its path. paint then renders the bracket, the finished routes,
 * the heads and the overlay between MainCanvas.menuPanel.render and drawLeftButton.
 */
	/**
	 * 棋盘视图
	 */
	class StageMapView{
		Image[] headImages; //头部图片
		Image[] headHighlights; //头部高亮
		Image[] nameBanners; //名字条幅
		Image[] lineSegments; //连接线段
		Image pointerImage; //指针图片
		short[][][][] pathPoints; //路径线段 [层][组][线段][x1,y1,x2,y2]
		short[] mapOffset; //地图偏移 [x,y]
		final byte firstRow=1;
		final byte cursorStart=0;
		final byte cursorEnd=2;
		byte introState; //介绍状态
	
		IntroScene roundInfo; //回合信息
		/**
		 * Indexed by drawMarker's type, so only rows 0 and 1 are read. In each entry, only the
		 * first value is used, both as the spriteRects index and as the x and y offset.
		 */
		final short[][][] nodeLayout={
				{{1,0,-22,-23}},
				{{0,0,-24,-23}},
				{{8,0,-6,-5},{9,0,-1,-5},{7,0,3,-4},{5,0,-17,14},{4,0,-28,5},{2,0,-15,-24},{6,0,13,11},{5,0,12,-15}},
		};
		
		/**
		 * 调色板
		 */
		final int[][] palette={
				{0x2d928c,0x82ff94,0xe1ffb6,0x82ff94,0x2d928c},//全部路径
				{0x5d0002,0xae080b,0xff9b43,0xae080b,0x5d0002}};//已走路径
		/**
		 * The four map limits clamp mapOffset in update, and paint hides an arrow when the offset
		 * sits at that limit.
		 */
		final short mapMinX=-54; //地图最小X
		final short mapMaxX=15; //地图最大X
		final short mapMinY=-78; //地图最小Y
		final short mapMaxY=70; //地图最大Y
		/**
		 * Screen y that the pointer row is kept at: the vertical offset is set to -(y - 170), so a
		 * point at y 158 gives offset 12.
		 */
		final short lastLevel=170;
		int flickerTick;
		byte entranceState; //入场状态
		byte[] bannerTimers; //条幅计时器
		byte blinkTimer; //闪烁计时器
		byte[] moveInput; //移动输入
		byte bobTimer; //浮动计时器
		/**
		 * Row 0 holds the start point, row 1 the corner at the end of the first segment and row 2
		 * the destination; update moves the pointer through them in that order.
		 */
		short[][]markerPositions;//移动路径点 [起点,拐点,终点][x,y]
	
		byte bobAmplitude; //浮动幅度
		byte pathStep;
	
		public StageMapView() {
			loadImages();
		}
		/**
		 * 加载图像资源
		 */
		private void loadImages() {
			// The null check makes loading run once per instance, while resetState still runs on
			// every call.
			if (headImages == null) {
				headImages = new Image[12];
				headHighlights = new Image[6];
				lineSegments = new Image[2];
				int[] headWidths={471, 398, 373, 402, 440, 377};
				int[] headHeights={83, 62, 53, 56, 68, 71};
				String[] extraNames={"wor5.thumb"};
				try {
					for (int i = 0; i < lineSegments.length; i++)
						lineSegments[i] = canvas.loadImageOrNull("/UI/line"+i+".thumb");
					pointerImage = canvas.loadImageOrNull("/UI/pointer0.thumb");
					this.nameBanners=new Image[extraNames.length];
			
					for(int i=0;i<nameBanners.length;i++) nameBanners[i]=canvas.loadImageOrNull("/UI/"+extraNames[i]);
					// Fills the 12 head slots in two halves: index i gets the plain thumbnail and
					// index i + 6 gets the frame cut by loadRoleImage with that head's width and
					// height. Any exception stops loading at that point, and the images not yet
					// loaded stay null.
					for (int i = 0; i < headImages.length / 2; i++) { 
						headImages[i] = canvas.loadImageOrNull("/role/h"+(i+1)+"0.thumb");
						headHighlights[i] = canvas.loadImageOrNull("/role/hl"+i+"0.thumb");
						headImages[i + 6] = MainCanvas.loadRoleImage("/role/h"+(i+1)+"0.thumb", "/role/h"+(i+1)+"0.date", headWidths[i], headHeights[i], (byte) 0);
					}
					if(arrowImage==null) arrowImage=canvas.loadImageOrNull("/UI/arrow.thumb");
					if(bgImage2==null) bgImage2=canvas.loadImageOrNull("/effect/change.thumb");
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(" create map list heads error");
				}
			}
			resetState();
		}
		/**
		 * Scroll input, entrance state and emcee position are reset on every call. The path table,
		 * stage number, markers, timers and the loadStageInfo call sit inside the pathPoints null
		 * check, so they run only the first time.
		 */
		public void resetState(){
			String title="初始比赛内容";
			if (roundInfo == null) 
				roundInfo = new IntroScene(title);
	
			mapOffset = new short[] {25, 15};
			moveInput = new byte[2];
			entranceState = 0;
			emceeTargetX = 190; 
			// The emcee starts at x 400 and update slides it to 190 while introState is 1; the
			// intro is only turned on when no rows have been played.
			emceeX = 400;
	
			roundInfo.posX = 15; 
			roundInfo.posY = 19;
			if(canvas.round.stageIndex ==0) introState = 1;
			if (pathPoints == null) {
				// Bracket layout in map coordinates: layer 0 has four rooms, layer 1 two and layer
				// 2 one. Each room holds two horizontal segments and a vertical segment joining
				// their right ends, and layer 3 is the single final segment from (124,198) to
				// (156,198).
				pathPoints = new short[][][][]
				{
				{
					{
						{28,58,60,58},
						{28,98,60,98},
						{60,58,60,98}
					},
					{
						{28,138,60,138},
						{28,178,60,178},
						{60,138,60,178}
					}, 
					{
						{28,218,60,218},
						{28,258,60,258},
						{60,218,60,258}
					},
					{
						{28,298,60,298},
						{28,338,60,338},
						{60,298,60,338}
					},
				},
				{ 
					{
						{60,78,92,78},
						{60,158,92,158},
						{92,78,92,158}
					},
					{
						{60,238,92,238},
						{60,318,92,318},
						{92,238,92,318}
					},
				},
				{
					{
						{92,118,124,118},
						{92,278,124,278},
						{124,118,124,278}
					},
				},
				{
					{{124,198,156,198}},
				}, 
			};	
				roundInfo.skipTimer = 0; //当前阶段
	
				markerPositions = new short[3][2];
				flickerTick = 0;
				bannerTimers = new byte[3]; //条幅计时器
				bobAmplitude = 5; //浮动幅度
				pathStep = 26;
				loadStageInfo();
			}	
		}
		/**
		 * 绘制画面
		 */
		public void paint() {
			MainCanvas.menuPanel.render();
			// Map drawing is clipped to a 228x202 window starting at (12,84) and shifted by
			// mapOffset; both are undone after the map so the overlay is drawn in screen
			// coordinates.
			int clipX = 12; //裁剪X
			int clipY = 84; //裁剪Y
			int clipW = 228; //裁剪宽度
			int clipH = 202; //裁剪高度
			graphics.setColor(0);
			graphics.setClip(clipX, clipY, clipW, clipH);
			graphics.translate(mapOffset[0], mapOffset[1]);
			for (int layer = 0; layer < pathPoints.length; layer++) {
				for (int room = 0; room < pathPoints[layer].length; room++) {
					for (int groupIdx = 0; groupIdx < pathPoints[layer][room].length; groupIdx++) { 
						// Draws every bracket segment in the palette 0 colours.
						drawGradientLine(palette[0], pathPoints[layer][room][groupIdx][0], 
								pathPoints[layer][room][groupIdx][1], pathPoints[layer][room][groupIdx][2], 
								pathPoints[layer][room][groupIdx][3]);
					}   
					// Every layer except the final one gets a connector image at the top and at
					// the bottom of each room's vertical joint; the bottom one bobs by
					// bobAmplitude.
					if (layer != pathPoints.length - 1) { 
						MainCanvas.drawImage(lineSegments[0], pathPoints[layer][room][0][2] - 11, pathPoints[layer][room][0][3], Graphics.LEFT | Graphics.TOP, 0);
						MainCanvas.drawImage(lineSegments[0], pathPoints[layer][room][1][2] - 11, pathPoints[layer][room][1][3] + bobAmplitude, Graphics.BOTTOM | Graphics.LEFT, 5);
					} 
				}
			}
			//已走过的路径与头像
			for (int row = 0; row < canvas.round.stageRoles.length; row++) {
				for (int groupIdx = 0; groupIdx < canvas.round.stageRoles[row].length; groupIdx++) {
					// A slot whose second value is 1 has its route drawn in palette 1. For slot g
					// in row r, the segment is pathPoints[r][g/2][g%2] and the link runs to
					// pathPoints[r+1][g/4][(g/2)%2]. For example, r=0 and g=3 give {28,178,60,178}
					// and a link from (60,178) up to (60,158) in room 0, segment 1 of layer 1.
					if (canvas.round.stageRoles[row][groupIdx][1] == 1) {
						drawGradientLine(palette[1], 
								pathPoints[row][groupIdx / 2][groupIdx % 2][0], pathPoints[row][groupIdx / 2][groupIdx % 2][1], 
								pathPoints[row][groupIdx / 2][groupIdx % 2][2], pathPoints[row][groupIdx / 2][groupIdx % 2][3]);
						drawGradientLine(palette[1], 
								pathPoints[row][groupIdx / 2][groupIdx % 2][2], pathPoints[row][groupIdx / 2][groupIdx % 2][3], 
								pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][0], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][1]);
				
						// Picks connector placement by direction: the next segment lies below when
						// this end y is smaller, otherwise above, as in the (60,178) to (60,158)
						// case.
						if (pathPoints[row][groupIdx / 2][groupIdx % 2][3] < pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][1]) {
							MainCanvas.drawImage(lineSegments[1], pathPoints[row][groupIdx / 2][groupIdx % 2][2] - 11, pathPoints[row][groupIdx / 2][groupIdx % 2][3], Graphics.LEFT | Graphics.TOP, 0);
							if (row != canvas.round.stageIndex - 1) 
								MainCanvas.drawImage(lineSegments[1], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][0], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][1] + bobAmplitude, Graphics.BOTTOM | Graphics.LEFT, 3);
						} else {
							MainCanvas.drawImage(lineSegments[1], pathPoints[row][groupIdx / 2][groupIdx % 2][2] - 11, pathPoints[row][groupIdx / 2][groupIdx % 2][3] + bobAmplitude, Graphics.BOTTOM | Graphics.LEFT, 5);
							if (row != canvas.round.stageIndex - 1) 
								MainCanvas.drawImage(lineSegments[1], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][0], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][1], Graphics.LEFT | Graphics.TOP, 6);
						}
						
						// A finished route in row 2 also lights the single final segment, which
						// has no slots of its own to mark it.
						if (row == 2) drawGradientLine(palette[1], pathPoints[row + 1][0][0][0], pathPoints[row + 1][0][0][1], pathPoints[row + 1][0][0][2], pathPoints[row + 1][0][0][3]);
					}
					//头像
					if (	canvas.round.stageRoles[row][groupIdx][0] != canvas.round.roundIndex && canvas.round.stageRoles[row][groupIdx][1] != 1
							&& canvas.round.stageRoles[row][groupIdx][0] != -1) {
						int offset = 0;
						if (row == 3) 
							offset = 2;
						// Highlight heads are chosen by role id modulo 6, because headHighlights
						// has only 6 entries; plain heads index the 12-entry headImages directly.
						if (canvas.round.stageRoles[row][groupIdx][1] == 0 && canvas.round.stageIndex > 0 && row < canvas.round.stageIndex) {
							MainCanvas.drawImage(headHighlights[canvas.roleOrder[canvas.round.stageRoles[row][groupIdx][0]]%6], pathPoints[row][groupIdx / 2][groupIdx % 2][0 + offset] - headImages[2].getWidth() / 2, 
									pathPoints[row][groupIdx / 2][groupIdx % 2][1 + offset] - headImages[2].getHeight() / 2, Graphics.LEFT | Graphics.TOP, 0);
						} else {
							MainCanvas.drawImage(headImages[canvas.roleOrder[canvas.round.stageRoles[row][groupIdx][0]]], pathPoints[row][groupIdx / 2][groupIdx % 2][0 + offset] - headImages[2].getWidth() / 2, 
									pathPoints[row][groupIdx / 2][groupIdx % 2][1 + offset] - headImages[2].getHeight() / 2,Graphics.LEFT | Graphics.TOP, 0);
						}
					}
				}
			}
			// The slot holding roundIndex in rowIndex is the one drawn at the moving pointer
			// position (baseX, baseY), with the pointer icon above it bobbing by bobTimer % 2.
			for (int groupIdx = 0; groupIdx < canvas.round.stageRoles[canvas.round.rowIndex].length; groupIdx++) { 
				if (canvas.round.stageRoles[canvas.round.rowIndex][groupIdx][0] == canvas.round.roundIndex) { 
					//指针
					MainCanvas.drawImage(pointerImage, baseX - pointerImage.getWidth() / 2, baseY 
							- pointerImage.getHeight() - 10 + bobTimer % 2, Graphics.LEFT | Graphics.TOP, 0);
					//头像
					MainCanvas.drawImage(headImages[canvas.roleOrder[canvas.round.stageRoles[canvas.round.rowIndex][groupIdx][0]]], baseX - headImages[2].getWidth() / 2, 
							baseY - headImages[2].getHeight() / 2,Graphics.LEFT | Graphics.TOP, 0);	
				}
			}
			// The entrance sequence runs only once the final slot is filled and the pointer has
			// stopped.
			if( canvas.round.stageRoles[3][0][0]!=-1&&!canvas.round.hasPicked ){
				animateEntrance();
			}
			graphics.translate(-mapOffset[0], -mapOffset[1]);
			graphics.setClip(0, 0, 240, 320);
			// The postfix increment makes this count 0 to 106 and then wrap: an old value of 106
			// is above 105, so the result is 0.
			blinkTimer = blinkTimer++ > 105 ? 0 : blinkTimer;
			
			// While the intro is active, only the round info is drawn, and this return skips the
			// arrows, the hint and the drawLeftButton below.
			if (introState != 0) { 
				roundInfo.drawFrame();
				return;
			}
			// Each arrow is shown only while the map can still scroll that way, that is, while the
			// offset is not at the matching limit.
			if(mapOffset[0]!=mapMinX){
				MainCanvas.drawImage(arrowImage, 120-arrowImage.getWidth()/2-5+17+bobTimer%2, 320-arrowImage.getHeight()-4, Graphics.LEFT | Graphics.TOP, 0);
			}	
			
			if(mapOffset[0]!=mapMaxX){
				MainCanvas.drawImage(arrowImage, 120-arrowImage.getWidth()/2-5-18+1-bobTimer%2, 320-arrowImage.getHeight()-4, Graphics.LEFT | Graphics.TOP, 2);
			}	
		
			if(mapOffset[1]!=mapMinY){
				MainCanvas.drawImage(arrowImage, 120-arrowImage.getWidth()/2-5-18+15,320-arrowImage.getHeight()-4+bobTimer%2+10, Graphics.LEFT | Graphics.TOP, 4);
			}
			if(mapOffset[1]!=mapMaxY){
				MainCanvas.drawImage(arrowImage, 120-arrowImage.getWidth()/2-5-18+14,320- arrowImage.getHeight()-4-bobTimer%2-4, Graphics.LEFT | Graphics.TOP, 7);
			}
			// The hint is visible for blinkTimer 0 to 45 and slides left 6 px per frame, from x
			// 220 to x -50.
			if(blinkTimer<46){
				canvas.drawText("按5键继续", 220-blinkTimer*6, 280, 0x14, 0, 0xffffff, true);
			}	
		
			MainCanvas.menuPanel.drawLeftButton();
		}
		/** 
		 * 绘制渐变线
		 */
		private void drawGradientLine(int[] colors, int x1, int y1, int x2, int y2) {
			// Each colour is drawn one pixel further along, so five colours form a 5-pixel band:
			// vertical lines shift right and horizontal lines shift down, starting 4 px to the
			// right.
			for (int j = 0; j < colors.length; j++) {
				graphics.setColor(colors[j]);
				if (x1 == x2) 
					graphics.drawLine(x1 + j, y1, x2 + j, y2);
				 else 
					graphics.drawLine(x1 + 4, y1 + j, x2 + 4, y2 + j);
			}
		}
		/**
		 * 入场动画
		 */
		private void animateEntrance() {
			// Until entranceState is 1, this scrolls the map on each call by setting moveInput and
			// returning. Vertical scrolling stops at -(198 - 170) = -28 and snaps there once
			// within 9. Horizontal scrolling continues left to mapMinX unless the banner counter
			// has already reached 3. When both are in place, it pins x, clears input and sets
			// state 1.
			if (entranceState != 1) {
				if (Math.abs(mapOffset[1] - -(pathPoints[pathPoints.length - 1][0][0][3] - lastLevel)) < 9) { 
					mapOffset[1] = (short) -(pathPoints[pathPoints.length - 1][0][0][3] - lastLevel);
				}
				if (mapOffset[0] > mapMinX&&bannerTimers[nameBanners.length-1]<3) {
					entranceState = 0;
					moveInput[0] = -1;
					return;
				}
				if (mapOffset[1] > -(pathPoints[pathPoints.length - 1][0][0][3] - lastLevel)) {
					entranceState = 0;
					moveInput[1] = -1;
					return;
				}
				if (mapOffset[1] < -(pathPoints[pathPoints.length - 1][0][0][3] - lastLevel)) {
					entranceState = 0;
					moveInput[1] = 1;
					return;
				}
				if (entranceState == 0) {
					entranceState = 1;
					mapOffset[0] = mapMinX;
           			clearInputs(-22);
					return;
				}
			}
			// The marker is drawn at (174,150), derived from the final segment's end.
			// bannerTimers[0] is passed as the type, so the calls draw sprite set 0, then set 1,
			// and from the third call onward the name banner, after which the counter stays at 3.
			drawMarker(bannerTimers[0], 0, (pathPoints[3][0][0][2] + 18), pathPoints[3][0][0][3] - 34- 14 );
			if (++bannerTimers[0] < 3) 
				return;
			bannerTimers[0] = 3;
		}
		/**
		 * 绘制标记
		 */
		public void drawMarker(int type, int id, int x, int y) {
			// Types 0 and 1 draw pieces of bgImage2 from spriteRects; any higher type draws
			// nameBanners[id] instead.
			if(type<2){
				for(int i=0;i<nodeLayout[type].length;i++){
					 graphics.drawRegion(bgImage2, spriteRects[nodeLayout[type][i][0]][0], spriteRects[nodeLayout[type][i][0]][1], 
							 spriteRects[nodeLayout[type][i][0]][2], spriteRects[nodeLayout[type][i][0]][3], 0x00, x + nodeLayout[type][i][2]+8, y + nodeLayout[type][i][3]+22, Graphics.LEFT | Graphics.TOP);
				}	
				return;
			}
				MainCanvas.drawImage(nameBanners[id], x + 14, y + 3, Graphics.LEFT | Graphics.TOP, 0);
		}
		/**
		 * 键盘事件
		 */
		public void handleKeyPress(int keyCode) {
			switch (keyCode) {
				case -4:
				// The digit keys match the MIDP KEY_NUM codes ('6', '4', '8', '2', '5'). Left and
				// right are ignored during the intro, and up and down are passed to turnPage
				// instead of scrolling.
				case 54:
					if(introState!=0) return;
					moveInput[0] = -1;
					break;
				case -3:
				case 52:
					if(introState!=0)   return;
					moveInput[0] = 1;
					break;
				case -2:
				case 56:
					if(introState!=0) {
						turnPage(keyCode);
						return;
					}
					moveInput[1] = -1;
					break;
				case -1:
				case 50:
					if(introState!=0) {
						turnPage(keyCode);
						return;
					}
					moveInput[1] = 1;
					break;
				case -21:
				case -5:
				case 53:
					// Confirm during the intro sets introState 2, so update slides the emcee back
					// out to x 400 before the map becomes active.
					if (introState != 0) {
						introState = 2;
						deactivate();
						return;
					}
					// With the final slot still -1, confirm clears the selection and leaves this
					// screen; otherwise it sets the score to -10 and branches on the round's foundRow.
					if(canvas.round.stageRoles[3][0][0]==-1){
						canvas.round.selectOpponentRole(); 
						canvas.changeScene((byte) 0, (byte) 1, (byte) -1, true, true);
						return;
					}	
					BananaGame.score=-10;
					if (canvas.round.foundRow < 3) {
						canvas.changeScene((byte) 0, (byte) 0, (byte) 18, true, true);
				
						// The second state change is skipped only when the round granted the diamond and
						// the final slot already holds roundIndex.
						if (!canvas.round.bonusGranted || canvas.round.stageRoles[3][0][0] != canvas.round.roundIndex) {
							changeState((byte) 0, (byte) -1, (byte) 12); 
						}
					} else {
						changeState((byte) 0, (byte) -1, (byte) 7);
						challengeDialog.keyPressed(48); 
						challengeDialog.restart();
					}
					break;
				default:
					break;
			}
		}

		/**
		 * 清除输入
		 */
		public void clearInputs(int keyCode) {
			// Zeroes both scroll axes so update stops moving the map; keyCode is not read.
			for(int i=0;i<moveInput.length;i++)
			moveInput [i] = 0;
		}
		/** 
		 * 更新
		 */
		public void update() {
			// Each held direction moves the map 8 px per tick and is clamped to x -54..15 and y
			// -78..70.
			mapOffset[0] += moveInput[0] * 8;
			if (mapOffset[0] > mapMaxX) {
				mapOffset[0] = mapMaxX;
			}else if (mapOffset[0] < mapMinX) {
				mapOffset[0] = mapMinX;
			}
			mapOffset[1] +=moveInput[1] * 8;
			if (mapOffset[1] > mapMaxY) {
				mapOffset[1] =mapMaxY;
			} else if (mapOffset[1] < mapMinY) {
				mapOffset[1] = mapMinY;
			}
			
			// The emcee moves 20 px per tick and lands exactly on its target: from 400 it reaches
			// 200 and then 190, because 180 would overshoot. The return keeps the pointer and
			// timers still while it slides.
			if (emceeX > emceeTargetX && introState == 1) {
				emceeX = (short) (emceeX - 20 < emceeTargetX ? emceeTargetX : emceeX - 20);
				return;
			}
			
			if (introState == 2) {
				emceeX += 20;
	
				if (emceeX > 400) {
					emceeX = 400;
					introState = 0; 
				}
				return;
			}
			// The pointer advances 4 px per tick: first right to the corner x, then up or down to
			// the destination y. On layer 3 destinations (x >= 124) it also continues right to
			// 156. Arriving clears hasPicked and copies nextCode into pickedCode, so the next
			// loadStageInfo starts from here.
			if (canvas.round.hasPicked) {
				if (baseX < markerPositions[1][0]) {
					
					baseX += 4;
					if (baseX >= markerPositions[1][0]) 
						baseX = markerPositions[1][0];
				} else if (markerPositions[1][1] > markerPositions[2][1]) {
					baseY -= 4;
					if (baseY <= markerPositions[2][1]) {
						baseY = markerPositions[2][1]; 
						if (markerPositions[2][0] >= 124) {
							baseX += 4;
							if (baseX >= 156) {
								baseX = 156;
								canvas.round.hasPicked = false;
								canvas.round.pickedCode = canvas.round.nextCode;	
							}
						} else {
							canvas.round.hasPicked = false;
							canvas.round.pickedCode = canvas.round.nextCode;	
						}
					}
				} else if (markerPositions[1][1] < markerPositions[2][1]) {
					baseY += 4;
					if (baseY >= markerPositions[2][1]) { 
						baseY = markerPositions[2][1]; 
						if (markerPositions[2][0] >= 124) {
							baseX += 4;
							if (baseX >= 156) {
								baseX = 156;
								canvas.round.hasPicked = false;
								canvas.round.pickedCode = canvas.round.nextCode;	
							}
						} else {
							canvas.round.hasPicked = false;
							canvas.round.pickedCode = canvas.round.nextCode;	
						}
					}
				}
				// While moving, the view follows the pointer, keeping it at screen y 170 within
				// the y limits. It also scrolls left 4 px whenever the pointer passes screen x
				// 120.
				mapOffset[1] =(short) -(baseY-lastLevel);
				mapOffset[1] = mapOffset[1] < mapMinY ?mapMinY: mapOffset[1];
				mapOffset[1] = mapOffset[1] > mapMaxY ? mapMaxY: mapOffset[1];
				if (baseX + mapOffset[0] > 120) {
					mapOffset[0] -= 4;
				}
			}
			roundInfo.advanceCol();
			bobTimer = bobTimer++ > 100 ? 0 : bobTimer;
		}
		/**
		 * 加载阶段信息
		 */
		public void loadStageInfo() { 
	
			String intro = "万众瞩目的第一届格斗之王武逗大会即将拉开帷幕，众多武逗高手为了赢得武逗神的称号参加角逐，淘汰当前对手就能顺利晋级，"
				+ "到底是谁能够登上冠军宝座，让我们拭目以待！冠军可以获得“逗神”宝石，增加自己的初始能量球，一颗宝石就是一级能量，为了获得超强的“逗神”宝石，加油！";
			setText(MainCanvas.wrapText(intro, 200)); 
			// Positions are encoded as row*100 + room*10 + segment. For example, 101 gives row 1,
			// room 0, segment 1, which is {60,158,92,158}; the pointer starts at (60,158) and the
			// vertical offset becomes -(158 - 170) = 12.
			int nbRow =canvas. round.pickedCode / 100;
			int nbRoom = (canvas.round.pickedCode- (nbRow * 100)) / 10;
			int nbGroup = canvas.round.pickedCode% 10;
			baseX = pathPoints[nbRow][nbRoom][nbGroup][0];
			baseY = pathPoints[nbRow][nbRoom][nbGroup][1];
			markerPositions[0][0] = baseX;
			markerPositions[0][1] = baseY;
			markerPositions[1][0] = pathPoints[nbRow][nbRoom][nbGroup][2];
			markerPositions[1][1] = pathPoints[nbRow][nbRoom][nbGroup][3];
			// The destination is the start point of currentPos's segment, decoded the same way.
			nbRow = canvas.round.nextCode / 100;
			nbRoom = (canvas.round.nextCode- (nbRow * 100)) / 10;
			nbGroup = canvas.round.nextCode% 10;
			markerPositions[2][0] = pathPoints[nbRow][nbRoom][nbGroup][0];
			markerPositions[2][1] = pathPoints[nbRow][nbRoom][nbGroup][1];
			mapOffset[1] =(short) -(baseY-lastLevel);
	
		}
	}

/*
 * Runs a battle screen's role-selection stage and a "continue the challenge?" prompt, drawing
 * through MainCanvas and reading its static battle state. BattleStage loads portrait, pointer and
 * icon images, then resetState() lays out the starting positions. Each frame, updateAnimation()
 * advances an intro driven by the outer frameTick: top icons slide in, a center emblem moves left,
 * and six role portraits spread out, with paint() drawing the matching stage. After the intro, the
 * stage handles selection, gem-sparkle frames and soft keys. ChallengeDialog draws the prompt and
 * maps two key codes to screen switches.
 */
    /**
     * Role-selection stage: owns the portrait images and per-role positions, and reads the outer
     * frameTick, graphics and bgImage.
     */
    class BattleStage {
        Image[] frames;
        Image[][] frameSets;
        Image background2;
        Image background;
        Image[] buttons;

        private final byte STATE_HIDDEN = 0;
        private final byte STATE_ACTIVE = 1;
        private final byte STATE_DONE = 2;
        private final byte STATE_NONE = 3;
        private final byte STATE_LAST = 4;

        private byte currentFrame;
        private int tickCount;
        private short hpOffset;
        private short hpCounter;
        private short hpDelta[];
        /**
         * Current x of each top icon; starts off to the right and is animated toward
         * columnOffsets.
         */
        private short[] hpValues;
        private short centerX;
        private short centerY;
        /**
         * Despite the name, these are the final x coordinates of the six portraits, indexed by
         * role slot 0..5.
         */
        private final short spriteIds[] = {-10, 70, 149, -10, 60, 149};
        /**
         * Final y coordinates of the six portraits; slots 0-2 form the upper row and 3-5 the lower
         * row.
         */
        private final short spriteOffsets[] = {170, 160, 170, 270, 280, 270};
        /**
         * Animated portrait positions; after the spread-out phase they equal
         * spriteIds/spriteOffsets.
         */
        private short[] curX;
        private short[] curY;
        /**
         * 1 marks a role already used in this battle; paint() then draws its "hl" image while
         * selecting.
         */
        private short[] roleState;
        private short rowY;
        private byte flipMode;
        private byte alphaLevel;
        private byte confirmStep;
        private byte repeatCount;
        private boolean inSelection;
        private boolean active2;
        private boolean animating;
        private boolean dirty;
        /**
         * This is the stage's own flag; paint() reads the outer screen's active through
         * BattleScreen.this.
         */
        boolean active;
        /**
         * Five animation frames chosen by frameTick % 5, each with two sparkles as {diamondRegions
         * index, unread, dx, dy}.
         */
        byte positionTable[][][] = {{{5, 0, -8, -10},
                {1, 0, -1, -10}}, {{4, 0, -1, -10}, {2, 0, -8, -10}},
                {{4, 0, -1, -10}, {0, 0, -8, -10}}, {{4, 0, -1, -10},
                {3, 0, -8, -10}}, {{3, 0, -8, -10}, {1, 0, -1, -10}}};
        byte elapsedTicks;
        private byte state;
        private byte actionState;
        private byte labelOffset;
        private byte depth;
        int bounceOffset;
        String labels[][];

        public BattleStage() {
            loadImages();
        }

        /**
         * Loads, in order, two pointer images, three image sets for six roles, the gold icon, the
         * diamond sheet and ten mini icons, reporting loading progress as it goes.
         */
        private void loadImages() {
            frames = new Image[2];
            frameSets = new Image[3][6];
            buttons = new Image[10];
            int index = 0;
            try {
                while (index < frames.length) {
                    frames[index] = canvas.loadImageOrNull("/UI/pointer" + index + ".thumb");
                    ++index;
                }
                canvas.onTick(2);
                // Per-role size pairs passed to loadRoleImage for role files 1..6; both arrays
                // must keep six entries, matching frameSets[1].
                int dataSizes[] = {1286, 1016, 1089, 1161, 1166, 835};
                int headerSizes[] = {131, 110, 98, 95, 95, 80};
                for (int role = 0; role < frameSets[0].length; ++role) {
                    frameSets[0][role] = canvas.loadImageOrNull("/role/h" + (role + 1) + "1.thumb");
                    frameSets[1][role] = MainCanvas.loadRoleImage("/role/h" + (role + 1) + "1.thumb", "/role/h" + (role + 1) + "1.date", dataSizes[role], headerSizes[role], (byte) 0);
                    frameSets[2][role] = canvas.loadImageOrNull("/role/hl" + role + ".thumb");
                }
                background = canvas.loadImageOrNull("/sms/gold_s.thumb");
                canvas.onTick(2);
                if (bgImage == null) {
                    bgImage = canvas
                            .loadImageOrNull("/UI/sdiamond.thumb");
                }
                for (index = 0; index < buttons.length; ++index) {
                    buttons[index] = canvas.loadImageOrNull("/UI/mini" + index + ".thumb");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            resetState();
        }

        /**
         * Resets the intro animation and selection state; it runs from loadImages() and can be
         * called again to restart the stage.
         */
        public void resetState() {
            MainCanvas.rolePageB = 0;
            tickCount = 6;
            hpOffset = 0;
            hpCounter = -30;
            hpValues = null;
            // Icons start at x 240..390 and slide left toward columnOffsets during the intro.
            hpValues = new short[]{240, 290, 340, 390};
            hpDelta = new short[]{0, 0, 0, 0};
            roleState = new short[6];
            // Only normal battles (gameMode 0) outside the gem modes mark roles already used in
            // this battle.
            if (MainCanvas.gameMode == 0 && currentMode != 19 && currentMode != 25) {
                for (int index = 0; index < MainCanvas.fightIndex; ++index) {
                    roleState[(canvas.roleOrder[index])] = 1;
                    MainCanvas.logMessage(" rolestate[" + canvas.roleOrder[index] + "] = 1");
                }
            }
            canvas.onTick(2);
            // Worked: rowY = 160 + (280-160)/2 = 220, centerY = 196, shift = 60, so portraits
            // start at x {50,70,89,50,60,89}, all at y 220, near the middle.
            rowY = (short) (spriteOffsets[1] + (spriteOffsets[4] - spriteOffsets[1]) / 2);
            centerX = 250;
            centerY = (short) (rowY - 24);
            int shift = rowY - spriteOffsets[1];
            curX = new short[6];
            curX[0] = (short) (shift + spriteIds[0]);
            curX[1] = spriteIds[1];
            curX[2] = (short) (spriteIds[2] - shift);
            curX[3] = (short) (spriteIds[3] + shift);
            curX[4] = spriteIds[4];
            curX[5] = (short) (spriteIds[5] - shift);
            curY = new short[6];
            canvas.onTick(2);
            for (int index = 0; index < curY.length; ++index) {
                curY[index] = rowY;
            }
            confirmStep = 0;
            repeatCount = 0;
            frameTick = 0;
            active = false;
            active2 = true;
            inSelection = false;
            dirty = false;
            animating = false;
            // With roles already used, selection mode starts at once with a three-tick wait before
            // inSelection is set again (gameMode 3 and gem clearing excepted).
            if (MainCanvas.fightIndex > 0 && MainCanvas.gameMode != 3 && currentMode != 19) {
                state = 0;
                animating = true;
                active2 = false;
                inSelection = true;
                randomizeTarget();
            }
            canvas.onTick(2);
            buildMessages();
            String hint = null;
            // Gem modes show a wrapped instruction at once, through setText() and activate().
            if (currentMode == 25) {
                hint = "选择您需要给予宝石的逗士。";
            } else if (currentMode == 19) {
                hint = "选择您需要清空宝石的逗士。只是清空逗神宝石。";
            }
            if (hint != null) {
                String tmpText[];
                tmpText = MainCanvas.wrapText(hint, 140);
                setText(tmpText);
                activate();
            }
        }

        /**
         * Wraps the four energy-activation messages to width 130 into labels; the first message
         * embeds stats[1] at build time, so rebuild after that count changes.
         */
        public void buildMessages() {
            String messages[] = {
                    "人物能量未被激活,战斗中能量无法增长,现在拥有" + canvas.stats[1]
                            + "张战逗卡,是否使用一张" + "战逗卡激活人物能量?激活按确定,不激活按取消",
                    "成功激活人物能量!", "激活人物能量失败.再试一次吗?放弃按取消",
                    "人物能量未被激活,激活能量需要一张战逗卡.你现有的战逗卡不足,是否去商店购买?不激活按取消,购买按确定"};
            labels = new String[messages.length][];
            for (int index = 0; index < labels.length; ++index) {
                labels[index] = MainCanvas.wrapText(messages[index], 130);
            }
            Object released = null;
            System.gc();
        }

        /**
         * paint() reads frames and frameSets, so it must not run after this until the images are
         * reloaded.
         */
        public void releaseImages() {
            frames = null;
            frameSets = null;
            background2 = null;
        }

        /**
         * Runs once per tick: handles the pending selection timers first, then the intro stage
         * chosen by frameTick.
         */
        public void updateAnimation() {
            if (animating) {
                ++state;
                // After three ticks the wait ends; gameMode 1 moves straight on with role 2
                // active, and other types enter selection.
                if (state == 3) {
                    state = 0;
                    animating = false;
                    if (MainCanvas.gameMode == 1) {
                        MainCanvas.startLevel = 2;
                        changeState((byte) 0, (byte) 1, (byte) 11);
                    } else {
                        inSelection = true;
                    }
                }
            }
            if (dirty) {
                ++actionState;
                // A confirmed pick waits three ticks; gem modes never take this path, so
                // actionState keeps counting there.
                if (actionState == 3 && currentMode != 19 && currentMode != 25) {
                    // Role ids run 0..11: slot plus rolePageB * 6, so form 1 of slot 2 is 8.
                    MainCanvas.roleB = (byte) (flipMode + (MainCanvas.rolePageB * 6));
                    if (MainCanvas.roleGroup == 1) {
                        MainCanvas.roleA = (byte) ((MainCanvas.roleA % 6) + 6);
                    }
                    // Picking the leader's slot forces the leader's form-1 id, e.g. roleA 3
                    // gives 9.
                    if (flipMode == MainCanvas.roleA) {
                        MainCanvas.roleB = (byte) ((MainCanvas.roleA % 6) + 6);
                    }
                    actionState = 0;
                    if (MainCanvas.gameMode == 2) {
                        MainCanvas.startLevel = (byte) (MainCanvas.roleA % 6);
                    } else if (MainCanvas.gameMode == 1) {
                        MainCanvas.startLevel = 2;
                    } else if (MainCanvas.gameMode == 0) {
                        MainCanvas.startLevel = (byte) (MainCanvas.roleB % 6);
                    }

                    changeState((byte) 0, (byte) 1, (byte) 14);
                }
            }
            if (inSelection) {
                updateNpcSelection();
            }
            // Past tick 99 the intro is over and only the timers above still run.
            if (frameTick >= 100) {
                return;
            }
            // Ticks 0-5: hpCounter climbs -30, -18, -6, then clamps at 0; at tick 5 all icon
            // speeds become 50.
            if (frameTick < tickCount) {
                hpCounter += 12;
                if (hpCounter > 0) {
                    hpCounter = 0;
                }
                if (frameTick == 5) {
                    for (int index = 0; index < hpDelta.length; ++index) {
                        hpDelta[index] = 50;
                    }
                }
            } else if (frameTick < 18) {
                for (int index = 0; index < hpValues.length; ++index) {
                    // Worked: from 240..390, ticks 6-10 subtract 50 each. Icon 0 reaches -10 and
                    // clamps to 20, leaving 40, 90 and 140. Ticks 11-12 then add 17, so the others
                    // settle at 70, 120 and 170.
                    if (index != 0 && hpDelta[0] == 0 && hpValues[index] < columnOffsets[index]) {
                        hpDelta[index] = 17;
                        hpValues[index] += hpDelta[index];
                        if (hpValues[index] > columnOffsets[index]) {
                            hpValues[index] = columnOffsets[index];
                        }
                    } else if (hpDelta[0] != 0) {
                        hpValues[index] -= hpDelta[index];
                    }
                }
                // Clamping after the loop means the other icons still take the step in which icon
                // 0 overshoots.
                if (hpValues[0] < columnOffsets[0]) {
                    hpValues[0] = columnOffsets[0];
                    hpDelta[0] = 0;
                }
                // From tick 9 the emblem moves left 20 px per tick: 250, 230 … 130, then clamps at
                // 120 from tick 15.
                if (frameTick > 8) {
                    centerX -= 20;
                    if (centerX < 120) {
                        centerX = 120;
                        return;
                    }
                }
            } else if (frameTick < 30) {
                // slide the role portraits out to their final positions
                curX[0] -= 10;
                // Ticks 18-29 move each coordinate 10 px toward its target; the largest gap is 60
                // px, so all six settle by tick 23, matching paint()'s switch to final positions
                // at tick 24.
                if (curX[0] < spriteIds[0]) {
                    curX[0] = spriteIds[0];
                }
                curY[0] -= 10;
                if (curY[0] < spriteOffsets[0]) {
                    curY[0] = spriteOffsets[0];
                }
                curX[1] = spriteIds[1];
                curY[1] -= 10;
                if (curY[1] < spriteOffsets[1]) {
                    curY[1] = spriteOffsets[1];
                }
                curX[2] += 10;
                curY[2] -= 10;
                if (curX[2] > spriteIds[2]) {
                    curX[2] = spriteIds[2];
                }
                if (curY[2] < spriteOffsets[2]) {
                    curY[2] = spriteOffsets[2];
                }
                curX[3] -= 10;
                curY[3] += 10;
                if (curX[3] < spriteIds[3]) {
                    curX[3] = spriteIds[3];
                }
                if (curY[3] > spriteOffsets[3]) {
                    curY[3] = spriteOffsets[3];
                }
                curX[4] = spriteIds[4];
                curY[4] += 10;
                if (curY[4] > spriteOffsets[4]) {
                    curY[4] = spriteOffsets[4];
                }
                curX[5] += 10;
                curY[5] += 10;
                if (curX[5] > spriteIds[5]) {
                    curX[5] = spriteIds[5];
                }
                if (curY[5] > spriteOffsets[5])
                    curY[5] = spriteOffsets[5];
            }
        }

        /**
         * Draws the background and top icons, then the portraits and emblem for the current
         * frameTick stage, and after tick 23 the pointers, sparkles, text boxes and soft keys.
         */
        public void paint() {
            MainCanvas.menuPanel.drawTiles();
            MainCanvas.menuPanel.renderFrame();
            // Only the first four icons follow hpValues; iconImages[4] is the emblem, so
            // iconImages needs at least five entries.
            for (int index = 0; index < iconImages.length - 1; ++index) {
                MainCanvas.drawImage(iconImages[index], hpValues[index], cellSizes[index],
                        20, 0);
            }
            // Ticks 18-23 draw portraits at their moving curX/curY positions.
            if (frameTick > 17 && frameTick < 24) {
                for (int index = 0; index < frameSets[0].length; ++index) {
                    MainCanvas.drawImage(frameSets[0][index],
                            curX[index] + 16,
                            curY[index] - 3,
                            36, 0);
                }
            }
            // Ticks 9-15 cycle the emblem's last argument through 0, 6, 3 and 5 by frameTick % 4;
            // the 6 and 5 cases swap width and height in the centering offset.
            if (frameTick > 8 && frameTick < 16) {
                if (frameTick % 4 == 2) {
                    MainCanvas.drawImage(iconImages[4], centerX
                                    - (iconImages[4].getWidth() / 2),
                            centerY - (iconImages[4].getHeight() / 2),
                            20, 0);
                } else if (frameTick % 4 == 3) {
                    MainCanvas
                            .drawImage(
                                    iconImages[4],
                                    centerX - (iconImages[4].getHeight() / 2),
                                    centerY - (iconImages[4].getWidth() / 2),
                                    20, 6);
                } else if (frameTick % 4 == 0) {
                    MainCanvas
                            .drawImage(
                                    iconImages[4],
                                    centerX - (iconImages[4].getWidth() / 2),
                                    centerY - (iconImages[4].getHeight() / 2),
                                    20, 3);
                } else if (frameTick % 4 == 1) {
                    MainCanvas
                            .drawImage(
                                    iconImages[4],
                                    centerX - (iconImages[4].getHeight() / 2),
                                    centerY - (iconImages[4].getWidth() / 2),
                                    20, 5);
                }
            } else if (frameTick > 15) {
                MainCanvas.drawImage(iconImages[4], centerX
                                - (iconImages[4].getWidth() / 2),
                        centerY - (iconImages[4].getHeight() / 2),
                        20, 0);
            }
            // From tick 24 every portrait is drawn, its image set chosen per slot.
            if (frameTick > 23) {
                int index;
                for (index = 0; index < frameSets[0].length; ++index) {
                    depth = 0;
                    // The leader's form picks the image set, unless the selection cursor is on
                    // that slot, where rolePageB wins.
                    if ((MainCanvas.roleA % 6) == index) {
                        depth = MainCanvas.roleGroup;
                    }
                    if (inSelection && (flipMode % 6) == index) {
                        depth = MainCanvas.rolePageB;
                    }
                    // Used roles while selecting, and locked roles beyond stageNo outside
                    // the gem modes, take the "hl" image instead.
                    if ((MainCanvas.gameMode == 0 && roleState[index] == 1 && inSelection)
                            || (active2 && index > canvas.stageNo && currentMode != 19
                            && currentMode != 25)) {
                        MainCanvas.drawImage(frameSets[2][index],
                                curX[index] + 16, curY[index] - 3, 36, 0);
                    } else {
                        MainCanvas.drawImage(frameSets[(depth % 2)][index],
                                spriteIds[index]
                                        + 16,
                                spriteOffsets[index] - 3, 36, 0);
                    }
                }

                // When the cursor and the leader share a slot, only one sparkle frame is drawn and
                // the two pointers are spread 20 px either side; otherwise both roles get
                // sparkles.
                if (inSelection && currentMode != 19 && currentMode != 25) {
                    int gemLevel;
                    if ((flipMode % 6) == (MainCanvas.roleA % 6)) {
                        labelOffset = 20;
                        gemLevel = canvas.diamonds[(flipMode % 6)
                                + (MainCanvas.rolePageB * 6)];
                        drawSkillFrame(gemLevel,
                                spriteIds[flipMode % 6],
                                spriteOffsets[flipMode % 6]);
                    } else {
                        gemLevel = canvas.diamonds[(MainCanvas.roleA % 6)
                                + (MainCanvas.roleGroup * 6)];
                        drawSkillFrame(gemLevel,
                                spriteIds[MainCanvas.roleA % 6],
                                spriteOffsets[MainCanvas.roleA % 6]);
                        gemLevel = canvas.diamonds[(flipMode % 6)
                                + (MainCanvas.rolePageB * 6)];
                        drawSkillFrame(gemLevel,
                                spriteIds[flipMode % 6],
                                spriteOffsets[flipMode % 6]);
                        labelOffset = 0;
                    }
                    // (bounceOffset * frameTick) % 2 gives a 1 px bob on odd ticks, and only when
                    // bounceOffset is 1.
                    bounceOffset = 0;
                    if (active2) {
                        bounceOffset = 1;
                    }
                    MainCanvas.drawImage(frames[0],
                            spriteIds[MainCanvas.roleA % 6]
                                    + 30 + labelOffset,
                            spriteOffsets[MainCanvas.roleA % 6]
                                    - 55 + (bounceOffset * frameTick) % 2, 36, 0);
                    // In this branch inSelection is always true, so the cursor pointer always
                    // bobs.
                    if (inSelection) {
                        bounceOffset = 1;
                    }
                    MainCanvas.drawImage(frames[1],
                            spriteIds[flipMode % 6]
                                    + 30 - labelOffset,
                            spriteOffsets[flipMode % 6]
                                    - 55 + (bounceOffset * frameTick) % 2, 36, 0);
                } else {
                    // Outside selection, only the leader's pointer and sparkles are shown.
                    MainCanvas.drawImage(frames[0],
                            spriteIds[MainCanvas.roleA % 6]
                                    + 30 - labelOffset,
                            spriteOffsets[MainCanvas.roleA % 6]
                                    - 55 + frameTick % 2, 36, 0);
                    index = canvas.diamonds[(MainCanvas.roleA % 6)
                            + (MainCanvas.roleGroup * 6)];
                    drawSkillFrame(index,
                            spriteIds[MainCanvas.roleA % 6],
                            spriteOffsets[MainCanvas.roleA % 6]);

                    // A text box appears in the gem modes once their step counter is positive, or
                    // otherwise when currentFrame is nonzero.
                    if (currentMode == 19 && confirmStep > 0) {
                        drawTextBox(20, 130, 35, 150, 4);
                    } else if (currentMode == 25 && repeatCount > 0) {
                        drawTextBox(20, 130, 35, 145, 4);
                    } else if (currentFrame != 0) {
                        drawTextBox(20, 130, 35, 145, 4);
                    }
                }
                // Soft keys are hidden while selecting, except in gameMode 3.
                if (!inSelection || MainCanvas.gameMode == 3) {
                    MainCanvas.menuPanel.drawLeftButton();
                    if (BattleScreen.this.active) {
                        MainCanvas.menuPanel.drawButtonThree();
                    } else {
                        MainCanvas.menuPanel.drawButtonOne();
                    }

                    // The gem-giving pick also shows the gold icon and stats[0], both placed
                    // relative to the icon's width.
                    if (currentMode == 25) {
                        MainCanvas.drawImage(background,
                                32 + background.getWidth() + 36, 18 + 288, 20, 0);

                        canvas.drawText(canvas.stats[0] + "", 89 + background.getWidth(), 18 + 288, 20, 0, 16773260, true);
                    }

                }
                if (BattleScreen.this.active) {
                    drawTextBox(20, 130, 35, 145, 4);
                }
            }
        }

        // sparkle frames around a role, then the mini icon for the given level
        private void drawSkillFrame(int slot, int x, int y) {
            // Levels below 1 draw nothing; slot indexes buttons, so it must stay below 10.
            if (slot < 1) {
                return;
            }
            // Worked: frameTick 7 selects row 2, drawing region 4 at (x+47, y+3) and region 0 at
            // (x+40, y+3), with drawRegion's anchor 20 (TOP|LEFT).
            for (int k = 0; k < positionTable[frameTick % positionTable.length].length; ++k) {
                graphics.drawRegion(bgImage, diamondRegions[positionTable[frameTick
                                % positionTable.length][k][0]][0],
                        diamondRegions[positionTable[frameTick
                                        % positionTable.length][k][0]][1],
                        diamondRegions[positionTable[frameTick
                                        % positionTable.length][k][0]][2],
                        diamondRegions[positionTable[frameTick
                                        % positionTable.length][k][0]][3], 0, x
                                + positionTable[frameTick % positionTable.length][k][2] + 48, y
                                + positionTable[frameTick % positionTable.length][k][3] + 13,
                        20);
            }
            // The level icon is drawn last, right of the sparkles.
            MainCanvas.drawImage(buttons[slot],
                    x + 63, y + 2, 20, 0);
        }

		/**
		 * Keys are handled in a fixed priority. An open outer page consumes every key, input is
		 * ignored until frameTick reaches 23, and any key dismisses a shown result (frame 2).
		 * Codes 53, 54, 52, 56, 50 and 48 are the MIDP codes for keys 5, 6, 4, 8, 2 and 0, and
		 * each shares a branch with a negative code.
		 */
		public void handleKey(int keyCode) {
			if (BattleScreen.this.active) {
				turnPage(keyCode);
				if (keyCode == -22 || keyCode == 53 || keyCode == -5
						|| keyCode == -21) {
					deactivate();
				}
				return;
			}
			if (frameTick < 23) {
				return;
			}
			if (currentFrame == 2) {
				currentFrame = 0;
				clearText();
				return;
			}
			if (currentFrame != 0) {
				turnPage(keyCode);
			}
			switch (keyCode) {
			// Back first cancels a pending mode 19 or 25 step by zeroing both counters. With
			// nothing pending, it closes an open prompt frame and runs handleConfirm, or otherwise
			// calls handleBack.
			case -22:
				if (confirmStep <= 0 && repeatCount <= 0) {
					if (!active2 && MainCanvas.gameMode != 3) {
						break;
					}
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						currentFrame = 0;
						clearText();
						handleConfirm();
						return;
					}
					handleBack();
					break;
				}
				confirmStep = 0;
				repeatCount = 0;
				clearText();
				return;
			case -21:
			case -5:
			case 53:
				// While inSelection, confirm acts only in selection mode 3. It arms dirty and
				// restarts elapsedTicks, and it also sets animating when the cursor rests on the
				// player's own slot.
				if (inSelection) {
					if (MainCanvas.gameMode == 3) {
						elapsedTicks = 0;
						dirty = true;
						if (flipMode == MainCanvas.roleA % 6) {
							animating = true;
						}
					}
					break;
				}
				if (active2) {
					if (currentMode != 19 && currentMode != 25) {
						// The frames form a small dialog: 1 asks to unlock, 2 shows the result and
						// 4 reports that stats[1] is below one. Accepting in frame 1 spends
						// one through addCoins(-1), marks achievements for the slot and saves the
						// flags with 14.
						if (currentFrame == 1) {
							if (canvas.stats[1] < 1) {
								currentFrame = 4;
								setText(labels[3]);
							} else {
								canvas.addCoins(-1);
								buildMessages();
								currentFrame = 2;
								setText(labels[1]);
								canvas.achievements[MainCanvas.roleA % 6] = 1;
								canvas.saveBytes(canvas.achievements, 14);
							}
							return;
						}
						if (currentFrame == 4) {
							canvas.changeScene((byte) 0, (byte) 7, (byte) -1, true, true);
							return;
						}
						// An unowned slot never confirms directly; it first opens frame 1, or
						// frame 4 when stats[1] is below one.
						if (canvas.achievements[MainCanvas.roleA % 6] == 0) {
							if (canvas.stats[1] < 1) {
								currentFrame = 4;
								setText(labels[3]);
							} else {
								currentFrame = 1;
								setText(labels[0]);
							}
							return;
						}
					}
					handleConfirm();
				}
				break;
			case -4:
			case 54:
				// In mode 3 the cursor is flipMode, which wraps from 5 to 0. Landing on the
				// player's own slot forces rolePageB to the side opposite roleGroup, and any
				// other slot resets it to 0.
				if (inSelection && MainCanvas.gameMode == 3) {
					flipMode++;
					if (flipMode > 5) {
						flipMode = 0;
					}
					if (flipMode == MainCanvas.roleA % 6) {
						MainCanvas.rolePageB = (byte) (MainCanvas.roleGroup ^ 1);
						break;
					}
					MainCanvas.rolePageB = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					// roleA wraps over 0..5 and is stepped back when it passes stageNo
					// outside modes 19 and 25. With stageNo 2, right from 2 gives 3, which is
					// pulled back to 2.
					MainCanvas.roleA++;
					if (MainCanvas.roleA > 5) {
						MainCanvas.roleA = 0;
					}
					if (MainCanvas.roleA > canvas.stageNo
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.roleA = --MainCanvas.roleA < 0 ? (byte) 5
								: MainCanvas.roleA;
					}
				}
				break;
			case -3:
			case 52:
				if (inSelection && MainCanvas.gameMode == 3) {
					flipMode--;
					if (flipMode < 0) {
						flipMode = 5;
					}
					if (flipMode == MainCanvas.roleA % 6) {
						MainCanvas.rolePageB = (byte) (MainCanvas.roleGroup ^ 1);
						break;
					}
					MainCanvas.rolePageB = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					// Left mirrors right. With stageNo 2, left from 0 wraps to 5, which exceeds
					// 2, and the increment then overflows past 5 back to 0, so the cursor stays at
					// 0.
					MainCanvas.roleA--;
					if (MainCanvas.roleA < 0) {
						MainCanvas.roleA = 5;
					}
					if (MainCanvas.roleA > canvas.stageNo
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.roleA = ++MainCanvas.roleA > 5 ? (byte) 0
								: MainCanvas.roleA;
					}
				}
				break;
			case -2:
			case 56:
				if (inSelection && MainCanvas.gameMode == 3) {
					// Adding 3 modulo 6 jumps between the two rows of three slots, so up and down
					// both toggle rows: 1 becomes 4 and 4 becomes 1.
					flipMode += 3;
					flipMode %= 6;
					if (flipMode == MainCanvas.roleA % 6) {
						MainCanvas.rolePageB = (byte) (MainCanvas.roleGroup ^ 1);
						break;
					}
					MainCanvas.rolePageB = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					// With stageNo 2, down from 1 gives 4, which is over the limit and becomes
					// 1 again; from 0 it gives 3, which becomes 0.
					MainCanvas.roleA += 3;
					MainCanvas.roleA %= 6;
					if (MainCanvas.roleA > canvas.stageNo
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.roleA = MainCanvas.roleA - 3 < 0 ? (byte) 5
								: (byte) (MainCanvas.roleA - 3);
					}
				}
				break;
			case -1:
			case 50:
				if (inSelection && MainCanvas.gameMode == 3) {
					flipMode += 3;
					flipMode %= 6;
					if (flipMode == MainCanvas.roleA % 6) {
						MainCanvas.rolePageB = (byte) (MainCanvas.roleGroup ^ 1);
						break;
					}
					MainCanvas.rolePageB = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					MainCanvas.roleA += 3;
					MainCanvas.roleA %= 6;
					if (MainCanvas.roleA > canvas.stageNo
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.roleA = MainCanvas.roleA - 3 < 0 ? (byte) 5
								: (byte) (MainCanvas.roleA - 3);
					}
				}
				break;
			// Key 0 swaps roleGroup on an idle frame. In mode 3 it instead flips rolePageB for
			// any slot other than the player's own.
			case 48:
				if (active2) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						currentFrame = 0;
						clearText();
						return;
					}
					MainCanvas.roleGroup ^= 1;
					break;
				}
				if (inSelection && MainCanvas.gameMode == 3
						&& MainCanvas.roleA % 6 != flipMode % 6) {
					MainCanvas.rolePageB ^= 1;
				}
				break;
			default:
				break;
			}
		}

		// Mode 19 clears a character's gems, mode 25 buys one for gold.
		private void handleConfirm() {
			if (MainCanvas.gameMode == 3) {
				MainCanvas.startLevel = (byte) (MainCanvas.roleA % 6);
			}
			// After this offset, roleA holds 6..11 for the second side, which is why slot
			// reads use roleA % 6 and diamonds keeps each character at slot and slot + 6.
			MainCanvas.roleA += MainCanvas.roleGroup * 6;
			if (MainCanvas.gameMode == 1
					&& (currentMode == 1 || currentMode == 23)) {
				state = 0;
				animating = true;
				canvas.round.shuffleRoles();
			} else if (currentMode == 19) {
				// confirmStep cycles 1, 2, 0. The first confirm asks, the second zeroes both
				// diamonds entries and refreshes, and the third resets.
				confirmStep = ++confirmStep > 2 ? (byte) 0 : confirmStep;
				String[] texts = new String[1];
				if (confirmStep == 1) {
					texts[0] = "确定清空人物宝石？";
				} else if (confirmStep == 2) {
					texts[0] = "清空人物宝石成功！";
				}
				setText(texts);
				if (confirmStep == 2) {
					canvas.diamonds[MainCanvas.roleA % 6] = 0;
					canvas.diamonds[MainCanvas.roleA % 6 + 6] = 0;
					canvas.saveDiamonds();
				}
			} else if (currentMode == 25) {
				int payFlag = 0;
				// repeatCount cycles like confirmStep. A stats[0] value under 500, or a slot
				// already at 9 gems, jumps straight to 2 with payFlag set, so the error text
				// replaces the success text and the purchase below is skipped.
				repeatCount = ++repeatCount > 2 ? (byte) 0 : repeatCount;
				if (canvas.stats[0] < 500) {
					payFlag = 1;
					repeatCount = 2;
				} else if (canvas.diamonds[MainCanvas.roleA % 6] == 9) {
					payFlag = 2;
					repeatCount = 2;
				}
				String text = "买宝石内容错误！";
				if (repeatCount == 1) {
					text = "给这位逗士买一颗逗神宝石？";
				} else if (repeatCount == 2) {
					text = "这位逗士变得更强了！";
				}
				switch (payFlag) {
				case 1:
					text = "对不起，您的金币不够。";
					break;
				case 2:
					text = "这位逗士已经很强了！不需要逗更多的神宝石。";
					break;
				default:
					break;
				}
				String[] lines = MainCanvas.wrapText(text, 140);
				setText(lines);
				text = null;
				System.gc();
				// A purchase happens only on the second confirm with payFlag 0. Both gem entries
				// rise by one and the negated effects.costs[2] goes to addStat.
				if (repeatCount == 2 && payFlag == 0) {
					canvas.diamonds[MainCanvas.roleA % 6]++;
					canvas.diamonds[MainCanvas.roleA % 6 + 6]++;
					canvas.saveDiamonds();
					canvas.addStat(0, -effects.costs[2], false);
				}
			} else {
				// Any other mode ends the player's pick and hands control to the automatic
				// opponent choice.
				state = 0;
				animating = true;
				active2 = false;
				randomizeTarget();
			}
		}

		public void updateNpcSelection() {
			MainCanvas.logMessage(" enemySelection WDHCanvas.enemychangecolor = "
					+ MainCanvas.rolePageB);
			// The opponent cursor moves only once frameTick reaches 30, and never in mode 3, where
			// keys drive flipMode instead.
			if ((frameTick < 30) || (MainCanvas.gameMode == 3)) {
				return;
			}
			if (elapsedTicks > 0) {
				elapsedTicks--;
				return;
			}
			// flipMode moves one slot toward alphaLevel, and elapsedTicks = 1 skips the next call,
			// so each step takes two calls. Starting from randomizeTarget's 3 and 0, a target of 3
			// is reached after three idle calls plus three steps.
			if (flipMode < alphaLevel) {
				flipMode++;
				elapsedTicks = 1;
			} else if (flipMode > alphaLevel) {
				flipMode--;
				elapsedTicks = 1;
			} else {
				MainCanvas.logMessage(" npc auto selected  isnpcselected = " + dirty + " npcindex = "
						+ flipMode + " WDHCanvas.playerIndex%6 = "
						+ MainCanvas.roleA % 6);
				if ((MainCanvas.gameMode == 0)
						&& (flipMode == MainCanvas.roleA % 6)) {
					MainCanvas.rolePageB = (byte) (MainCanvas.roleGroup ^ 1);
					animating = true;
				}
				// The committed pick also encodes the side: flipMode 2 with rolePageB 1 gives
				// roleB 8.
				MainCanvas.roleB = (byte) (flipMode + MainCanvas.rolePageB
						* 6);
				elapsedTicks = 0;
				dirty = true;
			}
		}

		private void randomizeTarget() {
			if (currentMode != 19 && currentMode != 25) {
				switch (MainCanvas.gameMode) {
				case 0:
					// Mode 0 takes its slot from round.currentRole and sets rolePageB to 1 on an odd
					// random draw.
					alphaLevel = canvas.round.currentRole();
					if (Math.abs(MainCanvas.random.nextInt()) % 2 == 1) {
						MainCanvas.rolePageB = 1;
					}
					break;
				case 2:
					// Pick a random target differing from the previous one
					do {
						// A draw of 0..11 covers both sides; values 6..11 set side 1 before being
						// folded to a slot.
						alphaLevel = (byte) (Math.abs(MainCanvas.random.nextInt()) % 12);
						if (alphaLevel > 5) {
							MainCanvas.rolePageB = 1;
						}
						alphaLevel %= 6;
					} while (focusIndex == alphaLevel);
					focusIndex = alphaLevel;
					break;
				default:
					break;
				}
			}
			// The walk in updateNpcSelection always restarts from slot 0 after three idle calls.
			elapsedTicks = 3;
			flipMode = 0;
		}
    }

/*
 * Drives key handling and on-screen state for a character-selection layer and a pause menu drawn
 * over MainCanvas. BattleStage turns key codes into cursor moves over six slots per side, confirm
 * and back steps, and purchase or reset prompts. It reads and writes shared static fields on
 * MainCanvas such as roleA, roleGroup, rolePageB and roleB. After the player
 * confirms, randomizeTarget picks a goal slot, and repeated calls to updateNpcSelection walk the
 * opponent cursor to it and commit the choice. PauseMenu loads four option images, cycles a
 * selection with up and down keys and draws the list with a highlight under the chosen row.
 */
	class PauseMenu {
		/**
		 * Each entry is the value passed to changeState for that menu row.
		 */
		private final byte[] optionCodes = { 0, 5, 3, 6 };
		Image[] optionImages;
		short[] optionX, optionY;
		byte selectedOption;

		public PauseMenu() {
			loadImages();
		}

		public void loadImages() {
			optionImages = new Image[4];
			try {
				// An exception stops the loop and leaves the later entries of the new array null.
				for (int i = 0; i < optionImages.length; i++) {
					optionImages[i] = canvas.loadImageOrNull("/UI/pause" + i + ".thumb");
				}
			} catch (Exception dislikes) {
				dislikes.printStackTrace();
				MainCanvas.logMessage("initRPause error! ");
			}
		}

		public void handleKey(int keyCode) {
			switch (keyCode) {
			case -22:
				changeState((byte) 0, (byte) 2, (byte) 0);
				break;
			case -21:
			case -5:
			case 53:
				// The last row bypasses changeState: it shows a dialog, sends key code 48 to
				// challengeDialog and restarts it.
				if (selectedOption == optionCodes.length - 1) {
					canvas.changeScene((byte) 0, (byte) 0, (byte) 7, true,
							true);
					challengeDialog.keyPressed(48);
					challengeDialog.restart();
					return;
				}
				changeState((byte) 0, (byte) 2, optionCodes[selectedOption]);
				break;
			case -2:
			case 56:
				// The selection wraps over the image count, which loadImages sets to 4.
				selectedOption++;
				if (selectedOption > optionImages.length - 1) {
					selectedOption = 0;
				}
				break;
			case -1:
			case 50:
				selectedOption--;
				if (selectedOption < 0) {
					selectedOption = (byte) (optionImages.length - 1);
				}
				break;
			default:
				break;
			}
		}

		public void paint() {
			MainCanvas.menuPanel.render();
			// The highlight sits behind the selected row, at 40 pixels per row from y 110, and its
			// x alternates between 35 and 36 with frameTick parity. Anchor 20 is MIDP TOP|LEFT.
			MainCanvas.drawImage(backgroundImage, (35 + frameTick % 2), 110 + selectedOption
					* 40, 20, 0);
			for (int i = 0; i < optionImages.length; i++) {
				int tempX = 75;
				if (i == selectedOption) {
					// The selected option is drawn 8 pixels left of the others.
					tempX = 67;
				}
				MainCanvas.drawImage(optionImages[i], tempX, 110 + i * 40, 20, 0);
			}
			MainCanvas.menuPanel.drawLeftButton();
			MainCanvas.menuPanel.drawButtonThree();
		}
	}

/*
 * Provides two in-game overlay screens that share state held by the enclosing BattleScreen: a help
 * viewer (a menu of three topics, each opening a scrollable page of wrapped text) and an options
 * screen for sound volume and difficulty. Both read the outer canvas, graphics, arrowImage and
 * frameTick, whose parity makes cursors and arrows bob by one pixel. Both draw through MainCanvas
 * helpers and send their cancel key to handleBack. The help viewer is driven per frame: handleKey
 * sets the state, scrollPage applies any held scroll step, render draws, and stopScroll clears the
 * step when an up or down key is released.
 */
    /**
     * Help viewer with two modes held in the mode field: 0 shows the topic menu and 1 shows the
     * page for the chosen topic. handleKey switches between them and render draws whichever is
     * active.
     */
    class HelpPages {

        private final byte TITLE_CONTROLS;
        private final byte TITLE_MODES;
        String[][] pages;
        String[] titles;
        byte linesPerPage;
        byte scroll;
        byte scrollDelta;
        byte selected;
        int pageCount;
        byte page;
        byte mode;
        short textX;
        short textY;
        short menuX;
        short menuY;
        short itemSpacing;
        Image[] digits;
        Image pauseIcon;
        Image pauseIconBig;

        public HelpPages(short x, short y, short lineWidth) {
            this.TITLE_CONTROLS = 0;
            this.TITLE_MODES = 1;
            this.titles = new String[]{"控制相关", "模式说明", "宝石说明"};
            this.itemSpacing = 26;
            // Each entry is wrapped into lines in the constructor, so the number of entries sets
            // pageCount and must match the three entries in titles, since page indexes both
            // arrays.
            String[] texts= {
                    "      以角色面向右边为标准，4、6或导航键左、右控制人物后退、前进；5键为普通攻击，最多可以连续输入3次并击中对手形成3连击；被对手攻击时，按相应的后退键可以进行防御；1、2、3键对应为后跳、直跳、前跳，跳跃过程中按1、2、3键可以进行二段跳跃，跳跃中按5键可以进行跳跃攻击。|   |      游戏画面下方为角色对应的能量槽，游戏中攻击对手和被对手攻击都可以获得能量，每积攒满一条能量可以获得一个能量球，能量球用来释放角色的必杀技。双击8键可以使用必杀技，消耗一个能量球，根据与对手的距离远近来判断释放不同的必杀。先按8键再按7键或者9键，可以使用超必杀技，消耗两个能量球，超必杀启动后，当滚动条中的图标5移动至按键框内时，准确按下对应的5键，计算为一次正确的输入，正确按下5键的次数越多，才可以使用完整的超必杀技，攻击时的威力越大。",
                    "云游世界：云游世界各地挑战其他武逗战士。|   |武逗大会：参加格斗之王武逗大会，为夺取武逗会史上最强武逗神称号而不断战斗，赢得属于武逗神的奖励。|   |生存挑战：面对不断前来挑战的武逗战士，在没有任何恢复的情况下挑战生存的极限。|   |自由修炼：训练模式，可以自由练习各种武逗绝技，锻炼自己的操作技巧。|   |迷你游戏：小猴扔香蕉砸气球的小游戏。当漏掉一个气球飞出屏幕，或者一根香蕉没有砸到气球时，游戏结束。砸爆气球时可能得到金币和战逗卡。|   |超级商店：游戏内的秘密商店，可以购买具有超值效果的“武、逗、神之心”宝石，酣畅淋漓的去战斗吧。|   |战绩一览：查看在云游世界，生存挑战，迷你游戏中的积分排行榜。|   |宝石清空：清空选中角色的宝石档案，恢复成人物初始状态。|   |设置：调节游戏音乐音量和游戏难度。",
                    "逗神石：武逗大会模式下，打败所有对手赢得“武逗神”的称号，会奖励当前角色一颗“逗神石”。拥有“逗神石”的角色可以得到能量球的奖励。在战斗开始时以1级能量开始战斗，1颗宝石奖励1级能量球，6颗宝石会以6级满能量开始战斗，当获得全部9颗宝石后，满能量开始战斗，并且使用必杀技不会消耗任何能量。全部9颗宝石，需要在不同难度下赢得武逗大会才可以获得。简单难度下最多获得第1－3颗宝石，普通难度最多获得第1－6颗宝石，困难难度下才能获得全部的9颗宝石。|   |武之心：可以使所有已开启的角色在使用超必杀技时必定实现完美连续攻击。|   |逗之心：可以使所有已开启的角色的能量获得速度提高一倍。|   |神之心：可以使所有已开启的角色在战斗开始时就获得6颗能量球。|   |战逗卡：用来激活人物角色的能量槽和必杀技，并用来作为参加武逗大会的入场券。可以在小游戏中打气球得到，也可以在商店中短信购买。|   |金币：用来购买超级商店的宝石，在小游戏中打气球可以获得，也可以在商店中短信购买。" 
                            };
            this.pages = new String[texts.length][];
            this.pageCount = texts.length;
            for(int i=0;i<texts.length;i++){
                // wrapText splits each text into display lines no wider than lineWidth; pages[i]
                // is then indexed by scroll offset in drawPage and its length bounds scrolling.
                this.pages[i] = MainCanvas.wrapText(texts[i], lineWidth);
            }
            this.selected = 0;
            this.scroll = 0;
            this.scrollDelta = 0;
            // Runs after pages is built. loadImages also calls setLayout, which sets linesPerPage,
            // resets page, scroll and selection, and fixes the menu position at 85,170.
            this.loadImages(x, y, lineWidth);
        }

        public void setLayout(short x, short y, short lineWidth) {
            this.textX = x;
            this.textY = y;
            this.menuX = 85;
            this.menuY = 170;
            this.selected = 0;
            // number of 22px text lines between textY and the bottom of the 320px screen
            this.linesPerPage = (byte)((320 - this.textY - 20) / 22);
            this.scroll = 0;
            this.scrollDelta = 0;
            this.page = 0;
        }

        private void loadImages(short x, short y, short lineWidth) {
            this.setLayout(x, y, lineWidth);
            // The digit and pause images are loaded only on the first call, while digits is still
            // null. Later calls only redo the layout.
            if(this.digits == null) {
                this.digits = new Image[10];
                int imageIndex = 0;
                try {
                    while(imageIndex < this.digits.length) {
                        this.digits[imageIndex] = BattleScreen.this.canvas.loadImageOrNull("/UI/sn" + imageIndex + ".thumb");
                        ++imageIndex;
                    }

                    this.pauseIcon = BattleScreen.this.canvas.loadImageOrNull("/UI/pause4.thumb");
                    this.pauseIconBig = BattleScreen.this.canvas.loadImageOrNull("/UI/pause1.thumb");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }

        private void drawMenu() {
            // Centres the large pause image on a 240 px wide screen; anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            MainCanvas.drawImage(this.pauseIconBig, (240 - this.pauseIconBig.getWidth()) / 2, 93, 20, 0);
            int itemIndex = 0;
            while(itemIndex < this.titles.length) {
                if(this.selected == itemIndex) {
                    // The selected title is drawn in the highlight colour 16773260 and the others
                    // in white (16777215). Each row sits itemSpacing (26 px) below the one before
                    // it.
                    BattleScreen.this.canvas.drawText(this.titles[itemIndex], this.menuX, this.menuY + itemIndex * this.itemSpacing, 20, 0, 16773260, true);
                }
                else {
                    BattleScreen.this.canvas.drawText(this.titles[itemIndex], this.menuX, this.menuY + itemIndex * this.itemSpacing, 20, 0, 16777215, true);
                }

                ++itemIndex;
            }

            // The pointer sits 5 px left of the selected title and shifts one pixel on odd ticks.
            MainCanvas.drawImage(this.pauseIcon, this.menuX - this.pauseIcon.getWidth() - 5 + BattleScreen.this.frameTick % 2, this.menuY + this.selected * this.itemSpacing, 20, 0);
        }

        private void drawPage() {
            // Centres the title assuming 18 px per character, so a four-character title starts at
            // (240 - 72) / 2 = 84.
            BattleScreen.this.canvas.drawText(this.titles[this.page], (240 - this.titles[this.page].length() * 18) / 2, 20, 20, 0, 16773260, false);
            byte scrollOffset = this.scroll;
            int lineCount = 0;
            // Draws at most linesPerPage lines starting at line scroll, stopping early when the
            // page runs out of lines.
            while(lineCount < this.linesPerPage && scrollOffset < this.pages[this.page].length) {
                BattleScreen.this.canvas.drawText(this.pages[this.page][scrollOffset], this.textX, this.textY + lineCount * 22, 20, 0, 16773260, false);
                ++lineCount;
                ++scrollOffset;
            }

            // The down arrow appears only while lines remain below the visible window. With 15
            // lines and 11 per page it shows for scroll 0 to 3.
            if(this.scroll < this.pages[this.page].length - this.linesPerPage) {
                MainCanvas.drawImage(BattleScreen.this.arrowImage, 120 - BattleScreen.this.arrowImage.getWidth() / 2 - 5 + 8, 320 - BattleScreen.this.arrowImage.getHeight() - 5 + BattleScreen.this.frameTick % 2, 20, 5);
            }

            // The up arrow appears whenever the view has scrolled away from the first line.
            if(this.scroll > 0) {
                MainCanvas.drawImage(BattleScreen.this.arrowImage, 120 - BattleScreen.this.arrowImage.getWidth() / 2 - 5 - 8, 320 - BattleScreen.this.arrowImage.getHeight() - 3 - BattleScreen.this.frameTick % 2, 20, 6);
            }
        }

        public void render() {
            // The menu is drawn between menuPanel.render and drawLeftButton. The page view only
            // draws the background tiles first. Both modes finish with drawButtonThree.
            if(this.mode == 0) {
                MainCanvas.menuPanel.render();
                this.drawMenu();
                MainCanvas.menuPanel.drawLeftButton();
            }
            else if(this.mode == 1) {
                MainCanvas.menuPanel.drawTiles();
                this.drawPage();
            }

            MainCanvas.menuPanel.drawButtonThree();
        }

        private void openPage() {
            this.mode = 1;
            // The page shown is the menu entry under the cursor, and each opened page starts at
            // its top with no scroll in progress.
            this.page = this.selected;
            this.scroll = 0;
            this.scrollDelta = 0;
        }

        private void closePage() {
            if(this.mode == 0) {
                // From the menu, the cancel key leaves the help viewer through the outer
                // handleBack; from a page it returns to the menu with page and scroll unchanged.
                BattleScreen.this.handleBack();
            }
            else {
                if(this.mode == 1) {
                    this.mode = 0;
                }
            }
        }

        public void scrollPage() {
            // Called repeatedly; while a scroll key is held, scrollDelta stays at 1 or -1 and each
            // call moves the view by one line.
            if(this.scrollDelta != 0) {
                byte newScroll = (byte)(this.scroll + this.scrollDelta);
                // The test uses the int sum, so the byte cast above cannot wrap the comparison.
                // With 15 lines and 11 per page the limit is 4, so scrolling stops at 4, where the
                // down arrow goes. A page no longer than a screen blocks every downward step.
                if(this.scroll + this.scrollDelta > this.pages[this.page].length - this.linesPerPage) {
                    return;
                }

                this.scroll = newScroll;
                // Scrolling up from 0 yields -1, which is clamped back to 0.
                if(this.scroll < 0) {
                    this.scroll = 0;
                }
            }
        }

        public void stopScroll(int keyCode) {
            switch(keyCode) {
                // Releasing any of the up or down keys (50 and 56 are the MIDP KEY_NUM2 and
                // KEY_NUM8 codes) ends the held scroll that handleKey started.
                case 50: 
                case 56: 
                case -2: 
                case -1: {
                    this.scrollDelta = 0;
                    break;
                }
            }
        }

        public void handleKey(int keyCode) {
            switch(keyCode) {
                case -22: {
                    this.closePage();
                    break;
                }
                case 53: 
                case -21: 
                case -5: {
                    if(this.mode == 0) {
                        this.openPage();
                    }
                    break;
                }
                case 54: 
                // Right moves to the next page and wraps from the last page to the first. scroll
                // resets to the top but scrollDelta is left unchanged.
                case -4: {
                    if(this.mode == 1) {
                        ++this.page;
                        this.scroll = 0;
                        if(this.page > this.pageCount - 1) {
                            this.page = 0;
                        }
                    }
                    break;
                }
                case 52: 
                case -3: {
                    if(this.mode == 1) {
                        --this.page;
                        this.scroll = 0;
                        if(this.page < 0) {
                            // Left from the first page wraps to the last, pageCount - 1.
                            this.page = (byte)(this.pageCount - 1);
                        }
                    }
                    break;
                }
                case 56: 
                case -2: {
                    if(this.mode == 0) {
                        ++this.selected;
                        // In the menu, down wraps from the last title to the first; in a page it
                        // only starts a held scroll that scrollPage applies.
                        if(this.selected > this.titles.length - 1) {
                            this.selected = 0;
                        }
                    }
                    else if(this.mode == 1) {
                        this.scrollDelta = 1;
                    }
                    break;
                }
                case 50: 
                case -1: {
                    if(this.mode == 0) {
                        --this.selected;
                        if(this.selected < 0) {
                            this.selected = (byte)(this.titles.length - 1);
                        }
                    }
                    else if(this.mode == 1) {
                        this.scrollDelta = -1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Options screen with two rows, chosen by selected: 0 is volume and 1 is difficulty. Values
     * are written straight into MainCanvas.soundPlayer.volume and MainCanvas.difficulty.
     */
    class SoundOptions {//音量和难度选择界面

        private final String[] difficultyNames = new String[]{"简单", "中等", "困难"};
        Image[] soundIcons;
        Image pauseIcon;
        byte selected;
        int offsetX = 30;
        int offsetY = 60;

        public SoundOptions() {
            this.loadImages();
        }

        private void loadImages() {
            this.soundIcons = new Image[2];
            int i = 0;
            try {
                while(i < this.soundIcons.length) {
                    this.soundIcons[i] = BattleScreen.this.canvas.loadImageOrNull("/UI/sound" + i + ".thumb");
                    ++i;
                }

                this.pauseIcon = BattleScreen.this.canvas.loadImageOrNull("/UI/pause2.thumb");
                // arrowImage is an outer field, loaded here only while still null. The same image
                // is drawn as the scroll arrows in HelpPages.drawPage.
                if(BattleScreen.this.arrowImage == null) {
                    BattleScreen.this.arrowImage = BattleScreen.this.canvas.loadImageOrNull("/UI/arrow.thumb");
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        /**
         * Drops this screen's own icons so they can be collected. The shared arrowImage is kept.
         */
        public void release() {
            this.soundIcons = null;
            this.pauseIcon = null;
            System.gc();
        }

        public void draw() {
            MainCanvas.menuPanel.render();
            MainCanvas.drawImage(this.pauseIcon, 65, 100, 20, 0);
            BattleScreen.this.graphics.setColor(16773260);
            BattleScreen.this.canvas.drawText("音量：", 50 + this.offsetX, 100 + this.offsetY, 20, 0, 16773260, true);
            BattleScreen.this.canvas.drawText("难度：", 50 + this.offsetX, 150 + this.offsetY, 20, 0, 16773260, true);
            int voli = 0;
            while(voli < 4) {
                // Volume runs from 0 to 4 across four icons, and icon voli is drawn lit while voli
                // < volume. At volume 2, the first two icons are lit and the last two are not.
                if(voli < MainCanvas.soundPlayer.volume) {
                    MainCanvas.drawImage(this.soundIcons[1], 80 + voli * 20 + this.offsetX, 125 + this.offsetY, 20, 0);
                }
                else {
                    MainCanvas.drawImage(this.soundIcons[0], 80 + voli * 20 + this.offsetX, 125 + this.offsetY, 20, 0);
                }
                ++voli;
            }

            // When pendingState is 2 the difficulty is drawn in grey with plain drawString and
            // without the side arrows, matching the key handler that ignores difficulty changes in
            // that state.
            if(BattleScreen.this.pendingState == 2) {
                BattleScreen.this.graphics.setColor(200, 200, 200);
                BattleScreen.this.graphics.drawString(this.difficultyNames[MainCanvas.difficulty], 124 + this.offsetX, 150 + this.offsetY, 20);
            }
            else {
                BattleScreen.this.canvas.drawText(this.difficultyNames[MainCanvas.difficulty], 122 + this.offsetX, 150 + this.offsetY, 20, 0, 16773260, true);
                MainCanvas.drawImage(BattleScreen.this.arrowImage, 165 - BattleScreen.this.frameTick % 2 + this.offsetX, 152 + this.offsetY, 20, 0);
                MainCanvas.drawImage(BattleScreen.this.arrowImage, 107 + BattleScreen.this.frameTick % 2 + this.offsetX, 152 + this.offsetY, 20, 2);
            }

            // The cursor image is placed at 100 + selected * 50, which lines it up with the rows
            // drawn at y 100 and 150 (both plus offsetY).
            MainCanvas.drawImage(BattleScreen.this.backgroundImage, 15 + BattleScreen.this.frameTick % 2 + this.offsetX, 100 + this.selected * 50 + this.offsetY, 20, 0);
            MainCanvas.menuPanel.drawLeftButton();
            MainCanvas.menuPanel.drawButtonThree();
        }

        public void handleKey(int keyCode) {
            switch(keyCode) {
                case -22: {
                    BattleScreen.this.handleBack();
                    break;
                }
                case 53: 
                case -21: 
                case -5: {
                    if(this.selected == 2) {
                        BattleScreen.this.changeState((byte)0, (byte)3, (byte)19);
                    }
                    else {
                        BattleScreen.this.handleBack();
                    }
                    break;
                }
                case 54: 
                case -4: {
                    switch(this.selected) {
                        case 0: {
                            // A sound is played only when raising the volume from 0, before the
                            // increment; the result is then capped at 4 and applied.
                            if(MainCanvas.soundPlayer.volume < 1) {
                                BattleScreen.this.canvas.playMusic(BattleScreen.this.canvas.lastMidi);
                            }
                            MainCanvas.soundPlayer.volume++;
                            if(MainCanvas.soundPlayer.volume > 4) {
                                MainCanvas.soundPlayer.volume = 4;
                            }
                            MainCanvas.soundPlayer.applyVolume();
                            break;
                        }
                        case 1: {
                            // Difficulty is locked while pendingState is 2. Otherwise right cycles
                            // through the names and wraps from the last back to 0.
                            if(BattleScreen.this.pendingState == 2) {
                                break;
                            }
                            MainCanvas.difficulty++;
                            if(MainCanvas.difficulty > this.difficultyNames.length - 1) {
                                MainCanvas.difficulty = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 52: 
                case -3: {
                    switch(this.selected) {
                        case 0: {
                            // Lowering stops at 0. No sound is played here, unlike the increase
                            // from 0.
                            MainCanvas.soundPlayer.volume--;
                            if(MainCanvas.soundPlayer.volume < 0) {
                                MainCanvas.soundPlayer.volume = 0;
                            }
                            MainCanvas.soundPlayer.applyVolume();
                            break;
                        }
                        case 1: {
                            if(BattleScreen.this.pendingState == 2) {
                                break;
                            }
                            MainCanvas.difficulty--;
                            if(MainCanvas.difficulty < 0) {
                                MainCanvas.difficulty = (byte)(this.difficultyNames.length - 1);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 56: 
                case -2: {
                    // Only two rows exist, so up and down wrap between 0 and 1.
                    ++this.selected;
                    if(this.selected > 1) {
                        this.selected = 0;
                    }
                    break;
                }
                case 50: 
                case -1: {
                    --this.selected;
                    if(this.selected < 0) {
                        this.selected = 1;
                    }
                    break;
                }
            }

            // The difficulty is kept in save record 3, which loadSaveData reads back at start-up.
            BattleScreen.this.canvas.saveByte(MainCanvas.difficulty, 3);
            // Runs after every key, whichever branch was taken, including back and confirm.
            MainCanvas.soundPlayer.startLoop();
        }
    }

/*
 * Shows a podium screen with three animated roles and a prompt asking whether to keep challenging.
 * RolePanel loads each role's image and animation tables through LevelData. On each tick, update
 * first slides emceeX in, then advances the tip and the role frames. paint draws the layers back
 * to front. Keys move RolePanel from idle to done to running: confirming starts the slide-out, and
 * once it is running the -22 key leaves the scene.
 */
	/** 领奖台画面 */
	class RolePanel {

		/**
		 * Each row is { sequence index into roleParts, x, y }; paint draws the first three rows
		 * behind the roles and the last two in front.
		 */
		int[][] stageLayout = { { 2, 160, 135 }, { 3, 20, 65 },
				{ 3, -30, 95 },
				{ 0, -60, 0 }, { 0, 150, 0 } };
		final byte[] poseIndex = { 0, 1, 1 };

		byte[] frameNumber;
		byte[] frameDelay;

		/** 当前选中的角色序号 */
		byte selectedRole;

		short[][][][] roleFrameRegions;
		short[][][] sourceRects;
		Image[] roleImages;
		byte[][][][] roleFrames;

		int[][][] roleParts;
		/**
		 * Draw positions add 40 and 110 to these, the same shift applied to every element on this
		 * screen.
		 */
		final short[][] roleOrigins = new short[][] { { 73, 90 }, { 30, 120 },
				{ 130, 155 } };

		Image groundImage;

		/**
		 * Parts start at index 1 because entry 0 is the anchor subtracted from each part; the
		 * sequence index shifts the group 3 px per step in x and 4 in y, so for { 2, 160, 135 } a
		 * part at the anchor lands at (166, 143).
		 */
		private void drawRoleFrame(int[] data) {

			for (int j = 1; j < roleParts[data[0]].length; j++) {

				int id = roleParts[data[0]][j][0];
				int flip = roleParts[data[0]][j][1];
				int offsetX = roleParts[data[0]][j][2]
						- roleParts[data[0]][0][0] + data[1] + data[0] * 3;
				int offsetY = roleParts[data[0]][j][3] - roleParts[data[0]][0][1]
						+ data[2] + data[0] * 4;

				graphics.drawRegion(BananaGame.treeImage, BananaGame.treeRects[id][0],
						BananaGame.treeRects[id][1], BananaGame.treeRects[id][2],
						BananaGame.treeRects[id][3],
						flip, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			}
		}

		public RolePanel() {
			loadImages();
		}

		Image stubImage, pointerImage, backImage;

		/** 树桩的位置坐标 */
		short[][] decorPositions = { { -5, 147, 2 }, { -5, 114, 0 }, { 97, 147, 0 }, { 45, 149, 0 }, { 43, 116, 2 }, { 45, 83, 0 }, };

		/** 领奖台的位置 */
		short[][] buttonPositions = { { 65, 99 }, { 13, 133 }, { 117, 163 } };

		Image[] extraImages;
		Image[] jiangtaiImages;

		IntroScene tipPanel;

		/** 闲置 */
		private final byte modeIdle = 0;

		/** 运行中 */
		private final byte modeRunning = 1;

		/** 完成 */
		private final byte modeDone = 2;

		/** 取值为 modeIdle、modeRunning 或 modeDone */
		int state;

		/**
		 * <b>提示：</b> 装入图片。
		 */
		public void loadImages() {

			// Role data is rebuilt on every call, while the images below load only while
			// groundImage is still null.
			loadRoles();

			if (groundImage == null) {
				try {
					groundImage = canvas.loadImageOrNull("/pfmenu/ground.thumb");

					stubImage = canvas.loadImageOrNull("/UI/stub.thumb");
					BananaGame.loadTreeImage();
					jiangtaiImages = new Image[3];
					for (int i = 0; i < jiangtaiImages.length; i++) {
						jiangtaiImages[i] = canvas
								.loadImageOrNull("/UI/j" + (i + 1)
										+ ".thumb");
					}

					backImage = canvas.loadImageOrNull("/pfmenu/back.thumb");

					pointerImage = canvas
							.loadImageOrNull("/UI/pointer0.thumb");

				} catch (Exception e) {
					// A failure is only logged; loading stops at the failing image and the method
					// returns normally.
					e.printStackTrace();
					System.out.println(" init jiangtai source error");
				}
			}
		}

		/** 创建被启用的角色的动画信息数据库 */
		private void loadRoles() {

			int[] ids = canvas.round.getResultRoles();
			selectedRole = canvas.round.foundRow;
			sourceRects = new short[3][][];
			roleFrameRegions = new short[3][][][];
			roleImages = new Image[3];
			roleFrames = new byte[3][][][];
			frameNumber = new byte[3];
			frameDelay = new byte[3];
			roleParts = BananaGame.treeLayouts;

			LevelData levelData = new LevelData(canvas);
			for (int i = 0; i < ids.length; i++) {

				Image image = null;

				try {

					int[] darwWidth = { 7790, 5536, 6278, 4740, 6479, 10106, };
					int[] darwHeight = { 413, 131, 122, 167, 125, 776, };

					// Both branches build paths from id % 6, so ids 1 and 7 read the same files;
					// ids above 5 also take their size from the two tables above.
					if (ids[i] > 5) {
						image = MainCanvas.loadRoleImage("/role/" + (ids[i] % 6)
								+ ".thumb", "/role/" + (ids[i] % 6) + ".date",
								darwWidth[ids[i] % 6], darwHeight[ids[i] % 6],
								(byte) 0);

					} else {

						image = canvas.loadImageOrNull("/role/" + (ids[i] % 6)
								+ ".thumb");
					}

				} catch (Exception e) {
					e.printStackTrace();
					MainCanvas.logMessage("init jiangtai data error");
				}

				// Tables load even when the image failed, so each slot still receives its frame
				// data.
				levelData.loadTables(ids[i] % 6);

				roleFrameRegions[i] = levelData.getFrameOffsets();
				sourceRects[i] = levelData.getRects();
				roleImages[i] = image;
				roleFrames[i] = levelData.getFrameLinks(ids[i] % 6);

			}

			levelData = null;
			System.gc();

			if (tipPanel == null) {
				String[] string = {

				"新的“武逗神”诞生了！没错，就是他，大家赛前一致看好的就是他。果然是仪表不凡、英姿飒爽、气宇轩昂，武逗神的称号由他获得真是实至名归。",

				"武逗大会经历过一场场坚苦卓越的战斗，谁是最强者已经终有定论。第一届武逗大会的冠军已经产生，请大家领略冠军的风采。"

				};

				// Created once and kept across calls; Math.abs of nextInt() % 2 is 0 or 1,
				// choosing one of the two texts.
				tipPanel = new IntroScene(string[Math
						.abs(MainCanvas.random.nextInt() % 2)]);
			}

			// Every load restarts the emcee slide from 400 towards 190 in idle.
			emceeTargetX = 190;
			tipPanel.skipTimer = 0;
			emceeX = 400;

			tipPanel.posX = 15;
			tipPanel.posY = 19;
			this.state = modeIdle;
		}

		/** 绘制角色 */
		private void drawRoles() {

			for (int i = 0; i < roleImages.length; i++) {

				// poseIndex picks the animation and frameNumber the frame; element 0 of that frame
				// is the index into roleFrameRegions.
				byte frameId = roleFrames[i][poseIndex[i]][frameNumber[i]][0];

				if (selectedRole == i) {

					// The pointer is centred on the selected role and bobs one pixel with
					// frameTick's parity.
					MainCanvas.drawImage(
							pointerImage,
							roleOrigins[i][0] - pointerImage.getWidth() / 2 + 40,
							roleOrigins[i][1] - 54 + frameTick % 2 + 110,
							Graphics.BOTTOM | Graphics.LEFT, 0);

				}

				// Pieces start at index 3 of the frame entry, each as { source rect, transform, x,
				// y }.
				for (int j = 3; j < roleFrameRegions[i][frameId].length; j++) {

					short pieceIndex = roleFrameRegions[i][frameId][j][0];
					short flip = roleFrameRegions[i][frameId][j][1];
					short offsetX = roleFrameRegions[i][frameId][j][2];
					short offsetY = roleFrameRegions[i][frameId][j][3];

					if (i > 0) {

						if (i == 2) {
							// 第三个角色水平镜像
							flip = (byte) (flip ^ 2);
							// Mirroring also reflects the position: a piece at x 10 with width 20
							// moves to -30, covering -30..-10 instead of 10..30.
							offsetX = (short) -(offsetX + sourceRects[i][pieceIndex][2]);
						}
						// Only the second and third roles shake one pixel sideways.
						offsetX += frameTick % 2;
					}

					graphics.drawRegion(roleImages[i],
							sourceRects[i][pieceIndex][0],
							sourceRects[i][pieceIndex][1],
							sourceRects[i][pieceIndex][2],
							sourceRects[i][pieceIndex][3], flip, roleOrigins[i][0]
									+ offsetX + 40, roleOrigins[i][1] + offsetY
									+ 110, Graphics.TOP | Graphics.LEFT);
				}
			}

		}

		/**
		 * <b>提示：</b> 更新角色动画帧。
		 */
		private void advanceFrames() {

			for (int i = 0; i < frameNumber.length; i++) {

				// The decrement follows the test, so a frame with delay d is held for d + 2 ticks;
				// a zeroed slot advances on its second tick.
				if ((frameDelay[i]--) < 0) {

					// Stepping past the last frame wraps to 0, and element 3 of the new frame
					// gives its delay.
					frameNumber[i] = (byte) ((++frameNumber[i] > (roleFrames[i][poseIndex[i]].length - 1)) ? 0
							: frameNumber[i]);

					frameDelay[i] = roleFrames[i][poseIndex[i]][frameNumber[i]][3];
				}
			}

		}

		/** 实现绘制 */
		public void paint() {

			// 背景图
			MainCanvas.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT, 0);

			// -------------------------------------------------------------角色后方的装饰
			for (int i = 0; i < stageLayout.length - 2; i++) {
				drawRoleFrame(stageLayout[i]);
			}

			// -------------------------------------------------------------背景地板循环填充
			for (int i = 0; i < (240 / groundImage.getWidth() + 1); i++) {
				MainCanvas.drawImage(groundImage, i * groundImage.getWidth(), 320
						- groundImage.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
			}

			// -------------------------------------------------------------树桩的结构
			for (int i = 0; i < decorPositions.length; i++) {
				MainCanvas.drawImage(stubImage,
						decorPositions[i][0] + 40,
						decorPositions[i][1] + 110,
						Graphics.TOP | Graphics.LEFT, decorPositions[i][2]);

			}
			// -------------------------------------------------------------领奖台
			for (int i = 0; i < buttonPositions.length; i++) {
				MainCanvas.drawImage(jiangtaiImages[i],
						buttonPositions[i][0] + 40,
						buttonPositions[i][1] + 110,
						Graphics.TOP | Graphics.LEFT, 0);
			}

			// -------------------------------------------------------------角色的显示
			drawRoles();

			// -------------------------------------------------------------前景装饰
			for (int i = stageLayout.length - 2; i < stageLayout.length; i++) {
				drawRoleFrame(stageLayout[i]);
			}

			// -------------------------------------------------------------提示语

			if (state != modeRunning) {
				tipPanel.drawFrame();

			} else {
				MainCanvas.menuPanel.drawButtonThree();
			
			}

		}

		/** 控制按键 */
		public void handleKey(int keyCode) {
			switch (keyCode) {

			case -22:
				// Leaving works only after the slide-out has finished and state became running.
				if (state == modeRunning) {

					canvas.changeScene(
							(byte) 0, 
							(byte) 0,
							(byte) 7, true, true);

					challengeDialog.keyPressed(48);
					challengeDialog.restart();

				}
				break;

			case -2:
			case 56:
				if (state == modeIdle)
					turnPage(keyCode);
				break;
			case -1:
			case 50:
				if (state == modeIdle)
					turnPage(keyCode);
				break;
			// Confirm is accepted even while the emcee is still sliding in, because that also
			// happens in idle.
			case 53:
				if (state == modeIdle) {
					state = modeDone;
				}
				break;
			}

		}

		/** 进行更新 */
		public void update() {

			// Sliding in moves 20 per tick and clamps at the target, so 400 reaches 190 in 11
			// ticks; the early return freezes the tip and frames until arrival.
			if (emceeX > emceeTargetX && state == modeIdle) {
				emceeX = (emceeX - 20 < emceeTargetX) ? emceeTargetX
						: (short) (emceeX - 20);

				return;
			} else if (state == modeDone) {

				// From 190, eleven steps of 20 pass 400, which clamps and switches to running.
				emceeX += 20;

				if (emceeX > 400) {
					emceeX = 400;
					state = modeRunning;
				}
				return;
			}

			// Reached in idle after arrival and in running, never in done.
			tipPanel.advanceCol();
			advanceFrames();
		}

	}
}
