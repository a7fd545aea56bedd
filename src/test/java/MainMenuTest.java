/*
 * Drives the start-up, the sound prompt and the main menu through Game, which runs the MIDlet in
 * MicroEmulator and presses device buttons. Each test starts its own game and leaves it in a
 * field, so the @After method can stop that game's threads even when an assertion fails part-way.
 * Before any carousel key, toCarousel passes the demo intro with 0, and step waits for each move
 * to finish sliding before the next key. The tests check the menu index on BananaGame, screen and
 * pause states on MainCanvas and BattleScreen, and whether MicroEmulator still holds a context for
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Start-up, the sound prompt and the main menu. After the prompt the menu first shows BananaGame's
 * demo intro ("按0键继续", screen state 0), which takes no key but 0; the carousel (screen state
 * 15) takes keys once its words have come in (overState 2).
 */
public class MainMenuTest {
    /**
     * Stays null if Game.start throws, which is why end() checks it first.
     */
    private Game game;

    @After
    public void end() {
        if (game != null) {
            game.end();
        }
    }

    /** Skips the demo with 0, as the intro tells the player, and waits until the carousel takes keys. */
    private void toCarousel() {
        // Up to three presses of 0, since the intro takes 0 once for "按0键继续" and again to leave;
        // the loop stops as soon as phase reaches 15.
        for (int i = 0; i < 3 && game.num("menu.challengeDialog.phase") != 15; i++) {
            game.press("0");
            game.await(10, () -> game.num("menu.challengeDialog.phase") == 15);
        }
        assertTrue("the carousel takes keys",
                game.await(60, () -> game.num("menu.challengeDialog.phase") == 15
                        && game.num("menu.challengeDialog.overState") >= 2));
    }

    /**
     * Waiting for slideDirection 0 as well as the index keeps the next key from landing mid-slide;
     * the index wraps, so LEFT from 0 gives 9.
     */
    private void step(String key, int expected) {
        game.press(key);
        assertTrue(key + " steps to entry " + expected, game.await(20,
                () -> game.num("BananaGame.menuIndex") == expected && game.num("menu.challengeDialog.slideDirection") == 0));
    }

    @Test
    public void startAnswerThePromptStepTheMenuOpenAnEntryAndComeBack() {
        game = Game.toMenu();
        assertEquals("the right soft key turns the sound on", 2, game.num("MainCanvas.soundPlayer.volume"));
        assertEquals(7, game.num("BattleScreen.currentMode"));
        // the demo intro ignores the arrows
        game.press("RIGHT");
        game.frames(3);
        assertEquals(0, game.num("BananaGame.menuIndex"));
        toCarousel();
        step("RIGHT", 1);
        step("LEFT", 0);
        step("LEFT", 9);
        step("RIGHT", 0);
        // 开始游戏 opens the mode and difficulty panel, the left soft key closes it
        game.press("SELECT");
        assertTrue(game.await(10, () -> game.num("menu.challengeDialog.panel") == 1));
        game.press("SOFT1");
        assertTrue(game.await(10, () -> game.num("menu.challengeDialog.panel") == 0));
        step("RIGHT", 1);
    }

    @Test
    public void thePromptTakesOnlyTheSoftKeysAndTheLeftOneTurnsTheSoundOff() {
        game = Game.start();
        assertTrue(game.await(100, () -> game.num("MainCanvas.gameState") == 2 && game.num("BattleScreen.currentMode") == 13));
        // Each of these keys is pressed and followed by two frames; mode 13 afterwards shows the
        // prompt ignored all of them.
        game.keys("SELECT", "5", "RIGHT");
        assertEquals(13, game.num("BattleScreen.currentMode"));
        game.press("SOFT1");
        assertTrue(game.await(50, () -> game.num("BattleScreen.currentMode") == 7 && game.get("menu.challengeDialog") != null));
        assertEquals(0, game.num("MainCanvas.soundPlayer.volume"));
    }

    @Test
    public void exitAndTheGameCentreEndTheMidlet() {
        game = Game.toMenu();
        toCarousel();
        step("LEFT", 9);
        step("LEFT", 8);
        game.press("SELECT");
        Object midlet = game.midlet;
        // A null context means MicroEmulator has dropped the MIDlet after notifyDestroyed.
        assertTrue("退出 ends the MIDlet", game.await(30, () -> MIDletBridge.getMIDletContext(game.midlet) == null));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        game.end();

        // A copy-on-write list lets the listener add entries while the await below streams over
        // the list.
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        game = Game.toMenu();
        toCarousel();
        step("LEFT", 9);
        game.press("SELECT");
        assertTrue("QQ游戏中心 ends the MIDlet", game.await(30, () -> MIDletBridge.getMIDletContext(game.midlet) == null));
        // The request arrives as a message, so the test checks only how its text ends and gives it
        // ten frames to appear.
        assertTrue(game.await(10, () -> requests.stream().anyMatch(
                t -> t.endsWith("http://games.example/forward.jsp?from=kjavagame&bid=4"))));
    }

    @Test
    public void hidingTheGamePausesItAndTheLeftSoftKeyBringsItBack() {
        game = Game.toMenu();
        // during the demo intro (screen state 0) hiding does not pause
        game.call("", "hideNotify");
        game.call("", "showNotify");
        assertEquals(2, game.num("MainCanvas.gameState"));
        toCarousel();
        game.call("", "hideNotify");
        assertEquals("暂 停", 1, game.num("MainCanvas.gameState"));
        game.frames(2);
        game.call("", "showNotify");
        // The dialog's tick is saved to show that the paused title does not advance it, while the
        // menu panel's tickCount below shows the loop still runs.
        int tick = game.num("menu.challengeDialog.tick");
        game.press("RIGHT");
        game.press("SELECT");
        game.frames(3);
        assertEquals("the paused title takes no menu keys", 0, game.num("BananaGame.menuIndex"));
        assertEquals(tick, game.num("menu.challengeDialog.tick"));
        int clock = game.num("MainCanvas.menuPanel.tickCount");
        assertTrue("the loop runs under the paused title",
                game.await(5, () -> game.num("MainCanvas.menuPanel.tickCount") != clock));
        // The left soft key sets gameState back to 2, and the RIGHT step proves the carousel takes
        // keys again.
        game.press("SOFT1");
        assertTrue(game.await(10, () -> game.num("MainCanvas.gameState") == 2));
        step("RIGHT", 1);
    }
}
