/*
 * Logged-in user account with its devices and newest-software info.
 */
package com.ixnezo.clib;

public class UserInfo {

	public String username;
	public String password;
	public int UserHandle;
	public boolean is_phone_user;  //true,则 num_dev信息不能用
	public SoftNewestVersionInfo NewestVersionInfo;
	public int num_dev;
	public int last_err;
	public boolean is_login;
	public String vendor_id;
	public String vendor_url;
	public DevInfo dev[];
	
	public int getUserType(){
		int type = 0;
		// Phone users and accounts without a device list report 0. Otherwise it returns the first
		// device's sub_type, which needs dev to have at least one slot.
		if(!is_phone_user && dev != null && dev[0] != null){
			type = dev[0].sub_type;
		}
		return type;
	}
}
