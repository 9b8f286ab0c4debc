import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tennis match: loading, play, drawing and the score state that records 4 and 6 keep. The
 * training drills run on the same engine (drill >= 0), with ObjectCache feeding the balls.
 *
 * The court is seen from above and fills the 240 x 320 screen, so world and screen pixels are
 * the same and scrollX/scrollY stay 0. The human side is the lower half (side 0).
 */
public final class Camera {
    static int surface;
    static Image sceneImage;
    static int scrollX;
    static int scrollY;
    static int pauseChoice = -1;
    static int[][] pathTable;
    static int[] pathSpeeds;
    static boolean humanWon;
    static boolean useAltTable;
    static int[] defaultTable = {0, 1, 2, 3};
    static int[] altTable = {1, 0, 3, 2};
    static int[] activeTable = defaultTable;
    static int points;
    static int maxGamesInSet;
    static int setIndex;
    static int gamesPlayed;
    static byte[] setsWon = new byte[2];
    static byte[][] gamesWon = new byte[3][2];
    static byte[][][] gamePoints = new byte[3][13][2];
    static int[][] matchStats = new int[10][2];

    // Rules of the match being played: games a set, sets to win, players on court.
    private static int gamesPerSet = 6;
    private static int setsToWin = 1;
    private static int nPlayers = 2;

    // Court geometry in world pixels (about 10 pixels a metre).
    static final int MID = 120, NET = 192, TOP = 74, BOTTOM = 310, SERVICE = 64, SINGLES = 41, DOUBLES = 54;
    private static final int NET_H = 9, REACH_X = 18, REACH_Z = 40;
    // Gravity per frame, fixed point (0.375 pixels per frame squared).
    private static final int G = 96;
    // Per surface (hard, clay, grass): colours, and the height and speed kept on a bounce in %.
    private static final int[] INNER = {0x2F64A8, 0xC0643C, 0x3C9A46}, OUTER = {0x3C8050, 0xA85832, 0x2E7E38};
    private static final int[] BOUNCE_Z = {62, 72, 50}, BOUNCE_V = {78, 66, 88};
    // Per AI level (easy, normal, hard): reaction frames, aim error and serve toss jitter.
    private static final int[] DELAY = {6, 4, 2}, AIM = {18, 14, 11}, JITTER = {4, 3, 1};

    private static final int SERVE = 0, TOSS = 1, RALLY = 2, POINT_OVER = 3, FAULT = 4, MATCH_OVER = 5;
    static final int IDLE = 6;

    Actor[] actors;
    private Actor ball;
    // The drill played (-1 in a match); ObjectCache sets it before loading.
    int drill = -1;
    int phase;
    // Drill results: the first bounce of the human's shot (landX -1 when it missed), and whether a
    // ball has ended since ObjectCache last looked. marks are target boxes (x, y, w, h) to draw.
    boolean ballOver;
    int landX = -1, landY;
    int[] marks;
    private int timer, tossAt, ai, faults, bounces, hitter, shot, court, winner;
    private boolean serving, bracket;

    // ---------------------------------------------------------------- loading and frame

    /** The loader of state 10 (and of 36 through ObjectCache): a percentage, then -1. */
    static int step() {
        Camera c = GameCanvas.camera;
        if (sceneImage != null) {
            // A drill retry keeps the court and the sounds.
            c.setup();
            return -1;
        }
        switch (GameCanvas.loaderStep) {
            case 0:
                GameCanvas.fillRect(0, 0, 0, 240, 320);
                GameCanvas.releaseSound();
                GameCanvas.startSound();
                break;
            case 1:
                sceneImage = drawCourt(surface);
                break;
            case 2:
                c.setup();
                break;
            default:
                return -1;
        }
        return ++GameCanvas.loaderStep * 100 / 3;
    }

    /** One frame of the match: input, update, drawing. -1 while it goes on, else the next state. */
    int nextScreen() {
        int keys = GameCanvas.pressedKeys;
        int result = -1;
        if (GameCanvas.needsRedraw) {
            // The game was suspended and resumed: stop in the pause menu.
            GameCanvas.needsRedraw = false;
            if (phase != MATCH_OVER) pauseChoice = 0;
        }
        if (pauseChoice != -1) {
            result = pauseMenu(keys);
        } else if ((keys & 0x8000) != 0 && phase != MATCH_OVER) {
            pauseChoice = 0;
        } else {
            result = update(keys, GameCanvas.heldKeys);
        }
        draw(GameCanvas.graphics);
        return result;
    }

