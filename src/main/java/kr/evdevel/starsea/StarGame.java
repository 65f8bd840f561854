/*
 * Runs one game session. It deals a solvable board and applies tap and pair matching with combo,
 * fever and star-charge scoring, limited hints and shuffles. It saves and restores the session as
 * JSON in the "starsea" preferences. The constructor keeps drawing layouts until Dealer.deal
 * succeeds. Tap and tapPair feed match, which scores the pair and then either sets won or calls
 * ensureMove to redeal when no pair remains. Load rebuilds the board from the saved seed and then
 * overwrites every tile from the saved array. Complete records a win once and deletes the saved
 * game.
 */
package kr.evdevel.starsea;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** 보드와 점수 규칙, 진행 상황의 저장과 복원을 담당한다. */
final class StarGame {
    /**
     * Complete adds CLEAR_POINTS to the stored points on each win, and buyGuide deducts
     * GUIDE_PRICE from them.
     */
    static final int CLEAR_POINTS = 100;
    static final int GUIDE_PRICE = 500;
    static final String[] REGIONS = {"별빛 항구", "물결의 섬", "은하 해협", "달의 관측소",
            "오로라 만", "새벽의 성해"};

    final Difficulty difficulty;
    final long seed;
    final int stage;
    final boolean daily, weekly;
    Board board;
    int[] solution;
    /**
     * Both selected and selectedSecond hold tile ids, with -1 meaning nothing is selected.
     */
    int selected = -1, selectedSecond = -1, combo, bestCombo, feverCount, score, hintsUsed;
    int shufflesUsed, starCharge, constellations, lastFamily = -1;
    int hintsLeft, shufflesLeft;
    /**
     * The fields lastMatchAt and feverUntil are on the elapsed clock, while hintUntil and
     * messageUntil use SystemClock.uptimeMillis. Starting lastMatchAt at -10000 makes liveCombo 0
     * at elapsed 0, because the gap of 10000 exceeds 8000.
     */
    long elapsed, lastMatchAt = -10000L, feverUntil, hintUntil, messageUntil;
    int lastPoints;
    boolean paused, won, relocated, guideActive;
    String message = "", dailyKey = LocalDate.now().toString();
    int hintA = -1, hintB = -1;
    /**
     * This flag blocks complete from recording the same win twice, and it is never saved.
     */
    private boolean completionRecorded;

    StarGame(Difficulty difficulty, long seed, int stage, boolean daily, boolean weekly) {
        this.difficulty = difficulty; this.seed = seed; this.stage = stage; this.daily = daily; this.weekly = weekly;
        // The face order and the dealing use their own Random derived from seed, separate from the
        // layout seed.
        Random r = new Random(seed ^ 0x5deece66dL);
        while (true) {
            // The parameter seed++ advances only the local copy, so every retry draws a new layout
            // while this.seed keeps the original value.
            LayoutGenerator.Layout l = stage > 0
                    ? StageLayout.generate(difficulty, stage, seed++)
                    : LayoutGenerator.generate(difficulty, seed++);
            int[] faces = new int[l.xs.length];
            int[] parent = Dealer.deal(l.xs, l.ys, l.zs,
                    pairFaces(l.xs.length / 2, difficulty.bonus, r), r, faces, 80);
            // A null parent means the deal failed, so the loop retries with the next layout; it
            // exits only when a deal succeeds.
            if (parent == null) continue;
            List<Tile> tiles = new ArrayList<>();
            for (int i = 0; i < faces.length; i++) tiles.add(new Tile(i, l.xs[i], l.ys[i], l.zs[i], faces[i]));
            board = new Board(tiles);
            solution = parent;
            hintsLeft = difficulty.hints;
            shufflesLeft = difficulty.shuffles;
            return;
        }
    }

    /**
     * A combo stays live only while no more than 8000 ms of elapsed time have passed since the
     * last match.
     */
    int liveCombo() { return elapsed - lastMatchAt <= 8000 ? combo : 0; }
    long feverLeft() { return Math.max(0, feverUntil - elapsed); }
    /**
     * The target time is 75% of totalSeconds in milliseconds, so 600 s gives 450000 ms.
     */
    long targetMs() { return difficulty.totalSeconds * 750L; }
    /**
     * Faces 0 to 26 fall into families of nine (0–8 gives 0, 9–17 gives 1, 18–26 gives 2), and
     * every other face is family 3.
     */
    static int family(int face) { return face < 27 ? face / 9 : 3; }
    static String weekKey(LocalDate date) {
        // This returns the Monday of the date's week: Monday has value 1 and moves back 0 days,
        // while Sunday has value 7 and moves back 6.
        return date.minusDays(date.getDayOfWeek().getValue() - 1).toString();
    }

