package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's camera provider and the tablet's camera device (stubs/): CameraX drives
 * a real camera, which Robolectric does not have. The device is not rebuilt: the camera that is
 * bound makes plain 1280x720 JPEG frames of its own, each in its own colour with its number on
 * it, so a composed strip shows which shot went where, and hands each frame to every use case
 * bound with it (the preview shows it, a recording writes it).
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider SATU = new ProcessCameraProvider();

    private final List<UseCase> terikat = new ArrayList<>();
    private CameraSelector lensa;
    private int jepretan;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(SATU);
    }

    /** The lifecycle owner is not watched: use cases stay bound until unbindAll. */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
                                             UseCase... useCases) {
        lensa = selector;
        for (UseCase u : useCases) {
            u.kamera = this;
            terikat.add(u);
        }
        serahkan(bingkai(jepretan));
    }

    public synchronized void unbindAll() {
        for (UseCase u : terikat) u.kamera = null;
        terikat.clear();
    }

    /** Takes the next frame, hands it to every bound use case and returns it as JPEG. */
    public synchronized byte[] ambilBingkai() {
        return serahkan(bingkai(++jepretan));
    }

    private byte[] serahkan(Bitmap bmp) {
        ByteArrayOutputStream keluar = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, keluar);
        byte[] jpeg = keluar.toByteArray();
        for (UseCase u : terikat) u.terimaBingkai(bmp, jpeg);
        return jpeg;
    }

    private Bitmap bingkai(int nomor) {
        Bitmap bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.HSVToColor(new float[]{(nomor * 67) % 360, 0.45f, 0.95f}));
        Paint teks = new Paint(Paint.ANTI_ALIAS_FLAG);
        teks.setColor(0xFF1D1A2B);
        teks.setTextAlign(Paint.Align.CENTER);
        teks.setTextSize(320);
        c.drawText(String.valueOf(nomor), 640, 470, teks);
        teks.setTextSize(40);
        c.drawText(lensa == CameraSelector.DEFAULT_BACK_CAMERA ? "kamera belakang" : "kamera depan",
                640, 660, teks);
        return bmp;
    }
}
