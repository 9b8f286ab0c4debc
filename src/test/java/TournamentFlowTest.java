/*
 * Plays one tournament through in name order: setup and pick, a match left and continued from the
 * save, a loss given up, then a fresh tournament won to the end. Each step starts where the last
 * one left the game, and board carries the slots from a_ to b_.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A tournament from its setup to the bracket, a match left and continued, a loss and a win. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentFlowTest {
    private static int[] board;

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    private static void newTournament() throws Exception {
        GameDriver.choose(1);
        assertEquals(14, GameCanvas.screenState);
        // Focus can start on entry 1, as b_ finds once a tournament is saved, so UP moves it to 0
        // first.
        if (GameCanvas.focusIndex == 1) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(12, GameCanvas.screenState);
    }

    @Test
    public void a_setupAndPickLeadToTheBracket() throws Exception {
        newTournament();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.eventId);
        // Moving to event 1 copies its first table value into matchSettings[4].
        assertEquals(GameCanvas.eventTable[1][0], GameCanvas.matchSettings[4]);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(13, GameCanvas.screenState);
        GameDriver.press(GameDriver.RIGHT);
        int card = GameCanvas.focusIndex;
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(18, GameCanvas.screenState);
        assertEquals(card, GameCanvas.slotCards[GameCanvas.activeSlot]);
        assertTrue(GameCanvas.hasRecord(5));
        board = GameCanvas.slotCards.clone();
    }

    @Test
    public void b_aMatchLeftFromThePauseMenuContinuesFromTheBracket() throws Exception {
        assertEquals(7, GameDriver.playAndLeaveMatch());
        assertTrue(GameCanvas.hasRecord(6));
        // Spoiling a slot in memory makes the equality below prove that the slots came back from
        // the save, not from memory.
        GameCanvas.slotCards[0] = -1;
        GameDriver.choose(1);
        assertEquals(1, GameCanvas.focusIndex);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(18, GameCanvas.screenState);
        assertArrayEquals(board, GameCanvas.slotCards);
    }

    @Test
    public void c_afterALossGivingUpReturnsToTheMenu() throws Exception {
        GameCanvas.recordMatchResult(0, 2);
        GameDriver.frames(2);
        assertEquals(0, GameCanvas.matchesWon);
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void d_winningTheLastRoundEndsItAndClearsTheSave() throws Exception {
        newTournament();
        // Two FIRE steps go from state 12 through 13 to the bracket at 18, keeping the default
        // event and card.
        GameDriver.press(GameDriver.FIRE, 3);
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(18, GameCanvas.screenState);
        // One 2-0 win for each of the event's totalMatches ends the tournament.
        for (int i = 0; i < GameCanvas.totalMatches; i++) {
            GameCanvas.recordMatchResult(2, 0);
        }
        GameDriver.press(GameDriver.FIRE, 3);
        assertEquals(7, GameCanvas.screenState);
        assertFalse(GameCanvas.hasRecord(5));
    }
}
