/*
 * Checks the bracket, ranking and record rules by calling the game's methods directly, many by
 * name through GameDriver.call. No method order is fixed, so each bracket test builds its own
 * bracket with newBracket. Each record test writes with syncRecord(true, n), changes the fields,
 * then reads back with syncRecord(false, n).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bracket, ranking and record rules that the tournament and career flows rest on. */
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    private static int num(String method, Object... args) throws Exception {
        // The called method must return an Integer; anything else fails the cast.
        return ((Integer) GameDriver.call(method, args)).intValue();
    }

    private static void newBracket(int doubles, int matches, int card) throws Exception {
        GameCanvas.matchSettings[0] = doubles;
        GameDriver.call("initBracket", matches);
        // Filled after initBracket has set it up, with the entrant count for one block; for 3
        // matches that count is 8.
        GameDriver.call("fillBracket", num("entrantCount", num("matchesInBlock")), card, -1);
    }

    @Test
    public void aWinFillsTheRoundAndMovesThePlayerOn() throws Exception {
        newBracket(0, 3, 4);
        assertEquals(8, num("entrantCount", num("matchesInBlock")));
        assertEquals(4, GameCanvas.slotCards[GameCanvas.activeSlot]);
        GameCanvas.recordMatchResult(2, 1);
        int winners = 0;
        for (int i = 0; i < 8; i++) {
            // A score of 2 marks a winner; one played match fills all of row 0, with one winner
            // per pair.
            winners += GameCanvas.bracketScores[0][i] == 2 ? 1 : 0;
        }
        assertEquals(4, winners);
        assertEquals(1, num("currentBracketRow"));
        // Slots pair up, so slot s moves to index s >> 1 in row 1: slots 4 and 5 both feed index
        // 2.
        assertEquals(GameCanvas.activeSlot >> 1, num("playerBracketIndex", 1));
        assertEquals(GameCanvas.activeSlot, num("findWinnerIndex", 1, GameCanvas.activeSlot >> 1));
        GameCanvas.recordMatchResult(0, 2);
        assertEquals(1, GameCanvas.matchesWon);
        assertEquals(-1, GameDriver.field("lastMatchResult"));
        assertTrue(GameCanvas.hasRecord(5));
    }

    @Test
    public void aLongEventDealsANewBlockAfterThreeWins() throws Exception {
        newBracket(0, 6, 7);
        // Three 2-0 wins finish the first block of a 6-match event; the next block restarts at row
        // 0 with the card kept.
        for (int i = 0; i < 3; i++) {
            GameCanvas.recordMatchResult(2, 0);
        }
        assertEquals(1, GameCanvas.blockIndex);
        assertEquals(0, num("currentBracketRow"));
        assertEquals(7, GameCanvas.slotCards[GameCanvas.activeSlot]);
        assertEquals(0, GameCanvas.bracketScores[0][0] + GameCanvas.bracketScores[0][7]);
    }

    @Test
    public void doublesPlaysTeamsOfAdjacentSlots() throws Exception {
        newBracket(1, 2, 2);
        assertEquals(1, num("currentBracketRow"));
        // The doubles partner is the slot that differs in the lowest bit, slot 4 with 5, and it
        // must hold a card.
        assertTrue(GameCanvas.slotCards[GameCanvas.activeSlot ^ 1] >= 0);
        GameCanvas.recordMatchResult(2, 1);
        assertEquals(2, GameCanvas.bracketScores[1][GameCanvas.activeSlot >> 1]);
        assertEquals(2, num("currentBracketRow"));
    }

    @Test
    public void rankingPointsAndLevelsAgreeForTheProgressBar() throws Exception {
        assertEquals(150, num("pointsToRank", 0));
        assertEquals(3, num("pointsToRank", 2960));
        assertEquals(1, num("pointsToRank", 5960));
        // Every 7th total below 7000: for 2960 at rank 3, rankToPoints(3) <= 2960 <=
        // rankToPoints(2); level 1 has no better level to bound it.
        for (int p = 0; p < 7000; p += 7) {
            int level = num("pointsToRank", p);
            assertTrue(num("rankToPoints", level) <= p);
            assertTrue(level == 1 || p <= num("rankToPoints", level - 1));
        }
    }

    @Test
    public void recordsRoundTrip() throws Exception {
        GameCanvas.nameInput = "ACE";
        GameCanvas.careerWeek = 12;
        GameCanvas.careerDifficulty = 0;
        GameCanvas.syncRecord(true, 2);
        GameCanvas.nameInput = "";
        GameCanvas.careerWeek = 0;
        GameCanvas.syncRecord(false, 2);
        assertEquals("ACE", GameCanvas.nameInput);
        assertEquals(12, GameCanvas.careerWeek);

        newBracket(0, 3, 5);
        int slot = GameCanvas.activeSlot;
        GameCanvas.syncRecord(true, 3);
        newBracket(0, 3, 1);
        // The card 5 bracket saved in record 3 replaces the one later filled with card 1.
        GameCanvas.syncRecord(false, 3);
        assertEquals(5, GameCanvas.slotCards[GameCanvas.activeSlot]);
        assertEquals(slot, GameCanvas.activeSlot);

        GameCanvas.optionSettings[0] = 0;
        GameCanvas.optionSettings[2] = 1;
        GameCanvas.syncRecord(true, 1);
        GameCanvas.optionSettings[0] = 1;
        GameCanvas.optionSettings[2] = 0;
        // Record 1 brings option 2 back to the saved 1, while option 0 ends at 1, not the 0 that
        // was written.
        GameCanvas.syncRecord(false, 1);
        assertEquals(1, GameCanvas.optionSettings[0]);
        assertEquals(1, GameCanvas.optionSettings[2]);
    }

    @Test
    public void aSavedMatchKeepsEveryGameOfEverySet() throws Exception {
        Camera.setIndex = 2;
        Camera.maxGamesInSet = 13;
        for (int i = 0; i < 39; i++) {
            // The 39 games are 3 sets of 13: i = 20 is set 1, game 7, stored as 20 and -20, both
            // within a byte.
            Camera.gamePoints[i / 13][i % 13][0] = (byte) i;
            Camera.gamePoints[i / 13][i % 13][1] = (byte) -i;
        }
        GameCanvas.syncRecord(true, 6);
        for (int i = 0; i < 39; i++) {
            Camera.gamePoints[i / 13][i % 13][0] = 0;
        }
        GameCanvas.syncRecord(false, 6);
        for (int i = 0; i < 39; i++) {
            assertEquals(i, Camera.gamePoints[i / 13][i % 13][0]);
            assertEquals(-i, Camera.gamePoints[i / 13][i % 13][1]);
        }
    }
}
