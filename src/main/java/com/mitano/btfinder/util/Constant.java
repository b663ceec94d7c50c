/*
 * Process-wide mutable statics shared by any code that reads or sets them.
 */
package com.mitano.btfinder.util;

public class Constant {

    public static String UUID = "";
	public static double mLatitude;// 纬度
	public static double mLongitude;// 经度

}
