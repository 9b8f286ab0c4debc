import javax.microedition.lcdui.Graphics;

/**
 * The training drills: drill and level choice, their best scores and unlocked levels, and the
 * drill itself, played on the match engine (Camera) with a feeder on the far side.
 *
 * Drills (menu 1:17..21): 0 backhand footwork, 1 forehand volley, 2 serve, 3 net play,
 * 4 fitness. Each run is 10 balls; a ball that lands in a target box scores 10 x (level + 1), and
 * a run passes with half the balls on target, which opens the next level.
 */
public final class ObjectCache {
    static byte[] unlockedLevels = new byte[5];
    static int[] bestScores = new int[5];
    static int currentDrill;
    static int defaultIndex;
    static byte unlockedLevel;
    static byte maxIndex = 5;
    static int retries;
    static int phase;

    private static final int BALLS = 10;
    // The level played, and the run: score, balls fed, targets hit, frames to the next ball, and
    // the focused entry of the result menu.
    private static int level, score, fed, hits, wait, focus;
    private static boolean passed;

    /** Chooses a drill: loads its best scores and unlocked level, and bounds the level list. */
    static void configure(byte drill) {
        currentDrill = drill;
        for (int i = 0; i < 5; i++) {
            bestScores[i] = 0;
        }
        // In a career the unlocked levels come from record 2, which is already loaded.
        if (!GameCanvas.careerMode) {
            unlockedLevels[drill] = 0;
            if (GameCanvas.hasRecord(7 + drill)) GameCanvas.syncRecord(false, 7 + drill);
        }
        unlockedLevel = unlockedLevels[drill];
        maxIndex = 5;
        defaultIndex = unlockedLevel;
        retries = 0;
    }

    static void load(int lv) {
        level = lv;
    }

    /** The loader of state 36: sets the match engine up for the drill. */
    static int step() {
        if (GameCanvas.loaderStep == 0) {
            if (GameCanvas.camera == null) {
                GameCanvas.camera = new Camera();
                Camera.surface = 0;
            }
            GameCanvas.camera.drill = currentDrill;
            score = fed = hits = 0;
            wait = 12;
            phase = 0;
        }
        return Camera.step();
    }

    /** One frame of the drill; 36 while it runs, then 35 (again), 5 (menus) or 23 (career). */
    int nextScreen() {
        Camera c = GameCanvas.camera;
        if (phase == 3) return resultMenu();
        if (c.nextScreen() != -1) {
            // Left from the pause menu.
            return GameCanvas.careerMode ? finish(score, hits) : leave();
        }
        if (c.ballOver) {
            c.ballOver = false;
            judge(c);
        }
        if (c.phase == Camera.IDLE && Camera.pauseChoice == -1 && --wait <= 0) {
            if (fed == BALLS) return finish(score, hits);
            nextBall(c);
        }
        drawHud(GameCanvas.graphics);
        return 36;
    }

    private static void judge(Camera c) {
        wait = currentDrill == 4 ? 14 - level : 14;
        if (c.landX < 0 || !inMarks(c.marks, c.landX, c.landY)) return;
        hits++;
        score += 10 * (level + 1);
        GameCanvas.addText("+" + 10 * (level + 1), GameCanvas.smallFont, 1, c.landX, c.landY - 8, 16, 0);
        GameCanvas.playTrack(1, 1);
    }

    private static boolean inMarks(int[] m, int x, int y) {
        for (int i = 0; i + 3 < m.length; i += 4) {
            if (x >= m[i] - 1 && x <= m[i] + m[i + 2] + 1 && y >= m[i + 1] - 1 && y <= m[i + 1] + m[i + 3] + 1) return true;
        }
        return false;
    }

    /** Sets up the next ball of the drill: where the human starts, the targets and the feed. */
    private static void nextBall(Camera c) {
        Actor h = c.actors[0];
        int lv = level, side = fed & 1, d;
        fed++;
        c.actors[1].place(Camera.MID, Camera.NET - 60, 0);
        switch (currentDrill) {
            case 0:
                h.place(Camera.MID + 10, Camera.BOTTOM + 5, 0);
                c.marks = corners(40 - 5 * lv, 36 - 5 * lv, Camera.TOP);
                c.feed(Camera.MID - 16 - rnd(8 + 5 * lv), Camera.BOTTOM - 20 - rnd(40), 8 + lv);
                break;
            case 1:
                h.place(Camera.MID, Camera.NET + 40, 0);
                c.marks = corners(34 - 4 * lv, 30 - 4 * lv, Camera.NET - Camera.SERVICE);
                c.feed(Camera.MID + 18 + rnd(6 + 6 * lv), Camera.BOTTOM - 10, 9 + lv);
                break;
            case 2:
                // Alternately the deuce and ad box, and every other pair at the T or wide.
                d = 26 - 4 * lv;
                boolean wide = ((fed - 1) & 2) != 0;
                int x = side == 0 ? (wide ? Camera.MID - Camera.SINGLES : Camera.MID - d)
                    : (wide ? Camera.MID + Camera.SINGLES - d : Camera.MID);
                c.marks = new int[] {x, Camera.NET - Camera.SERVICE, d, d};
                c.serveDrill(side);
                break;
            case 3:
                h.place(Camera.MID, Camera.NET + 40, 0);
                c.marks = corners(44 - 6 * lv, 36 - 5 * lv, Camera.TOP);
                d = 14 + rnd(4 + 5 * lv);
                c.feed(Camera.MID + (side == 0 ? d : -d), Camera.BOTTOM - 10, 9 + lv);
                break;
            default:
                if (fed == 1) h.place(Camera.MID, Camera.BOTTOM + 5, 0);
                c.marks = new int[] {Camera.MID - Camera.SINGLES, Camera.TOP, 2 * Camera.SINGLES, Camera.NET - Camera.TOP};
                c.feed(Camera.MID + (side == 0 ? 1 : -1) * (28 + 2 * lv), Camera.BOTTOM - 20 - rnd(30), 9 + lv / 2);
                break;
        }
    }

