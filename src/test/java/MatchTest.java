/*
 * Checks Camera's match scoring by calling its private static methods through reflection on shared
 * static score state. newMatch resets that state between tests, and the methods run in name order,
 * because the end-of-match, resume and full-match tests rely on state that earlier ones and the
 * boot leave behind. In these checks scorePoint returns 0 for a point, 1 for a game, 2 for a set
 * and 3 for the match. The last test plays a whole quick match by pressing FIRE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match: its scoring rules, where it ends, its saved score, and a whole quick match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(7, GameDriver.waitFor(7, 10));
    }

    /** Calls a method of Camera, private ones too, on the camera given (null for static ones). */
    private static Object call(Camera c, String name, Object... args) throws Exception {
        // The first method with a matching name and argument count is called; reflection unboxes
        // the Integer and Boolean arguments.
        for (Method m : Camera.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(String name) throws Exception {
        Field f = Camera.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int point(int side) throws Exception {
        // The Integer result is unboxed to int.
        return (Integer) call(null, "scorePoint", side);
    }

    /** Scores n points in a row for a side and returns what the last one did. */
    private static int points(int side, int n) throws Exception {
        int r = -1;
        for (int i = 0; i < n; i++) {
            r = point(side);
        }
        return r;
    }

    private static String called(int mine, int theirs, boolean tieBreak) throws Exception {
        return (String) call(null, "call", mine, theirs, tieBreak);
    }

    private static boolean tieBreak() throws Exception {
        return (Boolean) call(null, "tieBreak");
    }

    private static int server() throws Exception {
        return (Integer) call(null, "server");
    }

    private static byte[] currentGame() throws Exception {
        return (byte[]) call(null, "currentGame");
    }

    private static void newMatch(int games, int sets) throws Exception {
        // The first argument is games per set and the second the sets needed to win: 1 gives best
        // of one, 2 best of three.
        call(null, "newScore", games, sets);
        Field players = Camera.class.getDeclaredField("nPlayers");
        players.setAccessible(true);
        // nPlayers is set to 2 and the default serve table chosen, so each test starts from the
        // same state.
        players.set(null, 2);
        Camera.activeTable = Camera.defaultTable;
    }

    @Test
    public void a_gameIsFourPointsWithTwoClear() throws Exception {
        newMatch(6, 1);
        // Three points give "40" but no game; the fourth wins game 1, which gamesWon records in
        // the row of set 0, and resets the current game.
        assertEquals(0, points(0, 3));
        assertEquals("40", called(3, 0, false));
        assertEquals(1, point(0));
        assertEquals(1, Camera.gamesWon[0][0]);
        assertEquals(0, currentGame()[0]);
    }

    @Test
    public void b_deuceNeedsAdvantageAndOneMorePoint() throws Exception {
        newMatch(6, 1);
        points(0, 3);
        points(1, 3);
        // At 3-3 the call is still "40"; a fourth point gives "AD", two answering points lead the
        // other side, and a third wins the game.
        assertEquals("40", called(3, 3, false));
        assertEquals(0, point(0));
        assertEquals("AD", called(4, 3, false));
        assertEquals(0, point(1));
        assertEquals(0, point(1));
        assertEquals(1, point(1));
        assertEquals(1, Camera.gamesWon[0][1]);
    }

    @Test
    public void c_setNeedsNGamesAndTwoClear() throws Exception {
        newMatch(6, 2);
        // Five games each make 5-5; a sixth gives 6-5 and no tie-break, a seventh the set 7-5,
        // moving setIndex to 1.
        for (int i = 0; i < 5; i++) {
            points(0, 4);
            points(1, 4);
        }
        assertEquals(1, points(0, 4));
        assertFalse(tieBreak());
        assertEquals(2, points(0, 4));
        assertArrayEquals(new byte[] {7, 5}, Camera.gamesWon[0]);
        assertEquals(1, Camera.setIndex);
    }

    @Test
    public void d_tieBreakAtNAllIsSevenPointsWithTwoClear() throws Exception {
        newMatch(2, 2);
        // With 2 games per set, alternate games reach 2-2, which starts the tie-break.
        for (int i = 0; i < 4; i++) {
            points(i & 1, 4);
        }
        assertTrue(tieBreak());
        points(0, 6);
        points(1, 6);
        assertEquals("6", called(6, 6, true));
        // From 6-6 a point gives 7-6, then 7-7 and 7-8; only 7-9, two clear, wins the set, counted
        // as games 2-3.
        assertEquals(0, point(0));
        assertEquals(0, point(1));
        assertEquals(0, point(1));
        assertEquals(2, point(1));
        assertArrayEquals(new byte[] {2, 3}, Camera.gamesWon[0]);
        assertEquals(1, Camera.setsWon[1]);
    }

    @Test
    public void e_bestOfOneEndsWithTheFirstSet() throws Exception {
        newMatch(2, 1);
        // Eight straight points are two games, which in best of one end the match.
        assertEquals(3, points(1, 8));
        assertArrayEquals(new byte[] {0, 1}, Camera.setsWon);
    }

    @Test
    public void f_bestOfThreeNeedsTwoSets() throws Exception {
        newMatch(2, 2);
        // Sets go 1-1 at two games each, setIndex 2, then the third set ends the match: 24 points
        // and 6 games.
        assertEquals(2, points(0, 8));
        assertEquals(2, points(1, 8));
        assertEquals(2, Camera.setIndex);
        assertEquals(3, points(0, 8));
        assertArrayEquals(new byte[] {2, 1}, Camera.setsWon);
        assertEquals(24, Camera.points);
        assertEquals(6, Camera.gamesPlayed);
    }

    @Test
    public void g_serveChangesEachGameAndEveryTwoTieBreakPoints() throws Exception {
        newMatch(2, 1);
        int[] servers = new int[4];
        for (int i = 0; i < 4; i++) {
            // The server is read before each game's points; serve alternates per game.
            servers[i] = server();
            points(i & 1, 4);
        }
        assertTrue(tieBreak());
        assertArrayEquals(new int[] {0, 1, 0, 1}, servers);
        int[] tieBreak = new int[6];
        // In the tie-break the first point keeps the server, then serve changes every two points:
        // 0, 1, 1, 0, 0, 1.
        for (int i = 0; i < 6; i++) {
            tieBreak[i] = server();
            point(i & 1);
        }
        assertArrayEquals(new int[] {0, 1, 1, 0, 0, 1}, tieBreak);
        newMatch(2, 1);
        // The alternate table starts a new match with side 1 serving.
        Camera.activeTable = Camera.altTable;
        assertEquals(1, server());
    }

    @Test
    public void h_bracketMatchEndPlaysTheMoveAndGoesToTheBoard() throws Exception {
        GameCanvas.careerMode = false;
        // menuAction 6 with three matches and empty bracket scores stands for a bracket match; 2-1
        // in sets goes to state 16 and writes the score into the bracket.
        GameCanvas.menuAction = 6;
        GameCanvas.matchSettings[0] = 0;
        GameCanvas.totalMatches = 3;
        GameCanvas.matchesPerBlock = 3;
        GameCanvas.matchesWon = 0;
        GameCanvas.activeSlot = 0;
        Arrays.fill(GameCanvas.slotCards, 0);
        for (byte[] row : GameCanvas.bracketScores) {
            Arrays.fill(row, (byte) 0);
        }
        Camera.setsWon[0] = 2;
        Camera.setsWon[1] = 1;
        assertEquals(16, call(new Camera(), "endMatch"));
        assertTrue(Camera.humanWon);
        assertEquals(2, GameCanvas.bracketScores[0][0]);
        assertEquals(1, GameCanvas.bracketScores[0][1]);
    }

    @Test
    public void i_quickMatchEndGoesToTheMenu() throws Exception {
        GameCanvas.careerMode = false;
        // menuAction 5 is a quick match: a loss returns to the menu, 5, and leaves the bracket
        // scores unchanged.
        GameCanvas.menuAction = 5;
        byte[] before = GameCanvas.bracketScores[0].clone();
        Camera.setsWon[0] = 0;
        Camera.setsWon[1] = 1;
        assertEquals(5, call(new Camera(), "endMatch"));
        assertFalse(Camera.humanWon);
        assertArrayEquals(before, GameCanvas.bracketScores[0]);
    }

    @Test
    public void j_quitBracketMatchIsSavedAndResumed() throws Exception {
        GameCanvas.careerMode = false;
        GameCanvas.menuAction = 6;
        // These settings give 2 games per set, as the set won after 8 points shows.
        GameCanvas.matchSettings = new int[] {0, 1, 0, 1, 0};
        // Clearing record 6 first means it exists later only because quit saved it.
        GameDriver.call("clearRecord", 6);
        Camera c = new Camera();
        call(c, "setup");
        assertEquals(2, points(0, 8));
        points(1, 4);
        points(0, 2);
        // A marker value in the stats, to check they come back with the score.
        Camera.matchStats[9][1] = 3;
        assertEquals(5, call(c, "quit"));
        assertTrue(GameCanvas.hasRecord(6));
        boolean alt = Camera.useAltTable;
        int[][] stats = new int[10][];
        for (int i = 0; i < 10; i++) {
            stats[i] = Camera.matchStats[i].clone();
        }
        // A new score of 6 games and one set overwrites the state, so setup must bring back the
        // saved values: 8 + 4 + 2 = 14 points, 3 games, set 2 begun and the current game at 2-0.
        call(null, "newScore", 6, 1);
        call(new Camera(), "setup");
        assertEquals(alt, Camera.useAltTable);
        assertEquals(14, Camera.points);
        assertEquals(3, Camera.gamesPlayed);
        assertEquals(1, Camera.setIndex);
        assertEquals(2, field("gamesPerSet"));
        assertArrayEquals(new byte[] {1, 0}, Camera.setsWon);
        assertArrayEquals(new byte[] {2, 0}, Camera.gamesWon[0]);
        assertArrayEquals(new byte[] {0, 1}, Camera.gamesWon[1]);
        assertArrayEquals(new byte[] {2, 0}, currentGame());
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(stats[i], Camera.matchStats[i]);
        }
    }

    @Test
    public void k_aTextBeyondTheEightShowingIsDropped() throws Exception {
        // Nine texts are added, and the ninth, "8", must be dropped.
        for (int i = 0; i < 9; i++) {
            GameCanvas.addText("" + i, GameCanvas.smallFont, 1, 0, 0, 16, 0);
        }
        assertFalse(Arrays.asList((String[]) GameDriver.field("floatingTexts")).contains("8"));
    }

    @Test
    public void z_quickMatchIsPlayedToItsResult() throws Exception {
        // Options set before the quick match; the match then uses 2 games per set.
        GameCanvas.optionSettings[1] = 0;
        GameCanvas.optionSettings[2] = 0;
        GameCanvas.optionSettings[3] = 2;
        GameDriver.choose(0);
        assertEquals(11, GameDriver.waitFor(11, 20));
        assertEquals(2, field("gamesPerSet"));
        long end = System.currentTimeMillis() + 300000L;
        // FIRE every 13 frames for up to five minutes, while the match screen, 11, is showing.
        while (GameCanvas.screenState == 11 && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.FIRE, 13);
        }
        assertEquals(7, GameDriver.waitFor(7, 30));
        // One set was played, and at least 8 points, two games of four.
        assertEquals(1, Camera.setsWon[0] + Camera.setsWon[1]);
        assertTrue(Camera.points >= 8);
    }
}
