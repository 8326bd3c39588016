package com.pritarex.canarybirdsounds;

public final class Compare
{
    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    public static boolean areEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
