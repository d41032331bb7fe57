/* Part of the stand-in server (see StandInServer): the floating ball and the user centre: login
 * state and announcement, messages, coupons and delay coupons, activation codes, the close alert.
 * Per-account data comes from stubs/server/data/ball.json. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class BallApi {
    /** Seconds a delay coupon may be taken before its delay has quite run out (clock skew). */
    private static final int GRACE = 2;

    private final StandInServer server;
    private final ServerState state;
    /** ball.json as it stands now: messages read, coupons moved, codes issued. */
    private JSONObject data;
    private boolean messagePageDown;

    private BallApi(StandInServer server) throws Exception {
        this.server = server;
        this.state = server.state;
        reset();
    }

    static void register(StandInServer server) throws Exception {
        BallApi api = new BallApi(server);
        server.keep(api);
        server.route("/sdk/user/loginstate", api::loginState);
        server.route("/sdk/user/logininfo", api::loginInfo);
        server.route("/sdk/user/status", api::userStatus);
        server.route("/sdk/message/link", api::messageLink);
        server.route("/sdk/message/page", api::messagePage);
        server.route("/sdk/message/page/backup", api::messagePage);
        server.route("/sdk/coupon/delay/list", api::delayCoupons);
        server.route("/sdk/coupon/delay/receive", api::receiveDelayCoupon);
        server.route("/sdk/coupon/list", api::coupons);
        server.route("/sdk/user/activate", api::activate);
        server.route("/sdk/user/activation/code", api::activationPage);
        server.route("/sdk/user/closealert", api::closeAlert);
        server.route("/pages/notice", r -> Reply.html("<html><body><h1>"
                + api.data.getJSONObject("announcements").getJSONObject("YOUR_GAME_KEY").optString("title") + "</h1></body></html>"));
    }

    /** Back to ball.json: messages unread, coupons as listed and granted now, no codes, no alerts. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(state.read("ball.json").replace("{base}", server.base()));
        for (JSONObject account : state.accounts.values()) {
            account.remove("close_alert");
        }
        long now = now();
        JSONObject accounts = data.getJSONObject("accounts");
        for (Iterator<String> names = accounts.keys(); names.hasNext(); ) {
            JSONObject account = accounts.getJSONObject(names.next());
            for (String list : new String[]{"coupons", "delay_coupons"}) {
                JSONArray coupons = list(account, list);
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject c = coupons.getJSONObject(i);
                    c.put("coupon_took", now).put("coupon_expired", now + c.optLong("expired_days") * 86400).put("granted", now);
                }
            }
        }
    }

    /** Grants the account a delay coupon, as if granted at grantedAt (epoch s), to be had after delay seconds. */
    public synchronized void grantDelayCoupon(String username, String cid, int amount, int delay, long grantedAt) throws Exception {
        list(of(username), "delay_coupons").put(new JSONObject().put("game_key", "YOUR_GAME_KEY").put("game_name", "坦克大战")
                .put("coupon_cid", cid).put("coupon_amount", amount).put("coupon_limit", 0).put("coupon_locked", false)
                .put("coupon_took", grantedAt).put("coupon_expired", grantedAt + 7 * 86400).put("granted", grantedAt).put("delay", delay));
    }

    /** Makes the main message page fail (503), so the client has to take the backup page. */
    public synchronized void setMessagePageDown(boolean down) {
        messagePageDown = down;
    }

    public synchronized int unreadMessages(String username) throws Exception {
        int unread = 0;
        JSONArray messages = list(of(username), "messages");
        for (int i = 0; i < messages.length(); i++) {
            unread += messages.getJSONObject(i).optBoolean("read") ? 0 : 1;
        }
        return unread;
    }

    public synchronized int closeAlert(String username) throws Exception {
        return state.accounts.get(username).optInt("close_alert");
    }

    public synchronized JSONArray couponsOf(String username) throws Exception {
        return list(of(username), "coupons");
    }

    private synchronized Reply loginState(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        return unreadMessages(account.optString("username")) > 0
                ? Reply.envelope(200, "有新消息", null) : Reply.envelope(204, "没有新消息", null);
    }

    private synchronized Reply loginInfo(Request r) throws Exception {
        JSONObject announcement = data.getJSONObject("announcements").optJSONObject(r.param("gamekey"));
        if (state.accountOf(r.param("state")) == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        } else if (announcement == null) {
            return Reply.envelope(404, "暂无公告", null);
        }
        return Reply.ok(announcement);
    }

    private synchronized Reply userStatus(Request r) throws Exception {
        JSONObject account = state.accountOfUid(r.param("uid"));
        if (account == null) {
            return Reply.envelope(404, "用户不存在", null);
        }
        boolean unread = unreadMessages(account.optString("username")) > 0;
        return Reply.envelope(200, unread ? "有新消息" : "没有新消息", unread);
    }

    private synchronized Reply messageLink(Request r) throws Exception {
        if (state.accountOf(r.param("state")) == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        String query = "?type=" + r.param("type") + "&state=" + URLEncoder.encode(r.param("state"), StandardCharsets.UTF_8);
        return Reply.ok(new JSONObject().put("url", server.base() + "/sdk/message/page" + query)
                .put("url_backup", server.base() + "/sdk/message/page/backup" + query));
    }

    /** Lists the account's messages; a GET (not the HEAD probe) marks them read. */
    private synchronized Reply messagePage(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (messagePageDown && r.path.equals("/sdk/message/page")) {
            return Reply.status(503, "维护中");
        } else if (account == null) {
            return Reply.status(401, "登录已失效，请重新登录");
        }
        StringBuilder html = new StringBuilder("<html><body><h1>消息中心</h1>");
        JSONArray messages = list(of(account.optString("username")), "messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            html.append("<h3>").append(message.optString("title")).append("</h3><p>").append(message.optString("content")).append("</p>");
            if (r.method.equals("GET")) {
                message.put("read", true);
            }
        }
        return Reply.html(html.append("</body></html>").toString());
    }

    private synchronized Reply delayCoupons(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (!signed(r)) {
            return Reply.envelope(403, "签名错误", null);
        } else if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        JSONArray result = new JSONArray();
        JSONArray coupons = list(of(account.optString("username")), "delay_coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!c.optBoolean("received")) {
                // A coupon whose delay has run out still counts a second down, so the client offers it.
                result.put(wire(c).put("coupon_delay", Math.max(1, secondsLeft(c))));
            }
        }
        return Reply.envelope(200, result.length() > 0 ? "" : "暂无延期游戏点", result);
    }

    private synchronized Reply receiveDelayCoupon(Request r) throws Exception {
        JSONObject account = state.accountOfUid(r.param("uid"));
        if (!signed(r)) {
            return Reply.envelope(403, "签名错误", null);
        } else if (account == null) {
            return Reply.envelope(404, "用户不存在", null);
        }
        JSONObject mine = of(account.optString("username"));
        JSONArray coupons = list(mine, "delay_coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!c.optString("coupon_cid").equals(r.param("cid"))) {
                continue;
            } else if (c.optBoolean("received")) {
                return Reply.envelope(10709, "该游戏点已经领取过了", null);
            } else if (secondsLeft(c) > GRACE) {
                return Reply.envelope(10710, "还没到领取时间，请" + secondsLeft(c) + "秒后再来", null);
            }
            c.put("received", true);
            list(mine, "coupons").put(wire(c).put("coupon_id", "C" + c.optString("coupon_cid")).put("coupon_took", now()));
            return Reply.envelope(200, "领取成功", null);
        }
        return Reply.envelope(404, "没有这个游戏点", null);
    }

    private synchronized Reply coupons(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        JSONArray result = new JSONArray();
        JSONArray coupons = list(of(account.optString("username")), "coupons");
        for (int i = 0; i < coupons.length(); i++) {
            result.put(wire(coupons.getJSONObject(i)).put("coupon_id", coupons.getJSONObject(i).optString("coupon_id")));
        }
        return Reply.json(new JSONObject().put("code", 200).put("message", "").put("result", result)
                .put("how_to_get", data.optString("how_to_get")));
    }

    private synchronized Reply activate(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        JSONObject codes = of(account.optString("username")).optJSONObject("codes");
        String code = r.param("code").trim().toUpperCase();
        if (codes == null || !codes.has(code)) {
            return Reply.envelope(10601, "激活码不正确，请重新输入", null);
        } else if (codes.getBoolean(code)) {
            return Reply.envelope(10602, "该激活码已被使用", null);
        }
        codes.put(code, true);
        synchronized (state) {
            account.put("activated", true);
        }
        return Reply.envelope(200, "激活成功", new JSONObject().put("vip_state", account.optInt("vip_state")));
    }

    /** Issues a fresh code and links to the URL that carries it; that URL shows the code. */
    private synchronized Reply activationPage(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (account == null) {
            return Reply.status(401, "登录已失效，请重新登录");
        } else if (!r.param("qrCode").isEmpty()) {
            return Reply.html("<html><body><p>激活码：" + r.param("qrCode") + "</p></body></html>");
        }
        JSONObject mine = of(account.optString("username"));
        if (!mine.has("codes")) {
            mine.put("codes", new JSONObject());
        }
        String code = state.randomHex(4).toUpperCase();
        mine.getJSONObject("codes").put(code, false);
        String link = server.base() + "/sdk/user/activation/code?state="
                + URLEncoder.encode(r.param("state"), StandardCharsets.UTF_8) + "&qrCode=" + code;
        return Reply.html("<html><body><p>您的激活码：<b>" + code + "</b></p><a id=\"use\" href=\"" + link
                + "\">使用此激活码</a></body></html>");
    }

    private synchronized Reply closeAlert(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        account.put("close_alert", 1);
        return Reply.envelope(200, "已关闭提醒", null);
    }

    /** The account's part of the data, made empty on first use. */
    private JSONObject of(String username) throws Exception {
        JSONObject accounts = data.getJSONObject("accounts");
        if (!accounts.has(username)) {
            accounts.put(username, new JSONObject());
        }
        return accounts.getJSONObject(username);
    }

    private static JSONArray list(JSONObject owner, String key) throws Exception {
        if (!owner.has(key)) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    /** A coupon as the SDK reads it (Coupon.parse). */
    private static JSONObject wire(JSONObject c) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"game_key", "game_name", "coupon_cid", "coupon_amount", "coupon_took",
                "coupon_expired", "coupon_limit", "coupon_locked"}) {
            out.put(key, c.get(key));
        }
        return out.put("coupon_delay", 0);
    }

    private long secondsLeft(JSONObject c) {
        return c.optLong("delay") - (now() - c.optLong("granted"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** RequestSigner's rule: MD5 of the path, the other parameters sorted as k=v joined by "&", and time. */
    private static boolean signed(Request r) throws Exception {
        Map<String, String> params = new TreeMap<>(r.params);
        String sign = params.remove("sign");
        String time = params.remove("time");
        StringBuilder text = new StringBuilder(r.path);
        String separator = "";
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = "&";
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.append(time).toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest)).equals(sign);
    }
}
