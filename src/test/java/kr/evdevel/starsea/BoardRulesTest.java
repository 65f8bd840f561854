package kr.evdevel.starsea;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class BoardRulesTest {
    private static Board board(int[][] tiles) {
        List<Tile> list = new ArrayList<>();
        for (int[] t : tiles) list.add(new Tile(list.size(), t[0], t[1], t[2], t[3]));
        return new Board(list);
    }

    private static int[] faces(Board board) {
        List<Integer> faces = new ArrayList<>();
        for (Tile t : board.tiles) if (!t.removed) faces.add(t.face);
        return faces.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /** Whether some order of free matching pairs clears the board. */
    private static boolean clearable(Board board, Set<String> dead) {
        if (board.remaining() == 0) return true;
        String key = Arrays.toString(faces(board)) + board.tiles.stream().filter(t -> !t.removed).map(t -> t.id).toList();
        if (!dead.add(key)) return false;
        for (Tile a : board.tiles) for (Tile b : board.tiles)
            if (a.id < b.id && board.isFree(a) && board.isFree(b) && FaceSet.matches(a.face, b.face)) {
                board.remove(a, b);
                boolean done = clearable(board, dead);
                a.removed = b.removed = false;
                if (done) return true;
            }
        return false;
    }

    /** Follows the dealer's partners: a pair once free stays free, so any order of them clears. */
    private static void assertClearsByPartners(LayoutGenerator.Layout l, int[] faces, int[] partner) {
        boolean[] alive = new boolean[faces.length];
        Arrays.fill(alive, true);
        Topology topology = Topology.of(l.xs, l.ys, l.zs);
        for (int left = faces.length; left > 0; left -= 2) {
            int found = -1;
            for (int i = 0; i < faces.length && found < 0; i++)
                if (topology.isFree(i, alive) && topology.isFree(partner[i], alive) && partner[i] != i) found = i;
            assertTrue("stuck with " + left + " tiles", found >= 0);
            assertTrue(FaceSet.matches(faces[found], faces[partner[found]]));
            alive[found] = alive[partner[found]] = false;
        }
    }

    @Test public void aTileIsFreeWithNothingAboveAndOneSideOpen() {
        // A row of three with a tile on the middle one and one half a tile over the right one.
        Topology t = Topology.of(new int[]{0, 2, 4, 2, 5}, new int[]{0, 0, 0, 0, 1}, new int[]{0, 0, 0, 1, 1});
        boolean[] alive = {true, true, true, true, true};
        assertTrue(t.isFree(0, alive));
        assertFalse(t.isFree(2, alive));
        assertTrue(t.isFree(3, alive));
        alive[3] = false;
        assertFalse("both sides taken", t.isFree(1, alive));
        alive[0] = false;
        assertTrue(t.isFree(1, alive));
        assertFalse("a removed tile", t.isFree(0, alive));
    }

    @Test public void findPairTakesOnlyFreeMatchingTiles() {
        Board row = board(new int[][]{{0, 0, 0, 5}, {2, 0, 0, 5}, {4, 0, 0, 7}});
        assertNull(row.findPair());
        row.remove(row.tiles.get(2), row.tiles.get(2));
        Tile[] pair = row.findPair();
        assertEquals(Set.of(0, 1), Set.of(pair[0].id, pair[1].id));
    }

    @Test public void faceSetsPairFlowersAndSeasonsWithinTheirGroups() {
        assertTrue(FaceSet.matches(12, 12));
        assertFalse(FaceSet.matches(12, 13));
        assertTrue(FaceSet.matches(34, 37));
        assertTrue(FaceSet.matches(38, 41));
        assertFalse(FaceSet.matches(37, 38));
        assertFalse(FaceSet.matches(33, 34));
    }

    @Test public void redealKeepsTheFacesAndLeavesAClearableBoard() {
        StarGame game = new StarGame(Difficulty.INTERMEDIATE, 77, 0, false, false);
        Board b = game.board;
        // Take pairs away along the solution until 14 tiles are left.
        while (b.remaining() > 14) for (int i = 0; i < game.solution.length && b.remaining() > 14; i++) {
            Tile t = b.tiles.get(i), other = b.tiles.get(game.solution[i]);
            if (!t.removed && b.isFree(t) && b.isFree(other)) b.remove(t, other);
        }
        assertEquals(14, b.remaining());
        int[] before = faces(b);
        assertFalse(b.redeal(new Random(3)));
        assertArrayEquals(before, faces(b));
        assertTrue(clearable(b, new HashSet<>()));
    }

    @Test public void redealMovesTilesThatCannotBeClearedWhereTheyAre() {
        Board stack = board(new int[][]{{4, 4, 0, 35}, {4, 4, 1, 37}, {0, 0, 0, 1}, {2, 0, 0, 1}});
        stack.remove(stack.tiles.get(2), stack.tiles.get(3));
        assertTrue(stack.redeal(new Random(1)));
        assertArrayEquals(new int[]{35, 37}, faces(stack));
        assertTrue(stack.isFree(stack.tiles.get(0)) && stack.isFree(stack.tiles.get(1)));
        assertNotNull(stack.findPair());
    }

    @Test public void everyStageAndFreeBoardDealsClearablyWithinItsDifficulty() {
        for (int stage = 1; stage <= 60; stage++) {
            Difficulty d = Difficulty.values()[Math.min(3, ((stage - 1) / 10 + 1) / 2)];
            checkDeal(StageLayout.generate(d, stage, 5000 + stage * 131L), d);
        }
        for (Difficulty d : Difficulty.values()) for (long seed = 0; seed < 5; seed++) checkDeal(LayoutGenerator.generate(d, seed), d);
    }

    private static void checkDeal(LayoutGenerator.Layout l, Difficulty d) {
        long start = System.nanoTime();
        int[] faces = new int[l.xs.length];
        int[] pairFaces = new int[faces.length / 2];
        if (d.bonus) { pairFaces[0] = pairFaces[1] = 34; pairFaces[2] = pairFaces[3] = 38; }
        int[] partner = null;
        for (long seed = 0; partner == null; seed++) partner = Dealer.deal(l.xs, l.ys, l.zs, pairFaces, new Random(seed), faces, 80);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        assertTrue(faces.length % 2 == 0 && faces.length >= d.minTiles && faces.length <= d.maxTiles);
        assertTrue(Arrays.stream(l.zs).max().getAsInt() < d.maxLayers);
        Set<Integer> shown = new HashSet<>();
        for (int f : faces) shown.add(f);
        assertEquals(d.bonus, shown.containsAll(Set.of(34, 35, 36, 37, 38, 39, 40, 41)));
        assertClearsByPartners(l, faces, partner);
    }

    @Test public void theSameSeedGivesTheSameBoard() {
        for (int stage : new int[]{1, 60}) {
            StarGame a = new StarGame(Difficulty.EXPERT, 5000 + stage * 131L, stage, false, false), b = new StarGame(Difficulty.EXPERT, 5000 + stage * 131L, stage, false, false);
            for (Tile t : a.board.tiles) {
                Tile u = b.board.tiles.get(t.id);
                assertArrayEquals(new int[]{t.x, t.y, t.z, t.face}, new int[]{u.x, u.y, u.z, u.face});
            }
        }
        LayoutGenerator.Layout a = LayoutGenerator.generate(Difficulty.ADVANCED, 9), b = LayoutGenerator.generate(Difficulty.ADVANCED, 9);
        assertArrayEquals(a.xs, b.xs);
        assertArrayEquals(a.zs, b.zs);
    }
}
