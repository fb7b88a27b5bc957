/*
 * Drives BoothActivity end to end under Robolectric against a ServerBooth on a loopback port. Each
 * test starts paired, with camera permission granted and the screen online. It then clicks buttons
 * by their text, moves the main looper's clock, and checks both the visible texts and what the
 * server recorded, read through catatan. Background requests really run, so the waits mix idling
 * the looper (tunggu), moving the clock (maju, jalan) and draining Tugas (reda). Every activity
 * built is kept as a controller and torn down after the test, before the server stops.
 */
package id.ixtafen.booth;

import static id.ixtafen.booth.Alat.ada;
import static id.ixtafen.booth.Alat.app;
import static id.ixtafen.booth.Alat.jalan;
import static id.ixtafen.booth.Alat.klik;
import static id.ixtafen.booth.Alat.maju;
import static id.ixtafen.booth.Alat.tunggu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import boothserver.ServerBooth;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 to 11: the booth screen against the booth server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayarBoothTest {

    private static final String LUNAS = "PEMBAYARAN LUNAS";
    private static final String HASIL = "Pindai QR untuk mengunduh strip fotomu";

    private ServerBooth server;
    /**
     * Holds every controller made by booth(), so henti can destroy all of them, including the
     * extra activity some tests open. Index 0 is the one siap made.
     */
    private final List<ActivityController<BoothActivity>> kendali = new ArrayList<>();
    private BoothActivity a;

    @Before public void siap() throws Exception {
        server = Alat.server();
        Alat.pasangkan(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a = booth();
        // Waiting for the online mark lets the first heartbeat finish before any test runs, so its
        // record is already in the server's log.
        tunggu(() -> teks(R.id.txtDetak).equals("● daring"));
    }

    @After public void henti() {
        for (ActivityController<BoothActivity> k : kendali) k.pause().stop().destroy();
        server.henti();
    }

    private BoothActivity booth() {
        kendali.add(Robolectric.buildActivity(BoothActivity.class).setup());
        return kendali.get(kendali.size() - 1).get();
    }

    private String teks(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * The first path element picks the record: perangkat returns the first device, anything else
     * the session map, and a second element picks one session by its code. JSON errors become
     * AssertionError so that callers can use this inside the lambdas given to tunggu.
     */
    private JSONObject catatan(String... jalur) {
        try {
            JSONObject o = server.catatan();
            if (jalur[0].equals("perangkat")) return o.getJSONArray("perangkat").getJSONObject(0);
            o = o.getJSONObject("sesi");
            return jalur.length > 1 ? o.getJSONObject(jalur[1]) : o;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The code of the newest session the server knows. */
    private String kodeSesi() {
        String kode = null;
        // Takes the last key the iterator yields. This is the newest session only if the record
        // lists sessions in the order they were made, and it is null when there are none.
        for (Iterator<String> it = catatan("sesi").keys(); it.hasNext(); ) kode = it.next();
        return kode;
    }

    private Bitmap qr() {
        // The first visible ImageView under panggung whose drawable is a bitmap is taken as the
        // QR; null when the stage shows none.
        for (View v : Alat.tampak(a.findViewById(R.id.panggung))) {
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private String isiQr() throws Exception {
        Bitmap b = qr();
        int[] piksel = new int[b.getWidth() * b.getHeight()];
        b.getPixels(piksel, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The pixels are decoded with ZXing, so the tests check the text a scanner would read
        // rather than the bitmap itself.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), piksel)))).getText();
    }

    private String catatanTagihan(int id) {
        try {
            // Bill ids start at 1 and map to index id − 1. A bill not yet made gives an empty
            // status, so tunggu can poll before the bill exists.
            JSONObject t = server.catatan().getJSONArray("tagihan").optJSONObject(id - 1);
            return t == null ? "" : t.getString("status");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void keBayar() throws Exception {
        klik(a, "MULAI");
        klik(a, "Kolase & Strip");
        // Rp 25.000 is the price quoted for this layout, and its appearance means the payment
        // stage is showing.
        tunggu(() -> ada(a, "Rp 25.000"));
    }

    private void kodeDiskon(String kode) {
        klik(a, "Punya kode diskon?");
        // The latest dialog is the discount prompt just opened. pilih presses its positive button
        // and runs the handler at once.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Alat.isian(d).setText(kode);
        Alat.pilih(d, AlertDialog.BUTTON_POSITIVE);
    }

    private void bayarLunas() throws Exception {
        keBayar();
        klik(a, "Bayar dengan QRIS");
        tunggu(() -> qr() != null);
        // Bill 1 is the first bill this server issued. After it is settled, the clock moves 3 s so
        // the next status check falls due.
        server.lunasi(1);
        maju(3000);
        tunggu(() -> ada(a, LUNAS));
    }

    private void putar(String arah) {
        // Changes the qualifiers and sends a configuration change to the first controller.
        // assertSame checks that the activity handles the change itself instead of being
        // recreated.
        RuntimeEnvironment.setQualifiers(arah);
        kendali.get(0).configurationChange(new Configuration(app().getResources().getConfiguration()));
        assertSame(a, kendali.get(0).get());
    }

    @Test public void detakMelaporkanLayarDanMenerimaStudio() throws Exception {
        JSONObject dev = catatan("perangkat");
        // The first heartbeat reports the start screen, the version with an -android suffix and no
        // session.
        assertEquals("TapToStartPage", dev.getString("screen"));
        assertEquals("0.2.0-android", dev.getString("app_version"));
        assertEquals("", dev.getString("session_code"));
        assertEquals("STUDIO IXTAFEN", teks(R.id.txtStudio));
        klik(a, "MULAI");
        // Five seconds later, the second heartbeat carries the layout screen and the code of the
        // session that MULAI opened.
        maju(5000);
        tunggu(() -> catatan("perangkat").optInt("detak") == 2);
        assertEquals("SelectLayoutPage", catatan("perangkat").getString("screen"));
        assertEquals(kodeSesi(), catatan("perangkat").getString("session_code"));
    }

    @Test public void detak401MelupakanPairingDanLuringTetapTerpasang() throws Exception {
        // This token is unknown to the server. The second booth built with it finishes itself,
        // forgets the pairing and starts ConnectActivity as a fresh task.
        new Config(app()).simpanPerangkat("token-dicabut", 9, "Booth 9");
        BoothActivity dicabut = booth();
        tunggu(dicabut::isFinishing);
        assertFalse(new Config(app()).sudahDipasangkan());
        Intent ke = shadowOf(dicabut).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), ke.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, ke.getFlags());

        // For the first booth, losing the server only turns the mark offline; the activity keeps
        // running instead of finishing.
        server.henti();
        maju(5000);
        tunggu(() -> teks(R.id.txtDetak).equals("● luring"));
        assertFalse(a.isFinishing());
    }

    @Test public void mulaiSesiMenampilkanGayaDariServer() throws Exception {
        klik(a, "MULAI");
        // MULAI opens a session on the server in the state start, and the layouts are listed after
        // that.
        tunggu(() -> kodeSesi() != null && "start".equals(catatan("sesi", kodeSesi()).optString("state")));
        List<String> layar = Alat.teks(a);
        assertTrue(layar.containsAll(Arrays.asList("PILIH GAYA", "Kolase & Strip", "Koran Pagi",
                "Struk Belanja", "3 jepretan", "4 jepretan")));
        // Flipbook is absent from the list shown.
        assertFalse(layar.contains("Flipbook"));
        klik(a, "Batal");
        assertTrue(ada(a, "MULAI"));
    }

    @Test public void bayarDenganKodeDiskonLaluQris() throws Exception {
        keBayar();
        assertTrue(ada(a, "Kolase & Strip · 3 jepretan"));
        // A blank code is not checked at all. An unknown code gets a refusal that names it in
        // capitals, and the prompt link stays.
        kodeDiskon("  ");
        assertFalse(ada(a, "Memeriksa kode…"));
        kodeDiskon("salah");
        tunggu(() -> ada(a, "Kode diskon SALAH tidak berlaku."));
        assertTrue(ada(a, "Punya kode diskon?"));
        // hemat5 is accepted and shown as HEMAT5, taking 5 000 off 25 000 to leave 20 000.
        // Removing it restores the full price.
        kodeDiskon("hemat5");
        tunggu(() -> ada(a, "Rp 20.000"));
        assertTrue(ada(a, "HEMAT5 · hemat Rp 5.000 · dari Rp 25.000"));
        assertTrue(ada(a, "Kode HEMAT5: hemat Rp 5.000"));
        klik(a, "✕  Lepas kode HEMAT5");
        assertTrue(ada(a, "Rp 25.000"));

        klik(a, "Bayar dengan QRIS");
        tunggu(() -> qr() != null);
        assertTrue(ada(a, "Menunggu pembayaran…"));
        assertFalse(ada(a, "Bayar dengan QRIS"));
        // The QR carries bill id 1, the amount 25000 and the session code, separated by bars.
        assertEquals("IXTAFEN-QRIS|1|25000|" + kodeSesi(), isiQr());
        // This makes one status check while the bill is unpaid: the sleep lets its reply come
        // back, maju(0) runs it, and the QR stays up.
        maju(3000);
        Thread.sleep(300);
        maju(0);
        assertNotNull(qr());
        server.lunasi(1);
        maju(3000);
        tunggu(() -> ada(a, LUNAS));
    }

    @Test public void tagihanGagalDibatalkanAtauSudahLunas() throws Exception {
        keBayar();
        klik(a, "Bayar dengan QRIS");
        tunggu(() -> qr() != null);
        Api api = new Api(server.alamat(), new Config(app()).token());
        // The bill is cancelled outside the booth, through the device's own token. The next check
        // shows the cancel status and removes the QR.
        api.paymentCancel(1);
        maju(3000);
        tunggu(() -> ada(a, "Pembayaran cancelled. Silakan bayar ulang."));
        assertNull(qr());
        klik(a, "Bayar dengan QRIS");
        tunggu(() -> qr() != null);
        // Batal during the second bill cancels that bill, bill 2, on the server.
        klik(a, "Batal");
        assertTrue(ada(a, "MULAI"));
        tunggu(() -> "cancelled".equals(catatanTagihan(2)));

        keBayar();
        // A bill for the new session is created and paid through Api first. Pressing Bayar then
        // reaches LUNAS while only the looper is idled, with no clock step for a status check.
        Sesi pilihan = new Sesi(0);
        int id = api.paymentCreate(kodeSesi(), pilihan.pilihan(), null).getJSONObject("payment").getInt("payment_id");
        server.lunasi(id);
        klik(a, "Bayar dengan QRIS");
        tunggu(() -> ada(a, LUNAS));
    }

    @Test public void batalSaatPermintaanBayarBerjalan() throws Exception {
        klik(a, "MULAI");
        // Batal while the price is still being asked. reda lets the late reply post, and the
        // screen must stay on MULAI.
        klik(a, "Kolase & Strip");  // harga masih ditanyakan
        klik(a, "Batal");
        Alat.reda();
        keBayar();
        // Holding the server's lock keeps the discount check unanswered until after Batal, so its
        // reply arrives for a session already cancelled.
        synchronized (server) {  // server baru menjawab setelah blok ini
            kodeDiskon("hemat5");
            klik(a, "Batal");
        }
        Alat.reda();
        assertTrue(ada(a, "MULAI"));

        keBayar();
        // Batal right after Bayar, before the bill is shown, still cancels bill 1 on the server.
        klik(a, "Bayar dengan QRIS");
        klik(a, "Batal");
        tunggu(() -> "cancelled".equals(catatanTagihan(1)));
        keBayar();
        klik(a, "Bayar dengan QRIS");
        tunggu(() -> qr() != null);
        // A status check is in flight when Batal is pressed, and bill 2 is paid after that. The
        // late paid reply must not bring up LUNAS.
        synchronized (server) {
            maju(3000);  // status ditanyakan
            klik(a, "Batal");
            server.lunasi(2);
        }
        Alat.reda();
        assertTrue(ada(a, "MULAI"));
        assertFalse(ada(a, LUNAS));
    }

    @Test public void sesiFotoMenghitungMundurDanMemotret() throws Exception {
        bayarLunas();
        // 1.1 s after LUNAS the preview shows Siap?. 1.2 s later the countdown starts at 3 and
        // drops by one each second, and the first shot is marked 1 of 3.
        maju(1100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pratinjau).getVisibility());
        assertEquals("Siap?", teks(R.id.txtHitung));
        maju(1200);
        assertEquals("3", teks(R.id.txtHitung));
        maju(1000);
        assertEquals("2", teks(R.id.txtHitung));
        maju(1000);
        assertEquals("1", teks(R.id.txtHitung));
        maju(1000);
        tunggu(() -> teks(R.id.txtHitung).equals("✓  1/3"));
        assertNotNull(((ImageView) a.findViewById(R.id.pratinjau)).getDrawable());
        // jalan moves the clock, so the delayed second and third shots run.
        jalan(() -> teks(R.id.txtHitung).equals("✓  3/3"));
    }

    @Test public void izinKameraDitolakMenghentikanSesi() throws Exception {
        // Permission is revoked before the session, so the booth asks for it with request code 11,
        // and the denied result is delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bayarLunas();
        maju(1100);
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ada(a, "SESI TERHENTI"));
        assertTrue(ada(a, "Izin kamera ditolak."));
        klik(a, "Kembali");
        assertTrue(ada(a, "MULAI"));
    }

    @Test public void stripFotoDanVideoDiunggah() throws Exception {
        bayarLunas();
        // The uploads are checked on the server: the frame, three photos and a video larger than 1
        // KiB.
        jalan(() -> ada(a, HASIL));
        String kode = kodeSesi();
        tunggu(() -> "finish".equals(catatan("sesi", kode).optString("state")));
        JSONObject berkas = catatan("sesi", kode).getJSONObject("berkas");
        HashSet<String> nama = new HashSet<>();
        berkas.keys().forEachRemaining(nama::add);
        assertEquals(new HashSet<>(Arrays.asList("frame", "foto_1", "foto_2", "foto_3", "video")), nama);
        assertTrue(berkas.getInt("video") > 1024);

        Bitmap strip;
        try (InputStream in = new URL(server.alamat() + "unduh/" + kode + ".jpg").openStream()) {
            strip = BitmapFactory.decodeStream(in);
        }
        // The downloaded strip has the kolase canvas size, 600 by 1800.
        assertEquals(600, strip.getWidth());
        assertEquals(1800, strip.getHeight());
        // Tiap slot kolase memuat jepretannya sendiri: sudut kiri atas tiap slot berbeda warna.
        float[][] hsv = new float[3][3];
        // These points at x 46 lie 549 pixels apart, the slot spacing, each near the top left of a
        // slot. Each must be saturated and differ in hue by more than 30 degrees from the next, so
        // no slot repeats a shot.
        Color.colorToHSV(strip.getPixel(46, 82), hsv[0]);
        Color.colorToHSV(strip.getPixel(46, 631), hsv[1]);
        Color.colorToHSV(strip.getPixel(46, 1180), hsv[2]);
        for (int i = 0; i < 3; i++) {
            assertTrue(hsv[i][1] > 0.3f);
            assertTrue(Math.abs(hsv[i][0] - hsv[(i + 1) % 3][0]) > 30);
        }
        int gelap = 0;  // nama studio di bawah
        // Row 1725, below the slots, must hold more than 20 dark pixels, where the studio name is
        // written.
        for (int x = 0; x < 600; x++) if (Color.luminance(strip.getPixel(x, 1725)) < 0.3f) gelap++;
        assertTrue(gelap > 20);
    }

    @Test public void hasilMenampilkanQrUnduhLaluSelesai() throws Exception {
        bayarLunas();
        jalan(() -> ada(a, HASIL));
        // The result QR holds this session's strip download address.
        assertEquals(server.alamat() + "unduh/" + kodeSesi() + ".jpg", isiQr());
        assertTrue(ada(a, "Video sesi ikut tersimpan"));
        assertTrue(ada(a, "Strip belum dicetak"));
        klik(a, "Selesai");
        assertTrue(ada(a, "MULAI"));
        // After Selesai, the first heartbeat past the recorded count reports no session.
        int detak = catatan("perangkat").getInt("detak");
        maju(5000);
        tunggu(() -> catatan("perangkat").optInt("detak") > detak);
        assertEquals("", catatan("perangkat").getString("session_code"));
    }

    @Test public void unggahGagalTanpaQr() throws Exception {
        bayarLunas();
        jalan(() -> teks(R.id.txtHitung).equals("✓  3/3"));
        // The server stops after the third shot, so the upload fails: the screen shows the error
        // and no download QR.
        server.henti();
        jalan(() -> ada(a, "FOTOMU SUDAH JADI") && !ada(a, "Menyusun foto…"));
        assertTrue(ada(a, "Gagal mengunggah: Gagal mengunggah hasil foto. Periksa koneksi internet booth."));
        assertTrue(ada(a, "Tautan unduhan belum tersedia"));
        assertNull(qr());
    }

    @Test public void jawabanVarianServer() throws Exception {
        // One canned reply answers every request. Its gross becomes the price and device_name the
        // studio title in capitals. Its layouts mix layout_key/title with key/judul, and the third
        // is marked aktif false.
        String[] jawab = {"{\"status\":\"success\",\"gross\":15000,\"device\":{\"device_name\":\"Booth Tiruan\"},\"content\":{\"layouts\":["
                + "{\"layout_key\":\"receipt\",\"title\":\"Struk\"},{\"key\":\"aneh\",\"judul\":\"Aneh\"},"
                + "{\"key\":\"newspaper\",\"aktif\":false}]}}"};
        AtomicInteger hitung = new AtomicInteger();
        HttpServer tiruan = Alat.tiruan(new int[]{200}, jawab, hitung);
        try {
            new Config(app()).setServerUrl(Alat.alamat(tiruan));
            a = booth();
            tunggu(() -> teks(R.id.txtDetak).equals("● daring"));
            assertEquals("BOOTH TIRUAN", teks(R.id.txtStudio));
            klik(a, "MULAI");
            // The unknown key gets 3 shots and receipt gets 4, as jepretanBawaan gives, and the
            // inactive layout is left out.
            assertTrue(Alat.teks(a).containsAll(Arrays.asList("Struk", "4 jepretan", "Aneh", "3 jepretan")));
            assertFalse(ada(a, "newspaper"));
            klik(a, "Struk");
            tunggu(() -> ada(a, "Rp 15.000"));
            klik(a, "Bayar dengan QRIS");
            // A reply with no bill gives this error. The two quick presses after it send only one
            // request, counted once reda has drained the work.
            tunggu(() -> ada(a, "Server tidak mengirim tagihan."));
            int permintaan = hitung.get();
            klik(a, "Bayar dengan QRIS");
            klik(a, "Bayar dengan QRIS");
            Alat.reda();
            assertEquals(permintaan + 1, hitung.get());
        } finally {
            tiruan.stop(0);
        }
    }

    @Test public void rotasiMenggambarUlangTahap() throws Exception {
        klik(a, "MULAI");
        // Rotating does not restart the stage: the layouts stay, the QR text is the same after
        // turning back, and the payment wait keeps its text.
        putar("+port");
        assertTrue(ada(a, "Koran Pagi"));
        klik(a, "Kolase & Strip");
        tunggu(() -> ada(a, "Rp 25.000"));
        klik(a, "Bayar dengan QRIS");
        tunggu(() -> qr() != null);
        String isi = isiQr();
        putar("+land");
        assertEquals(isi, isiQr());
        assertTrue(ada(a, "Menunggu pembayaran…"));

        server.lunasi(1);
        maju(3000);
        tunggu(() -> ada(a, LUNAS));
        maju(1100);
        maju(1200);
        assertEquals("3", teks(R.id.txtHitung));
        // A rotation during the countdown keeps the number and leaves panggung empty, and the next
        // second still counts on from it.
        putar("+port");
        assertEquals("3", teks(R.id.txtHitung));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.panggung)).getChildCount());
        maju(1000);
        assertEquals("2", teks(R.id.txtHitung));

        jalan(() -> ada(a, HASIL));
        // The result stage and its QR survive a rotation too.
        putar("+land");
        assertTrue(ada(a, HASIL));
        assertNotNull(qr());
    }
}
