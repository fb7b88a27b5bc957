/*
 * Keeps the server address, the pairing identity (token, device id, name) and free-form string
 * settings in one private SharedPreferences file. Getters return defaults when nothing is stored,
 * and writes use apply(). ConnectActivity reads serverUrl() and sudahDipasangkan() and writes the
 * identity after pairing succeeds.
 */
package id.ixtafen.booth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tempat penyimpanan kecil berbasis SharedPreferences untuk setelan booth
 * dan identitas pairing. Getter mengembalikan nilai bawaan bila preference
 * belum terisi.
 */
public class Config {
    private static final String BERKAS = "ixtafen_booth";
    public static final String SERVER_BAWAAN = "https://booth-server.example/";

    private final SharedPreferences prefs;

    public Config(Context ctx) {
        // Opened through the application context, so the preferences do not depend on the lifetime
        // of the passed context.
        prefs = ctx.getApplicationContext().getSharedPreferences(BERKAS, Context.MODE_PRIVATE);
    }

    // -------------------------------------------------------------- server

    /** Alamat server; alamat bawaan bila belum diisi atau kosong. */
    public String serverUrl() {
        String v = prefs.getString("server_url", SERVER_BAWAAN);
        // Whitespace-only values also fall back to the default. setServerUrl stores its argument
        // untrimmed, so trimming happens only on read.
        return (v == null || v.trim().isEmpty()) ? SERVER_BAWAAN : v.trim();
    }

    public void setServerUrl(String url) {
        prefs.edit().putString("server_url", url).apply();
    }

    // -------------------------------------------------------------- pairing

    /** Token perangkat; null jika belum pairing. */
    public String token() { return prefs.getString("device_token", null); }

    public int deviceId() { return prefs.getInt("device_id", 0); }

    public String deviceName() { return prefs.getString("device_name", ""); }

    public void simpanPerangkat(String token, int deviceId, String deviceName) {
        // The three values are written in a single editor, so they are applied together.
        prefs.edit()
                .putString("device_token", token)
                .putInt("device_id", deviceId)
                .putString("device_name", deviceName == null ? "" : deviceName)
                .apply();
    }

    public void lupakanPerangkat() {
        prefs.edit().remove("device_token").remove("device_id").remove("device_name").apply();
    }

    public boolean sudahDipasangkan() {
        String t = token();
        return t != null && !t.isEmpty();
    }

    // -------------------------------------------------------------- setelan

    public void simpanSetelan(String kunci, String nilai) {
        // The "set_" prefix keeps these keys apart from server_url and the device_* keys.
        prefs.edit().putString("set_" + kunci, nilai).apply();
    }

    public String setelan(String kunci, String bawaan) {
        return prefs.getString("set_" + kunci, bawaan);
    }

    public int setelanInt(String kunci, int bawaan) {
        try {
            // Numbers are stored as strings. A stored "abc" returns bawaan instead of throwing.
            return Integer.parseInt(prefs.getString("set_" + kunci, String.valueOf(bawaan)));
        } catch (NumberFormatException e) {
            return bawaan;
        }
    }
}
