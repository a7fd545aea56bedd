/*
 * Runs a timed key-press minigame drawn at a 240-pixel-wide screen size. advanceEntry slides three
 * elements in, and then a row of markers scrolls right by a per-difficulty step. Each press tests
 * whether the current marker lies within 10 pixels of targetX. A hit clears a grid cell and starts
 * a Burst spark, while a miss or overrun makes retreat slide everything back out. After the
 * return, update resets the round and returns true once. setGrid must run before the swing phase,
 * because update, checkHit and draw read grid and stepCounts there, and resetRound restores grid
 * from gridBackup each round.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
	private final byte PHASE_IDLE = 0;
	private final byte PHASE_SWING = 1;
	private final byte PHASE_HIT = 2;
	private final byte PHASE_RETURN = 3;
	final byte NO_SLOT = -1;

	byte lastSlot;

	byte state = PHASE_IDLE;

	byte[] speeds;
	short[] posX;
	short[] posY;
	short baseline;
	short[] limits;
	/**
	 * Copied into posX when retreat finishes; index 2 at -30 matches the off-screen start that
	 * resetRound gives element 2.
	 */
	final short[] restPos = { 0, 0, -30, 0 };

	Image[] sprites = null;
	Image[] effects;

	Image roleImage;
	Image altRoleImage;
	Image hintImage;

	byte roleIndex;
	byte sideIndex;
	byte spacing;
	byte row;
	short targetX;

	byte[][] grid;
	byte[][] gridBackup;
	byte[][] stepCounts;

	byte frame;
	byte hitIndex;

	Burst[] particles;
	MainCanvas canvas;

	Graphics graphics;

	short launchX;

	int step;
	byte segment;

	public static short scrollOffset;
	short[] hitPos;

	// Tutorial steps stored in hitState
	final byte TUTORIAL_START = 0;
	final byte TUTORIAL_AIM = 1;
	final byte TUTORIAL_DONE = 2;

	int hitState;

	private boolean aimed;

	/**
	 * roleIndex and sideIndex are set before init because init indexes thumbW and thumbH with
	 * them.
	 */
	public Battle(MainCanvas canvas, byte index, byte posX) {
		this.roleIndex = index;
		this.sideIndex = posX;
		init(index, posX);
		this.canvas = canvas;
		this.graphics = MainCanvas.graphics;
	}

	public void setGrid(byte[][] grid, byte[][] stepCounts) {
		this.grid = grid;
		// The copy lets resetRound restore cells that checkHit zeroed during a round.
		gridBackup = new byte[grid.length][grid[0].length];
		for (int i = 0; i < this.grid.length; i++) {
			for (int j = 0; j < this.grid[i].length; j++) {
				gridBackup[i][j] = this.grid[i][j];
			}
		}
		this.stepCounts = stepCounts;
	}

	public void onIdle(byte param) {
	}

	private void init(byte index, byte roleId) {
		// Width and height passed to loadRoleImage when roleA or roleB exceeds 5, picked by
		// roleIndex % 6 or sideIndex % 6 so any index maps to one of the six entries.
		int[] thumbW = { 1286, 1016, 1089, 1161, 1166, 835 };
		int[] thumbH = { 131, 110, 98, 95, 95, 80 };
		try {
			hintImage = Image.createImage("/UI/t10.thumb");
			if (MainCanvas.roleA > 5)
				roleImage = MainCanvas.loadRoleImage("/role/h" + (index % 6 + 1) + "1.thumb", "/role/h"
						+ (index % 6 + 1) + "1.date", thumbW[roleIndex % 6], thumbH[roleIndex % 6], (byte) 0);
			else
				roleImage = Image.createImage("/role/h" + (index + 1) + "1.thumb");

			Image roleImg = null;
			if (MainCanvas.roleB > 5)
				roleImg = MainCanvas.loadRoleImage("/role/h" + (roleId % 6 + 1) + "1.thumb", "/role/h" + (roleId % 6 + 1) + "1.date",
						thumbW[sideIndex % 6], thumbH[sideIndex % 6], (byte) 0);
			else
				roleImg = Image.createImage("/role/h" + (roleId + 1) + "1.thumb");

			altRoleImage = roleImg;
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		if (sprites == null) {
			sprites = new Image[4];
			for (int i = 0; i < sprites.length; i++) {
				try {
					sprites[i] = Image.createImage("/UI/saui" + i + ".thumb");
				} catch (Exception localException2) {
					localException2.printStackTrace();
				}
			}
		}

		if (effects == null) {
			try {
				Image image = Image.createImage("/effect/ee01.thumb");
				effects = new Image[3];
				// Splits ee01 into an 8x4 frame and an 8x10 frame, which the Burst frames sequence
				// indexes as effects[0] and effects[1].
				effects[0] = Image.createImage(image, 0, 0, 8, 4, 0);
				effects[1] = Image.createImage(image, 0, 4, 8, 10, 0);
				effects[2] = Image.createImage("/effect/ee02.thumb");
			} catch (Exception localException3) {
				localException3.printStackTrace();
			}
		}

		baseline = 110;

		limits = null;
		limits = new short[4];
		// limits[s] is the position at which entry segment s stops: a little past the role image
		// for 0 and 3, 239 for 1 and 20 for 2.
		limits[0] = (short) (roleImage.getWidth() + 2);
		limits[1] = 239;
		limits[2] = 20;
		limits[3] = (short) (roleImage.getWidth() + 5);
		spacing = (byte) (sprites[2].getWidth() + 6);
		// Element 2 is drawn right-aligned at 240 - posX[2], so once it rests at 20 this is its
		// left edge; a 30-pixel-wide sprites[1] gives 190.
		targetX = (short) (240 - limits[2] - sprites[1].getWidth());
		hitPos = new short[2];
		hitPos[0] = 0;
		hitPos[1] = 0;
		resetRound();
	}

	private void resetRound() {
		speeds = null;
		speeds = new byte[4];
		for (int i = 0; i < speeds.length; i++) {
			// advanceEntry decrements before moving, so entry starts at 39 pixels per tick and
			// slows by one each tick.
			speeds[i] = 40;
		}
		aimed = false;
		state = PHASE_IDLE;

		posX = null;
		posX = new short[4];
		posX[2] = -30;

		posY = null;
		posY = new short[4];
		segment = 0;

		launchX = 50;
		step = 6;

		// Higher difficulty starts the markers at 160 instead of 50, and difficulty 2 also moves
		// them 8 pixels per tick instead of 6.
		if (MainCanvas.difficulty > 0) {
			launchX = 160;
			if (MainCanvas.difficulty == 2) {
				step = 8;
			}
		}

		if (grid == null || gridBackup == null)
			;
		else
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid[i].length; j++) {
					grid[i][j] = gridBackup[i][j];
				}
			}

		if (particles == null) {
			particles = new Burst[4];
			for (int i = 0; i < particles.length; i++) {
				particles[i] = new Burst();
			}
		}
	}

	public boolean update() {
		switch (this.state) {
		case PHASE_IDLE:
			advanceEntry();
			break;
		case PHASE_SWING:
			this.frame = (byte) (this.frame + 1);
			if (!aimed) {
				this.posX[3] = (short) (this.posX[3] + this.step);
				byte localByte = this.hitIndex;
				// Clamped because hitIndex reaches 4 after four hits, which would index past
				// column 3 of stepCounts.
				if (this.hitIndex > 3)
					localByte = 3;
				int i = this.posX[3]
						- this.stepCounts[this.row][localByte] * this.spacing;
				// The swing ends once the current marker is more than 10 pixels past targetX
				// (outside the hit window) or the row is 150 pixels beyond element 2; this has the
				// same effect as startReturn.
				if ((this.targetX + 10 < i)
						|| (this.posX[3] > 240 - this.posX[2] + 150)) {
					this.state = 2;
					this.speeds = new byte[] { 0, 0, 0, 0 };
					this.segment = 2;
				}
			}
			break;
		case 2:
			retreat();
			break;
		case 3:
			this.state = 1;
			resetRound();
			return true;
		}
		return false;
	}

	public int getHitIndex() {
		return this.hitIndex;
	}

	public void setBaseline(short baseline) {
		this.baseline = baseline;
	}

	private void advanceEntry() {
		hitIndex = 0;

		// Segment 1 from 0 with limit 239 moves 39, 77, 114, 150, 185, 219, 252 and is clamped to
		// 239 on the seventh tick; segment 2 from -30 reaches 9, then 47, and clamps to 20.
		if (posX[segment] <= limits[segment]) {
			speeds[segment]--;
			posX[segment] += speeds[segment];
			if (posX[segment] > limits[segment]) {
				posX[segment] = limits[segment];
				segment++;
				if (segment > 2) {
					state = PHASE_SWING;
					posX[3] = launchX;
				}
			}
		}
	}

	private void retreat() {
		if (posX[segment] <= limits[segment]) {
			// Speeds start at 0 here, so the first step is -31, then -62; segment 2 goes from 20
			// to -11 to -73, is clamped to -30 and hands over to segment 1.
			speeds[segment] = (byte) (speeds[segment] - 31);
			posX[segment] += speeds[segment];
			if (posX[segment] < -30) {
				posX[segment] = -30;
				segment--;
				if (segment < 0) {
					state = PHASE_RETURN;
					for (int i = 0; i < posX.length; i++) {
						posX[i] = restPos[i];
					}
					// On the next update, the PHASE_RETURN case resets the round and returns true.
					posX[3] = posX[0];
				}
			}
		}
	}

	public void draw() {
		this.graphics = MainCanvas.graphics;
		// Anchor 40 is BOTTOM|RIGHT, and the 69 offset is added to every vertical position in this
		// class.
		graphics.drawImage(this.sprites[0], this.posX[1], this.posY[1]
				+ this.baseline + 69, 40);
		MainCanvas.logMessage(" sauix[1] = " + this.posX[1]
				+ "  sauiy[1]+this.sauibaseline = " + (this.posY[1]
				+ this.baseline));
		if (this.state == 1) {
			// Clipping to sprites[0]'s rectangle at posX[0] keeps the scrolling markers visible
			// only inside that box; the clip is restored to the full 240x320 screen afterwards.
			graphics.setClip(
					this.posX[0],
					this.posY[1] + this.baseline
							- this.sprites[0].getHeight() + 69,
					this.sprites[0].getWidth(), this.sprites[0].getHeight());
			for (int i = 0; i < this.grid[this.row].length; i++) {
				if (this.grid[this.row][i] > 0)
					graphics.drawImage(this.sprites[2], this.posX[3] - i
							* this.spacing, this.posY[3] + this.baseline - 8
							+ 69, 40);
			}
			graphics.setClip(0, 0, 240, 320);
		}
		graphics.drawImage(this.sprites[1], 240 - this.posX[2], this.posY[2]
				+ this.baseline + 69, 40);
		graphics.drawImage(this.roleImage, this.posX[0], this.posY[0]
				+ this.baseline - 3 + 69, 40);
		// Particles are painted last so they appear above the sprites.
		for (int i = 0; i < this.particles.length; i++) {
			if (this.particles[i].active)
				this.particles[i].paint(graphics);
		}
	}

	public void drawScroll() {
		// scrollOffset is static, so every Battle instance shares it, and each call moves
		// altRoleImage 10 pixels further in from the right edge.
		Battle.scrollOffset = (short) (scrollOffset + 10);
		MainCanvas.drawImage(this.altRoleImage, 240 - Battle.scrollOffset, this.posY[0]
				+ this.baseline - 3 + 69, 36, 2);
	}

	public boolean checkHit() {
		int pos = this.posX[3] - this.stepCounts[this.row][this.hitIndex]
				* this.spacing;
		// Both bounds are strict, so with targetX 190 only positions 181 through 199 count as
		// hits.
		if ((this.targetX - 10 < pos) && (this.targetX + 10 > pos)) {
			// pos + 8 becomes the end point that onKey passes to the Burst.
			this.hitPos[0] = (short) (pos + 8);
			this.grid[row][stepCounts[row][hitIndex] - 1] = 0;
			this.hitIndex = (byte) (this.hitIndex + 1);
			return true;
		}
		return false;
	}

	public void onKey(int key) {
		if (this.state == 1) {
			// In battlePhase -1, key presses are ignored until the tutorial has moved past its
			// first step.
			if (MainCanvas.battlePhase == -1 && hitState == 0) {
				return;
			}
			switch (key) {
			// Key code 53 is the numeric 5 key, and -5 is handled the same way.
			case 53:
			case -5:
				if (this.hitIndex > 3)
					return;
				if (this.state == 3) {
					this.state = 1;
					resetRound();
				} else if (checkHit()) {
					// A hit while the tutorial has paused the markers clears the pause, so update
					// resumes moving them, and advances the tutorial to its last message.
					if (aimed) {
						aimed = false;
						hitState = TUTORIAL_DONE;
					}
					// Uses the first idle Burst; if all four are active, the hit shows no spark.
					for (int i = 0; i < this.particles.length; i++)
						if (!this.particles[i].active) {
							this.particles[i].start((short) (240 - this.posX[2] - 16),//HIT动画起点X
									(short) (this.posY[2] + this.baseline - 22),//HIT动画起点Y
									this.hitPos[0], (short) 0);	//HIT动画终点
							break;
						}
				} else {
					startReturn();
				}

			}
		}
	}

	public void startReturn() {
		this.state = 2;
		// Zeroed speeds let retreat accelerate from rest, and starting at segment 2 makes the last
		// element to enter leave first.
		this.speeds = new byte[] { 0, 0, 0, 0 };
		this.segment = 2;
	}

	public void checkAim() {
		switch (hitState) {
		case TUTORIAL_START:
			int x = posX[3] - stepCounts[row][hitIndex] * spacing;
			// Uses the same ±10 window as checkHit; setting aimed freezes marker motion in update
			// until a hit.
			if (targetX - 10 < x && targetX + 10 > x) {
				aimed = true;
				hitState = TUTORIAL_AIM;
				return;
			}
			break;
		default:
			return;
		}
	}

	public void drawTutorial() {
		this.graphics = MainCanvas.graphics;
		switch (hitState) {
		case TUTORIAL_START:
			canvas.drawText("超杀教学开始！", 39, 99, 20, 0, 16773260, true);
			break;
		case TUTORIAL_AIM:
			canvas.drawText("当     进入选框中按       键", 12, 99, 20, 0, 16773260, true);
			graphics.drawImage(sprites[2], 31, 101, 20);
			graphics.drawImage(sprites[2], 144, 101, 20);
			graphics.setClip(0, 0, 240, 320);
			// Alternates 0 and 1 so the hint image bobs by one pixel each frame.
			int offset = frame % 2;
			MainCanvas.drawImage(hintImage, 200, 130 + offset, 20, 5);
			break;
		case TUTORIAL_DONE:
			canvas.drawText("击中       越多必杀越强", 39, 99, 20, 0, 16773260, true);
			graphics.drawImage(sprites[2], 77, 101, 20);
			break;
		default:
			return;
		}
	}

	private class Burst {
		boolean active = false;
		short[] frames;
		short[] speeds;
		short[] offsets;
		short originX;
		short originY;
		short drawX;
		short drawY;
		byte frame;

		public Burst() {
			reset();
		}

		void reset() {
			// Per-frame indexes into effects: two frames of effects[1], then three of effects[0].
			frames = new short[] { 1, 1, 0, 0, 0 };
			offsets = new short[8];
			speeds = new short[8];
			for (int i = 0; i < speeds.length; i++) {
				// nextInt() % 6 lies in -5..5, so each spark speed is 4 to 9 pixels per frame.
				speeds[i] = (short) (Math.abs(MainCanvas.random.nextInt() % 6) + 4);
			}
			frame = 0;
		}

		void start(short originX, short originY, short drawX, short drawY) {
			reset();
			this.originX = originX;
			this.originY = originY;
			this.drawX = drawX;
			this.drawY = drawY;
			this.active = true;
		}

		void paint(Graphics G) {
			if (frame < 2) {
				// Transform 2 mirrors the image when drawY is positive; anchor 36 is BOTTOM|LEFT.
				if (drawY > 0) {
					G.drawRegion(effects[2], 0, 0, effects[2].getWidth(),
							effects[2].getHeight(), 2, drawX,
							posY[3] + baseline - 10 + drawY + 69, 36);
				} else {
					G.drawImage(effects[2], drawX,
							posY[3] + baseline - 10 + drawY + 69, 36);
				}
			}
			// Sparks fly outward in eight directions, 45 degrees apart
			for (int i = 0; i < 8; i++) {
				G.drawImage(effects[frames[frame]], originX
						+ offsets[i] * MathUtil.cos(45 * i) / 256, originY
						+ offsets[i] * MathUtil.sin(45 * i) / 256 + 69, 20);
			}
			// Drawing happens before offsets grow, so the first frame shows every spark at the
			// origin; after five frames the Burst rerolls its speeds and deactivates itself.
			frame++;
			if (frame > frames.length - 1) {
				frame = 0;

				for (int i = 0; i < offsets.length; i++) {
					offsets[i] = 0;
					speeds[i] = (short) (Math.abs(MainCanvas.random.nextInt() % 6) + 4);
				}
				active = false;
				return;
			}
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += speeds[i];
			}
		}
	}
}
