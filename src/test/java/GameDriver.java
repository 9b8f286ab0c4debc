import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as the player's phone would, and
 * presses its keys through the emulator's event queue between frames.
 */
final class GameDriver {
    static final int FIVE = '5';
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

    /** Waits for n frames, or 5 seconds when the game stops drawing. */
    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.sceneCounter + n;
        long limit = System.currentTimeMillis() + 5000;
        while (GameCanvas.sceneCounter < end && System.currentTimeMillis() < limit) {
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

    /** Boots to the title with the sound off, then presses 5 for the main menu. */
    static void toMainMenu() throws InterruptedException {
        start();
        waitFor(40, 10);
        press(RIGHT_SOFT);
        waitFor(4, 20);
        press(FIVE, 3);
    }

    /** Reads a static field of GameCanvas, private ones too. */
    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls a static method of GameCanvas with int and boolean arguments, private ones too. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Moves the main-menu cursor to the entry and picks it. */
    static void choose(int entry) throws InterruptedException {
        for (int i = 0; i < 10 && GameCanvas.focusIndex != entry; i++) {
            press(GameCanvas.focusIndex < entry ? DOWN : UP, 1);
        }
        press(FIRE, 3);
    }

    /** Starts the match from the bracket, leaves it from its pause menu and returns the state reached. */
    static int playAndLeaveMatch() throws InterruptedException {
        press(FIRE);
        if (waitFor(11, 30) != 11) {
            return GameCanvas.screenState;
        }
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        return waitFor(7, 30);
    }
}
