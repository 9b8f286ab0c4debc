/*
 * Builds a small sprite-and-font entry in memory with a little-endian writer, loads it into a new
 * ItemList, and checks text width, wrapping, anchored drawing, animation lookup, palettes and the
 * PicFont fallback. Drawing results are read back as pixels from a 40x40 white off-screen image.
 * setUp loads one PicFont for all the tests, each test loads its own ItemList with sprite(), and
 * clear() runs before each drawing so earlier pixels never count. Widths follow from the entry:
 * 'a' advances 4+1=5, 'b' 6+1=7, a space 3 and a PicFont glyph 8+1=9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemListTest {
    /**
     * RGB values, because px drops the alpha byte; INK is colour 3 of palette 0, the font's ink
     * index.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, INK = 0xFFFF00, WHITE = 0xFFFFFF;
    /**
     * Characters the entry's font lacks but PicFont has.
     */
    static final char ZH = '\u4e2d', WEN = '\u6587';
    static final int TOP = Graphics.TOP, LEFT = Graphics.LEFT, HCENTER = Graphics.HCENTER;
    static final int RIGHT = Graphics.RIGHT, VCENTER = Graphics.VCENTER, BOTTOM = Graphics.BOTTOM;

    static Image img;
    static Graphics g;

    /** Little-endian writer for sprite entries. */
    static final class Le extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of each value.
         */
        Le b(int... v) {
            for (int x : v)
                write(x);
            return this;
        }

        /**
         * Two bytes per value, low byte first, so negative values are written as their two's
         * complement: -2 gives 0xFE, 0xFF.
         */
        Le s(int... v) {
            for (int x : v)
                b(x, x >> 8);
            return this;
        }

        /**
         * Four bytes per value, low half first: 0xFF0000FF is written as FF 00 00 FF.
         */
        Le i(int... v) {
            for (int x : v)
                s(x, x >>> 16);
            return this;
        }
    }

    /**
     * 10x8 image: module 0 (4x8) is colour 2, module 1 (6x8) colour 1. Frames 0 and 1 are the
     * modules, frame 2 has both at (-2,-8) and (4,-8). Anim 0 = frame 0 for 3 ticks, frame 1 for 0;
     * anim 1 = frame 2. Font: 'a' = frame 0, 'b' = frame 1, space 3, spacing 1, vBias 7, ink 3.
     */
    static byte[] entry() {
        Le e = new Le();
        e.s(10, 8).b(1);
        // Eight rows of ten colour indices: the left four columns are index 2, the right six index
        // 1.
        for (int y = 0; y < 8; y++)
            e.b(2, 2, 2, 2, 1, 1, 1, 1, 1, 1);
        e.s(2, 0, 0, 4, 8, 4, 0, 6, 8);
        e.s(3).b(1).s(0, 0, 0).b(1).s(1, 0, 0).b(2).s(0, -2, -8, 1, 4, -8);
        e.s(2).b(2).s(0).b(3).s(1).b(0).b(1).s(2).b(1);
        // Two palettes of four ARGB colours: palette 0 is 0, blue, red, yellow and palette 1 is 0,
        // blue, green, cyan, so index 2 draws red or green and index 3 yellow or cyan.
        e.b(2).s(4).i(0, 0xFF0000FF, 0xFFFF0000, 0xFFFFFF00, 0, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF);
        e.s(2).b(3, 1, 0, 7, 3, 0).s('a', 0, 'b', 1);
        return e.toByteArray();
    }

    /**
     * A new list per test keeps spacing and palette changes from carrying over.
     */
    static ItemList sprite() {
        ItemList s = new ItemList();
        s.load(entry(), 0);
        return s;
    }

    /** PicFont with 8x8 glyphs: ZH is its left column, WEN the full square. */
    @BeforeClass
    public static void setUp() throws Exception {
        // DataOutputStream writes big-endian: glyph size 8, two glyphs, their characters, then 16
        // rows of bits.
        TestDevice.init();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(8);
        d.writeInt(2);
        d.writeChar(ZH);
        d.writeChar(WEN);
        // Rows 0 to 7 belong to ZH and set one bit each, rows 8 to 15 to WEN and set all eight.
        for (int r = 0; r < 16; r++)
            d.writeShort(r < 8 ? 1 : 0xFF);
        PicFont.load(TestDevice.trickle(new ByteArrayInputStream(b.toByteArray())));
    }

    static void clear() {
        img = Image.createImage(40, 40);
        g = img.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 40);
    }

    static int px(int x, int y) {
        int[] a = new int[1];
        img.getRGB(a, 0, 1, x, y, 1, 1);
        return a[0] & 0xFFFFFF;
    }

    @Test
    public void widthCountsGlyphsSpacesPicFontAndLines() {
        ItemList s = sprite();
        // "ab" is 5 + 7 = 12, and with several lines the widest one counts, so "a\nab" is 12 as
        // well.
        assertEquals(12, s.stringWidth("ab"));
        assertEquals(12, s.stringWidth("a\nab"));
        // " a" + ZH is 3 + 5 + 9; a character in neither font advances 3, the space width.
        assertEquals(3 + 5 + 9, s.stringWidth(" a" + ZH));
        assertEquals(3, s.stringWidth("z"));
        assertEquals(8, s.getLineHeight());
        s.setLineSpacing(s.getLineSpacing() + 2);
        assertEquals(10, s.getLineHeight());
        s.reset();
        assertEquals(8, s.getLineHeight());
    }

    @Test
    public void wrapBreaksAtNewlineSpaceCjkAndLongWords() {
        ItemList s = sprite();
        // At width 15: "aa" is 10 and "aa aa" 23, so each word takes a line, giving 3 lines,
        // textWidth 10 and textHeight 3 x 8 = 24.
        assertEquals(3, s.wrap("aa aa aa", 15));
        assertEquals(10, ItemList.textWidth);
        assertEquals(24, ItemList.textHeight);
        assertEquals(1, s.wrap("aa aa", 23));
        // A word wider than the line is broken: "aaaaa" at 12 fits two 5-wide glyphs per line,
        // 2+2+1, three lines.
        assertEquals(3, s.wrap("aaaaa", 12));
        assertEquals(10, ItemList.textWidth);
        // CJK characters break anywhere: two at 9 each make 18, a third would make 27 > 20.
        assertEquals(2, s.wrap("" + ZH + WEN + ZH + WEN, 20));
        assertEquals(18, ItemList.textWidth);
        assertEquals(2, s.wrap("a a" + ZH + WEN, 25));
        assertEquals(22, ItemList.textWidth);
        assertEquals(2, s.wrap("a\na", 100));
    }

    @Test
    public void measureUsesStoredBreaksOnlyForTheWrappedString() {
        ItemList s = sprite();
        s.wrap("aa aa aa", 15);
        // The same string reuses the breaks stored by wrap, giving the wrapped width 10 on 3
        // lines.
        assertEquals(10, s.measure("aa aa aa"));
        assertEquals(3, ItemList.lineCount);
        // Another string is measured unwrapped: 10 + 3 + 10 + 3 + 12 = 38 on one line.
        assertEquals(38, s.measure("aa aa ab"));
        assertEquals(1, ItemList.lineCount);
        // With a newline the widest line, "aa aa" = 23, counts, over 2 lines of 8 = 16.
        assertEquals(23, s.measure("aa aa\nab"));
        assertEquals(2, ItemList.lineCount);
        assertEquals(16, ItemList.textHeight);
    }

    @Test
    public void drawStringAnchorsApplyVBias() {
        ItemList s = sprite();
        clear();
        // HCENTER puts the 5-wide advance at 20 - 2 = 18, so columns 18 to 21 are red; with TOP
        // the glyph's first row is y.
        s.drawString(g, "a", 20, 10, HCENTER | TOP);
        assertEquals(WHITE, px(17, 10));
        assertEquals(RED, px(18, 10));
        assertEquals(RED, px(21, 17));
        assertEquals(WHITE, px(21, 18));
        clear();
        // RIGHT and BOTTOM put the glyph at x 20 - 5 = 15 and its top row at 30 - 8 - 7 = 15, the
        // vBias of 7 lifting it.
        s.drawString(g, "a", 20, 30, RIGHT | BOTTOM);
        assertEquals(WHITE, px(15, 14));
        assertEquals(RED, px(15, 15));
        assertEquals(RED, px(18, 22));
        assertEquals(WHITE, px(19, 22));
        clear();
        // VCENTER with the bias: top row 20 - 4 - 7 = 9.
        s.drawString(g, "a", 0, 20, LEFT | VCENTER);
        assertEquals(WHITE, px(0, 8));
        assertEquals(RED, px(0, 9));
    }

    @Test
    public void drawWrappedPlacesTheBlockWithoutBias() {
        ItemList s = sprite();
        clear();
        // A wrapped block of two 8-pixel lines is centred with no bias: 20 - 8 = 12, so red runs
        // from row 12 to 27.
        s.drawWrapped(g, "a\na", 0, 20, LEFT | VCENTER);
        assertEquals(WHITE, px(0, 11));
        assertEquals(RED, px(0, 12));
        assertEquals(RED, px(0, 27));
        assertEquals(WHITE, px(0, 28));
        clear();
        // At width 12 "aa aa" wraps, so row 8 holds the second line and column 13 of the first row
        // is left white.
        s.drawWrapped(g, "aa aa", 0, 0, 0, 12);
        assertEquals(RED, px(0, 8));
        assertEquals(WHITE, px(13, 0));
    }

    @Test
    public void animationLookupToleratesMissingAnims() {
        ItemList s = sprite();
        // An out-of-range anim index, 5 or -1, has 0 frames.
        assertEquals(2, s.sizeOf(0));
        assertEquals(0, s.sizeOf(5));
        assertEquals(0, s.sizeOf(-1));
        // Anim 0 shows frame 0 for 3 ticks and frame 1 for 0; an out-of-range frame or anim counts
        // 1 tick.
        assertEquals(3, s.countAt(0, 0));
        assertEquals(0, s.countAt(0, 1));
        assertEquals(1, s.countAt(0, 2));
        assertEquals(1, s.countAt(5, 0));
        assertEquals(1, s.getFrameId(0, 1));
        assertEquals(-1, s.getFrameId(5, 0));
        // Frame 2's modules span x -2 to 10, so it is 12 wide and 8 high.
        assertEquals(12, s.frameWidth(s.getFrameId(1, 0)));
        assertEquals(8, s.frameHeight(2));
        // Four steps of anim 0 are expected to give frames 0, 0, 1, 0, wrapping back to frame 0.
        ItemCursor c = new ItemCursor(s, 0, 0);
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++)
            seen[i] = c.step(null, 0, 0);
        assertEquals("[0, 0, 1, 0]", java.util.Arrays.toString(seen));
        // With these counts the cursor gives frame 0, then -1, and its position is back to 0.
        c.reset(s, 0, -1, true);
        c.counts = new int[] {1, 1};
        assertEquals(0, c.step(null, 0, 0));
        assertEquals(-1, c.step(null, 0, 0));
        assertEquals(0, c.position);
        clear();
        // A missing anim or frame draws nothing, leaving (10,10) white.
        s.drawItem(g, 5, 0, 10, 10);
        s.drawItem(g, 0, 9, 10, 10);
        assertEquals(WHITE, px(10, 10));
        // Frame 2 at (10,20) puts module 0 at x 8 to 11 in red and module 1 from x 14 in blue,
        // with a white gap between.
        s.drawItem(g, 1, 0, 10, 20);
        assertEquals(RED, px(8, 12));
        assertEquals(WHITE, px(12, 12));
        assertEquals(BLUE, px(14, 12));
    }

    @Test
    public void wideGlyphRowsDecodeWholeIntsOnly() {
        // The first four bytes read big-endian as 258; the two left over do not make an int.
        assertEquals("[258]", java.util.Arrays.toString(ByteDecoder.toIntArray(new byte[] {0, 0, 1, 2, 9, 9})));
    }

    @Test
    public void paletteChangesShowInPixels() {
        ItemList s = sprite();
        clear();
        s.drawString(g, "a", 0, 0, 0);
        assertEquals(RED, px(0, 0));
        // Palette 7 does not exist, so the test expects palette 1 to stay and index 2 to draw
        // green.
        s.setPalette(1);
        s.setPalette(7);
        s.drawString(g, "a", 0, 0, 0);
        assertEquals(GREEN, px(0, 0));
        // Replacing palette 1 with these colours makes index 2 blue.
        s.setColors(new int[] {0, 0, 0xFF0000FF}, 1, null);
        s.drawString(g, "a", 0, 0, 0);
        assertEquals(BLUE, px(0, 0));
        // A palette set at index 3 can be selected and used; index 4 has none, so getColors
        // returns null.
        s.setColors(new int[] {0, 0, 0xFFFF0000}, 3, null);
        s.setPalette(3);
        s.drawString(g, "a", 0, 0, 0);
        assertEquals(RED, px(0, 0));
        assertNull(s.getColors(4));
    }

    @Test
    public void charsMissingFromTheFontAreDrawnByPicFont() {
        ItemList s = sprite();
        clear();
        // ZH is drawn in ink from x 5, after 'a', as one column 8 high; "z" advances 3, so WEN
        // starts at 5 + 9 + 3 = 17 and fills to 24.
        s.drawString(g, "a" + ZH + "z" + WEN, 0, 0, 0);
        assertEquals(RED, px(0, 0));
        assertEquals(INK, px(5, 0));
        assertEquals(INK, px(5, 7));
        assertEquals(WHITE, px(6, 0));
        assertEquals(WHITE, px(15, 0));
        assertEquals(INK, px(17, 0));
        assertEquals(INK, px(24, 7));
        byte[] e = entry();
        // The ninth byte from the end is the last font header byte, the 0 after ink 3.
        e[e.length - 9] = 1;
        s.load(e, 0);
        s.setPalette(1);
        // With that byte set to 1 the test expects black at (0,9) above the glyph and palette 1's
        // cyan ink in the glyph's column.
        s.drawString(g, "" + ZH, 0, 10, 0);
        assertEquals(0, px(0, 9));
        assertEquals(0x00FFFF, px(0, 10));
        assertEquals(WHITE, px(1, 10));
    }

    @Test
    public void sharedDataPlaceholdersAndReleasedCachesStillDraw() {
        ItemList s = sprite();
        ItemList shared = new ItemList();
        // An entry of size 0x0 with one 4x8 module and green as index 2; taking s's data gives it
        // s's pixels.
        shared.load(new Le().s(0, 0).b(0).s(1, 0, 0, 4, 8).s(1).b(1).s(0, 0, 0).s(0)
                .b(1).s(3).i(0, 0, 0xFF00FF00).s(0).toByteArray(), 0);
        shared.data = s.data;
        ItemList box = new ItemList();
        // An entry with type byte 2 and no pixel rows; the test expects its 4x4 module drawn in
        // colour 1, blue, from (20,0) to (23,3).
        box.load(new Le().s(4, 4).b(2).s(1, 0, 0, 4, 4).s(1).b(1).s(0, 0, 0).s(0)
                .b(1).s(2).i(0, 0xFF0000FF).s(0).toByteArray(), 0);
        // After building, releasing and purging the caches, all three must still draw.
        s.build();
        s.release(true);
        ItemList.purge();
        ItemList.releaseCache(-1);
        clear();
        s.drawString(g, "a", 0, 0, 0);
        shared.paintFrame(g, 0, 10, 0, 0, 0, 0);
        box.paintFrame(g, 0, 20, 0, 0, 0, 0);
        assertEquals(RED, px(0, 0));
        assertEquals(GREEN, px(10, 0));
        assertEquals(BLUE, px(23, 3));
        assertEquals(WHITE, px(24, 0));
    }
}
