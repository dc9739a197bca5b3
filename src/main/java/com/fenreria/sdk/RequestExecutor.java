/*
 * Signs a parameter map, POSTs it as a form on an io thread, parses the JSON reply and reports the
 * outcome to a ResponseCallback on the Android main thread. execute builds a sorted copy of the
 * parameters plus a "sign" entry from sign, then runs post and the caller's Parser inside one
 * Observable. post turns any status other than 200 into HttpException, so the error handler can
 * pass that HTTP status on, while every other failure is reported as -1.
 */
package com.fenreria.sdk;

import android.util.Log;

import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 在后台线程签名并POST参数，解析JSON结果后在主线程回调
 */
public class RequestExecutor {
    private static final String TAG = "RequestExecutor";

    /**
     * The request starts when subscribe runs inside this method, not when the caller uses the
     * result; the returned RequestCall wraps the Disposable from subscribe.
     */
    public static <T> RequestCall execute(final String url, Map<String, String> params, String appSecret,
                                          final Parser<T> parser, final ResponseCallback<T> callback) {
        final Map<String, String> signedParams = new TreeMap<>(params);
        // The signature is computed from the caller's params before "sign" is added, so the sign
        // entry is never part of its own input; the TreeMap also makes post write the keys in
        // sorted order.
        signedParams.put("sign", sign(params, appSecret));

        return new RequestCall(Observable.<T>create(emitter -> {
                    try {
                        // Invalid JSON from JsonParser or an exception from the parser lands in
                        // the catch below, like a network error.
                        emitter.onNext(parser.parse(JsonParser.parseString(post(url, signedParams))));
                        emitter.onComplete();
                    } catch (Exception e) {
                        // 已取消的请求不再传递错误
                        emitter.tryOnError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, throwable -> {
                    Log.e(TAG, "request failed: " + url, throwable);
                    // HttpException carries the response status, e.g. 404 with the error body as
                    // message; timeouts, IO errors and parse errors have no status and are
                    // reported as -1.
                    if (throwable instanceof HttpException) {
                        callback.onFailure(((HttpException) throwable).code, throwable.getMessage());
                    } else {
                        callback.onFailure(-1, throwable.getMessage());
                    }
                }));
    }

    /** md5(按key排序的key=value用&连接 + appSecret) */
    private static String sign(Map<String, String> params, String appSecret) {
        // Example: params {b=2, a=1} and secret S give "a=1&b=2S", which is then passed to
        // HashUtils.hash.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The secret follows the last pair with no separator.
        sb.append(appSecret);
        return HashUtils.hash(sb.toString());
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        // Builds key=value pairs joined by &, each key and value URL-encoded as UTF-8, in the
        // map's iteration order.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10 seconds; a timeout surfaces as an
            // IOException and reaches onFailure with -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }

            int code = connection.getResponseCode();
            // Only status 200 reads the normal stream; every other status, including other 2xx
            // codes, reads the error stream, which may be null and then gives an empty message.
            InputStream is = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String text = is == null ? "" : IoUtils.readString(is, "utf-8");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpException(code, text);
            }
            return text;
        } finally {
            // disconnect runs on both the success path and the HttpException path.
            connection.disconnect();
        }
    }

    /**
     * An IOException subclass, so it fits post's throws clause; code is the HTTP status that
     * execute's error handler reads.
     */
    private static class HttpException extends IOException {
        final int code;

        HttpException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
