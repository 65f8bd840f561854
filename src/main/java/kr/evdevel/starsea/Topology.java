/*
 * Precomputes, for each tile given by the parallel x, y and z arrays, which tiles lie on top of it
 * and which sit directly to its left or right on the same layer. A tile spans two units in x and
 * y, so a side neighbour differs by exactly 2 in x, and tiles overlap when their y values differ
 * by less than 2. The pairwise scan runs once in of, which keeps each isFree call down to a check
 * of short lists against an alive mask.
 */
package kr.evdevel.starsea;

import java.util.ArrayList;
import java.util.List;

final class Topology {

    final int[][] above;
    final int[][] left;
    final int[][] right;

    private Topology(int[][] above, int[][] left, int[][] right) {
        this.above = above;
        this.left = left;
        this.right = right;
    }

    static Topology of(int[] x, int[] y, int[] z) {
        int count = x.length;
        int[][] above = new int[count][];
        int[][] left = new int[count][];
        int[][] right = new int[count][];
        for (int index = 0; index < count; index++) {
            List<Integer> top = new ArrayList<>();
            List<Integer> lefts = new ArrayList<>();
            List<Integer> rights = new ArrayList<>();
            for (int other = 0; other < count; other++) {
                if (index == other) continue;
                int dx = x[other] - x[index];
                // Only tiles overlapping in the vertical direction can block.
                if (Math.abs(y[other] - y[index]) >= 2) continue;
                // Any tile on a higher layer within one x unit counts as covering, such as one at
                // x 3 over a tile at x 4. The branches are exclusive, so a higher tile never lands
                // in a side list.
                if (z[other] > z[index] && Math.abs(dx) < 2) top.add(other);
                else if (z[other] == z[index] && dx == -2) lefts.add(other);
                else if (z[other] == z[index] && dx == 2) rights.add(other);
            }
            above[index] = toArray(top);
            left[index] = toArray(lefts);
            right[index] = toArray(rights);
        }
        return new Topology(above, left, right);
    }

    // A tile is free when nothing lies on it and at least one side is open.
    boolean isFree(int index, boolean[] alive) {
        // A tile that has already been removed is never free.
        if (!alive[index]) return false;
        for (int over : above[index]) {
            if (alive[over]) return false;
        }
        // A side is open when none of its listed tiles is alive, so a tile with no neighbour on
        // one side is always open there.
        return !anyAlive(left[index], alive) || !anyAlive(right[index], alive);
    }

    private static boolean anyAlive(int[] indices, boolean[] alive) {
        for (int index : indices) {
            if (alive[index]) return true;
        }
        return false;
    }

    private static int[] toArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int index = 0; index < result.length; index++) result[index] = values.get(index);
        return result;
    }
}
