import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * 迷你游戏: the balloon mini game, BananaGame in mode 2 (BattleScreen mode 20). The rule tests
 * place the balloons (frozen: speed 0, no drift) where a throw from the player's resting place
 * (33, 130) passes, and throw with the 5 key as a player does.
 */
public class MiniGameTest {
    private static final String BG = "menu.challengeDialog.";

    /** From the main menu to the ranking and back, as a player plays it. */
    @Test
    public void playMiniGameToRankingAndBack() {
        Game g = Game.toMenu();
        toMiniGame(g);
        assertEquals(2, g.num(BG + "mode"));
        assertEquals(0, g.num("BananaGame.score"));
        toPlay(g);
        Object drawnWith = g.get(BG + "g");
        g.frames(2);
        assertNotSame("the game draws with each paint's Graphics", drawnWith, g.get(BG + "g"));

        g.press("5");
        assertTrue("no game over", g.await(300, () -> g.num(BG + "phase") == 15 && g.num(BG + "overState") == 4));
        int score = g.num("BananaGame.score");

        g.press("SOFT1");
        assertTrue("no mini-game ranking", g.await(30, () -> g.num("BattleScreen.currentMode") == 21));
        assertEquals("the ranking shows the balloon page", 2, g.num("menu.rankPanel.page"));
        int[] saved = (int[]) g.call("", "loadScores");
        int row = g.num("menu.rankPanel.currentRow");
        assertEquals("the score is ranked and saved: " + Arrays.toString(saved), score, saved[row]);

        g.press("SOFT1");
        assertTrue("not back at the menu", g.await(30, () -> g.num("BattleScreen.currentMode") == 7));
        assertEquals(15, g.num(BG + "phase"));
        assertEquals(0, g.num(BG + "mode"));
    }

    /**
     * A weak throw stops at the first balloon it bursts (1 point); a full throw bursts on, 1 + 2
     * with a combo of 2. Plain balloons carry nothing; gold ones add 5 gold (at most 99999), card
     * ones one 战逗卡 (at most 99), each saved at once.
     */
    @Test
    public void burstingBalloonsScoresAndPaysOut() {
        Game g = Game.toMenu();
        toMiniGame(g);
        toPlay(g);
        int[] stats = stats(g);
        stats[0] = 10;
        stats[1] = 98;

        freeze(g);
        place(g, 0, 87, 120); // met by the weak banana on its first step
        place(g, 1, 87, 170); // on its path two steps later
        g.press("5");
        assertTrue("the balloon did not burst", g.await(20, () -> g.num("BananaGame.score") == 1));
        g.frames(8);
        assertEquals("the weak banana went on after its first balloon", 1, g.num("BananaGame.score"));
        assertEquals(0, ((byte[]) g.get(BG + "balloonState"))[1]);
        assertEquals("a plain balloon paid gold", 10, stats[0]);
        assertEquals("a plain balloon paid a card", 98, stats[1]);

        freeze(g);
        place(g, 1, 87, 100); // met on the first step of a full throw
        place(g, 2, 130, 100); // met on the third
        g.hold("5");
        assertTrue("the charge did not reach full power", g.await(40, () -> g.num(BG + "powerLevel") == 2));
        g.release("5");
        assertTrue("the full throw did not burst both: " + g.num("BananaGame.score"),
                g.await(20, () -> g.num("BananaGame.score") == 4));
        assertEquals("the second balloon of one banana is a combo of 2", 2, g.num(BG + "combo"));
        assertEquals("a banana that burst balloons ended the game", 1, g.num(BG + "phase"));

        throwAt(g, 0, "carriesGold", 5);
        assertEquals(15, stats[0]);
        assertEquals("gold not saved", 15, g.call("SaveStore", "getInt", 5));
        throwAt(g, 1, "carriesCard", 6);
        assertEquals(99, stats[1]);
        assertEquals("card not saved", 99, g.call("SaveStore", "getInt", 6));

        stats[0] = 99997;
        throwAt(g, 2, "carriesGold", 7);
        assertEquals(99999, stats[0]);
        assertEquals(99999, g.call("SaveStore", "getInt", 5));
        throwAt(g, 0, "carriesCard", 8);
        assertEquals(99, stats[1]);
        assertEquals(99, g.call("SaveStore", "getInt", 6));
    }

