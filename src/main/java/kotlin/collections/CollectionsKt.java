/*
 * Gathers collection helpers under one class. Each static method passes its arguments straight to
 * one of several helper classes and returns that result with no checks of its own, so behaviour on
 * null, empty or out-of-range input is whatever the delegate does.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CollectionsKt extends CollectionsKt___CollectionsKt {
    public CollectionsKt() {
        super();
    }

    public static ArrayList arrayListOf(Object... elements) {
        return CollectionsKt__CollectionsKt.arrayListOf(elements);
    }

    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, defaultSize);
    }

    public static List emptyList() {
        return CollectionsKt__CollectionsKt.emptyList();
    }

    public static Object getOrNull(List list, int index) {
        return CollectionsKt___CollectionsKt.getOrNull(list, index);
    }

    /**
     * This single-element overload goes to CollectionsKt__CollectionsJVMKt, while the varargs
     * overload below goes to CollectionsKt__CollectionsKt. A call with exactly one non-array
     * argument resolves to this one.
     */
    public static List listOf(Object element) {
        return CollectionsKt__CollectionsJVMKt.listOf(element);
    }

    public static List listOf(Object... elements) {
        return CollectionsKt__CollectionsKt.listOf(elements);
    }

    public static void throwIndexOverflow() {
        CollectionsKt__CollectionsKt.throwIndexOverflow();
    }

    public static List toMutableList(Collection collection) {
        return CollectionsKt___CollectionsKt.toMutableList(collection);
    }

    /**
     * The pairing rules for iterables of different lengths belong to the delegate.
     */
    public static List zip(Iterable iterable, Iterable other) {
        return CollectionsKt___CollectionsKt.zip(iterable, other);
    }
}
