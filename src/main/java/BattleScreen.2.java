/*
 * Runs a shop screen and a "continue challenge?" prompt as inner classes that share the outer
 * screen's canvas, images, frame counter and message box. The shop path is: initState builds
 * wrapped descriptions, a tip and gold prices, loadImages fetches the artwork, and tick, paint and
 * handleKey then run each frame. A product window of three rows scrolls over six items, and a
 * separate description pager steps through the selected item's wrapped text three lines at a time.
 * Confirming first shows a message through the outer setText and activate, and a second confirm,
 * on the message's last page, completes the purchase. ChallengeDialog only draws its prompt and
 * swaps canvas dialogs on its two keys.
 */
import javax.microedition.lcdui.Image;

public class BattleScreen {

	public static final byte STATE_NONE = -1;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_8 = 8;
	public static final byte STATE_12 = 12;
	public static final byte STATE_21 = 21;
	public static final byte STATE_18 = 18;
	public static final byte STATE_20 = 20;
	public static final byte STATE_24 = 24;
	public static final byte STATE_19 = 19;

	MainCanvas canvas;
	StagePanel stagePanel;
	InfoPanel infoPanel;
	ChallengeDialog challengeDialog;
	DetailPanel detailPanel;
	ShopPanel shopPanel;

	/**
	 * Vertical offsets for four rows, each 50 pixels apart.
	 */
	private final short[] rowPositions = { 20, 70, 120, 170 };
	private byte frameTick;
	Image[] images;
	Image[] iconImages;
	byte selection;
	Image[] tileImages;

	public static final byte STATE_4 = 4;
	public static final byte STATE_9 = 9;

	private byte state;
	Image arrowImage;
	byte subState;

	// x, y, width, height
	int[][] frameRects = { { 0, 0, 52, 45 }, { 53, 0, 43, 46 },
			{ 97, 9, 7, 7 }, { 97, 17, 6, 5 }, { 97, 28, 5, 5 },
			{ 97, 34, 6, 6 }, { 97, 42, 7, 7 }, { 106, 5, 3, 9 },
			{ 104, 16, 5, 13 }, { 105, 32, 4, 13 } };

	Image spriteSheet;
	short timer;
	byte currentIndex;
	byte pageCount;
	boolean active;
	/**
	 * Percentage-style multiplier for gold prices, so a base cost of 5 becomes 500 gold.
	 */
	int priceFactor = 100;
	/**
	 * Selects which shop tip initState shows, and advances through 0 to 2 with each initState
	 * call, so repeated visits rotate the tip.
	 */
	byte actionPhase;

	class ShopPanel {

		/**
		 * Indexed by frameTick % 4, so the selection frame is drawn with variant 1 once every four
		 * ticks and variant 0 otherwise.
		 */
		final int[] blinkFrames = { 0, 0, 0, 1 };

		/**
		 * Per-product x and y offsets that line up each product icon inside its row.
		 */
		final int[][] costTable = { { 13, -2 }, { 11, -4 }, { 9, -6 },
				{ 23, -6 }, { 19, -5 }, { 23, -2 } };

		private SoundToggle battlePanel;

		Image bonusIcon;
		Image goldIcon, cardIcon;
		Image[] iconFrames;
		Image frameImage;
		Image[] bankIcons;
		Image backdrop;
		Image cardIcon2;
		Image diaBank;

		/**
		 * Index of the selected product, 0 to 5. It also picks the description paged by
		 * computePages and drawItemNames.
		 */
		byte rewardType;

		boolean confirmMode;
		boolean locked;

		byte idleTicks;

		String tipText;

		String[][] descriptions;

		String[] itemNames;
		String[] altNames;

		int[] costs;
		/**
		 * The three product indices shown in the visible rows, starting as {0, 1, 2} and scrolled
		 * by moveCursor.
		 */
		int[] amounts;

		/**
		 * Number of three-line description pages for the selected product, with pageIndex as the
		 * current page.
		 */
		int cursor;
		int cursorRow;
		int pageIndex;
		int count, maxValue;
		byte busy;
		/**
		 * Left-edge tile positions. paint repeats them three times with a 41-pixel vertical stride
		 * and mirrors them at x + 174 for the right edge.
		 */
		final short[][] itemPos = { { 0, 52 }, { 0, 98 }, { 0, 143 },
				{ 0, 190 } };

