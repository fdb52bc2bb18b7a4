/*
 * Holds the default version string, used when the configuration gives no version.
 */
package com.zalrevex.cloud.base;

public class ConstTable {
	
	public static final String version = "2021-04-01";
	
}