    /** Two target boxes of w x h in the far corners, from the given top. */
    private static int[] corners(int w, int h, int top) {
        return new int[] {Camera.MID - Camera.SINGLES, top, w, h, Camera.MID + Camera.SINGLES - w, top, w, h};
    }

    private static int rnd(int max) {
        return GameCanvas.randomRange(0, max);
    }

    /**
     * Keeps the result of a run of the current drill and level: the best score, the next level
     * opened when half the balls were on target, in a career the stat reward, and saves them
     * (records 7..11, or the career's record 2). Returns whether the run passed.
     */
    private static boolean keep(int runScore, int runHits) {
        int k = currentDrill;
        boolean pass = runHits * 2 >= BALLS;
        if (runScore > bestScores[level]) bestScores[level] = runScore;
        if (pass && level < 4 && unlockedLevels[k] <= level) unlockedLevels[k] = (byte) (level + 1);
        if (GameCanvas.careerMode && pass) GameCanvas.addTrainingGains(k, level);
        GameCanvas.syncRecord(true, GameCanvas.careerMode ? 2 : 7 + k);
        return pass;
    }

    /** The end of a run: a career week goes on to its progress screen, free play to the result menu. */
    private static int finish(int runScore, int runHits) {
        passed = keep(runScore, runHits);
        if (GameCanvas.careerMode) {
            leave();
            GameCanvas.finishCareerEvent(true);
            return 23;
        }
        phase = 3;
        focus = 0;
        return 36;
    }

    private static int leave() {
        Camera.release();
        GameCanvas.camera = null;
        retries = 0;
        phase = 0;
        return 5;
    }

    /** Result menu: again, the next level (when open), or back to the menus. */
    private static int resultMenu() {
        int keys = GameCanvas.pressedKeys;
        boolean next = level < 4 && unlockedLevels[currentDrill] > level;
        int n = next ? 3 : 2;
        if ((keys & 0x8000) != 0) return leave();
        if ((keys & 0x404) != 0) focus = (focus + n - 1) % n;
        if ((keys & 0x900) != 0) focus = (focus + 1) % n;
        if ((keys & 0x14020) != 0) {
            if (focus == n - 1) return leave();
            if (focus == 1) load(level + 1);
            retries++;
            phase = 0;
            return 35;
        }
        drawResult(GameCanvas.graphics, next ? new int[] {74, 10, 2} : new int[] {74, 2});
        return 36;
    }

    private static void drawHud(Graphics g) {
        ItemList font = GameCanvas.smallFont;
        GameCanvas.fillRect(0x1C2E4A, 0, 0, 240, 18);
        font.setPalette(0);
        font.drawString(g, GameCanvas.getText(0, 90) + (level + 1), 4, 1, 20);
        font.drawString(g, GameCanvas.getText(0, 91) + " " + score, 120, 1, 17);
        font.drawString(g, fed + "/" + BALLS, 236, 1, 24);
    }

    private static void drawResult(Graphics g, int[] items) {
        ItemList font = GameCanvas.smallFont;
        g.drawImage(Camera.sceneImage, -Camera.scrollX, -Camera.scrollY, 0);
        GameCanvas.fillRect(0xF57703, 38, 68, 164, 28 * items.length + 90);
        GameCanvas.fillRect(0x5C5C5C, 40, 70, 160, 28 * items.length + 86);
        font.setPalette(1);
        font.drawString(g, GameCanvas.getText(0, 90) + (level + 1) + "  " + GameCanvas.getText(0, passed ? 93 : 94), 120, 76, 17);
        font.setPalette(0);
        font.drawString(g, GameCanvas.getText(0, 91) + " " + score, 120, 100, 17);
        font.drawString(g, GameCanvas.getText(0, 92) + " " + bestScores[level], 120, 124, 17);
        for (int i = 0; i < items.length; i++) {
            if (i == focus) GameCanvas.fillRect(0x98A5A5, 44, 150 + 28 * i, 152, 24);
            font.setPalette(i == focus ? 1 : 0);
            font.drawString(g, GameCanvas.getText(0, items[i]), 120, 154 + 28 * i, 17);
        }
        GameCanvas.drawSoftKeys(-1, 3, false);
    }
}
