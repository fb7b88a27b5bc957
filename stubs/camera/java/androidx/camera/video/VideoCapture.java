/*
 * Frames reach the recorder's file as appended JPEG bytes, not as encoded video as in CameraX.
 */
package androidx.camera.video;

import android.graphics.Bitmap;

import androidx.camera.core.UseCase;

/** Stand-in for CameraX's video use case (stubs/, see ProcessCameraProvider). */
public final class VideoCapture<T extends Recorder> extends UseCase {
    private final T keluaran;

    private VideoCapture(T keluaran) { this.keluaran = keluaran; }

    public static <T extends Recorder> VideoCapture<T> withOutput(T output) {
        return new VideoCapture<>(output);
    }

    public T getOutput() { return keluaran; }

    @Override public void terimaBingkai(Bitmap bingkai, byte[] jpeg) { keluaran.tulis(jpeg); }
}
