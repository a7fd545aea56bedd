import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A fight from 开始游戏 to the result: free practice played through the keys, then the rules the
 * fight rests on (damage and guard, the power gauge and supers, the pause pages, the end of a
 * round on the clock or a knock-out, the result, the score and the rounds of a fight).
 */
public class FightTest {

    /** From the main menu through the mode panel and the role selection into a running fight. */
    static Game fight(int mode) {
        Game g = Game.toMenu();
        g.press("0"); // leave the mini-game demo for the main menu
        assertTrue("main menu", g.await(60, () -> g.num("menu.challengeDialog.phase") == 15
                && g.num("menu.challengeDialog.overState") >= 2));
        g.press("SELECT"); // 开始游戏 opens the mode and difficulty panel
        assertTrue("mode panel", g.await(20, () -> g.num("menu.challengeDialog.panel") == 1));
        if (mode == 3) {
            g.press("LEFT"); // 云游世界 -> 自由修炼
        }
        assertEquals(mode, g.num("menu.challengeDialog.selectedMode"));
        g.press("SELECT"); // focus moves to the difficulty
        g.press("SELECT"); // and the game starts
        assertTrue("role selection", g.await(100, () -> g.num("BattleScreen.currentMode") == 1
                && g.num("MainCanvas.currentScene") == 5 && g.num("menu.frameTick") >= 23));
        if (mode == 0) {
            // the tutorial fight of a new save belongs to the world tour; this fight is a plain one
            g.set("tutorialStep", (byte) 11);
        }
        g.press("SELECT"); // pick role 0: its energy is not activated and there is no card
        assertTrue("activation prompt", g.await(10, () -> g.num("menu.selectionPanel.currentFrame") == 4));
        g.press("SOFT1"); // fight without activating it
        if (mode == 3) {
            // in free practice the player also picks the opponent
            assertTrue(g.await(20, () -> (Boolean) g.get("menu.selectionPanel.inSelection")));
            g.press("RIGHT");
            g.press("SELECT");
        }
        assertTrue("VS slide-in", g.await(60, () -> g.num("BattleScreen.currentMode") == 14));
        assertTrue("fight", g.await(200, () -> g.num("MainCanvas.currentScene") == 1
                && g.num("MainCanvas.battlePhase") == 1));
        return g;
    }

    static int energy(Game g, String side) {
        return g.num(side + ".energy");
    }

    static int gap(Game g) {
        return Math.abs(g.num("playerOne.posX") - g.num("playerTwo.posX"));
    }

    static void walkUpToOpponent(Game g) {
        g.hold("6");
        assertTrue("walked up", g.await(40, () -> gap(g) < 40));
        g.release("6");
        assertTrue(g.await(10, () -> g.num("playerOne.state") == 0));
    }

