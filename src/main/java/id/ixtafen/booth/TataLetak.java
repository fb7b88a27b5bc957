/*
 * Computes where photos go on each photobooth layout, as slot rectangles in canvas fractions, and
 * the output canvas size in pixels. Every public entry point first normalizes the style name
 * through sah, so null or unknown names behave as "kolase". slots clamps the shot count, uses the
 * fixed design from rancangan when the count equals jepretanBawaan for that style, and otherwise
 * builds the slots with tumpuk (a vertical stack) or kisi (a grid). Each call returns a new list.
 */
package id.ixtafen.booth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Daftar area kosong (slot) tiap layout photobooth. Semua koordinat dinormalisasi (0..1).
 * Termasuk definisi kanvas keluaran.
 *
 * <p>Jumlah jepretan bisa berubah: untuk kombinasi bawaan (jepretan == jepretanBawaan) kita pakai
 * rancangan tetap; selain itu generic menyusun ulang agar pas.
 */
public final class TataLetak {

    private TataLetak() {}

    public static final class Slot {
        /**
         * Fractions of the canvas, so x = 0.06 on the 600-pixel-wide kolase canvas is 36 px.
         */
        public final double x, y, w, h; // 0..1 terhadap kanvas
        public Slot(double x, double y, double w, double h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    }

    /** Ukuran kanvas {lebar, tinggi} tiap gaya layout. */
    public static int[] kanvas(String gaya) {
        // Switching on sah's result sends null and unknown names to the 600x1800 kolase strip.
        switch (sah(gaya)) {
            case "putar360":
            case "flipbook":
            case "newspaper": return new int[]{1200, 1800};
            case "receipt":   return new int[]{675, 2400};  // strip struk sempit-panjang
            case "kolase":
            default:          return new int[]{600, 1800}; // strip tegak
        }
    }

    public static final String BAWAAN = "kolase";

    /** Jumlah jepretan bawaan per gaya (pakai rancangan bawaan bila cocok). */
    public static int jepretanBawaan(String gaya) {
        // Each count equals the number of slots rancangan lists for that style, so a default-count
        // request gets exactly that many fixed slots.
        switch (sah(gaya)) {
            case "newspaper": return 3;
            case "kolase":    return 3;
            case "receipt":   return 4;
            case "putar360":
            case "flipbook":
            default:          return 4;
        }
    }

    public static String sah(String gaya) {
        // The null check comes first because a Java switch on a null String throws
        // NullPointerException.
        if (gaya == null) return BAWAAN;
        switch (gaya) {
            case "kolase":
            case "newspaper":
            case "receipt":
            case "putar360":
            case "flipbook": return gaya;
            default:          return BAWAAN;
        }
    }

    /** Slot area kosong untuk gaya dan jumlah jepretan (1..8) yang diberikan. */
    public static List<Slot> slots(String gaya, int jumlah) {
        String g = sah(gaya);
        // Clamps the count to 1..8, so 0 becomes 1 and 12 becomes 8.
        int n = Math.max(1, Math.min(8, jumlah));

        if (n == jepretanBawaan(g)) {
            List<Slot> bawaan = rancangan(g);
            if (bawaan != null) return bawaan;
        }

        switch (g) {
            case "kolase":
                // For example, n = 4 gives each slot a height of (0.92 - 0.04 - 3 * 0.025) / 4 =
                // 0.20125.
                return tumpuk(0.04, 0.92, 0.06, 0.88, 0.025, n);

            case "receipt":
                return tumpuk(0.03, 0.935, 0.07, 0.86, 0.02, n);

            case "putar360":
            case "flipbook":
                if (n == 1) return satu(new Slot(0.05, 0.04, 0.90, 0.88));
                // Uses two columns. For example, n = 3 gives w = 0.43 and h = 0.425, with the lone
                // third slot centered in the second row.
                return kisi(0.04, 0.92, 0.05, 0.95, 2, 0.04, 0.03, n);

            // Only "newspaper" reaches this branch: one wide main photo on top, then the other n -
            // 1 in a grid of up to 3 columns. From 4 grid photos up, the main slot shrinks to 0.40
            // and the grid starts at 0.52 to leave room for a second row.
            default: {
                if (n == 1) return satu(new Slot(0.06, 0.06, 0.88, 0.86));
                int n2 = n - 1;
                int cols = Math.min(n2, 3);
                Slot utama = new Slot(0.06, 0.10, 0.88, n2 <= 3 ? 0.50 : 0.40);
                double atasKisi = n2 <= 3 ? 0.62 : 0.52;
                List<Slot> s = new ArrayList<>();
                s.add(utama);
                s.addAll(kisi(atasKisi, 0.915, 0.06, 0.94, cols, 0.03, 0.03, n2));
                return s;
            }
        }
    }

