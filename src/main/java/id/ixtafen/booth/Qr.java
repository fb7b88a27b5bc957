package id.ixtafen.booth;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** Pembuat QR ke Bitmap (ZXing core). */
public final class Qr {
    private Qr() {}

    /** Buat QR untuk teks. null bila gagal, teks kosong, atau ukuran < 32. */
    public static Bitmap gambar(String teks, int ukuran) {
        // Returns null before encoding when the size is below 32 px.
        if (teks == null || teks.isEmpty() || ukuran < 32) return null;
        try {
            Map<EncodeHintType, Object> h = new HashMap<>();
            h.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // Quiet zone of 2 modules around the code.
            h.put(EncodeHintType.MARGIN, 2);
            h.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matriks = new QRCodeWriter()
                    .encode(teks, BarcodeFormat.QR_CODE, ukuran, ukuran, h);
            // ZXing can return a matrix larger than ukuran when the text needs more modules, so
            // the size is read back.
            int lebar = matriks.getWidth(), tinggi = matriks.getHeight();
            int[] piksel = new int[lebar * tinggi];
            for (int y = 0; y < tinggi; y++) {
                int ofset = y * lebar;
                for (int x = 0; x < lebar; x++) {
                    // Set bits become opaque black and all others opaque white.
                    piksel[ofset + x] = matriks.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(lebar, tinggi, Bitmap.Config.ARGB_8888);
            bmp.setPixels(piksel, 0, lebar, 0, 0, lebar, tinggi);
            return bmp;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
