import javax.microedition.lcdui.Image;

/**
 * The tennis match: loading, play, drawing and the score state that records 4 and 6 keep.
 */
public final class Camera {
    static int option;
    static Image sceneImage;
    static int scrollX;
    static int scrollY;
    static int activeIndex = -1;
    static int[][] pathTable;
    static int[] pathSpeeds;
    static boolean rawRecords;
    static boolean useAltTable;
    static int[] defaultTable = {0, 1, 2, 3};
    static int[] altTable = {1, 0, 3, 2};
    static int[] activeTable = defaultTable;
    static int points;
    static int roundCount;
    static int tourIndex;
    static int rank;
    static byte[] header = new byte[2];
    static byte[][] tourResults = new byte[3][2];
    static byte[][][] roundResults = new byte[3][13][2];
    static int[][] rankings = new int[10][2];

    static int step() {
        return -1;
    }

    int nextScreen() {
        return -1;
    }

    static void release() {
    }
}
