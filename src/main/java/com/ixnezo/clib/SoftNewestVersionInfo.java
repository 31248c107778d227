/*
 * The newest Android version number and its Chinese description.
 */
package com.ixnezo.clib;

public class SoftNewestVersionInfo {
	public float android_newest_version;
	public String desc_android_ch;
}
