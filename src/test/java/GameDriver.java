import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as the player's phone would, and
 * presses its keys through the emulator's event queue between frames.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftTO2007"});
                }
            }).start();
        }
        while (GloftTO2007.gameCanvas == null || GameCanvas.screenState == 0) {
            Thread.sleep(50);
        }
    }

    /** Presses and releases one key, then lets the game draw the given number of frames. */
    static void press(int keyCode, int frames) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(frames);
    }

    static void press(int keyCode) throws InterruptedException {
        press(keyCode, 2);
    }

    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.sceneCounter + n;
        while (GameCanvas.sceneCounter < end) {
            Thread.sleep(10);
        }
    }

    /** Waits up to the given seconds for the screen state, and returns the state reached. */
    static int waitFor(int state, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameCanvas.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameCanvas.screenState;
    }
}
