/* Part of the stand-in server (see StandInServer): sign-in, real-name check, picture and SMS codes,
 * phone binding, and the game's community pages. */
package standin;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class AccountApi {
    /** Lit segments (bits a..g) of the digits 0-9 on a seven-segment face. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final ServerState state;
    private final Random random = new Random();
    /** The last picture code drawn, by session state. */
    private final Map<String, String> pictureCodes = new HashMap<>();
    /** The SMS code issued, and when, by phone. */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> smsTimes = new HashMap<>();
    /** SMS requests held for an image code: request_id → phone. */
    private final Map<String, String> pending = new HashMap<>();
    /** Phones whose held request passed its image code; their next SMS request goes through. */
    private final Set<String> passed = new HashSet<>();

    private AccountApi(ServerState state) {
        this.state = state;
    }

    static void register(StandInServer server) {
        AccountApi api = new AccountApi(server.state);
        server.keep(api);
        server.route("/sdk/user/login", api::login);
        server.route("/sdk/user/realname", api::realName);
        server.route("/sdk/captcha/picture", api::picture);
        server.route("/sdk/captcha/sms", api::sms);
        server.route("/sdk/captcha/verify", api::verify);
        server.route("/sdk/user/bindphone", api::bindPhone);
        server.route("/sdk/user/bindstate", api::bindState);
        for (String page : new String[]{"circle", "gift", "strategy", "forum", "topic", "comment", "service"}) {
            server.route("/pages/" + page, r -> Reply.html("<html><body><h1>" + page + "</h1><p>" + r.param("id")
                    + "</p></body></html>"));
        }
    }

    /** The SMS code last sent to the phone (what the player reads on it), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The code on the session's last picture (what the player reads on it), or null. */
    public synchronized String pictureCode(String session) {
        return pictureCodes.get(session);
    }

    private Reply login(Request r) throws Exception {
        JSONObject account = state.accounts.get(r.param("account"));
        if (state.game(r.param("gamekey")) == null) {
            return Reply.envelope(19, "游戏Key错误", null);
        } else if (account == null) {
            return Reply.envelope(404, "账号不存在", null);
        } else if (!account.optString("password").equals(r.param("password"))) {
            return Reply.envelope(401, "密码错误", null);
        }
        return Reply.ok(state.user(state.openSession(account)));
    }

    private Reply realName(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        String id = r.param("idcard");
        if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        } else if (!id.matches("\\d{17}[\\dX]") || !r.param("realname").matches("[\\u4e00-\\u9fa5]{2,}")) {
            return Reply.envelope(400, "姓名或身份证号不正确", null);
        }
        try {
            LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return Reply.envelope(400, "身份证号中的出生日期不正确", null);
        }
        // 1: passed (User.getIdCardState).
        int idCardState = 1;
        JSONObject result = new JSONObject().put("id_checked", true).put("id_checked_real", true).put("idcard_state", idCardState);
        synchronized (state) {
            account.put("id_checked", true).put("id_checked_real", true).put("idcard_state", idCardState);
        }
        return Reply.envelope(200, "实名认证成功", result);
    }

    private Reply picture(Request r) throws Exception {
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (this) {
            pictureCodes.put(r.param("state"), code);
        }
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x2f8fe8));
        for (int i = 0; i < 4; i++) {
            int segments = SEGMENTS[code.charAt(i) - '0'], x = 10 + i * 27, y = 6;
            int[][] bars = {{x + 3, y, 14, 3}, {x + 17, y + 3, 3, 15}, {x + 17, y + 21, 3, 15}, {x + 3, y + 36, 14, 3},
                    {x, y + 21, 3, 15}, {x, y + 3, 3, 15}, {x + 3, y + 18, 14, 3}};
            for (int s = 0; s < 7; s++) {
                if ((segments >> s & 1) == 1) {
                    g.fillRect(bars[s][0], bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.bytes("image/png", out.toByteArray());
    }

    private synchronized Reply sms(Request r) throws Exception {
        String phone = r.param("phone");
        if (state.accountOf(r.param("state")) == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        } else if (!phone.matches("1\\d{10}")) {
            return Reply.envelope(400, "手机号格式不正确", null);
        } else if (passed.remove(phone)) {
            return Reply.envelope(200, "验证码已发送", null);
        }
        Long last = smsTimes.get(phone);
        if (last != null && System.currentTimeMillis() - last < 60_000) {
            String requestId = state.randomHex(8);
            pending.put(requestId, phone);
            return Reply.envelope(1002, "请先输入图片验证码", new JSONObject().put("request_id", requestId));
        }
        issueSms(phone);
        return Reply.envelope(200, "验证码已发送", null);
    }

    private void issueSms(String phone) {
        smsCodes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
        smsTimes.put(phone, System.currentTimeMillis());
    }

    private synchronized Reply verify(Request r) {
        String session = r.param("state");
        String phone = pending.get(r.param("request_id"));
        if (phone == null) {
            return Reply.envelope(1003, "请求已失效，请重新获取短信验证码", null);
        } else if (!r.param("code").equals(pictureCodes.get(session))) {
            return Reply.envelope(1001, "图片验证码错误", null);
        }
        pending.remove(r.param("request_id"));
        pictureCodes.remove(session);
        issueSms(phone);
        passed.add(phone);
        return Reply.ok(null);
    }

    private Reply bindPhone(Request r) throws Exception {
        String session = r.param("state"), phone = r.param("phone");
        JSONObject account = state.accountOf(session);
        synchronized (this) {
            if (account == null) {
                return Reply.envelope(401, "登录已失效，请重新登录", null);
            } else if (!r.param("pic_code").equals(pictureCodes.get(session))) {
                return Reply.envelope(1001, "图片验证码错误", null);
            } else if (!r.param("sms_code").equals(smsCodes.get(phone))) {
                return Reply.envelope(1004, "短信验证码错误", null);
            }
            pictureCodes.remove(session);
            smsCodes.remove(phone);
        }
        synchronized (state) {
            account.put("phone_bound", 1).put("bindedphone", phone);
        }
        return Reply.envelope(200, "绑定成功", new JSONObject().put("phone_bound", 1).put("bindedphone", phone));
    }

    private Reply bindState(Request r) throws Exception {
        JSONObject account = state.accountOf(r.param("state"));
        if (account == null) {
            return Reply.envelope(401, "登录已失效，请重新登录", null);
        }
        int bound;
        synchronized (state) {
            bound = account.optInt("phone_bound");
        }
        return Reply.envelope(200, bound == 1 ? "已绑定手机" : "未绑定手机", new JSONObject().put("phone_bound", bound));
    }
}
