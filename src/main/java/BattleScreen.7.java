/*
 * Drives key handling and on-screen state for a character-selection layer and a pause menu drawn
 * over MainCanvas. BattleStage turns key codes into cursor moves over six slots per side, confirm
 * and back steps, and purchase or reset prompts. It reads and writes shared static fields on
 * MainCanvas such as playerIndex, selectedSide, enemyColor and selectedNpc. After the player
 * confirms, randomizeTarget picks a goal slot, and repeated calls to updateNpcSelection walk the
 * opponent cursor to it and commit the choice. PauseMenu loads four option images, cycles a
 * selection with up and down keys and draws the list with a highlight under the chosen row.
 */
import javax.microedition.lcdui.Image;

public class BattleScreen {
	public static final byte NO_ACTION = -1;
	public static final byte ACTION_UP = 1;
	public static final byte ACTION_LEFT = 6;
	public static final byte ACTION_DOWN = 8;
	public static final byte ACTION_RIGHT = 11;
	public static final byte ACTION_CONFIRM = 12;
	public static final byte ACTION_CANCEL = 15;
	public static final byte ACTION_MENU = 18;
	public static final byte ACTION_HELP = 19;

	public static final byte MODE_SINGLE = 2;
	public static final byte MAX_ROWS = 4, MODE_TWO = 5, MODE_MULTI = 6,
			MODE_FOUR = 9;

	MainCanvas canvas;

	public static byte currentMode = 1;
	byte actionPhase;
	short baseY;

	private final short[] cellSizes = { 17, 10, 10, 17 };

	short bonusValue;
	boolean active;
	private byte frameTick;
	Image[] iconImages;

	EffectManager effects;

	Image backgroundImage;

	Image bgImage2;

	Image[] sideImages;

	byte focusIndex;

	private byte cursorIndex;

	CountdownPanel countdownPanel;
	BananaGame challengeDialog;
	TileMap background;

	int[][] spriteRects = { { 0, 0, 52, 45 }, { 53, 0, 43, 46 }, { 97, 9, 7, 7 },
			{ 97, 17, 6, 5 }, { 97, 28, 5, 5 }, { 97, 34, 6, 6 },
			{ 97, 42, 7, 7 }, { 106, 5, 3, 9 },
			{ 104, 16, 5, 13 }, { 105, 32, 4, 13 }
			};

	class BattleStage {
		Image background2;
		Image background;
		Image[] portraitImages;
		Image[] buttons;
		private final byte STATE_HIDDEN;
		private final byte STATE_NONE;
		private byte currentFrame;
		private int tickCount;
		private short[] hpDelta;
		private short[] curX;
		private byte flipMode;
		private byte alphaLevel;
		private byte confirmStep;
		private byte repeatCount;
		private boolean inSelection;
		private boolean active2;
		private boolean animating;
		private boolean dirty;
		byte[][][] positionTable;
		private byte state;
		private byte actionState;
		int bounceOffset;
		String[][] labels;
		private byte elapsedTicks;

