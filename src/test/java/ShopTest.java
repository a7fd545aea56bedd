import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 超级商店 (main menu row 2, BattleScreen mode 24, ItemData): browsing, the gold prices, the
 * refusals, the grants and the two SMS items through the billing stand-in.
 */
public class ShopTest {

    /** From the main menu's title, through the carousel to 超级商店, past the shop's opening tip. */
    private static void enterShop(Game g) {
        for (int i = 0; i < 5 && g.num("menu.challengeDialog.phase") != 15; i++) {
            g.press("0");
            g.await(20, () -> g.num("menu.challengeDialog.phase") == 15);
        }
        assertTrue("menu", g.await(60, () -> g.num("menu.challengeDialog.phase") == 15
                && g.num("menu.challengeDialog.overState") >= 2));
        g.press("RIGHT");
        assertTrue(g.await(30, () -> g.num("BananaGame.menuIndex") == 1));
        g.press("RIGHT");
        assertTrue(g.await(30, () -> g.num("BananaGame.menuIndex") == 2));
        g.frames(2);
        g.press("SELECT");
        assertTrue("shop", g.await(100, () -> g.num("BattleScreen.currentMode") == 24 && g.get("menu.effects") != null));
        assertTrue("tip", g.await(30, () -> message(g) != null));
        g.press("SOFT1");
        assertEquals(null, message(g));
    }

    /** The open message box's text, or null when none is open. */
    private static String message(Game g) {
        Object lines = g.get("menu.messageLines");
        return Boolean.TRUE.equals(g.get("menu.active")) && lines != null ? String.join("", (String[]) lines) : null;
    }

    private static int[] stats(Game g) {
        return (int[]) g.get("stats");
    }

    private static int cost(Game g, int item) {
        return ((int[]) g.get("menu.effects.costs"))[item];
    }

    /** Moves the shop's cursor down to the given item. */
    private static void pick(Game g, int item) {
        for (int i = 0; i < 6 && g.num("menu.effects.rewardType") != item; i++) {
            g.press("DOWN");
        }
        assertEquals(item, g.num("menu.effects.rewardType"));
    }

    /** Confirms the chosen item and returns the message it opens. */
    private static String ask(Game g) {
        g.press("SELECT");
        return message(g);
    }

    /** Pages to the end of the open message and confirms there, as its soft key allows. */
    private static void confirmLastPage(Game g) {
        for (int i = 0; i < 5 && g.num("menu.currentIndex") < g.num("menu.pageCount") - 1; i++) {
            g.press("DOWN");
        }
        g.press("SELECT");
    }

    /** Leaves the shop by the back key, back to the main menu. */
    private static void leave(Game g) {
        if (message(g) != null) {
            g.press("SOFT1");
        }
        g.press("SOFT1");
        assertTrue("menu", g.await(60, () -> g.num("BattleScreen.currentMode") == 7 && g.get("menu.challengeDialog") != null));
    }

    @Test
    public void playerBrowsesTheShopAndGoesBack() {
        Game g = Game.toMenu();
        enterShop(g);
        assertArrayEquals(new int[] {0, 1, 2}, (int[]) g.get("menu.effects.amounts"));
        g.press("RIGHT");
        assertTrue("the pager steps to 金币's second page", g.await(10, () -> g.num("menu.effects.pageIndex") == 1));
        g.press("UP");
        assertEquals("up from the first item wraps to the last", 5, g.num("menu.effects.rewardType"));
        assertArrayEquals(new int[] {5, 0, 1}, (int[]) g.get("menu.effects.amounts"));
        assertEquals("a new item's description starts at its first page", 0, g.num("menu.effects.pageIndex"));
        g.keys("DOWN", "DOWN", "DOWN", "DOWN");
        assertArrayEquals("the three rows scroll with the cursor", new int[] {1, 2, 3}, (int[]) g.get("menu.effects.amounts"));
        g.press("UP");
        assertEquals("a new player cannot afford 逗神石", "对不起，您的金币不够！", ask(g));
        leave(g);
    }

    /**
     * The price the shop lists (costTable base × priceFactor, half for a regular customer) is the
     * price a heart's confirm checks and the price the purchase takes off the gold.
     */
    @Test
    public void heartsCostThePriceTheShopShows() {
        Game g = Game.toMenu();
        g.set("menu.priceFactor", 120);
        int[] s = stats(g);
        s[0] = 1200;
        s[6] = 5;
        s[7] = 10;
        enterShop(g);
        assertArrayEquals(new int[] {-1, -1, 600, 1200, 2400, 3600}, (int[]) g.get("menu.effects.costs"));
        pick(g, 3);
        assertEquals("确定购买终极宝石“武之心”吗？", ask(g));
        g.press("SELECT");
        g.await(20, () -> s[0] == 0);
        assertEquals("武之心 is granted", 1, s[3]);
        assertEquals("武之心 costs the 1200 shown", 0, s[0]);

        leave(g);
        s[0] = 3000;
        s[2] = 5000;
        enterShop(g);
        assertArrayEquals("a regular customer pays half", new int[] {-1, -1, 250, 500, 1000, 1500},
                (int[]) g.get("menu.effects.costs"));
        pick(g, 4);
        assertEquals("确定购买终极宝石“逗之心”吗？", ask(g));
        g.press("SELECT");
        g.await(20, () -> s[0] == 2000);
        assertEquals(1, s[4]);
        assertEquals("逗之心 costs the 1000 shown", 2000, s[0]);
    }

