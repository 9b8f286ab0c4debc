/**
 * Drawable base of the match actors, holding the animation tables that loadAllTables fills.
 * The match draws with Graphics primitives, so it only keeps the tables; it does not read them.
 */
public class Sprite {
    static int[] idleFrames, walkFrames, runFrames, serveFrames, forehandFrames, backhandFrames, volleyFrames;
    static int[] smashFrames, lobFrames, diveFrames, reachFrames, turnFrames, waitFrames, cheerFrames;
    static int[] angryFrames, bowFrames, jumpFrames, slideFrames, stopFrames, tossFrames;
    static int[] shadowFrames, ballFrames, netFrames, racketFrames, dustFrames, swingSpeeds;
    static int[][] frameOffsets, hitBoxes, reachBoxes, swingRanges, moveOffsets, shotOffsets, serveOffsets;
    static int[][][] shotCurves;
    static int[][][][] animTable;

    /** Fixed-point shift of positions and speeds: world pixels times 256. */
    static final int FP = 8;

    // Position on the court (px, py, world pixels) and height above it (pz), and their speeds
    // per frame, all fixed point.
    int px, py, pz;
    int vx, vy, vz;

    void place(int x, int y, int z) {
        px = x << FP;
        py = y << FP;
        pz = z << FP;
        vx = vy = vz = 0;
    }

    int worldX() {
        return px >> FP;
    }

    int worldY() {
        return py >> FP;
    }

    int height() {
        return pz >> FP;
    }

    int screenX() {
        return worldX() - Camera.scrollX;
    }

    int screenY() {
        return worldY() - Camera.scrollY;
    }
}
