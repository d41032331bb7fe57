/* Part of the stand-in server (see StandInServer): what it knows and remembers. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerState {
    public final Path dataDir;
    /** Accounts by user name; each is the account's record from accounts.json, kept up to date. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Game data by game key, from games.json. */
    public final JSONObject games;
    /** Live sessions: state → user name. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Access tokens of the live sessions: state → token. */
    private final Map<String, String> tokens = new HashMap<>();
    /** App-state actions per DEVICE_IDENTIFIER, oldest first. */
    public final Map<String, List<String>> appStates = new HashMap<>();
    /** Reported stats ({device, timestamp, action, detail}), oldest first. */
    public final List<JSONObject> stats = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    ServerState(String dataDir) throws Exception {
        this.dataDir = Paths.get(dataDir);
        JSONArray list = new JSONArray(read("accounts.json"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("username"), account);
        }
        games = new JSONObject(read("games.json"));
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    public synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The game's data, or null for an unknown key. */
    public JSONObject game(String gameKey) {
        return games.optJSONObject(gameKey);
    }

    /** Opens a session for the account and answers its state. */
    public synchronized String openSession(JSONObject account) {
        String state = account.optString("uid") + "|" + randomHex(12);
        sessions.put(state, account.optString("username"));
        tokens.put(state, randomHex(16));
        return state;
    }

    /** The account of a live session, or null. */
    public synchronized JSONObject accountOf(String state) {
        String name = sessions.get(state);
        return name == null ? null : accounts.get(name);
    }

    /** The account whose live session has this access token, or null. */
    public synchronized JSONObject accountOfToken(String token) {
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(token)) {
                return accountOf(entry.getKey());
            }
        }
        return null;
    }

    public synchronized JSONObject accountOfUid(String uid) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("uid").equals(uid)) {
                return account;
            }
        }
        return null;
    }

    /** The user object the SDK reads (UserInfo.fillFromJson) for a live session. */
    public synchronized JSONObject user(String state) throws Exception {
        JSONObject a = accountOf(state);
        return new JSONObject()
                .put("state", state)
                .put("code", a.optString("code", ""))
                .put("username", a.optString("username"))
                .put("nick", a.optString("nick"))
                .put("uid", a.optString("uid"))
                .put("bindedphone", a.optString("bindedphone"))
                .put("avatar_middle", a.optString("avatar_middle"))
                .put("hello", "你好，" + a.optString("nick"))
                .put("access_token", tokens.get(state))
                .put("account_type", a.optString("account_type", "4399"))
                .put("activated", a.optBoolean("activated"))
                .put("phone_bound", a.optInt("phone_bound"))
                .put("id_checked", a.optBoolean("id_checked"))
                .put("id_checked_real", a.optBoolean("id_checked_real"))
                .put("idcard_state", a.optInt("idcard_state"))
                .put("vip_state", a.optInt("vip_state"))
                .put("vip_qq", a.optString("vip_qq"))
                .put("vip_qq_name", a.optString("vip_qq_name"))
                .put("close_alert", a.optInt("close_alert"))
                .put("suid", a.optString("suid"));
    }

    public synchronized void recordAppState(String device, String action) {
        appStates.computeIfAbsent(device, d -> new ArrayList<>()).add(action);
    }

    public synchronized List<String> appStatesOf(String device) {
        return new ArrayList<>(appStates.getOrDefault(device, new ArrayList<>()));
    }

    public synchronized void recordStat(JSONObject stat) {
        stats.add(stat);
    }

    /** The stats reported with this action, oldest first. */
    public synchronized List<JSONObject> statsOf(String action) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject stat : stats) {
            if (stat.optString("action").equals(action)) {
                found.add(stat);
            }
        }
        return found;
    }
}
