/*
 * Generic contract that turns a value of type T and a string into display text, with an Android
 * Context for resources.
 */
package com.welnonor.net.service.interceptor;

import android.content.Context;

public interface Interceptor<T> {
    public String intercept(Context context, T t, String string);
}
