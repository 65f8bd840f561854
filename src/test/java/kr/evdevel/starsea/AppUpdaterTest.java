package kr.evdevel.starsea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the stand-in server in stubs/, on the manifest's 127.0.0.1:8754. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Screen s = new Screen();
    private Process server;

    private void serve(String... packages) throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        for (String name : packages) Files.write(new File(dir, name).toPath(), name.getBytes());
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", dir.getPath(), "8754").inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8754)) { return; } catch (Exception e) { Thread.sleep(50); }
        }
        fail("update server did not start");
    }

    @After public void stop() throws Exception { if (server != null) { server.destroy(); server.waitFor(); } }

    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    private void check() {
        s.home(1655, 74);
        s.menu(980, 613);
    }

    @Test public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        serve("starsea-244-2.4.4.apk", "starsea-245-2.4.5.apk");
        List<Boolean> finished = new ArrayList<>();
        s.onInstalled(finished::add);
        check();
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("새 버전 2.4.5", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        s.answer(DialogInterface.BUTTON_POSITIVE);
        until(() -> shadowOf(s.activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(s.activity).getNextStartedActivity().getAction());
        assertTrue(finished.isEmpty());
        shadowOf(s.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        s.controller.pause().resume();
        until(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
        assertEquals("starsea-245-2.4.5.apk", new String(Files.readAllBytes(new File(s.activity.getFilesDir(), "update.apk").toPath())));
    }

    @Test public void theSameVersionIsUpToDate() throws Exception {
        serve("starsea-244-2.4.4.apk");
        check();
        until(() -> "최신 버전을 쓰고 있어요".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void anUnreachableServerFailsTheCheckAndTheGameGoesOn() throws Exception {
        check();
        until(() -> "업데이트를 확인하지 못했어요".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("settings", s.screen());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
