package androidx.camera.video;

/** Stand-in for CameraX's quality selector (stubs/, see ProcessCameraProvider). */
public final class QualitySelector {
    private QualitySelector() {}

    public static QualitySelector from(Quality quality) { return new QualitySelector(); }
}
