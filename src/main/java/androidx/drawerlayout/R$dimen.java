/*
 * Holds one resource ID constant, def_drawer_elevation, naming a dimension resource.
 */
package androidx.drawerlayout;

public final class R$dimen {
	public static final int def_drawer_elevation = 0x7f06006d;
}
