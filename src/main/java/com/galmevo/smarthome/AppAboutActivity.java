/*
 * Builds an about-page address by filling placeholders in a URL template with device, vendor,
 * version and language values, then loads it in a WebView. onCreate must run getDevData, which
 * fills the template and calls setVersion and setLanguage, before getAboutData loads the address.
 * A load error posts WEB_ERROR to the handler, which hides the WebView and shows the logo and
 * version panel instead. Placeholders with no value remain literally in the address.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;

import java.io.File;

/**
 * app的关于页面
 * 
 */
public class AppAboutActivity extends BaseActivity {

	/**
	 * Placeholders: XX is the username or serial, YY the vendor id, ZZ the app type, VV the
	 * version and AA the language. Each is filled with replaceAll, so a '$' or '\' in a value
	 * would be read as a regex replacement token.
	 */
	public String ABOUT_URL = "http://www.vendor.example/about/index.html?devsn=XX&vendorid=YY&apptype=ZZ&version=VV&clientype=android&language=AA";
	private static final int WEB_ERROR = 1;
	/**
	 * what 0 shows the web page; WEB_ERROR or any other value shows the logo and version panel.
	 */
	protected Handler handler;
	private Bundle Extras;
	private int handle = 0;

	@ViewInject(R.id.web_about)
	WebView webview_about_main;// 关于页面

	@ViewInject(R.id.img_about_logo)
	ImageView img_logo;// 界面logo

	@ViewInject(R.id.lin_version)
	View view_lin_version;// 界面version信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_aboutus);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
		initHandler();
		getDevData();
		// The WebView is shown and the fallback views hidden before loading; they swap only on an
		// error.
		dismissDefualtViews();
		setTitle(getString(R.string.sys_settings_about));
		getAboutData();
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					dismissDefualtViews();
					break;
				case WEB_ERROR:
					showDefualtViews();
					break;

				default:
					showDefualtViews();
					break;
				}

				return false;
			}
		});
	}

	/**
	 * 获取设备数据，填入关于页面的地址参数
	 */
	private void getDevData() {
		DevInfo obj = CLib.DevLookup(handle);
		if (obj != null) {
			UserInfo user = CLib.UserLookupbyObjectHandle(handle);
			if (user != null && user.is_phone_user) {
				// Phone users are identified by username; otherwise the formatted serial of the
				// entry at obj.idx_slave is used.
				ABOUT_URL = ABOUT_URL.replaceAll("XX", user.username);
			} else {
				if (obj.objs != null && obj.objs[obj.idx_slave] != null) {
					String str = MyUtils.FormatSn(obj.objs[obj.idx_slave].sn);
					ABOUT_URL = ABOUT_URL.replaceAll("XX", str);
				}
			}
			if (obj.vendor_id != null) {
				ABOUT_URL = ABOUT_URL.replaceAll("YY", obj.vendor_id);
			}
			ABOUT_URL = ABOUT_URL.replaceAll("ZZ", "public");
			setVersion();
			setLanguage();
		} else {
			setVersion();
			setLanguage();
		}
	}

	/**
	 * 获取当前语言环境
	 */
	private void setLanguage() {
		// Only "en" and "zh" are mapped; any other language leaves AA in the address.
		String configLanguage = ConfigUtils.getLanguage();
		if (configLanguage.equals("en")) {
			ABOUT_URL = ABOUT_URL.replaceAll("AA", "english");
		} else if (configLanguage.equals("zh")) {
			ABOUT_URL = ABOUT_URL.replaceAll("AA", "chinese");
		}
	}

	/**
	 * 获取app版本
	 */
	private void setVersion() {
		String str_version = ConfigUtils.getLocalVersion() + "."+ ConfigUtils.getVersionCode();
		if (str_version != null && str_version.length() > 0) {
			// VV becomes local version, a dot and version code, e.g. "2.1" and 15 give "2.1.15".
			ABOUT_URL = ABOUT_URL.replaceAll("VV", ConfigUtils.getLocalVersion() + "." + ConfigUtils.getVersionCode());
		} else {
			try {
				String verName = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
				double code = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
				String[] str_space = verName.split(" ");
				double num_version = Double.parseDouble(str_space[0].trim());
				ABOUT_URL = ABOUT_URL.replaceAll("VV", code + "." + num_version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 隐藏默认视图view
	 */
	private void dismissDefualtViews() {
		img_logo.setVisibility(View.GONE);
		view_lin_version.setVisibility(View.GONE);
		webview_about_main.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示默认视图view
	 */
	private void showDefualtViews() {
		img_logo.setVisibility(View.VISIBLE);
		view_lin_version.setVisibility(View.VISIBLE);
		webview_about_main.setVisibility(View.GONE);
	}

	/**
	 * loadUrl方法后，加载要显示的数据
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void getAboutData() {
		WebSettings webSettings_cache = webview_about_main.getSettings();
		webSettings_cache.setJavaScriptEnabled(true);
		webSettings_cache.setAppCachePath(getFilesDir().getAbsolutePath() + CACHE_PATH);
		// A cached copy is used whenever one exists, whatever its age, and the network is used
		// only otherwise.
		webSettings_cache.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		System.out.println("---ABOUT_URL:" + ABOUT_URL);
		webview_about_main.loadUrl(ABOUT_URL);
		webview_about_main.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link followed inside the page first deletes cache files modified before
				// now, then loads the link in this WebView; returning true keeps navigation in the
				// app.
				File path = new File(getFilesDir().getAbsolutePath()+ CACHE_PATH);
				clearCacheFolder(path, System.currentTimeMillis());
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The failed page is stopped and cleared, and the view switch is posted through
				// the handler.
				view.stopLoading();
				view.clearView();
				Message msg = handler.obtainMessage();
				msg.what = WEB_ERROR;
				handler.sendMessage(msg);
			}

		});
	}

	/**
	 * 点击返回键时
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and closes the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview_about_main.canGoBack()) {
			webview_about_main.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 递归清除文件
	 * 
	 * @param dir 要清除的目录
	 * @param time_delta 修改时间早于此值的文件被删除
	 * @return 删除的文件数
	 */
	private int clearCacheFolder(File dir, long time_delta) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				// Subfolders are emptied before their own delete is tried. For example, an old
				// folder holding two old files and a subfolder with one old file returns 4. A null
				// from listFiles is caught by the catch below, and the method then returns 0.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, time_delta);
					}
					if (child.lastModified() < time_delta) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	/**
	 * Relative to getFilesDir; the cache setup in getAboutData and the link-handling cleanup both
	 * use this folder.
	 */
	private static final String CACHE_PATH = "/webcache";
}
