/*
 * Chooses the first screen after launch from the stored current user and the native library's
 * session state. onCreate reads the user saved through SQLiteUtils. When the library still holds a
 * logged-in session for that username with a page to open, gotoPage saves the user and opens that
 * page at once. Otherwise a runnable posted on handler waits 3000 ms and opens
 * SwitchAccountActivity, PhoneLoginActivity or the registration page, depending on the
 * not_first_login preference and the stored user. gotoPage sets that preference, so later launches
 * skip registration.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ActivityManagement;

public class SplashActivity extends BaseActivity {
	/**
	 * Written only by CallbackHandler: events 2 and 3 store the handle and set isLoginSuccess, and
	 * event 11 clears the flag.
	 */
	private int obj_handle;
	/**
	 * Read again inside the delayed runnable, so it must keep the value loaded in onCreate.
	 */
	private UserInfo cur_user;
	private boolean isLoginSuccess;
	// Runs the splash delay; what is still pending is dropped when the screen is destroyed.
	private Handler handler = new Handler();
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_splash);
		ActivityManagement.getInstance().finishOtherActivity(SplashActivity.this);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //Set as full screen 
		setTitleVisibility(false);
		
		isLoginSuccess = false;
		
		cur_user = SQLiteUtils.get_current_user(this);
		if (null != cur_user) {
			// The stored user is matched by username, and only a library session with is_login set
			// and a page to open (a phone account, or a device) skips the delay.
			UserInfo user = CLib.UserLookupbyUsername(cur_user.username);
			if (null != user && user.is_login && (user.is_phone_user || (null != user.dev && user.dev.length > 0))) { // If the user has logged in earlier
				gotoPage(user, user.UserHandle);
				return;
			}
		} 
		
		handler.postDelayed(new Runnable() { // Pick the next page after the splash delay
			@Override
			public void run() {
				Intent intent = new Intent();
				Bundle extraBundle = new Bundle();
				// Determine whether the mobile phone for the first time login app, (ihomePref store app some important parameters)
				if (ihomePref.contains("not_first_login") && ihomePref.getBoolean("not_first_login", false)) {
					// A known user goes to SwitchAccountActivity with username and password
					// prefilled, and that page logs in by itself once both fields hold text.
					if (null != cur_user) {
						extraBundle.putString("username", cur_user.username);
						extraBundle.putString("password", cur_user.password);
						intent.setClass(SplashActivity.this, SwitchAccountActivity.class);
					} else {
						intent.setClass(SplashActivity.this, PhoneLoginActivity.class);
					}
				} else {
					extraBundle.putBoolean("isRegister", true);
					intent.setClass(SplashActivity.this, PhoneInputNumActivity.class);
				}
				
				intent.putExtras(extraBundle);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from the next page
				// does not return here.
				SplashActivity.this.finish();
			}
		}, 3000);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Phone accounts open BridgeActivity with PhoneSlaveListActivity as the target, and device
	 * accounts are routed by their first device. Neither branch runs for a user with no phone flag
	 * and no devices, but the preference is still set.
	 */
	private void gotoPage(UserInfo user, int obj_handle) {
		SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());
		
		if (user.is_phone_user) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putInt("handle", obj_handle);
			extras.putString("class", PhoneSlaveListActivity.class.getName());
			intent.setClass(SplashActivity.this, BridgeActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		} else if (null != user.dev && user.dev.length > 0) {
			gotoPageByType(user.dev[0]);
		}
		
		ihomePref.edit().putBoolean("not_first_login", true).commit();
	}
	
	/**
	 * Every page is reached through BridgeActivity, with the real page's class name in the class
	 * extra; a null device starts nothing and leaves the splash open. For example, sub_type 3
	 * without IR sends the handle, isHostCamera true and CameraListActivity, and any unlisted
	 * sub_type gets the same extras as 0.
	 */
	public void gotoPageByType(DevInfo dev) {
		if (dev != null) {
			int handle = dev.handle;
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			switch (dev.sub_type) {
			case 0:
				extras.putInt("handle", handle);
				extras.putString("class", MainPageActivity.class.getName());
				break;
			case 1:
				extras.putInt("handle", handle);
				extras.putString("class", IRTabActivity.class.getName());
				break;
			case 3:
				if (dev.has_ir)
				{
					extras.putInt("handle", handle);
					extras.putString("class", Video003YTabActivity.class.getName());
				}
				else
				{
					extras.putInt("handle", handle);
					extras.putBoolean("isHostCamera", true);
					extras.putString("class", CameraListActivity.class.getName());
				}
				break;
			case 8:
                int plug_slave_handle = 0;
				// Intent to Plug Power module
				Slave slave = new Slave();
				// The first child object is taken as the plug's Slave; with no children the extras
				// get handle 0 and a new Slave's name.
				if (null != dev.objs && dev.objs.length > 0) {
					slave = (Slave)dev.objs[0];
					plug_slave_handle =slave.handle;
				} 
				
				extras.putInt("dev_handle", dev.handle);
				// Location slave
				extras.putInt("handle", plug_slave_handle);
				// For header
				extras.putString("name", slave.name);
				extras.putString("class", PlugInforActivity.class.getName());
				break;
            case 51:
                extras.putInt("handle", handle);
                extras.putString("class", AppliAirCleanerActivity.class.getName());
                break;
			default:
				extras.putInt("handle", handle);
				extras.putString("class", MainPageActivity.class.getName());
				break;
			}
			
			intent.putExtras(extras);
			intent.setClass(this, BridgeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		
		switch (event) {
		case 2:
		case 3:
			isLoginSuccess = true;
			this.obj_handle = obj_handle;
			break;
		case 11:
			isLoginSuccess = false;
			break;
		}
	}
}
