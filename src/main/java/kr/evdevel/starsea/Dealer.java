package kr.evdevel.starsea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Deals faces onto a layout so that the board can be cleared under Topology's free rule. */
final class Dealer {
    private Dealer() { }

    /**
     * Gives each pair's face to two tiles, taking free tiles away two at a time from the full
     * layout. A flower (34) or season (38) pair takes the next two faces of its group, so two such
     * pairs show all four. Returns each tile's partner, or null when all attempts got stuck.
     */
    static int[] deal(int[] xs, int[] ys, int[] zs, int[] pairFaces, Random random, int[] facesOut, int attempts) {
        int[] taken = new int[42];
        int[][] pairs = new int[pairFaces.length][];
        for (int i = 0; i < pairFaces.length; i++) {
            int face = pairFaces[i];
            pairs[i] = face < 34 ? new int[]{face, face} : new int[]{face + taken[face]++ % 4, face + taken[face]++ % 4};
        }
        boolean[] alive = new boolean[xs.length];
        Arrays.fill(alive, true);
        return solve(Topology.of(xs, ys, zs), alive, pairs, random, facesOut, attempts);
    }

    /** Deals the pairs onto the alive places only; the others keep their faces and partner -1. */
    static int[] solve(Topology topology, boolean[] alive, int[][] pairs, Random random, int[] facesOut, int attempts) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            boolean[] left = alive.clone();
            int[] partner = new int[alive.length];
            Arrays.fill(partner, -1);
            List<Integer> free = new ArrayList<>();
            boolean stuck = false;
            for (int[] pair : pairs) {
                free.clear();
                for (int i = 0; i < left.length; i++) if (topology.isFree(i, left)) free.add(i);
                if (free.size() < 2) { stuck = true; break; }
                int a = free.remove(random.nextInt(free.size())), b = free.get(random.nextInt(free.size()));
                left[a] = left[b] = false;
                partner[a] = b; partner[b] = a;
                facesOut[a] = pair[0]; facesOut[b] = pair[1];
            }
            if (!stuck) return partner;
        }
        return null;
    }
}
