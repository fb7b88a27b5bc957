/*
 * Checks the rules that the app's helper classes keep, without the booth screen: how Api turns
 * server replies and network failures into ApiError, how Config stores values and falls back, the
 * canvas and slot geometry of TataLetak, cropping and composing in Strip, the dp thresholds of
 * Tampilan, pricing in Sesi, QR rendering and the Kamera guards. The Api tests use the canned
 * HttpServer from Alat.tiruan. Its status and body are changed between calls through the
 * one-element arrays kode and jawab, and hitung counts the requests that actually arrive.
 */
package id.ixtafen.booth;

import static id.ixtafen.booth.Alat.alamat;
import static id.ixtafen.booth.Alat.app;
import static id.ixtafen.booth.Alat.maju;
import static id.ixtafen.booth.Alat.tiruan;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AturanTest {

    @Test public void apiMeringkasGalatServerDanJaringan() throws Exception {
        int[] kode = {200};
        String[] jawab = {"{\"status\":\"error\",\"message\":\"Ditolak kasir\"}"};
        AtomicInteger hitung = new AtomicInteger();
        HttpServer s = tiruan(kode, jawab, hitung);
        try {
            // The trailing slash is stripped here, while the later Api objects get the address
            // with it, so both forms of base address are exercised.
            Api api = new Api(alamat(s).replaceAll("/$", ""), "tok");
            // A 200 reply whose body says error still throws. The server's message is passed on as
            // it is, and status keeps the HTTP code.
            Api.ApiError e = assertThrows(Api.ApiError.class, () -> api.heartbeat(null));
            assertEquals("Ditolak kasir", e.getMessage());
            assertEquals(200, e.status);
            assertFalse(e.perluPairingUlang());

            // With no message in the body, the error text falls back to one that names the HTTP
            // code. Only the 401 below asks for pairing again.
            kode[0] = 500;
            jawab[0] = "{\"status\":\"error\"}";
            e = assertThrows(Api.ApiError.class, () -> api.queue("start", "S-1", null));
            assertEquals("Permintaan ditolak server (500).", e.getMessage());
            assertFalse(e.perluPairingUlang());
            kode[0] = 401;
            assertTrue(assertThrows(Api.ApiError.class, () -> api.queue("start", "S-1", null)).perluPairingUlang());

            // A body that is not JSON gives a different text that still carries the code. tafsir
            // on an empty body fails by itself, without any request.
            kode[0] = 502;
            jawab[0] = "<html>Bad gateway</html>";
            e = assertThrows(Api.ApiError.class, () -> api.paymentStatus(1));
            assertEquals("Server menjawab dengan galat (502).", e.getMessage());
            assertEquals("Jawaban server tidak dikenali.",
                    assertThrows(Api.ApiError.class, () -> Api.tafsir("", 0)).getMessage());
            // Four requests reached the server: heartbeat, two queue calls and paymentStatus.
            // tafsir sent none.
            assertEquals(4, hitung.get());

            // Belum dipasangkan: tak ada yang dikirim.
            Api tanpaToken = new Api(alamat(s), null);
            // With a null token the calls fail before anything is sent, with status 0, so the
            // count stays at 4.
            e = assertThrows(Api.ApiError.class, () -> tanpaToken.heartbeat(new JSONObject()));
            assertEquals("Booth ini belum dipasangkan ke akun mana pun.", e.getMessage());
            assertEquals(0, e.status);
            e = assertThrows(Api.ApiError.class,
                    () -> tanpaToken.uploadPhoto("S-1", "kolase", new byte[8], "S-1.jpg", "frame", 0));
            assertEquals(0, e.status);
            assertEquals(4, hitung.get());
        } finally {
            s.stop(0);
        }
        // Once the server has stopped, a connection failure is also an ApiError with status 0. Its
        // text differs from the refusal texts above.
        Api.ApiError e = assertThrows(Api.ApiError.class, () -> new Api(alamat(s), "tok").heartbeat(null));
        assertEquals("Tidak bisa menghubungi server. Periksa koneksi internet booth.", e.getMessage());
        assertEquals(0, e.status);
    }

    @Test public void apiPairDanBodyPembayaran() throws Exception {
        String[] jawab = {"{\"status\":\"success\"}"};
        HttpServer s = tiruan(new int[]{200}, jawab, new AtomicInteger());
        try {
            Api api = new Api(alamat(s), "lama");
            // A reply without device_token leaves the current token in place, and one that carries
            // it replaces it.
            api.pair("123456", "tab", "Android", "0.2.0");
            assertEquals("lama", api.token());
            jawab[0] = "{\"status\":\"success\",\"device_token\":\"baru\"}";
            api.pair("123456", "tab", "Android", "0.2.0");
            assertEquals("baru", api.token());
        } finally {
            s.stop(0);
        }
        // gabung keeps the fields already in the given body: action stays lain instead of taking
        // the second argument, and copies stays 2.
        JSONObject b = Api.gabung(new JSONObject().put("action", "lain").put("copies", 2), "price");
        assertEquals("lain", b.getString("action"));
        assertEquals(2, b.getInt("copies"));
    }

    /**
     * A blank address, even one of spaces only, falls back to SERVER_BAWAAN. Any other address is
     * trimmed.
     */
    @Test public void configMemakaiBawaanBilaKosong() {
        Config c = new Config(app());
        assertEquals(Config.SERVER_BAWAAN, c.serverUrl());
        c.setServerUrl("   ");
        assertEquals(Config.SERVER_BAWAAN, c.serverUrl());
        c.setServerUrl(" http://booth.lokal/ ");
        assertEquals("http://booth.lokal/", c.serverUrl());
        // A setting saved under the key server_url is kept apart from the server address, which
        // does not change.
        c.simpanSetelan("server_url", "lain");
        assertEquals("http://booth.lokal/", c.serverUrl());
        assertEquals("lain", c.setelan("server_url", null));
        assertEquals("b", c.setelan("tak_ada", "b"));
        c.simpanSetelan("jeda", "5");
        assertEquals(5, c.setelanInt("jeda", 3));
        // setelanInt returns the default when the stored text is not a number.
        c.simpanSetelan("jeda", "lima");
        assertEquals(3, c.setelanInt("jeda", 3));

        // A null device name reads back as an empty string. A saved token counts as paired, and
        // forgetting the device resets deviceId to 0.
        c.simpanPerangkat("tok", 4, null);
        assertEquals("", c.deviceName());
        assertTrue(c.sudahDipasangkan());
        c.lupakanPerangkat();
        assertFalse(c.sudahDipasangkan());
        assertEquals(0, c.deviceId());
    }

    @Test public void tataLetakKanvasDanSlot() {
        // Unknown or null layout keys fall back to kolase, so poster gets the kolase canvas of 600
        // by 1800 and 3 shots.
        assertEquals("kolase", TataLetak.sah(null));
        assertEquals("kolase", TataLetak.sah("poster"));
        assertArrayEquals(new int[]{675, 2400}, TataLetak.kanvas("receipt"));
        assertArrayEquals(new int[]{1200, 1800}, TataLetak.kanvas("flipbook"));
        assertArrayEquals(new int[]{600, 1800}, TataLetak.kanvas("poster"));
        assertEquals(4, TataLetak.jepretanBawaan("receipt"));
        assertEquals(3, TataLetak.jepretanBawaan("newspaper"));
        assertEquals(3, TataLetak.jepretanBawaan("poster"));

        // Jumlah bawaan: rancangan tetap.
        assertEquals(0.345, TataLetak.slots("kolase", 3).get(1).y, 1e-9);
        // Selain itu: tumpukan generik dengan tinggi dibagi rata.
        List<TataLetak.Slot> tumpuk = TataLetak.slots("kolase", 4);
        assertEquals(4, tumpuk.size());
        assertEquals(0.20125, tumpuk.get(0).h, 1e-9);
        assertEquals(0.04 + 0.20125 + 0.025, tumpuk.get(1).y, 1e-9);
        // A count of 0 still gives one slot, and a count of 12 is held to 8.
        assertEquals(1, TataLetak.slots("kolase", 0).size());
        assertEquals(8, TataLetak.slots("kolase", 12).size());
        // Foto utama lalu kisi 3+1; baris terakhir di tengah.
        List<TataLetak.Slot> koran = TataLetak.slots("newspaper", 5);
        assertEquals(0.40, koran.get(0).h, 1e-9);
        assertEquals(0.52, koran.get(1).y, 1e-9);
        assertEquals(koran.get(2).x, koran.get(4).x, 1e-9);
        assertEquals(0.88, TataLetak.slots("flipbook", 1).get(0).h, 1e-9);
    }

    private static Bitmap polos(int w, int h, int warna) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(warna);
        return b;
    }

    @Test public void stripMemotongDanMenyusun() throws Exception {
        // potongIsi keeps the largest centred area with the slot's shape. A 4000 by 3000 image in
        // a 600 by 800 slot keeps the full height 3000 and a width of 3000 × 600 / 800 = 2250,
        // starting at (4000 − 2250) / 2 = 875.
        assertEquals(new Rect(875, 0, 3125, 3000),
                Strip.potongIsi(polos(4000, 3000, 0), new RectF(0, 0, 600, 800)));
        // A 1000 by 2000 image in a 1000 by 500 slot keeps the full width and a height of 500,
        // starting at (2000 − 500) / 2 = 750.
        assertEquals(new Rect(0, 750, 1000, 1250),
                Strip.potongIsi(polos(1000, 2000, 0), new RectF(0, 0, 1000, 500)));

        // Two photos fill three kolase slots, so the third slot shows the first photo again. The
        // sample rows 315, 864 and 1413 lie 549 pixels apart, one per slot. Row 1725, below the
        // slots, stays white when the caption is null.
        Bitmap s = Strip.susun(Arrays.asList(polos(100, 100, 0xFFFF0000), polos(100, 100, 0xFF0000FF)),
                "kolase", 3, null);
        assertEquals(0xFFFF0000, s.getPixel(300, 315));
        assertEquals(0xFF0000FF, s.getPixel(300, 864));
        assertEquals(0xFFFF0000, s.getPixel(300, 1413));
        assertEquals(0xFFFFFFFF, s.getPixel(300, 1725));
        // With no photos the receipt canvas is still 675 wide, and an empty slot is filled with a
        // grey. A caption of a single space is accepted.
        Bitmap kosong = Strip.susun(Collections.emptyList(), "receipt", 4, " ");
        assertEquals(675, kosong.getWidth());
        assertEquals(0xFFE5E4E3, kosong.getPixel(337, 330));

        // 100 000 random bytes from a fixed seed check that bacaBerkas returns the whole file byte
        // for byte.
        byte[] acak = new byte[100_000];
        new Random(1).nextBytes(acak);
        File f = File.createTempFile("berkas", ".bin");
        Files.write(f.toPath(), acak);
        assertArrayEquals(acak, Strip.bacaBerkas(f));
    }

    @Test public void tampilanAmbangDp() {
        // The results differ on the two sides of 600 dp: 600 gives 504 and 599 gives 543, so a
        // narrower screen can get a wider content width.
        assertEquals(720, Tampilan.lebarIsiDp(1280));
        assertEquals(504, Tampilan.lebarIsiDp(600));
        assertEquals(543, Tampilan.lebarIsiDp(599));
        assertEquals(240, Tampilan.lebarIsiDp(280));
        // 2 cards get 2 columns where 5 cards get 3, and a 300 dp width gets 1 column.
        assertEquals(3, Tampilan.kolomKartu(1280, 5));
        assertEquals(2, Tampilan.kolomKartu(1280, 2));
        assertEquals(1, Tampilan.kolomKartu(300, 3));
        // The smallest sizes tested give 180 dp for the start button side and 160 dp for the QR
        // side.
        assertEquals(420, Tampilan.sisiTombolMulaiDp(800, 1280));
        assertEquals(248, Tampilan.sisiTombolMulaiDp(400, 600));
        assertEquals(180, Tampilan.sisiTombolMulaiDp(200, 250));
        assertEquals(360, Tampilan.sisiQrDp(1280, 800));
        assertEquals(248, Tampilan.sisiQrDp(400, 700));
        assertEquals(160, Tampilan.sisiQrDp(250, 300));
        // duaKolom needs a screen that is also wider than it is tall: 800 by 800 stays in one
        // column.
        assertTrue(Tampilan.duaKolom(1280, 800));
        assertFalse(Tampilan.duaKolom(639, 500));
        assertFalse(Tampilan.duaKolom(800, 800));
        // The button height steps up at a height of 520 dp. The flag raises it from 46 and 58 dp
        // to 58 and 76 dp.
        assertEquals(58, Tampilan.tinggiTombolDp(0, 519, true));
        assertEquals(76, Tampilan.tinggiTombolDp(0, 520, true));
        assertEquals(46, Tampilan.tinggiTombolDp(0, 519, false));
        assertEquals(58, Tampilan.tinggiTombolDp(0, 520, false));
    }

    @Test public void sesiHargaDanPilihan() throws Exception {
        // The session code is S-, then eight digits, then six digits, then the device id passed
        // in, here 7.
        Sesi s = new Sesi(7);
        assertTrue(s.kode, s.kode.matches("S-\\d{8}-\\d{6}-7"));
        // rupiah groups thousands with dots and shows negative amounts as Rp 0.
        assertEquals("Rp 1.500.000", Sesi.rupiah(1_500_000));
        assertEquals("Rp 0", Sesi.rupiah(-5));
        // A discount larger than the price makes the amount due 0, not negative. lepasDiskon
        // clears the code, and the full 25 000 is due again.
        s.hargaKotor = 25_000;
        s.kodeDiskon = "GRATIS";
        s.potongan = 30_000;
        assertEquals(0, s.harusDibayar());
        s.lepasDiskon();
        assertNull(s.kodeDiskon);
        assertEquals(25_000, s.harusDibayar());
        // pilihan reports one copy even when lembar is 0, and kolase as the layout.
        s.lembar = 0;
        assertEquals(1, s.pilihan().getInt("copies"));
        assertEquals("kolase", s.pilihan().getString("layout_key"));
    }

    @Test public void qrMenolakTeksKosongDanUkuranKecil() {
        // gambar returns null for null or empty text and for a size below 32. At 32 the bitmap is
        // at least that wide.
        assertNull(Qr.gambar(null, 100));
        assertNull(Qr.gambar("", 100));
        assertNull(Qr.gambar("x", 31));
        Bitmap b = Qr.gambar("x", 32);
        assertNotNull(b);
        assertTrue(b.getWidth() >= 32);
        int hitam = 0, putih = 0;
        // Every pixel on the middle row is pure black or pure white, and both colours occur.
        for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, b.getHeight() / 2);
            if (p == 0xFF000000) hitam++;
            if (p == 0xFFFFFFFF) putih++;
        }
        assertEquals(b.getWidth(), hitam + putih);
        assertTrue(hitam > 0 && putih > 0);
    }

    @Test public void kameraBelumSiapDanVideoTerlaluKecil() throws Exception {
        // Kamera is built on a real PreviewView in a bare AppCompatActivity, so its guards can be
        // driven without a camera.
        AppCompatActivity akt = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreviewView pratinjau = new PreviewView(akt, null);
        akt.setContentView(pratinjau);
        Kamera k = new Kamera(akt, pratinjau);
        String[] pesan = new String[1];
        Kamera.HasilJepret hasil = new Kamera.HasilJepret() {
            @Override public void jadi(Bitmap foto) { pesan[0] = "jadi"; }
            @Override public void gagal(String p) { pesan[0] = p; }
        };
        // Before mulai, ambil reports failure through gagal, mulaiRekam refuses, and henti hands
        // null to its callback.
        k.ambil(hasil);
        assertEquals("Kamera belum siap.", pesan[0]);
        File video = File.createTempFile("video", ".mp4");
        assertFalse(k.mulaiRekam(akt, video));
        File[] jadi = {video};
        k.henti(video, f -> jadi[0] = f);
        assertNull(jadi[0]);

        // maju(0) runs the posted start work. After mulai with false, recording is refused. After
        // mulai with true, one recording can start, and a second start while it runs is refused.
        k.mulai(false, null, hasil);
        maju(0);
        assertFalse(k.mulaiRekam(akt, video));
        k.mulai(true, null, hasil);
        maju(0);
        assertTrue(k.mulaiRekam(akt, video));
        assertFalse(k.mulaiRekam(akt, video));
        jadi[0] = video;
        k.henti(video, f -> jadi[0] = f);  // belum ada bingkai: berkas ≤ 1 KiB
        // After 900 ms the callback has received null, so a recording that stayed this small is
        // not handed on.
        maju(900);
        assertNull(jadi[0]);
        // After berhenti the camera reports that it is not ready again.
        k.berhenti();
        k.ambil(hasil);
        assertEquals("Kamera belum siap.", pesan[0]);

        // A 40 by 20 JPEG with a rotation of 90 comes back 20 by 40, so keBitmap turns the image
        // by the rotation in ImageInfo.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        polos(40, 20, 0xFF00FF00).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ByteBuffer data = ByteBuffer.wrap(jpeg.toByteArray());
        ImageInfo putar = () -> 90;
        Bitmap tegak = Kamera.keBitmap(new ImageProxy() {
            @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[]{() -> data}; }
            @Override public ImageInfo getImageInfo() { return putar; }
            @Override public void close() { }
        });
        assertEquals(20, tegak.getWidth());
        assertEquals(40, tegak.getHeight());
    }
}
