/*
 * Activity base that wraps the requested layout in a shared frame with a custom title bar and a
 * right-side drawer menu, and forwards messages posted to the static CLib.ServiceHandler into
 * overridable hooks. onCreate fetches the singleton helpers. setContentView(int) then installs the
 * frame and fills it, so the title helpers work only after it has run. onStart registers this
 * activity's handler and reapplies the language, and onDestroy unregisters the handler only if it
 * is still this one. initEnvInfo either downloads a new banner image or reuses the cached one,
 * then builds an environment summary panel.
 */
package com.galmevo.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.AlarmMsgList;
import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.EnvMonitorInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.http.HttpPacket;
import com.ixnezo.reflect.GetOtherApkRes;
import com.ixnezo.reflect.ReflectResource;
import com.ixnezo.skin.Resource;
import com.ixnezo.upperclass.BannerImgDown;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.BitmapUtils;
import com.ixnezo.utils.ColorUtils;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.Constant;
import com.ixnezo.utils.CrashHandler;
import com.ixnezo.utils.DownloadFile;
import com.ixnezo.utils.FileUtils;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.SQLiteHelper;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends Activity {
	protected BitmapUtils bitmapUtils;// 图片加载
	protected ColorUtils colorUtils;// 颜色组加载
	protected SQLiteHelper SQLiteUtils;// 数据库操作类
	protected SharedPreferences ihomePref;
	protected Config ConfigUtils;// 全局配置类
	protected CLibApplication application;
	protected MyHandler myHandler;// handler
	protected Bundle _mExtras;// extras数据
	/**
	 * Static, so once showBindTips clears it the bind prompt is suppressed in every instance, not
	 * just the one that showed it.
	 */
	public static boolean showBindTip = true;// 收到绑定通知后，在第一个activity提示一次
	protected CrashHandler crashHandle;
	protected EnvMonitorInfo env_info;
	/**
	 * Name of the private preferences file that holds the banner cache keys written by
	 * DownloadLogoHandler and read by initEnvInfo.
	 */
	private final String PREF_IHOME = "i+Home";
	protected RelativeLayout banner_bg;
	/**
	 * Set when a download starts and read by DownloadLogoHandler when it finishes, so only the
	 * latest requested banner path is kept.
	 */
	protected String banner_img_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmapUtils = BitmapUtils.getInstance(this);
		colorUtils = ColorUtils.getInstance(this);
		SQLiteUtils = SQLiteHelper.getInstance();
		ConfigUtils = Config.getInstance(this);
		myHandler = new MyHandler();
		crashHandle = CrashHandler.getInstance();
		crashHandle.init(getApplicationContext());
		// Registers this activity with its launch extras; onDestroy removes it again.
		ActivityManagement.getInstance().addActivity(this,
				getIntent().getExtras());
		application = (CLibApplication) this.getApplication();
		ihomePref = getSharedPreferences(PREF_IHOME, MODE_PRIVATE);
	}

	/**
	 * 设置显示语言
	 */
	private void setLanguage() {
		// Any stored language other than "en", including an unknown code, falls back to "zh". The
		// locale is pushed into the application context's resources, so strings loaded after
		// onStart follow it.
		if (ConfigUtils.getLanguage().equals("en")) {
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			this.getApplicationContext().getResources()
					.updateConfiguration(config, null);
		} else {
			Locale locale = new Locale("zh");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			this.getApplicationContext().getResources()
					.updateConfiguration(config, null);
		}
	}

	/**
	 * Receives the GetBannerImg response. It is a MyHandler subclass, but this override does not
	 * call super, so the event dispatch in MyHandler never runs for these messages.
	 */
	private Handler GetBannerbgHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle rData = msg.getData();
			DownloadFile down = new DownloadFile(BaseActivity.this);
			FileUtils fileUtils = new FileUtils(BaseActivity.this);
			@SuppressWarnings("unchecked")
			ArrayList<BannerImgDown> BannerImgDownList = (ArrayList<BannerImgDown>) rData
					.getSerializable("BannerImgDownList");
			// A missing or empty list leaves the banner unchanged. Otherwise only the first entry
			// is downloaded, into banner_imgs under the app directory, without an alert, and
			// completion is reported to DownloadLogoHandler.
			if (BannerImgDownList != null && BannerImgDownList.size() > 0) {
				String down_url = BannerImgDownList.get(0).down_url;
				String str_img_name = BannerImgDownList.get(0).str_img_name;
				banner_img_path = fileUtils.dirForApp() + "/banner_imgs/"
						+ str_img_name;
				down.StartDownloadFile(down_url, str_img_name,
						down.DOWNLOAD_TYPE_NO_ALERT, DownloadLogoHandler);
			}

		}
	};

	/**
	 * Runs when the banner download reports back. It displays the image and stamps the cache time
	 * that initEnvInfo compares against.
	 */
	private Handler DownloadLogoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// banner图片下载完成
			if (msg.what == Constant.MSG_WHAT) {
				bitmapUtils.display(banner_bg, banner_img_path);
				Time t = new Time();
				t.setToNow(); // 取得系统时间。
				// Minutes since the start of the month. For example, day 3 at 14:05 gives
				// (3*24+14)*60+5 = 5165. The month is stored 1-based because Time.month counts
				// from 0.
				int time_now = (t.monthDay * 24 + t.hour) * 60 + t.minute;// 当前的分钟数

				ihomePref
						.edit()
						.putString("banner_path", banner_img_path)
						.putInt("last_banner_time_year", t.year)
						.putInt("last_banner_month", t.month + 1)
						.putInt("last_banner_time", time_now).commit();
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// here.
			return false;
		}
	});

	/**
	 * banner_bg must be set before any download completes, because DownloadLogoHandler draws into
	 * it.
	 */
	public void initEnvInfo(RelativeLayout rel_banner_bg,
			LinearLayout env_lin, final int handle, String devsn,
			String vendername) {
		banner_bg = rel_banner_bg;
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		int last_banner_year = ihomePref.getInt("last_banner_time_year", 0);
		int last_banner_month = ihomePref.getInt("last_banner_month", 0);
		int last_banner_time = ihomePref.getInt("last_banner_time", 0);
		int time_now = (t.monthDay * 24 + t.hour) * 60 + t.minute;// 当前的分钟数

		// A new banner is fetched when the year is later, the month is later, or more than 1440
		// minutes have passed within the same month. For example, a stamp of day 3 10:00 (4920)
		// against day 4 10:01 (6361) gives 1441, so it refetches. On first use the stored year
		// defaults to 0, so the first branch forces a fetch.
		if (last_banner_year < t.year
				|| (last_banner_year == t.year && last_banner_month < t.month + 1)
				|| (last_banner_year == t.year && last_banner_month == t.month
						+ 1 && time_now - last_banner_time > 24 * 60)) {
			// The version sent to the server is the local version and the version code joined by a
			// dot.
			String version = ConfigUtils.getLocalVersion() + "."
					+ ConfigUtils.getVersionCode();
			GetBannerbg(devsn, vendername, version);// 获取banner图片
		} else {
			FileUtils fileUtils = new FileUtils(getBaseContext());
			// The cached banner is shown only when SD storage is present and a path was saved
			// earlier.
			if (fileUtils.hasSD()) {
				String path = ihomePref.getString("banner_path", "");
				if (path != null && !path.equals("")) {
					bitmapUtils.display(banner_bg, path);
				}
			}
		}
		String env_str = "";
		// The panel is built only with a container and a non-zero handle. Clearing it first keeps
		// repeated calls from stacking TextViews.
		if (env_lin != null && handle != 0) {
			env_lin.removeAllViews();
			env_info = CLib.ClEnvMonitorGetInfo(handle);
			// With no city, no text is added, but the click listener below is still attached.
			if (env_info != null && env_info.city != null
					&& !env_info.city.equals("")) {
				if (env_info.city != null) {
					env_str = getString(R.string.env_info_city) + env_info.city
							+ "\n";
				}
				env_str += getString(R.string.env_info_temperature)
						+ env_info.temperature + "°\n";
				if (env_info.air_quality != null
						&& !env_info.air_quality.equals("")) {
					env_str += getString(R.string.env_info_air)
							+ env_info.air_quality;
				}

				TextView tv_air = new TextView(BaseActivity.this);
				tv_air.setText(env_str);
				tv_air.setTextColor(Color.parseColor("#FFFFFF"));
				tv_air.setShadowLayer(3, 2, 2,
						Color.parseColor("#333333"));
				tv_air.setLineSpacing(3, 1.2f);
				env_lin.addView(tv_air);
			}

			// A click opens the environment details screen for the same handle.
			env_lin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(getBaseContext(),
							EnvironmentInfo.class);
					it.putExtra("handle", handle);
					BaseActivity.this.startActivity(it);

				}
			});
		}

	}

	private void GetBannerbg(String devsn, String vendername, String version) {
		// A null packet means nothing is sent and the banner stays unchanged. The response goes to
		// GetBannerbgHandler.
		HttpPacket pkt = HttpPacket.clone(this, "GetBannerImg",
				GetBannerbgHandler);
		if (pkt != null) {
			Bundle sData = new Bundle();
			sData.putString("devsn", devsn);
			// The vendor name is sent under the key "vendorid".
			sData.putString("vendorid", vendername);
			sData.putString("version", version);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected View ViewBack;
	protected View ViewBtn1;
	protected View ViewBtn2;
	protected View ViewBtn3;
	protected Button btn1;
	protected Button btn2;
	protected Button btn3;
	protected Button btnMore;
	protected ImageView image_last_line;
	protected LinearLayout Layout_title;
	protected LinearLayout Layout_content;
	protected TextView text_title;
	/**
	 * Incremented by every addTitleButton call, including rejected ones, and reset only by
	 * cleranTitleButton.
	 */
	protected int btn_count = 0;
	/**
	 * The adapter reads this field directly, so replacing it in setMoreMenu and notifying is
	 * enough to refresh the drawer.
	 */
	protected List<MoreMenuData> moreMenuData;
	protected MoreMenuListAdapter MoreMenuAdapter;
	protected DrawerLayout Layout_more_menu;
	protected ListView List_more_menu;
	protected CustomDialogInterface.OnClickListener MoreMenuListener;

	@Override
	public void setContentView(int layoutResID) {
		// The requested layout is never set directly. The main_page frame is installed first, so
		// initViews can find its title, content and drawer containers before inserting the
		// subclass layout.
		super.setContentView(R.layout.main_page);
		initViews(layoutResID);
	}

	/**
	 * 获取当前使用皮肤的layout
	 * 
	 * @param layoutResID
	 * @return
	 */
	protected View getLayout(int layoutResID) {
		// When a skin is configured, its resources are loaded from the skin apk path and a layout
		// with the same resource name is looked up in package "com.example.resapk". If the skin
		// lacks that layout, the app's own layout is used. Each call also overwrites the static
		// Resource.SkinRes and Resource.SkinReflect.
		View Layout;
		LayoutInflater mInflater = LayoutInflater.from(this);
		if (ConfigUtils.Skin != null) {
			String resApkPath = ConfigUtils.Skin.Path;
			// 加载皮肤apk中的资源
			Resource.SkinRes = GetOtherApkRes.getResources(this, resApkPath);
			Resource.SkinReflect = new ReflectResource(Resource.SkinRes,
					"com.example.resapk");
			Layout = Resource.SkinReflect.getResApkLayoutView(this,
					Resource.getResourceName(this, layoutResID));
			if (Layout == null) {
				Layout = LayoutInflater.from(this).inflate(layoutResID, null);
			}
		} else {
			Layout = mInflater.inflate(layoutResID, null);
		}

		return Layout;
	}

	protected void initViews(int layoutResID) {
		View TitleView = LayoutInflater.from(this).inflate(
				R.layout.custom_title, null);
		View ContentView = getLayout(layoutResID);
		// Annotated fields are bound against the content view before it is attached, so the
		// lookups search only that subtree.
		ViewUtils.inject(this, ContentView);
		Layout_title = (LinearLayout) findViewById(R.id.LinearLayout_main_page_title);
		Layout_content = (LinearLayout) findViewById(R.id.LinearLayout_main_page_content);
		Layout_more_menu = (DrawerLayout) findViewById(R.id.DrawerLayout_main_page_title);
		List_more_menu = (ListView) findViewById(R.id.ListView_main_page_more_menu);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		Layout_title.addView(TitleView, params);
		Layout_content.addView(ContentView, params);
		ViewBack = TitleView
				.findViewById(R.id.LinearLayout_custom_title_back);
		ViewBtn1 = TitleView
				.findViewById(R.id.LinearLayout_custom_title_btn1);
		ViewBtn2 = TitleView
				.findViewById(R.id.LinearLayout_custom_title_btn2);
		ViewBtn3 = TitleView
				.findViewById(R.id.LinearLayout_custom_title_btn3);
		btn1 = (Button) TitleView.findViewById(R.id.Button_custom_title_btn1);
		btn2 = (Button) TitleView.findViewById(R.id.Button_custom_title_btn2);
		btn3 = (Button) TitleView.findViewById(R.id.Button_custom_title_btn3);
		text_title = (TextView) TitleView
				.findViewById(R.id.TextView_custom_title_title);
		image_last_line = (ImageView) TitleView
				.findViewById(R.id.ImageView_custom_title_btn_line1);
		btnMore = (Button) TitleView
				.findViewById(R.id.Button_custom_title_more);

		// The drawer stays locked closed until setMoreMenu(true) unlocks it.
		Layout_more_menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Layout_more_menu.closeDrawer(Gravity.RIGHT);
				Layout_more_menu.openDrawer(Gravity.RIGHT);
			}
		});
		// The subclass hook runs before finish. This path is taken only from the title bar's back
		// view.
		ViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackBtnClick();
				finish();
			}
		});
		// Starts with an empty list, so the drawer shows no rows until setMoreMenu supplies data.
		moreMenuData = new ArrayList<MoreMenuData>();
		MoreMenuAdapter = new MoreMenuListAdapter(this);
		List_more_menu.setAdapter(MoreMenuAdapter);
	}

	@Override
	public void setContentView(View view) {
		// This overload bypasses the frame, so the title and drawer fields remain null and the
		// title helpers must not be used.
		super.setContentView(view);
	}

	protected void onBackBtnClick() {

	}

	protected void setTitle(String title) {
		// text_title is null until setContentView(int) has run.
		text_title.setText(title);
	}

	protected void setTitleVisibility(boolean Visibility) {
		if (Visibility)
			Layout_title.setVisibility(View.VISIBLE);
		else
			Layout_title.setVisibility(View.GONE);
	}

	protected void setBackButtonVisibility(boolean Visibility) {
		if (Visibility)
			ViewBack.setVisibility(View.VISIBLE);
		else
			ViewBack.setVisibility(View.GONE);
	}

	/**
	 * 通过图片 增加一个标题栏按钮
	 * 
	 * @param ResID
	 *            按钮图片
	 * @param listener
	 * @return 成功true 失败false
	 */
	protected boolean addTitleButton(int ResID,
			View.OnClickListener listener) {
		boolean ret = false;
		// Slots fill left to right by call count. A fourth call returns false, and a call with
		// ResID 0 still uses up a slot: a call with 0 followed by a valid one places the valid
		// image in btn2.
		btn_count++;
		if (btn_count <= 3 && ResID > 0) {
			switch (btn_count) {
			case 1:
				bitmapUtils.display(btn1, ResID);
				btn1.setOnClickListener(listener);
				ViewBtn1.setVisibility(View.VISIBLE);
				// The divider next to the first button takes the more button's visibility, so it
				// shows only when both are visible.
				image_last_line.setVisibility(btnMore.getVisibility());
				break;
			case 2:
				bitmapUtils.display(btn2, ResID);
				btn2.setOnClickListener(listener);
				ViewBtn2.setVisibility(View.VISIBLE);
				break;
			case 3:
				bitmapUtils.display(btn3, ResID);
				btn3.setOnClickListener(listener);
				ViewBtn3.setVisibility(View.VISIBLE);
				break;
			default:
				return ret;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * 增加一个标题栏按钮
	 * 
	 * @param text
	 *            按钮上显示的文字内容
	 * @param listener
	 * @return 成功true 失败false
	 */
	protected boolean addTitleButton(String text,
			View.OnClickListener listener) {
		boolean ret = false;
		// Same slot logic as the image variant, except that no text value is rejected.
		btn_count++;
		if (btn_count <= 3) {
			switch (btn_count) {
			case 1:
				btn1.setText(text);
				btn1.setOnClickListener(listener);
				ViewBtn1.setVisibility(View.VISIBLE);
				image_last_line.setVisibility(btnMore.getVisibility());
				break;
			case 2:
				btn2.setText(text);
				btn2.setOnClickListener(listener);
				ViewBtn2.setVisibility(View.VISIBLE);
				break;
			case 3:
				btn3.setText(text);
				btn3.setOnClickListener(listener);
				ViewBtn3.setVisibility(View.VISIBLE);
				break;
			default:
				return ret;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * 清除标题按钮
	 */
	protected void cleranTitleButton() {
		ViewBtn1.setVisibility(View.GONE);
		btn1.setOnClickListener(null);
		ViewBtn2.setVisibility(View.GONE);
		btn2.setOnClickListener(null);
		ViewBtn3.setVisibility(View.GONE);
		btn3.setOnClickListener(null);
		// Resetting the counter makes the next addTitleButton fill slot 1 again. The old text and
		// images stay on the hidden buttons.
		btn_count = 0;
	}

	protected void setMoreMenu(boolean Visibility, List<MoreMenuData> data,
			CustomDialogInterface.OnClickListener listener) {
		if (Visibility) {
			btnMore.setVisibility(View.VISIBLE);
			Layout_more_menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// The divider shows only if the first title button is visible too, which mirrors the
			// check in addTitleButton.
			image_last_line.setVisibility(ViewBtn1.getVisibility());
		} else {
			btnMore.setVisibility(View.GONE);
			Layout_more_menu
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			image_last_line.setVisibility(View.GONE);
		}
		MoreMenuListener = listener;
		moreMenuData = data;
		// data may be null; the adapter then reports zero rows.
		MoreMenuAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-registering on every start means the most recently started activity receives the
		// service messages.
		setHandler();
		setLanguage();

		Log.CLib.w(getClass().getName() + " onStart called");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.CLib.w(getClass().getName() + " onResume called");
		// Only the first resume after the app went to the background tells CLib the phone is in
		// the foreground again.
		if (!application.getisAppActive()) {
			CLib.ClSetPhoneBackground(false);
			application.setisAppActive(true);
			Log.Activity.d("The app enters from the backstage.");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.CLib.w(getClass().getName() + " onStop called");
		// When switching between this app's activities the process is usually still foreground, so
		// CLib is told about the background only once the whole app has left the screen.
		if (!isAppOnForeground()) {
			CLib.ClSetPhoneBackground(true);
			application.setisAppActive(false);
			Log.Activity.d("The app runs in the background.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManagement.getInstance().removeActivity(this);
		// The handler is cleared only if it is still this activity's, so a newer activity's
		// handler registered in its onStart is not removed.
		if (CLib.ServiceHandler == myHandler) {
			CLib.ServiceHandler = null;
		}
		Log.CLib.w(getClass().getName() + " onDestroy called");
		_mExtras = getIntent().getExtras();
	}

	protected void setHandler() {
		CLib.ServiceHandler = myHandler;
	}

	/**
	 * The no-argument constructor binds to the looper of the creating thread, which is the UI
	 * thread when created in onCreate. event, obj_handle and err_no are read from the message
	 * bundle, and any missing key reads as 0.
	 */
	public class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();

			int event = b.getInt("event");
			int obj_handle = b.getInt("obj_handle");
			int err_no = b.getInt("err_no");
			// 503: 报警消息推送
			if (event == 503) {
				AlarmMsgList msg_list = CLib.ClGetAlarmMsg(obj_handle);
				showPushDialog(msg_list);
			} else {
				// Event 20 is passed to CallbackHandler first and then, while showBindTip is set,
				// also triggers the bind prompt.
				CallbackHandler(event, obj_handle, err_no);
				if (showBindTip && event == 20) {
					showBindTips(obj_handle);
				}
			}
		}
	}

	protected void showPushDialog(AlarmMsgList msg_list) {
		// Nothing happens unless there is at least one message and the device serial resolves to a
		// known device.
		if (msg_list != null && msg_list.msg.length > 0) {
			DevInfo dev = CLib.DevLookup(msg_list.dev_sn);
			if (dev != null) {
				AlarmMsg log = msg_list.msg[0];

				int total_log_count = msg_list.msg.length;
				AlarmMsg[] log_list = msg_list.msg;
				if (log_list != null) {
					for (int j = 0; j < log_list.length; j++) {
						// Every message in the batch is marked read before it is stored in SQLite,
						// although the dialog shows only the first.
						log_list[j].is_read = true;
					}
					SQLiteUtils.insertLogs(this, msg_list.dev_sn, log_list);
					int uuid = 0;
					if (log_list.length > 0) {
						// The last message's alarm_uuid is recorded as the device's maximum UUID.
						uuid = log_list[log_list.length - 1].alarm_uuid;
					}
					ConfigUtils.setLogsMaxUUID(msg_list.dev_sn, uuid);
				}

				// Inflated through getLayout so that an active skin also styles the dialog.
				View layout = getLayout(R.layout.liststyle_safe_push);
				View bk = ViewUtils.findViewById(this, layout,
						R.id.RelativeLayout_safepush_main);
				ImageView img = (ImageView) ViewUtils.findViewById(this, layout,
						R.id.img_safepush);
				TextView name = (TextView) ViewUtils.findViewById(this, layout,
						R.id.text_safepush_name);
				TextView msg = (TextView) ViewUtils.findViewById(this, layout,
						R.id.text_safepush_sms);
				TextView start = (TextView) ViewUtils.findViewById(this, layout,
						R.id.text_safepush_start);
				TextView last = (TextView) ViewUtils.findViewById(this, layout,
						R.id.text_safepush_last);

				bk.setBackgroundResource(0);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
				bitmapUtils
						.display(img, Equipment.getEqImg(log.alarm_type));
				name.setText(log.alarm_name);
				msg.setText(log.alarm_msg);
				// alarm_time is in seconds. Multiplying by the long 1000L keeps the millisecond
				// value in long arithmetic.
				start.setText(sdf.format(new Date(log.alarm_time * 1000L)));
				// Negative durations are clamped to 0 before formatting.
				if (log.alarm_duration < 0) {
					log.alarm_duration = 0;
				}
				if(log.alarm_duration==1){
					// 1秒的单独处理
					last.setText(getString(R.string.timer_desp_last) + "1"
							+getString(R.string.timeformat_second));
				} else {
					last.setText(getString(R.string.timer_desp_last) + TimeUtils.durationFormatSecond(this,log.alarm_duration));
				}

				// The positive button's listener is empty; it only gives the dialog an OK button.
				new CustomDialog(BaseActivity.this)
						.setTitle(getString(R.string.safe_detail_log_title))
						.setView(layout)
						.setPositiveButton(getString(R.string.common_ok),
								new CustomDialogInterface.OnClickListener() {

									@Override
									public void onClick(
											CustomDialogInterface dialog,
											int which, CharSequence item) {
									}
								}).show();
			}
		}
	}

	/**
	 * Hook for every service event except 503. The base version ignores all events.
	 */
	protected void CallbackHandler(int event, int obj_handle, int err_no) {

	}

	public void showBindTips(final int handle) {
		// Cleared before any checks, so even when no bind list comes back the prompt is not
		// attempted again.
		showBindTip = false;
		BindPhone bindInfo = CLib.ClUserGetBindPhoneRequestList(handle);
		if (bindInfo == null || bindInfo.items == null) {
			return;
		}
		// The "XX" placeholder is replaced by the number of pending requests; with 2 requests it
		// becomes "2".
		String msg = getString(R.string.bind_resave_tip).replace("XX",
				bindInfo.items.length + "");
		msg = msg + getString(R.string.bind_phone_apply);
		new CustomDialog(BaseActivity.this)
				.setTitle(getString(R.string.common_prompt)).setMessage(msg)
				.setNegativeButton(getString(R.string.common_cancle), null)
				.setPositiveButton(getString(R.string.common_look),
						new CustomDialogInterface.OnClickListener() {

							@Override
							public void onClick(CustomDialogInterface dialog,
									int which, CharSequence item) {
								// Opens the bind-phone screen for this handle, asking it to show
								// the apply view.
								Intent it = new Intent(BaseActivity.this,
										BindPhoneTabActivity.class);
								it.putExtra("handle", handle);
								it.putExtra("view_apply", true);
								startActivity(it);

							}
						}).show();

	}

	private class MoreMenuViewHolder {
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.img_list_defualt)
		ImageView image;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
	}

	public class MoreMenuListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public MoreMenuListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return moreMenuData != null ? moreMenuData.size() : 0;
		}

		@Override
		public MoreMenuData getItem(int position) {
			// Returns null for a missing list or a position past the end.
			return moreMenuData != null && position < moreMenuData.size() ? moreMenuData
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MoreMenuViewHolder holder;
			// A new row inflates liststyle_main and stores its holder as the tag. A recycled row
			// reuses the stored holder.
			if (convertView == null) {
				holder = new MoreMenuViewHolder();
				convertView = mInflater
						.inflate(R.layout.liststyle_main, null);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (MoreMenuViewHolder) convertView.getTag();
			}

			MoreMenuData data = moreMenuData.get(position);
			holder.title.setText(data.Title);
			bitmapUtils.display(holder.image, data.ResID);

			// The listener is set again on every bind, so a recycled row always reports its
			// current position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(MoreMenuViewHolder holder,
				final int position) {

			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is read from the list at click time, so the list must still be at
					// least position+1 long. The listener gets a null dialog, the position and the
					// row title, and the drawer then closes.
					MoreMenuData data = moreMenuData.get(position);
					if (MoreMenuListener != null) {
						MoreMenuListener.onClick(null, position, data.Title);
					}
					Layout_more_menu.closeDrawer(Gravity.RIGHT);
				}

			});
		}

	}

	/**
	 *  判断程序是否在前台运行
	 * @return
	 */
	protected boolean isAppOnForeground() {
		// Only a running process whose name equals the package name and whose importance is
		// IMPORTANCE_FOREGROUND counts. A null process list yields false.
		boolean result = false;
		android.app.ActivityManager activityManager = (android.app.ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return result;
		for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void onDisdroy() {

	}
}
