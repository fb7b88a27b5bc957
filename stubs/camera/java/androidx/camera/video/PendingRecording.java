package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;

/** Stand-in for CameraX's prepared recording (stubs/, see ProcessCameraProvider). */
public final class PendingRecording {
    private final Recorder perekam;
    private final File berkas;

    PendingRecording(Recorder perekam, File berkas) {
        this.perekam = perekam;
        this.berkas = berkas;
    }

    /** Opens the file; events reach the listener on the executor given. */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        try {
            synchronized (perekam) {
                perekam.aktif = new Recording(perekam, new FileOutputStream(berkas), executor, listener);
                return perekam.aktif;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
