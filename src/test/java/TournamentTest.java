/*
 * Drives the tournament mode through the Game harness: keys are pressed, frames are waited on, and
 * game fields are read or written by dotted path. Each test starts from the menu, then enter,
 * pickRole and startFight. decideFight ends a fight by setting lives, energies and the clock.
 * Fights the tests skip are filled in by playedTo, which writes round.stageRoles directly. That
 * bracket is read as levels 0 to 3 of [fighter slot, mark] pairs: mark 1 is a pair won, mark 2 is
 * third place, and -1 in a slot means it is not yet filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * 武逗大会 (mode 1): entry card, the 8-4-2-1 bracket with its map between fights, the result table,
 * the diamond screen and the podium. Fights are decided at the bell by setting lives and energies.
 */
public class TournamentTest {
    /**
     * The podium shows one of these two texts, so the test only checks that the shown text is one
     * of them.
     */
    private static final String[] PODIUM_TEXTS = {
        "新的“武逗神”诞生了！没错，就是他，大家赛前一致看好的就是他。果然是仪表不凡、英姿飒爽、气宇轩昂，武逗神的称号由他获得真是实至名归。",
        "武逗大会经历过一场场坚苦卓越的战斗，谁是最强者已经终有定论。第一届武逗大会的冠军已经产生，请大家领略冠军的风采。"};

    @Test
    public void playerWinsTheTournamentAndTheDiamond() {
        Game g = Game.toMenu();
        // stats[1] is the card count the entry dialog checks. One card gives dialogState 2, and
        // entering drops it to 0.
        stats(g)[1] = 1;
        enter(g);
        assertEquals(2, g.num("menu.challengeDialog.dialogState"));
        assertTrue(shown(g).contains("进入武逗大会需要消耗战逗卡一张"));
        g.press("SELECT");
        assertEquals("the card is taken on entry", 0, stats(g)[1]);
        assertEquals("欢迎您来到武逗大会!", shown(g));
        pickRole(g);
        // round.roundIndex is the player's slot in bracket level 0, and roleOrder maps that slot
        // to a role.
        int player = g.num("round.roundIndex");
        int role = ((byte[]) g.get("roleOrder"))[player];
        byte[] order = (byte[]) g.get("roleOrder");
        assertEquals("eight different fighters", 8, distinct(order[0], order[1], order[2], order[3], order[4], order[5], order[6], order[7]));
        assertTrue("the emcee opens the tournament", shown(g).startsWith("万众瞩目的第一届格斗之王武逗大会"));
        // pathPoints is indexed [level][pair][side]. For example, slot 5 is pair 2, side 1, and
        // its y value must equal the map pointer's baseY.
        short[] start = ((short[][][][]) g.get("menu.matchListPanel.pathPoints"))[0][player / 2][player % 2];
        assertEquals("the pointer is on the player's slot", start[1], g.num("menu.baseY"));
        // Three fights make up the 8-4-2-1 bracket. Passing false leaves the opening words uncut
        // here.
        for (int fight = 0; fight < 3; fight++) {
            startFight(g, false);
            decideFight(g, true);
            assertTrue("the bracket map follows the fight", g.await(100, () -> mode(g) == 11
                    && g.num("MainCanvas.currentScene") == 0));
            assertTrue("the player moved on", slotOf(g, fight + 1, player) >= 0);
            assertAllPairsDecided(g, fight + 1);
            // After the final there is no next level, so no pointer walk or scroll is checked.
            if (fight < 2) {
                assertTrue("the pointer walks to the next level",
                        g.await(60, () -> !(Boolean) g.get("round.hasPicked")));
                // Holding RIGHT for three frames must lower the first map offset.
                int offset = ((short[]) g.get("menu.matchListPanel.mapOffset"))[0];
                g.hold("RIGHT");
                g.frames(3);
                g.release("RIGHT");
                assertTrue("the map scrolls", ((short[]) g.get("menu.matchListPanel.mapOffset"))[0] < offset);
            }
        }
        // foundRow 0 puts the player in the first row of the result table, and getResultRoles
        // lists roles in that row order.
        assertEquals(0, g.num("round.foundRow"));
        assertEquals(role, ((int[]) g.call("round", "getResultRoles"))[0]);
        g.press("5");
        assertTrue("the diamond screen", g.await(100, () -> mode(g) == 18));
        assertEquals(2, g.num("menu.background.mode"));
        // Diamonds are counted per role % 6. loadDiamonds rereads them, so the second assert
        // checks the saved value rather than the one in memory.
        assertEquals(1, ((byte[]) g.get("diamonds"))[role % 6]);
        g.call("", "loadDiamonds");
        assertEquals("the diamond is saved", 1, ((byte[]) g.get("diamonds"))[role % 6]);
        g.press("5");
        assertTrue("the podium", g.await(100, () -> mode(g) == 12 && g.get("menu.awardPanel") != null));
        assertEquals(0, g.num("menu.awardPanel.selectedRole"));
        assertTrue("the emcee's words", Arrays.asList(PODIUM_TEXTS).contains(shown(g)));
        g.frames(15);
        g.press("5");
        assertTrue(g.await(50, () -> g.num("menu.awardPanel.state") == 1));
        g.press("SOFT1");
        assertTrue("back to the main menu", g.await(100, () -> mode(g) == 7 && g.get("menu.challengeDialog") != null));
    }

