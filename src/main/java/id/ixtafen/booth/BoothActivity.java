/*
 * Runs a photo booth kiosk as one activity whose pages are built in code and swapped into the
 * container panggung, with the string field tahap recording which page is current. Each page
 * method sets tahap, clears panggung and rebuilds its views through pasang, so a rotation can
 * redraw the current page through bangunUlang. A self-rescheduling heartbeat reports the current
 * page to the server and applies the studio name and style list it sends back. Payment, price and
 * quote replies are checked against the session captured when the request was made, so late
 * replies are dropped. After payment, a chain of delayed calls runs the countdown, each shot, the
 * end of the video and the upload, and ends on the download page.
 */
package id.ixtafen.booth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Satu layar, beberapa tahap: TAP (siaga) → GAYA (pilih template) → BAYAR (QRIS)
 * → FOTO (kamera + strip) → HASIL (QR unduh).
 *
 * Susunan halaman mengikuti {@link Tampilan}. Saat rotasi, halaman dipulihkan
 * dari variabel `tahap`. Server boleh mengirim daftar `layouts` untuk gaya template.
 */
public class BoothActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in mulaiFoto and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MINTA_KAMERA = 11;
    /**
     * Starting value of every countdown. hitungMundur steps down once per 1000 ms, so each shot
     * fires about 3 s after its count begins.
     */
    private static final int HITUNG_MUNDUR = 3;
    /**
     * The next heartbeat is scheduled right after the previous one is sent, not after its reply
     * arrives.
     */
    private static final long DETAK_MS = 5_000;

    private Config cfg;
    private Api api;
    /**
     * Stays null when onCreate leaves early for an unpaired device, which is why onDestroy checks
     * it before stopping.
     */
    private Kamera kamera;

    // ── Elemen tetap di layar ──
    private PreviewView pratinjau;
    /**
     * Shown and hidden together with the preview by modeKamera.
     */
    private View tirai;
    /**
     * The single container that holds the current page; pasang empties it before adding new
     * content.
     */
    private FrameLayout panggung;
    private TextView txtStudio, txtTagline, txtDetak, txtHitung;

    // ── Keadaan ──
    private String tahap = "TAP";
    /**
     * Null while the start screen is shown. Its identity, not its contents, is what basi compares
     * to discard replies from an earlier session.
     */
    private Sesi sesi;
    /**
     * Replaced by the heartbeat's merchant or device name and also passed to Strip.susun when the
     * photo strip is composed.
     */
    private String namaStudio = "IXTAFEN";
    /**
     * Each entry is {key, title}. It is never empty, because gayaBawaan fills it first and
     * bacaGaya only replaces it with a non-empty list.
     */
    private final List<String[]> gayaTersedia = new ArrayList<>();
    /**
     * The last invoice that was drawn as a QR code. A rotation on the payment page uses it to
     * redraw the QR instead of asking for a new price. It is cleared when the invoice is paid or
     * fails, and on return to the start screen.
     */
    private JSONObject bayarTerakhir;
    /**
     * Once false, detak stops rescheduling itself, even if one run is already in flight.
     */
    private boolean detakJalan = true;
    /**
     * Status line for the payment and result pages. It survives redraws, so a later gambarBayar or
     * tampilHasil shows the last message set.
     */
    private String pesanTahap = "";
    /**
     * Null when recording did not start, so tutupSesiFoto goes straight to composing without
     * waiting for a video.
     */
    private File berkasVideo;
    private boolean membuatTagihan = false;  // permintaan tagihan sedang berjalan

    @Override protected void onCreate(Bundle simpan) {
        super.onCreate(simpan);
        cfg = new Config(this);
        // An unpaired device goes to pairing and returns before any view or field below is set, so
        // api, kamera and the views stay null.
        if (!cfg.sudahDipasangkan()) {
            startActivity(ConnectActivity.pairingUlang(this));
            finish();
            return;
        }
        // Every request in this activity goes through this client, built from the stored server
        // URL and token.
        api = new Api(cfg.serverUrl(), cfg.token());

        // Layar booth selalu menyala.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_booth);

        pratinjau = findViewById(R.id.pratinjau);
        tirai = findViewById(R.id.tirai);
        panggung = findViewById(R.id.panggung);
        txtStudio = findViewById(R.id.txtStudio);
        txtTagline = findViewById(R.id.txtTagline);
        txtDetak = findViewById(R.id.txtDetak);
        txtHitung = findViewById(R.id.txtHitung);

        // Must exist before tampilTap below, because that method stops the camera on every entry
        // to the start screen.
        kamera = new Kamera(this, pratinjau);
        // Gives the style page one entry before the first heartbeat can deliver a server list.
        gayaBawaan();
        tampilTap();
        detak.run();  // detak pertama segera, berikutnya lewat handler
    }

    @Override protected void onDestroy() {
        // Cleared before cancelling, so a heartbeat run that is already executing will not
        // schedule another one.
        detakJalan = false;
        Tugas.batal(detak);
        Tugas.batal(pollBayar);
        if (kamera != null) kamera.berhenti();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is applied again whenever the window regains focus, for example after
        // the discount dialog closes.
        if (hasFocus) ConnectActivity.layarPenuh(getWindow().getDecorView());
    }

    @Override public void onConfigurationChanged(Configuration baru) {
        super.onConfigurationChanged(baru);
        ConnectActivity.layarPenuh(getWindow().getDecorView());
        // Uses the same 92/128 countdown size rule as mulaiFoto, so the new orientation's size
        // applies even mid-session.
        txtHitung.setTextSize(lanskap() ? 92 : 128);
        bangunUlang();  // rotasi hanya mengubah susun — tahap tetap
    }

    /** Gambar ulang halaman sesuai variabel tahap (dipakai saat rotasi). */
    private void bangunUlang() {
        // A BAYAR page with a stored invoice is redrawn through tampilQris, which also restarts
        // the poll timer. Without an invoice, susunBayar asks for the price again. During an
        // upload tahap is already HASIL, so a rotation then draws the result page with the
        // composing message as its status and no QR yet.
        switch (tahap) {
            case "GAYA":  tampilGaya(); break;
            case "BAYAR": if (bayarTerakhir != null) tampilQris(bayarTerakhir);
                          else susunBayar(); break;
            case "FOTO":  /* kamera masih hidup; biarkan */ break;
            case "HASIL": tampilHasil(); break;
            default: tampilTap();
        }
    }

    // ═══ Detak ════════════════════════════════════════════════════════════

    private final Runnable detak = new Runnable() {
        @Override public void run() {
            // Sent on every run, whatever the stage, so the server sees the booth's current page
            // about every 5 s.
            kirimDetak();
            if (detakJalan) Tugas.nanti(DETAK_MS, this);
        }
    };

    private void kirimDetak() {
        JSONObject tubuh = new JSONObject();
        // A failed put only leaves a field out; the body is still sent with whatever was filled in
        // before the failure.
        try {
            tubuh.put("screen", layarUntukServer());
            tubuh.put("app_version", BuildConfig.VERSION_NAME + "-android");
            tubuh.put("os", "Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")");
            tubuh.put("hostname", Build.MODEL);
            // The session code is included only while a session exists, that is, after the start
            // tap and before the return to TAP.
            if (sesi != null) tubuh.put("session_code", sesi.kode);
        } catch (Exception ignored) { }
        // A success goes to terimaDetak. A failure marks the booth offline, and the heartbeat
        // keeps running unless the error asks for re-pairing.
        Tugas.jalan(() -> api.heartbeat(tubuh),
                this::terimaDetak,
                galat -> {
                    txtDetak.setText("● luring");
                    // Only an Api.ApiError can trigger re-pairing. The stored device is forgotten
                    // and heartbeats stop before the pairing screen opens, so no later run can
                    // report with the revoked identity.
                    if (galat instanceof Api.ApiError && ((Api.ApiError) galat).perluPairingUlang()) {
                        // Mesin ini dicabut dari pengelola: kembali ke pemasangan.
                        cfg.lupakanPerangkat();
                        detakJalan = false;
                        startActivity(ConnectActivity.pairingUlang(this));
                        finish();
                    }
                });
    }

    private void terimaDetak(JSONObject respons) {
        txtDetak.setText("● daring");
        JSONObject perangkat = respons.optJSONObject("device");
        // Without a device object the method returns before the style list is read, even if
        // content.layouts is present.
        if (perangkat == null) return;

        // The merchant name wins, the device name is the fallback, and an empty result leaves the
        // current studio name unchanged.
        String nama = perangkat.optString("merchant_name",
                perangkat.optString("device_name", ""));
        if (!nama.isEmpty() && !nama.equals(namaStudio)) {
            namaStudio = nama;
            txtStudio.setText(nama.toUpperCase());
            // Redrawn only on the idle page so the title refreshes. Redrawing a later page would
            // interrupt a session in progress.
            if ("TAP".equals(tahap)) tampilTap();  // studio baru, judul baru
        }

        JSONArray tata = perangkat.optJSONArray("layouts");
        // The style list is read from device.layouts, or from content.layouts when that is
        // missing. If neither exists, null is passed and bacaGaya keeps the current list.
        if (tata == null) {  // varian bentuk server
            JSONObject isi = respons.optJSONObject("content");
            tata = isi != null ? isi.optJSONArray("layouts") : null;
        }
        bacaGaya(tata);
    }

    /**
     * Translates the internal stage into the page name the heartbeat reports. TAP and any unknown
     * value both report TapToStartPage.
     */
    private String layarUntukServer() {
        switch (tahap) {
            case "GAYA": return "SelectLayoutPage";
            case "BAYAR": return "PaymentPage";
            case "FOTO": return "CapturePage";
            case "HASIL": return "PrintPage";
            default: return "TapToStartPage";
        }
    }

    // ═══ Sesi ═════════════════════════════════════════════════════════════

    /** Gaya bawaan sebelum server mengirim daftar `layouts`. */
    private void gayaBawaan() {
        gayaTersedia.clear();
        gayaTersedia.add(new String[]{"kolase", "Kolase & Strip"});
    }

    private void bacaGaya(JSONArray tata) {
        // A missing or empty list keeps the current styles rather than clearing them.
        if (tata == null || tata.length() == 0) return;
        List<String[]> baru = new ArrayList<>();
        for (int i = 0; i < tata.length(); i++) {
            JSONObject o = tata.optJSONObject(i);
            if (o == null) continue;
            // The key comes from key, or from layout_key when key is absent. An entry with no key,
            // or with aktif set to false, is skipped; a missing aktif counts as active.
            String key = o.optString("key", o.optString("layout_key", ""));
            if (key.isEmpty() || !o.optBoolean("aktif", true)) continue;
            // The title falls back from judul to title to the key itself.
            String judul = o.optString("judul", o.optString("title", key));
            key = TataLetak.sah(key);  // kunci dari server disahkan untuk renderer
            baru.add(new String[]{key, judul});
        }
        // If every entry was skipped, or the list matches the current one, nothing changes. This
        // keeps the heartbeat from redrawing the style page every 5 s.
        if (baru.isEmpty() || sama(baru, gayaTersedia)) return;
        gayaTersedia.clear();
        gayaTersedia.addAll(baru);
        // Only the open style page is rebuilt. Other pages pick up the new list the next time
        // tampilGaya runs.
        if ("GAYA".equals(tahap)) tampilGaya();
    }

    /**
     * Compares in order, entry by entry, on both key and title. For example, [{a,A},{b,B}] against
     * [{b,B},{a,A}] returns false, so a reordering from the server counts as a change.
     */
    private static boolean sama(List<String[]> a, List<String[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            if (!a.get(i)[0].equals(b.get(i)[0]) || !a.get(i)[1].equals(b.get(i)[1])) return false;
        return true;
    }

    /**
     * Every return to the start screen comes through here. It drops the session and its photos,
     * the invoice and the video reference, and stops the camera. A poll still pending ends by
     * itself because the stage is no longer BAYAR, and payment replies still on their way are
     * dropped (see basi).
     */
    private void tampilTap() {
        tahap = "TAP";
        if (sesi != null) { sesi.bersihkanFoto(); sesi = null; }
        bayarTerakhir = null;
        membuatTagihan = false;
        berkasVideo = null;
        pesanTahap = "";
        kamera.berhenti();
        modeKamera(false);

        LinearLayout kotak = wadah(false);
        kotak.setGravity(Gravity.CENTER);

        // Tombol mulai bulat besar.
        int sisi = Tampilan.sisiTombolMulaiDp(lebarDp(), tinggiDp());
        MaterialButton mulai = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        mulai.setText(getString(R.string.tap_mulai));
        mulai.setAllCaps(false);
        mulai.setTextSize(sisi > 300 ? 26 : 20);
        mulai.setTypeface(Typeface.DEFAULT_BOLD);
        mulai.setLetterSpacing(0.12f);
        mulai.setTextColor(warna(R.color.pg_gelap));
        // Removing the Material tint lets the ring drawable show its own colours, and the zero
        // stroke and insets make the button fill its square exactly.
        mulai.setBackgroundTintList(null);
        mulai.setBackgroundResource(R.drawable.cincin_mulai);
        mulai.setStrokeWidth(0);
        mulai.setInsetTop(0);
        mulai.setInsetBottom(0);
        LinearLayout.LayoutParams posisi = new LinearLayout.LayoutParams(dp(sisi), dp(sisi));
        posisi.gravity = Gravity.CENTER_HORIZONTAL;
        mulai.setLayoutParams(posisi);
        mulai.setOnClickListener(v -> mulaiSesi());
        kotak.addView(mulai);

        kotak.addView(ket(getString(R.string.tap_ket), dp(18)));
        pasang(kotak);
    }

    private void mulaiSesi() {
        sesi = new Sesi(cfg.deviceId());
        String kode = sesi.kode;
        // The start record is fire-and-forget: both callbacks are empty, so the style page opens
        // without waiting on or depending on the queue call.
        Tugas.jalan(() -> api.queue("start", kode, sesi.gayaKey),
                hasil -> { }, galat -> { });  // gagal diabaikan
        tampilGaya();
    }

    // ═══ Pilih gaya ═══════════════════════════════════════════════════════

    private void tampilGaya() {
        tahap = "GAYA";
        modeKamera(false);
        LinearLayout kotak = wadah(false);
        kotak.addView(judul(getString(R.string.pilih_gaya)));
        kotak.addView(ket(getString(R.string.pilih_gaya_ket), dp(6)));

        // A new row is started every kolom cards. For example, 5 styles in 3 columns give rows of
        // 3 and 2, and the two cards in the last row split the full width, so they are wider than
        // the cards above.
        int kolom = Tampilan.kolomKartu(lebarDp(), gayaTersedia.size());
        LinearLayout baris = null;
        for (int i = 0; i < gayaTersedia.size(); i++) {
            if (i % kolom == 0) {
                baris = new LinearLayout(this);
                baris.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams posisi =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                posisi.topMargin = dp(10);
                baris.setLayoutParams(posisi);
                kotak.addView(baris);
            }
            baris.addView(kartuGaya(gayaTersedia.get(i), kolom));
        }
        // Cancelling here goes through tampilTap, which drops the session that mulaiSesi created.
        kotak.addView(tombol(getString(R.string.batal), false, v -> tampilTap()));
        pasang(kotak);
    }

    private View kartuGaya(String[] g, int kolomKartu) {
        LinearLayout kartu = new LinearLayout(this);
        kartu.setOrientation(LinearLayout.VERTICAL);
        kartu.setBackgroundResource(R.drawable.kartu_kaca);
        kartu.setGravity(Gravity.CENTER);
        kartu.setPadding(dp(16), dp(22), dp(16), dp(22));
        // Zero width with weight 1 gives every card in a row an equal share of the width.
        LinearLayout.LayoutParams posisi =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        posisi.setMargins(dp(5), 0, dp(5), 0);
        kartu.setLayoutParams(posisi);

        TextView judulKartu = new TextView(this);
        judulKartu.setText(g[1]);
        judulKartu.setTextColor(warna(R.color.pg_gelap));
        // With three or more columns the title shrinks from 18 to 15 so it fits the narrower card.
        judulKartu.setTextSize(kolomKartu >= 3 ? 15 : 18);
        judulKartu.setTypeface(Typeface.DEFAULT_BOLD);
        judulKartu.setGravity(Gravity.CENTER);
        kartu.addView(judulKartu);

        TextView jepret = new TextView(this);
        jepret.setText(getString(R.string.gaya_jepretan, TataLetak.jepretanBawaan(g[0])));
        jepret.setTextColor(warna(R.color.pg_abu_teks));
        jepret.setTextSize(12);
        jepret.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pj =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        pj.topMargin = dp(4);
        jepret.setLayoutParams(pj);
        kartu.addView(jepret);

        // sesi is set here, because tahap becomes GAYA only in tampilGaya, which is first reached
        // from mulaiSesi, and tampilTap clears sesi only while leaving GAYA for TAP.
        kartu.setOnClickListener(v -> {
            sesi.gayaKey = g[0];
            sesi.gayaJudul = g[1];
            // Jumlah jepretan mengikuti bawaan gaya terpilih.
            sesi.jepretan = TataLetak.jepretanBawaan(g[0]);
            susunBayar();
        });
        return kartu;
    }

    // ═══ Bayar ════════════════════════════════════════════════════════════

    private void susunBayar() {
        tahap = "BAYAR";
        // Cleared so a rotation before a new invoice redraws the price page rather than an old QR.
        bayarTerakhir = null;
        modeKamera(false);
        pesanTahap = "";
        // The page is drawn at once without a QR and redrawn when the price reply arrives.
        gambarBayar(null);
        mintaHarga();
    }

    private void gambarBayar(Bitmap qr) {
        // Two side-by-side columns are used only when Tampilan allows it for this screen and there
        // is a QR to show. Otherwise the QR column sits above the info column, and when there is
        // no QR it stays empty.
        boolean berdua = Tampilan.duaKolom(lebarDp(), tinggiDp()) && qr != null;
        LinearLayout kotak = wadah(berdua);

        LinearLayout kolomQr = new LinearLayout(this);
        kolomQr.setOrientation(LinearLayout.VERTICAL);
        kolomQr.setGravity(Gravity.CENTER);
        kolomQr.setLayoutParams(new LinearLayout.LayoutParams(
                berdua ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, berdua ? 1f : 0f));

        LinearLayout kolomInfo = new LinearLayout(this);
        kolomInfo.setOrientation(LinearLayout.VERTICAL);
        kolomInfo.setGravity(Gravity.CENTER);
        kolomInfo.setLayoutParams(new LinearLayout.LayoutParams(
                berdua ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, berdua ? 1f : 0f));

        if (qr != null) {
            ImageView gambarQr = new ImageView(this);
            int sisi = dp(Tampilan.sisiQrDp(lebarDp(), tinggiDp()));
            LinearLayout.LayoutParams pq = new LinearLayout.LayoutParams(sisi, sisi);
            pq.gravity = Gravity.CENTER_HORIZONTAL;
            gambarQr.setLayoutParams(pq);
            gambarQr.setBackgroundResource(R.drawable.bg_kartu);
            int tepiQr = dp(12);
            gambarQr.setPadding(tepiQr, tepiQr, tepiQr, tepiQr);
            gambarQr.setImageBitmap(qr);
            kolomQr.addView(gambarQr);

            TextView petunjuk = ket(getString(R.string.bayar_scan), dp(10));
            petunjuk.setTypeface(Typeface.DEFAULT_BOLD);
            petunjuk.setTextColor(warna(R.color.pg_gelap));
            kolomQr.addView(petunjuk);
        }

        kolomInfo.addView(judul(getString(R.string.bayar_judul)));
        // nama gaya & jumlah jepretan: menegaskan "ini bayar untuk apa"
        if (sesi != null)
            kolomInfo.addView(ket(sesi.gayaJudul + " · "
                    + getString(R.string.gaya_jepretan, sesi.jepretan), dp(4)));

        TextView nilai = new TextView(this);
        // Shows the amount due from sesi.harusDibayar(), or an ellipsis when there is no session.
        nilai.setText(sesi == null ? "…" : Sesi.rupiah(sesi.harusDibayar()));
        nilai.setTextColor(warna(R.color.pg_gelap));
        nilai.setTextSize(32);
        nilai.setTypeface(Typeface.DEFAULT_BOLD);
        nilai.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pn =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        pn.topMargin = dp(10);
        nilai.setLayoutParams(pn);
        kolomInfo.addView(nilai);

        // The savings line appears only for a positive discount and shows the code, the amount
        // saved and the gross price.
        if (sesi != null && sesi.potongan > 0) {
            TextView hemat = ket(sesi.kodeDiskon + " · " + getString(R.string.hemat) + " "
                    + Sesi.rupiah(sesi.potongan) + " · "
                    + getString(R.string.dari) + " " + Sesi.rupiah(sesi.hargaKotor), dp(2));
            hemat.setTextColor(warna(R.color.pg_hijau));
            kolomInfo.addView(hemat);
        }

        // Tombol bayar & kode diskon hanya sebelum QR terbit; setelahnya tinggal "Batal".
        if (qr == null) {
            kolomInfo.addView(tombol(getString(R.string.bayar_qris), true,
                    v -> buatTagihan()));
            // One button toggles: with no code it opens the code dialog, and with a code it calls
            // sesi.lepasDiskon() and redraws so the label goes back to adding a code.
            kolomInfo.addView(tombol(
                    sesi != null && sesi.kodeDiskon != null
                            ? "✕  " + getString(R.string.lepas_kode) + " " + sesi.kodeDiskon
                            : getString(R.string.bayar_kode_diskon), false,
                    v -> { if (sesi.kodeDiskon == null) tanyaKodeDiskon();
                           else { sesi.lepasDiskon(); gambarBayar(null); } }));
        }
        // Cancel works at every point of payment: the pending poll is removed, the invoice is
        // cancelled when one exists, and tampilTap clears membuatTagihan so a create reply still
        // on its way is caught by basi.
        kolomInfo.addView(tombol(getString(R.string.batal), false, v -> {
            Tugas.batal(pollBayar);
            // paymentId is 0 before an invoice exists, and batalkanTagihan then makes no call.
            batalkanTagihan(sesi == null ? 0 : sesi.paymentId);
            tampilTap();
        }));
        kolomInfo.addView(status(pesanTahap));

        kotak.addView(kolomQr);
        kotak.addView(kolomInfo);
        pasang(kotak);
    }

    private void mintaHarga() {
        pesanTahap = getString(R.string.menghitung_harga);
        // The session is captured now so basi can tell whether the reply still belongs to the page
        // that asked for it.
        Sesi milik = sesi;
        Tugas.jalan(() -> api.paymentPrice(milik.pilihan()),
                respons -> {
                    if (basi(milik)) return;
                    // A reply without gross sets the price to 0.
                    sesi.hargaKotor = respons.optInt("gross", 0);
                    pesanTahap = "";
                    gambarBayar(null);
                },
                galat -> { if (basi(milik)) return;
                           // The error text comes from pesanGalat and stays on the redrawn price
                           // page.
                           pesanTahap = pesanGalat(galat); gambarBayar(null); });
    }

    /** A payment reply for milik is stale once the booth has left payment or that session. */
    private boolean basi(Sesi milik) {
        // For example, cancelling makes sesi null and tahap TAP, so the reply is stale. Starting a
        // new session and reaching BAYAR again also makes the reply stale, because sesi now points
        // to a different object.
        return sesi != milik || !"BAYAR".equals(tahap);
    }

    private void tanyaKodeDiskon() {
        EditText isian = new EditText(this);
        isian.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        isian.setHint(getString(R.string.kode_promo));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bayar_kode_diskon))
                .setView(isian)
                .setPositiveButton(getString(R.string.pakai), (d, w) -> {
                    // Codes are trimmed and upper-cased before sending. An empty entry closes the
                    // dialog without a request.
                    String kode = isian.getText().toString().trim().toUpperCase();
                    if (kode.isEmpty()) return;
                    pesanTahap = getString(R.string.memeriksa_kode);
                    gambarBayar(null);
                    Sesi milik = sesi;
                    // Quotes the current options with the code. The code is stored on the session
                    // only after the server accepts it.
                    Tugas.jalan(() -> api.paymentQuote(milik.pilihan(), kode),
                            respons -> {
                                if (basi(milik)) return;
                                sesi.kodeDiskon = kode;
                                sesi.potongan = respons.optInt("discount", 0);
                                // The gross price falls back to the previous value when the quote
                                // leaves it out, and the server's label becomes the status line,
                                // or empty when there is no label.
                                sesi.hargaKotor = respons.optInt("gross", sesi.hargaKotor);
                                pesanTahap = respons.optString("label", "");
                                gambarBayar(null);
                            },
                            galat -> { if (basi(milik)) return;
                                       // A rejected code goes through the same sesi.lepasDiskon()
                                       // call as the remove button, before the error text is
                                       // shown.
                                       sesi.lepasDiskon();
                                       pesanTahap = pesanGalat(galat); gambarBayar(null); });
                })
                .setNegativeButton(getString(R.string.batal), null)
                .show();
    }

    private void buatTagihan() {
        // The redrawn page still offers the pay button; a second tap would bill twice.
        if (membuatTagihan) return;
        // Set before the request and cleared by either callback when the reply is not stale;
        // tampilTap also clears it when the customer leaves.
        membuatTagihan = true;
        pesanTahap = getString(R.string.membuat_tagihan);
        gambarBayar(null);
        Sesi milik = sesi;
        Tugas.jalan(
                () -> api.paymentCreate(milik.kode, milik.pilihan(), milik.kodeDiskon),
                respons -> {
                    // Read before the stale check, so an invoice created after the customer left
                    // can still be cancelled by its id.
                    JSONObject tagihan = respons.optJSONObject("payment");
                    if (basi(milik)) {
                        // Dibatalkan saat tagihan dibuat: tagihan baru itu ikut dibatalkan.
                        batalkanTagihan(tagihan == null ? 0 : tagihan.optInt("payment_id", 0));
                        return;
                    }
                    membuatTagihan = false;
                    pesanTahap = "";
                    // A reply without a payment object keeps the price page with its buttons and
                    // shows the empty-invoice message.
                    if (tagihan == null) {
                        pesanTahap = getString(R.string.tagihan_kosong);
                        gambarBayar(null);
                        return;
                    }
                    sesi.paymentId = tagihan.optInt("payment_id", 0);
                    // The server's amount and discount win; the local amount due and discount are
                    // used only when those fields are missing.
                    sesi.dibayar = tagihan.optInt("amount", sesi.harusDibayar());
                    sesi.potongan = tagihan.optInt("discount", sesi.potongan);
                    // An invoice that is already paid skips the QR page and goes straight to the
                    // paid screen.
                    if ("paid".equals(tagihan.optString("status", ""))) {
                        // Tagihan sudah lunas: langsung jalan.
                        lunas();
                        return;
                    }
                    tampilQris(tagihan);
                },
                galat -> { if (basi(milik)) return;
                           membuatTagihan = false;
                           pesanTahap = pesanGalat(galat); gambarBayar(null); });
    }

    private void tampilQris(JSONObject tagihan) {
        // Sets the stage itself because bangunUlang also calls this method to restore the QR after
        // a rotation.
        tahap = "BAYAR";
        bayarTerakhir = tagihan;
        // Utamakan string QR; bila tak ada, pakai tautan gambar/bayar.
        Bitmap qr = Qr.gambar(tagihan.optString("qr_string", ""), 720);
        // If qr_string gives no bitmap, the image URL is tried and then the pay URL. When none
        // gives a bitmap, the page is drawn in its pre-invoice form, pay and discount buttons
        // included, while the poll below still watches this invoice.
        if (qr == null) {
            String tautan = tagihan.optString("qr_image_url",
                    tagihan.optString("pay_url", ""));
            qr = tautan.isEmpty() ? null : Qr.gambar(tautan, 720);
            if (qr == null) pesanTahap = getString(R.string.metode_tak_didukung);
        }
        // An existing message, such as the unsupported-method text, is kept; otherwise the status
        // becomes the waiting message.
        if (pesanTahap == null || pesanTahap.isEmpty())
            pesanTahap = getString(R.string.bayar_menunggu);
        gambarBayar(qr);
        // Removing any pending poll first means repeated redraws on rotation leave only one poll
        // running.
        Tugas.batal(pollBayar);
        Tugas.nanti(3000, pollBayar);
    }

    private void batalkanTagihan(int id) {
        // Ids of 0 or below make no call, and the result is ignored either way.
        if (id > 0) Tugas.jalan(() -> api.paymentCancel(id), hasil -> { }, galat -> { });
    }

    /**
     * One shared instance, so the Tugas.batal(pollBayar) calls in tampilQris, the cancel button
     * and onDestroy all target the same pending run.
     */
    private final Runnable pollBayar = new Runnable() {
        @Override public void run() { periksaPembayaran(); }
    };

    private void periksaPembayaran() {
        // The polling chain ends here once payment is left, the session is gone or there is no
        // invoice id.
        if (!"BAYAR".equals(tahap) || sesi == null || sesi.paymentId <= 0) return;
        // The id and session are captured before the request so the reply is judged against the
        // invoice it asked about.
        int id = sesi.paymentId;
        Sesi milik = sesi;
        Tugas.jalan(() -> api.paymentStatus(id),
                respons -> {
                    if (basi(milik)) return;
                    JSONObject tagihan = respons.optJSONObject("payment");
                    // A reply without a payment object gives an empty status, which falls to the
                    // retry branch.
                    String status = tagihan == null ? "" : tagihan.optString("status", "");
                    if ("paid".equals(status)) {
                        lunas();
                    } else if ("expired".equals(status) || "cancelled".equals(status)
                            || "failed".equals(status)) {
                        // A final failure ends the chain without rescheduling. The invoice is
                        // dropped and the page returns to its pre-invoice form so a new invoice
                        // can be made.
                        pesanTahap = getString(R.string.bayar_gagal, status);
                        bayarTerakhir = null;
                        gambarBayar(null);
                    } else {
                        // Any other status is checked again after 3 s; the basi check above
                        // already ended a session that has left payment.
                        Tugas.nanti(3000, pollBayar);
                    }
                },
                galat -> Tugas.nanti(4000, pollBayar));
    }

    private void lunas() {
        // tahap stays BAYAR until mulaiFoto runs after the short pause.
        sesi.lunas = true;
        bayarTerakhir = null;
        pesanTahap = getString(R.string.bayar_lunas);
        LinearLayout kotak = wadah(false);
        kotak.setGravity(Gravity.CENTER);
        TextView j = judul(getString(R.string.bayar_lunas));
        j.setTextColor(warna(R.color.pg_hijau));
        kotak.addView(j);
        kotak.addView(ket(getString(R.string.bersiap_foto), dp(8)));
        pasang(kotak);
        Tugas.nanti(1100, this::mulaiFoto);  // jeda singkat, lalu berpose
    }

    // ═══ Foto ═════════════════════════════════════════════════════════════

    private void mulaiFoto() {
        // Without camera permission the method asks for it and returns. onRequestPermissionsResult
        // calls this method again once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, MINTA_KAMERA);
            return;
        }
        tahap = "FOTO";
        modeKamera(true);
        // Emptying the stage leaves only the preview, the curtain and the countdown text on
        // screen.
        panggung.removeAllViews();
        txtHitung.setTextSize(lanskap() ? 92 : 128);
        txtHitung.setText(getString(R.string.foto_siap));

        // Video sesi direkam ke cache; bila berkas lama tak bisa dihapus, pakai nama baru.
        berkasVideo = new File(getCacheDir(), sesi.kode + "_video.mp4");
        //noinspection ResultOfMethodCallIgnored
        if (berkasVideo.exists() && !berkasVideo.delete())
            berkasVideo = new File(getCacheDir(), sesi.kode + "_" + System.currentTimeMillis() + ".mp4");
        // The runnable handed to kamera.mulai starts recording and schedules the first countdown
        // 1.2 s later. A recording that fails to start sets berkasVideo to null so the session
        // continues with photos only. Capture failures end in gagalFoto.
        kamera.mulai(true, () -> {
            if (!kamera.mulaiRekam(this, berkasVideo)) berkasVideo = null;
            Tugas.nanti(1200, () -> hitungMundur(HITUNG_MUNDUR));
        }, new Kamera.HasilJepret() {
            @Override public void jadi(Bitmap hasil) { }
            @Override public void gagal(String pesan) { gagalFoto(pesan); }
        });
    }

    @Override public void onRequestPermissionsResult(int kode, String[] izin, int[] beri) {
        super.onRequestPermissionsResult(kode, izin, beri);
        if (kode == MINTA_KAMERA) {
            // An empty result array, as for an interrupted request, is treated as a denial.
            if (beri.length > 0 && beri[0] == PackageManager.PERMISSION_GRANTED) mulaiFoto();
            else gagalFoto(getString(R.string.izin_kamera_ditolak));
        }
    }

    private void hitungMundur(int sisa) {
        // Any stage change, such as a failure that switched to HASIL, stops a countdown that is
        // still scheduled.
        if (!"FOTO".equals(tahap)) return;
        // With 3 the screen shows 3, 2 and 1 one second apart, then clears the text and shoots.
        if (sisa <= 0) {
            txtHitung.setText("");
            jepret();
            return;
        }
        txtHitung.setText(String.valueOf(sisa));
        Tugas.nanti(1000, () -> hitungMundur(sisa - 1));
    }

    private void jepret() {
        kamera.ambil(new Kamera.HasilJepret() {
            @Override public void jadi(Bitmap hasil) {
                // A photo that arrives after the stage or session has changed is dropped.
                if (!"FOTO".equals(tahap) || sesi == null) return;
                sesi.foto.add(hasil);
                txtHitung.setTextSize(lanskap() ? 48 : 64);
                // For example, the second of four shots shows "✓  2/4" in the smaller size.
                txtHitung.setText("✓  " + sesi.foto.size() + "/" + sesi.jepretan);
                // When the shot count is reached, the session closes after 700 ms. Otherwise there
                // is a 900 ms pause, then the large size is restored and the next countdown
                // starts.
                if (sesi.foto.size() >= sesi.jepretan) {
                    Tugas.nanti(700, BoothActivity.this::tutupSesiFoto);
                } else {
                    // Jeda antar-jepretan, lalu hitung mundur lagi.
                    Tugas.nanti(900, () -> {
                        txtHitung.setTextSize(lanskap() ? 92 : 128);
                        hitungMundur(HITUNG_MUNDUR);
                    });
                }
            }
            @Override public void gagal(String pesan) { gagalFoto(pesan); }
        });
    }

    private void tutupSesiFoto() {
        txtHitung.setText(getString(R.string.foto_menyusun));
        // With no recording there is nothing to finish, so the camera stops and composing starts
        // at once.
        if (berkasVideo == null) {
            kamera.berhenti();
            susunDanUnggah(null);
            return;
        }
        // Recording is ended first and the camera is stopped inside the callback, which then
        // passes the resulting file on to the upload.
        kamera.henti(berkasVideo, video -> {
            kamera.berhenti();
            susunDanUnggah(video);
        });
    }

    private void gagalFoto(String pesan) {
        // Setting HASIL makes any countdown or shot still pending stop at its FOTO check. The
        // session and its photos remain until the back button calls tampilTap.
        tahap = "HASIL";
        kamera.berhenti();
        modeKamera(false);
        LinearLayout kotak = wadah(false);
        kotak.setGravity(Gravity.CENTER);
        TextView j = judul(getString(R.string.sesi_terhenti));
        j.setTextColor(warna(R.color.pg_merah));
        kotak.addView(j);
        kotak.addView(ket(pesan, dp(8)));
        kotak.addView(tombol(getString(R.string.kembali), true, v -> tampilTap()));
        pasang(kotak);
    }

    private void susunDanUnggah(File video) {
        tahap = "HASIL";
        modeKamera(false);
        pesanTahap = getString(R.string.foto_menyusun);
        LinearLayout kotak = wadah(false);
        kotak.setGravity(Gravity.CENTER);
        kotak.addView(judul(getString(R.string.hasil_judul)));
        kotak.addView(ket(getString(R.string.foto_menyusun), dp(8)));
        pasang(kotak);

        // The upload works on a copy of the photo list and on local copies of the session fields,
        // so it does not read sesi, which tampilTap can set to null.
        List<Bitmap> salinan = new ArrayList<>(sesi.foto);
        String gaya = sesi.gayaKey, judulGaya = sesi.gayaJudul, kode = sesi.kode;
        int jepretan = sesi.jepretan;
        Tugas.jalan(() -> {
            // The strip is composed from the copied photos, the style key, the shot count and the
            // studio name, and its upload reply becomes the result of the whole job.
            byte[] paketSusunan = Strip.keJpeg(Strip.susun(salinan, gaya, jepretan, namaStudio), 88);
            JSONObject hasil = api.uploadPhoto(kode, judulGaya, paketSusunan,
                    kode + ".jpg", "frame", 0);
            // Foto satuan ikut diunggah; kegagalan tidak menghentikan sesi.
            for (int i = 0; i < salinan.size(); i++) {
                try {
                    byte[] satuan = Strip.keJpeg(salinan.get(i), 85);
                    // Single photos are numbered from 1. For example, three shots give CODE_1.jpg
                    // to CODE_3.jpg, and only an Api.ApiError is swallowed here.
                    api.uploadPhoto(kode, judulGaya, satuan,
                            kode + "_" + (i + 1) + ".jpg", "foto", i + 1);
                } catch (Api.ApiError ignored) { }
            }
            // Only a video larger than 1024 bytes is uploaded. The file is deleted after the
            // attempt whether or not it succeeded, and the flag is added to the reply only after
            // the upload call returns.
            if (video != null && video.length() > 1024) {
                try {
                    byte[] dataVideo = Strip.bacaBerkas(video);
                    api.uploadPhoto(kode, judulGaya, dataVideo,
                            kode + "_video.mp4", "video", 0);
                    hasil.put("video_terunggah", true);
                } catch (Exception ignored) {
                    // Video opsional; kegagalan diabaikan.
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    video.delete();
                }
            }
            return hasil;
        },
                respons -> {
                    // A missing download URL leaves the link empty, so the result page shows no
                    // QR.
                    sesi.tautanUnduh = respons.optString("download_url", "");
                    sesi.adaVideo = respons.optBoolean("video_terunggah", false);
                    pesanTahap = "";
                    tampilHasil();
                    // Tandai sesi selesai di antrean; gagal diabaikan.
                    Tugas.jalan(() -> api.queue("finish", kode, judulGaya),
                            hasil -> { }, galat -> { });
                },
                galat -> {
                    // After an upload error the result page is still shown, without a QR and with
                    // the error as its status.
                    pesanTahap = getString(R.string.gagal_unggah, pesanGalat(galat));
                    tampilHasil();
                });
    }

    private void tampilHasil() {
        tahap = "HASIL";
        // The link comes from the session, or is empty when there is no session or no link.
        String tautan = sesi != null && sesi.tautanUnduh != null ? sesi.tautanUnduh : "";
        Bitmap qr = tautan.isEmpty() ? null : Qr.gambar(tautan, 720);
        // Uses the same two-column rule as the payment page: both columns only when the screen
        // allows it and a QR exists.
        boolean berdua = Tampilan.duaKolom(lebarDp(), tinggiDp()) && qr != null;
        LinearLayout kotak = wadah(berdua);

        LinearLayout kolomQr = new LinearLayout(this);
        kolomQr.setOrientation(LinearLayout.VERTICAL);
        kolomQr.setGravity(Gravity.CENTER);
        kolomQr.setLayoutParams(new LinearLayout.LayoutParams(
                berdua ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, berdua ? 1f : 0f));

        LinearLayout kolomInfo = new LinearLayout(this);
        kolomInfo.setOrientation(LinearLayout.VERTICAL);
        kolomInfo.setGravity(Gravity.CENTER);
        kolomInfo.setLayoutParams(new LinearLayout.LayoutParams(
                berdua ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, berdua ? 1f : 0f));

        if (qr != null) {
            ImageView gambarQr = new ImageView(this);
            int sisi = dp(Tampilan.sisiQrDp(lebarDp(), tinggiDp()));
            LinearLayout.LayoutParams pq = new LinearLayout.LayoutParams(sisi, sisi);
            pq.gravity = Gravity.CENTER_HORIZONTAL;
            gambarQr.setLayoutParams(pq);
            gambarQr.setBackgroundResource(R.drawable.bg_kartu);
            int tepiQr = dp(12);
            gambarQr.setPadding(tepiQr, tepiQr, tepiQr, tepiQr);
            gambarQr.setImageBitmap(qr);
            kolomQr.addView(gambarQr);
        }

        kolomInfo.addView(judul(getString(R.string.hasil_judul)));
        // The caption depends on whether a QR could be drawn from the download link.
        kolomInfo.addView(ket(getString(qr != null ? R.string.hasil_ket : R.string.hasil_tanpa_qr), dp(8)));
        if (sesi != null && sesi.adaVideo) {
            TextView videoSiap = ket(getString(R.string.hasil_video), dp(4));
            videoSiap.setTextColor(warna(R.color.pg_hijau));
            kolomInfo.addView(videoSiap);
        }
        kolomInfo.addView(tombol(getString(R.string.selesai), true, v -> tampilTap()));
        // With no message set, the status shows the not-yet-printed text.
        kolomInfo.addView(status(pesanTahap.isEmpty() ? getString(R.string.belum_cetak) : pesanTahap));

        kotak.addView(kolomQr);
        kotak.addView(kolomInfo);
        pasang(kotak);
    }

    // ═══ Bantuan tampilan ═════════════════════════════════════════════════

    private void modeKamera(boolean aktif) {
        pratinjau.setVisibility(aktif ? View.VISIBLE : View.GONE);
        tirai.setVisibility(aktif ? View.VISIBLE : View.GONE);
        txtHitung.setVisibility(aktif ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the tagline's space, so the rest of the layout does not
        // move while the camera is shown.
        txtTagline.setVisibility(aktif ? View.INVISIBLE : View.VISIBLE);
    }

    private LinearLayout wadah(boolean mendatar) {
        LinearLayout kotak = new LinearLayout(this);
        kotak.setOrientation(mendatar ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        kotak.setGravity(Gravity.CENTER_VERTICAL);
        // Stacked pages use Tampilan's content width. A horizontal page uses the screen width less
        // 48 dp, capped at 980 dp: 1280 dp gives 980, and 600 dp gives 552.
        int lebar = dp(Tampilan.lebarIsiDp(lebarDp()));
        if (mendatar) lebar = Math.min(dp(lebarDp()) - dp(48), dp(980));
        FrameLayout.LayoutParams posisi =
                new FrameLayout.LayoutParams(lebar, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        kotak.setLayoutParams(posisi);
        return kotak;
    }

    private void pasang(View isi) {
        // Dropping the old views first means each page method only adds its own content.
        panggung.removeAllViews();
        // Gulir vertikal pembungkus isi: di layar kecil/portrait konten bisa lebih
        // tinggi dari panggung, jadi tombol bawah tak terpotong — cukup geser.
        // fillViewport menjaga isi tetap di tengah saat muat.
        ScrollView gulir = new ScrollView(this);
        gulir.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gulir.setFillViewport(true);
        gulir.setClipToPadding(false);
        int pinggir = dp(8);
        gulir.setPadding(pinggir, pinggir, pinggir, dp(16));
        // FrameLayout penengah: satu anak isi, gravity center = terpusat tepat.
        FrameLayout tengah = new FrameLayout(this);
        tengah.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tengah.addView(isi);
        gulir.addView(tengah);
        panggung.addView(gulir);
    }

    private TextView judul(String teks) {
        TextView t = new TextView(this);
        t.setText(teks);
        t.setTextColor(warna(R.color.pg_judul));
        // Titles are smaller in landscape. The size is fixed when the view is built, so a rotation
        // only takes effect through a rebuild.
        t.setTextSize(lanskap() ? 19 : 22);
        t.setLetterSpacing(0.18f);
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    private TextView ket(String teks, int atas) {
        TextView t = new TextView(this);
        t.setText(teks);
        t.setTextColor(warna(R.color.pg_abu_teks));
        t.setTextSize(14);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams posisi =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        posisi.topMargin = atas;
        t.setLayoutParams(posisi);
        return t;
    }

    private TextView status(String teks) {
        // A null message shows as empty text, 12 sp in size with a 14 dp top margin.
        TextView t = ket(teks == null ? "" : teks, dp(14));
        t.setTextSize(12);
        return t;
    }

    private MaterialButton tombol(String teks, boolean utama, View.OnClickListener klik) {
        MaterialButton b = new MaterialButton(this, null,
                utama ? com.google.android.material.R.attr.materialButtonStyle
                      : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(teks);
        b.setAllCaps(false);
        b.setTextSize(utama ? 19 : 15);
        // Height comes from Tampilan for this screen and button kind. A corner radius of half the
        // height gives the buttons fully rounded ends.
        int tinggi = dp(Tampilan.tinggiTombolDp(lebarDp(), tinggiDp(), utama));
        LinearLayout.LayoutParams posisi =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tinggi);
        posisi.topMargin = dp(10);
        b.setLayoutParams(posisi);
        b.setCornerRadius(tinggi / 2);
        b.setInsetTop(0);
        b.setInsetBottom(0);
        // Primary buttons are filled purple with white text; the others keep the outlined style
        // with a rim colour and a card-coloured fill.
        if (utama) {
            b.setBackgroundTintList(getResources().getColorStateList(R.color.pg_ungu, getTheme()));
            b.setTextColor(warna(R.color.putih));
        } else {
            b.setStrokeColorResource(R.color.pg_rim);
            b.setBackgroundTintList(getResources().getColorStateList(R.color.pg_kartu, getTheme()));
            b.setTextColor(warna(R.color.pg_gelap));
        }
        b.setOnClickListener(klik);
        return b;
    }

    private String pesanGalat(Exception galat) {
        // A null exception, or a null or empty message, falls back to the generic error text.
        String psn = galat == null ? null : galat.getMessage();
        return psn == null || psn.isEmpty() ? getString(R.string.galat_umum) : psn;
    }

    private int warna(int id) { return getResources().getColor(id, getTheme()); }
    private int dp(int nilai) {
        // Rounds to the nearest pixel. For example, at density 2.625, 18 dp becomes 47.25, which
        // rounds to 47 px.
        return Math.round(getResources().getDisplayMetrics().density * nilai);
    }
    private int lebarDp() {
        // Truncates to whole dp from the current display metrics, so the value changes after
        // rotation. For example, 1080 px at density 2.625 gives 411 dp.
        return (int) (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density);
    }
    private int tinggiDp() {
        return (int) (getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density);
    }
    private boolean lanskap() { return Tampilan.lanskap(lebarDp(), tinggiDp()); }
}
