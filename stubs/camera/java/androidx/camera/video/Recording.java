package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** Stand-in for CameraX's running recording (stubs/, see ProcessCameraProvider). */
public final class Recording {
    private final Recorder perekam;
    private final OutputStream keluar;
    private final Executor pelaksana;
    private final Consumer<VideoRecordEvent> pendengar;

    Recording(Recorder perekam, OutputStream keluar, Executor pelaksana,
              Consumer<VideoRecordEvent> pendengar) {
        this.perekam = perekam;
        this.keluar = keluar;
        this.pelaksana = pelaksana;
        this.pendengar = pendengar;
    }

    void tulis(byte[] jpeg) {
        try {
            keluar.write(jpeg);
        } catch (IOException ignored) {
            // The frame is lost; the recording goes on.
        }
    }

    /** Closes the file and sends Finalize; a second stop does nothing. */
    public void stop() {
        synchronized (perekam) {
            if (perekam.aktif != this) return;
            perekam.aktif = null;
            try {
                keluar.close();
            } catch (IOException ignored) {
                // Whatever was written stays.
            }
        }
        pelaksana.execute(() -> pendengar.accept(new VideoRecordEvent.Finalize()));
    }
}
