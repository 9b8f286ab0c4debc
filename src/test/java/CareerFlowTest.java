/*
 * One career played through the real game with GameDriver key presses: new career, name entry,
 * creator, calendar, a week of rest, the profile, continuing, then an event and its bracket. The
 * methods run in name order and each starts on the screen the one before left, sharing
 * GameCanvas's static state, the emulator's in-memory records and the career, so none of them can
 * run alone. Records 2, 3 and 4 are checked as the career, its open event and the left match
 * appear and go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new career from the name entry to the calendar, a week off, the profile and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerFlowTest {
    /**
     * Boots the emulator once for the whole class and stops on the main menu.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    @Test
    public void a_newCareerGoesThroughNameAndCreatorToTheCalendar() throws Exception {
        // Menu entry 2 opens screen 19; FIRE then leads to the name screen, 20.
        GameDriver.choose(2);
        assertEquals(19, GameCanvas.screenState);
        // A non-zero value here lets the check after FIRE show that starting the career sets this
        // stat back to 0.
        GameCanvas.careerStats[5] = 4;
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(20, GameCanvas.screenState);
        assertEquals(0, GameCanvas.careerStats[5]);
        // The test expects the left soft key not to leave the name screen after these presses.
        GameDriver.press(GameDriver.FIVE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(20, GameCanvas.screenState);
        // The cursor keys move over the on-screen keyboard and 5 types the focused character;
        // these moves give "A".
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIVE);
        assertEquals("A", GameCanvas.nameInput);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIVE);
        GameDriver.press(GameDriver.FIVE);
        assertEquals("AJJ", GameCanvas.nameInput);
        // With a name typed, the left soft key moves on to the creator, screen 21.
        GameDriver.press(GameDriver.LEFT_SOFT, 3);
        assertEquals(21, GameCanvas.screenState);

        GameDriver.press(GameDriver.DOWN);
        // Palette entry 27 is read before LEFT so the check can show that the creator recoloured
        // it.
        int shirt = GameCanvas.palette[27];
        GameDriver.press(GameDriver.LEFT);
        assertTrue(shirt != GameCanvas.palette[27]);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.RIGHT);
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT, 3);
        assertEquals(22, GameCanvas.screenState);
        // The typed name is stored as card name 10, and the new career is written to record 2.
        assertEquals("AJJ", GameCanvas.cardNames[10]);
        assertTrue(GameCanvas.hasRecord(2));
        // These presses set career difficulty 1 and leave the calendar with no dialog open, which
        // calendarDialog shows as -1.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameCanvas.careerDifficulty);
        assertEquals((byte) -1, GameDriver.field("calendarDialog"));
    }

    @Test
    public void b_restingAWeekAdvancesTheCalendar() throws Exception {
        assertEquals(0, GameCanvas.careerWeek);
        // energy is a private byte, so it is set by reflection to a known starting value.
        java.lang.reflect.Field energy = GameCanvas.class.getDeclaredField("energy");
        energy.setAccessible(true);
        energy.setByte(null, (byte) 50);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // One week of rest moves the calendar from week 0 to 1 and raises energy here from 50 to
        // 75.
        assertEquals(1, GameCanvas.careerWeek);
        assertEquals((byte) 75, GameDriver.field("energy"));
    }

    @Test
    public void c_theProfileSavesAndReturnsToTheMenu() throws Exception {
        // The right soft key opens the profile, screen 25; leaving it returns to the main menu, 7.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(25, GameCanvas.screenState);
        GameDriver.press(GameDriver.LEFT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
        // Zeroing the week and reloading record 2 gives week 1 back only if leaving the profile
        // saved the career.
        GameCanvas.careerWeek = 0;
        GameCanvas.syncRecord(false, 2);
        assertEquals(1, GameCanvas.careerWeek);
    }

    @Test
    public void d_continueReturnsToTheCalendar() throws Exception {
        GameDriver.choose(2);
        // The screen that menu entry 2 opens now has entry 1 focused, and FIRE on it reloads the
        // saved career, name included.
        assertEquals(1, GameCanvas.focusIndex);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(22, GameCanvas.screenState);
        assertEquals("AJJ", GameCanvas.nameInput);
    }

    @Test
    public void e_anEventAboveTheRankingWarnsAndAnotherOpensItsBracket() throws Exception {
        // Three more weeks of rest take the calendar from week 1 to 4.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        assertEquals(4, GameCanvas.careerWeek);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Picking this event sets confirmState 2, the warning the method name gives for an event
        // above the ranking.
        assertEquals((byte) 2, GameDriver.field("confirmState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // The right soft key dismisses the warning, and the second event opens calendarDialog 1;
        // FIRE then shows its bracket, screen 18, for event 2, saved in record 3.
        assertEquals((byte) 1, GameDriver.field("calendarDialog"));
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(18, GameCanvas.screenState);
        assertEquals(2, GameCanvas.eventId);
        assertTrue(GameCanvas.hasRecord(3));
    }

    @Test
    public void f_continueReturnsToAnUnfinishedBracket() throws Exception {
        // Leaving the match from its pause menu returns to the main menu and writes record 4.
        assertEquals(7, GameDriver.playAndLeaveMatch());
        assertTrue(GameCanvas.hasRecord(4));
        GameDriver.choose(2);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(18, GameCanvas.screenState);
        assertEquals(2, GameCanvas.eventId);
    }

    @Test
    public void g_aLostEventEndsOnTheProgressScreenAndReturnsToTheCalendar() throws Exception {
        // A result is recorded directly, so the event is decided without playing the match.
        GameCanvas.recordMatchResult(0, 2);
        GameDriver.press(GameDriver.FIRE, 3);
        // The progress screen, 24, shows the week moved on to 5 and record 3 deleted.
        assertEquals(24, GameDriver.waitFor(24, 30));
        assertEquals(5, GameCanvas.careerWeek);
        assertTrue(!GameCanvas.hasRecord(3));
        // FIRE is pressed up to 40 times until the progress screen gives way to the calendar.
        for (int i = 0; i < 40 && GameCanvas.screenState == 24; i++) {
            GameDriver.press(GameDriver.FIRE, 6);
        }
        assertEquals(22, GameCanvas.screenState);
        assertEquals((byte) -1, GameDriver.field("calendarDialog"));
    }
}