    @Test
    public void freePracticeHitsLowerTheOpponentsEnergy() {
        Game g = fight(3);
        assertEquals(3, g.num("MainCanvas.gameMode"));
        assertEquals(1, g.num("MainCanvas.roleB")); // the opponent picked on the selection screen
        int x2 = g.num("playerTwo.posX");
        Object drawnWith = g.get("playerOne.graphics");
        g.frames(2);
        assertNotSame("the fighters draw with each paint's Graphics", drawnWith, g.get("playerOne.graphics"));
        walkUpToOpponent(g);
        for (int i = 0; i < 4; i++) {
            g.press("5");
            g.frames(1);
        }
        assertTrue("the chain hits", g.await(10, () -> energy(g, "playerTwo") < 50));
        assertEquals(50, energy(g, "playerOne"));
        // 2 jumps straight up, and 2 again in the air is the double jump
        g.await(10, () -> g.num("playerOne.state") == 0);
        int ground = g.num("playerOne.posY");
        g.press("2");
        g.press("2");
        assertEquals(2, g.num("playerOne.jumpCount"));
        assertTrue(g.num("playerOne.posY") < ground);
        assertTrue("lands", g.await(30, () -> g.num("playerOne.posY") == ground && g.num("playerOne.state") == 0));
        g.frames(30);
        // free practice has no clock and the opponent only moves where it is hit or pushed
        assertEquals(99, g.num("counterTens") * 10 + g.num("counterOnes"));
        assertEquals(0, g.num("playerTwo.state"));
        assertTrue(g.num("playerTwo.posX") >= x2);
        assertEquals(1, g.num("MainCanvas.battlePhase"));

        // the left soft key holds the fight on the "暂 停" page, and again goes back to it
        Object fighter = g.get("playerOne");
        g.press("SOFT1");
        assertTrue("暂 停", g.await(10, () -> g.num("BattleScreen.currentMode") == 8
                && g.num("MainCanvas.currentScene") == 2));
        int x1 = g.num("playerOne.posX");
        g.hold("4");
        g.frames(5);
        g.release("4");
        assertEquals(x1, g.num("playerOne.posX"));
        g.press("SOFT1");
        assertTrue("back in the fight", g.await(10, () -> g.num("MainCanvas.currentScene") == 1));
        assertSame(fighter, g.get("playerOne"));
        g.hold("4");
        assertTrue("walks again", g.await(10, () -> g.num("playerOne.posX") < x1));
        g.release("4");
        // the right soft key opens the pause menu: 继续 / 帮助 / 设置 / 返回主菜单
        g.press("SOFT2");
        assertTrue("pause menu", g.await(10, () -> g.num("BattleScreen.currentMode") == 2
                && g.num("MainCanvas.currentScene") == 2));
        g.press("DOWN");
        g.press("SELECT");
        assertTrue("help", g.await(10, () -> g.num("BattleScreen.currentMode") == 5));
        g.press("SOFT1");
        assertTrue(g.await(10, () -> g.num("BattleScreen.currentMode") == 2));
        g.press("UP");
        g.press("SELECT"); // 继续
        assertTrue("resumed", g.await(10, () -> g.num("MainCanvas.currentScene") == 1));
        assertSame(fighter, g.get("playerOne"));
        assertEquals(1, g.num("MainCanvas.battlePhase"));
        g.press("SOFT2");
        assertTrue(g.await(10, () -> g.num("BattleScreen.currentMode") == 2));
        g.press("UP"); // wraps to the last row
        g.press("SELECT");
        assertTrue("main menu", g.await(60, () -> g.num("MainCanvas.currentScene") == 0
                && g.num("BattleScreen.currentMode") == 7));
    }

    /** Lets the clock run out from 01 and returns once the result screen is up. */
    static void timeOut(Game g) {
        g.set("counterTens", (byte) 0);
        g.set("counterOnes", (byte) 1);
        assertTrue("time up", g.await(30, () -> g.num("MainCanvas.battlePhase") == 2));
        assertEquals(0, g.num("counterTens") * 10 + g.num("counterOnes"));
    }

    /** Waits for "按0键继续" and presses 0. */
    static void next(Game g) {
        assertTrue("按0键继续", g.await(60, () -> g.num("animTick") > 20));
        g.press("0");
    }

    static void nextRound(Game g) {
        next(g);
        assertTrue("next round", g.await(100, () -> g.num("MainCanvas.battlePhase") == 1));
        assertEquals(50, energy(g, "playerOne"));
        assertEquals(50, energy(g, "playerTwo"));
        assertTrue(g.num("counterTens") == 9);
    }

