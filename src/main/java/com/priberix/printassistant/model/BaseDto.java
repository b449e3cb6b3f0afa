/*
 * Base for response objects: public code and result strings, serializable, with toJson turning the
 * object into a JSON string through fastjson.
 */
package com.priberix.printassistant.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BaseDto implements Serializable {
    private static final long serialVersionUID = 1L;
    public String code;
    public String result;

    public String toJson() {
        return (this != null ? JSONObject.toJSONString(this) : " Json result is null");
    }
}
