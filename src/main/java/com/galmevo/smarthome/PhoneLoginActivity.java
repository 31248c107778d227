/*
 * Runs the phone-number login screen: the login button checks the typed number and password,
 * starts a login through CLib, shows a loading popup and arms a 65 second timeout. The library
 * then reports progress through CallbackHandler, keyed by the handle saved in phone_handle. Event
 * 2 only cancels the timeout, event 3 opens BridgeActivity pointing at PhoneSlaveListActivity, and
 * event 11 logs out and shows an error. A drop-down under the phone field lists accounts saved by
 * SQLiteUtils so one can be filled in or deleted. When the fields arrive prefilled,
 * onAttachedToWindow logs in without a button press.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.EditViewPhoneTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class PhoneLoginActivity extends BaseActivity {
	/**
	 * 65 000 ms; a message with what 0 is queued per login attempt and removed on events 2, 3 and
	 * 11 and in onDestroy.
	 */
	private final static int LOGIN_TIMEOUT_DELAY = 1000 * 65;
	/**
	 * The only message code clearEditPwdHandler acts on; that handler is handed to the phone
	 * field's text watcher.
	 */
	private final int MSGWHAT_CLEARPWD = 0x1234;

	@ViewInject(R.id.edit_loginphone_phone)
	EditText edit_phone;
	@ViewInject(R.id.edit_loginphone_pwd)
	EditText edit_pwd;
	@ViewInject(R.id.btn_loginphone_login)
	Button btn_login;
	@ViewInject(R.id.txt_loginphone_problem)
	TextView txt_problem;
	@ViewInject(R.id.rel_phone_login)
	View view_bg;

	private String username;

	private String str_phone;
	private String str_pwd;

	private boolean allow_to_mainpage = true;


	private PopupWindow mPopLogin;
	private ListView userList;
	private List<UserInfo> Accounts;
	private PopupAccountAdapter userListAdapter;
	private PopupWindow mAccountPop;
	/**
	 * scrollPos and scrollTop hold the first visible account row and its pixel offset, so
	 * reopening the popup restores the last scroll place.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * Handle of the latest login attempt, 0 before any; CallbackHandler ignores events for other
	 * handles, and the timeout logs this one out.
	 */
	private int phone_handle = 0;


	@OnClick(R.id.txt_phone_accout)
	public void MoreAccountClick(View view) {
		// Saved accounts are reloaded from the database on every click, so deletions and new
		// logins show up.
		Accounts = SQLiteUtils.get_phone_user(this);
		userListAdapter.notifyDataSetChanged();
		// The popup is built on first use so it takes edit_phone's width as laid out at that
		// moment.
		if (mAccountPop == null) {
			initPopwindow();
		}
		// The same click both opens and closes the list.
		if (mAccountPop.isShowing()) {
			mAccountPop.dismiss();
		} else {
			userListAdapter.notifyDataSetChanged();
			userList.setSelectionFromTop(scrollPos, scrollTop);
			// The -3 pixel y offset pulls the list slightly up over the phone field's lower edge.
			mAccountPop.showAsDropDown(edit_phone, 0, -3);
		}

	}

	@OnClick(R.id.btn_loginphone_login)
	public void LoginBtnClick(View view) {
		/* 处理完毕用户选择框后需要关闭用户账户列表 */
		dismissAccountPop();
		//隐藏键盘
		dissmissSoftKeyborad();
		/* 检查手机号和密码 */
		str_phone = edit_phone.getText().toString().replace(" ", "");
		str_pwd = edit_pwd.getText().toString();
		// Checks run in order: empty number, empty password, then number format; an empty and a
		// malformed number share one message.
		if (str_phone.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_phone_rightnum));
		} else if (str_pwd.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_login_pwd));
		} else if (!MyUtils.isPhoneNumber(str_phone)) {
			AlertToast.showAlert(this, getString(R.string.info_phone_rightnum));
		} else {
			UserInfo user = new UserInfo();
			// A non-zero result is only fatal when no handle came back; with a handle, the
			// existing session is re-logged in and the flow continues like a fresh login.
			int ret = CLib.ClUserLogin(user, str_phone, str_pwd, 1);
			if (ret != 0) {
				if (user.UserHandle == 0) {
					AlertToast.showAlert(this, getString(R.string.sys_login_err));
					return;
				} else {
					CLib.ClUserRelogin(user.UserHandle);
				}
			}
			/* 弹框屏蔽后续操作 */
			showLoginPop();
			// Both success paths reach here; the handle is stored before the timeout is armed so
			// TimeOutHandler logs out the right session.
			phone_handle = user.UserHandle;
			allow_to_mainpage = true;
			CLib.AddUser(user);
			TimeOutHandler.sendEmptyMessageDelayed(0, LOGIN_TIMEOUT_DELAY);
		}
	}

	private void dissmissSoftKeyborad() {
		// The keyboard is hidden through btn_login's window token, which belongs to the same
		// window as the text fields.
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(btn_login.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@OnClick(R.id.txt_loginphone_problem)
	public void ProblemTxtClick(View view) {
		/* 处理完毕用户选择框后需要关闭用户账户列表 */
		dismissAccountPop();
		Intent intent = new Intent(this, PhoneInputNumActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.txt_loginphone_relogin)
	public void onClickOtherLogin(View v) {
		dismissAccountPop();
		Intent intent = new Intent(this, DeviceLoginActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.rel_phone_login)
	public void OnClickBg(View view) {
		dismissAccountPop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_login);
		initViews();
		// Extras may carry "username" and "password"; each non-empty value fills its field with
		// the cursor placed at the end.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			username = bundle.getString("username");
			String password = bundle.getString("password");
			if (username != null && username.length() > 0) {
				edit_phone.setText(username);
				edit_phone.setSelection(edit_phone.getText().toString().length());
			}
			if (password != null && password.length() > 0) {
				edit_pwd.setText(password);
				edit_pwd.setSelection(edit_pwd.getText().toString().length());
			}
		}
		// Makes sure the loading popup is not left showing when the screen is created.
		dismissLoginPop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs only when both fields hold text, as after prefilled extras. If CLib already has a
		// logged-in user with that number (spaces removed), a phone user goes straight to the list
		// and any other user gets an error; otherwise the normal login runs with a null view,
		// which LoginBtnClick never reads.
		if(edit_phone.getText().toString().length()>0 && edit_pwd.getText().toString().length()>0){
			UserInfo user = CLib.UserLookupbyUsername(edit_phone.getText().toString().replaceAll(" ",""));
			if(user!=null && user.is_login){
				if(user.is_phone_user){
					SQLiteUtils.update_or_insert_user(this, user, true, 0);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("handle", user.UserHandle);
					bundle.putString("class", PhoneSlaveListActivity.class.getName());
					intent.setClass(this, BridgeActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					dismissLoginPop();
					AlertToast.showAlert(this, getString(R.string.info_phone_rightnum));
				}
			}else{
				LoginBtnClick(null);
			}
		}
	}

	private Handler clearEditPwdHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Returning false lets Handler's own handleMessage run after this callback.
			if(msg.what == MSGWHAT_CLEARPWD){
				edit_pwd.setText("");
			}
			return false;
		}
	});

	private void initViews() {
		edit_phone.addTextChangedListener(new EditViewPhoneTextWatcher(clearEditPwdHandler));
		// The password length cap is applied only when the library info and its limit block are
		// both present.
		if(ConfigUtils.getCLibInfo()!=null && ConfigUtils.getCLibInfo().limit != null){
			edit_pwd.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_user_passwd_len));
		}
		setTitle(getString(R.string.login_phone_title));
		addTitleButton(getString(R.string.login_phone_register), new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isRegister", true);
				intent.setClass(PhoneLoginActivity.this, PhoneInputNumActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		View popView = getLayout(R.layout.pop_loading);
		// Full-screen and focusable, so it covers the form while a login is pending.
		mPopLogin = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

		Accounts = new ArrayList<UserInfo>();
		userList = new ListView(this);
		userListAdapter = new PopupAccountAdapter(this);
		userList.setAdapter(userListAdapter);
		userList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = userList.getFirstVisiblePosition();
				}
				if (Accounts != null) {
					View v = userList.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

		});
		userList.setDivider(null);
		colorUtils.SetBackgroundColor(userList, R.color.foreground);
	}

	/**
	 * Fields are filled by ViewUtils.inject from the liststyle_main row layout.
	 */
	private class AccountHolder {
		@ViewInject(R.id.txt_list_defualt_desp1)
		public TextView username;

		@ViewInject(R.id.rel_list_defualt)
		public View bar;

		@ViewInject(R.id.img_item_choose)
		public ImageView delete;

		@ViewInject(R.id.img_list_defualt)
		public ImageView image;
	}

	class PopupAccountAdapter extends BaseAdapter {
		private Context mContext;

		public PopupAccountAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Counts the current Accounts list, which MoreAccountClick replaces and the delete
			// button shrinks.
			return Accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountHolder holder;
			// Rows are recycled; a new row is inflated and injected only when there is no view to
			// reuse, and its holder is kept as the tag.
			if (convertView == null) {
				convertView = getLayout(R.layout.liststyle_main);
				holder = new AccountHolder();
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (AccountHolder) convertView.getTag();
			}

			UserInfo user = Accounts.get(position);

			holder.image.setVisibility(View.VISIBLE);
			holder.username.setText(user.username);

			bitmapUtils.display(holder.image, R.drawable.bind_phone_incon);
			bitmapUtils.display(holder.delete, R.drawable.com_navigation_del);

			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setClickable(true);
			// Listeners are re-attached on every bind so the position they capture matches the row
			// as now shown.
			addClickListener(holder, position);

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Dropping the pending timeout keeps it from logging out and showing a toast after the
		// screen is gone.
		TimeOutHandler.removeMessages(0);
		super.onDestroy();
	}

	private void initPopwindow() {
		mAccountPop = new PopupWindow(userList, edit_phone.getWidth(), LayoutParams.WRAP_CONTENT);
		// Lets a touch outside the list dismiss it.
		mAccountPop.setOutsideTouchable(true);
	}

	private void dismissAccountPop() {
		if (mAccountPop != null && mAccountPop.isShowing()) {
			mAccountPop.dismiss();
		}
	}

	private void showLoginPop() {
		if (mPopLogin != null && !mPopLogin.isShowing()) {
			mPopLogin.showAtLocation(view_bg, Gravity.CENTER, 0, 0);
		}
	}

	private void dismissLoginPop() {
		if (mPopLogin != null && mPopLogin.isShowing()) {
			mPopLogin.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key closes the account list, and the key is still
		// passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dismissAccountPop();
		}

		return super.onKeyDown(keyCode, event);
	}

	private Handler TimeOutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Fires only if no event 2, 3 or 11 for phone_handle removed it within 65 s; the
			// pending session is logged out and the popup closed.
			CLib.ClUserLogout(phone_handle);
			dismissLoginPop();
			AlertToast.showAlert(PhoneLoginActivity.this, getString(R.string.sys_login_err));
			return false;
		}
	});

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		// Events for handles other than the current login attempt are ignored.
		if (phone_handle == obj_handle) {
			switch (event) {
			// Event 2 cancels the timeout but leaves the loading popup up, waiting for event 3 or
			// 11.
			case 2:
				TimeOutHandler.removeMessages(0);
				break;
			case 3:// 更新完毕
				TimeOutHandler.removeMessages(0);
				// Guards against event 3 arriving more than once for the same login, so the next
				// page is opened only once. It is set back to true on the error event and when a new login starts.
				if (allow_to_mainpage) {
					allow_to_mainpage = false;
					
					/** 可能收到重叠的事件消息。 */
					UserInfo user = CLib.UserLookup(obj_handle);
					if (user != null) {
						if (user.is_phone_user) {
							SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());

							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("handle", obj_handle);
							bundle.putString("class", PhoneSlaveListActivity.class.getName());
							intent.setClass(this, BridgeActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							// Records that a successful phone login has happened at least once.
							ihomePref.edit().putBoolean("not_first_login", true).commit();
						} else {
							dismissLoginPop();
							AlertToast.showAlert(this, getString(R.string.info_phone_rightnum));
						}
					}
				}
				break;
			case 11:// 错误
				// The session is logged out before its last_err is read from the looked-up user.
				TimeOutHandler.removeMessages(0);
				CLib.ClUserLogout(obj_handle);
				UserInfo user = new UserInfo();
				user = CLib.UserLookup(obj_handle);
				if (user != null) {
					int errNo = user.last_err;
					showErrAlert(errNo);
				} else {
					AlertToast.showAlert(this, getString(R.string.info_login_err));
				}
				// Re-opens navigation so a later successful attempt can reach the next page.
				allow_to_mainpage = true;
				dismissLoginPop();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps the library's last_err code to a message; 7 and every unlisted code fall through to the
	 * generic login error.
	 */
	private void showErrAlert(int errNo) {
		switch (errNo) {
		case 1:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongsn));
			break;
		case 2:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongnickname));
			break;
		case 3:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongnickpwd));
			break;
		case 4:
			AlertToast.showAlert(this, getString(R.string.info_login_noregister));
			break;
		case 5:
			AlertToast.showAlert(this, getString(R.string.bind_tip));
			break;
		case 6:
			AlertToast.showAlert(this, getString(R.string.bind_full));
			break;
		case 8:
			AlertToast.showAlert(this, getString(R.string.sys_dev_net_err));
			break;
		case 9:
			AlertToast.showAlert(this, getString(R.string.sys_dev_server_busy));
			break;
		default:
			AlertToast.showAlert(this, getString(R.string.info_login_err));
			break;
		}
	}

	private void addClickListener(AccountHolder holder, final int position) {
		holder.bar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is read at click time by its captured position, fills both fields with
				// the cursor at the end, then closes the list.
				UserInfo user = Accounts.get(position);
				edit_phone.setText(user.username);
				edit_phone.setSelection(user.username.length());
				edit_pwd.setText(user.password);
				edit_pwd.setSelection(user.password.length());
				if (mAccountPop.isShowing()) {
					mAccountPop.dismiss();
				}
			}
		});

		holder.delete.setOnClickListener(new OnClickListener() { // 删除账号的按钮事件
			@Override
			public void onClick(View v) {
				UserInfo user = Accounts.get(position);
				// 从数据库中删除该用户
				SQLiteUtils.remove_user(getApplicationContext(), user);
				/* 重置账户列表的列表数据，并刷新该列表 */
				Accounts.remove(position);
				userListAdapter.notifyDataSetChanged();
			}
		});
	}

}
