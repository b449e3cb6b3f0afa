// Stand-in for xUtils' RequestParams (shortened name): a(name, value) adds a header, b(name, value) a form
// body value.
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class b {
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, String> bodyParams = new LinkedHashMap<>();

    public void a(String name, String value) {
        headers.put(name, value);
    }

    public void b(String name, String value) {
        bodyParams.put(name, value);
    }
}
