package gg.melnonix.overlay.stickers;

/**
 * Bake the overlay's sticker set down to its rendered size.
 *
 * Each source tile is resampled into a cell of the output sheet; every cell
 * carries a one-pixel transparent gutter on each side so neighbouring cells
 * never bleed into each other when sampled.
 *
 * <ul>
 *   <li><b>Downscale</b> — box filter: every sample is the area-weighted mean of
 *       the source block it covers.</li>
 *   <li><b>Upscale</b> — bilinear, with taps clamped to the tile's own edges.</li>
 * </ul>
 *
 * Colour is accumulated weighted by alpha, so transparent pixels add no colour.
 */
public final class StickerBaker {
    private StickerBaker() {}

    /**
     * One baked sheet.
     *
     * @param px      the drawn edge, in device pixels
     * @param argb    the sheet, row-major non-premultiplied ARGB
     */
    public record Sheet(int px, int columns, int rows, int width, int height, int[] argb) {
        /** Sheet-space pixel of a cell's art, past its one-pixel gutter. */
        public int cellX(int column) {
            // With px 16 a cell is 18 wide, so column 2's art starts at sheet x 37.
            return column * (px + 2) + 1;
        }

        public int cellY(int row) {
            return row * (px + 2) + 1;
        }
    }

    /**
     * Bake the whole set at {@code px} device pixels per sticker.
     *
     * @param src       the source atlas, row-major non-premultiplied ARGB
     * @param srcW      its width (the height is {@code tile * rows})
     * @param tile      the source tile edge
     */
    public static Sheet bake(int[] src, int srcW, int tile, int columns, int rows, int px) {
        // The output starts zeroed, and the gutters are never written, so they stay fully
        // transparent.
        int cell = px + 2;
        int width = columns * cell;
        int height = rows * cell;
        int[] out = new int[width * height];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                resample(src, srcW, column * tile, row * tile, tile,
                        out, width, column * cell + 1, row * cell + 1, px);
            }
        }
        return new Sheet(px, columns, rows, width, height, out);
    }

    /**
     * Resample one {@code srcSize}-square block at ({@code sx},{@code sy}) of
     * {@code src} to a {@code px}-square block at ({@code dx},{@code dy}) of
     * {@code dst}.
     */
    static void resample(int[] src, int srcW, int sx, int sy, int srcSize,
                         int[] dst, int dstW, int dx, int dy, int px) {
        // Equal sizes take the bilinear path. At scale 1 every tap lands exactly on a pixel, so
        // the tile is copied unchanged.
        if (px >= srcSize) {
            bilinear(src, srcW, sx, sy, srcSize, dst, dstW, dx, dy, px);
            return;
        }
        // DOWNSCALE — box filter, accumulated premultiplied.
        double scale = (double) srcSize / px;

        // Both axes use the same source spans and coverage weights, so precompute them once.
        int[][] spans = new int[px][];
        double[][] weights = new double[px][];
        for (int i = 0; i < px; i++) {
            double from = i * scale, to = from + scale;
            int first = (int) Math.floor(from);
            // Clamped so float rounding in ceil never reaches past the tile.
            int last = Math.min(srcSize - 1, (int) Math.ceil(to) - 1);
            int n = last - first + 1;
            spans[i] = new int[n];
            weights[i] = new double[n];
            for (int k = 0; k < n; k++) {
                int s = first + k;
                double w = Math.min(to, s + 1) - Math.max(from, s); // coverage this pixel gives output pixel i
                spans[i][k] = s;
                // Rounding can give a tiny negative coverage, which counts as none.
                weights[i][k] = Math.max(0, w);
            }
        }

        // A full block's weights sum to scale², so a / area is the mean alpha.
        double area = scale * scale;
        for (int y = 0; y < px; y++) {
            int[] ys = spans[y];
            double[] wy = weights[y];
            for (int x = 0; x < px; x++) {
                int[] xs = spans[x];
                double[] wx = weights[x];
                double a = 0, r = 0, g = 0, b = 0;
                for (int j = 0; j < ys.length; j++) {
                    int rowStart = (sy + ys[j]) * srcW + sx;
                    for (int i = 0; i < xs.length; i++) {
                        double w = wx[i] * wy[j];
                        int c = src[rowStart + xs[i]];
                        double ca = ((c >>> 24) & 0xFF) * w;
                        a += ca;
                        r += ((c >>> 16) & 0xFF) * ca;
                        g += ((c >>> 8) & 0xFF) * ca;
                        b += (c & 0xFF) * ca;
                    }
                }
                // Colour is divided by the alpha-weighted sum, so transparent source pixels add no
                // colour.
                dst[(dy + y) * dstW + dx + x] = pack(a / area, r, g, b, a);
            }
        }
    }

    /**
     * UPSCALE — bilinear: sample centre ({@code o+0.5}) at source coordinate
     * {@code (o+0.5)·s-0.5}, clamp taps to the block's own edges, accumulate
     * premultiplied.
     */
    private static void bilinear(int[] src, int srcW, int sx, int sy, int srcSize,
                                 int[] dst, int dstW, int dx, int dy, int px) {
        double scale = (double) srcSize / px;
        for (int y = 0; y < px; y++) {
            // Clamping keeps edge samples inside this tile. For 16 to 32, scale is 0.5 and y = 0
            // maps to -0.25, which is clamped to 0.
            double fy = Math.max(0, Math.min(srcSize - 1, (y + 0.5) * scale - 0.5));
            int y0 = (int) Math.floor(fy);
            int y1 = Math.min(srcSize - 1, y0 + 1);
            double ty = fy - y0;
            for (int x = 0; x < px; x++) {
                double fx = Math.max(0, Math.min(srcSize - 1, (x + 0.5) * scale - 0.5));
                int x0 = (int) Math.floor(fx);
                int x1 = Math.min(srcSize - 1, x0 + 1);
                double tx = fx - x0;
                double a = 0, r = 0, g = 0, b = 0;
                int[] tapX = {x0, x1, x0, x1};
                int[] tapY = {y0, y0, y1, y1};
                double[] w = {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty};
                for (int k = 0; k < 4; k++) {
                    int c = src[(sy + tapY[k]) * srcW + sx + tapX[k]];
                    double ca = ((c >>> 24) & 0xFF) * w[k];
                    a += ca;
                    r += ((c >>> 16) & 0xFF) * ca;
                    g += ((c >>> 8) & 0xFF) * ca;
                    b += (c & 0xFF) * ca;
                }
                // a is the exact weighted alpha — the four tap weights sum to one,
                // so no extra normalisation is needed.
                dst[(dy + y) * dstW + dx + x] = pack(a, r, g, b, a);
            }
        }
    }

    /** Carry accumulated alpha, and straighten by the accumulated weight (not alpha). */
    private static int pack(double alpha, double r, double g, double b, double weight) {
        int a = (int) Math.round(Math.max(0, Math.min(255, alpha)));
        // Zero alpha always packs to 0, whatever colour was accumulated.
        if (a == 0 || weight <= 0) return 0;
        int ir = (int) Math.round(Math.max(0, Math.min(255, r / weight)));
        int ig = (int) Math.round(Math.max(0, Math.min(255, g / weight)));
        int ib = (int) Math.round(Math.max(0, Math.min(255, b / weight)));
        return (a << 24) | (ir << 16) | (ig << 8) | ib;
    }
}
