/*
 * Groups attribute id arrays by styleable name and adds index constants that locate each
 * RecyclerView attribute inside the RecyclerView array. A caller reads a styled value by looking
 * up an array and then the position one of these indices names.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    public static final int[] RecyclerView;
    /**
     * Each RecyclerView_ index is a position in the RecyclerView array. For example,
     * RecyclerView[RecyclerView_android_orientation] is entry 0, which is 16842948, and the
     * indices run 0 through 11 to cover its twelve entries.
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;

    static {
        // The final array fields are set here only once, at class load, but the arrays themselves
        // stay mutable, so writing into one changes it for every reader.
        ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968626, 2130969229};
        FontFamily = new int[]{2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126};
        FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969118, 2130969127, 2130969128, 2130969129, 2130969864};
        GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        GradientColorItem = new int[]{16843173, 16844052};
        // Reordering or inserting entries here would put them out of line with the index constants
        // above, which are fixed numbers and do not follow the array.
        RecyclerView = new int[]{16842948, 16842987, 16842993, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969243, 2130969565, 2130969631, 2130969642};
    }

    public R$styleable() {
        super();
    }
}
