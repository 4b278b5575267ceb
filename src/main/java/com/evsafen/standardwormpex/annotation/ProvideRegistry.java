/*
 * Reads lists from three generated classes by reflection, one per kind: classes, field values and
 * method invokers, each selected by an annotation class. Each getter checks its argument, finds
 * the static getProvideList(Class) method once and caches it in a static field, then invokes it.
 * Lookup and invocation failures are printed, not thrown, and the getter returns null, so callers
 * must handle a null list.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ProvideRegistry {

    public static final String PROVIDE_CLASS_NAME = "com.evsafen.standardwormpex.generated.ProvideClass";
    public static final String PROVIDE_FIELD_NAME = "com.evsafen.standardwormpex.generated.ProvideField";
    public static final String PROVIDE_METHOD_NAME = "com.evsafen.standardwormpex.generated.ProvideMethod";
    public static final String PROVIDE_LIST_METHOD_NAME = "getProvideList";

    /**
     * Cached reflective handles, each filled on the first successful lookup; while still null,
     * every call tries the lookup again.
     */
    private static Method provideClassMethod;

    private static Method provideFieldMethod;

    private static Method provideMethodMethod;

    public static List<Class> getProvideClasses(Class<? extends Annotation> annotationClass){
        if (annotationClass == null) {
            throw new NullPointerException("annotationClass不能为null");
        }
        if(provideClassMethod == null){
            try {
                provideClassMethod = Class.forName(PROVIDE_CLASS_NAME).
                        getMethod(PROVIDE_LIST_METHOD_NAME,Class.class);
            } catch (ClassNotFoundException e) {
                // A missing generated class is not fatal here: the stack trace is printed and the
                // method falls through to return null.
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if(provideClassMethod != null){
            try {
                // The cast is unchecked; element types are not verified, so a wrong element type
                // only fails where an element is read.
                return (List<Class>) provideClassMethod.invoke(null,annotationClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // An exception thrown inside getProvideList is wrapped as
                // InvocationTargetException and ends here, also yielding null.
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Same lookup, cache and null-on-failure path as getProvideClasses, against the ProvideField
     * class; R is chosen by the caller and not checked.
     */
    public static <R> List<R> getProvideFields(Class<? extends Annotation> annotationClass){
        if (annotationClass == null) {
            throw new NullPointerException("annotationClass不能为null");
        }
        if(provideFieldMethod == null){
            try {
                provideFieldMethod = Class.forName(PROVIDE_FIELD_NAME).
                        getMethod(PROVIDE_LIST_METHOD_NAME, Class.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if(provideFieldMethod != null){
            try {
                return (List<R>) provideFieldMethod.invoke(null,annotationClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;

    }


    /**
     * Same path against the ProvideMethod class, returning Invoker objects whose result type R is
     * taken on trust from the caller.
     */
    public static <R> List<Invoker<R>> getProvideMethods(Class<? extends Annotation> annotationClass){
        if (annotationClass == null) {
            throw new NullPointerException("annotationClass不能为null");
        }
        if(provideMethodMethod == null){
            try {
                provideMethodMethod = Class.forName(PROVIDE_METHOD_NAME).
                        getMethod(PROVIDE_LIST_METHOD_NAME, Class.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if(provideMethodMethod != null){
            try {
                return (List<Invoker<R>>) provideMethodMethod.invoke(null,annotationClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

}
