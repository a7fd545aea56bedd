/*
 * Runs one fighter in a two-fighter MIDP fight: load stores the role's animation and action
 * tables, resolves the role slot and loads its images, and reset places the fighter for a round.
 * Key handlers turn presses into state changes, and update, called once per frame, dispatches on
 * state to the walk, jump, attack, hurt, bounce, guard, throw and fall steppers. Boxes built by
 * getHitBox from frameSeq and hitFrames drive drawing and collision, and blows land by calling the
 * opponent's takeDamage and pushOpponent. setOpponent must run before update or render, since
 * nearly every step reads the other fighter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerFighter
{
  /**
   * Indexed [actionGroup][actionIndex]: entry 0 picks a hitTable row (-2 marks a jump attack), 1
   * the animation row, 2 and 3 the per-frame x and y step, 4 the hit-count mode, 5 the knock kind,
   * and the last entry is the damage.
   */
  private byte[][][] actionTable;
  /**
   * Indexed [hitFrame][row]: entry 0 is the frame that spawns the effect, 1 picks addLongEffect
   * (1) or addEffect (0), 4 and 5 offset it from the body centre along facing and from posY, and 6
   * to 9 form its four-value vector.
   */
  private byte[][][] hitTable;
  /**
   * Only handed on to the effect manager with the two body tables, and only when present.
   */
  short[][][] frameData;
  Image sheetImage;
  short[][][][] bodyData;
  short[][][][] bodyData2;
  private Image effectImage;
  /**
   * Source rectangles {x, y, w, h} inside effectImage, drawn by the particles.
   */
  private short[][] partRects = { { 0, 0, 17, 15 }, { 17, 0, 17, 15 }, { 3, 16, 11, 9 }, { 14, 16, 11, 9 } };

  /**
   * Particle.draw reads only row 1 of each entry, whose first value is a partRects index.
   */
  private short[][][] partLinks = { { { 0, 0 }, { 2, 0, 0, 0 } }, { { 0, 0 }, { 3, 0, 0, 0 } }, { { 0, 0 }, { 0, 0, 0, 0 } }, { { 0, 0 }, { 1, 0, 0, 0 } } };
  /**
   * Indexed [kind][frame]; value 0 picks the partLinks entry, so frames 0 to 3 end up on partRects
   * 0 to 3 for both kinds.
   */
  private short[][][] partOrder = { { { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 0, 0 } }, { { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 0, 0 } } };

  public static final byte DIR_NONE = -1;
  public static final byte DIR_PLUS = 1;
  public static final byte DIR_ZERO = 0;
  public static final byte STATE_GUARD = 2;
  public static final byte STATE_STRIKE = 3;
  public static final byte STATE_HURT = 4;
  public static final byte STATE_FALL = 5;
  public static final byte STATE_DOWN = 6;
  public static final byte STATE_BLOCK = 8;
  public static final byte STATE_PAUSE = 9;
  public static final byte STATE_RECOVER = 10;
  public static final byte STATE_THROW = 12;
  public static final byte STATE_KNOCK = 13;
  public static final byte STATE_SPECIAL = 14;
  private static final byte NO_TARGET = -1;
  private static final byte HIT_LIGHT = -2;
  private static final byte HIT_HEAVY = -3;
  /**
   * Armed by a first press of key 56 and expired by update after six frames; tryChargeSkill fires
   * only while it is set.
   */
  private boolean skillReady = false;

  /**
   * Set while the attack key is down and cleared when its release is processed; while set, idle
   * repeats the attack and a finished action chain starts over.
   */
  private boolean jumpRequested = false;

  private byte skillTimer = 0;

  private Image roleImage;

  /**
   * Rectangles {x, y, w, h} in roleImage, indexed by the part numbers in hitFrames.
   */
  private short[][] frameRects;

  /**
   * Indexed [sprite][row]: row 0 is the origin, row 1 the attack box and row 2 the body box as
   * {x1, y1, x2, y2}, and rows from 3 are drawn parts {part, transform, x, y}.
   */
  private short[][][] hitFrames = null;

  /**
   * Indexed [subState][frameIndex]: {sprite, dx, dy, duration, optional transform}; a row longer
   * than 5 anchors the frame to the opponent's position.
   */
  private short[][][] frameSeq = null;

  private String roleName;

  public static final byte FACE_LEFT = -1;
  public static final byte FACE_RIGHT = 1;

  public static final short FLAG_HIGH = 16384;

  public static final short FLAG_MID = 8192;

  public static final short FLAG_LOW = 4096;

  public static final short FLAG_AIR = 2048;

  private short groundY;

  /**
   * The value update dispatches on: 0 idle, 1 walk, 2 airborne, 3 attack, 8 hurt, 9 bounce, 10
   * guard, 12 and 13 thrown, 14 falling.
   */
  private byte state;

  /**
   * Selects the frameSeq row being played, so it must stay below frameSeq.length.
   */
  private byte subState;

  private byte frameIndex;

  private byte frameTimer;

  private short posX;

  private short posY;

  private byte moveDir;

  public byte facing;

  public static final byte SIDE_PLAYER = 0;

  public static final byte SIDE_ENEMY = 1;

  private byte jumpPhase;

  /**
   * Used as the full sprite box width: transformRect mirrors across it and isInBounds adds it to
   * posX for the right edge.
   */
  private int halfWidth;
  private int height;
  public short drawX;
  /**
   * Blows taken in a row without returning to idle; shown on the banner and copied to the
   * attacker's comboCount when it beats it.
   */
  private short hitCount;
  public static final byte KEY_NONE = 0;
  public static final byte KEY_ALT = 1;
  private byte side;
  public byte roleIndex;
  public static final byte ACT_IDLE = 0;
  public static final byte ACT_WALK = 3;
  public static final byte ACT_RUN = 4;
  public static final byte ACT_JUMP = 1;
  public static final byte ACT_ATTACK = 2;

  /**
   * 0 is the normal chain; tryChargeSkill picks 1 to 4 for specials.
   */
  private byte actionGroup = 0;

  private byte actionIndex;

  private final byte initialTilt = -30;

  /**
   * Vertical speed, negative upward; gravity is added before each move.
   */
  private short jumpVel;

  private short gravity = 6;

  private byte hitFrame;

  private static final short MAX_ENERGY = 50;

  public short energy;

  /**
   * Runs 0 to 20 inside one powerLevel; addPower raises the level when it passes 20, and level 6
   * is held with the step pinned at 20.
   */
  public short powerStep;

  /**
   * Longest run of blows this fighter has landed, written by the opponent's takeDamage.
   */
  public short comboCount;

  public byte powerLevel;

  /**
   * Counts frames of battle phase 2 while idle; updateDash stops once it passes 5, and the defeat
   * sets it to 6.
   */
  public byte idleTimer;

  MainCanvas game;
  EffectManager effects;
  boolean packedLoad;
  /**
   * When set, specials cost no power; chooseAction sets it for stored values above 8.
   */
  boolean noCharge;
  Graphics graphics;
  /**
   * Static, so both fighters share it; render overwrites it from the current frame before drawing.
   */
  private static int effectMask = 0;

  /**
   * Drawing scratch from here to rectCache, refilled on every render call.
   */
  int spriteIndex;

  int partIdx;

  int flipMask;

  int[] offset;

  int drawX2;

  int drawY2;

  int baseX;

  int baseY;

  short[] rectCache;

  /**
   * Bit 1 holds left, bit 2 right; setState uses them to resume walking when the fighter goes
   * idle.
   */
  short heldKeys = 0;

  /**
   * Pending releases: 1 left, 2 right, 8 attack, queued by onKeyHeld and applied by
   * processKeyFlags.
   */
  int inputFlags;

  /**
   * Frames spent outside the attack state with a chain in progress; at 12 the chain resets to its
   * first action.
   */
  private byte actionTimer;

  /**
   * Above zero it counts special frames up to specialDuration; any nonzero value keeps the
   * particles relaunching.
   */
  public byte specialDir;

  public byte specialDuration;

  short fallVel;

  short fallStep;

  /**
   * The initializer runs while facing is still 0, so this starts at 0; setAnim gives it a real
   * direction.
   */
  byte knockDir = (byte)-this.facing;
  int unusedZ;
  int stepCount;
  /**
   * Bounce parameters chosen by startAttack: vertical step, horizontal step and number of moving
   * frames.
   */
  byte dashStep;
  byte dashSpeed;
  byte dashLimit;
  byte pushDist;
  short centerX;
  byte pushSign;

  /**
   * Jumps made since leaving the ground; jump refuses a third and uses it to weaken the second.
   */
  public byte jumpCount;

  /**
   * Set to -2 by a jump attack from the action table and cleared on landing.
   */
  private byte comboState;

  /**
   * Base horizontal speed in the air; zero gives a straight vertical launch.
   */
  private byte jumpDecel;

  /**
   * Lets an air attack land once; idle re-arms it.
   */
  private boolean canHit;

  boolean hasHit;

  boolean hitFlag;

  byte hitCounter;

  /**
   * Frames of grace after a hit before a limited hit series is closed by zeroing hitCounter.
   */
  byte hitDelay;

  int defendTimer;

  boolean isReturning;

  boolean showHitbox;

  public byte deadReason;

  boolean hadHit;

  /**
   * Frames left during which takeDamage ignores blows; set to 3 when a special starts.
   */
  private byte invincibleTimer;

  private byte stateTimer;

  public boolean paused;

  /**
   * Counts frames of the hurt state; updateHurt ends it after seven.
   */
  byte comboTimer;

  public static final byte KIND_ONE = 1;

  public static final byte KIND_TWO = 2;

  PlayerFighter opponent;
  Particle[] particles;
  /**
   * Actions left in a special; each finished action of groups 1 or 2 spends one.
   */
  byte stunTimer;

  /**
   * Only wires the canvas and effect manager; load and setOpponent must follow before the fighter
   * can run.
   */
  public PlayerFighter(MainCanvas paramMainCanvas, EffectManager paramEffectManager, byte paramByte)
  {
    this.game = paramMainCanvas;
    this.effects = paramEffectManager;
    this.graphics = MainCanvas.graphics;
  }

  /**
   * Takes ownership of the role's tables as passed, without copying, and resolves which role slot
   * this side uses.
   */
  public void load(byte paramByte1, String paramString, Image[] paramArrayOfImage, short[][] paramArrayOfShort, short[][][] paramArrayOfShort1, short[][][] paramArrayOfShort2, short[][][] paramArrayOfShort3, short[][][][] paramArrayOfShort4, short[][][][] paramArrayOfShort5, byte[][][] paramArrayOfByte1, byte[][][] paramArrayOfByte2, int paramInt1, int paramInt2)
  {
    this.roleName = paramString;

    this.frameRects = paramArrayOfShort;

    this.hitFrames = paramArrayOfShort1;

    this.frameSeq = paramArrayOfShort2;

    this.frameData = paramArrayOfShort3;
    this.bodyData = paramArrayOfShort4;
    this.bodyData2 = paramArrayOfShort5;
    this.actionTable = paramArrayOfByte1;
    this.hitTable = paramArrayOfByte2;
    this.halfWidth = paramInt1;
    this.height = paramInt2;

    this.side = paramByte1;
    int b;
    // Role values above 5 name the second page of six: the index is reduced mod 6 and the page
    // flag set, so 8 becomes role 2 on page 1.
    if (paramByte1 == 0) {
      this.roleIndex = MainCanvas.roleA;
      if (this.roleIndex > 5) {
        this.packedLoad = true;
        this.roleIndex = (byte)(this.roleIndex % 6);
        MainCanvas.roleA = this.roleIndex;
        MainCanvas.roleGroup = 1;
      }
      else {
        MainCanvas.roleGroup = 0;
      }
      // Slot into the 12-entry stored values, e.g. role 2 on page 1 gives 8.
      b = MainCanvas.roleA % 6 + MainCanvas.roleGroup * 6;
    }
    else {
      this.roleIndex = MainCanvas.roleB;
      if (this.roleIndex > 5) {
        this.packedLoad = true;
        this.roleIndex = (byte)(this.roleIndex % 6);
        MainCanvas.roleB = this.roleIndex;
        MainCanvas.rolePageB = 1;
      }
      else {
        MainCanvas.rolePageB = 0;
      }
      b = MainCanvas.roleB % 6 + MainCanvas.rolePageB * 6;
    }
    // Cleared before chooseAction, which may set it again for this slot.
    this.noCharge = false;

    chooseAction(b);

    this.pushDist = 3;
    this.energy = MAX_ENERGY;
    effectMask = 0;
    this.drawX = (short)(this.posX + this.facing * 32);
    this.skillReady = false;
    this.jumpRequested = false;
    this.jumpDecel = 9;
    this.gravity = 6;
    this.canHit = true;
    this.skillTimer = 0;
    this.comboTimer = 0;
    // Eight particles, reused by updateParticles during specials.
    this.particles = new Particle[8];
    for (int i = 0; i < this.particles.length; i++) this.particles[i] = new Particle();

    this.actionTimer = 0;
    this.specialDir = 0;
    this.hitCount = 0;
    // Both image loads need the resolved roleIndex and packedLoad, so they come after the slot is
    // worked out.
    loadRoleImage();
    loadEffectImage();
    this.heldKeys = 0;
    this.invincibleTimer = 0;
    this.idleTimer = 0;
  }

  /**
   * Prepares a round: full energy, cleared counters, start position and power from stored values,
   * then idle.
   */
  public void reset()
  {
    this.energy = MAX_ENERGY;
    this.heldKeys = 0;
    this.invincibleTimer = 0;
    this.specialDir = 0;
    this.hitCount = 0;

    this.skillReady = false;
    this.jumpRequested = false;
    this.jumpDecel = 9;
    this.gravity = 6;
    this.canHit = true;
    this.skillTimer = 0;
    this.comboCount = 0;
    this.idleTimer = 0;
    this.deadReason = 0;

    this.actionTimer = 0;
    int b;
    if (this.side == 0) {
      setEnergy(this.energy);
      // Player starts 10 px right of the centred view's left edge facing right; e.g. map 480 and
      // view 240 give x 130.
      setPosition(this.groundY, (short)(10 + (TileMap.mapWidth - TileMap.viewWidth) / 2), (byte)1);
      b = MainCanvas.roleA % 6 + MainCanvas.roleGroup * 6;
    }
    else {
      setEnergy(this.energy);
      b = MainCanvas.roleB % 6 + MainCanvas.rolePageB * 6;
      // Enemy starts with its right side 10 px inside the view's right edge, facing left.
      setPosition(this.groundY, (short)(-this.halfWidth - 10 + (TileMap.mapWidth - TileMap.viewWidth) / 2 + TileMap.viewWidth), (byte)-1);
    }

    chooseAction(b);

    this.game.setBannerValue((short)0, this.side);

    // Going idle last also clears the hit banner and resumes any walk key still held.
    setState((byte)0, (byte)0, (byte)0);
  }

  /**
   * Sets the starting power from the stored value for the slot; the checks run in order, so a
   * player with stats[5] and a stored 3 starts at level 3, not full.
   */
  public void chooseAction(int paramInt)
  {
    System.out.println(" initEnergy = " + this.game.diamonds[paramInt]);
    if (MainCanvas.gameMode == 3)
    {
      // Mode 3 always starts at full power: level 6, step 20.
      setPower((byte)6, (byte)20);
    }
    else if ((this.game.diamonds[paramInt] > 0) && (this.game.diamonds[paramInt] < 6))
    {
      setPower(this.game.diamonds[paramInt], (byte)0);
    }
    else if (((this.game.stats[5] > 0) && (this.side == 0)) || ((this.game.diamonds[paramInt] > 0) && (this.game.diamonds[paramInt] < 9)))
    {
      setPower((byte)6, (byte)20);
    }
    else if (this.game.diamonds[paramInt] > 8) {
      setPower((byte)6, (byte)20);
      this.noCharge = true;
      System.out.println("notchargeenegy = " + this.noCharge);
    }
    else {
      setPower((byte)0, (byte)0);
    }
  }

  /**
   * Bars take a percentage, e.g. 37 of 50 gives 74; the first argument picks the player's (1) or
   * enemy's (-1) bar.
   */
  public void setEnergy(short paramShort)
  {
    this.energy = paramShort;
    if (this.side == 0)
      this.game.setEnergyBar(1, this.energy * 100 / MAX_ENERGY);
    else
      this.game.setEnergyBar(-1, this.energy * 100 / MAX_ENERGY);
  }

  /**
   * Step percentage of 20, e.g. 15 gives 75.
   */
  public void setPower(byte paramByte1, byte paramByte2)
  {
    this.powerLevel = paramByte1;
    this.powerStep = paramByte2;
    if (this.side == 0)
      this.game.setPowerBar(1, this.powerStep * 100 / 20, this.powerLevel);
    else
      this.game.setPowerBar(-1, this.powerStep * 100 / 20, this.powerLevel);
  }

  public short getEnergy()
  {
    return this.energy;
  }

  public byte getSide()
  {
    return this.side;
  }

  public void setPosition(short paramShort1, short paramShort2, byte paramByte)
  {
    this.groundY = paramShort1;
    this.posX = paramShort2;
    this.posY = paramShort1;
    this.facing = paramByte;
  }

  private void loadRoleImage()
  {
    Image localImage = null;
    try {
      // Per-role numbers for the packed loader, indexed by roleIndex 0 to 5.
      int[] arrayOfInt1 = { 7790, 5536, 6278, 4740, 6479, 10106 };
      int[] arrayOfInt2 = { 413, 131, 122, 167, 125, 776 };
      if (this.packedLoad)
        localImage = MainCanvas.loadRoleImage("/role/" + this.roleName, new StringBuffer().append("/role/").append(this.roleIndex).append(".date").toString(), arrayOfInt1[this.roleIndex], arrayOfInt2[this.roleIndex], (byte)0);
      else
        localImage = Image.createImage("/role/" + this.roleName);
    } catch (Exception localException) {
      // On failure roleImage ends up null; render still passes it to drawRegion.
      localException.printStackTrace();
      System.out.println("create " + this.roleName + " module error ");
    }
    this.roleImage = localImage;
    localImage = null;
    // Layer data goes to the effect manager only when the role has frame data.
    if (this.frameData == null)
      return;

    this.effects.setLayerData(this.side, this.frameData, this.bodyData, this.bodyData2);
  }

  /**
   * A missing file leaves effectImage null without any message; the particles draw from it.
   */
  private void loadEffectImage()
  {
    Image localImage = null;
    try {
      localImage = Image.createImage("/effect/ee" + this.roleIndex + ".thumb");
    }
    catch (Exception localException) {
    }
    this.effectImage = localImage;
  }

  /**
   * Draws each part of the current sprite, mirrored for left facing and rotated by the frame's
   * transform, then any live particles around the body centre.
   */
  public void render()
  {
    this.graphics = MainCanvas.graphics;
    this.spriteIndex = this.frameSeq[this.subState][this.frameIndex][0];

    // Frames with a fifth entry add a transform to every part; others draw as stored.
    if (this.frameSeq[this.subState][this.frameIndex].length > 4)
      effectMask = this.frameSeq[this.subState][this.frameIndex][4];
    else {
      effectMask = 0;
    }
    this.rectCache = getHitBox(2, this.facing);
    // Actions whose animation entry is -1 draw nothing, particles included.
    if (this.actionTable[this.actionGroup][this.actionIndex][1] == -1) {
      return;
    }
    // Rows 0 to 2 are origin and boxes, so parts start at row 3.
    for (int i = 3; i < this.hitFrames[this.spriteIndex].length; i++)
    {
      this.partIdx = this.hitFrames[this.spriteIndex][i][0];

      this.flipMask = this.hitFrames[this.spriteIndex][i][1];

      this.baseX = this.posX;
      this.baseY = this.posY;
      // Anchored frames, longer than 5, draw relative to the opponent.
      if (this.frameSeq[this.subState][this.frameIndex].length > 5) {
        this.baseY = this.opponent.posY;
        this.baseX = this.opponent.posX;
      }
      if (this.facing == 1) {
        // Part offset relative to the sprite origin, turned by the frame transform inside the box.
        this.offset = transformRect(effectMask, this.hitFrames[this.spriteIndex][i][2] - this.hitFrames[this.spriteIndex][0][0], this.hitFrames[this.spriteIndex][i][3] - this.hitFrames[this.spriteIndex][0][1], this.frameRects[this.partIdx][2], this.frameRects[this.partIdx][3], this.halfWidth, this.height);

        this.drawX2 = (this.baseX + this.facing * this.frameSeq[this.subState][this.frameIndex][1] + this.offset[0]);
        this.drawY2 = (this.baseY + this.frameSeq[this.subState][this.frameIndex][2] + this.offset[1]);
        this.flipMask ^= effectMask;
        // Anchor 20 is TOP|LEFT, so drawX2, drawY2 is the part's top-left corner.
        this.graphics.drawRegion(this.roleImage, this.frameRects[this.partIdx][0], this.frameRects[this.partIdx][1], this.frameRects[this.partIdx][2], this.frameRects[this.partIdx][3], this.flipMask, this.drawX2, this.drawY2, 20);
      }
      else if (this.facing == -1) {
        // Left facing first mirrors the part across the box width with code 2, the horizontal
        // mirror in drawRegion.
        this.offset = transformRect(2, this.hitFrames[this.spriteIndex][i][2] - this.hitFrames[this.spriteIndex][0][0], this.hitFrames[this.spriteIndex][i][3] - this.hitFrames[this.spriteIndex][0][1], this.frameRects[this.partIdx][2], this.frameRects[this.partIdx][3], this.halfWidth, this.height);

        // XOR with 2 mirrors the part's pixels to match its mirrored position.
        this.flipMask = (this.flipMask ^ effectMask ^ 0x2);
        this.offset = transformRect(effectMask, this.offset[0], this.offset[1], this.frameRects[this.partIdx][2], this.frameRects[this.partIdx][3], this.halfWidth, this.height);

        this.drawX2 = (this.baseX + this.facing * this.frameSeq[this.subState][this.frameIndex][1] + this.offset[0]);
        this.drawY2 = (this.baseY + this.frameSeq[this.subState][this.frameIndex][2] + this.offset[1]);
        this.graphics.drawRegion(this.roleImage, this.frameRects[this.partIdx][0], this.frameRects[this.partIdx][1], this.frameRects[this.partIdx][2], this.frameRects[this.partIdx][3], this.flipMask, this.drawX2, this.drawY2, 20);
      }

    }

    // Horizontal centre of the body box, e.g. 100 to 140 gives 120; particles orbit 10 px ahead of
    // it.
    int j = this.rectCache[0] + (this.rectCache[2] - this.rectCache[0]) / 2;
    for (int k = 0; k < this.particles.length; k++)
      if (!this.particles[k].done)
        this.particles[k].draw(this.graphics, (short)(j + this.facing * 10), (short)(this.posY + 14));
  }

  public void drawShadow()
  {
    this.graphics = MainCanvas.graphics;
    short[] localObject = getHitBox(2, this.facing);
    this.graphics.setColor(25, 40, 25);
    // Ellipse as wide as the body box, 8 px tall, on a fixed line below the map.
    this.graphics.fillArc(localObject[0], TileMap.mapHeight + 69 - 35, localObject[2] - localObject[0], 8, 0, 360);
  }

  // Offsets a part rectangle inside the sprite box for the given flip/rotate transform.
  public static int[] transformRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    // Codes 0 and any unlisted value return the offset unchanged.
    int[] arrayOfInt = { paramInt2, paramInt3 };
    switch (paramInt1)
    {
    case 1:
      arrayOfInt[0] = (0 + paramInt2);
      arrayOfInt[1] = (0 - paramInt3 - paramInt5 + paramInt7 / 2);
      break;
    // Horizontal mirror: x = box width - x - w, e.g. x 3, w 10 in a 40 box gives 27.
    case 2:
      arrayOfInt[0] = (0 - paramInt2 - paramInt4 + paramInt6);
      arrayOfInt[1] = paramInt3;
      break;
    case 3:
      arrayOfInt[0] = (0 - paramInt2 - paramInt4 + paramInt6);
      arrayOfInt[1] = (0 - paramInt3 - paramInt5 + paramInt7);
      break;
    case 4:
      arrayOfInt[0] = (0 + paramInt3 - paramInt7 / 2 + paramInt6 / 2);
      arrayOfInt[1] = (0 + paramInt2 + paramInt7 / 2 - paramInt6 / 2);
      break;
    case 5:
      arrayOfInt[0] = (0 - paramInt3 - paramInt5 + paramInt6 / 2 + paramInt7 / 2);
      arrayOfInt[1] = (0 + paramInt2 + paramInt7 / 2 - paramInt6 / 2);
      break;
    case 6:
      arrayOfInt[0] = (0 + paramInt3 - paramInt7 / 2 + paramInt6 / 2);
      arrayOfInt[1] = (0 - paramInt2 - paramInt4 + paramInt6 / 2 + paramInt7 / 2);
      break;
    case 7:
      arrayOfInt[0] = (0 - paramInt3 - paramInt5 + paramInt6 / 2 + paramInt7 / 2);
      arrayOfInt[1] = (0 - paramInt2 - paramInt4 + paramInt6 / 2 + paramInt7 / 2);
    case 0:
    }

    return arrayOfInt;
  }

  /**
   * Ignored during a special or once the opponent is out of energy; a started special swallows the
   * key.
   */
  public void onKeyPressed(int paramInt)
  {
    if ((MainCanvas.inSpecial) || (this.opponent.energy < 1)) {
      return;
    }

    if (tryChargeSkill(paramInt)) {
      this.jumpRequested = false;
      return;
    }

    switch (paramInt) {
    case -3:
    case 52:
      this.heldKeys |= 0x1;
      // The held bit is recorded even when the walk cannot start, so setState resumes it at the
      // next idle.
      if ((this.state != 0) && (this.state != 1)) return;
      startMove((byte)4, (byte)-1);
      break;
    case -4:
    case 54:
      this.heldKeys |= 0x2;
      if ((this.state != 0) && (this.state != 1)) return;
      startMove((byte)4, (byte)1);
      break;
    case -1:
    case 50:
      // The argument is the drift direction: 0 straight up, -1 left, 1 right.
      jump((byte)0);
      break;
    case 49:
      jump((byte)-1);
      break;
    case 51:
      jump((byte)1);
      break;
    case 48:
      this.showHitbox = (!this.showHitbox);
      break;
    case -5:
    case 53:
      // Attacks start from idle, walk, hurt or a plain jump (row 2, where updateAction switches to
      // the air attack).
      if ((this.state == 8) || (this.state == 0) || ((this.state == 2) && (this.subState == 2)) || (this.state == 1))
      {
        this.actionGroup = 0;
        this.jumpRequested = true;
        updateAction();
      }
      break;
    // The first press arms skillReady, since tryChargeSkill above refused while it was clear; a
    // skill key within six frames then fires.
    case 56:
      if ((this.state != 0) && (this.state != 3) && (this.state != 2)) return;
      if (this.skillReady) break;
      this.skillReady = true;
    }
  }

  /**
   * Only queues a release; nothing changes until processKeyFlags applies it.
   */
  public void onKeyHeld(int paramInt)
  {
    switch (paramInt)
    {
    case -3:
    case 52:
      this.inputFlags |= 1;
      break;
    case -4:
    case 54:
      this.inputFlags |= 2;
      break;
    case -5:
    case 53:
      this.inputFlags |= 8;
    }
  }

  public void processKeyFlags(int paramInt)
  {
    if (this.inputFlags == 0) {
      return;
    }
    // Releasing a direction stops a walk, and for the player also the guard state, and stops
    // scrolling.
    if ((this.inputFlags & 0x1) == 1) {
      this.heldKeys &= ~1;
      if ((this.state == 1) || ((this.side != 1) && (this.state == 10))) {
        setState((byte)0, (byte)0, (byte)0);
        this.game.tileMap.scrollDir = 0;
      }
      // Masks -2, -3 and -9 clear bits 1, 2 and 8.
      this.inputFlags &= -2;
    }
    if ((this.inputFlags & 0x2) == 2) {
      this.heldKeys &= ~2;
      if ((this.state == 1) || ((this.side != 1) && (this.state == 10))) {
        setState((byte)0, (byte)0, (byte)0);
        this.game.tileMap.scrollDir = 0;
      }
      this.inputFlags &= -3;
    }
    if ((this.inputFlags & 0x8) == 8)
    {
      this.jumpRequested = false;
      this.inputFlags &= -9;
    }
  }

  /**
   * Runs one frame. During a special only the timer of the fighter that started it moves, and when
   * it ends the enemy's stun is set from the enemy AI's state.
   */
  public void update()
  {
    if (MainCanvas.inSpecial)
    {
      // Only the fighter that started the special has nonzero specialDir, so only its particles
      // relaunch.
      if (this.specialDir != 0) {
        updateParticles();
      }
      if (this.specialDir > 0) {
        this.specialDir = (byte)(this.specialDir + 1);
        // E.g. key 56 sets 1 with duration 8: it counts 2 to 9 and ends on the eighth frame.
        if (this.specialDir > this.specialDuration) {
          this.specialDir = 0;
          MainCanvas.inSpecial = false;
          this.paused = false;
          if ((this.side == 1) && ((this.actionGroup == 1) || (this.actionGroup == 2)))
          {
            // Hands the enemy its count of follow-up actions for the special.
            setStun(MainCanvas.enemyAi.getSuperHits());
            this.specialDir = 0;
            MainCanvas.inSpecial = false;
            this.paused = false;
          }
        }

      }

      return;
    }
    // Case 14 falls into the empty cases, so only updateFall runs for it.
    switch (this.state) {
    case 0:
      faceOpponent();
      updateIdle();
      break;
    case 1:
      faceOpponent();
      moveStep(this.moveDir, true);
      break;
    case 2:
      updateJumpArc();
      break;
    case 3:
      updateAnimAttack();
      break;
    case 8:
      updateHurt();
      break;
    case 9:
      updateDash();
      break;
    case 10:
      updateRetreat();
      break;
    case 12:
      updateThrow();
      break;
    case 13:
      updateThrow();
      break;
    case 14:
      updateFall();
    case 4:
    case 5:
    case 6:
    case 7:
    case 11:
    }
    if (this.skillReady) {
      this.skillTimer = (byte)(this.skillTimer + 1);
      // Six frames after being armed the skill window closes.
      if (this.skillTimer > 5) {
        this.skillReady = false;
        this.skillTimer = 0;
      }
    }
    // The chain index survives 12 frames outside an attack, so a quick press continues the chain.
    if ((this.actionIndex > 0) && (this.state != 3)) {
      this.actionTimer = (byte)(this.actionTimer + 1);
      if (this.actionTimer == 12) {
        this.actionIndex = 0;
        this.actionTimer = 0;
      }
    }
    if (this.invincibleTimer > 0) {
      this.invincibleTimer = (byte)(this.invincibleTimer - 1);
    }
    if (MainCanvas.gameMode == 3) {
      this.stateTimer = (byte)(this.stateTimer + 1);
      // Training regeneration: every sixth frame an idle fighter gains 1 energy up to 50, and an
      // emptied bar refills at once.
      if ((this.stateTimer > 5) && (this.state == 0) && (this.energy < MAX_ENERGY)) {
        this.energy = (short)(this.energy + 1);
        this.energy = (this.energy < MAX_ENERGY ? this.energy : 50);
        if (this.side == 0)
          this.game.setEnergyBar(1, this.energy * 100 / MAX_ENERGY);
        else
          this.game.setEnergyBar(-1, this.energy * 100 / MAX_ENERGY);
      }
      else if (this.energy < 1) {
        this.energy = 50;
        if (this.side == 0)
          this.game.setEnergyBar(1, this.energy * 100 / MAX_ENERGY);
        else {
          this.game.setEnergyBar(-1, this.energy * 100 / MAX_ENERGY);
        }
      }
      // Same six-frame tick adds 2 power, and only here does the timer restart.
      if (this.stateTimer > 5) {
        addPower(2);
        this.stateTimer = 0;
      }
    }
  }

  private void updateParticles()
  {
    // Relaunches every finished particle at distance 30 to 39, angle 0 to 359 and kind 0 or 1.
    for (int i = 0; i < this.particles.length; i++)
      if (this.particles[i].done)
        this.particles[i].launch((short)(Math.abs(MainCanvas.random.nextInt() % 10) + 30), (short)Math.abs(MainCanvas.random.nextInt() % 360), (byte)Math.abs(MainCanvas.random.nextInt() % 2), (byte)0);
  }

  /**
   * Changes state and animation row, restarting frame counters; arguments are state, row and move
   * direction.
   */
  public void setState(byte paramByte1, byte paramByte2, byte paramByte3)
  {
    if (paramByte1 == 0)
    {
      // Going idle ends the run of blows taken, clears the banner and re-arms the air hit.
      if (this.hitCount > 0) {
        this.hitCount = 0;
        this.game.setBannerValue(this.hitCount, this.opponent.side);
      }
      this.canHit = true;
    }
    this.frameTimer = 0;
    this.frameIndex = 0;
    this.comboTimer = 0;
    this.moveDir = paramByte3;
    this.state = paramByte1;
    this.subState = paramByte2;
    // Left is checked first; onKeyPressed then starts the walk, which sets state 1, so this does
    // not recurse.
    if ((this.state == 0) && ((this.heldKeys & 0x1) == 1))
      onKeyPressed(-3);
    else if ((this.state == 0) && ((this.heldKeys & 0x2) == 2))
      onKeyPressed(-4);
  }

  /**
   * A body box with zero width means no body on this frame, so it never overlaps.
   */
  private boolean hitsEnemy()
  {
    short[] localObject1 = getHitBox(2, this.facing);
    short[] localObject2 = this.opponent.getHitBox(2, this.opponent.facing);
    if ((localObject1[0] == localObject1[2]) || (localObject2[0] == localObject2[2]))
      return false;

    return overlaps(localObject1[0], localObject1[1], localObject1[2], localObject1[3], localObject2[0], localObject2[1], localObject2[2], localObject2[3]);
  }

  private void updateIdle()
  {
    if (MainCanvas.battlePhase == 2) this.idleTimer = (byte)(this.idleTimer + 1);
    // Holding the attack key keeps attacking from idle.
    if (this.jumpRequested) onKeyPressed(53);
    collideAndPush((byte)4);
    advanceFrame();
  }

  /**
   * Returns the negated move direction, and 0 for anything but -1 and 1.
   */
  public byte getMoveDir()
  {
    if (this.moveDir == -1)
      return 1;
    if (this.moveDir == 1) {
      return -1;
    }

    return 0;
  }

  /**
   * The first argument has no effect; the walk always plays row 1.
   */
  public void startMove(byte paramByte1, byte paramByte2)
  {
    setState((byte)1, (byte)1, paramByte2);
  }

  public int getDirection()
  {
    return this.moveDir;
  }

  /**
   * Walks 5 px a frame while a direction is held, otherwise goes idle and stops scrolling.
   */
  private boolean moveStep(byte paramByte, boolean paramBoolean)
  {
    if (this.heldKeys == 0) {
      setState((byte)0, (byte)0, (byte)0);

      this.game.tileMap.scrollDir = 0;
      return false;
    }
    this.moveDir = paramByte;
    this.posX = (short)(this.posX + (this.moveDir * 5));
    // Past an edge: moving left clamps to the left edge, otherwise the right side is placed on the
    // scroll limit.
    if (!isInBounds(this.moveDir)) {
      if (this.posX <= TileMap.leftEdge)
        this.posX = TileMap.leftEdge;
      else {
        this.posX = (short)(this.game.tileMap.getScrollRight() - this.halfWidth);
      }

    }

    // After pushing the opponent, this fighter steps 2 px back from it, undone if that leaves the
    // stage.
    if (collideAndPush((byte)4)) {
      this.posX = (short)(this.posX - this.facing * 2);
      if (!isInBounds(this.moveDir))
        this.posX += this.facing * 2;
    }

    if (paramBoolean) advanceFrame();

    return true;
  }

  /**
   * Thrown flight: 20 px sideways and 10 up per frame until the stage edge.
   */
  private void updateThrow()
  {
    this.posX = (short)(this.posX + this.moveDir * 20);
    this.posY = (short)(this.posY - 10);
    if (!isInBounds(this.moveDir)) {
      short[] localObject = getHitBox(2, this.facing);
      short s = localObject[0];
      if (this.moveDir == 1) {
        s = localObject[2];
      }
      // Wall impact effect at the body box's leading edge.
      this.game.effectManager.addEffect(null, (byte)1, (byte)0, s, (short)(this.posY + 20), null);

      // Rebounds 18 px and starts falling at speed -23 with a 6 px drift.
      this.posX = (short)(this.posX - this.moveDir * 18);
      this.fallVel = -23;
      this.fallStep = 6;
      setAnim(this.facing, this.fallVel, this.fallStep, this.posY);

      if (this.moveDir == -1)
        setState((byte)14, (byte)12, (byte)-this.moveDir);
      else if (this.moveDir == 1)
        setState((byte)14, (byte)13, (byte)-this.moveDir);
    }
  }

  private void setAnim(byte paramByte, short paramShort1, short paramShort2, short paramShort3)
  {
    this.knockDir = paramByte;
    this.fallVel = paramShort1;
    this.fallStep = paramShort2;
    this.posY = paramShort3;
  }

  /**
   * Knock-down fall: drifts along knockDir, gains 6 speed per frame, and once resting on the
   * ground turns into a bounce on the next call.
   */
  private void updateFall()
  {
    if (this.posY == this.groundY) { startAttack(this.knockDir); return; }

    if (this.knockDir != 0) {
      this.posX = (short)(this.posX + this.knockDir * this.fallStep);
      if (!isInBounds(this.knockDir)) {
        this.posX = (short)(this.posX - this.knockDir * this.fallStep);
      }
      if (this.jumpVel > 0) {
        // Push strength falls with the jump count, e.g. step 12: 9 on the first jump, 3 on the
        // second.
        collideAndPush((byte)(9 - (this.jumpCount - 1) * (this.fallStep / 2)));
      }
    }
    // From -10 the speed runs -4, 2, 8: a 4 px rise before the drop.
    this.fallVel = (short)(this.fallVel + 6);
    this.posY = (short)(this.posY + this.fallVel);
    if (this.posY > this.groundY) {
      this.posY = this.groundY;
      this.game.tileMap.scrollDir = 0;

      faceOpponent();
      // Dust puffs spread left and right on landing.
      if (this.frameTimer == 0) {
        short[] localObject = { -10, 0, -1, 0 };
        short[] aobj = { 10, 0, -1, 0 };

        this.effects.addEffect(null, (byte)2, (byte)0, (short)(this.posX + 23), (short)(this.groundY + 32), localObject);

        this.effects.addEffect(null, (byte)2, (byte)0, (short)(this.posX + 23), (short)(this.groundY + 32), aobj);
      }

      this.jumpCount = 0;
    }
    advanceFrame();
  }

  /**
   * Starts the bounce (state 9) toward the given direction; a bounce already running is not
   * restarted.
   */
  public void startAttack(byte paramByte)
  {
    if (this.state == 9) {
      return;
    }
    this.stepCount = 0;
    // A knocked-out fighter bounces higher and farther: step 10, speed 8, four moving frames.
    if (this.energy < 1) {
      this.dashStep = 10;
      this.dashSpeed = 8;
      this.dashLimit = 4;
    }
    else
    {
      this.dashStep = 5;
      this.dashSpeed = 4;
      this.dashLimit = 2;
    }
    setState((byte)9, (byte)9, paramByte);
  }

  /**
   * Bounce: posY steps by dashStep times MainCanvas.powerOf(-1, stepCount + 1) and x by dashSpeed
   * for dashLimit frames.
   */
  public void updateDash()
  {
    if (this.idleTimer > 5) {
      return;
    }
    if (this.stepCount < this.dashLimit) {
      this.posY = (short)(this.posY + MainCanvas.powerOf(-1, this.stepCount + 1) * this.dashStep);
      this.posX = (short)(this.posX + this.moveDir * this.dashSpeed);
      if (!isInBounds(this.moveDir))
        this.posX = (short)(this.posX - this.moveDir * this.dashSpeed);
    }
    // The post-increment check ends the bounce after dashLimit + 3 calls, e.g. 5 calls for a limit
    // of 2.
    if (this.stepCount++ > this.dashLimit + 1) {
      this.stepCount = 0;
      if (this.energy > 0) {
        setState((byte)0, (byte)0, (byte)0);
      }
      else if (MainCanvas.gameMode != 3) {
        MainCanvas.soundPlayer.playDefeat();
        // Setting 6 stops further bounce steps.
        this.idleTimer = 6;
        this.game.flashing = false;
        // The knock-out has played out, so the round ends now rather than on the clock.
        if (MainCanvas.battlePhase == 1) this.game.round.decideRound();
      }
    }
  }

  /**
   * Moves this fighter, not the other one, by the given distance and direction; at a stage edge
   * the move is undone and false is returned.
   */
  public boolean pushOpponent(byte paramByte1, byte paramByte2)
  {
    this.pushDist = paramByte1;
    this.posX = (short)(this.posX + paramByte2 * this.pushDist);
    if (!isInBounds(paramByte2)) {
      this.posX = (short)(this.posX - paramByte2 * this.pushDist);

      return false;
    }
    return true;
  }

  // Checks the stage edge on the side the fighter is moving to.
  private boolean isInBounds(byte paramByte)
  {
    switch (paramByte) {
    case -1:
      // Left fails below the left edge or below -2.
      if ((this.posX < TileMap.leftEdge) || (this.posX < -2))
        return false;
      break;
    case 1:
      // Right fails when the right side passes the scroll limit or the map width.
      if ((this.posX + this.halfWidth > this.game.tileMap.getScrollRight()) || (this.posX + this.halfWidth > TileMap.mapWidth))
      {
        return false;
      }
      break;
    case 0:
    }return true;
  }

  /**
   * Turns toward the opponent by comparing body-box centres; equal centres leave facing alone.
   */
  private void faceOpponent()
  {
    short[] arrayOfShort1 = getHitBox(2, this.facing);
    short[] arrayOfShort2 = this.opponent.getHitBox(2, this.opponent.facing);
    this.centerX = (short)(arrayOfShort1[0] + (arrayOfShort1[2] - arrayOfShort1[0] >> 1));
    if (arrayOfShort1[0] + (arrayOfShort1[2] - arrayOfShort1[0] >> 1) > arrayOfShort2[0] + (arrayOfShort2[2] - arrayOfShort2[0] >> 1)) {
      if (this.facing != -1)
        flipFacing();
    }
    else if ((arrayOfShort1[0] + (arrayOfShort1[2] - arrayOfShort1[0] >> 1) < arrayOfShort2[0] + (arrayOfShort2[2] - arrayOfShort2[0] >> 1)) && (this.facing != 1))
      flipFacing();
  }

  private void flipFacing()
  {
    if (this.facing == 1)
      this.facing = -1;
    else if (this.facing == -1)
      this.facing = 1;
  }

  /**
   * On body overlap, pushes the opponent away from this fighter; if the opponent is at an edge,
   * this fighter backs off instead. Returns whether they overlapped.
   */
  private boolean collideAndPush(byte paramByte)
  {
    if (hitsEnemy()) {
      // pushSign is +1 when this fighter is left of the opponent.
      if (this.posX < this.opponent.posX)
        this.pushSign = 1;
      else {
        this.pushSign = -1;
      }
      if (!this.opponent.pushOpponent(paramByte, this.pushSign)) {
        this.posX = (short)(this.posX - this.pushSign * paramByte);
      }
      return true;
    }

    return false;
  }

  /**
   * Allowed from idle or as a second jump in the air, never during air attack or hit rows (row 3
   * and up).
   */
  public void jump(byte paramByte)
  {
    if ((this.state != 0) && ((this.state != 2) || (this.jumpCount >= 2))) return; if (this.subState >= 3) return;

    // The first jump starts at -30, the second at -26 because jumpCount has been raised.
    this.jumpVel = (short)(byte)(-30 + 4 * this.jumpCount++);
    setJumpParams(this.jumpVel, (short)6, (byte)9);
    setState((byte)2, (byte)2, paramByte);
  }

  public void setJumpParams(short paramShort1, short paramShort2, byte paramByte)
  {
    this.jumpVel = paramShort1;
    this.gravity = paramShort2;
    this.jumpDecel = paramByte;
  }

  /**
   * Airborne step: gravity, landing, drift and the air attack hit check, then frame advance.
   */
  private void updateJumpArc()
  {
    // With speed -30 and gravity 6 the fighter rises 60 px and lands on the tenth frame.
    this.jumpVel = (short)(this.jumpVel + this.gravity);
    this.posY = (short)(this.posY + this.jumpVel);
    if (this.jumpVel > 0)
    {
      // Pushes apart only while falling: 13 px on the first jump, 11 on the second.
      collideAndPush((byte)(this.jumpDecel - (this.jumpCount - 1) * 2 + 4));
    }
    if (this.jumpVel >= 0)
      this.jumpPhase = 1;
    else
      this.jumpPhase = 0;
    if (this.posY > this.groundY) {
      this.posY = this.groundY;
      this.game.tileMap.scrollDir = 0;
      this.actionIndex = 0;
      // Row 8 is the knock-up set by takeDamage, so landing turns into a backward bounce.
      if (this.subState == 8) {
        startAttack((byte)-this.facing);
      }

      // Plain jumps and air attacks land into idle, attacking again if the key is still held.
      if ((this.subState == 2) || (this.subState == 4) || (this.comboState == -2))
      {
        setState((byte)0, (byte)0, (byte)0);
        this.comboState = 0;
        if (this.jumpRequested) onKeyPressed(53);
      }
      else if (this.subState == 9) {
        startAttack((byte)-this.facing);
        setState((byte)9, (byte)9, (byte)-this.facing);
      }

      faceOpponent();
      if (this.frameTimer == 0) {
        short[] localObject = { -10, 0, -1, 0 };
        short[] aobj = { 10, 0, -1, 0 };

        this.effects.addEffect(null, (byte)2, (byte)0, (short)(this.posX + 23), (short)(this.groundY + this.height - 2), localObject);

        this.effects.addEffect(null, (byte)2, (byte)0, (short)(this.posX + 23), (short)(this.groundY + this.height - 2), aobj);
      }

      this.jumpCount = 0;
    } else if ((this.moveDir != 0) && (this.jumpDecel != 0)) {
      // Drift is 9 px a frame on the first jump, 7 on the second.
      this.posX = (short)(this.posX + this.moveDir * (this.jumpDecel - (this.jumpCount - 1) * 2));
      if (!isInBounds(this.moveDir))
        this.posX = (short)(this.posX - this.moveDir * (this.jumpDecel - (this.jumpCount - 1) * 2));
      if (this.side == 1) {
        System.out.println(" direction = " + this.moveDir + " this.spriteX" + " dx = " + this.moveDir * (this.jumpDecel - (this.jumpCount - 1) * 2) + " jumplevel = " + this.jumpCount);
      }

    }

    // An air attack can land once, and never on a bouncing opponent.
    if ((this.canHit) && ((this.subState == 4) || (this.comboState == -2)) && (this.opponent.state != 9)) {
      this.game.setDrawOrder(this);
      short[] localObject = getHitBox(1, this.facing);
      short[] aobj = this.opponent.getHitBox(2, this.opponent.facing);

      if (overlaps(localObject[0], localObject[1], localObject[2], localObject[3], aobj[0], aobj[1], aobj[2], aobj[3]))
      {
        short[] avector = { 0, 0, 0, 0 };
        short[] localVector = intersectCenter(localObject, aobj);

        // Knock kind 5 and damage 1; true means the blow landed and was not blocked.
        if (this.opponent.takeDamage((byte)5, 1, true)) {
          this.effects.addEffect(null, (byte)1, (byte)0, (short)(localVector[0] + MainCanvas.random.nextInt() % 10), (short)(localVector[1] + MainCanvas.random.nextInt() % 10), avector);

          this.effects.addEffect(null, (byte)3, (byte)0, (short)(localVector[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(localVector[1] + MainCanvas.random.nextInt() % 10 - 80), avector);

          // If the opponent is at the edge, this fighter stops drifting and is pushed 8 px back
          // instead.
          if (!this.opponent.pushOpponent((byte)5, this.facing)) {
            this.moveDir = 0;
            pushOpponent((byte)8, (byte)-this.facing);
          }
          if (this.powerLevel < 7) addPower(3);
        }
        else {
          this.effects.addEffect(null, (byte)4, (byte)0, (short)(localVector[0] + MainCanvas.random.nextInt() % 10), (short)(localVector[1] + MainCanvas.random.nextInt() % 10), avector);

          if (!this.opponent.pushOpponent((byte)4, this.facing)) {
            pushOpponent((byte)4, (byte)-this.facing);
          }
          if (this.powerLevel < 7) addPower(3);
        }
        // No second air hit until idle re-arms canHit.
        this.canHit = false;
      }
    }

    // The last frame holds; an air attack then returns to the plain jump row at frame 1.
    if (this.frameTimer++ >= this.frameSeq[this.subState][this.frameIndex][3]) {
      this.frameTimer = 0;
      this.frameIndex = (byte)(this.frameIndex + 1);
      if (this.frameIndex > this.frameSeq[this.subState].length - 1) {
        this.frameIndex = ((byte)(this.frameSeq[this.subState].length - 1));
        if ((this.subState == 4) || (this.comboState == -2)) {
          setState((byte)2, (byte)2, this.moveDir);
          this.frameIndex = 1;
        }
      }
    }
  }

  /**
   * Attack step: moves by the action table, spawns effects, advances frames and the chain, and
   * checks the attack box against the opponent.
   */
  private void updateAnimAttack()
  {
    this.game.setDrawOrder(this);
    this.hitFrame = this.actionTable[this.actionGroup][this.actionIndex][0];
    if ((!MainCanvas.inSpecial) && (!MainCanvas.frozen)) {
      this.posX = (short)(this.posX + this.facing * this.actionTable[this.actionGroup][this.actionIndex][2]);
      if (!isInBounds(this.facing)) {
        this.posX = (short)(this.posX - this.facing * this.actionTable[this.actionGroup][this.actionIndex][2]);
      }

      this.posY = (short)(this.posY + this.actionTable[this.actionGroup][this.actionIndex][3]);
    }

    // Effects spawn only on the first tick of each frame, from the hitTable rows marked with that
    // frame index.
    if ((this.hitFrame >= 0) && (this.frameTimer <= 0)) {
      short[] localObject1 = getHitBox(2, this.facing);

      for (int i = 0; i < this.hitTable[this.hitFrame].length; i++)
      {
        byte b1 = this.hitTable[this.hitFrame][i][0];
        if (this.frameIndex != b1)
          continue;
        byte b2 = this.hitTable[this.hitFrame][i][1];
        byte b3 = this.hitTable[this.hitFrame][i][2];
        if ((this.actionTable[this.actionGroup][this.actionIndex][1] == -1) || (this.actionTable[this.actionGroup][this.actionIndex][1] == -15))
        {
          // Left-facing copies of these actions use the effect variant 8 higher.
          if (this.facing == -1) {
            b3 = (byte)(b3 + 8);
          }
        }

        byte b4 = this.hitTable[this.hitFrame][i][3];
        byte b5 = this.hitTable[this.hitFrame][i][4];
        byte b6 = this.hitTable[this.hitFrame][i][5];
        short[] localObject2 = { (short)this.hitTable[this.hitFrame][i][6], (short)this.hitTable[this.hitFrame][i][7], (short)this.hitTable[this.hitFrame][i][8], (short)this.hitTable[this.hitFrame][i][9] };

        if (b2 == 1) {
          this.effects.addLongEffect(this, this.roleImage, b4, b3, (short)(localObject1[0] + (localObject1[2] - localObject1[0]) / 2 + this.facing * b5), (short)(this.posY + b6), localObject2, this.hitTable[this.hitFrame][i][10], this.actionTable[this.actionGroup][this.actionIndex][5], this.hitTable[this.hitFrame][i][(this.hitTable[this.hitFrame][i].length - 1)]);

        }
        else if (b2 == 0)
          this.effects.addEffect(this, b4, b3, (short)(localObject1[0] + (localObject1[2] - localObject1[0]) / 2 + this.facing * b5), (short)(this.posY + b6), localObject2);
      }
    }
    if (this.frameTimer++ >= this.frameSeq[this.subState][this.frameIndex][3]) {
      this.frameTimer = 0;
      this.frameIndex = (byte)(this.frameIndex + 1);
      // hadHit records whether the frame just ended landed a blow; mode 2 keeps hasHit for the
      // whole action, so it hits once.
      this.hadHit = this.hasHit;
      if (this.actionTable[this.actionGroup][this.actionIndex][4] != 2)
        this.hasHit = false;
      // A limited series whose counter has reached 0 skips to the end, finishing the animation
      // now.
      if ((this.hitCounter == 0) && (this.actionTable[this.actionGroup][this.actionIndex][5] != -3))
      {
        this.frameIndex = ((byte)this.frameSeq[this.subState].length);
      }
      if (this.frameIndex > this.frameSeq[this.subState].length - 1) {
        setState((byte)0, (byte)0, (byte)0);
        if (this.actionTable[this.actionGroup][this.actionIndex][4] == 3) {
          return;
        }
        // A normal blow that missed restarts the chain from its first action.
        if ((!this.hadHit) && (this.actionGroup <= 0))
        {
          this.actionIndex = 0;
        } else if (this.hitCounter >= 0) {
          if (((this.actionGroup == 1) || (this.actionGroup == 2)) && (this.actionTable[this.actionGroup][this.actionIndex][5] != 0) && (this.actionTable[this.actionGroup][this.actionIndex][5] != -4))
          {
            // Each finished special action spends one stun count; when none remain the special
            // stops.
            this.stunTimer = (byte)(this.stunTimer - 1); if (this.stunTimer < 1) {
              this.actionIndex = 0;
              setState((byte)0, (byte)0, (byte)0);
              return;
            }

          }

          if (this.actionTable[this.actionGroup][this.actionIndex][4] != 1)
            this.hasHit = false;
          this.actionIndex = ((byte)(this.actionIndex + 1));
        } else if ((this.hitCounter == this.actionTable[this.actionGroup][this.actionIndex][4]) && (this.hitCounter < 0))
        {
          this.hitCounter = 0;
          setState((byte)0, (byte)0, (byte)0);
          return;
        }

        // Past the last action the chain wraps to 0 and continues only while the attack key is
        // held.
        if (this.actionIndex > this.actionTable[this.actionGroup].length - 1) {
          this.actionIndex = 0;
          if (!this.jumpRequested) {
            setState((byte)0, (byte)0, (byte)0);
            return;
          }
        }
        if ((this.actionGroup > 0) || (this.jumpRequested)) {
          if (this.actionGroup == 0) {
            faceOpponent();
          }
          updateAction();
        }
      }
    }
    byte b2 = this.facing;
    // Anchored frames whose transform is 2 strike on the opposite side.
    if ((this.frameSeq[this.subState][this.frameIndex].length > 5) && (this.frameSeq[this.subState][this.frameIndex][4] == 2))
    {
      b2 = (byte)-this.facing;
    }

    short[] localObject1 = getHitBox(1, b2);
    short[] localObject2 = this.opponent.getHitBox(2, this.opponent.facing);

    // Hits need an attack box, a drawn action with a knock kind, hits left, no freeze or special,
    // and an opponent not bouncing.
    if ((localObject1[2] - localObject1[0] > 0) && (this.actionTable[this.actionGroup][this.actionIndex][1] != -1) && (this.actionTable[this.actionGroup][this.actionIndex][5] != 0) && (this.hitCounter != 0) && (!MainCanvas.frozen) && (!MainCanvas.inSpecial) && (this.opponent.state != 9))
    {
      if ((!this.hasHit) && (overlaps(localObject1[0], localObject1[1], localObject1[2], localObject1[3], localObject2[0], localObject2[1], localObject2[2], localObject2[3])))
      {
        this.hitCounter = (byte)(this.hitCounter + 1);
        this.hasHit = true;
        this.hitFlag = true;
        // A limited series must hit again within this delay or its counter is zeroed, ending it.
        this.hitDelay = 5;
        byte b = this.actionTable[this.actionGroup][this.actionIndex][5];
        short[] avector = { 0, 0, 0, 0 };
        short[] localVector = intersectCenter(localObject1, localObject2);
        // An opponent guarding from an earlier block only sparks and pushes.
        if (this.opponent.getState() == 10) {
          this.effects.addEffect(null, (byte)4, (byte)0, (short)(localVector[0] + MainCanvas.random.nextInt() % 10), (short)(localVector[1] + MainCanvas.random.nextInt() % 10), avector);

          if (!this.opponent.pushOpponent((byte)4, this.facing)) {
            pushOpponent((byte)4, (byte)-this.facing);
          }
        }
        else {
          // Kinds below -5 push by their size, except on the series' final hit, where they become
          // -1, the knock-up; anchored frames push 0.
          if ((b < -5) && (this.hitCounter == 0)) {
            b = -1;
          }
          else if (b < -5) {
            b = (byte)Math.abs(b);
            if (this.frameSeq[this.subState][this.frameIndex].length > 5) {
              b = 0;
            }
          }
          if (this.opponent.takeDamage(b, this.actionTable[this.actionGroup][this.actionIndex][(this.actionTable[this.actionGroup][this.actionIndex].length - 1)], true)) {
            if (this.actionGroup == 0) {
              switch (this.actionIndex) {
              case 0:
              case 1:
                // Jabs 0 and 1 give 3 power per damage point, blow 2 gives 4.
                if (this.powerLevel < 7) addPower(3 * this.actionTable[this.actionGroup][this.actionIndex][(this.actionTable[this.actionGroup][this.actionIndex].length - 1)]);
                break;
              case 2:
                if (this.powerLevel < 7) addPower(4 * this.actionTable[this.actionGroup][this.actionIndex][(this.actionTable[this.actionGroup][this.actionIndex].length - 1)]);
                break;
              default:
                break;
              }
            }
            this.effects.addEffect(null, (byte)1, (byte)0, (short)(localVector[0] + MainCanvas.random.nextInt() % 10), (short)(localVector[1] + MainCanvas.random.nextInt() % 10), avector);

            // Kinds below -2 other than -4 use the heavy hit effect.
            if ((this.actionTable[this.actionGroup][this.actionIndex][5] < -2) && (this.actionTable[this.actionGroup][this.actionIndex][5] != -4))
              this.effects.addEffect(null, (byte)3, (byte)1, (short)(localVector[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(localVector[1] + MainCanvas.random.nextInt() % 10 - 80), avector);
            else
              this.effects.addEffect(null, (byte)3, (byte)0, (short)(localVector[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(localVector[1] + MainCanvas.random.nextInt() % 10 - 80), avector);
          }
          else {
            this.effects.addEffect(null, (byte)4, (byte)0, (short)(localVector[0] + MainCanvas.random.nextInt() % 10), (short)(localVector[1] + MainCanvas.random.nextInt() % 10), avector);

            if (!this.opponent.pushOpponent((byte)4, this.facing)) {
              MainCanvas.logMessage("enemy forceback by normal attack enemy.spriteX = " + this.opponent.posX);
              pushOpponent((byte)4, (byte)-this.facing);
            }
            // The block path of takeDamage leaves the opponent in state 10, so onDefended runs
            // here as well with the damage value.
            if (this.opponent.getState() == 10) {
              this.opponent.onDefended(this.actionTable[this.actionGroup][this.actionIndex][(this.actionTable[this.actionGroup][this.actionIndex].length - 1)]);
            }
            else if (this.actionGroup == 0) {
              switch (this.actionIndex) {
              case 0:
              case 1:
                if (this.powerLevel < 7) addPower(1);
                break;
              case 2:
                if (this.powerLevel < 7) addPower(2);
                break;
              default:
                break;
              }
            }
          }
        }
      }
      else {
        if ((this.hitCounter != this.actionTable[this.actionGroup][this.actionIndex][4]) && (this.hitCounter < 0) && (this.hitDelay-- < 0)) {
          this.hitCounter = 0;
        }
        this.hitFlag = false;
      }
    }
    else if ((this.actionGroup == 0) && (this.frameTimer == 0) && (this.frameIndex == 0)) {
      switch (this.actionIndex) {
      case 0:
        if (this.powerLevel < 7) addPower(1);
        break;
      default:
        break;
      }
    }
    else if ((this.hitCounter != this.actionTable[this.actionGroup][this.actionIndex][4]) && (this.hitCounter < 0) && (this.hitDelay-- < 0))
    {
      this.hitCounter = 0;
    }

    // Body contact during an action whose table entry 4 is 3 ends it and goes straight to the next
    // one; after the group's last action the fighter stays idle, as when a group plays out.
    if ((!collideAndPush((byte)4)) || (this.actionTable[this.actionGroup][this.actionIndex][4] != 3))
      return;
    setState((byte)0, (byte)0, (byte)0);
    this.actionIndex = ((byte)(this.actionIndex + 1));
    if (this.actionIndex > this.actionTable[this.actionGroup].length - 1) {
      this.actionIndex = 0;
      return;
    }
    updateAction();
  }

  /**
   * Puts the fighter into the guard state; the player gains power equal to the damage unless the
   * attacker is in the normal group or state 4.
   */
  public void onDefended(int paramInt)
  {
    if (this.side == 0) {
      MainCanvas.logMessage(" DEFANCE enemy.getAttackType() = " + this.opponent.getAttackType());
      if ((this.opponent.getAttackType() != 0) && (this.opponent.getState() != 4))
        addPower(paramInt);
    }
    setState((byte)10, (byte)10, this.moveDir);
    this.defendTimer = 0;
  }

  /**
   * Guard lasts while moving away and the opponent still attacks; otherwise it goes idle, keeping
   * moveDir when moving away.
   */
  private void updateRetreat()
  {
    this.defendTimer += 1; if (this.moveDir != this.facing)
    {
      if ((this.opponent.getState() == 3) || (this.opponent.subState == 4)) return;
      setState((byte)0, (byte)0, this.moveDir);
    }
    else
    {
      setState((byte)0, (byte)0, (byte)0);
    }
  }

  public int getRight()
  {
    return this.posX + this.halfWidth;
  }

  /**
   * Returns {x, y} near the middle of the overlap of box a with box b, defaulting to a's centre;
   * e.g. a 0 to 40 and b 30 to 60 give x 35.
   */
  public static short[] intersectCenter(short[] paramArrayOfShort1, short[] paramArrayOfShort2)
  {
    short[] arrayOfShort = { (short)(paramArrayOfShort1[0] + (paramArrayOfShort1[2] - paramArrayOfShort1[0]) / 2), (short)(paramArrayOfShort1[1] + (paramArrayOfShort1[3] - paramArrayOfShort1[1]) / 2) };

    if ((paramArrayOfShort2[2] > paramArrayOfShort1[2]) && (paramArrayOfShort2[0] > paramArrayOfShort1[0]))
      arrayOfShort[0] = (short)(paramArrayOfShort2[0] + (paramArrayOfShort1[2] - paramArrayOfShort2[0]) / 2);
    else if ((paramArrayOfShort2[2] >= paramArrayOfShort1[2]) && (paramArrayOfShort2[0] <= paramArrayOfShort1[0]))
      arrayOfShort[0] = (short)(paramArrayOfShort1[0] + (paramArrayOfShort1[2] - paramArrayOfShort1[0]) / 2);
    else if ((paramArrayOfShort2[2] < paramArrayOfShort1[2]) && (paramArrayOfShort2[0] < paramArrayOfShort1[0])) {
      arrayOfShort[0] = (short)(paramArrayOfShort1[0] + (paramArrayOfShort2[2] - paramArrayOfShort1[0]) / 2);
    }

    if ((paramArrayOfShort2[3] > paramArrayOfShort1[3]) && (paramArrayOfShort2[1] > paramArrayOfShort1[1]))
      arrayOfShort[1] = (short)(paramArrayOfShort2[1] + (paramArrayOfShort1[3] - paramArrayOfShort2[1]) / 2);
    else if ((paramArrayOfShort2[3] >= paramArrayOfShort1[3]) && (paramArrayOfShort2[1] <= paramArrayOfShort1[1]))
      arrayOfShort[1] = (short)(paramArrayOfShort1[1] + (paramArrayOfShort1[3] - paramArrayOfShort1[1]) / 2);
    else if ((paramArrayOfShort2[3] < paramArrayOfShort1[3]) && (paramArrayOfShort2[1] < paramArrayOfShort1[1])) {
      arrayOfShort[1] = (short)(paramArrayOfShort1[1] + (paramArrayOfShort2[3] - paramArrayOfShort1[1]) / 2);
    }

    return arrayOfShort;
  }

  /**
   * Applies a blow of knock kind paramByte1 and damage paramInt; false means invincible or
   * blocked, and paramBoolean lets pushes blocked by an edge move the attacker.
   */
  public boolean takeDamage(byte paramByte1, int paramInt, boolean paramBoolean)
  {
    if (this.invincibleTimer > 0) {
      return false;
    }
    faceOpponent();
    // Walking or guarding away from the attacker blocks.
    if (((this.state == 1) || (this.state == 10)) && (this.moveDir == -1 * this.facing)) {
      onDefended(paramInt);
      return false;
    }

    // The victim gains power too, e.g. against blow 2 with damage 2 in the normal group: (3 + 2) *
    // 2 = 10.
    if (this.opponent.getAttackType() == 0)
      addPower((3 + this.opponent.getActionIndex()) * paramInt);
    else if (this.opponent.getState() == 4)
      addPower(4 * paramInt);
    else {
      addPower(2 * paramInt);
    }

    this.hitCount = (short)(this.hitCount + 1);
    // Runs of one are not recorded as combos.
    if ((this.hitCount > 1) && (this.hitCount > this.opponent.comboCount)) {
      this.opponent.comboCount = this.hitCount;
    }

    this.game.setBannerValue(this.hitCount, this.side);
    if (MainCanvas.battlePhase == 1) {
      // Energy drops only in battle phase 1, the fight itself.
      this.energy = (short)(this.energy - paramInt);
    }

    if ((this.energy < 1) && (MainCanvas.gameMode != 3)) {
      // A finishing blow of a pushing kind becomes the knock-up, and deadReason records whether a
      // special did it.
      if (paramByte1 >= -1) {
        paramByte1 = -1;
        this.deadReason = this.opponent.getAttackType();
        if ((this.deadReason == 1) || (this.deadReason == 2))
          this.deadReason = 1;
        else {
          this.deadReason = 0;
        }
        MainCanvas.logMessage(" deadreson = " + this.deadReason);
      }
      if (MainCanvas.gameMode != 3)
      {
        this.game.setFlash((byte)(this.opponent.roleIndex % 6));
      }
      this.energy = 0;
    }
    if (this.side == 0)
      this.game.setEnergyBar(1, this.energy * 100 / MAX_ENERGY);
    else {
      this.game.setEnergyBar(-1, this.energy * 100 / MAX_ENERGY);
    }
    // Airborne victims hit by a pushing kind are knocked up again: speed -22, gravity 4, drift 4
    // away from the attacker.
    if (((this.posY < this.groundY) || (this.state == 2) || (this.state == 12) || (this.state == 13) || (this.state == 14)) && (paramByte1 >= 0))
    {
      setJumpParams((short)-22, (short)4, (byte)4);
      setState((byte)2, (byte)8, this.opponent.facing);
      this.jumpCount = 1;
      if ((pushOpponent((byte)5, this.opponent.facing)) || (!paramBoolean)) return true;
      System.out.println("attack force back = " + paramByte1);
      // Knocked against the edge: the attacker recoils and the victim is thrown with kind -3
      // below.
      paramByte1 = -3;
      this.opponent.pushOpponent((byte)5, (byte)(-1 * this.opponent.facing));
    }
    setState((byte)8, (byte)8, (byte)0);
    if (paramByte1 >= 0) {
      MainCanvas.logMessage("enemy forceback by normal attack spriteX = " + this.posX);

      // Pushing kinds move the victim by their value; at an edge the attacker recoils.
      if ((!pushOpponent(paramByte1, this.opponent.facing)) && (paramBoolean))
        this.opponent.pushOpponent(paramByte1, (byte)(-1 * this.opponent.facing));
    }
    else {
      switch (paramByte1) {
      case -3:
        faceOpponent();
        // The thrown victim flies away from the attacker, state 13 toward the right and 12 toward
        // the left.
        if (this.facing == -1)
          setState((byte)13, (byte)8, (byte)-this.facing);
        else {
          setState((byte)12, (byte)8, (byte)-this.facing);
        }
        break;
      case -2:
        // Straight launch with no drift; row 9 lands into a bounce.
        setJumpParams((short)-32, (short)5, (byte)0);
        setState((byte)2, (byte)9, (byte)0);
        break;
      case -1:
        // Lifted 20 px and dropped with 12 px drift in the attacker's direction.
        this.posY = (short)(this.posY - 20);
        setAnim(this.opponent.facing, (short)-10, (short)12, this.posY);
        setState((byte)14, (byte)8, (byte)-this.moveDir);
        break;
      default:
        break;
      }

      if ((!pushOpponent((byte)8, this.opponent.facing)) && (paramBoolean))
        this.opponent.pushOpponent((byte)8, (byte)-this.opponent.facing);
      // Knock-backs add 8 more pixels after the push, short of the stage edge.
      pushOpponent((byte)8, this.opponent.facing);
    }

    return true;
  }

  /**
   * Starts the current chain action, or turns a plain jump into the air attack.
   */
  private void updateAction() {
    // Jump-attack entries jump toward facing and play row abs(entry 1) in the air.
    if ((this.subState != 2) && (this.actionTable[this.actionGroup][this.actionIndex][0] == -2)) {
      byte b = (byte)Math.abs(this.actionTable[this.actionGroup][this.actionIndex][1]);

      jump(this.facing);
      this.comboState = -2;
      setState((byte)2, b, this.moveDir);
      return;
    }

    switch (this.state) {
    case 0:
    case 1:
      byte b = this.actionTable[this.actionGroup][this.actionIndex][1];
      // -1 maps to row 19; other negatives name a left/right pair, e.g. -6 gives 6 facing right
      // and 7 facing left.
      if (b < 0) {
        if (b == -1)
          b = 19;
        else {
          b = (byte)Math.abs(b);
          if (this.facing == -1) b = (byte)(b + 1);
        }
      }
      // Grab rows, anchored to the opponent, start only when the opponent is within 50 px of the
      // ground and halfWidth + 20 px away; the grabber snaps beside it.
      if (this.frameSeq[b][0].length > 5) {
        if ((this.opponent.posY > this.opponent.groundY - 50) && (Math.abs(this.opponent.posX - this.posX) < this.halfWidth + 20))
        {
          MainCanvas.logMessage("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
          this.opponent.posY = this.opponent.groundY;
          this.posX = (short)(this.opponent.posX - this.facing * (this.halfWidth + 0));
          this.posX = (this.posX < TileMap.leftEdge ? TileMap.leftEdge : this.posX);

          this.posX = (short)(this.posX > this.game.tileMap.getScrollRight() - this.halfWidth ? this.game.tileMap.getScrollRight() - this.halfWidth : this.posX);
        }
        else
        {
          return; }
      }
      setState((byte)3, b, (byte)0);
      // A negative counter means a limited series is running and keeps counting.
      if (this.hitCounter >= 0)
        this.hitCounter = this.actionTable[this.actionGroup][this.actionIndex][4];

      break;
    case 2:
      if (this.subState == 2)
        setState((byte)2, (byte)4, this.moveDir);
      break;
    }
  }

  public byte getState()
  {
    return this.state;
  }

  public byte getSubState() {
    return this.subState;
  }

  /**
   * Fires a special for keys 56, 55 or 57 when on the ground, not jumping, hurt, bouncing or
   * falling, with enough power and skillReady armed; returns true when started.
   */
  private boolean tryChargeSkill(int paramInt) {
    if ((this.state == 2) || (this.state == 8) || (this.state == 9) || (this.state == 14) || (this.posY < this.groundY) || ((this.posY >= this.groundY) && (paramInt != 56) && (paramInt != 55) && (paramInt != 57)))
    {
      return false;
    }

    switch (paramInt) {
    case 56:
      if (this.powerLevel < 1) {
        this.skillReady = false;
        return false;
      }
      break;
    case 55:
    case 57:
      if (this.powerLevel < 2) {
        this.skillReady = false;
        return false;
      }
      break;
    default:
      return false;
    }

    if (!this.skillReady) {
      return false;
    }

    // Common special setup: freezes play, three invincible frames, fresh chain counters.
    this.stunTimer = 1;
    MainCanvas.inSpecial = true;
    this.paused = true;
    this.invincibleTimer = 3;
    this.skillTimer = 0;
    this.hitCounter = 0;
    this.actionIndex = 0;
    Battle.scrollOffset = 0;
    switch (paramInt) {
    case 56:
      setState((byte)0, (byte)0, (byte)0);
      this.specialDir = 1;
      // Key 56 uses group 4 within 63 px of the opponent, group 3 farther away.
      if (Math.abs(this.posX - this.opponent.posX) < 63)
        this.actionGroup = 4;
      else {
        this.actionGroup = 3;
      }
      updateAction();
      // One attack tick now starts the special's animation and effects at once.
      updateAnimAttack();

      this.skillReady = false;

      this.specialDuration = 8;
      if (!this.noCharge) {
        // Spending from full also empties the step, e.g. level 6 step 20 becomes level 5 step 0.
        if (this.powerLevel == 6) this.powerStep = 0;
        this.powerLevel = (byte)(this.powerLevel - 1);
        if (this.side == 0)
          this.game.setPowerBar(1, this.powerStep * 100 / 20, this.powerLevel);
        else {
          this.game.setPowerBar(-1, this.powerStep * 100 / 20, this.powerLevel);
        }
      }
      return true;
    case 55:
      setState((byte)0, (byte)0, (byte)0);
      this.actionGroup = 2;
      // The enemy's count starts at 2 and ends in update; the player's -1 does not count there.
      if (this.side == 1)
        this.specialDir = 2;
      else {
        this.specialDir = -1;
      }
      updateAction();
      updateAnimAttack();
      this.skillReady = false;
      MainCanvas.battle.onIdle((byte)0);

      this.specialDuration = 13;
      if (!this.noCharge) {
        MainCanvas.logMessage(" use energy ");
        if (this.powerLevel == 6) this.powerStep = 0;
        // Keys 55 and 57 cost two levels.
        this.powerLevel = (byte)(this.powerLevel - 2);
        if (this.side == 0)
          this.game.setPowerBar(1, this.powerStep * 100 / 20, this.powerLevel);
        else {
          this.game.setPowerBar(-1, this.powerStep * 100 / 20, this.powerLevel);
        }
      }
      return true;
    case 57:
      setState((byte)0, (byte)0, (byte)0);
      MainCanvas.inSpecial = true;
      this.paused = true;

      this.actionGroup = 1;
      if (this.side == 1)
        this.specialDir = 2;
      else {
        this.specialDir = -1;
      }
      updateAction();
      updateAnimAttack();
      this.skillReady = false;
      MainCanvas.battle.onIdle((byte)1);

      this.specialDuration = 13;
      if (!this.noCharge) {
        if (this.powerLevel == 6) this.powerStep = 0;
        this.powerLevel = (byte)(this.powerLevel - 2);
        if (this.side == 0)
          this.game.setPowerBar(1, this.powerStep * 100 / 20, this.powerLevel);
        else {
          this.game.setPowerBar(-1, this.powerStep * 100 / 20, this.powerLevel);
        }
      }
      return true;
    default:
      MainCanvas.inSpecial = false;
      this.paused = false;
      return false;
    }
  }

  /**
   * Ends the hurt state after seven frames.
   */
  public void updateHurt() {
    if (this.state != 8) { this.comboTimer = 0; return; }

    this.comboTimer = (byte)(this.comboTimer + 1);
    if (this.comboTimer > 6) {
      setState((byte)0, (byte)0, (byte)0);
      this.comboTimer = 0;
    }
  }

  private void addPower(int paramInt)
  {
    // The player gains nothing while the achievement for this role is 0; stats[4] doubles the
    // player's gain.
    if ((this.game.achievements[this.roleIndex] == 0) && (this.side == 0)) {
      return;
    }
    this.powerStep = (short)(this.powerStep + paramInt);
    if ((this.side == 0) && (this.game.stats[4] > 0))
      this.powerStep = (short)(this.powerStep + paramInt);
    // Passing 20 rolls over to the next level with the excess dropped, e.g. 18 + 5 moves up a
    // level at step 0; level 6 is the cap.
    if (this.powerStep > 20) {
      this.powerLevel = (byte)(this.powerLevel + 1);
      this.powerStep = 0;
      if (this.powerLevel > 5) {
        this.powerLevel = 6;
        this.powerStep = 20;
      }
    }
    if (this.side == 0)
      this.game.setPowerBar(1, this.powerStep * 100 / 20, this.powerLevel);
    else
      this.game.setPowerBar(-1, this.powerStep * 100 / 20, this.powerLevel);
  }

  /**
   * Loops the row; each frame shows for its duration plus one call, e.g. 2 gives three calls.
   */
  private void advanceFrame()
  {
    if (this.frameTimer++ >= this.frameSeq[this.subState][this.frameIndex][3]) {
      this.frameTimer = 0;
      this.frameIndex = (byte)(this.frameIndex + 1);
      if (this.frameIndex > this.frameSeq[this.subState].length - 1)
        this.frameIndex = 0;
    }
  }

  /**
   * Strict edges, so boxes that only touch do not overlap.
   */
  public static boolean overlaps(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    if ((paramInt3 > paramInt5) && (paramInt1 < paramInt7) && (paramInt4 > paramInt6) && (paramInt2 < paramInt8))
      return true;

    return false;
  }

  /**
   * Returns {left, top, right, bottom} in stage space for row paramInt (1 attack, 2 body) of the
   * current sprite, mirrored when paramByte is -1.
   */
  public short[] getHitBox(int paramInt, byte paramByte)
  {
    short s = this.frameSeq[this.subState][this.frameIndex][0];
    // Relative to row 0, e.g. origin 10 and row x 14 to 30 give 4 to 20.
    int i = this.hitFrames[s][paramInt][0] - this.hitFrames[s][0][0];

    int j = this.hitFrames[s][paramInt][1] - this.hitFrames[s][0][1];

    int k = this.hitFrames[s][paramInt][2] - this.hitFrames[s][0][0];

    int m = this.hitFrames[s][paramInt][3] - this.hitFrames[s][0][1];

    int n = k - i;
    int i1 = m - j;
    if (paramByte == -1) {
      // Mirrored inside the box: width 40 turns 4 to 20 into 20 to 36.
      int[] arrayOfInt = transformRect(2, i, j, n, i1, this.halfWidth, this.height);

      i = arrayOfInt[0];
      j = arrayOfInt[1];
      k = arrayOfInt[0] + n;
      m = arrayOfInt[1] + i1;
    }
    short originX = this.posX;
    short originY = this.posY;
    if (this.frameSeq[this.subState][this.frameIndex].length > 5) {
      originY = this.opponent.posY;
      originX = this.opponent.posX;
    }

    // The frame's dx always follows this.facing, even when paramByte asks for the other side.
    int i2 = i + originX + this.facing * this.frameSeq[this.subState][this.frameIndex][1];

    int i3 = j + originY + this.frameSeq[this.subState][this.frameIndex][2];

    int i4 = k + originX + this.facing * this.frameSeq[this.subState][this.frameIndex][1];

    int i5 = m + originY + this.frameSeq[this.subState][this.frameIndex][2];

    short[] arrayOfShort = new short[4];
    arrayOfShort[0] = (short)i2;
    arrayOfShort[2] = (short)i4;
    arrayOfShort[1] = (short)i3;
    arrayOfShort[3] = (short)i5;
    return arrayOfShort;
  }

  public short getX()
  {
    return this.posX;
  }

  public short getY()
  {
    return this.posY;
  }

  public void setOpponent(PlayerFighter paramPlayerFighter)
  {
    this.opponent = paramPlayerFighter;
  }

  /**
   * Sets the special's remaining actions and clears particles; values above 2 lose one, e.g. 4
   * gives 3, and 0 goes idle at once.
   */
  public void setStun(byte paramByte)
  {
    for (int i = 0; i < this.particles.length; i++) {
      this.particles[i].done = true;
    }
    this.stunTimer = paramByte;
    if (this.stunTimer > 2)
      this.stunTimer = (byte)(this.stunTimer - 1);
    else if (this.stunTimer == 0)
      setState((byte)0, (byte)0, (byte)0);
  }

  /**
   * 1 when moving toward facing, 2 when moving away, 0 when still.
   */
  public byte getRelation()
  {
    if (this.moveDir == this.facing)
      return 1;
    if (this.moveDir == -1 * this.facing) {
      return 2;
    }
    return 0;
  }

  /**
   * Releases all keys at once by queuing and applying every release, then leaves walk or guard.
   */
  public void clearInput()
  {
    this.heldKeys &= ~1;
    this.heldKeys &= ~2;
    onKeyHeld(-3);
    onKeyHeld(-5);
    onKeyHeld(-4);
    processKeyFlags(0);
    if ((this.state == 1) || (this.state == 10)) {
      setState((byte)0, (byte)0, (byte)0);
      this.game.tileMap.scrollDir = 0; }
  }

  public byte getAttackType() {
    return this.actionGroup;
  }

  public byte getJumpPhase()
  {
    return this.jumpPhase;
  }

  public byte getActionIndex() {
    return this.actionIndex;
  }

  /**
   * A spark orbiting a point: speed holds the angle for MathUtil.cos and sin, curX the distance.
   */
  private class Particle
  {
    short curX;
    short startX;
    short speed;
    byte kind;
    byte frame;
    byte unusedByte;
    boolean done = false;

    public Particle() {
    }
    public void launch(short paramShort1, short paramShort2, byte paramByte1, byte paramByte2) {
      this.startX = paramShort1;
      this.curX = paramShort1;
      this.speed = paramShort2;
      this.kind = paramByte1;
      this.frame = paramByte2;
      this.done = false;
    }

    public void draw(Graphics paramGraphics, short paramShort1, short paramShort2) {
      short s1 = PlayerFighter.this.partOrder[this.kind][this.frame][0];
      for (int i = 1; i < PlayerFighter.this.partLinks[s1].length; i++) {
        short s2 = PlayerFighter.this.partLinks[s1][i][0];

        // Position is the centre plus curX times the cosine or sine over 256.
        paramGraphics.drawRegion(PlayerFighter.this.effectImage, PlayerFighter.this.partRects[s2][0], PlayerFighter.this.partRects[s2][1], PlayerFighter.this.partRects[s2][2], PlayerFighter.this.partRects[s2][3], 0, paramShort1 + this.curX * MathUtil.cos(this.speed) / 256, paramShort2 + this.curX * MathUtil.sin(this.speed) / 256, 20);
      }

      step();
    }

    private void step()
    {
      // Frames run 0 to 3, then swing between 2 and 3.
      this.frame = (byte)(this.frame + 1); if (this.frame > PlayerFighter.this.partOrder[this.kind].length - 1)
        this.frame = (byte)(PlayerFighter.this.partOrder[this.kind].length - 2);
      // Shrinks 4 px per draw; from 30 it falls below 3 after seven draws and the particle stops.
      this.curX = (short)(this.curX - 4); if (this.curX < 3)
        this.done = true;
    }
  }
}
