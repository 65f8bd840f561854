package kr.evdevel.starsea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The tiles of one game; a tile is free by Topology's rule over the tiles not removed. */
final class Board {
    final List<Tile> tiles;
    private Topology topology;

    Board(List<Tile> tiles) {
        this.tiles = tiles;
        refresh();
    }

    /** Rebuilds the topology from the tiles' current places. */
    void refresh() {
        int[] xs = new int[tiles.size()], ys = new int[xs.length], zs = new int[xs.length];
        for (Tile t : tiles) { xs[t.id] = t.x; ys[t.id] = t.y; zs[t.id] = t.z; }
        topology = Topology.of(xs, ys, zs);
    }

    private boolean[] alive() {
        boolean[] alive = new boolean[tiles.size()];
        for (Tile t : tiles) alive[t.id] = !t.removed;
        return alive;
    }

    int remaining() {
        int count = 0;
        for (Tile t : tiles) if (!t.removed) count++;
        return count;
    }

    boolean isFree(Tile tile) { return topology.isFree(tile.id, alive()); }

    void remove(Tile a, Tile b) { a.removed = true; b.removed = true; }

    /** A free matching pair, or null when there is none. */
    Tile[] findPair() {
        boolean[] alive = alive();
        List<Tile> free = new ArrayList<>();
        for (Tile t : tiles) if (topology.isFree(t.id, alive)) free.add(t);
        for (int i = 0; i < free.size(); i++)
            for (int j = i + 1; j < free.size(); j++)
                if (FaceSet.matches(free.get(i).face, free.get(j).face)) return new Tile[]{free.get(i), free.get(j)};
        return null;
    }

    /**
     * Deals the remaining tiles' own faces again so that they can all be cleared. Where their
     * places cannot be cleared at all, the tiles move into one row on the lowest layer first and
     * true is returned.
     */
    boolean redeal(Random random) {
        List<Tile> left = new ArrayList<>();
        List<Integer> faces = new ArrayList<>();
        for (Tile t : tiles) if (!t.removed) { left.add(t); faces.add(t.face); }
        // Sorted faces pair up within their groups, as every group holds an even count.
        Collections.sort(faces);
        List<int[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < faces.size(); i += 2) pairs.add(new int[]{faces.get(i), faces.get(i + 1)});
        Collections.shuffle(pairs, random);
        int[][] order = pairs.toArray(new int[0][]);
        int[] dealt = new int[tiles.size()];
        boolean relocated = false;
        if (Dealer.solve(topology, alive(), order, random, dealt, 80) == null) {
            int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE;
            for (Tile t : left) { x = Math.min(x, t.x); y = Math.min(y, t.y); }
            for (int i = 0; i < left.size(); i++) { Tile t = left.get(i); t.x = x + 2 * i; t.y = y; t.z = 0; }
            refresh();
            Dealer.solve(topology, alive(), order, random, dealt, 1);
            relocated = true;
        }
        for (Tile t : left) t.face = dealt[t.id];
        return relocated;
    }
}
