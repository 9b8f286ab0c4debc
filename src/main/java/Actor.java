import javax.microedition.lcdui.Graphics;

/**
 * A player or the ball of a match; its kind is 0 for the human player, 1 the opponent, 2 the
 * partner, 3 the opponent's partner and 4 the ball.
 */
public class Actor extends Sprite {
    private static final int[] SHIRTS = {0xE04040, 0x4060E0, 0x40B040, 0xE0C040, 0xA040C0, 0x40C0C0, 0xE08030,
        0x808080, 0xC06080, 0x60A0E0, 0xF0F0F0};

    int kind;
    // Court half: 0 the near (lower) half, 1 the far one.
    int side;
    int card;
    String name;
    // Serve, forehand, backhand, volley and speed, 0..60 (a card value of 0..6 times ten).
    int[] stat = new int[5];
    // Running speed, fixed point per frame.
    int speed;
    // Where the player is heading, in world pixels, and the frames it still waits before it
    // reacts to a shot.
    int tx, ty, wait;
    // Frames left of the current swing.
    int swing;

    Actor(int kind, int side) {
        this.kind = kind;
        this.side = side;
    }

    /** Takes one step toward (tx, ty), at most speed long. */
    void moveToward(int toX, int toY) {
        int dx = (toX << FP) - px, dy = (toY << FP) - py;
        int ax = Math.abs(dx), ay = Math.abs(dy);
        // An octagonal length is close enough to the true one for a step.
        int len = Math.max(ax, ay) + Math.min(ax, ay) / 2;
        if (len <= speed) {
            px += dx;
            py += dy;
        } else {
            px += (int) ((long) dx * speed / len);
            py += (int) ((long) dy * speed / len);
        }
    }

    void draw(Graphics g) {
        int sx = screenX(), sy = screenY();
        if (kind == 4) {
            g.setColor(0x202020);
            g.fillArc(sx - 3, sy - 1, 6, 3, 0, 360);
            g.setColor(0xDFFF4F);
            g.fillArc(sx - 3, sy - height() - 3, 6, 6, 0, 360);
            return;
        }
        g.setColor(0x202020);
        g.fillArc(sx - 8, sy - 3, 16, 6, 0, 360);
        // Legs, shorts, shirt, head.
        g.setColor(0xF0C090);
        g.fillRect(sx - 4, sy - 9, 3, 9);
        g.fillRect(sx + 1, sy - 9, 3, 9);
        g.setColor(0xFFFFFF);
        g.fillRect(sx - 5, sy - 13, 10, 5);
        g.setColor(SHIRTS[card < 0 || card > 10 ? 10 : card]);
        g.fillRect(sx - 5, sy - 23, 10, 11);
        g.setColor(0xF0C090);
        g.fillArc(sx - 4, sy - 31, 8, 8, 0, 360);
        drawRacket(g, sx, sy);
        if (kind == 0) {
            g.setColor(0xFFF000);
            g.fillTriangle(sx - 3, sy - 38, sx + 3, sy - 38, sx, sy - 34);
        }
    }

    private void drawRacket(Graphics g, int sx, int sy) {
        // The racket is held on the right hand of the player as seen on screen; a swing sweeps it
        // across the body.
        int hx = sx + 6, hy = sy - 17;
        int rx = hx + 4, ry = hy - 8;
        if (swing > 0) {
            rx = hx + (swing - 2) * 4;
            ry = side == 0 ? hy - 9 : hy + 3;
        }
        g.setColor(0x303030);
        g.drawLine(hx, hy, rx, ry);
        g.drawArc(rx - 3, ry - 4, 7, 8, 0, 360);
    }
}
