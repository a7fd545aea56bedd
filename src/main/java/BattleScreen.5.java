/*
 * Draws and drives a scrolling tournament-bracket map plus a small "continue the challenge?"
 * prompt, both as inner classes sharing the outer fields (graphics, canvas, baseX/baseY, emceeX,
 * arrowImage, bgImage2). StageMapView's constructor loads images once and then resets its state,
 * which on first use also places the pointer from canvas.game.targetPos and currentPos. Each tick,
 * update applies the scroll input that handleKeyPress stored in moveInput, slides the emcee in or
 * out and walks the pointer along its path. paint then renders the bracket, the finished routes,
 * the heads and the overlay between MainCanvas.stage.render and stage.flush.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
	Graphics graphics;
	/**
	 * 游戏画布引用
	 */
	MainCanvas canvas;
	SplashScreen battleUi;
	public static final byte ACTION_UP=0x01;
	public static final byte ACTION_LEFT=0x02;
	public static final byte ACTION_RIGHT=0x05;
	public static final byte ID_SELECT=0x07;
	public static final byte ACTION_DOWN=0x08;
	public static final byte ACTION_CONFIRM=0x0C;
	public static final byte ACTION_BACK=0x0F;
	public static final byte ACTION_END=0x15;
	public static final byte ACTION_START=0x14;
	public static final byte ACTION_PAUSE=0x17;
	public static final byte ACTION_RESUME=0x18;
	public static final byte ACTION_HELP=0x13;
	SplashScreen unusedSplash;
	BananaGame challengeDialog;
	SoundToggle battlePanel;
	TileMap background;
	EffectManager effects;
	private final short[] columnOffsets={20,70,120,170};
	private final short[] cellSizes={17,10,10,17};
	Image[] bankImages;
	Image[] iconImages;
	Image[] sideImages;
	public static final byte ROUND_INIT=0x01; //回合初始化
	private byte cursorIndex;
	Image arrowImage; //箭头图片
	byte focusIndex;
	/**
	 * bgImage2 中各区域 {x, y, w, h}
	 */
	int[][]spriteRects={{0, 0, 52, 45}, {53, 0, 43, 46}, {97, 9, 7, 7}, {97, 17, 6, 5}, {97, 28, 5, 5}, {97, 34, 6, 6}, {97, 42, 7, 7}, {106, 5, 3, 9}, {104, 16, 5, 13}, {105, 32, 4, 13}};
	Image bgImage2;
	short baseX; //指针X
	short baseY; //指针Y
	short bonusValue;
	short emceeX; //主持人X
	short emceeTargetX; //主持人目标X
	String[] messageLines; //消息行
	boolean active;	
	/**
	 * Prompt shown between map screens; both handled soft keys call canvas.game.prepare before
	 * switching screens, and differ only in the changeScreen arguments.
	 */
	class ChallengeDialog{//挑战对话框	
		public ChallengeDialog(){
			initialize();
		}
		
		/**
		 * Only calls reset, which is empty, so construction leaves no state to set up.
		 */
		private void initialize(){
			reset();
		}	
		public void reset(){}
		
		/**
		 * Renders the stage, draws the question over it and then flushes; the final stage.reset
		 * runs after every draw.
		 */
		public void showPrompt(){
			MainCanvas.stage.render();
			canvas.drawText("是否继续挑战？",66,  160, 0x14,0x000000,0xfff08c,true);
			MainCanvas.stage.flush();
			MainCanvas.stage.reset();
		}
			
			/**
			 * 处理按键事件
			 */
		public void handleKey(int keyCode) {
			switch (keyCode) {
				case -22:
					canvas.game.prepare();
					canvas.changeScreen((byte) 1, (byte) 6, (byte) 16, true, true);
					break;
				case -21:
					canvas.game.prepare(); 
					canvas.changeScreen((byte) 1, (byte) 5, (byte) 1, true, true);
					break;
			}
		}
	}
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
	
		MainCanvas roundInfo; //回合信息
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
					// index i + 6 gets the frame cut by loadRoleFrame with that head's width and
					// height. Any exception stops loading at that point, and the images not yet
					// loaded stay null.
					for (int i = 0; i < headImages.length / 2; i++) { 
						headImages[i] = canvas.loadImageOrNull("/role/h"+(i+1)+"0.thumb");
						headHighlights[i] = canvas.loadImageOrNull("/role/hl"+i+"0.thumb");
						headImages[i + 6] = MainCanvas.loadRoleFrame("/role/h"+(i+1)+"0.thumb", "/role/h"+(i+1)+"0.date", headWidths[i], headHeights[i], (byte) 0);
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
				roundInfo = new MainCanvas(title);
	
			mapOffset = new short[] {25, 15};
			moveInput = new byte[2];
			entranceState = 0;
			emceeTargetX = 190; 
			// The emcee starts at x 400 and update slides it to 190 while introState is 1; the
			// intro is only turned on when no rows have been played.
			emceeX = 400;
	
			roundInfo.level = 15; 
			roundInfo.maxLevel = 19;
			if(canvas.game.rowCount ==0) introState = 1;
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
				roundInfo.stage = 0; //当前阶段
	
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
			MainCanvas.stage.render();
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
			for (int row = 0; row < canvas.game.slots.length; row++) {
				for (int groupIdx = 0; groupIdx < canvas.game.slots[row].length; groupIdx++) {
					// A slot whose second value is 1 has its route drawn in palette 1. For slot g
					// in row r, the segment is pathPoints[r][g/2][g%2] and the link runs to
					// pathPoints[r+1][g/4][(g/2)%2]. For example, r=0 and g=3 give {28,178,60,178}
					// and a link from (60,178) up to (60,158) in room 0, segment 1 of layer 1.
					if (canvas.game.slots[row][groupIdx][1] == 1) {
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
							if (row != canvas.game.rowCount - 1) 
								MainCanvas.drawImage(lineSegments[1], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][0], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][1] + bobAmplitude, Graphics.BOTTOM | Graphics.LEFT, 3);
						} else {
							MainCanvas.drawImage(lineSegments[1], pathPoints[row][groupIdx / 2][groupIdx % 2][2] - 11, pathPoints[row][groupIdx / 2][groupIdx % 2][3] + bobAmplitude, Graphics.BOTTOM | Graphics.LEFT, 5);
							if (row != canvas.game.rowCount - 1) 
								MainCanvas.drawImage(lineSegments[1], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][0], pathPoints[row + 1][(groupIdx / 2) / 2][(groupIdx / 2) % 2][1], Graphics.LEFT | Graphics.TOP, 6);
						}
						
						// A finished route in row 2 also lights the single final segment, which
						// has no slots of its own to mark it.
						if (row == 2) drawGradientLine(palette[1], pathPoints[row + 1][0][0][0], pathPoints[row + 1][0][0][1], pathPoints[row + 1][0][0][2], pathPoints[row + 1][0][0][3]);
					}
					//头像
					if (	canvas.game.slots[row][groupIdx][0] != canvas.game.emptyId && canvas.game.slots[row][groupIdx][1] != 1
							&& canvas.game.slots[row][groupIdx][0] != -1) {
						int offset = 0;
						if (row == 3) 
							offset = 2;
						// Highlight heads are chosen by role id modulo 6, because headHighlights
						// has only 6 entries; plain heads index the 12-entry headImages directly.
						if (canvas.game.slots[row][groupIdx][1] == 0 && canvas.game.rowCount > 0 && row < canvas.game.rowCount) {
							MainCanvas.drawImage(headHighlights[canvas.roleIds[canvas.game.slots[row][groupIdx][0]]%6], pathPoints[row][groupIdx / 2][groupIdx % 2][0 + offset] - headImages[2].getWidth() / 2, 
									pathPoints[row][groupIdx / 2][groupIdx % 2][1 + offset] - headImages[2].getHeight() / 2, Graphics.LEFT | Graphics.TOP, 0);
						} else {
							MainCanvas.drawImage(headImages[canvas.roleIds[canvas.game.slots[row][groupIdx][0]]], pathPoints[row][groupIdx / 2][groupIdx % 2][0 + offset] - headImages[2].getWidth() / 2, 
									pathPoints[row][groupIdx / 2][groupIdx % 2][1 + offset] - headImages[2].getHeight() / 2,Graphics.LEFT | Graphics.TOP, 0);
						}
					}
				}
			}
			// The slot holding emptyId in the active row is the one drawn at the moving pointer
			// position (baseX, baseY), with the pointer icon above it bobbing by bobTimer % 2.
			for (int groupIdx = 0; groupIdx < canvas.game.slots[canvas.game.activeRow].length; groupIdx++) { 
				if (canvas.game.slots[canvas.game.activeRow][groupIdx][0] == canvas.game.emptyId) { 
					//指针
					MainCanvas.drawImage(pointerImage, baseX - pointerImage.getWidth() / 2, baseY 
							- pointerImage.getHeight() - 10 + bobTimer % 2, Graphics.LEFT | Graphics.TOP, 0);
					//头像
					MainCanvas.drawImage(headImages[canvas.roleIds[canvas.game.slots[canvas.game.activeRow][groupIdx][0]]], baseX - headImages[2].getWidth() / 2, 
							baseY - headImages[2].getHeight() / 2,Graphics.LEFT | Graphics.TOP, 0);	
				}
			}
			// The entrance sequence runs only once the final slot is filled and the pointer has
			// stopped.
			if( canvas.game.slots[3][0][0]!=-1&&!canvas.game.moving ){
				animateEntrance();
			}
			graphics.translate(-mapOffset[0], -mapOffset[1]);
			graphics.setClip(0, 0, 240, 320);
			// The postfix increment makes this count 0 to 106 and then wrap: an old value of 106
			// is above 105, so the result is 0.
			blinkTimer = blinkTimer++ > 105 ? 0 : blinkTimer;
			
			// While the intro is active, only the round info is drawn, and this return skips the
			// arrows, the hint and the stage.flush below.
			if (introState != 0) { 
				roundInfo.drawRound();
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
		
			MainCanvas.stage.flush();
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
							 spriteRects[nodeLayout[type][i][0]][2], spriteRects[nodeLayout[type][i][0]][3], 0x00, x + nodeLayout[type][i][0]+8, y + nodeLayout[type][i][0]+22, Graphics.LEFT | Graphics.TOP);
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
						closeIntro();
						return;
					}
					// With the final slot still -1, confirm clears the selection and leaves this
					// screen; otherwise it sets the score to -10 and branches on game level.
					if(canvas.game.slots[3][0][0]==-1){
						canvas.game.clearSelection(); 
						canvas.changeScreen((byte) 0, (byte) 1, (byte) -1, true, true);
						return;
					}	
					BananaGame.score=-10;
					if (canvas.game.level < 3) {
						canvas.changeScreen((byte) 0, (byte) 0, (byte) 18, true, true);
				
						// The second state change is skipped only when the game is at its end and
						// the final slot already holds emptyId.
						if (!canvas.game.atEnd || canvas.game.slots[3][0][0] != canvas.game.emptyId) {
							changeState((byte) 0, (byte) -1, (byte) 12); 
						}
					} else {
						changeState((byte) 0, (byte) -1, (byte) 7);
						challengeDialog.setCountdown(48); 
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
			// 156. Arriving clears moving and copies currentPos into targetPos, so the next
			// loadStageInfo starts from here.
			if (canvas.game.moving) {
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
								canvas.game.moving = false;
								canvas.game.targetPos = canvas.game.currentPos;	
							}
						} else {
							canvas.game.moving = false;
							canvas.game.targetPos = canvas.game.currentPos;	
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
								canvas.game.moving = false;
								canvas.game.targetPos = canvas.game.currentPos;	
							}
						} else {
							canvas.game.moving = false;
							canvas.game.targetPos = canvas.game.currentPos;	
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
			roundInfo.tick();
			bobTimer = bobTimer++ > 100 ? 0 : bobTimer;
		}
		/**
		 * 加载阶段信息
		 */
		public void loadStageInfo() { 
	
			String intro = "万众瞩目的第一届格斗之王武逗大会即将拉开帷幕，众多武逗高手为了赢得武逗神的称号参加角逐，淘汰当前对手就能顺利晋级，"
				+ "到底是谁能够登上冠军宝座，让我们拭目以待！冠军可以获得“逗神”宝石，增加自己的初始能量球，一颗宝石就是一级能量，为了获得超强的“逗神”宝石，加油！";
			setMessageLines(MainCanvas.wrapText(intro, 200)); 
			// Positions are encoded as row*100 + room*10 + segment. For example, 101 gives row 1,
			// room 0, segment 1, which is {60,158,92,158}; the pointer starts at (60,158) and the
			// vertical offset becomes -(158 - 170) = 12.
			int nbRow =canvas. game.targetPos / 100;
			int nbRoom = (canvas.game.targetPos- (nbRow * 100)) / 10;
			int nbGroup = canvas.game.targetPos% 10;
			baseX = pathPoints[nbRow][nbRoom][nbGroup][0];
			baseY = pathPoints[nbRow][nbRoom][nbGroup][1];
			markerPositions[0][0] = baseX;
			markerPositions[0][1] = baseY;
			markerPositions[1][0] = pathPoints[nbRow][nbRoom][nbGroup][2];
			markerPositions[1][1] = pathPoints[nbRow][nbRoom][nbGroup][3];
			// The destination is the start point of currentPos's segment, decoded the same way.
			nbRow = canvas.game.currentPos / 100;
			nbRoom = (canvas.game.currentPos- (nbRow * 100)) / 10;
			nbGroup = canvas.game.currentPos% 10;
			markerPositions[2][0] = pathPoints[nbRow][nbRoom][nbGroup][0];
			markerPositions[2][1] = pathPoints[nbRow][nbRoom][nbGroup][1];
			mapOffset[1] =(short) -(baseY-lastLevel);
	
		}
	}

	/**
	 * None of these fields is initialised in its declaration, so all start at Java defaults (zero,
	 * false or null); the STATE_ bytes are ordinary fields and all start at 0.
	 */
	class BattleStage { 
		private byte STATE_HIDDEN;
		private byte STATE_ACTIVE;
		private byte STATE_DONE;
		private byte STATE_NONE;
		private byte STATE_LAST;
		byte[][][] positionTable;
	
		private byte state;
		private byte actionState;
		byte activeRow;
		private byte currentFrame;
		private byte repeatCount;
		private byte labelOffset;
		private byte depth;
		private int elapsedTicks;
		int bounceOffset;
		private short hpOffset;
		private short hpCounter;
		private short[] hpDelta;
		private short[] hpValues;
		private short centerX;
		private short centerY;
		private short[] spriteIds;
		private short[] spriteOffsets;
		private short[] curX;
		private short[] curY;
		private short[] roleState;
		private short rowY;
		private byte flipMode;
		private byte alphaLevel;
		private byte layer;
		private byte confirmStep;
		private boolean inSelection;
		private boolean active2;
		private boolean animating;
		private boolean dirty;
		Image[] frames;
		Image[][] frameSets;
		Image background2;
		Image background;
		Image[] portraitImages;
		Image[] icons;
		Image[] buttons;
		String[][] labels;
		boolean active;
	}
}
