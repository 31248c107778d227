/*
 * Library-wide information; here it carries only a Limit object.
 */
package com.ixnezo.clib;

public class CLibInfo {
	public Limit limit;
}