    /**
     * A banana that bursts nothing ends the game, and so does a balloon that gets away; confirm
     * at the final prompt plays again from 0. The final score goes into the saved mini-game
     * ranking (saveScores/loadScores), a tie above the older entry; it and the gold won are there
     * after a restart.
     */
    @Test
    public void missesEndTheGameAndTheRankingKeepsTheScore() {
        Game g = Game.startOnSavedStore();
        g.answerSoundPrompt();
        toMiniGame(g);
        toPlay(g);
        int gold = stats(g)[0] + 15; // three gold balloons below
        throwAt(g, 0, "carriesGold", 1);
        freeze(g); // nothing in reach now
        g.press("5");
        assertTrue("a banana that hit nothing did not end the game",
                g.await(30, () -> g.num(BG + "phase") == 15 && g.num(BG + "overState") == 4));
        assertEquals(1, g.num("BananaGame.score"));

        g.press("SELECT");
        assertTrue(g.await(20, () -> g.num(BG + "phase") == 0));
        assertEquals(0, g.num("BananaGame.score"));
        assertEquals(2, g.num(BG + "mode"));
        assertEquals(20, g.num("BattleScreen.currentMode"));

        toPlay(g);
        throwAt(g, 0, "carriesGold", 1);
        throwAt(g, 1, "carriesGold", 2);
        freeze(g);
        place(g, 1, 117, -45);
        ((byte[]) g.get(BG + "balloonSpeed"))[1] = 8;
        assertTrue("a balloon that got away did not end the game",
                g.await(30, () -> g.num(BG + "phase") == 15 && g.num(BG + "overState") == 4));
        assertEquals(2, g.num("BananaGame.score"));

        g.call("", "saveScores", new int[] { 9, 5, 2, 1, 0 });
        g.press("SOFT1");
        assertTrue(g.await(30, () -> g.num("BattleScreen.currentMode") == 21));
        int[] expected = { 9, 5, 2, 2, 1 };
        assertArrayEquals(expected, (int[]) g.call("", "loadScores"));
        assertEquals("the new score is marked", 2, g.num("menu.rankPanel.currentRow"));

        Game again = Game.startOnSavedStore();
        again.answerSoundPrompt();
        assertArrayEquals(expected, (int[]) again.call("", "loadScores"));
        assertEquals("the gold was not kept", gold, stats(again)[0]);
    }

    // --- steps ---

    /** Main menu (still in the intro) → skip to the carousel → 迷你游戏 → the mini game's intro. */
    private static void toMiniGame(Game g) {
        // 0 skips the intro, or leaves its help page for the demo round, which a second 0 leaves
        for (int i = 0; i < 3 && g.num(BG + "phase") != 15; i++) {
            g.press("0");
            g.frames(3);
        }
        assertTrue("no menu carousel", g.await(80, () -> g.num(BG + "phase") == 15 && g.num(BG + "overState") >= 2));
        g.press("RIGHT");
        assertTrue(g.await(20, () -> g.num("BananaGame.menuIndex") == 1));
        g.press("SELECT");
        assertTrue("迷你游戏 did not open", g.await(30, () -> g.num("BattleScreen.currentMode") == 20
                && g.num(BG + "mode") == 2 && g.num(BG + "phase") == 0));
    }

    /** Waits for the help page at the end of the intro, the player at rest, and leaves it with 0. */
    private static void toPlay(Game g) {
        assertTrue("no help page", g.await(100, () -> g.num(BG + "playerY") == 130 && g.num(BG + "phase") == 0
                && g.num(BG + "playerState") == 0));
        g.press("0");
        assertTrue("play did not start", g.await(20, () -> g.num(BG + "phase") == 1));
    }

    /**
     * Waits for three whole balloons (a burst one comes back once its word has fallen away), stops
     * them and moves them out of reach, carrying nothing.
     */
    private static void freeze(Game g) {
        assertTrue("balloons missing", g.await(60, () -> {
            boolean[] active = (boolean[]) g.get(BG + "balloonActive");
            byte[] state = (byte[]) g.get(BG + "balloonState");
            return active[0] && active[1] && active[2] && state[0] == 0 && state[1] == 0 && state[2] == 0;
        }));
        for (int round = 0; round < 2; round++) {
            Arrays.fill((byte[]) g.get(BG + "balloonSpeed"), (byte) 0);
            Arrays.fill((byte[]) g.get(BG + "balloonDrift"), (byte) 100);
            Arrays.fill((byte[]) g.get(BG + "balloonDir"), (byte) 0);
            Arrays.fill((byte[]) g.get(BG + "carriesGold"), (byte) 0);
            Arrays.fill((byte[]) g.get(BG + "carriesCard"), (byte) 0);
            for (int i = 0; i < 3; i++) {
                place(g, i, 87 + 30 * i, 400);
            }
            g.frames(2);
        }
    }

    private static void place(Game g, int slot, int x, int y) {
        ((int[]) g.get(BG + "balloonX"))[slot] = x;
        ((int[]) g.get(BG + "balloonY"))[slot] = y;
    }

    /** Puts a balloon carrying gold or a card where a weak throw meets it, and throws. */
    private static void throwAt(Game g, int slot, String carries, int scoreAfter) {
        freeze(g);
        ((byte[]) g.get(BG + carries))[slot] = 1;
        place(g, slot, 87, 120);
        g.press("5");
        assertTrue("the balloon did not burst", g.await(20, () -> g.num("BananaGame.score") == scoreAfter));
    }

    private static int[] stats(Game g) {
        return (int[]) g.get("stats");
    }
}
