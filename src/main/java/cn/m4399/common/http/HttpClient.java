package cn.m4399.common.http;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The SDK's HTTP client; answers arrive on the looper of the thread that made the handler.
 */
public class HttpClient extends AsyncHttpClient {
}
