package androidx.camera.core;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's still capture (stubs/, see ProcessCameraProvider): each capture takes
 * the bound camera's next frame and hands it over as a JPEG, on the executor given.
 */
public final class ImageCapture extends UseCase {

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;

    private ImageCapture() {}

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            ProcessCameraProvider k = kamera;
            if (k == null) {
                callback.onError(new ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is not bound"));
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(k.ambilBingkai());
            ImageProxy.PlaneProxy bidang = () -> data;
            callback.onCaptureSuccess(new ImageProxy() {
                @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[]{bidang}; }
                // Rotation is always 0 here; CameraX reports the image's actual rotation.
                @Override public ImageInfo getImageInfo() { return () -> 0; }
                @Override public void close() {}
            });
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {}

        public void onError(ImageCaptureException exception) {}
    }

    public static final class Builder {
        /**
         * This stub ignores the mode; CameraX's builder applies it to captures.
         */
        public Builder setCaptureMode(int captureMode) { return this; }

        public ImageCapture build() { return new ImageCapture(); }
    }
}
