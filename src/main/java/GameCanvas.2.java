import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	static String[] menuLabels = null;
	static int[] menuValues;
	static String[] texts = null;
	static String[] messages;
	static int[] messageOffsets;
	static int[][] tableData;
	static int[] cursorStack;
	static String[] helpLines = null;
	public static ItemList logoSprite;
	static String moreGamesUrl = "http://portal.example/gamecms/go/jpg";
	static Image cachedImage = null;
	static boolean defaultSoundOn = false;
	public static int selectedIndex = 0;
	public static int currentScreen = 0;
	public static int focusIndex2;
	public static boolean paused;
	static int splashFrames = 0;
	static int[] buffer;
	public static byte[] gameState = new byte[6];
	private static int[] playerOrder = {2, 0, 1, 5, 4, 3};
	static int level = 2;
	static String[] credits;
	static int menuCount;
	private static boolean initialized;
	private static final Random random;
	private static final ItemList[] sprites;
	static Graphics graphics;
	private static int lastKey;
	private static int frameDelay;
	private static int anchorY;
	static int highScore;
	private static boolean audioReady;
	public static int sceneCounter;
	static int stateTimer;
	private static int pendingState;
	public static ItemList textFont;
	public static ItemList courtSprite;
	public static ItemList playerSprite;
	public static ItemList scoreSprite;
	public static ItemList ballSprite;
	public static ItemList effectSprite;
	public static ItemList menuSprite;
	public static ItemList soundIcon;
	static int keysPressed;
	static int keysHeld;
	static int keysReleased;
	static int pointerX;
	static int pointerY;
	static int loadStep;
	static int nextState;
	public static long splashStartTime;
	public static int[] matchStats;
	public static int[] settings;
	private static int cursorIndex;
	public static int menuIndex;
	private static int opponentIndex;
	public static int roundNumber;
	public static int[] playerLevels;
	public static byte[] courtState;
	public static byte[][] playerData;
	public static byte[][] bracket;
	public static int gamesWon;
	public static int gamesLost;
	public static int setsWon;
	public static int setsLost;
	static int currentOpponent;
	public static boolean needsRedraw;
	public static boolean suspended;
	public static boolean hasVibration;
	public static boolean soundEnabled;
	static int wakeTime;
	private static int paintGameCounter;
	private static int paint0Counter;
	private static boolean fadeClosing;
	static boolean debugMode;
	static String playerName;
	static byte profileSkill;
	static byte profileType;
	static byte profileSpeed;
	static byte profilePower;
	static byte profileStamina;
	static int savedMode;
	static short matchPoints;
	private static byte profileLevel;
	private static int profileCredits;
	public static int[] trophies;
	private static int[] recordScores;
	private static int[] shownScores;
	static final byte[] keyBindings;

	private static void drawButton(int color1, int color2, String label, int xPos, int yPos, int width, int height, int labelWidth, ItemList sprite, int spriteIndex, int spriteOffset, boolean highlighted) {
		// The border sits 1 pixel outside the button and turns yellow when highlighted.
		int borderColor = highlighted ? 0xfff000 : color2;
		drawFrame(borderColor, xPos - 1, yPos - 1, width + 2, height + 2);
		// With a zero label size only the border is drawn and the body stays unfilled.
		if (labelWidth != 0) {
			drawLabel(label, xPos, yPos, width, labelWidth, color2, sprite, spriteIndex, spriteOffset);
			drawFrame(color1, xPos, yPos + labelWidth, width, height - labelWidth);
		}
	}
	private static void drawButtonWithArg(int color1, int color2, String label, int xPos, int yPos, int width, int height, int labelHeight, ItemList sprite, int spriteIndex, int spriteOffset, boolean highlighted, int textOffset) {
		int borderColor = highlighted ? 0xfff000 : color2;
		drawFrame(borderColor, xPos - 1, yPos - 1, width + 2, height + 2);
		if (labelHeight != 0) {
			drawLabelWithArg(label, xPos, yPos, width, labelHeight, color2, sprite, spriteIndex, spriteOffset, textOffset);
			drawFrame(color1, xPos, yPos + labelHeight, width, height - labelHeight);
		}
	}

	/**
	 * The store must hold exactly 11 records, ids 1 to 11. Any other non-zero count wipes it. An
	 * empty store is filled with 11 empty records so that later setRecord calls by id find a slot.
	 */
	private static void initRecordStore() {
		try {
			RecordStore rs = RecordStore.openRecordStore("_tennis", true);
			switch (rs.getNumRecords()) {
			case 11:
				break;
			default:
				if (rs.getNumRecords() != 0) {
					// an open store cannot be deleted, so close it and start a fresh one
					rs.closeRecordStore();
					RecordStore.deleteRecordStore("_tennis");
					rs = RecordStore.openRecordStore("_tennis", true);
				}
				for (int i = 0; i < 11; ++i) {
					rs.addRecord(new byte[0], 0, 0);
				}
				break;
			}
			rs.closeRecordStore();
		} catch (Exception ex) { }
	}
	static boolean hasRecord(int recordId) {
		boolean result = true;
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("_tennis", true);
			// An empty record counts as absent, and so does any exception.
			if (rs.getRecordSize(recordId) == 0 || rs.getRecord(recordId) == null) {
				result = false;
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}
	private static void clearRecord(int recordId) {
		switch (recordId) {
		case 2: {
			resetState();
			break;
		}
		case 3:
		case 5: {
			resetRound();
			break;
		}
		}
		try {
			// The store is opened without creating it, so a missing store leaves nothing to clear.
			RecordStore rs = RecordStore.openRecordStore("_tennis", false);
			rs.setRecord(recordId, new byte[0], 0, 0);
			rs.closeRecordStore();
		} catch (Exception ex) { }
	}
	static boolean syncRecord(boolean isSave, int recordId) {
		boolean result = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("_tennis", true);
			switch (recordId) {
			case 2: {
				// Layout of 48 bytes: type at 0, name at 1 to 6, gameState at 7 to 12, four stats
				// at 13 to 16, credits as an int at 17, trophies at 21 to 25, five shorts at 26 to
				// 35, level at 36, keyBindings at 37 to 42, slot flags at 43 to 47.
				byte[] tempData = new byte[48];
				if (isSave) {
					tempData[0] = profileType;
					tempData[13] = profileSkill;
					tempData[14] = profileSpeed;
					tempData[15] = profilePower;
					tempData[16] = profileStamina;
					tempData[36] = profileLevel;
					writeInt(tempData, 17, profileCredits);
					System.arraycopy(gameState, 0, tempData, 7, 6);
					System.arraycopy(keyBindings, 0, tempData, 37, 6);
					System.arraycopy(Tournament.slotFlags, 0, tempData, 43, 5);
					for (int i = 0; i < 5; ++i) {
						tempData[21 + i] = (byte)trophies[i];
						writeShort(tempData, 26 + 2*i, (short)recordScores[i]);
					}
					for (int i = 0; i < playerName.length(); ++i) {
						// Only the low byte of each character is stored.
						tempData[i + 1] = (byte)playerName.charAt(i);
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
				} else {
					rs.getRecord(recordId, tempData, 0);
					StringBuffer tempStrBuff = new StringBuffer();
					for (int i = 0; i < 6; ++i) {
						tempStrBuff.append((char)tempData[i + 1]);
					}
					// Unused name bytes stay zero, and trim strips them along with spaces.
					playerName = tempStrBuff.toString().trim();
					profileType = tempData[0];
					profileSkill = tempData[13];
					profileSpeed = tempData[14];
					profilePower = tempData[15];
					profileStamina = tempData[16];
					profileLevel = tempData[36];
					profileCredits = readInt(tempData, 17);
					for (int i = 0; i < 5; ++i) {
						trophies[i] = tempData[21 + i];
						recordScores[i] = readShort(tempData, 26 + 2*i);
						shownScores[i] = recordScores[i];
					}
					System.arraycopy(tempData, 7, gameState, 0, 6);
					System.arraycopy(tempData, 37, keyBindings, 0, 6);
					System.arraycopy(tempData, 43, Tournament.slotFlags, 0, 5);
				}
				texts[10] = playerName;
				break;
			}
			case 3:
			case 5: {
				// Layout of 64 bytes: mode at 0, matchStats at 1 to 5, opponent fields at 6 to 8,
				// playerLevels at 9 to 16, courtState at 17 to 27, playerData pairs at 28 to 43,
				// bracket rounds of 8, 4 and 2 at 44 to 57, games and sets at 58 to 61, points as
				// a short at 62. Every int is cut to a byte, so it must fit in -128 to 127.
				byte[] tempData = new byte[64];
				if (isSave) {
					tempData[0] = (byte)savedMode;
					tempData[6] = (byte)currentOpponent;
					tempData[7] = (byte)opponentIndex;
					tempData[8] = (byte)roundNumber;
					tempData[58] = (byte)gamesWon;
					tempData[59] = (byte)gamesLost;
					tempData[60] = (byte)setsWon;
					tempData[61] = (byte)setsLost;
					writeShort(tempData, 62, matchPoints);
					System.arraycopy(courtState, 0, tempData, 17, 11);
					System.arraycopy(bracket[0], 0, tempData, 44, 8);
					System.arraycopy(bracket[1], 0, tempData, 52, 4);
					System.arraycopy(bracket[2], 0, tempData, 56, 2);
					for (int i = 0; i < 8; ++i) {
						if (i < 5) {
							tempData[1 + i] = (byte)matchStats[i];
						}
						tempData[9 + i] = (byte)playerLevels[i];
						tempData[28 + 2*i] = playerData[i][0];
						tempData[28 + 2*i + 1] = playerData[i][1];
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
					break;
				}
				rs.getRecord(recordId, tempData, 0);
				savedMode = tempData[0];
				currentOpponent = tempData[6];
				opponentIndex = tempData[7];
				roundNumber = tempData[8];
				gamesWon = tempData[58];
				gamesLost = tempData[59];
				setsWon = tempData[60];
				setsLost = tempData[61];
				matchPoints = readShort(tempData, 62);
				System.arraycopy(tempData, 17, courtState, 0, 11);
				System.arraycopy(tempData, 44, bracket[0], 0, 8);
				System.arraycopy(tempData, 52, bracket[1], 0, 4);
				System.arraycopy(tempData, 56, bracket[2], 0, 2);
				for (int i = 0; i < 8; ++i) {
					if (i < 5) {
						matchStats[i] = tempData[1 + i];
					}
					playerLevels[i] = tempData[9 + i];
					playerData[i][0] = tempData[28 + 2*i];
					playerData[i][1] = tempData[28 + 2*i + 1];
				}
				break;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				byte[] tempData = new byte[11];
				if (isSave) {
					// Only the flag of Tournament.currentSlot is saved or restored, so currentSlot
					// must already match the record being synced.
					tempData[10] = Tournament.slotFlags[Tournament.currentSlot];
					for (int i = 0; i < 5; ++i) {
						// Scores are stored divided by 10, so the last digit is lost: 12345 saves
						// as 1234 and loads as 12340. Scores above 327679 overflow the short.
						writeShort(tempData, 0 + 2*i, (short)(Tournament.scores[i] / 10));
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
					break;
				}
				rs.getRecord(recordId, tempData, 0);
				Tournament.slotFlags[Tournament.currentSlot] = tempData[10];
				for (int i = 0; i < 5; ++i) {
					Tournament.scores[i] = readShort(tempData, 0 + 2*i) * 10;
				}
				break;
			}
			case 1: {
				byte[] tempData = new byte[7];
				if (isSave) {
					writeShort(tempData, 0, (short)highScore);
					for (int i = 0; i < 5; ++i) {
						tempData[2 + i] = (byte)settings[i];
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
					break;
				}
				rs.getRecord(recordId, tempData, 0);
				highScore = readShort(tempData, 0);
				for (int i = 0; i < 5; ++i) {
					// settings[0] is never loaded. The sound choice is made anew at start-up.
					if (i == 0) continue;
					settings[i] = tempData[2 + i];
				}
				break;
			}
			case 4:
			case 6: {
				// Layout of 183 bytes: the flag at 0, four ints at 1 to 16, 20 ranking ints at 17
				// to 96, header at 97, tourResults at 99 to 104, and roundResults as 3 by 13 pairs
				// at 105 to 182.
				byte[] tempData = new byte[183];
				if (isSave) {
					tempData[0] = (byte)(Camera.useAltTable ? 1 : 0);
					writeInt(tempData, 1, Camera.points);
					writeInt(tempData, 5, Camera.roundCount);
					writeInt(tempData, 9, Camera.tourIndex);
					writeInt(tempData, 13, Camera.rank);
					System.arraycopy(Camera.header, 0, tempData, 97, 2);
					for (int i = 0; i < 3; ++i) {
						System.arraycopy(Camera.tourResults[i], 0, tempData, 99 + 2*i, 2);
						for (int j = 0; j < 13; ++j) {
							System.arraycopy(Camera.roundResults[i][j], 0, tempData, 105 + i*13 + 2*j, 2);
						}
					}
					for (int i = 0; i < 20; ++i) {
						int i2 = i < 10 ? i : i - 10;
						// The first ten ints fill column 0 of rankings and the next ten fill
						// column 1.
						writeInt(tempData, 17 + 4*i, Camera.rankings[i2][i < 10 ? 0 : 1]);
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
				} else {
					rs.getRecord(recordId, tempData, 0);
					Camera.useAltTable = tempData[0] == 1;
					Camera.points = readInt(tempData, 1);
					Camera.roundCount = readInt(tempData, 5);
					Camera.tourIndex = readInt(tempData, 9);
					Camera.rank = readInt(tempData, 13);
					System.arraycopy(tempData, 97, Camera.header, 0, 2);
					// Only entries up to tourIndex and roundCount are restored. The remaining
					// entries keep whatever they held before.
					for (int i = 0; i <= Camera.tourIndex; ++i) {
						System.arraycopy(tempData, 99 + 2*i, Camera.tourResults[i], 0, 2);
						for (int j = 0; j < Camera.roundCount; ++j) {
							System.arraycopy(tempData, 105 + i*13 + 2*j, Camera.roundResults[i][j], 0, 2);
						}
					}
					for (int i = 0; i < 20; ++i) {
						int i2 = i < 10 ? i : i - 10;
						Camera.rankings[i2][i < 10 ? 0 : 1] = readInt(tempData, 17 + 4*i);
					}
				}
				// This runs after both save and load, so activeTable always follows useAltTable.
				if (Camera.useAltTable) {
					Camera.activeTable = Camera.altTable;
					break;
				}
				Camera.activeTable = Camera.defaultTable;
				break;
			}
			default:
				break;
			}
			rs.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static boolean isDone() {
		// Always false.
		return false;
	}

	public static void startFade(int n4, boolean b) {
		paint0Counter = n4;
		fadeClosing = b;
		paintGameCounter = 0;
	}
	public static boolean updateFade() {
		if (paint0Counter == 0 || suspended) return true;
		// The division runs first, so the bar height moves in whole steps: with 7 frames each step
		// is 160 / 7 = 22 pixels, giving 0, 22, ... 132, and never reaching 160. With 8 frames the
		// steps are 0, 20, ... 140.
		int n = 160 / paint0Counter * paintGameCounter;
		if (!fadeClosing) {
			n = 160 - n;
		}
		drawFrame(0x000000, 0, 0, 240, n);
		// Two black bars at the top and bottom of the 240x320 screen, each at most half its
		// height. A closing fade grows them and an opening fade shrinks them.
		drawFrame(0x000000, 0, 320 - n, 240, n);
		if (++paintGameCounter == paint0Counter) {
			paint0Counter = 0;
			paintGameCounter = 0;
			return true;
		}
		return false;
	}

	// Pairs 1-2, 3-4, 5-6 and 7-8 with each other; other values map to themselves.
	public static int getPartner(int index) {
		if (index >= 1 && index <= 8) {
			if ((index & 1) == 0) {
				return index - 1;
			} else {
				return index + 1;
			}
		} else {
			return index;
		}
	}

	protected final void paint(Graphics graphics) {
		// This flag guards against re-entry: while a frame is still being processed, further paint
		// calls return at once.
		if (audioReady) {
			return;
		}
		audioReady = true;
		GameCanvas.graphics = graphics;
		try {
			if (lastKey < 0 || soundEnabled) {
				dispatchState();
			} else {
				// The values 0 and 1 are not passed to startPlayer. -1 marks the pending value as
				// handled.
				if (lastKey != 0 && lastKey != 1) {
					startPlayer(lastKey, 1);
					anchorY = 0;
				}
				lastKey = -1;
				dispatchState();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// After an error the guard is released, but the key state and sceneCounter are not
			// advanced for this frame.
			audioReady = false;
			return;
		}
		updateKeyState();
		if (wakeTime != 0 && sceneCounter > wakeTime) wakeTime = 0;
		// sceneCounter stays frozen while suspended.
		if (!suspended) ++sceneCounter;
		audioReady = false;
	}

	protected final void hideNotify() {
		if (!soundEnabled) {
			suspendGame();
			restartPlayer();
		}
	}
	protected final void showNotify() {
		resumeGame();
	}
	static boolean consumeTap() {
		// Returns whether wakeTime was pending and clears it, so only one caller sees it set.
		hasVibration = wakeTime != 0;
		wakeTime = 0;
		return hasVibration;
	}
	public static void collectGarbage() {
		try {
			System.gc();
			// After the collection request the call pauses 200 ms. An interrupt is ignored.
			Thread.sleep(200L);
		} catch (Exception ex) {}
	}
	private static void resetClip() {
		graphics.setClip(0, 0, 240, 320);
	}

	private static void handleMainMenu() {
		int n3 = debugMode ? -1 : 2;
		byte n = (byte)showSlotMenu(true, n3, 3);
		needsRedraw = false;
		if (!debugMode && n == -2) {
			buildMenuOptions();
			popCursor();
		}
		if (n >= 0) {
			clearList();
			Tournament.load(n);
			nextState = 33;
			stopTrack(-1);
			releaseSound();
		}
	}
	private static void handleOptionsMenu() {
		int n3 = debugMode ? -1 : 2;
		byte n = (byte)showSlotMenu(true, n3, 3);
		needsRedraw = false;
		if (!debugMode && n == -2) {
			enterPlayState(true);
		}
		if (n >= 0) {
			clearList();
			Tournament.configure((byte)buffer[n]);
			if (debugMode) {
				Tournament.load(Tournament.defaultIndex);
				nextState = 35;
				return;
			}
			nextState = 31;
			pushCursor();
		}
	}
	public static void resetSlide() {
		paused = true;
		selectedIndex = 0;
		currentScreen = 0;
		focusIndex2 = 0;
	}
	public static boolean animateSlide(int height, int ypos, int color1, int color2, boolean b) {
		// Heights below 20 are raised to 20.
		if (height < 20) height = 20;
		// With b false the paused flag is cleared and the animation always runs. With b true a
		// paused slide draws nothing.
		if ((paused &= b)) {
			return false;
		}
		if (currentScreen >= 240) {
			paused = true;
			if (!b) {
				selectedIndex = 0;
				currentScreen = 0;
				focusIndex2 = 0;
			}
		}

		graphics.setClip(0, height, 240, ypos + 1);
		graphics.setColor(color1);
		if (b && selectedIndex <= (ypos >> 1) - 1) {
			selectedIndex += ypos >> 3;
		}
		if (b && selectedIndex >= (ypos >> 1) - 1) {
			graphics.drawLine(currentScreen, height + ypos / 2, 240, height + ypos / 2);
			currentScreen += 80;
		} else {
			// Both lines grow by 36 pixels per call, one from each side.
			graphics.drawLine(0, height + selectedIndex, focusIndex2 * 36, height + selectedIndex);
			graphics.drawLine(240 - focusIndex2 * 36, height + ypos - selectedIndex, 240, height + ypos - selectedIndex);
		}
		if (focusIndex2 > 6 && color2 >= 0) {
			drawFrame(color2, 0, height + 1 + selectedIndex, 240, ypos - 1 - selectedIndex * 2);
		}
		++focusIndex2;
		resetClip();
		// After each call focusIndex2 has grown by one, so this first holds on the seventh call,
		// when 7 * 36 = 252.
		if (240 <= focusIndex2 * 36) {
			return true;
		}
		return false;
	}

	private static void fillBackground(int color) {
		drawFrame(color, 0, 0, 240, 320);
	}

	private static void traceOverlay() {
		System.out.println("11111111111111");
		drawOverlay(graphics);
	}

	private static void updateSplash() {
		// The first two frames only clear the screen before loading starts.
		if (splashFrames < 2) {
			splashFrames++;
			fillBackground(0);
			return;
		}
		int progress = pollLoader();
		if (needsRedraw) {
			fillBackground(0);
		}
		// once loading is done and the splash has shown for three seconds, move on
		if (progress == -1 && System.currentTimeMillis() - splashStartTime >= 3000L) {
			collectGarbage();
			// settings[0] is 0 when sound is on, and that is the case that starts music.
			settings[0] = defaultSoundOn ? 0 : 1;
			soundIcon.setState(0);
			needsRedraw = true;
			nextState = 4;
			if (settings[0] == 0) {
				stopTrack(-1);
				playTrack(5, 1);
			}
			needsRedraw = true;
			return;
		}
		drawProgress(296, progress);
		needsRedraw = true;
	}

	private static void updateSoundPrompt() {
		if (needsRedraw) {
			fillBackground(0);
			textFont.setFrame(0);
			textFont.drawString(graphics, getText(1, 1), 120, 160, 3);
			drawSoftKeys(6, 5, false);
			needsRedraw = false;
		}
		if ((keysPressed & 0x1c020) != 0) {
			// Any key in the first mask answers the prompt. Keys also in the second mask turn
			// sound on, and the rest turn it off.
			settings[0] = (keysPressed & 0x14020) != 0 ? 0 : 1;
			soundIcon.setState(0);
			needsRedraw = true;
			nextState = 4;
			if (settings[0] == 0) {
				stopTrack(-1);
				playTrack(5, 1);
			}
		}
	}

	public static void startLoading(int targetState) {
		suspended = false;
		resetKeys();
		stateTimer = 0;
		needsRedraw = true;
		// A negative target keeps the current nextState and pendingState.
		if (targetState >= 0) {
			pendingState = targetState;
			nextState = 8;
		}
		shiftScore(2);
		collectGarbage();
		loadStep = 0;
	}

	public static ItemList loadSprite(String name, boolean flag, int resourceId, boolean closeAfter) {
		if (name != null) {
			openResource(name, flag);
		}
		byte[] data = readResource(resourceId, (byte[]) null);
		if (closeAfter) {
			closeResource();
		} else {
			skipResource(resourceId);
		}
		ItemList sprite = new ItemList();
		sprite.load(data, 0);
		return sprite;
	}

	public static void setSpriteStates(int state) {
		textFont.setState(state);
		playerSprite.setState(state);
		courtSprite.setState(state);
		scoreSprite.setState(state);
		ballSprite.setState(state);
		effectSprite.setState(state);
	}

	public static void enableSprites() {
		playerSprite.setEnabled(true);
		courtSprite.setEnabled(true);
		textFont.setEnabled(true);
		scoreSprite.setEnabled(true);
		ballSprite.setEnabled(true);
		effectSprite.setEnabled(true);
		menuSprite.setEnabled(true);
	}

	public static void shiftScore(int delta) {
		// Does nothing before scoreSprite is loaded.
		if (scoreSprite != null) {
			scoreSprite.reset();
			scoreSprite.setOffset(scoreSprite.getOffset() + delta);
		}
	}
}
