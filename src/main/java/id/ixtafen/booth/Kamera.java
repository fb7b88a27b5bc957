package id.ixtafen.booth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Pembungkus CameraX: pratinjau + jepretan + rekam video (kalau kamera mendukung). */
public class Kamera {

    public interface HasilJepret {
        void jadi(Bitmap foto);
        void gagal(String pesan);
    }

    private final LifecycleOwner pemilik;
    private final PreviewView tampilan;
    private final ExecutorService kerja = Executors.newSingleThreadExecutor();

    private ProcessCameraProvider penyedia;
    private ImageCapture jepret;
    private VideoCapture<Recorder> rekamCapture;
    private Recording rekaman;

    private boolean depan = true;
    private boolean videoDidukung = false;

    public Kamera(LifecycleOwner pemilik, PreviewView tampilan) {
        this.pemilik = pemilik;
        this.tampilan = tampilan;
    }

    /** true = lensa depan. */
    public void setKameraDepan(boolean depan) { this.depan = depan; }

    public boolean videoDidukung() { return videoDidukung; }

    /** Apakah ambil() bisa dipanggil sekarang? */
    public boolean siap() { return jepret != null; }

    /**
     * Nyalakan kamera. rekamVideo=true coba ikut rekam; kalau kamera tidak mendukung,
     * video dilewati diam-diam tanpa menggagalkan pratinjau/jepretan.
     * {@code run} dipanggil setelah kamera berhasil di-bind; {@code saatGagal} menerima
     * pesan bila kamera tidak bisa dibuka.
     */
    public void mulai(boolean rekamVideo, Runnable run, HasilJepret saatGagal) {
        ListenableFuture<ProcessCameraProvider> futur =
                ProcessCameraProvider.getInstance(tampilan.getContext());
        // Runs on the main thread once the provider is ready, so the bind and both callbacks
        // happen there.
        futur.addListener(() -> {
            try {
                penyedia = futur.get();
                Preview pratinjau = new Preview.Builder().build();
                pratinjau.setSurfaceProvider(tampilan.getSurfaceProvider());

                jepret = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();

                CameraSelector lensa = depan
                        ? CameraSelector.DEFAULT_FRONT_CAMERA
                        : CameraSelector.DEFAULT_BACK_CAMERA;

                // Clears use cases from any earlier call, so calling mulai again (for example
                // after switching lenses) starts from nothing bound.
                penyedia.unbindAll();
                // Reset before binding so a failed video bind never leaves a stale flag or capture
                // object.
                videoDidukung = false;
                rekamCapture = null;
                if (rekamVideo) {
                    try {
                        Recorder perekam = new Recorder.Builder()
                                .setQualitySelector(QualitySelector.from(Quality.HD))
                                .build();
                        rekamCapture = VideoCapture.withOutput(perekam);
                        // Binding three use cases throws if the camera cannot combine them; the
                        // catch below then falls back to preview and capture only.
                        penyedia.bindToLifecycle(pemilik, lensa, pratinjau, jepret, rekamCapture);
                        videoDidukung = true;
                    } catch (Exception abaikan) {
                        // Kamera tidak mendukung use case video tambahan — lanjut tanpa video.
                        rekamCapture = null;
                        // Unbind again so the retry starts from nothing bound.
                        penyedia.unbindAll();
                        penyedia.bindToLifecycle(pemilik, lensa, pratinjau, jepret);
                    }
                } else {
                    penyedia.bindToLifecycle(pemilik, lensa, pratinjau, jepret);
                }

                // Called only after a successful bind; any exception skips it and reaches
                // saatGagal instead.
                if (run != null) run.run();
            } catch (Exception e) {
                if (saatGagal != null) saatGagal.gagal("Kamera tablet tidak bisa dibuka: " + e.getClass().getSimpleName());
            }
        }, ContextCompat.getMainExecutor(tampilan.getContext()));
    }

    /** Lepas semua use case. */
    public void berhenti() {
        batalRekam();
        if (penyedia != null) { penyedia.unbindAll(); penyedia = null; }
        // A null jepret makes siap() false and makes ambil() fail at once.
        jepret = null;
        rekamCapture = null;
    }

