package id.ixtafen.booth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import boothserver.ServerBooth;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the booth server stand-in, the main looper, views found by their text. */
final class Alat {
    private Alat() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** The stand-in on a free loopback port, set as the app's server address. */
    static ServerBooth server() throws Exception {
        ServerBooth s = ServerBooth.mulai(0, new File("stubs/server/booth.json"));
        new Config(app()).setServerUrl(s.alamat());
        return s;
    }

    /** Pairs this tablet through Api and saves the identity, as the pairing screen does. */
    static void pasangkan(ServerBooth s) throws Exception {
        JSONObject o = new Api(s.alamat(), null).pair(s.kodeBaru(), "uji", "Android", "0.2.0");
        JSONObject dev = o.getJSONObject("device");
        new Config(app()).simpanPerangkat(o.getString("device_token"), dev.getInt("id"),
                dev.getString("device_name"));
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void maju(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets background work post back until kondisi holds (10 s at most); the clock stands. */
    static void tunggu(BooleanSupplier kondisi) throws InterruptedException {
        for (int i = 0; i < 1000 && !kondisi.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("tak kunjung terjadi", kondisi.getAsBoolean());
    }

    /** As tunggu, but the clock moves on 100 ms a step, so delayed steps run too. */
    static void jalan(BooleanSupplier kondisi) throws InterruptedException {
        for (int i = 0; i < 1000 && !kondisi.getAsBoolean(); i++) {
            Thread.sleep(5);
            maju(100);
        }
        assertTrue("tak kunjung terjadi", kondisi.getAsBoolean());
    }

    /**
     * Waits until the work already handed to Tugas has posted back, and runs it: Tugas runs three
     * tasks at once in order, so three that wait for each other start only after all before them.
     */
    static void reda() throws InterruptedException {
        CountDownLatch bertemu = new CountDownLatch(3);
        AtomicInteger selesai = new AtomicInteger();
        for (int i = 0; i < 3; i++) {
            Tugas.jalan(() -> { bertemu.countDown(); return bertemu.await(10, TimeUnit.SECONDS); },
                    x -> selesai.incrementAndGet(), null);
        }
        tunggu(() -> selesai.get() == 3);
    }

    /** A server that answers every request with jawab[0] and status kode[0]; counts requests. */
    static HttpServer tiruan(int[] kode, String[] jawab, AtomicInteger hitung) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            hitung.incrementAndGet();
            byte[] isi = jawab[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(kode[0], isi.length);
            try (OutputStream o = x.getResponseBody()) { o.write(isi); }
        });
        s.start();
        return s;
    }

    static String alamat(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort() + "/"; }

    /** The texts shown on the activity's window, in view order. */
    static List<String> teks(Activity a) {
        List<String> semua = new ArrayList<>();
        for (View v : tampak(a.getWindow().getDecorView())) {
            if (v instanceof TextView) semua.add(((TextView) v).getText().toString());
        }
        return semua;
    }

    static boolean ada(Activity a, String teks) { return teks(a).contains(teks); }

    static View cari(Activity a, String teks) {
        for (View v : tampak(a.getWindow().getDecorView())) {
            if (v instanceof TextView && teks.equals(((TextView) v).getText().toString())) return v;
        }
        return null;
    }

    static void klik(Activity a, String teks) {
        View v = cari(a, teks);
        assertNotNull("tak ada " + teks + " di " + teks(a), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick());
    }

    /** The text field a dialog shows. */
    static EditText isian(Dialog d) {
        return (EditText) tampak(d.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).findFirst().get();
    }

    /** Presses a dialog button and runs its handler. */
    static void pilih(AlertDialog d, int tombol) {
        d.getButton(tombol).performClick();
        maju(0);
    }

    /** Visible views below v, v included. */
    static List<View> tampak(View v) {
        List<View> hasil = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return hasil;
        hasil.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                hasil.addAll(tampak(((ViewGroup) v).getChildAt(i)));
            }
        }
        return hasil;
    }
}
