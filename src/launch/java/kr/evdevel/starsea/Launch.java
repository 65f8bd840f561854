package kr.evdevel.starsea;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game as the host would: Robolectric builds MainActivity on a 2400 × 1080 landscape
 * screen, and the steps given in -Dsteps run in turn: tap:X,Y (screen pixels), back, yes / no (a
 * dialog's positive or negative button), wait:MS (the clock moves on and frames are drawn). What
 * the screen shows after each step goes to target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w914dp-h411dp-land-420dpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private View view;

    @Test public void run() throws Exception {
        // The device's part: media info for the MediaPlayer stand-in, and installs allowed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { System.out.println("install session " + id + (success ? " committed" : " failed")); }
        });
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2400, 1080);
        File dir = new File("target/screens");
        dir.mkdirs();
        String steps = System.getProperty("steps", "").trim();
        String[] list = steps.isEmpty() ? new String[0] : steps.split("\\s+");
        screen(new File(dir, "00.png"), "start");
        for (int i = 0; i < list.length; i++) {
            String step = list[i];
            if (step.startsWith("tap:")) {
                String[] xy = step.substring(4).split(",");
                touch(MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                touch(MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.equals("yes") || step.equals("no")) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing())
                    dialog.getButton(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else if (step.startsWith("wait:")) {
                for (long left = Long.parseLong(step.substring(5)); left > 0; left -= 100) {
                    Thread.sleep(5);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    view.draw(new Canvas(Bitmap.createBitmap(2400, 1080, Bitmap.Config.ARGB_8888)));
                }
            } else throw new IllegalArgumentException("unknown step " + step);
            shadowOf(Looper.getMainLooper()).idle();
            screen(new File(dir, String.format("%02d.png", i + 1)), step);
        }
        controller.pause().stop().destroy();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void screen(File file, String step) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2400, 1080, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = dialog != null && dialog.isShowing() && dialog instanceof AlertDialog
                ? "  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() : "";
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println(file + "  after " + step + shown + (toast != null ? "  toast: " + toast : ""));
    }
}
