/*
 * Key-learning status: last error, remaining seconds and an adjust range.
 */
package com.ixnezo.clib;

public class KeyLearn {
	public int last_error;
	public int remain_time;         //学习剩余秒数
	public boolean is_narrow_plus_width;
	public int min_ajust_value;
	public int max_ajust_value;
}
