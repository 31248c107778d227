package com.ixnezo.clib;

/**
 * Result of a bind-phone operation. err_code 0 is success; 6 and 7 are the errors the callers
 * test for.
 */
public class BindPhoneResult {
	public int err_code;
	public String bind_name;
	public String bind_message;
	public String timestamp;
}
