/*
 * Composes the final print image and provides byte helpers. susun takes the canvas size and slot
 * fractions from TataLetak, fills the canvas white, and draws each photo into its slot through
 * potongIsi's center-crop. It draws grey placeholders when there are no photos, then prints the
 * title near the bottom. The byte helpers read a whole file into memory and encode a bitmap as
 * JPEG; nothing is kept between calls.
 */
package id.ixtafen.booth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Render hasil akhir (Bitmap) dari foto + template.
 */
public final class Strip {

    private Strip() {}

    /** Susun foto ke template gaya di atas latar PUTIH, dengan judul. */
    public static Bitmap susun(List<Bitmap> foto, String gaya, int jepretan, String judul) {
        int[] ukuran = TataLetak.kanvas(gaya);
        int lebar = ukuran[0], tinggi = ukuran[1];
        List<TataLetak.Slot> slot = TataLetak.slots(gaya, jepretan);

        Bitmap kanvas = Bitmap.createBitmap(lebar, tinggi, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(kanvas);
        c.drawColor(0xFFFFFFFF); // latar putih

        Paint cat = new Paint(Paint.ANTI_ALIAS_FLAG);
        cat.setFilterBitmap(true);

        for (int i = 0; i < slot.size(); i++) {
            TataLetak.Slot s = slot.get(i);
            // Slot coordinates are fractions of the canvas, so x=0.1 on a 1200px-wide canvas
            // starts at 120px.
            RectF tujuan = new RectF((float) (s.x * lebar), (float) (s.y * tinggi),
                    (float) ((s.x + s.w) * lebar), (float) ((s.y + s.h) * tinggi));

            if (foto != null && !foto.isEmpty()) {
                // The modulo reuses photos when there are fewer than slots: 3 photos and 4 slots
                // put photo 0 in slot 3 as well.
                Bitmap sumber = foto.get(i % foto.size());
                Rect asal = potongIsi(sumber, tujuan); // center-crop, no stretch
                c.drawBitmap(sumber, asal, tujuan, cat);
            } else {
                Paint ganti = new Paint();
                ganti.setColor(0xFFE5E4E3);
                c.drawRect(tujuan, ganti);
            }
        }

        // Judul di bagian bawah kanvas.
        if (judul != null && !judul.trim().isEmpty()) {
            Paint teks = new Paint(Paint.ANTI_ALIAS_FLAG);
            teks.setColor(0xFF3A3A38);
            teks.setTextAlign(Paint.Align.CENTER);
            teks.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            // Text size and baseline scale with the canvas: 5.5% of the width, and the baseline at
            // 96.5% of the height.
            teks.setTextSize(lebar * 0.055f);
            teks.setLetterSpacing(0.18f);
            c.drawText(judul.toUpperCase(), lebar / 2f, tinggi * 0.965f, teks);
        }
        return kanvas;
    }

    /**
     * Rect sumber dengan rasio selaras rasio tujuan (center-crop), supaya
     * foto terpotong rata tanpa regang.
     */
    static Rect potongIsi(Bitmap bmp, RectF tujuan) {
        float lebar = bmp.getWidth(), tinggi = bmp.getHeight();
        float cocok = tujuan.width() / tujuan.height();
        float asal = lebar / tinggi;
        float w, h;
        // Example: a 1600x1200 source (1.33) into a 400x600 slot (0.67) gives h=1200 and w=800, so
        // x=400 and the crop is Rect(400,0,1200,1200).
        if (asal > cocok) { // sumber terlalu lebar -> potong kiri-kanan
            h = tinggi; w = h * cocok;
        } else {
            w = lebar; h = w / cocok;
        }
        int x = Math.round((lebar - w) / 2f), y = Math.round((tinggi - h) / 2f);
        return new Rect(x, y, x + Math.round(w), y + Math.round(h));
    }

    // ----- Utilitas byte -----

    public static byte[] bacaBerkas(File berkas) throws IOException {
        try (FileInputStream in = new FileInputStream(berkas)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] blok = new byte[65536];
            int n;
            while ((n = in.read(blok)) > 0) buf.write(blok, 0, n);
            return buf.toByteArray();
        }
    }

    public static byte[] keJpeg(Bitmap bmp, int mutu) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is clamped to 50..100, so 30 becomes 50 and 120 becomes 100.
        bmp.compress(Bitmap.CompressFormat.JPEG, Math.max(50, Math.min(100, mutu)), out);
        return out.toByteArray();
    }
}
