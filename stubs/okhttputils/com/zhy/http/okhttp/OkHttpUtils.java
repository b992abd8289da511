/*
 * Stand-in for okhttputils (com.zhy:okhttputils, which no registry here serves): only the GET chain
 * that the app calls, run on OkHttp, with the answer handed to the main thread. When the system
 * property stub.server is set (like http://127.0.0.1:8089), every request goes to that scheme, host
 * and port with its own path and query, so runs and tests reach the server stand-in on this machine.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(url);
        }
    }

    public static class RequestCall {
        private final String url;
        private OkHttpClient.Builder clientBuilder = client.newBuilder();

        RequestCall(String url) {
            this.url = url;
        }

        public RequestCall readTimeOut(long millis) {
            clientBuilder.readTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public RequestCall writeTimeOut(long millis) {
            clientBuilder.writeTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public RequestCall connTimeOut(long millis) {
            clientBuilder.connectTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public void execute(final StringCallback callback) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            HttpUrl target = HttpUrl.get(url);
            String server = System.getProperty("stub.server");
            if (server != null && !server.isEmpty()) {
                HttpUrl base = HttpUrl.get(server);
                target = target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }
            clientBuilder.build().newCall(new Request.Builder().url(target).get().build()).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response code " + response.code());
                        }
                        final String body = response.body().string();
                        mainHandler.post(new Runnable() {
                            public void run() {
                                callback.onResponse(body, 0);
                            }
                        });
                    } catch (IOException e) {
                        onFailure(call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
