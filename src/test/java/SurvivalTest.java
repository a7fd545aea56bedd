import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 生存挑战 (survival, game mode 2) as a player runs it: fights follow one another with the player's
 * energy and power carried over and no clock, a loss ends the run, the fights won go to stats[8]
 * and the win-count screen, and 战绩一览 shows that count on its 生存挑战 page. Fights are decided
 * by setting energies, then by a real blow.
 */
public class SurvivalTest {
    @Test
    public void winsCarryOverUntilALossThatRecordsTheCount() {
        Game g = Game.toMenu();
        g.toMainMenu();
        // 开始游戏, then 生存挑战 (the third mode), confirmed, and started on the shown difficulty.
        g.press("SELECT");
        assertTrue(g.await(20, () -> g.num("menu.challengeDialog.panel") == 1));
        g.keys("RIGHT", "RIGHT");
        assertEquals(2, g.num("menu.challengeDialog.selectedMode"));
        g.keys("SELECT", "SELECT");

        // First fight: pick the role, decline the energy activation, fight.
        pickRoleAndFight(g);
        assertEquals(2, g.num("MainCanvas.gameMode"));
        assertEquals("no clock in survival", "00", clock(g));
        knockOut(g, "playerTwo");
        // The fight ended with the player at 20 energy and power level 1, half charged.
        g.set("playerOne.energy", (short) 20);
        g.call("playerOne", "setPower", (byte) 1, (byte) 10);
        g.press("0");

        // The next fight comes straight on (the opponent is picked for the player), and the player
        // keeps the energy and power the first fight ended with.
        assertTrue("second fight", g.await(200, () -> g.num("MainCanvas.battlePhase") == 1));
        assertEquals(1, g.num("MainCanvas.fightIndex"));
        assertEquals(20, g.num("playerOne.energy"));
        assertEquals(1, g.num("playerOne.powerLevel"));
        assertEquals(10, g.num("playerOne.powerStep"));
        assertEquals("the bar shows the carried energy", g.num("leftBarTarget"), g.num("leftBarShown"));
        g.frames(15);
        assertEquals("the clock does not run", "00", clock(g));

        // A loss ends the run: the win-count screen shows the one fight won, which is the new best.
        knockOut(g, "playerOne");
        g.press("0");
        assertTrue("win-count screen", g.await(150, () -> g.num("BattleScreen.currentMode") == 9));
        assertEquals(1, g.num("menu.background.mode"));
        assertEquals(1, g.num("menu.background.score"));
        assertEquals(1, ((int[]) g.get("stats"))[8]);

        // On to the survival ranking, which takes the count, and back to the main menu.
        g.frames(10);
        g.press("SOFT2");
        assertTrue(g.await(50, () -> g.num("BattleScreen.currentMode") == 17));
        assertEquals(1, g.num("menu.rankPanel.page"));
        assertEquals(1, ((int[]) g.get("menu.rankPanel.scores"))[0]);
        g.press("SOFT1");
        assertTrue(g.await(100, () -> g.num("BattleScreen.currentMode") == 7));

        // 战绩一览 (menu item 6, four steps left of 开始游戏), page 生存挑战, shows the best count.
        assertTrue(g.await(50, () -> g.num("menu.challengeDialog.phase") == 15));
        for (int i = 0; i < 4; i++) {
            g.press("LEFT");
            assertTrue(g.await(20, () -> g.num("menu.challengeDialog.slideDirection") == 0));
        }
        assertEquals(6, g.num("BananaGame.menuIndex"));
        g.press("SELECT");
        assertTrue(g.await(50, () -> g.num("BattleScreen.currentMode") == 16));
        g.press("RIGHT");
        assertTrue(g.await(30, () -> g.num("menu.rankPanel.page") == 1));
        assertEquals(1, ((int[]) g.get("menu.rankPanel.scores"))[0]);
    }

    static void pickRoleAndFight(Game g) {
        assertTrue("role selection", g.await(100, () -> g.num("BattleScreen.currentMode") == 1));
        assertTrue(g.await(50, () -> g.num("menu.frameTick") >= 23));
        g.press("SELECT");
        // With no 战逗卡 the game offers the shop; the left soft key goes on without activating.
        assertTrue(g.await(20, () -> g.num("menu.selectionPanel.currentFrame") == 4));
        g.press("SOFT1");
        assertTrue("fight starts", g.await(200, () -> g.num("MainCanvas.battlePhase") == 1));
    }

    /** Leaves the fighter one point of energy and lets the fight go on until the blow lands. */
    static void knockOut(Game g, String fighter) {
        g.set(fighter + ".energy", (short) 1);
        boolean playerHits = fighter.equals("playerTwo");
        for (int i = 0; i < 100 && g.num("MainCanvas.battlePhase") == 1; i++) {
            // The player walks up to the opponent, and strikes when it is the one to win.
            g.hold("6");
            g.frames(2);
            g.release("6");
            if (playerHits) {
                g.press("5");
            }
        }
        assertEquals("knocked out", 0, g.num(fighter + ".energy"));
        assertTrue("result shown", g.await(100, () -> g.num("animTick") > 15));
    }

    static String clock(Game g) {
        return "" + g.num("counterTens") + g.num("counterOnes");
    }
}
