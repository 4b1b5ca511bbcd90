/*
 * Holds int arrays of attribute IDs, filled once in the static initializer, plus index constants
 * that pick a slot in a matching array. A caller passes an array when reading styled attributes,
 * then reads each value by its index constant. Each array's length sets the range of valid
 * indices.
 */
package androidx.drawerlayout;

public final class R$styleable {
	public static final int[] ColorStateListItem;
	/**
	 * Index into DrawerLayout; 0 is the only valid index since that array has one slot.
	 */
	public static final int DrawerLayout_elevation = 0;
	public static final int[] DrawerLayout;
	public static final int[] FontFamilyFont;
	public static final int[] FontFamily;
	public static final int[] GradientColorItem;
	public static final int[] GradientColor;

	static {
		// The five IDs stay in this order because readers address them by position; moving one
		// shifts every index after it.
		int[] colorStateListItemAttrs = new int[5];
		colorStateListItemAttrs[0] = 16843173;
		colorStateListItemAttrs[1] = 16843551;
		colorStateListItemAttrs[2] = 16844359;
		colorStateListItemAttrs[3] = 2130903085;
		colorStateListItemAttrs[4] = 2130903625;
		ColorStateListItem = colorStateListItemAttrs;
		int[] drawerLayoutAttrs = new int[1];
		drawerLayoutAttrs[0] = 2130903421;
		DrawerLayout = drawerLayoutAttrs;
		int[] fontFamilyAttrs = new int[7];
		fontFamilyAttrs[0] = 2130903519;
		fontFamilyAttrs[1] = 2130903520;
		fontFamilyAttrs[2] = 2130903521;
		fontFamilyAttrs[3] = 2130903522;
		fontFamilyAttrs[4] = 2130903523;
		fontFamilyAttrs[5] = 2130903524;
		fontFamilyAttrs[6] = 2130903525;
		FontFamily = fontFamilyAttrs;
		// Ten slots, so valid indices run 0 to 9.
		int[] fontFamilyFontAttrs = new int[10];
		fontFamilyFontAttrs[0] = 16844082;
		fontFamilyFontAttrs[1] = 16844083;
		fontFamilyFontAttrs[2] = 16844095;
		fontFamilyFontAttrs[3] = 16844143;
		fontFamilyFontAttrs[4] = 16844144;
		fontFamilyFontAttrs[5] = 2130903517;
		fontFamilyFontAttrs[6] = 2130903526;
		fontFamilyFontAttrs[7] = 2130903527;
		fontFamilyFontAttrs[8] = 2130903528;
		fontFamilyFontAttrs[9] = 2130904226;
		FontFamilyFont = fontFamilyFontAttrs;
		int[] gradientColorAttrs = new int[12];
		gradientColorAttrs[0] = 16843165;
		gradientColorAttrs[1] = 16843166;
		gradientColorAttrs[2] = 16843169;
		gradientColorAttrs[3] = 16843170;
		gradientColorAttrs[4] = 16843171;
		gradientColorAttrs[5] = 16843172;
		gradientColorAttrs[6] = 16843265;
		gradientColorAttrs[7] = 16843275;
		gradientColorAttrs[8] = 16844048;
		gradientColorAttrs[9] = 16844049;
		gradientColorAttrs[10] = 16844050;
		gradientColorAttrs[11] = 16844051;
		GradientColor = gradientColorAttrs;
		int[] gradientColorItemAttrs = new int[2];
		// GradientColorItem's first slot repeats ColorStateListItem's first ID, so the two arrays
		// share that attribute.
		gradientColorItemAttrs[0] = 16843173;
		gradientColorItemAttrs[1] = 16844052;
		GradientColorItem = gradientColorItemAttrs;
	}
}
