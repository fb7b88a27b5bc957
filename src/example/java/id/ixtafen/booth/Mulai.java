package id.ixtafen.booth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric (README). It sets the server address given
 * as -Dserver, launches the manifest's launcher activity and, as the host would, each activity
 * the app starts, lets the main looper run for -Ddetik seconds (3), then writes the screen to
 * target/layar.png and prints the texts on it. -Dkode types a pairing code on the keypad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mulai {

    private ActivityController<? extends Activity> layar;

    @Test public void jalankan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Config(app).setServerUrl(System.getProperty("server", Config.SERVER_BAWAAN));
        buka(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        jalan(1);
        for (char c : System.getProperty("kode", "").toCharArray()) {
            klik(layar.get().getWindow().getDecorView(), String.valueOf(c));
        }
        jalan(Integer.getInteger("detik", 3));

        View akar = layar.get().getWindow().getDecorView();
        Bitmap gambar = Bitmap.createBitmap(akar.getWidth(), akar.getHeight(), Bitmap.Config.ARGB_8888);
        akar.draw(new Canvas(gambar));
        try (OutputStream keluar = new FileOutputStream("target/layar.png")) {
            gambar.compress(Bitmap.CompressFormat.PNG, 100, keluar);
        }
        System.out.println("Layar " + layar.get().getClass().getSimpleName() + " -> target/layar.png");
        cetakTeks(akar);
    }

    @SuppressWarnings("unchecked")
    private void buka(Intent niat) throws ClassNotFoundException {
        Class<? extends Activity> kelas =
                (Class<? extends Activity>) Class.forName(niat.getComponent().getClassName());
        layar = Robolectric.buildActivity(kelas, niat).setup().windowFocusChanged(true);
    }

    /** Runs the main looper in real time; opens what the app starts, ends what it finishes. */
    private void jalan(int detik) throws Exception {
        for (int i = 0; i < detik * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent berikut = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (layar.get().isFinishing()) layar.pause().stop().destroy();
            if (berikut != null) buka(berikut);
        }
    }

    private static boolean klik(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (klik(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private static void cetakTeks(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cetakTeks(((ViewGroup) v).getChildAt(i));
        }
    }
}
