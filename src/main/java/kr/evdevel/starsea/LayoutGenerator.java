package kr.evdevel.starsea;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/** Builds the centred layouts of free, daily and weekly boards. */
final class LayoutGenerator {
    enum Family { CENTRAL }

    /** Tile places in grid units; a tile spans 2 × 2 units. */
    static final class Layout {
        final Family family;
        final int[] xs, ys, zs;

        Layout(Family family, List<int[]> tiles) {
            this.family = family;
            xs = new int[tiles.size()]; ys = new int[xs.length]; zs = new int[xs.length];
            for (int i = 0; i < xs.length; i++) { xs[i] = tiles.get(i)[0]; ys[i] = tiles.get(i)[1]; zs[i] = tiles.get(i)[2]; }
        }
    }

    private LayoutGenerator() { }

    /**
     * The same seed gives the same layout: an even count from minTiles to maxTiles on StageLayout's
     * grid, at most maxLayers high. Places are taken by distance from the centre plus seeded noise
     * per cell, each layer up costing 0.45 more, so a tile always rests on the one below.
     */
    static Layout generate(Difficulty d, long seed) {
        Random random = new Random(seed);
        int nx = new int[]{10, 12, 14, 16}[d.ordinal()], ny = new int[]{5, 6, 6, 7}[d.ordinal()];
        int count = d.minTiles + 2 * random.nextInt((d.maxTiles - d.minTiles) / 2 + 1);
        double[] noise = new double[nx * ny];
        for (int i = 0; i < noise.length; i++) noise[i] = random.nextDouble() * 0.3;
        List<double[]> places = new ArrayList<>();
        for (int z = 0; z < d.maxLayers; z++) for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) {
            double distance = Math.hypot((x + 0.5) * 2.0 / nx - 1.0, (y + 0.5) * 2.0 / ny - 1.0);
            places.add(new double[]{distance + noise[y * nx + x] + 0.45 * z, x, y, z});
        }
        places.sort(Comparator.comparingDouble(place -> place[0]));
        List<int[]> tiles = new ArrayList<>();
        for (double[] place : places.subList(0, count)) tiles.add(new int[]{(int) place[1] * 2, (int) place[2] * 2, (int) place[3]});
        return new Layout(Family.CENTRAL, tiles);
    }
}
