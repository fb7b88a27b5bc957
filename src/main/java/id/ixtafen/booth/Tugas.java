package id.ixtafen.booth;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pembantu menjalankan kerja berat/IO di thread latar belakang dan mengembalikan hasil/error ke
 * thread UI.
 */
public final class Tugas {
    private Tugas() {}

    /**
     * At most three tasks run at once, and further ones wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public interface Kerja<T> { T jalankan() throws Exception; }
    public interface Selesai<T> { void hasil(T nilai); }
    public interface Gagal { void galat(Exception kesalahan); }

    /** Jalankan [kerja] di thread bg; [selesai] dipanggil di UI bila sukses, [gagal] bila error. */
    public static <T> void jalan(Kerja<T> kerja, Selesai<T> selesai, Gagal gagal) {
        // Only Exception subclasses reach gagal. Other Throwables go unreported.
        POOL.execute(() -> {
            try {
                T hasil = kerja.jalankan();
                // Both callbacks run on the main thread, and a null callback is skipped.
                UI.post(() -> { if (selesai != null) selesai.hasil(hasil); });
            } catch (Exception e) {
                UI.post(() -> { if (gagal != null) gagal.galat(e); });
            }
        });
    }

    /** Tunda [r] di UI thread. */
    public static void nanti(long ms, Runnable r) {
        UI.postDelayed(r, ms);
    }

    /** Batalkan tunda sebelumnya yang memuat [r]. */
    public static void batal(Runnable r) {
        // Only removes pending posts of this exact Runnable instance.
        UI.removeCallbacks(r);
    }
}
