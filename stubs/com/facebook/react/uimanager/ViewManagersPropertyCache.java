// Stand-in for React Native's ViewManagersPropertyCache (0.63 fork, also used by the 0.30 layer): finds @ReactProp setters by reflection and applies prop values converted to the setter's type.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ViewManagersPropertyCache {

    private static final Map<Class<?>, Map<String, Method>> CACHE = new HashMap<>();

    // Superclass setters first, so a subclass may re-annotate; an override without the annotation still
    // runs, since the inherited Method is invoked virtually.
    private static synchronized Map<String, Method> setters(Class<?> cls) {
        Map<String, Method> setters = CACHE.get(cls);
        if (setters == null) {
            setters = cls.getSuperclass() == null ? new HashMap<>() : new HashMap<>(setters(cls.getSuperclass()));
            for (Method method : cls.getDeclaredMethods()) {
                // Only @ReactProp is read; React Native also maps @ReactPropGroup setters, which
                // this stub skips.
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null) {
                    method.setAccessible(true);
                    setters.put(prop.name(), method);
                }
            }
            CACHE.put(cls, setters);
        }
        return setters;
    }

    /** Prop name to JS type ("boolean", "number", "String", "Map", "Array" or the custom type), as exported to JS. */
    public static Map<String, String> getNativeProps(Class<?> cls) {
        Map<String, String> props = new HashMap<>();
        for (Map.Entry<String, Method> e : setters(cls).entrySet()) {
            ReactProp prop = e.getValue().getAnnotation(ReactProp.class);
            Class<?>[] types = e.getValue().getParameterTypes();
            Class<?> type = types[types.length - 1];
            props.put(e.getKey(), !ReactProp.USE_DEFAULT_TYPE.equals(prop.customType()) ? prop.customType()
                    : type == boolean.class || type == Boolean.class ? "boolean"
                    : type == String.class ? "String" : type == ReadableMap.class ? "Map"
                    : type == ReadableArray.class ? "Array" : "number");
        }
        return props;
    }

    /** Applies props to a view through its manager's setters, or (view null) to a shadow node's own setters. */
    public static void updateProps(Object target, View view, ReadableMap props) {
        Map<String, Method> setters = setters(target.getClass());
        ReadableMapKeySetIterator it = props.keySetIterator();
        while (it.hasNextKey()) {
            String name = it.nextKey();
            Method setter = setters.get(name);
            if (setter == null) {
                continue;
            }
            Class<?>[] types = setter.getParameterTypes();
            Object value = convert(setter.getAnnotation(ReactProp.class), types[types.length - 1], props, name, view);
            try {
                if (view == null) {
                    setter.invoke(target, value);
                } else {
                    setter.invoke(target, view, value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            }
        }
    }

    private static Object convert(ReactProp prop, Class<?> type, ReadableMap props, String name, View view) {
        boolean isNull = props.isNull(name);
        if (!isNull && "Color".equals(prop.customType())) {
            Object raw = props.getType(name) == ReadableType.Map ? props.getMap(name) : (Object) props.getDouble(name);
            return ColorPropConverter.getColor(raw, view == null ? null : view.getContext());
        }
        if (type == boolean.class) {
            return isNull ? prop.defaultBoolean() : props.getBoolean(name);
        } else if (type == int.class) {
            return isNull ? prop.defaultInt() : props.getInt(name);
        } else if (type == float.class) {
            return isNull ? prop.defaultFloat() : (float) props.getDouble(name);
        } else if (type == double.class) {
            return isNull ? prop.defaultDouble() : props.getDouble(name);
        } else if (isNull) {
            return null;
        } else if (type == Boolean.class) {
            return props.getBoolean(name);
        } else if (type == Integer.class) {
            return props.getInt(name);
        } else if (type == Float.class) {
            return (float) props.getDouble(name);
        } else if (type == Double.class) {
            return props.getDouble(name);
        } else if (type == String.class) {
            return props.getString(name);
        } else if (type == ReadableMap.class) {
            return props.getMap(name);
        } else if (type == ReadableArray.class) {
            return props.getArray(name);
        }
        throw new IllegalViewOperationException("Unsupported type " + type.getName() + " of prop " + name);
    }
}
