/*
 * One phone entry in BindPhone.items, with its name, id, message, number and model.
 */
package com.ixnezo.clib;

public class BindPhoneItem {
	public String bind_name;
	public String bind_uuid;
	public String bind_message;
	public String phone_number;
	public String phone_model;
	public String timestamp;        //已格式化的申请时间
}