    /** Frees the court image and the match sounds. */
    static void release() {
        sceneImage = null;
        pauseChoice = -1;
        GameCanvas.releaseSound();
    }

    private void setup() {
        boolean doubles = drill < 0 && GameCanvas.matchSettings[0] == 1;
        nPlayers = doubles ? 4 : 2;
        ai = GameCanvas.matchSettings[1];
        actors = new Actor[nPlayers];
        actors[0] = player(0, GameCanvas.playerCard, -1, -1);
        actors[1] = player(1, GameCanvas.opponentCard, GameCanvas.opponentSurname, GameCanvas.opponentGivenName);
        if (doubles) {
            actors[2] = player(2, GameCanvas.cursorColumn, GameCanvas.partnerSurname, GameCanvas.partnerGivenName);
            actors[3] = player(3, GameCanvas.opponentPartnerCard, GameCanvas.opponentPartnerSurname, GameCanvas.opponentPartnerGivenName);
        }
        ball = new Actor(4, 0);
        pauseChoice = -1;
        marks = null;
        if (drill >= 0) {
            ai = 1;
            phase = IDLE;
            ballOver = false;
            landX = -1;
            actors[0].place(MID, BOTTOM + 5, 0);
            actors[1].place(MID, NET - 60, 0);
            return;
        }
        bracket = GameCanvas.careerMode || GameCanvas.menuAction == 6;
        startScore();
        startPoint();
    }

    private static Actor player(int kind, int card, int surname, int givenName) {
        Actor a = new Actor(kind, kind & 1);
        a.card = card;
        boolean generic = surname != -1;
        if (generic) {
            a.name = GameCanvas.surnames[surname] + GameCanvas.givenNames[givenName];
        } else if (card == 10 && GameCanvas.nameInput.length() > 0) {
            a.name = GameCanvas.nameInput;
        } else {
            a.name = GameCanvas.cardNames[card];
        }
        for (int i = 0; i < 5; i++) {
            int v = 10 * (card == 10 ? GameCanvas.statLevels[i] : GameCanvas.cardValues[card][i]);
            if (generic) v = v * 66 / 100;
            a.stat[i] = GameCanvas.scaleByStamina(v, a);
        }
        // 2 to 4.5 pixels a frame; the computer players run slower on easy and normal.
        a.speed = 512 + (a.stat[4] << Sprite.FP) / 24;
        if (kind != 0) a.speed = a.speed * (80 + 10 * GameCanvas.matchSettings[1]) / 100;
        return a;
    }

    // ---------------------------------------------------------------- score

    /** Clears the score for a match of the given games a set and sets to win. */
    private static void newScore(int games, int sets) {
        gamesPerSet = games;
        setsToWin = sets;
        maxGamesInSet = 2 * games + 1;
        setIndex = gamesPlayed = points = 0;
        setsWon[0] = setsWon[1] = 0;
        for (int i = 0; i < 3; i++) {
            gamesWon[i][0] = gamesWon[i][1] = 0;
            for (int j = 0; j < 13; j++) {
                gamePoints[i][j][0] = gamePoints[i][j][1] = 0;
            }
        }
        for (int i = 0; i < 10; i++) {
            matchStats[i][0] = matchStats[i][1] = 0;
        }
    }

    /** Scores a point for a side: 0 the game goes on, 1 game, 2 set, 3 match. */
    private static int scorePoint(int side) {
        int other = 1 - side;
        boolean tieBreak = tieBreak();
        int serverSide = server() & 1;
        byte[] games = gamesWon[setIndex];
        byte[] game = currentGame();
        points++;
        matchStats[0][side]++;
        matchStats[4][serverSide]++;
        game[side]++;
        if (game[side] < (tieBreak ? 7 : 4) || game[side] - game[other] < 2) return 0;
        gamesPlayed++;
        games[side]++;
        matchStats[7][side]++;
        if (serverSide != side) matchStats[8][side]++;
        if (!tieBreak && (games[side] < gamesPerSet || games[side] - games[other] < 2)) return 1;
        if (++setsWon[side] >= setsToWin) return 3;
        setIndex++;
        return 2;
    }

    /** Whether the current game is the tie-break at N-N. */
    private static boolean tieBreak() {
        byte[] games = gamesWon[setIndex];
        return games[0] == gamesPerSet && games[1] == gamesPerSet;
    }

