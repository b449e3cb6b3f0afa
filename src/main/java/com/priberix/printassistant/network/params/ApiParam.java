package com.priberix.printassistant.network.params;

import com.alibaba.fastjson.JSONObject;
import com.priberix.printassistant.model.BaseModel;

/**
 * Base of the request parameters; toJson gives the "param" value sent with every request.
 */
public class ApiParam extends BaseModel {

    public String toJson(ApiParam param) {
        return JSONObject.toJSONString(param);
    }
}
