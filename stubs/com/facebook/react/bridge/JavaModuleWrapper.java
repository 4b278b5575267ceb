// Stand-in for React Native's JavaModuleWrapper (0.63 fork): how a JS call reaches a native module: finds the @ReactMethod, converts the JS arguments to its parameter types, supplies JS-side Callback/Promise objects (they print), invokes it.
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaModuleWrapper {

    private final NativeModule mModule;

    public JavaModuleWrapper(NativeModule module) {
        mModule = module;
    }

    private Method findMethod(String name) {
        Method found = null;
        for (Method method : mModule.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getAnnotation(ReactMethod.class) != null) {
                if (found != null) {
                    throw new IllegalArgumentException("Java Module " + mModule.getName() + " method name already registered: " + name);
                }
                found = method;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("Module " + mModule.getName() + " has no @ReactMethod " + name);
        }
        return found;
    }

    /** jsArguments are the JS values for the parameters other than Callback and Promise, in order. */
    public Object invoke(String methodName, ReadableArray jsArguments) throws Exception {
        Method method = findMethod(methodName);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int js = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // Callback and Promise use no JS argument here; in React Native a callback takes one
            // JS argument (its id) and a Promise takes two.
            if (type == Callback.class) {
                args[i] = new CallbackImpl();
            } else if (type == Promise.class) {
                args[i] = new PromiseImpl();
            } else if (js >= jsArguments.size()) {
                throw new IllegalArgumentException(mModule.getName() + "." + methodName + " got " + jsArguments.size()
                        + " arguments, expected more for " + method);
            } else {
                args[i] = extract(type, jsArguments, js++);
            }
        }
        if (js != jsArguments.size()) {
            throw new IllegalArgumentException(mModule.getName() + "." + methodName + " got " + jsArguments.size()
                    + " arguments, expected " + js);
        }
        try {
            return method.invoke(mModule, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static Object extract(Class<?> type, ReadableArray a, int i) {
        boolean isNull = a.getType(i) == ReadableType.Null;
        if (type == boolean.class || type == Boolean.class) {
            return isNull && type == Boolean.class ? null : a.getBoolean(i);
        } else if (type == double.class || type == Double.class) {
            return isNull && type == Double.class ? null : a.getDouble(i);
        } else if (type == float.class || type == Float.class) {
            return isNull && type == Float.class ? null : (float) a.getDouble(i);
        } else if (type == int.class || type == Integer.class) {
            return isNull && type == Integer.class ? null : (int) a.getDouble(i);
        } else if (type == long.class || type == Long.class) {
            return isNull && type == Long.class ? null : (long) a.getDouble(i);
        } else if (type == String.class) {
            return a.getString(i);
        } else if (type == ReadableArray.class || type == WritableArray.class) {
            return a.getArray(i);
        } else if (type == ReadableMap.class || type == WritableMap.class) {
            return a.getMap(i);
        } else if (type == Dynamic.class) {
            return a.getDynamic(i);
        }
        throw new IllegalArgumentException("Got unknown argument class: " + type.getSimpleName());
    }
}
