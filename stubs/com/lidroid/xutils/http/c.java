// Stand-in for xUtils' ResponseInfo (shortened name): the response body in field a.
package com.lidroid.xutils.http;

public class c<T> {
    public final T a;

    public c(T a) {
        this.a = a;
    }
}
