/*
 * Fight data: the arena size and the fighter tables handed to PlayerFighter.load. All six roles
 * share one set of tables; they differ only in their sheet /role/<n>.thumb (512x512) and the
 * palette swaps of roles 6..11. Part coordinates are relative to the feet centre: origin row 0 is
 * {-23, -34}, so in the fight the 46 x 34 sprite box starts at (posX, posY) and the feet stand on
 * posY + 34, while the podium draws the same parts round its role origins.
 */
public class LevelData {
    MainCanvas canvas;

    /** Part rects of the last loadTables. */
    short[][] rects;

    /** Sprite frames of the last loadTables. */
    short[][][] frames;

    /** Sprite box width (the halfWidth of PlayerFighter) and height. */
    final int boxWidth = 46;
    final int boxHeight = 34;

    /**
     * Source rects {x, y, w, h} in the role sheet: pose i is the 60 x 56 cell at column i % 8 and
     * row i / 8 of a 64 px grid.
     */
    final short[][] partRects = {
        {0, 0, 60, 56}, {64, 0, 60, 56}, {128, 0, 60, 56}, {192, 0, 60, 56}, {256, 0, 60, 56}, {320, 0, 60, 56}, {384, 0, 60, 56}, {448, 0, 60, 56},
        {0, 64, 60, 56}, {64, 64, 60, 56}, {128, 64, 60, 56}, {192, 64, 60, 56}, {256, 64, 60, 56}, {320, 64, 60, 56}, {384, 64, 60, 56}, {448, 64, 60, 56},
        {0, 128, 60, 56}, {64, 128, 60, 56}, {128, 128, 60, 56}, {192, 128, 60, 56}
    };