    @Test
    public void withoutACardThePanelLeadsToTheShop() {
        Game g = Game.toMenu();
        enter(g);
        // With a fresh save and no card, dialogState is 1 and its SELECT leads to the shop, not
        // into the bracket.
        assertEquals(1, g.num("menu.challengeDialog.dialogState"));
        assertTrue(shown(g).contains("您的战逗卡不足"));
        g.press("SELECT");
        assertTrue("the shop opens", g.await(100, () -> mode(g) == 24));
        // gameMode stays 0 because the tournament never started.
        assertEquals(0, g.num("MainCanvas.gameMode"));
    }

    /** Out in the first round: the rest of the bracket is played out at once, and no diamond. */
    @Test
    public void firstRoundLossDecidesTheWholeBracket() {
        Game g = Game.toMenu();
        stats(g)[1] = 1;
        enter(g);
        g.press("SELECT");
        pickRole(g);
        int player = g.num("round.roundIndex");
        startFight(g);
        decideFight(g, false);
        assertTrue(g.await(100, () -> mode(g) == 11 && g.num("MainCanvas.currentScene") == 0));
        short[][][] b = bracket(g);
        // Level 0 is indexed by round index, and mark 0 there marks the player's loss.
        assertEquals("the player is out", 0, b[0][player][1]);
        // Every later level must still be filled, each from a decided pair, and the player must
        // appear in none of them.
        for (int level = 1; level < 4; level++) {
            assertAllPairsDecided(g, level);
            assertEquals(-1, slotOf(g, level, player));
        }
        assertEquals("one third place among the semifinal losers", 1, countMarked(b[1], 2));
        // foundRow -1 means the player has no row in the result table, and bonusGranted stays
        // false.
        assertEquals(-1, g.num("round.foundRow"));
        assertFalse((Boolean) g.get("round.bonusGranted"));
        g.press("5");
        assertTrue("straight to the podium", g.await(100, () -> mode(g) == 12));
        // Without a title, the count for the player's role stays 0.
        assertEquals(0, ((byte[]) g.get("diamonds"))[((byte[]) g.get("roleOrder"))[player] % 6]);
    }