    /** The actor slot that serves the next point: by game, and in a tie-break every 2 points. */
    private static int server() {
        int k = gamesPlayed;
        if (tieBreak()) {
            byte[] game = currentGame();
            k += (game[0] + game[1] + 1) / 2;
        }
        return activeTable[k % nPlayers];
    }

    /** Points of both sides in the game being played. */
    private static byte[] currentGame() {
        byte[] games = gamesWon[setIndex];
        return gamePoints[setIndex][games[0] + games[1]];
    }

    private void startScore() {
        newScore(GameCanvas.matchSettings[2] + 2, GameCanvas.matchSettings[3] + 1);
        useAltTable = GameCanvas.randomRange(0, 1) == 1;
        activeTable = useAltTable ? altTable : defaultTable;
        if (bracket && GameCanvas.hasRecord(record())) GameCanvas.syncRecord(false, record());
    }

    private static int record() {
        return GameCanvas.careerMode ? 4 : 6;
    }

    /** Leaves the match from the pause menu; a bracket match is kept in record 4 or 6. */
    private int quit() {
        humanWon = false;
        if (drill >= 0) return 0;
        if (bracket) GameCanvas.syncRecord(true, record());
        return 5;
    }

    /** The end of a finished match: a bracket goes on to its board, a quick match to the menu. */
    private int endMatch() {
        humanWon = setsWon[0] > setsWon[1];
        if (GameCanvas.careerMode || GameCanvas.menuAction == 6) {
            GameCanvas.recordMatchResult(setsWon[0], setsWon[1]);
            return 16;
        }
        return 5;
    }

    // ---------------------------------------------------------------- points and serves

    private void startPoint() {
        byte[] game = currentGame();
        court = (game[0] + game[1]) & 1;
        faults = 0;
        hitter = server();
        startServe();
    }

    private void startServe() {
        for (int i = 0; i < nPlayers; i++) {
            placeReady(actors[i]);
        }
        holdBall();
        phase = SERVE;
        timer = 0;
        bounces = 0;
        serving = true;
        shot = 3;
    }

    /** Puts a player where it stands for the serve: server, receiver, or at the net. */
    private void placeReady(Actor a) {
        int side = a.side;
        // 1 when the court of this point is on the right (x > MID) of this half.
        int dir = (court == 0) == (side == 0) ? 1 : -1;
        int baseY = side == 0 ? BOTTOM + 5 : TOP - 5;
        int netY = side == 0 ? NET + 40 : NET - 40;
        // In doubles the first player of a team receives on the deuce court, its partner on the
        // ad court.
        boolean receiver = a.kind == side + 2 * court || nPlayers == 2;
        if (side == (hitter & 1)) {
            receiver = a.kind == hitter;
        }
        if (receiver) {
            a.place(MID + dir * (side == (hitter & 1) ? 22 : 32), baseY, 0);
        } else {
            a.place(MID - dir * 28, netY, 0);
        }
        a.tx = a.worldX();
        a.ty = a.worldY();
        a.wait = 0;
        a.swing = 0;
    }

    private void holdBall() {
        Actor s = actors[hitter];
        ball.place(s.worldX() + 8, s.worldY() - 1, 24);
    }

    private void toss() {
        phase = TOSS;
        timer = 0;
        ball.vz = 5 << Sprite.FP;
    }

    private void flyToss() {
        timer++;
        ball.vz -= G;
        ball.pz += ball.vz;
        Actor s = actors[hitter];
        if (s.kind != 0 && timer >= tossAt) {
            serve(s, 0);
        } else if (ball.vz < 0 && ball.height() < 20) {
            // Not hit: the server catches the ball and tosses again.
            startServe();
        }
    }

    /** Hits the serve into the diagonal box; held keys aim it like a small keypad over the box. */
    private void serve(Actor s, int held) {
        int r = 1 - s.side;
        int dir = (court == 0) == (r == 0) ? 1 : -1;
        int col = s.kind == 0 ? column(held) : GameCanvas.randomRange(0, 2);
        int row = s.kind == 0 ? row(held) : GameCanvas.randomRange(0, 1);
        // The apex of the toss comes after 13 frames; the closer the hit, the better.
        int q = 12 - Math.min(12, Math.abs(timer - 13));
        int left = dir == 1 ? MID : MID - SINGLES;
        int tx = left + 7 + col * (SINGLES - 14) / 2;
        int depth = row == 0 ? 7 : row == 1 ? 30 : 52;
        int ty = r == 1 ? NET - SERVICE + depth : NET + SERVICE - depth;
        int err = 2 + (60 - s.stat[0]) / 8 + (12 - q) / 2 + (s.kind == 0 ? 0 : AIM[ai] / 2);
        int v = 9 + s.stat[0] / 10 + q / 3;
        if (faults == 1) {
            err = err * 2 / 3;
            v -= 3;
        }
        shoot(tx + GameCanvas.randomRange(-err, err), ty + GameCanvas.randomRange(-err, err), v);
        s.swing = 3;
        hitter = s.kind;
        bounces = 0;
        serving = true;
        shot = 3;
        phase = RALLY;
        sound(0);
        plan();
    }