    @Test
    public void roundsEndOnTheClockOrAKnockOutAndTwoWinsTakeTheFight() {
        Game g = fight(0);
        assertTrue("the clock runs", g.await(30, () -> g.num("counterOnes") < 9));
        // the computer comes for the player by itself
        assertTrue("the computer moves", g.await(200, () -> g.num("playerTwo.state") != 0));
        // round 1: the player leads when time is up, a win with no time score
        g.set("playerTwo.energy", (short) 10);
        timeOut(g);
        assertEquals(1, g.num("round.relation"));
        assertEquals(1, g.num("leftLives"));
        assertEquals(0, g.num("rightLives"));
        int e1 = energy(g, "playerOne");
        int combo = g.num("playerOne.comboCount");
        assertEquals(30 * e1 * 6 / 10, g.num("strengthScore")); // difficulty 简单: factor 6
        assertEquals(0, g.num("timeScore"));
        assertEquals(3 * combo * (combo - 1), g.num("comboScore"));
        int bonus = e1 == 50 ? 1500 : 0; // 华丽奖励 for a round without damage
        assertEquals(bonus == 0 ? 2 : 3, g.num("resultRank"));
        int score = 30 * e1 * 6 / 10 + 3 * combo * (combo - 1) + bonus;
        assertEquals(score, g.num("roundScore"));
        assertEquals(score, g.num("totalScore"));
        nextRound(g);
        // round 2: the opponent leads when time is up, a loss that scores nothing
        g.set("playerOne.energy", (short) 10);
        timeOut(g);
        assertEquals(0, g.num("round.relation"));
        // the loss picture: a flawless one when the opponent took no damage
        assertEquals(energy(g, "playerTwo") == 50 ? 0 : 1, g.num("resultRank"));
        assertEquals(1, g.num("leftLives"));
        assertEquals(1, g.num("rightLives"));
        assertEquals(score, g.num("totalScore"));
        nextRound(g);
        // round 3: a knock-out decides it; the role has no activated energy, so the player's
        // gauge does not grow, while the opponent's grows with every hit it takes
        int stepB = g.num("playerTwo.powerStep") + 20 * g.num("playerTwo.powerLevel");
        g.set("playerTwo.energy", (short) 3);
        walkUpToOpponent(g);
        for (int i = 0; i < 8 && g.num("MainCanvas.battlePhase") == 1; i++) {
            g.press("5");
            g.frames(1);
        }
        assertTrue("knock-out", g.await(60, () -> g.num("MainCanvas.battlePhase") == 2));
        assertEquals(0, energy(g, "playerTwo"));
        assertEquals(1, g.num("round.relation"));
        assertEquals(2, g.num("leftLives"));
        assertTrue(g.num("timeScore") > 0);
        assertEquals(0, g.num("playerOne.powerLevel") * 20 + g.num("playerOne.powerStep"));
        assertTrue(g.num("playerTwo.powerStep") + 20 * g.num("playerTwo.powerLevel") > stepB);
        assertEquals(score + g.num("roundScore"), g.num("totalScore"));
        // two won rounds take the fight: on to the role selection for the next opponent
        next(g);
        assertTrue("next fight", g.await(100, () -> g.num("MainCanvas.currentScene") == 4
                && g.num("BattleScreen.currentMode") == 1));
        assertEquals(1, g.num("MainCanvas.fightIndex"));
        assertEquals(2, g.num("winCount")); // rounds won and lost
        assertEquals(1, g.num("lossCount"));
    }