    /** Out in the semifinal: the player fights the other semifinal loser for third place. */
    @Test
    public void semifinalLossLeadsToTheMatchForThirdPlace() {
        Game g = Game.toMenu();
        stats(g)[1] = 1;
        enter(g);
        g.press("SELECT");
        pickRole(g);
        int player = g.num("round.roundIndex");
        startFight(g);
        // Moves the player into the semifinal without playing the quarterfinal, so the next
        // decided fight is the semifinal.
        playedTo(g, 1);
        decideFight(g, false);
        assertTrue(g.await(100, () -> mode(g) == 11 && g.num("MainCanvas.currentScene") == 0));
        short[][][] b = bracket(g);
        assertAllPairsDecided(g, 2);
        // The final slot b[3][0] still holds -1 while the third-place match is pending.
        assertEquals("the final is not played yet", -1, b[3][0][0]);
        int other = -1;
        // The other semifinal loser is the level-1 entry that is not the player and is marked 0.
        for (short[] s : b[1]) {
            if (s[0] != player && s[1] == 0) {
                other = s[0];
            }
        }
        assertTrue(other >= 0);
        startFight(g);
        // The opponent's role is roleB plus six times rolePageB, which must equal the other
        // loser's role in roleOrder.
        assertEquals("the other semifinal loser", ((byte[]) g.get("roleOrder"))[other],
                g.num("MainCanvas.roleB") + 6 * g.num("MainCanvas.rolePageB"));
        decideFight(g, true);
        assertTrue(g.await(100, () -> mode(g) == 11 && g.num("MainCanvas.currentScene") == 0));
        b = bracket(g);
        assertAllPairsDecided(g, 3);
        // Winning the third-place match turns the player's semifinal mark from 0 to 2.
        assertEquals(2, b[1][slotOf(g, 1, player)][1]);
        assertEquals(1, countMarked(b[1], 2));
        assertEquals("third place", 2, g.num("round.foundRow"));
        // Row 2 of hitTable is third place, and its column 1 holds the fighter's slot.
        assertEquals(player, ((short[][]) g.get("round.hitTable"))[2][1]);
    }

    /** Beaten in the final: second place, and a semifinal loser is drawn for third. */
    @Test
    public void finalLossGivesSecondPlaceAndAThird() {
        Game g = Game.toMenu();
        stats(g)[1] = 1;
        enter(g);
        g.press("SELECT");
        pickRole(g);
        int player = g.num("round.roundIndex");
        startFight(g);
        playedTo(g, 2);
        decideFight(g, false);
        assertTrue(g.await(100, () -> mode(g) == 11 && g.num("MainCanvas.currentScene") == 0));
        short[][][] b = bracket(g);
        assertAllPairsDecided(g, 3);
        // Any finalist but the player holds the title slot.
        assertNotEquals(player, b[3][0][0]);
        assertEquals("second place", 1, g.num("round.foundRow"));
        assertEquals("one third place", 1, countMarked(b[1], 2));
        short[][] table = (short[][]) g.get("round.hitTable");
        // The third is not played by the player here, so it must be a semifinal loser that was
        // given mark 2.
        int third = table[2][1];
        assertTrue("third is a semifinal loser", slotOf(g, 1, third) >= 0 && b[1][slotOf(g, 1, third)][1] == 2);
        int[] roles = (int[]) g.call("round", "getResultRoles");
        // First, second and third must be three different roles.
        assertEquals(3, distinct(roles));
    }