    private void fault(String call) {
        if (++faults < 2) {
            say(call, 1);
            sound(1);
            phase = FAULT;
            timer = 12;
            return;
        }
        matchStats[3][hitter & 1]++;
        pointTo(1 - (hitter & 1), GameCanvas.getText(0, 81));
    }

    /** Ends the rally for a side; the score changes when the call has been shown. */
    private void pointTo(int side, String call) {
        winner = side;
        phase = POINT_OVER;
        timer = 16;
        say(call, side == 0 ? 1 : 0);
        if (drill < 0) sound(side == 0 ? 2 : 1);
    }

    private int afterPoint() {
        if (phase == MATCH_OVER) return endMatch();
        if (phase == FAULT) {
            startServe();
            return -1;
        }
        int r = scorePoint(winner);
        if (r == 3) {
            phase = MATCH_OVER;
            timer = 40;
            humanWon = setsWon[0] > setsWon[1];
            say(GameCanvas.getText(0, humanWon ? 88 : 89), 1);
            sound(humanWon ? 3 : 4);
            return -1;
        }
        if (r != 0) say(GameCanvas.getText(0, r == 1 ? 86 : 87), 1);
        startPoint();
        return -1;
    }

    // ---------------------------------------------------------------- update

    private int update(int keys, int held) {
        human(keys, held);
        for (int i = 1; i < nPlayers; i++) {
            Actor a = actors[i];
            if (a.wait > 0) {
                a.wait--;
            } else if (phase == RALLY && (drill < 0 || i != 1)) {
                a.moveToward(a.tx, a.ty);
            }
        }
        switch (phase) {
            case SERVE:
                if (hitter != 0 && ++timer > 10) {
                    tossAt = 13 + GameCanvas.randomRange(-JITTER[ai], JITTER[ai]);
                    toss();
                }
                break;
            case TOSS:
                flyToss();
                break;
            case RALLY:
                flyBall();
                break;
            case IDLE:
                drift();
                break;
            default:
                drift();
                // The match result can be passed once it has been shown for a second.
                if (--timer <= 0 || (phase == MATCH_OVER && timer < 28 && (keys & 0x14020) != 0)) {
                    return afterPoint();
                }
                break;
        }
        for (int i = 0; i < nPlayers; i++) {
            if (actors[i].swing > 0) actors[i].swing--;
        }
        return -1;
    }

    private void human(int keys, int held) {
        Actor h = actors[0];
        boolean fire = (keys & 0x4020) != 0;
        int dx = (held & 0x248) != 0 ? 1 : (held & 0x92) != 0 ? -1 : 0;
        int dy = (held & 0x380) != 0 ? 1 : (held & 0x0E) != 0 ? -1 : 0;
        if (hitter == 0 && (phase == SERVE || phase == TOSS)) {
            if (phase == TOSS) {
                if (fire) serve(h, held);
                return;
            }
            // Before the toss the server may walk along the baseline in its half.
            int dir = (court == 0) ? 1 : -1;
            int x = clamp(h.worldX() + dx * 3, dir == 1 ? MID + 6 : MID - SINGLES, dir == 1 ? MID + SINGLES : MID - 6);
            h.px = x << Sprite.FP;
            holdBall();
            if (fire) toss();
            return;
        }
        h.px = clamp(h.px + dx * h.speed, 10 << Sprite.FP, 230 << Sprite.FP);
        h.py = clamp(h.py + dy * h.speed, (NET + 12) << Sprite.FP, 314 << Sprite.FP);
        if (fire && h.swing == 0) h.swing = 4;
    }

