package androidx.camera.video;

/** Stand-in for CameraX's video quality (stubs/, see ProcessCameraProvider). */
public final class Quality {
    public static final Quality HD = new Quality();

    private Quality() {}
}
