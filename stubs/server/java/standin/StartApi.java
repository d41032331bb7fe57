/* Part of the stand-in server (see StandInServer): SDK init, session check, data collection. */
package standin;

import org.json.JSONObject;

class StartApi {

    static void register(StandInServer server) {
        ServerState state = server.state;

        // The config for a game key: operate_config, pay_config and the game's own values.
        server.route("/sdk/config", request -> {
            String gameKey = request.param("gamekey");
            JSONObject game = state.game(gameKey);
            if (game == null) {
                return Reply.envelope(404, "游戏不存在：" + gameKey, null);
            }
            // "{base}" in the data stands for this server's address.
            JSONObject config = new JSONObject(new JSONObject()
                    .put("operate_config", game.getJSONObject("operate_config"))
                    .put("pay_config", game.optJSONObject("pay_config"))
                    .put("game", game.getJSONObject("game"))
                    .toString().replace("{base}", server.base()));
            return Reply.ok(config);
        });

        // Whether the cached session state is still alive; alive → the user object.
        server.route("/sdk/session/check", request -> {
            String session = request.param("state");
            if (state.accountOf(session) == null) {
                return Reply.envelope(401, "登录已失效，请重新登录", null);
            }
            return Reply.ok(state.user(session));
        });

        server.route("/sdk/app/state", request -> {
            state.recordAppState(request.device().optString("DEVICE_IDENTIFIER"), request.param("action"));
            return Reply.ok(null);
        });

        server.route("/sdk/stats", request -> {
            JSONObject stat = new JSONObject()
                    .put("device", request.device())
                    .put("timestamp", request.param("timestamp"))
                    .put("action", request.param("action"))
                    .put("detail", request.param("detail"));
            state.recordStat(stat);
            return Reply.ok(null);
        });
    }
}
