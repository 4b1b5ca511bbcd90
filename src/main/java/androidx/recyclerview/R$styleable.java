/*
 * Holds the attribute ID array for RecyclerView, filled in the static initializer, and the twelve
 * index constants that name its slots 0 to 11.
 */
package androidx.recyclerview;

public final class R$styleable {
	/**
	 * The constants are not declared in index order; each value must equal the slot its ID
	 * occupies below, e.g. RecyclerView_android_orientation is 0 and reads recyclerViewAttrs[0].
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
	public static final int[] RecyclerView;

	static {
		// Reordering these slots without renumbering the constants above makes every read by index
		// return a different attribute.
		int[] recyclerViewAttrs = new int[12];
		recyclerViewAttrs[0] = 16842948;
		recyclerViewAttrs[1] = 16842987;
		recyclerViewAttrs[2] = 16842993;
		recyclerViewAttrs[3] = 2130903477;
		recyclerViewAttrs[4] = 2130903478;
		recyclerViewAttrs[5] = 2130903479;
		recyclerViewAttrs[6] = 2130903480;
		recyclerViewAttrs[7] = 2130903481;
		recyclerViewAttrs[8] = 2130903634;
		recyclerViewAttrs[9] = 2130903940;
		recyclerViewAttrs[10] = 2130903999;
		recyclerViewAttrs[11] = 2130904010;
		RecyclerView = recyclerViewAttrs;
	}
}
