/*
 * Exposes one constant attribute resource id, set once in the static initializer.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static final int recyclerViewStyle;

    static {
        recyclerViewStyle = 2130969559;
    }

    public R$attr() {
        super();
    }
}
