/*
 * Shows a podium screen with three animated roles and a prompt asking whether to keep challenging.
 * RolePanel loads each role's image and animation tables through LevelData. On each tick, update
 * first slides emceeX in, then advances the tip and the role frames. paint draws the layers back
 * to front. Keys move RolePanel from idle to done to running: confirming starts the slide-out, and
 * once it is running the -22 key leaves the scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {

	private final short[] columnOffsets = { 20, 70, 120, 170, };

	Image[] iconImages;
	Image[] sideImages;
	int[][] spriteRects = {
			{ 0, 0, 52, 45, },
			{ 53, 0, 43, 46 }, { 97, 9, 7, 7, }, { 97, 17, 6, 5, },
			{ 97, 28, 5, 5, }, { 97, 34, 6, 6, }, { 97, 42, 7, 7, },
			{ 106, 5, 3, 9, }, { 104, 16, 5, 13, }, { 105, 32, 4, 13, }, };
	boolean active;

	public static final byte NO_ACTION = -1;

	private byte loadflag;

	public static final byte ID_SELECT = 7;
	public static final byte ACTION_DOWN = 8;
	public static final byte ACTION_CONFIRM = 12;
	public static final byte COUNTER = 21;
	public static final byte ACTION_MENU = 18;
	public static final byte DEFEAT = 24;
	public static final byte ACTION_HELP = 19;

	Graphics graphics;
	MainCanvas canvas;
	CountdownPanel countdownPanel;
	BananaGame challengeDialog;

	TileMap background;
	EffectManager effects;

	byte focusIndex;

	short bonusValue;

	short emceeX, emceeTargetX;

	Image bgImage2;
	private byte frameTick0;

	class ChallengeDialog {

		public ChallengeDialog() {

			initialize();
		}

		private void initialize() {

			reset();
		}

		public void reset() {

		}

		/** 绘制“是否继续挑战”的提示 */
		public void showPrompt() {
			// The panel is released before the text is drawn, then reopened and refreshed so the
			// question shows.
			MainCanvas.panel.release();
			canvas.drawText("是否继续挑战？", 66, 160, 20, 0,
					16773260, true);
			MainCanvas.panel.open();
			MainCanvas.panel.refresh();
		}

		/** 按键监听器 */
		public void handleKey(int keyCode) {
			switch (keyCode) {
			default:
				break;
			// Both handled keys close the dialog and then change scene, differing only in the
			// second and third arguments; every other key is ignored.
			case -22:
				canvas.scene.closeDialog();

				canvas.changeScene((byte) 1, (byte) 6,
						(byte) 16, true, true);
				break;
			case -21:
				canvas.scene.closeDialog();
				canvas.changeScene((byte) 1, (byte) 5,
						(byte) 1, true, true);
				break;

			}
		}

	}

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

		i tipPanel;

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

			int[] ids = canvas.scene.loadIds();
			selectedRole = canvas.scene.stage;
			sourceRects = new short[3][][];
			roleFrameRegions = new short[3][][][];
			roleImages = new Image[3];
			roleFrames = new byte[3][][][];
			frameNumber = new byte[3];
			frameDelay = new byte[3];
			roleParts = BananaGame.cloudSeqs;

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
				tipPanel = new i(string[Math
						.abs(MainCanvas.random.nextInt() % 2)]);
			}

			// Every load restarts the emcee slide from 400 towards 190 in idle.
			emceeTargetX = 190;
			tipPanel.tipX = 0;
			emceeX = 400;

			tipPanel.tipY = 15;
			tipPanel.tipSpeed = 19;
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
					// frameTick0's parity.
					MainCanvas.drawImage(
							pointerImage,
							roleOrigins[i][0] - pointerImage.getWidth() / 2 + 40,
							roleOrigins[i][1] - 54 + frameTick0 % 2 + 110,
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
						offsetX += frameTick0 % 2;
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
				tipPanel.paint();

			} else {
				MainCanvas.panel.hide();
			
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

					challengeDialog.onKey(48);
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
			tipPanel.tick();
			advanceFrames();
		}

	}

}
