/*
 * Null-tolerant helpers that treat a null array, list or adapter as size zero or empty, so callers
 * need no separate null check.
 */
package pt.sapo.android.pay.utils;

import android.widget.ArrayAdapter;

import java.util.List;

public class OperatorsUtils {
    public static int size(Object[] data) {
        return data == null ? 0 : data.length;
    }

    public static boolean isEmpty(List<?> data) {
        return data == null ? true : data.isEmpty();
    }

    public static boolean isEmpty(ArrayAdapter<?> data) {
        return data == null ? true : data.isEmpty();
    }
}