    /** A title gives a diamond only below 3, 6 or 9 by difficulty; at the cap the diamond screen is skipped. */
    @Test
    public void diamondCapByDifficulty() {
        Game g = Game.toMenu();
        stats(g)[1] = 1;
        enter(g);
        g.press("SELECT");
        pickRole(g);
        int player = g.num("round.roundIndex");
        int role = ((byte[]) g.get("roleOrder"))[player] % 6;
        ((byte[]) g.get("diamonds"))[role] = 3;
        ((byte[]) g.get("diamonds"))[role + 6] = 3;
        startFight(g);
        playedTo(g, 2);
        decideFight(g, true);
        assertTrue(g.await(100, () -> mode(g) == 11 && g.num("MainCanvas.currentScene") == 0));
        assertEquals(player, bracket(g)[3][0][0]);
        assertFalse("no diamond at 3 on 简单", (Boolean) g.get("round.bonusGranted"));
        assertEquals(3, ((byte[]) g.get("diamonds"))[role]);
        g.press("5");
        assertTrue("the podium without the diamond screen", g.await(100, () -> mode(g) == 12));
        // The other difficulties, on the same result table.
        int[][] cases = {{1, 5, 6}, {1, 6, 6}, {2, 8, 9}, {2, 9, 9}, {0, 2, 3}};
        for (int[] c : cases) {
            g.set("MainCanvas.difficulty", (byte) c[0]);
            ((byte[]) g.get("diamonds"))[role] = (byte) c[1];
            ((byte[]) g.get("diamonds"))[role + 6] = (byte) c[1];
            // Rebuilding the result table on the same bracket, where the player is still champion,
            // runs the grant again at the new difficulty.
            g.call("round", "buildResultTable");
            g.call("", "loadDiamonds");
            byte[] saved = (byte[]) g.get("diamonds");
            assertEquals("difficulty " + c[0] + " from " + c[1], c[2], saved[role]);
            assertEquals(c[2], saved[role + 6]);
            // bonusGranted must be true exactly when the count started below the cap.
            assertEquals(c[1] < c[2], (Boolean) g.get("round.bonusGranted"));
        }
    }

    // ---- helpers ----

    private static int mode(Game g) {
        return g.num("BattleScreen.currentMode");
    }

    private static int[] stats(Game g) {
        return (int[]) g.get("stats");
    }

    /** The text in the shared dialog box, lines joined. */
    private static String shown(Game g) {
        // The lines are joined with no separator, so the expected texts are written unbroken.
        return String.join("", (String[]) g.get("menu.messageLines"));
    }

    private static short[][][] bracket(Game g) {
        return (short[][][]) g.get("round.stageRoles");
    }

    /** From the main menu: 开始游戏, mode 武逗大会 (difficulty 简单), up to the entry dialog. */
    private static void enter(Game g) {
        g.press("0");
        // If the first press does not bring the dialog to phase 15 within 20 frames, it is pressed
        // once more.
        if (!g.await(20, () -> g.num("menu.challengeDialog.phase") == 15)) {
            g.press("0");
        }
        assertTrue(g.await(100, () -> g.num("menu.challengeDialog.overState") >= 2));
        // The keys are SELECT for 开始游戏, RIGHT to the second mode, SELECT to confirm it, and SELECT
        // to start on the shown difficulty.
        g.keys("SELECT", "RIGHT", "SELECT", "SELECT");
    }

    /** In role selection, confirms the highlighted role and declines the energy activation. */
    private static void pickRole(Game g) {
        // Waits until the panel's frameTick passes 23 before confirming the role.
        assertTrue(g.await(100, () -> mode(g) == 1 && g.num("menu.frameTick") > 23));
        assertEquals(1, g.num("MainCanvas.gameMode"));
        g.press("SELECT");
        // Three frames pass before the left soft key, which declines the energy activation.
        g.frames(3);
        g.press("SOFT1");
        assertTrue("the bracket map opens", g.await(100, () -> mode(g) == 11 && g.get("menu.matchListPanel") != null));
    }

    /** On the bracket map: closes the emcee's intro if shown, then 5 starts the next fight. */
    private static void startFight(Game g) {
        startFight(g, true);
    }

    private static void startFight(Game g, boolean quick) {
        g.frames(5);
        // A nonzero introState means the emcee's intro is open. The first 5 closes it, and the
        // second 5 starts the fight.
        if (g.num("menu.matchListPanel.introState") != 0) {
            g.press("5");
            assertTrue(g.await(50, () -> g.num("menu.matchListPanel.introState") == 0));
        }
        g.press("5");
        if (quick) {
            // Rule tests cut the fighters' opening words short once both have jumped in.
            assertTrue(g.await(200, () -> g.num("MainCanvas.currentScene") == 1
                    && g.num("MainCanvas.battlePhase") == 0 && g.num("phaseTimer") > 14));
            // Waiting for phaseTimer past 14 lets both fighters jump in, and setting it to 50
            // skips the rest of their words.
            g.set("phaseTimer", (short) 50);
        }
        assertTrue("the fight starts", g.await(200, () -> g.num("MainCanvas.currentScene") == 1
                && g.num("MainCanvas.battlePhase") == 1));
    }

