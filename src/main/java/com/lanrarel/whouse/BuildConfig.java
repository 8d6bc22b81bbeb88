package com.lanrarel.whouse;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String APPLICATION_ID = "com.lanrarel.whouse";
	public final static String BUILD_TYPE = "release";
	public final static String VERSION_NAME = "1.1.2";
	public final static int VERSION_CODE = 12;
}
