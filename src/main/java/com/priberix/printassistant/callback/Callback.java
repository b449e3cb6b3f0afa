/*
 * Generic listener that receives one result of type T.
 */
package com.priberix.printassistant.callback;

public interface Callback<T> {
    void onResult(T result);
}
