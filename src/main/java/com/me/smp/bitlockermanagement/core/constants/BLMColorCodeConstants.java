/*
 * Holds colors as six-digit hexadecimal RGB strings with no leading '#', in mixed letter case. The
 * CONFIG_ fields are separate shades rather than aliases of the plain ones: COLOR_CODE_CONFIG_BLUE
 * is 439CD7 while COLOR_CODE_BLUE is 00c6e4, so swapping one for the other changes the rendered
 * color.
 */
package com.me.smp.bitlockermanagement.core.constants;

public class BLMColorCodeConstants {

	public static final String COLOR_CODE_GREEN = "60bd68";
	
	public static final String COLOR_CODE_BLUE = "00c6e4"; 
	
	public static final String COLOR_CODE_CONFIG_ORANGE = "FAA872";

	public static final String COLOR_CODE_CONFIG_BLUE = "439CD7";
	
	public static final String COLOR_CODE_YELLOW = "FFA900";
	
	public static final String COLOR_CODE_ORANGE = "F46F19";
	
	public static final String COLOR_CODE_SKY_BLUE = "59BFBF";
	
	public static final String COLOR_CODE_PINK = "FB9A99";
	
	public static final String COLOR_CODE_CONFIG_GREEN = "8BAF86";
	
	public static final String COLOR_CODE_DARK_GREEN = "8EE28E";
	
	public static final String COLOR_CODE_CONFIG_RED = "E77979";
	
	public static final String COLOR_CODE_DARK_BLUE = "3FAEE5";
	
	public static final String COLOR_CODE_LIGHT_BLUE = "9FCCE3";

	public static final String COLOR_CODE_VIOLET = "8B72C7";
}
