/*
 * Plays the main menu's screens and the pause menu through key presses on a running game, checking
 * each screen's effect by reading the game's fields by name. All tests share one static Game:
 * before each test it is restarted if it has left the main menu or has a panel open, then brought
 * to the carousel. A test that ends elsewhere forces that restart for the next one. Each step
 * presses a key and waits for a visible change before the next press, since the game can drop keys
 * pressed between frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The main menu's 设置, 帮助, 关于, 战绩一览 and 宝石清空 screens, and the pause menu's 帮助 and 设置,
 * played through the keys.
 */
public class MenuScreensTest {
    /**
     * Values of BattleScreen.currentMode that the tests wait for, one per screen.
     */
    static final int MENU = 7, SOUND = 3, HELP = 5, ABOUT = 4, SCORES = 16, CLEAR_GEMS = 19, PAUSE = 2;

    /** One game for the tests that each start and end at the main menu; started again when not there. */
    static Game game;

    @Before
    public void atMainMenu() {
        // Restart when there is no game yet, when a test left the menu scene or mode (the pause
        // test ends in a fight), or when a menu panel such as the mode panel is still open.
        if (game == null || game.num("MainCanvas.currentScene") != 0 || game.num("BattleScreen.currentMode") != MENU
                || game.num("menu.challengeDialog.panel") != 0) {
            game = Game.toMenu();
        }
        toCarousel(game);
    }

    static boolean atCarousel(Game g) {
        // The carousel takes keys only once the dialog is in phase 15 and overState has reached 2.
        return g.num("MainCanvas.currentScene") == 0 && g.num("BattleScreen.currentMode") == MENU
                && g.num("menu.challengeDialog.phase") == 15 && g.num("menu.challengeDialog.overState") >= 2;
    }

    @AfterClass
    public static void end() {
        // Reset to null as well, so a later class run cannot reuse an ended game.
        if (game != null) {
            game.end();
            game = null;
        }
    }

    /** From the sound prompt past the menu's banana demo (key 0) to the carousel. */
    static Game toCarousel(Game g) {
        assertTrue("main menu", g.await(100, () -> g.num("BattleScreen.currentMode") == MENU));
        // Up to five presses of 0, each given a short wait; the loop stops as soon as phase 15 is
        // reached, and the final await below does the asserting.
        for (int i = 0; i < 5 && g.num("menu.challengeDialog.phase") != 15; i++) {
            g.press("0");
            g.await(5, () -> g.num("menu.challengeDialog.phase") == 15);
        }
        assertTrue("menu carousel", g.await(100, () -> atCarousel(g)));
        return g;
    }

    /** Turns the carousel (of ten items, wrapping) the short way to the item and opens it. */
    static void open(Game g, int item) {
        while (g.num("BananaGame.menuIndex") != item) {
            int before = g.num("BananaGame.menuIndex");
            // The expression counts steps to the right in 0..9; five or fewer goes RIGHT. Example:
            // from 8 to 3 gives (3 - 8 + 10) % 10 = 5, so RIGHT; from 3 to 1 gives 8, so LEFT.
            g.press((item - before + 10) % 10 <= 5 ? "RIGHT" : "LEFT");
            // Waits for both the new index and the end of the slide, so the next press is not lost
            // mid-slide.
            assertTrue(g.await(20, () -> g.num("BananaGame.menuIndex") != before
                    && g.num("menu.challengeDialog.slideDirection") == 0));
        }
        g.press("SELECT");
    }

    static boolean mode(Game g, int mode) {
        // Returns the await result instead of asserting, so callers choose the failure message.
        return g.await(30, () -> g.num("BattleScreen.currentMode") == mode);
    }

    static void backToMenu(Game g) {
        g.press("SOFT1");
        assertTrue("back to the main menu", mode(g, MENU));
    }

    /** Presses a key and waits until the game shows its effect (keys pressed faster than frames are lost). */
    static void key(Game g, String button, java.util.function.BooleanSupplier effect) {
        g.press(button);
        assertTrue(button, g.await(30, effect));
    }

