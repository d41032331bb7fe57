/*
 * Part of the stand-in server (see StandInServer): billing. Server and pay config, orders, result
 * query and cancel, youbi balance and exchange, the web and WeChat pay pages and the result URL,
 * and the game's own order check. Orders stay unpaid unless a test calls markPaid, or youbi that a
 * test credited (creditYoubi; every account starts at 0) covers an exchange.
 */
package standin;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PayApi {
    /** Channels whose order answers the web pay page URL. */
    private static final Set<Integer> WEB_IDS = Set.of(76, 77, 126, 136, 149, 160, 161, 162, 163, 222);
    /** Channels whose order answers ChannelOrders.result. */
    private static final Set<Integer> CHANNEL_IDS = Set.of(67, 79, 80, 116, 117, 118, 39, 54);

    private final StandInServer server;
    /** Orders by id: order, pay_id, uid, je, merch, extras, state ("unpaid"|"paid"|"cancelled"). */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Youbi balances by uid; 0 until a test credits one. */
    private final Map<String, Integer> balances = new HashMap<>();
    /** The order ids the game's order check has accepted. */
    private final Set<String> gameOrders = new HashSet<>();
    private int sequence;

    private PayApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        PayApi api = new PayApi(server);
        server.keep(api);
        server.route("/pay/server/config", api::serverConfig);
        server.route("/pay/config", api::payConfig);
        server.route("/pay/order", api::order);
        server.route("/pay/query", api::query);
        server.route("/pay/cancel", api::cancel);
        server.route("/pay/youbi/balance", api::balance);
        server.route("/sdk_pay_notify.php", request -> "wocode".equals(request.param("ac"))
                ? ChannelOrders.checkCaptcha(api, request)
                : "exchange".equals(request.param("ac")) ? api.exchange(request) : Reply.status(404, "no such action"));
        server.route("/pay/page", api::page);
        server.route("/pay/result", api::result);
        server.route("/pay/wechat", r -> {
            String order = r.param("order");
            String pay = "weixin://wap/pay?order=" + order;
            return Reply.html("<script>location.href='" + pay + "';</script><a href='" + pay + "'>打开微信支付</a> <a href='"
                    + server.base() + "/pay/result?order=" + order + "'>已完成支付</a>");
        });
        server.route("/game/order/check", api::gameOrderCheck);
    }

    public synchronized JSONObject order(String id) {
        return orders.get(id);
    }

    /** The test's own call: the player paid the order. */
    public synchronized void markPaid(String id) throws Exception {
        orders.get(id).put("state", "paid");
    }

    /** The test's own call: the player bought youbi. */
    public synchronized void creditYoubi(String uid, int amount) {
        balances.put(uid, youbi(uid) + amount);
    }

    public synchronized int youbi(String uid) {
        return balances.getOrDefault(uid, 0);
    }

    /** The account whose live token and uid the request carries, or null. */
    private JSONObject payer(Request request) {
        JSONObject account = server.state.accountOfToken(request.param("token"));
        return account != null && account.optString("uid").equals(request.param("uid")) ? account : null;
    }

    private static Reply badToken() {
        return Reply.envelope(401, "登录已失效，请重新登录", null);
    }

    private JSONObject payConfigOf(Request request) {
        JSONObject game = server.state.game(request.param("game_union"));
        return game == null ? null : game.optJSONObject("pay_config");
    }

    /** min_amount: the least minimum of the open channels. */
    private Reply serverConfig(Request request) throws Exception {
        JSONObject config = payConfigOf(request);
        if (payer(request) == null) {
            return badToken();
        } else if (config == null) {
            return Reply.envelope(404, "该游戏未开通充值", null);
        }
        JSONObject channels = config.getJSONObject("pay_channels");
        int min = Integer.MAX_VALUE;
        for (Iterator<String> keys = channels.keys(); keys.hasNext(); ) {
            JSONObject channel = channels.getJSONObject(keys.next());
            if (channel.optInt("status") == 1) {
                min = Math.min(min, channel.optInt("min"));
            }
        }
        return Reply.ok(new JSONObject().put("min_amount", min));
    }

    private Reply payConfig(Request request) {
        JSONObject config = payConfigOf(request);
        return config == null ? Reply.envelope(404, "该游戏未开通充值", null) : Reply.ok(config);
    }

    /** A new unpaid order, or null when its merch was used before. */
    private synchronized JSONObject newOrder(Request request, int payId) throws Exception {
        String merch = request.param("merch");
        for (JSONObject order : orders.values()) {
            if (order.optString("merch").equals(merch)) {
                return null;
            }
        }
        String id = String.format("%d%04d", System.currentTimeMillis() / 1000, ++sequence);
        JSONObject order = new JSONObject().put("order", id).put("pay_id", payId)
                .put("uid", request.param("uid")).put("je", Integer.parseInt(request.param("je")))
                .put("merch", merch).put("extras", request.param("extras")).put("state", "unpaid");
        orders.put(id, order);
        return order;
    }

    private Reply order(Request request) throws Exception {
        int payId = request.param("pay_id").matches("\\d+") ? Integer.parseInt(request.param("pay_id")) : -1;
        if (payer(request) == null) {
            return badToken();
        } else if (!WEB_IDS.contains(payId) && !CHANNEL_IDS.contains(payId)) {
            return Reply.envelope(4001, "不支持的支付方式", null);
        } else if (!request.param("je").matches("[1-9]\\d*")) {
            return Reply.envelope(4001, "充值金额错误", null);
        }
        JSONObject order = newOrder(request, payId);
        if (order == null) {
            return Reply.envelope(4002, "订单重复提交", null);
        }
        return Reply.ok(WEB_IDS.contains(payId)
                ? server.base() + "/pay/page?order=" + order.getString("order") + "&pay_id=" + payId
                : ChannelOrders.result(order, request));
    }

    /** ac=exchange: pays the order with youbi when the balance covers it. */
    private Reply exchange(Request request) throws Exception {
        if (payer(request) == null) {
            return badToken();
        } else if (!request.param("je").matches("[1-9]\\d*")) {
            return Reply.envelope(4001, "充值金额错误", null);
        }
        JSONObject order = newOrder(request, 0);
        if (order == null) {
            return Reply.envelope(4002, "订单重复提交", null);
        }
        boolean paid;
        synchronized (this) {
            int balance = youbi(order.getString("uid"));
            paid = balance >= order.getInt("je");
            if (paid) {
                balances.put(order.getString("uid"), balance - order.getInt("je"));
                order.put("state", "paid");
            }
        }
        return Reply.ok(new JSONObject().put("stat", paid ? "success" : "fail").put("order_stat", paid ? "1" : "0")
                .put("ordernum", order.getString("order")).put("msg", paid ? "" : "游币余额不足"));
    }

    private Reply balance(Request request) {
        return payer(request) == null ? badToken() : Reply.ok(String.valueOf(youbi(request.param("uid"))));
    }

    private Reply query(Request request) throws Exception {
        JSONObject order = order(request.param("order"));
        if (payer(request) == null) {
            return badToken();
        } else if (order == null || !order.getString("uid").equals(request.param("uid"))) {
            return Reply.envelope(404, "订单不存在", null);
        }
        return Reply.ok(new JSONObject().put("order_stat", "paid".equals(order.getString("state")) ? "1" : "0"));
    }

    private synchronized Reply cancel(Request request) throws Exception {
        JSONObject order = orders.get(request.param("order"));
        if (order == null) {
            return Reply.envelope(404, "订单不存在", null);
        } else if ("unpaid".equals(order.getString("state"))) {
            order.put("state", "cancelled");
        }
        return Reply.ok(null);
    }

    /** The pay page; its pay action redirects to the result URL, with msg= while unpaid. */
    private Reply page(Request request) throws Exception {
        JSONObject order = order(request.param("order"));
        if (order == null) {
            return Reply.status(404, "订单不存在");
        }
        String id = order.getString("order");
        if (request.param("submit").isEmpty()) {
            return Reply.html("<html><body><h3>订单 " + id + "</h3><p>支付金额：" + order.getInt("je")
                    + "元</p><a href=\"/pay/page?order=" + id + "&submit=1\">确认支付</a></body></html>");
        }
        String result = server.base() + "/pay/result?order=" + id;
        Reply reply = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
        reply.headers.put("Location", "paid".equals(order.getString("state")) ? result
                : result + "&msg=" + URLEncoder.encode("订单未支付", StandardCharsets.UTF_8));
        return reply;
    }

    /** The result URL: bare JSON from the order's state. */
    private Reply result(Request request) throws Exception {
        JSONObject order = order(request.param("order"));
        boolean paid = order != null && "paid".equals(order.getString("state"));
        return Reply.json(new JSONObject().put("stat", "success").put("order_stat", paid ? "1" : "0")
                .put("msg", paid ? "" : order == null ? "订单不存在" : "订单未支付"));
    }

    /** The game's order check: every field given and an order id not seen before. */
    private synchronized Reply gameOrderCheck(Request request) {
        for (String field : new String[]{"roleid", "itemId", "serverid", "authCode", "orderid"}) {
            if (request.param(field).isEmpty()) {
                return Reply.envelope(400, "缺少参数：" + field, null);
            }
        }
        if (!gameOrders.add(request.param("orderid"))) {
            return Reply.envelope(409, "订单号重复", null);
        }
        return Reply.ok(null);
    }
}
