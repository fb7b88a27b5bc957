package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.camera.lifecycle.ProcessCameraProvider;

/** Stand-in for CameraX's use case (stubs/, see ProcessCameraProvider). */
public abstract class UseCase {

    /** The stand-in camera this use case is bound to; null while unbound. */
    public ProcessCameraProvider kamera;

    /** Each frame the bound camera takes, as a bitmap and as JPEG. */
    public void terimaBingkai(Bitmap bingkai, byte[] jpeg) {}
}
