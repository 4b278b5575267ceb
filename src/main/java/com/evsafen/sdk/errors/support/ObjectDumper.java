/*
 * Renders an object's declared fields as name=value pairs joined by ", ", using reflection.
 * Private fields are made accessible first. Array fields, including primitive arrays, are
 * converted through toObjectArray and printed in brackets.
 */
package com.evsafen.sdk.errors.support;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ObjectDumper {

    /**
     * Dump toString info for all fields declared by the given class.
     *
     * @param classType type of object class
     * @param obj       obj
     * @return string contain all fields
     */
    public static String dumpFields(Class classType, Object obj) {
        StringBuilder stringBuilder = new StringBuilder();
        // getDeclaredFields covers only this class, not its superclasses, and it includes static
        // fields.
        Field fields[] = classType.getDeclaredFields();
        for (int i = 0, fieldsLength = fields.length; i < fieldsLength; i++) {
            Field field = fields[i];
            // Without this step, reading a private field would throw, and the caught failure would
            // make the field print as empty.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            stringBuilder.append(fieldToString(field, obj));
            if (i != fieldsLength - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }

    public static String fieldToString(Field field, Object obj) {
        return field.getName() + "=" + valueToString(field, obj);
    }

    /**
     * A failed read leaves value null. For a non-array field, the NullPointerException from
     * value.toString is caught, so the field prints as name= with nothing after it. A null array
     * prints as [].
     */
    private static String valueToString(Field field, Object obj) {
        Object value = null;
        try {
            value = field.get(obj);
        } catch (Exception e) {
            //ignore
        }

        try {
            if (field.getType().isArray()) {
                StringBuilder sb = new StringBuilder("[");
                if (value != null) {
                    Object[] objs = toObjectArray(value);
                    for (int i = 0, objsLength = objs.length; i < objsLength; i++) {
                        Object o = objs[i];
                        sb.append(o);
                        if (i != objsLength - 1) {
                            sb.append(", ");
                        }
                    }
                }
                sb.append(']');
                return sb.toString();
            } else {
                return value.toString();
            }
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Object arrays are returned as they are, not copied. A null source gives an empty array, and
     * a non-array source throws IllegalArgumentException.
     */
    public static Object[] toObjectArray(Object source) {
        if (source instanceof Object[]) {
            return (Object[]) source;
        }
        if (source == null) {
            return new Object[0];
        }
        if (!source.getClass().isArray()) {
            throw new IllegalArgumentException("Source is not an array: " + source);
        }
        int length = Array.getLength(source);
        if (length == 0) {
            return new Object[0];
        }
        // The new array's element type is the first element's runtime class, so an int[] {1, 2}
        // becomes an Integer[] {1, 2} holding the boxed values.
        Class<?> wrapperType = Array.get(source, 0).getClass();
        Object[] newArray = (Object[]) Array.newInstance(wrapperType, length);
        for (int i = 0; i < length; i++) {
            newArray[i] = Array.get(source, i);
        }
        return newArray;
    }
}
