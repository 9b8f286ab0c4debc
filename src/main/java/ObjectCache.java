/**
 * The training drills: drill and level choice, their best scores and unlocked levels.
 */
public final class ObjectCache {
    static byte[] slotFlags = new byte[5];
    static int[] scores = new int[5];
    static int currentSlot;
    static int defaultIndex;
    static byte mapTheme;
    static byte maxIndex = 5;
    static int timer;
    static int phase;

    static void configure(byte drill) {
    }

    static void load(int level) {
    }

    static int step() {
        return -1;
    }

    int nextScreen() {
        return 36;
    }
}
