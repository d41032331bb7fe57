/* Part of the stand-in server (see StandInServer): the SMS-billing SDK's server (pay info, verify,
 * report, WAP page under /hpay/). */
package standin;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsBillingApi {
    static final String MERID = "hp0001";
    /** The SDK's billing number (confirm SMS), and the number and word of the code SMS. */
    static final String BILLING_NUMBER = "1065800000001";
    static final String REPLY_ADDRESS = "1065900000001";
    static final String REPLY_KEYWORD = "验证码";
    /** The amounts (yuan) that have a billing point. */
    private static final int[] POINTS = {1, 2, 5, 6, 10, 20, 30};

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    /** HR orders by id: the pay-info answer plus the issued code. */
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** The latest HR order of each app order. */
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    /** The order reports, oldest first. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private SmsBillingApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        SmsBillingApi api = new SmsBillingApi(server);
        server.keep(api);
        server.route("/hpay/payinfo", api::payInfo);
        server.route("/hpay/verify", api::verify);
        server.route("/hpay/report", r -> {
            api.reports.add(new JSONObject(r.params));
            return Reply.json(new JSONObject());
        });
        server.route("/hpay/wap", r -> Reply.html("<p>话费支付，订单 " + r.param("orderidHR") + "</p>"));
    }

    /** The billing point of an amount in yuan, "" when there is none. */
    static String payid(int je) {
        for (int point : POINTS) {
            if (point == je) {
                return String.format("HP%04d", je * 100);
            }
        }
        return "";
    }

    private static Reply error(String code, String msg) throws Exception {
        return Reply.json(new JSONObject().put("errorCode", code).put("errorMsg", msg));
    }

    /** Registers the HR order against the app order and issues its verify code. */
    private Reply payInfo(Request r) throws Exception {
        JSONObject order = server.api(PayApi.class).order(r.param("orderidAPP"));
        String payid = r.param("payid");
        if (order == null || payid.isEmpty() || !payid.equals(payid(order.optInt("je")))) {
            return error("4103", "订单或计费点无效");
        }
        if (!r.param("phone").matches("\\d{11}")) {
            return error("6102", "手机号码不正确");
        }
        JSONObject answer = new JSONObject().put("orderidHR", r.param("orderidHR"))
                .put("orderidAPP", r.param("orderidAPP")).put("payid", payid)
                .put("amount", order.optInt("je") * 100).put("chType", "dy").put("chID", r.param("appid"))
                .put("replyAddress", REPLY_ADDRESS).put("replyKeyword", REPLY_KEYWORD)
                .put("replyContent", "您的" + REPLY_KEYWORD + "为");
        orders.put(r.param("orderidHR"), new JSONObject(answer.toString())
                .put("code", String.format("%06d", random.nextInt(1000000))));
        latest.put(r.param("orderidAPP"), r.param("orderidHR"));
        return Reply.json(answer);
    }

    /** The right code gives the confirm SMS ("@@@"-joined address and content pairs). */
    private Reply verify(Request r) throws Exception {
        JSONObject hr = orders.get(r.param("orderidHR"));
        if (hr == null) {
            return error("4103", "订单无效");
        }
        if (!hr.optString("code").equals(r.param("code"))) {
            return error("6105", "验证码错误");
        }
        return Reply.json(new JSONObject().put("smsAddresses", BILLING_NUMBER)
                .put("smsContents", "QR#" + hr.optString("orderidHR") + "#" + hr.optString("code")));
    }

    /** The code the phone would get by SMS for the latest HR order of an app order. */
    public String issuedCode(String appOrder) {
        JSONObject hr = orders.get(latest.getOrDefault(appOrder, ""));
        return hr == null ? null : hr.optString("code");
    }
}
