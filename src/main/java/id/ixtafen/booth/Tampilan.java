package id.ixtafen.booth;

/**
 * Keputusan tata letak adaptif — murni aritmetika dp (TANPA android.*).
 * Lebar/tinggi (dalam dp) menentukan kolom/tata letak.
 */
public final class Tampilan {

    private Tampilan() {}

    /** Lebar maksimum KONTEN teks/kartu (dp). */
    public static final int ISI_MAKS_DP = 720;

    /** Lebar efektif konten (dp): lebar dikurangi padding horizontal (28/48/72dp per sisi
     *  menurut lebar), dibatasi {@link #ISI_MAKS_DP}. ≥ 240. */
    public static int lebarIsiDp(int lebarDp) {
        // Example: 1280 dp gets 72 dp per side, so 1136 is capped at 720. 500 dp gets 28 dp per
        // side, giving 444.
        int inset = lebarDp >= 900 ? 72 : lebarDp >= 600 ? 48 : 28;
        // Never below 240, even on very narrow screens: 280 dp minus 56 gives 224, which becomes
        // 240.
        return Math.max(240, Math.min(ISI_MAKS_DP, lebarDp - inset * 2));
    }

    /** Kolom kartu: satu kolom per 200dp lebar-isi, maks 4 dan maks n. */
    public static int kolomKartu(int lebarDp, int n) {
        if (n <= 1) return 1;
        // Example: a 720 dp content width gives 3 columns.
        int peluang = Math.max(1, lebarIsiDp(lebarDp) / 200); // sel ≥ 200dp pada lebar-isi
        // The result stays between 1 and 4 and is never more than n.
        return Math.max(1, Math.min(Math.min(peluang, 4), n));
    }

    /** Sisi tombol mulai (booth) dp, 62% sumbu terpendek, antara 180 dan 420. */
    public static int sisiTombolMulaiDp(int lebarDp, int tinggiDp) {
        // Example: 800x1280 gives 496, capped to 420. 400x600 gives 248.
        return Math.max(180, Math.min(420, (int) (Math.min(lebarDp, tinggiDp) * 0.62)));
    }

    /** Sisi QR dp: 52% sumbu terpendek di landscape, 62% di portrait, antara 160 dan 360. */
    public static int sisiQrDp(int lebarDp, int tinggiDp) {
        double pecahan = lanskap(lebarDp, tinggiDp) ? 0.52 : 0.62;
        // Example: landscape 1280x800 gives 416, capped to 360. Portrait 400x700 gives 248.
        return Math.max(160, Math.min(360, (int) (Math.min(lebarDp, tinggiDp) * pecahan)));
    }

    /** 2 kolom hanya bila landscape DAN lebar ≥ 640dp. */
    public static boolean duaKolom(int lebarDp, int tinggiDp) {
        // Square screens are not landscape, so they always use one column.
        return lanskap(lebarDp, tinggiDp) && lebarDp >= 640;
    }

    public static boolean lanskap(int lebarDp, int tinggiDp) {
        return lebarDp > tinggiDp;
    }

    /** Tinggi tombol dp: utama vs sekunder, lebih pendek bila tinggi < 520dp.
     *  lebarDp tak dipakai. */
    public static int tinggiTombolDp(int lebarDp, int tinggiDp, boolean utama) {
        boolean pendek = tinggiDp < 520;
        // lebarDp does not affect the result.
        return utama ? (pendek ? 58 : 76) : (pendek ? 46 : 58);
    }
}
