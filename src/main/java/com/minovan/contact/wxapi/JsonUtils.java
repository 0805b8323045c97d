package com.minovan.contact.wxapi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls of WeChat's sign-in service (access token, user info): an HTTPS GET whose answer is JSON.
 * The system property "contact.wechat" points the service's address (https://api.weixin.qq.com)
 * elsewhere, e.g. at the stand-in on this machine.
 */
public class JsonUtils {
    private static final String WECHAT_API = "https://api.weixin.qq.com";

    public static JSONObject initSSLWithHttpClinet(String url) throws IOException, JSONException {
        // Only URLs with that exact prefix are redirected, and their path and query are kept.
        // Other URLs go out unchanged.
        if (url.startsWith(WECHAT_API)) {
            url = System.getProperty("contact.wechat", WECHAT_API) + url.substring(WECHAT_API.length());
        }
        // This call is synchronous on the calling thread, so it must not run on the main thread.
        // try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-JSON body throws JSONException to the caller.
            return new JSONObject(response.body().string());
        }
    }
}
