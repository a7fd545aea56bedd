/*
 * Runs one screen as a set of modes. The static currentMode byte picks which panel gets each
 * update, onKey, onTouch and paint call, and most panels are created only when first needed.
 * changeState switches the mode, records a state to go back to and an optional pending state,
 * builds the panel the new mode needs, and reports loading progress to the canvas along the way.
 * loadScene frees the panels listed in the current actionTable row and builds those of another
 * row. A paged three-line text frame (setText, drawTextPanel, turnPage) and a small continue
 * prompt share the same drawing helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
	public static final byte NO_ACTION = -1;

	public static final byte IDLE = 0;
	public static final byte ACTION_UP = 1;
	public static final byte DEFEND = 2;
	public static final byte STATE_SOUND = 3;
	public static final byte HEAL = 4;
	public static final byte ESCAPE = 5;
	public static final byte ACTION_LEFT = 6;
	public static final byte ID_SELECT = 7;
	public static final byte ACTION_DOWN = 8;
	public static final byte STATE_ITEM_INFO = 9;
	public static final byte STATE_OPTION = 10;
	public static final byte ACTION_RIGHT = 11;
	public static final byte ACTION_CONFIRM = 12;
	public static final byte STATE_EXIT_DIALOG = 13;
				public static final byte CHARGE = 14;
				public static final byte ACTION_CANCEL = 15;
	public static final byte STATE_SCORE = 16;
	public static final byte STATE_RANKING = 17;
	public static final byte COUNTER = 21;
						public static final byte ACTION_MENU = 18;
	public static final byte FINISH = 20;
	public static final byte STATE_SHOP = 22;
	public static final byte ITEM_BACK = 23;
	public static final byte DEFEAT = 24;
				public static final byte STATE_SELECTION_ALT = 25;
						public static final byte ACTION_HELP = 19;
								/**
								 * Static, so every instance and any outside code see the same
								 * mode; it starts at 1 (ROUND_INIT) and every dispatcher switches
								 * on it.
								 */
								public static byte currentMode = 1;
									/**
									 * Together with pendingState this drives handleBack: -1 in
									 * either field means nothing is recorded, and resetState sets
									 * both to -1.
									 */
									private byte previousState = 2;
									private byte pendingState = -1;

									private final short[] columnOffsets = {20, 70, 120, 170};

										private final short[] cellSizes = {17, 10, 10, 17};
										/**
										 * Advanced once per update and set back to 0 by
										 * changeState; drawTextPanel uses its parity to nudge the
										 * page arrows by one pixel.
										 */
										private byte frameTick;
		
	Image[] bankImages;
	Image[] iconImages;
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
	
	Image bgImage2;
	short baseX;
	short baseY;
	
	
		short boundX;
	
		short bonusValue;		short emceeX;
		
			short emceeTargetX;
	
			short emceeY = 260;
					/**
					 * The page currently shown is lines currentIndex*3 up to currentIndex*3+2;
					 * pageCount is set by setText.
					 */
					String[] messageLines;
											byte currentIndex;
						byte pageCount;
						boolean active;
				
				
			Graphics graphics;
	/**
	 * Set by randomizeDelay to one of 90, 100, 110 or 120.
	 */
	int priceFactor = 100;
		byte actionPhase;
	MainCanvas canvas;
	MenuPanel rankPanel;
	SoundToggle battlePanel;
		SoundPlayer resources;
	TileMap background;
	SplashScreen battleUi;
	CountdownPanel countdownPanel;
	BananaGame challengeDialog;
	MathUtil selectionPanel;
	EnemyAi matchListPanel;
	LevelData awardPanel;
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
			selectionPanel.tick();

			}
			break;
		case FINISH:
		case SCENE_AWARD:
						challengeDialog.update();
						challengeDialog.gameTick();
			break;
		case ACTION_RIGHT:
			matchListPanel.tickFrame();
			break;
		case ACTION_CONFIRM:
			awardPanel.updateLevel();
			break;
		case ESCAPE:
			countdownPanel.reset();
			break;
		case CHARGE:
			battlePanel.toggle();
			break;
		case STATE_RANKING:
		case STATE_SCORE:
		case COUNTER:
			rankPanel.showPaused();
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
		canvas.setProgress(25);
				// while the shop state (22) is shown, the mode is only switched once loading is done
				if(BattleScreen.currentMode!=22)
			BattleScreen.currentMode=next;
		previousState = pre;
		
		if(turn==-1)
			pendingState = -1;
		else
			pendingState=turn;
		canvas.setProgress(35);
		switch(next){
		case IDLE:
			// Returns early, so the progress step to 75 and the musicState assignment at the end
			// are skipped, leaving musicState at 1.
			canvas.switchScene((byte)2,(byte)1,(byte)-1,false,false);
			MainCanvas.musicState=1;
			
			frameTick=0;
			return;
		case ROUND_INIT:
				if(selectionPanel == null){
					selectionPanel = new MathUtil();
					MainCanvas.logMessage("----------------------selection null------------------------------------------------");
				}
				selectionPanel.activate();
				break;
			case DEFEND:
				if(battleUi == null){
					battleUi = new SplashScreen();
					MainCanvas.logMessage("----------------Rpause null--------------------");
				}
				break;
			case STATE_SOUND:
				if(resources == null){
					resources = new SoundPlayer();
					MainCanvas.logMessage("----------------------SoundSet null------------------------------------------------");
				}
				break;
			case ESCAPE:
				if (countdownPanel == null) {
					countdownPanel = new CountdownPanel((short) 30, (short) 65, (short) 180);
				}
				countdownPanel.setLayout((short) 30, (short) 65, (short) 180);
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
				// Leaving canvas.pendingPanel null means ChallengeDialog.handleKey cannot run in
				// this state, because it calls hide on that panel.
				canvas.pendingPanel = null;

				MainCanvas.soundMenu.close();
				break;
			case ACTION_DOWN:
				MainCanvas.logMessage("leftpause");
MainCanvas.soundMenu.open();
break;
			case STATE_ITEM_INFO:	
				if(background == null){
					background = new TileMap(1);
					MainCanvas.logMessage("-----------------------bjg MS_TIAOZHANXINXI NULL ----------------");
				}
				break;

				case STATE_OPTION:
					if(background==null){
					background=new TileMap(0);
					MainCanvas.logMessage("--------------------------bjg null----------------------");
	      			}
						break;
			case ACTION_RIGHT:
				if (matchListPanel == null) {
					matchListPanel = new EnemyAi();
					MainCanvas.logMessage("----------------------matchlist null--------------------");
				}else{
						matchListPanel.randomPercent();
				}
				break;
			case ACTION_CONFIRM:
				if (awardPanel == null) {
					awardPanel = new LevelData();
					MainCanvas.logMessage("---------------jiangtai null--------------");
				}
				break;
					
			// rankPanel is shared by STATE_SCORE, STATE_RANKING and COUNTER. The constructor
			// argument only counts when the panel is first built, so an existing panel keeps its
			// kind. In stage 6 no setScoreMode call is made.
			case STATE_SCORE:
				if(BananaGame.getStage()==6){
					if (rankPanel == null) {
            		rankPanel = new MenuPanel(3);
            		MainCanvas.logMessage("----------------------ph 3 null------------------------------------------------");
					}
					MainCanvas.logMessage("score show ");
				}else{
					MainCanvas.logMessage("yunyou score show ");
					if (rankPanel == null) {
            		rankPanel = new MenuPanel(0);
            		MainCanvas.logMessage("----------------------ph0 null------------------------------------------------");
					}
						rankPanel.setScoreMode(0);
        		}
				break;
			
			case STATE_RANKING:
				if (rankPanel == null) {
            		rankPanel = new MenuPanel(1);
            		MainCanvas.logMessage("----------------------MS_WINPAIHANG ph 1 null------------------------------------------------");
					}
						rankPanel.setScoreMode(1);
        		
				break;
					case CHARGE:
				if (battlePanel == null) {
					battlePanel = new SoundToggle();
					MainCanvas.logMessage("----------------------dou null------------------------------------------------");	
				}
				battlePanel.open();
				break;
			case ACTION_MENU:
				if(background==null){
				background=new TileMap(2);
				MainCanvas.logMessage("---------------------MS_ITEMGET null--------------");
				}
				break;
					case ACTION_HELP:
					case STATE_SELECTION_ALT:
						if (selectionPanel ==null){
						selectionPanel = new MathUtil();
						MainCanvas.logMessage("----------------------item set selection  null------------------------------------------------");
						}
							selectionPanel.activate();				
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
            		rankPanel = new MenuPanel(2);
            		MainCanvas.logMessage("----------------------MS_PFMPAIHANG ph 1 null------------------------------------------------");
					}
				rankPanel.setScoreMode(2);
				break;
							case STATE_SHOP:		
						MainCanvas.dialog.show();	
						break;
			default:
				break;
			}
						canvas.setProgress(75);
		
								// This is the other half of the shop rule: the deferred mode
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
          battleUi = null;
          resources = null;
          countdownPanel = null;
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
			case DEFEND:
				battleUi.handleKey(key);
				break;
			case STATE_SOUND:
				resources.createPlayers(key);
				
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
				countdownPanel.handleKey(key);
				break;
				case ID_SELECT:
						case FINISH:    
        					challengeDialog.keyPressed(key);
        					break;
        				// Key code -22 closes the sound menu that changeState opened for this mode
        				// and moves the canvas to scene 3.
        				case ACTION_DOWN:
				if (key == -22) {
					MainCanvas.soundMenu.close();
					canvas.switchScene((byte)3,(byte)1, (byte) -1, false, false);
				}
			break;
		case STATE_ITEM_INFO:
			background.advance(key);
		break;

			case STATE_OPTION:
				
        			background.advance(key);
					break;
					case ACTION_MENU:
						background.advance(key);
						break;
					case ACTION_RIGHT:
							matchListPanel.handleKey(key);
							break;
						case ACTION_CONFIRM:
								awardPanel.loadStageTablesD(key); 
								break;
								case STATE_SCORE:
							case COUNTER:
								case STATE_RANKING:
									rankPanel.drawButton(key);
									break;
									case DEFEAT:		
										effects.handleKey(key);
												break;
												
				case ACTION_CANCEL:
					continuePrompt.handleKey(key);
					break;
			case STATE_EXIT_DIALOG:     
				onExitConfirm(key);
				break;

			default:
				break;
		}
	}
				/**
				 * Only these modes react to touch, and the key value is passed on unchanged. Here
				 * rankPanel gets the release handler, while onKey calls drawButton.
				 */
				public void onTouch(int key) {
			switch (currentMode) {
			case ESCAPE:
				countdownPanel.handleTouch(key);
				break;
			case FINISH:
			case ID_SELECT:

				if (challengeDialog != null) {
					challengeDialog.keyRepeated(key);
				}
				break;
			case ACTION_RIGHT:
				if (matchListPanel != null) {
				matchListPanel.handleTouch(key);
				}
				break;
						case STATE_RANKING:
					case COUNTER:
					case STATE_SCORE:
						if(rankPanel!=null){
							rankPanel.handleKeyReleased(key);
						}
						break;
						default:
				break;
			}
		}
