package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.camera.core.Preview;

/** Stand-in for CameraX's preview view (stubs/, see ProcessCameraProvider): shows the frame. */
public class PreviewView extends ImageView {

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return bingkai -> post(() -> setImageBitmap(bingkai));
    }
}
