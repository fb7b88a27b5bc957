package androidx.camera.video;

import android.content.Context;

/**
 * Stand-in for CameraX's recorder (stubs/, see ProcessCameraProvider): while a recording runs,
 * each frame the camera takes is written to its file.
 */
public final class Recorder {
    Recording aktif;

    private Recorder() {}

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(this, options.berkas);
    }

    synchronized void tulis(byte[] jpeg) {
        if (aktif != null) aktif.tulis(jpeg);
    }

    public static final class Builder {
        public Builder setQualitySelector(QualitySelector selector) { return this; }

        public Recorder build() { return new Recorder(); }
    }
}
