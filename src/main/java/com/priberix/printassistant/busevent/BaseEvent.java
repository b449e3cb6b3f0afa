/*
 * Base bus event that carries an integer event type; toJson serializes the whole object to a JSON
 * string with fastjson, including public fields added by subclasses.
 */
package com.priberix.printassistant.busevent;

import com.alibaba.fastjson.JSONObject;
import com.priberix.printassistant.model.BaseModel;

public class BaseEvent extends BaseModel {
    public static final String TAG = "BaseEvent";

    /**
     * Numeric event kind, set through the one-argument constructor; ConfirmScanResult, for
     * example, passes 4.
     */
    public int eventType;


    public BaseEvent() {
    }

    public BaseEvent(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public String toJson() {
        return JSONObject.toJSONString(this);
    }
}
