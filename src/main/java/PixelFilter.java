/**
 * Row-by-row color shading for ARGB pixel buffers.
 */
final class PixelFilter {
    // Lowers each color component by 5, leaving alpha untouched.

    private static int darkenChannel(final int v, final int shift) {
        // Extracts one 8-bit channel. Values of 5 or below stay unchanged rather than going
        // negative.
        int c = (v >> shift) & 0xff;
        if (c > 5)
            c -= 5;
        // For example, red 0x80 at shift 16 comes back as 0x7B0000.
        return (c << shift);
    }

    private static int darkenColor(final int px) {
        // Keep alpha
        final int a = px & 0xff000000;
        final int r = darkenChannel(px, 16);
        final int g = darkenChannel(px, 8);
        final int b = darkenChannel(px, 0);
        return a | r | g | b;
    }

    // Fills every non-transparent pixel with the given color, which gets
    // slightly darker on each following row.
    public static void darkenPixels(final int[] pixels, int w, int h, final int startColor) {
        int yOffset = 0;
        int rowColor = startColor;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // fully transparent pixels stay transparent
                pixels[yOffset + x] = ((pixels[yOffset + x] & 0xff000000) == 0) ? 0 : rowColor;
            }
            // The color darkens once per row, so row n is n steps of 5 darker, with each channel
            // stopping once it is 5 or below.
            rowColor = darkenColor(rowColor);
            yOffset += w;
        }
    }

}
