/*
 * Returns a new array one element longer than the input, with the added value in the last slot.
 * The input array itself is left as it was.
 */
package com.bridelin.common;

public class ArrayUtil {

    public static Object[] add(Object[] obj, Object x) {
        java.util.List<Object> list = new java.util.ArrayList<Object>(java.util.Arrays.asList(obj));
        list.add(x);
        // The list holds one more element than obj, so toArray allocates a new array of obj's
        // runtime type: a String[2] yields a String[3].
        return list.toArray(obj);
    }

    public static int[] add(int[] obj, int x) {
        int[] ret = (int[]) java.lang.reflect.Array.newInstance(Integer.TYPE, obj.length + 1);
        System.arraycopy(obj, 0, ret, 0, obj.length);
        ret[obj.length] = x;
        return ret;
    }
    private static final String RCSVersion=com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/ArrayUtil.java,v 1.2 2004/05/08 04:50:35 jdoe Exp $");
}
