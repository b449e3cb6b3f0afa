/*
 * Process-wide sender of ApiRequest objects over one shared xUtils HttpUtils. getInstance must run
 * first, since it creates the HttpUtils that both send paths use. sendAsync hands the request to
 * HttpUtils with the request's own ResponseHandler; sendSync performs the call on the calling
 * thread and interprets the JSON reply itself with the same routing. Failures reach the caller as
 * -1 for network errors and -2 for a body that cannot be parsed.
 */
package com.priberix.printassistant.network;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.priberix.printassistant.util.Logger;
import com.lidroid.xutils.HttpUtils;

import java.net.UnknownHostException;

public class ApiManager {
    private static ApiManager instance = null;
    private static HttpUtils httpUtils;
    private static Context context;

    /**
     * Synchronized so concurrent first calls create one instance. Only the first call sets the
     * 15000 ms timeout and stores the application context of its argument; later arguments are
     * ignored, and a null context on that first call throws.
     */
    public synchronized static ApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApiManager();
            int timeOut = 15 * 1000;
            httpUtils = new HttpUtils(timeOut);
            ApiManager.context = context.getApplicationContext();
        }
        return instance;
    }

    // isSync 为 true 时同步请求，否则异步回调
    public <T> void send(ApiRequest<T> request, boolean isSync) {
        if (isSync) {
            sendSync(request);
        } else {
            sendAsync(request);
        }
    }

    public <T> void sendAsync(ApiRequest<T> request) {
        Log.d("ApiManager", "url = " + request.url);
        httpUtils.send(request.method, request.url, request.params,
                request.responseHandler);
    }

    public <T> void sendSync(ApiRequest<T> request) {
        ApiCallback<T> callback = null;
        try {
            // Reads the whole reply as a string on the calling thread, so this path must not run
            // on the Android main thread, which rejects network calls.
            String respStr = httpUtils.sendSync(request.method, request.url, request.params).readString();
            Logger.info("ApiManager", "接口地址： " + request.url + ":" + respStr);
            JSONObject respJson = null;
            try {
                respJson = JSONObject.parseObject(respStr);
                // A body that parses to null, such as an empty one, reports code -2 to the
                // listener, as an unparseable one does.
                if (respJson == null) {
                    if (request.listener != null) {
                        request.listener.onFailure("返回结果异常", -2);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.info("ApiManager", e.getMessage());
                if (request.listener != null) {
                    request.listener.onFailure("返回结果异常", -2);
                }
                return;
            }
            Logger.info("ApiManager", "sysCode = " + respJson.getString("syscode"));
            Logger.info("ApiManager", "resultCode = " + respJson.getString("code"));
            // With an ApiCallback present, it gets the result message and raw code whatever the
            // code is, with data parsed into dataClass or null if that parse fails.
            callback = request.getCallback();
            if (callback != null) {
                try {
                    T resultData = JSONObject.parseObject(
                            respJson.getString("data"), request.dataClass);
                    callback.onResult(respJson.getString("result"),
                            respJson.getString("code"), resultData);
                } catch (Exception e) {
                    Logger.info("ApiManager", "parse data error!!!");
                    e.printStackTrace();
                    callback.onResult(respJson.getString("result"),
                            respJson.getString("code"), null);
                }
            } else {
                // Without one, only code "0000" counts as success; any other code, for example
                // "1001", reaches the listener's onFailure as the int 1001.
                if ("0000".equals(respJson.getString("code"))) { // 操作成功
                    try {
                        T resultData = JSONObject.parseObject(
                                respJson.getString("data"), request.dataClass);
                        request.listener.onSuccess(resultData);
                    } catch (Exception e) {
                        Logger.info("ApiManager", "parse data error!!!");
                        e.printStackTrace();
                        request.listener.onSuccess(null);
                    }
                } else { // 操作失败
                    if (callback != null) {
                        callback.onFailure(respJson.getString("result"),
                                respJson.getIntValue("code"));
                    }
                    if (request.listener != null) {
                        request.listener.onFailure(
                                respJson.getString("result"),
                                respJson.getIntValue("code"));
                    }
                }
            }
        }  catch (RuntimeException e) {
            // Runtime exceptions, including ones thrown by the listener or callback, are rethrown
            // rather than reported as network errors; this catch must stay ahead of the generic
            // one.
            e.printStackTrace();
            throw e;
        } catch (UnknownHostException e) {
            // An unresolvable host and any other checked exception both report -1 with the same
            // message; callback is non-null here only if the failure came after it was read.
            e.printStackTrace();
            if (callback != null)
                callback.onFailure("网络异常，请稍后再试", -1);
            if (request.listener != null)
                request.listener.onFailure("网络异常，请稍后再试", -1);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onFailure("网络异常，请稍后再试", -1);
            if (request.listener != null)
                request.listener.onFailure("网络异常，请稍后再试", -1);
        }
    }


}
