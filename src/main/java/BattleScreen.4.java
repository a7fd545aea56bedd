/*
 * Draws the screens around a battle: ScorePanel shows a world score or win count digit by digit,
 * or in mode 2 a role portrait with an animated stack of diamonds; ChallengeDialog asks whether to
 * continue and maps two soft keys to state switches; SlideEffect slides the player's and rival's
 * portraits in from opposite edges, then plays a burst and lights before switching state. All
 * three draw through the shared graphics and canvas fields. They share the lazily loaded sheets
 * bgImage and bgImage2, cut by the rectangle tables below. Every animation steps one counter per
 * paint call, so its pace follows the paint rate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {

    public static final byte IDLE = 0;
    public static final byte HEAL = 4;
    public static final byte ACTION_LEFT = 6;
    public static final byte ACTION_DOWN = 8;
    public static final byte ACTION_RIGHT = 11;
    public static final byte ACTION_CONFIRM = 12;
    public static final byte DEFEAT = 24;

    /**
     * Every drawRegion call below goes through this field, so it must hold the current Graphics
     * before any paint method runs.
     */
    Graphics graphics;
    /**
     * Must be set before any inner class is constructed, because their constructors load images
     * through it.
     */
    MainCanvas canvas;
    private final short[] cellSizes = {17, 10, 10, 17};

    Image[] iconImages;
    Image[] sideImages;

    public static final byte MODE_SINGLE = 2;
    public static final byte MODE_MULTI = 6;

    private byte selectedIndex;

    /**
     * Source rectangles {x, y, width, height} in bgImage, picked by the first entry of each
     * smallFrames piece.
     */
    int[][] diamondRegions = {
        {0, 0, 8, 11},
        {1, 11, 9, 12},
        {8, 0, 7, 10},
        {15, 0, 7, 10},
        {10, 11, 9, 12},
        {19, 12, 7, 10},
    };

    /**
     * Small-diamond sheet, loaded once by the first ScorePanel created in mode 2 and reused by
     * later ones.
     */
    Image bgImage;

    byte focusIndex;

    /**
     * Source rectangles {x, y, width, height} in bgImage2, picked by the first entry of each
     * effectFrames piece.
     */
    int[][] spriteRects = {
        {0, 0, 52, 45},
        {53, 0, 43, 46},
        {97, 9, 7, 7},
        {97, 17, 6, 5},
        {97, 28, 5, 5},
        {97, 34, 6, 6},
        {97, 42, 7, 7},
        {106, 5, 3, 9},
        {104, 16, 5, 13},
        {105, 32, 4, 13},
    };

    /**
     * Burst sprite sheet shared by ScorePanel and SlideEffect; whichever loads first fills it, and
     * releaseChangeImage empties it so the next loader fetches it again.
     */
    Image bgImage2;
    short tick;

    class ScorePanel {
        /**
         * Modes 0 and 1 pick the number that splitDigits shows; any other mode builds the diamond
         * frame tables instead, and outer MODE_SINGLE (2) equals MODE_THIRD here.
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

                if (mode == MODE_SINGLE) {
                    if (bgImage == null) {
                        bgImage = canvas.loadImageOrNull("/UI/sdiamond.thumb");
                    }

                    diamondImage = canvas.loadImageOrNull("/UI/bdiamond.thumb");
                }

                // With roleGroup 1 the portrait is loaded from a .thumb and .date pair, using the
                // width and height for roleIndex % 6; otherwise it is a plain image numbered
                // roleIndex + 1.
                roleImage = (MainCanvas.roleGroup == 1) ?
                            MainCanvas.loadRoleImage("/role/h" + (MainCanvas.roleIndex % 6 + 1) + "1.thumb",
                                                     "/role/h" + (MainCanvas.roleIndex % 6 + 1) + "1.date",
                                                     roleWidths[MainCanvas.roleIndex % 6],
                                                     roleHeights[MainCanvas.roleIndex % 6], (byte) 0)
                            : canvas.loadImageOrNull("/role/h" + (MainCanvas.roleIndex + 1) + "1.thumb");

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
                score = canvas.worldScore;
            } else if (mode == MODE_SECOND) {
                score = MainCanvas.winCount;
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
            MainCanvas.log(" wdhcanvas.all_score = " + score + " numberbit =  " + digitCount);

            // digits[0] is the lowest decimal place
            int remaining = score;
            // Treating pow(10, n) as ten to the n, 305 gives 5 % 10 = 5, then 300 % 100 = 0, then
            // 300 % 1000 / 100 = 3, so digits is {5, 0, 3}.
            for (int i = 0; i < digits.length; i++) {
                digits[i] = remaining % MainCanvas.pow(10, i + 1);
                remaining -= digits[i];

                digits[i] /= MainCanvas.pow(10, i);
                MainCanvas.log(" number[" + i + "] = " + digits[i]);
            }
        }

        /**
         * Mode 2 draws the portrait and diamond stack from the first paint; other modes wait until
         * frame passes 4 before drawing the score.
         */
        public void paint() {
            MainCanvas.painter.beginPaint();

            if (mode == MODE_SINGLE) {
                // Places the portrait at x 35, centered in a 320-pixel height and moved 10 pixels
                // down.
                MainCanvas.drawImage(roleImage, 35, (320 - roleImage.getHeight()) / 2 + 10, 20, 0);
                // The diamond count comes from canvas.roleDiamonds at roleIndex + roleGroup * 6.
                drawFrameStack(canvas.roleDiamonds[MainCanvas.roleIndex + MainCanvas.roleGroup * 6], 130, (320 - roleImage.getHeight()) / 2 + 30);
            } else if (frame > 4) {
                drawScore();
            }

            // frame++ yields the old value, so frame grows by one each paint until the old value
            // is 101, then resets to 12. That lies past the burst window of 9 to 11, so the burst
            // plays only once.
            frame = frame++ > 100 ? (byte) (9 + effectFrames.length) : frame;

            MainCanvas.painter.endPaint();
        }

        private void drawScore() {
            if (mode == MODE_FIRST) {
                canvas.drawText("云游世界得分", 66, 77, 20, 0, 16773260, true);

                if (MainCanvas.winCount > canvas.rankLevels.length - 1) {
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
                                                x - 5 + effectFrames[frame % effectFrames.length][dst][0],
                                                y - 15 + effectFrames[frame % effectFrames.length][dst][0], 20);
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
                                        x + dst * 16 - 23 + effectFrames[fxFrame % effectFrames.length][i][0],
                                        y + page * 14 - 30 + effectFrames[fxFrame % effectFrames.length][i][0], 20);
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
                                        x + effectFrames[spinStatus][dst][0], y + effectFrames[spinStatus][dst][0], 20);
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

    boolean active;

    class ChallengeDialog {
        public ChallengeDialog() {
            initialize();
        }

        private void initialize() {
            reset();
        }

        public void reset() {
        }

        public void showPrompt() {
            MainCanvas.painter.beginPaint();

            canvas.drawText("是否继续挑战？", 66, 160, 20, 0, 16773260, true);

            MainCanvas.painter.endPaint();
            // Unlike the other paint methods, this one also flushes, so the prompt shows as soon
            // as it is drawn.
            MainCanvas.painter.flush();
        }

        public void handleKey(int key) {
            // Both handled keys stop the audio before switching, and differ only in the second and
            // third switchState arguments; any other key does nothing.
            switch (key) {
                case -22:
                    canvas.audio.stop();
                    canvas.switchState((byte) 1, (byte) 6, (byte) 0x10, true, true);
                    break;
                case -21:
                    canvas.audio.stop();
                    canvas.switchState((byte) 1, (byte) 5, (byte) 0x01, true, true);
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

                roleImage = (MainCanvas.roleIndex > 5) ?
                            MainCanvas.loadRoleImage("/role/h" + (MainCanvas.roleIndex % 6 + 1) + "1.thumb",
                                                     "/role/h" + (MainCanvas.roleIndex % 6 + 1) + "1.date",
                                                     roleWidths[MainCanvas.roleIndex % 6],
                                                     roleHeights[MainCanvas.roleIndex % 6], (byte) 0)
                            : canvas.loadImageOrNull("/role/h" + (MainCanvas.roleIndex + 1) + "1.thumb");

                rivalImage = (MainCanvas.rivalRoleIndex > 5) ?
                            MainCanvas.loadRoleImage("/role/h" + (MainCanvas.rivalRoleIndex % 6 + 1) + "1.thumb",
                                                     "/role/h" + (MainCanvas.rivalRoleIndex % 6 + 1) + "1.date",
                                                     roleWidths[MainCanvas.rivalRoleIndex % 6],
                                                     roleHeights[MainCanvas.rivalRoleIndex % 6], (byte) 0)
                            : canvas.loadImageOrNull("/role/h" + (MainCanvas.rivalRoleIndex + 1) + "1.thumb");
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
                canvas.switchState((byte) 0, (byte) 0x01, (byte) 0xff, true, true);
                return;
            }

            step++;
        }

        public void paint() {
            MainCanvas.painter.beginPaint();

            // frameIndex has been increased by earlier paints, so with one paint per step, step 6
            // shows lightImages[0] and step 7 onward shows lightImages[1].
            if (step > 5) {
                MainCanvas.drawImage(lightImages[frameIndex - 1], anchorX - lightImages[frameIndex - 1].getWidth() / 2, anchorY - lightImages[frameIndex - 1].getHeight() / 2, 20, 0);
                MainCanvas.drawImage(bannerImage, anchorX - iconImages[1].getWidth() / 2, anchorY - iconImages[1].getHeight() / 2, 20, 0);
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

}
