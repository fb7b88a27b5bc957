package androidx.camera.video;

/** Stand-in for CameraX's recording events (stubs/, see ProcessCameraProvider). */
public abstract class VideoRecordEvent {
    /** The recording has ended and its file is complete. */
    public static final class Finalize extends VideoRecordEvent {}
}
