package androidx.camera.core;

/** Stand-in for CameraX's image info (stubs/, see ProcessCameraProvider). */
public interface ImageInfo {
    int getRotationDegrees();
}