    private void flyBall() {
        int prevY = ball.worldY();
        ball.vz -= G;
        ball.px += ball.vx;
        ball.py += ball.vy;
        ball.pz += ball.vz;
        int bx = ball.worldX(), by = ball.worldY();
        if ((prevY < NET) != (by < NET) && ball.height() < NET_H) {
            net();
            return;
        }
        if (ball.pz <= 0) {
            bounce();
            if (phase != RALLY) return;
        }
        for (int i = 0; i < nPlayers; i++) {
            Actor a = actors[i];
            if (canHit(a) && inReach(a, prevY)) {
                hit(a, GameCanvas.heldKeys);
                return;
            }
        }
        if (bx < 0 || bx > 240 || by < 0 || by > 320) {
            if (drill >= 0) {
                drillEnd(-1, 0);
            } else if (bounces == 0) {
                matchStats[5][hitter & 1]++;
                pointTo(1 - (hitter & 1), GameCanvas.getText(0, 83));
            } else {
                winnerTo(hitter & 1);
            }
        }
    }

    private void net() {
        ball.vx /= 4;
        ball.vy = -ball.vy / 4;
        if (drill >= 0) {
            say(GameCanvas.getText(0, 82), 0);
            drillEnd(-1, 0);
        } else if (serving) {
            fault(GameCanvas.getText(0, 82));
        } else {
            matchStats[5][hitter & 1]++;
            pointTo(1 - (hitter & 1), GameCanvas.getText(0, 82));
        }
    }

    private void bounce() {
        int bx = ball.worldX(), by = ball.worldY();
        ball.pz = 0;
        ball.vz = -ball.vz * BOUNCE_Z[surface] / 100;
        ball.vx = ball.vx * BOUNCE_V[surface] / 100;
        ball.vy = ball.vy * BOUNCE_V[surface] / 100;
        int hs = hitter & 1;
        if (++bounces == 1) {
            if (drill >= 0) {
                if (hitter == 0) drillEnd(bx, by);
                return;
            }
            boolean in = (by < NET ? 1 : 0) != hs && (serving ? inBox(bx, by) : inCourt(bx, by));
            if (in) {
                if (serving && faults == 0) matchStats[1][hs]++;
            } else if (serving) {
                fault(GameCanvas.getText(0, 80));
            } else {
                matchStats[5][hs]++;
                pointTo(1 - hs, GameCanvas.getText(0, 83));
            }
        } else if (drill >= 0) {
            drillEnd(-1, 0);
        } else {
            winnerTo(hs);
        }
    }

    private void winnerTo(int side) {
        if (serving) {
            matchStats[2][side]++;
            pointTo(side, GameCanvas.getText(0, 84));
            return;
        }
        matchStats[6][side]++;
        if (shot == 1 || shot == 2) matchStats[9][side]++;
        pointTo(side, GameCanvas.getText(0, 85));
    }

    private boolean inBox(int bx, int by) {
        int r = 1 - (hitter & 1);
        int dir = (court == 0) == (r == 0) ? 1 : -1;
        boolean inY = r == 1 ? by >= NET - SERVICE - 1 : by <= NET + SERVICE + 1;
        return inY && (dir == 1 ? bx >= MID - 1 && bx <= MID + SINGLES + 1 : bx >= MID - SINGLES - 1 && bx <= MID + 1);
    }

    private boolean inCourt(int bx, int by) {
        int half = nPlayers == 4 ? DOUBLES : SINGLES;
        return Math.abs(bx - MID) <= half + 1 && by >= TOP - 1 && by <= BOTTOM + 1;
    }

    /** Moves a dead ball on, bouncing, with no rules. */
    private void drift() {
        if (phase == IDLE && ball.vx == 0 && ball.vy == 0) return;
        ball.vz -= G;
        ball.px += ball.vx;
        ball.py += ball.vy;
        ball.pz += ball.vz;
        if (ball.pz <= 0) {
            ball.pz = 0;
            ball.vz = -ball.vz * BOUNCE_Z[surface] / 100;
        }
    }

    private boolean canHit(Actor a) {
        if ((hitter & 1) == a.side || (serving && bounces == 0)) return false;
        if (a.kind == 0) return a.swing > 0;
        // The computer lets a ball bounce unless it stands near the net.
        return drill < 0 && a.wait == 0 && (bounces > 0 || Math.abs(a.worldY() - NET) < 70);
    }

    /** The ball is within the racket's reach: beside the player, low enough, level with it. */
    private boolean inReach(Actor a, int prevY) {
        int by = ball.worldY(), ay = a.worldY();
        if (Math.abs(ball.worldX() - a.worldX()) > REACH_X || ball.height() > REACH_Z) return false;
        return Math.abs(by - ay) <= 6 || (prevY < ay) != (by < ay);
    }

