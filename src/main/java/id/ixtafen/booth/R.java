package id.ixtafen.booth;

public final class R {
    private R() {}

    public static final class drawable {
        public static int latar_booth = 2131165343;
        public static int cincin_mulai = 2131165317;
        public static int kartu_kaca = 2131165342;
        public static int bg_kartu = 2131165305;
        public static int bg_pil = 2131165307;
        public static int bg_tirai = 2131165308;
        public static int bg_latar = 2131165306;
        public static int pil_garis = 2131165416;
        public static int pil_isi = 2131165417;
        private drawable() {}
    }

    public static final class id {
        public static int panggung = 2131231067;
        public static int txtStudio = 2131231213;
        public static int txtTagline = 2131231214;
        public static int txtKode = 2131231210;
        public static int txtHitung = 2131231209;
        public static int txtDetak = 2131231208;
        public static int bar = 2131230808;
        public static int txtStatus = 2131231212;
        public static int kisiTombol = 2131230957;
        public static int tirai = 2131231189;
        public static int pratinjau = 2131231082;
        public static int akar = 2131230791;
        public static int txtServer = 2131231211;
        public static int txtVersi = 2131231215;
        private id() {}
    }

    public static final class layout {
        public static int activity_booth = 2131427356;
        public static int activity_connect = 2131427357;
        private layout() {}
    }

    public static final class color {
        public static int pg_latar = 2131034868;
        public static int pg_latar_bawah = 2131034869;
        public static int pg_kartu = 2131034867;
        public static int pg_rim = 2131034871;
        public static int pg_judul = 2131034866;
        public static int pg_abu_teks = 2131034863;
        public static int pg_ungu = 2131034872;
        public static int pg_merah = 2131034870;
        public static int pg_hijau = 2131034865;
        public static int pg_gelap = 2131034864;
        public static int putih = 2131034881;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int gaya_jepretan = 2131689539;
        public static int tap_mulai = 2131689685;
        public static int tap_ket = 2131689684;
        public static int selesai = 2131689673;
        public static int hasil_judul = 2131689540;
        public static int hasil_ket = 2131689541;
        public static int hasil_tanpa_qr = 2131689542;
        public static int belum_cetak = 2131689510;
        public static int sesi_terhenti = 2131689678;
        public static int bersiap_foto = 2131689511;
        public static int hasil_video = 2131689543;
        public static int foto_menyusun = 2131689535;
        public static int foto_siap = 2131689536;
        public static int gagal_unggah = 2131689537;
        public static int simpan = 2131689681;
        public static int pilih_gaya = 2131689667;
        public static int lepas_kode = 2131689551;
        public static int pair_berhasil = 2131689656;
        public static int pilih_gaya_ket = 2131689668;
        public static int bayar_qris = 2131689508;
        public static int bayar_scan = 2131689509;
        public static int bayar_kode_diskon = 2131689505;
        public static int bayar_lunas = 2131689506;
        public static int bayar_gagal = 2131689503;
        public static int hemat = 2131689544;
        public static int menghitung_harga = 2131689592;
        public static int memeriksa_kode = 2131689591;
        public static int membuat_tagihan = 2131689590;
        public static int pakai = 2131689661;
        public static int kode_promo = 2131689550;
        public static int server_judul = 2131689676;
        public static int server_ket = 2131689677;
        public static int server_bawaan = 2131689674;
        public static int pair_judul = 2131689657;
        public static int pair_petunjuk = 2131689659;
        public static int pair_menunggu = 2131689658;
        public static int bayar_judul = 2131689504;
        public static int bayar_menunggu = 2131689507;
        public static int izin_kamera_ditolak = 2131689548;
        public static int metode_tak_didukung = 2131689593;
        public static int batal = 2131689502;
        public static int dari = 2131689529;
        public static int kembali = 2131689549;
        public static int pair_server = 2131689660;
        public static int server_diganti = 2131689675;
        public static int galat_umum = 2131689538;
        public static int tagihan_kosong = 2131689683;
        private string() {}
    }

    public static final class style {
        public static int Theme_IxtaFenBooth = 2131755636;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }
}
