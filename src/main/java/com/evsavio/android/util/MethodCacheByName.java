/*
 * Caches public methods by name for later lookup by name alone.
 */
package com.evsavio.android.util;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods of a class by name; of overloads, the first found wins.
 */
public class MethodCacheByName {

    private final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();

    public MethodCacheByName(final Class<?> targetClass) {
        for(final Method method : targetClass.getMethods()) {
            // getMethods returns methods in no particular order, so which overload is kept is not
            // defined.
            methods.putIfAbsent(method.getName(), method);
        }
    }

    public Method getMethod(final String name) {
        return methods.get(name);
    }
}