    private void hit(Actor a, int held) {
        int side = 1 - a.side;
        int dx = ball.worldX() - a.worldX();
        shot = bounces == 0 ? (ball.height() > 28 ? 2 : 1) : 0;
        // Serve, forehand, backhand and volley use stats 0..3; a right-handed player on the far
        // half has its forehand on the screen's left.
        boolean forehand = (dx >= 0) == (a.side == 0);
        int skill = a.stat[shot != 0 ? 3 : forehand ? 1 : 2];
        int col, row, err;
        if (a.kind == 0) {
            col = column(held);
            row = row(held);
            err = 4 + (60 - skill) / 5 + Math.max(0, Math.abs(dx) - 10) / 2;
        } else {
            col = GameCanvas.randomRange(0, 2);
            if (ai == 2 && GameCanvas.randomRange(0, 9) < 6) {
                // Hard: away from the human player.
                col = actors[0].worldX() > MID ? 0 : 2;
            }
            int r = GameCanvas.randomRange(0, 9);
            row = r < 6 ? 0 : r < 9 ? 1 : 2;
            err = AIM[ai] + (60 - skill) / 5;
        }
        int tx = MID + (col - 1) * (nPlayers == 4 ? 42 : 30);
        int depth = row == 0 ? 12 : row == 1 ? 56 : 92;
        int ty = side == 1 ? TOP + depth : BOTTOM - depth;
        int v = 10 + skill / 7 + (shot == 2 ? 5 : shot) - (row == 2 ? 3 : 0);
        if (a.kind != 0) v = v * (85 + 12 * ai) / 100;
        shoot(tx + GameCanvas.randomRange(-err, err), ty + GameCanvas.randomRange(-err, err), v);
        a.swing = 3;
        hitter = a.kind;
        bounces = 0;
        serving = false;
        sound(0);
        plan();
    }

    /** Sends the ball to land on (tx, ty) at about v pixels a frame, high enough over the net. */
    private void shoot(int tx, int ty, int v) {
        int dx = (tx << Sprite.FP) - ball.px, dy = (ty << Sprite.FP) - ball.py;
        int ax = Math.abs(dx) >> Sprite.FP, ay = Math.abs(dy) >> Sprite.FP;
        int t = Math.max(6, (Math.max(ax, ay) + Math.min(ax, ay) / 2) / v);
        int vz;
        while (true) {
            // Rounded down, so that the ball is on the ground after t frames and not one later.
            int lift = G * t * (t + 1) / 2 - ball.pz;
            vz = lift >= 0 ? lift / t : -((t - 1 - lift) / t);
            // The frame at which the ball passes over the net, and its height there.
            int k = dy == 0 ? -1 : (int) ((long) ((NET << Sprite.FP) - ball.py) * t / dy);
            if (k <= 0 || k >= t || t > 60) break;
            if (ball.pz + k * vz - G * k * (k + 1) / 2 >= (NET_H + 3) << Sprite.FP) break;
            t++;
        }
        ball.vx = dx / t;
        ball.vy = dy / t;
        ball.vz = vz;
    }

    /** After a shot: the players of the receiving side go for the ball, the others recover. */
    private void plan() {
        if (drill >= 0) return;
        int hs = hitter & 1;
        int chaser = -1, best = 9999;
        for (int i = 1; i < nPlayers; i++) {
            Actor a = actors[i];
            if (a.side == hs) {
                goHome(a);
                a.wait = 0;
                continue;
            }
            a.wait = DELAY[ai];
            int f = intercept(a);
            if (f == 9999) goHome(a);
            if (f < best) {
                best = f;
                chaser = i;
            }
        }
        if (nPlayers == 2) return;
        // In doubles one player of a side chases: the opponents send the quicker one, and the
        // partner goes only when it gets there before the human.
        for (int i = 1; i < nPlayers; i++) {
            Actor a = actors[i];
            if (a.side == hs) continue;
            boolean go = a.side == 1 ? i == chaser : reachTime(a, a.tx, a.ty) < reachTime(actors[0], a.tx, a.ty);
            if (!go) goHome(a);
        }
    }

    /** Sends a player to where it waits between shots: the baseline, or its half in doubles. */
    private void goHome(Actor a) {
        boolean atNet = nPlayers == 4 && Math.abs(a.worldY() - NET) < 60;
        a.ty = a.side == 0 ? (atNet ? NET + 40 : BOTTOM + 8) : (atNet ? NET - 40 : TOP - 8);
        a.tx = nPlayers == 2 ? MID : a.worldX() > MID ? MID + 26 : MID - 26;
    }

