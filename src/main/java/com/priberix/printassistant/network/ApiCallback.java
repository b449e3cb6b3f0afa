/*
 * Receives a message, string code and parsed data, or a failure message and int code.
 */
package com.priberix.printassistant.network;

public interface ApiCallback<T> {

    void onResult(String msg, String code, T data);
    void onFailure(String msg, int code);
}
