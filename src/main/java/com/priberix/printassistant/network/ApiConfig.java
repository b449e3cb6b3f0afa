/*
 * Holds the server base URL and the notLoginUrl derived from it in static fields, set when the
 * class loads and switchable by setEnvironment. ApiRequestParams carries a serialized ApiParam as
 * the POST body plus values that ApiRequest copies into headers.
 */
package com.priberix.printassistant.network;

import android.text.TextUtils;

import com.priberix.printassistant.network.params.ApiParam;
import com.priberix.printassistant.util.Logger;
import com.lidroid.xutils.http.RequestParams;

public class ApiConfig {
    public static String notLoginUrl;
    public static String baseUrl;
    static {
        // The system property printassistant.baseUrl points the app at another server.
        baseUrl = System.getProperty("printassistant.baseUrl", "https://test.api.example");
        notLoginUrl = baseUrl + "/common/notLogin";
    }

    /**
     * Only "tst" and "official" change the URLs; null, empty or other values leave them. Static
     * final copies taken elsewhere, such as ApiRequestBuilder.notLoginUrl and
     * VersionApi.checkUpdateUrl, keep the value present when their class loaded, so call this
     * first.
     */
    public static void setEnvironment(String env) {
        if (!TextUtils.isEmpty(env)) {
            //测试环境
            if (env.equals("tst")) {
                baseUrl = "https://test.api.example";
                notLoginUrl = baseUrl + "/common/notLogin";
            //正式环境
            } else if (env.equals("official")) {
                baseUrl = "https://api.example";
                notLoginUrl = baseUrl + "/common/notLogin";
            }
        }
    }

    /**
     * 网络API请求参数
     */
    public static class ApiRequestParams extends RequestParams {
        private String erpStoreId;
        private String venderId;
        private String businessMethodCode;

        public ApiRequestParams() {
            erpStoreId = null;
            venderId = null;
            businessMethodCode = null;
        }

        public String getErpStoreId() {
            return erpStoreId;
        }

        public String getVenderId() {
            return venderId;
        }

        /**
         * A non-null param becomes one body field named param holding param.toJson(param); with
         * null, no body field is added.
         */
        public ApiRequestParams(ApiParam param) {
            erpStoreId = null;
            venderId = null;
            businessMethodCode = null;
            if (param != null) {
                addBodyParameter("param", param.toJson(param));
                Logger.info("Api", "参数:" + param.toJson(param));
            }
        }

        public void setBusinessMethodCode(String businessMethodCode) {
            this.businessMethodCode = businessMethodCode;
        }

        public String getBusinessMethodCode() {
            return businessMethodCode;
        }
    }
}