    /** Decides the current fight by energies at the bell: one more round won (or lost) ends it. */
    private static void decideFight(Game g, boolean win) {
        // markerTotal is 3, 5 or 7 by level (see playedTo), so half is 1, 2 or 3 by integer
        // division. The chosen side's lives are set to half, the other's to 0, and the clock is
        // set to 00, so energy 40 against 10 decides this round at the bell.
        int half = g.num("markerTotal") / 2;
        g.set("leftLives", (byte) (win ? half : 0));
        g.set("rightLives", (byte) (win ? 0 : half));
        g.set("playerOne.energy", (short) (win ? 40 : 10));
        g.set("playerTwo.energy", (short) (win ? 10 : 40));
        g.set("counterOnes", (byte) 0);
        g.set("counterTens", (byte) 0);
        assertTrue("the round ends", g.await(50, () -> g.num("MainCanvas.battlePhase") == 2));
        // Waits for the result animation to pass tick 20 before 0 goes on.
        assertTrue(g.await(60, () -> g.num("animTick") > 20));
        g.press("0");
    }

    /**
     * Sets the bracket as if the player had won up to the given level (1 semifinal, 2 final) and
     * the other pairings had gone to their first fighter.
     */
    private static void playedTo(Game g, int upTo) {
        // Every pair up to the given level goes to its first fighter unless the player is second
        // in it. The winner is marked 1 and copied to slot i / 2 of the next level, while pos
        // follows the player's slot as it halves.
        short[][][] b = bracket(g);
        int player = g.num("round.roundIndex");
        int pos = player;
        for (int level = 0; level < upTo; level++) {
            for (int i = 0; i < b[level].length; i += 2) {
                int w = b[level][i + 1][0] == player ? i + 1 : i;
                b[level][w][1] = 1;
                b[level + 1][i / 2][0] = b[level][w][0];
            }
            pos /= 2;
        }
        // The code is level times 100, plus pair times 10, plus side. For example, player 5 with
        // upTo 1 gives pos 2 and code 110, and with upTo 2 gives pos 1 and code 201.
        short code = (short) (upTo * 100 + pos / 2 * 10 + pos % 2);
        g.set("round.pickedCode", code);
        g.set("round.nextCode", code);
        g.set("round.stageIndex", (byte) upTo);
        g.set("round.rowIndex", (byte) upTo);
        // 5 markers for the semifinal and 7 for the final, matching the lives that decideFight
        // sets.
        g.set("markerTotal", (byte) (3 + 2 * upTo));
    }

    /** Each fighter in the level is the one marked 1 of its pair in the level below. */
    private static void assertAllPairsDecided(Game g, int level) {
        short[][][] b = bracket(g);
        for (int i = 0; i < b[level].length; i++) {
            short[] a = b[level - 1][2 * i];
            short[] c = b[level - 1][2 * i + 1];
            assertTrue("level " + level + " slot " + i + " in " + Arrays.deepToString(b),
                    (a[1] == 1) != (c[1] == 1));
            assertEquals(a[1] == 1 ? a[0] : c[0], b[level][i][0]);
        }
    }

    /**
     * Returns the fighter's index in the level, or -1 if it is not there.
     */
    private static int slotOf(Game g, int level, int fighter) {
        short[][] l = bracket(g)[level];
        for (int i = 0; i < l.length; i++) {
            if (l[i][0] == fighter) {
                return i;
            }
        }
        return -1;
    }

    private static int countMarked(short[][] level, int mark) {
        int n = 0;
        for (short[] s : level) {
            if (s[1] == mark) {
                n++;
            }
        }
        return n;
    }

    private static int distinct(int... values) {
        // Byte arguments widen to int, so the result counts distinct roles or slots.
        return (int) Arrays.stream(values).distinct().count();
    }
}
