/*
 * Loads the generated AssignAcceptProp class by name and invokes its public no-argument assign
 * method, turning every reflection failure into a RuntimeException.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AcceptPropAssigner {

    public static final String ASSIGN_CLASS_NAME = "com.evsafen.standardwormpex.generated.AssignAcceptProp";

    public static final String ASSIGN_METHOD_NAME = "assign";

    public static void callAssign() {
        try {
            Class<?> cls = Class.forName(ASSIGN_CLASS_NAME);
            Method method = cls.getMethod(ASSIGN_METHOD_NAME);
            // The null receiver requires assign to be static; exceptions thrown inside it arrive
            // as InvocationTargetException and are rethrown as the cause.
            method.invoke(null);
        } catch (ClassNotFoundException e) {
            // Only a message is thrown here; the ClassNotFoundException is not kept as the cause.
            throw new RuntimeException("请确定应用了standardWormpex插件！");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("代码逻辑错误",e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("代码逻辑错误",e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("代码逻辑错误",e);
        }
    }

}
