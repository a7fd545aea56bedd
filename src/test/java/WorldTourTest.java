import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * 云游世界 (world tour, mode 0): the tutorial of the first fight, then the six opponents of
 * roleOrder. Rounds are ended on the clock with the loser's energy set low, as a fight played to
 * the end by keys would take minutes.
 */
public class WorldTourTest {
    private Game g;

    @After
    public void end() {
        if (g != null) {
            g.end();
        }
    }

    /**
     * From the menu: the tutorial skipped, a won fight leads to the next opponent, a lost one to
     * "是否继续挑战？" whose right soft key goes on, and after the last opponent the stage is saved,
     * the world score shows and the game goes back to the menu.
     */
    @Test
    public void worldTourFromMenuToWorldScore() {
        g = Game.toMenu();
        startWorldTour();
        pickRole();
        assertEquals("the first fight opens the tutorial", -1, g.num("MainCanvas.battlePhase"));
        byte[] order = ((byte[]) g.get("roleOrder")).clone();
        assertEquals(6, order.length);
        assertEquals("the first opponent is roleOrder[0]", order[0], g.num("MainCanvas.roleB") % 6);

        g.press("SOFT1");
        assertTrue("skipping ends the tutorial", g.await(60, () -> g.num("tutorialStep") == 11));
        assertEquals("the finished tutorial is saved", 11, savedByte(1));
        playDecidingRound(true);

        pickRole();
        assertEquals("a won fight leads to the next opponent", 1, g.num("MainCanvas.fightIndex"));
        assertEquals(order[1], g.num("MainCanvas.roleB") % 6);
        assertEquals("no tutorial after the first fight", 0, g.num("MainCanvas.battlePhase"));
        playDecidingRound(false);
        assertTrue("a lost fight asks 是否继续挑战？", g.await(30, () -> g.num("BattleScreen.currentMode") == 15
                && g.num("MainCanvas.currentScene") == 2));

        // Let the tour go on from the last opponent rather than play four more fights.
        g.set("MainCanvas.fightIndex", (byte) 5);
        g.press("SOFT2");
        assertTrue("the right soft key goes back to the role selection",
                g.await(50, () -> g.num("BattleScreen.currentMode") == 1));
        pickRole();
        assertEquals(order[5], g.num("MainCanvas.roleB") % 6);
        playDecidingRound(true);

        assertTrue("the world score shows after the last opponent",
                g.await(50, () -> g.num("BattleScreen.currentMode") == 10 && g.num("MainCanvas.currentScene") == 0));
        assertEquals("world score page", 0, g.num("menu.background.mode"));
        assertEquals("the stage number goes up", 2, g.num("stageNo"));
        assertEquals("and is saved", 2, savedByte(4));
        g.press("SOFT2");
        assertTrue(g.await(30, () -> g.num("BattleScreen.currentMode") == 16));
        g.press("SOFT1");
        assertTrue("back to the menu", g.await(50, () -> g.num("BattleScreen.currentMode") == 7
                && g.get("menu.challengeDialog") != null));
        assertTrue("and the menu runs on", g.await(30, () -> g.num("menu.challengeDialog.phase") == 15));
    }

    /** The left soft key of "是否继续挑战？" ends the tour with the world score, the stage unchanged. */
    @Test
    public void givingUpAfterALossShowsTheWorldScore() {
        g = Game.toMenu();
        startWorldTour();
        pickRole();
        g.press("SOFT1");
        playDecidingRound(false);
        assertTrue(g.await(30, () -> g.num("BattleScreen.currentMode") == 15));
        g.press("SOFT1");
        assertTrue("the world score shows", g.await(50, () -> g.num("BattleScreen.currentMode") == 10
                && g.num("MainCanvas.currentScene") == 6));
        assertEquals("world score page", 0, g.num("menu.background.mode"));
        assertEquals("no stage is won", 1, g.num("stageNo"));
        assertEquals(1, savedByte(4));
    }