		final short[][] posTableAlt = { { 24, 32 }, { 24, 75 }, { 24, 120 },
				{ 24, 166 } };

		private void initState() {

			if (battlePanel == null)
				battlePanel = new SoundToggle(canvas);

			idleTicks = 0;
			busy = 0;

			System.gc();

			canvas.setProgress(2);

			confirmMode = false;
			rewardType = 0;
			cursorRow = 0;

			String[] descs = { "怎么？手头有点紧了？来找我算是你找对人了，我的确可以通过一些特别途径帮你弄些金币，当然，交易是相互的……",
					"只有被称为武逗士的人才会被赋予的卡片，也只有持有此卡者方可参加武逗大会。我有稳定货源，一次可以给你10张，不过你也知道，有些东西不是金币可以解决的……",
					"使你的能量球在对战开始前就增加一个。没错，这就是武逗大会的奖品，如果你出得起价，神通广大的我完全可以帮你搞到手。",
					"可以让你的超必杀技必定实现完美攻击，此宝石世间独有一颗。",
					"可以使你能量的获得速度提高一倍！此宝石世间独此一颗。", "可以使你战斗开始就获得6颗能量球！真正的极品之物！" };

			descriptions = new String[descs.length][];

			for (int i = 0; i < descs.length; i++) {
				descriptions[i] = MainCanvas.wrapText(descs[i], 200);
			}

			descs = null;

			System.gc();
			canvas.setProgress(4);

			String[] tipLines = { "在这里，谈话的内容只有交易，大家各取所需，不要做无聊的举动。",
					"我可以帮你弄到你想要的所有东西，你可以点选物品来查询物价，因为行情不稳，所以物品价格是随时变化的。",
					"累计消费5000金的话，就是我的老主顾了，在我这里，老主顾可以获得所有物品半价的优惠哦！" };

			// The modulo keeps the index inside the tip array even if actionPhase holds a larger
			// value.
			tipText = tipLines[actionPhase % tipLines.length];

			amounts = new int[] { 0, 1, 2 };

			actionPhase++;

			if (actionPhase > tipLines.length - 1) {
				actionPhase = 0;
			}

			tipLines = null;

			System.gc();
			canvas.setProgress(4);

			// A cost of -1 marks the first two products, which have no gold price; confirmPurchase
			// offers them as paid text-message purchases instead.
			costs = new int[] { -1, -1, 5, 10, 20, 30 };

			// computes costs based on price factor
			for (int i = 0; i < costs.length; i++) {
				if (costs[i] != -1) {
					if (canvas.stats[2] > 4999) {// regular customers (5000+ gold spent) pay half
						// Regular-customer factor 50 halves the standard 100, so the cost of 5
						// becomes 250 gold instead of 500.
						costs[i] *= 50;
					} else {
						costs[i] *= priceFactor;
					}
				}
			}

			computePages();
		}

		private void loadImages() {
			bankIcons = new Image[2];
			for (int i = 0; i < bankIcons.length; i++) {
				bankIcons[i] = canvas.loadImageOrNull("/sms/bank" + i
						+ ".thumb");
			}

			canvas.setProgress(3);

			backdrop = canvas.loadImageOrNull("/sms/tree.thumb");

			cardIcon2 = canvas.loadImageOrNull("/sms/shop_title.thumb");
			diaBank = canvas.loadImageOrNull("/sms/diabank.thumb");

			canvas.setProgress(3);

			goldIcon = canvas.loadImageOrNull("/sms/gold_s.thumb");
			cardIcon = canvas.loadImageOrNull("/sms/card_s.thumb");
			frameImage = canvas.loadImageOrNull("/sms/sbank.thumb");

			canvas.setProgress(3);

			bonusIcon = canvas.loadImageOrNull("/sms/js.thumb");

			iconFrames = new Image[6];

			for (int i = 0; i < iconFrames.length; i++) {
				iconFrames[i] = canvas
						.loadImageOrNull("/sms/products" + i + ".thumb");
			}

			canvas.setProgress(3);

			if (arrowImage == null) {
				arrowImage = canvas.loadImageOrNull("/UI/arrow.thumb");
			}

			canvas.setProgress(3);

		}

