/*
 * Logs a stored account back in and opens its page. onCreate fills the fields from the intent
 * extras, logs out the library user found by the handle extra and blanks its saved password.
 * onAttachedToWindow then either jumps straight to the page of a user the library still reports as
 * logged in, or starts onClickLogin. A login attempt shows the loading popup, records
 * login_user_handle and posts a 65 s timeout. CallbackHandler answers only events for that handle,
 * cancelling the timeout and showing an error, a quick-configuration prompt or the target page,
 * while TimeOutHandler logs the attempt out if no answer comes.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;
import com.ixnezo.view.dialog.CustomDialogInterface.OnClickListener;

import java.util.ArrayList;
import java.util.List;

public class SwitchAccountActivity extends BaseActivity {
	@ViewInject(R.id.Button_page_switch_account_login)
	private Button btn_login;
	@ViewInject(R.id.EditText_page_switch_account_pwd)
	private TextView edt_password;
	@ViewInject(R.id.TextView_page_switch_account_username)
	private TextView text_account;

	/**
	 * Full-screen loading popup built in initTitle; it is shown while a login is pending and
	 * dismissed by the callback, the timeout or onDestroy.
	 */
	private PopupWindow mPopLogin;
	private String username;
	/**
	 * Cleared before each login and set on the first success event, so a second event 2 or 3 for
	 * the same attempt does not open the page twice.
	 */
	private boolean isRecvLoginEvent;
	/**
	 * Defaults to 0 when the extra is absent; it is used for the user lookup in onCreate and
	 * passed as dev_handle to quick configuration.
	 */
	private int handle;
	/**
	 * UserHandle of the latest attempt; CallbackHandler drops events for any other handle, and the
	 * timeout logs out this one.
	 */
	private int login_user_handle;
	private static final int LOGIN_TIMEOUT_DELAY = 65000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_switch_account);
		initTitle();
		
		Bundle extras = this.getIntent().getExtras();
		// Without extras, handle stays 0 and username stays null, so only the library lookup below
		// can fill the account field.
		if (extras == null) {
			extras = new Bundle();
		} else {
			handle = extras.getInt("handle", 0);
			username = extras.getString("username");
			String password = extras.getString("password");
			
			if (null != username && username.length() > 0) {
				text_account.setText(username);
			}
			
			if (null != password && password.length() > 0) {
				edt_password.setText(password);
			}
		}
		
		UserInfo user = CLib.UserLookup(handle);
		if (null != user) {
			text_account.setText(user.username);
		} else if (null != username){
			text_account.setText(username);
		}
		
		// The password field keeps the value from the extras even though the stored password is
		// blanked here, which lets onAttachedToWindow log in again with it.
		Logout(user); // logout Current account
	}
	
	@Override
	protected void onDestroy() {
		dismissLoginPop();
		TimeOutHandler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// After jump to this page executed here
		if (text_account.getText().toString().length() > 0 && edt_password.getText().toString().length() > 0) {
			
			UserInfo user = CLib.UserLookupbyUsername(text_account.getText().toString().replaceAll(" ", ""));
			if (user != null && user.is_login) { // If the user has logged in earlier
				gotoPage(user, user.UserHandle);
			} else {
				// The view argument is not read, so null is passed.
				onClickLogin(null);
			}
		}
	}

	private void initTitle() {
		addTitleButton(getString(R.string.switch_account), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickSwitchAccount();
			}
		});
		
		List<MoreMenuData> menuData = new ArrayList<MoreMenuData>();
		menuData.add(new MoreMenuData(R.drawable.sys_feedback, getString(R.string.quik_configer)));
		
			// The language item offers the language not in use: English shows the Chinese switch,
			// and any other setting shows the English one.
			if (ConfigUtils.getLanguage().equals("en")) {
				menuData.add(new MoreMenuData(R.drawable.sys_add_open, getString(R.string.in_ch_cn)));
			} else {
				menuData.add(new MoreMenuData(R.drawable.sys_add_open, getString(R.string.in_english)));
			}

		setMoreMenu(true, menuData, new OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				// Items are matched by their label text against the string resources, so each
				// label must differ from the others.
				if (item.equals(getString(R.string.quik_configer))) {
					Intent it = new Intent(SwitchAccountActivity.this,
							QuikConfigerOne.class);
					Bundle b = new Bundle();
					b.putInt("dev_handle", handle);
					it.putExtras(b);
					startActivity(it);
				} else if (item.equals(getString(R.string.in_english))) {
					// After switching, SplashActivity is started anew; this page itself is not
					// finished here.
					ConfigUtils.switchLanguage("en", getBaseContext());
					Intent it = new Intent();
					it.setClass(SwitchAccountActivity.this, SplashActivity.class);
					startActivity(it);
				} else if (item.equals(getString(R.string.in_ch_cn))) {
					ConfigUtils.switchLanguage("zh", getBaseContext());
					Intent it = new Intent();
					it.setClass(SwitchAccountActivity.this, SplashActivity.class);
					startActivity(it);
				}
			}
		});
		
		setTitle(getString(R.string.switch_account));
		setBackButtonVisibility(false);
		
		View popView = getLayout(R.layout.pop_loading);
		// Focusable popup sized to the whole window, so it takes touches while a login is pending.
		mPopLogin = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
	}

	private void onClickSwitchAccount() {
		String[] phoneType = new String[] { getString(R.string.login_type_phone),
		        getString(R.string.login_type_device) };
		new CustomDialog(this)
			.setCancelable(true)
			.setItems(phoneType, new OnClickListener() {
				@Override
				public void onClick(CustomDialogInterface dialog, int which,
						CharSequence item) {
					if (item.equals(getString(R.string.login_type_phone))) {
						Intent intent = new Intent(SwitchAccountActivity.this,
								PhoneLoginActivity.class);
						startActivity(intent);
					} else if (item.equals(getString(R.string.login_type_device))) {
						Intent intent = new Intent(SwitchAccountActivity.this,
								DeviceLoginActivity.class);
						startActivity(intent);
					}
				}
			}).show();
	}

	/**
	 * Unlike the callback path, this runs for a user already logged in and saves it before
	 * leaving; not_first_login is set in every case.
	 */
	private void gotoPage(UserInfo user, int obj_handle) {
		SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());
		
		if (user.is_phone_user) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putInt("handle", obj_handle);
			extras.putString("class", PhoneSlaveListActivity.class.getName());
			intent.setClass(SwitchAccountActivity.this, BridgeActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		} else if (null != user.dev && user.dev.length > 0) {
			gotoPageByType(user.dev[0]);
		}
		
		ihomePref.edit().putBoolean("not_first_login", true).commit();
	}

	private void showLoginPop() {
		// Both checks keep a repeated call from showing or dismissing the popup twice.
		if (mPopLogin != null && !mPopLogin.isShowing()) {
			mPopLogin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,
					0, 0);
		}
	}

	private void dismissLoginPop() {
		if (mPopLogin != null && mPopLogin.isShowing()) {
			mPopLogin.dismiss();
		}
	}

	private void dissmissSoftKeyborad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				btn_login.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@OnClick(R.id.TextView_page_switch_account_register)
	public void onClickRegister(View view) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putBoolean("isRegister", true);
		intent.setClass(this, PhoneInputNumActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	@OnClick(R.id.TextView_page_switch_account_forget)
	public void onClickFindPwd(View view) {
		Intent intent = new Intent(this, PhoneInputNumActivity.class);
		startActivity(intent);
	}
	
	@OnClick(R.id.Button_page_switch_account_login)
	public void onClickLogin(View view) {
		dissmissSoftKeyborad();
		
		// Spaces are removed anywhere in the text, so "ab c" is sent as "abc".
		String username = text_account.getText().toString()
				.replaceAll(" ", "");
		String password = edt_password.getText().toString()
				.replaceAll(" ", "");

		if (username.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_login_username));
		} else if (password.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_login_pwd));
		} else {
			UserInfo user = new UserInfo();
			
			// Reset before the call, since a stale true would make the success branch skip
			// navigation for this attempt.
			isRecvLoginEvent = false;
			// A non-zero result with a handle of 0 ends the attempt with an error; with a handle,
			// ClUserRelogin is called on it and the attempt continues as if the first call had
			// succeeded.
			int ret = CLib.ClUserLogin(user, username, password, 1);
			if(ret != 0){
				if(user.UserHandle == 0){
					AlertToast.showAlert(this, getString(R.string.sys_login_err));
					return;
				}else{
					CLib.ClUserRelogin(user.UserHandle);
				}
			}
			
			showLoginPop();
			// Stored before the timeout is armed, so CallbackHandler and TimeOutHandler both act
			// on this attempt's handle.
			login_user_handle = user.UserHandle;
			CLib.AddUser(user);
			// One message with what 0; callbacks and onDestroy cancel it by that code.
			TimeOutHandler.sendEmptyMessageDelayed(0, LOGIN_TIMEOUT_DELAY);
		}
	}
	
	/**
	 * Logs the user out in the library, removes at most the first CLib.UserList entry with the
	 * same handle, then saves it with an empty password; null does nothing.
	 */
	private void Logout(UserInfo userinfo) {
		if (null != userinfo) {
			CLib.ClUserLogout(userinfo.UserHandle);
			for(int i = 0; i < CLib.UserList.size(); i++){
				UserInfo user = CLib.UserList.get(i);
				if(user.UserHandle == userinfo.UserHandle){
					CLib.UserList.remove(i);
					break;
				}
			}
			userinfo.password = "";
			SQLiteUtils.update_or_insert_user(this, userinfo, true, userinfo.getUserType());
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		if (login_user_handle == obj_handle) {
			UserInfo user = CLib.UserLookup(obj_handle);
			switch (event) {
			case 11:
				TimeOutHandler.removeMessages(0);
				dismissLoginPop();
				
				// With last_err 5 the session stays open for the bind request, and the dialog's
				// cancel button logs it out instead.
				if (null != user) {
					showErrorDialog(user.last_err, obj_handle);
					
					if (user.last_err != 5) {
						CLib.ClUserLogout(obj_handle);
					}
				} else {
					AlertToast.showAlert(this, getString(R.string.sys_login_err));
					CLib.ClUserLogout(obj_handle);
				}				
				break;
			case 2:
				TimeOutHandler.removeMessages(0);
				dismissLoginPop();
				// An event 2 whose first device has sub_type 3 shows the quick-add prompt and logs
				// out right after showing it, before the user answers; no page is opened.
				if (null != user && null != user.dev && user.dev.length > 0 && user.dev[0].sub_type == 3) {
					new CustomDialog(this).setTitle(getString(R.string.quik_add_suc))
						.setMessage(getString(R.string.quik_add_config_tip))
						.setPositiveButton(getString(R.string.common_ok), new OnClickListener() {
							@Override
							public void onClick(CustomDialogInterface dialog,int which, CharSequence item){
									Intent it = new Intent(SwitchAccountActivity.this,
											QuikConfigerOne.class);
									Bundle b = new Bundle();
									b.putLong("dev_sn", user.dev[0].sn);
									it.putExtras(b);
									startActivity(it);
							}
						})
						.setNegativeButton(getString(R.string.common_cancle), new OnClickListener() {
							@Override
							public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
									dialog.dismiss();
							}
						}).show();	
					CLib.ClUserLogout(obj_handle);
					return;
				}
				// fall through to the common login success handling
			case 3:
				// Cancelled again because event 3 enters here directly without passing through
				// case 2.
				TimeOutHandler.removeMessages(0);
					if (!isRecvLoginEvent) {
					isRecvLoginEvent = true;
					if (null != user) {
					SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());
						
						if (user.is_phone_user){ //如果是手机用户则单个用户登录
							Intent intent = new Intent();
							Bundle extras = new Bundle();
							extras.putInt("handle", obj_handle);
							extras.putString("class", PhoneSlaveListActivity.class.getName());
							intent.setClass(SwitchAccountActivity.this, BridgeActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
						} else if(null != user.dev && user.dev.length > 0){
							gotoPageByType(user.dev[0]);
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Same mapping as on the splash screen: the target page goes in the class extra for
	 * BridgeActivity. For example, sub_type 51 sends the handle with AppliAirCleanerActivity, and
	 * the activity finishes afterwards.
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
				// When objs is null or empty, the extras carry handle 0 and the name of a freshly
				// created Slave.
				if (null != dev.objs && dev.objs.length > 0) {
					slave = (Slave)dev.objs[0];
					plug_slave_handle =slave.handle;
				} 
				
				// The device handle travels as dev_handle, while handle carries the slave's
				// handle.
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
	
	/**
	 * Maps last_err to a message; codes 7, 0 and any unlisted value fall to the generic login
	 * error.
	 */
	private void showErrorDialog(int errno, final int obj_handle) {
		CustomDialog errorDialog = new CustomDialog(this);
		errorDialog.setTitle(getString(R.string.info_login_err));
		String msg = "";
		switch (errno) {
		case 1:
			msg = getString(R.string.sys_dev_err_sn);
			break;
		case 2:
			msg = getString(R.string.sys_dev_err_nikname);
			break;
		case 3:
			msg = getString(R.string.sys_dev_err_pwd);
			break;
		case 4:
			msg = getString(R.string.sys_dev_err_phone);
			break;
		case 5:
			msg = getString(R.string.bind_tip);
			break;
		case 6:
			msg = getString(R.string.bind_full);
			break;
		case 9:
			msg = getString(R.string.sys_dev_server_busy);
			break;
		case 8:
			msg = getString(R.string.sys_dev_net_err);
			break;
		default:
			msg = getString(R.string.sys_login_err);
			break;
		}
		
		errorDialog.setMessage(msg);
		
		// Error 5 gets a non-cancelable dialog. Applying opens BindPhoneApplytActivity for the
		// handle with LT_UNBIND and is_login false and keeps the session; cancelling logs it out.
		if (5 == errno) {
			 errorDialog.setCancelable(false);
			 errorDialog.setPositiveButton(getString(R.string.bind_apply), new OnClickListener() {

				@Override
				public void onClick(CustomDialogInterface dialog, int which,
						CharSequence item) {
					Intent it = new Intent(SwitchAccountActivity.this, BindPhoneApplytActivity.class);
					it.putExtra("handle", obj_handle);
					it.putExtra("login_type", DevInfo.LT_UNBIND);
					it.putExtra("is_login", false);
					startActivity(it);
					dialog.dismiss();
				}
			});
			 errorDialog.setNegativeButton(getString(R.string.common_cancle), new OnClickListener() {

				@Override
				public void onClick(CustomDialogInterface dialog, int which,
						CharSequence item) {
					CLib.ClUserLogout(obj_handle);
					dialog.dismiss();
				}
			});
		} else {
			// Other codes need no action, so both buttons carry no listener.
			errorDialog.setPositiveButton(getString(R.string.common_ok), null);
			errorDialog.setNegativeButton(getString(R.string.common_cancle), null);
		}

		errorDialog.show();
	}
	
	/**
	 * Runs for any message reaching it: it logs out the pending handle, hides the popup and shows
	 * the generic error. Returning false lets Handler.handleMessage run as well.
	 */
	private Handler TimeOutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			CLib.ClUserLogout(login_user_handle);
			dismissLoginPop();
			AlertToast.showAlert(SwitchAccountActivity.this, getString(R.string.sys_login_err));
			return false;
		}
	});
	
}