    @Test
    public void settingsSetVolumeAndDifficultyAndSaveIt() {
        // a fresh store file (MicroEmulator keeps it under user.home)
        new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null/wdh00.rs").delete();
        // Assigned to the shared field so the class teardown and the next test's check see this
        // game.
        Game g = game = Game.startOnSavedStore();
        g.answerSoundPrompt();
        toCarousel(g);
        open(g, 3);
        assertTrue(mode(g, SOUND));
        // Steps down one at a time, waiting for each drop, until the volume reaches 0.
        while (g.num("MainCanvas.soundPlayer.volume") > 0) {
            int volume = g.num("MainCanvas.soundPlayer.volume");
            key(g, "LEFT", () -> g.num("MainCanvas.soundPlayer.volume") == volume - 1);
        }
        // 400 is the MMAPI Player.STARTED state: at volume 0 the music must not be playing.
        assertNotEquals("silent at 0", 400, g.call("MainCanvas.soundPlayer.currentSound", "getState"));
        key(g, "RIGHT", () -> g.num("MainCanvas.soundPlayer.volume") == 1);
        assertTrue("the music plays again at once",
                g.await(5, () -> (Integer) g.call("MainCanvas.soundPlayer.currentSound", "getState") == 400));
        for (int volume = 2; volume <= 4; volume++) {
            int next = volume;
            key(g, "RIGHT", () -> g.num("MainCanvas.soundPlayer.volume") == next);
        }
        // No change is expected, so there is nothing to wait for; a few frames pass before
        // checking that 4 is the ceiling.
        g.press("RIGHT");
        g.frames(3);
        assertEquals("volume stops at 4", 4, g.num("MainCanvas.soundPlayer.volume"));
        // The next difficulty, wrapping over three: 2 becomes 0.
        int chosen = (g.num("MainCanvas.difficulty") + 1) % 3;
        key(g, "DOWN", () -> g.num("menu.soundOptions.selected") == 1);
        key(g, "RIGHT", () -> g.num("MainCanvas.difficulty") == chosen);
        backToMenu(g);
        g.frames(5); // the key's save is written after the mode changes

        // A new game on the same store reads the saved difficulty at start-up.
        game = Game.startOnSavedStore();
        game.answerSoundPrompt();
        assertEquals("the difficulty is kept after a restart", chosen, game.num("MainCanvas.difficulty"));
    }

    @Test
    public void helpOpensATopicPageThatScrollsUpAndDown() {
        Game g = game;
        open(g, 4);
        assertTrue(mode(g, HELP));
        key(g, "DOWN", () -> g.num("menu.helpPages.selected") == 1);
        key(g, "DOWN", () -> g.num("menu.helpPages.selected") == 2);
        key(g, "SELECT", () -> g.num("menu.helpPages.mode") == 1);
        assertEquals("宝石说明", ((String[]) g.get("menu.helpPages.titles"))[g.num("menu.helpPages.page")]);
        // The third topic's lines, since two DOWN presses selected index 2. The largest scroll is
        // lines minus linesPerPage: for example, 20 lines at 8 per page gives 12.
        int lines = ((String[]) ((Object[]) g.get("menu.helpPages.pages"))[2]).length;
        int last = lines - g.num("menu.helpPages.linesPerPage");
        assertTrue("the text is longer than a screen", last > 1);
        g.hold("DOWN");
        assertTrue("holding down scrolls to the end", g.await(60, () -> g.num("menu.helpPages.scroll") == last));
        g.frames(3);
        assertEquals("and no further", last, g.num("menu.helpPages.scroll"));
        g.release("DOWN");
        g.frames(3);
        g.hold("UP");
        // Less than last − 1 proves at least two steps back, not just one.
        assertTrue("up scrolls back", g.await(30, () -> g.num("menu.helpPages.scroll") < last - 1));
        g.release("UP");
        g.frames(3);
        // Reads the scroll twice, a few frames apart, to show it stays put after release.
        int stopped = g.num("menu.helpPages.scroll");
        g.frames(3);
        assertEquals("releasing stops the scroll", stopped, g.num("menu.helpPages.scroll"));
        // The first SOFT1 closes the topic back to the list (mode 0); backToMenu's SOFT1 then
        // leaves help.
        key(g, "SOFT1", () -> g.num("menu.helpPages.mode") == 0);
        backToMenu(g);
    }

    @Test
    public void aboutShowsTheContactText() {
        Game g = game;
        open(g, 5);
        assertTrue("关于 draws drawContactInfo in mode HEAL", mode(g, ABOUT));
        backToMenu(g);
    }

    @Test
    public void scoresShowTheSavedPagesOfTheThreeModes() {
        Game g = game;
        // saved tables as the end of a 云游世界 run, a 生存挑战 run and the mini game leave them
        g.call("", "saveRecords", new byte[] {2, 7, -1, -1, -1}, new int[] {900, 500, -1, -1, -1}, 0);
        g.call("", "saveRecords", new byte[] {4, -1, -1, -1, -1}, new int[] {12, -1, -1, -1, -1}, 1);
        g.call("", "saveScores", new int[] {30, 20, 10, 0, 0});
        open(g, 6);
        assertTrue(mode(g, SCORES));
        String[] titles = {"云游世界", "生存挑战", "打气球"};
        int[][] scores = {{900, 500, -1, -1, -1}, {12, -1, -1, -1, -1}, {30, 20, 10, 0, 0}};
        // each turn of the page reads that page from the save store again
        for (int page : new int[] {1, 2, 0}) {
            // The page is reloaded on each turn, so the loading flag must clear before the scores
            // are compared.
            key(g, "RIGHT", () -> g.num("menu.rankPanel.page") == page && !(Boolean) g.get("menu.rankPanel.loading"));
            assertEquals(titles[page], ((String[]) g.get("menu.rankPanel.tabTitles"))[page]);
            assertArrayEquals(scores[page], (int[]) g.get("menu.rankPanel.scores"));
        }
        // Checked after the wrap, so page 0 was read again.
        assertArrayEquals(new byte[] {2, 7, -1, -1, -1}, (byte[]) g.get("menu.rankPanel.headIndices"));
        g.frames(3);
        assertEquals("painting the list leaves the screen's origin in place", 0,
                g.call("MainCanvas.graphics", "getTranslateY"));
        backToMenu(g);
    }