		/**
		 * Keys are handled in a fixed priority. An open outer page consumes every key, input is
		 * ignored until frameTick reaches 23, and any key dismisses a shown result (frame 2).
		 * Codes 53, 54, 52, 56, 50 and 48 are the MIDP codes for keys 5, 6, 4, 8, 2 and 0, and
		 * each shares a branch with a negative code.
		 */
		public void handleKey(int keyCode) {
			if (active) {
				turnPage(keyCode);
				if (keyCode == -22 || keyCode == 53 || keyCode == -5
						|| keyCode == -21) {
					deactivate();
				}
				return;
			}
			if (frameTick < 23) {
				return;
			}
			if (currentFrame == 2) {
				currentFrame = 0;
				clearText();
				return;
			}
			if (currentFrame != 0) {
				turnPage(keyCode);
			}
			switch (keyCode) {
			// Back first cancels a pending mode 19 or 25 step by zeroing both counters. With
			// nothing pending, it closes an open prompt frame and runs handleConfirm, or otherwise
			// calls handleBack.
			case -22:
				if (confirmStep <= 0 && repeatCount <= 0) {
					if (!active2 && MainCanvas.selectionMode != 3) {
						break;
					}
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						currentFrame = 0;
						clearText();
						handleConfirm();
						return;
					}
					handleBack();
					break;
				}
				confirmStep = 0;
				repeatCount = 0;
				clearText();
				return;
			case -21:
			case -5:
			case 53:
				// While inSelection, confirm acts only in selection mode 3. It arms dirty and
				// restarts elapsedTicks, and it also sets animating when the cursor rests on the
				// player's own slot.
				if (inSelection) {
					if (MainCanvas.selectionMode == 3) {
						elapsedTicks = 0;
						dirty = true;
						if (flipMode == MainCanvas.playerIndex % 6) {
							animating = true;
						}
					}
					break;
				}
				if (active2) {
					if (currentMode != 19 && currentMode != 25) {
						// The frames form a small dialog: 1 asks to unlock, 2 shows the result and
						// 4 reports that resources[1] is below one. Accepting in frame 1 spends
						// one through addCoins(-1), marks ownedFlags for the slot and saves the
						// flags with 14.
						if (currentFrame == 1) {
							if (canvas.resources[1] < 1) {
								currentFrame = 4;
								setText(labels[3]);
							} else {
								canvas.addCoins(-1);
								handleConfirmSelection();
								currentFrame = 2;
								setText(labels[1]);
								canvas.ownedFlags[MainCanvas.playerIndex % 6] = 1;
								canvas.saveFlags(canvas.ownedFlags, 14);
							}
							return;
						}
						if (currentFrame == 4) {
							canvas.showDialog((byte) 0, (byte) 7, (byte) -1, true, true);
							return;
						}
						// An unowned slot never confirms directly; it first opens frame 1, or
						// frame 4 when resources[1] is below one.
						if (canvas.ownedFlags[MainCanvas.playerIndex % 6] == 0) {
							if (canvas.resources[1] < 1) {
								currentFrame = 4;
								setText(labels[3]);
							} else {
								currentFrame = 1;
								setText(labels[0]);
							}
							return;
						}
					}
					handleConfirm();
				}
				break;
			case -4:
			case 54:
				// In mode 3 the cursor is flipMode, which wraps from 5 to 0. Landing on the
				// player's own slot forces enemyColor to the side opposite selectedSide, and any
				// other slot resets it to 0.
				if (inSelection && MainCanvas.selectionMode == 3) {
					flipMode++;
					if (flipMode > 5) {
						flipMode = 0;
					}
					if (flipMode == MainCanvas.playerIndex % 6) {
						MainCanvas.enemyColor = (byte) (MainCanvas.selectedSide ^ 1);
						break;
					}
					MainCanvas.enemyColor = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					// playerIndex wraps over 0..5 and is stepped back when it passes partyCount
					// outside modes 19 and 25. With partyCount 2, right from 2 gives 3, which is
					// pulled back to 2.
					MainCanvas.playerIndex++;
					if (MainCanvas.playerIndex > 5) {
						MainCanvas.playerIndex = 0;
					}
					if (MainCanvas.playerIndex > canvas.partyCount
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.playerIndex = --MainCanvas.playerIndex < 0 ? (byte) 5
								: MainCanvas.playerIndex;
					}
				}
				break;
			case -3:
			case 52:
				if (inSelection && MainCanvas.selectionMode == 3) {
					flipMode--;
					if (flipMode < 0) {
						flipMode = 5;
					}
					if (flipMode == MainCanvas.playerIndex % 6) {
						MainCanvas.enemyColor = (byte) (MainCanvas.selectedSide ^ 1);
						break;
					}
					MainCanvas.enemyColor = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					// Left mirrors right. With partyCount 2, left from 0 wraps to 5, which exceeds
					// 2, and the increment then overflows past 5 back to 0, so the cursor stays at
					// 0.
					MainCanvas.playerIndex--;
					if (MainCanvas.playerIndex < 0) {
						MainCanvas.playerIndex = 5;
					}
					if (MainCanvas.playerIndex > canvas.partyCount
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.playerIndex = ++MainCanvas.playerIndex > 5 ? (byte) 0
								: MainCanvas.playerIndex;
					}
				}
				break;
			case -2:
			case 56:
				if (inSelection && MainCanvas.selectionMode == 3) {
					// Adding 3 modulo 6 jumps between the two rows of three slots, so up and down
					// both toggle rows: 1 becomes 4 and 4 becomes 1.
					flipMode += 3;
					flipMode %= 6;
					if (flipMode == MainCanvas.playerIndex % 6) {
						MainCanvas.enemyColor = (byte) (MainCanvas.selectedSide ^ 1);
						break;
					}
					MainCanvas.enemyColor = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					// With partyCount 2, down from 1 gives 4, which is over the limit and becomes
					// 1 again; from 0 it gives 3, which becomes 0.
					MainCanvas.playerIndex += 3;
					MainCanvas.playerIndex %= 6;
					if (MainCanvas.playerIndex > canvas.partyCount
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.playerIndex = MainCanvas.playerIndex - 3 < 0 ? (byte) 5
								: (byte) (MainCanvas.playerIndex - 3);
					}
				}
				break;
			case -1:
			case 50:
				if (inSelection && MainCanvas.selectionMode == 3) {
					flipMode += 3;
					flipMode %= 6;
					if (flipMode == MainCanvas.playerIndex % 6) {
						MainCanvas.enemyColor = (byte) (MainCanvas.selectedSide ^ 1);
						break;
					}
					MainCanvas.enemyColor = 0;
					break;
				}
				if (active2 && confirmStep < 1 && repeatCount < 1) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						return;
					}
					MainCanvas.playerIndex += 3;
					MainCanvas.playerIndex %= 6;
					if (MainCanvas.playerIndex > canvas.partyCount
							&& currentMode != 19 && currentMode != 25) {
						MainCanvas.playerIndex = MainCanvas.playerIndex - 3 < 0 ? (byte) 5
								: (byte) (MainCanvas.playerIndex - 3);
					}
				}
				break;
			// Key 0 swaps selectedSide on an idle frame. In mode 3 it instead flips enemyColor for
			// any slot other than the player's own.
			case 48:
				if (active2) {
					if (currentMode != 25 && currentMode != 19 && currentFrame != 0) {
						currentFrame = 0;
						clearText();
						return;
					}
					MainCanvas.selectedSide ^= 1;
					break;
				}
				if (inSelection && MainCanvas.selectionMode == 3
						&& MainCanvas.playerIndex % 6 != flipMode % 6) {
					MainCanvas.enemyColor ^= 1;
				}
				break;
			default:
				break;
			}
		}

		// Mode 19 clears a character's gems, mode 25 buys one for gold.
		private void handleConfirm() {
			if (MainCanvas.selectionMode == 3) {
				MainCanvas.selectedSlot = (byte) (MainCanvas.playerIndex % 6);
			}
			// After this offset, playerIndex holds 6..11 for the second side, which is why slot
			// reads use playerIndex % 6 and gemCounts keeps each character at slot and slot + 6.
			MainCanvas.playerIndex += MainCanvas.selectedSide * 6;
			if (MainCanvas.selectionMode == 1
					&& (currentMode == 1 || currentMode == 23)) {
				state = 0;
				animating = true;
				canvas.npcPicker.reset();
			} else if (currentMode == 19) {
				// confirmStep cycles 1, 2, 0. The first confirm asks, the second zeroes both
				// gemCounts entries and refreshes, and the third resets.
				confirmStep = ++confirmStep > 2 ? (byte) 0 : confirmStep;
				String[] texts = new String[1];
				if (confirmStep == 1) {
					texts[0] = "确定清空人物宝石？";
				} else if (confirmStep == 2) {
					texts[0] = "清空人物宝石成功！";
				}
				setText(texts);
				if (confirmStep == 2) {
					canvas.gemCounts[MainCanvas.playerIndex % 6] = 0;
					canvas.gemCounts[MainCanvas.playerIndex % 6 + 6] = 0;
					canvas.refreshCounts();
				}
			} else if (currentMode == 25) {
				int payFlag = 0;
				// repeatCount cycles like confirmStep. A resources[0] value under 500, or a slot
				// already at 9 gems, jumps straight to 2 with payFlag set, so the error text
				// replaces the success text and the purchase below is skipped.
				repeatCount = ++repeatCount > 2 ? (byte) 0 : repeatCount;
				if (canvas.resources[0] < 500) {
					payFlag = 1;
					repeatCount = 2;
				} else if (canvas.gemCounts[MainCanvas.playerIndex % 6] == 9) {
					payFlag = 2;
					repeatCount = 2;
				}
				String text = "买宝石内容错误！";
				if (repeatCount == 1) {
					text = "给这位逗士买一颗逗神宝石？";
				} else if (repeatCount == 2) {
					text = "这位逗士变得更强了！";
				}
				switch (payFlag) {
				case 1:
					text = "对不起，您的金币不够。";
					break;
				case 2:
					text = "这位逗士已经很强了！不需要逗更多的神宝石。";
					break;
				default:
					break;
				}
				String[] lines = MainCanvas.wrapText(text, 140);
				setText(lines);
				text = null;
				System.gc();
				// A purchase happens only on the second confirm with payFlag 0. Both gem entries
				// rise by one and the negated SET_PRIMARY[2] goes to applyDelta.
				if (repeatCount == 2 && payFlag == 0) {
					canvas.gemCounts[MainCanvas.playerIndex % 6]++;
					canvas.gemCounts[MainCanvas.playerIndex % 6 + 6]++;
					canvas.refreshCounts();
					canvas.applyDelta(0, -effects.SET_PRIMARY[2], false);
				}
			} else {
				// Any other mode ends the player's pick and hands control to the automatic
				// opponent choice.
				state = 0;
				animating = true;
				active2 = false;
				randomizeTarget();
			}
		}

		public void updateNpcSelection() {
			MainCanvas.log(" enemySelection WDHCanvas.enemychangecolor = "
					+ MainCanvas.enemyColor);
			// The opponent cursor moves only once frameTick reaches 30, and never in mode 3, where
			// keys drive flipMode instead.
			if ((frameTick < 30) || (MainCanvas.selectionMode == 3)) {
				return;
			}
			if (elapsedTicks > 0) {
				elapsedTicks--;
				return;
			}
			// flipMode moves one slot toward alphaLevel, and elapsedTicks = 1 skips the next call,
			// so each step takes two calls. Starting from randomizeTarget's 3 and 0, a target of 3
			// is reached after three idle calls plus three steps.
			if (flipMode < alphaLevel) {
				flipMode++;
				elapsedTicks = 1;
			} else if (flipMode > alphaLevel) {
				flipMode--;
				elapsedTicks = 1;
			} else {
				MainCanvas.log(" npc auto selected  isnpcselected = " + dirty + " npcindex = "
						+ flipMode + " WDHCanvas.playerIndex%6 = "
						+ MainCanvas.playerIndex % 6);
				if ((MainCanvas.selectionMode == 0)
						&& (flipMode == MainCanvas.playerIndex % 6)) {
					MainCanvas.enemyColor = (byte) (MainCanvas.selectedSide ^ 1);
					animating = true;
				}
				// The committed pick also encodes the side: flipMode 2 with enemyColor 1 gives
				// selectedNpc 8.
				MainCanvas.selectedNpc = (byte) (flipMode + MainCanvas.enemyColor
						* 6);
				elapsedTicks = 0;
				dirty = true;
			}
		}

		private void randomizeTarget() {
			if (currentMode != 19 && currentMode != 25) {
				switch (MainCanvas.selectionMode) {
				case 0:
					// Mode 0 takes its slot from npcPicker and sets enemyColor to 1 on an odd
					// random draw.
					alphaLevel = canvas.npcPicker.pick();
					if (Math.abs(MainCanvas.random.nextInt()) % 2 == 1) {
						MainCanvas.enemyColor = 1;
					}
					break;
				case 2:
					// Pick a random target differing from the previous one
					do {
						// A draw of 0..11 covers both sides; values 6..11 set side 1 before being
						// folded to a slot.
						alphaLevel = (byte) (Math.abs(MainCanvas.random.nextInt()) % 12);
						if (alphaLevel > 5) {
							MainCanvas.enemyColor = 1;
						}
						alphaLevel %= 6;
					} while (focusIndex == alphaLevel);
					focusIndex = alphaLevel;
					break;
				default:
					break;
				}
			}
			// The walk in updateNpcSelection always restarts from slot 0 after three idle calls.
			elapsedTicks = 3;
			flipMode = 0;
		}
	}

	class PauseMenu {
		/**
		 * Each entry is the value passed to changeState for that menu row.
		 */
		private final byte[] optionCodes = { 0, 5, 3, 6 };
		Image[] optionImages;
		short[] optionX, optionY;
		byte selectedOption;

		public PauseMenu() {
			loadImages();
		}

		public void loadImages() {
			optionImages = new Image[4];
			try {
				// An exception stops the loop and leaves the later entries of the new array null.
				for (int i = 0; i < optionImages.length; i++) {
					optionImages[i] = canvas.loadImageOrNull("/UI/pause" + i + ".thumb");
				}
			} catch (Exception dislikes) {
				dislikes.printStackTrace();
				MainCanvas.log("initRPause error! ");
			}
		}

		public void handleKey(int keyCode) {
			switch (keyCode) {
			case -22:
				changeState((byte) 0, (byte) 2, (byte) 0);
				break;
			case -21:
			case -5:
			case 53:
				// The last row bypasses changeState: it shows a dialog, sends key code 48 to
				// challengeDialog and restarts it.
				if (selectedOption == optionCodes.length - 1) {
					canvas.showDialog((byte) 0, (byte) 0, (byte) 7, true,
							true);
					challengeDialog.keyPressed(48);
					challengeDialog.restart();
					return;
				}
				changeState((byte) 0, (byte) 2, optionCodes[selectedOption]);
				break;
			case -2:
			case 56:
				// The selection wraps over the image count, which loadImages sets to 4.
				selectedOption++;
				if (selectedOption > optionImages.length - 1) {
					selectedOption = 0;
				}
				break;
			case -1:
			case 50:
				selectedOption--;
				if (selectedOption < 0) {
					selectedOption = (byte) (optionImages.length - 1);
				}
				break;
			default:
				break;
			}
		}

		public void paint() {
			MainCanvas.clipPanel.save();
			// The highlight sits behind the selected row, at 40 pixels per row from y 110, and its
			// x alternates between 35 and 36 with frameTick parity. Anchor 20 is MIDP TOP|LEFT.
			MainCanvas.drawImage(backgroundImage, (35 + frameTick % 2), 110 + selectedOption
					* 40, 20, 0);
			for (int i = 0; i < optionImages.length; i++) {
				int tempX = 75;
				if (i == selectedOption) {
					// The selected option is drawn 8 pixels left of the others.
					tempX = 67;
				}
				MainCanvas.drawImage(optionImages[i], tempX, 110 + i * 40, 20, 0);
			}
			MainCanvas.clipPanel.restoreClip();
			MainCanvas.clipPanel.refresh();
		}
	}
}
