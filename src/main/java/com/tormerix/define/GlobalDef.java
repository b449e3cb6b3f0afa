package com.tormerix.define;

public class GlobalDef {
	/** Printable width in dots. */
	public static int ScreenSize = 384;
	/** Key storage types: 0 plain, 1 TLK, 2 TMK, 3 TPK, 4 TAK, 5 TDK, 6 TEK. */
	public static int[] keyTypes = {0, 1, 2, 3, 4, 5, 6};
}