    /**
     * The bonus option first adds two 34 faces and two 38 faces. The rest is filled by cycling the
     * shuffled faces 0–33, starting at unique[0] and repeating once more than 34 are needed. A
     * final shuffle mixes everything, so with fewer than four pairs only some of the bonus faces
     * survive.
     */
    private static int[] pairFaces(int pairs, boolean bonus, Random r) {
        List<Integer> unique = new ArrayList<>();
        for (int i = 0; i < 34; i++) unique.add(i);
        Collections.shuffle(unique, r);
        List<Integer> list = new ArrayList<>();
        if (bonus) { list.add(34); list.add(34); list.add(38); list.add(38); }
        while (list.size() < pairs) list.add(unique.get((list.size() - (bonus ? 4 : 0)) % unique.size()));
        Collections.shuffle(list, r);
        int[] out = new int[pairs];
        for (int i = 0; i < pairs; i++) out[i] = list.get(i);
        return out;
    }

    /**
     * The result also forms the "best_" score key in complete, so changing these texts changes
     * which stored best score is used.
     */
    String name() {
        if (daily) return "오늘의 판";
        if (weekly) return "이번 주 도전";
        if (stage > 0) return stage + ". " + StageLayout.NAMES[(stage - 1) % StageLayout.NAMES.length];
        return "자유 대국 · " + difficultyName();
    }

    String difficultyName() {
        String[] names = {"쉬움", "보통", "어려움", "매우 어려움"};
        return names[difficulty.ordinal()];
    }

    /**
     * Returns false when the tap is ignored. A leftover shown pair is cleared first, and tapping
     * the selected tile again deselects it. A matching face triggers match, while a non-matching
     * tile simply becomes the new selection.
     */
    boolean tap(Tile tile) {
        if (paused || won || tile == null || tile.removed || !board.isFree(tile)) return false;
        if (selectedSecond >= 0) { selectedSecond = -1; selected = -1; }
        if (selected == tile.id) { selected = -1; return true; }
        if (selected >= 0 && FaceSet.matches(board.tiles.get(selected).face, tile.face)) match(board.tiles.get(selected), tile);
        else selected = tile.id;
        return true;
    }

    /**
     * Both tiles stay selected when their faces differ, so they remain visible until the next tap
     * clears them.
     */
    boolean tapPair(Tile a, Tile b) {
        if (paused || won) return false;
        selectedSecond = -1; selected = -1;
        if (a == null || b == null || a == b || !board.isFree(a) || !board.isFree(b)) return false;
        selected = a.id; selectedSecond = b.id;
        if (FaceSet.matches(a.face, b.face)) match(a, b);
        return true;
    }

    private void match(Tile a, Tile b) {
        board.remove(a, b); selectedSecond = -1; selected = -1; hintB = -1; hintA = -1;
        combo = liveCombo() + 1; bestCombo = Math.max(bestCombo, combo); lastMatchAt = elapsed;
        // Base points are 100, 125, 150, 175, then 200 for combo 5 and above, doubled during
        // fever; combo 3 in fever gives 300.
        int base = 100 + 25 * Math.min(4, combo - 1);
        lastPoints = base * (feverLeft() > 0 ? 2 : 1);
        score += lastPoints;
        // Fever is checked after the points are set, so the fifth match that starts a fever is not
        // doubled itself.
        if (combo % 5 == 0 && feverLeft() == 0) { feverUntil = elapsed + 8000; feverCount++; }
        int f = family(a.face);
        // A first match or a same-family match adds 1 charge, and a family change adds 2. Reaching
        // 8 wraps the charge (7 + 2 leaves 1), adds a constellation and 300 points, and in free
        // games returns one hint, capped at hints + 3.
        starCharge += lastFamily < 0 || f == lastFamily ? 1 : 2; lastFamily = f;
        if (starCharge >= 8) { starCharge -= 8; constellations++; score += 300;
            if (!daily && !weekly) hintsLeft = Math.min(difficulty.hints + 3, hintsLeft + 1); }
        if (board.remaining() == 0) won = true;
        else ensureMove();
    }

    /**
     * When no free pair is left, the remaining tiles are redealt. The Random is mixed from seed,
     * elapsed and score, so redeals at different moments differ.
     */
    void ensureMove() {
        if (board.remaining() > 0 && board.findPair() == null) {
            relocated |= board.redeal(new Random(seed ^ elapsed ^ score));
            selected = -1; selectedSecond = -1; message = "남은 패 재배치";
            messageUntil = SystemClock.uptimeMillis() + 4000;
        }
    }

