/*
 * Pooled, frame-based visual effects for the fight scene: short one-shot effects (hurt flashes,
 * smoke, sparks) drawn from six built-in sheets, and longer looping effects that can travel and
 * hit the opponent, using frame tables supplied per player side. Each frame, update moves every
 * busy effect and, for hitting effects, tests overlap with the opponent and applies damage.
 * drawShort and drawLong then draw them and advance their animations. setLayerData must be called
 * for a side before addLongEffect runs for an owner on that side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectManager {
   public static final byte CHANGE = 0;
   public static final byte HURT = 1;
   public static final byte DOWNSMOKE = 2;
   public static final byte PENG = 3;
   public static final byte DEF = 4;
   public static final byte FEET = 5;
   /**
    * Image names under "/effect/", indexed by the CHANGE..FEET constants; each index must line up
    * with the same index in frameRects, frameOffsets and cellData.
    */
   String[] effectFiles = new String[]{"change.thumb", "hurt.thumb", "downsmoke.thumb", "peng.thumb", "def.thumb", "feet.thumb"};
   /**
    * Per effect sheet, the source rectangles {x, y, width, height} of each cell in that sheet's
    * image.
    */
   short[][][] frameRects;
   /**
    * Per effect sheet and shape: entry 0 is the anchor {x, y}; each later entry is {cellIndex,
    * transform, x, y} for one cell to draw.
    */
   short[][][][] frameOffsets;
   /**
    * Per effect sheet, animation and frame: {shape, dx, dy, duration}; only these first four
    * columns are read for short effects.
    */
   short[][][][] cellData;
   Image[] images;
   public static final byte SET_PRIMARY = 0;
   public static final byte SET_SECONDARY = 1;
   Image spareImage;
   Image atlas;
   /**
    * Tables for long effects, indexed by the set index given to addLongEffect; "primary" serves
    * owners whose getSide() is 0, "secondary" those whose side is 1.
    */
   short[][][] primaryFrames;
   short[][][] secondaryFrames;
   short[][][][] primaryOffsets;
   short[][][][] secondaryOffsets;
   short[][][][] primaryFlags;
   short[][][][] secondaryFlags;
   /**
    * Fixed pool sizes: at most 9 short and 12 long effects can run at once; further requests are
    * dropped.
    */
   byte shortPoolSize = 9;
   byte longPoolSize = 12;
   Effect[] shortPool;
   Effect[] longPool;
   Graphics graphics;
   MainCanvas game;

   public EffectManager(MainCanvas game) {
      this.frameRects = new short[][][]
         {
            {{0, 0, 52, 45}, {53, 0, 43, 46}, {97, 9, 7, 7}, {97, 17, 6, 5}, {97, 28, 5, 5}, {97, 34, 6, 6}, {97, 42, 7, 7}, {106, 5, 3, 9}, {104, 16, 5, 13}, {105, 32, 4, 13}},
            {{0, 3, 40, 41}, {40, 0, 48, 48}},
            {{0, 37, 25, 20}, {0, 15, 26, 22}, {0, 0, 10, 10}, {18, 8, 10, 7}},
            {{0, 0, 74, 59}, {76, 0, 60, 59}},
            {{40, 3, 14, 14}, {20, 1, 18, 18}, {0, 0, 19, 21}},
            {{0, 0, 37, 21}, {38, 0, 27, 21}, {4, 22, 32, 23}, {36, 21, 25, 13}, {62, 22, 3, 14}, {59, 36, 6, 10}, {47, 37, 8, 3}, {38, 35, 8, 5}}
         };
      this.frameOffsets = new short[][][][]
         {
            {
               {{0, -23}, {1, 0, -22, -23}},
               {{-2, -23}, {0, 0, -24, -23}},
               {
                  {-6, -24}, {8, 0, -6, -5}, {9, 0, -1, -5}, {7, 0, 3, -4}, {5, 0, -17, 14}, {4, 0, -28, 5}, {2, 0, -15, -24}, {6, 0, 13, 11}, {5, 0, 12, -15}
               }
            },
            {{{0, 0}, {0, 0, 0, 0}}, {{0, 0}, {1, 0, 0, 0}}},
            {{{0, -11}, {0, 0, -14, -11}}, {{-3, -15}, {1, 0, -17, -15}}, {{-3, -18}, {2, 0, -17, -18}, {3, 0, 2, -3}}},
            {{{0, 0}, {0, 0, 0, 0}}, {{0, 0}, {1, 0, 0, 0}}},
            {{{0, 0}, {0, 0, 0, 0}}, {{0, 0}, {1, 0, 0, 0}}, {{0, 0}, {2, 0, 0, 0}}},
            {
               {{-8, -22}, {3, 0, -6, -12}},
               {{-27, -26}, {1, 0, -27, -21}, {4, 0, 0, -13}, {5, 0, 3, -9}, {6, 0, -17, -24}, {7, 0, -25, -26}},
               {{-36, -27}, {0, 0, -36, -27}},
               {{-43, -33}, {2, 0, -43, -33}},
               {{-6, -12}, {3, 2, -6, -12}},
               {{-27, -26}, {1, 2, -27, -21}, {4, 2, 0, -13}, {5, 2, 3, -9}, {6, 2, -17, -24}, {7, 2, -25, -26}},
               {{-36, -27}, {0, 2, -36, -27}},
               {{-43, -33}, {2, 2, -43, -33}}
            }
         };
      this.cellData = new short[][][][]
         {
            {{{0, 0, 0, 0}, {1, 0, 0, 0}, {2, 0, 0, 0}}},
            {{{0, -20, -19, 0}, {1, -24, -24, 0}}},
            {{{0, 0, 0, 0}, {1, 0, 0, 0}, {2, 0, 0, 0}}},
            {{{1, -2, 0, 0}, {1, 2, 0, 0}, {1, -2, 0, 0}, {1, 2, 0, 0}}, {{0, -2, 0, 0}, {0, 2, 0, 0}, {0, -2, 0, 0}, {0, 2, 0, 0}}},
            {{{0, -7, -7, 0}, {1, -8, -8, 0}, {2, -9, -9, 0}}},
            {
               {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}},
               {{4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}, {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}},
               {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}}
            }
         };
      // init must run after the three tables above are built, because it sizes the image array
      // from cellData.
      this.init();
      this.graphics = MainCanvas.graphics;
      this.game = game;
   }

   private void init() {
      this.shortPool = new EffectManager.Effect[this.shortPoolSize];
      this.longPool = new EffectManager.Effect[this.longPoolSize];

      for (int i = 0; i < this.shortPool.length; i++) {
         this.shortPool[i] = new EffectManager.Effect();
         this.shortPool[i].kind = 0;
      }

      for (int i = 0; i < this.longPool.length; i++) {
         this.longPool[i] = new EffectManager.Effect();
         this.longPool[i].kind = 1;
      }

      // One image per sheet; a failed load leaves a null entry, and drawing that sheet would then
      // pass a null image.
      this.images = new Image[this.cellData.length];

      for (int i = 0; i < this.images.length; i++) {
         this.images[i] = this.loadImage(this.effectFiles[i], this.frameRects[i]);
      }
   }

   /**
    * Drops the short pool; none of the short-pool methods may be called afterwards.
    */
   public void release() {
      this.shortPool = null;
   }

   /**
    * Layer 0 fills the primary tables and layer 1 the secondary ones; any other value changes
    * nothing.
    */
   public void setLayerData(byte layer, short[][][] frames, short[][][][] offsets, short[][][][] flags) {
      switch (layer) {
         case 0:
            this.primaryFrames = frames;
            this.primaryOffsets = offsets;
            this.primaryFlags = flags;
            break;
         case 1:
            this.secondaryFrames = frames;
            this.secondaryOffsets = offsets;
            this.secondaryFlags = flags;
      }
   }

   /**
    * Takes the first free slot in the short pool; if all nine are busy the effect is silently not
    * shown. A null velocity keeps the slot's old velocity, which is always zero once an effect has
    * ended.
    */
   public void addEffect(PlayerFighter owner, byte imageIndex, byte animId, short x, short y, short[] velocity) {
      for (int i = 0; i < this.shortPool.length; i++) {
         if (this.shortPool[i] == null || this.shortPool[i].free) {
            this.shortPool[i].start(owner, imageIndex, animId, x, y);
            if (velocity != null) {
               this.shortPool[i].setVelocity(velocity);
            }
            break;
         }
      }
   }

   /**
    * Same first-free search over the long pool; unlike addEffect, the velocity is always applied,
    * so null resets motion to zero.
    */
   public void addLongEffect(PlayerFighter owner, Image sprite, byte setIndex, byte animId, short x, short y, short[] velocity, byte life, byte hitEnabled, int layer) {
      for (int i = 0; i < this.longPool.length; i++) {
         if (this.longPool[i].free) {
            this.longPool[i].start(owner, sprite, setIndex, animId, x, y, life, hitEnabled, layer);
            this.longPool[i].setVelocity(velocity);
            break;
         }
      }
   }

   /**
    * Moves and hit-tests every busy effect; animation frames advance in drawShort and drawLong,
    * not here.
    */
   public void update(TileMap map) {
      for (int i = 0; i < this.shortPool.length; i++) {
         if (this.shortPool[i] != null && !this.shortPool[i].free) {
            this.shortPool[i].update(map);
         }
      }

      for (int i = 0; i < this.longPool.length; i++) {
         if (this.longPool[i] != null && !this.longPool[i].free) {
            this.longPool[i].update(map);
         }
      }
   }

   public void drawShort() {
      this.graphics = MainCanvas.graphics;
      for (int i = 0; i < this.shortPool.length; i++) {
         if (this.shortPool[i] != null && !this.shortPool[i].free) {
            this.shortPool[i].drawFrame();
         }
      }
   }

   public void drawLong() {
      this.graphics = MainCanvas.graphics;
      for (int i = 0; i < this.longPool.length; i++) {
         if (this.longPool[i] != null && !this.longPool[i].free) {
            this.longPool[i].drawFrame();
         }
      }
   }

   public void pauseLong() {
      for (int i = 0; i < this.longPool.length; i++) {
         if (this.longPool[i] != null) {
            this.longPool[i].pause();
         }
      }
   }

   public void resumeLong() {
      for (int i = 0; i < this.longPool.length; i++) {
         if (this.longPool[i] != null) {
            this.longPool[i].resume();
         }
      }
   }

   /**
    * Only the name is used to build the resource path; on failure the error is printed and null is
    * returned.
    */
   private Image loadImage(String name, short[][] rects) {
      Image image = null;
      // Asks the VM to collect garbage before decoding, to make room for the new image.
      System.gc();

      try {
         image = Image.createImage("/effect/" + name);
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(" create " + name + " error !");
      }

      return image;
   }

   /**
    * One pooled effect slot; free marks it reusable, and start fills it for a new run.
    */
   private class Effect {
      private boolean free = true;
      /**
       * Holds the owner's facing, used as a horizontal sign: -1 mirrors the drawing and negates
       * horizontal velocity; 1 is used when there is no owner.
       */
      private byte rate;
      Image sprite;
      short[][] cells;
      private short[][][] frameOffsets;
      private short[][][] frameData;
      private byte frameIndex;
      private byte tick;
      private byte animId;
      /**
       * Frames left to live: counts down to -1 in advanceFrame, and update frees a long effect
       * once it reaches -1; -2 means never count down and free only when the animation wraps.
       */
      private byte life;
      private short vx;
      private short vy;
      private short ax;
      private short ay;
      private short x;
      private short y;
      // 0 = one-shot effect, 1 = looping effect that can hit the opponent
      private byte kind;
      private byte layer;
      byte hitEnabled;
      PlayerFighter owner;
      byte imageIndex;
      /**
       * Remaining hits, taken from the absolute value of column 5 of the first frame; a negative
       * value there marks the last hit as a finishing blow.
       */
      byte hitsLeft;
      /**
       * True while the effect overlaps the opponent; a hit effect stops moving until the overlap
       * ends.
       */
      boolean hit;
      boolean paused;
      int shapeIndex;
      int frameCount;
      int anchorX;
      int flip;
      int cellIndex;
      int flipFlag;
      int[] offset = new int[2];
      int drawX;
      int drawY;

      public Effect(String name, short[][] cells, short[][][] offsets, short[][][] frames) {
      }

      public Effect() {
      }

      /**
       * Picks the frame tables by the owner's side, so those tables must already be set via
       * setLayerData, and setIndex and animId must be in range.
       */
      public void start(PlayerFighter owner, Image sprite, byte setIndex, byte animId, short x, short y, byte life, byte hitEnabled, int layer) {
         switch (owner.getSide()) {
            case 0:
               this.setSprite(sprite, EffectManager.this.primaryFrames[setIndex], EffectManager.this.primaryOffsets[setIndex], EffectManager.this.primaryFlags[setIndex]);
               break;
            case 1:
               this.setSprite(sprite, EffectManager.this.secondaryFrames[setIndex], EffectManager.this.secondaryOffsets[setIndex], EffectManager.this.secondaryFlags[setIndex]);
         }

         this.x = x;
         this.y = y;
         this.frameIndex = 0;
         this.tick = 0;
         this.animId = animId;
         this.life = life;
         this.owner = owner;
         this.free = false;
         this.hit = false;
         this.rate = owner.facing;
         // Must follow setSprite, since it reads the new frameData; for example, a value of -3
         // there gives three hits, the last one a finishing blow.
         this.hitsLeft = (byte)Math.abs(this.frameData[animId][this.frameIndex][5]);
         this.hitEnabled = hitEnabled;
         this.layer = (byte)layer;
         // pauseLong marks every slot, free ones too (the loop pauses the new fight's pool while
         // the battle loads), so a new effect must not inherit the pause.
         this.paused = false;
      }

      /**
       * Short effect from the built-in sheets: imageIndex selects image, rectangles, shapes and
       * animations all at once.
       */
      public void start(PlayerFighter owner, byte imageIndex, byte animId, short x, short y) {
         this.imageIndex = imageIndex;
         this.setSprite(
            EffectManager.this.images[imageIndex],
            EffectManager.this.frameRects[imageIndex],
            EffectManager.this.frameOffsets[imageIndex],
            EffectManager.this.cellData[imageIndex]
         );
         this.x = x;
         this.y = y;
         this.frameIndex = 0;
         this.tick = 0;
         this.animId = animId;
         // A short effect with no owner never mirrors.
         if (owner != null) {
            this.owner = owner;
            this.rate = owner.facing;
         } else {
            this.rate = 1;
         }

         this.free = false;
      }

      private void setSprite(Image sprite, short[][] cells, short[][][] frameOffsets, short[][][] frameData) {
         this.sprite = sprite;
         this.cells = cells;
         this.frameOffsets = frameOffsets;
         this.frameData = frameData;
         this.frameIndex = 0;
      }

      /**
       * velocity is {vx, ax, vy, ay}; the horizontal pair is multiplied by rate, so velocity {4,
       * 1, 0, 0} for an owner facing -1 gives vx = -4 and ax = -1.
       */
      private void setVelocity(short[] velocity) {
         if (velocity == null) {
            this.vx = 0;
            this.ax = 0;
            this.vy = 0;
            this.ay = 0;
         } else {
            this.vx = (short)(this.rate * velocity[0]);
            this.ax = (short)(this.rate * velocity[1]);
            this.vy = velocity[2];
            this.ay = velocity[3];
         }
      }

      /**
       * Nothing moves or hits while the game is frozen or the effect is paused.
       */
      public void update(TileMap map) {
         if (!MainCanvas.frozen && !this.paused) {
            // Acceleration is added before moving: with vx = -4 and ax = -1, the first update
            // moves x by -5.
            if (!this.hit) {
               this.vx += this.ax;
               this.x += this.vx;
               this.vy += this.ay;
               this.y += this.vy;
            }

            // Short effects only move; freeing them is left to advanceFrame.
            if (this.kind == 0) {
               return;
            }

            // An effect that has used all its hits ends, unless its life is -2, which keeps it
            // alive until its animation wraps.
            if (this.hitsLeft < 1 && this.life > -2) {
               this.free = true;
            }

            if (this.x < -30 || this.x > map.getCameraRight() || this.y > TileMap.cameraY + 320 + 50 || this.life == -1) {
               this.free = true;
               this.life = -1;
               this.setVelocity(null);
            }

            // The hit test is skipped while the opponent's state is 9.
            if (this.hitEnabled != 0 && this.owner.opponent.getState() != 9) {
               short[] box = this.computeBox();
               short[] targetBox = this.owner.opponent.getHitBox(2, this.owner.opponent.facing);
               // A zero-width box or no hits left counts as no overlap and clears hit, so the
               // effect starts moving again.
               if (this.hitsLeft <= 0 || box[0] == box[2] || !PlayerFighter.overlaps(box[0], box[1], box[2], box[3], targetBox[0], targetBox[1], targetBox[2], targetBox[3])) {
                  this.hit = false;
                  return;
               }

               // A hit is spent on every overlapping update, but damage and its effects are
               // applied only on updates where tick is 0.
               this.hitsLeft--;
               this.hit = true;
               if (this.tick == 0) {
                  // Damage type comes from column 4 of the current frame.
                  byte damageType = (byte)this.frameData[this.animId][this.frameIndex][4];
                  short[] zeroVelocity = new short[4];
                  short[] center = PlayerFighter.intersectCenter(box, targetBox);
                  if (damageType == -4) {
                     damageType = 8;
                  }

                  // The hit that uses up the last of a negative hit count becomes a finishing
                  // blow, typed -1, or -3 when the owner's roleIndex is 3.
                  if (this.hitsLeft < 1 && this.frameData[this.animId][this.frameIndex][5] < 0) {
                     damageType = -1;
                     if (this.owner.roleIndex == 3) {
                        damageType = -3;
                     }
                  }

                  // takeDamage's boolean picks the feedback: true shows a hurt flash (sheet 1)
                  // plus sparks, false shows a guard effect (sheet 4).
                  if (this.owner.opponent.takeDamage(damageType, this.layer, false)) {
                     // Random offsets are in -9..9, because Java's remainder keeps the sign of
                     // nextInt().
                     EffectManager.this.addEffect(
                        null,
                        (byte)1,
                        (byte)0,
                        (short)(center[0] + MainCanvas.random.nextInt() % 10),
                        (short)(center[1] + MainCanvas.random.nextInt() % 10),
                        zeroVelocity
                     );
                     // The -3 finishing blow adds three sheet-0 effects around the effect's own
                     // position and the sheet-3 effect with animation 1.
                     if (damageType == -3) {
                        EffectManager.this.addEffect(null, (byte)0, (byte)0, (short)(this.x + 20), (short)(this.y - 10), zeroVelocity);
                        EffectManager.this.addEffect(null, (byte)0, (byte)0, (short)(this.x + 5), (short)(this.y + 5), zeroVelocity);
                        EffectManager.this.addEffect(null, (byte)0, (byte)0, (short)(this.x + 25), (short)(this.y + 5), zeroVelocity);
                        EffectManager.this.addEffect(
                           null, (byte)3, (byte)1, (short)(center[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(center[1] + MainCanvas.random.nextInt() % 10 - 80), zeroVelocity
                        );
                     } else if (this.frameData[this.animId][this.frameIndex][4] == -4) {
                        EffectManager.this.addEffect(
                           null, (byte)0, (byte)0, (short)(this.x + MainCanvas.random.nextInt() % 7), (short)(this.y + MainCanvas.random.nextInt() % 7), zeroVelocity
                        );
                        EffectManager.this.addEffect(
                           null, (byte)3, (byte)1, (short)(center[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(center[1] + MainCanvas.random.nextInt() % 10 - 80), zeroVelocity
                        );
                     } else if (this.hitsLeft < 1 && this.frameData[this.animId][this.frameIndex][5] < 0) {
                        EffectManager.this.addEffect(
                           null, (byte)3, (byte)1, (short)(center[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(center[1] + MainCanvas.random.nextInt() % 10 - 80), zeroVelocity
                        );
                     } else {
                        // An ordinary hit uses sheet 3 animation 0, placed about 20 px left of and
                        // 80 px above the overlap center.
                        EffectManager.this.addEffect(
                           null, (byte)3, (byte)0, (short)(center[0] + (MainCanvas.random.nextInt() % 10 - 20)), (short)(center[1] + MainCanvas.random.nextInt() % 10 - 80), zeroVelocity
                        );
                     }
                  } else {
                     EffectManager.this.addEffect(
                        null,
                        (byte)4,
                        (byte)0,
                        (short)(center[0] + MainCanvas.random.nextInt() % 10),
                        (short)(center[1] + MainCanvas.random.nextInt() % 10),
                        zeroVelocity
                     );
                  }
               }
            }
         }
      }

      public void pause() {
         this.paused = true;
      }

      public void resume() {
         this.paused = false;
      }

      /**
       * Returns {left, top, right, bottom} in world space. For example, a box entry {-10, -40, 30,
       * 0} has centerX 10, so left = x + dx - 20 and right = x + dx + 20.
       */
      public short[] computeBox() {
         short shape = this.frameData[this.animId][this.frameIndex][0];
         short boxLeft = this.frameOffsets[shape][this.frameOffsets[shape].length - 2][0];
         // Centers the box horizontally on the effect's x, matching the anchor drawFrame uses for
         // long effects.
         int centerX = boxLeft + (this.frameOffsets[shape][this.frameOffsets[shape].length - 2][2] - boxLeft) / 2;
         int left = this.frameOffsets[shape][this.frameOffsets[shape].length - 2][0] - centerX + this.x + this.frameData[this.animId][this.frameIndex][1];
         // Vertical edges are measured from the shape's anchor y, as in drawFrame.
         int top = this.frameOffsets[shape][this.frameOffsets[shape].length - 2][1]
            - this.frameOffsets[shape][0][1]
            + this.y
            + this.frameData[this.animId][this.frameIndex][2];
         int right = this.frameOffsets[shape][this.frameOffsets[shape].length - 2][2] - centerX + this.x + this.frameData[this.animId][this.frameIndex][1];
         int bottom = this.frameOffsets[shape][this.frameOffsets[shape].length - 2][3]
            - this.frameOffsets[shape][0][1]
            + this.y
            + this.frameData[this.animId][this.frameIndex][2];
         short[] box = new short[4];
         box[0] = (short)left;
         box[2] = (short)right;
         box[1] = (short)top;
         box[3] = (short)bottom;
         return box;
      }

      /**
       * Draws every cell of the current shape, then advances the animation; once frameIndex runs
       * past the animation, nothing is drawn or advanced.
       */
      private void drawFrame() {
         if (this.frameIndex < this.frameData[this.animId].length) {
            this.shapeIndex = this.frameData[this.animId][this.frameIndex][0];
            this.frameCount = this.frameOffsets[this.shapeIndex].length;
            this.anchorX = this.frameOffsets[this.shapeIndex][0][0];
            if (this.kind != 0) {
               // the last two entries hold the hit box, not drawable cells
               this.frameCount -= 2;
               short boxLeft = this.frameOffsets[this.shapeIndex][this.frameOffsets[this.shapeIndex].length - 2][0];
               this.anchorX = boxLeft + (this.frameOffsets[this.shapeIndex][this.frameOffsets[this.shapeIndex].length - 2][2] - boxLeft) / 2;
            }

            // Transform 2 is the MIDP mirror transform.
            this.flip = 0;
            if (this.rate == -1) {
               this.flip = 2;
            }

            for (int i = 1; i < this.frameCount; i++) {
               this.cellIndex = this.frameOffsets[this.shapeIndex][i][0];
               this.flipFlag = this.frameOffsets[this.shapeIndex][i][1];
               // Cell positions are relative to the shape's anchor.
               this.offset[0] = this.frameOffsets[this.shapeIndex][i][2] - this.anchorX;
               this.offset[1] = this.frameOffsets[this.shapeIndex][i][3] - this.frameOffsets[this.shapeIndex][0][1];
               if (this.flip == 2) {
                  // Mirroring reflects the cell about the anchor and shifts it by the cell width.
                  // For example, the downsmoke shape 2 cell {2, 0, -17, -18} with anchor (-3, -18)
                  // has offset x -14, or 14 - 10 = 4 when flipped, since that cell is 10 wide.
                  this.offset[0] = 0 - this.offset[0] - this.cells[this.cellIndex][2];
               }

               this.drawX = this.offset[0] + this.x + this.frameData[this.animId][this.frameIndex][1];
               this.drawY = this.offset[1] + this.y + this.frameData[this.animId][this.frameIndex][2];
               // XOR lets a cell that is already mirrored in the table be mirrored back when the
               // effect faces -1; anchor 20 is TOP|LEFT.
               EffectManager.this.graphics
                  .drawRegion(
                     this.sprite,
                     this.cells[this.cellIndex][0],
                     this.cells[this.cellIndex][1],
                     this.cells[this.cellIndex][2],
                     this.cells[this.cellIndex][3],
                     this.flipFlag ^ this.flip,
                     this.drawX,
                     this.drawY,
                     20
                  );
            }

            // Animation, like movement, halts while frozen or paused, but the current frame is
            // still drawn.
            if (!MainCanvas.frozen && !this.paused) {
               this.advanceFrame();
            }
         }
      }

      private void advanceFrame() {
         if (this.life > -1) {
            this.life--;
         }

         // A frame lasts duration + 1 draws: with duration 0, tick 0 already passes the test, so
         // the frame advances on every draw.
         if (this.tick++ >= this.frameData[this.animId][this.frameIndex][3]) {
            this.tick = 0;
            this.frameIndex++;
            if (this.frameIndex > this.frameData[this.animId].length - 1) {
               // Long effects loop back to frame 0 and end there only when life is -2; other long
               // effects end through update. Short effects end after their last frame.
               if (this.kind == 1) {
                  this.frameIndex = 0;
                  if (this.life == -2) {
                     this.free = true;
                     this.setVelocity(null);
                  }
               } else {
                  this.free = true;
                  this.setVelocity(null);
               }
            }
         }
      }
   }
}