    /** Rancangan tetap untuk jumlah jepretan bawaan tiap gaya (layout bawaan). */
    private static List<Slot> rancangan(String gaya) {
        switch (gaya) {
            case "kolase":
                return daftar(new Slot(0.06, 0.04, 0.88, 0.27),
                        new Slot(0.06, 0.345, 0.88, 0.27),
                        new Slot(0.06, 0.65, 0.88, 0.27));
            case "newspaper":
                return daftar(new Slot(0.06, 0.12, 0.88, 0.50),
                        new Slot(0.06, 0.655, 0.42, 0.26),
                        new Slot(0.52, 0.655, 0.42, 0.26));
            case "receipt":
                return daftar(new Slot(0.07, 0.03, 0.86, 0.215),
                        new Slot(0.07, 0.26, 0.86, 0.215),
                        new Slot(0.07, 0.49, 0.86, 0.215),
                        new Slot(0.07, 0.72, 0.86, 0.215));
            case "putar360":
            case "flipbook":
                return daftar(new Slot(0.05, 0.04, 0.43, 0.42),
                        new Slot(0.52, 0.04, 0.43, 0.42),
                        new Slot(0.05, 0.50, 0.43, 0.42),
                        new Slot(0.52, 0.50, 0.43, 0.42));
        }
        // Reached only for a name outside the five styles.
        return null;
    }

    /** Susun n penuh lebar bertumpuk vertikal (geometri generic). */
    private static List<Slot> tumpuk(double atasNorm, double bawahNorm, double slotX, double slotW, double jarak, int n) {
        // Splits the space left after the n - 1 gaps evenly, so the last slot ends exactly at
        // bawahNorm.
        double h = (bawahNorm - atasNorm - (n - 1) * jarak) / n;
        List<Slot> s = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            s.add(new Slot(slotX, atasNorm + i * (h + jarak), slotW, h));
        }
        return s;
    }

    /** Susun n dalam grid 'cols' kolom di area (kiri,atas)-(kanan,bawah), baris terakhir di-center (geometri generic). */
    private static List<Slot> kisi(double atas, double bawah, double kiri, double kanan,
                                   int cols, double jarakX, double jarakY, int n) {
        // Ceiling division, so 5 photos in 3 columns need 2 rows.
        int rows = (n + cols - 1) / cols;
        double w = (kanan - kiri - (cols - 1) * jarakX) / cols;
        double h = (bawah - atas - (rows - 1) * jarakY) / rows;
        List<Slot> s = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int baris = i / cols;
            int kolom = i % cols;
            // Only a partially filled last row has fewer than cols cells.
            int diBaris = (baris == rows - 1 && n % cols != 0) ? n % cols : cols;
            // Shifts the row right by half of each missing cell plus its gap. With n = 3, cols =
            // 2, w = 0.43 and jarakX = 0.04, the offset is 0.235, so the third slot spans
            // 0.285..0.715, centered on 0.5.
            double offset = (cols - diBaris) * (w + jarakX) / 2.0;
            double nx = kiri + offset + kolom * (w + jarakX);
            double ny = atas + baris * (h + jarakY);
            s.add(new Slot(nx, ny, w, h));
        }
        return s;
    }

    private static List<Slot> satu(Slot t) { List<Slot> s = new ArrayList<>(); s.add(t); return s; }

    /**
     * Returns a fresh ArrayList rather than a fixed-size view of the array.
     */
    private static List<Slot> daftar(Slot... a) {
        ArrayList<Slot> s = new ArrayList<>();
        Collections.addAll(s, a);
        return s;
    }
}
