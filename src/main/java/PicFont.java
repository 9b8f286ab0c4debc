import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font read from a stream. The layout is glyph size, glyph count, big-endian chars, then
 * one 16- or 32-bit row per pixel line of each glyph.
 */
final class PicFont {
    static char[] glyphs;
    // Glyph width and height in pixels
    static int glyphSize;
    static int rowBits;
    static short[] glyphRows16;
    static int[] glyphRows32;

    // Font information is stored in rows of bits.

    static boolean narrow;
    static boolean loaded;

    // set true to enable the new glyph renderer
    static boolean rowMode = true;

    // set true to shade glyphs slightly darker on each row
    static boolean rowShading = false;

    // temporary buffer required by the new glyph renderer
    static int[] pixelBuffer;
    static int[] shadowBuffer;

    private static int readInt(InputStream s) {
        try {
            // Four bytes, big-endian. At end of stream, read returns -1 rather than throwing, and
            // that value sets all bits of the result.
            return s.read() << 24 | s.read() << 16 | s.read() << 8 | s.read();
        } catch (Exception err) {
            return 0;
        }
    }

    private static char readChar(InputStream s) {
        try {
            return (char) ((s.read() << 8 | s.read()) & 0x0000FFFF);
        } catch (Exception err) {
            return 0;
        }
    }

    public static void load(InputStream in) {
        try {
            glyphSize = readInt(in);
            final int size = readInt(in);
            glyphs = new char[size];
            for (int i = 0; i < size; i++)
                glyphs[i] = readChar(in);
            // Glyphs up to 16 pixels wide fit one short per row. Wider glyphs use an int, so
            // glyphSize must not exceed 32.
            narrow = glyphSize <= 16;
            rowBits = narrow ? 16 : 32;
            // For example, 10 glyphs of 12 pixels take 10 * 12 * 2 = 240 bytes.
            final byte[] data = new byte[size * glyphSize * (narrow ? 2 : 4)];
            // Reads until the data is full. If the stream ends first, loaded stays false and
            // drawChar draws nothing.
            int n = 0;
            for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0;)
                n += r;
            if ((loaded = (n == data.length))) {
                if (narrow)
                    glyphRows16 = ByteDecoder.toShortArray(data);
                else
                    glyphRows32 = ByteDecoder.toIntArray(data);
            } else
                return;
            // To prevent allocations in loops
            if (rowMode) {
                // Both buffers hold exactly one glyph, so they are allocated once here rather than
                // per draw.
                pixelBuffer = new int[glyphSize * glyphSize];
                shadowBuffer = new int[glyphSize * glyphSize];
            }
        } catch (Exception err) {
            System.out.println("PicFont load failed.");
        }
    }

    // is this char included in the font?
    private static int indexOf(char c) {
        int i = -1;
        for (int g = 0; g < glyphs.length; g++)
            if (glyphs[g] == c) {
                i = g;
                break;
            }
        // The result is the offset of the glyph's first row in the row array, or -1 when the char
        // is absent.
        return (i > 0) ? (i * glyphSize) : i;
    }

    // draw each x axis sequence as a series of rectangles
    private static void drawRow(Graphics g, int row, int x, int y) {
        int l = 0;
        int w = 0;
        for (int b = 0; b < rowBits; b++) {
            // Bit 0 is the leftmost pixel of the row.
            if ((row & (1 << b)) == 0) {
                if (w > 0)
                    g.fillRect(x + l, y, w, 1);
                // not drawing anything
                w = 0;
            } else {
                // extend the current run; flush it at the last bit
                if (w++ == 0)
                    l = b;
                // A run that reaches the last bit has no clear bit after it to flush it, so it is
                // drawn here.
                if (b >= rowBits - 1)
                    g.fillRect(x + l, y, w, 1);
            }
        }
    }

    // draw each row with x axis sequence as rectangle
    private static void drawRows(Graphics g, int k, int x, int y) {
        for (int j = k; j < k + glyphSize; j++)
            drawRow(g, narrow ? glyphRows16[j] : glyphRows32[j], x, y++);
    }

    // Draw a glyph through an RGB pixel buffer in the current color
    private static void drawGlyph(Graphics g, int k, int x, int y, final boolean shadow) {
        // Alpha is forced to full so the glyph shows when drawRGB processes alpha.
        int color = (g.getColor() | 0xff000000);
        int index = 0;
        final int stop = k + glyphSize;
        for (int j = k; j < stop; j++) {
            final int row = narrow ? glyphRows16[j] : glyphRows32[j];
            for (int m = 0; m < glyphSize; m++) {
                pixelBuffer[index + m] = (row & (1 << m)) != 0 ? color : 0;
                if (shadow)
                    shadowBuffer[index + m] = (row & (1 << m)) != 0 ? 0xff000000 : 0;
            }
            index += glyphSize;
        }
        // Row-by-row darkening of the glyph color
        if (rowShading) {
            PixelFilter.darkenPixels(pixelBuffer, glyphSize, glyphSize, color);
        }
        // black copies shifted left and up
        if (shadow) {
            // Two black copies offset one pixel left and one pixel up are drawn before the glyph,
            // so the glyph stays on top.
            g.drawRGB(shadowBuffer, 0, glyphSize, x - 1, y, glyphSize, glyphSize, true);
            g.drawRGB(shadowBuffer, 0, glyphSize, x, y - 1, glyphSize, glyphSize, true);
        }
        g.drawRGB(pixelBuffer, 0, glyphSize, x, y, glyphSize, glyphSize, true);
    }

    public static void drawChar(Graphics g, char c, int x, int y, boolean shadow) {
        // Glyphs whose top row is outside 0..320 are not drawn.
        if (!loaded || y < 0 || y > 320)
            return;

        int k;
        if ((k = indexOf(c)) < 0)
            return;

        if (rowMode) {
            drawGlyph(g, k, x, y, shadow);
        } else {
            // older version draws one row of one glyph at a time
            drawRows(g, k, x, y);
        }
    }

}
