/*
 * Unit tests that drive StarGame without the screen: they set its elapsed clock, tap pairs found
 * on its board, and then read its counters and the SharedPreferences that save, load, complete,
 * streak, guide and garden calls write. The match helper is the common path for scoring, and its
 * call times decide whether a combo goes on. Several tests read prefs written by an earlier step
 * in the same test, so their steps must stay in this order.
 */
package kr.evdevel.starsea;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarGameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same store the game writes to, so the assertions see what StarGame saved.
     */
    private final SharedPreferences prefs = StarGame.prefs(context);

    /** Matches a free pair given the face, at the given game time; returns its points. */
    private static int match(StarGame g, int face, long at) {
        // The game time is set before the taps so that the combo window is measured from the
        // previous match's time.
        g.elapsed = at;
        Tile[] pair = g.board.findPair();
        // Both tiles are forced to one face so the pair matches whatever the seed dealt, and the
        // face chosen drives the star charge.
        pair[0].face = pair[1].face = face;
        assertTrue(g.tap(pair[0]) && g.tap(pair[1]));
        return g.lastPoints;
    }

    @Test public void comboWindowStepsPointsAndFeverDoubles() {
        StarGame g = new StarGame(Difficulty.EXPERT, 1, 0, false, false);
        assertEquals(100, match(g, 0, 0));
        // At a gap of exactly 8000 ms the combo goes on and adds 25 points.
        assertEquals(125, match(g, 0, 8000));
        // A gap of 8001 ms breaks the combo, so the score falls back to 100 and a new chain
        // starts.
        assertEquals(100, match(g, 0, 16001));
        assertEquals(125, match(g, 0, 17000));
        assertEquals(150, match(g, 0, 18000));
        assertEquals(175, match(g, 0, 19000));
        assertEquals("the fifth match starts fever, undoubled", 200, match(g, 0, 20000));
        assertEquals(8000, g.feverLeft());
        // The match after fever starts scores 400, twice the 200 of the match before it.
        assertEquals(400, match(g, 0, 21000));
        assertEquals(1, g.feverCount);
        // The best combo is 6: the chain from 16001 ms through 21000 ms, since the break at 16001
        // ended the first chain.
        assertEquals(6, g.bestCombo);
    }

    @Test public void starChargeCompletesConstellationsWithAHintOutsideTimedChallenges() {
        for (boolean daily : new boolean[]{false, true}) {
            StarGame g = new StarGame(Difficulty.INTERMEDIATE, 2, 0, daily, false);
            int[] faces = {0, 1, 10, 20, 30};
            int[] charge = {1, 2, 4, 6, 0};
            // The matches are 20000 ms apart, so none of them continues a combo and each scores
            // the base 100.
            for (int i = 0; i < faces.length; i++) { match(g, faces[i], i * 20000L); assertEquals(charge[i], g.starCharge); }
            assertEquals(1, g.constellations);
            // Five matches at 100 each give 500, and completing one constellation adds 300.
            assertEquals(500 + 300, g.score);
            // hintsLeft ends one higher in the ordinary game than in the daily one.
            assertEquals(daily ? 4 : 5, g.hintsLeft);
        }
    }

    @Test public void hintsAndShufflesRunOutWithAMessage() {
        StarGame g = new StarGame(Difficulty.BEGINNER, 3, 1, false, false);
        g.hintsLeft = 1; g.shufflesLeft = 1;
        g.hint();
        assertEquals(0, g.hintsLeft);
        assertEquals(1, g.hintsUsed);
        assertTrue(FaceSet.matches(g.board.tiles.get(g.hintA).face, g.board.tiles.get(g.hintB).face));
        g.hintUntil = 0;
        g.hint();
        assertEquals("힌트를 모두 썼어요", g.message);
        g.shuffle();
        assertEquals(0, g.shufflesLeft);
        g.shuffle();
        assertEquals("섞기를 모두 썼어요", g.message);
        // The refused second shuffle is not counted as used.
        assertEquals(1, g.shufflesUsed);
    }

    @Test public void saveAndLoadRoundTripAndDropAMismatchedBoard() throws Exception {
        StarGame g = new StarGame(Difficulty.INTERMEDIATE, 4, 12, false, false);
        match(g, 5, 3000);
        g.hintsLeft = 2; g.elapsed = 4321;
        g.save(context);
        StarGame back = StarGame.load(context);
        assertEquals(g.score, back.score);
        assertEquals(4321, back.elapsed);
        assertEquals(1, back.combo);
        assertEquals(2, back.hintsLeft);
        // Tiles are looked up by id, so the check holds only if each id is its index in the loaded
        // list.
        for (Tile t : g.board.tiles) assertEquals(t.removed + " " + t.face, back.board.tiles.get(t.id).removed + " " + back.board.tiles.get(t.id).face);
        JSONObject saved = new JSONObject(prefs.getString("game", null));
        saved.put("daily", true).put("hintsLeft", 9);
        prefs.edit().putString("game", saved.toString()).apply();
        // The saved JSON is edited in place so that load has to deal with an over-allowance hint
        // count.
        assertEquals("daily saves clamp hints to the allowance", 4, StarGame.load(context).hintsLeft);
        saved.getJSONArray("tiles").remove(0);
        prefs.edit().putString("game", saved.toString()).apply();
        // With one tile dropped, the board no longer fits, and load gives null instead of a
        // partial game.
        assertNull(StarGame.load(context));
    }

    @Test public void completeRecordsTheWinOnce() {
        StarGame g = new StarGame(Difficulty.BEGINNER, 5131, 1, false, false);
        g.save(context);
        g.won = true; g.score = 900; g.elapsed = g.targetMs() + 1;
        g.complete(context);
        // complete is called a second time to show that the win, the points and the unlocks are
        // recorded only once.
        g.complete(context);
        assertEquals(2, prefs.getInt("unlocked", 1));
        // Elapsed time is 1 ms over the target, and the stage still records 2 stars.
        assertEquals(2, prefs.getInt("stars_1", 0));
        assertEquals(900, prefs.getInt("best_" + g.name(), 0));
        assertEquals(100, prefs.getInt("points", 0));
        assertEquals(1, prefs.getInt("wins", 0));
        assertNull(prefs.getString("game", null));
        LocalDate monday = LocalDate.of(2026, 12, 14);
        StarGame week = new StarGame(Difficulty.ADVANCED, monday.toEpochDay() * 104729, 0, false, true), day = new StarGame(Difficulty.INTERMEDIATE, 7, 0, true, false);
        week.won = day.won = true;
        week.complete(context); day.complete(context);
        // The week key's date can only come from the seed here, which is the Monday's epoch day
        // times 104729.
        assertTrue(prefs.getBoolean("week_2026-12-14", false));
        assertTrue(prefs.getBoolean("day_" + LocalDate.now(), false));
        // The challenge wins leave the stage unlock at 2.
        assertEquals(2, prefs.getInt("unlocked", 1));
    }

    @Test public void streakCountsDaysBackFromYesterdayWhenTodayIsOpen() {
        LocalDate today = LocalDate.now();
        prefs.edit().putBoolean("day_" + today.minusDays(1), true).putBoolean("day_" + today.minusDays(2), true)
                .putBoolean("day_" + today.minusDays(4), true).apply();
        // Days −1 and −2 count, the gap at −3 stops the count, and day −4 is never reached, which
        // gives 2.
        assertEquals(2, StarGame.streak(context));
        prefs.edit().putBoolean("day_" + today, true).apply();
        // Once today is marked, the count runs from today and gives 3.
        assertEquals(3, StarGame.streak(context));
    }

    @Test public void guidesAreBoughtWithPointsAndUsedOncePerGame() {
        prefs.edit().putInt("points", 600).apply();
        assertTrue(StarGame.buyGuide(context));
        assertFalse(StarGame.buyGuide(context));
        // Of the 600 points, 500 are spent, and the 100 left is too few for a second guide.
        assertEquals(100, prefs.getInt("points", 0));
        StarGame g = new StarGame(Difficulty.BEGINNER, 6, 1, false, false);
        assertTrue(g.useGuide(context));
        assertFalse(g.useGuide(context));
        assertEquals(0, prefs.getInt("guides", -1));
        // Loading right after this shows that the game was saved with the guide active.
        assertTrue(StarGame.load(context).guideActive);
    }

    @Test public void gardenItemsAreBoughtOnceAndPlacedInSlots() {
        prefs.edit().putInt("points", 1000).apply();
        assertTrue(Garden.buy(context, 1));
        assertFalse(Garden.buy(context, 1));
        assertFalse(Garden.buy(context, 2));
        // Item 1 takes 600 of the 1000 points, and both later purchases are refused with 400 left.
        assertEquals(400, prefs.getInt("points", 0));
        Garden.place(context, 1, 0);
        assertEquals(1, prefs.getInt("garden_slot_0", -1));
        Garden.place(context, -1, 0);
        // Placing −1 stores −1, which empties the slot.
        assertEquals(-1, prefs.getInt("garden_slot_0", 1));
    }
}
