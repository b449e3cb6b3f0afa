/*
 * Serializable base whose toJson renders the object as a JSON string through fastjson.
 */
package com.priberix.printassistant.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BaseModel implements Serializable {

    public String toJson() {
        return (this != null ? JSONObject.toJSONString(this) : " Json result is null");
    }
}
