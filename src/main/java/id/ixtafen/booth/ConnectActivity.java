/*
 * Runs the pairing screen: a programmatic numeric keypad collects a 6-digit code, and kirim sends
 * it through Api.pair. On success it saves the returned token and identity to Config and opens
 * BoothActivity. A booth that is already paired skips the screen in onCreate. The sibuk flag
 * blocks keypad input and repeat sends while a request is pending. A long press on the server text
 * opens a dialog that rewrites the stored server URL.
 */
package id.ixtafen.booth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

/**
 * Layar pairing: kode 6 digit → {@code api_pairing.php} → token perangkat.
 * <p>
 * Tekan lama teks server untuk membuka kotak ganti URL server.
 */
public class ConnectActivity extends AppCompatActivity {

    private Config cfg;
    private TextView txtKode, txtStatus;
    private final StringBuilder kode = new StringBuilder();
    /**
     * True from the start of a pairing request until either result handler runs. tekan and kirim
     * ignore input while it is set.
     */
    private boolean sibuk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cfg = new Config(this);

        // Layar tetap menyala selama aktivitas tampil.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sudah terpasang? Langsung ke booth, tak perlu layar kode lagi.
        if (cfg.sudahDipasangkan()) {
            // Returns before setContentView, so none of the views below are created for a paired
            // booth. bukaBooth also finishes this activity.
            bukaBooth();
            return;
        }

        setContentView(R.layout.activity_connect);
        txtKode = findViewById(R.id.txtKode);
        txtStatus = findViewById(R.id.txtStatus);

        final TextView txtServer = findViewById(R.id.txtServer);
        txtServer.setText(getString(R.string.pair_server, cfg.serverUrl()));
        txtServer.setOnLongClickListener(v -> { gantiServer(txtServer); return true; });

        ((TextView) findViewById(R.id.txtVersi))
                .setText("Studio Kiosk · v" + BuildConfig.VERSION_NAME + " · " + Build.MODEL);