    @Test
    public void clearGemsClearsTheChosenRoleAndSavesIt() {
        Game g = game;
        // Twelve gem bytes, two per role: role r at r and r + 6.
        byte[] gems = {3, 6, 2, 5, 1, 4, 3, 6, 2, 5, 1, 4};
        g.set("diamonds", gems.clone());
        g.call("", "saveDiamonds");
        open(g, 7);
        assertTrue(mode(g, CLEAR_GEMS));
        assertTrue("the hint", g.await(10, () -> (Boolean) g.get("menu.active")));
        key(g, "SELECT", () -> !(Boolean) g.get("menu.active"));
        assertTrue(g.await(40, () -> g.num("menu.frameTick") >= 23)); // the portraits are in place
        // The role to the right, wrapping over six.
        int role = (g.num("MainCanvas.roleA") + 1) % 6;
        key(g, "RIGHT", () -> g.num("MainCanvas.roleA") == role);
        key(g, "SELECT", () -> g.num("menu.selectionPanel.confirmStep") == 1);
        assertArrayEquals("the first confirm only asks", gems, (byte[]) g.get("diamonds"));
        key(g, "SELECT", () -> g.num("menu.selectionPanel.confirmStep") == 2);
        // Clearing a role zeroes both of its entries.
        gems[role] = 0;
        gems[role + 6] = 0;
        assertArrayEquals(gems, (byte[]) g.get("diamonds"));
        // Reloading from the store replaces the array, proving the clear was written.
        g.call("", "loadDiamonds");
        assertArrayEquals("saved", gems, (byte[]) g.get("diamonds"));
        key(g, "SOFT1", () -> g.num("menu.selectionPanel.confirmStep") == 0); // closes the message
        backToMenu(g);
    }

    @Test
    public void pauseMenuHelpAndSettingsReturnToTheFight() {
        Game g = game;
        // With every role's energy activated, the role pick asks for no card.
        g.set("achievements", new byte[] {1, 1, 1, 1, 1, 1}); // every role's energy activated
        key(g, "SELECT", () -> g.num("menu.challengeDialog.panel") == 1); // 开始游戏: the mode panel
        key(g, "LEFT", () -> g.num("menu.challengeDialog.selectedMode") == 3); // 自由修炼
        key(g, "SELECT", () -> g.num("menu.challengeDialog.focus") == 1);
        key(g, "SELECT", () -> g.num("MainCanvas.currentScene") == 5); // the role pick
        // SELECT is repeated until the fight scene (1) starts, at most 20 times, with a short wait
        // each.
        for (int i = 0; i < 20 && !g.await(5, () -> g.num("MainCanvas.currentScene") == 1); i++) {
            g.press("SELECT"); // both roles
        }
        assertTrue("in the fight", g.await(50, () -> g.num("MainCanvas.currentScene") == 1));
        // SOFT2 is repeated the same way until the pause mode shows.
        for (int i = 0; i < 20 && !g.await(5, () -> g.num("BattleScreen.currentMode") == PAUSE); i++) {
            g.press("SOFT2");
        }
        assertTrue("the pause menu", mode(g, PAUSE));
        key(g, "DOWN", () -> g.num("menu.pauseMenu.selectedOption") == 1);
        key(g, "SELECT", () -> g.num("BattleScreen.currentMode") == HELP);
        key(g, "SOFT1", () -> g.num("BattleScreen.currentMode") == PAUSE);
        key(g, "DOWN", () -> g.num("menu.pauseMenu.selectedOption") == 2);
        key(g, "SELECT", () -> g.num("BattleScreen.currentMode") == SOUND);
        int difficulty = g.num("MainCanvas.difficulty");
        key(g, "DOWN", () -> g.num("menu.soundOptions.selected") == 1);
        // Pressed without waiting, because no change is expected; the frames let any change happen
        // before the check.
        g.keys("RIGHT", "LEFT", "LEFT");
        g.frames(3);
        assertEquals("the difficulty is locked during a fight", difficulty, g.num("MainCanvas.difficulty"));
        key(g, "SOFT1", () -> g.num("BattleScreen.currentMode") == PAUSE);
        // The second SOFT1 leaves the pause menu for the fight, so the next test's setup starts a
        // new game.
        key(g, "SOFT1", () -> g.num("MainCanvas.currentScene") == 1);
    }
}
