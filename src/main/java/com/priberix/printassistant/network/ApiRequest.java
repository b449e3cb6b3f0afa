/*
 * One POST request: the target URL, the ApiRequestParams with their headers, the class the reply's
 * data member is parsed into, and the DataCallback to notify. The constructor fills the headers
 * from the given parameters, system properties and ViewUtils values. ResponseHandler is the xUtils
 * callback that ApiManager.sendAsync passes to HttpUtils; it parses the JSON reply and routes it
 * to the ApiCallback if one is set, otherwise to the listener. ApiManager.sendSync reads the
 * public fields directly and repeats the same routing.
 */
package com.priberix.printassistant.network;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.priberix.printassistant.network.ApiConfig.ApiRequestParams;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class ApiRequest<T> {
    /**
     * fastjson maps the reply's data member into dataClass; the constructor sets method to POST.
     */
    public final Class<T> dataClass;
    public HttpRequest.HttpMethod method;
    public String url;
    public ApiRequestParams params;
    public final DataCallback<T> listener;
    public ResponseHandler responseHandler;
    private Context context;
    private ApiCallback<T> callback;

    public ApiCallback<T> getCallback() {
        return callback;
    }

    public ApiRequest(Context cx, final String urlAddress,
                      Class<T> dataClass, final ApiRequestParams params,
                      final DataCallback<T> callbackListener) {
        this.dataClass = dataClass;
        listener = callbackListener;
        context = cx;
        this.params = params;
        method = HttpRequest.HttpMethod.POST;
        url = urlAddress;
        responseHandler = new ResponseHandler();
        // A null params is replaced with an empty ApiRequestParams before any header is added,
        // since addHeader would otherwise be called on null.
        if (params == null) {
            this.params = new ApiRequestParams();
        } else {
            this.params = params;
        }
        // A method code, store id or vendor id that is not set is sent as an empty value.
        this.params.addHeader("businessMethodCode", "" + (params == null || params.getBusinessMethodCode() == null ? "" : params.getBusinessMethodCode()));
        if (params != null) {
            Logger.debug("ApiRequest", "bussinessMethodCode: " + params.getBusinessMethodCode());
        }
        // The timestamp is taken once, when the request object is built, so a request built now
        // and sent later carries the build time.
        this.params.addHeader("timestamp", String.valueOf(System.currentTimeMillis()));
        this.params.addHeader("sign", null);
        this.params.addHeader("appCode", "com.priberix.printassistant");
        this.params.addHeader("appType", String.valueOf(9));
        // These expressions test the constructor argument, which shadows the field; when it was
        // null they yield empty strings even though this.params now exists.
        this.params.addHeader("erpStoreId", "" + (params == null || params.getErpStoreId() == null ? "" : params.getErpStoreId()));
        if (params != null) {
            Logger.debug("ApiRequest", "erpStoreId: " + params.getErpStoreId());
            Logger.debug("ApiRequest", "venderId: " + params.getVenderId());
        }
        this.params.addHeader("venderId", "" + (params == null || params.getVenderId() == null ? "" : params.getVenderId()));
        // The system property printassistant.token sets the token; it is not written to the log.
        String token = System.getProperty("printassistant.token", "554555555");
        this.params.addHeader("token", "" + token);
        if (token != null) {
            Logger.debug("ApiRequest", "token: ****");
        }
        this.params.addHeader("apiVersion", "4.0.0");
        this.params.addHeader("platform", "ANDROID");
        // The app version values are looked up through ViewUtils with the stored context, while
        // sysVersion, device and supported_abis need no context.
        this.params.addHeader("versionCode", String.valueOf(ViewUtils.getVersionCode(this.context)));
        this.params.addHeader("versionName", ViewUtils.getVersionName(this.context));
        this.params.addHeader("sysVersion", ViewUtils.getSysVersion());
        this.params.addHeader("device", ViewUtils.getDevice());
        this.params.addHeader("supported_abis", ViewUtils.getSupportedAbis());
        Logger.debug("ApiRequest", "sys: " + ViewUtils.getSysVersion() + " userAgent:" + ViewUtils.getDevice() + " process info:" + ViewUtils.getSupportedAbis());
        Logger.info("ApiRequest", "地址:" + url);
        Logger.info("ApiRequest", "请求类型:" + method);
    }

    /**
     * HttpUtils invokes this for asynchronous sends; it reads the enclosing request's params,
     * callback, listener and dataClass, so each instance belongs to one ApiRequest.
     */
    public class ResponseHandler extends RequestCallBack<String> {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            if (params != null) {
                Logger.info("ApiRequest", "BusinessMethodCode: " + params.getBusinessMethodCode());
            }
            Logger.info("ApiRequest", "返回:" + url + "\n" + responseInfo.result);
            JSONObject respJson = null;
            // A body that fastjson rejects throws here, and the listener gets -2 before any
            // routing runs.
            try {
                respJson = JSONObject.parseObject(responseInfo.result);
            } catch (Exception e) {
                Logger.info("ApiRequest", e.getMessage());
                listener.onFailure("返回结果异常", -2);
                return;
            }

            // A null parse, such as an empty body, reports -2 to the listener as above.
            if (null == respJson) {
                Logger.info("ApiRequest", "resJson is null");
                listener.onFailure("返回结果异常", -2);
            } else {
                Logger.info("ApiRequest", "sysCode = " + respJson.getString("syscode"));
                Logger.info("ApiRequest", "resultCode = " + respJson.getString("code"));
                // An ApiCallback receives every reply that parsed, success or not, with the raw
                // string code; data that fails to parse into dataClass is passed as null instead.
                if (callback != null) {
                    try {
                        T resultData = JSONObject.parseObject(
                                respJson.getString("data"), dataClass);
                        callback.onResult(respJson.getString("result"),
                                respJson.getString("code"), resultData);
                    } catch (Exception e) {
                        Logger.info("ApiRequest", "parse data error!!!");
                        e.printStackTrace();
                        callback.onResult(respJson.getString("result"),
                                respJson.getString("code"), null);
                    }
                } else {
                    // Without one, only the exact string "0000" is success; "0" or a missing code
                    // falls through to onFailure, where getIntValue turns for example "1001" into
                    // 1001.
                    if ("0000".equals(respJson.getString("code"))) { // 操作成功
                        try {
                            T resultData = JSONObject.parseObject(
                                    respJson.getString("data"), dataClass);
                            // If mapping data into dataClass throws, onSuccess still runs, with
                            // null, so the listener must accept null data.
                            listener.onSuccess(resultData);
                        } catch (Exception e) {
                            Logger.info("ApiRequest", "parse data error!!!");
                            e.printStackTrace();
                            listener.onSuccess(null);
                        }
                    } else { // 操作失败
                        if (callback != null) {
                            callback.onFailure(respJson.getString("result"),
                                    respJson.getIntValue("code"));
                        }
                        if (listener != null) {
                            listener.onFailure(
                                    respJson.getString("result"),
                                    respJson.getIntValue("code"));
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // Failures reported by HttpUtils land here and reach both receivers as -1 with a fixed
            // message, whatever the HttpException says.
            Logger.info("ApiRequest", "msg: " + msg);
            Logger.info("ApiRequest", "error：" + error.getMessage());
            error.getExceptionCode();
            if (callback != null) {
                callback.onFailure("网络异常，请稍后再试", -1);
            }
            if (listener != null) {
                listener.onFailure("网络异常，请稍后再试", -1);
            }
        }
    }
}