public void paint() {
		// Falls back to the canvas's shared Graphics when the constructor was given null.
		if(graphics == null){
			graphics = MainCanvas.graphics;
		}
			switch (currentMode) {
		case ROUND_INIT:
			case ACTION_HELP:
			case STATE_SELECTION_ALT:
			if (selectionPanel != null) {
				selectionPanel.draw();
	
			}

			break;
			case DEFEND:
			battleUi.render();
			break;
			case STATE_SOUND:
				resources.stopMusic();
			break;
			case HEAL:
				drawContactInfo();
				break;
		case ESCAPE:
			countdownPanel.paint();
			break;
				case ID_SELECT:
			case FINISH:
				if(challengeDialog == null){
					return;
				}
				challengeDialog.paint(graphics);
				// Screen state 15 of the game closes the shared dialog after the frame is drawn.
				if(challengeDialog.getScreenState()==15){
					MainCanvas.dialog.end();
				}
				break;
				case ACTION_DOWN:
					MainCanvas.dialog.paintPause();
					break;
					case STATE_ITEM_INFO:
			case STATE_OPTION:
				background.centerCamera();
				break;
				case ACTION_RIGHT:
				if (matchListPanel != null){

				matchListPanel.render();
				}
				
				break;
				case ACTION_CONFIRM:
				
								awardPanel.getRects(); 
								break;
							case STATE_EXIT_DIALOG:
			drawSoundDialog();

			break;
			case CHARGE:
				battlePanel.draw();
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
				background.centerCamera();
				break;
				case STATE_SHOP:
				MainCanvas.dialog.dismiss();
				break;
				
						case DEFEAT:
				effects.paint();
				break;
				default:
					break;
		}
	}

	/**
	 * Six lines drawn between the dialog's start and stop calls, 22 pixels apart from y=40, so
	 * they land at 40, 62, 84, 106, 128 and 150.
	 */
	private void drawContactInfo() {
			String[] cons={"示例公司","客服电话：","000-00000000","客服EMAIL:","service@games.example","内容提供商：样例工作室"};
		
			MainCanvas.dialog.start();
			for(int i=0;i<cons.length;i++){
				canvas.drawText(cons[i],20,40+i*22, Graphics.LEFT | Graphics.TOP, 0, 0xfff08c, true);
			}
			
			MainCanvas.dialog.stop();
	}
	/**
	 * Uses loadImageOrNull, so any entry may be null. sideImages are the left cap, repeated middle
	 * and right cap that drawTextPanel tiles into a frame.
	 */
	private void loadImages() {


	bgImage=canvas.loadImageOrNull("/UI/pause4"+".thumb");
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
	
		canvas.setProgress(2);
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

		// Any b other than 1 frees. Frees call release, applyVolume or close first where the panel
		// needs it. Score, ranking and COUNTER modes always build MenuPanel(3) here, unlike
		// changeState.
		switch(mode) {
		case ROUND_INIT:
		case STATE_SELECTION_ALT:
		case ACTION_HELP:
			if (b == 1) {
				selectionPanel = new MathUtil();
			} else {
				if(selectionPanel != null){
						selectionPanel.release();
						selectionPanel = null;
				}
			}
			break;
		case STATE_SOUND:
			if (b == 1) {
				resources = new SoundPlayer();
				
			} else {
				if(resources != null){
					resources.applyVolume();
					resources = null;
				}
			}
		break;
		case DEFEND:
			if (b == 1) {
				
				battleUi = new SplashScreen();
 			}else {
 				if(battleUi != null){
 					
 					battleUi = null;
 				}
 			}	break;
		case ESCAPE:
			if (b == 1) {
				countdownPanel = new CountdownPanel((short) 30, (short) 65, (short) 180);
			} else {
				if(countdownPanel != null){
					countdownPanel = null;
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
 
			background=new TileMap(1);
			 
			}else {
				if (background !=null){
			background =null;
				}
			}
							break;
							case STATE_OPTION:
								if (b ==1) {
 			
			background=new TileMap(0);
			 
			}else {
				if (background !=null){
			background =null;
				}
			}
			break;
							case ACTION_RIGHT:
				if (b == 1) {
					matchListPanel = new EnemyAi();
				} else {
					if (matchListPanel !=null){
					matchListPanel = null;
					}
				}
				break;
							case ACTION_CONFIRM:			
								if(b==1){
									awardPanel = new LevelData();
								}else{
									if(awardPanel !=null){
									awardPanel=null;
								}
								}
								break;
					case CHARGE:
				if (b == 1) {
					battlePanel = new SoundToggle();
				} else {
					if(battlePanel != null){
						battlePanel.close();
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
						rankPanel = new MenuPanel(3);
            		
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
							background=new TileMap(2);
							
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
		MainCanvas.dialog.reset();
	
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
		canvas.switchScene((byte)0, (byte)0, ID_SELECT, true, true);
		if (challengeDialog != null) {
			challengeDialog.keyPressed(48);
			challengeDialog.restart();
		}
	}

/**
 * Text is drawn between begin and end, then draw shows the framed dialog.
 */
public void drawSoundDialog(){

		MainCanvas.dialog.begin();
							canvas.drawText("是否开启声音？", 58,150, Graphics.LEFT | Graphics.TOP,
							0, 0xfff08c, true);

		MainCanvas.dialog.end();
		MainCanvas.dialog.draw();

}
/**
 * -22 sets choice 0 and -21 sets choice 2. Any other key returns before the canvas reset and scene
 * switch run.
 */
public void onExitConfirm(int key){
					switch(key){
		case -22:
			
			MainCanvas.soundMenu.choice = 0;
			MainCanvas.soundMenu.confirm();
			break;
			case -21:
			
			MainCanvas.soundMenu.choice = 2;
			MainCanvas.soundMenu.confirm();
			break;
			default:
				return;
		}
			canvas.drawTextBox=null;  
			canvas.resetCanvas();
			canvas.setLevel(0);
			canvas.switchScene((byte)0,(byte)0, ID_SELECT, true, true);
MainCanvas.soundMenu.close();
		
		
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
				
				
				canvas.switchScene((byte)0, (byte)7,(byte) -1, true, true);
				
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
				canvas.openUrl("http://games.example/forward.jsp?from=kjavagame&bid=4");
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
		public void drawTextPanel(int optionX,int optionY, int contentX, int contentY,int pingNum) {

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
		 * Also drops the text, so a later drawTextPanel shows the empty message until setText is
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
			currentIndex = (++currentIndex > pageCount - 1) ? (byte) (pageCount - 1) : currentIndex;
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
				
												
	/**
	 * Inner class, so it draws through the enclosing screen's canvas and reaches
	 * canvas.pendingPanel.
	 */
	class ChallengeDialog {
		
		public ChallengeDialog() {
			initialize();
		}

		private void initialize() {
			reset();
		}

		public void reset() {
			
		}


		/**
		 * Uses the same begin, text, end, draw order as drawSoundDialog, with its own message
		 * position.
		 */
		public void showPrompt() {
			MainCanvas.dialog.begin();
			canvas.drawText("是否继续挑战？", 66,160, Graphics.LEFT | Graphics.TOP,
							0, 0xfff08c, true);
			MainCanvas.dialog.end();
			MainCanvas.dialog.draw();
			
		}


		/**
		 * Both keys hide canvas.pendingPanel before switching scenes, so that panel must be set;
		 * -22 and -21 lead to different scene arguments.
		 */
		public void handleKey(int keyCode) {
			switch(keyCode){
		case -22:{
			canvas.pendingPanel.hide();
			canvas.switchScene((byte)1, (byte)6, (byte)16, true, true);
				break;
		}
		case -21:{		 
			canvas.pendingPanel.hide();
			canvas.switchScene((byte)1, (byte)5, (byte)1, true, true);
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
		
	byte rewardType;							boolean confirmMode;				
		String[] itemNames= {"金币","战逗卡","逗宝石","武之心","逗之心","神之心"};				Image[] bankIcons;				Image[] iconFrames;				Image backdrop;					Image cardIcon2;				Image diaBank;					Image goldIcon;				Image cardIcon;				Image frameImage;				Image bonusIcon;				
		private final byte KIND_SINGLE=0;				private final byte KIND_MULTI=1;				
		byte busy=0;
		byte idleTicks;

			final short[][] itemPos = new short[][]{
				{10, 112}, 			};

				final short[][] posTableAlt = new short[][]{
					{55, 116},					};

						int count = 10;				
			int maxValue = 219;				
				final int[][] costTable = new int[][] { 
				{3, 3}, 
				{3, 3},
				{0, 7},
				{0, 7}, 
				{0, 7}, 
				{0, 7},
				};
				final int[] blinkFrames = {
				0,5,3,6};
					String[] altNames = {"金币","战逗卡","逗神石","武之心","逗之心","神之心"};
						int[] costs;
		int[] amounts;
		int cursor;							int pageIndex;							int cursorRow;							String[][] descriptions;						String tipText;
		private SoundToggle battlePanel;
		boolean locked;
			
			/**
			 * Icons are loaded before initState runs.
			 */
			public ItemData(){
				loadIcons();
				initState();
			}
	}
}