    void hint() {
        // A hint is ignored while the previous one is still shown, because the && binds before ||.
        if (paused || won || hintA >= 0 && SystemClock.uptimeMillis() < hintUntil) return;
        if (hintsLeft == 0) {
            message = "힌트를 모두 썼어요";
            messageUntil = SystemClock.uptimeMillis() + 2000;
            return;
        }
        // When no pair exists, a redeal is tried first, and a hint is charged only if a pair is
        // then found.
        Tile[] p = board.findPair(); if (p == null) { ensureMove(); p = board.findPair(); }
        if (p != null) {
            hintA = p[0].id; hintB = p[1].id; hintUntil = SystemClock.uptimeMillis() + 2000;
            hintsLeft--; hintsUsed++;
        }
    }

    void shuffle() {
        if (paused || won) return;
        if (shufflesLeft == 0) {
            message = "섞기를 모두 썼어요";
            messageUntil = SystemClock.uptimeMillis() + 2000;
            return;
        }
        // Shifting score keeps this Random apart from the one ensureMove would build in the same
        // state.
        relocated |= board.redeal(new Random(seed ^ elapsed ^ ((long) score << 1)));
        hintA = hintB = -1; selected = selectedSecond = -1; shufflesLeft--; shufflesUsed++;
    }

    static boolean buyGuide(Context context) {
        SharedPreferences p = prefs(context); int points = p.getInt("points", 0);
        if (points < GUIDE_PRICE) return false;
        p.edit().putInt("points", points - GUIDE_PRICE)
                .putInt("guides", p.getInt("guides", 0) + 1).apply();
        return true;
    }

    /**
     * Returns false if the game is won, a guide is already active, or no guides are stored.
     * Otherwise it saves the session and spends one stored guide in the same edit.
     */
    boolean useGuide(Context context) {
        if (won || guideActive) return false;
        SharedPreferences p = prefs(context); int count = p.getInt("guides", 0);
        if (count == 0) return false;
        guideActive = true;
        save(context, true);
        return true;
    }

    void save(Context c) { save(c, false); }

