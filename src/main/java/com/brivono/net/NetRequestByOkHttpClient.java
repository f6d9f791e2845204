package com.brivono.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.brivono.common.Log;
import com.brivono.common.Preferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Synchronous requests that return the answer's body as text; call them off the main thread.
 * They throw nothing: a server that cannot be reached gives NETWORK_ERROR, an HTTP error status
 * gives {"resultCode":<status>,"errorMsg":"服务器异常，请稍后重试"}.
 */
public class NetRequestByOkHttpClient {
    private static final String TAG = "NetRequestByOkHttpClient";

    public static final String NETWORK_ERROR = "{\"resultCode\":-1,\"errorMsg\":\"网络异常，请检查网络连接\"}";

    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    // One client shares its connection pool among all requests.
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .hostnameVerifier(new TdrHostnameVerifier(NetConstants.HostName))
            .build();

    public String postRequest(String url, String json) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return NETWORK_ERROR;
        }
        return execute(builder.post(RequestBody.create(JSON, json)).build(), false);
    }

    public String get(String url) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return NETWORK_ERROR;
        }
        return execute(builder.get().build(), false);
    }

    /**
     * Posts to an OCR service, whose answer is not in the app server's form: a 2xx body comes back
     * as the string "data" of {"resultCode":0,"data":"<body>"}; failures as for postRequest.
     */
    public String postRequestForAliyun(String url, String json) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return NETWORK_ERROR;
        }
        return execute(builder.post(RequestBody.create(JSON, json)).build(), true);
    }

    /**
     * Each request carries the stored refresh token. Returns null for a URL that okhttp cannot
     * parse.
     */
    private Request.Builder newRequestBuilder(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "bad url: " + url);
            return null;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        String token = Preferences.getRefreshToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", token);
        }
        return builder;
    }

    private String execute(Request request, boolean wrap) {
        Response response = call(request);
        if (response == null) {
            return NETWORK_ERROR;
        }
        String body = readBody(response);
        if (body == null) {
            return NETWORK_ERROR;
        }
        if (!response.isSuccessful()) {
            return serverError(response.code());
        }
        if (!wrap) {
            return body;
        }
        JSONObject wrapped = new JSONObject();
        wrapped.put("resultCode", 0);
        wrapped.put("data", body);
        return wrapped.toJSONString();
    }

    /**
     * Over https the host is checked with TdrHostnameVerifier. Returns null when the server cannot
     * be reached.
     */
    private Response call(Request request) {
        try {
            return CLIENT.newCall(request).execute();
        } catch (IOException e) {
            Log.e(TAG, request.method() + " " + request.url() + " failed: " + e);
            return null;
        }
    }

    /**
     * Reads and closes the body; null if the connection broke while reading it.
     */
    private String readBody(Response response) {
        ResponseBody responseBody = response.body();
        try {
            return responseBody == null ? "" : responseBody.string();
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + e);
            return null;
        } finally {
            response.close();
        }
    }

    private String serverError(int httpCode) {
        Log.e(TAG, "HTTP " + httpCode);
        JSONObject error = new JSONObject();
        error.put("resultCode", httpCode);
        error.put("errorMsg", "服务器异常，请稍后重试");
        return error.toJSONString();
    }
}
