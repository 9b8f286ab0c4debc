import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static boolean shouldExit = false;
	static String[] texts;
	static String[] messages = null;
	static int[][] frameTable;
	static int loadedCount;
	public static int selectedIndex;
	public static boolean paused;
	static int counter = 0;
	static int[] valueTable;
	private static ItemList[] fonts = new ItemList[6];
	static int lineHeight = 22;
	static String[] headers;
	private static int[] anchorPos;
	private static boolean audioReady;
	private static boolean vibrationOn;
	private static int pendingKeys;
	private static int bonus;
	static int entryCount;
	static int loadedIndex;
	static int[] offsets2;
	static byte[][] cachedData;
	static InputStream dataStream;
	private static byte[][] mediaChunks;
	private static short[][] levelTable;
	static String[][] textCache;
	private static final Random random;
	private static final String[] keyNames;
	private static Object[] cachedObjects;
	static Graphics graphics;
	private static Player[] players;
	public static boolean running;
	public static int sceneCounter;
	public static ItemList smallFont;
	public static ItemList menuFont;
	static int keyState2;
	static int heldKeys;
	static int releasedKeys;
	static int cursorRow;
	static int cursorColumn;
	static int screenState;
	public static int[] levelScores;
	public static int bonusValue;
	public static byte[][] gradientTable;
	public static int matchLosses;
	public static int elapsed;
	static int characterId;
	static int[][] characterStats;
	public static boolean needsRedraw;
	public static boolean suspended;
	static boolean hardMode;
	static byte handedness;
	static byte choiceIndex;
	static int baseBonus;
	static short damage;
	static boolean lastStage;
	private static byte energy;
	private static int progress;
	public static int[] currentPreset;
	private static int[] maxValues;
	private static int[] displayValues;
	private static int[][] blockMap;
	private static int[][] scoreTable;
	private static int[][] levelStats;
	public static int[] rewards;
	public static int[] thresholds;

	private static void updateLevelStats() {
		int level = progressToLevel(progress), inc = baseBonus;
		
		if (level < 10)
			inc += 2;
		else if (level < 50)
			inc ++;
		// This is worked out before the cap, so it sees the uncapped increment of up to 4.
		lastStage = inc > 2 && matchLosses == elapsed - 1;
		
		if (inc > 2)
			inc = 2;
		
		levelScores[1] = inc;
		levelScores[2] = characterStats[characterId][1];
		levelScores[3] = characterStats[characterId][2];
		levelScores[4] = characterStats[characterId][0];
	}
	
	private static void drawProgress() {
		drawDialogScene(getText(1, 193), -1, -1);
		drawButton(0x98a5a5, 0xf57703, getText(1, 112), 10, 40, 220, 80, 22, smallFont, 0, 6,
			false);
		
		drawTextLabel(new StringBuffer().append("").append(bonus).toString(), 11, 64, 218, 13, 0x5c5c5c,
			menuFont, 0, 6);
		drawFilledRect(0x5c5c5c, 11, 79, 218, 13);
		drawFilledRect(0x98a5a5, 13, 81, 214, 9);
		int level = progressToLevel(progress), w = 0;
		
		if (level > 1) {
			// The progress of the current level is a and the progress of the next one up is b. The
			// bar shows the share of the way from a to b within 212 pixels. For example, progress
			// 3000 is level 3, so a = 2960, b = 4460 and w = 40 * 212 / 1500 = 5.
			int a = levelToProgress(level),
				b = levelToProgress(level - 1),
				c = b - a;
			
			w = (progress - a) * 212 / c;
		} else {
			// Level 1 has no level above it, so any bonus still left is dropped.
			bonus = 0;
		}
		
		drawFilledRect(0xf57703, 14, 82, w, 7);
		
		if (sceneCounter % 3 == 0) {
			// On every third frame, one point moves from bonus to progress. Once only 2 or fewer
			// remain, they move over all at once.
			if (bonus - 1 > 1) {
				progress ++;
				bonus --;
			} else {
				progress += bonus;
				bonus = 0;
			}
		}
		
		drawTextLabel(new StringBuffer().append(getText(1, 109)).append(": ").append(progressToLevel(progress)).toString(),
			11, 94, 218, 22, 0x5c5c5c,
			menuFont, 0, 6);
		
		boolean finish = drawUpgradeRows(37, 160);
		drawFooterHints(-1, finish ? 3 : -1, true);
		
		// The mask takes the left soft key, '5' or the fire action. Confirming adds any bonus not
		// yet moved.
		if (finish && (keyState2 & 0x14020) != 0) {
			enterContinueState();
			
			progress += bonus;
			bonus = 0;
		}
	}
	
	static void setScreenState(boolean boss) {
		int toState = boss ? 23 : 24;
		
		screenState = toState;
		
		if (matchLosses > 0 && blockMap[handedness][choiceIndex] != 13)
			bonus = scoreTable[levelStats[characterId][7]][matchLosses - 1];
		
		drainEnergy(damage);
		
		advanceCursor();
		
		clearRecord(3);
		clearRecord(4);

		if (! boss) {
			stopTrack(-1);
		}
		
		GameCanvas.needsRedraw = true;
	}

	public static int scaleForDifficulty(int baseValue, Sprite sp) {
		int v = baseValue;
		if (hardMode && ((Actor) sp).x == 0)
			v = baseValue * (30 + energy * 70 / 100) / 100;
		return v;
	}
	
	public static void drainEnergy(int fraction) {
		// The fraction is in thousandths of the 0..100 energy range, so 250 removes 25. The result
		// is clamped to 0..100.
		energy -= 100 * fraction / 1000;
		if (energy < 0)
			energy = 0;
		else if (energy > 100)
			energy = 100;
	}
	
	/**
	 * Higher progress gives a lower level number, with level 1 the top. The curve is linear in
	 * pieces: p = 0 gives 150, p = 2960 gives 3, and p >= 5960 gives 1.
	 */
	private static int progressToLevel(int p) {
		int level;
		
		if (p >= 5960)
			level = 1;
		else if (p > 2960)
			level = 3 - (p - 2960) * 2 / 3000;
		else if (p > 1360)
			level = 10 - (p - 1360) * 7 / 1600;
		else if (p > 460)
			level = 50 - (p - 460) * 40 / 900;
		else if (p > 120)
			level = 100 - (p - 120) * 50 / 340;
		else
			level = 150 - p * 50 / 120;
		
		return level;
	}
	
	/**
	 * Maps a level back to the least progress that reaches it, with levels below 1 treated as 1.
	 * For example, 3 gives 2960 and 1 gives 5960.
	 */
	private static int levelToProgress(int level) {
		int progress = 0;
		if (level <= 0)
			level = 1;
		if (level >= 100)
			progress = (150 - level) * 120 / 50;
		else if (level >= 50)
			progress = 120 + (100 - level) * 340 / 50;
		else if (level >= 10)
			progress = 460 + (50 - level) * 900 / 40;
		else if (level >= 3)
			progress = 1360 + (10 - level) * 1600 / 7;
		else if (level >= 1)
			progress = 2960 + (3 - level) * 3000 / 2;
		return progress;
	}
	
	public static void addRewardStats(int index, int rewardIndex) {
		int s0 = -1, s1 = -1;
		// The old values are copied first so the bars can animate from them up to the new maxima.
		for (int i = 0; i < 5; i ++)
			displayValues[i] = maxValues[i];
		switch (index) {
		case 0:
			s0 = 2;
			s1 = 4;
			break;
		case 2:
			s0 = 0;
			break;
		case 1:
			s0 = 3;
			s1 = 1;
			break;
		case 3:
			s0 = 3;
			break;
		case 4:
			s0 = 0;
			s1 = 4;
			break;
		}
		
		int value = rewards[rewardIndex];
		if (s0 >= 0)
			maxValues[s0] += value;
		if (s1 >= 0)
			maxValues[s1] += value;
	}
	
	private static boolean drawUpgradeRows(int x, int y) {
		int i,
			px = x, py = y,
			height = 23 * messages.length + 5;
		boolean finish = true;
		
		// 下地
		drawFilledRect(0xf57703, px, py, 166, height);
		drawFilledRect(0x98a5a5, px + 1, py + 1, 164, height - 2);
		
		drawFilledRect(0xf57703, px, py - 22 - 3, 151, 25);
		drawFilledRect(0x98a5a5, px + 1, py - 22 - 3 + 1, 149, 25);
		drawFilledRect(0x5c5c5c, px + 3, py - 22 - 3 + 2, 146, 25);
		
		menuFont.drawText(graphics,
			getText(0, 70), px + 5,
			py - 11 + 3 + 2, 6);
		
		// 各項目バー
		int barWidth = 50, barHeight = 20,
			right = px + 2 + 166 - 4 - barWidth - 2;
		
		for (i = 0; i < messages.length; i ++) {
			drawFilledRect(0x5c5c5c, px + 2, py + 23 * i + 5 - 1, 162, 22);
			menuFont.drawText(graphics,
				messages[i], px + 3, py + 23 * i + 5 + 2 + 3, 20);
			
			// 背景バー
			drawFilledRect(0x98a5a5, right, py + 23 * i + 5, barWidth, barHeight);
			
			int p = 1;
			
			if (currentPreset[i] < 5) {
				p = thresholds[currentPreset[i]];
				// A full bar takes 50 steps, and one step is taken every fourth frame.
				int step = p / 50;
				
				if (displayValues[i] != maxValues[i]) {
					// Any row still animating holds the screen from finishing.
					finish = false;
					if (sceneCounter % 4 == 0) {
						displayValues[i] += step;
						if (displayValues[i] >= maxValues[i])
							displayValues[i] = maxValues[i];
						
						// a full bar moves the row up one step
						if (displayValues[i] >= p) {
							// The overflow carries into the next rank. Ranks stop at 5, and after
							// that the bar is no longer drawn.
							maxValues[i] -= p;
							displayValues[i] -= p;
							currentPreset[i] ++;
						}
					}
					
					drawFilledRect(
						0xfff000,
						right, py + 23 * i + 5,
						Math.min(p, maxValues[i]) * barWidth / p, barHeight
					);
				}
			}
			
			if (currentPreset[i] < 5)
				drawFilledRect(
					0xf57703, right, py + 23 * i + 5,
					Math.min(p, displayValues[i]) * barWidth / p, barHeight
				);
			
			menuFont.drawText(graphics, new StringBuffer().append(getText(1, 113)).append(currentPreset[i]).toString(),
				91, py + 23 * i + 5 + 1 + 3, 20);
		}
		
		return finish;
	}
	
	private static void drawGradient(int x, int y, int w, int h, byte[][] grad, int gradIndex, int color0, int color1) {
		int right = x + w;
		// Each row of the table is read in pairs, (i, i + 1), so a row must have an even length.
		// The function calls itself with the next row until it reaches a row of length 2.
		int bus = grad[gradIndex].length - 1;
		// The highlight can climb at most half a segment's height.
		int limit = h / bus + 1 >> 1;
		
		for (int i = 0; i <= bus; i += 2) {
			int c0 = color0, c1 = color0;

			if (grad[gradIndex][i + 0] > grad[gradIndex][i + 1])
				c0 = color1;
			else if (grad[gradIndex][i + 0] < grad[gradIndex][i + 1])
				c1 = color1;

			int p = y + i * h / bus, p2 = y + (i + 1) * h / bus, d = p + p2 >> 1;
			
			graphics.setColor(c0);
			graphics.drawLine(x, p, right, p);
			graphics.drawLine(right, p, right, d);

			graphics.setColor(c1);
			graphics.drawLine(x, p2, right, p2);
			graphics.drawLine(right, p2, right, d);
			
			int current = currentCell();
			int set = cellIndex(gradIndex);
			
			if (gradIndex == current - 1 && (
				i == set && c0 == color1 ||
				i + 1 == set && c1 == color1
			)) {
				// 最終位置
				anchorPos[0] = x + w;
				anchorPos[1] = d;
			}
			
			// 選択中
			if (audioReady && 
				gradIndex == current &&
				(i == set || i + 1 == set)
				) {
				graphics.setColor(0xffff00);
				
				if (pendingKeys < w) {
					graphics.drawLine(x, p2, x + pendingKeys, p2);
					graphics.drawLine(x, p, x + pendingKeys, p);
				} else {
					int pc = pendingKeys - w;
					if (pc >= limit)
						pc = limit;
					graphics.drawLine(x, p2, right, p2);
					graphics.drawLine(right, p2, right, p2 - pc);
					graphics.drawLine(x, p, right, p);
					graphics.drawLine(right, p, right, p + pc);
					
					if (pc == limit) {
						// Set once the highlight has reached its full height.
						vibrationOn = true;
					}
				}
			}
		}
		
		if (bus == 1) {
			graphics.setColor(color0);
			int a = y + (h >> 1);
			graphics.drawLine(right, a, right + w, a);
		} else {
			drawGradient(
				right, y + 1 * h / (bus << 1),
				w, h * (bus - 1) / bus,
				gradientTable,
				gradIndex + 1, color0, color1
			);
		}
		
		// This counts calls, so the highlight grows by one pixel on each draw. It runs along the
		// width first, then up the edge.
		pendingKeys ++;
	}
	
	private static void drawSelector(int x, int y) {
		x -= 19 + 1;
		y -= 11;
		
		graphics.setColor(0xffff00);
		graphics.drawRect(x, y, 41, 22);
		
		drawFilledRect(0x6d0505, x + 1, y + 1, 40, 21);
		menuFont.drawText(graphics, getText(1, 107), x + 19 + 2, y + 6, 17);
	}
	
	private static void drawStatsPanel(int x, int y, int[] stats, int[] old) {
		drawFilledRect(0x5c5c5c, x, y, 118, 76);
		
		if (screenState != 21) {
			graphics.setColor(0xf57703);
			graphics.drawRect(x, y, 118, 76);
		}
		
		menuFont.drawText(graphics, messages[0], x + 45, y + 7, 20);
		menuFont.drawText(graphics, messages[1], x + 2, y + 29, 20);
		menuFont.drawText(graphics, messages[2], x + 78, y + 58, 20);
		menuFont.drawText(graphics, messages[3], x + 2, y + 58, 20);
		menuFont.drawText(graphics, messages[4], x + 79, y + 27, 20);
		
		// An outline at the full value of 6 on all five axes is drawn under the current stats and
		// the old stats.
		drawStar(new int[]{ 6, 6, 6, 6, 6 }, 20, x + 59, y + 46, 0xf57703);
		drawStar(stats, 20, x + 59, y + 46, 0x24fecc);
		
		if (old != null)
			drawStar(old, 20, x + 59, y + 46, 0xfe00ae);
	}

	private static void yieldCpu() {
		Thread.yield();
	}

	public final void run() {
		while (running) {
			if (suspended) {
				yieldCpu();
				continue;
			}
			
			long now = System.currentTimeMillis();
			
			repaint();
			serviceRepaints();
			
			updateRepeat();
			
			long now2 = System.currentTimeMillis();
			long delay = 0;
			
			// wait out the rest of the frame (about 12 frames per second)
			while ((now2 - now) < 1000 / 12 && (delay == 0 || 1000 / 12 - (now2 - now) >= now2 - delay)) {
				yieldCpu();
				
				// If the clock reads earlier than the frame start, the start is pulled back so the
				// elapsed time never goes negative.
				if (now > now2)
					now = now2;
				
				delay = now2;
				now2 = System.currentTimeMillis();
			}
		}
		
		if (shouldExit) {
			GloftTO2007.instance.destroyApp(true);
		}
	}

	protected final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);

		if ((heldKeys & mask) != 0) {
			// Marks keys that are released while they are held.
			cursorRow |= mask;
		}

		releasedKeys |= mask;
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);

		// A key that is already held does not set a new press, so auto-repeat does not fire it
		// again.
		if ((heldKeys & mask) == 0) {
			keyState2 |= mask;
			heldKeys |= mask;
		}

		// keeps the last key codes, shifted in one byte at a time
		if (cursorColumn == 0x2A23232A) {
			cursorColumn = keyCode;
			return;
		}
		cursorColumn = (cursorColumn >>> 8) | (keyCode << 24);
	}
	
	public static void clearKeyState() {
		keyState2 = 0;
		heldKeys = 0;
		releasedKeys = 0;
		cursorRow = 0;
	}
	
	private static void updateKeyState() {
		// The soft keys always count as released each frame, so they never stay held.
		int softKeys = 0x18000;
		if ((heldKeys & softKeys) != 0)
			cursorRow |= softKeys;
		
		releasedKeys |= softKeys;
		heldKeys &= ~releasedKeys;
		
		keyState2 = 0;
		releasedKeys = 0;
		cursorRow = 0;
	}

	private int keyToMask(int keyCode) {
		switch (keyCode) {
			case '0' :
				return 0x01;
			case '1' :
				return 0x02;
			case '2' :
				return 0x04;
			case '3' :
				return 0x08;
			case '4' :
				return 0x10;
			case '5' :
				return 0x20;
			case '6' :
				return 0x40;
			case '7' :
				return 0x80;
			case '8' :
				return 0x100;
			case '9' :
				return 0x200;
			case '*' :
				return 0x40000;
			case '#' :
				return 0x80000;
			case -6 :
				return 0x10000;
			case -7 :
				return 0x8000;
			case -10 :
				return 0x00;
		}
		// Each direction also sets the bit of its matching number key, so one test covers both.
		// For example, UP sets 0x404, which includes the bit for '2'.
		switch (getGameAction(keyCode)) {
			case 1 :
				return 0x404;
			case 2 :
				return 0x1010;
			case 6 :
				return 0x900;
			case 5 :
				return 0x2040;
			case 8 :
				return 0x4020;
		}

		return 0x00;
	}
	
	/**
	 * The file starts with a little-endian 16-bit entry count, followed by one 32-bit start offset
	 * per entry. Entry i spans offsets i to i + 1, so the last offset only marks the end. When the
	 * file is cached, every entry is read into memory and the stream is closed. Otherwise the
	 * stream stays open for reading forward.
	 */
	static void loadData(String filename, boolean cached) {
		closeStream();

		InputStream in = null;
		
		try {
			dataStream = in = GloftTO2007.instance.getClass().getResourceAsStream(filename);
			entryCount = in.read() & 0xFF;
			entryCount += (in.read() & 0xFF) << 8;
			offsets2 = new int[entryCount];
			
			for (int i = 0; i < entryCount; i ++) {
				offsets2[i] = in.read() & 0xFF;
				offsets2[i] += (in.read() & 0xFF) << 8;
				offsets2[i] += (in.read() & 0xFF) << 16;
				offsets2[i] += (in.read() & 0xFF) << 24;
			}
			
			if (cached) {
				cachedData = new byte[entryCount][];
				
				// Entries of zero length stay null.
				for (int i = 0; i < entryCount - 1; i ++) {
					int length = offsets2[i + 1] - offsets2[i];
					if (length > 0) {
						cachedData[i] = new byte[length];
						in.read(cachedData[i]);
					}
				}
				dataStream.close();
				dataStream = null;
				System.gc();
			} else {
				loadedIndex = 0;
			}
		} catch (Exception ex) {
		}
		
		System.gc();
	}
	
	static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
			} catch (Exception ex) {}
		}
		
		offsets2 = null;
		cachedData = null;
		entryCount = 0;
		
		System.gc();
	}
	
	private static void releaseEntry(int index) {
		if (index < 0 || index >= entryCount - 1 || cachedData == null)
			return;
		
		cachedData[index] = null;
	}
	
	static byte[] readEntry(int index, byte[] reuseBuffer) {
		byte[] ret = null;
		
		if (index < 0 || index >= entryCount - 1)
			return null;
		
		int length = offsets2[index + 1] - offsets2[index];
		if (length == 0)
			return null;
		
		if (cachedData == null) {
			try {
				// In streaming mode the stream moves only forward, so an entry before the current
				// position cannot be read again.
				if (index < loadedIndex)
					return null;
				
				// 先頭までを基準にスキップ
				int skip0 = offsets2[index] - offsets2[loadedIndex];
				if (skip0 > 0)
					dataStream.skip(skip0);
				
				// The read fills the whole array, so a reused buffer must be exactly length bytes
				// long to keep the position at the next entry.
				ret = reuseBuffer == null ? new byte[length] : reuseBuffer;
				
				dataStream.read(ret);
				
				loadedIndex = index + 1;
			} catch (Exception ex) {
			}
			System.gc();
			return ret;
		} else {
			return ret = cachedData[index];
		}
	}
	
	/**
	 * Writes in little-endian order and returns the offset just past the written bytes.
	 */
	private static int writeShort(byte[] buffer, int offset, short value) {
		int o = offset;
		buffer[o] = (byte)(value & 0xFF);
		o++;
		buffer[o] = (byte)(value >>> 8 & 0xFF);
		o++;
		
		return o;
	}
	
	private static int writeInt(byte[] buffer, int offset, int value) {
		int o = offset;
		buffer[o] = (byte)(value & 0xFF);
		o++;
		buffer[o] = (byte)(value >>> 8 & 0xFF);
		o++;
		buffer[o] = (byte)(value >>> 16 & 0xFF);
		o++;
		buffer[o] = (byte)(value >>> 24 & 0xFF);
		o++;
		
		return o;
	}
	
	static short readShort(byte[] buffer, int offset) {
		int o = offset;
		return (short)(buffer[o++] & 0xFF | (buffer[o] & 0xFF) << 8);
	}
	
	private static int readInt(byte[] buffer, int offset) {
		int o = offset;
		return buffer[o++] & 0xFF | (buffer[o++] & 0xFF) << 8 | (buffer[o++] & 0xFF) << 16 | (buffer[o] & 0xFF)
			<< 24;
	}
	
	/**
	 * The offsets hold a 16-bit count and then one 16-bit end position per text. Without them, the
	 * ends are found at zero bytes. After decoding, only the strings are kept.
	 */
	static void setTextData(int fileIndex, byte[] chunk, byte[] offsets) {
		mediaChunks[fileIndex] = chunk;
		int n = 0;
		if (offsets != null) {
			n = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
			levelTable[fileIndex] = new short[n];
			int off = 2;
			for (int i = 0; i < n; i ++) {
				levelTable[fileIndex][i] = (short)((offsets[off ++] & 0xFF) + ((offsets[off ++] & 0xFF) << 8));
			}
		} else {
			// テキスト算出
			n = 0;
			for (int i = 0; i < mediaChunks[fileIndex].length; i ++) {
				if (mediaChunks[fileIndex][i] == 0)
					n ++;
			}
			
			levelTable[fileIndex] = new short[n];
			n = 0;
			for (int i = 0; i < mediaChunks[fileIndex].length; i ++) {
				if (mediaChunks[fileIndex][i] == 0)
					levelTable[fileIndex][n ++] = (short)(i + 1);
			}
		}
		textCache[fileIndex] = new String[n];
		for (int i = 0; i < n; i ++)
			textCache[fileIndex][i] = decodeString(fileIndex, i);
		
		mediaChunks[fileIndex] = null;
		levelTable[fileIndex] = null;
	}
	
	static void clearTextData(int fileIndex) {
		levelTable[fileIndex] = null;
		mediaChunks[fileIndex] = null;
		textCache[fileIndex] = null;
	}
	
	private static String decodeString(int fileIndex, int textIndex) {
		if (textIndex < 0 || textIndex >= levelTable[fileIndex].length)
			return "";
		// A text runs from the end of the one before it up to its own terminator, which is not
		// included. For example, with "ab\0c\0" the ends are 3 and 5, so text 1 starts at 3 and
		// has 1 byte.
		int offset = ((textIndex == 0) ? 0 : (levelTable[fileIndex][textIndex - 1] & 0xFFFF));
		int charCount = (levelTable[fileIndex][textIndex] & 0xFFFF) - offset - 1;
		if (charCount == 0)
			return "";
		String s = null;
		try {
			s = new String(mediaChunks[fileIndex], offset, charCount);
			s = new String(s.getBytes(), "UTF-8");
		} catch (Exception ex) {
		}
		return s;
	}
	
	static void clearTextRange(int fileIndex, int idxStart, int idxEnd) {
		// An end of -1 clears only the single entry at the start.
		if (idxEnd == -1)
			idxEnd = idxStart;
		
		for (int i = idxStart; i <= idxEnd; i++) {
			textCache[fileIndex][i] = null;
		}
	}
	
	static String getText(int fileIndex, int textIndex) {
		return textCache[fileIndex][textIndex];
	}
	
	static String[] getTextRange(int fileIndex, int idxStart, int idxEnd) {
		String[] s = new String[idxEnd - idxStart + 1];
		for (int i = 0; i < s.length; i ++) {
			s[i] = getText(fileIndex, idxStart + i);
		}
		
		return s;
	}
}
