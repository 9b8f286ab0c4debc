/*
 * One sprite entry, all integers little-endian:
 *   image     u16 w, u16 h, u8 enc; enc 0 = none (pixels come from an assigned data, w = h = 0),
 *             1 = raw (w*h u8 palette indices follow, row-major), 2 = placeholder (size only,
 *             each module is filled with colour 1 of the current palette if its alpha != 0)
 *   modules   u16 n; n x { u16 x, u16 y, u16 w, u16 h }
 *   frames    u16 n; n x { u8 nParts; nParts x { u16 module, s16 dx, s16 dy } }
 *   anims     u16 n; n x { u8 nSteps; nSteps x { u16 frame, u8 ticks } }
 *   palettes  u8 nPal, u16 nColors; nPal x nColors x u32 ARGB (alpha 0 = transparent)
 *   font      u16 nChars; if nChars > 0: u8 spaceWidth, s8 charSpacing, s8 lineSpacingDefault,
 *             u8 vBias, u8 inkIndex, u8 picShadow, nChars x { u16 char, u16 frame } sorted by char
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palette-indexed sprite: modules cut from one image, frames made of modules, animations made of
 * frames, and optionally a font that maps chars to frames. Chars the font lacks are drawn by
 * PicFont when it has them.
 */
public final class ItemList {
    /** lines, widest line and block height, set by measure and wrap */
    public static int lineCount, textWidth, textHeight;

    /** sprites that hold built images, so that releaseCache and purge can free them */
    private static final Vector built = new Vector();
    private static int[] filter;

    private static boolean picTried;
    /** PicFont glyph array that picBits was made from */
    private static char[] picSource;
    /** one bit per char that PicFont has; null when PicFont is not loaded */
    private static int[] picBits;

    /** entry being read by load */
    private static byte[] in;
    private static int at;

    /** image block: header and pixels; may be shared by several sprites */
    public byte[] data;

    /** the data that the header fields and the cache were taken from */
    private byte[] source;
    private int imageW, imageH, enc;
    /** images by palette and module */
    private Image[][] cache;
    private boolean registered;

    /** x, y, w, h of each module */
    private int[] modules = new int[0];
    /** module, dx, dy of each part */
    private int[][] frames = new int[0][];
    /** bounding width and height of each frame */
    private int[] boxes = new int[0];
    /** frame and ticks of each step */
    private int[][] anims = new int[0][];
    private int[][] palettes = new int[0][];
    private int pal;
    private int mode;

    private char[] chars = new char[0];
    private int[] glyphs = new int[0];
    private int spaceWidth, charSpacing, spacingDefault, vBias, inkIndex, glyphHeight, lineSpacing;
    private boolean picShadow;

    /**
     * Line breaks of lastWrapped, and of the last string split at '\n' only: the line count, then
     * start and end of each line.
     */
    private String lastWrapped;
    private int[] wrapped = new int[9];
    private int[] plain = new int[9];

    public ItemList() {
    }

    private static int u8() {
        return in != null && at < in.length ? in[at++] & 0xFF : 0;
    }

    private static int u16() {
        return u8() | u8() << 8;
    }

    /**
     * Reads one entry. The image block is kept as data unless it is empty (enc 0), in which case
     * data is left for the caller to assign.
     */
    public void load(byte[] buf, int off) {
        in = buf;
        at = off;
        int w = u16(), h = u16(), e = u8();
        int end = at + (e == 1 ? w * h : 0);
        if (buf != null && e != 0) {
            if (off == 0) {
                data = buf;
            } else {
                data = new byte[Math.min(end, buf.length) - off];
                System.arraycopy(buf, off, data, 0, data.length);
            }
        }
        at = end;
        modules = new int[u16() * 4];
        for (int i = 0; i < modules.length; i++)
            modules[i] = u16();
        frames = new int[u16()][];
        boxes = new int[frames.length * 2];
        for (int f = 0; f < frames.length; f++) {
            int[] p = frames[f] = new int[u8() * 3];
            for (int i = 0; i < p.length; i++)
                p[i] = i % 3 == 0 ? u16() : (short) u16();
            measureFrame(f);
        }
        anims = new int[u16()][];
        for (int a = 0; a < anims.length; a++) {
            int[] s = anims[a] = new int[u8() * 2];
            for (int i = 0; i < s.length; i += 2) {
                s[i] = u16();
                s[i + 1] = u8();
            }
        }
        palettes = new int[u8()][u16()];
        for (int p = 0; p < palettes.length; p++)
            for (int c = 0; c < palettes[p].length; c++)
                palettes[p][c] = u16() | u16() << 16;
        loadFont();
        in = null;
        pal = 0;
        source = null;
        lastWrapped = null;
        release(true);
    }

