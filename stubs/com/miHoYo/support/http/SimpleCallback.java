/*
 * Stand-in of the maker's HTTP callback (com.miHoYo.support.http.SimpleCallback): the server's
 * "data" parsed with Gson into T, handed over on the main thread.
 */
package com.miHoYo.support.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class SimpleCallback<T> {

    public abstract void onUiSuccess(T data);

    public abstract void onUiFailure(int code, String message);

    /**
     * T as the subclass names it; Object when it names none.
     */
    Type getDataType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
