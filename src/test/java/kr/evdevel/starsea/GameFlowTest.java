package kr.evdevel.starsea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
    private final Screen s = new Screen();
    private final SharedPreferences prefs = StarGame.prefs(s.activity);

    private List<Tile> free(StarGame g) {
        List<Tile> free = new ArrayList<>();
        for (Tile t : g.board.tiles) if (g.board.isFree(t)) free.add(t);
        return free;
    }

    /** Leaves only two tiles of the bottom layer, with one face, and every other tile removed. */
    private Tile[] lastPair(StarGame g) {
        List<Tile> bottom = new ArrayList<>();
        for (Tile t : g.board.tiles) { t.removed = t.z > 0 || bottom.size() == 2; if (!t.removed) bottom.add(t); }
        bottom.get(1).face = bottom.get(0).face;
        return bottom.toArray(new Tile[0]);
    }

    @Test public void startsOnHomeAndOpensStageOneOnANewVoyage() {
        assertEquals("home", s.screen());
        StarGame g = s.startVoyage();
        assertEquals("game", s.screen());
        assertEquals(1, g.stage);
        assertEquals(44, g.board.remaining());
        assertNotNull(prefs.getString("game", null));
    }

    @Test public void homeResumesTheSavedVoyage() {
        StarGame g = s.startVoyage();
        Tile[] pair = g.board.findPair();
        s.tapTile(pair[0]); s.tapTile(pair[1]);
        s.game(1515, 645);
        assertEquals("home", s.screen());
        s.home(652, 664);
        assertEquals("game", s.screen());
        assertEquals(42, s.game().board.remaining());
        assertEquals(g.score, s.game().score);
    }

    @Test public void journeyMapOpensSeasAndStartsOnlyUnlockedStages() {
        s.home(1387, 307);
        assertEquals("journey", s.screen());
        s.menu(123, 222 + 69);
        assertEquals(11, (int) ReflectionHelpers.getField(s.activity, "focusedStage"));
        s.menu(1098, 642);
        assertEquals("journey", s.screen());
        s.menu(123, 222);
        s.menu(295, 406);
        s.menu(1098, 642);
        assertEquals("game", s.screen());
        assertEquals(1, s.game().stage);
        assertEquals(Difficulty.BEGINNER, s.game().difficulty);
    }

    @Test public void freePlayDealsTheChosenDifficulty() {
        s.home(1052, 628);
        assertEquals("free", s.screen());
        s.menu(662 + 2 * 155, 268);
        s.menu(894, 640);
        assertEquals(Difficulty.ADVANCED, s.game().difficulty);
        assertEquals(0, s.game().stage);
    }

    @Test public void dailyGivesTheSameBoardAllDay() {
        s.home(1388, 628);
        assertEquals("daily", s.screen());
        s.menu(286, 580);
        StarGame first = s.game();
        assertTrue(first.daily);
        // A board begun yesterday, timed out and tried again after midnight, still counts for yesterday.
        String yesterday = LocalDate.now().minusDays(1).toString();
        first.dailyKey = yesterday;
        first.elapsed = first.difficulty.totalSeconds * 1000L - 50;
        s.pass(200);
        s.menu(856, 447);
        assertEquals(yesterday, s.game().dailyKey);
        s.back(); s.menu(861, 542);
        s.home(1388, 628); s.menu(286, 580);
        s.answer(DialogInterface.BUTTON_POSITIVE);
        for (Tile t : first.board.tiles) assertEquals(t.face, s.game().board.tiles.get(t.id).face);
        assertNotSame(first, s.game());
    }

    @Test public void weeklyStartsTheWeeksBoard() {
        s.home(1724, 628);
        assertTrue(s.game().weekly);
        assertEquals(Difficulty.ADVANCED, s.game().difficulty);
    }

    @Test public void tilesSelectDeselectAndMatchWhenFree() {
        StarGame g = s.startVoyage();
        Tile[] pair = g.board.findPair();
        s.tapTile(pair[0]);
        assertEquals(pair[0].id, g.selected);
        s.tapTile(pair[0]);
        assertEquals(-1, g.selected);
        s.tapTile(pair[0]); s.tapTile(pair[1]);
        assertTrue(pair[0].removed && pair[1].removed);
        assertEquals(100, g.score);
        Tile blocked = null;
        for (Tile t : g.board.tiles) if (!t.removed && !g.board.isFree(t) && s.tileAt(s.centre(t)) == t) blocked = t;
        s.tapTile(blocked);
        assertEquals(-1, g.selected);
        List<Tile> free = free(g);
        free.get(0).face = 34; free.get(1).face = 36;
        s.tapTile(free.get(0)); s.tapTile(free.get(1));
        assertTrue(free.get(0).removed && free.get(1).removed);
    }

    @Test public void railsHintShuffleZoomPauseAndHome() {
        StarGame g = s.startVoyage();
        s.game(1515, 215);
        assertEquals(4, g.hintsLeft);
        assertTrue(g.hintA >= 0 && FaceSet.matches(g.board.tiles.get(g.hintA).face, g.board.tiles.get(g.hintB).face));
        s.game(1515, 295);
        assertEquals(2, g.shufflesLeft);
        s.game(1515, 455);
        assertEquals(1.45f, (float) s.field("zoom"), 0);
        s.game(1515, 555);
        assertEquals("pause", s.screen());
        long elapsed = g.elapsed;
        s.pass(2000);
        assertEquals(elapsed, g.elapsed);
        s.menu(861, 451);
        assertEquals("game", s.screen());
        s.pass(2000);
        assertTrue(g.elapsed > elapsed);
        s.game(1515, 645);
        assertEquals("home", s.screen());
    }

    @Test public void itemsOverlayBuysAndUsesAGuide() {
        prefs.edit().putInt("points", 500).apply();
        StarGame g = s.startVoyage();
        s.game(1515, 375);
        assertEquals("items", s.screen());
        s.menu(1064, 539);
        assertFalse(g.guideActive);
        s.menu(748, 539);
        assertEquals(1, prefs.getInt("guides", 0));
        s.menu(1064, 539);
        assertEquals("game", s.screen());
        assertTrue(g.guideActive);
        assertEquals(0, prefs.getInt("guides", -1));
    }

    @Test public void winShowsTheResultAndOpensTheNextStage() {
        StarGame g = s.startVoyage();
        Tile[] pair = lastPair(g);
        s.tapTile(pair[0]); s.tapTile(pair[1]);
        assertTrue(g.won);
        s.pass(500);
        assertEquals("result", s.screen());
        assertEquals(2, prefs.getInt("unlocked", 1));
        assertEquals(3, prefs.getInt("stars_1", 0));
        assertEquals(100, prefs.getInt("points", 0));
        assertNull(prefs.getString("game", null));
        s.menu(709, 588);
        assertEquals(2, s.game().stage);
        assertEquals("game", s.screen());
    }

    @Test public void timeoutDropsTheSaveAndReplaysTheSameBoard() {
        StarGame g = s.startVoyage();
        g.elapsed = g.difficulty.totalSeconds * 1000L - 50;
        s.pass(200);
        assertEquals("timeout", s.screen());
        assertNull(prefs.getString("game", null));
        s.menu(856, 447);
        assertEquals("game", s.screen());
        assertTrue(s.game().elapsed < 1000 && s.game() != g);
        assertEquals(g.seed, s.game().seed);
        assertEquals(g.board.tiles.get(0).face, s.game().board.tiles.get(0).face);
    }

    @Test public void pauseSavesAndANewGameAsksBeforeOverwriting() {
        StarGame g = s.startVoyage();
        Tile[] pair = g.board.findPair();
        s.tapTile(pair[0]); s.tapTile(pair[1]);
        s.controller.pause().stop();
        StarGame saved = StarGame.load(s.activity);
        assertEquals(g.board.remaining(), saved.board.remaining());
        assertEquals(g.score, saved.score);
        s.controller.start().resume();
        s.game(1515, 645);
        s.home(1052, 628); s.menu(894, 640);
        assertEquals("free", s.screen());
        s.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("free", s.screen());
        s.menu(894, 640);
        s.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, s.game().stage);
    }

    @Test public void settingsTogglesChangeWhatIsDrawnAndPlayed() {
        s.startVoyage();
        int before = s.frame.getPixel(300, 30);
        s.game(1515, 645); s.home(1655, 74);
        assertEquals("settings", s.screen());
        s.menu(356, 230 + 3 * 77);
        assertTrue(prefs.getBoolean("setting_4", false));
        s.menu(980, 229);
        MediaPlayer music = ReflectionHelpers.getField(ReflectionHelpers.getField(s.activity, "sound"), "music");
        assertFalse(music.isPlaying());
        s.back(); s.home(652, 664);
        assertTrue(Color.red(s.frame.getPixel(300, 30)) + Color.blue(s.frame.getPixel(300, 30)) < Color.red(before) + Color.blue(before));
    }

    @Test public void helpDexRecordsAndConstellations() {
        s.home(1505, 74);
        assertEquals("help", s.screen());
        s.menu(63, 62);
        s.home(270 + 460, 836);
        assertEquals("dex", s.screen());
        s.menu(114, 196 + 5 * 73);
        assertEquals(5, (int) ReflectionHelpers.getField(s.activity, "dexPage"));
        s.back();
        s.home(270 + 920, 836);
        assertEquals("records", s.screen());
        s.menu(241, 659);
        assertEquals("journey", s.screen());
        s.back();
        s.home(270, 836);
        assertEquals("decor", s.screen());
        s.menu(949, 219 + 57);
        s.menu(948, 647);
        assertEquals(0, prefs.getInt("chart", 0));
        prefs.edit().putInt("constellations", 5).apply();
        s.menu(948, 647);
        assertEquals(1, prefs.getInt("chart", 0));
    }

    @Test public void shopSellsAGuideOnlyForEnoughPoints() {
        prefs.edit().putInt("points", 499).apply();
        s.home(270 + 1380, 836);
        assertEquals("shop", s.screen());
        s.menu(748, 539);
        assertEquals(0, prefs.getInt("guides", 0));
        prefs.edit().putInt("points", 700).apply();
        s.menu(748, 539);
        assertEquals(1, prefs.getInt("guides", 0));
        assertEquals(200, prefs.getInt("points", 0));
    }

    @Test public void gardenBuysSelectsPlacesAndClears() {
        prefs.edit().putInt("points", 500).apply();
        s.home(270 + 1380, 836); s.menu(869, 81);
        assertEquals("garden", s.screen());
        s.menu(1081, 145 + 143 + 85);
        assertFalse(Garden.owned(prefs, 1));
        s.menu(1081, 230);
        assertTrue(Garden.owned(prefs, 0));
        assertEquals(200, prefs.getInt("points", 0));
        s.menu(160 + 500, 645);
        assertEquals(0, prefs.getInt("garden_slot_2", -1));
        s.menu(1022, 620);
        s.menu(160 + 500, 645);
        assertEquals(-1, prefs.getInt("garden_slot_2", 0));
        s.back();
        assertEquals("shop", s.screen());
    }

    @Test public void backTogglesTheExitPromptWhichEndsTheGame() {
        s.back();
        assertTrue(s.field("exitConfirm"));
        s.home(677, 613);
        assertFalse(s.field("exitConfirm"));
        s.home(1805, 74);
        s.home(1242, 613);
        assertTrue(s.activity.isFinishing());
    }
}
