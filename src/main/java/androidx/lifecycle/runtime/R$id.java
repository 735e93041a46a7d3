/*
 * Declares a single constant resource id, assigned once in the static initializer when the class
 * loads.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131296804;
    }

    public R$id() {
        super();
    }
}
