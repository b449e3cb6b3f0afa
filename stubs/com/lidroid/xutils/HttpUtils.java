// Stand-in for xUtils' HttpUtils: sends the request with HttpURLConnection, the params' headers as
// request headers and their body values as a url-encoded form, with the given timeout;
// sendSync(method, url, params) is synchronous, send(method, url, params, callback) runs on a worker
// thread and calls back on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    private final int timeout;

    public HttpUtils(int timeout) {
        this.timeout = timeout;
    }

    /** The response of a synchronous call; readString() reads its body as text. */
    public static class Response {
        private final HttpURLConnection connection;

        Response(HttpURLConnection connection) {
            this.connection = connection;
        }

        public String readString() throws IOException {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }

    public Response sendSync(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method.name());
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.headers.entrySet()) {
                    if (e.getValue() != null) {
                        connection.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
                for (Map.Entry<String, String> e : params.bodyParams.entrySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            if (method == HttpRequest.HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                connection.disconnect();
                throw new HttpException(status, "HTTP " + status + " " + url, null);
            }
            return new Response(connection);
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw new HttpException(0, e.toString(), e);
        }
    }

    /**
     * Returns nothing in this stub, whereas xUtils' send returns an HttpHandler for the request.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    @SuppressWarnings("unchecked")
                    final ResponseInfo<T> info = new ResponseInfo<>((T) sendSync(method, url, params).readString());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(info);
                        }
                    });
                } catch (final Exception e) {
                    final HttpException error = e instanceof HttpException ? (HttpException) e
                            : new HttpException(0, e.toString(), e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error, error.getMessage());
                        }
                    });
                }
            }
        }, "xutils-http").start();
    }
}
