/*
 * Provides two in-game overlay screens that share state held by the enclosing BattleScreen: a help
 * viewer (a menu of three topics, each opening a scrollable page of wrapped text) and an options
 * screen for sound volume and difficulty. Both read the outer canvas, graphics, arrowImage and
 * frameTick, whose parity makes cursors and arrows bob by one pixel. Both draw through MainCanvas
 * helpers and send their cancel key to handleBack. The help viewer is driven per frame: handleKey
 * sets the state, scrollPage applies any held scroll step, render draws, and stopScroll clears the
 * step when an up or down key is released.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    public static final byte NO_ACTION = -1;
    public static final byte ACTION_DOWN = 8;
    public static final byte ACTION_CONFIRM = 12;
    public static final byte FINISH = 20;
    public static final byte ITEM_BACK = 23;
    public static final byte DEFEAT = 24;
    public static final byte ACTION_HELP = 19;
    /**
     * Starts at -1; SoundOptions treats the value 2 as a lock that greys out the difficulty and
     * ignores left and right on that row.
     */
    private byte pendingState = -1;
    Graphics graphics;
    MainCanvas canvas;
    EffectManager effects;
    private final short[] columnOffsets = new short[]{20, 70, 120, 170};
    /**
     * Only its parity is read here: frameTick % 2 adds or subtracts one pixel so cursors and
     * arrows alternate position between even and odd ticks.
     */
    private byte frameTick;
    Image[] iconImages;
    Image backgroundImage;
    Image[] sideImages;
    /**
     * Not read or written by the shown code.
     */
    private byte cursorIndex;
    Image arrowImage;
    byte focusIndex;
    int[][] spriteRects = new int[][]{{0, 0, 52, 45}, {53, 0, 43, 46}, {97, 9, 7, 7}, {97, 17, 6, 5}, {97, 28, 5, 5}, {97, 34, 6, 6}, {97, 42, 7, 7}, {106, 5, 3, 9}, {104, 16, 5, 13}, {105, 32, 4, 13}};
    Image bgImage2;
    short bonusValue;
    boolean active;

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
            // The menu is drawn between panelX.drawAll and updateCamera. The page view only
            // centres the camera first. Both modes finish with drawRepeatedLayer.
            if(this.mode == 0) {
                MainCanvas.panelX.drawAll();
                this.drawMenu();
                MainCanvas.panelX.updateCamera();
            }
            else if(this.mode == 1) {
                MainCanvas.panelX.centerCamera();
                this.drawPage();
            }

            MainCanvas.panelX.drawRepeatedLayer();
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
                // With 15 lines and 11 per page the limit is 5, so scrolling stops at 5. A page
                // shorter than a screen gives a negative limit, which blocks every downward step.
                if(this.scroll + this.scrollDelta > this.pages[this.page].length - this.linesPerPage + 1) {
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
            MainCanvas.panelX.drawAll();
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
            MainCanvas.panelX.updateCamera();
            MainCanvas.panelX.drawRepeatedLayer();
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
                                BattleScreen.this.canvas.playSound(BattleScreen.this.canvas.spriteFrame);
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

            // Runs after every key, whichever branch was taken, including back and confirm.
            MainCanvas.soundPlayer.startLoop();
        }
    }
}
