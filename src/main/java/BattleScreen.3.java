/*
 * Holds the battle screen's drawing state and four inner helpers: a continue-challenge prompt
 * whose two softkeys switch screens, a purchase and reward result handler that grants items and
 * deducts costs through canvas.addItem, an intro scene that assembles an emcee from sprite regions
 * and steps through a frame table, and a ranking menu with three score pages. The intro reads the
 * outer boundX and bonusValue as frame-table row and column, and reads emceeX, emceeTargetX and
 * emceeY for position. The intro and the ranking menu share arrowImage and load it lazily. The
 * ranking menu must run initPage before loading head images, because initPage reallocates
 * headIndices and scores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    public static final byte HEAL = 4;
    public static final byte ESCAPE = 5;
    public static final byte ACTION_LEFT = 6;
    public static final byte ID_SELECT = 7;
    public static final byte ACTION_DOWN = 8;
    public static final byte ACTION_RIGHT = 11;
    public static final byte ACTION_CONFIRM = 12;
    public static final byte COUNTER = 21;
    public static final byte ACTION_MENU = 18;
    public static final byte ITEM_BACK = 23;
    public static final byte ACTION_HELP = 19;

    Graphics graphics;
    MainCanvas canvas;
    TileMap background;
    BananaGame game;
    StatusBar hud;
    private final short[] cellSizes = { 17, 10, 10, 17 };
    /**
     * Only its parity is read here: frameTick % 2 shifts the ranking arrows and the row marker by
     * one pixel.
     */
    private byte frameTick;
    Image[] iconImages;
    Image[] sideImages;
    public static final byte MODE_SINGLE = 2;
    public static final byte MAX_ROWS = 4;
    Image arrowImage;
    byte previousState;

    int[][] spriteRects = { { 0, 0, 52, 45 }, { 53, 0, 43, 46 }, { 97, 9, 7, 7 }, { 97, 17, 6, 5 }, { 97, 28, 5, 5 }, { 97, 34, 6, 6 }, { 97, 42, 7, 7 }, { 106, 5, 3, 9 }, { 104, 16, 5, 13 }, { 105, 32, 4, 13 } };

    /**
     * The intro scene uses this as the row index into frameTable.
     */
    short boundX;
    /**
     * The intro scene uses this as the column index within the current frameTable row.
     */
    short bonusValue;
    short emceeX;
    /**
     * The intro's text box is drawn only while emceeX equals this value.
     */
    short emceeTargetX;
    short emceeY = 260;
    /**
     * When set, handleResult clears the item lock and calls deactivate before reporting the
     * result.
     */
    boolean active;

    class ChallengeDialog {
        public ChallengeDialog() {
            initialize();
        }

        private void initialize() {
            reset();
        }

        public void reset() { }

        /**
         * Background, text, softkeys and border are drawn in that order, so each later layer
         * paints over the earlier ones.
         */
        public void showPrompt() {
            MainCanvas.ui.drawBackground();
            canvas.drawText("\u662f\u5426\u7ee7\u7eed\u6311\u6218\uff1f", 66, 160, 20, 0, 0xfff08c, true);
            MainCanvas.ui.drawSoftkeys();
            MainCanvas.ui.drawBorder();
        }

        /**
         * Only key codes -21 and -22 are handled. Both stop the sound before switching so it does
         * not carry into the next screen, and they differ only in the switchScreen arguments.
         */
        public void handleKey(int key) {
            switch (key) {
                case -21:
                    canvas.sound.stop();
                    canvas.switchScreen((byte) 1, (byte) 5, (byte) 1, true, true);
                    break;

                case -22:
                    canvas.sound.stop();
                    canvas.switchScreen((byte) 1, (byte) 6, (byte) 16, true, true);
                    break;
            }
        }
    }

    class ItemData {
        byte rewardType;
        boolean confirmMode;
        Image cardIcon1;
        Image cardIcon2;
        byte busy;
        int[] costs;
        int[] amounts;
        boolean locked;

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
                        canvas.addItem(0, 1000, false);
                    }
                    return;

                case 1:
                    if (!confirmMode) break;
                    if (success) {
                        showMessage("\u6210\u529f\u83b7\u5f9710\u5f20\u6218\u6597\u5361\uff01", false);
                        canvas.addItem(1, 10, false);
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
                        canvas.addItem(3, 1, false);
                        // Cost indices run one below the item type, so type 3 uses costs[2]; type
                        // 4 uses costs[3] and type 5 uses costs[4] below.
                        canvas.addItem(0, -costs[2], false);
                        return;
                    }
                    break;

                case 4:
                    if (!confirmMode) break;
                    if (success) {
                        canvas.addItem(4, 1, false);
                        canvas.addItem(0, -costs[3], false);
                        return;
                    }
                    break;

                case 5:
                    if (!confirmMode) break;
                    if (success) {
                        canvas.addItem(5, 1, false);
                        canvas.addItem(0, -costs[4], false);
                        return;
                    }
                    break;
            }
            confirmMode = false;
        }
    }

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
                        headImages[index] = MainCanvas.loadPackedImage(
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
            canvas.openRecords();
            // stored records start at 14, four per entry and two per page
            for (int index = 0; index < 5; index++) {
                // Example: page 1, entry 2 reads the head from record 14 + 8 + 1 + 2 = 25 and the
                // score from record 26.
                headIndices[index] = (byte) MathUtil.readInt(14 + index * 4 + 1 + page * 2);
                scores[index] = MathUtil.readInt(14 + index * 4 + 2 + page * 2);
                MainCanvas.logMessage("flushpaihang  data index = " + (14 + index * 4 + 2 + page * 2) + "  headindeis[" + index + "] = " + headIndices[index] + "   scores[" + index + "]=" + scores[index]);
            }
            if (modelIndex != 3) {
                MainCanvas.logMessage("paihang flushPaiHangData intomodel = " + modelIndex + "  wdhcanvas.all_score = " + canvas.allScore);
                // The score goes into the first slot whose stored score it equals or beats, so a
                // tie ranks above the existing entry. Lower entries are shifted down first.
                for (int slot = 0; slot < scores.length && firstVisit; slot++) {
                    if (page == 0 && canvas.allScore >= scores[slot]) {
                        shiftScores(slot);
                        scores[slot] = canvas.allScore;
                        // The head is encoded as playerHead + playerHeadSet × 6, the same scheme
                        // loadImages decodes with % 6.
                        headIndices[slot] = (byte) (MainCanvas.playerHead + MainCanvas.playerHeadSet * 6);
                        currentRow = (short) slot;
                        MainCanvas.logMessage("paihang  wdhcanvas.all_score = " + canvas.allScore);
                        break;
                    } else if (page == 1 && MainCanvas.survivalScore >= scores[slot]) {
                        shiftScores(slot);
                        scores[slot] = MainCanvas.survivalScore;
                        headIndices[slot] = (byte) (MainCanvas.playerHead + MainCanvas.playerHeadSet * 6);
                        currentRow = (short) slot;
                        break;
                    }
                }
            }
            MainCanvas.logMessage(" currentindex = " + currentRow);
            // The page is saved back even when nothing was inserted.
            canvas.saveRanking(headIndices, scores, page);
        }

        private void loadScores() {
            scores = canvas.loadBalloonScores();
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
            canvas.saveBalloonScores(scores);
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
            MainCanvas.ui.drawBackground();
            MainCanvas.ui.drawTitle();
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
                    if (game != null) {
                        changeState((byte) 0, (byte) -1, (byte) 7);
                    } else {
                        MainCanvas.logMessage("sssssssssdfffffffffffffffffffffsssssssss");
                        MainCanvas.survivalScore = 0;
                        canvas.switchScreen((byte) 0, (byte) 0, (byte) 7, true, true);
                    }

                    game.prepare(48);
                    game.restart();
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
}
