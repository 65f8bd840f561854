/*
 * Builds a repeatable stacked tile layout for a numbered stage. Each grid cell is scored against
 * one of twenty shape formulas chosen by stage, plus a small seeded jitter, and the
 * highest-scoring cells form the bottom layer. Each upper layer reuses the best cells of the layer
 * below, shrinking every time, until the difficulty's target count is reached. Grid coordinates
 * are doubled on output and the result is tagged with the CENTRAL family.
 */
package kr.evdevel.starsea;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 스테이지 번호에 따라 정해진 실루엣으로 타일 배치를 만든다. 난이도별로 격자 크기와 타일 수가 달라진다. */
final class StageLayout {
    /**
     * The length of this array (20) sets how stages wrap, so stage 21 reuses the first shape and
     * name.
     */
    static final String[] NAMES = {"북극성", "돛자리", "초승달", "백조", "유성우", "토성",
            "나비성운", "돌고래", "등대", "은하교", "성운", "별꽃", "독수리", "오각성",
            "천문대", "쌍둥이별", "은하수", "군도", "나침반", "혜성"};

    static LayoutGenerator.Layout generate(Difficulty d, int stage, long seed) {
        // Stage 1 gives 0 and stage 21 gives 0 again; stage 0 or below gives a negative remainder,
        // which score sends to the last silhouette.
        int s = (stage - 1) % NAMES.length;
        // These per-difficulty tables are indexed by ordinal, so they need one entry for each of
        // the four difficulty constants.
        int nx = new int[]{10, 12, 14, 16}[d.ordinal()];
        int ny = new int[]{5, 6, 6, 7}[d.ordinal()];
        int[] bottom = {30, 50, 68, 82};
        // The bottom count always fits its grid: 30 of 50, 50 of 72, 68 of 84 and 82 of 112 cells.
        int bottomCount = bottom[d.ordinal()];
        // The target is eight tiles above minTiles, capped at maxTiles.
        int target = Math.min(d.maxTiles, d.minTiles + 8);
        Random noise = new Random(seed);
        List<Cell> pool = new ArrayList<>();
        for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) {
            // Maps cell centres into the range -1 to 1; with nx = 10, x = 0 gives -0.9 and x = 9
            // gives 0.9.
            double normalX = ((x + 0.5) * 2.0 / nx) - 1.0;
            double normalY = ((y + 0.5) * 2.0 / ny) - 1.0;
            // A jitter of up to 0.018 separates equal scores from symmetric cells, and it stays
            // fixed for a given seed.
            double score = score(s, normalX, normalY) + noise.nextDouble() * 0.018;
            pool.add(new Cell(x, y, score));
        }
        pool.sort((a, b) -> Double.compare(b.score, a.score));
        List<int[]> tiles = new ArrayList<>();
        List<Cell> lower = new ArrayList<>();
        for (int i = 0; i < bottomCount; i++) {
            Cell p = pool.get(i);
            lower.add(p);
            tiles.add(new int[]{p.x * 2, p.y * 2, 0});
        }
        int z = 1;
        // 목표 수에 이를 때까지 점수가 높은 칸부터 한 층씩 위로 쌓는다.
        while (tiles.size() < target) {
            List<Cell> upper = new ArrayList<>();
            // Each layer takes 73% of the one below, at least 2 and no more than still needed; for
            // example 30 gives 21, then 21 gives 15.
            int count = Math.min(target - tiles.size(), Math.max(2, (int) (lower.size() * 0.73)));
            for (int i = 0; i < count; i++) {
                Cell p = lower.get(i);
                upper.add(p);
                tiles.add(new int[]{p.x * 2, p.y * 2, z});
            }
            // Upper is a prefix of lower in score order, so each new layer sits on the strongest
            // cells of the one beneath it.
            lower = upper;
            z++;
        }
        return new LayoutGenerator.Layout(LayoutGenerator.Family.CENTRAL, tiles);
    }

    /**
     * Each entry is a negated distance-like expression, so cells near the chosen shape score
     * highest. All twenty are computed on every call, but only one is returned.
     */
    private static double score(int s, double x, double y) {
        double[] silhouettes = {
                -Math.min(0.3 * Math.abs(y) + Math.abs(x), Math.abs(y) + 0.3 * Math.abs(x)) - 0.1 * Math.hypot(x, y),
                -Math.pow(y - (0.65 - 1.3 * Math.abs(x)), 2) - 0.3 * Math.abs(x),
                -Math.abs(Math.hypot(x, y) - 0.7) + 0.32 * x,
                -Math.min(Math.abs(y - 0.65 * Math.abs(x)), Math.abs(x) + 0.5 * Math.abs(y)),
                -Math.min(Math.abs(x + 0.65), Math.min(Math.abs(x), Math.abs(x - 0.65))) - 0.15 * Math.abs(y),
                -Math.min(Math.abs(Math.hypot(x, y) - 0.5), Math.abs(0.23 * x + y) + 0.18 * Math.abs(x)),
                -Math.abs((Math.abs(x) - 0.52) * (Math.abs(x) - 0.52) + (Math.abs(y) - 0.38) * (Math.abs(y) - 0.38) - 0.19),
                -Math.min(Math.abs(x * x / 0.8 + y * y / 0.28 - 1.0), Math.abs(x + 0.75) + Math.abs(y)),
                -(Math.abs(x) / (0.72 - 0.4 * (y + 1.0) / 2.0) + 0.1 * Math.abs(y)),
                -Math.min(Math.abs(y + 0.25 + 0.55 * x * x), Math.abs(x) - 0.7),
                -Math.min(Math.min(Math.hypot(x + 0.5, y), Math.hypot(x, y + 0.25)), Math.hypot(x - 0.5, y)),
                -Math.abs(Math.hypot(x, y) - 0.55) - 0.12 * Math.sin(5 * Math.atan2(y, x)),
                -Math.min(Math.abs(y - 0.7 * x), Math.abs(0.35 * x + y)) - 0.15 * Math.abs(x),
                -Math.abs(Math.hypot(x, y) - 0.55) - 0.15 * Math.cos(5 * Math.atan2(y, x)),
                -Math.min(Math.abs(y) + 0.5 * Math.abs(x), Math.abs(y + 0.55) + 0.2 * Math.abs(x)),
                -Math.min(Math.abs(y - (0.7 - 1.7 * Math.abs(x + 0.43))), Math.abs(y - (0.7 - 1.7 * Math.abs(x - 0.43)))),
                -Math.abs(y - 0.45 * Math.sin(5 * x)) - 0.15 * Math.abs(x),
                -Math.min(Math.min(Math.hypot(x + 0.65, y + 0.35), Math.hypot(x, y - 0.3)), Math.hypot(x - 0.7, y + 0.25)),
                -Math.abs(Math.hypot(x, y) - 0.65) - 0.25 * Math.min(Math.abs(x), Math.abs(y)),
                -Math.pow(y - 0.7 * x, 2) + 0.25 * x
        };
        // 범위 밖의 번호는 마지막 실루엣을 쓴다.
        return s >= 0 && s < silhouettes.length - 1 ? silhouettes[s] : silhouettes[silhouettes.length - 1];
    }

    private static final class Cell { final int x, y; final double score; Cell(int x, int y, double score) { this.x = x; this.y = y; this.score = score; } }
}
