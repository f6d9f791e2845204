/*
 * Sends a JSON string as a synchronous HTTP POST on the calling thread and returns the response
 * body as text. Each call builds its own OkHttpClient with a five-second connect timeout, marks
 * the request with deviceCategory Android, and asks the server to close the connection afterwards.
 */
package com.brivono.face;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FaceCompareNetByOkHttpClient implements IFaceCompareNet{
    @Override
    public  String post(String url, String params) throws Exception {
        // A new client is built per call, so no connection pool or dispatcher is shared between
        // posts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .header("content-type", "application/json")
                .addHeader("deviceCategory", "Android")
                .addHeader("Connection", "close");
        MediaType JSON
                = MediaType.parse("application/json;chartset=utf-8");

        RequestBody requestBody = RequestBody.create(JSON, params);
        Request request = requestBuilder.url(url).post(requestBody).build();
        ResponseBody responseBody = null;
        String rsp = null;
        try {
            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            // A non-2xx response is closed here, because responseBody is still null at this point
            // and the finally block would not close it.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            responseBody = response.body();
            // string() reads the whole body into memory and decodes it in one step.
            rsp = responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (responseBody != null)
                responseBody.close();
            // errors are swallowed: the result is returned (null on failure)
            return rsp;
        }
    }
}
