/*
 * Builds and sends requests: createRequest wraps an ApiParam and a business method code in
 * ApiRequestParams, and execute posts them to notLoginUrl through the ApiManager singleton,
 * synchronously or asynchronously. VersionApi builds check-update parameters without a method
 * code.
 */
package com.priberix.printassistant.network;

import android.content.Context;

import com.priberix.printassistant.model.BaseDto;
import com.priberix.printassistant.network.params.ApiParam;
import com.priberix.printassistant.network.params.VersionCheckParams;

public class ApiData extends ApiConfig {

    public static class ApiRequestBuilder {
        public static final String notLoginUrl = com.priberix.printassistant.network.ApiConfig.notLoginUrl;

        public static <T extends ApiParam> ApiRequestParams createRequest(T param, @BRTUrlCode String methodCode) {
            ApiRequestParams request = new ApiRequestParams(param);
            request.setBusinessMethodCode(methodCode);
            return request;
        }

        /**
         * The method code travels as the businessMethodCode header that ApiRequest sets; with
         * isSync true the call blocks on the calling thread until the listener has run.
         */
        public static <T extends ApiParam, V extends BaseDto> void execute(Context context, T param, @BRTUrlCode String methodCode, Class<V> dataClass, DataCallback<V> callback, boolean isSync) {
            ApiRequest request = new ApiRequest<V>(context, notLoginUrl, dataClass, createRequest(param, methodCode), callback);
            ApiManager.getInstance(context).send(request, isSync);
        }
    }

    /**
     * 版本升级接口类
     */
    public static class VersionApi {
        public static final String checkUpdateUrl = baseUrl + "/version/checkUpdate";

        /**
         * No method code is set, so when sent through ApiRequest this request carries an empty
         * businessMethodCode header.
         */
        public static ApiRequestParams createCheckUpdateRequest(VersionCheckParams param) {
            return new ApiRequestParams(param);
        }
    }

    public @interface BRTUrlCode {

    }
}