        bangunTombol();
        gambarKode();
    }

    /** Bangun keypad numerik secara programatik. */
    private void bangunTombol() {
        GridLayout kisi = findViewById(R.id.kisiTombol);
        String[] label = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};
        // The size is converted from dp to pixels. At density 2.0 the side is 172 px and the
        // margin is 12 px.
        int sisi = (int) (86 * getResources().getDisplayMetrics().density); // 86dp per tombol
        int margin = (int) (6 * getResources().getDisplayMetrics().density);
        for (final String lbl : label) {
            MaterialButton b = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            b.setText(lbl);
            b.setTextSize(22);
            b.setAllCaps(false);
            b.setStrokeColorResource(R.color.pg_rim);
            b.setTextColor(getResources().getColor(
                    "✓".equals(lbl) ? R.color.pg_hijau : R.color.pg_ungu, getTheme()));
            b.setBackgroundTintList(
                    getResources().getColorStateList(R.color.pg_kartu, getTheme()));
            // A radius of half the side turns each square button into a circle.
            b.setCornerRadius(sisi / 2);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = sisi;
            lp.height = sisi;
            lp.setMargins(margin, margin, margin, margin);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> tekan(lbl));
            kisi.addView(b);
        }
    }

    private void tekan(String lbl) {
        // All keys, including backspace, do nothing while a request is pending.
        if (sibuk) return;
        if ("⌫".equals(lbl)) {
            if (kode.length() > 0) kode.deleteCharAt(kode.length() - 1);
        } else if ("✓".equals(lbl)) {
            kirim();
            return;
        } else if (kode.length() < 6) {
            kode.append(lbl);
        } else {
            return;   // kode sudah penuh: digit lain tidak mengirim ulang
        }
        gambarKode();
        // Runs after ⌫ and after a digit is added, so only the digit that completes the code sends
        // it.
        if (kode.length() == 6) kirim();   // kirim otomatis saat 6 digit lengkap
    }

    /** Tampilkan kode sebagai 6 karakter berspasi; posisi kosong diisi tanda pisah. */
    private void gambarKode() {
        // With kode "12", this produces "1 2 — — — —".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            char c = i < kode.length() ? kode.charAt(i) : '—';
            s.append(c);
            if (i < 5) s.append(' ');
        }
        txtKode.setText(s.toString());
    }

    private void pesan(String msg, int warna) {
        txtStatus.setText(msg);
        txtStatus.setTextColor(warna);
        txtStatus.setGravity(Gravity.CENTER);
    }

    private void kirim() {
        // Guards against the auto-send and the ✓ key both triggering while a request is in flight.
        if (sibuk) return;
        if (kode.length() < 6) {
            pesan("Kode harus 6 angka.", getResources().getColor(R.color.pg_merah, getTheme()));
            return;
        }
        sibuk = true;
        pesan(getString(R.string.pair_menunggu), getResources().getColor(R.color.pg_abu_teks, getTheme()));
        final String sekarang = kode.toString();
        // Created with no token because pair does not need one. pair returns the new token in its
        // reply, and the handler below saves it.
        final Api api = new Api(cfg.serverUrl(), null);
        // Tugas.jalan receives the pair call, a success handler and an error handler. Both
        // handlers clear sibuk before doing anything else.
        Tugas.jalan(
                () -> api.pair(sekarang, Build.MODEL, "Android " + Build.VERSION.RELEASE,
                               BuildConfig.VERSION_NAME),
                obj -> {
                    sibuk = false;
                    String token = obj.optString("device_token", "");
                    if (token.isEmpty()) {
                        pesan("Server tidak mengirim token perangkat.",
                                getResources().getColor(R.color.pg_merah, getTheme()));
                        return;
                    }
                    // identitas bisa berada di objek "device" atau di akar respons
                    JSONObject dev = obj.optJSONObject("device");
                    // id checks device.id first, then the root device_id, then 0. The name has no
                    // root fallback: a reply with "device":{"id":5} and a root device_name saves
                    // the name as "".
                    int id = dev != null ? dev.optInt("id", obj.optInt("device_id", 0))
                                         : obj.optInt("device_id", 0);
                    String nama = dev != null ? dev.optString("device_name", "")
                                              : obj.optString("device_name", "");
                    // Saving the token here makes sudahDipasangkan true, so the next launch goes
                    // straight to the booth.
                    cfg.simpanPerangkat(token, id, nama);
                    pesan(getString(R.string.pair_berhasil),
                            getResources().getColor(R.color.pg_hijau, getTheme()));
                    // jeda singkat sebelum membuka booth
                    Tugas.nanti(700L, ConnectActivity.this::bukaBooth);
                },
                err -> {
                    sibuk = false;
                    // After a failure the entered code is cleared, so the user must type all six
                    // digits again.
                    kode.setLength(0);
                    gambarKode();
                    pesan(err.getMessage() != null ? err.getMessage() : "Pairing gagal.",
                            getResources().getColor(R.color.pg_merah, getTheme()));
                });
    }

    private void gantiServer(final TextView txtServer) {
        final EditText edt = new EditText(this);
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edt.setText(cfg.serverUrl());
        edt.setSelectAllOnFocus(true);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.server_judul))
                .setMessage(getString(R.string.server_ket))
                .setView(edt)
                .setPositiveButton(getString(R.string.simpan), (d, w) -> {
                    String url = edt.getText().toString().trim();
                    // An empty entry closes the dialog with nothing changed.
                    if (url.isEmpty()) return;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;   // tanpa skema: asumsikan HTTPS
                    }
                    cfg.setServerUrl(url);
                    // The label is re-read through cfg.serverUrl(), so it shows the trimmed, saved
                    // form.
                    txtServer.setText(getString(R.string.pair_server, cfg.serverUrl()));
                    pesan(getString(R.string.server_diganti),
                            getResources().getColor(R.color.pg_hijau, getTheme()));
                })
                .setNeutralButton(getString(R.string.server_bawaan), (d, w) -> {
                    cfg.setServerUrl(Config.SERVER_BAWAAN);
                    txtServer.setText(getString(R.string.pair_server, cfg.serverUrl()));
                })
                .setNegativeButton(getString(R.string.batal), null)
                .show();
    }

    private void bukaBooth() {
        startActivity(new Intent(this, BoothActivity.class));
        // Finishing removes the pairing screen from the back stack, so Back does not return to it.
        finish();
    }

    /** Intent ke layar pairing di task baru, menghapus task lama. */
    public static Intent pairingUlang(Context ctx) {
        // CLEAR_TASK removes every activity already in the task, so the booth screen cannot be
        // reached with Back after re-pairing.
        return new Intent(ctx, ConnectActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** Parse warna; hitam bila format tidak valid. */
    private static int warnaAman(String hex) {
        try { return Color.parseColor(hex); }
        catch (IllegalArgumentException e) { return Color.BLACK; }
    }

    // ---------------------------------------------------------- mode layar
    // Sembunyikan bilah status maupun navigasi (imersif lengket), dipasang
    // ulang setiap kali jendela mendapat fokus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) layarPenuh(getWindow().getDecorView());
    }

    /**
     * Static and depends only on the given view, so it can be applied to any window's decor view.
     */
    static void layarPenuh(View v) {
        v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
