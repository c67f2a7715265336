/*
 * Stand-in of the maker's HTTP helper (com.miHoYo.support.http.OkhttpHelper), on okhttp3 and Gson.
 * Answers are {"retcode": 0, "message": "...", "data": ...}. The setting "combo.server" (a system
 * property such as http://127.0.0.1:8080) sends every request to that server instead of its host.
 */
package com.miHoYo.support.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpHelper {
    public static final String SERVER_SETTING = "combo.server";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();
    private static final List<Interceptor> INTERCEPTORS = new ArrayList<>();
    private static OkHttpClient client;

    public static synchronized void addInterceptor(Interceptor interceptor) {
        for (Interceptor i : INTERCEPTORS) {
            if (i.getClass() == interceptor.getClass()) {
                return;
            }
        }
        INTERCEPTORS.add(interceptor);
        client = null;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            for (Interceptor interceptor : INTERCEPTORS) {
                builder.addInterceptor(interceptor);
            }
            builder.addInterceptor(OkhttpHelper::redirect);
            client = builder.build();
        }
        return client;
    }

    private static Response redirect(Interceptor.Chain chain) throws IOException {
        String server = System.getProperty(SERVER_SETTING);
        Request request = chain.request();
        if (server == null || server.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl target = HttpUrl.get(server);
        HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url().host()).build());
    }

    public static <T> void get(String url, Map<String, ?> params, Map<String, String> headers, SimpleCallback<T> callback) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        enqueue(request(builder.build().toString(), headers).get().build(), callback);
    }

    public static <T> void post(String url, Map<String, ?> params, SimpleCallback<T> callback) {
        post(url, params, null, callback, true);
    }

    public static <T> void post(String url, Map<String, ?> params, Map<String, String> headers, SimpleCallback<T> callback, boolean isJson) {
        RequestBody body;
        if (isJson) {
            body = RequestBody.create(JSON, GSON.toJson(params));
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            body = form.build();
        }
        enqueue(request(url, headers).post(body).build(), callback);
    }

    private static Request.Builder request(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder;
    }

    private static <T> void enqueue(Request request, SimpleCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onUiFailure(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code;
                String message;
                T data = null;
                try {
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        code = response.code();
                        message = text;
                    } else {
                        JsonObject json = GSON.fromJson(text, JsonObject.class);
                        code = json.get("retcode").getAsInt();
                        message = json.has("message") ? json.get("message").getAsString() : "";
                        if (code == 0 && json.has("data")) {
                            data = GSON.fromJson(json.get("data"), callback.getDataType());
                        }
                    }
                } catch (Exception e) {
                    code = -1;
                    message = "bad response: " + e.getMessage();
                } finally {
                    response.close();
                }
                final int retcode = code;
                final String msg = message;
                final T result = data;
                main.post(() -> {
                    if (retcode == 0) {
                        callback.onUiSuccess(result);
                    } else {
                        callback.onUiFailure(retcode, msg);
                    }
                });
            }
        });
    }
}
