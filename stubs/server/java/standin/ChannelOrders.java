/* Part of the stand-in server (see StandInServer): the order results of the SMS, SMS captcha,
 * SMS-billing, QQ wallet and WeChat channels, and the SMS captcha check. */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

class ChannelOrders {
    /** The number the SMS channels' pay SMS goes to. */
    static final String SMS_NUMBER = "1066000000001";
    private static final SecureRandom random = new SecureRandom();

    /** The order's result for its channel (pay_id 67, 79, 80, 116-118, 39, 54). */
    static Object result(JSONObject order, Request request) {
        try {
            String id = order.getString("order");
            int payId = order.optInt("pay_id");
            int je = order.optInt("je");
            JSONObject result = new JSONObject().put("order", id);
            switch (payId) {
                case 67:
                case 79:
                    return result.put("phone_num", SMS_NUMBER).put("order_msg", "CZ#" + id + "#" + je);
                case 80:
                    // The captcha stands for the SMS the player's phone gets; the check compares it.
                    if (!request.param("phone").matches("\\d{11}")) {
                        return result.put("code", 4001);
                    }
                    order.put("captcha", String.format("%06d", random.nextInt(1000000)))
                            .put("token", request.param("token"));
                    return result.put("code", 200);
                case 116:
                case 117:
                case 118:
                    return result.put("merid", SmsBillingApi.MERID).put("appid", SmsBillingApi.MERID + payId)
                            .put("payid", SmsBillingApi.payid(je)).put("codeType", "4");
                case 39:
                    return result.put("url", "mqqapi://wallet/pay?src_type=web&order=" + id + "&je=" + je);
                case 54:
                    return result.put("url", System.getProperty(StandInServer.BASE_PROPERTY) + "/pay/wechat?order=" + id);
                default:
                    throw new IllegalArgumentException("not a channel order: " + order);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** <base>/sdk_pay_notify.php?ac=wocode: the typed captcha against the order's. */
    static Reply checkCaptcha(PayApi api, Request request) {
        try {
            JSONObject order = api.order(request.param("order"));
            if (order == null || !order.has("captcha") || !order.optString("token").equals(request.param("token"))
                    || !order.optString("uid").equals(request.param("uid"))) {
                return Reply.json(new JSONObject().put("code", 110100).put("error_msg", "订单或登录状态无效"));
            }
            if (!order.optString("captcha").equals(request.param("code"))) {
                return Reply.json(new JSONObject().put("code", 110120).put("error_msg", "验证码错误"));
            }
            return Reply.json(new JSONObject().put("stat", "success"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
