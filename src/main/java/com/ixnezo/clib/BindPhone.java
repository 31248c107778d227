/*
 * Phone-binding settings: whether phones that are not bound may log in, plus the listed phone
 * entries.
 */
package com.ixnezo.clib;

public class BindPhone {
	/** ClUserBindPhoneOperation 的操作：同意、拒绝 */
	public static final int BIND_PHONE_ACCEPT = 1;
	public static final int BIND_PHONE_DENY = 2;
	
	public boolean allow_normal;    //是否允许未绑定的手机登录
	public BindPhoneItem []items;
}
