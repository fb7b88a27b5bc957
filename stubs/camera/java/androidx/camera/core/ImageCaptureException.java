package androidx.camera.core;

/** Stand-in for CameraX's capture failure (stubs/, see ProcessCameraProvider). */
public class ImageCaptureException extends Exception {
    private final int galat;

    public ImageCaptureException(int imageCaptureError, String message) {
        super(message);
        galat = imageCaptureError;
    }

    public int getImageCaptureError() { return galat; }
}
