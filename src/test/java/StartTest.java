/*
 * Starts the MIDlet and checks that it leaves state 0, then reaches state 40 within the wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndLeavesStateZero() throws Exception {
        GameDriver.start();
        assertTrue(GameCanvas.screenState != 0);
        assertEquals(40, GameDriver.waitFor(40, 10));
    }
}
