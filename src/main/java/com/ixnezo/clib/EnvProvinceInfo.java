/*
 * Pairs a province name with the array of its city names.
 */
package com.ixnezo.clib;

public class EnvProvinceInfo {
	public String provinceName;
	public String []cityArray;
}
