/*
 * Part of the stand-in server (see StandInServer): game updates. The releases of each game key
 * (data/update/releases.json) are built into small zip "apks" at start; a BSDIFF40 patch from an
 * older release to the newest is made on demand with Debian's bsdiff tool.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateApi {
    /** Files served at /sdk/update/download?file=NAME: "KEY-CODE.apk" and "KEY-FROM-TO.patch". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Range headers of the downloads, oldest first. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Releases by game key, oldest first; each also names its apk in "file". */
    private final JSONObject releases;

    UpdateApi(ServerState state) throws Exception {
        releases = new JSONObject(state.read("update/releases.json"));
        for (Iterator<String> keys = releases.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray list = releases.getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                JSONObject release = list.getJSONObject(i);
                String name = key + "-" + release.getInt("version_code") + ".apk";
                files.put(name, zip(release.getJSONObject("files")));
                release.put("file", name);
            }
        }
    }

    private static byte[] zip(JSONObject entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Iterator<String> names = entries.keys(); names.hasNext(); ) {
                String name = names.next();
                zip.putNextEntry(new ZipEntry(name));
                zip.write(entries.getString(name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The name of the patch from apk `from` to apk `to`, made with bsdiff on first use. */
    private synchronized String patch(String from, String to) throws Exception {
        String name = from.replace(".apk", "-") + to.replaceAll(".*-", "").replace(".apk", ".patch");
        if (!files.containsKey(name)) {
            Path dir = Files.createTempDirectory("standin-bsdiff");
            Path old = Files.write(dir.resolve("old.apk"), files.get(from));
            Path neu = Files.write(dir.resolve("new.apk"), files.get(to));
            Path patch = dir.resolve("apk.patch");
            if (new ProcessBuilder("bsdiff", old.toString(), neu.toString(), patch.toString()).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("bsdiff failed");
            }
            files.put(name, Files.readAllBytes(patch));
            for (Path p : new Path[]{old, neu, patch, dir}) {
                Files.delete(p);
            }
        }
        return name;
    }

    static void register(StandInServer server) throws Exception {
        UpdateApi api = new UpdateApi(server.state);
        server.keep(api);

        // Newest release above the running GAME_VERSION → update; a patch when the sent md5 is an older release's apk.
        server.route("/sdk/update/check", request -> {
            JSONObject device = request.device();
            JSONArray list = api.releases.optJSONArray(device.optString("GAME_KEY"));
            JSONObject newest = list == null ? null : list.getJSONObject(list.length() - 1);
            if (newest == null || newest.getInt("version_code") <= device.optInt("GAME_VERSION")) {
                return Reply.ok(new JSONObject().put("update", false));
            }
            String download = server.base() + "/sdk/update/download?file=";
            byte[] apk = api.files.get(newest.getString("file"));
            JSONObject result = new JSONObject().put("update", true)
                    .put("version_name", newest.getString("version_name"))
                    .put("version_code", newest.getInt("version_code"))
                    .put("notes", newest.getString("notes"))
                    .put("time", newest.getString("time"))
                    .put("compulsory", newest.getBoolean("compulsory"))
                    .put("apk_url", download + newest.getString("file"))
                    .put("apk_md5", md5(apk))
                    .put("apk_size", apk.length);
            for (int i = 0; i < list.length() - 1; i++) {
                String old = list.getJSONObject(i).getString("file");
                if (md5(api.files.get(old)).equals(request.param("md5"))) {
                    String patch = api.patch(old, newest.getString("file"));
                    byte[] bytes = api.files.get(patch);
                    result.put("patch_url", download + patch).put("patch_md5", md5(bytes)).put("patch_size", bytes.length);
                }
            }
            return Reply.ok(result);
        });

        // A file, whole (200) or from "Range: bytes=N-" on (206, or 416 when N is past its end).
        server.route("/sdk/update/download", request -> {
            byte[] file = api.files.get(request.param("file"));
            if (file == null) {
                return Reply.status(404, "no such file: " + request.param("file"));
            }
            String range = request.header("Range");
            if (range == null) {
                return Reply.bytes("application/vnd.android.package-archive", file);
            }
            api.ranges.add(range);
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            Reply reply = from >= file.length ? Reply.status(416, "")
                    : new Reply(206, "application/vnd.android.package-archive", Arrays.copyOfRange(file, from, file.length));
            reply.headers.put("Content-Range", from >= file.length ? "bytes */" + file.length
                    : "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
            return reply;
        });
    }
}
