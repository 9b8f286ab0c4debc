/*
 * Drives the game's screens: a thread started in the constructor calls repaint about twelve times
 * a second, and each paint runs dispatchState, which switches on screenState to update and draw
 * the current screen, from the startup intro and loading through menus, player select, brackets
 * and the career calendar to the match. All fields are static, so handlers hand over to each other
 * by assigning screenState, focusIndex and needsRedraw, which the next frame reads. keyPressed and
 * keyReleased collect key masks that handlers test during paint, and updateKeyState clears them
 * afterwards. Resources come from packed files through loadData and readEntry, and text through
 * setTextData and getText. Saved progress goes through syncRecord on one record store, and music
 * through six players driven by playTrack and stopTrack.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: loads resources step by step, switches between the game
 * screens and draws them.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Checked by run only after its loop ends; when set, the MIDlet is destroyed from the game
     * thread.
     */
    public static boolean shouldExit = false;
    /**
     * Indexed by the type that mediaTypeFor returns: 1, 2 and 3 select the MIME strings passed to
     * Manager.createPlayer, and createPlayers skips type 0, so entry 0 is never used for a player.
     */
    public static final String[] mimeTypes = {"", "audio/x-wav", "audio/midi", "audio/amr"};
    /**
     * Names in their stored order. loadSortedLabels sorts them and then reloads this array, so
     * sorted display has to go through nationalitySortOrder.
     */
    static String[] nationalityNames = null;
    /**
     * Per card, an index into nationalityNames; the same value plus 11 is the bigFont item drawn
     * next to the nationality.
     */
    static int[] cardNationalities;
    static int[] bonusCounts;
    static int[] primaryStats;
    static int[] secondaryStats;
    /**
     * Eleven card names, texts 53 to 63 of file 1; entry 10 is overwritten with nameInput each
     * time record 2 is synced.
     */
    static String[] cardNames = null;
    /**
     * Eleven descriptions; in career mode entry 10 is replaced by the text of the chosen play
     * style.
     */
    static String[] descriptions = null;
    /**
     * surnames and givenNames are picked by index for generated entrants, and those indices are
     * stored as bytes in slotNames.
     */
    static String[] surnames;
    static String[] givenNames;
    /**
     * Number of rating icons drawn under each card.
     */
    static int[] cardRatings;
    /**
     * Five values per card: drawn as an outline by drawStatsPanel and summed with cardBonuses in
     * cardScore.
     */
    static int[][] cardValues;
    static int[][] cardBonuses;
    static int[][] cardLevels;
    static int[][] cardLimits;
    static int[] offsets;
    static String[] statNames = null;
    static int[][] stylePresets;
    /**
     * Phase of updateStartup: 0 measures the animation, 1 waits for the sound choice, 2 plays the
     * animation and 3 hands over to the splash screen.
     */
    static int stateIndex = 0;
    public static ItemList mainSprite;
    /**
     * Address handed to platformRequest from the exit screen; updateExitScreen clears it before
     * the request, so it is sent at most once.
     */
    static String URL = "http://portal.example/gamecms/go/jpg";
    static Image exitScreenImage = null;
    /**
     * Set by releaseAudio and updateStartup; updateExitScreen draws the exit background once and
     * clears it.
     */
    static boolean redrawExitScreen;
    /**
     * MIDI player opened in the constructor from a resource; started or closed by the startup
     * sound choice, and deallocated and closed by releaseAudio.
     */
    static Player audioPlayer = null;
    static int introFrames;
    static int introStep;
    /**
     * Records the startup sound choice; updateSplash turns true into optionSettings[0] = 0, the
     * value every sound call treats as sound on.
     */
    static boolean startupSoundOn = false;
    /**
     * Maps a sorted position to an original nationality index, so nationalitySortOrder[p] indexes
     * nationalityNames and the nationality icons.
     */
    static int[] nationalitySortOrder;
    /**
     * State of animateSlide: frameCounter is how far the two horizontal lines have moved in,
     * currentScreen the x where the centre line begins, slideStep the number of calls, and paused
     * freezes the animation.
     */
    public static int frameCounter = 0;
    public static int currentScreen = 0;
    public static int slideStep;
    public static boolean paused;
    /**
     * Counts the first frames of the splash, which only clear the screen before loading begins.
     */
    static int splashFrames = 0;
    /**
     * Drill number for each row of the drill list, passed to ObjectCache.configure when that row
     * is picked.
     */
    static int[] drillIds;
    /**
     * Six sprite layers whose palettes fillPalette combines; each is read from its own resource
     * entry the first time it is needed and then kept.
     */
    private static ItemList[] layerCache = new ItemList[6];
    /**
     * Per option slot, the colours drawEditRow shows as swatches; the row length is the number of
     * choices for that slot.
     */
    public static int[][] optionColors;
    /**
     * Chosen colour index per layer, used by fillPalette and saved in record 2; resetCareerProfile
     * replaces the whole array.
     */
    public static byte[] selectedOptions = new byte[6];
    /**
     * Maps each of the six appearance editor rows to the option slot it edits: row 0 edits slot 2,
     * row 3 edits slot 5, and so on.
     */
    private static int[] editorRowOptions = {2, 0, 1, 5, 4, 3};
    /**
     * Rows of {first palette index, colour count}; row i says where layer i's colours are copied
     * into palette.
     */
    static int[][] paletteRanges = {{2, 6}, {13, 6}, {27, 5}, {25, 2}, {8, 5}, {21, 4}, {19, 2}};
    /**
     * Current page of runPagedGuide, kept between 0 and helpPageCount - 1 by wrapping.
     */
    private static int helpPage;
    private static int helpPageCount = 4;
    /**
     * Pixel height of one credits line; raised during setup to at least the menu font's line
     * height plus 5.
     */
    static int lineHeight = 22;
    /**
     * Pixels the credits move per frame, kept between 1 and 8 by the up and down keys.
     */
    static int creditsScrollSpeed = 2;
    /**
     * Credits text split at newlines and upper-cased; null until the about screen first needs it,
     * and cleared again when it is left.
     */
    static String[] creditsLines;
    /**
     * Scroll position of the credits, starting at -200 so the first line enters from below the
     * window.
     */
    static int creditsScrollY;
    /**
     * Index of the first of the five credits lines drawn each frame.
     */
    static int creditsTopLine;
    static int creditsFrame;
    /**
     * x and y where drawBracketLines last found the end of the player's winning line;
     * drawYouMarker is placed there, and zero means none was found.
     */
    private static int[] markerPos;
    /**
     * True while the player's path in the bracket is being drawn in, from the confirm press until
     * fullyRevealed is set.
     */
    private static boolean highlightActive;
    /**
     * Set by drawBracketLines once the highlighted lines reach their join; updateBracketScreen
     * then starts the next match.
     */
    private static boolean fullyRevealed;
    /**
     * Length in pixels of the animated highlight; drawBracketLines adds one per call, including
     * each of its recursive calls.
     */
    private static int highlightLength;
    /**
     * Per creator row, {current choice, number of choices}; row 0 holds the sorted nationality
     * position and row 1 the play style.
     */
    private static byte[][] optionCursors;
    private static ItemCursor thirdCursor;
    private static ItemCursor fourthCursor;
    private static boolean reachedLastRow;
    private static boolean inConfirm;
    /**
     * Points still to be moved into progress on the reward screen; set by finishCareerEvent from
     * prizePoints.
     */
    private static int bonus;
    /**
     * Which of the week's events the pointer is on in updateEventChoice.
     */
    private static int eventChoiceCursor;
    /**
     * Number of offsets in the open packed file; the file has entryCount - 1 entries, since entry
     * i ends where entry i + 1 begins.
     */
    static int entryCount;
    /**
     * In streamed mode, the index of the entry the stream is positioned at; readEntry can only
     * move forward from it.
     */
    static int loadedIndex;
    static int[] entryOffsets;
    /**
     * Every entry of a file opened with caching, read into memory at once; null in streamed mode.
     */
    static byte[][] cachedData;
    /**
     * Open resource stream for streamed reading; closed by closeStream, and by loadData itself in
     * cached mode.
     */
    static InputStream dataStream;
    /**
     * textChunks and textEnds hold the raw bytes of up to five text files only while setTextData
     * decodes them; textCache keeps the decoded strings for getText.
     */
    private static byte[][] textChunks;
    private static short[][] textEnds;
    static String[][] textCache;
    /**
     * Seeded from the clock, so results differ between runs; every randomRange call draws from it.
     */
    private static final Random random;
    /**
     * Eight floating text slots: the string, its font, and in textSlots the position, duration,
     * start tick and palette.
     */
    private static final String[] floatingTexts;
    private static final ItemList[] floatingTextFonts;
    private static final int[][] textSlots;
    /**
     * A twelve-slot object pool: cacheFlags is 1 for a locked object, -1 for one findCached may
     * hand out again, and 0 for an empty slot.
     */
    private static Object[] cachedObjects;
    private static byte[] cacheFlags;
    /**
     * Graphics of the paint call in progress; the static drawing helpers use it, so they only draw
     * correctly from within paint.
     */
    static Graphics graphics;
    /**
     * Track to restart on the next paint after pauseMusic stopped it; -1 when there is none.
     */
    private static int resumeTrack;
    /**
     * Index of the player last started, or -1; set by startPlayer and cleared by stopPlayer,
     * closePlayers and resetPlayback.
     */
    private static int currentTrack;
    /**
     * repeatTrack, repeatsLeft, repeatInterval and repeatTimer drive the timed restarts in
     * updateRepeat.
     */
    private static int repeatTrack;
    private static int repeatsLeft;
    private static int repeatInterval;
    private static int repeatTimer;
    /**
     * Six players built by createPlayers from the music file; an entry stays null for a type-0
     * index or a player that failed to build.
     */
    private static Player[] players;
    /**
     * Saved in record 1; while it is 3 or less the loading screen starts with the first tip
     * instead of a random one.
     */
    static int playCount;
    /**
     * Colour table filled by fillPalette and applied to portrait sprites: indices 0 and 1 are
     * fixed and the rest come from the six layers.
     */
    public static final int[] palette;
    /**
     * Buffers for readCell and writeCell, which use their first three entries; recordBracketWin
     * keeps the player's and partner's slots here while the board is cleared.
     */
    public static final int[] savedPlayerCell;
    public static final int[] savedPartnerCell;
    public static final int[] slotState;
    /**
     * tableIndex holds 8-byte records and tableValues the packed numbers they point at; both are
     * set only during loadAllTables.
     */
    public static byte[] tableValues;
    public static byte[] tableIndex;
    /**
     * Set in the constructor; run keeps looping while it stays true.
     */
    public static boolean running;
    /**
     * Guards paint against re-entry; a paint that finds it set returns at once.
     */
    private static boolean inPaint;
    private static Thread gameThread;
    /**
     * Frame count, advanced after each paint unless suspended; used for blinking, scrolling, bar
     * animation and floating text timing.
     */
    public static int sceneCounter;
    /**
     * Step counter of loadStep; odd values load something, even values only collect garbage.
     */
    static int loaderStep;
    /**
     * Screen that follows the loading screen; it also picks the loader in updateLoadingScreen and
     * the track types in mediaTypeFor.
     */
    private static int loadTargetState;
    /**
     * Full-screen copy of the background frame; menus draw it at y 22 and updateList copies parts
     * of it back to erase rows.
     */
    private static Image backgroundImage;
    private static int marqueeOffset;
    public static ItemList smallFont;
    public static ItemList titleFont;
    public static ItemList nameFont;
    public static ItemList menuFont;
    public static ItemList ballSprite;
    public static ItemList iconLayer;
    /**
     * Keeps the font first loaded as menuFont, since loadStep then points menuFont at smallFont.
     */
    public static ItemList descriptionFont;
    public static ItemList backgroundSprite;
    public static ItemList dialogLayer;
    public static ItemList iconAtlas;
    public static ItemList bigFont;
    public static ItemList logoLayer;
    private static ItemList effectPlayer;
    private static ItemList loadLayer;
    public static ItemList iconSprite;
    /**
     * Masks of keys whose press began this frame; keyPressed sets them only for keys not already
     * held, and updateKeyState clears them after each paint.
     */
    static int pressedKeys;
    /**
     * Masks of keys down now; released bits are removed at the end of each frame.
     */
    static int heldKeys;
    static int releasedKeys;
    static int releasedHeldKeys;
    /**
     * Recent key codes, one byte each, newest in the top byte.
     */
    static int keyCodeHistory;
    static int savedChoice;
    /**
     * Screen that dispatchState runs each frame; handlers switch screens by assigning it.
     */
    static int screenState;
    /**
     * Main menu row plus 5; match setup, player select and the bracket branch on it after the menu
     * is left.
     */
    public static int menuAction;
    /**
     * Time the current loading tip or splash started; loadStep and updateSplash wait three seconds
     * from it.
     */
    public static long lastFlashTime;
    private static int forceLastTip;
    public static Camera camera;
    /**
     * Slot 0 is 1 for doubles, as isDoubles reads it; slot 4 picks the court image and
     * Camera.surface; slots 1 to 3 start from optionSettings 3, 1 and 2, and events overwrite
     * slots 2 to 4 from eventTable.
     */
    public static int[] matchSettings;
    /**
     * Choice labels for each match setup row, built in loadStep step 13.
     */
    private static String[][] matchSettingValues;
    /**
     * Player options saved in record 1; slot 0 is 0 when sound is on, which startPlayer and
     * pauseMusic check.
     */
    public static int[] optionSettings;
    private static String[][] optionSettingValues;
    static ObjectCache objectCache;
    /**
     * First visible row of a scrolling list.
     */
    public static int scrollTop;
    /**
     * Focused row of whichever list or menu is active; -1 makes the next update move it onto the
     * first allowed row.
     */
    public static int focusIndex;
    /**
     * Rows the list focus jumps over; in player select these are card indices already picked.
     */
    private static int[] skippedItems;
    private static String[] menuItems;
    public static String listTitle;
    /**
     * Key masks that move the list focus back and forward, chosen by setupList.
     */
    private static int prevKeyMask;
    private static int nextKeyMask;
    /**
     * Depth of the saved focus and scroll positions; pushMenu and popMenu use the fixed four-entry
     * stacks below.
     */
    private static int menuStackDepth;
    private static int[] selectionStack;
    private static int[] scrollStack;
    /**
     * While true the main menu shows the exit confirmation instead of the list.
     */
    private static boolean confirmShown;
    private static ItemCursor firstCursor;
    private static ItemCursor secondCursor;
    /**
     * Card chosen first in player select, or -1 while none is chosen.
     */
    private static int firstPick;
    /**
     * Court preview in three palettes, indexed by matchSettings[4]; built in loadStep steps 13 to
     * 17.
     */
    private static Image[] courtImages;
    /**
     * Card and name indices of the players in the next match, copied from the bracket by
     * updateBracketScreen; a name index of -1 means the card's own name is shown.
     */
    public static int playerCard;
    public static int opponentCard;
    public static int opponentSurname;
    public static int opponentGivenName;
    public static int cursorColumn;
    public static int partnerSurname;
    public static int partnerGivenName;
    public static int opponentPartnerCard;
    public static int opponentPartnerSurname;
    public static int opponentPartnerGivenName;
    /**
     * Five trophy sprites indexed by eventTable column 5; loaded in loadStep step 19 and dropped
     * by clearCaches.
     */
    static ItemList[] trophySprites;
    /**
     * 1 after a won bracket match, -1 after a loss, 0 before any result; saved in records 3 and 5.
     */
    private static int lastMatchResult;
    /**
     * Number of bracket blocks completed, raised by recordBracketWin; the higher it is, the fewer
     * generated names fillBracket deals.
     */
    public static int blockIndex;
    /**
     * Card index for each of the eight bracket slots, -1 while empty; generated entrants also get
     * a card index for their values.
     */
    public static int[] slotCards;
    /**
     * 1 for each card already placed in the bracket; pickUnusedCard scans only entries 0 to 9.
     */
    public static byte[] cardTaken;
    /**
     * Per slot, a surname and given-name index for a generated entrant, or -1 for a card entrant;
     * cardScore cuts generated entrants to 66 percent.
     */
    public static byte[][] slotNames;
    /**
     * Results per round in rows of 8, 4 and 2 cells; the higher value of each pair marks the
     * winner, and random results write 2.
     */
    public static byte[][] bracketScores;
    /**
     * matchesWon counts the player's wins, totalMatches is the event's length, matchesPerBlock is
     * 3 in singles and 2 in doubles, and activeSlot is the player's slot or -1.
     */
    public static int matchesWon;
    public static int totalMatches;
    public static int matchesPerBlock;
    public static int activeSlot;
    /**
     * Row of eventTable for the current event: columns 0 to 2 feed matchSettings, 3 and 4 give the
     * singles and doubles match counts, 5 and 6 the trophy and its palette.
     */
    static int eventId;
    static int[][] eventTable;
    /**
     * Cards picked so far in doubles player select, -1 for a pick not yet made.
     */
    public static int[] draftPicks;
    /**
     * Requests a full redraw of the current screen; most handlers draw everything when it is set
     * and clear it at the end of the frame.
     */
    public static boolean needsRedraw;
    /**
     * True while the canvas is hidden; run then only yields and paint does not advance
     * sceneCounter.
     */
    public static boolean suspended;
    public static boolean pausePending;
    /**
     * When false, hideNotify suspends the game and stops music, and paint restarts the paused
     * track later.
     */
    public static boolean soundEnabled;
    /**
     * Frame at which the game was hidden, 0 when none; consumeTap reports and clears it.
     */
    static int pauseTick;
    private static int fadeStep;
    private static int fadeLength;
    private static boolean fadeClosing;
    static boolean careerMode;
    /**
     * Player name typed in name entry, 3 to 6 characters; saved as single bytes in record 2.
     */
    static String nameInput;
    /**
     * Original nationality index of the career player, taken from nationalitySortOrder.
     */
    static byte playerNationality;
    /**
     * Chosen play style, selecting a row of stylePresets and the text 116 + playStyle.
     */
    static byte playStyle;
    /**
     * Character codes of the name-entry keyboard row by row; a space is a blank key and 'b' the
     * delete key.
     */
    private static int[][] keyboardChars;
    private static int keyRow;
    private static int keyCol;
    /**
     * Current week, 0 to 51, going back to 0 after 51.
     */
    static byte careerWeek;
    /**
     * Column of the week's chosen event in seasonCalendar, 0 to 2.
     */
    static byte eventSlot;
    /**
     * First calendar row shown; -2 at the start of a season, so week 0 is the third row.
     */
    static byte calendarScrollTop;
    /**
     * Difficulty chosen in the calendar, 0 to 2; applyCareerMatchSettings builds the match
     * difficulty from it.
     */
    static int careerDifficulty;
    /**
     * Points played over the current event; finishCareerEvent spends energy from it.
     */
    static short pointsPlayed;
    /**
     * Set by applyCareerMatchSettings for the event's final match when the raised difficulty had
     * to be capped.
     */
    static boolean lastStage;
    /**
     * Calendar message: -1 none, 0 season restart, 1 next week, 2 after a failed rank check, 3
     * difficulty confirmation.
     */
    private static byte confirmState;
    /**
     * Calendar overlay: -1 none, 0 choosing an event, 1 event details, 2 difficulty choice.
     */
    private static byte calendarDialog;
    /**
     * Stamina from 0 to 100, saved in record 2; scaleByStamina and the calendar bar read it.
     */
    private static byte energy;
    /**
     * Career points; pointsToRank turns them into a rank where 1 is the best and 150 the lowest.
     */
    private static int progress;
    /**
     * Per stat, a level from 0 to 5; statPoints holds points toward the next level and
     * shownStatPoints the value the upgrade bars have animated to.
     */
    public static int[] statLevels;
    private static int[] statPoints;
    private static int[] shownStatPoints;
    /**
     * iconAtlas item drawn for each event type in the calendar grid.
     */
    private static int[] eventIcons;
    /**
     * 52 weeks by 3 columns of event ids, -1 for an empty cell.
     */
    private static int[][] seasonCalendar;
    /**
     * Bonus points by prize row and by number of matches won.
     */
    private static int[][] prizePoints;
    /**
     * Per event; column 2 is the highest rank number allowed to enter and column 7 the prizePoints
     * row.
     */
    private static int[][] eventRules;
    /**
     * Points added per training result in addTrainingGains.
     */
    public static int[] rewardPoints;
    /**
     * Points needed for each stat level, indexed by the current level 0 to 4.
     */
    public static int[] levelThresholds;
    /**
     * Six career counters saved in record 2: 0 and 1 count events won with eventId above 3 or at
     * most 3, 2 and 3 sets won and lost, 4 and 5 sums from Camera.matchStats.
     */
    static final byte[] careerStats;
    /**
     * State of the option menu drawn by drawMenu, set by setMenu; optionSelections is edited in
     * place, so the caller's array changes with it.
     */
    static String[] menuRowLabels;
    static String[][] menuRowValues;
    static int[] optionSelections;
    static int[] valueWidths;
    static int[] lockedRows;
    /**
     * Help menu page: 0 for the list, 1 to 4 for the pages.
     */
    static int subScreen;


    /**
     * Fixed sizes set here are relied on by literal loop bounds elsewhere: eight floating text
     * slots, twelve cache slots, eight bracket slots, bracket rows of 8, 4 and 2, and five stats.
     */
    static
    {
        GloftTO2007.instance.getAppProperty("MIDlet-Version");
        markerPos = new int[2];
        bonus = 0;
        eventChoiceCursor = 0;
        textChunks = new byte[5][];
        textEnds = new short[5][];
        textCache = new String[5][];
        random = new Random(System.currentTimeMillis());
        floatingTexts = new String[8];
        floatingTextFonts = new ItemList[8];
        textSlots = new int[8][5];
        cachedObjects = new Object[12];
        cacheFlags = new byte[12];
        resumeTrack = -1;
        new StringBuffer();
        palette = new int[32];
        savedPlayerCell = new int[8];
        savedPartnerCell = new int[8];
        slotState = new int[8];
        inPaint = false;
        matchSettings = new int[5];
        optionSettings = new int[] {0, 1, 0, 0, 0};
        scrollTop = 0;
        selectionStack = new int[4];
        scrollStack = new int[4];
        courtImages = new Image[3];
        slotCards = new int[8];
        cardTaken = new byte[11];
        slotNames = new byte[8][2];
        bracketScores = new byte[][] {new byte[8], new byte[4], new byte[2]};
        draftPicks = new int[4];
        soundEnabled = false;
        nameInput = "";
        confirmState = -1;
        calendarDialog = -1;
        energy = 100;
        progress = 0;
        statLevels = new int[5];
        statPoints = new int[5];
        shownStatPoints = new int[5];
        careerStats = new byte[6];
    }

    /**
     * Called once the intro animation ends: drops the intro sprite and the startup player and
     * requests the background draw.
     */
    private static void releaseAudio()
    {
        mainSprite = null;

        if(audioPlayer != null)
        {
            audioPlayer.deallocate();
            audioPlayer.close();
            audioPlayer = null;
        }

        redrawExitScreen = true;
    }

    /**
     * Runs on screen 100. Key code -7 (mask 0x8000) exits; key code -6 (mask 0x10000) sends URL to
     * platformRequest and exits, but only while URL is still non-empty.
     */
    private static void updateExitScreen(Graphics graphics1)
    {
        // redrawExitScreen acts as a one-shot repaint request, so the background is drawn once per
        // request rather than every frame.
        if(redrawExitScreen)
        {
            if(exitScreenImage == null)
            {
                try
                {
                    exitScreenImage = Image.createImage("/ne");
                }
                catch(Exception exception) { }
            }

            graphics1.drawImage(exitScreenImage, 0, 0, 0);
            redrawExitScreen = false;
        }

        if((pressedKeys & 0x8000) != 0)
        {
            GloftTO2007.exitGame();
        }
        else if((pressedKeys & 0x10000) != 0 && URL != null && URL.length() > 0)
        {
            try
            {
                // The address is taken and the field cleared before the request, so a second press
                // finds URL null and does nothing.
                String s = URL;
                URL = null;

                GloftTO2007.instance.platformRequest(s);
                GloftTO2007.exitGame();
            }
            catch(Exception exception1) { }
        }
    }

    /**
     * Steps through the startup intro one frame per call, advancing stateIndex; dispatchState
     * reaches it on screen 40.
     */
    private static void updateStartup(Graphics graphics1)
    {
        switch(stateIndex)
        {
            default:
                break;

            case 0:
                redrawExitScreen = true;
                // introFrames holds the animation's frame count. State 2 advances until introStep
                // reaches it.
                introFrames = mainSprite.sizeOf(0);
                stateIndex = 1;
                break;

            case 1:
                // Phase 1 redraws frames 0 and 1 of mainSprite on black every frame until a soft
                // key is pressed.
                graphics1.setColor(0);
                graphics1.fillRect(0, 0, 240, 320);

                mainSprite.paintFrame(graphics1, 0, 125, 106, 0, 0, 0);
                mainSprite.paintFrame(graphics1, 1, 120, 296, 0, 0, 0);

                // Key code -6 starts the prefetched player; a failure to start drops it, so later
                // code treats it as absent.
                if((pressedKeys & 0x10000) != 0)
                {
                    startupSoundOn = true;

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
                else if((pressedKeys & 0x8000) != 0)
                {
                    startupSoundOn = false;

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

                // The frame index is clamped to introFrames - 1 so it stays valid on the final step. Each
                // step waits 30 ms, so the sequence lasts about introFrames*30 ms plus drawing time.
                mainSprite.drawItem(graphics1, 0, introStep >= introFrames ? introFrames - 1 : introStep, 120, 160);

                try
                {
                    Thread.sleep(30L);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }

                introStep++;

                if(introStep >= introFrames)
                {
                    stateIndex = 3;
                }

                break;

            // screenState must be set before resources are dropped. releaseAudio also sets redrawExitScreen,
            // which requests a background redraw.
            case 3:
                screenState = 2;

                releaseAudio();
                break;
        }
    }

    /**
     * Sets up the canvas and starts the game thread. The startup player is built from a resource
     * and prefetched so phase 1 of updateStartup can start it at once; a failure only prints the
     * trace.
     */
    public GameCanvas()
    {
        // Playback state is reset before running is set and the thread starts.
        resetPlayback();
        running = true;
        // Screen 1 is the first state dispatchState runs: it loads the first sprites and moves on
        // to the intro.
        screenState = 1;

        try
        {
            setFullScreenMode(true);

            try
            {
                audioPlayer = Manager.createPlayer("is".getClass().getResourceAsStream("/ns"), "audio/midi");
                audioPlayer.realize();
                audioPlayer.prefetch();
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }

            // The thread starts before initRecordStore runs, so both can execute at the same time. If
            // setFullScreenMode throws, no thread is started.
            gameThread = new Thread(this);
            gameThread.start();

            // Makes sure the record store holds exactly eleven records before any load or save.
            initRecordStore();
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

    /**
     * Same retry loop as createImage, for a blank mutable image of the given size.
     */
    public static Image createMutableImage(int width, int height)
    {
        Image image = null;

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
    private static int countSubKeys(int i, int j)
    {
        int last = 0;
        int k = 0;
        // Index records are 8 bytes: a lead byte at i, a 4-byte key at i+1, a value count at i+5
        // and a 2-byte offset into tableValues at i+6. The byte at i is also the first thing
        // compared below.
        int l = readInt(tableIndex, i + 1);
        // Shifting right and then left by j bytes clears the key's low j bytes, leaving the prefix
        // the whole table shares. Example: j 1 and key 0x00030205 give prefix 0x00030200.
        l >>>= j << 3;
        l <<= j << 3;
        byte byte0 = tableIndex[i];

        // The walk ends at the first record whose lead byte or prefix differs from the first
        // record's.
        for(; i < tableIndex.length; k++)
        {
            if(byte0 != tableIndex[(i + k * 8)])
            {
                break;
            }

            int i1 = 1 + i + k * 8;
            int k1 = readInt(tableIndex, i1);
            int j1 = k1 >>> (j << 3);
            j1 <<= j << 3;

            if(j1 != l)
            {
                break;
            }

            // Byte j - 1 of the key is this record's index one level down, so after the last match
            // it holds the highest index. Example: j 1 and low bytes 0, 1, 2 end with 2, and 3 is
            // returned.
            last = (k1 >>> (j - 1 << 3)) & 0xff;
        }

        return last + 1;
    }

    // Counts the consecutive 8-byte index records sharing the key prefix.
    private static int countRecordsWithPrefix(int i, int j)
    {
        int k = 0;
        int l = readInt(tableIndex, i + 1);
        l >>>= j << 3;
        l <<= j << 3;
        byte byte0 = tableIndex[i];

        for(; i < tableIndex.length; k++)
        {
            if(byte0 != tableIndex[(i + k * 8)])
            {
                break;
            }

            int i1 = 1 + i + k * 8;
            int k1 = readInt(tableIndex, i1);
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
    private static int[] readTable1D(int i, int j)
    {
        // Byte i + 5 holds the element count, and bytes i + 6 and i + 7 a little-endian offset
        // into tableValues.
        int k = tableIndex[i + 1 + 4];
        int l = readShort(tableIndex, i + 1 + 4 + 1);
        int[] ai = new int[k];

        for(int i1 = 0; i1 < ai.length; i1++)
        {
            // tableIndex[j] chooses the element width: 0 for byte, 1 for 2-byte, 2 for 4-byte.
            // Element i1 sits at l + i1*width. Example: width 1, offset 100, element 3 is read at
            // 106. Any other width leaves every element at 0.
            switch(tableIndex[j])
            {
                case 0:
                    ai[i1] = tableValues[l + i1];
                    break;

                case 1:
                    ai[i1] = readShort(tableValues, l + (i1 << 1));
                    break;

                case 2:
                    ai[i1] = readInt(tableValues, l + (i1 << 2));
                    break;

                default:
                    break;
            }
        }

        return ai;
    }

    /**
     * Builds one row per sub-index that countSubKeys finds at level 1; consecutive rows have
     * consecutive 8-byte records, so row l is read from record i + 8 * l. All rows share the width
     * byte at j.
     */
    private static int[][] readTable2D(int i, int j)
    {
        int k = countSubKeys(i, 1);
        int[][] ai = new int[k][];

        for(int l = 0; l < ai.length; l++)
        {
            ai[l] = readTable1D(i + (l << 3), j);
        }

        return ai;
    }

    /**
     * Each outer entry is a 2D block. l counts the records consumed so far, and
     * countRecordsWithPrefix at level 1 says how many records the block just read used, since
     * blocks can have different row counts. Example: blocks of 3 and 4 records put the third block
     * at record 7.
     */
    private static int[][][] readTable3D(int i, int j)
    {
        int k = countSubKeys(i, 2);
        int[][][] ai = new int[k][][];
        int l = 0;

        for(int i1 = 0; i1 < ai.length; i1++)
        {
            ai[i1] = readTable2D(i + (l << 3), j);
            l += countRecordsWithPrefix(i + (l << 3), 1);
        }

        return ai;
    }

    /**
     * Four-level table built from 3D blocks; countSubKeys at level 3 keeps only the top key byte
     * as prefix, so the count comes from key byte 2.
     */
    private static int[][][][] readTable4D(int i, int j)
    {
        int k = countSubKeys(i, 3);
        int[][][][] ai = new int[k][][][];
        int l = 0;

        for(int i1 = 0; i1 < ai.length; i1++)
        {
            ai[i1] = readTable3D(i + (l << 3), j);
            // Same stepping as in readTable3D, one key byte higher.
            l += countRecordsWithPrefix(i + (l << 3), 2);
        }

        return ai;
    }

    /**
     * Reads entries 2 and 3 of the file currently open as the value and index blobs, then decodes
     * every table by record offset; in each call the first argument is three more than the second,
     * so the width byte sits three bytes before its record. It must run while that file is open,
     * as loadStep step 1 arranges.
     */
    private static void loadAllTables()
    {
        tableValues = readEntry(2, null);
        tableIndex = readEntry(3, null);
        eventTable = readTable2D(3, 0);
        primaryStats = readTable1D(118, 115);
        secondaryStats = readTable1D(129, 126);
        bonusCounts = readTable1D(140, 137);
        keyboardChars = readTable2D(151, 148);
        cardNationalities = readTable1D(194, 191);
        cardRatings = readTable1D(205, 202);
        cardValues = readTable2D(216, 213);
        cardBonuses = readTable2D(307, 304);
        cardLevels = readTable2D(390, 387);
        cardLimits = readTable2D(417, 414);
        offsets = readTable1D(444, 441);
        stylePresets = readTable2D(455, 452);
        optionColors = readTable2D(482, 479);
        eventIcons = readTable1D(533, 530);
        seasonCalendar = readTable2D(544, 541);
        readTable2D(1382, 1379);
        readTable2D(1425, 1422);
        prizePoints = readTable2D(1468, 1465);
        eventRules = readTable2D(1495, 1492);
        rewardPoints = readTable1D(1602, 1599);
        levelThresholds = readTable1D(1613, 1610);
        Sprite.idleFrames = readTable1D(1624, 1621);
        Sprite.walkFrames = readTable1D(1635, 1632);
        Sprite.runFrames = readTable1D(1646, 1643);
        Sprite.serveFrames = readTable1D(1657, 1654);
        Sprite.forehandFrames = readTable1D(1668, 1665);
        Sprite.backhandFrames = readTable1D(1679, 1676);
        Sprite.volleyFrames = readTable1D(1690, 1687);
        Sprite.smashFrames = readTable1D(1701, 1698);
        Sprite.lobFrames = readTable1D(1712, 1709);
        Sprite.diveFrames = readTable1D(1723, 1720);
        Sprite.reachFrames = readTable1D(1734, 1731);
        Sprite.turnFrames = readTable1D(1745, 1742);
        Sprite.waitFrames = readTable1D(1756, 1753);
        Sprite.cheerFrames = readTable1D(1767, 1764);
        Sprite.angryFrames = readTable1D(1778, 1775);
        Sprite.bowFrames = readTable1D(1789, 1786);
        Sprite.jumpFrames = readTable1D(1800, 1797);
        readTable1D(1811, 1808);
        Sprite.slideFrames = readTable1D(1822, 1819);
        Sprite.stopFrames = readTable1D(1833, 1830);
        Sprite.tossFrames = readTable1D(1844, 1841);
        Sprite.frameOffsets = readTable2D(1855, 1852);
        Sprite.shadowFrames = readTable1D(1898, 1895);
        Sprite.ballFrames = readTable1D(1909, 1906);
        Sprite.netFrames = readTable1D(1920, 1917);
        Sprite.racketFrames = readTable1D(1931, 1928);
        Sprite.dustFrames = readTable1D(1942, 1939);
        Sprite.hitBoxes = readTable2D(1953, 1950);
        Sprite.reachBoxes = readTable2D(2036, 2033);
        Sprite.swingRanges = readTable2D(2119, 2116);
        Sprite.swingSpeeds = readTable1D(2154, 2151);
        Sprite.animTable = readTable4D(2165, 2162);
        Sprite.moveOffsets = readTable2D(2648, 2645);
        Sprite.shotOffsets = readTable2D(2683, 2680);
        Sprite.serveOffsets = readTable2D(2710, 2707);
        Sprite.shotCurves = readTable3D(2781, 2778);
        Camera.pathTable = readTable2D(2912, 2909);
        Camera.pathSpeeds = readTable1D(2977, 2974);
        // Only the decoded arrays are kept; the raw blobs are dropped.
        tableValues = null;
        tableIndex = null;
    }

    /**
     * Fills the nationality, card name, description and stat name arrays from text file 1 and
     * builds nationalitySortOrder by sorting the nationality names.
     */
    private static void loadSortedLabels()
    {
        // Starts as the identity, so each swap during the sort carries an original index along
        // with its name.
        nationalitySortOrder = new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

        nationalityNames = getTextRange(1, 41, 51);
        cardNames = getTextRange(1, 53, 63);
        descriptions = getTextRange(1, 65, 75);
        statNames = getTextRange(1, 77, 81);

        // In career mode the last description is replaced by an extra text chosen by playStyle.
        if(careerMode)
        {
            descriptions[10] = getText(1, 116 + playStyle);
        }

        // An insertion sort over nationalityNames 0..10 that swaps nationalitySortOrder in step. Afterwards
        // nationalitySortOrder[p] holds the original index of the label at sorted position p. getTextRange must
        // yield at least 11 entries. String.compareTo orders by UTF-16 code unit, not by locale.
        for(int i = 0; i <= 10; i++)
        {
            for(int j = i; j > 0 && nationalityNames[j - 1].compareTo(nationalityNames[j]) > 0; j--)
            {
                swapInts(nationalitySortOrder, j, j - 1);

                swapObjects(nationalityNames, j, j - 1);
            }
        }

        // Reloading puts nationalityNames back in original order. Sorted order is reached only through
        // nationalitySortOrder.
        nationalityNames = getTextRange(1, 41, 51);
    }

    /**
     * Fills the box at (i, j), k wide and l tall, in colour i1, then draws s with palette id. Bits
     * 0x10 plus 0x20 anchor the text to the box bottom with x taken from bit 1 (centre), bit 8
     * (right edge) or else the left edge plus 1; otherwise bit 4 draws it left at i + 1 and bit 1
     * centred, both near the vertical middle. Example: alignment 6 takes the bit-4 branch and 3
     * the bit-1 branch; other values only fill the box.
     */
    private static void drawText(String s, int i, int j, int k, int l, int i1, ItemList sprite, int id, int alignment)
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

    /**
     * Same layout as drawText, with fontType shifting the text: type 0 matches drawText, type 3
     * draws centred text two pixels lower, and any other type draws left-aligned text one pixel
     * higher.
     */
    private static void drawTextStyled(String s, int i, int j, int k, int l, int i1, ItemList sprite, int id, int alignment, int fontType)
    {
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
     * Colour comes first, then x, y, width and height; the colour stays set on graphics
     * afterwards.
     */
    static void fillRect(int i, int j, int k, int l, int i1)
    {
        graphics.setColor(i);
        graphics.fillRect(j, k, l, i1);
    }

	/**
	 * Draws a one-pixel border (0xfff000 when highlighted, else color2), a label strip labelHeight
	 * tall in color2, and the body below it in color1. With labelHeight 0 only the border-sized
	 * fill is drawn.
	 */
	private static void drawButton(int color1, int color2, String label, int xPos, int yPos, int width, int height, int labelHeight, ItemList sprite, int spriteIndex, int spriteOffset, boolean highlighted) {
		fillRect(highlighted ? 0xfff000 : color2, xPos - 1, yPos - 1, width + 2, height + 2);
		if (labelHeight != 0) {
			drawText(label, xPos, yPos, width, labelHeight, color2, sprite, spriteIndex, spriteOffset);
			fillRect(color1, xPos, yPos + labelHeight, width, height - labelHeight);
		}
	}
	/**
	 * Same as drawButton, but the label goes through drawTextStyled with textOffset as its
	 * fontType.
	 */
	private static void drawButtonWithArg(int color1, int color2, String label, int xPos, int yPos, int width, int height, int labelHeight, ItemList sprite, int spriteIndex, int spriteOffset, boolean highlighted, int textOffset) {
		fillRect(highlighted ? 0xfff000 : color2, xPos - 1, yPos - 1, width + 2, height + 2);
		if (labelHeight != 0) {
			drawTextStyled(label, xPos, yPos, width, labelHeight, color2, sprite, spriteIndex, spriteOffset, textOffset);
			fillRect(color1, xPos, yPos + labelHeight, width, height - labelHeight);
		}
	}

	/**
	 * Keeps the store at exactly eleven records, ids 1 to 11, which syncRecord and clearRecord
	 * address directly; a store with any other non-zero count is deleted and rebuilt with empty
	 * records. Exceptions are ignored.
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
				// Zero-length records stand for no data, which is what hasRecord checks.
				for (int i = 0; i < 11; ++i) {
					rs.addRecord(new byte[0], 0, 0);
				}
				break;
			}
			rs.closeRecordStore();
		} catch (Exception ex) { }
	}
	/**
	 * True only when the record exists and holds at least one byte; any exception, such as an id
	 * that does not exist, counts as absent.
	 */
	static boolean hasRecord(int recordId) {
		boolean result = true;
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("_tennis", true);
			if (rs.getRecordSize(recordId) == 0 || rs.getRecord(recordId) == null) {
				result = false;
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}
	/**
	 * Resets the matching in-memory state as well as emptying the record: record 2 resets the
	 * career profile, records 3 and 5 the bracket results.
	 */
	private static void clearRecord(int recordId) {
		switch (recordId) {
		case 2: {
			resetCareerProfile();
			break;
		}
		case 3:
		case 5: {
			resetBracketResults();
			break;
		}
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("_tennis", false);
			rs.setRecord(recordId, new byte[0], 0, 0);
			rs.closeRecordStore();
		} catch (Exception ex) { }
	}
	/**
	 * Saves (isSave true) or loads one record by id, with a fixed byte layout per id; ids without
	 * a case only open and close the store. Returns false on any exception, leaving loaded fields
	 * as far as they were read.
	 */
	static boolean syncRecord(boolean isSave, int recordId) {
		boolean result = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("_tennis", true);
			switch (recordId) {
			case 2: {
				// Layout of 48 bytes: playStyle at 0, name at 1 to 6, selectedOptions at 7 to 12,
				// playerNationality, careerWeek, eventSlot and calendarScrollTop at 13 to 16, progress
				// as an int at 17, statLevels at 21 to 25, statPoints as shorts at 26 to 35, energy
				// at 36, careerStats at 37 to 42, ObjectCache.unlockedLevels at 43 to 47.
				byte[] tempData = new byte[48];
				if (isSave) {
					tempData[0] = playStyle;
					tempData[13] = playerNationality;
					tempData[14] = careerWeek;
					tempData[15] = eventSlot;
					tempData[16] = calendarScrollTop;
					tempData[36] = energy;
					writeInt(tempData, 17, progress);
					System.arraycopy(selectedOptions, 0, tempData, 7, 6);
					System.arraycopy(careerStats, 0, tempData, 37, 6);
					System.arraycopy(ObjectCache.unlockedLevels, 0, tempData, 43, 5);
					for (int i = 0; i < 5; ++i) {
						tempData[21 + i] = (byte)statLevels[i];
						writeShort(tempData, 26 + 2*i, (short)statPoints[i]);
					}
					// Characters are cast to single bytes, so only the low eight bits of each
					// survive; unused name bytes stay 0.
					for (int i = 0; i < nameInput.length(); ++i) {
						tempData[i + 1] = (byte)nameInput.charAt(i);
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
				} else {
					rs.getRecord(recordId, tempData, 0);
					StringBuffer tempStrBuff = new StringBuffer();
					for (int i = 0; i < 6; ++i) {
						tempStrBuff.append((char)tempData[i + 1]);
					}
					// trim drops characters at or below the space, which removes the zero bytes
					// left by names shorter than six characters.
					nameInput = tempStrBuff.toString().trim();
					playStyle = tempData[0];
					playerNationality = tempData[13];
					careerWeek = tempData[14];
					eventSlot = tempData[15];
					calendarScrollTop = tempData[16];
					energy = tempData[36];
					progress = readInt(tempData, 17);
					for (int i = 0; i < 5; ++i) {
						statLevels[i] = tempData[21 + i];
						statPoints[i] = readShort(tempData, 26 + 2*i);
						shownStatPoints[i] = statPoints[i];
					}
					System.arraycopy(tempData, 7, selectedOptions, 0, 6);
					System.arraycopy(tempData, 37, careerStats, 0, 6);
					System.arraycopy(tempData, 43, ObjectCache.unlockedLevels, 0, 5);
				}
				// cardNames slot 10 is the career player's own card, so it follows the name on
				// every save and load of this record.
				cardNames[10] = nameInput;
				break;
			}
			case 3:
			case 5: {
				// Layout of 64 bytes: careerDifficulty at 0, matchSettings at 1 to 5, eventId,
				// lastMatchResult and blockIndex at 6 to 8, slotCards at 9 to 16, cardTaken at 17 to
				// 27, slotNames pairs at 28 to 43, bracket rounds of 8, 4 and 2 at 44 to 57,
				// matchesWon, totalMatches, matchesPerBlock and activeSlot at 58 to 61, pointsPlayed
				// as a short at 62. Every int is cut to a byte, so it must fit in -128 to 127.
				byte[] tempData = new byte[64];
				if (isSave) {
					tempData[0] = (byte)careerDifficulty;
					tempData[6] = (byte)eventId;
					tempData[7] = (byte)lastMatchResult;
					tempData[8] = (byte)blockIndex;
					tempData[58] = (byte)matchesWon;
					tempData[59] = (byte)totalMatches;
					tempData[60] = (byte)matchesPerBlock;
					tempData[61] = (byte)activeSlot;
					writeShort(tempData, 62, pointsPlayed);
					System.arraycopy(cardTaken, 0, tempData, 17, 11);
					System.arraycopy(bracketScores[0], 0, tempData, 44, 8);
					System.arraycopy(bracketScores[1], 0, tempData, 52, 4);
					System.arraycopy(bracketScores[2], 0, tempData, 56, 2);
					for (int i = 0; i < 8; ++i) {
						if (i < 5) {
							tempData[1 + i] = (byte)matchSettings[i];
						}
						tempData[9 + i] = (byte)slotCards[i];
						tempData[28 + 2*i] = slotNames[i][0];
						tempData[28 + 2*i + 1] = slotNames[i][1];
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
					break;
				}
				rs.getRecord(recordId, tempData, 0);
				careerDifficulty = tempData[0];
				eventId = tempData[6];
				lastMatchResult = tempData[7];
				blockIndex = tempData[8];
				matchesWon = tempData[58];
				totalMatches = tempData[59];
				matchesPerBlock = tempData[60];
				activeSlot = tempData[61];
				pointsPlayed = readShort(tempData, 62);
				System.arraycopy(tempData, 17, cardTaken, 0, 11);
				System.arraycopy(tempData, 44, bracketScores[0], 0, 8);
				System.arraycopy(tempData, 52, bracketScores[1], 0, 4);
				System.arraycopy(tempData, 56, bracketScores[2], 0, 2);
				for (int i = 0; i < 8; ++i) {
					if (i < 5) {
						matchSettings[i] = tempData[1 + i];
					}
					slotCards[i] = tempData[9 + i];
					slotNames[i][0] = tempData[28 + 2*i];
					slotNames[i][1] = tempData[28 + 2*i + 1];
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
					// Only the flag of ObjectCache.currentDrill is saved or restored, so currentDrill
					// must already match the record being synced.
					tempData[10] = ObjectCache.unlockedLevels[ObjectCache.currentDrill];
					for (int i = 0; i < 5; ++i) {
						// Scores are stored divided by 10 in a short and multiplied back on load,
						// so 1234 comes back as 1230.
						writeShort(tempData, 0 + 2*i, (short)(ObjectCache.bestScores[i] / 10));
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
					break;
				}
				rs.getRecord(recordId, tempData, 0);
				ObjectCache.unlockedLevels[ObjectCache.currentDrill] = tempData[10];
				for (int i = 0; i < 5; ++i) {
					ObjectCache.bestScores[i] = readShort(tempData, 0 + 2*i) * 10;
				}
				break;
			}
			case 1: {
				byte[] tempData = new byte[7];
				if (isSave) {
					writeShort(tempData, 0, (short)playCount);
					for (int i = 0; i < 5; ++i) {
						tempData[2 + i] = (byte)optionSettings[i];
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
					break;
				}
				rs.getRecord(recordId, tempData, 0);
				playCount = readShort(tempData, 0);
				// Byte 2, optionSettings[0], is saved but skipped on load, so the sound choice
				// made at startup stays in force.
				for (int i = 0; i < 5; ++i) {
					if (i == 0) continue;
					optionSettings[i] = tempData[2 + i];
				}
				break;
			}
			case 4:
			case 6: {
				// Layout of 183 bytes: the flag at 0, four ints at 1 to 16, 20 matchStats ints at 17
				// to 96, setsWon at 97, gamesWon at 99 to 104, and gamePoints as 3 by 13 pairs
				// at 105 to 182.
				byte[] tempData = new byte[183];
				if (isSave) {
					tempData[0] = (byte)(Camera.useAltTable ? 1 : 0);
					writeInt(tempData, 1, Camera.points);
					writeInt(tempData, 5, Camera.maxGamesInSet);
					writeInt(tempData, 9, Camera.setIndex);
					writeInt(tempData, 13, Camera.gamesPlayed);
					System.arraycopy(Camera.setsWon, 0, tempData, 97, 2);
					for (int i = 0; i < 3; ++i) {
						System.arraycopy(Camera.gamesWon[i], 0, tempData, 99 + 2*i, 2);
						for (int j = 0; j < 13; ++j) {
							System.arraycopy(Camera.gamePoints[i][j], 0, tempData, 105 + i*26 + 2*j, 2);
						}
					}
					for (int i = 0; i < 20; ++i) {
						int i2 = i < 10 ? i : i - 10;
						// The first ten ints fill column 0 of matchStats and the next ten fill
						// column 1.
						writeInt(tempData, 17 + 4*i, Camera.matchStats[i2][i < 10 ? 0 : 1]);
					}
					rs.setRecord(recordId, tempData, 0, tempData.length);
				} else {
					rs.getRecord(recordId, tempData, 0);
					Camera.useAltTable = tempData[0] == 1;
					Camera.points = readInt(tempData, 1);
					Camera.maxGamesInSet = readInt(tempData, 5);
					Camera.setIndex = readInt(tempData, 9);
					Camera.gamesPlayed = readInt(tempData, 13);
					System.arraycopy(tempData, 97, Camera.setsWon, 0, 2);
					// Only entries up to setIndex and maxGamesInSet are restored. The remaining
					// entries keep whatever they held before.
					for (int i = 0; i <= Camera.setIndex; ++i) {
						System.arraycopy(tempData, 99 + 2*i, Camera.gamesWon[i], 0, 2);
						for (int j = 0; j < Camera.maxGamesInSet; ++j) {
							System.arraycopy(tempData, 105 + i*26 + 2*j, Camera.gamePoints[i][j], 0, 2);
						}
					}
					for (int i = 0; i < 20; ++i) {
						int i2 = i < 10 ? i : i - 10;
						Camera.matchStats[i2][i < 10 ? 0 : 1] = readInt(tempData, 17 + 4*i);
					}
				}
				// activeTable is chosen after both saving and loading, so it always follows
				// useAltTable.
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
		return false;
	}

	/**
	 * Starts a fade of frames calls to updateFade; closing true grows the bars, false shrinks
	 * them.
	 */
	public static void startFade(int frames, boolean closing) {
		fadeLength = frames;
		fadeClosing = closing;
		fadeStep = 0;
	}
	public static boolean updateFade() {
		// Returns true at once when no fade runs or while the game is suspended.
		if (fadeLength == 0 || suspended) return true;
		// The step size is divided out before multiplying: with fadeLength 8 the bars move 20 px
		// per call, and the call with fadeStep 7 draws 140 px and ends the fade.
		int n = 160 / fadeLength * fadeStep;
		if (!fadeClosing) {
			n = 160 - n;
		}
		// Two black bars, one down from the top and one up from the bottom, each n pixels tall.
		fillRect(0x000000, 0, 0, 240, n);
		fillRect(0x000000, 0, 320 - n, 240, n);
		if (++fadeStep == fadeLength) {
			fadeLength = 0;
			fadeStep = 0;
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

	/**
	 * Runs one frame: dispatches the current screen, then clears the frame's key edges and
	 * advances sceneCounter. Any Throwable is caught, so a failing frame skips the key reset and
	 * the counter step instead of ending the thread.
	 */
	protected final void paint(Graphics graphics) {
		if (inPaint) {
			return;
		}
		inPaint = true;
		GameCanvas.graphics = graphics;
		try {
			if (resumeTrack < 0 || soundEnabled) {
				dispatchState();
			} else {
				// Tracks 0 and 1 are not resumed; any other track restarts once with a fresh
				// repeat timer.
				if (resumeTrack != 0 && resumeTrack != 1) {
					startPlayer(resumeTrack, 1);
					repeatTimer = 0;
				}
				resumeTrack = -1;
				dispatchState();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			inPaint = false;
			return;
		}
		updateKeyState();
		// pauseTick is dropped once a later frame has passed it.
		if (pauseTick != 0 && sceneCounter > pauseTick) pauseTick = 0;
		if (!suspended) ++sceneCounter;
		inPaint = false;
	}

	/**
	 * Pauses only when soundEnabled is false; showNotify always resumes.
	 */
	protected final void hideNotify() {
		if (!soundEnabled) {
			suspendGame();
			pauseMusic();
		}
	}
	protected final void showNotify() {
		resumeGame();
	}
	static boolean consumeTap() {
		// Returns whether pauseTick was pending and clears it, so only one caller sees it set.
		pausePending = pauseTick != 0;
		pauseTick = 0;
		return pausePending;
	}
	/**
	 * Requests a collection and then sleeps 200 ms on the calling thread, which during paint
	 * delays the frame.
	 */
	public static void collectGarbage() {
		try {
			System.gc();
			Thread.sleep(200L);
		} catch (Exception ex) {}
	}
	private static void resetClip() {
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Handles the level list. In career mode the right label is hidden and back does nothing;
	 * outside career, back rebuilds the drill list and restores the focus pushed by
	 * updateDrillList. A pick loads that level, moves to state 33 and releases the players.
	 */
	private static void updateDrillLevelList() {
		byte n = (byte)updateList(true, careerMode ? -1 : 2, 3);
		needsRedraw = false;
		if (!careerMode && n == -2) {
			buildDrillList();
			popMenu();
		}
		if (n >= 0) {
			clearList();
			ObjectCache.load(n);
			screenState = 33;
			stopTrack(-1);
			releaseSound();
		}
	}
	/**
	 * A pick configures that drill; career mode then loads its default level and goes to state 35,
	 * otherwise the focus is pushed and state 31 builds the level list.
	 */
	private static void updateDrillList() {
		byte n = (byte)updateList(true, careerMode ? -1 : 2, 3);
		needsRedraw = false;
		if (!careerMode && n == -2) {
			enterMainMenu(true);
		}
		if (n >= 0) {
			clearList();
			ObjectCache.configure((byte)drillIds[n]);
			if (careerMode) {
				ObjectCache.load(ObjectCache.defaultIndex);
				screenState = 35;
				return;
			}
			screenState = 31;
			pushMenu();
		}
	}
	/**
	 * Returns animateSlide to its starting state and leaves it paused.
	 */
	public static void resetSlide() {
		paused = true;
		frameCounter = 0;
		currentScreen = 0;
		slideStep = 0;
	}
	/**
	 * Draws one frame of a line transition in a band starting at y height and ypos tall, with
	 * lines in color1 and, when color2 is not negative, a fill. A false b clears paused and draws
	 * two lines at the band edges growing in from the sides by 36 px per call. A true b draws only
	 * while not paused: the lines move toward the middle by ypos / 8 per call, then a centre line
	 * is drawn starting 80 px further right each call, and once it passes 240 the animation
	 * freezes.
	 */
	public static boolean animateSlide(int height, int ypos, int color1, int color2, boolean b) {
		// The band never starts above y 20.
		if (height < 20) height = 20;
		if ((paused &= b)) {
			return false;
		}
		if (currentScreen >= 240) {
			paused = true;
			if (!b) {
				frameCounter = 0;
				currentScreen = 0;
				slideStep = 0;
			}
		}

		graphics.setClip(0, height, 240, ypos + 1);
		graphics.setColor(color1);
		// Example: ypos 40 and b true move frameCounter through 5, 10, 15 and 20; from the fourth
		// call the centre line at height + 20 is drawn, and currentScreen reaches 240 after the
		// sixth.
		if (b && frameCounter <= (ypos >> 1) - 1) {
			frameCounter += ypos >> 3;
		}
		if (b && frameCounter >= (ypos >> 1) - 1) {
			graphics.drawLine(currentScreen, height + ypos / 2, 240, height + ypos / 2);
			currentScreen += 80;
		} else {
			graphics.drawLine(0, height + frameCounter, slideStep * 36, height + frameCounter);
			graphics.drawLine(240 - slideStep * 36, height + ypos - frameCounter, 240, height + ypos - frameCounter);
		}
		if (slideStep > 6 && color2 >= 0) {
			fillRect(color2, 0, height + 1 + frameCounter, 240, ypos - 1 - frameCounter * 2);
		}
		++slideStep;
		resetClip();
		// After each call slideStep has grown by one, so this first holds on the seventh call,
		// when 7 * 36 = 252.
		if (240 <= slideStep * 36) {
			return true;
		}
		return false;
	}

	private static void fillBackground(int color) {
		fillRect(color, 0, 0, 240, 320);
	}

	private static void runStartupIntro() {
		System.out.println("11111111111111");
		updateStartup(graphics);
	}

	/**
	 * Runs the loader behind the splash; the first two frames only clear the screen, then each
	 * frame advances loadStep and draws the bar at y 296.
	 */
	private static void updateSplash() {
		if (splashFrames < 2) {
			splashFrames++;
			fillBackground(0);
			return;
		}
		int progress = loadStep();
		if (needsRedraw) {
			fillBackground(0);
		}
		// once loading is done and the splash has shown for three seconds, move on
		if (progress == -1 && System.currentTimeMillis() - lastFlashTime >= 3000L) {
			collectGarbage();
			// Sound is on (0) when the startup prompt chose it, and the title music then starts as
			// track 5.
			optionSettings[0] = startupSoundOn ? 0 : 1;
			iconAtlas.init(0);
			needsRedraw = true;
			screenState = 4;
			if (optionSettings[0] == 0) {
				stopTrack(-1);
				playTrack(5, 1);
			}
			needsRedraw = true;
			return;
		}
		drawProgressBar(296, progress);
		needsRedraw = true;
	}

	/**
	 * Asks whether to play sound. Mask 0x1c020 covers key codes -6 and -7, FIRE and key 5; every
	 * one of them except key code -7 (0x8000) turns sound on.
	 */
	private static void updateSoundPrompt() {
		if (needsRedraw) {
			fillBackground(0);
			smallFont.setPalette(0);
			smallFont.drawString(graphics, getText(1, 1), 120, 160, 3);
			drawSoftKeys(6, 5, false);
			needsRedraw = false;
		}
		if ((pressedKeys & 0x1c020) != 0) {
			optionSettings[0] = (pressedKeys & 0x14020) != 0 ? 0 : 1;
			iconAtlas.init(0);
			needsRedraw = true;
			screenState = 4;
			if (optionSettings[0] == 0) {
				stopTrack(-1);
				playTrack(5, 1);
			}
		}
	}

	/**
	 * Starts a loading run from step 0; with a target of 0 or more the screen becomes 8, the
	 * loading screen, which switches to the target once the loader returns -1.
	 */
	public static void startLoading(int targetState) {
		suspended = false;
		clearKeyState();
		loaderStep = 0;
		needsRedraw = true;
		// A negative target keeps the current screenState and loadTargetState.
		if (targetState >= 0) {
			loadTargetState = targetState;
			screenState = 8;
		}
		setMenuFontSpacing(2);
		collectGarbage();
		savedChoice = 0;
	}

	/**
	 * Reads entry resourceId into a new ItemList, first opening name (cached when flag is set) if
	 * given, otherwise reading from the file already open. closeAfter closes the whole file;
	 * otherwise only this entry is released, so later entries of the same file can still be read.
	 * In streamed mode entries must be requested in increasing order.
	 */
	public static ItemList loadSprite(String name, boolean flag, int resourceId, boolean closeAfter) {
		if (name != null) {
			loadData(name, flag);
		}
		byte[] data = readEntry(resourceId, null);
		if (closeAfter) {
			closeStream();
		} else {
			releaseEntry(resourceId);
		}
		ItemList sprite = new ItemList();
		sprite.load(data, 0);
		return sprite;
	}

	public static void buildFontImages(int state) {
		smallFont.init(state);
		nameFont.init(state);
		titleFont.init(state);
		menuFont.init(state);
		ballSprite.init(state);
		iconLayer.init(state);
	}

	public static void releaseFontImages() {
		nameFont.release(true);
		titleFont.release(true);
		smallFont.release(true);
		menuFont.release(true);
		ballSprite.release(true);
		iconLayer.release(true);
		descriptionFont.release(true);
	}

	public static void setMenuFontSpacing(int delta) {
		// Does nothing before menuFont is loaded.
		if (menuFont != null) {
			menuFont.reset();
			menuFont.setLineSpacing(menuFont.getLineSpacing() + delta);
		}
	}

    /**
     * Runs one step of resource loading.
     *
     * @return the progress in percent, or -1 when loading is finished
     */
    private static int loadStep() 
    {
        switch (loaderStep) {
            case 1:
                // Step 1 only works during the startup splash (screen 2): it opens the first data
                // file cached, decodes every table from it and commits the sprite read from it.
                if (screenState == 2) {
                    dialogLayer = loadSprite("/it", true, 1, false);
                    loadAllTables();
                    closeStream();
                    ItemList.commit();
                }
                break;
            case 3:
                ItemList.setColorFilter(new int[]{128});
                loadData("/d2", true);
                // Each text file is decoded once and kept; a later loading run only frees the
                // entries again.
                if (textChunks[0] == null) {
                    setTextData(0, readEntry(2, null), readEntry(3, null));
                    surnames = getTextRange(0, 40, 54);
                    givenNames = getTextRange(0, 55, 69);
                }
                releaseEntry(3);
                releaseEntry(2);
                if (textChunks[1] == null) {
                    setTextData(1, readEntry(0, null), readEntry(1, null));
                    loadSortedLabels();
                }
                releaseEntry(1);
                releaseEntry(0);
                break;
            case 5:
                // The background sprite is kept across runs; palette 0 is used at startup and 1
                // afterwards, matching the switch to palette 1 in updateTitleScreen.
                if (backgroundSprite == null) {
                    backgroundSprite = loadSprite(null, false, 4, false);
                }
                backgroundSprite.setPalette(screenState == 2 ? 0 : 1);
                releaseEntry(4);
                break;
            case 7:
                // Painted once into a full-screen image that the menus then redraw from.
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(240, 320);
                    backgroundSprite.paintFrame(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
                    needsRedraw = true;
                }
                break;
            case 9:
                // The fonts share data arrays: nameFont, titleFont and menuFont reuse entry 5 read
                // for smallFont, and iconLayer reuses entry 10 read for ballSprite.
                if (smallFont == null) {
                    smallFont = loadSprite(null, false, 6, false);
                    smallFont.data = readEntry(5, null);
                    releaseEntry(5);
                    smallFont.build();
                    nameFont = loadSprite(null, false, 7, false);
                    nameFont.data = smallFont.data;
                    nameFont.build();
                    titleFont = loadSprite(null, false, 8, false);
                    titleFont.data = smallFont.data;
                    titleFont.build();
                    menuFont = loadSprite(null, false, 9, false);
                    menuFont.data = smallFont.data;
                    setMenuFontSpacing(1);
                    ballSprite = loadSprite(null, false, 11, false);
                    ballSprite.data = readEntry(10, null);
                    releaseEntry(10);
                    iconLayer = loadSprite(null, false, 12, false);
                    iconLayer.data = ballSprite.data;
                    // Only the first menuFont is kept here; menuFont itself is then pointed
                    // at smallFont.
                    if (descriptionFont == null) {
                        descriptionFont = menuFont;
                    }
                    menuFont = smallFont;
                    break;
                }
                // fonts already loaded: drop their entries and skip ahead
                for (int entry = 5; entry <= 14; entry++) {
                    releaseEntry(entry);
                }
                // The increment at the end turns 12 into 13, so the next call runs step 13 and
                // step 11 is not run again.
                loaderStep = 12;
                break;
            case 11:
                iconAtlas = loadSprite(null, false, 13, false);
                bigFont = loadSprite(null, false, 14, false);
                break;
            case 13:
                {
                    titleFont.setPalette(0);
                    buildFontImages(0);
                    iconAtlas.init(0);
                    bigFont.init(0);
                    // Builds the choice labels for the match and option menus; rows 2 and 3 are
                    // the numbers 2 to 6 and the numbers 1 and 3, and optionSettingValues shares
                    // three rows with matchSettingValues.
                    matchSettingValues = new String[5][];
                    matchSettingValues[0] = getTextRange(1, 91, 92);
                    matchSettingValues[1] = getTextRange(1, 94, 96);
                    matchSettingValues[2] = new String[5];
                    for (int value = 2; value <= 6; value++) {
                        matchSettingValues[2][value - 2] = String.valueOf(value);
                    }
                    matchSettingValues[3] = new String[2];
                    // value / 2 puts 1 at index 0 and 3 at index 1.
                    for (int value = 1; value <= 3; value += 2) {
                        matchSettingValues[3][value / 2] = String.valueOf(value);
                    }
                    matchSettingValues[4] = getTextRange(1, 98, 100);
                    optionSettingValues = new String[5][];
                    optionSettingValues[0] = getTextRange(0, 18, 19);
                    optionSettingValues[1] = matchSettingValues[2];
                    optionSettingValues[2] = matchSettingValues[3];
                    optionSettingValues[3] = matchSettingValues[1];
                    optionSettingValues[4] = getTextRange(1, 105, 106);
                    // Steps 13, 15 and 17 each paint court frame 9 into one preview with palettes
                    // 0, 1 and 2, reopening the file each time because each loadSprite call here
                    // closes it.
                    courtImages[0] = Image.createImage(125, 65);
                    ItemList sprite;
                    (sprite = loadSprite("/d3", false, 0, true)).paintFrame(courtImages[0].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 15:
                {
                    courtImages[1] = Image.createImage(125, 65);
                    ItemList sprite;
                    (sprite = loadSprite("/d3", false, 0, true)).setPalette(1);
                    sprite.paintFrame(courtImages[1].getGraphics(), 9, 0, 0, 0, 0, 0);
                    break;
                }
            case 17:
                {
                    courtImages[2] = Image.createImage(125, 65);
                    ItemList sprite;
                    (sprite = loadSprite("/d3", false, 0, true)).setPalette(2);
                    sprite.paintFrame(courtImages[2].getGraphics(), 9, 0, 0, 0, 0, 0);
                    closeStream();
                    break;
                }
            case 19:
                // Trophy 0 opens the file cached, trophies 1 to 3 read from it, and trophy 4
                // closes it.
                trophySprites = new ItemList[5];
                trophySprites[0] = loadSprite("/st", true, 0, false);
                for (int index = 1; index < 5; index++) {
                    trophySprites[index] = loadSprite(null, false, index, index >= 4);
                }
                break;
            case 23:
                effectPlayer = loadSprite("/s3", true, 0, true);
                effectPlayer.setMode(4);
                effectPlayer.init(0);
                break;
            case 25:
                loadLayer = loadSprite("/s4", true, 0, true);
                loadLayer.setMode(4);
                loadLayer.init(0);
                // iconSprite is loaded once; setPortraitColors then needs effectPlayer, loadLayer
                // and iconSprite, all set by this point.
                if (iconSprite == null) iconSprite = loadSprite("/s1", false, 6, true);
                setPortraitColors(0, 0);
                break;
            case 27:
                // Builds the music players; their track types depend on loadTargetState at this
                // moment.
                startSound();
                break;
            default:
                collectGarbage();
                break;
        }
        // Loading only ends once step 27 has run. On screen 8 it also waits until the current tip
        // has been shown for three seconds. Until then, later calls run only the
        // garbage-collecting default branch and report over 100 percent, which updateLoadingScreen
        // caps.
        if (loaderStep >= 27 && (screenState != 8 || System.currentTimeMillis() - lastFlashTime > 3000L)) 
        {
            return -1;
        }
        if (screenState == 8 && loaderStep >= 3) 
        {
            if (loaderStep == 3) 
            {
                // During the first three plays the first tip is always tip 0; after that it is
                // random among 0 to 4.
                if (playCount <= 3) 
                {
                    cursorColumn = 0;
                } 
                else 
                {
                    cursorColumn = randomRange(0, 4);
                }
                needsRedraw = true;
                lastFlashTime = System.currentTimeMillis();
            } 
            else if (loaderStep == 16) 
            {
                // keep the current tip on screen for at least three seconds
                if (System.currentTimeMillis() - lastFlashTime > 3000L) 
                {
                    if (forceLastTip != 0) 
                    {
                        // A nonzero forceLastTip, set by updateMatch, forces text 142 instead of
                        // a random tip.
                        cursorColumn = 5;
                    } 
                    else 
                    {
                        // This picks a tip different from the one on screen. The loop only ends
                        // once randomRange returns another value.
                        int previous = cursorColumn;
                        while (previous == cursorColumn) 
                        {
                            cursorColumn = randomRange(0, 4);
                        }
                    }
                    needsRedraw = true;
                    lastFlashTime = System.currentTimeMillis();
                } 
                else 
                {
                    // Holds the loader at step 16: the decrement cancels the increment below, so
                    // the next call runs only the garbage-collecting default until the tip has
                    // been shown for three seconds.
                    loaderStep--;
                }
            }
        }

        if (needsRedraw && screenState != 2) 
        {
            // Redraws the loading screen with its title and, on screen 8, the tip text 137 +
            // cursorColumn.
            drawScreen(getText(0, 20), -1, -1);
    
            if (screenState == 8 && loaderStep >= 3) 
            {
                showMessage(getText(1, 137 + cursorColumn), false);
            }
        }
        // Each call advances one step, so the odd cases do the loading and the even ones only
        // collect garbage. For example, loaderStep 13 returns 14*100/27 = 51, and 26 returns
        // exactly 100.
        return ++loaderStep * 100 / 27;
    }

    /**
     * Releases the resources of the menu screens so they can be collected.
     */
    private static void clearCaches() {
        backgroundImage        = null;
        matchSettingValues    = optionSettingValues  = null;
        // Text file 1 is cleared, so loadStep step 3 decodes it again on the next run.
        clearTextData(1);
    
        effectPlayer = null; loadLayer = null;
    
        for (int i = 0; i < courtImages.length; i++) courtImages[i] = null;
        trophySprites = null;
        ItemList.purge();
        releaseFontImages();
        // bigFont and iconAtlas are released without a null check, so they must have been loaded
        // by this time.
        bigFont.release(true);
        iconAtlas.release(true);
        firstCursor    = null;
        secondCursor = null;
        thirdCursor = null;
        fourthCursor     = null;
    }

    /**
     * Makes a portrait cursor with no source; animatePortraitIdle sees the null source and starts
     * it on effectPlayer item 0 with a random wait.
     */
    private static ItemCursor createPanel() {
        ItemCursor cursor;
        animatePortraitIdle(cursor = new ItemCursor(null, 0, 0));
        return cursor;
    }

    /**
     * Opens player select with the ten cards (texts 53 to 62) as a list moved by left and right;
     * four portrait cursors are made and every doubles pick is cleared.
     */
    private static void enterPlayerSelect() {
        setupList(2, getTextRange(1, 53, 62), getText(1, 30), null);
        firstPick = -1;
    
        // Set after setupList, which resets the focus to 0.
        focusIndex = 2;
        firstCursor    = createPanel();
        secondCursor = createPanel();
        thirdCursor = createPanel();
        fourthCursor     = createPanel();
        setPortraitColors(focusIndex, 0);
    
        for (int i = 0; i < 4; i++) {
            draftPicks[i] = -1;
        }
    
        screenState = 13;
        needsRedraw = true;
    }

    private static void enterCourseSelect() 
    {
        setupList(2, getTextRange(1, 53, 62), getText(1, 30), null);
    
        // activeSlot -1 leaves the player's slot to be chosen later by fillBracket or the custom
        // draw.
        activeSlot = -1; focusIndex = 2;
    
        // Column 4 of the event row is used for doubles, column 3 otherwise.
        initBracket(eventTable[eventId][isDoubles() ? 4 : 3]);
        firstCursor = createPanel();
        setPortraitColors(focusIndex, 0);
        // Event 13 skips the player select and goes to the custom draw, state 15.
        if (eventId != 13) enterPlayerSelect();
        else screenState = 15;
        marqueeOffset = 0;
        needsRedraw = true;
    }

    private static void enterBracketScreen(boolean saveRecords) {
        screenState = 18;
    
        // Which records are synced and cleared depends on careerMode.
        if (saveRecords) {
            if (careerMode) {
                syncRecord(true, 2);
                syncRecord(true, 3);
                clearRecord(4);
            } else {
                syncRecord(true, 5);
                clearRecord(6);
            }
        }
    
        // Column 5 of the event row selects the trophy sprite and column 6 its palette. trophySprites
        // must be loaded by loadStep step 19, since clearCaches nulls it.
        trophySprites[eventTable[eventId][5]].setPalette(eventTable[eventId][6]);
        needsRedraw = true;
        clearKeyState();
    }

    /**
     * Opens the settings screen (26); the menu edits optionSettings directly, and
     * updateSettingsMenu saves it to record 1 on leaving.
     */
    private static void openSettingsMenu() {
        // There is one size per row, matching the five labels and the five rows of optionSettingValues.
        int[] menuSizes = {0x6a, 0x28, 0x28, 0x72, 0x40};
        setMenu(new String[]{
                        getText(1, 102), getText(1, 87), getText(1, 88),
                        getText(1, 86), getText(1, 103)},
                optionSettingValues, optionSettings, menuSizes, 0, null);
    
        screenState   = 26;
        focusIndex = 0;
        needsRedraw  = true;
    }

    /**
     * Opens match setup (12) after copying the saved options into matchSettings slots 1 to 3.
     */
    private static void openMatchSetup() {
        screenState = 12;
    
        matchSettings[1] = optionSettings[3];
        matchSettings[2] = optionSettings[1];
        matchSettings[3] = optionSettings[2];
    
        int[] menuOffsets = null, menuOptions = null, menuSizes = null;
        String[] menuLabels0 = null;
        String[][] menuValues = null;
    
        // Only menu actions 4 and 6 build a menu; any other value passes nulls to setMenu.
        if (menuAction == 4) {
            // Action 4 edits matchSettings in place through setMenu.
            menuSizes = new int[]{0x73, 0x73, 0x28, 0x28, 0x9c};
            menuLabels0 = getTextRange(1, 85, 89);
            menuValues = matchSettingValues;
            menuOptions = matchSettings;
        } else if (menuAction == 6) {
            // Action 6 adds an event row 0 before the five match rows and edits a six-entry copy,
            // which updateMatchSetup copies back into matchSettings.
            menuSizes = new int[]{0xe4, 0x73, 0x73, 0x1e, 0x1e, 0x9c};
            menuLabels0 = new String[6];
            menuLabels0[0] = null;
            System.arraycopy(getTextRange(1, 85, 89), 0, menuLabels0, 1, 5);
    
            menuValues = new String[6][];
            menuValues[0] = getTextRange(1, 144, 148);
            System.arraycopy(matchSettingValues, 0, menuValues, 1, 5);
    
            menuOptions = new int[6];
            menuOptions[0] = 0;
            // This mode always uses the row of event 0.
            eventId = 0;
            matchSettings[2] = eventTable[eventId][1];
            matchSettings[3] = eventTable[eventId][2];
            matchSettings[4] = eventTable[eventId][0];
            System.arraycopy(matchSettings, 0, menuOptions, 1, 5);
    
            // Rows 3 to 5 start locked because event 0's values fill them.
            menuOffsets = new int[]{3, 4, 5};
        }
    
        setMenu(menuLabels0, menuValues, menuOptions, menuSizes, 0, menuOffsets);
        needsRedraw = true;
    }

    /**
     * Clears the generated opponent and partner names (-1 means the card's own name is shown) and
     * the last result, and resets matchSettings.
     */
    private static void resetSelections() 
    {
        opponentSurname = -1; opponentGivenName = -1; partnerSurname = -1; partnerGivenName = -1; opponentPartnerSurname = -1;
        opponentPartnerGivenName = -1;
        lastMatchResult = 0;
        resetMatchSettings();
    }

    /**
     * Shows the ten main menu rows, moved by up and down; with restartMusic, track 5 is restarted
     * only if it is not already playing.
     */
    private static void enterMainMenu(boolean restartMusic) 
    {
        resetSelections();
        screenState = 7;
        secondCursor = null;
        firstCursor = null;
    
        setupList(1, getTextRange(1, 5, 14), getText(1, 3), null);
        // A menuStackDepth of 1 leaves a pushed cursor, which is popped here.
        if (menuStackDepth == 1) popMenu();
        menuStackDepth = 0;
        needsRedraw = true;
        if (restartMusic) {
            if (!isTrackPlaying(5)) {
                stopTrack(-1);
                playTrack(5, 1);
                clearKeyState();
            }
        } else {
            clearKeyState();
        }
    }

    private static void openAboutScreen() {
        screenState   = 37;
        needsRedraw = true;
    }

    /**
     * Lists five drills (texts 17 to 21) with drillIds 0 to 4 in the same order and moves to state
     * 30.
     */
    private static void buildDrillList() {
        String[] labels = new String[5];
        drillIds   = new int[5];
        labels[0]      = getText(1, 17);
        drillIds[0]  = 0;
        labels[1]      = getText(1, 18);
        drillIds[1]  = 1;
        labels[2]      = getText(1, 19);
        drillIds[2]  = 2;
        labels[3]      = getText(1, 20);
        drillIds[3]  = 3;
        labels[4]      = getText(1, 21);
        drillIds[4]  = 4;
        setupList(1, labels, getText(1, 16), null);
        screenState = 30;
        needsRedraw = true;
        clearKeyState();
    }

    /**
     * Shows the five level rows (texts 24 to 28) on state 32, with the rows computed below
     * skipped.
     */
    private static void buildLevelList() {
        int[] indices = null;
        byte minIdx = ObjectCache.maxIndex, maxIdx = ObjectCache.unlockedLevel;
        // The list gets the indices between unlockedLevel and maxIndex, both ends excluded. For
        // example, maxIndex 7 and unlockedLevel 3 give {4, 5, 6}; with no gap, null is passed.
        if (minIdx - 1 > maxIdx) {
            indices = new int[minIdx - 1 - maxIdx];
            for(int j = maxIdx + 1; j < minIdx; j++) indices[j - maxIdx - 1] = j;
        }
        setupList(1, getTextRange(1, 24, 28), getText(1, 23), indices);
        screenState   = 32;
        needsRedraw = true;
    }

    /**
     * Frees menu resources, the object cache and the players before the match loads;
     * startLoading(10) makes updateLoadingScreen step Camera until it returns -1, then state 10
     * hands over to state 11.
     */
    private static void startMatch() {
        clearCaches();
        objectCache = null;
        stopTrack(-1);
        releaseSound();
        collectGarbage();
        if (camera == null) camera = new Camera();
        // The camera surface is copied from matchSettings[4] before entering screen 10.
        Camera.surface = matchSettings[4];
        startLoading(10);
    }

    /**
     * Opens the appearance creator (21) with a portrait coloured from selectedOptions and arrow
     * cursors for the option rows.
     */
    private static void enterPlayerCreator()
    {
        thirdCursor   = new ItemCursor(effectPlayer, 3, 0);
        fillPalette(palette, selectedOptions);
        thirdCursor.source.setColors(palette, 0, null);
        createArrowCursors();
    
        // optionCursors is built only once. The first row's count follows the labels array length.
        if (optionCursors == null) {
            optionCursors = new byte[8][2];
            optionCursors[0][1] = (byte) nationalityNames.length;
            optionCursors[1][1] = 3;
    
            for (int i = 8; i < optionCursors.length; i++) {
                optionCursors[2][1] = 1;
            }
        }
    
        // Choices are reset only when the caller is on screen 7.
        if (screenState == 7) {
            for (int i = 0; i < optionCursors.length; i++) {
                optionCursors[i][0] = 0;
            }
        }
    
        focusIndex = 0;
        reachedLastRow    = false;
        inConfirm     = false;
        screenState = 21;
        needsRedraw = true;
    }

    /**
     * Opens the career calendar (22) with the player's portrait and the two scroll arrows from
     * iconAtlas, closes any dialog and saves record 2.
     */
    private static void enterCalendar() {
        thirdCursor   = new ItemCursor(effectPlayer, 3, 0);
        fillPalette(palette, selectedOptions);
        thirdCursor.source.setColors(palette, 0, null);
    
        firstCursor = new ItemCursor(iconAtlas, 5, 0);
        secondCursor = new ItemCursor(iconAtlas, 6, 0);
    
        focusIndex    = 0;
        confirmState  = -1;
        calendarDialog  = -1;
        screenState   = 22;
        // Scrolls so the current week is the third row shown; at week 0 this gives -2.
        calendarScrollTop = (byte) (careerWeek -2);
        needsRedraw   = true;
    
        syncRecord(true, 2);
    }

    /**
     * Draws a five-pointed outline whose arm lengths come from starData,
     * filled grey first when drawn in the highlight colour.
     */
    private static void drawStar(int[] starData, int amp, int cx, int cy, int colorOuter) 
    {
        // Example: arms of 6 with amp 20 put the top point 24 px above the centre, the lower
        // points 14 px to the sides and 19 px down, and the upper side points 19 px to the sides
        // and 7 px up.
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
        // Three triangles fanned from the lower right point cover the whole outline;
        // drawStatsPanel uses 0xf57703 for its all-6 scale.
        if (0xf57703 == colorOuter)
        {
            graphics.setColor(0x838383);
            graphics.fillTriangle(p0x, p0y, p3x, p3y, p2x, p2y);
            graphics.fillTriangle(p0x, p0y, p2x, p2y, p4x, p4y);
            graphics.fillTriangle(p0x, p0y, p4x, p4y, p1x, p1y);
        }
        graphics.setColor(colorOuter);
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
        palette[0] = 0xff00ff;
        palette[1] = 0x81000000;
        int i;
        int count = layerCache.length;
        boolean loadedNext = false;
    
        // Only the six cached layers are filled. The seventh row of paletteRanges is not used here.
        for (i = 0; i < count; i++) {
            if (layerCache[i] == null) {
                if (!loadedNext) {
                    // The layer file is opened once for all missing layers and closed after the
                    // loop; layer i is its entry i.
                    loadData("/s1", false);
                    loadedNext = true;
                }
                layerCache[i] = new ItemList();
                layerCache[i].load(readEntry(0 + i, null), 0);
            }
    
            // Example: layer 0 copies six colours into palette indices 2 to 7, and layer 3 two
            // colours into 25 and 26.
            int startIdx = paletteRanges[i][0];
            int segmentSize = paletteRanges[i][1];
    
            System.arraycopy(layerCache[i].getColors(states[i]), 0, palette, startIdx, segmentSize);
        }

        if (loadedNext) closeStream();
    }

    /**
     * Runs on screen 8: advances whichever loader belongs to loadTargetState and draws the
     * progress bar at y 293.
     */
    private static void updateLoadingScreen() 
    {
        int progress;
        switch (loadTargetState) {
            // loadTargetState picks the loader: 10 steps the camera, 36 the object cache, and anything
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
        // On -1 the screen switches to the state that started the loading, taken from loadTargetState.
        if (progress == -1) {
            clearList();
            screenState = loadTargetState;
            setMenuFontSpacing(1);
            clearKeyState();
        } else if (progress > 100) {
            progress = 100;
        }
        drawProgressBar(293, progress);
        needsRedraw = false;
    }

    /**
     * Shows the title background with blinking text until key 5 or FIRE, whose masks both include
     * 0x20. Leaving frees dialogLayer, repaints the stored background with palette 1 for the menus
     * and loads record 1 if it holds data.
     */
    private static void updateTitleScreen() {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // The text shows for six frames and hides for six, about half a second each at twelve
        // frames a second.
        if ((sceneCounter % 12 < 6)) {
            smallFont.setPalette(0);
            smallFont.drawString(graphics, getText(0, 7), 120, 305, 3);
    
        }
        needsRedraw = false;
        if (((pressedKeys & 0x20) != 0)) {
            dialogLayer.release(true);
            dialogLayer = null;
            backgroundSprite.setPalette(1);
            backgroundSprite.paintFrame(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
    
            resetClip(); collectGarbage();
            enterMainMenu(false);
            if (hasRecord(1)) syncRecord(false, 1);

        }
    }

    /**
     * Runs the match each frame; nextScreen returns -1 while it continues, after which the camera
     * is released and its returned state becomes the screen.
     */
    private static void updateMatch() {
        int value;
        if ((value = camera.nextScreen()) == -1) return;
        // forceLastTip decides whether the loading screen later forces text 142.
        if (matchSettings[1] != 2 && Camera.humanWon && Camera.setsWon[1] == 0)
            forceLastTip = 1;
        else
            forceLastTip = 0;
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
                // Screen 1 runs once: it loads the first sprites, resets the loader without
                // changing screen, and moves to the intro on 40, which later hands over to the
                // splash on 2.
                logoLayer = loadSprite("/d2", true, 15, true);
                mainSprite = loadSprite("/it", true, 0, false);
                mainSprite.buildImages(0, 0, -1, -1);
                startLoading(-1);
                lastFlashTime = System.currentTimeMillis();
                needsRedraw = true;
                screenState = 40;
                return;
            case 2:
                updateSplash();
                return;
            case 3:
                updateSoundPrompt();
                return;
            case 4:
                updateTitleScreen();
                return;
            case 5:
                startLoading(6);
                return;
            case 6:
                enterMainMenu(true);
                break;
            case 7:
                break;
            case 8:
                updateLoadingScreen();
                return;
            case 9:
                if (updateHelpMenu() == -1) {
                    enterMainMenu(false);
                    return;
                }
                return;
            case 10:
                // State 10 follows the loading screen once Camera has finished loading; the next
                // frame runs the match.
                screenState = 11;
                return;
            case 11:
                updateMatch();
                return;
            case 12:
                updateMatchSetup();
                return;
            case 13:
                updatePlayerSelect();
                return;
            case 14:
                updateNewOrContinueMenu(5);
                return;
            case 15:
                updateCustomDraw();
                return;
            case 16:
                startLoading(17);
                return;
            // Falls through, so the bracket is also drawn in the frame it is entered.
            case 17:
                enterBracketScreen(true);
            case 18:
                updateBracketScreen();
                return;
            case 19:
                updateNewOrContinueMenu(2);
                return;
            case 20:
                drawNameEntry();
                return;
            case 21:
                updatePlayerCreator();
                return;
            case 22:
                updateCalendar();
                return;
            case 23:
                startLoading(24);
                return;
            case 24:
                updateEventRewardScreen();
                return;
            case 25:
                updateProfileScreen();
                return;
            case 26:
                updateSettingsMenu();
                return;
            case 29:
                // Falls through into the list update, so the list is built and handled in one
                // frame; 31 into 32 works the same way.
                buildDrillList();
            case 30:
                updateDrillList();
                return;
            case 31:
                buildLevelList();
            case 32:
                // 49 is the key code of the "1" key. It unlocks every level and returns to state 31 so
                // the list is rebuilt.
                if (keyCodeHistory == 49) {
                    savedChoice = keyCodeHistory;
                    ObjectCache.unlockedLevel = 4;
                    screenState = 31;
                }
                updateDrillLevelList();
                return;
            case 33:
                screenState = 35;
                return;
            case 35:
                // Caches and the camera are dropped only when the object cache retries are 0.
                if (ObjectCache.retries == 0) {
                    clearCaches();
                    camera = null;
                    collectGarbage();
                }
                stopTrack(-1);
                startLoading(36);
                if (objectCache == null) {
                    objectCache = new ObjectCache();
                    return;
                }
                return;
            case 36:
                // The object cache returns the next state each frame; a state below 29 means it is
                // leaving, so memory is collected and the forced tip cleared.
                screenState = objectCache.nextScreen();
                if (screenState < 29) {
                    collectGarbage();
                    forceLastTip = 0;
                }
                return;
            case 37:
                updateAboutScroll();
                return;
            case 40:
                runStartupIntro();
                return;
            case 100:
                updateExitScreen(graphics);
                return;
            default:
                return;
        }
        // Reached only from states 6 and 7: the main menu clears careerMode and runs.
        careerMode = false;
        updateMainMenu();
    }

    /**
     * Draws the attributes help page; returns -1 once the confirm key is pressed, else 0.
     */
    private static int runAttributesPage() 
    {
        if (needsRedraw) 
        {
            drawBackground();
            drawHeader(getText(0, 70), 2, -1, null);
            // The line spacing is raised for this page and lowered again below, so other screens
            // keep their spacing.
            smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
            smallFont.setPalette(0);
            smallFont.drawWrapped(graphics, getText(0, 71), 120, 65, 17, 214);
            smallFont.setPalette( 1 );
            smallFont.drawWrapped( graphics, getText(0,72), 103, 122, 0 );
            smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
        }
        if ((pressedKeys & 0x8000) != 0) 
        {
            smallFont.setPalette(0);
            return -1;
        }
        needsRedraw = false;
        return 0;
    }

    /**
     * Help page 1: two wrapped texts (77 and 79) drawn once, until back returns -1.
     */
    private static int runRulesPage() {
        if (needsRedraw) {
            drawBackground();
            drawHeader(getText(0, 75), 2, -1, null);
            // The line spacing is raised for this page only and lowered again within the same
            // repaint.
            smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
            smallFont.setPalette(1);
            smallFont.drawWrapped(graphics, getText(0, 77), 13, 81, 0, 214);
            smallFont.setPalette(1);
            smallFont.drawWrapped(graphics, getText(0, 79), 13, 153, 0);
            smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
        }
        // Back restores palette 0 before leaving. needsRedraw is cleared only while the page
        // stays open, so it is drawn once.
        if ((pressedKeys & 0x8000) != 0) {
            smallFont.setPalette(0);
            return -1;
        }
        needsRedraw = false;
        return 0;
    }

    /**
     * Help page 2: one centred wrapped text drawn once, until back (key code -7) returns -1.
     */
    private static int runTipsPage() {
        if (needsRedraw) {
            drawBackground();
            drawHeader(getText(0, 76), 2, -1, null);
            smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
            smallFont.setPalette(1);
            smallFont.drawWrapped(graphics, getText(0, 78), 120, 122, 3);
            smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
        }
        if ((pressedKeys & 0x8000) != 0) {
            smallFont.setPalette(0);
            return -1;
        }
        needsRedraw = false;
        return 0;
    }

    /**
     * Sets up a four-row menu without values, so confirming a row returns its index from drawMenu;
     * setMenu also creates the arrow cursors runPagedGuide animates. Opened from any screen but
     * the main menu, screenState is kept and updateHelpMenu draws only the header over it.
     */
    public static void openHelpMenu() {
        setMenu(new String[]{getText(0, 75), getText(0, 76), getText(0, 26), getText(0, 70)}, new String[][]{null, null, null, null},
                new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0}, 0, null);
        subScreen = 0;
        if (screenState == 7) {
            screenState = 9;
        }
        needsRedraw = true;
    }

    public static int updateHelpMenu() {
        int result = 0;
        if (subScreen == 0) {
            if (needsRedraw) {
                if (screenState == 9) {
                    drawScreen(getText(0, 73), 2, 3);
                } else {
                    drawHeader(getText(0, 73), 2, 3, null);
                }
            }
            int choice;
            // The menu is 240 px wide on screen 9 and 176 px elsewhere.
            if ((choice = drawMenu(-1, 150, 20, screenState == 9 ? 240 : 176, needsRedraw)) == -2) {
                subScreen = 0;
                clearMenu();
                return -1;
            }
            // Menu entries 0..3 open sub-pages 1..4. Any value above 3 falls through to
            // runAttributesPage.
            if (choice >= 0) {
                subScreen = choice + 1;
                needsRedraw = true;
                return 0;
            }
            // needsRedraw is cleared here only in state 9.
            if (screenState == 9) {
                needsRedraw = false;
            }
        } else {
            int pageResult;
            if (subScreen == 1) {
                pageResult = runRulesPage();
            } else if (subScreen == 2) {
                pageResult = runTipsPage();
            } else if (subScreen == 3) {
                pageResult = runPagedGuide();
            } else {
                pageResult = runAttributesPage();
            }
            if (pageResult == -1) {
                subScreen = 0;
                needsRedraw = true;
            }
        }
        return 0;
    }

    /**
     * A change on row 0, optionSettings[0], starts track 5 when it becomes 0 and stops music
     * otherwise; back saves record 1 and returns to the main menu.
     */
    private static void updateSettingsMenu() {
        if (needsRedraw) {
            drawScreen(getText(1, 10), 2, -1);
        }
        int choice = drawMenu(4, 56, 27, 240, false);
        needsRedraw = false;
        if (choice == -2) {
            clearMenu();
            enterMainMenu(false);
            syncRecord(true, 1);
            return;
        }
        if (choice == -4 && focusIndex == 0) {
            if (optionSettings[focusIndex] == 0) {
                stopTrack(-1);
                playTrack(5, 1);
                return;
            }
            stopTrack(-1);
        }
    }

    /**
     * Pages through four guide screens with left and right (mask 0x3050, split into 0x1010 back
     * and 0x2040 forward). Example: page 0 and left give (4 - 1) % 4 = 3.
     */
    private static int runPagedGuide() {
        if ((pressedKeys & 0x8000) != 0) {
            helpPage = 0;
            return -1;
        }
        if ((pressedKeys & 0x3050) != 0) {
            needsRedraw = true;
            if ((pressedKeys & 0x1010) != 0) {
                helpPage--;
            } else {
                helpPage++;
            }
            helpPage = (helpPageCount + helpPage) % helpPageCount;
        }
        if (needsRedraw) {
            setMenuFontSpacing(2);
            fillRect(2567742, 0, 0, 240, 320);
            drawHeader(getText(0, 26), 2, -1, null);
            fillRect(16086787, 15, 38, 210, 88);
            menuFont.drawWrapped(graphics, getText(0, 36 + helpPage), 120, 82, 3, 202);
            // Pages 0 and 1 use keypad modes 0 and 1, and pages 2 and 3 modes 1 and 2.
            drawKeypadGuide(140, helpPage >= 2 ? helpPage - 1 : helpPage);
            smallFont.drawString(graphics, new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString(), 204, 231, 0);
            setMenuFontSpacing(1);
            needsRedraw = false;
        }
        fillRect(2567742, 27, 188, 10, 10);
        firstCursor.advance(27, 193);
        fillRect(2567742, 205, 188, 10, 10);
        secondCursor.advance(213, 193);
        return 0;
    }

    /**
     * Draws the grid frame and a keypad whose centre and marker circle depend on mode; the marker
     * label is text 12.
     */
    private static void drawKeypadGuide(int top, int mode) {
        drawGridFrame(62, top, 116, 148);
        int keypadX = 0;
        int keypadY = 0;
        int markerX = 0;
        int markerY = 0;
        switch (mode) {
            case 0:
                keypadX = 120;
                keypadY = top + 111 - 2;
                markerX = 121;
                markerY = keypadY;
                break;
            case 1:
                keypadX = 120;
                keypadY = top + 33 + 2;
                markerX = 120;
                markerY = top + 148 - 12;
                break;
            case 2:
                keypadX = 104;
                keypadY = top + 60;
                markerX = 156;
                markerY = top + 148 - 12;
                break;
            default:
                break;
        }
        drawKeypad(keypadX, keypadY, mode, -1, 0, 0, 0, true);
        graphics.setColor(16755989);
        graphics.fillArc(markerX - 14, markerY - 13, 28, 28, 0, 360);
        smallFont.drawString(graphics, getText(0, 12), markerX, markerY + 10, 3);
    }

    /**
     * Outlines in white a frame with doubled borders, inner columns 17 px in from each side, a
     * middle box 41 px in from top and bottom, and centre lines across both axes.
     */
    private static void drawGridFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.drawRect(x + 17, y, width - 34 - 1, height - 1);
        graphics.drawRect(x + 18, y, width - 36 - 1, height - 1);
        graphics.drawRect(x + 17, y + 41, width - 34 - 1, height - 82);
        graphics.drawRect(x + 18, y + 42, width - 36 - 1, height - 84);
        graphics.drawRect(x + width / 2 - 1, y + 42, 1, height - 84 - 1);
        graphics.drawRect(x, y + height / 2 - 1, width - 1, 1);
    }

    /**
     * 绘制 3x3 数字键盘
     */
    public static void drawKeypad(int centerX, int centerY, int style, int highlight, int offsetTop, int offsetMiddle, int offsetBottom, boolean showFive) {
        // Style 2 uses the menu font on a tighter 16 px grid with 7 px circles; other styles use
        // 24 px and 11 px.
        ItemList labelFont = style == 2 ? menuFont : smallFont;
        int spacing = style == 2 ? 16 : 24;
        int radius = style == 2 ? 7 : 11;
        int[] xs = {centerX - spacing, centerX, centerX + spacing};
        int[] ys = {centerY - spacing + 2 + offsetTop, centerY + offsetMiddle, centerY + spacing - 2 + offsetBottom};
        graphics.setColor(16755989);
        for (int key = 0; key < 9; key++) {
            if (style == 0) {
                if (key < 8) {
                    // Icon 22 + key is drawn with palette 1 when it equals highlight. Example: key
                    // 4 goes to cell 5, the middle of the right column, because icons from 4 on
                    // are shifted one cell.
                    if (highlight != -1 && 22 + key == highlight) {
                        bigFont.setPalette(1);
                    }
                    // 方向图标跳过中间的 5 键
                    bigFont.drawItem(graphics, 22 + key, 0, xs[(key >= 4 ? key + 1 : key) % 3], ys[(key >= 4 ? key + 1 : key) / 3]);
                    bigFont.setPalette(0);
                }
            } else {
                graphics.fillArc(xs[key % 3] - radius, ys[key / 3] - radius, radius * 2, radius * 2, 0, 360);
            }
            // Labels 1 to 9 go over every cell; 5 is left out unless showFive.
            if (key + 1 != 5 || showFive) {
                labelFont.drawString(graphics, String.valueOf(key + 1), xs[key % 3], ys[key / 3] + 8, 3);
            }
        }
    }

    /**
     * Match setup screen 12: edits matchSettings through the menu, redraws the court preview after
     * a change, and on confirm (-3) continues to player select for action 4 or course select for
     * action 6.
     */
    private static void updateMatchSetup() {
        if (needsRedraw) {
            drawScreen(getText(1, 83), 2, 1);
        }
        int result = 0;
        int choice;
        // -4 copies the edited selections into matchSettings. Action 4 copies selections 0..4. Action
        // 6 copies 1..5, because selection 0 is the catalogue entry.
        if ((choice = drawMenu(4, 48, 23, 240, true)) == -4) {
            if (menuAction == 4) {
                System.arraycopy(optionSelections, 0, matchSettings, 0, 5);
            } else if (menuAction == 6) {
                if (focusIndex == 0) {
                    eventId = optionSelections[0];
                    optionSelections[3] = eventTable[eventId][1];
                    optionSelections[4] = eventTable[eventId][2];
                    optionSelections[5] = eventTable[eventId][0];
                    // Only entry 13 leaves options 3..5 editable. Every other entry fills them
                    // from eventTable columns 1, 2 and 0 and locks them.
                    if (eventId == 13) {
                        lockedRows = null;
                    } else {
                        lockedRows = new int[]{3, 4, 5};
                    }
                    setMenu(menuRowLabels, menuRowValues, optionSelections, valueWidths, 0, lockedRows);
                }
                System.arraycopy(optionSelections, 1, matchSettings, 0, 5);
            }
            needsRedraw = true;
        }
        if (needsRedraw) {
            int width = courtImages[matchSettings[4]].getWidth();
            int height = courtImages[matchSettings[4]].getHeight();
            // Centres the 65 px court plus its two 5 px strips below y 157: (147 - 75) / 2 + 157 =
            // 193.
            int top = (147 - (10 + height)) / 2 + 114 + 43;
            int left = (240 - width) / 2;
            if (menuAction == 4) {
                fillRect(0, left, top, width, 5);
                top += 5;
                graphics.drawImage(courtImages[matchSettings[4]], left, top, 0);
                fillRect(0, left, top + courtImages[matchSettings[4]].getHeight(), width, 5);
            } else if (menuAction == 6) {
                int lineHeight = smallFont.frameHeight(0) + 12;
                int imageTop = (124 - height - lineHeight) / 2 + 114 + 43 + 23;
                fillRect(0, left - 1, imageTop - 12, width + 2, height + 2);
                int count;
                // The count column is 4 for doubles and 3 otherwise. Text 199 is used for
                // counts above 1, text 198 otherwise.
                int textId = (count = eventTable[eventId][isDoubles() ? 4 : 3]) > 1 ? 199 : 198;
                drawText(new StringBuffer().append(count).append(" ").append(getText(1, textId)).toString(), 0, imageTop + 60, 240, lineHeight,
                        6052956, smallFont, 0, 3);
                graphics.drawImage(courtImages[matchSettings[4]], left, imageTop - 11, 0);
            }
            needsRedraw = false;
        }
        if (choice == -3) {
            if (menuAction == 4) {
                clearMenu();
                enterPlayerSelect();
                return;
            }
            if (menuAction == 6) {
                clearMenu();
                enterCourseSelect();
                return;
            }
        } else if (choice == -2) {
            clearMenu();
            enterMainMenu(true);
        }
    }

    /**
     * Animated arrows step their cursors; otherwise each draws its current item still. The right
     * arrow sits gap pixels to the right of the left one.
     */
    private static void drawArrows(ItemCursor left, ItemCursor right, int x, int y, int gap, boolean animate) {
        if (animate) {
            left.advance(x, y);
            right.advance(x + gap + 0, y);
            return;
        }
        left.source.drawItem(graphics, left.itemIndex, 0, x, y);
        right.source.drawItem(graphics, right.itemIndex, 0, x + gap + 0, y);
    }

    /**
     * Draws one menu row only on a full redraw or when it is the selected row with values. A
     * labelX of -1 centres the label and moves the value in: margin becomes 120 - valueWidth - 5.
     * Example: valueWidth 40 and margin 2 put the arrows at 198 and centre the value at 218; with
     * labelX -1 the margin is 75 and the value centres at 145.
     */
    private static void drawOptionRow(String label, String[] values, int labelX, int y, int width, int valueWidth, int valueIndex, boolean selected, boolean hideArrows) {
        int margin = 2;
        if (needsRedraw || values != null && selected) {
            fillRect(selected ? 16086787 : 6052956, 240 - width >> 1, y - 5, width, 22);
            smallFont.setPalette(0);
            if (label != null) {
                smallFont.setPalette(0);
                int textX = labelX;
                int anchor = 4;
                if (labelX == -1) {
                    textX = 120;
                    anchor = 17;
                    margin = 120 - valueWidth - 5;
                }
                smallFont.drawString(graphics, label, textX, y + 1, anchor);
            }
            if (values != null) {
                if (!hideArrows) {
                    drawArrows(firstCursor, secondCursor, 240 - margin - valueWidth, y + 4, valueWidth, selected);
                }
                smallFont.setPalette(1);
                int valueX = 240 - margin - valueWidth / 2;
                smallFont.drawString(graphics, values[valueIndex], valueX, y - -1, 17);
            }
        }
    }

    /**
     * 设置列表内容；keyMode 的位决定哪些按键用于上下移动
     */
    private static void setupList(int keyMode, String[] items, String title, int[] skipped) {
        menuItems = items;
        listTitle = title;
        skippedItems = skipped;
        focusIndex = 0;
        prevKeyMask = 0;
        nextKeyMask = 0;
        scrollTop = 0;
        // Bit 1 adds up and down (0x404, 0x900) and bit 2 left and right (0x1010, 0x2040); with
        // both bits the masks combine.
        if ((keyMode & 1) != 0) {
            prevKeyMask |= 0x404;
            nextKeyMask |= 0x900;
        }
        if ((keyMode & 2) != 0) {
            prevKeyMask |= 0x1010;
            nextKeyMask |= 0x2040;
        }
    }

    private static void clearList() {
        menuItems = null;
        listTitle = null;
        skippedItems = null;
    }

    private static void resetMenuStack() {
        menuStackDepth = 0;
        selectionStack[0] = 0;
        scrollStack[0] = 0;
    }

    /**
     * The stacks hold four entries and are not bounds-checked, so at most four pushes may be
     * outstanding and popMenu must follow a push.
     */
    public static void pushMenu() {
        selectionStack[menuStackDepth] = focusIndex;
        scrollStack[menuStackDepth] = scrollTop;
        menuStackDepth++;
    }

    public static void popMenu() {
        menuStackDepth--;
        focusIndex = selectionStack[menuStackDepth];
        scrollTop = scrollStack[menuStackDepth];
    }

    /**
     * Draws the top strip item 3 once iconAtlas exists, the centred title, the soft key labels
     * and, when message is given, a wrapped message band at y 134.
     */
    static void drawHeader(String title, int rightTextId, int leftTextId, String message) {
        if (iconAtlas != null) {
            logoLayer.drawItem(graphics, 3, 0, 0, 0);
        }
        if (title != null) {
            int x = (240 - titleFont.stringWidth(title)) / 2;
            titleFont.drawString(graphics, title, x, 1, 0);
        }
        drawSoftKeys(rightTextId, leftTextId, true);
        if (message != null) {
            fillRect(16086787, 0, 134, 240, 40);
            smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
            smallFont.drawWrapped(graphics, message, 120, 154, 3, 240);
            smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
        }
    }

    /**
     * The background comes from the match scene during phase 3 of the object cache screen, else
     * from the stored background image, the background sprite or a plain fill, in that order.
     */
    static void drawScreen(String title, int rightTextId, int leftTextId) {
        if (screenState == 36 && ObjectCache.phase == 3) {
            graphics.drawImage(Camera.sceneImage, -Camera.scrollX, -Camera.scrollY, 0);
        } else if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 22, 0);
        } else if (backgroundSprite != null) {
            backgroundSprite.paintFrame(graphics, 0, 0, 22, 0, 0, 0);
        } else {
            fillRect(14668239, 0, 0, 240, 320);
        }
        drawHeader(title, rightTextId, leftTextId, null);
    }

    /**
     * 处理列表输入并绘制；返回选中项、-2（返回）、-3（光标移动）或 -1
     */
    private static int updateList(boolean draw, int rightTextId, int leftTextId) {
        // Scrolling applies only when drawing a list longer than six rows; six rows are then
        // shown.
        int scrolling = menuItems.length > 6 && draw ? 1 : 0;
        int step = 0;
        int searching = 1;
        if ((pressedKeys & prevKeyMask) != 0) {
            step = -1;
        } else if ((pressedKeys & nextKeyMask) != 0) {
            step = 1;
        }
        int result = -1;
        // Focus also moves when unset (-1) or when it sits on skippedItems[0], so a list opened on
        // a skipped row moves off it.
        if (step != 0 || focusIndex == -1 || skippedItems != null && skippedItems[0] == focusIndex) {
            if (focusIndex == -1) {
                focusIndex = 0;
            }
            if (step == 0) {
                step = 1;
            }
            while (searching != 0) {
                focusIndex += step;
                if (focusIndex == -1) {
                    focusIndex = menuItems.length - 1;
                } else if (focusIndex == menuItems.length) {
                    focusIndex = 0;
                }
                searching = 0;
                if (skippedItems != null) {
                    // The loop has no body. It stops with searching set to 1 as soon as
                    // focusIndex matches a skipped item.
                    for (int k = 0; k < skippedItems.length && (searching = skippedItems[k] == focusIndex ? 1 : 0) == 0; k++) {}
                }
            }
            if (scrolling != 0) {
                // Example: ten rows, scrollTop 0 and focus moving to 7: the second loop raises
                // scrollTop to 3, leaving focus on the fifth visible row.
                while (focusIndex <= scrollTop) {
                    scrollTop--;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                        break;
                    }
                }
                keepVisible: {
                    do {
                        if (focusIndex - scrollTop < 5) {
                            break keepVisible;
                        }
                        scrollTop++;
                    } while (scrollTop <= menuItems.length - 6);
                    scrollTop = menuItems.length - 6;
                }
            }
            result = -3;
        }
        // Confirm (mask 0x14020: key code -6, FIRE or key 5) returns the focused row.
        if ((pressedKeys & 0x14020) != 0) {
            if (scrolling != 0) {
                secondCursor = null;
                firstCursor = null;
            }
            return focusIndex;
        }
        // Back is ignored on the main menu itself.
        if ((pressedKeys & 0x8000) != 0 && screenState != 7) {
            if (scrolling != 0) {
                secondCursor = null;
                firstCursor = null;
            }
            return -2;
        }
        if (draw) {
            int length = menuItems.length;
            int end = scrolling != 0 ? scrollTop + 6 : length;
            // Rows are 28 px apart and centred in a 130 px band below y 100; six scrolling rows
            // start at 100 - 19 = 81.
            int top = 100 + (130 - (scrolling != 0 ? 6 : length) * 28) / 2;
            if (needsRedraw) {
                drawScreen(listTitle, rightTextId, leftTextId);
            } else if (result == -3) {
                int regionTop = top;
                int regionBottom = top + (end - scrollTop) * 28;
                if (scrolling != 0) {
                    regionTop = 53;
                    regionBottom = 256;
                }
                // Restores the row area from the background image, whose y 0 is drawn at screen y
                // 22.
                graphics.drawRegion(backgroundImage, 0, regionTop - 22, 240, regionBottom - regionTop, 0, 0, regionTop, 0);
            }
            for (int row = scrollTop; row < end; row++) {
                int rowY = top + (row - scrollTop) * 28;
                drawListItem(needsRedraw || result == -3, row, rowY);
            }
        }
        if (scrolling != 0) {
            if (result != -3 && !needsRedraw) {
                // With no movement only the areas under the two scroll arrows are restored, so the
                // arrows can animate.
                graphics.drawRegion(backgroundImage, 54, 25, 40, 20, 0, 54, 47, 0);
                graphics.drawRegion(backgroundImage, 54, 234, 40, 20, 0, 54, 256, 0);
            }
            if (firstCursor == null) {
                firstCursor = new ItemCursor(logoLayer, 1, 0);
                secondCursor = new ItemCursor(logoLayer, 2, 0);
            }
            firstCursor.advance(74, 65);
            secondCursor.advance(74, 256);
        }
        return result;
    }

    /**
     * Frame 1 of logoLayer item 0 marks the focused row, frame 0 the others.
     */
    private static void drawListItem(boolean visible, int row, int y) {
        if (visible) {
            int frame = 0;
            if (row == focusIndex) {
                frame = 1;
            }
            logoLayer.drawItem(graphics, 0, frame, 5, y);
        }
        if (visible) {
            smallFont.drawString(graphics, menuItems[row], 10, y + 6, 20);
        }
    }

    /**
     * 绘制进度条，percent 为 -1 时视为 100
     */
    private static void drawProgressBar(int bottom, int percent) {
        // Seven 30 px tiles from x 15 make a 210 px track; the fill tiles are clipped to percent
        // of it, so 50 shows 105 px.
        for (int tile = 0; tile < 7; tile++) {
            logoLayer.paintFrame(graphics, 89, 15 + tile * 30, bottom - 24, 0, 0, 0);
        }
        if (percent == -1) {
            percent = 100;
        }
        graphics.setClip(15, bottom - 24, percent * 210 / 100, 24);
        for (int tile = 0; tile < 7; tile++) {
            logoLayer.paintFrame(graphics, 86, 15 + tile * 30, bottom - 24, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (screenState != 2 && needsRedraw) {
            smallFont.drawString(graphics, getText(0, 9), 120, 326, 33);
        }
    }

    /**
     * Left label at x 2 and right label at x 238, both on y 326; on screen 11 with
     * Camera.pauseChoice set and no bar, the label area is first cleared in black.
     */
    public static void drawSoftKeys(int rightTextId, int leftTextId, boolean withBar) {
        if (withBar && iconAtlas != null) {
            logoLayer.drawItem(graphics, 4, 0, 0, 320);
        } else if (Camera.pauseChoice != -1 && screenState == 11) {
            fillRect(0, 0, 299, 240, 21);
        }
        smallFont.setPalette(0);
        if (leftTextId != -1) {
            smallFont.drawString(graphics, getText(0, leftTextId), 2, 326, 36);
        }
        if (rightTextId != -1) {
            smallFont.drawString(graphics, getText(0, rightTextId), 238, 326, 40);
        }
    }

    private static void resetMatchSettings() {
        matchSettings[0] = 0;
        // Slots 1..3 take optionSettings 3, 1 and 2, in that order. Slots 0 and 4 start at 0.
        matchSettings[1] = optionSettings[3];
        matchSettings[2] = optionSettings[1];
        matchSettings[3] = optionSettings[2];
        matchSettings[4] = 0;
    }

    /**
     * 取两个不同的随机数后开始
     */
    private static void startQuickMatch() {
        playerCard = randomRange(0, 9);
        do {
            opponentCard = randomRange(0, 9);
        } while (opponentCard == playerCard);
        // The quick match uses the saved options with singles and court 0.
        resetMatchSettings();
        startMatch();
    }

    /**
     * Rows 0 to 9 become menuAction 5 to 14; 5 and 8 both start a quick match, and 11 and 14 both
     * show the exit confirmation. Confirming the exit with key code -6 stops music and moves to
     * screen 100.
     */
    private static void updateMainMenu() {
        if (confirmShown) {
            if (needsRedraw) {
                graphics.drawImage(backgroundImage, 0, 22, 0);
                drawHeader(getText(1, 14), 6, 5, getText(0, 23));
                needsRedraw = false;
            }
            if ((pressedKeys & 0x8000) != 0) {
                confirmShown = false;
                needsRedraw = true;
                enterMainMenu(false);
                return;
            }
            if ((pressedKeys & 0x10000) != 0) {
                stopTrack(-1);
                screenState = 100;
                return;
            }
        } else {
            int choice = updateList(true, -1, 3);
            needsRedraw = false;
            if (choice >= 0) {
                menuAction = choice + 5;
                pushMenu();
                // The list is kept for action 14, which stays on this screen.
                if (menuAction != 14) {
                    clearList();
                }
                switch (menuAction) {
                    case 4:
                        openMatchSetup();
                        return;
                    case 5:
                    case 8:
                        stopTrack(5);
                        startQuickMatch();
                        return;
                    case 6:
                        openTournamentMenu();
                        return;
                    case 7:
                        openCareerMenu();
                        return;
                    case 9:
                        screenState = 29;
                        return;
                    case 10:
                        openSettingsMenu();
                        return;
                    case 11:
                        needsRedraw = true;
                        confirmShown = true;
                        return;
                    case 12:
                        openHelpMenu();
                        return;
                    case 13:
                        openAboutScreen();
                        return;
                    case 14:
                        needsRedraw = true;
                        confirmShown = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scrolls the credits, text 192 of file 1, through a 200 px window at y 90; up slows it and
     * down speeds it up (masks 1028 and 2304).
     */
    private static void updateAboutScroll() {
        // This key leaves the about screen and clears the split lines, so they are rebuilt on the
        // next visit.
        if ((pressedKeys & 32768) != 0) {
            enterMainMenu(false);
            creditsFrame = 0;
            creditsLines = null;
            resetClip();
            return;
        }

        if ((pressedKeys & 2304) != 0) {
            creditsScrollSpeed++;
            if (creditsScrollSpeed > 8) {
                creditsScrollSpeed = 8;
            }
        } else if ((pressedKeys & 1028) != 0) {
            creditsScrollSpeed--;
            if (creditsScrollSpeed < 1) {
                creditsScrollSpeed = 1;
            }
        }

        // creditsFrame at 0 means the scroll must be set up. Any higher value means scrolling is
        // under way, and it then counts frames.
        if (creditsFrame == 0) {

            if (creditsLines == null) {
                String remaining = textCache[1][192];
                int maxIndex = (remaining = remaining.toUpperCase()).length();
                int lineCount = 0;
                for (int i3 = 0; i3 < maxIndex; i3++) {
                    if (remaining.charAt(i3) == '\n') {
                        lineCount++;
                    }
                }

                creditsLines = new String[lineCount + 1];
                // Each line up to a newline is cut off; after the last newline indexOf returns -1,
                // substring throws, and the remainder goes into the last slot.
                for (int i3 = 0; i3 < creditsLines.length; i3++) {
                    try {
                        int i4 = remaining.indexOf("\n");
                        creditsLines[i3] = remaining.substring(0, i4);
                        remaining = remaining.substring(i4 + 1);
                    } catch (Exception e) {
                        creditsLines[lineCount] = remaining;
                    }
                }
            }

            creditsScrollY = -200;
            creditsFrame = 1;
            creditsTopLine = 0;

            if (lineHeight < menuFont.getLineHeight() + 5) {
                lineHeight = menuFont.getLineHeight() + 5;
            }
        } else {

            if (needsRedraw) {
                resetClip();
                drawBackground();
                drawHeader(textCache[1][13], 2, -1, null);
                graphics.setClip(0, 90, 240, 200);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 90, 240, 200);
                drawBackground();
            }

            // Five lines are drawn from the window start, so the credits text needs at least five
            // lines.
            for (int i4 = creditsTopLine; i4 < creditsTopLine + 5; i4++) {
                // The y position uses the absolute line index, so lines move up as creditsScrollY
                // grows.
                smallFont.drawString(graphics, creditsLines[i4], 120, 90 + (lineHeight * i4) - creditsScrollY, 17);
            }

            creditsScrollY += creditsScrollSpeed;
            if (200 + creditsScrollY > lineHeight * 5) {
                // With lineHeight 22 and creditsScrollY 10 this gives 210 / 22 - 5 = 4. The window is
                // clamped so that five lines always remain to draw.
                creditsTopLine = (200 + creditsScrollY) / lineHeight - 5;
                if (creditsTopLine >= creditsLines.length - 5) {
                    creditsTopLine = creditsLines.length - 5;
                }

                // Once the last line has scrolled past, the scroll is set up again from -200 on
                // the next frame.
                if (creditsScrollY >= lineHeight * creditsLines.length) {
                    creditsFrame = 0;
                    creditsTopLine = 0;
                    return;
                }
            }
        }
        creditsFrame++;
    }

    /**
     * Vertical gradient of 320 one-pixel rows; the colour value only reaches the blue byte, from
     * 100 at the top to 249 at the bottom.
     */
    private static void drawBackground() {
        for (int i = 0; i < 320; i++) {
            graphics.setColor(100 + ((i * 150) / 320));
            graphics.fillRect(0, i, 240, 1);
        }
    }

    /**
     * Draws a 35 by 50 white-edged frame and steps the portrait cursor inside it, clipped to the
     * frame.
     */
    private static void drawPortraitFrame(ItemCursor cursor, int x, int y) {
        fillRect(16777215, x, y, 35, 50);
        fillRect(7631988, x + 1, y + 1, 33, 48);

        graphics.setClip(x + 1, y + 1, 33, 48);
        cursor.advance(x + 16, y + 44);
        resetClip();
    }

    /**
     * Draws a card panel for card i, redrawing its text and icons only when anim is set, and steps
     * the portrait animation on every call. The full layout stacks name, side label, nationality
     * with its icon, two stat lines, description and a rating strip; the compact layout, used for
     * the four doubles cards, is smaller.
     */
    private static void drawPlayerCard(ItemCursor cursor, int i, String sideLabel, int color, int textX, int textY, boolean compact, boolean optional, boolean anim) {
        int x = textX;
        int y = textY;

        // Both layouts take the portrait position before textX and textY advance. The compact layout
        // pins it to x 2, or to x 203 for the right column.
        if (!compact) {
            if (anim) {

                drawButton(10003877, color, cardNames[i], textX, textY, 100, 112, 12, smallFont, 1, 6, false);
                textY += 14;
                textX += 2;

                drawText(sideLabel, textX, textY + 1, 50, 10, 6052956, smallFont, 1, 6);
                textY += 14;
                textX += 37;

                drawText(nationalityNames[cardNationalities[i]], textX + 1, textY + 3, 58, 11, 6052956, menuFont, 0, 6);
                bigFont.drawItem(graphics, 11 + cardNationalities[i], 0, textX + 38, textY + 5);
                textY += 12;

                drawText(primaryStats[i] + getText(0, 28), textX + 1, textY + 3, 58, 11, 6052956, menuFont, 0, 6);
                textY += 12;

                drawText(secondaryStats[i] + getText(0, 29), textX + 1, textY + 3, 58, 11, 6052956, menuFont, 0, 6);
                textY += 24;

                textX -= 36;
                drawText(descriptions[i], textX, textY + 3, 95, 22, 6052956, descriptionFont, 0, 6);
                textY += 24;

                fillRect(6052956, textX, textY, 95, iconAtlas.frameWidth(iconAtlas.getFrameId(7, 0)) + 2);
            }

            x += 2;
            y += 29 - 1;
        } else {

            if (optional) {
                x = 2 + 201;
                y = textY + 2;
            } else {
                x = 2;
                y = textY + 2;
            }

            if (anim) {
                drawButton(10003877, color, cardNames[i], textX - 1, textY + 2, 78, 76, 14, smallFont, 1, 6, false);
                textY += 21;
                textX++;

                drawText(sideLabel, textX - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                bigFont.drawItem(graphics, 11 + cardNationalities[i], 0, textX + 39 + 12, textY + 2);
                textY += 15;

                drawText(primaryStats[i] + getText(0, 28), textX - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                textY += 15;

                drawText(secondaryStats[i] + getText(0, 29), textX - 1, textY, 76, 11, 6052956, smallFont, 0, 6);
                textY += 16;
            }
        }

        if (anim) {
            // One icon 7 per rating point, spaced by the icon's width plus 1.
            for (int i8 = 0; i8 < cardRatings[i]; i8++) {
                iconAtlas.drawItem(graphics, 7, 0, textX + 5 + i8 * (iconAtlas.frameWidth(iconAtlas.getFrameId(7, 0)) + 1), textY + 6);
            }
        }

        drawPortraitFrame(cursor, x, y);
        animatePortraitIdle(cursor);
    }

    /**
     * Applies colour set i of iconSprite to both portrait sprites at slot i2; player select uses
     * slot 0 for the first pick and 1 for the second.
     */
    private static void setPortraitColors(int i, int i2) {
        effectPlayer.setColors(iconSprite.getColors(i), i2, null);
        loadLayer.setColors(iconSprite.getColors(i), i2, null);
    }

    private static void selectPortraitPalette(int level) {
        effectPlayer.setPalette(level);
        loadLayer.setPalette(level);
    }

    private static void animatePortraitIdle(ItemCursor cursor) {
        // With no source, or after the sequence ended, the cursor returns to idle item 0 and
        // waits a random 12 to 36 ticks.
        if (cursor.source == null || cursor.ended) {
            cursor.reset(effectPlayer, 0, 0);
            cursor.count = randomRange(12, 36);
            return;
        }
        // When the wait runs out, idle item 0 turns into item 1 or 2 for 12 to 24 ticks, and items
        // 1 and 2 continue with a loadLayer item (5 or 11 after 1, 4 or 10 after 2) reset with -1.
        if (cursor.limit >= 0 && --cursor.count <= 0) {
            int i;
            if ((i = cursor.itemIndex) == 0) {
                cursor.reset(effectPlayer, randomRange(0, 1) == 0 ? 1 : 2, 0);
                cursor.count = randomRange(12, 24);
                return;
            }

            if (cursor.itemIndex == 1) {
                i = randomRange(0, 1) == 0 ? 5 : 11;
            } else {
                i = randomRange(0, 1) == 0 ? 4 : 10;
            }

            cursor.reset(loadLayer, i, -1);
            cursor.count = 0;
        }
    }

    /**
     * Draws the five cards around card i2 as icons in a strip at y i, with grey shading at both
     * ends, arrow items 32 and 33 at the sides and a frame in colour i4 around the centre.
     * Example: i2 0 shows cards 8, 9, 0, 1, 2. On screen 13 card i3 gets iconAtlas item 4 over it.
     */
    private static void drawPlayerCarousel(int i, int i2, int i3, int i4) {
        fillRect(6052956, 25, i, 190, 47);

        menuFont.setPalette(1);
        // Shading runs from grey 92 next to the strip to 167 at the screen edges.
        for (int i5 = 25; i5 >= 0; i5--) {
            int i6 = i5 * 3;
            int i7;
            if ((i7 = 92 + i6) > 255) {
                i7 = 255;
            }
            int i8;
            if ((i8 = 92 + i6) > 255) {
                i8 = 255;
            }
            int i9;
            if ((i9 = 92 + i6) > 255) {
                i9 = 255;
            }
            graphics.setColor(i7, i8, i9);
            graphics.drawLine(215 + i5, i, 215 + i5, i + 46);
            graphics.drawLine(25 - i5, i, 25 - i5, i + 46);
        }

        bigFont.drawItem(graphics, 32, 0, 6, i + 25);
        bigFont.drawItem(graphics, 33, 0, 234, i + 25);
        int i10 = i + 25 + 1;
        for (int i11 = 0; i11 < 5; i11++) {
            int i12 = (0 + (i11 + i2 - 2 + 10)) % 10;
            int i13;
            bigFont.drawItem(graphics, i12, 0, i13 = 37 + i11 * 40, i10);
            if (screenState == 13 && i3 != -1 && i12 == i3) {
                iconAtlas.drawItem(graphics, 4, 0, i13, i10);
            }
        }

        graphics.setColor(i4);
        graphics.drawRect(99, i - 1, 41, 50);
        graphics.drawRect(100, i, 39, 48);
        graphics.drawRect(101, i + 1, 37, 46);
        menuFont.setPalette(0);
    }

    /**
     * The palette toggles every five frames, (sceneCounter % 10) / 5 giving 0 then 1, and the
     * previous palette is restored afterwards.
     */
    private static void drawTitleBar(String i) {
        graphics.setColor(16086787);
        graphics.fillRect(0, 31, 240, 22);

        int b = smallFont.getPalette();
        smallFont.setPalette((sceneCounter % 10) / 5);
        smallFont.drawString(graphics, i, 120, 37, 17);
        smallFont.setPalette(b);
    }

    /**
     * Takes input through updateList without drawing, then draws the cards itself. Back returns to
     * match setup. Picks are gathered in draftPicks for doubles in action 4 and in firstPick
     * otherwise; the title is text 31, 32 or 33 depending on which pick is being made.
     */
    private static void updatePlayerSelect() {
        int i = updateList(false, -1, -1);

        if (i == -2) {
            clearList();
            openMatchSetup();
            selectPortraitPalette(0);
            return;
        }

        if (i >= 0 && focusIndex >= 0) {
            if (isDoubles() && menuAction != 6) {
                if (firstPick == -1) {
                    firstPick = i;
                }

                int i2;
                // In doubles picks fill draftPicks in order. The pick that would fill its
                // last slot goes to opponentPartnerCard instead and starts the game.
                if ((i2 = indexOfFreeSlot(draftPicks)) == draftPicks.length - 1) {

                    playerCard = draftPicks[0];
                    cursorColumn = draftPicks[1];
                    opponentCard = draftPicks[2];
                    opponentPartnerCard = i;
                    clearList();
                    startMatch();
                    return;
                }

                draftPicks[i2] = i;
                i = -3;

                // the list setup may move the focus, so it is kept across the call
                int qty = focusIndex;
                // Picks made so far become skipped items so they cannot be chosen again, and
                // advanceSelection moves the focus off them.
                setupList(2, getTextRange(1, 53, 62), getText(1, 30), draftPicks);
                focusIndex = qty;
                advanceSelection();
            } else {
                // A second pick is needed for mode 4 on any board and for mode 6 on the large
                // board. The first pick is kept in firstPick and disabled, so the second cannot
                // repeat it.
                if (firstPick != -1 || ((!isDoubles() || menuAction != 6) && menuAction != 4)) {
                    if (menuAction == 6) {
                        // In singles mode 6 takes a single pick, which moves into
                        // firstPick and leaves no second card.
                        if (!isDoubles()) {
                            firstPick = focusIndex;
                            focusIndex = -1;
                        }
                        fillBracket(entrantCount(matchesInBlock()), firstPick, focusIndex);
                        clearList();
                        enterBracketScreen(true);
                        return;
                    }

                    playerCard = firstPick;
                    opponentCard = focusIndex;
                    clearList();
                    startMatch();
                    return;
                } else {
                    firstPick = i;
                    i = -3;
                    skippedItems = new int[]{firstPick};
                    advanceSelection();
                }
            }
        }

        if (i == -3) {
            // The portrait colour slot follows the pick number: 0 for the first pick and 1 for the
            // second, or in doubles the index of the next open draft pick.
            if (!isDoubles() || menuAction != 4) {
                if (firstPick == -1) {
                    setPortraitColors(focusIndex, 0);
                } else {
                    setPortraitColors(focusIndex, 1);
                }
            } else {
                int i3;
                if ((i3 = indexOfFreeSlot(draftPicks)) != -1) {
                    setPortraitColors(focusIndex, i3);
                }
            }
        }

        int i6 = 31;

        if (needsRedraw || i == -3) {
            drawScreen(listTitle, 2, 3);
        }

        // Doubles in action 4 shows up to four compact cards, two per row; a card appears only
        // once the pick before it is made, and the lower two are the opposing side in the second
        // colour.
        if (isDoubles() && menuAction == 4) {
            for (int i12 = 0; i12 < 4; i12++) {
                int i13 = focusIndex;
                boolean i14 = i12 > 1;
                String pileText = i12 > 0 ? getText(0, 11) : getText(0, 12);
                ItemCursor character = firstCursor;
                switch (i12) {
                    case 1:
                        character = secondCursor;
                        break;
                    case 2:
                        character = thirdCursor;
                        break;
                    case 3:
                        character = fourthCursor;
                        break;
                    default:
                        break;
                }

                boolean right;
                if (i12 == 0) {
                    if (draftPicks[0] != -1) {
                        i13 = draftPicks[0];
                    }
                } else {
                    if (draftPicks[i12 - 1] == -1) {
                        break;
                    }
                    if (draftPicks[i12] != -1) {
                        i13 = draftPicks[i12];
                    }
                    if (i12 > 1 && (needsRedraw || i == -3)) {
                        fillRect(16086787, 0, 192, 240, 11);
                        fillRect(6052956, 0, 193, 240, 9);

                        smallFont.setPalette(1);
                        smallFont.drawString(graphics, getText(0, 13), 120, 194, 17);
                    }
                }

                selectPortraitPalette(i12);
                if (i12 == 1) {
                    i6 = 32;
                } else if (i12 >= 2) {
                    i6 = 33;
                }

                boolean b = i12 % 2 == 1;
                int i15 = 16086787;
                right = i12 == 2 || i12 == 3;
                if (right) {
                    i15 = 12058624;
                }

                drawPlayerCard(character, i13, pileText, i15, b ? 122 : 40, 110 + (i14 ? 101 : 0), true, b, needsRedraw || i == -3);
            }
        } else {

            if (needsRedraw || i == -3) {
                int i16 = focusIndex;
                int i17;
                if ((i17 = -1) != -1 || firstPick != -1) {
                    i16 = firstPick;
                    i17 = focusIndex;
                }

                // The stats panel compares the first pick with the focused card once a first pick
                // exists.
                drawStatsPanel(61, 221, cardValues[i16], i17 == -1 ? null : cardValues[i17]);
            }

            for (int i18 = 0; i18 < 2; i18++) {
                int i19 = focusIndex;

                int b3 = 8;
                String pileText = getText(0, 12);
                ItemCursor character = firstCursor;
                if (i18 == 0) {
                    if (firstPick != -1) {
                        i19 = firstPick;
                    }

                    selectPortraitPalette(0);
                } else {
                    if (firstPick == -1) {
                        break;
                    }

                    b3 = 132;
                    character = secondCursor;
                    pileText = getText(0, 11);
                    selectPortraitPalette(1);

                    smallFont.setPalette(1);
                    if ((needsRedraw || i == -3) && menuAction != 6) {
                        fillRect(6052956, 108, 151, 45, 24);
                        smallFont.drawString(graphics, getText(0, 13), 120, 158, 17);
                    }
                }

                if (i18 == 1) {
                    if (menuAction != 6) {
                        i6 = 33;
                    } else {
                        i6 = 32;
                    }
                }

                int i23 = 16086787;
                if (i18 == 1 && menuAction != 6) {
                    i23 = 12058624;
                }

                // Singles in action 6 centres the single card at x 70.
                if (!isDoubles() && menuAction == 6) {
                    b3 = 70;
                }
                drawPlayerCard(character, i19, pileText, i23, b3, 107, false, false, needsRedraw || i == -3);
            }
        }

        if (needsRedraw || i == -3) {
            drawPlayerCarousel(55, focusIndex, firstPick, i6 != 33 ? 16086787 : 12058624);
        }

        drawTitleBar(getText(1, i6));
        needsRedraw = false;
    }

    /**
     * Returns the first -1 entry, or -1 when all are filled.
     */
    private static int indexOfFreeSlot(int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    //<editor-fold defaultstate="collapsed" desc="MENU MANAGER">
    static String getEntrantName(int i, int i2, int i3) {
        return i2 == -1 ? cardNames[i] : surnames[i2] + givenNames[i3];
    }

    /**
     * Draws rows of entrant names at (i, i2), 20 px apart; row i3 shows card i4 with a yellow
     * frame, rows with a card show its entrant's name, empty rows are grey, and the player's row
     * gets text 12 at its right end.
     */
    private static void drawEntrantList(int i, int i2, int i3, int i4, int i5) {
        fillRect(10003877, i, i2, 114, 5 + i5 * 20);

        int i6 = 0;
        for (int i7 = 0; i7 < i5; i7++) {

            int i8;
            if (isDoubles()) {
                // In doubles the rows alternate one pixel down and one pixel up.
                i8 = i2 + (i7 * 20) + (i7 % 2 == 0 ? 1 : -1);
            } else {
                i8 = i2 + (i7 * 20);
            }

            String i9 = null;
            if (i7 == i3) {
                i9 = cardNames[i4];

                graphics.setColor(255, 255, 0);
                graphics.drawRect((i + 3) - 1, (i8 + 5) - 1, 109, 16);
                graphics.setColor(16086787);
            } else if (slotCards[i7] != -1) {
                i9 = getEntrantName(slotCards[i7], slotNames[i7][0], slotNames[i7][1]);
                graphics.setColor(16086787);
            } else {
                graphics.setColor(6052956);
            }

            graphics.fillRect(i + 3, i8 + 5, 108, 15);
            if (i7 == activeSlot) {
                menuFont.setPalette(1);
                menuFont.drawString(graphics, getText(0, 12), (i + 114) - 3, i8 + 5 + 5, 8);
                menuFont.setPalette(0);
            }

            if (i9 != null) {
                smallFont.setPalette(0);
                smallFont.drawString(graphics, i9, i + 3 + 2, i8 + 5 + 4, 0);
            }
        }
    }

    /**
     * Returns the non-empty values in order, or null when every slot is empty, in which case
     * updateList skips nothing.
     */
    private static int[] removeEmptySlots(int[] from) {
        int count = 0;
        for (int i = 0; i < from.length; i++) {
            if (from[i] != -1) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        int[] result = new int[count];

        int j = 0;
        for (int i = 0; i < from.length; i++) {
            if (from[i] != -1) {
                result[j++] = from[i];
            }
        }

        return result;
    }

    /**
     * Picks uniformly among cards 0 to 9 with cardTaken 0 by drawing a rank and walking to it.
     * Example: free cards 1, 4 and 7 with a roll of 2 return 7.
     */
    private static int pickUnusedCard() {
        int freeCount = 0;
        for (int i = 0; i < 10; i++) {
            if (cardTaken[i] == 0) {
                freeCount++;
            }
        }
        if (freeCount == 0) {
            return -1;
        }

        int pick = randomRange(0, freeCount - 1);

        int seen = 0;
        for (int i = 0; i < 10; i++) {
            if (cardTaken[i] == 0) {
                if (seen == pick) {
                    return i;
                }
                seen++;
            }
        }
        return -1;
    }

    /**
     * Fills the first count slots of the bracket: places the player once, then gives every empty
     * slot a free card or a generated name.
     */
    private static void fillBracket(int count, int first, int second) {

        // This runs only while activeSlot is unset. The player's own card goes into a random row
        // and is marked used. In doubles the paired row gets a second card that is not yet
        // used.
        if (activeSlot == -1) {
            activeSlot = randomRange(0, count - 1);
            if (first == -1) {
                first = randomRange(0, 9);
            }

            slotCards[activeSlot] = first;
            cardTaken[first] = 1;
            if (isDoubles()) {
                if (second == -1) {
                    do {
                        second = randomRange(0, 9);
                    } while (cardTaken[second] != 0);
                }

                slotCards[pairedIndex(activeSlot)] = second;
                cardTaken[second] = 1;
            }
        }

        // rows is the number of full blocks in the event, the range of the roll below.
        int rows = totalMatches / matchesPerBlock;
        for (int row = 0; row < count; row++) {
            if (slotCards[row] == -1) {

                int free;
                int sa;
                // A roll from 1 to rows above blockIndex + 1 gives the row a text pair instead of a
                // card. With rows 4 and blockIndex 1, rolls of 3 or 4 do so. The same happens when
                // no free card is left, and then any card index is used. Such rows never mark
                // cardTaken.
                if ((free = pickUnusedCard()) == -1 || randomRange(1, rows) > blockIndex + 1) {
                    if (free == -1) {
                        free = randomRange(0, 9);
                    }

                    int sb;
                    do {
                        // pick a text pair that no slot uses yet
                        do {
                            sa = randomRange(0, surnames.length - 1);
                            sb = randomRange(0, givenNames.length - 1);

                            int i;
                            for (i = 0; i < slotNames.length; i++) {
                                if (slotNames[i][0] == sa && slotNames[i][1] == sb) {
                                    break;
                                }
                            }

                            if (i == slotNames.length) {
                                break;
                            }
                        } while (true);

                        // The indices are stored as bytes, so surnames and givenNames must stay under
                        // 128 entries.
                        slotNames[row][0] = (byte) sa;
                        slotNames[row][1] = (byte) sb;
                        break;
                    } while (true);
                } else {
                    cardTaken[free] = 1;
                }
                slotCards[row] = free;
            }
        }
    }

    private static void advanceSelection() {

        if (skippedItems == null) {
            return;
        }

        while (true) {
            int i;
            // Focus steps forward, wrapping from 9 to 0, until it is not among skippedItems. This
            // assumes a list of ten entries.
            for (i = 0; i < skippedItems.length && focusIndex != skippedItems[i]; i++) {
            }

            if (i == skippedItems.length) {
                return;
            }

            if (++focusIndex == 10) {
                focusIndex = 0;
            }
        }
    }
    //</editor-fold>

    private static void drawScrollingText(String i) {
        fillRect(10003877, 0, 28, 240, 20);

        if (sceneCounter % 2 == 0 && ++marqueeOffset == i.length()) {
            marqueeOffset = 0;
        }

        int i2 = Math.min(marqueeOffset + 35, i.length());
        String i3 = i.substring(marqueeOffset, i2);

        menuFont.drawString(graphics, i3, 22, 33, 0);
        iconAtlas.drawItem(graphics, 0, 0, 0, 0);

        int i4 = (240 - titleFont.stringWidth(listTitle)) / 2;
        titleFont.drawString(graphics, listTitle, i4, 1, 0);
    }

    /**
     * menuItems.length of 10 means the top-level pick list is shown. Any other length means the
     * sub-list for one slot. Keys 2 and 8 fill every slot or clear every slot.
     */
    private static void updateCustomDraw() {
        boolean showN = false;
        boolean showPlus = false;
        int cursorIndex = updateList(false, -1, -1);
        int cursorChar = focusIndex;
        int freeSlot = indexOfFreeSlot(slotCards);
        if (menuItems.length == 10) {
            // Mask 2 is key 1, which fills every free slot at random; mask 8 is key 3, which
            // empties every slot and frees its card.
            if (((pressedKeys & 2) != 0) && freeSlot >= 0) {
                fillBracket(8, -1, -1);
                freeSlot = -1;
                focusIndex = slotCards[activeSlot];
                cursorChar = focusIndex;
                setPortraitColors(cursorChar, 0);
                needsRedraw = true;

            } else if ((pressedKeys & 8) != 0) {
                for (int slot = 0; slot < slotCards.length; slot++) {
                    int itemIdx = slotCards[slot];
                    if (itemIdx != -1) {
                        // cardTaken marks a card as taken with 1. Clearing a slot must also
                        // reset its mark, or that card stays unavailable.
                        cardTaken[itemIdx] = 0;
                        slotCards[slot] = -1;
                    }
                }
                activeSlot = -1;
                skippedItems = null;
                freeSlot = 0;
                needsRedraw = true;
            }
            if (cursorIndex == -2) {
                clearList();
                openMatchSetup();
                return;
            }
            if (cursorIndex == -3 && freeSlot >= 0) {
                showPlus = true;
                showN = true;
                setPortraitColors(focusIndex, 0);
            } else if (cursorIndex >= 0 && focusIndex >= 0) {
                // Once every slot is filled, a pick opens the bracket.
                if (freeSlot == -1) {
                    enterBracketScreen(true);
                    menuStackDepth = 1;
                    return;
                }
                pushMenu();
                // Otherwise the chosen card is pushed and a sub-list of the eight slots opens,
                // skipping the player's slot, with focus on the first free slot.
                setupList(1, new String[8], getText(1, 30), new int[]{activeSlot});
                focusIndex = freeSlot;
            }
        } else {
            // In the sub-list the card being placed is the one saved by pushMenu.
            cursorChar = selectionStack[menuStackDepth - 1];
            if (cursorIndex == -2) {
                setupList(2, getTextRange(1, 53, 62), getText(1, 30), removeEmptySlots(slotCards));
                popMenu();
            } else if (cursorIndex >= 0 && focusIndex >= 0) {
                // The first card placed becomes the player's slot when none exists yet.
                slotCards[focusIndex] = selectionStack[menuStackDepth - 1];
                if (activeSlot == -1) {
                    activeSlot = focusIndex;
                }
                cardTaken[slotCards[focusIndex]] = 1;
                setupList(2, getTextRange(1, 53, 62), getText(1, 30), removeEmptySlots(slotCards));
                popMenu();
                advanceSelection();
                cursorChar = focusIndex;
                if ((freeSlot = indexOfFreeSlot(slotCards)) == -1) {
                    focusIndex = slotCards[activeSlot];
                    cursorChar = focusIndex;
                    needsRedraw = true;
                } else {
                    showN = true;
                    showPlus = true;
                }
                setPortraitColors(focusIndex, 0);
            }
        }

        boolean _drawCursor = !(activeSlot == -1 || freeSlot == -1);
        if (needsRedraw) {
            drawScreen(listTitle, 2, freeSlot == -1 ? 74 : 3);
        }

        if (menuItems.length == 10) {
            drawEntrantList(125, 102, -1, -1, 8);
        } else {
            drawEntrantList(125, 102, focusIndex, cursorChar, 8);
        }
        drawScrollingText(getText(1, 35));
        drawPlayerCard(firstCursor, cursorChar, getText(0, !_drawCursor ? 12 : 11), 0xF57703, 3, 102, false, false, (showPlus || needsRedraw));
        if (showPlus || needsRedraw) {
            drawStatsPanel(3, 216, cardValues[cursorChar], null);
        }
        if (showN || needsRedraw) {
            drawPlayerCarousel(52, cursorChar, -1, !_drawCursor ? 0xF57703 : 0xB80000);
        }

        needsRedraw = false;
    }

    /**
     * True when any cell of that round row holds a result.
     */
    private static boolean hasScores(int cellIndex) {
        for (int i = 0; i < bracketScores[cellIndex].length; i++) {
            if (bracketScores[cellIndex][i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the card's five values and five bonuses; slot 10, the career player's card, is fixed at
     * 100. Generated entrants (half) keep 66 percent, so a sum of 300 becomes 198.
     */
    private static int cardScore(int slotIndex, boolean half) {
        int sum = 0;
        if (slotIndex == 10) {
            return 100;
        }
        for (int i = 0; i < 5; i++) {
            sum += cardValues[slotIndex][i];
            sum += cardBonuses[slotIndex][i];
        }
        if (half) {
            sum = sum * 66 / 100;
        }
        return sum;
    }

    /**
     * Fills in the random results of every pairing in this round's row. recordMatchResult then overwrites
     * the player's own pairing with the real result.
     */
    private static void resolveRound(int roundIndex) {
        for (int i = 0; i < bracketScores[roundIndex].length; i += 2) {
            int firstIndex = findWinnerIndex(roundIndex, i);
            int secondIndex = findWinnerIndex(roundIndex, i + 1);
            // In doubles each entrant is a team of two adjacent slots. The index is
            // doubled to reach the first slot, and the partner at index + 1 adds its score.
            if (isDoubles()) {
                firstIndex <<= 1;
                secondIndex <<= 1;
            }
            int firstScore = cardScore(slotCards[firstIndex], slotNames[firstIndex][0] != -1);
            int secondScore = cardScore(slotCards[secondIndex], slotNames[secondIndex][0] != -1);
            if (isDoubles()) {
                firstScore += cardScore(slotCards[firstIndex + 1], slotNames[firstIndex + 1][0] != -1);
                secondScore += cardScore(slotCards[secondIndex + 1], slotNames[secondIndex + 1][0] != -1);
            }
            // the winner is drawn at random, weighted by the two scores
            if (randomRange(0, firstScore + secondScore) < firstScore) {
                // Example: scores 200 and 100 let the first side win on 200 of the 301 possible
                // rolls, 0 to 300.
                bracketScores[roundIndex][i] = 2;
            } else {
                bracketScores[roundIndex][i + 1] = 2;
            }
        }
    }

    /**
     * Partner cell in the same pair: 4 and 5 map to each other.
     */
    private static int pairedIndex(int cellIndex) {
        if ((cellIndex & 1) == 0) {
            return cellIndex + 1;
        }
        return cellIndex - 1;
    }

    /**
     * Follows the higher score down from a cell to the slot it came from, until the block's first
     * round. Example: round 1 cell 1 looks at round 0 cells 2 and 3 and returns 3 when 3 scored
     * higher; a tie goes to the even cell.
     */
    private static int findWinnerIndex(int roundIndex, int cellIndex) {
        if (roundIndex == blockStartRow()) {
            return cellIndex;
        }
        int childIndex = cellIndex << 1;
        if (bracketScores[roundIndex - 1][childIndex] < bracketScores[roundIndex - 1][childIndex + 1]) {
            childIndex++;
        }
        return findWinnerIndex(roundIndex - 1, childIndex);
    }

    /**
     * Converts activeSlot into the player's position in a round's row. It halves once per round
     * past the active round, and once more in doubles, where slots come in pairs. Example:
     * singles, activeSlot 5, round 2, blockStartRow 0: 5 >> 2 = 1.
     */
    private static int playerBracketIndex(int roundIndex) {
        return activeSlot >> ((roundIndex - blockStartRow()) + (isDoubles() ? 1 : 0));
    }

    /**
     * Number of entrants for a round: 2^round, doubled in doubles. Example: singles
     * with 3 rows gives 8.
     */
    private static int entrantCount(int roundIndex) {
        return 1 << (roundIndex + (isDoubles() ? 1 : 0));
    }

    private static void resetBracketResults() {
        for (int i = 0; i < bracketScores.length; i++) {
            for (int j = 0; j < bracketScores[i].length; j++) {
                bracketScores[i][j] = 0;
            }
        }
        matchesWon = 0;
        highlightActive = false;
        fullyRevealed = false;
        lastMatchResult = 0;
        pointsPlayed = 0;
    }

    /**
     * Row of bracketScores for the current match. Example: singles, matchesPerBlock 3,
     * matchesWon 4 and blockStartRow 0 gives row 1.
     */
    private static int currentBracketRow() {
        return blockStartRow() + (matchesWon % matchesPerBlock);
    }

    /**
     * The rows of bracketScores run from 8 entrants (row 0) to 2 (row 2). A block of fewer matches
     * starts at a later row so that it still ends on row 2.
     */
    private static int blockStartRow() {
        return 3 - matchesInBlock();
    }

    /**
     * Matches in the current block. Every full block has matchesPerBlock matches, and the final block
     * has the remainder. Example: totalMatches 7, matchesPerBlock 3 gives 3 for matchesWon 0 to 5 and 1
     * from 6 on. Callers need matchesPerBlock to be nonzero. initBracket sets it to 2 or 3.
     */
    private static int matchesInBlock() {
        if ((matchesWon / matchesPerBlock) < (totalMatches / matchesPerBlock)) {
            return matchesPerBlock;
        }
        return totalMatches % matchesPerBlock;
    }

    /**
     * Copies one slot's card and name indices into out[0..2]; writeCell copies them back, cutting
     * each value to a byte.
     */
    private static void readCell(int[] out, int cellIndex) {
        out[0] = slotCards[cellIndex];
        out[1] = slotNames[cellIndex][0];
        out[2] = slotNames[cellIndex][1];
    }

    private static void writeCell(int[] in, int cellIndex) {
        slotCards[cellIndex] = (byte) in[0];
        slotNames[cellIndex][0] = (byte) in[1];
        slotNames[cellIndex][1] = (byte) in[2];
    }

    private static void recordBracketWin() {
        matchesWon++;
        int cell = currentBracketRow();
        int round = blockStartRow();
        // cell equals round only when the new matchesWon is a multiple of matchesPerBlock, so this
        // runs when a block ends with matches still to come. Example: matchesPerBlock 3 and
        // matchesWon 3 give cell = round.
        if (matchesWon < totalMatches && cell == round) {
            // The player's cell is copied aside first, because clearBoard wipes slotCards and
            // slotNames. It is then restored at a new random slot, and the other slots are dealt
            // again.
            readCell(savedPlayerCell, activeSlot);
            if (isDoubles()) {
                readCell(savedPartnerCell, pairedIndex(activeSlot));
            }
            clearBoard();
            activeSlot = randomRange(0, entrantCount(matchesInBlock()) - 1);
            writeCell(savedPlayerCell, activeSlot);
            if (isDoubles()) {
                writeCell(savedPartnerCell, pairedIndex(activeSlot));
            }
            blockIndex++;
            fillBracket(entrantCount(matchesInBlock()), -1, -1);
            if (careerMode) {
                applyCareerMatchSettings();
            }
        }
    }

    /**
     * slotCards and slotNames must have the same length. The three rows hold 8, 4 and 2 entrants,
     * matching the rounds.
     */
    private static void clearBoard() {
        bracketScores = new byte[3][];
        bracketScores[0] = new byte[8];
        bracketScores[1] = new byte[4];
        bracketScores[2] = new byte[2];
        for (int i = 0; i < slotCards.length; i++) {
            slotCards[i] = -1;
            slotNames[i][0] = -1;
            slotNames[i][1] = -1;
        }
    }

    /**
     * matchesPerBlock is set here because currentBracketRow and matchesInBlock divide by it. It is 2 on the
     * doubles, whose bracket has one round fewer per block.
     */
    private static void initBracket(int matchCount) {
        totalMatches = matchCount;
        matchesWon = 0;
        blockIndex = 0;
        activeSlot = -1;

        matchesPerBlock = isDoubles() ? 2 : 3;

        for (int i = 0; i < cardTaken.length; i++) {
            cardTaken[i] = 0;
        }
        clearBoard();
    }

    public static boolean isDoubles() {
        if (matchSettings[0] == 1) return true;
        else return false;
    }

    /**
     * Writes the player's match into the current round: fills the other pairings at random first
     * if the round is still empty, then stores both set counts in the player's pair and advances
     * on a win. Career mode also adds to careerStats and saves records 2 and 3; otherwise record 5
     * is saved.
     */
    public static void recordMatchResult(int playerSets, int opponentSets) {
        int cell = currentBracketRow();
        if (!hasScores(cell)) {
            resolveRound(cell);
        }
        int slot = playerBracketIndex(cell);
        bracketScores[cell][slot] = (byte) playerSets;
        bracketScores[cell][pairedIndex(slot)] = (byte) opponentSets;
        if (playerSets > opponentSets) {
            lastMatchResult = 1;
            recordBracketWin();
        } else {
            lastMatchResult = -1;
        }
        if (careerMode) {
            careerStats[2] += playerSets;
            careerStats[3] += opponentSets;
            careerStats[4] += Camera.matchStats[2][0] + Camera.matchStats[6][0];
            careerStats[5] += Camera.matchStats[9][0];
            pointsPlayed += Camera.points;
            syncRecord(true, 2);
            syncRecord(true, 3);
            clearRecord(4);
            return;
        }
        syncRecord(true, 5);
        clearRecord(6);
    }

    /**
     * Draws the bracket and runs its flow: a message chosen by the result, a highlight that runs
     * along the player's line after confirm, and the start of the next match once drawBracketLines
     * reports it fully drawn.
     */
    private static void updateBracketScreen() {
        boolean tournamentOver = false;
        boolean playerWon = false;
        boolean doubles = isDoubles();
        int round = blockStartRow();
        int cell = currentBracketRow();
        int leftSoftKey = -1;
        int rightSoftKey = -1;
        int messageId = -1;
        if (!highlightActive) {
            if (lastMatchResult == 0) {
                rightSoftKey = 10;
            } else if (matchesWon < totalMatches) {
                if (lastMatchResult > 0) {
                    playerWon = true;
                    if (cell == round) {
                        messageId = 135;
                    }
                    rightSoftKey = 10;
                } else if (careerMode) {
                    messageId = 134;
                    leftSoftKey = -1;
                    rightSoftKey = 10;
                } else {
                    messageId = 131;
                    leftSoftKey = 6;
                    rightSoftKey = 5;
                }
            } else {
                // The whole tournament is won. matchesWon is stepped back for a moment so that
                // round names the block just finished rather than the one past the end.
                rightSoftKey = 3;
                messageId = 132;
                tournamentOver = true;
                playerWon = true;
                matchesWon--;
                round = blockStartRow();
                matchesWon++;
            }
        }
        drawScreen(getText(1, 34), leftSoftKey, rightSoftKey);
        // One list row per entrant. Example: singles in round 0 gives 8 rows, listHeight 165
        // and listTop 83.
        int rows = 1 << ((3 - round) + (doubles ? 1 : 0));
        int listHeight = rows * 20 + 5;
        int listTop = 165 - listHeight / 2;
        drawEntrantList(5, listTop, -1, -1, rows);
        markerPos[1] = markerPos[0] = 0;

        int margin = 12;
        if (doubles) {
            margin = 22;
        }
        // Columns get wider the fewer rounds are drawn: 72 / (4 - round) gives 18 px from round 0
        // and 36 from round 2.
        drawBracketLines(122, listTop + margin, 72 / (4 - round), listHeight - (margin << 1), bracketScores, round, 0x5C5C5C, 0xFFFF00);
        int lastRounds = totalMatches % matchesPerBlock;
        if (lastRounds == 0) {
            lastRounds = matchesPerBlock;
        }
        // The trophy sprite appears only during the final block.
        if ((totalMatches - matchesWon) <= lastRounds) {
            ItemList sprite = trophySprites[eventTable[eventId][5]];
            sprite.drawItem(graphics, 0, 0, 194 + sprite.frameWidth(0) / 2, 146 + sprite.frameHeight(0));
        }

        if (markerPos[0] != 0 && playerWon) {
            drawYouMarker(markerPos[0], markerPos[1]);
        }
        int remaining = totalMatches - matchesWon;
        if (remaining > 0) {
            String roundLabel;
            // With three or fewer matches left a named round text is used (129 for one, 128 for
            // two, 127 for three); otherwise an ordinal label followed by text 198.
            if (remaining <= 3) {
                roundLabel = getText(1, 129 - (remaining - 1));
            } else {
                roundLabel = roundOrdinalLabel(matchesWon + 1) + getText(1, 198);
            }
            smallFont.measure(roundLabel);
            fillRect(0x5C5C5C, 240 - (ItemList.textWidth + 4), 48, ItemList.textWidth + 4, ItemList.textHeight + 4);
            smallFont.setPalette(0);
            smallFont.drawString(graphics, roundLabel, 237, 56, 24);
        }
        if (!highlightActive && lastMatchResult != 0 && messageId != -1) {
            String message = getText(1, messageId);
            smallFont.measure(message);
            int boxX = (240 - (ItemList.textWidth + 16)) / 2;
            int boxY = (320 - (ItemList.textHeight + 16)) / 2;
            graphics.setColor(0xF57703);
            graphics.drawRect(boxX, boxY, ItemList.textWidth + 16, ItemList.textHeight + 16);
            fillRect(0x5C5C5C, boxX + 1, boxY + 1, ItemList.textWidth + 15, ItemList.textHeight + 15);
            smallFont.setPalette(1);
            smallFont.drawWrapped(graphics, message, 120, boxY + 10, 17);
        }

        // Key code -7 abandons a lost bracket outside career mode and returns to the menu.
        if (leftSoftKey >= 0 && (pressedKeys & 0x8000) != 0 && !highlightActive) {
            if (!tournamentOver && !playerWon && !careerMode) {
                resetBracketResults();
                enterMainMenu(true);
            }
        } else if ((pressedKeys & 0x14020) != 0) {
            if (tournamentOver) {
                if (careerMode) {
                    careerStats[eventId > 3 ? 0 : 1]++;
                    syncRecord(true, 2);
                    finishCareerEvent(false);
                } else {
                    enterMainMenu(true);
                    clearRecord(5);
                }
            } else if (!highlightActive) {
                // The player's own pairing is cleared again after it has been viewed. On the next
                // recordMatchResult, hasScores then only sees the random results of the other pairings.
                if (hasScores(cell)) {
                    int slot = playerBracketIndex(cell);
                    bracketScores[cell][slot] = 0;
                    bracketScores[cell][pairedIndex(slot)] = 0;
                    if (!playerWon && careerMode) {
                        finishCareerEvent(false);
                    }
                }
                highlightActive = true;
                highlightLength = 0;
            }
        }
        if (fullyRevealed) {
            if (!tournamentOver) {
                int opponent;
                if (cell == round) {
                    opponent = pairedIndex(activeSlot);
                } else {
                    opponent = findWinnerIndex(cell, pairedIndex(playerBracketIndex(cell)));
                }
                playerCard = slotCards[activeSlot];
                if (doubles) {
                    if (cell == round) {
                        // In a doubles first round the opposing team is the other pair of the same
                        // group of four. Example: activeSlot 4 gives opponent 5, remainder 1, so
                        // the opponent becomes 6 with partner 7.
                        int group = opponent / 4;
                        if ((opponent % 4) < 2) {
                            opponent = group * 4 + 2;
                        } else {
                            opponent = group * 4;
                        }
                    } else {
                        // In later rounds findWinnerIndex returns a team index, doubled to its
                        // first slot.
                        opponent <<= 1;
                    }
                    int opponentPartner = pairedIndex(opponent);
                    int partner = pairedIndex(activeSlot);
                    cursorColumn = slotCards[partner];
                    partnerSurname = slotNames[partner][0];
                    partnerGivenName = slotNames[partner][1];
                    opponentPartnerCard = slotCards[opponentPartner];
                    opponentPartnerSurname = slotNames[opponentPartner][0];
                    opponentPartnerGivenName = slotNames[opponentPartner][1];
                }
                opponentCard = slotCards[opponent];
                opponentSurname = slotNames[opponent][0];
                opponentGivenName = slotNames[opponent][1];
                startMatch();
            }
            highlightActive = false;
            fullyRevealed = false;
        }
    }

    /**
     * Moves the key cursor for a direction mask (1028 up, 2304 down, 4112 left, 8256 right) with
     * wrap-around and returns the character code under it; any other value leaves it where it is.
     * Columns are counted on row 0, so every row needs as many keys.
     */
    private static int navigateKeyboard(int key) {
        switch (key) {
            case 1028:
                if (keyRow <= 0) {
                    keyRow = keyboardChars.length - 1;
                    break;
                }
                keyRow--;
                break;

            case 2304:
                if (keyRow >= keyboardChars.length - 1) {
                    keyRow = 0;
                    break;
                }
                keyRow++;
                break;

            case 4112:
                if (keyCol <= 0) {
                    keyCol = keyboardChars[0].length - 1;
                    break;
                }
                keyCol--;
                break;

            case 8256:
                if (keyCol >= keyboardChars[0].length - 1) {
                    keyCol = 0;
                    break;
                }
                keyCol++;
                break;

            default:
                break;
        }
        return (keyboardChars[keyRow][keyCol]);
    }

    /**
     * Draws the four sides one pixel in from the corners, leaving the corners open.
     */
    private static void drawOutline(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawLine(x, y + 1, x, (y + 1) + (height - 2));
        graphics.drawLine(x + 1, y + height, (x + 1) + (width - 2), y + height);
        graphics.drawLine(x + width, y + 1, x + width, (y + 1) + (height - 2));
        graphics.drawLine(x + 1, y, (x + 1) + (width - 2), y);
    }

    private static void enterNameEntry() {
        keyRow = 0;
        keyCol = 0;
        screenState = 20;
    }

    /**
     * Name entry screen 20: shows the name box, the keyboard and the key cursor, moves the cursor
     * with the direction keys and types with key 5 or FIRE. Key code -7 returns to the career
     * menu; key code -6 continues to the creator once the name has three characters.
     */
    private static void drawNameEntry() {
        drawScreen(getText(1, 177), 2, (nameInput.length() < 3) ? -1 : 1);
        String hint = "按5键输入名字";
        int hintWidth = smallFont.stringWidth(hint) + 4;
        drawText(hint, 240 - hintWidth >> 1, 70, hintWidth, 22, 0xF57703, smallFont, 0, 3);
        fillRect((nameInput.length() >= 6) ? 0xFFF000 : 0xF57703, 80, 116, 80, 14);
        drawText(nameInput, 81, 117, 78, 12, 0x5C5C5C, nameFont, 0, 6);
        int keyWidth = nameFont.frameWidth(0);
        int keyHeight = nameFont.frameHeight(0) + 4;
        fillRect(0xF57703, 54, 162, 136, 76);
        fillRect(0x5C5C5C, 55, 163, 134, 74);
        for (int row = 0; row < keyboardChars.length; row++) {
            for (int col = 0; col < keyboardChars[row].length; col++) {
                nameFont.drawString(graphics, String.valueOf((char) keyboardChars[row][col]), 58 + col * keyWidth, 166 + row * keyHeight, 20);
            }
        }
        drawOutline(0xFFF000, 56 + keyCol * keyWidth, 164 + keyRow * keyHeight, keyWidth, keyHeight);
        int direction = -1;
        if ((pressedKeys & 0x404) != 0) {
            direction = 1028;
        } else if ((pressedKeys & 0x900) != 0) {
            direction = 2304;
        } else if ((pressedKeys & 0x1010) != 0) {
            direction = 4112;
        } else if ((pressedKeys & 0x2040) != 0) {
            direction = 8256;
        }
        // move the cursor, skipping over blank keys
        for (int selected = ' '; selected == ' '; selected = navigateKeyboard(direction))
            ;
        if ((pressedKeys & 0x8000) != 0) {
            openCareerMenu();
            return;
        }
        if ((pressedKeys & 0x10000) != 0 && nameInput.length() >= 3) {
            enterPlayerCreator();
            return;
        }
        if ((pressedKeys & 0x20) != 0) {
            char key;
            // 'b' deletes the last character; any other key appends while the name is under six
            // characters.
            if ((key = (char) keyboardChars[keyRow][keyCol]) == 'b' && nameInput.length() > 0) {
                nameInput = nameInput.substring(0, nameInput.length() - 1);
            } else if (nameInput.length() < 6 && key != 'b') {
                nameInput += key;
                return;
            }
        }
    }

    /**
     * focusIndex holds the chosen option, 0 or 1. Up and down both just swap it.
     */
    private static void updateNewOrContinueMenu(int recordId) {
        boolean hasRecord = hasRecord(recordId);
        if ((pressedKeys & 0x404) != 0) {
            if (focusIndex == 0) {
                focusIndex = 1;
            } else {
                focusIndex = 0;
            }
        } else
        if ((pressedKeys & 0x900) != 0) {
            if (focusIndex == 1) {
                focusIndex = 0;
            } else {
                focusIndex = 1;
            }
        } else
        if ((pressedKeys & 0x8000) != 0) {
            enterMainMenu(true);
            resetCareerProfile();
            resetBracketResults();
            return;
        } else if ((pressedKeys & 0x14020) != 0)
        {
            // New game empties the chosen record and its companions: 3 and 4 for the career, 6 for
            // the tournament.
            if (focusIndex == 0) {
                clearRecord(recordId); // Clear game data
                if (recordId == 2) {
                    clearRecord(3);
                    clearRecord(4);
                } else {
                    clearRecord(6);
                }
            }
            if (recordId == 2) {
                careerMode = true;
                // In this mode playerCard 10 selects the fixed slot that cardScore values at 100.
                playerCard = 10;
                if (focusIndex == 0) {
                    enterNameEntry();
                    return;
                }
                // Continue resumes a saved career event when record 3 holds data, else opens the
                // calendar; with no saved career nothing happens.
                if (hasRecord) {
                    if (hasRecord(3)) {
                        syncRecord(false, 3);
                        enterCareerEvent(false);
                    } else {
                        enterCalendar();
                    }
                    return;
                }
            } else if (recordId == 5) {
                if (focusIndex == 0)
                {
                    openMatchSetup();
                    return;
                }
                if (hasRecord) {
                    enterBracketScreen(false);
                    return;
                }
            }
            return;
        }

        // The left label (text 3) is hidden while Continue is focused without a saved game.
        drawScreen(getText(1, 181), 2, !hasRecord && focusIndex != 0 ? -1 : 3);
        for (int option = 0; option < 2; option++) {
            fillRect(0x98A5A5, 52, 68 + option * 28, 136, 22);
            drawText(getText(1, (option == 0) ? 180 : 181), 53, 69 + option * 28, 134, 20,
                    focusIndex == option ? 0xF57703 : 0x5C5C5C, smallFont, 0, 3);
        }
        fillRect(0x5C5C5C, 2, 150, 236, 116);
        String description = (recordId == 2) ? getText(1, 182) : getText(1, 183);
        String noRecordText = getText(1, 37);
        if (focusIndex == 0) {
            setMenuFontSpacing(2);
            menuFont.drawWrapped(graphics, description, 12, 158, 20, 216);
            setMenuFontSpacing(1);
            return;
        }
        if (hasRecord) {
            if (recordId == 2) {
                drawPortraitFrame(firstCursor, 7, 154);
                smallFont.setPalette(1);
                smallFont.drawString(graphics, nameInput, 48, 157, 20);
                smallFont.setPalette(0);
                graphics.setColor(10003877);
                graphics.drawLine(47, 170, 105, 170);
                String rankText = getText(1, 38);
                smallFont.drawString(graphics, rankText + " " + pointsToRank(progress), 48, 177, 20);
                graphics.drawLine(47, 194, 105, 194);
                // careerWeek is zero-based, so 1 is added for display.
                int week = careerWeek + 1;
                String weekText = "第 " + week + " " + getText(1, 39);
                smallFont.drawString(graphics, weekText, 48, 202, 20);
                return;
            }
            if (recordId == 5) {
                int cardIndex = slotCards[activeSlot];
                bigFont.drawItem(graphics, 0 + cardIndex, 0, 40, 193);
                graphics.setColor(10003877);
                graphics.drawLine(67, 185, 125, 185);
                smallFont.setPalette(1);
                smallFont.drawString(graphics, cardNames[cardIndex], 68, 177, 20);
                smallFont.setPalette(0);
                int remaining = totalMatches - matchesWon;
                String roundText;
                if (remaining == 0) {
                    roundText = getText(1, 201);
                } else if (remaining <= 3) {
                    roundText = getText(1, 129 - (remaining - 1));
                } else {
                    roundText = roundOrdinalLabel(matchesWon + 1) + getText(1, 198);
                }
                smallFont.drawString(graphics, roundText, 68, 195, 20);
                return;
            }
        } else {
            menuFont.drawWrapped(graphics, noRecordText, 12, 158, 20, 216);
        }
    }

    /**
     * Draws the label in palette 0 and the value in palette 1 four pixels after it.
     */
    private static void drawLabelPair(String label, String value, int x, int y) {
        smallFont.setPalette(0);
        smallFont.drawString(graphics, label, x, y, 6);

        smallFont.setPalette(1);
        // 重新调整位置
        x += smallFont.measure(label) + 4;
        smallFont.drawString(graphics, value, x, y + 2, 6);
    }

    /**
     * Fills a titled box with seven rows of (176 - 20) / 7 = 22 px: the name, then the rank and
     * careerStats with labels 186 to 191.
     */
    private static void drawCareerStats(final int x, final int y) {
        final int top = drawTitledBox(getText(0, 34), x, y, 170, 176);

        final int rowHeight = (176 - (top - y)) / 7;
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                graphics.setColor(10003877);
                graphics.drawLine(x + 1, top + i * rowHeight, x + 1 + 170 - 2, top + i * rowHeight);
            }

            final int dx = x + 1 + 3;
            final int dy = top + i * rowHeight + (rowHeight >> 1) + 6;
            if (i == 0) {
                nameFont.drawString(graphics, nameInput, dx, dy, 6);
            } else {
                String value = null;
                final int labelIndex = (i - 1) + 186;
                switch (i) {
                case 1:
                    value = String.valueOf(pointsToRank(progress));

                    break;

                case 2:
                    value = String.valueOf(careerStats[0]);

                    break;

                case 3:
                    value = String.valueOf(careerStats[1]);

                    break;

                case 4:
                    value = careerStats[2] + " - " + careerStats[3];

                    break;

                case 5:
                    value = String.valueOf(careerStats[4]);

                    break;

                case 6:
                    value = String.valueOf(careerStats[5]);

                    break;
                }

                drawLabelPair(getText(1, labelIndex), value, dx, dy);
            }
        }
    }

    /**
     * Draws the title strip over the whole box and a body starting 20 px lower, and returns the
     * body's top.
     */
    private static int drawTitledBox(final String title, final int x, final int y, final int w, final int h) {
        drawText(title, x, y, w, h, 0xF57703, smallFont, 0, 3);
        fillRect(0x5C5C5C, x + 1, y + 20, w - 2, h - 20 - 1);

        return y + 20;
    }

    /**
     * Career profile (25): back returns to the calendar; confirm saves record 2 and goes to the
     * main menu.
     */
    private static void updateProfileScreen() {
        if ((pressedKeys & 0x8000) != 0) {
            enterCalendar();

            return;
        }

        if ((pressedKeys & 0x14020) != 0) {
            syncRecord(true, 2);
            enterMainMenu(true);

            return;
        }

        drawScreen(getText(0, 32), 2, 1);
        final String title = getText(1, 179);
        fillRect(0xFFF000, 45, 52, 150, 24);
        fillRect(0x5C5C5C, 46, 53, 148, 22);
        smallFont.setPalette(0);
        smallFont.drawString(graphics, title, 120, 69, 3);

        drawCareerStats(35, 80);
    }

    private static void openCareerMenu() {
        // A stored record 2 loads the saved options and starts focus on Continue; without one,
        // focus starts on New game.
        firstCursor = createPanel();
        if (hasRecord(2)) {
            focusIndex = 1;
            syncRecord(false, 2);
            fillPalette(palette, selectedOptions);
            firstCursor.source.setColors(palette, 0, null);
        } else {
            focusIndex = 0;
        }

        screenState = 19;
        needsRedraw = true;
    }

    private static void openTournamentMenu() {
        // Same as openCareerMenu, but for record 5 and screen 14.
        firstCursor = createPanel();
        if (hasRecord(5)) {
            focusIndex = 1;
            syncRecord(false, 5);
            fillPalette(palette, selectedOptions);
            firstCursor.source.setColors(palette, 0, null);
        } else {
            focusIndex = 0;
        }

        screenState = 14;
        needsRedraw = true;
    }

    private static void resetCareerProfile() {
        playerNationality = 0;
        careerWeek = 0;
        eventSlot = 0;
        calendarScrollTop = 0;
        progress = 0;
        for (int i = 0; i < 5; i++) {
            statPoints[i] = 0;
            shownStatPoints[i] = 0;
            statLevels[i] = 0;
        }

        energy = 100;
        for (int i = 0; i < 5; i++) {
            careerStats[i] = 0;
            ObjectCache.unlockedLevels[i] = 0;
            ObjectCache.bestScores[i] = 0;
        }
        careerStats[5] = 0;

        nameInput = "";
        selectedOptions = new byte[6];
        // updatePlayerCreator reads optionCursors without a null check, so it must be rebuilt before
        // that screen runs again.
        optionCursors = null;
    }

    /**
     * Draws the six appearance rows (focusIndex 1 to 6 selects rows 0 to 5) and, when handleInput
     * is set, steps the focused row's option: left (0x1010) to the next choice and right (0x2040)
     * to the previous one, wrapping at both ends, then rebuilds the palette and applies it to the
     * portrait.
     */
    private static void drawAppearanceEditor(final ItemCursor panel, final boolean handleInput, final boolean fullRedraw) {
        if (fullRedraw) {
            fillRect(focusIndex > 0 && focusIndex < 7 ? 0xFFF000 : 0xF57703, 58, 61, 136, 136);
            fillRect(0x98A5A5, 59, 62, 134, 134);
        }

        for (int i = 0; i < 6; i++) {
            final boolean selected = focusIndex - 1 == i;
            if (fullRedraw || selected) {
                drawEditRow(i, selected);
            }
        }

        if (handleInput && (focusIndex - 1) >= 0) {
            // editorRowOptions maps an editor row to the option slot it edits.
            final int option = editorRowOptions[focusIndex - 1];
            final int count = optionColors[option].length;
            if ((pressedKeys & 0x1010) != 0) {
                if (selectedOptions[option] < count - 1) {
                    selectedOptions[option]++;
                } else {
                    selectedOptions[option] = 0;
                }
            } else if ((pressedKeys & 0x2040) != 0) {
                if (selectedOptions[option] > 0) {
                    selectedOptions[option]--;
                } else {
                    selectedOptions[option] = (byte) (count - 1);
                }
            }

            fillPalette(palette, selectedOptions);
            panel.source.setColors(palette, 0, null);
        }
    }

    /**
     * Row label text 120 + row, then a swatch of the chosen colour and the arrows; rows are 22 px
     * apart starting at y 64.
     */
    private static void drawEditRow(final int row, final boolean selected) {
        final int color = selected ? 0xF57703 : 0x5C5C5C;
        drawTextStyled(getText(1, 120 + row), 60, 61 + 22 * row + 3, 132, 20, color, menuFont, 0, 6, 0);
        final int option = editorRowOptions[row];
        int arrowY;
        int swatchY = (arrowY = 61 + 22 * row + 3 + 10) - 2;
        final int swatchColor = optionColors[option][selectedOptions[option]];
        fillRect(swatchColor, 170, swatchY, 7, 5);
        drawArrows(firstCursor, secondCursor, 158, arrowY, 31, selected);
    }

    /**
     * Appearance creator (21): focusIndex 0 is nationality, 1 to 6 the appearance rows, 7 the play
     * style. Up and down wrap between 0 and 7; left and right step optionCursors row cursorRow.
     * Once row 7 has been reached, confirm opens a prompt and a second confirm stores the choices
     * and opens the calendar; back closes the prompt or returns to name entry.
     */
    private static void updatePlayerCreator() {
        int listChanged = 0;
        boolean rowChanged = false;
        // cursorRow maps the focus to an optionCursors row: 0 to 0, 7 to 1, and any other focus to
        // focus + 1.
        int cursorRow = focusIndex + 1;
        if (focusIndex == 7) {
            cursorRow = 1;
        } else if (focusIndex == 0) {
            cursorRow = 0;
        }

        if (!inConfirm) {
            if ((pressedKeys & 0x404) != 0) {
                if (focusIndex <= 0) {
                    focusIndex = 7;
                } else {
                    focusIndex--;
                }

                rowChanged = focusIndex >= 0 && focusIndex < 7;
                listChanged = focusIndex == 6 ? 1 : 0;
                needsRedraw = true;
            } else if ((pressedKeys & 0x900) != 0) {
                if (focusIndex >= (optionCursors.length - 1)) {
                    focusIndex = 0;
                    listChanged = 1;
                } else {
                    focusIndex++;
                }

                rowChanged = focusIndex > 0 && focusIndex <= 7;
                needsRedraw = focusIndex == 7;
            } else if ((pressedKeys & 0x1010) != 0) {
                if (optionCursors[cursorRow][0] > 0) {
                    optionCursors[cursorRow][0]--;
                } else {
                    optionCursors[cursorRow][0] = (byte) (optionCursors[cursorRow][1] - 1);
                }
            } else if ((pressedKeys & 0x2040) != 0) {
                if (optionCursors[cursorRow][0] < (optionCursors[cursorRow][1] - 1)) {
                    optionCursors[cursorRow][0]++;
                } else {
                    optionCursors[cursorRow][0] = 0;
                }
            }
        }

        if ((pressedKeys & 0x8000) != 0) {
            if (reachedLastRow && inConfirm) {
                inConfirm = false;
                needsRedraw = true;
                return;
            }

            thirdCursor = null;
            enterNameEntry();

            return;
        }

        if ((pressedKeys & 0x14020) != 0) {
            if (reachedLastRow && inConfirm) {
                // Confirming copies the chosen play style's 5 stats into statLevels and fixes the
                // style, its name in message slot 10 and the nationality.
                System.arraycopy(stylePresets[optionCursors[1][0]], 0, statLevels, 0, 5);
                playStyle = optionCursors[1][0];
                descriptions[10] = getText(1, 116 + optionCursors[1][0]);
                playerNationality = (byte) nationalitySortOrder[optionCursors[0][0]];
                enterCalendar();
                calendarDialog = 2;
                confirmState = -1;

                return;
            }

            // The confirm prompt can only open after reachedLastRow has latched.
            if (reachedLastRow) {
                inConfirm = true;
                needsRedraw = true;
            }
        }

        // reachedLastRow latches once focus has reached row 7 and nothing here clears it.
        reachedLastRow |= focusIndex == 7;
        if (needsRedraw) {
            final int leftLabel = inConfirm ? 6 : 2;
            // -1 leaves the right label empty until reachedLastRow is set.
            final int rightLabel = inConfirm ? 5 : reachedLastRow ? 3 : -1;
            drawScreen(getText(1, 178), leftLabel, rightLabel);
        }

        final ItemCursor editorPanel = thirdCursor;
        int frame = 0;
        drawPortraitFrame(editorPanel, 21, 24);

        drawButtonWithArg(10003877, 16086787, nameInput, 77, 28, 90, 30, 10, smallFont, 0, 3, focusIndex == 0, 3);
        final String levelName;
        drawText(levelName = nationalityNames[nationalitySortOrder[optionCursors[0][0]]], 98, 44, 50, 12, 0x5C5C5C, menuFont, 0, 6);
        bigFont.drawItem(graphics, nationalitySortOrder[optionCursors[0][0]] + 11, frame, 133, 46);

        drawArrows(firstCursor, secondCursor, 79, 50, 85, focusIndex == 0);
        if (needsRedraw || focusIndex == 7 || listChanged != 0) {
            // The list box grows 9 px per statNames entry over a 52 px base.
            final int listHeight = 9 * statNames.length + 52;
            drawButton(0x5C5C5C, 0xF57703, getText(1, 116 + optionCursors[1][0]), 56, 200, 149, listHeight, 20, menuFont, 0, 3, focusIndex == 7);
            drawStatsPanel(71, 220, stylePresets[optionCursors[1][0]], null);
            drawArrows(firstCursor, secondCursor, 57, 212, 145, focusIndex == 7);
        }

        if (rowChanged || needsRedraw || (focusIndex > 0 && focusIndex < 7)) {
            final boolean stepOption = (pressedKeys & 0x3050) != 0 && focusIndex > 0 && focusIndex < 7;
            rowChanged |= needsRedraw;
            drawAppearanceEditor(editorPanel, stepOption, rowChanged);
        }

        if (inConfirm) {
            setMenuFontSpacing(2);
            final String prompt = getText(1, 184);
            menuFont.wrap(prompt, 220);
            final int boxHeight = ItemList.lineCount * menuFont.getLineHeight() + 6;
            final int boxTop = 320 - boxHeight >> 1;
            fillRect(0xF57703, 6, boxTop, 228, boxHeight);
            fillRect(0x5C5C5C, 7, boxTop + 1, 226, boxHeight - 2);
            menuFont.drawWrapped(graphics, prompt, 120, boxTop + 4, 17);
            setMenuFontSpacing(1);
        }

        needsRedraw = false;
    }

    /**
     * Values 1 to 4 use texts 194 to 197, larger values the plain number.
     */
    private static String roundOrdinalLabel(final int value) {
        return value <= 4 ? getText(1, (194 + value) - 1) : String.valueOf(value);
    }

    // Draws the week grid of the season calendar.
    private static void drawCalendarGrid() {
        final int left = 107;
        final int top = 60;
        final int width = 131;
        final int height = 120;
        fillRect(0xF57703, left, top, width, height);
        fillRect(0x98A5A5, left + 1, top + 1, width - 2, height - 2);

        int lastRow;
        // Five rows are shown from calendarScrollTop down, never past row 51.
        if ((lastRow = calendarScrollTop + 5) > 52) {
            lastRow = 52;
        }

        // calendarScrollTop can be -2, so the first rows may be negative and are drawn as empty cells.
        for (int row = calendarScrollTop; row < lastRow; row++) {
            final int rowY = top + 3 + (row - calendarScrollTop) * 23;
            for (int col = 0; col < 3; col++) {
                int color;
                // The current week's row is blue, earlier weeks are black and later weeks grey.
                if (row == careerWeek) {
                    color = 0x189CEF;
                } else if (row * 3 + col <= careerWeek * 3 + eventSlot) {
                    color = 0;
                } else {
                    color = 0x5C5C5C;
                }

                final int cellX = 166 + col * 24;

                fillRect(color, cellX - 1, rowY - 1, 23, 23);
                graphics.setColor(0x98A5A5);
                graphics.drawRect(cellX - 1, rowY - 1, 23, 23);

                if (row >= 0 && seasonCalendar[row][col] >= 0) {
                    iconAtlas.drawItem(graphics, eventIcons[seasonCalendar[row][col]], 0, cellX, rowY);
                }
            }

            if (row >= 0) {
                final String label = "\u7b2c" + (row + 1) + getText(1, 111);
                menuFont.drawWrapped(graphics, label, 137, rowY + 2, 17);
            }
        }

        // The marker follows the current row relative to the scroll top, e.g. row 4 with calendarScrollTop
        // 2 is 46 px below the first row.
        final int markerY = top + 3 + (careerWeek - calendarScrollTop) * 23 - 1;
        fillRect(0xF57703, left - 4, markerY - 1, 4, 26);
        fillRect(0xF57703, left + width, markerY - 1, 4, 26);
        graphics.setColor(0xFFFF00);
        graphics.drawRect(left - 3, markerY, width + 5, 23);
    }

    /**
     * Career card: name, nationality with its icon, rank text and an energy bar 46 px long at full
     * energy, 23 px at 50.
     */
    private static void drawDetails() {
        drawButton(0x98A5A5, 0xF57703, nameInput, 10, 127, 90, 59, 10, smallFont, 0, 3, false);

        final String levelName;
        drawText(levelName = nationalityNames[playerNationality], 15, 140, 52, 11, 0x5C5C5C, menuFont, 0, 6);
        bigFont.drawItem(graphics, playerNationality + 11, 0, 52, 141);

        drawText(new StringBuffer().append(getText(1, 109)).append(": ").append(pointsToRank(progress)).toString(), 11, 153, 88, 18, 0x5C5C5C, menuFont, 0, 6);
        drawText(getText(1, 110), 11, 173, 88, 11, 0x5C5C5C, menuFont, 0, 6);

        fillRect(0x5C5C5C, 48, 175, 48, 7);
        fillRect(0xEAFF00, 49, 176, 46 * energy / 100, 5);
    }

    /**
     * Shows the message for confirmState 0 to 3 in a centred box sized to the wrapped text; -1
     * shows nothing.
     */
    private static void drawMessage() {
        int textId = -1;
        byte textGroup = 1;
        switch (confirmState) {
        case 0:
            textId = 173;

            break;

        case 1:
            textId = 176;

            break;

        case 2:
            textId = 175;

            break;

        case 3:
            textId = 23;
            textGroup = 0;

            break;
        }

        if (textId != -1) {
            final int margin = 6;
            setMenuFontSpacing(2);
            final String text = getText(textGroup, textId);
            menuFont.wrap(text, 220);
            final int boxHeight = ItemList.lineCount * menuFont.getLineHeight() + 6;
            final int boxTop = (320 - boxHeight >> 1) + margin;
            fillRect(0xF57703, margin, boxTop, 228, boxHeight);
            fillRect(0x5C5C5C, margin + 1, boxTop + 1, 226, boxHeight - 2);
            menuFont.drawWrapped(graphics, text, 120, boxTop + 4, 17);
            setMenuFontSpacing(1);
        }
    }

    private static void updateEventChoice() {
        int count = 0;
        for (int col = 0; col < 3; col++) {
            if (seasonCalendar[careerWeek][col] != -1) {
                count++;
            }
        }

        final int[] slots = new int[count];
        int next = 0;
        for (int col = 0; col < 3; col++) {
            if (seasonCalendar[careerWeek][col] != -1) {
                slots[next++] = col;
            }
        }

        final int top = 56;
        fillRect(0x98A5A5, 0, top, 240, 146);
        fillRect(0xF57703, 0, top + 1, 240, 144);
        if (count == 1) {
            if (confirmState == -1) {
                bigFont.drawItem(graphics, 33, 0, 16, top + 65);
            }

            smallFont.drawString(graphics, getText(1, 144 + seasonCalendar[careerWeek][slots[0]]), 22, top + 73, 6);
        } else if (count == 2) {
            if (confirmState == -1) {
                if (eventChoiceCursor == 0) {
                    bigFont.drawItem(graphics, 33, 0, 16, top + 40);
                } else {
                    bigFont.drawItem(graphics, 33, 0, 16, top + 94);
                }
            }

            smallFont.drawString(graphics, getText(1, 144 + seasonCalendar[careerWeek][slots[0]]), 22, top + 38, 20);
            smallFont.drawString(graphics, getText(1, 144 + seasonCalendar[careerWeek][slots[1]]), 22, top + 92, 20);
        } else {
            calendarDialog = -1;
        }

        if ((pressedKeys & 0x900) != 0 && confirmState == -1) {
            if (eventChoiceCursor >= count - 1) {
                eventChoiceCursor = 0;
            } else {
                eventChoiceCursor++;
            }
        } else if ((pressedKeys & 0x404) != 0 && confirmState == -1) {
            if (eventChoiceCursor <= 0) {
                eventChoiceCursor = count - 1;
            } else {
                eventChoiceCursor--;
            }
        } else if ((pressedKeys & 0x14020) != 0) {
            final int event;
            if ((event = seasonCalendar[careerWeek][slots[eventChoiceCursor]]) != 13 && confirmState == -1 && pointsToRank(progress) > eventRules[event][2]) {
                confirmState = 2;

                return;
            }

            if (confirmState != 2) {
                eventSlot = (byte) slots[eventChoiceCursor];
                eventChoiceCursor = 0;
                calendarDialog = 1;
            }
        } else if ((pressedKeys & 0x8000) != 0 && confirmState == -1) {
            calendarDialog = -1;
        }
    }

    private static void updateDifficultyChoice() {
        final int top = 84;
        fillRect(0x98A5A5, 0, top, 240, 126);
        fillRect(0xF57703, 0, top + 1, 240, 124);
        int lastOption = 2;
        final int lineSpacing = 12 + smallFont.frameHeight(0);

        smallFont.setPalette(1);
        smallFont.drawString(graphics, getText(1, 185), 120, top + 16, 17);
        smallFont.setPalette(0);
        for (int option = 0; option < 3; option++) {
            final String text = getText(1, 94 + option);
            if (option == careerDifficulty) {
                final int textX = 240 - smallFont.measure(text) >> 1;
                bigFont.drawItem(graphics, 33, 0, textX - 3, top + 28 + option * lineSpacing + 10);
                smallFont.setPalette(1);
            }

            smallFont.drawString(graphics, text, 120, top + 28 + option * lineSpacing + 20, 3);
            smallFont.setPalette(0);
        }

        if ((pressedKeys & 0x900) != 0) {
            if (confirmState == 3) {
                heldKeys &= ~0x900;

                return;
            }

            // careerDifficulty wraps over the three options 0 to 2.
            if (careerDifficulty >= lastOption) {
                careerDifficulty = 0;
            } else {
                careerDifficulty++;
            }
        } else if ((pressedKeys & 0x404) != 0) {
            if (confirmState == 3) {
                heldKeys &= ~0x404;

                return;
            }

            if (careerDifficulty <= 0) {
                careerDifficulty = lastOption;
            } else {
                careerDifficulty--;
            }
        } else if ((pressedKeys & 0x14020) != 0) {
            confirmState = 3;
        } else if ((pressedKeys & 0x8000) != 0) {
            confirmState = -1;
        }
    }

    private static void updateCalendar() {
        int headerId = -1;
        int headerSet = -1;

        final int[] row = seasonCalendar[careerWeek];
        if (row[0] == -1 && row[1] == -1 && row[2] == -1 && calendarDialog == -1 && confirmState == -1) {
            headerId = 32;
        } else if (calendarDialog == 1) {
            headerSet = 74;
            headerId = 2;
        } else if (calendarDialog == -1 && confirmState == -1) {
            headerId = 32;
            headerSet = 3;
        } else if (confirmState == 2) {
            headerId = 2;
        } else if (confirmState != -1) {
            headerId = 6;
            headerSet = 5;
        } else if (calendarDialog == 0) {
            headerId = 2;
            headerSet = 3;
        } else if (calendarDialog == 2) {
            headerSet = 3;
        }

        drawScreen(getText(1, 202), headerId, headerSet);
        drawStatsPanel(48, 208, statLevels, null);
        drawDetails();

        if ((pressedKeys & 0x900) != 0 && calendarDialog == -1 && confirmState == -1) {
            if (careerWeek == 51) {
                confirmState = 0;
            } else {
                confirmState = 1;
            }
        }

        final int event = seasonCalendar[careerWeek][eventSlot];

        if ((pressedKeys & 0x14020) != 0) {
            if (calendarDialog == 1) {
                if (event >= 13) {
                    screenState = 29;
                } else {
                    enterCareerEvent(true);
                }

                clearKeyState();
                drawCalendarGrid();
                drawActivePanel();

                thirdCursor = null;
                secondCursor = null;
                firstCursor = null;

                return;
            }

            final byte pending = confirmState;
            confirmState = -1;
            switch (pending) {
            case 1:
                careerWeek++;
                if (careerWeek - calendarScrollTop > 2 && calendarScrollTop + 5 <= 51) {
                    calendarScrollTop++;
                }
                spendStamina(-250);
                syncRecord(true, 2);

                break;

            case 2:
                confirmState = 2;

                break;

            case 0:
                careerWeek = 0;
                eventSlot = 0;
                calendarScrollTop = -2;

                break;

            case -1:
                if (calendarDialog == -1 && (row[0] != -1 || row[1] != -1 || row[2] != -1)) {
                    calendarDialog = 0;
                    eventChoiceCursor = 0;
                    clearKeyState();
                    drawActivePanel();
                    drawCalendarGrid();
                    updateEventChoice();

                    return;
                }

                break;

            default:
                calendarDialog = -1;

                break;
            }
        } else if ((pressedKeys & 0x8000) != 0) {
            if (confirmState == -1 && calendarDialog == -1) {
                screenState = 25;
            } else if (confirmState == 2) {
                confirmState = -1;
                calendarDialog = -1;
            } else if (confirmState == 1 || confirmState == 0) {
                confirmState = -1;
            } else if (confirmState == -1 && calendarDialog == 1) {
                clearKeyState();
                calendarDialog = 0;
            }
        }

        drawActivePanel();
        drawCalendarGrid();
        animateCalendarArrows();
        if (calendarDialog == 0) {
            updateEventChoice();
        } else if (calendarDialog == 1) {
            fillRect(0x98A5A5, 0, 56, 240, 146);
            fillRect(0xF57703, 0, 57, 240, 144);
            setMenuFontSpacing(2);
            menuFont.drawWrapped(graphics, getText(1, 159 + event), 120, 129, 3, 232);
            setMenuFontSpacing(1);
        }

        if (calendarDialog == 2) {
            updateDifficultyChoice();
        }

        drawMessage();
    }

    private static void drawActivePanel() {
        if (thirdCursor != null) {
            drawPortraitFrame(thirdCursor, 42, 60);
        }
    }

    private static void animateCalendarArrows() {
        if (firstCursor != null && secondCursor != null) {
            firstCursor.advance(175, 52);
            secondCursor.advance(175, 188);
        }
    }

    private static void advanceWeek() {
        if (careerWeek == 51) {
            careerWeek = 0;
            eventSlot = 0;
            calendarScrollTop = -2;

            return;
        }

        careerWeek++;
        if (careerWeek > 2 && calendarScrollTop + 5 <= 51) {
            calendarScrollTop++;
        }
    }

    private static void enterCareerEvent(final boolean newEvent) {
        if (newEvent) {
            // The chosen cell selects the event, and its stat 3 is passed to initBracket.
            eventId = seasonCalendar[careerWeek][eventSlot];

            initBracket(eventTable[eventId][3]);

            fillBracket(entrantCount(matchesInBlock()), playerCard, -1);
            applyCareerMatchSettings();
        }

        enterBracketScreen(newEvent);

        needsRedraw = true;
    }

	private static void applyCareerMatchSettings() {
		int level = pointsToRank(progress), inc = careerDifficulty;
		
		if (level < 10)
			inc += 2;
		else if (level < 50)
			inc ++;
		lastStage = inc > 2 && matchesWon == totalMatches - 1;
		
		if (inc > 2)
			inc = 2;
		
		matchSettings[1] = inc;
		matchSettings[2] = eventTable[eventId][1];
		matchSettings[3] = eventTable[eventId][2];
		matchSettings[4] = eventTable[eventId][0];
	}
	
	private static void updateEventRewardScreen() {
		drawScreen(getText(1, 193), -1, -1);
		drawButton(0x98a5a5, 0xf57703, getText(1, 112), 10, 40, 220, 80, 22, smallFont, 0, 6,
			false);
		
		drawText(new StringBuffer().append("").append(bonus).toString(), 11, 64, 218, 13, 0x5c5c5c,
			menuFont, 0, 6);
		fillRect(0x5c5c5c, 11, 79, 218, 13);
		fillRect(0x98a5a5, 13, 81, 214, 9);
		int level = pointsToRank(progress), w = 0;
		
		if (level > 1) {
			int a = rankToPoints(level),
				b = rankToPoints(level - 1),
				c = b - a;
			
			w = (progress - a) * 212 / c;
		} else {
			bonus = 0;
		}
		
		fillRect(0xf57703, 14, 82, w, 7);
		
		if (sceneCounter % 3 == 0) {
			if (bonus - 1 > 1) {
				progress ++;
				bonus --;
			} else {
				progress += bonus;
				bonus = 0;
			}
		}
		
		drawText(new StringBuffer().append(getText(1, 109)).append(": ").append(pointsToRank(progress)).toString(),
			11, 94, 218, 22, 0x5c5c5c,
			menuFont, 0, 6);
		
		boolean finish = drawUpgradeRows(37, 160);
		drawSoftKeys(-1, finish ? 3 : -1, true);
		
		if (finish && (pressedKeys & 0x14020) != 0) {
			enterCalendar();
			
			progress += bonus;
			bonus = 0;
		}
	}
	
	static void finishCareerEvent(boolean afterDrill) {
		screenState = afterDrill ? 23 : 24;
		
		if (matchesWon > 0 && seasonCalendar[careerWeek][eventSlot] != 13)
			bonus = prizePoints[eventRules[eventId][7]][matchesWon - 1];
		
		spendStamina(pointsPlayed);
		
		advanceWeek();
		
		clearRecord(3);
		clearRecord(4);

		if (! afterDrill) {
			stopTrack(-1);
		}
		
		GameCanvas.needsRedraw = true;
	}

	public static int scaleByStamina(int baseValue, Sprite sp) {
		int v = baseValue;
		if (careerMode && ((Actor) sp).kind == 0)
			v = baseValue * (30 + energy * 70 / 100) / 100;
		return v;
	}
	
	public static void spendStamina(int perMille) {
		// perMille is in thousandths of the 0..100 energy range, so 250 removes 25. The result
		// is clamped to 0..100.
		energy -= 100 * perMille / 1000;
		if (energy < 0)
			energy = 0;
		else if (energy > 100)
			energy = 100;
	}
	
	private static int pointsToRank(int p) {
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
	
	private static int rankToPoints(int level) {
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
	
	public static void addTrainingGains(int index, int rewardIndex) {
		int s0 = -1, s1 = -1;
		for (int i = 0; i < 5; i ++)
			shownStatPoints[i] = statPoints[i];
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
		
		int value = rewardPoints[rewardIndex];
		if (s0 >= 0)
			statPoints[s0] += value;
		if (s1 >= 0)
			statPoints[s1] += value;
	}
	
	private static boolean drawUpgradeRows(int x, int y) {
		int i,
			px = x, py = y,
			height = 23 * statNames.length + 5;
		boolean finish = true;
		
		// 下地
		fillRect(0xf57703, px, py, 166, height);
		fillRect(0x98a5a5, px + 1, py + 1, 164, height - 2);
		
		fillRect(0xf57703, px, py - 22 - 3, 151, 25);
		fillRect(0x98a5a5, px + 1, py - 22 - 3 + 1, 149, 25);
		fillRect(0x5c5c5c, px + 3, py - 22 - 3 + 2, 146, 25);
		
		menuFont.drawString(graphics,
			getText(0, 70), px + 5,
			py - 11 + 3 + 2, 6);
		
		// 各項目バー
		int barWidth = 50, barHeight = 20,
			right = px + 2 + 166 - 4 - barWidth - 2;
		
		for (i = 0; i < statNames.length; i ++) {
			fillRect(0x5c5c5c, px + 2, py + 23 * i + 5 - 1, 162, 22);
			menuFont.drawString(graphics,
				statNames[i], px + 3, py + 23 * i + 5 + 2 + 3, 20);
			
			// 背景バー
			fillRect(0x98a5a5, right, py + 23 * i + 5, barWidth, barHeight);
			
			int p = 1;
			
			if (statLevels[i] < 5) {
				p = levelThresholds[statLevels[i]];
				int step = p / 50;
				
				if (shownStatPoints[i] != statPoints[i]) {
					finish = false;
					if (sceneCounter % 4 == 0) {
						shownStatPoints[i] += step;
						if (shownStatPoints[i] >= statPoints[i])
							shownStatPoints[i] = statPoints[i];
						
						// a full bar moves the row up one step
						if (shownStatPoints[i] >= p) {
							// The overflow carries into the next level. Levels stop at 5, and after
							// that the bar is no longer drawn.
							statPoints[i] -= p;
							shownStatPoints[i] -= p;
							statLevels[i] ++;
						}
					}
					
					fillRect(
						0xfff000,
						right, py + 23 * i + 5,
						Math.min(p, statPoints[i]) * barWidth / p, barHeight
					);
				}
			}
			
			if (statLevels[i] < 5)
				fillRect(
					0xf57703, right, py + 23 * i + 5,
					Math.min(p, shownStatPoints[i]) * barWidth / p, barHeight
				);
			
			menuFont.drawString(graphics, new StringBuffer().append(getText(1, 113)).append(statLevels[i]).toString(),
				91, py + 23 * i + 5 + 1 + 3, 20);
		}
		
		return finish;
	}
	
	private static void drawBracketLines(int x, int y, int w, int h, byte[][] grad, int gradIndex, int color0, int color1) {
		int right = x + w;
		int bus = grad[gradIndex].length - 1;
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
			
			int current = currentBracketRow();
			int set = playerBracketIndex(gradIndex);
			
			if (gradIndex == current - 1 && (
				i == set && c0 == color1 ||
				i + 1 == set && c1 == color1
			)) {
				// 最終位置
				markerPos[0] = x + w;
				markerPos[1] = d;
			}
			
			// 選択中
			if (highlightActive && 
				gradIndex == current &&
				(i == set || i + 1 == set)
				) {
				graphics.setColor(0xffff00);
				
				if (highlightLength < w) {
					graphics.drawLine(x, p2, x + highlightLength, p2);
					graphics.drawLine(x, p, x + highlightLength, p);
				} else {
					int pc = highlightLength - w;
					if (pc >= limit)
						pc = limit;
					graphics.drawLine(x, p2, right, p2);
					graphics.drawLine(right, p2, right, p2 - pc);
					graphics.drawLine(x, p, right, p);
					graphics.drawLine(right, p, right, p + pc);
					
					if (pc == limit) {
						fullyRevealed = true;
					}
				}
			}
		}
		
		if (bus == 1) {
			graphics.setColor(color0);
			int a = y + (h >> 1);
			graphics.drawLine(right, a, right + w, a);
		} else {
			drawBracketLines(
				right, y + 1 * h / (bus << 1),
				w, h * (bus - 1) / bus,
				bracketScores,
				gradIndex + 1, color0, color1
			);
		}
		
		highlightLength ++;
	}
	
	private static void drawYouMarker(int x, int y) {
		x -= 19 + 1;
		y -= 11;
		
		graphics.setColor(0xffff00);
		graphics.drawRect(x, y, 41, 22);
		
		fillRect(0x6d0505, x + 1, y + 1, 40, 21);
		menuFont.drawString(graphics, getText(1, 107), x + 19 + 2, y + 6, 17);
	}
	
	private static void drawStatsPanel(int x, int y, int[] stats, int[] old) {
		fillRect(0x5c5c5c, x, y, 118, 76);
		
		if (screenState != 21) {
			graphics.setColor(0xf57703);
			graphics.drawRect(x, y, 118, 76);
		}
		
		menuFont.drawString(graphics, statNames[0], x + 45, y + 7, 20);
		menuFont.drawString(graphics, statNames[1], x + 2, y + 29, 20);
		menuFont.drawString(graphics, statNames[2], x + 78, y + 58, 20);
		menuFont.drawString(graphics, statNames[3], x + 2, y + 58, 20);
		menuFont.drawString(graphics, statNames[4], x + 79, y + 27, 20);
		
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
			releasedHeldKeys |= mask;
		}

		releasedKeys |= mask;
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);

		if ((heldKeys & mask) == 0) {
			pressedKeys |= mask;
			heldKeys |= mask;
		}

		// keeps the last key codes, shifted in one byte at a time
		if (keyCodeHistory == 0x2A23232A) {
			keyCodeHistory = keyCode;
			return;
		}
		keyCodeHistory = (keyCodeHistory >>> 8) | (keyCode << 24);
	}
	
	public static void clearKeyState() {
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
		releasedHeldKeys = 0;
	}
	
	private static void updateKeyState() {
		int softKeys = 0x18000;
		if ((heldKeys & softKeys) != 0)
			releasedHeldKeys |= softKeys;
		
		releasedKeys |= softKeys;
		heldKeys &= ~releasedKeys;
		
		pressedKeys = 0;
		releasedKeys = 0;
		releasedHeldKeys = 0;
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
	
	static void loadData(String filename, boolean cached) {
		closeStream();

		InputStream in = null;
		
		try {
			dataStream = in = GloftTO2007.instance.getClass().getResourceAsStream(filename);
			entryCount = in.read() & 0xFF;
			entryCount += (in.read() & 0xFF) << 8;
			entryOffsets = new int[entryCount];
			
			for (int i = 0; i < entryCount; i ++) {
				entryOffsets[i] = in.read() & 0xFF;
				entryOffsets[i] += (in.read() & 0xFF) << 8;
				entryOffsets[i] += (in.read() & 0xFF) << 16;
				entryOffsets[i] += (in.read() & 0xFF) << 24;
			}
			
			if (cached) {
				cachedData = new byte[entryCount][];
				
				for (int i = 0; i < entryCount - 1; i ++) {
					int length = entryOffsets[i + 1] - entryOffsets[i];
					if (length > 0) {
						cachedData[i] = new byte[length];
						new DataInputStream(in).readFully(cachedData[i]);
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
		
		entryOffsets = null;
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
		
		int length = entryOffsets[index + 1] - entryOffsets[index];
		if (length == 0)
			return null;
		
		if (cachedData == null) {
			try {
				if (index < loadedIndex)
					return null;
				
				// 先頭までを基準にスキップ
				int skip0 = entryOffsets[index] - entryOffsets[loadedIndex];
				if (skip0 > 0)
					dataStream.skip(skip0);
				
				ret = reuseBuffer == null ? new byte[length] : reuseBuffer;
				
				new DataInputStream(dataStream).readFully(ret);
				
				loadedIndex = index + 1;
			} catch (Exception ex) {
			}
			System.gc();
			return ret;
		} else {
			return cachedData[index];
		}
	}
	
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
	
	static void setTextData(int fileIndex, byte[] chunk, byte[] offsets) {
		textChunks[fileIndex] = chunk;
		int n = 0;
		if (offsets != null) {
			n = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
			textEnds[fileIndex] = new short[n];
			int off = 2;
			for (int i = 0; i < n; i ++) {
				textEnds[fileIndex][i] = (short)((offsets[off ++] & 0xFF) + ((offsets[off ++] & 0xFF) << 8));
			}
		} else {
			// テキスト算出
			n = 0;
			for (int i = 0; i < textChunks[fileIndex].length; i ++) {
				if (textChunks[fileIndex][i] == 0)
					n ++;
			}
			
			textEnds[fileIndex] = new short[n];
			n = 0;
			for (int i = 0; i < textChunks[fileIndex].length; i ++) {
				if (textChunks[fileIndex][i] == 0)
					textEnds[fileIndex][n ++] = (short)(i + 1);
			}
		}
		textCache[fileIndex] = new String[n];
		for (int i = 0; i < n; i ++)
			textCache[fileIndex][i] = decodeString(fileIndex, i);
		
		textChunks[fileIndex] = null;
		textEnds[fileIndex] = null;
	}
	
	static void clearTextData(int fileIndex) {
		textEnds[fileIndex] = null;
		textChunks[fileIndex] = null;
		textCache[fileIndex] = null;
	}
	
	private static String decodeString(int fileIndex, int textIndex) {
		if (textIndex < 0 || textIndex >= textEnds[fileIndex].length)
			return "";
		int offset = ((textIndex == 0) ? 0 : (textEnds[fileIndex][textIndex - 1] & 0xFFFF));
		int charCount = (textEnds[fileIndex][textIndex] & 0xFFFF) - offset - 1;
		if (charCount == 0)
			return "";
		String s = null;
		try {
			s = new String(textChunks[fileIndex], offset, charCount);
			s = new String(s.getBytes(), "UTF-8");
		} catch (Exception ex) {
		}
		return s;
	}
	
	static void clearTextRange(int fileIndex, int idxStart, int idxEnd) {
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
        int i2 = 804 * a / 3600;
        return i2 - i2 * i2 * i2 / 98304;
    }

    // Approximate cosine scaled by 128; angle in tenths of a degree
    public static final int cosine(int a) {
        int i2 = 804 * a / 3600;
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

    public static void sortByKeys(Object[] objs, int[] ints, int start, int end) {
        for(int i = start; i <= end; ++i) {
            for(int j = i; j > start && ints[j - 1] > ints[j]; --j) {
                swapInts(ints, j, j - 1);
                swapObjects(objs, j, j - 1);
            }
        }

    }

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
        int height = (ItemList.lineCount + (noWrap ? 0 : 1)) * menuFont.getLineHeight() + 4;
        if(height < 25) {
            height = 25;
        }

        if(!noWrap) {
            startY = 147 - height / 2;
        }

        fillRect(16086787, 6, startY, 228, height);
        menuFont.drawWrapped(graphics, label, 9, startY + height / 2, 6);
    }

    public static boolean drawTexts()
    {
        int now = sceneCounter;
        boolean nothingDrawn = true;
        for(int i = 0; i < 8; ++i)
        {
            int startTick = textSlots[i][3];
            int duration = textSlots[i][2];
            if(floatingTexts[i] != null)
            {
                if(now - startTick < duration && now - startTick >= 0)
                {
                    // textSlots columns are x, y, duration, start tick and color.
                    int x = textSlots[i][0] - Camera.scrollX;
                    int y = textSlots[i][1] - Camera.scrollY;
                    floatingTextFonts[i].measure(floatingTexts[i]);
                    if(now - startTick <= 1)
                    {
                        x = Math.min(Math.max(ItemList.textWidth / 2, x), 240 - ItemList.textWidth / 2);
                        textSlots[i][0] = x + Camera.scrollX;
                        y = Math.min(Math.max(ItemList.textHeight, y), 320);
                        textSlots[i][1] = y + Camera.scrollY;
                    }

                    floatingTextFonts[i].setPalette(textSlots[i][4]);
                    floatingTextFonts[i].drawString(graphics, floatingTexts[i], x - ItemList.textWidth / 2, y - ItemList.textHeight, 0);
                    --textSlots[i][1];
                    nothingDrawn = false;
                } else if(now - startTick >= 0)
                {
                    floatingTexts[i] = null;
                    floatingTextFonts[i] = null;
                }
            }
        }

        return nothingDrawn;
    }

    public static void addText(String label, ItemList itemlist, int textColor, int x, int y, int duration, int delay) {
        int textIndex = -1;

        for(int i = 0; i < 8; ++i)
        {
            int slotStart = textSlots[i][3];
            int slotDuration = textSlots[i][2];
            int now = sceneCounter;
            if(floatingTexts[i] == null || now - slotStart > slotDuration)
            {
                textIndex = i;
                break;
            }
        }

        // With all eight slots still showing, the new text is dropped.
        if(textIndex == -1) {
            return;
        }

        floatingTexts[textIndex] = label;
        floatingTextFonts[textIndex] = itemlist;
        textSlots[textIndex][0] = x;
        textSlots[textIndex][1] = y;
        textSlots[textIndex][2] = duration;
        textSlots[textIndex][3] = sceneCounter + delay;
        textSlots[textIndex][4] = textColor;
    }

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

    public static int insertObject(Object[] objects, Object key) {
        int index;
        if((index = indexOfFrom(objects, key, 0)) < 0) {
            index = indexOfFrom(objects, null, 0);
        }

        objects[index] = key;
        return index;
    }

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

    public static void markAllReusable() {
        for(int i = 0; i < 12; ++i) {
            if(cachedObjects[i] != null) {
                cacheFlags[i] = -1;
            } else {
                cacheFlags[i] = 0;
            }
        }

    }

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
     * Only slots flagged -1 are searched. Mode 0 wants an Actor with kind 6 or 10, mode 1 an
     * ItemCursor, and mode 3 an int[].
     */
    public static Object findCached(int param) {
        for(int i = 0; i < 12; ++i) {
            if(cacheFlags[i] == -1) {
                Actor le;
                switch(param) {
                    case 0:
                        if(cachedObjects[i] instanceof Actor && ((le = (Actor)cachedObjects[i]).kind == 6 || le.kind == 10)) {
                            return cachedObjects[i];
                        }
                        break;
                    case 1:
                        if(cachedObjects[i] instanceof ItemCursor) {
                            return cachedObjects[i];
                        }
                        break;
                    case 2:
                        if(cachedObjects[i] instanceof Actor && ((le = (Actor)cachedObjects[i]).kind != 6 && le.kind != 10)) {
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

    private static void pauseMusic() {
        // Uses the same optionSettings[0] gate as startPlayer. A playing track index is kept in
        // resumeTrack before it stops.
        if(optionSettings[0] == 0 && currentTrack >= 0) {
            if(isTrackPlaying(-1)) {
                resumeTrack = currentTrack;
            }

            stopPlayer(currentTrack);
        }
    }

    private static void suspendGame()
    {
        suspended = true;
        needsRedraw = true;
        if(!pausePending)
        {
            pauseTick = sceneCounter;
        }

        clearKeyState();
    }

    private static void resumeGame()
    {
        needsRedraw = true;
        suspended = false;
        long l = System.currentTimeMillis();
        if(lastFlashTime > l)
        {
            lastFlashTime = l;
        }
    }

    private static void updateRepeat() {
        // repeatTimer counts calls. Every repeatInterval calls the track is restarted until
        // repeatsLeft runs out.
        // A repeatInterval of 0 disables repeats.
        if(currentTrack >= 0 && repeatInterval > 0 && ++repeatTimer == repeatInterval) {
            if(--repeatsLeft > 0) {
                startPlayer(repeatTrack, 1);
                repeatTimer = 0;
            } else {
                resetPlayback();
            }

        }
    }

    private static void resetPlayback() {
        currentTrack = -1;
        repeatTrack = -1;
        repeatsLeft = 0;
        repeatInterval = 0;
        repeatTimer = 0;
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
        // startPlayer sets currentTrack and resetPlayback clears it, so the fields are assigned again
        // afterwards. Example: repeats 2 and loops 3 restart the track every 24 calls, twice.
        startPlayer(trackId, 1);
        resetPlayback();
        currentTrack = trackId;
        repeatTrack = trackId;
        repeatInterval = repeats * 12;
        repeatsLeft = loops;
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
            track = currentTrack;
        }

        return track >= 0 && players != null && players[track] != null && players[track].getState() == 400;
    }

    private static void createPlayers() {
        if(players == null) {
            players = new Player[6];
            // Track types come from loadTargetState, so it must be set before players are created. Type
            // 0 means no track for that index. A player that fails to build stays null, and the
            // other players still load.
            loadData("/m0", true);

            for(int i = 0; i < 6; ++i) {
                int type;
                byte[] data;
                if((type = mediaTypeAt(i)) != 0 && (data = readEntry(i, null)) != null) {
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
            currentTrack = -1;
        } catch (Exception e) {
        }

        currentTrack = -1;
    }

    private static void startPlayer(int trackId, int loops) {
        try {
            if(optionSettings[0] == 0 && players != null) {
                if(players[trackId] == null) {
                    return;
                }

                if(currentTrack != -1) {
                    if(currentTrack != trackId) {
                        stopPlayer(currentTrack);
                    } else if(players[currentTrack].getState() == 400) {
                        return;
                    }
                }

                currentTrack = trackId;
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
            trackId = currentTrack;
        }

        if(trackId == -1) {
            return;
        }

        if(players != null) {
            try {
                if(players[trackId] == null) {
                    return;
                }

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

        currentTrack = -1;
    }

    private static int mediaTypeFor(int playerIndex) {
        if(loadTargetState != 36 && loadTargetState != 10) {
            if(playerIndex == 5) {
                return 2;
            }
        } else {
            if(playerIndex >= 0 && playerIndex <= 1) {
                return 3;
            }

            if(loadTargetState == 10) {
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

    public static void clearArrowCursors() {
        firstCursor = null;
        secondCursor = null;
    }

    private static void createArrowCursors() {
        firstCursor = new ItemCursor(bigFont, 32, 0);
        secondCursor = new ItemCursor(bigFont, 33, 0);
        secondCursor.seek(1, false);
    }

    public static void setMenu(String[] labels, String[][] options, int[] optionIndexes, int[] rowValueWidths, int focusIndex, int[] lockedIndexes) {
        menuRowLabels = labels;
        menuRowValues = options;
        optionSelections = optionIndexes;
        valueWidths = rowValueWidths;
        GameCanvas.focusIndex = focusIndex;
        lockedRows = lockedIndexes;
        createArrowCursors();
    }

    public static void clearMenu() {
        menuRowLabels = null;
        menuRowValues = null;
        optionSelections = null;
        valueWidths = null;
        lockedRows = null;
    }

    public static int drawMenu(int startX, int startY, int itemHeight, int rowWidth, boolean forceRedraw) {
        return drawMenuItems(menuRowLabels, menuRowValues, optionSelections, valueWidths, startX, startY, itemHeight, rowWidth, forceRedraw);
    }

    private static int drawMenuItems(String[] labels, String[][] options, int[] optionIndexes, int[] rowValueWidths, int startX, int startY, int itemHeight, int rowWidth, boolean forceRedraw) {
        needsRedraw |= forceRedraw;
        int direction = 0;
        if((pressedKeys & 1028) != 0) {
            direction = -1;
        } else if((pressedKeys & 2304) != 0) {
            direction = 1;
        }

        boolean moved = true;
        // Also runs with no key pressed when the focus sits on lockedRows[0], pushing it forward.
        if(direction != 0 || GameCanvas.focusIndex == -1 || lockedRows != null && lockedRows[0] == GameCanvas.focusIndex) {
            needsRedraw = true;
            if(GameCanvas.focusIndex == -1) {
                GameCanvas.focusIndex = 0;
            }

            if(direction == 0) {
                direction = 1;
            }

            // Step until the focus lands on an entry not listed in lockedRows
            while(moved) {
                GameCanvas.focusIndex += direction;
                if(GameCanvas.focusIndex == -1) {
                    GameCanvas.focusIndex = labels.length - 1;
                } else if(GameCanvas.focusIndex == labels.length) {
                    GameCanvas.focusIndex = 0;
                }

                moved = false;
                if(lockedRows != null) {
                    for(int i = 0; i < lockedRows.length && !(moved = lockedRows[i] == GameCanvas.focusIndex); ++i) {
                    }
                }
            }
        }

        int keyResult = -1;
        if((pressedKeys & 12368) != 0 && !isEmptyItem(options)) {
            optionIndexes[GameCanvas.focusIndex] += (pressedKeys & 4112) != 0 ? -1 : 1;
            if(optionIndexes[GameCanvas.focusIndex] < 0) {
                optionIndexes[GameCanvas.focusIndex] = options[GameCanvas.focusIndex].length - 1;
            } else if(optionIndexes[GameCanvas.focusIndex] >= options[GameCanvas.focusIndex].length) {
                optionIndexes[GameCanvas.focusIndex] = 0;
            }

            keyResult = -4;
        } else if((pressedKeys & 81952) != 0) {
            if(isEmptyItem(options)) {
                keyResult = GameCanvas.focusIndex;
            } else {
                keyResult = -3;
            }
        } else if((pressedKeys & 0x8000) != 0) {
            keyResult = -2;
        }

        int size = labels.length;
        int totalHeight = 22 * size + itemHeight * (size - 1);
        if(startY == -1) {
            startY = (320 - totalHeight >> 1) + 36;
        }

        int currentY = startY;

        for(int i = 0; i < size; ++i) {
            // rowValueWidths and optionIndexes need at least labels.length entries. Rows beyond
            // options.length get null options.
            drawOptionRow(labels[i], i < options.length ? options[i] : null, startX, currentY, rowWidth, rowValueWidths[i], optionIndexes[i], GameCanvas.focusIndex == i, indexInArray(lockedRows, i) >= 0);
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
