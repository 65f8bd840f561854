package kr.evdevel.starsea;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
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
    @Test public void run() throws Exception {
        // The device's part: media info for the MediaPlayer stand-in (Screen registers it), and installs allowed.
        Screen s = new Screen();
        shadowOf(s.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        s.onInstalled(success -> System.out.println("install session " + (success ? "committed" : "failed")));
        File dir = new File("target/screens");
        dir.mkdirs();
        String steps = System.getProperty("steps", "").trim();
        String[] list = steps.isEmpty() ? new String[0] : steps.split("\\s+");
        screen(s, new File(dir, "00.png"), "start");
        for (int i = 0; i < list.length; i++) {
            String step = list[i];
            if (step.startsWith("tap:")) {
                String[] xy = step.substring(4).split(",");
                s.touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (step.equals("back")) {
                s.back();
            } else if (step.equals("yes") || step.equals("no")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) s.answer(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            } else if (step.startsWith("wait:")) {
                // A little real time each frame lets the update check's background work go on.
                for (long left = Long.parseLong(step.substring(5)); left > 0; left -= 100) { Thread.sleep(5); s.pass(Math.min(100, left)); }
            } else throw new IllegalArgumentException("unknown step " + step);
            shadowOf(Looper.getMainLooper()).idle();
            screen(s, new File(dir, String.format("%02d.png", i + 1)), step);
        }
        s.controller.pause().stop().destroy();
    }

    private static void screen(Screen s, File file, String step) throws Exception {
        s.draw();
        try (FileOutputStream out = new FileOutputStream(file)) { s.frame.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = dialog != null && dialog.isShowing() && dialog instanceof AlertDialog
                ? "  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() : "";
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println(file + "  after " + step + shown + (toast != null ? "  toast: " + toast : ""));
    }
}