		public void paint() {

			MainCanvas.menuPanel.drawTiles();

			MainCanvas.drawImage(backdrop, -56, -46, 20, 0);

			MainCanvas.drawImage(backdrop, 105, -16, 20, 2);

			for (int i = 0; i < 3; i++) {

				for (int j = 0; j < itemPos.length; j++) {
					MainCanvas.drawImage(bankIcons[0], itemPos[j][0], itemPos[j][1]
							+ 41 * i, 20, 0);

					MainCanvas.drawImage(bankIcons[0], itemPos[j][0] + 174, itemPos[j][1]
							+ 41 * i, 20, 2);
				}

				for (int j = 0; j < posTableAlt.length; j++) {
					for (int h = 0; h < 3; h++) {
						MainCanvas.drawImage(bankIcons[1], posTableAlt[j][0] + h
								* bankIcons[1].getWidth(), posTableAlt[j][1] + 41
								* i, 20, 0);
					}
				}
			}

			drawProducts();

			MainCanvas.drawImage(cardIcon2, (240 - cardIcon2.getWidth()) / 2, 0,
					20, 0);

			for (int i = 0; i < 6; i++) {
				MainCanvas.drawImage(diaBank, i * diaBank.getWidth(), 214,
						20, 0);
			}

			// The right arrow appears only when a later description page exists. Adding frameTick
			// % 2 makes it shift by one pixel each tick; the left arrow below does the same in the
			// other direction.
			if (cursor > 1 && pageIndex < cursor - 1) {
				MainCanvas.drawImage(arrowImage, 227 + frameTick % 2, 262,
						20, 0);
			}

			if (pageIndex > 0) {
				MainCanvas.drawImage(arrowImage, 3 - frameTick % 2, 262,
						20, 2);
			}

			drawItemNames();

			MainCanvas.drawImage(cardIcon, 58, 298, 20, 0);
			canvas.drawText(canvas.stats[1] + "", 60 + cardIcon.getWidth(), 299,
					20, 0, 0xfff08c, true);

			MainCanvas.drawImage(goldIcon, 50 + cardIcon.getWidth() + 36, 300,
					20, 0);
			canvas.drawText(canvas.stats[0] + "", 108 + goldIcon.getWidth(), 299,
					20, 0, 0xfff08c, true);

			if (active) {
				drawTextBox(-10, 193, 95, 208, 6);
				MainCanvas.drawImage(bonusIcon, 4, 224, 20, 0);
			}

			// The left button is hidden while a message box is open and not on its last page,
			// matching the confirm rule in handleKey.
			if (!active || (active && currentIndex == pageCount - 1)) {
				MainCanvas.menuPanel.drawLeftButton();
			}

			MainCanvas.menuPanel.drawButtonThree();
		}

		public void computePages() {
			pageIndex = 0;
			// Ceiling division into pages of three lines, for example 7 lines gives 2 and then 3
			// pages. The page resets to 0 because the selected product may have changed.
			cursor = descriptions[rewardType].length / 3;

			if (descriptions[rewardType].length % 3 > 0) {
				cursor++;
			}

		}

		private void drawItemNames() {
			for (int i = pageIndex * 3; i < pageIndex * 3 + 3
					&& i < descriptions[rewardType].length; i++) {
				canvas.drawText(descriptions[rewardType][i], count + 2, maxValue
						+ i % 3 * 22, 20, 0, 0xfff08c, false);
			}
		}

		private void drawProducts() {
			String t = "";
			for (int i = 0; i < 3; i++) {

				t = altNames[amounts[i]];

				MainCanvas.drawImage(iconFrames[amounts[i]], 38
						+ costTable[amounts[i]][0],
						83 + i % 3 * 41 + costTable[amounts[i]][1], 20, 0);

				// Products without a gold price show only their name; the others append the cost
				// and the gold suffix.
				if (costs[amounts[i]] != -1) {
					t = altNames[amounts[i]] + " " + costs[amounts[i]] + "金";
				}

				canvas.drawText(t, 75, 83 + i % 3 * 41 + 8, 20, 0, 0xfff08c,
						false);

				if (rewardType == amounts[i]) {
					MainCanvas.drawImage(frameImage, 37, 83 + i % 3 * 41, 20,
							blinkFrames[frameTick % 4]);
				}
			}
		}

