package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stand-in for CameraX's captured image (stubs/, see ProcessCameraProvider): one JPEG plane. */
public interface ImageProxy {
    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