    /**
     * Each step lets through only the keys it teaches and goes on when the move is done; the right
     * soft key goes to the next step; the step is saved only once it passes 10.
     */
    @Test
    public void tutorialStepsLetThroughOnlyTheirKeys() {
        g = Game.toMenu();
        startWorldTour();
        pickRole();
        assertEquals(-1, g.num("MainCanvas.battlePhase"));
        assertEquals(0, g.num("tutorialStep"));
        refused("4");
        refused("5");
        g.press("SOFT2");
        assertTrue("the right soft key starts the tutorial", g.await(20, () -> g.num("tutorialStep") == 1));

        step(1, "6", "4");
        step(2, "4", "6");
        step(3, "5", "2");
        step(4, "6", "2", "2");
        step(5, "2", "5");
        step(6, "5", "2", "5");
        step(7, "5", "8", "8");
        ready();
        g.press("8");
        g.frames(2);
        g.press("7");
        assertTrue("the super opens the battle overlay", g.await(60, () -> g.num("battle.hitState") == 1));
        g.press("5");
        assertTrue("a hit in the box ends the super step", g.await(100, () -> g.num("tutorialStep") == 9));
        ready();
        String away = g.num("playerOne.posX") < g.num("playerTwo.posX") ? "4" : "6";
        assertTrue("the opponent comes to attack",
                g.await(80, () -> Math.abs(g.num("playerOne.posX") - g.num("playerTwo.posX")) < 60));
        g.hold(away);
        g.await(60, () -> g.num("tutorialStep") != 9);
        g.release(away);
        assertEquals("guarding the opponent's attack ends step 9", 10, g.num("tutorialStep"));
        assertEquals("not saved at 10", 0, savedByte(1));
        assertTrue("the last step hands over to the fight",
                g.await(80, () -> g.num("tutorialStep") == 11 && g.num("MainCanvas.battlePhase") == 0));
        assertEquals("saved once past 10", 11, savedByte(1));
    }

    /** In the step, a key it does not teach leaves it; the taught move then goes on to the next step. */
    private void step(int step, String refusedKey, String... move) {
        assertEquals(step, g.num("tutorialStep"));
        refused(refusedKey);
        ready();
        for (String key : move) {
            g.press(key);
            g.frames(2);
        }
        assertTrue("the move of step " + step + " goes on",
                g.await(40, () -> g.num("tutorialStep") == step + 1));
    }

    private void refused(String key) {
        ready();
        int step = g.num("tutorialStep");
        g.press(key);
        g.frames(5);
        assertEquals("key " + key + " does nothing in step " + step, 0, g.num("playerOne.state"));
        assertEquals(step, g.num("tutorialStep"));
        assertEquals("the save holds no step below 11", 0, savedByte(1));
    }

    /** Waits out the pause after a step and any move still playing. */
    private void ready() {
        assertTrue(g.await(40, () -> g.num("round.lockTimer") == 0 && g.num("round.phase") == 0
                && g.num("playerOne.state") == 0));
    }

    /** From the menu: 开始游戏, then 云游世界 (the first mode) is started. */
    private void startWorldTour() {
        g.press("0");
        assertTrue(g.await(60, () -> g.num("menu.challengeDialog.overState") == 2));
        g.keys("SELECT", "SELECT", "SELECT");
    }

    /**
     * In the role selection, confirms the first role and declines to unlock it (a new save has no
     * cards); after the first fight the role is kept and the opponent comes by itself.
     */
    private void pickRole() {
        assertTrue("role selection", g.await(80, () -> g.num("BattleScreen.currentMode") == 1
                && g.num("menu.frameTick") >= 23));
        if (g.get("menu.selectionPanel.active2").equals(Boolean.TRUE)) {
            for (int i = 0; i < 3 && g.num("menu.selectionPanel.currentFrame") != 4; i++) {
                g.press("SELECT");
                g.await(10, () -> g.num("menu.selectionPanel.currentFrame") == 4);
            }
            assertEquals("no card to unlock the role", 4, g.num("menu.selectionPanel.currentFrame"));
            g.press("SOFT1");
        }
        assertTrue("the fight loads", g.await(200, () -> g.num("MainCanvas.currentScene") == 1
                && g.num("MainCanvas.battlePhase") != 2));
    }

    /** Plays a round to the clock with the loser's energy low, then goes on with 0. */
    private void playRound(boolean win) {
        assertTrue("the round starts", g.await(200, () -> g.num("MainCanvas.battlePhase") == 1));
        g.set((win ? "playerTwo" : "playerOne") + ".energy", (short) 1);
        g.set("counterTens", (byte) 0);
        g.set("counterOnes", (byte) 0);
        assertTrue("the round ends", g.await(60, () -> g.num("MainCanvas.battlePhase") == 2 && g.num("animTick") > 15));
        assertEquals(win ? 1 : 0, g.num("round.relation"));
        g.press("0");
        assertTrue(g.await(30, () -> g.num("MainCanvas.battlePhase") != 2 || g.num("MainCanvas.currentScene") != 1
                || g.num("BattleScreen.currentMode") != 22));
    }

    /** Plays the last round of a fight in which both sides have won one round. */
    private void playDecidingRound(boolean win) {
        assertTrue("the round starts", g.await(200, () -> g.num("MainCanvas.battlePhase") == 1));
        g.set("leftLives", (byte) 1);
        g.set("rightLives", (byte) 1);
        playRound(win);
    }

    private int savedByte(int record) {
        return ((Number) g.call("SaveStore", "getByte", record)).intValue();
    }
}