    /**
     * Sprite frames: {origin}, {attack box}, {body box}, then parts {rect, transform, x, y}. A
     * zero-width attack box never hits; the hold frames 15 and 16 have a zero-width body box so
     * the held fighter is not pushed away.
     */
    final short[][][] spriteFrames = {
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {0, 0, -30, -56}},         // 0 stand
        {{-23, -34}, {0, 0, 0, 0}, {-13, -53, 13, 0}, {1, 0, -30, -56}},         // 1 stand, breathing
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {2, 0, -30, -56}},         // 2 walk
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {3, 0, -30, -56}},         // 3 walk
        {{-23, -34}, {0, 0, 0, 0}, {-14, -44, 14, 0}, {4, 0, -30, -56}},         // 4 crouch
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, -4}, {5, 0, -30, -56}},        // 5 in the air
        {{-23, -34}, {0, -30, 34, 10}, {-13, -54, 13, -4}, {6, 0, -30, -56}},    // 6 air kick
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {7, 0, -30, -56}},         // 7 wind-up
        {{-23, -34}, {6, -46, 38, -32}, {-13, -54, 13, 0}, {8, 0, -30, -56}},    // 8 punch
        {{-23, -34}, {6, -30, 42, -14}, {-13, -54, 13, 0}, {9, 0, -30, -56}},    // 9 kick
        {{-23, -34}, {4, -62, 32, -36}, {-13, -54, 13, 0}, {10, 0, -30, -56}},   // 10 uppercut
        {{-23, -34}, {4, -50, 44, -20}, {-13, -54, 13, 0}, {11, 0, -30, -56}},   // 11 heavy blow
        {{-23, -34}, {0, 0, 0, 0}, {-13, -52, 13, 0}, {12, 0, -30, -56}},        // 12 hurt
        {{-23, -34}, {0, 0, 0, 0}, {-26, -14, 26, 0}, {13, 0, -30, -56}},        // 13 lying down
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {14, 0, -30, -56}},        // 14 guard
        {{-23, -34}, {0, 0, 0, 0}, {0, -40, 0, -40}, {15, 0, -30, -56}},         // 15 grab (hold)
        {{-23, -34}, {-10, -50, 60, 0}, {0, -40, 0, -40}, {16, 0, -30, -56}},    // 16 throw (hold)
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {17, 0, -30, -56}},        // 17 cast
        {{-23, -34}, {0, 0, 0, 0}, {-13, -54, 13, 0}, {18, 0, -30, -56}},        // 18 power up
        {{-23, -34}, {4, -54, 46, -10}, {-13, -54, 13, 0}, {19, 0, -30, -56}}    // 19 super strike
    };

    /**
     * Animations: frames {sprite, dx, dy, duration[, transform, anchored]}. 0 idle, 1 walk, 2 jump,
     * 3 chain hit 5, 4 jump attack, 5/6/7 chain hits 1-3, 8 hurt, 9 down, 10 guard, 11 chain hit
     * 4, 12/13 thrown off the wall, 14 far special, 15 near special (hold), 16/17 super A strike
     * and finisher, 18 super B cast, 19 super wind-up.
     */
    final short[][][] animations = {
        {{0, 0, 0, 4}, {1, 0, 0, 4}},
        {{2, 0, 0, 1}, {3, 0, 0, 1}},
        {{4, 0, 0, 0}, {5, 0, 0, 20}},
        {{7, 0, 0, 1}, {11, 0, 0, 2}, {11, 0, 0, 1}, {0, 0, 0, 1}},
        {{6, 0, 0, 1}, {6, 0, 0, 1}},
        {{7, 0, 0, 0}, {8, 0, 0, 1}, {7, 0, 0, 0}},
        {{7, 0, 0, 0}, {8, 4, 0, 1}, {7, 0, 0, 0}},
        {{7, 0, 0, 0}, {9, 0, 0, 2}, {0, 0, 0, 0}},
        {{12, 0, 0, 1}},
        {{13, 0, 0, 1}},
        {{14, 0, 0, 1}},
        {{4, 0, 0, 0}, {10, 0, -4, 2}, {0, 0, 0, 0}},
        {{12, 0, 0, 1}, {13, 0, 0, 1}},
        {{12, 0, 0, 1}, {13, 0, 0, 1}},
        {{17, 0, 0, 1}, {17, 0, 0, 1}, {17, 0, 0, 3}},
        {{15, -40, 0, 1, 0, 1}, {16, -30, 0, 2, 0, 1}, {0, 0, 0, 2}},
        {{19, 0, 0, 0}, {19, 0, 0, 1}, {11, 0, 0, 1}},
        {{10, 0, -6, 1}, {10, 0, -6, 2}, {0, 0, 0, 1}},
        {{17, 0, 0, 1}, {17, 0, 0, 1}, {17, 0, 0, 3}},
        {{18, 0, 0, 2}, {18, 0, 0, 2}}
    };

    /**
     * Actions {hit row, animation, dx, dy, hit counter, damage code, damage}. Groups: 0 attack
     * chain, 1 super on key 57, 2 super on key 55, 3 far special, 4 near special (throw).
     */
    final byte[][][] actions = {
        {{-1, 5, 0, 0, 2, 3, 1}, {-1, 6, 1, 0, 2, 3, 1}, {-1, 7, 1, 0, 2, 4, 2}, {-1, 11, 0, 0, 2, -8, 2}, {-1, 3, 2, 0, 2, -1, 3}},
        {{-1, 19, 0, 0, 1, 0, 1}, {1, 16, 3, 0, 1, 4, 2}, {1, 16, 3, 0, 1, 4, 2}, {1, 17, 3, 0, 1, -1, 3}},
        {{-1, 19, 0, 0, 1, 0, 1}, {2, 18, 0, 0, 1, 5, 3}, {2, 18, 0, 0, 1, 5, 3}, {2, 18, 0, 0, 1, 5, 3}},
        {{0, 14, 0, 0, 1, 6, 2}},
        {{-1, 15, 0, 0, 1, -3, 4}}
    };

    /**
     * Hit rows {frame, kind, animation, set or sheet, dx, dy, vx, ax, vy, ay, life, damage}: kind 1
     * is a long effect from the role sheet, kind 0 a short effect from the built-in sheets.
     */
    final byte[][][] hits = {
        {{1, 1, 0, 0, 20, 0, 8, 1, 0, 0, 30, 3}},
        {{0, 0, 0, 5, -10, 30, 0, 0, 0, 0, 0, 0}},
        {{1, 1, 0, 1, 24, 4, 6, 1, 0, 0, 40, 3}}
    };

    /** Long-effect cells {x, y, w, h} in the role sheet: set 0 small ball, set 1 big ball. */
    final short[][][] effectCells = {
        {{0, 192, 24, 24}, {24, 192, 24, 24}},
        {{48, 192, 40, 40}, {88, 192, 40, 40}}
    };

    /** Long-effect shapes: {anchor}, cells {cell, transform, x, y}, {hit box}, {unused}. */
    final short[][][][] effectShapes = {
        {{{0, 0}, {0, 0, -12, -12}, {-12, -12, 12, 12}, {0, 0, 0, 0}}, {{0, 0}, {1, 0, -12, -12}, {-12, -12, 12, 12}, {0, 0, 0, 0}}},
        {{{0, 0}, {0, 0, -20, -20}, {-20, -20, 20, 20}, {0, 0, 0, 0}}, {{0, 0}, {1, 0, -20, -20}, {-20, -20, 20, 20}, {0, 0, 0, 0}}}
    };

    /**
     * Long-effect animations {shape, dx, dy, duration, damage type, hits}: the small ball hits
     * once with a push of 6, the big one three times, the last a knock-down.
     */
    final short[][][][] effectAnims = {
        {{{0, 0, 0, 0, 6, 1}, {1, 0, 0, 0, 6, 1}}},
        {{{0, 0, 0, 0, 0, -3}, {1, 0, 0, 0, 0, -3}}}
    };

    /** Podium poses {sprite, dx, dy, delay}: 0 the champion, 1 the runners-up. */
    final byte[][][] podiumPoses = {
        {{18, 0, 0, 3}, {0, 0, 0, 3}},
        {{0, 0, 0, 4}, {1, 0, 0, 4}}
    };

    public LevelData(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * A 480 px arena, two screens wide, with the feet line at mapHeight + 34; the camera starts
     * centred, where PlayerFighter.reset places the fighters.
     */
    public void loadMap() {
        TileMap.mapWidth = 480;
        TileMap.mapHeight = 200;
        this.canvas.tileMap.centerCamera();
    }

    /** The player, side 0, 10 px inside the left edge of the centred view, facing right. */
    public void loadThumbs(byte role) {
        loadTables(role % 6);
        this.canvas.playerOne.setPosition((short) TileMap.mapHeight, (short) (10 + (TileMap.mapWidth - TileMap.viewWidth) / 2), PlayerFighter.FACE_RIGHT);
        this.canvas.playerOne.load(PlayerFighter.SIDE_PLAYER, (role % 6) + ".thumb", null, this.rects, this.frames, this.animations, this.effectCells, this.effectShapes, this.effectAnims, this.actions, this.hits, this.boxWidth, this.boxHeight);
    }

    /** The opponent, side 1, boxWidth + 10 px inside the right edge of the view, facing left. */
    public void loadEnemyThumbs(byte role) {
        loadTables(role % 6);
        this.canvas.playerTwo.setPosition((short) TileMap.mapHeight, (short) (-this.boxWidth - 10 + (TileMap.mapWidth - TileMap.viewWidth) / 2 + TileMap.viewWidth), PlayerFighter.FACE_LEFT);
        this.canvas.playerTwo.load(PlayerFighter.SIDE_ENEMY, (role % 6) + ".thumb", null, this.rects, this.frames, this.animations, this.effectCells, this.effectShapes, this.effectAnims, this.actions, this.hits, this.boxWidth, this.boxHeight);
    }

    /** Every role uses the same part rects and sprite frames. */
    public void loadTables(int role) {
        this.rects = this.partRects;
        this.frames = this.spriteFrames;
    }

    public short[][] getRects() {
        return this.rects;
    }

    public short[][][] getFrameOffsets() {
        return this.frames;
    }

    public byte[][][] getFrameLinks(int role) {
        return this.podiumPoses;
    }
}
