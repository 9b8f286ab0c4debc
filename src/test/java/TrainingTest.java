/*
 * Tests the training drills kept in ObjectCache, first by playing a serve drill through the menus,
 * then by calling its keep, configure, load and finish steps directly. call reaches ObjectCache's
 * static methods by name and argument count. Drill k is saved in record 7 + k, so the played drill
 * 2 leaves record 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The training drills: a drill played to its result, its unlock and score rules, its records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(7, GameDriver.waitFor(7, 10));
    }

    /** Calls a static method of ObjectCache, private ones too. */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : ObjectCache.class.getDeclaredMethods()) {
            // Takes the first declared method with this name and argument count; between such
            // overloads the pick follows getDeclaredMethods, whose order is unspecified.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // The null receiver suits only static methods; invoke unboxes the boxed arguments
                // for primitive parameters.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Keeps a run of the current drill and level; returns whether it passed. */
    private static boolean keep(int score, int hits) throws Exception {
        return (Boolean) call("keep", score, hits);
    }

    @Test
    public void a_serveDrillIsPlayedToItsResult() throws Exception {
        GameDriver.choose(4);
        assertEquals(30, GameCanvas.screenState);
        GameDriver.press(GameDriver.DOWN, 1);
        GameDriver.press(GameDriver.DOWN, 1);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(2, ObjectCache.currentDrill);
        assertEquals(32, GameCanvas.screenState);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(36, GameDriver.waitFor(36, 20));
        long end = System.currentTimeMillis() + 120000L;
        // Bounded to two minutes, so a drill that never reaches phase 3 fails on the assert below
        // instead of hanging.
        while (ObjectCache.phase != 3 && System.currentTimeMillis() < end) {
            // Toss, and hit near the top of the toss.
            GameDriver.press(GameDriver.FIRE, 11);
        }
        assertEquals(3, ObjectCache.phase);
        assertTrue(GameCanvas.hasRecord(9));
        assertEquals(0, ObjectCache.bestScores[0] % 10);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameDriver.waitFor(7, 20));
        assertNull(GameCanvas.camera);
    }

    @Test
    public void b_passOpensTheNextLevelAndTheBestScoreIsKept() throws Exception {
        GameCanvas.careerMode = false;
        ObjectCache.configure((byte) 1);
        ObjectCache.unlockedLevels[1] = 0;
        ObjectCache.bestScores[0] = 0;
        ObjectCache.load(0);
        // A failing 40 still becomes the best score; a pass at 60 opens level 1, and a later pass
        // at 50 leaves the best of 60 and the unlock alone.
        assertFalse(keep(40, 4));
        assertEquals(0, ObjectCache.unlockedLevels[1]);
        assertEquals(40, ObjectCache.bestScores[0]);
        assertTrue(keep(60, 6));
        assertEquals(1, ObjectCache.unlockedLevels[1]);
        assertTrue(keep(50, 5));
        assertEquals(60, ObjectCache.bestScores[0]);
        assertEquals(1, ObjectCache.unlockedLevels[1]);
        // Configuring drill 1 again keeps the unlock and the best of 60, and with level 1 open the
        // default index is 1.
        ObjectCache.configure((byte) 1);
        assertEquals(1, ObjectCache.unlockedLevel);
        assertEquals(5, ObjectCache.maxIndex);
        assertEquals(1, ObjectCache.defaultIndex);
        assertEquals(60, ObjectCache.bestScores[0]);
        ObjectCache.unlockedLevels[1] = 4;
        ObjectCache.load(4);
        // At level 4 a pass leaves the unlock at 4.
        assertTrue(keep(500, 10));
        assertEquals(4, ObjectCache.unlockedLevels[1]);
    }

    @Test
    public void c_eachDrillKeepsItsRecord() throws Exception {
        GameCanvas.careerMode = false;
        for (int k = 0; k < 5; k++) {
            ObjectCache.currentDrill = k;
            ObjectCache.unlockedLevels[k] = (byte) k;
            for (int i = 0; i < 5; i++) {
                // Each drill gets its own scores: drill 3, level 2 is 10 * (3 + 20) = 230.
                ObjectCache.bestScores[i] = 10 * (k + 10 * i);
            }
            assertTrue(GameCanvas.syncRecord(true, 7 + k));
        }
        for (int k = 0; k < 5; k++) {
            // Unlocks are cleared and bestScores still hold drill 4's values, so configure must
            // bring each drill's own values back from its record.
            ObjectCache.unlockedLevels[k] = 0;
        }
        for (int k = 0; k < 5; k++) {
            ObjectCache.configure((byte) k);
            assertEquals(k, ObjectCache.unlockedLevel);
            for (int i = 0; i < 5; i++) {
                assertEquals(10 * (k + 10 * i), ObjectCache.bestScores[i]);
            }
        }
    }

    @Test
    public void d_careerTrainingRewardsTheStatsAndGoesToTheProgressScreen() throws Exception {
        GameCanvas.careerMode = true;
        GameCanvas.matchesWon = 0;
        GameCanvas.pointsPlayed = 0;
        ObjectCache.unlockedLevels[2] = 1;
        ObjectCache.configure((byte) 2);
        assertEquals(1, ObjectCache.defaultIndex);
        ObjectCache.load(ObjectCache.defaultIndex);
        // Writes record 2 first, so serveStatPoints starts from the current career stats.
        GameCanvas.syncRecord(true, 2);
        int before = serveStatPoints();
        GameCanvas.camera = new Camera();
        assertEquals(23, call("finish", 120, 6));
        assertEquals(2, ObjectCache.unlockedLevels[2]);
        assertEquals(before + GameCanvas.rewardPoints[1], serveStatPoints());
        assertNull(GameCanvas.camera);
        assertEquals(0, ObjectCache.retries);
        assertEquals(24, GameDriver.waitFor(24, 20));
    }

    /** The career's serve stat points, as record 2 keeps them (a short at byte 26). */
    private static int serveStatPoints() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("_tennis", false);
        byte[] b = rs.getRecord(2);
        rs.closeRecordStore();
        // Little-endian: b[26] is masked to its unsigned value and b[27] keeps its sign, so bytes
        // 44 and 1 give 44 + 256 = 300.
        return (b[26] & 0xFF) | (b[27] << 8);
    }
}
