package kr.evdevel.starsea;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: MainActivity built as the launcher builds it, driven by taps in layout units. */
final class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final View view;
    final Bitmap frame = Bitmap.createBitmap(2400, 1080, Bitmap.Config.ARGB_8888);

    Screen() {
        // The device's part: the MediaPlayer stand-in needs media info. A track as long as a day never
        // loops during a run; a short one would pile up the stand-in's playback events at each loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2400, 1080);
        draw();
    }

    /** Reports each install session's end, as the device's PackageInstaller tells it. */
    void onInstalled(Consumer<Boolean> finished) {
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { finished.accept(success); }
        });
    }

    void draw() { view.draw(new Canvas(frame)); }

    /** Moves the clock on in frames of 100 ms, as the screen would draw them. */
    void pass(long ms) {
        for (long left = ms; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            draw();
        }
    }

    void touch(float px, float py) {
        draw();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
        shadowOf(Looper.getMainLooper()).idle();
        draw();
    }

    /** Home is laid out on a 1920 × 910 design stretched to 1600 × 720 units, 1.5 pixels each. */
    void home(float x, float y) { touch(x * 1600 / 1920 * 1.5f, y * 720 / 910 * 1.5f); }

    /** Menu screens and overlays sit 160 units in from the left. */
    void menu(float x, float y) { touch((x + 160) * 1.5f, y * 1.5f); }

    /** The game screen's own units: the rails sit at x 1515. */
    void game(float x, float y) { touch(x * 1.5f, y * 1.5f); }

    /** Presses a button of the dialog showing. */
    void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        draw();
    }

    void back() { activity.onBackPressed(); draw(); }

    String screen() { return ReflectionHelpers.getField(activity, "screen"); }

    StarGame game() { return ReflectionHelpers.getField(activity, "game"); }

    <T> T field(String name) { return ReflectionHelpers.getField(view, name); }

    /** The centre of the tile as last drawn, in the game's units. */
    float[] centre(Tile tile) {
        draw();
        List<Object> boxes = field("tileBoxes");
        for (Object box : boxes)
            if (ReflectionHelpers.getField(box, "tile") == tile) {
                float x = ReflectionHelpers.getField(box, "x"), y = ReflectionHelpers.getField(box, "y"), w = ReflectionHelpers.getField(box, "w"), h = ReflectionHelpers.getField(box, "h");
                return new float[]{x + w / 2, y + h / 2};
            }
        throw new AssertionError("tile " + tile.id + " not drawn");
    }

    /** The topmost tile drawn at the point, as a touch finds it. */
    Tile tileAt(float[] point) {
        return ReflectionHelpers.callInstanceMethod(view, "tileAt", ClassParameter.from(float.class, point[0]), ClassParameter.from(float.class, point[1]));
    }

    void tapTile(Tile tile) { float[] c = centre(tile); game(c[0], c[1]); }

    /** Starts stage 1 from home's start button. */
    StarGame startVoyage() { home(652, 664); return game(); }
}
