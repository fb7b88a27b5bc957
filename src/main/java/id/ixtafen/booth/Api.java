/*
 * Sends JSON POST requests to the server's perangkat/ endpoints for pairing, heartbeat, the
 * session queue and payments, and uploads photos as multipart form data. Each public JSON method
 * builds a body and passes it to post, which writes it, reads the reply with baca and turns it
 * into a JSONObject or an ApiError with tafsir. A network or I/O failure becomes status 0, and a
 * server rejection keeps its HTTP code. The token is set in the constructor, by setToken, or by a
 * successful pair call. Every later call except pair needs that token.
 */
package id.ixtafen.booth;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klien JSON untuk endpoint {@code perangkat/*} di sisi server.
 * <p>
 * Galat jaringan, body bukan JSON, dan HTTP 4xx/5xx diringkas menjadi
 * {@link ApiError} dengan pesan Bahasa Indonesia.
 * <p>
 * Token perangkat dikirim di header {@code X-Device-Token}.
 */
public class Api {

    /**
     * Carries the Indonesian message shown to the user. The status tells a network or local
     * failure (0) apart from a server reply.
     */
    public static class ApiError extends Exception {
        /** Kode HTTP bila galat datang dari server (0 = galat jaringan atau belum dipasangkan). */
        public final int status;

        public ApiError(String msg, int status) {
            super(msg);
            this.status = status;
        }

        /** Token ditolak server → perlu pairing ulang. */
        public boolean perluPairingUlang() { return status == 401; }
    }

    /**
     * Always ends with "/", so url() can append "perangkat/<name>" directly. A null or empty
     * argument leaves just "/". That yields a malformed URL, which post reports as a connection
     * error.
     */
    private final String serverUrl;
    private String token;
    /**
     * Used for both the connect and read timeouts in post. uploadPhoto uses it only for
     * connecting.
     */
    private int timeoutMs = 8000;

    public Api(String serverUrl, String token) {
        String s = serverUrl == null ? "" : serverUrl.trim();
        if (!s.endsWith("/")) s += "/";   // penggabung URL butuh ujung "/"
        this.serverUrl = s;
        this.token = token;
    }

    public void setToken(String token) { this.token = token; }
    public String token() { return token; }

    /** URL lengkap endpoint {@code perangkat/<nama>}. */
    public String url(String nama) { return serverUrl + "perangkat/" + nama; }

    // ---------------------------------------------------------------- inti

    /**
     * POST JSON ke endpoint perangkat dan kembalikan seluruh respons JSON.
     * <p>
     * Galat jaringan dilempar sebagai {@link ApiError} — tidak ada
     * {@link IOException} yang bocor.
     *
     * @param needToken bila true, token wajib ada dan dikirim di header
     *                  {@code X-Device-Token}.
     */
    private JSONObject post(String endpoint, JSONObject body, boolean needToken) throws ApiError {
        // Fails before opening a connection, with status 0, so perluPairingUlang stays false for a
        // booth that was never paired.
        if (needToken && (token == null || token.isEmpty())) {
            throw new ApiError("Booth ini belum dipasangkan ke akun mana pun.", 0);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url(endpoint)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            if (needToken) conn.setRequestProperty("X-Device-Token", token);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body is fully serialized first, so its exact byte length can be declared and the
            // request sent unbuffered.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            int code = conn.getResponseCode();
            // For 4xx/5xx, getResponseCode succeeds and the body comes from the error stream,
            // which may be null. A null stream is read as "", and tafsir then reports it as a
            // server error with that code.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return tafsir(baca(in), code);
        } catch (IOException e) {
            // Every IOException, including a malformed URL or a timeout, collapses to status 0, so
            // callers cannot tell these causes apart.
            throw new ApiError("Tidak bisa menghubungi server. Periksa koneksi internet booth.", 0);
        } finally {
            // Runs on success and on every failure path, after the body has been read.
            if (conn != null) conn.disconnect();
        }
    }

    /** Baca seluruh body; stream null menghasilkan string kosong. */
    private static String baca(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String baris;
            while ((baris = r.readLine()) != null) sb.append(baris);
        }
        return sb.toString();
    }

    /**
     * Terjemahkan body menjadi JSON; lempar {@link ApiError} untuk amplop
     * galat server, HTTP >= 400, ataupun body bukan JSON.
     */
    static JSONObject tafsir(String body, int code) throws ApiError {
        JSONObject json;
        try {
            // A null body is treated like an empty one. Both fail to parse and take the non-JSON
            // path below.
            json = new JSONObject(body == null ? "" : body);
        } catch (JSONException e) {
            // The code-0 message applies only when a caller passes 0. For example, an HTML page
            // with code 502 becomes "Server menjawab dengan galat (502)." with status 502.
            throw new ApiError(code == 0
                    ? "Jawaban server tidak dikenali."
                    : "Server menjawab dengan galat (" + code + ").", code);
        }
        String status = json.optString("status", "");
        // A reply with HTTP 200 whose body is {"status":"error","message":"X"} still throws
        // ApiError("X", 200). A 401 with no message gives "Permintaan ditolak server (401)." and
        // perluPairingUlang() returns true.
        if (code >= 400 || "error".equals(status)) {
            String msg = json.optString("message", "");
            throw new ApiError(msg.isEmpty() ? "Permintaan ditolak server (" + code + ")." : msg, code);
        }
        return json;
    }

    // -------------------------------------------------------------- pairing

    /** Tukar kode pairing jadi token. Menyimpan token agar panggilan berikut lolos. */
    public JSONObject pair(String pairingCode, String hostname, String osInfo, String appVersion)
            throws ApiError {
        JSONObject b = new JSONObject();
        try {
            b.put("pairing_code", pairingCode);
            b.put("hostname", hostname);
            b.put("os_info", osInfo);
            b.put("app_version", appVersion);
        } catch (JSONException ignored) { /* tak mungkin */ }
        // Sent without a token, because the pairing code is what this request exchanges.
        JSONObject data = post("api_pairing.php", b, false);
        String newToken = data.optString("device_token", "");
        // An empty or missing device_token keeps the previous token. The full reply is still
        // returned, so the caller can check it.
        if (!newToken.isEmpty()) this.token = newToken;
        return data;
    }

    // ------------------------------------------------------------ heartbeat

    public JSONObject heartbeat(JSONObject identitas) throws ApiError {
        // A null identity is sent as an empty JSON object.
        return post("api_device.php", identitas == null ? new JSONObject() : identitas, true);
    }

    // --------------------------------------------------------------- sesi

    /** Permintaan ke endpoint antrean sesi booth. */
    public JSONObject queue(String action, String sessionCode, String layout) throws ApiError {
        JSONObject b = new JSONObject();
        try {
            b.put("action", action);
            b.put("session_code", sessionCode);
            b.put("layout", layout == null ? "" : layout);
        } catch (JSONException ignored) { }
        return post("api_queue.php", b, true);
    }

    // ----------------------------------------------------------- pembayaran

    /** Minta harga dari server. */
    public JSONObject paymentPrice(JSONObject b) throws ApiError {
        // Each payment call hits the same endpoint and is told apart by the "action" field.
        return post("api_payment.php", gabung(b, "price"), true);
    }

    /** Minta rincian harga beserta kode voucher. */
    public JSONObject paymentQuote(JSONObject cetak, String voucher) throws ApiError {
        JSONObject b = gabung(cetak, "quote");
        // Put after the merge, so this value replaces any voucher_code already in cetak.
        try { b.put("voucher_code", voucher == null ? "" : voucher); }
        catch (JSONException ignored) { }
        return post("api_payment.php", b, true);
    }

    /** Buat pembayaran di server untuk sesi yang diberikan. */
    public JSONObject paymentCreate(String sessionCode, JSONObject cetak, String voucher)
            throws ApiError {
        JSONObject b = gabung(cetak, "create");
        try {
            // Like the voucher below, this overrides any key of the same name copied from cetak.
            b.put("session_code", sessionCode);
            b.put("voucher_code", voucher == null ? "" : voucher);
        } catch (JSONException ignored) { }
        return post("api_payment.php", b, true);
    }

    /** Cek status pembayaran. */
    public JSONObject paymentStatus(int paymentId) throws ApiError {
        JSONObject b = new JSONObject();
        try {
            b.put("action", "status");
            b.put("payment_id", paymentId);
        } catch (JSONException ignored) { }
        return post("api_payment.php", b, true);
    }

    /** Batalkan pembayaran. */
    public JSONObject paymentCancel(int paymentId) throws ApiError {
        JSONObject b = new JSONObject();
        try {
            b.put("action", "cancel");
            b.put("payment_id", paymentId);
        } catch (JSONException ignored) { }
        return post("api_payment.php", b, true);
    }

    /** Body baru berisi field "action" lalu semua field {@code src}. */
    static JSONObject gabung(JSONObject src, String action) {
        JSONObject out = new JSONObject();
        try {
            out.put("action", action);
            if (src != null) {
                Iterator<String> it = src.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Values are copied by reference, so nested objects or arrays are shared with
                    // src.
                    out.put(k, src.get(k));
                }
            }
        } catch (JSONException ignored) { }
        return out;
    }

    // ---------------------------------------------------------------- upload

    /** Unggah satu JPEG ke endpoint upload sebagai multipart/form-data. */
    public JSONObject uploadPhoto(String sessionCode, String layout, byte[] jpeg,
                                  String filename, String jenis, int urutan) throws ApiError {
        // Repeats post's token check, because this upload builds its own connection instead of
        // going through post.
        if (token == null || token.isEmpty()) {
            throw new ApiError("Booth ini belum dipasangkan ke akun mana pun.", 0);
        }
        // A millisecond timestamp makes the boundary string for this request.
        String batas = "----PGBooth" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url("api_upload.php")).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            // Only the read wait is extended here. The connect timeout stays at timeoutMs.
            conn.setReadTimeout(60000);   // batas baca lebih longgar untuk unggahan
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Device-Token", token);
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + batas);

            // The whole multipart body, including the JPEG, is assembled in memory first so that
            // its length is known for fixed-length streaming.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(buf);
            bagian(os, batas, "session_code", sessionCode);
            bagian(os, batas, "layout", layout == null ? "" : layout);
            bagian(os, batas, "jenis", jenis);
            // Text parts come before the file part. Each one starts with a "--boundary" line.
            bagian(os, batas, "urutan", String.valueOf(urutan));
            os.writeBytes("--" + batas + "\r\n");
            os.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\""
                    + filename + "\"\r\n");
            os.writeBytes("Content-Type: image/jpeg\r\n\r\n");
            os.write(jpeg);
            // The closing boundary has a trailing "--", which ends the multipart body.
            os.writeBytes("\r\n--" + batas + "--\r\n");
            os.flush();

            byte[] body = buf.toByteArray();
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(body); }

            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // Replies are interpreted exactly as in post, so status-error envelopes and HTTP
            // errors surface the same way.
            return tafsir(baca(in), code);
        } catch (IOException e) {
            throw new ApiError("Gagal mengunggah hasil foto. Periksa koneksi internet booth.", 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Satu bagian teks dari body multipart. */
    private static void bagian(DataOutputStream os, String batas, String nama, String nilai)
            throws IOException {
        os.writeBytes("--" + batas + "\r\n");
        os.writeBytes("Content-Disposition: form-data; name=\"" + nama + "\"\r\n\r\n");
        // String.valueOf turns a null value into the text "null". The value itself is encoded as
        // UTF-8.
        os.write(String.valueOf(nilai).getBytes(StandardCharsets.UTF_8));
        os.writeBytes("\r\n");
    }
}