		private void moveCursor(int step) {
			rewardType += step;

			// Wraps the selection at both ends using the six icon frames, so moving up from 0
			// gives 5 and moving down from 5 gives 0.
			rewardType = rewardType < 0 ? (byte) (iconFrames.length - 1)
					: rewardType;

			rewardType = rewardType > iconFrames.length - 1 ? 0 : rewardType;

			cursorRow += step;

			// Past the bottom row, the cursor stays on row 2 and the window scrolls. For example,
			// {0,1,2} with selection 3 becomes {1,2,3}, and {4,5,0} follows selection 0.
			if (cursorRow > 2) {
				cursorRow = 2;
				amounts[0] = ++amounts[0] % 6;
				amounts[1] = ++amounts[1] % 6;
				amounts[2] = rewardType;
			} else if (cursorRow < 0) {
				cursorRow = 0;
				amounts[0] = rewardType;
				amounts[1] = --amounts[1] < 0 ? itemNames.length - 1
						: amounts[1];
				amounts[2] = --amounts[2] < 0 ? itemNames.length - 1
						: amounts[2];
			}
		}

		public void handleKey(int keycode) {

			// Once a text-message purchase starts, locked ignores every key from then on in the
			// shown code.
			if (locked)
				return;

			if (busy == 1)
				return;

			switch (keycode) {
			case -22:
				if (active) {
					deactivate();
				} else {
					BattleScreen.this.handleBack();
				}
				break;
			case -21:
			case -5:
			case 53:

				// Confirming is accepted only when no message is open, or when the open message is
				// on its last page.
				if (!active
						|| (active && currentIndex == pageCount - 1)) {
					if (active) {
						deactivate();

						// Because of the rewardType < 2 test, products 0 and 1 take the
						// text-message path, and gem purchases go to the outer handleResult.
						// showMessage runs after deactivate, so the sending notice reopens the
						// box.
						if (confirmMode && rewardType < 2) {
							showMessage("短信发送中，请等待.", true);
							battlePanel.toggle();
							locked = true;
						} else if (confirmMode) {
							BattleScreen.this.handleResult(true);
						}

					} else {
						confirmPurchase();
					}
				}

				break;
			case -4:
			case 54:
				if (!active) {

					// Page forward is clamped at the last page and page back at 0, so key presses
					// at either end change nothing.
					pageIndex = ++pageIndex > cursor - 1 ? cursor - 1
							: pageIndex;

				}
				break;

			case -2:
			case 56:
				if (active) {
					// While a message is open, the up and down keys page through the message
					// instead of moving the product cursor.
					turnPage(keycode);
					return;
				}

				moveCursor(1);

				computePages();

				break;

			case -3:
			case 52:

				if (!active) {
					pageIndex = --pageIndex < 0 ? 0 : pageIndex;
				}
				break;
			case -1:
			case 50:
				if (active) {
					turnPage(keycode);

					return;
				}

				moveCursor(-1);

				computePages();

				break;
			}
		}

		public void tick() {
			if (busy == 1) return;
			// The tip appears automatically once, on the third tick. The counter stops at 10, so
			// it never repeats.
			if (idleTicks < 10) {
				idleTicks++;

				if (idleTicks == 3)
					showMessage(tipText, false);
			}
		}

