/*
 * Finds a method declared on the bridge's own class by name and argument count, then invokes it
 * reflectively, even when private. The first match wins, and overloads with the same count are not
 * told apart by type.
 */
package com.jaldedor.o2o.seller.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a bridge object's method by name, as the page's script does. */
final class Js {
    static Object call(Object bridge, String name, Object... args) throws Throwable {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so tests see the method's own exception, e.g. the
                    // NumberFormatException expected in PayTest.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
