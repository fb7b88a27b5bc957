package id.ixtafen.booth;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Status 1 sesi foto: pilihan pengunjung + foto + hasil. */
public class Sesi {

    public final String kode;            // format S-yyyyMMdd-HHmmss-<nomor>

    // Pilihan pengunjung di booth
    public String gayaKey = "kolase";    // layout_key template
    public String gayaJudul = "Kolase & Strip";
    public int jepretan = 3;             // jumlah frame foto
    public int lembar  = 1;              // jumlah lembar cetak akhir

    // Harga
    public int hargaKotor = 0;
    public int potongan = 0;             // dari kode diskon
    public String kodeDiskon = null;

    // Status
    public int dibayar = 0;
    public int paymentId = 0;
    public boolean lunas = false;

    // Hasil tangkapan
    public final List<Bitmap> foto = new ArrayList<>();   // frame foto hasil jepretan
    public String tautanUnduh = null;
    public boolean adaVideo = false;     // ada rekaman video untuk sesi ini

    /**
     * The code has one-second precision. Two sessions with the same number in the same second get
     * the same kode.
     */
    public Sesi(int nomorBooth) {
        SimpleDateFormat tgl = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat jam = new SimpleDateFormat("HHmmss", Locale.US);
        Date sekarang = new Date();
        // Uses the device's local time, for example S-20240101-093000-7.
        this.kode = String.format(Locale.US, "S-%s-%s-%d",
                tgl.format(sekarang), jam.format(sekarang), nomorBooth);
    }

    /** Pilihan pengunjung sebagai JSON (layout_key, copies). */
    public JSONObject pilihan() {
        JSONObject o = new JSONObject();
        try {
            o.put("layout_key", gayaKey);
            // copies is never below 1, even when lembar is 0 or negative.
            o.put("copies", Math.max(1, lembar));
        } catch (JSONException ignored) {}
        return o;
    }

    /** Total yang harus dibayar setelah potongan, minimal 0. */
    public int harusDibayar() { return Math.max(0, hargaKotor - potongan); }

    public void lepasDiskon() { kodeDiskon = null; potongan = 0; }

    /** Bebaskan bitmap (hemat memori tablet). */
    public void bersihkanFoto() {
        // Null and already recycled bitmaps are skipped; recycled bitmaps cannot be drawn again.
        for (Bitmap b : foto) if (b != null && !b.isRecycled()) b.recycle();
        foto.clear();
    }

    public static String rupiah(int nominal) {
        // Locale.US groups with commas, which become dots: 1500000 gives "Rp 1.500.000". Negative
        // amounts show as Rp 0.
        return "Rp " + String.format(Locale.US, "%,d", Math.max(0, nominal)).replace(',', '.');
    }
}
