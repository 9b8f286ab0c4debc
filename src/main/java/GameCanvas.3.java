import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: loads resources step by step, switches between the game
 * screens and draws them.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener 
{
    public static final String[] mimeTypes = { "", "audio/x-wav", "audio/midi", "audio/amr" };
    static String[] labels = null;
    static String[] texts = null;
    static String[] hintTexts;
    static String[] hintTextsAlt;
    static int[][] layoutTable;
    static int[][] positionTable;
    static int[] offsets;
    static String[] messages = null;
    static int[][] cardBonuses;
    public static ItemList mainSprite;
    static String url = "http://portal.example/gamecms/go/jpg";
    static Image backgroundImage = null;
    static boolean active;
    static Player player = null;
    public static int gameMode = 0;
    public static int statusValue;
    static int pendingKey = 0;
    static int[] menuIds;
    private static ItemList[] layerCache = new ItemList[6];
    public static byte[] layerStates = new byte[6];
    private static int[] layerOrder = {2, 0, 1, 5, 4, 3};
    // start index and length of each layer's colours in the palette
    static int[][] slotRanges = {{2, 6}, {13, 6}, {27, 5}, {25, 2}, {8, 5}, {21, 4}, {19, 2}};
    private static int slotCount = 4;
    static int stepSize = 2;
    static String[] nameTexts;
    static int offsetX;
    static int offsetY;
    private static int[] selections;
    private static boolean dirty;
    private static int scroll;
    private static byte[][] menuData;
    private static ItemCursor activePanel;
    private static ItemCursor cursorSpriteB;
    private static boolean inConfirm;
    private static boolean busy;
    private static int anchorX;
    private static int anchorY;
    private static byte[][] cursorTables;
    private static final ItemList[] cursorSprites;
    static Graphics graphics;
    private static int tickCount;
    private static int tickLimit;
    private static Player[] players;
    static int playCount;
    public static final int[] palette;
    public static byte[] rawBuffer;
    private static boolean running;
    private static Thread gameThread;
    public static int frameTick;
    static int loadedCount;
    private static int gameState;
    private static Image background;
    private static int selectedIndex;
    public static ItemList smallFont;
    public static ItemList menuFont;
    public static ItemList courtSprite;
    public static ItemList panelSprite;
    public static ItemList ballSprite;
    public static ItemList iconLayer;
    public static ItemList savedPanelSprite;
    public static ItemList iconSet;
    public static ItemList dialogLayer;
    public static ItemList iconAtlas;
    public static ItemList bigFont;
    public static ItemList logoLayer;
    private static ItemList effectPlayer;
    private static ItemList loadLayer;
    public static ItemList iconSprite;
    static int keyState2;
    static int heldKeys;
    static int releasedKeys;
    static int keyRepeat;
    static int lastKeyCode;
    static int savedChoice;
    static int screenState;
    public static int difficulty;
    public static long lastFlashTime;
    private static int infoTimer;
    public static Camera camera;
    public static int[] levelScores;
    private static String[][] menuLabels;
    public static int[] menuLayout;
    private static String[][] buttonLabels;
    static ObjectCache objectCache;
    public static int selectedRow;
    public static int focusIndex;
    private static int lastKey;
    private static int[] columnValues;
    private static ItemCursor uiLayerB;
    private static ItemCursor cursorSpriteA;
    private static int choice;
    private static Image[] digitImages;
    public static int highlight;
    public static int pickedRow;
    public static int pickedCol;
    public static int cursorColumn;
    public static int scoreTotal;
    public static int bestScore;
    public static int itemIndex;
    public static int bonusValue;
    public static int swapColTarget;
    static ItemList[] fonts;
    private static int fadeLevel;
    public static int activeSlot;
    public static int matchWins;
    public static int matchLosses;
    public static int drawCount;
    public static int bonusCount;
    static int characterId;
    static int[][] levelData;
    public static int[] itemCursor;
    public static boolean needsRedraw;
    static boolean hardMode;
    static byte handedness;
    static byte gameSpeed;
    static int totalScore;
    private static byte lastInput;
    private static int pendingValue;

    /**
     * Runs one step of resource loading.
     *
     * @return the progress in percent, or -1 when loading is finished
     */
    private static int loadStep() 
    {
        switch (loadedCount) {
            case 1:
                if (screenState == 2) {
                    dialogLayer = getSprite("/it", true, 1, false);
                    prepareItems();
                    closeStream();
                    ItemList.commit();
                }
                break;
            case 3:
                ItemList.setColorFilter(new int[]{128});
                loadData("/d2", true);
                if (cursorTables[0] == null) {
                    setCursors(0, readEntry(2, (byte[]) null), readEntry(3, (byte[]) null));
                    hintTexts = getTextRange(0, 40, 54);
                    hintTextsAlt = getTextRange(0, 55, 69);
                }
                // Entries 0 to 3 are freed whether or not the cursor tables had to be built.
                freeEntry(3);
                freeEntry(2);
                if (cursorTables[1] == null) {
                    setCursors(1, readEntry(0, (byte[]) null), readEntry(1, (byte[]) null));
                    buildTables();
                }
                freeEntry(1);
                freeEntry(0);
                break;
            case 5:
                if (iconSet == null) {
                    iconSet = getSprite(null, false, 4, false);
                }
                iconSet.setFrame(screenState == 2 ? 0 : 1);
                freeEntry(4);
                break;
            case 7:
                if (background == null) {
                    background = Image.createImage(240, 320);
                    iconSet.drawTo(background.getGraphics(), 0, 0, 0, 0, 0, 0);
                    needsRedraw = true;
                }
                break;
            case 9:
                if (smallFont == null) {
                    smallFont = getSprite(null, false, 6, false);
                    smallFont.data = readEntry(5, (byte[]) null);
                    freeEntry(5);
                    smallFont.build();
                    courtSprite = getSprite(null, false, 7, false);
                    courtSprite.data = smallFont.data;
                    courtSprite.build();
                    menuFont = getSprite(null, false, 8, false);
                    menuFont.data = smallFont.data;
                    menuFont.build();
                    panelSprite = getSprite(null, false, 9, false);
                    panelSprite.data = smallFont.data;
                    addScore(1);
                    ballSprite = getSprite(null, false, 11, false);
                    ballSprite.data = readEntry(10, (byte[]) null);
                    freeEntry(10);
                    iconLayer = getSprite(null, false, 12, false);
                    iconLayer.data = ballSprite.data;
                    // Only the first panelSprite is kept here; panelSprite itself is then pointed
                    // at smallFont.
                    if (savedPanelSprite == null) {
                        savedPanelSprite = panelSprite;
                    }
                    panelSprite = smallFont;
                    // This break is inside the if, so the freeing loop below runs only when the
                    // fonts were already loaded.
                    break;
                }
                // fonts already loaded: drop their entries and skip ahead
                for (int entry = 5; entry <= 14; entry++) {
                    freeEntry(entry);
                }
                // With the trailing increment, the next call runs step 13, so step 11 is skipped.
                // It relies on iconAtlas and bigFont still being set from an earlier load.
                loadedCount = 12;
                break;
            case 11:
                iconAtlas = getSprite(null, false, 13, false);
                bigFont = getSprite(null, false, 14, false);
                break;
            case 13:
                {
                    menuFont.setFrame(0);
                    setPage(0);
                    iconAtlas.init(0);
                    bigFont.init(0);
                    menuLabels = new String[5][];
                    menuLabels[0] = getTextRange(1, 91, 92);
                    menuLabels[1] = getTextRange(1, 94, 96);
                    menuLabels[2] = new String[5];
                    // This fills slots 0 to 4 with the labels "2" to "6".
                    for (int value = 2; value <= 6; value++) {
                        menuLabels[2][value - 2] = String.valueOf(value);
                    }
                    menuLabels[3] = new String[2];
                    // value/2 maps 1 and 3 to slots 0 and 1, giving the labels "1" and "3".
                    for (int value = 1; value <= 3; value += 2) {
                        menuLabels[3][value / 2] = String.valueOf(value);
                    }
                    menuLabels[4] = getTextRange(1, 98, 100);
                    buttonLabels = new String[5][];
                    buttonLabels[0] = getTextRange(0, 18, 19);
                    buttonLabels[1] = menuLabels[2];
                    buttonLabels[2] = menuLabels[3];
                    buttonLabels[3] = menuLabels[1];
                    buttonLabels[4] = getTextRange(1, 105, 106);
                    digitImages[0] = Image.createImage(125, 65);
                    ItemList sprite;
                    (sprite = getSprite("/d3", false, 0, true)).drawTo(digitImages[0].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 15:
                {
                    digitImages[1] = Image.createImage(125, 65);
                    ItemList sprite;
                    (sprite = getSprite("/d3", false, 0, true)).setFrame(1);
                    sprite.drawTo(digitImages[1].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 17:
                {
                    digitImages[2] = Image.createImage(125, 65);
                    ItemList sprite;
                    (sprite = getSprite("/d3", false, 0, true)).setFrame(2);
                    sprite.drawTo(digitImages[2].getGraphics(), 9, 0, 0, 0, 0, 0);
                    // The stream is closed only after the third digit image.
                    closeStream();
                    break;
                }
            case 19:
                fonts = new ItemList[5];
                fonts[0] = getSprite("/st", true, 0, false);
                for (int index = 1; index < 5; index++) {
                    // Only the last font, index 4, gets true as its final argument.
                    fonts[index] = getSprite(null, false, index, index >= 4);
                }
                break;
            case 23:
                effectPlayer = getSprite("/s3", true, 0, true);
                effectPlayer.setMode(4);
                effectPlayer.init(0);
                break;
            case 25:
                loadLayer = getSprite("/s4", true, 0, true);
                loadLayer.setMode(4);
                loadLayer.init(0);
                if (iconSprite == null) iconSprite = getSprite("/s1", false, 6, true);
                playEffect(0, 0);
                break;
            case 27:
                startSound();
                break;
            default:
                collectGarbage();
                break;
        }
        // Loading only ends once step 27 has run. On screen 8 it also waits until the current tip
        // has been shown for three seconds. Until then, later calls run only the
        // garbage-collecting default branch and report over 100 percent, which updateStepTick
        // caps.
        if (loadedCount >= 27 && (screenState != 8 || System.currentTimeMillis() - lastFlashTime > 3000L)) 
        {
            return -1;
        }
        if (screenState == 8 && loadedCount >= 3) 
        {
            if (loadedCount == 3) 
            {
                // The first few plays always show tip 0. After that a random tip is chosen.
                if (playCount <= 3) 
                {
                    cursorColumn = 0;
                } 
                else 
                {
                    cursorColumn = randomInt(0, 4);
                }
                needsRedraw = true;
                lastFlashTime = System.currentTimeMillis();
            } 
            else if (loadedCount == 16) 
            {
                // keep the current tip on screen for at least three seconds
                if (System.currentTimeMillis() - lastFlashTime > 3000L) 
                {
                    if (infoTimer != 0) 
                    {
                        // A nonzero infoTimer, set by handleSessionEnd, forces text 142 instead of
                        // a random tip.
                        cursorColumn = 5;
                    } 
                    else 
                    {
                        // This picks a tip different from the one on screen. The loop only ends
                        // once randomInt returns another value.
                        int previous = cursorColumn;
                        while (previous == cursorColumn) 
                        {
                            cursorColumn = randomInt(0, 4);
                        }
                    }
                    needsRedraw = true;
                    lastFlashTime = System.currentTimeMillis();
                } 
                else 
                {
                    // This undoes the increment at the end, so the loader stays on step 16 until
                    // three seconds have passed since the last tip.
                    loadedCount--;
                }
            }
        }

        if (needsRedraw && screenState != 2) 
        {
            drawDialogScene(getText(0, 20), -1, -1);
    
            if (screenState == 8 && loadedCount >= 3) 
            {
                // Tip texts are 137 + cursorColumn, so columns 0 to 5 use texts 137 to 142.
                showMessage(getText(1, 137 + cursorColumn), false);
            }
        }
        // Each call advances one step, so the odd cases do the loading and the even ones only
        // collect garbage. For example, loadedCount 13 returns 14*100/27 = 51, and 26 returns
        // exactly 100.
        return ++loadedCount * 100 / 27;
    }

    /**
     * Releases the resources of the menu screens so they can be collected.
     */
    private static void clearCaches() {
        background        = null;
        menuLabels    = buttonLabels  = null;
        clearTextData(1);
    
        effectPlayer = null; loadLayer = null;
    
        for (int i = 0; i < digitImages.length; i++) digitImages[i] = null;
        fonts = null;
        ItemList.purge();
        enableSprites();
        // bigFont and iconAtlas are released but their references are kept. loadStep's shortcut at
        // step 9 skips step 11, so step 13 calls init on these same objects.
        bigFont.release(true);
        iconAtlas.release(true);
        uiLayerB    = null;
        cursorSpriteA = null;
        activePanel = null;
        cursorSpriteB     = null;
    }

    private static ItemCursor createPanel() {
        ItemCursor cursor;
        initCursor(cursor = new ItemCursor(null, 0, 0));
        return cursor;
    }

    private static void enterLevelSetup() {
        setList(2, getTextRange(1, 53, 62), getText(1, 30), null);
        choice = -1;
    
        focusIndex = 2;
        uiLayerB    = createPanel();
        cursorSpriteA = createPanel();
        activePanel = createPanel();
        cursorSpriteB     = createPanel();
        playEffect(focusIndex, 0);
    
        // -1 marks each of the four item slots as empty.
        for (int i = 0; i < 4; i++) {
            itemCursor[i] = -1;
        }
    
        screenState = 13;
        needsRedraw = true;
    }

    private static void enterCourseSelect() 
    {
        setList(2, getTextRange(1, 53, 62), getText(1, 30), null);
    
        activeSlot = -1; focusIndex = 2;
    
        // Column 4 of the level row is used in the alternate case, column 3 otherwise.
        startGame(levelData[characterId][isAlternate() ? 4 : 3]);
        uiLayerB = createPanel();
        playEffect(focusIndex, 0);
        // Character 13 skips the level setup and goes to state 15.
        if (characterId != 13) enterLevelSetup();
        else screenState = 15;
        selectedIndex = 0;
        needsRedraw = true;
    }

    private static void enterResultState(boolean payout) {
        screenState = 18;
    
        // Which records are synced and cleared depends on hardMode.
        if (payout) {
            if (hardMode) {
                syncRecord(true, 2);
                syncRecord(true, 3);
                clearRecord(4);
            } else {
                syncRecord(true, 5);
                clearRecord(6);
            }
        }
    
        // Column 5 of the level row selects the font and column 6 its frame. fonts must be loaded
        // by loadStep step 19, since clearCaches nulls it.
        fonts[levelData[characterId][5]].setFrame(levelData[characterId][6]);
        needsRedraw = true;
        clearKeyState();
    }

    private static void showMenuIntro() {
        // There is one size per row, matching the five labels and the five rows of buttonLabels.
        int[] menuSizes = {0x6a, 0x28, 0x28, 0x72, 0x40};
        setMenu(new String[]{
                        getText(1, 102), getText(1, 87), getText(1, 88),
                        getText(1, 86), getText(1, 103)},
                buttonLabels, menuLayout, menuSizes, 0, null);
    
        screenState   = 26;
        focusIndex = 0;
        needsRedraw  = true;
    }

    private static void prepareStatsScreen() {
        screenState = 12;
    
        levelScores[1] = menuLayout[3];
        levelScores[2] = menuLayout[1];
        levelScores[3] = menuLayout[2];
    
        int[] menuOffsets = null, menuOptions = null, menuSizes = null;
        String[] menuLabels0 = null;
        String[][] menuValues = null;
    
        // Only difficulties 4 and 6 build a menu; any other value passes nulls to setMenu.
        if (difficulty == 4) {
            menuSizes = new int[]{0x73, 0x73, 0x28, 0x28, 0x9c};
            menuLabels0 = getTextRange(1, 85, 89);
            menuValues = menuLabels;
            menuOptions = levelScores;
        } else if (difficulty == 6) {
            menuSizes = new int[]{0xe4, 0x73, 0x73, 0x1e, 0x1e, 0x9c};
            menuLabels0 = new String[6];
            menuLabels0[0] = null;
            // The five shared labels move down one slot to make room for the new first row.
            System.arraycopy(getTextRange(1, 85, 89), 0, menuLabels0, 1, 5);
    
            menuValues = new String[6][];
            menuValues[0] = getTextRange(1, 144, 148);
            System.arraycopy(menuLabels, 0, menuValues, 1, 5);
    
            menuOptions = new int[6];
            menuOptions[0] = 0;
            // This mode always uses the row of character 0.
            characterId = 0;
            levelScores[2] = levelData[characterId][1];
            levelScores[3] = levelData[characterId][2];
            levelScores[4] = levelData[characterId][0];
            System.arraycopy(levelScores, 0, menuOptions, 1, 5);
    
            menuOffsets = new int[]{3, 4, 5};
        }
    
        setMenu(menuLabels0, menuValues, menuOptions, menuSizes, 0, menuOffsets);
        needsRedraw = true;
    }

    private static void resetSelections() 
    {
        // -1 marks nothing as picked yet.
        pickedRow = -1; pickedCol = -1; scoreTotal = -1; bestScore = -1; bonusValue = -1;
        swapColTarget = -1;
        fadeLevel = 0;
        resetMenuLayout();
    }

    private static void enterPlayState(boolean repeat) 
    {
        resetSelections();
        screenState = 7;
        cursorSpriteA = null;
        uiLayerB = null;
    
        setList(1, getTextRange(1, 5, 14), getText(1, 3), null);
        // A lastKey of 1 leaves a pushed cursor, which is popped here.
        if (lastKey == 1) popCursor();
        lastKey = 0;
        needsRedraw = true;
        // The track is restarted only when track 5 is not already playing.
        if (repeat) {
            if (!isTrackPlaying(5)) {
                stopTrack(-1);
                playTrack(5, 1);
                clearKeyState();
            }
        } else {
            clearKeyState();
        }
    }

    private static void setHelpState() {
        screenState   = 37;
        needsRedraw = true;
    }

    private static void buildMenuOptions() {
        String[] labels = new String[5];
        menuIds   = new int[5];
        labels[0]      = getText(1, 17);
        menuIds[0]  = 0;
        labels[1]      = getText(1, 18);
        menuIds[1]  = 1;
        labels[2]      = getText(1, 19);
        menuIds[2]  = 2;
        labels[3]      = getText(1, 20);
        menuIds[3]  = 3;
        labels[4]      = getText(1, 21);
        menuIds[4]  = 4;
        setList(1, labels, getText(1, 16), null);
        screenState = 30;
        needsRedraw = true;
        clearKeyState();
    }

    private static void buildLevelList() {
        int[] indices = null;
        byte minIdx = ObjectCache.maxIndex, maxIdx = ObjectCache.mapTheme;
        // The list gets the indices between mapTheme and maxIndex, both ends excluded. For
        // example, maxIndex 7 and mapTheme 3 give {4, 5, 6}; with no gap, null is passed.
        if (minIdx - 1 > maxIdx) {
            indices = new int[minIdx - 1 - maxIdx];
            for(int j = maxIdx + 1; j < minIdx; j++) indices[j - maxIdx - 1] = j;
        }
        setList(1, getTextRange(1, 24, 28), getText(1, 23), indices);
        screenState   = 32;
        needsRedraw = true;
    }

    private static void startNewGame() {
        clearCaches();
        objectCache = null;
        stopTrack(-1);
        resetSession();
        collectGarbage();
        if (camera == null) camera = new Camera();
        // The camera option is copied from levelScores[4] before entering screen 10.
        Camera.option = levelScores[4];
        enterScreen(10);
    }

    private static void initSaveData()
    {
        activePanel   = new ItemCursor(effectPlayer, 3, 0);
        fillPalette(palette, layerStates);
        activePanel.source.setColors(palette, 0, null);
        updateLayout();
    
        // menuData is built only once. The first row's count follows the labels array length.
        if (menuData == null) {
            menuData = new byte[8][2];
            menuData[0][1] = (byte) labels.length;
            menuData[1][1] = 3;
    
            for (int i = 8; i < menuData.length; i++) {
                menuData[2][1] = 1;
            }
        }
    
        // The first column of every row is reset only when coming from state 7.
        if (screenState == 7) {
            for (int i = 0; i < menuData.length; i++) {
                menuData[i][0] = 0;
            }
        }
    
        focusIndex = 0;
        busy    = false;
        inConfirm     = false;
        screenState = 21;
        needsRedraw = true;
    }

    private static void enterContinueState() {
        activePanel   = new ItemCursor(effectPlayer, 3, 0);
        fillPalette(palette, layerStates);
        activePanel.source.setColors(palette, 0, null);
    
        uiLayerB = new ItemCursor(iconAtlas, 5, 0);
        cursorSpriteA = new ItemCursor(iconAtlas, 6, 0);
    
        focusIndex    = 0;
        lastInput  = -1;
        screenState   = 22;
        gameSpeed = (byte) (handedness -2);
        needsRedraw   = true;
    
        syncRecord(true, 2);
    }

    /**
     * Draws a five-pointed outline whose arm lengths come from starData,
     * filled grey first when drawn in the highlight colour.
     */
    private static void drawStar(int[] starData, int amp, int cx, int cy, int colorOuter) 
    {
        // Each arm is starData[k] * amp / 5, with integer division truncating toward zero. The
        // extra factors 59, 81 and 30 out of 100 tilt the arm. For example, starData[0] = 50 and
        // amp = 2 put the top point 20 pixels above cy.
        int p0x = cx + starData[2] * amp * 59 / 500;
        int p0y = cy + starData[2] * amp * 81 / 500;
        int p1x = cx - starData[3] * amp * 59 / 500;
        int p1y = cy + starData[3] * amp * 81 / 500;
        int p2x = cx;
        int p2y = cy - (starData[0] * amp / 5);
        int p3x = cx + starData[4] * amp * 81 / 500;
        int p3y = cy - (starData[4] * amp *30 / 500);
        int p4x = cx - starData[1] * amp * 81 / 500;
        int p4y = cy - (starData[1] * amp *30 / 500);
        // The grey fill is drawn before the outline so the outline stays on top. The three
        // triangles fan out from p0 to cover the shape.
        if (0xf57703 == colorOuter)
        {
            graphics.setColor(0x838383);
            graphics.fillTriangle(p0x, p0y, p3x, p3y, p2x, p2y);
            graphics.fillTriangle(p0x, p0y, p2x, p2y, p4x, p4y);
            graphics.fillTriangle(p0x, p0y, p4x, p4y, p1x, p1y);
        }
        graphics.setColor(colorOuter);
        // The lines run p0, p3, p2, p4, p1 and back to p0, tracing the outline once.
        graphics.drawLine(p0x, p0y, p3x, p3y);
        graphics.drawLine(p3x, p3y, p2x, p2y);
        graphics.drawLine(p2x, p2y, p4x, p4y);
        graphics.drawLine(p4x, p4y, p1x, p1y);
        graphics.drawLine(p1x, p1y, p0x, p0y);
    }

    /**
     * Fills the palette: two fixed colours, then the colours of each layer
     * for its state, loading missing layers from "/s1" first.
     */
    public static void fillPalette(int[] palette, byte[] states) 
    {
        // Slots 0 and 1 are fixed; every layer range starts at index 2 or higher.
        palette[0] = 0xff00ff;
        palette[1] = 0x81000000;
        int i;
        int count = layerCache.length;
        boolean loadedNext = false;
    
        // Only the six cached layers are filled. The seventh row of slotRanges is not used here.
        for (i = 0; i < count; i++) {
            if (layerCache[i] == null) {
                // "/s1" is opened at most once, and only if some layer is missing. Entry i holds
                // layer i.
                if (!loadedNext) {
                    loadData("/s1", false);
                    loadedNext = true;
                }
                layerCache[i] = new ItemList();
                layerCache[i].load(readEntry(0 + i, (byte[]) null), 0);
            }
    
            // With the current ranges, palette must hold at least 32 ints, since layer 2 fills
            // 27..31. getColors must return at least segmentSize colours for the state, or
            // arraycopy throws.
            int startIdx = slotRanges[i][0];
            int segmentSize = slotRanges[i][1];
    
            System.arraycopy(layerCache[i].getColors(states[i]), 0, palette, startIdx, segmentSize);
        }

        // The stream is closed only if this call opened it.
        if (loadedNext) closeStream();
    }

    private static void updateStepTick() 
    {
        int progress;
        switch (gameState) {
            // gameState picks the loader: 10 steps the camera, 36 the object cache, and anything
            // else the resource loader.
            case 10:
                progress = Camera.step();
                break;
            case 36:
                progress = ObjectCache.step();
                break;
            default:
                progress = loadStep();
                break;
        }
        // On -1 the screen switches to the state that started the loading, taken from gameState.
        if (progress == -1) {
            clearList();
            screenState = gameState;
            addScore(1);
            clearKeyState();
        } else if (progress > 100) {
            progress = 100;
        }
        drawProgressBar(293, progress);
        needsRedraw = false;
    }

    private static void drawTitleFrame() {
        graphics.drawImage(background, 0, 0, 0);
        // The prompt shows for 6 of every 12 frames.
        if ((frameTick % 12 < 6)) {
            smallFont.setFrame(0);
            smallFont.drawLabel(graphics, getText(0, 7), 120, 305, 3);
    
        }
        needsRedraw = false;
        if (((keyState2 & 0x20) != 0)) {
            // The title layer is released and frame 1 is painted into the cached background, which
            // later screens draw.
            dialogLayer.release(true);
            dialogLayer = null;
            iconSet.setFrame(1);
            iconSet.drawTo(background.getGraphics(), 0, 0, 0, 0, 0, 0);
    
            resetClip(); collectGarbage();
            enterPlayState(false);
            // The record is read back only if it exists.
            if (hasRecord(1)) syncRecord(false, 1);

        }
    }

    private static void handleSessionEnd() {
        int value;
        // -1 means the camera has no next screen yet, so nothing is released.
        if ((value = camera.nextScreen()) == -1) return;
        // infoTimer decides whether the loading screen later forces text 142.
        if (levelScores[1] != 2 && Camera.rawRecords && Camera.graphics[1] == 0)
            infoTimer = 1;
        else
            infoTimer = 0;
        Camera.release();
        camera = null;
        collectGarbage();
        needsRedraw   = true;
        screenState = value;
    }

    /**
     * Runs the logic of the current screen state.
     */
    private static void dispatchState() {
        switch (screenState) {
            case 1:
                logoLayer = getSprite("/d2", true, 15, true);
                mainSprite = getSprite("/it", true, 0, false);
                mainSprite.placeAt(0, 0, -1, -1);
                enterScreen(-1);
                lastFlashTime = System.currentTimeMillis();
                needsRedraw = true;
                screenState = 40;
                return;
            case 2:
                handleStartScreen();
                return;
            case 3:
                handleOptionsMenu();
                return;
            case 4:
                drawTitleFrame();
                return;
            case 5:
                enterScreen(6);
                return;
            case 6:
                enterPlayState(true);
                // States 6 and 7 leave the switch instead of returning and run the play menu
                // below.
                break;
            case 7:
                break;
            case 8:
                updateStepTick();
                return;
            case 9:
                if (tickMenu() == -1) {
                    enterPlayState(false);
                    return;
                }
                return;
            case 10:
                screenState = 11;
                return;
            case 11:
                handleSessionEnd();
                return;
            case 12:
                handleStatusScreen();
                return;
            case 13:
                updateMenu();
                return;
            case 14:
                handleMenu(5);
                return;
            case 15:
                updateMenu2();
                return;
            case 16:
                enterScreen(17);
                return;
            case 17:
                // This falls through into 18, so the result is set up and drawn in the same tick.
                // Later ticks only draw.
                enterResultState(true);
            case 18:
                drawBoard();
                return;
            case 19:
                handleMenu(2);
                return;
            case 20:
                drawNameEntry();
                return;
            case 21:
                updateMenu3();
                return;
            case 22:
                updateContinue();
                return;
            case 23:
                enterScreen(24);
                return;
            case 24:
                updateSaveScreen();
                return;
            case 25:
                drawIntro();
                return;
            case 26:
                updateIntroMenu();
                return;
            case 29:
                // This falls through, so the list is built and handles input in the same tick.
                // From then on only state 30 runs.
                buildMenuOptions();
            case 30:
                handleMainMenuInput();
                return;
            case 31:
                // This falls through into 32 on purpose, so the freshly built list handles input
                // at once.
                buildLevelList();
            case 32:
                // 49 is the key code of the "1" key. It sets the theme and returns to state 31 so
                // the list is rebuilt.
                if (lastKeyCode == 49) {
                    savedChoice = lastKeyCode;
                    ObjectCache.mapTheme = 4;
                    screenState = 31;
                }
                handleMainMenu();
                return;
            case 33:
                screenState = 35;
                return;
            case 35:
                // Caches and the camera are dropped only when the object cache timer is 0.
                if (ObjectCache.timer == 0) {
                    clearCaches();
                    camera = null;
                    collectGarbage();
                }
                stopTrack(-1);
                enterScreen(36);
                if (objectCache == null) {
                    objectCache = new ObjectCache();
                    return;
                }
                return;
            case 36:
                screenState = objectCache.nextScreen();
                // Only values below 29 count as leaving the object cache flow.
                if (screenState < 29) {
                    collectGarbage();
                    infoTimer = 0;
                }
                return;
            case 37:
                updateHelpScroll();
                return;
            case 40:
                updateSplash();
                return;
            case 100:
                paintFrame(graphics);
                return;
            default:
                return;
        }
        hardMode = false;
        updatePlayMenu();
    }

    /**
     * Draws the pause dialog; returns -1 once the confirm key is pressed, else 0.
     */
    private static int drawPausedOverlay() 
    {
        if (needsRedraw) 
        {
            drawBackground();
            drawDialog(getText(0, 70), 2, -1, null);
            // The font index is raised for this dialog and lowered again below, so other screens
            // keep their index.
            smallFont.setIndex(smallFont.getIndex() + 1);
            smallFont.setFrame(0);
            smallFont.drawLabel(graphics, getText(0, 71), 120, 65, 17, 214);
            smallFont.setFrame( 1 );
            smallFont.drawLabelAlt( graphics, getText(0,72), 103, 122, 0 );
            smallFont.setIndex(smallFont.getIndex() - 1);
        }
        // On confirm, this returns before needsRedraw is cleared and resets the font frame.
        if ((keyState2 & 0x8000) != 0) 
        {
            smallFont.setFrame(0);
            return -1;
        }
        needsRedraw = false;
        return 0;
    }
}
