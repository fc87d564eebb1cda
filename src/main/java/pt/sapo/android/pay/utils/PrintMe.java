/*
 * Dumps an object graph as indented text for debugging, and only in debuggable builds; otherwise
 * it returns "". print seeds shared static state and calls printAux. printAux writes each declared
 * field's type, name and value, recursing into nested objects and arrays. Objects on the current
 * path are held in a queue so a cycle prints "..." instead of recursing. Every call shares the
 * same builder and queue, so calls must not overlap across threads.
 */
package pt.sapo.android.pay.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrintMe {

    private static final String TAG = PrintMe.class.getSimpleName();

    private PrintMe() {
    }

    static StringBuilder result;
    static String newLine = System.getProperty("line.separator");
    /**
     * Holds only the ancestors of the object being printed, not every object seen.
     */
    static ConcurrentLinkedQueue<Object> objects = new ConcurrentLinkedQueue<Object>();

    public static String print(Context context, Object object) {
        String toPrint = "";
        // FLAG_DEBUGGABLE is set for debug builds, so release builds skip all reflection.
        if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            result = new StringBuilder();
            objects.add(object);
            printAux(object, 1);
            objects.clear();
            toPrint = result.toString();
            result.setLength(0);
            Log.d(TAG, toPrint);
        }

        return toPrint;
    }

    /**
     * Writes a header at indent i, then one line per field declared on the object's own class at
     * indent i+1. getDeclaredFields leaves out inherited fields and includes static ones.
     */
    private static void printAux(Object object, int i) {
        result.append(getIndent(i));
        result.append(object.getClass().getSimpleName());
        result.append(" {");
        result.append(newLine);
        //Get the fields of object's class
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            result.append(getIndent(i + 1));
            try {
                field.setAccessible(true);
                String name = field.getName();
                result.append(field.getType().getSimpleName() + " " + name);
                result.append(": ");
                if (field.getType().isSynthetic()) {
                    continue;
                }
                // Simple types are appended directly, and a null prints as "null".
                if (isPrintable(field)) {
                    result.append(field.get(object));
                } else {
                    if (field.getType().isArray()) {
                        printArray(field.get(object), i + 1);
                    } else {
                        Object value = field.get(object);
                        if (value == null) {
                            result.append(value);
                        } else if (objects.contains(value)) {
                            result.append("...");
                        } else {
                            result.append(newLine);
                            // The object is added before recursing and removed after. A shared
                            // reference that is not a cycle is therefore printed in full at each
                            // place it appears.
                            objects.add(value);
                            printAux(value, i + 1);
                            objects.remove(value);
                        }
                    }
                }
            } catch (Exception ex) {
                // A failing field is reported on standard output, and the dump continues with the
                // next field.
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append(getIndent(i));
        result.append("}");
    }

    private static String getIndent(int i) {
        StringBuilder indent = new StringBuilder();
        for (int j = 0; j < i; j++) {
            indent.append(" ");
        }
        return indent.toString();
    }

    /**
     * Use Array.getLength to get the array length and Array.get to get each
     * array element.
     */
    private static void printArray(Object arrayObject, int i) {
        // Each element gets its own line at indent i+1. Elements that are not simple are recursed
        // at i+2 without cycle tracking.
        int length = Array.getLength(arrayObject);
        for (int j = 0; j < length; j++) {
            result.append(newLine);
            result.append(getIndent(i + 1));
            Object object = Array.get(arrayObject, j);
            if (isPrintable(object)) {
                result.append(object);
            } else {
                printAux(object, i + 2);
            }
        }
    }

    /**
     * Check if it's a simple object that can be printed.
     */
    private static boolean isPrintable(Object object) {
        // Tests the runtime class. Boolean and Character elements are not listed, so they are
        // recursed into rather than printed.
        return object.getClass().isAssignableFrom(String.class)
                || object.getClass().isAssignableFrom(BigDecimal.class)
                || object.getClass().isEnum() || object.getClass().isPrimitive()
                || object.getClass().isAssignableFrom(java.lang.Integer.class)
                || object.getClass().isAssignableFrom(java.lang.Double.class)
                || object.getClass().isAssignableFrom(java.lang.Long.class)
                || object.getClass().isAssignableFrom(java.lang.Float.class);
    }

    private static boolean isPrintable(Field field) {
        // Tests the declared type, so a field declared as Object passes, since Object accepts
        // String, and its value is printed through toString.
        return field.getType().isAssignableFrom(String.class)
                || field.getType().isAssignableFrom(BigDecimal.class)
                || field.getType().isEnum() || field.getType().isPrimitive()
                || field.getType().isAssignableFrom(java.lang.Integer.class)
                || field.getType().isAssignableFrom(java.lang.Double.class)
                || field.getType().isAssignableFrom(java.lang.Long.class)
                || field.getType().isAssignableFrom(java.lang.Float.class)
                || field.getType().isAssignableFrom(java.lang.Boolean.class)
                || field.getType().isAssignableFrom(java.lang.Character.class);
    }

}