		void confirmPurchase() {

			String s = "";

			switch (rewardType) {

			case 0:
				s = "支付信息费2元/次购买1000金币吗？(不含通信费)";
				// Purchases are refused when they would push gold past 99999 or cards past 99, and
				// those refusal messages open without confirm mode.
				if (canvas.stats[0] + 1000 > 99999) {
					showMessage("您已经很富有了！不需要再购买金币了。", false);
				} else {
					showMessage(s, true);
				}
				break;

			case 1:
				s = "支付信息费2元/次购买10张战逗卡吗？(不含通信费)";

				if (canvas.stats[1] + 10 > 99) {
					showMessage("您持有的战逗卡已经很多喽！不需要再购买。", false);
				} else {
					showMessage(s, true);
				}
				break;

			case 2:
				s = "确定购买逗神宝石吗？";

				if (canvas.stats[0] < costs[2]) {
					showMessage("对不起，您的金币不够！", false);
				} else {
					showMessage(s, true);
				}

				break;

			case 3:

				int n = 6 - canvas.stats[6];

				// All three tests must pass: stats[6] above 4, stats[3] below 1 (the gem is not
				// yet owned), and enough gold. On failure, the message starts as the gold
				// shortage, then the qualification message, then the ownership message overrides
				// it in that order. For example, stats[6] = 3 reports 3 remaining.
				if (canvas.stats[6] > 4 && canvas.stats[3] < 1
						&& canvas.stats[0] > costs[3] - 1) {
					s = "确定购买终极宝石“武之心”吗？";
					showMessage(s, true);
				} else {
					s = "对不起，您的金币不够！";
					if (canvas.stats[6] < 5) {
						s = "你还不够资格获得，去世界模式通关6次再来找我吧，也许我还可以考虑给你出个价。(还剩下"
								+ n + "次)";
					} else if (canvas.stats[3] > 0) {
						s = "您已经持有这颗宝石了！好好利用吧！";
					}
					showMessage(s, false);
				}

				break;

			case 4:
				n = 10 - canvas.stats[7];

				if (canvas.stats[7] > 9 && canvas.stats[4] < 1
						&& canvas.stats[0] > costs[4] - 1) {
					s = "确定购买终极宝石“逗之心”吗？";
					showMessage(s, true);
				} else {
					s = "对不起，您的金币不够！";
					if (canvas.stats[7] < 10) {
						s = "你还不够资格获得，获得10次武逗大会冠军之后再来找我，也许我还可以考虑给你出个价。(还剩下"
								+ n + "次)";
					} else if (canvas.stats[4] > 0) {
						s = "您已经持有这颗宝石了！好好利用吧！";
					}
					showMessage(s, false);
				}

				break;

			case 5:
				// This gate uses the best streak in stats[8], which must be at least 20, and
				// reports that streak when it falls short.
				if (canvas.stats[8] > 19 && canvas.stats[5] < 1
						&& canvas.stats[0] > costs[5] - 1) {
					s = "确定购买终极宝石“神之心”吗？";
					showMessage(s, true);
				} else {
					s = "对不起，您的金币不够！";
					if (canvas.stats[8] < 20) {
						s = "以你的实力，还不配拥有它，等你生存模式连续打败20个人之后再来找我，也许我还可以考虑给你出个价。(您的最高记录是连胜"
								+ canvas.stats[8] + "人)";
					} else if (canvas.stats[5] > 0) {
						s = "您已经持有这颗宝石了！好好利用吧！";
					}
					showMessage(s, false);
				}

				break;

			}

		}

		private void showMessage(String msg, boolean mode) {
			// confirmMode records whether the message is a yes/no prompt. handleKey reads it later
			// to decide whether confirming completes the purchase. Lines are wrapped to width 130
			// before the message box is shown.
			confirmMode = mode;

			String[] lines = MainCanvas.wrapText(msg, 130);

			BattleScreen.this.setText(lines);
			BattleScreen.this.activate();
		}

	}
	class ChallengeDialog {
		public void reset() {

		}

		public ChallengeDialog() {
			initialize();
		}

		private void initialize() {
			reset();
		}

		public void showPrompt() {

			MainCanvas.menuPanel.render();

			canvas.drawText("是否继续挑战？", 66, 160, 20, 0, 0xfff08c, true);

			MainCanvas.menuPanel.drawLeftButton();
			MainCanvas.menuPanel.drawButtonOne();
		}

		/**
		 * Both keys close the current canvas dialog before opening the next one with their own
		 * parameter sets, so only one dialog is open at a time.
		 */
		public void handleKey(int keycode) {
			switch (keycode) {

			case -21:
				canvas.dialog.close();
				canvas.openDialog((byte) 1, (byte) 5, (byte) 1, true, true);
				break;

			case -22:
				canvas.dialog.close();
				canvas.openDialog((byte) 1, (byte) 6, (byte) 16, true, true);
				break;
			}
		}
	}
}
