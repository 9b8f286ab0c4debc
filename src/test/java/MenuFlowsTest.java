/*
 * Drives the game from its main menu through settings, help, credits, training, interruption and
 * exit, checking screen states, focus and saved bytes after key presses. The methods run in name
 * order against one running game, so each must end in state 7, where toMainMenu leaves it, for the
 * next to begin with GameDriver.choose. The h_ method sorts last because it stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu flows a player runs from the main menu, each ending back on it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowsTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    @Test
    public void a_startEndsOnTheMainMenuWhoseListWraps() throws Exception {
        assertEquals(7, GameCanvas.screenState);
        assertEquals(1, GameCanvas.optionSettings[0]);
        GameDriver.press(GameDriver.UP);
        // UP from the first entry lands on 9 and DOWN from there wraps to 0, so both ends of the
        // list wrap.
        assertEquals(9, GameCanvas.focusIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameCanvas.focusIndex);
    }

    @Test
    public void b_settingsAreChangedAndSavedInRecordOne() throws Exception {
        // Read first because the expected value depends on the start: option 1 cycles through 0 to
        // 4, so a start of 4 becomes 0.
        int games = GameCanvas.optionSettings[1];
        GameDriver.choose(5);
        assertEquals(26, GameCanvas.screenState);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals((games + 1) % 5, GameCanvas.optionSettings[1]);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
        // Opened with create false, so it throws if the game has not yet saved the store; byte 3
        // of record 1 must hold option 1.
        RecordStore rs = RecordStore.openRecordStore("_tennis", false);
        assertEquals((games + 1) % 5, rs.getRecord(1)[3]);
        rs.closeRecordStore();
    }

    @Test
    public void c_helpOpensItsPagesAndTurnsTheGuide() throws Exception {
        GameDriver.choose(7);
        assertEquals(9, GameCanvas.screenState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameCanvas.subScreen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameCanvas.subScreen);
        // The spacing taken on page 2 must be the same once RIGHT_SOFT leaves that page.
        int spacing = GameCanvas.smallFont.getLineSpacing();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(spacing, GameCanvas.smallFont.getLineSpacing());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(3, GameDriver.field("helpPage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameCanvas.subScreen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Two RIGHT_SOFT steps in a row are needed to get from page 4 back to state 7.
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void d_creditsScrollFasterAndSlower() throws Exception {
        GameDriver.choose(8);
        assertEquals(37, GameCanvas.screenState);
        // Compared with the starting speed, so any start works: from 2, DOWN gives 3 and two UPs
        // give 1.
        int step = GameCanvas.creditsScrollSpeed;
        GameDriver.press(GameDriver.DOWN);
        assertEquals(step + 1, GameCanvas.creditsScrollSpeed);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(step - 1, GameCanvas.creditsScrollSpeed);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void e_trainingListsSkipTheLockedLevels() throws Exception {
        GameDriver.choose(4);
        assertEquals(30, GameCanvas.screenState);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(32, GameCanvas.screenState);
        // Unlike on the main menu, DOWN here leaves focus on entry 0.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameCanvas.focusIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(30, GameCanvas.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void f_interruptionFreezesAndResumes() throws Exception {
        // Called straight on the canvas, as MIDP does when the canvas loses and then regains the
        // screen.
        GloftTO2007.gameCanvas.hideNotify();
        assertTrue(GameCanvas.suspended);
        int frame = GameCanvas.sceneCounter;
        // 300 ms gives a running game time to advance sceneCounter, so an unchanged count shows
        // the freeze.
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.sceneCounter);
        GloftTO2007.gameCanvas.showNotify();
        GameDriver.frames(2);
        assertFalse(GameCanvas.suspended);
    }

    @Test
    public void f_windowMinimizedAndRestoredGoesOn() throws Exception {
        // Goes through the emulator's MIDlet access, so the MIDlet gets a real pause and restart.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        GameDriver.frames(5);
        assertFalse(GameCanvas.suspended);
    }

    @Test
    public void g_exitAsksAndNoReturnsToTheMenu() throws Exception {
        GameDriver.choose(9);
        assertEquals(Boolean.TRUE, GameDriver.field("confirmShown"));
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
        assertEquals(Boolean.FALSE, GameDriver.field("confirmShown"));
    }

    @Test
    public void h_exitYesShowsMoreGamesAndQuits() throws Exception {
        GameDriver.choose(6);
        GameDriver.press(GameDriver.LEFT_SOFT, 3);
        assertEquals(100, GameCanvas.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertFalse(GameCanvas.running);
    }
}