    /**
     * Tiles are written as [x, y, z, face, removed] in board order, which load relies on.
     * Selection and hint display, paused, won and message are not written. Any failure is rethrown
     * as IllegalStateException.
     */
    private void save(Context c, boolean spendGuide) {
        try {
            JSONObject j = new JSONObject(); j.put("combo", combo); j.put("bestCombo", bestCombo);
            j.put("lastMatchAt", lastMatchAt); j.put("feverUntil", feverUntil); j.put("feverCount", feverCount);
            j.put("lastPoints", lastPoints); j.put("starCharge", starCharge);
            j.put("constellations", constellations); j.put("lastFamily", lastFamily);
            j.put("difficulty", difficulty.name()); j.put("seed", seed); j.put("stage", stage);
            j.put("daily", daily); j.put("weekly", weekly); j.put("dailyKey", dailyKey);
            j.put("selected", selected); j.put("selectedSecond", selectedSecond);
            j.put("score", score); j.put("elapsed", elapsed); j.put("hintsUsed", hintsUsed);
            j.put("shufflesUsed", shufflesUsed);
            j.put("hintsLeft", hintsLeft); j.put("shufflesLeft", shufflesLeft);
            j.put("relocated", relocated); j.put("guideActive", guideActive);
            JSONArray tiles = new JSONArray();
            for (Tile t : board.tiles) {
                JSONArray one = new JSONArray(); one.put(t.x); one.put(t.y); one.put(t.z);
                one.put(t.face); one.put(t.removed); tiles.put(one);
            }
            j.put("tiles", tiles);
            SharedPreferences p = prefs(c); SharedPreferences.Editor e = p.edit()
                    .putString("game", j.toString());
            if (spendGuide) e.putInt("guides", p.getInt("guides", 0) - 1);
            e.apply();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns null when there is no save, when the tile count differs from the rebuilt board, or
     * on any parse error.
     */
    static StarGame load(Context c) {
        String text = prefs(c).getString("game", null); if (text == null) return null;
        try {
            JSONObject j = new JSONObject(text);
            // With calm set, combo, fever and elapsed restart from zero, and the hint and shuffle
            // limits below also apply.
            boolean calm = j.optBoolean("calm", false);
            StarGame g = new StarGame(Difficulty.valueOf(j.getString("difficulty")), j.getLong("seed"),
                    j.getInt("stage"), j.getBoolean("daily"), j.getBoolean("weekly"));
            g.combo = calm ? 0 : j.optInt("combo"); g.bestCombo = j.optInt("bestCombo");
            g.lastMatchAt = calm ? -10000L : j.optLong("lastMatchAt", -10000);
            g.feverUntil = calm ? 0L : j.optLong("feverUntil");
            g.feverCount = j.optInt("feverCount"); g.lastPoints = j.optInt("lastPoints");
            g.starCharge = j.optInt("starCharge"); g.constellations = j.optInt("constellations");
            g.lastFamily = j.optInt("lastFamily", -1);
            g.dailyKey = j.optString("dailyKey", g.dailyKey);
            JSONArray tiles = j.getJSONArray("tiles"); if (tiles.length() != g.board.tiles.size()) return null;
            for (int i = 0; i < tiles.length(); i++) {
                JSONArray one = tiles.getJSONArray(i); Tile t = g.board.tiles.get(i);
                t.x = one.getInt(0); t.y = one.getInt(1); t.z = one.getInt(2); t.face = one.getInt(3);
                t.removed = one.getBoolean(4);
            }
            // A refresh runs after the tile fields are edited directly, so the board's derived
            // state matches the restored tiles.
            g.board.refresh(); g.selected = j.getInt("selected"); g.score = j.getInt("score");
            g.elapsed = calm ? 0L : j.getLong("elapsed"); g.selectedSecond = j.optInt("selectedSecond", -1);
            g.hintsUsed = j.getInt("hintsUsed"); g.shufflesUsed = j.getInt("shufflesUsed");
            g.hintsLeft = j.getInt("hintsLeft"); g.shufflesLeft = j.getInt("shufflesLeft");
            // Daily, weekly and calm games cap the remaining uses at the allowance minus those
            // used; for example hints 3, used 1 and saved left 4 give 2. Free games keep hints
            // earned from constellations.
            if (g.daily || g.weekly || calm) {
                g.hintsLeft = Math.min(g.hintsLeft,
                        Math.max(0, g.difficulty.hints - g.hintsUsed));
                g.shufflesLeft = Math.min(g.shufflesLeft,
                        Math.max(0, g.difficulty.shuffles - g.shufflesUsed));
            }
            g.relocated = j.optBoolean("relocated", false);
            g.guideActive = j.optBoolean("guideActive", false);
            // A restored board with no pair left is redealt immediately.
            g.ensureMove();
            return g;
        } catch (Exception e) { return null; }
    }

    void complete(Context c) {
        if (!won || completionRecorded) return; completionRecorded = true;
        SharedPreferences p = prefs(c); SharedPreferences.Editor e = p.edit().remove("game");
        // Unlocks the next stage, never lowering the stored value and never going past 60.
        if (stage > 0) e.putInt("unlocked", Math.max(p.getInt("unlocked", 1), Math.min(60, stage + 1)));
        if (daily) e.putBoolean("day_" + dailyKey, true);
        // The week is found by treating seed / 104729 as an epoch day and taking that week's
        // Monday.
        if (weekly) e.putBoolean("week_" + weekKey(LocalDate.ofEpochDay(seed / 104729L)), true);
        if (stage > 0) e.putInt("stars_" + stage, Math.max(p.getInt("stars_" + stage, 0), stars()));
        String best = "best_" + name(); int old = p.getInt(best, 0);
        if (score > old) e.putInt(best, score);
        e.putInt("constellations", p.getInt("constellations", 0) + constellations)
                .putInt("bestCombo", Math.max(p.getInt("bestCombo", 0), bestCombo));
        e.putInt("wins", p.getInt("wins", 0) + 1).putInt("points", p.getInt("points", 0) + CLEAR_POINTS).apply();
    }

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("starsea", Context.MODE_PRIVATE); }

    /**
     * A win earns 1 star, plus 1 for finishing within targetMs, plus 1 for using no hints; 400000
     * ms against 450000 ms with one hint gives 2.
     */
    int stars() {
        if (!won) return 0;
        return 1 + (elapsed <= targetMs() ? 1 : 0) + (hintsUsed == 0 ? 1 : 0);
    }

    static int streak(Context context) {
        SharedPreferences p = prefs(context); LocalDate date = LocalDate.now(); int streak = 0;
        // If today is not yet cleared, counting starts from yesterday, so an unfinished today does
        // not break the streak.
        if (!p.getBoolean("day_" + date, false)) date = date.minusDays(1);
        while (p.getBoolean("day_" + date, false)) { streak++; date = date.minusDays(1); }
        return streak;
    }
}
