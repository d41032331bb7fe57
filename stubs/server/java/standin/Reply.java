/* Part of the stand-in server (see StandInServer): one answer. */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {
    public int status = 200;
    public String contentType;
    public byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The SDK's envelope: {code, message, result}; 200 is success. */
    public static Reply envelope(int code, String message, Object result) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code).put("message", message);
            if (result != null) {
                json.put("result", result);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json(json);
    }

    public static Reply ok(Object result) {
        return envelope(200, "", result);
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    public static Reply status(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