    /**
     * Follows the ball ahead and sends the player to the first place where it can hit it in time.
     * A player back in the court lets the ball bounce when it can; one near the net volleys.
     * Returns the frames until that hit, or 9999 when the ball cannot be played.
     */
    private int intercept(Actor a) {
        int x = ball.px, y = ball.py, z = ball.pz, vx = ball.vx, vy = ball.vy, vz = ball.vz;
        boolean volley = Math.abs(a.worldY() - NET) < 70;
        int n = 0, found = -1, fx = 0, fy = 0;
        for (int f = 1; f < 80 && n < 2; f++) {
            vz -= G;
            x += vx;
            y += vy;
            z += vz;
            if (z <= 0) {
                z = 0;
                vz = -vz * BOUNCE_Z[surface] / 100;
                vx = vx * BOUNCE_V[surface] / 100;
                vy = vy * BOUNCE_V[surface] / 100;
                n++;
            }
            int wy = y >> Sprite.FP;
            if ((wy < NET ? 1 : 0) != a.side || z > REACH_Z << Sprite.FP || n > 1) continue;
            if (n == 0 && (serving || !volley)) continue;
            // Stand beside the ball, on the forehand.
            fx = clamp((x >> Sprite.FP) + (a.side == 0 ? -10 : 10), 10, 230);
            fy = clamp(wy, a.side == 0 ? NET + 12 : 6, a.side == 0 ? 314 : NET - 12);
            found = f;
            if (reachTime(a, fx, fy) + DELAY[ai] <= f) break;
        }
        if (found < 0) return 9999;
        a.tx = fx;
        a.ty = fy;
        return found;
    }

    private static int reachTime(Actor a, int x, int y) {
        int ax = Math.abs(x - a.worldX()), ay = Math.abs(y - a.worldY());
        return ((Math.max(ax, ay) + Math.min(ax, ay) / 2) << Sprite.FP) / a.speed;
    }

    // ---------------------------------------------------------------- drills

    /** Feeds a drill ball from the far player toward (tx, ty) at about v pixels a frame. */
    void feed(int tx, int ty, int v) {
        Actor f = actors[1];
        ball.place(f.worldX(), f.worldY(), 20);
        shoot(tx, ty, v);
        f.swing = 3;
        hitter = 1;
        bounces = 0;
        serving = false;
        shot = 0;
        ballOver = false;
        phase = RALLY;
        sound(0);
    }

    /** Puts the human on the baseline to serve a drill ball into the box of the given court. */
    void serveDrill(int courtSide) {
        court = courtSide;
        hitter = 0;
        ballOver = false;
        startServe();
    }

    private void drillEnd(int x, int y) {
        landX = x;
        landY = y;
        ballOver = true;
        phase = IDLE;
    }

    // ---------------------------------------------------------------- pause

    private int pauseMenu(int keys) {
        if ((keys & 0x8000) != 0) {
            pauseChoice = -1;
        } else if ((keys & 0xD04) != 0) {
            pauseChoice ^= 1;
        } else if ((keys & 0x14020) != 0) {
            int choice = pauseChoice;
            pauseChoice = -1;
            if (choice == 1) return quit();
        }
        return -1;
    }

    // ---------------------------------------------------------------- drawing

