import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static boolean shouldExit = false;
    public static final String[] MEDIA_TYPES = {"", "audio/x-wav", "audio/midi", "audio/amr"};
    static String[] labels = null;
    static int[] rankIcons;
    static int[] bonusCounts;
    static int[] primaryStats;
    static int[] offsetsD;
    static String[] cardNames = null;
    static String[] descriptions = null;
    static String[] texts;
    static String[] hintTextsAlt;
    static int[] cursorPositions;
    static int[][] cardValues;
    static int[][] cardBonuses;
    static int[][] levelData;
    static int[][] cardLimits;
    static int[] offsets;
    static String[] messages = null;
    static int[][] frameTable;
    static int stateIndex = 0;
    public static ItemList mainSprite;
    static String URL = "http://portal.example/gamecms/go/jpg";
    static Image background = null;
    static boolean hasSave;
    static Player audioPlayer = null;
    static int mode;
    static int loadedCount;
    static boolean hasSave2 = false;
    static int[] sortOrder;
    public static int frameCounter = 0;
    public static int elapsedTime = 0;
    public static int currentLevel;
    public static boolean paused;
    static int menuSelection = 0;
    static int[] menuOptions;
    private static ItemList[] spriteSlots = new ItemList[6];
    public static int[][] optionValues;
    public static byte[] settings = new byte[6];
    private static int[] slotOrder = {2, 0, 1, 5, 4, 3};
    static int[][] pairTable = {{2, 6}, {13, 6}, {27, 5}, {25, 2}, {8, 5}, {21, 4}, {19, 2}};
    private static int scrollOffset;
    private static int scrollSpeed = 4;
    static int lineHeight = 22;
    static int lineSpacing = 2;
    static String[] menuTexts;
    static int cursorX;
    static int cursorY;
    static int cursorIndex;
    private static int[] pointerPos;
    private static boolean dirty;
    private static boolean menuOpen;
    private static int menuTimer;
    private static byte[][] byteTables;
    private static ItemCursor activePanel;
    private static ItemCursor cursorSpriteB;
    private static boolean busy;
    private static boolean inConfirm;
    private static int waitTimer;
    private static int waitTarget;
    static int recordCount;
    static int recordIndex;
    static int[] recordOffsets;
    static byte[][] cachedData;
    static InputStream dataStream;
    private static byte[][] mediaChunks;
    private static short[][] levelTable;
    static String[][] textCache;
    private static final Random random;
    private static final String[] reqKeyNames;
    private static final ItemList[] reqItemList;
    private static final int[][] reqItemIDs;
    private static Object[] cachedObjects;
    private static byte[] byteBuffer;
    static Graphics graphics;
    private static int keyPressed;
    private static int keyX;
    private static int keyY;
    private static int touchX;
    private static int touchY;
    private static int touchDirty;
    private static Player[] players;
    static int soundCount;
    public static final int[] keyBuffer;
    public static final int[] slotX;
    public static final int[] slotY;
    public static final int[] slotState;
    public static byte[] musicData;
    public static byte[] rawBuffer;
    public static boolean gameRunning;
    private static boolean threadStarted;
    private static Thread gameThread;
    public static int frameTick;
    static int requestedAction;
    private static int animTimer;
    private static Image bufferImage;
    private static int pendingAction;
    public static ItemList smallFont;
    public static ItemList bannerLayer;
    public static ItemList courtSprite;
    public static ItemList menuFont;
    public static ItemList ballSprite;
    public static ItemList iconLayer;
    public static ItemList logoSprite;
    public static ItemList playerSprite;
    public static ItemList opponentSprite;
    public static ItemList crowdSprite;
    public static ItemList scoreSprite;
    public static ItemList buttonSprite;
    private static ItemList loadingSprite;
    private static ItemList arrowSprite;
    public static ItemList titleSprite;
    static int inputFlags;
    static int keysPressed;
    static int keysReleased;
    static int keysHeld;
    static int lastKeyCode;
    static int keyTimer;
    static int appState;
    public static int loadProgress;
    public static long lastFrameTime;
    private static int frameDelay;
    public static Camera camera;
    public static int[] starCounts;
    private static String[][] menuStrings;
    public static int[] menuFlags;
    private static String[][] helpStrings;
    static GameData gameData;
    public static int selectedItem;
    public static int selectedPage;
    private static int[] itemIds;
    private static String[] itemNames;
    public static String inputText;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int[] boxX;
    private static int[] boxY;
    private static boolean boxVisible;
    private static ItemCursor leftCursor;
    private static ItemCursor rightCursor;
    private static int cursorFrame;
    private static Image[] cachedImages;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public static int limitLeft;
    public static int limitRight;
    public static int limitTop;
    public static int limitBottom;
    static ItemList[] fontSprites;
    private static int fontIndex;
    public static int language;
    public static int[] playerStats;
    public static byte[] optionBytes;
    public static byte[][] pairFlags;
    public static byte[][] bracketSlots;
    public static int winCount;
    public static int lossCount;
    public static int gameCount;
    public static int setCount;
    static int roundIndex;
    static int[][] mapCollision;
    public static int[] scores;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean tutorialDone;
    public static boolean unlocked;
    static int difficulty;
    private static int popupTimer;
    private static int popupType;
    private static boolean popupVisible;
    static boolean hardMode;
    static String statusText;
    static byte playerIndex;
    static byte extraTextIndex;
    private static int[][] courtTable;
    private static int blinkTimer;
    private static int blinkState;
    static byte surface;
    static byte weather;
    static byte tournament;
    static int tournamentRound;
    static short seed;
    static boolean replayMode;
    private static byte pendingSound;
    private static byte currentSound;
    private static byte volume;
    private static int soundDelay;
    public static int[] bestScores;
    private static int[] bestTimes;
    private static int[] bestRanks;
    private static int[] scoreTable;
    private static int[][] hitTable;
    private static int[][] itemTable;
    private static int[][] trapTable;
    public static int[] soundIdsA;
    public static int[] soundIdsB;
    static final byte[] saveBuffer;
    static String[] creditLines;
    static String[][] helpPages;
    static int[] pageStarts;
    static int[] pageLengths;
    static int[] pageOffsets;

    static
    {
        ((MIDlet)GloftTO2007.instance).getAppProperty("MIDlet-Version");
        pointerPos = new int[2];
        waitTimer = 0;
        waitTarget = 0;
        mediaChunks = new byte[5][];
        levelTable = new short[5][];
        textCache = new String[5][];
        // Seeding from the clock gives a different random sequence on each launch.
        random = new Random(System.currentTimeMillis());
        reqKeyNames = new String[8];
        reqItemList = new ItemList[8];
        reqItemIDs = new int[8][5];
        cachedObjects = new Object[12];
        byteBuffer = new byte[12];
        keyPressed = -1;
        new StringBuffer();
        keyBuffer = new int[32];
        slotX = new int[8];
        slotY = new int[8];
        slotState = new int[8];
        threadStarted = false;
        starCounts = new int[5];
        menuFlags = new int[] {0, 1, 0, 0, 0};
        selectedItem = 0;
        boxX = new int[4];
        boxY = new int[4];
        cachedImages = new Image[3];
        playerStats = new int[8];
        optionBytes = new byte[11];
        pairFlags = new byte[8][2];
        bracketSlots = new byte[][] {new byte[8], new byte[4], new byte[2]};
        scores = new int[4];
        unlocked = false;
        statusText = "";
        pendingSound = -1;
        currentSound = -1;
        volume = 100;
        soundDelay = 0;
        bestScores = new int[5];
        bestTimes = new int[5];
        bestRanks = new int[5];
        saveBuffer = new byte[6];
    }

    private static void releaseAudio()
    {
        // The startup sprite is dropped here along with the player.
        mainSprite = null;

        if(audioPlayer != null)
        {
            // The player is deallocated before it is closed.
            audioPlayer.deallocate();
            audioPlayer.close();
            audioPlayer = null;
        }

        hasSave = true;
    }

    private static void handleSplash(Graphics graphics1)
    {
        // hasSave acts as a one-shot repaint request, so the background is drawn once per request
        // rather than every frame.
        if(hasSave)
        {
            if(background == null)
            {
                try
                {
                    background = Image.createImage("/ne");
                }
                catch(Exception exception) { }
            }

            graphics1.drawImage(background, 0, 0, 0);
            hasSave = false;
        }

        // The 0x8000 key is checked first, so it wins when both keys are down.
        if((inputFlags & 0x8000) != 0)
        {
            GloftTO2007.quit();
        }
        else if((inputFlags & 0x10000) != 0 && URL != null && URL.length() > 0)
        {
            try
            {
                String s = URL;
                // URL is cleared before the request, so a repeated key press cannot send it twice.
                // If platformRequest throws, quit is skipped and URL stays null.
                URL = null;

                ((MIDlet)GloftTO2007.instance).platformRequest(s);
                GloftTO2007.quit();
            }
            catch(Exception exception1) { }
        }
    }

    private static void updateStartup(Graphics graphics1)
    {
        switch(stateIndex)
        {
            default:
                break;

            case 0:
                hasSave = true;
                // mode holds the animation's frame count. State 2 advances until loadedCount
                // reaches it.
                mode = mainSprite.getAnimFrameCount(0);
                stateIndex = 1;
                break;

            case 1:
                graphics1.setColor(0);
                graphics1.fillRect(0, 0, 240, 320);

                mainSprite.paintFrame(graphics1, 0, 125, 106, 0, 0, 0);
                mainSprite.paintFrame(graphics1, 1, 120, 296, 0, 0, 0);

                // The 0x10000 key keeps the prefetched player and starts it. The 0x8000 key closes
                // it. In both cases a failure only leaves the player null.
                if((inputFlags & 0x10000) != 0)
                {
                    hasSave2 = true;

                    if(audioPlayer != null)
                    {
                        try
                        {
                            audioPlayer.start();
                        }
                        catch(Exception exception)
                        {
                            audioPlayer = null;
                        }
                    }

                    stateIndex = 2;
                }
                else if((inputFlags & 0x8000) != 0)
                {
                    hasSave2 = false;

                    if(audioPlayer != null)
                    {
                        try
                        {
                            audioPlayer.close();
                            audioPlayer = null;
                        }
                        catch(Exception exception1)
                        {
                            audioPlayer = null;
                        }
                    }

                    stateIndex = 2;
                }

                break;

            case 2:
                graphics1.fillRect(0, 0, 240, 320);

                // The frame index is clamped to mode - 1 so it stays valid on the final step. Each
                // step waits 30 ms, so the sequence lasts about mode*30 ms plus drawing time.
                mainSprite.paintAnimFrame(graphics1, 0, loadedCount >= mode ? mode - 1 : loadedCount, 120, 160);

                try
                {
                    Thread.sleep(30L);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }

                loadedCount++;

                if(loadedCount >= mode)
                {
                    stateIndex = 3;
                }

                break;

            // appState must be set before resources are dropped. releaseAudio also sets hasSave,
            // which requests a background redraw.
            case 3:
                appState = 2;

                releaseAudio();
                break;
        }
    }

    public GameCanvas()
    {
        // Playback state is reset before gameRunning is set and the thread starts.
        resetPlayback();
        gameRunning = true;
        appState = 1;

        try
        {
            setFullScreenMode(true);

            try
            {
                audioPlayer = Manager.createPlayer("is".getClass().getResourceAsStream("/ns"), "audio/midi");
                // Realizing and prefetching here lets startup state 1 start playback with less
                // delay. If creation fails, audioPlayer stays null and startup skips audio.
                audioPlayer.realize();
                audioPlayer.prefetch();
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }

            // The thread starts before loadOptions runs, so both can execute at the same time. If
            // setFullScreenMode throws, no thread is started.
            gameThread = new Thread(this);
            gameThread.start();

            loadOptions();
        }
        catch(Exception e2)
        {
            e2.printStackTrace();
        }
    }

    // Retries after freeing memory until the image can be allocated.
    public static Image createImage(int[] pixels, int width, int height, boolean alpha)
    {
        Image image = null;

        // Any Error, not only running out of memory, triggers a cache release and another attempt.
        // The method never returns null and returns only once allocation succeeds.
        do
        {
            try
            {
                image = Image.createRGBImage(pixels, width, height, alpha);
            }
            catch(Error error)
            {
                ItemList.releaseCache(-1);
                collectGarbage();
            }
        }
        while(image == null);

        return image;
    }

    public static Image createMutableImage(int width, int height)
    {
        Image image = null;

        // Same retry rule as createImage.
        do
        {
            try
            {
                image = Image.createImage(width, height);
            }
            catch(Error error)
            {
                ItemList.releaseCache(-1);
                collectGarbage();
            }
        }
        while(image == null);

        return image;
    }

    // Walks the 8-byte index records sharing the key prefix and returns the last sub-index byte plus one.
    private static int getStringItems(int i, int j)
    {
        int last = 0;
        int k = 0;
        // Index records are 8 bytes: a lead byte at i, a 4-byte key at i+1, a value count at i+5
        // and a 2-byte offset into musicData at i+6. The byte at i is also the first thing
        // compared below.
        int l = readInt(rawBuffer, i + 1);
        // Shifting right then left by j*8 clears the low j bytes of the key, leaving the prefix
        // that later records must share. Example: j=1 turns 0x01020305 into 0x01020300. j must
        // stay within 1..3, because a shift of 32 is taken mod 32 and would keep the whole key.
        l >>>= j << 3;
        l <<= j << 3;
        byte byte0 = rawBuffer[i];

        // The walk ends at the first record whose lead byte or key prefix differs. The start
        // record always matches itself.
        for(; i < rawBuffer.length; k++)
        {
            if(byte0 != rawBuffer[(i + k * 8)])
            {
                break;
            }

            int i1 = 1 + i + k * 8;
            int k1 = readInt(rawBuffer, i1);
            int j1 = k1 >>> (j << 3);
            j1 <<= j << 3;

            if(j1 != l)
            {
                break;
            }

            // (j - 1 << 3) parses as (j - 1) << 3, so this takes the highest cleared byte as the
            // sub-index. Example: keys 0x01020300..0x01020302 with j=1 leave last=2, and the
            // method returns 3.
            last = (k1 >>> (j - 1 << 3)) & 0xff;
        }

        return last + 1;
    }

    // Counts the consecutive 8-byte index records sharing the key prefix.
    private static int getItemCount(int i, int j)
    {
        // The result is never below 1, since the start record matches itself. The nested readers
        // rely on this to always move forward.
        int k = 0;
        int l = readInt(rawBuffer, i + 1);
        l >>>= j << 3;
        l <<= j << 3;
        byte byte0 = rawBuffer[i];

        for(; i < rawBuffer.length; k++)
        {
            if(byte0 != rawBuffer[(i + k * 8)])
            {
                break;
            }

            int i1 = 1 + i + k * 8;
            int k1 = readInt(rawBuffer, i1);
            int j1 = k1 >>> (j << 3);
            j1 <<= j << 3;

            if(j1 != l)
            {
                break;
            }
        }

        return k;
    }

    // Reads one value array; the byte at j gives the element width (byte, short or int).
    private static int[] getItemIDs(int i, int j)
    {
        // The count is a signed byte, so a stored count above 127 reads negative and the
        // allocation throws.
        int k = rawBuffer[i + 1 + 4];
        int l = readShort(rawBuffer, i + 1 + 4 + 1);
        int[] ai = new int[k];

        for(int i1 = 0; i1 < ai.length; i1++)
        {
            // rawBuffer[j] chooses the element width: 0 for byte, 1 for 2-byte, 2 for 4-byte.
            // Element i1 sits at l + i1*width. Example: width 1, offset 100, element 3 is read at
            // 106. Any other width leaves every element at 0.
            switch(rawBuffer[j])
            {
                case 0:
                    ai[i1] = musicData[l + i1];
                    break;

                case 1:
                    ai[i1] = readShort(musicData, l + (i1 << 1));
                    break;

                case 2:
                    ai[i1] = readInt(musicData, l + (i1 << 2));
                    break;

                default:
                    break;
            }
        }

        return ai;
    }

    private static int[][] getItemList(int i, int j)
    {
        // The row count comes from the last record's sub-index, but row l is read from the l-th
        // consecutive record. Sub-indices must therefore run from 0 with no gaps, or rows come
        // from the wrong records.
        int k = getStringItems(i, 1);
        int[][] ai = new int[k][];

        for(int l = 0; l < ai.length; l++)
        {
            ai[l] = getItemIDs(i + (l << 3), j);
        }

        return ai;
    }

    private static int[][][] getIDList(int i, int j)
    {
        int k = getStringItems(i, 2);
        int[][][] ai = new int[k][][];
        int l = 0;

        for(int i1 = 0; i1 < ai.length; i1++)
        {
            ai[i1] = getItemList(i + (l << 3), j);
            // This skips past every record of the inner list just read, so the next list begins at
            // its own first record.
            l += getItemCount(i + (l << 3), 1);
        }

        return ai;
    }

    private static int[][][][] getIDTable(int i, int j)
    {
        int k = getStringItems(i, 3);
        int[][][][] ai = new int[k][][][];
        int l = 0;

        for(int i1 = 0; i1 < ai.length; i1++)
        {
            ai[i1] = getIDList(i + (l << 3), j);
            // Same stepping as in getIDList, one key byte higher.
            l += getItemCount(i + (l << 3), 2);
        }

        return ai;
    }

    private static void loadAllTables()
    {
        // Both buffers must be loaded before any table is read, because every reader below indexes
        // them directly.
        musicData = createData(2, (byte[])null);
        rawBuffer = createData(3, (byte[])null);
        // In every call the width selector byte sits 3 bytes before the record's lead byte.
        // Examples: 3/0 here, 118/115 below.
        mapCollision = getItemList(3, 0);
        primaryStats = getItemIDs(118, 115);
        offsetsD = getItemIDs(129, 126);
        bonusCounts = getItemIDs(140, 137);
        courtTable = getItemList(151, 148);
        rankIcons = getItemIDs(194, 191);
        cursorPositions = getItemIDs(205, 202);
        cardValues = getItemList(216, 213);
        cardBonuses = getItemList(307, 304);
        levelData = getItemList(390, 387);
        cardLimits = getItemList(417, 414);
        offsets = getItemIDs(444, 441);
        frameTable = getItemList(455, 452);
        optionValues = getItemList(482, 479);
        scoreTable = getItemIDs(533, 530);
        hitTable = getItemList(544, 541);
        getItemList(1382, 1379);
        getItemList(1425, 1422);
        itemTable = getItemList(1468, 1465);
        trapTable = getItemList(1495, 1492);
        soundIdsA = getItemIDs(1602, 1599);
        soundIdsB = getItemIDs(1613, 1610);
        Sprite.idleFrames = getItemIDs(1624, 1621);
        Sprite.walkFrames = getItemIDs(1635, 1632);
        Sprite.runFrames = getItemIDs(1646, 1643);
        Sprite.serveFrames = getItemIDs(1657, 1654);
        Sprite.forehandFrames = getItemIDs(1668, 1665);
        Sprite.backhandFrames = getItemIDs(1679, 1676);
        Sprite.volleyFrames = getItemIDs(1690, 1687);
        Sprite.smashFrames = getItemIDs(1701, 1698);
        Sprite.lobFrames = getItemIDs(1712, 1709);
        Sprite.diveFrames = getItemIDs(1723, 1720);
        Sprite.reachFrames = getItemIDs(1734, 1731);
        Sprite.turnFrames = getItemIDs(1745, 1742);
        Sprite.waitFrames = getItemIDs(1756, 1753);
        Sprite.cheerFrames = getItemIDs(1767, 1764);
        Sprite.angryFrames = getItemIDs(1778, 1775);
        Sprite.bowFrames = getItemIDs(1789, 1786);
        Sprite.jumpFrames = getItemIDs(1800, 1797);
        getItemIDs(1811, 1808);
        Sprite.slideFrames = getItemIDs(1822, 1819);
        Sprite.stopFrames = getItemIDs(1833, 1830);
        Sprite.tossFrames = getItemIDs(1844, 1841);
        Sprite.frameOffsets = getItemList(1855, 1852);
        Sprite.shadowFrames = getItemIDs(1898, 1895);
        Sprite.ballFrames = getItemIDs(1909, 1906);
        Sprite.netFrames = getItemIDs(1920, 1917);
        Sprite.racketFrames = getItemIDs(1931, 1928);
        Sprite.dustFrames = getItemIDs(1942, 1939);
        Sprite.hitBoxes = getItemList(1953, 1950);
        Sprite.reachBoxes = getItemList(2036, 2033);
        Sprite.swingRanges = getItemList(2119, 2116);
        Sprite.swingSpeeds = getItemIDs(2154, 2151);
        Sprite.animTable = getIDTable(2165, 2162);
        Sprite.moveOffsets = getItemList(2648, 2645);
        Sprite.shotOffsets = getItemList(2683, 2680);
        Sprite.serveOffsets = getItemList(2710, 2707);
        Sprite.shotCurves = getIDList(2781, 2778);
        Camera.pathTable = getItemList(2912, 2909);
        Camera.pathSpeeds = getItemIDs(2977, 2974);
        // The buffers are released once all tables are built. Any table read after this point
        // would hit null buffers.
        musicData = null;
        rawBuffer = null;
    }

    private static void loadSortedLabels()
    {
        sortOrder = new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

        labels = readTexts(1, 41, 51);
        cardNames = readTexts(1, 53, 63);
        descriptions = readTexts(1, 65, 75);
        messages = readTexts(1, 77, 81);

        // In hard mode the last description is replaced by an extra text chosen by extraTextIndex.
        if(hardMode)
        {
            descriptions[10] = readText(1, 116 + extraTextIndex);
        }

        // An insertion sort over labels 0..10 that swaps sortOrder in step. Afterwards
        // sortOrder[p] holds the original index of the label at sorted position p. readTexts must
        // yield at least 11 entries. String.compareTo orders by UTF-16 code unit, not by locale.
        for(int i = 0; i <= 10; i++)
        {
            for(int j = i; j > 0 && labels[j - 1].compareTo(labels[j]) > 0; j--)
            {
                swapInts(sortOrder, j, j - 1);

                swapObjects(labels, j, j - 1);
            }
        }

        // Reloading puts labels back in original order. Sorted order is reached only through
        // sortOrder.
        labels = readTexts(1, 41, 51);
    }

    private static void drawText(String s, int i, int j, int k, int l, int i1, ItemList sprite, int id, int alignment)
    {
        // The box is filled even when no text is drawn.
        fillRect(i1, i, j, k, l);

        if(sprite == null || s == null || s.length() == 0)
        {
            return;
        }

        sprite.setPalette(id);

        // Bits 0x10 and 0x20 together select bottom placement. The anchors passed on (33, 40, 36)
        // equal Graphics HCENTER|BOTTOM, RIGHT|BOTTOM and LEFT|BOTTOM. Example: y=10, height=20
        // draws at y=36.
        if((alignment & 0x10) != 0 && (alignment & 0x20) != 0)
        {
            int l1 = j + (l - 1);
            int i2;

            if((alignment & 1) != 0)
            {
                i2 = 33;
                i += k / 2;
            }
            else
            {
                if((alignment & 8) != 0)
                {
                    i2 = 40;
                    i += k;
                }
                else
                {
                    i2 = 36;
                    i++;
                }
            }

            sprite.drawString(graphics, s, i, l1 + 7, i2);
        }
        else if((alignment & 4) != 0)
        {
            sprite.drawString(graphics, s, i + 1, j + 8 + (l - 1) / 2, alignment);
        }
        else if((alignment & 1) != 0)
        {
            // Vertical centring example: y=10, height=20 gives 10+7+9 = 26.
            sprite.drawString(graphics, s, i + k / 2, j + 7 + (l - 1) / 2, alignment);
        }
    }

    private static void drawTextStyled(String s, int i, int j, int k, int l, int i1, ItemList sprite, int id, int alignment, int fontType)
    {
        // Type 0 behaves like drawText. Type 3 centres text 2 pixels lower, and any other type
        // draws left-aligned text 1 pixel higher.
        if(fontType == 0)
        {
            fillRect(i1, i, j, k, l);

            if(sprite == null || s == null || s.length() == 0)
            {
                return;
            }

            sprite.setPalette(id);

            if((alignment & 0x10) != 0 && (alignment & 0x20) != 0)
            {
                int l1 = j + (l - 1);
                int i2;

                if((alignment & 1) != 0)
                {
                    i2 = 33;
                    i += k / 2;
                }
                else
                {
                    if((alignment & 8) != 0)
                    {
                        i2 = 40;
                        i += k;
                    }
                    else
                    {
                        i2 = 36;
                        i++;
                    }
                }

                sprite.drawString(graphics, s, i, l1 + 7, i2);
            }
            else if((alignment & 4) != 0)
            {
                sprite.drawString(graphics, s, i + 1, j + 8 + (l - 1) / 2, alignment);
            }
            else if((alignment & 1) != 0)
            {
                sprite.drawString(graphics, s, i + k / 2, j + 7 + (l - 1) / 2, alignment);
            }
        }
        else if(fontType == 3)
        {
            fillRect(i1, i, j, k, l);

            if(sprite == null || s == null || s.length() == 0)
            {
                return;
            }

            sprite.setPalette(id);

            if((alignment & 0x10) != 0 && (alignment & 0x20) != 0)
            {
                int l1 = j + (l - 1);
                int i2;

                if((alignment & 1) != 0)
                {
                    i2 = 33;
                    i += k / 2;
                }
                else
                {
                    if((alignment & 8) != 0)
                    {
                        i2 = 40;
                        i += k;
                    }
                    else
                    {
                        i2 = 36;
                        i++;
                    }
                }

                sprite.drawString(graphics, s, i, l1 + 7, i2);
            }
            else if((alignment & 4) != 0)
            {
                sprite.drawString(graphics, s, i + 1, j + 8 + (l - 1) / 2, alignment);
            }
            else if((alignment & 1) != 0)
            {
                sprite.drawString(graphics, s, i + k / 2, j + 9 + (l - 1) / 2, alignment);
            }
        }
        else
        {
            fillRect(i1, i, j, k, l);

            if(sprite == null || s == null || s.length() == 0)
            {
                return;
            }

            sprite.setPalette(id);

            if((alignment & 0x10) != 0 && (alignment & 0x20) != 0)
            {
                int l1 = j + (l - 1);
                int i2;

                if((alignment & 1) != 0)
                {
                    i2 = 33;
                    i += k / 2;
                }
                else
                {
                    if((alignment & 8) != 0)
                    {
                        i2 = 40;
                        i += k;
                    }
                    else
                    {
                        i2 = 36;
                        i++;
                    }
                }

                sprite.drawString(graphics, s, i, l1 + 7, i2);
            }
            else if((alignment & 4) != 0)
            {
                sprite.drawString(graphics, s, i + 1, j + 7 + (l - 1) / 2, alignment);
            }
            else if((alignment & 1) != 0)
            {
                sprite.drawString(graphics, s, i + k / 2, j + 7 + (l - 1) / 2, alignment);
            }
        }
    }

    /**
     * The colour comes first here, unlike Graphics.fillRect; the rectangle follows as x, y, width,
     * height.
     */
    static void fillRect(int i, int j, int k, int l, int i1)
    {
        graphics.setColor(i);
        graphics.fillRect(j, k, l, i1);
    }
}
