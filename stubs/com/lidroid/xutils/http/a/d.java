// Stand-in for xUtils' RequestCallBack (shortened name): a(c) on success, a(HttpException, String) on failure,
// both called on the main thread.
package com.lidroid.xutils.http.a;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.c;

public abstract class d<T> {
    public abstract void a(c<T> responseInfo);

    public abstract void a(HttpException error, String msg);
}
