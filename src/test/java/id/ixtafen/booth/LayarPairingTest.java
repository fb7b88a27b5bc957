package id.ixtafen.booth;

import static id.ixtafen.booth.Alat.app;
import static id.ixtafen.booth.Alat.klik;
import static id.ixtafen.booth.Alat.maju;
import static id.ixtafen.booth.Alat.pilih;
import static id.ixtafen.booth.Alat.tunggu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import boothserver.ServerBooth;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: the pairing screen, started as the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayarPairingTest {

    /**
     * Rebuilt for each test, so the first device paired gets id 1, because the server numbers
     * devices as the count already paired plus one.
     */
    private ServerBooth server;

    @Before public void siap() throws Exception { server = Alat.server(); }

    @After public void henti() { server.henti(); }

    /**
     * Asserting the launch intent's target first proves the manifest makes ConnectActivity the
     * launcher, and the activity is then built from that same intent.
     */
    private static ConnectActivity buka() {
        Intent niat = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(ConnectActivity.class.getName(), niat.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectActivity.class, niat).setup().windowFocusChanged(true).get();
    }

    private static String teks(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * One klik per character, so every character must be a keypad label exactly: "12⌫" presses 1,
     * then 2, then backspace.
     */
    private static void ketik(Activity a, String tombol) {
        for (char c : tombol.toCharArray()) klik(a, String.valueOf(c));
    }

    /**
     * Robolectric removes the intent it returns from its queue, so a second call only sees a later
     * start. With no start pending it gives null.
     */
    private static String bukaan(Activity a) {
        Intent berikut = shadowOf(a).getNextStartedActivity();
        return berikut == null ? null : berikut.getComponent().getClassName();
    }

    @Test public void bukaAplikasiMenampilkanLayarPairing() {
        ConnectActivity a = buka();
        // Each untyped digit shows as a dash; at 93 the typed 1 replaces only the first one.
        assertEquals("— — — — — —", teks(a, R.id.txtKode));
        GridLayout kisi = a.findViewById(R.id.kisiTombol);
        assertEquals(3, kisi.getColumnCount());
        List<String> label = new ArrayList<>();
        for (int i = 0; i < kisi.getChildCount(); i++) label.add(((TextView) kisi.getChildAt(i)).getText().toString());
        // The 12 buttons fill 3 columns by 4 rows, with backspace left of 0 and confirm right of
        // it.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"), label);
        assertEquals("Server: " + server.alamat(), teks(a, R.id.txtServer));
        assertEquals("Studio Kiosk · v0.2.0 · " + Build.MODEL, teks(a, R.id.txtVersi));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int bilah = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking with the two bits lets other system UI flags be set without failing the test.
        assertEquals(bilah, a.getWindow().getDecorView().getSystemUiVisibility() & bilah);
    }

    @Test public void kodeEnamDigitMemasangkanLaluMembukaBooth() throws Exception {
        ConnectActivity a = buka();
        // Confirming an empty entry only shows the length message.
        klik(a, "✓");
        assertEquals("Kode harus 6 angka.", teks(a, R.id.txtStatus));
        ketik(a, "12⌫");
        assertEquals("1 — — — — —", teks(a, R.id.txtKode));
        klik(a, "⌫");
        // The two backspaces leave the entry empty, so exactly the six digits of a code the server
        // really issued are typed.
        ketik(a, server.kodeBaru());  // digit keenam langsung mengirim
        tunggu(() -> teks(a, R.id.txtStatus).equals(a.getString(R.string.pair_berhasil)));
        Config cfg = new Config(a);
        assertTrue(cfg.sudahDipasangkan());
        // Id 1 and "Booth 1" are what the fresh server assigns to its first paired device.
        assertEquals(1, cfg.deviceId());
        assertEquals("Booth 1", cfg.deviceName());
        // BoothActivity does not open right at success; it starts only after maju(700), and the
        // screen then finishes.
        assertNull(bukaan(a));
        maju(700);
        assertEquals(BoothActivity.class.getName(), bukaan(a));
        assertTrue(a.isFinishing());
    }

    @Test public void kodeDitolakAtauTanpaTokenTidakMemasangkan() throws Exception {
        ConnectActivity a = buka();
        // This test never calls kodeBaru, so "000000" is unknown and the server's 400 message is
        // shown word for word; the entry is cleared afterwards.
        ketik(a, "000000");
        tunggu(() -> teks(a, R.id.txtStatus).equals("Kode pairing tidak dikenal atau sudah dipakai."));
        assertEquals("— — — — — —", teks(a, R.id.txtKode));

        // This reply says success but carries no device_token, and the screen must report that
        // rather than pair.
        HttpServer tanpaToken = Alat.tiruan(new int[]{200}, new String[]{"{\"status\":\"success\"}"}, new AtomicInteger());
        try {
            // The stored URL is changed while the screen is open, and the next attempt goes to the
            // new address.
            new Config(a).setServerUrl(Alat.alamat(tanpaToken));
            ketik(a, "123456");
            tunggu(() -> teks(a, R.id.txtStatus).equals("Server tidak mengirim token perangkat."));
        } finally {
            tanpaToken.stop(0);
        }
        // Neither the rejected code nor the token-less reply saved a pairing or opened the booth.
        assertFalse(new Config(a).sudahDipasangkan());
        assertNull(bukaan(a));
    }

    /**
     * Long-pressing the server label opens a dialog prefilled with the stored URL in a text input
     * class. A null isi keeps that text.
     */
    private static AlertDialog dialogServer(Activity a, String isi) {
        assertTrue(a.findViewById(R.id.txtServer).performLongClick());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText isian = Alat.isian(d);
        assertEquals(new Config(a).serverUrl(), isian.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, isian.getInputType() & InputType.TYPE_MASK_CLASS);
        if (isi != null) isian.setText(isi);
        return d;
    }

    @Test public void tekanLamaServerMenggantiAlamat() {
        ConnectActivity a = buka();
        Config cfg = new Config(a);
        pilih(dialogServer(a, "  booth.lokal:8080/ "), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://booth.lokal:8080/", cfg.serverUrl());
        assertEquals("Server: https://booth.lokal:8080/", teks(a, R.id.txtServer));
        assertEquals(a.getString(R.string.server_diganti), teks(a, R.id.txtStatus));

        pilih(dialogServer(a, "http://booth.lokal/"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://booth.lokal/", cfg.serverUrl());
        pilih(dialogServer(a, "   "), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://booth.lokal/", cfg.serverUrl());

        AlertDialog batal = dialogServer(a, "lain.lokal");
        // Cancel closes the dialog and discards the typed address.
        pilih(batal, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(batal.isShowing());
        assertEquals("http://booth.lokal/", cfg.serverUrl());

        // The neutral button restores Config.SERVER_BAWAAN and refreshes the label.
        pilih(dialogServer(a, null), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Config.SERVER_BAWAAN, cfg.serverUrl());
        assertEquals("Server: " + Config.SERVER_BAWAAN, teks(a, R.id.txtServer));
    }

    @Test public void tabletTerpasangLangsungKeBooth() {
        // With a pairing already stored, the screen forwards to BoothActivity and finishes without
        // laying out the keypad, so txtKode is null.
        new Config(app()).simpanPerangkat("token-lama", 3, "Booth 3");
        ConnectActivity a = buka();
        assertEquals(BoothActivity.class.getName(), bukaan(a));
        assertTrue(a.isFinishing());
        assertNull(a.findViewById(R.id.txtKode));
    }
}
