/*
 * Provides static array helpers that each forward their arguments unchanged to the same-named
 * method of the parent class ArraysKt___ArraysKt.
 */
package kotlin.collections;

import java.util.List;

public abstract class ArraysKt extends ArraysKt___ArraysKt {
    public ArraysKt() {
        super();
    }

    public static boolean contains(Object[] array, Object element) {
        return ArraysKt___ArraysKt.contains(array, element);
    }

    public static List filterNotNull(Object[] array) {
        return ArraysKt___ArraysKt.filterNotNull(array);
    }

    public static Object first(Object[] array) {
        return ArraysKt___ArraysKt.first(array);
    }

    /**
     * The result, and any failure on an empty or multi-element array, come entirely from the
     * delegate.
     */
    public static char single(char[] array) {
        return ArraysKt___ArraysKt.single(array);
    }

    public static Object singleOrNull(Object[] array) {
        return ArraysKt___ArraysKt.singleOrNull(array);
    }
}
