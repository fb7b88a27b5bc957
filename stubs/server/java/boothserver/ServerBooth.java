/*
 * Serves everything from in-memory maps. Pairing consumes a code that kodeBaru issued and returns
 * a random token; every other perangkat request needs that token in X-Device-Token or gets 401,
 * even for an unknown endpoint. Each request's handling holds the object's lock, so the four pool
 * threads process requests one at a time. Uploads of kind frame are kept and served without a
 * token under unduh/<code>.jpg. Failures come back as JSON with status error and a message.
 */
package boothserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the booth server (stubs/): the real one can't be had here. It serves the
 * {@code perangkat/*} endpoints that the app's Api calls, on 127.0.0.1 only, from the styles,
 * prices, studio name and voucher codes in a data file (stubs/server/booth.json).
 * <p>
 * Start: {@code main(port [data file])}; it prints its address and a fresh pairing code.
 * An invoice becomes paid only through {@link #lunasi}, which a test calls.
 */
public final class ServerBooth {

    private static final Pattern NAMA_BAGIAN = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService pelaksana = Executors.newFixedThreadPool(4);
    private final JSONObject data;
    private final SecureRandom acak = new SecureRandom();
    private final Set<String> kodeTerbit = new HashSet<>();
    /** Paired devices by token: id, device_name and what the last heartbeat sent. */
    private final Map<String, JSONObject> perangkat = new LinkedHashMap<>();
    /** Sessions by code: state (start / finish), layout and the size of each uploaded file. */
    private final Map<String, JSONObject> sesi = new LinkedHashMap<>();
    private final Map<String, byte[]> strip = new HashMap<>();
    private final Map<Integer, JSONObject> tagihan = new LinkedHashMap<>();

    private ServerBooth(int port, File berkasData) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(berkasData.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/perangkat/", this::layani);
        http.createContext("/unduh/", this::unduh);
        http.setExecutor(pelaksana);
        http.start();
    }

    /** Port 0 takes a free one. */
    public static ServerBooth mulai(int port, File berkasData) throws IOException, JSONException {
        return new ServerBooth(port, berkasData);
    }

    public static void main(String[] args) throws Exception {
        ServerBooth s = mulai(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "stubs/server/booth.json"));
        System.out.println("Server booth: " + s.alamat());
        System.out.println("Kode pairing: " + s.kodeBaru());
    }

    public String alamat() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void henti() {
        http.stop(0);
        pelaksana.shutdownNow();
    }

    /** Issues a fresh 6-digit pairing code, good for one pairing. */
    public synchronized String kodeBaru() {
        String kode;
        do {
            kode = String.format(Locale.US, "%06d", acak.nextInt(1_000_000));
        } while (!kodeTerbit.add(kode));
        return kode;
    }

    /** Marks a pending invoice paid: the only way an invoice gets paid. */
    public synchronized void lunasi(int paymentId) throws JSONException {
        JSONObject t = tagihan.get(paymentId);
        if (t != null && "pending".equals(t.optString("status"))) t.put("status", "paid");
    }

    /** A copy of what the server has recorded: devices, sessions and invoices. */
    public synchronized JSONObject catatan() throws JSONException {
        return new JSONObject(new JSONObject()
                .put("perangkat", new JSONArray(perangkat.values()))
                .put("sesi", new JSONObject(sesi))
                .put("tagihan", new JSONArray(tagihan.values())).toString());
    }

    // ------------------------------------------------------------- endpoints

    private void layani(HttpExchange x) throws IOException {
        int kode = 200;
        JSONObject jawab;
        try {
            String nama = x.getRequestURI().getPath().substring("/perangkat/".length());
            byte[] isi = x.getRequestBody().readAllBytes();
            synchronized (this) {
                if (nama.equals("api_pairing.php")) {
                    jawab = pairing(json(isi));
                } else {
                    JSONObject dev = perangkat.get(x.getRequestHeaders().getFirst("X-Device-Token"));
                    if (dev == null) throw new Galat(401, "Token perangkat tidak dikenal. Pasangkan ulang booth.");
                    switch (nama) {
                        case "api_upload.php":
                            jawab = unggah(multipart(x.getRequestHeaders().getFirst("Content-Type"), isi));
                            break;
                        case "api_device.php": jawab = detak(dev, json(isi)); break;
                        case "api_queue.php": jawab = antre(json(isi)); break;
                        case "api_payment.php": jawab = pembayaran(json(isi)); break;
                        default: throw new Galat(404, "Endpoint tidak dikenal: " + nama);
                    }
                }
            }
            jawab.put("status", "success");
        } catch (Galat g) {
            kode = g.kode;
            jawab = galat(g.getMessage());
        } catch (JSONException e) {
            kode = 400;
            jawab = galat("Permintaan bukan JSON yang sah.");
        }
        kirim(x, kode, "application/json; charset=utf-8", jawab.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject pairing(JSONObject b) throws Galat, JSONException {
        if (!kodeTerbit.remove(b.optString("pairing_code"))) {
            throw new Galat(400, "Kode pairing tidak dikenal atau sudah dipakai.");
        }
        byte[] acakan = new byte[16];
        acak.nextBytes(acakan);
        StringBuilder token = new StringBuilder();
        for (byte v : acakan) token.append(String.format("%02x", v));
        int id = perangkat.size() + 1;
        JSONObject dev = new JSONObject().put("id", id).put("device_name", "Booth " + id);
        perangkat.put(token.toString(), new JSONObject(dev.toString())
                .put("hostname", b.optString("hostname")).put("app_version", b.optString("app_version")));
        return new JSONObject().put("device_token", token.toString()).put("device", dev);
    }

    private JSONObject detak(JSONObject dev, JSONObject b) throws JSONException {
        dev.put("screen", b.optString("screen")).put("session_code", b.optString("session_code"))
                .put("app_version", b.optString("app_version")).put("os", b.optString("os"))
                .put("detak", dev.optInt("detak") + 1);
        JSONArray tata = new JSONArray();
        JSONArray gaya = data.getJSONArray("gaya");
        for (int i = 0; i < gaya.length(); i++) {
            JSONObject g = gaya.getJSONObject(i);
            tata.put(new JSONObject().put("key", g.getString("key")).put("judul", g.getString("judul"))
                    .put("aktif", g.optBoolean("aktif", true)));
        }
        return new JSONObject().put("device", new JSONObject().put("id", dev.getInt("id"))
                .put("device_name", dev.getString("device_name"))
                .put("merchant_name", data.optString("studio")).put("layouts", tata));
    }

    private JSONObject antre(JSONObject b) throws Galat, JSONException {
        String aksi = b.optString("action"), kode = b.optString("session_code");
        if (kode.isEmpty()) throw new Galat(400, "Kode sesi kosong.");
        if (aksi.equals("start")) sesi.put(kode, new JSONObject().put("berkas", new JSONObject()));
        else if (!aksi.equals("finish")) throw new Galat(400, "Aksi antrean tidak dikenal: " + aksi);
        else if (!sesi.containsKey(kode)) throw new Galat(404, "Sesi tidak dikenal: " + kode);
        sesi.get(kode).put("state", aksi).put("layout", b.optString("layout"));
        return new JSONObject().put("session_code", kode).put("state", aksi);
    }

    private JSONObject pembayaran(JSONObject b) throws Galat, JSONException {
        String aksi = b.optString("action"), voucher = b.optString("voucher_code");
        switch (aksi) {
            case "price":
                return new JSONObject().put("gross", kotor(b));
            case "quote": {
                int kotor = kotor(b), potongan = potongan(voucher, kotor);
                return new JSONObject().put("gross", kotor).put("discount", potongan)
                        .put("total", kotor - potongan)
                        .put("label", "Kode " + voucher + ": hemat " + rupiah(potongan));
            }
            case "create": {
                String kode = b.optString("session_code");
                // A session's pending or paid invoice is handed back instead of billing twice.
                for (JSONObject t : tagihan.values()) {
                    if (t.getString("session_code").equals(kode)
                            && !"cancelled".equals(t.getString("status"))) {
                        return new JSONObject().put("payment", t);
                    }
                }
                int kotor = kotor(b), potongan = voucher.isEmpty() ? 0 : potongan(voucher, kotor);
                int id = tagihan.size() + 1;
                JSONObject t = new JSONObject().put("payment_id", id).put("session_code", kode)
                        .put("amount", kotor - potongan).put("discount", potongan).put("status", "pending")
                        .put("qr_string", "IXTAFEN-QRIS|" + id + "|" + (kotor - potongan) + "|" + kode);
                tagihan.put(id, t);
                return new JSONObject().put("payment", t);
            }
            case "status":
                return new JSONObject().put("payment", tagihan(b));
            case "cancel": {
                JSONObject t = tagihan(b);
                if ("pending".equals(t.getString("status"))) t.put("status", "cancelled");
                return new JSONObject().put("payment", t);
            }
            default:
                throw new Galat(400, "Aksi pembayaran tidak dikenal: " + aksi);
        }
    }

    private int kotor(JSONObject b) throws Galat, JSONException {
        JSONArray gaya = data.getJSONArray("gaya");
        for (int i = 0; i < gaya.length(); i++) {
            JSONObject g = gaya.getJSONObject(i);
            if (g.getString("key").equals(b.optString("layout_key")) && g.optBoolean("aktif", true)) {
                return g.getInt("harga") * Math.max(1, b.optInt("copies", 1));
            }
        }
        throw new Galat(400, "Gaya " + b.optString("layout_key") + " tidak tersedia.");
    }

    private int potongan(String voucher, int kotor) throws Galat {
        JSONObject daftar = data.optJSONObject("voucher");
        if (daftar == null || !daftar.has(voucher)) {
            throw new Galat(400, "Kode diskon " + voucher + " tidak berlaku.");
        }
        return Math.min(kotor, daftar.optInt(voucher));
    }

    private JSONObject tagihan(JSONObject b) throws Galat {
        JSONObject t = tagihan.get(b.optInt("payment_id"));
        if (t == null) throw new Galat(404, "Tagihan tidak dikenal.");
        return t;
    }

    private JSONObject unggah(Map<String, byte[]> bagian) throws Galat, JSONException {
        String kode = teks(bagian.get("session_code")), jenis = teks(bagian.get("jenis"));
        byte[] berkas = bagian.get("photo");
        if (kode.isEmpty() || berkas == null) throw new Galat(400, "Unggahan tidak lengkap.");
        if (!sesi.containsKey(kode)) sesi.put(kode, new JSONObject().put("berkas", new JSONObject()));
        String nama = jenis.equals("foto") ? "foto_" + teks(bagian.get("urutan")) : jenis;
        sesi.get(kode).getJSONObject("berkas").put(nama, berkas.length);
        if (jenis.equals("frame")) strip.put(kode, berkas);
        return new JSONObject().put("berkas", nama).put("download_url", alamat() + "unduh/" + kode + ".jpg");
    }

    /** Serves a session's strip, the address that download_url gives. */
    private void unduh(HttpExchange x) throws IOException {
        String kode = x.getRequestURI().getPath().substring("/unduh/".length()).replaceFirst("\\.jpg$", "");
        byte[] jpeg;
        synchronized (this) { jpeg = strip.get(kode); }
        if (jpeg == null) kirim(x, 404, "text/plain; charset=utf-8", "Strip tidak ditemukan.".getBytes(StandardCharsets.UTF_8));
        else kirim(x, 200, "image/jpeg", jpeg);
    }

    // ------------------------------------------------------------- bantuan

    /** Splits a multipart/form-data body into its parts by name. */
    static Map<String, byte[]> multipart(String jenisIsi, byte[] isi) throws Galat {
        int i = jenisIsi == null ? -1 : jenisIsi.indexOf("boundary=");
        if (i < 0) throw new Galat(400, "Unggahan harus multipart/form-data.");
        String batas = "--" + jenisIsi.substring(i + "boundary=".length());
        String teks = new String(isi, StandardCharsets.ISO_8859_1);  // satu char per byte
        Map<String, byte[]> bagian = new HashMap<>();
        int pos = teks.indexOf(batas);
        while (pos >= 0 && !teks.startsWith("--", pos + batas.length())) {
            int kepala = teks.indexOf("\r\n\r\n", pos);
            int akhir = kepala < 0 ? -1 : teks.indexOf("\r\n" + batas, kepala);
            if (akhir < 0) throw new Galat(400, "Body multipart rusak.");
            Matcher m = NAMA_BAGIAN.matcher(teks.substring(pos, kepala));
            if (m.find()) bagian.put(m.group(1), Arrays.copyOfRange(isi, kepala + 4, akhir));
            pos = akhir + 2;
        }
        return bagian;
    }

    private static JSONObject json(byte[] isi) throws JSONException {
        return new JSONObject(new String(isi, StandardCharsets.UTF_8));
    }

    private static String teks(byte[] isi) { return isi == null ? "" : new String(isi, StandardCharsets.UTF_8); }

    private static String rupiah(int nominal) {
        return "Rp " + String.format(Locale.US, "%,d", nominal).replace(',', '.');
    }

    private static JSONObject galat(String pesan) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", "error").put("message", pesan);
        } catch (JSONException ignored) { }
        return o;
    }

    private static void kirim(HttpExchange x, int kode, String jenis, byte[] isi) throws IOException {
        x.getResponseHeaders().set("Content-Type", jenis);
        x.sendResponseHeaders(kode, isi.length);
        try (OutputStream o = x.getResponseBody()) { o.write(isi); }
    }

    static final class Galat extends Exception {
        final int kode;

        Galat(int kode, String pesan) {
            super(pesan);
            this.kode = kode;
        }
    }
}
