/*
 * Lets the user log in to a device by name and password, or pick a name from a drop-down that
 * merges stored accounts with devices found by a LAN probe. A login goes to CLib, a full-screen
 * waiting popup appears and a 65-second timeout is queued. CLib later reports the outcome through
 * CallbackHandler, which ignores any handle other than the one saved in login_user_handle. On
 * success it may first offer an app update, then stores the account and opens the next screen
 * through BridgeActivity, chosen by the device's sub_type. On failure it shows a dialog for the
 * error code and logs the handle out, except where that dialog offers a binding request; a
 * bar-code scan can also fill in the name.
 */
package com.galmevo.smarthome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.SnTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceLoginActivity extends BaseActivity {
    @ViewInject(R.id.Button_device_login_login)
    private Button btn_login;
    @ViewInject(R.id.EditText_device_login_username)
    private EditText edt_username;
    @ViewInject(R.id.EditText_device_login_pwd)
    private EditText edt_password;
    @ViewInject(R.id.RelativeLayout_page_device_login)
    private RelativeLayout layout_page;

    /**
     * Rows of the account drop-down. initAccounts replaces the whole list each time the drop-down
     * button is tapped or event 901 arrives, and the adapter and row click handlers read it by
     * position.
     */
    private List<UserInfo> Accounts;

    private ListView userList;
    private PopupAccountAdapter userListAdapter;
    private PopupWindow mAccountPop;
    private PopupWindow mPopLogin; // 等待弹出窗口
    /**
     * Together with scrollPos, this records the first visible row and its pixel offset, so
     * reopening the drop-down restores that position through setSelectionFromTop instead of
     * jumping to the top.
     */
    private int scrollTop;
    private int scrollPos;
    private int handle;
    /**
     * Cleared before each login attempt and raised by the first event that reaches the shared
     * success path in CallbackHandler, so a later event for the same login does not open the next
     * screen or the update prompt twice.
     */
    private boolean isRecvLoginEvent = false;

    /**
     * Milliseconds before TimeOutHandler gives up on a login: 65000 ms is 65 seconds.
     */
    private static final int LOGIN_TIMEOUT_DELAY = 65000;

    /**
     * Names that fully match this pattern are refused at login: an optional +86 prefix, then 1,
     * then one of 3, 4, 5, 7 or 8, then nine more digits, so a bare match is 11 digits long.
     */
    private Pattern pattern = Pattern.compile("(\\+86)?1[34587]\\d{9}");
    private Matcher matcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_device_login);
        setTitle(getString(R.string.login_device_title));
        initViews();
        // Extras may carry a previously used name and password. Each is copied in only when
        // present and non-empty, and onAttachedToWindow then logs in automatically if both fields
        // ended up filled.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // 获取以前使用过的账号并显示
            String username = bundle.getString("username");
            String password = bundle.getString("password");
            if (username != null && username.length() > 0)
                edt_username.setText(username);
            if (password != null && password.length() > 0)
                edt_password.setText(password);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The waiting popup and any queued timeout message are cleared here, so the timeout cannot
        // log out or show a toast after the page is gone.
        dismissLoginPop();
        TimeOutHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * 已填入账号和密码时自动登录
     */
    @Override
    public void onAttachedToWindow() {
        // Runs once the window is attached, so a window token exists when OnClickLogin shows the
        // waiting popup. Spaces are stripped from the name before the lookup, as in OnClickLogin;
        // a user CLib already reports as logged in goes straight to gotoPage, otherwise a normal
        // login starts.
        super.onAttachedToWindow();
        if (edt_username.getText().toString().length() > 0 && edt_password.getText().toString().length() > 0) {
            UserInfo user = CLib.UserLookupbyUsername(edt_username.getText().toString().replaceAll(" ", ""));
            if (user != null && user.is_login) {
                gotoPage(user, user.UserHandle);
            } else {
                OnClickLogin(null);
            }
        }
    }

    /**
     * 初始化界面
     */
    public void initViews() {
        addTitleButton(getString(R.string.scan_bar_code), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                OnClickScan();
            }
        });
        // SnTextWatcher posts MSG_CLEAR_PWD to clearEditPwdHandler, which empties the password
        // whenever the name is edited.
        edt_username.addTextChangedListener(new SnTextWatcher(clearEditPwdHandler));

        // The drop-down ListView and its adapter are built once here and reused; the PopupWindow
        // that hosts the list is created later, in initPopwindow.
        Accounts = new ArrayList<UserInfo>();
        userList = new ListView(this);
        userListAdapter = new PopupAccountAdapter(this);
        userList.setAdapter(userListAdapter);
        userList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrollPos = userList.getFirstVisiblePosition();
                }
                if (Accounts != null) {
                    View v = userList.getChildAt(0);
                    // The top offset of the first child keeps how far that row is scrolled, or 0
                    // when the list has no children yet.
                    scrollTop = (v == null) ? 0 : v.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        userList.setDivider(null);
        colorUtils.SetBackgroundColor(userList, R.color.foreground);
        View popView = getLayout(R.layout.pop_loading);
        // The waiting popup fills the screen and is focusable, so it takes touches and keys while
        // a login is pending.
        mPopLogin = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

    }

    private void dissmissSoftKeyborad() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btn_login.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @OnClick(R.id.Button_device_login_login)
    public void OnClickLogin(View v) {
        dissmissSoftKeyborad();
        // Spaces are removed from both fields before the checks and the login call, so a name made
        // only of spaces counts as empty and triggers the username alert.
        String username = edt_username.getText().toString().replaceAll(" ", "");
        String password = edt_password.getText().toString().replaceAll(" ", "");

        if (username.length() <= 0) {
            AlertToast.showAlert(this, getString(R.string.info_login_username));
            return;
        }
        if (password.length() <= 0) {
            AlertToast.showAlert(this, getString(R.string.info_login_pwd));
            return;
        }

        // A name matching the phone-style pattern is refused with a hint, and no login call is
        // made.
        matcher = pattern.matcher(username);
        if (matcher.matches() == true) {
            AlertToast.showAlert(this, getString(R.string.login_device_input_phone));
            return;
        }

        UserInfo user = new UserInfo();

        // Cleared before the call so the first callback of this attempt can take the success path
        // in CallbackHandler.
        this.isRecvLoginEvent = false;

        // A non-zero result is not treated as failure when CLib still produced a handle. That
        // handle is asked to log in again, and the flow continues as if the first call had
        // succeeded; only a zero handle stops here.
        int ret = CLib.ClUserLogin(user, username, password, 1);
        if (ret != 0) {
            if (user.UserHandle == 0) {
                AlertToast.showAlert(this, getString(R.string.sys_login_err));
                return;
            }

            CLib.ClUserRelogin(user.UserHandle);
        }

        showLoginPop();

        // Stored so CallbackHandler ignores events for other users and TimeOutHandler logs out the
        // right handle.
        login_user_handle = user.UserHandle;

        CLib.AddUser(user);

        // Queues message 0 to fire after LOGIN_TIMEOUT_DELAY; CallbackHandler removes it once a
        // result event for this handle arrives.
        TimeOutHandler.sendEmptyMessageDelayed(0, LOGIN_TIMEOUT_DELAY);
    }

    @OnClick(R.id.Button_device_login_select_more)
    public void OnClickMoreAccount(View v) {
        // The account list is rebuilt from storage and the LAN probe on every tap, even when the
        // tap only closes the drop-down.
        initAccounts();
        if (mAccountPop == null) {
            // Created lazily because its width is taken from edt_username, which has a real width
            // only after layout.
            initPopwindow();
        }
        if (mAccountPop.isShowing()) {
            mAccountPop.dismiss();
        } else {
            userListAdapter.notifyDataSetChanged();
            // 不要滚动到头部，保持上次浏览位置
            userList.setSelectionFromTop(scrollPos, scrollTop);
            // Shown just below the name field, moved up by 3 pixels.
            mAccountPop.showAsDropDown(edt_username, 0, -3);
        }
    }

    /**
     * 界面下拉收起mAccountPop
     * 
     * @param v
     */
    @OnClick(R.id.EditText_device_login_username)
    public void OnClickEdtUsername(View v) {
        if (mAccountPop != null && mAccountPop.isShowing())
            mAccountPop.dismiss();
    }

    /**
     * 界面下拉收起mAccountPop
     * 
     * @param v
     */
    @OnClick(R.id.rel_page_login)
    public void OnClickRoot(View v) {
        if (mAccountPop != null && mAccountPop.isShowing())
            mAccountPop.dismiss();
    }

    public void OnClickScan() {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        // The scan result comes back in onActivityResult under request code 0.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (0 == requestCode && resultCode == RESULT_OK) {
            String num = intent.getStringExtra("RESULT");
            // Keeps only the digit characters of the scanned text; for example 'AB-1234 5678 9012'
            // leaves '123456789012', which has 12 digits and is accepted.
            String new_num = "";
            Pattern p = Pattern.compile("[0-9]*");
            for (int i = 0; i < num.length(); i++) {
                Matcher m = p.matcher(String.valueOf(num.charAt(i)));
                if (m.matches()) {
                    new_num += num.charAt(i);
                }
            }
            // Only a 12-digit result is used: it replaces the name, moves the cursor to its end
            // and clears the password. Any other length shows a hint and leaves both fields
            // unchanged.
            if (new_num.length() == 12) {
                edt_username.setText(new_num);
                edt_username.setSelection(edt_username.getText().toString().length());
                edt_password.setText("");
            } else {
                AlertToast.showAlert(this, getString(R.string.scan_our_bar_code));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // With the drop-down open, a first back press only closes it and is not passed to the base
        // class; repeated presses and other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mAccountPop != null && mAccountPop.isShowing()) {
            mAccountPop.dismiss(); // 隐藏掉窗口
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void initPopwindow() {
        // Sized to the name field's width and to the height of its content; outside touches are
        // enabled on it.
        mAccountPop = new PopupWindow(userList, edt_username.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        mAccountPop.setOutsideTouchable(true);
    }

    /***************************************** 显示登陆窗口 ******************************************/

    private void showLoginPop() {
        // Guarded so repeated calls do not show the popup a second time.
        if (mPopLogin != null && !mPopLogin.isShowing()) {
            mPopLogin.showAtLocation(layout_page, Gravity.CENTER, 0, 0);
        }
    }

    private void dismissLoginPop() {
        if (mPopLogin != null && mPopLogin.isShowing()) {
            mPopLogin.dismiss();
        }
    }

    /**
     * 排除掉重复的账号
     */
    private void initAccounts() {
        // Starts from the stored accounts, then adds one entry for each probed device that no
        // stored non-phone, single-device account already covers by serial number.
        Accounts = SQLiteUtils.get_device_user(this);
        LanDevInfo[] lan_dev = CLib.ClGetProbeList();
        if (lan_dev != null) {
            for (LanDevInfo dev : lan_dev) {
                boolean isAdd = false;
                for (UserInfo account : Accounts) {
                    // Phone accounts never cover a probed device, and neither do accounts with
                    // zero or several devices.
                    if (account.is_phone_user) {
                        continue;
                    }
                    if (account.dev != null && account.dev.length == 1) {
                        DevInfo device = account.dev[0];
                        if (device != null && device.sn == dev.dev_sn) {
                            isAdd = true;
                            break;
                        }
                    }
                }

                if (!isAdd) {
                    // Only devices in DR_MODE_MASTER or DR_MODE_INDPD get an entry; others are
                    // dropped even when no account covers them.
                    if (dev.dev_run_mode == DevInfo.DR_MODE_MASTER || dev.dev_run_mode == DevInfo.DR_MODE_INDPD) {
                        UserInfo user = new UserInfo();
                        // The name is the serial formatted by MyUtils.FormatSn and the password is
                        // empty, so picking this row fills in only the name.
                        user.username = MyUtils.FormatSn(dev.dev_sn);
                        user.password = "";
                        user.num_dev = 1;
                        user.dev = new DevInfo[user.num_dev];
                        // The adapter shows the LAN-scan text for every row whose last_err is
                        // above 0, which includes these entries.
                        user.last_err = 1;

                        DevInfo dev_info = new DevInfo();
                        dev_info.name = user.username;
                        dev_info.password = "";
                        dev_info.sn = dev.dev_sn;
                        dev_info.sub_type = dev.dev_type;
                        user.dev[0] = dev_info;
                        user.is_phone_user = false;

                        Accounts.add(user);
                    }
                }
            }
        }
        userListAdapter.notifyDataSetChanged();
    }

    /**
     * Binds Accounts to the drop-down rows. The count comes straight from Accounts and each item
     * id is its position.
     */
    class PopupAccountAdapter extends BaseAdapter {
        private Context mContext;

        public PopupAccountAdapter(Context context) {
            mContext = context;
        }

        // 获得数量
        @Override
        public int getCount() {
            return Accounts.size();
        }

        // 获得对象
        @Override
        public Object getItem(int position) {
            // Returns null; rows and click handlers read Accounts by position instead.
            return null;
        }

        // 获得ID
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountHolder holder;
            // Standard view recycling: a new row is inflated and its AccountHolder injected only
            // when no recycled view is passed in.
            if (convertView == null) {
                convertView = getLayout(R.layout.liststyle_main);
                holder = new AccountHolder();
                ViewUtils.inject(holder, convertView, mContext);
                convertView.setTag(holder);
            } else {
                holder = (AccountHolder) convertView.getTag();
            }

            final UserInfo user = Accounts.get(position);
            // 显示主帐号文字
            holder.username.setText(user.username);

            // 显示主帐号右侧删除按钮
            bitmapUtils.display(holder.delete, R.drawable.com_navigation_del);
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setClickable(true);

            // Both branches show the device image from dev[0].sub_type, so each listed account
            // needs at least one device; only the description line differs.
            if (user.last_err > 0) {
                bitmapUtils.display(holder.image, DevInfo.getDevImg(user.dev[0].sub_type));
                holder.desp.setText(getString(R.string.slave_lan_scan));
                holder.desp.setVisibility(View.VISIBLE);
            } else {
                bitmapUtils.display(holder.image, DevInfo.getDevImg(user.dev[0].sub_type));
                holder.desp.setVisibility(View.GONE);
            }
            // Listeners are attached again on every bind, so a recycled row acts on the position
            // it now shows.
            addClickListener(holder, position);

            return convertView;
        }

    }

    // holder绑定要点击的控件
    private class AccountHolder {
        /**
         * Filled by ViewUtils.inject from the liststyle_main row layout in getView.
         */
        @ViewInject(R.id.img_list_defualt)
        public ImageView image;
        @ViewInject(R.id.rel_list_defualt)
        public View bar;
        @ViewInject(R.id.txt_list_defualt_desp1)
        public TextView username;
        @ViewInject(R.id.img_item_choose)
        public ImageView delete;
        @ViewInject(R.id.txt_list_defualt_desp2)
        public TextView desp;
    }

    /**
     * 监听需要点击的控件，第一个是item整块区域点击事件，第二个是删除按钮点击事件
     * 
     * @param holder
     */
    private void addClickListener(AccountHolder holder, final int position) {
        // Picking a row copies its stored name and password into the fields and closes the
        // drop-down.
        holder.bar.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo user = Accounts.get(position);
                DeviceLoginActivity.this.edt_username.setText(user.username);
                DeviceLoginActivity.this.edt_username.setSelection(user.username.length());
                DeviceLoginActivity.this.edt_password.setText(user.password);
                DeviceLoginActivity.this.edt_password.setSelection((user.password).length());
                if (mAccountPop.isShowing())
                    mAccountPop.dismiss();

            }
        });

        holder.delete.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo user = Accounts.get(position);
                // The account is removed from storage and from the list, then the list is
                // refreshed so the remaining rows get new positions.
                SQLiteUtils.remove_user(DeviceLoginActivity.this.getApplicationContext(), user);
                Accounts.remove(position);
                userListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps a last_err code to a message. The mapped codes are 1 to 6, 8 and 9; any other code gets
     * the generic login error text.
     */
    private void showErrorDialog(int errno) {
        CustomDialog Dialog = new CustomDialog(this);
        Dialog.setTitle(getString(R.string.info_login_err));
        String msg;
        switch (errno) {
        case 1: // 设备不存在
            msg = getString(R.string.sys_dev_err_sn);
            break;
        case 2: // 用户昵称错误
            msg = getString(R.string.sys_dev_err_nikname);
            break;
        case 3: // 密码错误
            msg = getString(R.string.sys_dev_err_pwd);
            break;
        case 4: // 手机号格式错误
            msg = getString(R.string.sys_dev_err_phone);
            break;
        case 5: // 设备未绑定本手机号，，，，是否申请绑定
            msg = getString(R.string.bind_tip);
            break;
        case 6: // 手机号数量超过上限，
            msg = getString(R.string.bind_full);
            break;
        case 8: // 网络错误
            msg = getString(R.string.sys_dev_net_err);
            break;
        case 9: // 服务器忙
            msg = getString(R.string.sys_dev_server_busy);
            break;
        default: // 其他错误
            msg = getString(R.string.sys_login_err);
            break;
        }
        Dialog.setMessage(msg);
        // Code 5 gets a dialog that cannot be cancelled. Its positive button opens the binding
        // request with the handle of the field user, and its negative button logs that handle out,
        // since CallbackHandler leaves it logged in for this code.
        if (errno == 5) {
            Dialog.setCancelable(false);
            Dialog.setPositiveButton(getString(R.string.bind_apply), new CustomDialogInterface.OnClickListener() {
                @Override
                public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                    Intent it = new Intent(DeviceLoginActivity.this, BindPhoneApplytActivity.class);
                    it.putExtra("handle", user.UserHandle);
                    it.putExtra("login_type", DevInfo.LT_UNBIND);
                    it.putExtra("is_login", false);
                    DeviceLoginActivity.this.startActivity(it);
                }
            });
            Dialog.setNegativeButton(getString(R.string.common_cancle), new CustomDialogInterface.OnClickListener() {
                @Override
                public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                    CLib.ClUserLogout(user.UserHandle);
                }

            });
        } else {
            Dialog.setPositiveButton(getString(R.string.common_ok), null);
            Dialog.setNegativeButton(getString(R.string.common_cancle), null);
        }
        Dialog.show();
    }

    // 提示是否更新
    private void showUpdate(String Str, final int errNo, final UserInfo user, final int obj_handle) {
        // Shows the version text with a check box. Either button stores the offered version under
        // no_remind when the box is ticked, which suppresses the prompt for that same version, and
        // both go on to gotoPage. The update button also starts the download through binder, which
        // UpdateConn sets when the service connects.
        View layout = getLayout(R.layout.update_dialog);
        TextView title = (TextView) ViewUtils.findViewById(this, layout, R.id.update_dialog_title);
        final CheckBox box = (CheckBox) ViewUtils.findViewById(this, layout, R.id.update_dialog_checkBox);
        title.setTextSize(18);
        title.setText(Str);
        box.setVisibility(View.VISIBLE);
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(getString(R.string.update)).setCancelable(false).setView(layout)
                .setPositiveButton(getString(R.string.update_now), new CustomDialogInterface.OnClickListener() {
                    @Override
                    public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                        if (box.isChecked()) {
                            ihomePref.edit().putString("no_remind", "" + user.NewestVersionInfo.android_newest_version).commit();
                        }
                        binder.start();
                        dialog.dismiss();
                        AlertToast.showAlert(DeviceLoginActivity.this, getString(R.string.downloading_update));
                        gotoPage(user, obj_handle);
                    }
                }).setNegativeButton(getString(R.string.remind_later), new CustomDialogInterface.OnClickListener() {
                    @Override
                    public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                        if (box.isChecked()) {
                            ihomePref.edit().putString("no_remind", "" + user.NewestVersionInfo.android_newest_version).commit();
                        }
                        dialog.dismiss();
                        gotoPage(user, obj_handle);
                    }
                }).show();
    }

    private void gotoPage(UserInfo user, int obj_handle) {
        // The account is saved through SQLiteUtils before navigation, so it appears among the
        // stored accounts next time.
        SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());
        // Phone accounts open PhoneSlaveListActivity through BridgeActivity with the handle
        // CallbackHandler passed in and keep this page open. Other accounts go by their first
        // device, and an account with no devices opens nothing.
        if (user.is_phone_user) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt("handle", obj_handle);
            extras.putString("class", PhoneSlaveListActivity.class.getName());
            intent.setClass(this, BridgeActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        } else
        // 主页登录 设备
        if (user.dev != null && user.dev.length > 0) {
            gotoPageByType(user.dev[0]);
        }
        // 标记已非首次登录
        ihomePref.edit().putBoolean("not_first_login", true).commit();
    }

    public void QuikConfigerTip(final Long sn) {
        // Offers to open QuikConfigerOne for the given serial. CallbackHandler calls it for a
        // device of sub_type 3 and logs that handle out right after.
        new CustomDialog(this).setTitle(getString(R.string.quik_add_suc)).setMessage(getString(R.string.quik_add_config_tip))
                .setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
                    @Override
                    public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                        Intent it = new Intent(DeviceLoginActivity.this, QuikConfigerOne.class);
                        Bundle b = new Bundle();
                        b.putLong("dev_sn", sn);
                        it.putExtras(b);
                        DeviceLoginActivity.this.startActivity(it);
                    }
                }).setNegativeButton(getString(R.string.common_cancle), new CustomDialogInterface.OnClickListener() {
                    @Override
                    public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /*************************************** 处理登录回调 ************************************************/

    private Handler TimeOutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs only if no result event removed the message first: the pending handle is logged
            // out, the waiting popup is closed and a generic error is shown.
            CLib.ClUserLogout(login_user_handle);
            dismissLoginPop();
            // 提示登录错误
            AlertToast.showAlert(DeviceLoginActivity.this, getString(R.string.sys_login_err));
            return false;
        }
    });

    private ServiceConnection UpdateConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Receives the download binder once UpdateService binds and hands it the version
            // string that was saved in newVer before bindService was called.
            binder = (UpdateService.DownloadBinder) service;
            binder.setVersion(newVer);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private UpdateService.DownloadBinder binder;
    private String newVer;

    @Override
    public void CallbackHandler(int event, int obj_handle, int callback_handle) {
        super.CallbackHandler(event, obj_handle, callback_handle);

        // Events for any handle other than the pending login are dropped after the base class has
        // seen them.
        if (login_user_handle != obj_handle) {
            return;
        }

        handle = obj_handle;

        switch (event) {
        // Event 2 cancels the timeout and closes the waiting popup before the shared success path
        // below. Event 3 reaches that path directly, event 901 only refreshes the account list,
        // and other events are ignored.
        case 2: {
            TimeOutHandler.removeMessages(0);
            dismissLoginPop();

            user = CLib.UserLookup(obj_handle);
            if (user != null) {
                if (user.dev != null && user.dev[0].sub_type == 3) { // 登录003且关联002（本地扫描后）登录，先去配置界面
                    QuikConfigerTip(user.dev[0].sn);
                    CLib.ClUserLogout(obj_handle);
                    return;
                }
            }
            break;
        }
        case 3:
            break;
        case 11: { // 用户登录失败
            TimeOutHandler.removeMessages(0);
            dismissLoginPop();
            // Stored in the field user, which the buttons of the error dialog read later.
            user = CLib.UserLookup(obj_handle);

            if (user != null) {
                // 显示错误信息
                showErrorDialog(user.last_err);
                // For code 5 the logout is left to the dialog's cancel button, because the apply
                // button still needs the handle.
                if (user.last_err != 5) {
                    CLib.ClUserLogout(user.UserHandle);
                }
            } else {
                AlertToast.showAlert(this, getString(R.string.sys_login_err));
                CLib.ClUserLogout(obj_handle);
            }
            return;
        }
        case 901:
            initAccounts();
            return;
        default:
            return;
        }

        // Only events 2 and 3 get here. Both cancel the timeout, and isRecvLoginEvent lets only
        // the first of them navigate or prompt for an update.
        TimeOutHandler.removeMessages(0);
        if (isRecvLoginEvent) {
            return;
        }

        this.isRecvLoginEvent = true;
        // Looked up again into a local variable that shadows the field user.
        UserInfo user = CLib.UserLookup(obj_handle);

        if (user != null) {
            final String oemcode = "public";
            // The update prompt appears only when the server reports a newer version than the
            // local one and the stored no_remind value is empty or differs from the offered version.
            // It also requires that no download binder exists or the last download was cancelled.
            if (user.NewestVersionInfo != null && oemcode.equals("public") && ConfigUtils.getLocalVersion() < user.NewestVersionInfo.android_newest_version
                    && (ihomePref.getString("no_remind", "").length() == 0 || !ihomePref.getString("no_remind", "").equals("" + user.NewestVersionInfo.android_newest_version))
                    && (binder == null || (binder != null && binder.isCancelled()))) {
                // newVer is set before binding because UpdateConn passes it to the binder once the
                // service connects; the service is both bound and started.
                newVer = "" + user.NewestVersionInfo.android_newest_version;
                Intent intent = new Intent(this, UpdateService.class);
                bindService(intent, UpdateConn, this.BIND_AUTO_CREATE);
                startService(intent);
                showUpdate(
                        getString(R.string.lowerversion).replace("%s", "" + user.NewestVersionInfo.android_newest_version) + "\n" + getString(R.string.lowerversion_desp) + "\n"
                                + user.NewestVersionInfo.desc_android_ch, 0, user, obj_handle);
            } else {
                gotoPage(user, obj_handle);
            }
        }
    }

    UserInfo user;
    private int login_user_handle;

    /**
     * 跳转到登录后的页面
     * 
     * @param dev
     *            dev的类型区分了跳转到哪个页面
     */

    public void gotoPageByType(DevInfo dev) {
        // Every branch routes through BridgeActivity, with the target activity's class name under
        // 'class' and a handle, then finishes this page; a null device does nothing.
        if (dev != null) {
            int handle = dev.handle;
            Intent intent = new Intent();
            Bundle extras = new Bundle();

            // sub_type 0, 1, 3, 8 and 51 have their own branches; any other value opens
            // MainPageActivity, just as 0 does.
            switch (dev.sub_type) {
            case 0:
                extras.putInt("handle", handle);
                extras.putString("class", MainPageActivity.class.getName());
                break;
            case 1:
                extras.putInt("handle", handle);
                extras.putString("class", IRTabActivity.class.getName());
                break;
            case 3: // 监控设备
                // Sub_type 3 opens the camera list marked as host camera when has_ir is false, and
                // Video003YTabActivity otherwise.
                if (!dev.has_ir) {
                    extras.putInt("handle", handle);
                    extras.putBoolean("isHostCamera", true);
                    extras.putString("class", CameraListActivity.class.getName());
                } else {
                    extras.putInt("handle", handle);
                    extras.putString("class", Video003YTabActivity.class.getName());
                }

                break;
            // Sub_type 8 opens the first object of the device as a plug. Without objs, or with
            // none, the plug handle is 0 and the name comes from an empty Slave.
            case 8: {
                Slave slave = new Slave();
                int plug_handle = 0;
                if (dev.objs != null && dev.objs.length > 0) {
                    slave = (Slave) dev.objs[0];
                    plug_handle = slave.handle;
                }

                extras.putInt("dev_handle", dev.handle);
                extras.putInt("handle", plug_handle);
                extras.putString("name", slave.name);
                extras.putString("class", PlugInforActivity.class.getName());
                break;
            }
            case 51: // 空气净化器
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

    private Handler clearEditPwdHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message mesg) {
            // Only MSG_CLEAR_PWD acts; any other message is ignored.
            switch (mesg.what) {
            // 收到SnTextWatcher的通知时清空密码
            case SnTextWatcher.MSG_CLEAR_PWD:
                edt_password.setText("");
                break;
            default:
                break;
            }
            return false;
        }
    });
}
