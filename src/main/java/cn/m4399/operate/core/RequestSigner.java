package cn.m4399.operate.core;

import android.net.Uri;

import com.loopj.android.http.RequestParams;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a request: adds {@code time} (epoch seconds) and {@code sign}, the hex MD5 of the URL's
 * path, the parameters sorted by name as k=v joined by "&", and the time.
 */
public class RequestSigner {

    public static RequestParams sign(Map<String, String> params, String url) {
        // Seconds, not millis. The same string is both signed and sent.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        StringBuilder text = new StringBuilder(Uri.parse(url).getPath());
        String separator = "";
        // TreeMap orders the keys by String order, so the map's own order doesn't matter. Example:
        // path /pay/order, {b=2, a=1} and time 1000 sign "/pay/ordera=1&b=21000".
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            text.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = "&";
        }
        text.append(time);

        RequestParams requestParams = new RequestParams(params);
        // time and sign are added after signing and are not themselves in the signed text.
        requestParams.put("time", time);
        requestParams.put("sign", md5(text.toString()));
        return requestParams;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x restores the leading zeros that BigInteger drops, so the sign is always 32
            // characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