    /** Each refusal says why, asks nothing, and a further confirm buys nothing. */
    @Test
    public void refusalsSayWhyAndChangeNothing() {
        Game g = Game.toMenu();
        int[] s = stats(g);
        s[0] = 499;
        s[1] = 90;
        enterShop(g);
        String[][] cases = {
            {"2", "对不起，您的金币不够！"},
            {"3", "你还不够资格获得，去世界模式通关6次再来找我吧，也许我还可以考虑给你出个价。(还剩下6次)"},
            {"4", "你还不够资格获得，获得10次武逗大会冠军之后再来找我，也许我还可以考虑给你出个价。(还剩下10次)"},
            {"5", "以你的实力，还不配拥有它，等你生存模式连续打败20个人之后再来找我，也许我还可以考虑给你出个价。(您的最高记录是连胜0人)"},
        };
        int[] before = s.clone();
        for (String[] c : cases) {
            pick(g, Integer.parseInt(c[0]));
            assertEquals(c[1], ask(g));
            assertFalse((Boolean) g.get("menu.effects.confirmMode"));
            confirmLastPage(g);
            assertEquals("nothing opens after a refusal", null, message(g));
            assertArrayEquals("a refusal changes nothing", before, s);
        }
        s[6] = 5;
        s[0] = 999;
        pick(g, 3);
        assertEquals("qualified but short of gold", "对不起，您的金币不够！", ask(g));
        confirmLastPage(g);
        s[0] = 1000;
        s[3] = 1;
        assertEquals("您已经持有这颗宝石了！好好利用吧！", ask(g));
        confirmLastPage(g);
        s[3] = 0;
        s[0] = 99000;
        pick(g, 0);
        assertEquals("您已经很富有了！不需要再购买金币了。", ask(g));
        confirmLastPage(g);
        pick(g, 1);
        assertEquals("您持有的战逗卡已经很多喽！不需要再购买。", ask(g));
        confirmLastPage(g);
        assertEquals(null, message(g));
        assertEquals(99000, s[0]);
        assertEquals(90, s[1]);
    }

    /**
     * A gem goes to the role picked in mode 25 (both of its entries), a heart sets its skill flag,
     * each takes its price off the gold, and all of it is saved: a restart on the same store
     * finds it.
     */
    @Test
    public void grantsGoToTheChosenRoleAndAreSaved() {
        Game.clearSavedStore();
        Game g = Game.startOnSavedStore();
        g.answerSoundPrompt();
        int[] s = stats(g);
        java.util.Arrays.fill(s, 0);
        s[0] = 3500;
        s[8] = 20;
        java.util.Arrays.fill((byte[]) g.get("diamonds"), (byte) 0);
        g.set("stageNo", (byte) 5);
        enterShop(g);
        pick(g, 2);
        ask(g);
        g.press("SELECT");
        assertTrue("the role pick", g.await(50, () -> g.num("BattleScreen.currentMode") == 25 && message(g) != null));
        g.press("SELECT");
        assertTrue(g.await(40, () -> g.num("menu.frameTick") >= 23));
        int role = g.num("MainCanvas.roleA") % 6;
        g.press("RIGHT");
        assertEquals("the cursor picks the next role", (role + 1) % 6, g.num("MainCanvas.roleA") % 6);
        role = (role + 1) % 6;
        g.keys("SELECT", "SELECT");
        g.await(20, () -> s[0] == 3000);
        byte[] d = (byte[]) g.get("diamonds");
        assertEquals(1, d[role]);
        assertEquals(1, d[role + 6]);
        assertEquals(3000, s[0]);
        assertEquals("这位逗士变得更强了！", String.join("", (String[]) g.get("menu.messageLines")));
        g.keys("SOFT1", "SOFT1");
        assertTrue("back in the shop", g.await(50, () -> g.num("BattleScreen.currentMode") == 24 && g.get("menu.effects") != null));
        g.frames(5);
        if (message(g) != null) {
            g.press("SOFT1");
        }
        pick(g, 5);
        assertEquals("确定购买终极宝石“神之心”吗？", ask(g));
        g.press("SELECT");
        g.await(20, () -> s[0] == 0);
        assertEquals(1, s[5]);
        assertEquals(0, s[0]);

        int[] saved = s.clone();
        g.frames(5);
        Game again = Game.startOnSavedStore();
        again.answerSoundPrompt();
        assertArrayEquals(saved, stats(again));
        d = (byte[]) again.get("diamonds");
        assertEquals(1, d[role]);
        assertEquals(1, d[role + 6]);
    }

    /**
     * 金币 and 战逗卡 go out as SMS: the stand-in answers unpaid, which ends in the shop's failure
     * message with nothing granted; set to paid (only here), it grants 1000 gold or 10 cards.
     */
    @Test
    public void smsItemsFailUnpaidAndGrantWhenPaid() {
        Game g = Game.toMenu();
        enterShop(g);
        assertEquals("支付信息费2元/次购买1000金币吗？(不含通信费)", ask(g));
        g.press("SELECT");
        assertEquals("短信发送中，请等待.", message(g));
        assertTrue(g.await(20, () -> "\u6ca1\u6709\u83b7\u5f97\u91d1\u5e01\uff01".equals(message(g))));
        assertEquals(0, stats(g)[0]);

        g.set("SoundToggle.paid", true);
        g.press("SOFT1");
        ask(g);
        g.press("SELECT");
        assertTrue(g.await(20, () -> "\u6210\u529f\u83b7\u5f971000\u91d1\u5e01\uff01".equals(message(g))));
        assertTrue(g.await(20, () -> stats(g)[0] == 1000));
        g.press("SOFT1");
        pick(g, 1);
        assertEquals("支付信息费2元/次购买10张战逗卡吗？(不含通信费)", ask(g));
        g.press("SELECT");
        assertTrue(g.await(20, () -> stats(g)[1] == 10));
        assertEquals(1000, stats(g)[0]);
        g.set("SoundToggle.paid", false);
    }
}
