import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static final String[] mimeTypes = {"", "audio/x-wav", "audio/midi", "audio/amr"};
    static String[] textBank = null;
    static String[] extraTexts;
    static String[] menuTexts = null;
    static boolean ready = false;
    public static int mode = 0;
    public static int subMode;
    static int tick = 0;
    static int step = 2;
    static String[] infoTexts;
    static int savedX;
    static int savedY;
    private static boolean initDone;
    private static boolean dirty;
    private static ItemCursor cursor;
    private static boolean visible;
    private static final Random random;
    private static final String[] keyNames;
    private static final ItemList[] menuItems;
    private static final int[][] textSlots;
    private static Object[] cachedObjects;

    // Per slot of cachedObjects: -1 reusable, 1 in use, 0 empty
    private static byte[] cacheFlags;
    static Graphics graphics;
    private static int cursorIndex2;
    private static int bgOffset;
    private static int lastScreen;
    private static int frame;
    private static int anchorX;
    private static int anchorY;
    private static Player[] players;
    public static final int[] colorTable;
    public static final int[] offsetTable;
    public static byte[] dataBuffer;
    public static byte[] saveBuffer;
    private static Thread gameThread;
    public static int frameTick;
    private static int gameState;

    // Font used for message boxes
    public static ItemList menuFont;

    public static ItemList bigFont;
    static int keyState2;
    public static long lastFlashTime;
    public static Camera camera;
    public static int[] menuLayout;
    static GameMap gameMap;
    public static int focusIndex;
    private static ItemCursor uiLayerA;
    private static ItemCursor uiLayerB;
    private static Image[] digitImages;
    static ItemList[] fonts;
    public static boolean needsRedraw;
    public static boolean timerPaused;
    public static boolean suspended;
    static int pauseTick;
    static String[] dialogLines;
    static String[][] dialogOptions;
    static int[] itemStates;
    static int[] itemIcons;
    static int[] partySlots;

    /**
     * Returns a value from min to max inclusive. When the two are equal, max is returned without
     * drawing a number.
     */
    public static final int randomRange(int min, int max) {
        int value;
        if(max != min) {
            if((value = random.nextInt()) < 0) {
                value *= -1;
            }

            return min + value % (max - min + 1);
        } else {
            return max;
        }
    }

    // Approximate sine scaled by 128; angle in tenths of a degree
    public static final int sine(int a) {
        // 804 is close to 2*pi*128, so i2 is the angle in radians scaled by 128.
        int i2 = 804 * a / 3600;
        // Uses the first two terms of the sine series, x - x^3/6, with 98304 = 6 * 128 * 128.
        // Error grows with the angle. Example: a = 300 gives i2 = 67 and a result of 64.
        return i2 - i2 * i2 * i2 / 98304;
    }

    // Approximate cosine scaled by 128; angle in tenths of a degree
    public static final int cosine(int a) {
        int i2 = 804 * a / 3600;
        // Uses 1 - x^2/2 scaled by 128. Example: a = 300 gives i2 = 67 and 128 - 17 = 111.
        return 128 - i2 * i2 / 256;
    }

    // Bitwise square root; nPrecision limits the number of result bits examined
    public static final int integerSqrt(long nNumber, int nPrecision) {
        if(nNumber >= 0L && nPrecision >= 0) {
            if(nPrecision > 30) {
                nPrecision = 30;
            }

            long nNumberLocal = nNumber;
            int nExpLocal = 30;

            int nDesiredPrecision;
            int localLog;
            for(localLog = 1; localLog <= 15; ++localLog) {
                if(nNumberLocal < 1L << (localLog << 2)) {
                    nExpLocal = (localLog << 1) - 1;
                    break;
                }
            }

            if((nDesiredPrecision = (nExpLocal - 1 << 1) - nPrecision) < 0) {
                nDesiredPrecision = 0;
            } else if(nDesiredPrecision % 2 != 0) {
                --nDesiredPrecision;
            }

            nNumberLocal >>>= nDesiredPrecision;
            localLog = nDesiredPrecision >>> 1;
            nExpLocal = Math.min(nPrecision, nExpLocal);
            long i = 0L;

            long index = 1 << nExpLocal;
            do {
                long cand;
                // nExpLocal drops on every pass, whether or not the candidate is taken, so it
                // stays in step with index.
                if(nNumberLocal >= (cand = (i << 1) + index << nExpLocal--)) {
                    i += index;
                    nNumberLocal -= cand;
                }
            } while((index >>= 1) > 0L);

            return (int)(i << localLog);
        } else {
            return 0;
        }
    }

    private static void swapInts(int[] ints, int i, int j) {
        int tmp = ints[i];
        ints[i] = ints[j];
        ints[j] = tmp;
    }

    private static void swapObjects(Object[] objs, int i, int j) {
        Object tmp = objs[i];
        objs[i] = objs[j];
        objs[j] = tmp;
    }

    /**
     * Stable insertion sort of ints ascending over start to end inclusive, with objs moved in
     * step.
     */
    public static void sortByKeys(Object[] objs, int[] ints, int start, int end) {
        for(int i = start; i <= end; ++i) {
            for(int j = i; j > start && ints[j - 1] > ints[j]; --j) {
                swapInts(ints, j, j - 1);
                swapObjects(objs, j, j - 1);
            }
        }

    }

    /**
     * Example: padNumber(7, 3) gives "007". Longer numbers are returned unchanged.
     */
    public static String padNumber(int num, int digits) {
        String str = Integer.toString(num);

        int padding;
        for(padding = digits - str.length(); padding > 0; --padding) {
            str = new StringBuffer().append("0").append(str).toString();
        }

        return str;
    }

    /**
     * Draws the given string in a framed message box
     * @param label String to show
     * @param noWrap If true the box starts at y 90; otherwise it gets one extra line and is centered on y 147
     */
    public static void showMessage(String label, boolean noWrap)
    {
        int startY = 90;
        menuFont.wrap(label, 222);
        // Height never goes below 25.
        int height = (ItemList.lineCount + (noWrap ? 0 : 1)) * menuFont.getLineHeight() + 4;
        if(height < 25) {
            height = 25;
        }

        if(!noWrap) {
            startY = 147 - height / 2;
        }

        drawFrame(16086787, 6, startY, 228, height);
        menuFont.drawWrapped(graphics, label, 9, startY + height / 2, 6);
    }

    public static boolean drawTexts()
    {
        int startMs = frameTick;
        boolean bratio = true;
        for(int i = 0; i < 8; ++i)
        {
            int showTime = textSlots[i][3];
            int millsToShow = textSlots[i][2];
            if(keyNames[i] != null)
            {
                if(startMs - showTime < millsToShow && startMs - showTime >= 0)
                {
                    // textSlots columns are x, y, duration, start tick and color. Despite the
                    // names, timeY holds the screen x and tempX the screen y.
                    int timeY = textSlots[i][0] - Camera.scrollX;
                    int tempX = textSlots[i][1] - Camera.scrollY;
                    menuItems[i].measure(keyNames[i]);
                    // On the first tick of display, the position is clamped so the text fits the
                    // 240-wide screen and lies between its height and 320. The clamped value is
                    // written back in world coordinates.
                    if(startMs - showTime <= 1)
                    {
                        timeY = Math.min(Math.max(ItemList.measuredWidth / 2, timeY), 240 - ItemList.measuredWidth / 2);
                        textSlots[i][0] = timeY + Camera.scrollX;
                        tempX = Math.min(Math.max(ItemList.measuredHeight, tempX), 320);
                        textSlots[i][1] = tempX + Camera.scrollY;
                    }

                    menuItems[i].setColor(textSlots[i][4]);
                    menuItems[i].drawText(graphics, keyNames[i], timeY - ItemList.measuredWidth / 2, tempX - ItemList.measuredHeight, 0);
                    // Moves the text up one pixel per frame.
                    --textSlots[i][1];
                    bratio = false;
                } else if(startMs - showTime >= 0)
                {
                    keyNames[i] = null;
                    menuItems[i] = null;
                }
            }
        }

        // True when no text was drawn this frame.
        return bratio;
    }

    public static void addText(String label, ItemList itemlist, int textColor, int timeToShow, int duration, int timeY, int tempX) {
        int textIndex = -1;

        for(int i = 0; i < 8; ++i)
        {
            int showTime = textSlots[i][3];
            int millsToShow = textSlots[i][2];
            int startMs = frameTick;
            // A slot is reused when it is empty or its display time has passed.
            if(keyNames[i] == null || startMs - showTime > millsToShow)
            {
                textIndex = i;
                break;
            }
        }

        keyNames[textIndex] = label;
        menuItems[textIndex] = itemlist;
        // timeToShow is stored as x, duration as y, timeY as the display length and tempX as the
        // delay before showing.
        textSlots[textIndex][0] = timeToShow;
        textSlots[textIndex][1] = duration;
        textSlots[textIndex][2] = timeY;
        textSlots[textIndex][3] = frameTick + tempX;
        textSlots[textIndex][4] = textColor;
    }

    /**
     * The returned widget stays flagged reusable until it is locked.
     */
    public static ItemCursor obtainWidget() {
        ItemCursor widget;
        if((widget = (ItemCursor)findCached(1)) == null) {
            cacheObject(widget = new ItemCursor(null, 0, 0));
        }

        return widget;
    }

    public static int countNonNull(Object[] objects)
    {
        int count = 0;

        for(int i = 0; i < objects.length; i++)
        {
            if(objects[i] != null)
            {
                count++;
            }
        }

        return count;
    }

    public static int indexOfFrom(Object[] objects, Object target, int startIndex) {
        for(int i = startIndex; i < objects.length; ++i) {
            if(objects[i] == target) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An object already present keeps its slot, so it never appears twice. Otherwise the first
     * null slot is taken.
     */
    public static int insertObject(Object[] objects, Object key) {
        int index;
        if((index = indexOfFrom(objects, key, 0)) < 0) {
            index = indexOfFrom(objects, null, 0);
        }

        objects[index] = key;
        return index;
    }

    /**
     * Returns -1 when key is absent.
     */
    public static int removeObject(Object[] objects, Object key) {
        int index;
        if((index = indexOfFrom(objects, key, 0)) >= 0) {
            objects[index] = null;
        }

        return index;
    }

    public static void clearCache() {
        for(int i = 0; i < 12; ++i) {
            cachedObjects[i] = null;
            cacheFlags[i] = 0;
        }

    }

    /**
     * Turns every stored object reusable at once, dropping all locks.
     */
    public static void markCacheUsed() {
        for(int i = 0; i < 12; ++i) {
            if(cachedObjects[i] != null) {
                cacheFlags[i] = -1;
            } else {
                cacheFlags[i] = 0;
            }
        }

    }

    /**
     * Only marks the slot reusable. The object stays cached until findCached hands it out again.
     */
    public static void releaseObject(Object obj) {
        if(obj == null) {
            return;
        }

        int localObjIndex;
        if((localObjIndex = indexOfFrom(cachedObjects, obj, 0)) >= 0) {
            cacheFlags[localObjIndex] = -1;
        }
    }

    public static void lockObject(Object obj) {
        if(obj == null) {
            return;
        }

        int localObjIndex;
        if((localObjIndex = indexOfFrom(cachedObjects, obj, 0)) < 0) {
            localObjIndex = cacheObject(obj);
        }

        cacheFlags[localObjIndex] = 1;
    }

    /**
     * Only slots flagged -1 are searched. Mode 0 wants an Entity with x of 6 or 10, mode 1 an
     * ItemCursor, and mode 3 an int[].
     */
    public static Object findCached(int param) {
        for(int i = 0; i < 12; ++i) {
            if(cacheFlags[i] == -1) {
                Entity le;
                switch(param) {
                    case 0:
                        if(cachedObjects[i] instanceof Entity && ((le = (Entity)cachedObjects[i]).x == 6 || le.x == 10)) {
                            return cachedObjects[i];
                        }
                        break;
                    case 1:
                        if(cachedObjects[i] instanceof ItemCursor) {
                            return cachedObjects[i];
                        }
                        break;
                    case 2:
                        if(cachedObjects[i] instanceof Entity && ((le = (Entity)cachedObjects[i]).x != 6 || le.x != 10)) {
                            return cachedObjects[i];
                        }
                        break;
                    case 3:
                        if(cachedObjects[i] instanceof int[]) {
                            return cachedObjects[i];
                        }
                }
            }
        }

        return null;
    }

    /**
     * Slots flagged 1 keep that flag when the object is cached again. Every other slot becomes
     * reusable.
     */
    public static int cacheObject(Object obj) {
        if(obj == null) {
            return -1;
        }
        int index = insertObject(cachedObjects, obj);

        if(cacheFlags[index] != 1) {
            cacheFlags[index] = -1;
        }

        return index;
    }

    private static void restartPlayer() {
        // Uses the same menuLayout[0] gate as startPlayer. A playing track index is kept in
        // cursorIndex2 before it stops.
        if(menuLayout[0] == 0 && bgOffset >= 0) {
            if(isTrackPlaying(-1)) {
                cursorIndex2 = bgOffset;
            }

            stopPlayer(bgOffset);
        }
    }

    private static void suspendGame()
    {
        suspended = true;
        needsRedraw = true;
        if(!timerPaused)
        {
            // An earlier pause tick is kept when the timer was already paused.
            pauseTick = frameTick;
        }

        clearKeyState();
    }

    private static void resumeGame()
    {
        needsRedraw = true;
        suspended = false;
        long l = System.currentTimeMillis();
        // Keeps lastFlashTime from lying ahead of the current clock.
        if(lastFlashTime > l)
        {
            lastFlashTime = l;
        }
    }

    private static void updateRepeat() {
        // anchorY counts calls. Every anchorX calls the track is restarted until frame runs out.
        // An anchorX of 0 disables repeats.
        if(bgOffset >= 0 && anchorX > 0 && ++anchorY == anchorX) {
            if(--frame > 0) {
                startPlayer(lastScreen, 1);
                anchorY = 0;
            } else {
                resetPlayback();
            }

        }
    }

    private static void resetPlayback() {
        bgOffset = -1;
        lastScreen = -1;
        frame = 0;
        anchorX = 0;
        anchorY = 0;
    }

    public static void startSound() {
        createPlayers();
        resetPlayback();
    }

    public static void releaseSound() {
        closePlayers();
        resetPlayback();
    }

    public static void playTrack(int trackId, int loops) {
        playTrackRepeat(trackId, loops, 0);
    }

    private static void playTrackRepeat(int trackId, int loops, int repeats) {
        // startPlayer sets bgOffset and resetPlayback clears it, so the fields are assigned again
        // afterwards. Example: repeats 2 and loops 3 restart the track every 24 calls, twice.
        startPlayer(trackId, 1);
        resetPlayback();
        bgOffset = trackId;
        lastScreen = trackId;
        anchorX = repeats * 12;
        frame = loops;
    }

    public static void stopTrack(int trackId) {
        stopPlayer(trackId);
        resetPlayback();
    }

    private static int mediaTypeAt(int index) {
        return mediaTypeFor(index);
    }

    // Player states: 200 realized, 300 prefetched, 400 started
    private static boolean isTrackPlaying(int track) {
        if(track == -1) {
            track = bgOffset;
        }

        return track >= 0 && players != null && players[track] != null && players[track].getState() == 400;
    }

    private static void createPlayers() {
        if(players == null) {
            players = new Player[6];
            // Track types come from gameState, so it must be set before players are created. Type
            // 0 means no track for that index. A player that fails to build stays null, and the
            // other players still load.
            loadData("/m0", true);

            for(int i = 0; i < 6; ++i) {
                int type;
                byte[] data;
                if((type = mediaTypeAt(i)) != 0 && (data = readEntry(i, (byte[])null)) != null) {
                    InputStream stream = new ByteArrayInputStream(data);
                    releaseEntry(i);

                    try {
                        players[i] = Manager.createPlayer(stream, mimeTypes[type]);
                        stream.close();
                        players[i].realize();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            closeStream();
        }

    }

    private static void closePlayers() {
        try {
            if(players == null) {
                return;
            }

            for(int i = 0; i < 6; ++i) {
                if(players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
            }

            players = null;
            bgOffset = -1;
        } catch (Exception e) {
        }

        bgOffset = -1;
    }

    private static void startPlayer(int trackId, int loops) {
        try {
            if(menuLayout[0] == 0 && players != null) {
                if(players[trackId] == null) {
                    return;
                }

                // Starting the track that is already running does nothing. Another running track
                // is stopped first.
                if(bgOffset != -1) {
                    if(bgOffset != trackId) {
                        stopPlayer(bgOffset);
                    } else if(players[bgOffset].getState() == 400) {
                        return;
                    }
                }

                bgOffset = trackId;
                if(players[trackId].getState() != 300) {
                    players[trackId].prefetch();
                }

                players[trackId].setLoopCount(loops);
                players[trackId].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void stopPlayer(int trackId) {
        if(trackId == -1) {
            trackId = bgOffset;
        }

        if(trackId == -1) {
            return;
        }

        if(players != null) {
            try {
                if(players[trackId] == null) {
                    return;
                }

                // Steps down from started to prefetched to realized. Waits with yieldCpu between
                // steps unless suspended. While suspended, deallocate runs regardless of state.
                if(players[trackId].getState() == 400) {
                    players[trackId].stop();
                    if(players[trackId].getState() != 300 && !suspended) {
                        yieldCpu();
                    }
                }

                if(players[trackId].getState() == 300 || suspended) {
                    players[trackId].deallocate();
                    if(players[trackId].getState() != 200 && !suspended) {
                        yieldCpu();
                    }
                }
            } catch (Exception e) {
            }
        }

        bgOffset = -1;
    }

    /**
     * Returns an index into mimeTypes. States 36 and 10 give players 0 and 1 type 3. State 10 also
     * gives player 2 type 3 and players 3 and 4 type 2. Other states give only player 5 type 2.
     */
    private static int mediaTypeFor(int playerIndex) {
        if(gameState != 36 && gameState != 10) {
            if(playerIndex == 5) {
                return 2;
            }
        } else {
            if(playerIndex >= 0 && playerIndex <= 1) {
                return 3;
            }

            if(gameState == 10) {
                if(playerIndex >= 3 && playerIndex <= 4) {
                    return 2;
                }

                if(playerIndex == 2) {
                    return 3;
                }
            }
        }

        return 0;
    }

    /**
     * Every event is ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if(event.compareTo("started") == 0) {
            return;
        }

        if(event.compareTo("stopped") == 0) {
            return;
        }

        if(event.compareTo("endOfMedia") == 0) {
            return;
        }

        if(event.compareTo("deviceAvailable") == 0) {
            return;
        }

        if(event.compareTo("deviceUnavailable") == 0) {
            return;
        }

        if(event.compareTo("error") == 0) {
            return;
        }

        if(event.compareTo("closed") == 0) {
            return;
        }

        if(event.compareTo("volumeChanged") == 0) {
            return;
        }

        event.compareTo("durationUpdated");
    }

    public static void clearButtons() {
        uiLayerA = null;
        uiLayerB = null;
    }

    private static void createButtons() {
        uiLayerA = new ItemCursor(bigFont, 32, 0);
        uiLayerB = new ItemCursor(bigFont, 33, 0);
        uiLayerB.seek(1, false);
    }

    /**
     * The arrays are kept as given, not copied.
     */
    public static void setMenu(String[] labels, String[][] options, int[] optionIndexes, int[] controlIds, int focusIndex, int[] linkedIndexes) {
        dialogLines = labels;
        dialogOptions = options;
        itemStates = optionIndexes;
        itemIcons = controlIds;
        GameCanvas.focusIndex = focusIndex;
        partySlots = linkedIndexes;
        createButtons();
    }

    public static void clearMenu() {
        dialogLines = null;
        dialogOptions = (String[][])null;
        itemStates = null;
        itemIcons = null;
        partySlots = null;
    }

    public static int drawMenu(int startX, int startY, int itemHeight, int fontId, boolean enable) {
        return drawMenuItems(dialogLines, dialogOptions, itemStates, itemIcons, startX, startY, itemHeight, fontId, enable);
    }

    private static int drawMenuItems(String[] labels, String[][] options, int[] optionIndexes, int[] controlIds, int startX, int startY, int itemHeight, int fontId, boolean enable) {
        needsRedraw |= enable;
        int direction = 0;
        if((keyState2 & 1028) != 0) {
            direction = -1;
        } else if((keyState2 & 2304) != 0) {
            direction = 1;
        }

        boolean moved = true;
        // Also runs with no key pressed when the focus sits on partySlots[0], pushing it forward.
        if(direction != 0 || GameCanvas.focusIndex == -1 || partySlots != null && partySlots[0] == GameCanvas.focusIndex) {
            needsRedraw = true;
            if(GameCanvas.focusIndex == -1) {
                GameCanvas.focusIndex = 0;
            }

            if(direction == 0) {
                direction = 1;
            }

            // Step until the focus lands on an entry listed in partySlots
            while(moved) {
                GameCanvas.focusIndex += direction;
                if(GameCanvas.focusIndex == -1) {
                    GameCanvas.focusIndex = labels.length - 1;
                } else if(GameCanvas.focusIndex == labels.length) {
                    GameCanvas.focusIndex = 0;
                }

                moved = false;
                if(partySlots != null) {
                    for(int i = 0; i < partySlots.length && !(moved = partySlots[i] == GameCanvas.focusIndex); ++i) {
                    }
                }
            }
        }

        // Returns -1 for no action, -4 after an option value changed, -3 on confirm over an entry
        // with options, the focus index on confirm over an entry without options, and -2 for the
        // last key group.
        int keyResult = -1;
        if((keyState2 & 12368) != 0 && !isEmptyItem(options)) {
            // Changes the caller's optionIndexes array in place and wraps at both ends.
            optionIndexes[GameCanvas.focusIndex] += (keyState2 & 4112) != 0 ? -1 : 1;
            if(optionIndexes[GameCanvas.focusIndex] < 0) {
                optionIndexes[GameCanvas.focusIndex] = options[GameCanvas.focusIndex].length - 1;
            } else if(optionIndexes[GameCanvas.focusIndex] >= options[GameCanvas.focusIndex].length) {
                optionIndexes[GameCanvas.focusIndex] = 0;
            }

            keyResult = -4;
        } else if((keyState2 & 81952) != 0) {
            if(isEmptyItem(options)) {
                keyResult = GameCanvas.focusIndex;
            } else {
                keyResult = -3;
            }
        } else if((keyState2 & 0x8000) != 0) {
            keyResult = -2;
        }

        int size = labels.length;
        // Example: three entries with itemHeight 30 give 126, and an automatic startY of 97 + 36 =
        // 133. Rows still advance by itemHeight alone.
        int totalHeight = 22 * size + itemHeight * (size - 1);
        if(startY == -1) {
            startY = (320 - totalHeight >> 1) + 36;
        }

        int currentY = startY;

        for(int i = 0; i < size; ++i) {
            // controlIds and optionIndexes need at least labels.length entries. Rows beyond
            // options.length get null options.
            drawListEntry(labels[i], i < options.length ? options[i] : null, startX, currentY, fontId, controlIds[i], optionIndexes[i], GameCanvas.focusIndex == i, indexInArray(partySlots, i) >= 0);
            currentY += itemHeight;
        }

        return keyResult;
    }

    private static int indexInArray(int[] arr, int value) {
        if(arr == null) {
            return -1;
        }

        for(int i = 0; i < arr.length; ++i) {
            if(arr[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns true when the focus is past the end of arr or its entry is null or empty. The
     * confirm key then returns the focus index.
     */
    private static boolean isEmptyItem(String[][] arr) {
        if(GameCanvas.focusIndex < arr.length) {
            if(arr[GameCanvas.focusIndex] == null) {
                return true;
            }

            if(arr[GameCanvas.focusIndex].length == 0) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

}
