import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Progress kept between runs: the game is started twice on the same record store ("wdh00", in
 * files), and what the first run saved through SaveStore is there again in the second.
 */
public class SavesTest {
    @Test
    public void whatOneRunSavesTheNextRunShows() {
        Game.clearSavedStore();
        Game g = Game.startOnSavedStore();
        g.answerSoundPrompt();

        // A new store: openSave filled in the defaults, and the game read them at start-up.
        assertEquals(0, ((Number) g.call("SaveStore", "getByte", 1)).intValue());
        assertEquals(0, ((Number) g.call("SaveStore", "getByte", 3)).intValue());
        assertEquals(1, ((Number) g.call("SaveStore", "getByte", 4)).intValue());
        assertArrayEquals(new int[9], (int[]) g.get("stats"));
        assertArrayEquals(new byte[12], (byte[]) g.get("diamonds"));
        assertArrayEquals(new byte[6], (byte[]) g.get("achievements"));
        // (Few reflective calls per method: more would make the JVM generate an accessor class in
        // the MIDlet's class loader, which MicroEmulator's loader refuses.)
        assertEquals("first ranking record", -1, ((Number) g.call("SaveStore", "getInt", 15)).intValue());
        assertEquals("last ranking record", -1, ((Number) g.call("SaveStore", "getInt", 34)).intValue());
        assertArrayEquals("mini-game scores", new int[] {-1, -1, -1, -1, -1}, (int[]) g.call("", "loadScores"));

        // What earlier play would have saved, through the game's own saving calls: gold, cards and
        // the best survival count, diamonds, the stage, a finished tutorial, a ranking page and
        // the mini-game scores.
        g.call("", "addStat", 0, 5000, false);
        g.call("", "addStat", 8, 4, false);
        g.call("", "addCoins", 3);
        ((byte[]) g.get("diamonds"))[2] = 3;
        ((byte[]) g.get("diamonds"))[8] = 3;
        g.call("", "saveDiamonds");
        g.call("", "saveByte", (byte) 3, 4);
        g.call("", "saveByte", (byte) 11, 1);
        g.call("", "saveRecords", new byte[] {1, 2, 3, 4, 5}, new int[] {900, 800, 700, 600, 500}, 0);
        g.call("", "saveScores", new int[] {50, 40, 30, 20, 10});

        // Through play: 设置 (menu item 3), difficulty 困难, back.
        g.toMainMenu();
        menuItem(g, 3, "RIGHT");
        g.press("SELECT");
        assertTrue(g.await(30, () -> g.num("BattleScreen.currentMode") == 3));
        g.keys("DOWN", "RIGHT", "RIGHT");
        assertEquals(2, g.num("MainCanvas.difficulty"));
        g.press("SOFT1");
        assertTrue(g.await(50, () -> g.num("BattleScreen.currentMode") == 7));
        // Through play: 开始游戏, 生存挑战, and the first role's energy activated with a 战逗卡.
        menuItem(g, 0, "LEFT");
        startSurvival(g);
        g.press("SELECT");
        assertTrue(g.await(20, () -> g.num("menu.selectionPanel.currentFrame") == 1));
        g.press("SELECT");
        assertTrue(g.await(20, () -> g.num("menu.selectionPanel.currentFrame") == 2));
        assertEquals(1, ((byte[]) g.get("achievements"))[0]);

        // The second run, on the same store.
        Game h = Game.startOnSavedStore();
        h.answerSoundPrompt();
        int[] stats = (int[]) h.get("stats");
        assertEquals(5000, stats[0]);
        assertEquals("one card spent", 2, stats[1]);
        assertEquals(4, stats[8]);
        assertEquals(3, ((byte[]) h.get("diamonds"))[2]);
        assertEquals(3, ((byte[]) h.get("diamonds"))[8]);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, (byte[]) h.get("achievements"));

        // 设置 shows 困难.
        h.toMainMenu();
        menuItem(h, 3, "RIGHT");
        h.press("SELECT");
        assertTrue(h.await(30, () -> h.num("BattleScreen.currentMode") == 3));
        assertEquals(2, h.num("MainCanvas.difficulty"));
        h.press("SOFT1");
        assertTrue(h.await(50, () -> h.num("BattleScreen.currentMode") == 7));

        // 战绩一览: the 云游世界 ranking, and (one page to the left) the mini-game scores.
        menuItem(h, 6, "RIGHT");
        h.press("SELECT");
        assertTrue(h.await(50, () -> h.num("BattleScreen.currentMode") == 16));
        assertArrayEquals(new int[] {900, 800, 700, 600, 500}, (int[]) h.get("menu.rankPanel.scores"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) h.get("menu.rankPanel.headIndices"));
        h.press("LEFT");
        assertTrue(h.await(30, () -> h.num("menu.rankPanel.page") == 2));
        assertArrayEquals(new int[] {50, 40, 30, 20, 10}, (int[]) h.get("menu.rankPanel.scores"));
        h.press("SOFT1");
        assertTrue(h.await(50, () -> h.num("BattleScreen.currentMode") == 7));

        // Starting a game reads the tutorial step and the stage: roles up to the third stage can
        // be picked, and the first one is already activated (no card asked for).
        menuItem(h, 0, "LEFT");
        startSurvival(h);
        assertEquals(11, h.num("tutorialStep"));
        assertEquals(3, h.num("stageNo"));
        h.keys("RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT");
        assertEquals(3, h.num("MainCanvas.roleA"));
    }

    /** Slides the main-menu carousel one way until the given item is in the middle. */
    static void menuItem(Game g, int item, String key) {
        assertTrue(g.await(50, () -> g.num("menu.challengeDialog.phase") == 15));
        for (int i = 0; i < 10 && g.num("BananaGame.menuIndex") != item; i++) {
            g.press(key);
            assertTrue(g.await(20, () -> g.num("menu.challengeDialog.slideDirection") == 0));
        }
        assertEquals(item, g.num("BananaGame.menuIndex"));
    }

    /** 开始游戏 → 生存挑战 → start, up to the role selection taking keys. */
    static void startSurvival(Game g) {
        g.press("SELECT");
        assertTrue(g.await(20, () -> g.num("menu.challengeDialog.panel") == 1));
        g.keys("RIGHT", "RIGHT", "SELECT", "SELECT");
        assertTrue("role selection", g.await(100, () -> g.num("BattleScreen.currentMode") == 1));
        assertTrue(g.await(50, () -> g.num("menu.frameTick") >= 23));
    }
}
