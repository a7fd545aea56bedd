/*
 * Runs a battle screen's role-selection stage and a "continue the challenge?" prompt, drawing
 * through MainCanvas and reading its static battle state. BattleStage loads portrait, pointer and
 * icon images, then resetState() lays out the starting positions. Each frame, updateAnimation()
 * advances an intro driven by the outer frameTick: top icons slide in, a center emblem moves left,
 * and six role portraits spread out, with paint() drawing the matching stage. After the intro, the
 * stage handles selection, gem-sparkle frames and soft keys. ChallengeDialog draws the prompt and
 * maps two key codes to screen switches.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    /**
     * Action and state codes; the values are not contiguous, so code should compare against these
     * names and not assume an order.
     */
    public static final byte NO_ACTION = -1;
    public static final byte IDLE = 0;
    public static final byte ACTION_UP = 1;
    public static final byte DEFEND = 2;
    public static final byte HEAL = 4;
    public static final byte ESCAPE = 5;
    public static final byte ACTION_LEFT = 6;
    public static final byte ACTION_DOWN = 8;
    public static final byte ACTION_RIGHT = 11;
    public static final byte ACTION_CONFIRM = 12;
    public static final byte CHARGE = 14;
    public static final byte ACTION_CANCEL = 15;
    public static final byte COUNTER = 21;
    public static final byte ACTION_MENU = 18;
    public static final byte FINISH = 20;
    public static final byte ITEM_BACK = 23;
    public static final byte DEFEAT = 24;

    /**
     * Shared by every instance; BattleStage tests it for the literals 19 and 25, which per the
     * hint texts are the gem-clearing and gem-giving role picks.
     */
    public static byte currentMode = 1;

    Graphics graphics;

    MainCanvas canvas;

    SoundPlayer resources;

    CountdownPanel countdownPanel;

    ChallengeDialog continuePrompt;
    TileMap background;
    MenuPanel rankPanel;
    EffectManager effects;

    /**
     * Final x positions of the four top icons; updateAnimation() clamps hpValues to these after
     * the slide-in.
     */
    private final short[] columnOffsets = {20, 70, 120, 170};
    /**
     * Fixed y positions of the same four icons, read by paint() by the same index.
     */
    private final short[] cellSizes = {17, 10, 10, 17};
    /**
     * Shared animation clock read by BattleStage; updateAnimation() stops animating once it
     * reaches 100, and paint() picks its drawing stage from it.
     */
    private byte frameTick;
    Image[] bankImages;
    Image[] iconImages;
    byte mode;

    Image[] sideImages;
    public static final byte ROUND_INIT = 1;
    public static final byte MODE_SINGLE = 2;
    public static final byte MAX_ROWS = 4;
    public static final byte MODE_MULTI = 6;
    public static final byte MODE_FOUR = 9;
    private byte cursorIndex;
    byte[][] actionTable = {{7, 19, 3, 5, 17}, {11, 14, 1}, {2, 3, 5, 15}, {2, 3, 5}, {2, 3, 5}, {2, 3, 5}, {10, 16},
            {18, 12}, {9, 17}, {24, 25}};
    // source rectangles (x, y, width, height) inside the diamond sprite sheet
    int[][] diamondRegions = {{0, 0, 8, 11}, {1, 11, 9, 12}, {8, 0, 7, 10}, {15, 0, 7, 10}, {10, 11, 9, 12},
            {19, 12, 7, 10}};
    /**
     * Diamond sprite sheet used by drawSkillFrame(); loadImages() loads it only while it is null,
     * so later stages reuse it.
     */
    Image bgImage;
    byte stageState;
    int[][] frameRegions = {{0, 0, 52, 45}, {53, 0, 43, 46}, {97, 9, 7, 7}, {97, 17, 6, 5}, {97, 28, 5, 5},
            {97, 34, 6, 6}, {97, 42, 7, 7}, {106, 5, 3, 9}, {104, 16, 5, 13}, {105, 32, 4, 13}};
    Image frameImage;
    short originX;
    short originY;
    String[] messageLines;
    boolean active;
    byte actionPhase;

    /**
     * Modal yes/no prompt shown over the battle screen through canvas.dialog.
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
         * Draws the frame first, then the centered prompt text, then the soft-key bar and
         * confirm/cancel labels, so the keys paint over the frame.
         */
        public void showPrompt() {
            String prompt = "是否继续挑战？";
            MainCanvas.panelX.drawDialogFrame();
            canvas.drawText(prompt,
                    66,
                    160,
                    20, 0, 16773260, true);
            MainCanvas.panelX.drawSoftKeyBar();
            MainCanvas.panelX.drawConfirmCancelKeys();
        }

        /**
         * Only the two key codes below do anything; every other key is ignored and the prompt
         * stays open.
         */
        public void handleKey(int input) {
            switch (input) {
                case -22:
                    // The dialog is closed before the state switch, so the new state does not
                    // start with the prompt still open.
                    canvas.dialog.close();
                    canvas.switchState((byte) 1, (byte) 6, (byte) 16, true, true);
                    break;
                case -21:
                    canvas.dialog.close();
                    canvas.switchState((byte) 1, (byte) 5, (byte) 1, true, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Role-selection stage: owns the portrait images and per-role positions, and reads the outer
     * frameTick, graphics and bgImage.
     */
    class BattleStage {
        Image[] frames;
        Image[][] frameSets;
        Image background2;
        Image background;
        Image[] buttons;

        private final byte STATE_HIDDEN = 0;
        private final byte STATE_ACTIVE = 1;
        private final byte STATE_DONE = 2;
        private final byte STATE_NONE = 3;
        private final byte STATE_LAST = 4;

        private byte currentFrame;
        private int elapsedTicks;
        private short hpOffset;
        private short hpCounter;
        private short hpDelta[];
        /**
         * Current x of each top icon; starts off to the right and is animated toward
         * columnOffsets.
         */
        private short[] hpValues;
        private short centerX;
        private short centerY;
        /**
         * Despite the name, these are the final x coordinates of the six portraits, indexed by
         * role slot 0..5.
         */
        private final short spriteIds[] = {-10, 70, 149, -10, 60, 149};
        /**
         * Final y coordinates of the six portraits; slots 0-2 form the upper row and 3-5 the lower
         * row.
         */
        private final short spriteOffsets[] = {170, 160, 170, 270, 280, 270};
        /**
         * Animated portrait positions; after the spread-out phase they equal
         * spriteIds/spriteOffsets.
         */
        private short[] curX;
        private short[] curY;
        /**
         * 1 marks a role already used in this battle; paint() then draws its "hl" image while
         * selecting.
         */
        private short[] roleState;
        private short rowY;
        private byte activeRow;
        private byte alphaLevel;
        private byte layer;
        private byte confirmStep;
        private boolean inSelection;
        private boolean active2;
        private boolean animating;
        private boolean dirty;
        /**
         * This is the stage's own flag; paint() reads the outer screen's active through
         * BattleScreen.this.
         */
        boolean active;
        /**
         * Five animation frames chosen by frameTick % 5, each with two sparkles as {diamondRegions
         * index, unread, dx, dy}.
         */
        byte positionTable[][][] = {{{5, 0, -8, -10},
                {1, 0, -1, -10}}, {{4, 0, -1, -10}, {2, 0, -8, -10}},
                {{4, 0, -1, -10}, {0, 0, -8, -10}}, {{4, 0, -1, -10},
                {3, 0, -8, -10}}, {{3, 0, -8, -10}, {1, 0, -1, -10}}};
        byte flipMode;
        private byte repeatCount;
        private byte actionState;
        private byte labelOffset;
        private byte depth;
        int bounceOffset;
        String labels[][];

        public BattleStage() {
            loadImages();
        }

        /**
         * Loads, in order, two pointer images, three image sets for six roles, the gold icon, the
         * diamond sheet and ten mini icons, reporting loading progress as it goes.
         */
        private void loadImages() {
            frames = new Image[2];
            frameSets = new Image[3][6];
            buttons = new Image[10];
            int index = 0;
            try {
                while (index < frames.length) {
                    frames[index] = canvas.loadImageOrNull("/UI/pointer" + index + ".thumb");
                    ++index;
                }
                canvas.addLoadingProgress(2);
                // Per-role size pairs passed to loadImageWithData for role files 1..6; both arrays
                // must keep six entries, matching frameSets[1].
                int dataSizes[] = {1286, 1016, 1089, 1161, 1166, 835};
                int headerSizes[] = {131, 110, 98, 95, 95, 80};
                for (int role = 0; role < frameSets[0].length; ++role) {
                    frameSets[0][role] = canvas.loadImageOrNull("/role/h" + (role + 1) + "1.thumb");
                    frameSets[1][role] = MainCanvas.loadImageWithData("/role/h" + (role + 1) + "1.thumb", "/role/h" + (role + 1) + "1.date", dataSizes[role], headerSizes[role], (byte) 0);
                    frameSets[2][role] = canvas.loadImageOrNull("/role/hl" + role + ".thumb");
                }
                background = canvas.loadImageOrNull("/sms/gold_s.thumb");
                canvas.addLoadingProgress(2);
                if (bgImage == null) {
                    bgImage = canvas
                            .loadImageOrNull("/UI/sdiamond.thumb");
                }
                for (index = 0; index < buttons.length; ++index) {
                    buttons[index] = canvas.loadImageOrNull("/UI/mini" + index + ".thumb");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            resetState();
        }

        /**
         * Resets the intro animation and selection state; it runs from loadImages() and can be
         * called again to restart the stage.
         */
        public void resetState() {
            MainCanvas.selectedForm = 0;
            elapsedTicks = 6;
            hpOffset = 0;
            hpCounter = -30;
            hpValues = null;
            // Icons start at x 240..390 and slide left toward columnOffsets during the intro.
            hpValues = new short[]{240, 290, 340, 390};
            hpDelta = new short[]{0, 0, 0, 0};
            roleState = new short[6];
            // Only normal battles (battleType 0) outside the gem modes mark roles already used in
            // this battle.
            if (MainCanvas.battleType == 0 && currentMode != 19 && currentMode != 25) {
                for (int index = 0; index < MainCanvas.usedRoleCount; ++index) {
                    roleState[(canvas.usedRoles[index])] = 1;
                    MainCanvas.logMessage(" rolestate[" + canvas.usedRoles[index] + "] = 1");
                }
            }
            canvas.addLoadingProgress(2);
            // Worked: rowY = 160 + (280-160)/2 = 220, centerY = 196, shift = 60, so portraits
            // start at x {50,70,89,50,60,89}, all at y 220, near the middle.
            rowY = (short) (spriteOffsets[1] + (spriteOffsets[4] - spriteOffsets[1]) / 2);
            centerX = 250;
            centerY = (short) (rowY - 24);
            int shift = rowY - spriteOffsets[1];
            curX = new short[6];
            curX[0] = (short) (shift + spriteIds[0]);
            curX[1] = spriteIds[1];
            curX[2] = (short) (spriteIds[2] - shift);
            curX[3] = (short) (spriteIds[3] + shift);
            curX[4] = spriteIds[4];
            curX[5] = (short) (spriteIds[5] - shift);
            curY = new short[6];
            canvas.addLoadingProgress(2);
            for (int index = 0; index < curY.length; ++index) {
                curY[index] = rowY;
            }
            layer = 0;
            confirmStep = 0;
            frameTick = 0;
            active = false;
            active2 = true;
            inSelection = false;
            dirty = false;
            animating = false;
            // With roles already used, selection mode starts at once with a three-tick wait before
            // inSelection is set again (battleType 3 and gem clearing excepted).
            if (MainCanvas.usedRoleCount > 0 && MainCanvas.battleType != 3 && currentMode != 19) {
                repeatCount = 0;
                animating = true;
                active2 = false;
                inSelection = true;
                releasePanels();
            }
            canvas.addLoadingProgress(2);
            buildMessages();
            String hint = null;
            // Gem modes show a wrapped instruction at once, through setText() and activate().
            if (currentMode == 25) {
                hint = "选择您需要给予宝石的逗士。";
            } else if (currentMode == 19) {
                hint = "选择您需要清空宝石的逗士。只是清空逗神宝石。";
            }
            if (hint != null) {
                String tmpText[];
                tmpText = MainCanvas.wrapText(hint, 140);
                setText(tmpText);
                activate();
            }
        }

        /**
         * Wraps the four energy-activation messages to width 130 into labels; the first message
         * embeds itemCounts[1] at build time, so rebuild after that count changes.
         */
        public void buildMessages() {
            String messages[] = {
                    "人物能量未被激活,战斗中能量无法增长,现在拥有" + canvas.itemCounts[1]
                            + "张战逗卡,是否使用一张" + "战逗卡激活人物能量?激活按确定,不激活按取消",
                    "成功激活人物能量!", "激活人物能量失败.再试一次吗?放弃按取消",
                    "人物能量未被激活,激活能量需要一张战逗卡.你现有的战逗卡不足,是否去商店购买?不激活按取消,购买按确定"};
            labels = new String[messages.length][];
            for (int index = 0; index < labels.length; ++index) {
                labels[index] = MainCanvas.wrapText(messages[index], 130);
            }
            Object released = null;
            System.gc();
        }

        /**
         * paint() reads frames and frameSets, so it must not run after this until the images are
         * reloaded.
         */
        public void releaseImages() {
            frames = null;
            frameSets = null;
            background2 = null;
        }

        /**
         * Runs once per tick: handles the pending selection timers first, then the intro stage
         * chosen by frameTick.
         */
        public void updateAnimation() {
            if (animating) {
                ++repeatCount;
                // After three ticks the wait ends; battleType 1 moves straight on with role 2
                // active, and other types enter selection.
                if (repeatCount == 3) {
                    repeatCount = 0;
                    animating = false;
                    if (MainCanvas.battleType == 1) {
                        MainCanvas.activeRole = 2;
                        changeState((byte) 0, (byte) 1, (byte) 11);
                    } else {
                        inSelection = true;
                    }
                }
            }
            if (dirty) {
                ++actionState;
                // A confirmed pick waits three ticks; gem modes never take this path, so
                // actionState keeps counting there.
                if (actionState == 3 && currentMode != 19 && currentMode != 25) {
                    // Role ids run 0..11: slot plus selectedForm * 6, so form 1 of slot 2 is 8.
                    MainCanvas.selectedRole = (byte) (activeRow + (MainCanvas.selectedForm * 6));
                    if (MainCanvas.leaderForm == 1) {
                        MainCanvas.leaderRole = (byte) ((MainCanvas.leaderRole % 6) + 6);
                    }
                    // Picking the leader's slot forces the leader's form-1 id, e.g. leaderRole 3
                    // gives 9.
                    if (activeRow == MainCanvas.leaderRole) {
                        MainCanvas.selectedRole = (byte) ((MainCanvas.leaderRole % 6) + 6);
                    }
                    actionState = 0;
                    if (MainCanvas.battleType == 2) {
                        MainCanvas.activeRole = (byte) (MainCanvas.leaderRole % 6);
                    } else if (MainCanvas.battleType == 1) {
                        MainCanvas.activeRole = 2;
                    } else if (MainCanvas.battleType == 0) {
                        MainCanvas.activeRole = (byte) (MainCanvas.selectedRole % 6);
                    }

                    changeState((byte) 0, (byte) 1, (byte) 14);
                }
            }
            if (inSelection) {
                updateNpcSelection();
            }
            // Past tick 99 the intro is over and only the timers above still run.
            if (frameTick >= 100) {
                return;
            }
            // Ticks 0-5: hpCounter climbs -30, -18, -6, then clamps at 0; at tick 5 all icon
            // speeds become 50.
            if (frameTick < elapsedTicks) {
                hpCounter += 12;
                if (hpCounter > 0) {
                    hpCounter = 0;
                }
                if (frameTick == 5) {
                    for (int index = 0; index < hpDelta.length; ++index) {
                        hpDelta[index] = 50;
                    }
                }
            } else if (frameTick < 18) {
                for (int index = 0; index < hpValues.length; ++index) {
                    // Worked: from 240..390, ticks 6-10 subtract 50 each. Icon 0 reaches -10 and
                    // clamps to 20, leaving 40, 90 and 140. Ticks 11-12 then add 17, so the others
                    // settle at 70, 120 and 170.
                    if (index != 0 && hpDelta[0] == 0 && hpValues[index] < columnOffsets[index]) {
                        hpDelta[index] = 17;
                        hpValues[index] += hpDelta[index];
                        if (hpValues[index] > columnOffsets[index]) {
                            hpValues[index] = columnOffsets[index];
                        }
                    } else if (hpDelta[0] != 0) {
                        hpValues[index] -= hpDelta[index];
                    }
                }
                // Clamping after the loop means the other icons still take the step in which icon
                // 0 overshoots.
                if (hpValues[0] < columnOffsets[0]) {
                    hpValues[0] = columnOffsets[0];
                    hpDelta[0] = 0;
                }
                // From tick 9 the emblem moves left 20 px per tick: 250, 230 … 130, then clamps at
                // 120 from tick 15.
                if (frameTick > 8) {
                    centerX -= 20;
                    if (centerX < 120) {
                        centerX = 120;
                        return;
                    }
                }
            } else if (frameTick < 30) {
                // slide the role portraits out to their final positions
                curX[0] -= 10;
                // Ticks 18-29 move each coordinate 10 px toward its target; the largest gap is 60
                // px, so all six settle by tick 23, matching paint()'s switch to final positions
                // at tick 24.
                if (curX[0] < spriteIds[0]) {
                    curX[0] = spriteIds[0];
                }
                curY[0] -= 10;
                if (curY[0] < spriteOffsets[0]) {
                    curY[0] = spriteOffsets[0];
                }
                curX[1] = spriteIds[1];
                curY[1] -= 10;
                if (curY[1] < spriteOffsets[1]) {
                    curY[1] = spriteOffsets[1];
                }
                curX[2] += 10;
                curY[2] -= 10;
                if (curX[2] > spriteIds[2]) {
                    curX[2] = spriteIds[2];
                }
                if (curY[2] < spriteOffsets[2]) {
                    curY[2] = spriteOffsets[2];
                }
                curX[3] -= 10;
                curY[3] += 10;
                if (curX[3] < spriteIds[3]) {
                    curX[3] = spriteIds[3];
                }
                if (curY[3] > spriteOffsets[3]) {
                    curY[3] = spriteOffsets[3];
                }
                curX[4] = spriteIds[4];
                curY[4] += 10;
                if (curY[4] > spriteOffsets[4]) {
                    curY[4] = spriteOffsets[4];
                }
                curX[5] += 10;
                curY[5] += 10;
                if (curX[5] > spriteIds[5]) {
                    curX[5] = spriteIds[5];
                }
                if (curY[5] > spriteOffsets[5])
                    curY[5] = spriteOffsets[5];
            }
        }

        /**
         * Draws the background and top icons, then the portraits and emblem for the current
         * frameTick stage, and after tick 23 the pointers, sparkles, text boxes and soft keys.
         */
        public void paint() {
            MainCanvas.panelX.drawBackground();
            MainCanvas.panelX.drawBorder();
            // Only the first four icons follow hpValues; iconImages[4] is the emblem, so
            // iconImages needs at least five entries.
            for (int index = 0; index < iconImages.length - 1; ++index) {
                MainCanvas.drawImage(iconImages[index], hpValues[index], cellSizes[index],
                        20, 0);
            }
            // Ticks 18-23 draw portraits at their moving curX/curY positions.
            if (frameTick > 17 && frameTick < 24) {
                for (int index = 0; index < frameSets[0].length; ++index) {
                    MainCanvas.drawImage(frameSets[0][index],
                            curX[index] + 16,
                            curY[index] - 3,
                            36, 0);
                }
            }
            // Ticks 9-15 cycle the emblem's last argument through 0, 6, 3 and 5 by frameTick % 4;
            // the 6 and 5 cases swap width and height in the centering offset.
            if (frameTick > 8 && frameTick < 16) {
                if (frameTick % 4 == 2) {
                    MainCanvas.drawImage(iconImages[4], centerX
                                    - (iconImages[4].getWidth() / 2),
                            centerY - (iconImages[4].getHeight() / 2),
                            20, 0);
                } else if (frameTick % 4 == 3) {
                    MainCanvas
                            .drawImage(
                                    iconImages[4],
                                    centerX - (iconImages[4].getHeight() / 2),
                                    centerY - (iconImages[4].getWidth() / 2),
                                    20, 6);
                } else if (frameTick % 4 == 0) {
                    MainCanvas
                            .drawImage(
                                    iconImages[4],
                                    centerX - (iconImages[4].getWidth() / 2),
                                    centerY - (iconImages[4].getHeight() / 2),
                                    20, 3);
                } else if (frameTick % 4 == 1) {
                    MainCanvas
                            .drawImage(
                                    iconImages[4],
                                    centerX - (iconImages[4].getHeight() / 2),
                                    centerY - (iconImages[4].getWidth() / 2),
                                    20, 5);
                }
            } else if (frameTick > 15) {
                MainCanvas.drawImage(iconImages[4], centerX
                                - (iconImages[4].getWidth() / 2),
                        centerY - (iconImages[4].getHeight() / 2),
                        20, 0);
            }
            // From tick 24 every portrait is drawn, its image set chosen per slot.
            if (frameTick > 23) {
                int index;
                for (index = 0; index < frameSets[0].length; ++index) {
                    depth = 0;
                    // The leader's form picks the image set, unless the selection cursor is on
                    // that slot, where selectedForm wins.
                    if ((MainCanvas.leaderRole % 6) == index) {
                        depth = MainCanvas.leaderForm;
                    }
                    if (inSelection && (activeRow % 6) == index) {
                        depth = MainCanvas.selectedForm;
                    }
                    // Used roles while selecting, and locked roles beyond maxUnlockedRole outside
                    // the gem modes, take the "hl" image instead.
                    if ((MainCanvas.battleType == 0 && roleState[index] == 1 && inSelection)
                            || (active2 && index > canvas.maxUnlockedRole && currentMode != 19
                            && currentMode != 25)) {
                        MainCanvas.drawImage(frameSets[2][index],
                                curX[index] + 16, curY[index] - 3, 36, 0);
                    } else {
                        MainCanvas.drawImage(frameSets[(depth % 2)][index],
                                spriteIds[index]
                                        + 16,
                                spriteOffsets[index] - 3, 36, 0);
                    }
                }

                // When the cursor and the leader share a slot, only one sparkle frame is drawn and
                // the two pointers are spread 20 px either side; otherwise both roles get
                // sparkles.
                if (inSelection && currentMode != 19 && currentMode != 25) {
                    int gemLevel;
                    if ((activeRow % 6) == (MainCanvas.leaderRole % 6)) {
                        labelOffset = 20;
                        gemLevel = canvas.roleGemLevels[(activeRow % 6)
                                + (MainCanvas.selectedForm * 6)];
                        drawSkillFrame(gemLevel,
                                spriteIds[activeRow % 6],
                                spriteOffsets[activeRow % 6]);
                    } else {
                        gemLevel = canvas.roleGemLevels[(MainCanvas.leaderRole % 6)
                                + (MainCanvas.leaderForm * 6)];
                        drawSkillFrame(gemLevel,
                                spriteIds[MainCanvas.leaderRole % 6],
                                spriteOffsets[MainCanvas.leaderRole % 6]);
                        gemLevel = canvas.roleGemLevels[(activeRow % 6)
                                + (MainCanvas.selectedForm * 6)];
                        drawSkillFrame(gemLevel,
                                spriteIds[activeRow % 6],
                                spriteOffsets[activeRow % 6]);
                        labelOffset = 0;
                    }
                    // (bounceOffset * frameTick) % 2 gives a 1 px bob on odd ticks, and only when
                    // bounceOffset is 1.
                    bounceOffset = 0;
                    if (active2) {
                        bounceOffset = 1;
                    }
                    MainCanvas.drawImage(frames[0],
                            spriteIds[MainCanvas.leaderRole % 6]
                                    + 30 + labelOffset,
                            spriteOffsets[MainCanvas.leaderRole % 6]
                                    - 55 + (bounceOffset * frameTick) % 2, 36, 0);
                    // In this branch inSelection is always true, so the cursor pointer always
                    // bobs.
                    if (inSelection) {
                        bounceOffset = 1;
                    }
                    MainCanvas.drawImage(frames[1],
                            spriteIds[activeRow % 6]
                                    + 30 - labelOffset,
                            spriteOffsets[activeRow % 6]
                                    - 55 + (bounceOffset * frameTick) % 2, 36, 0);
                } else {
                    // Outside selection, only the leader's pointer and sparkles are shown.
                    MainCanvas.drawImage(frames[0],
                            spriteIds[MainCanvas.leaderRole % 6]
                                    + 30 - labelOffset,
                            spriteOffsets[MainCanvas.leaderRole % 6]
                                    - 55 + frameTick % 2, 36, 0);
                    index = canvas.roleGemLevels[(MainCanvas.leaderRole % 6)
                            + (MainCanvas.leaderForm * 6)];
                    drawSkillFrame(index,
                            spriteIds[MainCanvas.leaderRole % 6],
                            spriteOffsets[MainCanvas.leaderRole % 6]);

                    // A text box appears in the gem modes once their step counter is positive, or
                    // otherwise when currentFrame is nonzero.
                    if (currentMode == 19 && layer > 0) {
                        drawTextBox(20, 130, 35, 150, 4);
                    } else if (currentMode == 25 && confirmStep > 0) {
                        drawTextBox(20, 130, 35, 145, 4);
                    } else if (currentFrame != 0) {
                        drawTextBox(20, 130, 35, 145, 4);
                    }
                }
                // Soft keys are hidden while selecting, except in battleType 3.
                if (!inSelection || MainCanvas.battleType == 3) {
                    MainCanvas.panelX.drawSoftKeyBar();
                    if (BattleScreen.this.active) {
                        MainCanvas.panelX.drawBackKey();
                    } else {
                        MainCanvas.panelX.drawConfirmCancelKeys();
                    }

                    // The gem-giving pick also shows the gold icon and itemCounts[0], both placed
                    // relative to the icon's width.
                    if (currentMode == 25) {
                        MainCanvas.drawImage(background,
                                32 + background.getWidth() + 36, 18 + 288, 20, 0);

                        canvas.drawText(canvas.itemCounts[0] + "", 89 + background.getWidth(), 18 + 288, 20, 0, 16773260, true);
                    }

                }
                if (BattleScreen.this.active) {
                    drawTextBox(20, 130, 35, 145, 4);
                }
            }
        }

        // sparkle frames around a role, then the mini icon for the given level
        private void drawSkillFrame(int slot, int x, int y) {
            // Levels below 1 draw nothing; slot indexes buttons, so it must stay below 10.
            if (slot < 1) {
                return;
            }
            // Worked: frameTick 7 selects row 2, drawing region 4 at (x+47, y+3) and region 0 at
            // (x+40, y+3), with drawRegion's anchor 20 (TOP|LEFT).
            for (int k = 0; k < positionTable[frameTick % positionTable.length].length; ++k) {
                graphics.drawRegion(bgImage, diamondRegions[positionTable[frameTick
                                % positionTable.length][k][0]][0],
                        diamondRegions[positionTable[frameTick
                                        % positionTable.length][k][0]][1],
                        diamondRegions[positionTable[frameTick
                                        % positionTable.length][k][0]][2],
                        diamondRegions[positionTable[frameTick
                                        % positionTable.length][k][0]][3], 0, x
                                + positionTable[frameTick % positionTable.length][k][2] + 48, y
                                + positionTable[frameTick % positionTable.length][k][3] + 13,
                        20);
            }
            // The level icon is drawn last, right of the sparkles.
            MainCanvas.drawImage(buttons[slot],
                    x + 63, y + 2, 20, 0);
        }
    }

}