    /** Waits for the marker of the super's timing bar to enter the target box, and presses 5. */
    static boolean hitTheMark(Game g) {
        int spacing = g.num("MainCanvas.battle.spacing");
        int target = g.num("MainCanvas.battle.targetX");
        for (int i = 0; i < 500 && (Boolean) g.get("MainCanvas.inSpecial"); i++) {
            if (g.num("MainCanvas.battle.state") == 1) {
                int hit = g.num("MainCanvas.battle.hitIndex");
                int x = ((short[]) g.get("MainCanvas.battle.posX"))[3] - (hit + 1) * spacing;
                if (x > target - 10 && x < target) {
                    g.press("5");
                    return true;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    @Test
    public void attacksHurtUnlessGuardedAndSpecialsAndSupersSpendThePowerGauge() {
        Game g = fight(3);
        walkUpToOpponent(g);
        // the opponent attacks while the player walks away from it: a guard, no damage
        g.hold("4");
        g.call("playerTwo", "onKeyPressed", 53);
        assertTrue("guard", g.await(20, () -> g.num("playerOne.state") == 10));
        g.release("4");
        g.call("playerTwo", "onKeyHeld", 53);
        g.call("playerTwo", "processKeyFlags", 53);
        assertEquals(50, energy(g, "playerOne"));
        g.await(20, () -> g.num("playerTwo.state") == 0);
        // standing still, the same attack hurts
        walkUpToOpponent(g);
        g.call("playerTwo", "onKeyPressed", 53);
        assertTrue("hurt", g.await(20, () -> energy(g, "playerOne") < 50));
        g.call("playerTwo", "onKeyHeld", 53);
        g.call("playerTwo", "processKeyFlags", 53);
        // the player's own chain hurts the opponent and counts the combo
        g.await(20, () -> g.num("playerOne.state") == 0 && g.num("playerTwo.state") == 0);
        walkUpToOpponent(g);
        g.set("playerTwo.energy", (short) 50);
        for (int i = 0; i < 4; i++) {
            g.press("5");
            g.frames(1);
        }
        assertTrue(g.await(10, () -> energy(g, "playerTwo") < 50));
        assertTrue("combo", g.num("playerOne.comboCount") >= 2);
        g.await(20, () -> g.num("playerOne.state") == 0 && g.num("playerTwo.state") == 0);
        // free practice starts with a full gauge: six bars at step 20
        assertEquals(6, g.num("playerOne.powerLevel"));
        // 8 8 from afar is the far special: one bar, and a full gauge loses its step; its ball
        // flies over to the opponent
        g.hold("4");
        assertTrue(g.await(20, () -> gap(g) >= 70));
        g.release("4");
        assertTrue(g.await(10, () -> g.num("playerOne.state") == 0));
        g.set("playerTwo.energy", (short) 50); // at full energy free practice does not refill it
        g.press("8");
        g.press("8");
        assertEquals(3, g.num("playerOne.actionGroup"));
        assertEquals(5, g.num("playerOne.powerLevel"));
        assertEquals(0, g.num("playerOne.powerStep"));
        assertTrue("the ball hits", g.await(30, () -> energy(g, "playerTwo") < 50));
        g.await(30, () -> g.num("playerOne.state") == 0 && g.num("playerTwo.state") == 0);
        // 8 8 close up is the near special, a throw
        walkUpToOpponent(g);
        g.set("playerTwo.energy", (short) 50);
        g.press("8");
        g.press("8");
        assertEquals(4, g.num("playerOne.actionGroup"));
        assertEquals(4, g.num("playerOne.powerLevel"));
        assertTrue("the throw hits", g.await(20, () -> energy(g, "playerTwo") < 50));
        g.await(30, () -> g.num("playerOne.state") == 0 && g.num("playerTwo.state") == 0);
        // 8 9 is super A: two bars, then Battle's timing bar; each mark hit makes it longer
        walkUpToOpponent(g);
        g.set("playerTwo.energy", (short) 50);
        g.press("8");
        g.press("9");
        assertTrue((Boolean) g.get("MainCanvas.inSpecial"));
        assertTrue((Boolean) g.get("playerOne.paused"));
        assertEquals(1, g.num("playerOne.actionGroup"));
        assertEquals(2, g.num("playerOne.powerLevel"));
        assertTrue("first mark", hitTheMark(g));
        assertTrue("second mark", hitTheMark(g));
        assertTrue(g.await(100, () -> !(Boolean) g.get("MainCanvas.inSpecial")));
        assertTrue(g.num("MainCanvas.battle.hitIndex") >= 2);
        assertTrue("super A hits", g.await(40, () -> energy(g, "playerTwo") < 50));
        g.await(60, () -> g.num("playerOne.state") == 0 && g.num("playerTwo.state") == 0);
        // 8 7 is super B, the last two bars: it casts big balls
        walkUpToOpponent(g);
        g.set("playerTwo.energy", (short) 50);
        g.press("8");
        g.press("7");
        assertEquals(2, g.num("playerOne.actionGroup"));
        assertEquals(0, g.num("playerOne.powerLevel"));
        assertTrue("mark", hitTheMark(g));
        assertTrue(g.await(100, () -> !(Boolean) g.get("MainCanvas.inSpecial")));
        assertTrue("super B hits", g.await(40, () -> energy(g, "playerTwo") < 50));
        g.await(60, () -> g.num("playerOne.state") == 0 && g.num("playerTwo.state") == 0);
        // less than two bars: no super
        g.press("8");
        g.press("9");
        assertFalse((Boolean) g.get("MainCanvas.inSpecial"));
        assertEquals(0, g.num("playerOne.powerLevel"));
        // with the timing bar missed altogether a super is called off
        g.set("playerOne.powerLevel", (byte) 2);
        g.set("playerTwo.energy", (short) 50);
        g.press("8");
        g.press("9");
        assertTrue((Boolean) g.get("MainCanvas.inSpecial"));
        assertTrue(g.await(100, () -> !(Boolean) g.get("MainCanvas.inSpecial")));
        assertEquals(0, g.num("MainCanvas.battle.hitIndex"));
        assertEquals(0, g.num("playerOne.state"));
        assertEquals(50, energy(g, "playerTwo"));
    }
}
