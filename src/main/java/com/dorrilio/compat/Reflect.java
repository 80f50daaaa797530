package com.dorrilio.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Small reflection helpers for reaching other mods without compiling against them. */
public final class Reflect {

    private Reflect() {}

    public static boolean classExists(String name) {
        try {
            // Not initialised: looking for a class must not run its static setup.
            Class.forName(name, false, Reflect.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Calls a public static no-argument method; throws when the class or method is missing. */
    public static Object callStatic(String className, String method) throws Exception {
        // The one-argument forName initialises the class, unlike classExists, and so runs its
        // static setup.
        Method m = find(Class.forName(className), method, 0);
        if (m == null) throw new NoSuchMethodException(className + "." + method + "()");
        // A static method takes a null target.
        return invoke(m, null);
    }

    /** Calls a public method by name and argument count; throws when it is missing or fails. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target of " + method);
        // Argument types are not checked. A type mismatch surfaces from invoke as
        // IllegalArgumentException.
        Method m = find(target.getClass(), method, args.length);
        if (m == null) throw new NoSuchMethodException(target.getClass().getName() + "." + method);
        return invoke(m, target, args);
    }

    /** Like {@link #call}, but null for a null target or any failure. */
    public static Object tryCall(Object target, String method, Object... args) {
        if (target == null) return null;
        try {
            return call(target, method, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The public method with that name and parameter count, made accessible; null if none. */
    public static Method find(Class<?> type, String name, int paramCount) {
        for (Method m : type.getMethods()) {
            // The first match in getMethods order wins, and that order is unspecified. Overloads
            // with the same parameter count are therefore ambiguous.
            if (m.getName().equals(name) && m.getParameterCount() == paramCount) {
                // Public methods of non-public classes (config values, lambdas) need this to be called.
                try { m.setAccessible(true); } catch (Throwable ignored) {}
                return m;
            }
        }
        return null;
    }

    private static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The called method's own exception is passed on rather than the reflection wrapper.
            Throwable c = e.getCause();
            if (c instanceof Exception ex) throw ex;
            // An Error cause stays wrapped in the InvocationTargetException.
            throw e;
        }
    }
}