    /** Jepret 1 frame di thread latar, koreksi arah putar, lalu kirim hasilnya di thread UI. */
    public void ambil(HasilJepret hasil) {
        // This failure is reported on the caller's thread, while every other result is posted to
        // the UI thread.
        if (jepret == null) { hasil.gagal("Kamera belum siap."); return; }
        // The callback runs on the single-thread executor kerja, so decoding stays off the main
        // thread.
        jepret.takePicture(kerja, new ImageCapture.OnImageCapturedCallback() {
            @Override public void onCaptureSuccess(ImageProxy proxy) {
                Bitmap bmp = null;
                try {
                    bmp = keBitmap(proxy);
                } catch (Exception ignored) {
                } finally {
                    // Closed in every case so CameraX gets the image buffer back.
                    proxy.close();
                }
                final Bitmap akhir = bmp;
                tampilan.post(() -> {
                    if (akhir == null) hasil.gagal("Jepretan gagal dibaca.");
                    else hasil.jadi(akhir);
                });
            }

            @Override public void onError(ImageCaptureException error) {
                tampilan.post(() -> hasil.gagal("Jepretan gagal: " + error.getImageCaptureError()));
            }
        });
    }

    static Bitmap keBitmap(ImageProxy proxy) {
        // Plane 0 is decoded as one compressed image; a null decode ends as "Jepretan gagal
        // dibaca."
        ByteBuffer buf = proxy.getPlanes()[0].getBuffer();
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        int putar = proxy.getImageInfo().getRotationDegrees();
        // A failed decode or zero rotation is returned as is. A 1280x720 bitmap rotated 90 comes
        // out 720x1280.
        if (bmp == null || putar == 0) return bmp;
        Matrix m = new Matrix();
        m.postRotate(putar);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    // ===== Video (best-effort) =====

    /** Mulai rekam ke file. false kalau kamera tidak punya video atau sudah merekam. */
    public boolean mulaiRekam(Context konteks, File berkas) {
        // Only one recording at a time; also false when video was not bound.
        if (rekamCapture == null || rekaman != null) return false;
        try {
            FileOutputOptions opsi = new FileOutputOptions.Builder(berkas).build();
            PendingRecording antrianRekam = rekamCapture.getOutput()
                    .prepareRecording(konteks, opsi);
            // The Finalize event arrives on the main thread and clears the reference if it still
            // points at this recording (henti clears it at once, and a new one may have started).
            final Recording[] ini = new Recording[1];
            rekaman = ini[0] = antrianRekam.start(ContextCompat.getMainExecutor(konteks), event -> {
                if (event instanceof VideoRecordEvent.Finalize && rekaman == ini[0]) {
                    // rekaman sudah selesai ditulis
                    rekaman = null;
                }
            });
            return true;
        } catch (Exception e) {
            // If start fails, no recording is left behind.
            rekaman = null;
            return false;
        }
    }

    /** Stop rekam; balikkan file kalau valid, null kalau tidak ada/terlalu kecil. */
    public void henti(File berkas, SelesaiVideo selesai) {
        // With no active recording, the callback runs immediately with null.
        if (rekaman == null) { selesai.jadi(null); return; }
        try { rekaman.stop(); } catch (Exception ignored) {}
        // Cleared right away, so mulaiRekam works again without waiting for Finalize.
        rekaman = null;
        // Beri encoder sejenak menutup file sebelum dibaca.
        tampilan.postDelayed(() -> {
            // Files of 1024 bytes or less, or a null file, count as no video.
            boolean ada = berkas != null && berkas.length() > 1024;
            selesai.jadi(ada ? berkas : null);
        }, 900);
    }

    /**
     * Stop errors are ignored; berhenti relies on this to tear down without throwing.
     */
    private void batalRekam() {
        if (rekaman != null) {
            try { rekaman.stop(); } catch (Exception ignored) {}
            rekaman = null;
        }
    }

    public interface SelesaiVideo { void jadi(File berkas); }
}
