package gg.melnonix.overlay.ui.draw;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shelf (next-fit-decreasing-height) bin packing of baked images into one
 * power-of-two ARGB atlas, with one transparent pixel between cells. Fully
 * deterministic for a fixed insertion order.
 */
public final class AtlasPacker {
    /** Gap between cells: keeps 9-slice edge sampling and linear filtering inside the cell. */
    private static final int PAD = 1;

    /** Position and size of one packed image, in atlas texels. */
    public record Region(int x, int y, int width, int height) {}

    /** The packed atlas: ARGB pixels plus each key's region. */
    public record Atlas(int width, int height, int[] argb, Map<String, Region> regions) {}

    private final Map<String, ShapeBaker.Image> images = new LinkedHashMap<>();

    /** Queue an image under a key; re-adding a key replaces its image, keeping its slot. */
    public AtlasPacker add(String key, ShapeBaker.Image image) {
        images.put(key, image);
        return this;
    }

    /** Pack every queued image into a power-of-two atlas. */
    public Atlas pack() {
        // Tallest first (ties broken by insertion order via a stable sort), so
        // shelves rarely waste height.
        List<Map.Entry<String, ShapeBaker.Image>> order = new ArrayList<>(images.entrySet());
        order.sort(Comparator.<Map.Entry<String, ShapeBaker.Image>>comparingInt(e -> e.getValue().height()).reversed());

        // Start at 64 and double until the widest image fits and the square
        // covers the total padded area.
        long area = 0;
        int widest = 1;
        for (ShapeBaker.Image image : images.values()) {
            // Each cell counts with its trailing gap, e.g. a 10x20 image reserves 11x21 = 231
            // texels; long keeps the sum from overflowing.
            area += (long) (image.width() + PAD) * (image.height() + PAD);
            widest = Math.max(widest, image.width() + PAD);
        }
        // With nothing queued, the width stays 64.
        int width = 64;
        while (width < widest || (long) width * width < area) width *= 2;

        // Shelf placement.
        Map<String, Region> regions = new LinkedHashMap<>();
        int x = 0;
        int y = 0;
        int shelf = 0;
        for (Map.Entry<String, ShapeBaker.Image> e : order) {
            ShapeBaker.Image image = e.getValue();
            // The trailing gap is not tested, so a cell may end flush with the right edge: at
            // width 64, 30-wide cells sit at x=0 and x=31, and a third wraps.
            if (x + image.width() > width) {
                x = 0;
                y += shelf + PAD;
                shelf = 0;
            }
            regions.put(e.getKey(), new Region(x, y, image.width(), image.height()));
            x += image.width() + PAD;
            shelf = Math.max(shelf, image.height());
        }
        // Height rounds up to the used rows only, not to the square; an empty queue leaves it at
        // 1.
        int height = 1;
        while (height < y + shelf) height *= 2;

        // The fresh array is all zero, so gaps and unused texels stay transparent.
        int[] argb = new int[width * height];
        for (Map.Entry<String, ShapeBaker.Image> e : order) {
            Region r = regions.get(e.getKey());
            ShapeBaker.Image image = e.getValue();
            for (int row = 0; row < image.height(); row++) {
                // Copied row by row because the atlas stride is width, not the image's width.
                System.arraycopy(image.argb(), row * image.width(),
                        argb, (r.y() + row) * width + r.x(), image.width());
            }
        }
        return new Atlas(width, height, argb, regions);
    }
}
