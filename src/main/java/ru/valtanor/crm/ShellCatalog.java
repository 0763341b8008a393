/*
 * Reads the crm-shell/manifest.json asset once at construction and turns it into a read-only map
 * from shell path to MIME type. The manifest must be at most 262144 bytes, have schema 1 and
 * webVersion 1209, list 1 to 256 files, and include /index.html and /native-shell.js. Every
 * violation, JSON errors included, surfaces as IOException, so no partial catalog is built.
 */
package ru.valtanor.crm;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShellCatalog {
    public final AssetManager assets;
    public final Map<String, String> files;

    public ShellCatalog(AssetManager assets) throws IOException {
        this.assets = assets;
        HashMap<String, String> result = new HashMap<>();
        try (InputStream stream = assets.open("crm-shell/manifest.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Checked before each write, so an oversized asset is refused without buffering
                // past the limit.
                if (output.size() + read > 262_144) throw new IOException("Shell catalog too large");
                output.write(buffer, 0, read);
            }
            JSONObject catalog = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (catalog.getInt("schema") != 1 || catalog.getInt("webVersion") != 1209) {
                throw new IOException("Unsupported shell version");
            }
            JSONArray entries = catalog.getJSONArray("files");
            if (entries.length() < 1 || entries.length() > 256) throw new IOException("Invalid shell count");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                String path = entry.getString("path"), mime = entry.getString("mime");
                // Each path must pass isSafeShellPath and equal its asset name plus a leading
                // slash. Each entry needs a lowercase 64-hex sha256, non-negative bytes and a
                // type/subtype MIME. put returning non-null refuses duplicate paths.
                if (!ShellUrls.isSafeShellPath(path) || !path.substring(1).equals(entry.getString("asset")) ||
                    !entry.getString("sha256").matches("[0-9a-f]{64}") ||
                    entry.getLong("bytes") < 0 || !mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ||
                    result.put(path, mime) != null) throw new IOException("Invalid shell entry");
            }
            if (!result.containsKey("/index.html") || !result.containsKey("/native-shell.js")) {
                throw new IOException("Incomplete shell");
            }
        } catch (JSONException error) {
            throw new IOException("Invalid shell catalog", error);
        }
        files = Collections.unmodifiableMap(result);
    }

}
