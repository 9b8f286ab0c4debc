/*
 * Boots the game to screen 4 and reads what its start-up loader filled in: the two text tables,
 * the event, card, calendar and keyboard tables, and the fonts and images of the packs. Public
 * statics are read directly and private ones by reflection. Each check holds a length or a bound
 * against the largest index or value the game code uses. The last test reads one pack entry twice,
 * once through a plain stream and once through a wrapped one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data, read through GameCanvas's own loader as the start-up runs it. */
public class DataTest {
    /**
     * The same boot as GameDriver.toMainMenu, minus the final 5, so the checks run on screen 4
     * with all start-up data loaded.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.start();
        GameDriver.waitFor(40, 10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(4, GameDriver.waitFor(4, 20));
    }

    /**
     * Static fields are read with a null receiver; setAccessible lets private ones be read.
     */
    private static Object hidden(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void bothTextFilesDecodeWithTheIndicesTheCodeReads() {
        // The first text table needs at least 95 strings and the second at least 203.
        assertTrue(GameCanvas.textCache[0].length >= 95);
        assertTrue(GameCanvas.textCache[1].length >= 203);
        assertEquals(15, GameCanvas.surnames.length);
        assertEquals(11, GameCanvas.nationalityNames.length);
        assertEquals(11, GameCanvas.cardNames.length);
        assertEquals(5, GameCanvas.statNames.length);
        // Text 192 of table 1 is a block of at least five lines split on newlines.
        assertTrue(GameCanvas.getText(1, 192).split("\n").length >= 5);
        for (int i = 144; i <= 172; i++) {
            assertTrue(GameCanvas.getText(1, i).length() > 0);
        }
    }

    @Test
    public void tablesHaveTheShapesTheCodeIndexes() throws Exception {
        // Each of the 14 events needs at least seven values, with values 0, 1, 2 and 5 at most 2,
        // 4, 1 and 4.
        assertEquals(14, GameCanvas.eventTable.length);
        for (int i = 0; i < 14; i++) {
            int[] event = GameCanvas.eventTable[i];
            assertTrue(event.length >= 7 && event[0] <= 2 && event[1] <= 4 && event[2] <= 1 && event[5] <= 4);
        }
        assertEquals(11, GameCanvas.cardValues.length);
        assertEquals(5, GameCanvas.cardValues[10].length);
        assertEquals(10, GameCanvas.cardBonuses.length);
        assertEquals(3, GameCanvas.stylePresets.length);
        assertEquals(6, GameCanvas.optionColors.length);
        int[][] calendar = (int[][]) hidden("seasonCalendar");
        // The season calendar has one row per week, 52 in all, and the last row holds three
        // values.
        assertEquals(52, calendar.length);
        assertEquals(3, calendar[51].length);
        assertEquals(5, ((int[][]) hidden("keyboardChars")).length);
        assertEquals(13, ((int[][]) hidden("eventRules")).length);
        // The first five level thresholds are each at least 50.
        for (int i = 0; i < 5; i++) {
            assertTrue(GameCanvas.levelThresholds[i] >= 50);
        }
    }

    @Test
    public void packsOpenAndTheirSpritesLoad() throws Exception {
        assertNotNull(GameCanvas.logoLayer);
        assertNotNull(GameCanvas.bigFont);
        assertEquals(5, GameCanvas.trophySprites.length);
        assertNotNull(((javax.microedition.lcdui.Image[]) hidden("courtImages"))[2]);
        assertTrue(GameCanvas.smallFont.stringWidth(GameCanvas.getText(1, 3)) > 0);
        // Opening the pack with true gives an entry count of at least 7, so entry 5 exists.
        GameCanvas.loadData("/m0", true);
        assertTrue(GameCanvas.entryCount >= 7);
        byte[] whole = GameCanvas.readEntry(5, null);
        assertNotNull(whole);
        // Reopening with false and reading entry 5 through the stream as TestDevice.trickle wraps
        // it must give the same bytes as the first read.
        GameCanvas.loadData("/m0", false);
        GameCanvas.dataStream = TestDevice.trickle(GameCanvas.dataStream);
        assertArrayEquals(whole, GameCanvas.readEntry(5, null));
        GameCanvas.closeStream();
    }
}
