/*
 * Stand-in for the ArrayUtil of the maker's library com.melnelor.bdf, which can't be had here:
 * only the member that SqlScriptExecutor calls.
 */
package com.melnelor.bdf.util.base;

public class ArrayUtil {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