    private static Image drawCourt(int surface) {
        Image img = GameCanvas.createMutableImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(OUTER[surface]);
        g.fillRect(0, 0, 240, 320);
        g.setColor(INNER[surface]);
        g.fillRect(MID - DOUBLES - 16, TOP - 30, 2 * DOUBLES + 32, BOTTOM - TOP + 60);
        if (surface == 2) {
            // Mown stripes on grass.
            g.setColor(0x45A84F);
            for (int y = TOP - 30; y < BOTTOM + 30; y += 40) {
                g.fillRect(MID - DOUBLES - 16, y, 2 * DOUBLES + 32, 20);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawRect(MID - DOUBLES, TOP, 2 * DOUBLES, BOTTOM - TOP);
        g.drawRect(MID - SINGLES, TOP, 2 * SINGLES, BOTTOM - TOP);
        g.drawLine(MID - SINGLES, NET - SERVICE, MID + SINGLES, NET - SERVICE);
        g.drawLine(MID - SINGLES, NET + SERVICE, MID + SINGLES, NET + SERVICE);
        g.drawLine(MID, NET - SERVICE, MID, NET + SERVICE);
        g.drawLine(MID, TOP, MID, TOP + 3);
        g.drawLine(MID, BOTTOM - 3, MID, BOTTOM);
        g.setColor(0x303030);
        g.fillRect(MID - DOUBLES - 6, NET - 1, 2 * DOUBLES + 12, 3);
        g.fillRect(MID - DOUBLES - 8, NET - 3, 3, 6);
        g.fillRect(MID + DOUBLES + 6, NET - 3, 3, 6);
        g.setColor(0xFFFFFF);
        g.drawLine(MID - DOUBLES - 6, NET - 2, MID + DOUBLES + 6, NET - 2);
        return img;
    }

    private void draw(Graphics g) {
        g.drawImage(sceneImage, -scrollX, -scrollY, 0);
        if (marks != null) {
            g.setColor(0xFFF000);
            for (int i = 0; i + 3 < marks.length; i += 4) {
                g.drawRect(marks[i] - scrollX, marks[i + 1] - scrollY, marks[i + 2], marks[i + 3]);
            }
        }
        Actor[] order = new Actor[nPlayers + 1];
        int[] keys = new int[nPlayers + 1];
        for (int i = 0; i <= nPlayers; i++) {
            order[i] = i < nPlayers ? actors[i] : ball;
            keys[i] = order[i].worldY();
        }
        GameCanvas.sortByKeys(order, keys, 0, nPlayers);
        for (int i = 0; i <= nPlayers; i++) {
            order[i].draw(g);
        }
        GameCanvas.drawTexts();
        if (drill < 0) drawPanel(g);
        if (pauseChoice != -1) drawPause(g);
    }

    private void drawPanel(Graphics g) {
        ItemList font = GameCanvas.smallFont;
        GameCanvas.fillRect(0x1C2E4A, 0, 0, 240, 35);
        boolean over = phase == MATCH_OVER;
        int srv = over ? -1 : server() & 1;
        byte[] game = over ? null : currentGame();
        for (int side = 0; side < 2; side++) {
            int y = side == 1 ? 1 : 18;
            String name = actors[side].name;
            if (nPlayers == 4) name = name + "/" + actors[side + 2].name;
            font.setPalette(0);
            font.drawString(g, name, 12, y, 20);
            if (srv == side) {
                g.setColor(0xDFFF4F);
                g.fillArc(2, y + 5, 6, 6, 0, 360);
            }
            for (int i = 0; i <= setIndex; i++) {
                font.drawString(g, String.valueOf(gamesWon[i][side]), 150 + 14 * i, y, 20);
            }
            if (game != null) {
                font.setPalette(1);
                font.drawString(g, call(game[side], game[1 - side], tieBreak()), 236, y, 24);
            }
        }
    }

    /** The points of one side as the umpire calls them. */
    private static String call(int mine, int theirs, boolean tieBreak) {
        if (tieBreak) return String.valueOf(mine);
        if (mine >= 3 && theirs >= 3) return mine > theirs ? "AD" : "40";
        return mine == 0 ? "0" : String.valueOf(mine == 1 ? 15 : mine == 2 ? 30 : 40);
    }

    private void drawPause(Graphics g) {
        ItemList font = GameCanvas.smallFont;
        GameCanvas.fillRect(0xF57703, 58, 118, 124, 74);
        GameCanvas.fillRect(0x5C5C5C, 60, 120, 120, 70);
        for (int i = 0; i < 2; i++) {
            if (i == pauseChoice) GameCanvas.fillRect(0x98A5A5, 64, 128 + 28 * i, 112, 24);
            font.setPalette(i == pauseChoice ? 1 : 0);
            font.drawString(g, GameCanvas.getText(0, i == 0 ? 10 : 2), 120, 132 + 28 * i, 17);
        }
        GameCanvas.drawSoftKeys(-1, 3, false);
    }

    private void say(String text, int palette) {
        GameCanvas.addText(text, GameCanvas.smallFont, palette, ball.worldX(), ball.worldY() - ball.height() - 8, 16, 0);
    }

    private static void sound(int track) {
        GameCanvas.playTrack(track, 1);
    }

    // ---------------------------------------------------------------- helpers

    /** Keypad column of held keys: 0 left (1, 4, 7), 1 middle, 2 right (3, 6, 9). */
    private static int column(int held) {
        return (held & 0x92) != 0 ? 0 : (held & 0x248) != 0 ? 2 : 1;
    }

    /** Keypad row of held keys over the far court: 0 deep (1, 2, 3), 1 middle, 2 short (7, 8, 9). */
    private static int row(int held) {
        return (held & 0x0E) != 0 ? 0 : (held & 0x380) != 0 ? 2 : 1;
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }
}
