/**
 * Drawable base of the match actors, holding the animation tables that loadAllTables fills.
 */
public class Sprite {
    static int[] idleFrames, walkFrames, runFrames, serveFrames, forehandFrames, backhandFrames, volleyFrames;
    static int[] smashFrames, lobFrames, diveFrames, reachFrames, turnFrames, waitFrames, cheerFrames;
    static int[] angryFrames, bowFrames, jumpFrames, slideFrames, stopFrames, tossFrames;
    static int[] shadowFrames, ballFrames, netFrames, racketFrames, dustFrames, swingSpeeds;
    static int[][] frameOffsets, hitBoxes, reachBoxes, swingRanges, moveOffsets, shotOffsets, serveOffsets;
    static int[][][] shotCurves;
    static int[][][][] animTable;
}