    private void loadFont() {
        chars = new char[u16()];
        glyphs = new int[chars.length];
        boolean font = chars.length > 0;
        spaceWidth = font ? u8() : 0;
        charSpacing = font ? (byte) u8() : 0;
        spacingDefault = font ? (byte) u8() : 0;
        vBias = font ? u8() : 0;
        inkIndex = font ? u8() : 0;
        picShadow = font && u8() != 0;
        glyphHeight = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) u16();
            glyphs[i] = u16();
            glyphHeight = Math.max(glyphHeight, frameHeight(glyphs[i]));
        }
        lineSpacing = spacingDefault;
    }

    private void measureFrame(int f) {
        int[] p = frames[f];
        int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
        for (int i = 0; i < p.length; i += 3) {
            int m = p[i] * 4;
            if (m + 3 < modules.length) {
                x0 = Math.min(x0, p[i + 1]);
                y0 = Math.min(y0, p[i + 2]);
                x1 = Math.max(x1, p[i + 1] + modules[m + 2]);
                y1 = Math.max(y1, p[i + 2] + modules[m + 3]);
            }
        }
        boxes[f * 2] = x1 > x0 ? x1 - x0 : 0;
        boxes[f * 2 + 1] = y1 > y0 ? y1 - y0 : 0;
    }

    /** Builds the images of the current palette now rather than on the first draw. */
    public void build() {
        init(pal);
    }

    /** Builds the images of palette p. */
    public void init(int p) {
        buildImages(p, 0, -1, 0);
    }

    /** Stores the flags; nothing reads them. */
    public void setMode(int flags) {
        mode = flags;
    }

    /** Builds the images of palette p, modules first..last; a negative last means the last one. */
    public void buildImages(int p, int first, int last, int unused) {
        if (!ready() || enc != 1 || p < 0 || p >= palettes.length)
            return;
        int n = modules.length / 4;
        if (last < 0 || last >= n)
            last = n - 1;
        for (int m = Math.max(first, 0); m <= last; m++)
            image(p, m);
    }

    /** Drops the images of this sprite; data stays, and a later draw builds them again. */
    public void release(boolean all) {
        cache = null;
        if (registered) {
            built.removeElement(this);
            registered = false;
        }
    }

    /** Nothing to do: images are built on demand. */
    public static void commit() {
    }

    /** Drops all built images and forgets the sprites that held them. */
    public static void purge() {
        releaseCache(-1);
        for (int i = built.size(); --i >= 0;)
            ((ItemList) built.elementAt(i)).registered = false;
        built.removeAllElements();
    }

    /** Drops the images of palette p, or of every palette if p is negative, in every sprite. */
    public static void releaseCache(int p) {
        for (int i = built.size(); --i >= 0;) {
            ItemList s = (ItemList) built.elementAt(i);
            if (p < 0)
                s.cache = null;
            else if (s.cache != null && p < s.cache.length)
                s.cache[p] = null;
        }
    }

    /** Colours with an alpha strictly between 0 and 255 get alpha f[0] in images built later. */
    public static void setColorFilter(int[] f) {
        filter = f;
    }

    /** Selects palette p; an unknown palette keeps the current one. */
    public void setPalette(int p) {
        if (p >= 0 && p < palettes.length)
            pal = p;
    }

    public int getPalette() {
        return pal;
    }

    /** The colours of palette p (not a copy), or null if there is no such palette. */
    public int[] getColors(int p) {
        return p >= 0 && p < palettes.length ? palettes[p] : null;
    }

    /** Replaces palette p with a copy of colors, adding palettes if needed. map is not used. */
    public void setColors(int[] colors, int p, int[] map) {
        if (p < 0)
            return;
        if (p >= palettes.length) {
            int[][] q = new int[p + 1][];
            System.arraycopy(palettes, 0, q, 0, palettes.length);
            for (int i = palettes.length; i < p; i++)
                q[i] = new int[0];
            palettes = q;
        }
        palettes[p] = new int[colors.length];
        System.arraycopy(colors, 0, palettes[p], 0, colors.length);
        if (cache != null && p < cache.length)
            cache[p] = null;
    }

    /** Number of steps of an animation; 0 if there is no such animation. */
    public int sizeOf(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim].length / 2 : 0;
    }

    /** Ticks a step is shown; 1 if there is no such step. */
    public int countAt(int anim, int step) {
        return step >= 0 && step < sizeOf(anim) ? anims[anim][step * 2 + 1] : 1;
    }

    /** Frame of a step; -1 if there is no such step. */
    public int getFrameId(int anim, int step) {
        return step >= 0 && step < sizeOf(anim) ? anims[anim][step * 2] : -1;
    }

    public void drawItem(Graphics g, int anim, int step, int x, int y) {
        paintFrame(g, getFrameId(anim, step), x, y, 0, 0, 0);
    }

    /** Draws every part of a frame at its offset from (x + ox, y + oy). flags are not used. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        if (frame < 0 || frame >= frames.length || !ready())
            return;
        int[] p = frames[frame];
        for (int i = 0; i < p.length; i += 3)
            drawModule(g, p[i], x + ox + p[i + 1], y + oy + p[i + 2]);
    }

    public int frameWidth(int frame) {
        return frame >= 0 && frame < frames.length ? boxes[frame * 2] : 0;
    }

    public int frameHeight(int frame) {
        return frame >= 0 && frame < frames.length ? boxes[frame * 2 + 1] : 0;
    }

    /** Reads the image header again when data was replaced; false if there is nothing to draw. */
    private boolean ready() {
        if (data != source) {
            cache = null;
            source = data;
            enc = 0;
            if (data != null && data.length >= 5) {
                imageW = data[0] & 0xFF | (data[1] & 0xFF) << 8;
                imageH = data[2] & 0xFF | (data[3] & 0xFF) << 8;
                enc = data[4] & 0xFF;
                if (enc == 1 && data.length < 5 + imageW * imageH)
                    enc = 0;
            }
        }
        return enc == 1 || enc == 2;
    }

    private void drawModule(Graphics g, int m, int x, int y) {
        if (m < 0 || m >= modules.length / 4 || pal >= palettes.length)
            return;
        if (enc == 2) {
            int c = color(palettes[pal], 1);
            if (c >>> 24 != 0) {
                int old = g.getColor();
                g.setColor(c & 0xFFFFFF);
                g.fillRect(x, y, modules[m * 4 + 2], modules[m * 4 + 3]);
                g.setColor(old);
            }
        } else {
            Image img = image(pal, m);
            if (img != null)
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The image of module m in palette p, built and cached on first use. */
    private Image image(int p, int m) {
        if (cache == null || cache.length < palettes.length) {
            Image[][] c = new Image[palettes.length][];
            if (cache != null)
                System.arraycopy(cache, 0, c, 0, cache.length);
            cache = c;
        }
        if (cache[p] == null)
            cache[p] = new Image[modules.length / 4];
        if (cache[p][m] == null) {
            cache[p][m] = makeImage(palettes[p], m);
            if (!registered) {
                built.addElement(this);
                registered = true;
            }
        }
        return cache[p][m];
    }

    private Image makeImage(int[] colors, int m) {
        int x0 = modules[m * 4], y0 = modules[m * 4 + 1];
        int w = modules[m * 4 + 2], h = modules[m * 4 + 3];
        if (w == 0 || h == 0)
            return null;
        int[] argb = new int[w * h];
        for (int y = 0; y < h && y0 + y < imageH; y++)
            for (int x = 0; x < w && x0 + x < imageW; x++)
                argb[y * w + x] = color(colors, data[5 + (y0 + y) * imageW + x0 + x] & 0xFF);
        return Image.createRGBImage(argb, w, h, true);
    }

    private static int color(int[] colors, int i) {
        int c = i < colors.length ? colors[i] : 0;
        int a = c >>> 24;
        if (filter != null && filter.length > 0 && a > 0 && a < 255)
            return c & 0xFFFFFF | filter[0] << 24;
        return c;
    }

    /** Font cell height G: the tallest glyph frame, or the PicFont glyph size if larger. */
    private int cell() {
        return picBits != null ? Math.max(glyphHeight, PicFont.glyphSize) : glyphHeight;
    }

    public int getLineHeight() {
        checkPic();
        return Math.max(1, cell() + lineSpacing);
    }

    public void setLineSpacing(int v) {
        lineSpacing = v;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    /** Restores the line spacing of the font header. */
    public void reset() {
        lineSpacing = spacingDefault;
    }

    /** Width of the widest line of s, split at '\n'. */
    public int stringWidth(String s) {
        checkPic();
        return widest(s, plain = breakLines(s, Integer.MAX_VALUE, plain));
    }

    /** Sets lineCount, textWidth and textHeight for s (lines as drawWrapped draws them). */
    public int measure(String s) {
        checkPic();
        int[] b = lines(s);
        lineCount = b[0];
        textWidth = widest(s, b);
        textHeight = lineCount * getLineHeight();
        return textWidth;
    }

    /** Breaks s into lines no wider than width, which drawWrapped and measure then use for s. */
    public int wrap(String s, int width) {
        checkPic();
        wrapped = breakLines(s, width, wrapped);
        lastWrapped = s;
        measure(s);
        return lineCount;
    }

    /** Draws one line; VCENTER and BOTTOM are taken relative to the font's baseline bias. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        checkPic();
        if ((anchor & Graphics.VCENTER) != 0)
            y -= cell() / 2 + vBias;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= cell() + vBias;
        drawLines(g, s, plain = breakLines(s, Integer.MAX_VALUE, plain), x, y, anchor);
    }

    /** Draws the lines of the last wrap if s is the string wrapped, otherwise s split at '\n'. */
    public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        checkPic();
        int[] b = lines(s);
        int h = b[0] * getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        drawLines(g, s, b, x, y, anchor);
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {
        wrap(s, width);
        drawWrapped(g, s, x, y, anchor);
    }

    private int[] lines(String s) {
        if (s != null && s.equals(lastWrapped))
            return wrapped;
        return plain = breakLines(s, Integer.MAX_VALUE, plain);
    }

    private void drawLines(Graphics g, String s, int[] b, int x, int top, int anchor) {
        int pitch = getLineHeight();
        for (int i = 1; i < b[0] * 2; i += 2, top += pitch) {
            int pen = x;
            if ((anchor & Graphics.HCENTER) != 0)
                pen -= lineWidth(s, b[i], b[i + 1]) / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                pen -= lineWidth(s, b[i], b[i + 1]);
            for (int k = b[i]; k < b[i + 1]; k++)
                pen = drawChar(g, s.charAt(k), pen, top);
        }
    }

    /** Draws c with its top-left at (x, top) and returns the pen position after it. */
    private int drawChar(Graphics g, char c, int x, int top) {
        int f = glyph(c);
        if (f >= 0) {
            paintFrame(g, f, x, top, 0, 0, 0);
        } else if (c != ' ' && hasPic(c)) {
            int old = g.getColor();
            if (picShadow) {
                // black copies one pixel left and one pixel up, as PicFont's own shadow
                g.setColor(0);
                PicFont.drawChar(g, c, x - 1, top, false);
                PicFont.drawChar(g, c, x, top - 1, false);
            }
            int[] p = pal < palettes.length ? palettes[pal] : null;
            g.setColor(p != null && inkIndex < p.length ? p[inkIndex] & 0xFFFFFF : 0);
            PicFont.drawChar(g, c, x, top, false);
            g.setColor(old);
        }
        return x + advance(c);
    }

    /** Frame of char c in the font map, or -1. */
    private int glyph(char c) {
        int lo = 0, hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (chars[mid] < c)
                lo = mid + 1;
            else if (chars[mid] > c)
                hi = mid - 1;
            else
                return glyphs[mid];
        }
        return -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        if (f >= 0)
            return frameWidth(f) + charSpacing;
        return c != ' ' && hasPic(c) ? PicFont.glyphSize + charSpacing : spaceWidth;
    }

    private int lineWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++)
            w += advance(s.charAt(i));
        return w;
    }

    private int widest(String s, int[] b) {
        int w = 0;
        for (int i = 1; i < b[0] * 2; i += 2)
            w = Math.max(w, lineWidth(s, b[i], b[i + 1]));
        return w;
    }

    private static boolean cjk(char c) {
        return c >= 0x2E80;
    }

    /**
     * Breaks s into lines no wider than width and stores them in b: at '\n'; otherwise after the
     * last space that fits (the space is dropped) or between two CJK chars, whichever comes
     * later; inside a word that does not fit on a line of its own.
     */
    private int[] breakLines(String s, int width, int[] b) {
        int n = s == null ? 0 : s.length(), start = 0;
        b[0] = 0;
        while (start <= n) {
            int end = start, next, w = 0, cut = -1, resume = 0;
            while (true) {
                if (end == n || s.charAt(end) == '\n') {
                    next = end + 1;
                    break;
                }
                char c = s.charAt(end);
                if (c == ' ') {
                    cut = end;
                    resume = end + 1;
                } else if (end > start && cjk(c) && cjk(s.charAt(end - 1))) {
                    cut = end;
                    resume = end;
                }
                w += advance(c);
                if (w > width && end > start) {
                    if (cut > start) {
                        end = cut;
                        next = resume;
                    } else {
                        next = end;
                    }
                    break;
                }
                end++;
            }
            b = addLine(b, start, end);
            start = next;
        }
        return b;
    }

    private static int[] addLine(int[] b, int start, int end) {
        int k = b[0] * 2 + 1;
        if (k + 2 > b.length) {
            int[] c = new int[b.length * 2];
            System.arraycopy(b, 0, c, 0, b.length);
            b = c;
        }
        b[k] = start;
        b[k + 1] = end;
        b[0]++;
        return b;
    }

    private static boolean hasPic(char c) {
        return picBits != null && (picBits[c >> 5] & 1 << (c & 31)) != 0;
    }

    /** Loads PicFont from "/pf" once, and keeps the set of its chars up to date. */
    private static void checkPic() {
        if (!picTried) {
            picTried = true;
            if (!PicFont.loaded)
                readPic();
        }
        if (PicFont.glyphs != picSource) {
            picSource = PicFont.glyphs;
            picBits = null;
            if (PicFont.loaded) {
                // Glyphs are drawn as runs of fillRect: the emulator's drawRGB overwrites the
                // transparent pixels of a glyph buffer instead of blending them.
                PicFont.rowMode = false;
                picBits = new int[2048];
                for (int i = 0; i < picSource.length; i++)
                    picBits[picSource[i] >> 5] |= 1 << (picSource[i] & 31);
            }
        }
    }

    private static void readPic() {
        InputStream s = ItemList.class.getResourceAsStream("/pf");
        if (s == null)
            return;
        PicFont.load(s);
        try {
            s.close();
        } catch (Exception e) {
        }
    }
}
