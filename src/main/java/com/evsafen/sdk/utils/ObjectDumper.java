/*
 * Renders an object's fields as "name=value" text by reflection. dumpFields walks the fields a
 * class declares, formatField labels each one, and formatFieldValue reads the value, printing
 * arrays element by element through toObjectArray.
 */
package com.evsafen.sdk.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ObjectDumper {
    /**
     * Lists only the fields declared on clazz, statics included and inherited ones left out,
     * joined by ", ". Example: fields int a = 1 and String s = null give "a=1, s=".
     */
    public static String dumpFields(Class clazz,Object obj){
        StringBuilder sb = new StringBuilder();
        Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            Field field = declaredFields[i];
            // Opens private fields for reading; the Field objects keep that accessible flag.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            sb.append(formatField(field,obj));
            if(i != declaredFields.length -1){
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static String formatField(Field field,Object obj){
        return  field.getName() + "=" + formatFieldValue(field,obj);
    }
    
    /**
     * A failed read leaves the value null. A null array then prints "[]", and a null non-array
     * value prints "" through the caught NullPointerException.
     */
    private static String formatFieldValue(Field field,Object obj){
        Object fieldValue = null;
        try {
            fieldValue = field.get(obj);
        } catch (Exception e) { }
        try{
            if(field.getType().isArray()){
                StringBuilder fieldArrayValue = new StringBuilder("[");
                if(fieldValue != null){
                    Object[] values = toObjectArray(fieldValue);
                    for (int j = 0; j < values.length; j++) {
                         fieldArrayValue.append(values[j]);
                        if(j != values.length -1){
                             fieldArrayValue.append(", ");
                        }
                    }
                }
                fieldArrayValue.append(']');
                return fieldArrayValue.toString();
            }else{
                return fieldValue.toString();
            }
        } catch (NullPointerException e) { }
        return "";
    }
    
    /**
     * Object arrays come back as they are. Primitive arrays are boxed into an array typed by their
     * first element, e.g. int[]{1, 2} gives Integer[]{1, 2}. Null or empty input gives an empty
     * Object[].
     */
    public static Object[] toObjectArray(Object src) {
        if (src instanceof Object[]) {
            return (Object[]) src;
        }
        if (src == null) {
            return new Object[0];
        }
        if (!src.getClass().isArray()) {
            throw new IllegalArgumentException("Source is not an array: " + src);
        }
        int srcLength = Array.getLength(src);
        if (srcLength == 0) {            return new Object[0];
        }
        Object[] dest = (Object[]) Array.newInstance(Array.get(src, 0)
                .getClass(), srcLength);
        for (int i = 0; i < srcLength; i++) {
            dest[i] = Array.get(src, i);
        }
        return dest;
    }
}
