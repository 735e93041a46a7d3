/*
 * Holds three constant dimension resource ids for fast-scroll sizing, all assigned together in the
 * static initializer when the class loads.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static final int fastscroll_default_thickness;
    public static final int fastscroll_margin;
    public static final int fastscroll_minimum_range;

    static {
        fastscroll_default_thickness = 2131165333;
        fastscroll_margin = 2131165334;
        fastscroll_minimum_range = 2131165335;
    }

    public R$dimen() {
        super();
    }
}
