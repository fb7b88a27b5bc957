package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in for CameraX's preview (stubs/, see ProcessCameraProvider): shows each frame. */
public final class Preview extends UseCase {

    /** Where the preview shows the camera's current frame. */
    public interface SurfaceProvider {
        void tampilkan(Bitmap bingkai);
    }

    private volatile SurfaceProvider penyedia;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider provider) { penyedia = provider; }

    @Override public void terimaBingkai(Bitmap bingkai, byte[] jpeg) {
        SurfaceProvider p = penyedia;
        if (p != null) p.tampilkan(bingkai);
    }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
