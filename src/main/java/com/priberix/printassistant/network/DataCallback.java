/*
 * Receives parsed data on success, or a message and int code on failure.
 */
package com.priberix.printassistant.network;

public interface DataCallback<T> {

    void onSuccess(T data);
    void onFailure(String msg, int code);
}
