package com.ixnezo.clib;

/**
 * Result of a synchronous call. ret 0 is success; out_data_type tells which output is set
 * (1: int_out).
 */
public class OperResult {
	public int ret;
	public int out_data_type;
	public int int_out;
}
