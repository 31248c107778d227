/*
 * Sets up a test screen and shows off the dialog and menu helpers. Creation reads the
 * configuration, sets the layout, starts device probing, creates the main database and fills the
 * title bar and a ten-entry more-menu. Each @OnClick handler opens a different CustomDialog
 * variant, except button1, which also opens DeviceLoginActivity. The handlers read textView and
 * app_name without assigning them here, so they depend on the @ViewInject and @ResInject
 * annotations having been processed first.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.annotation.ResInject;
import com.ixnezo.annotation.ResType;
import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.reflect.ReflectResource;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.utils.config.ConfigManager;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestActivity extends BaseActivity {

	@ViewInject(R.id.textView1)
	TextView textView;
	@ViewInject(R.id.button)
	Button button;
	@ResInject(id = R.string.app_name, type = ResType.String)
	private String app_name;
	private ReflectResource reflectResource;
	/**
	 * Backing list for DownloadListAdapter; nothing in this class adds entries, so the adapter
	 * reports zero rows.
	 */
	private ArrayList<Map<String,Object>> mData = new ArrayList<Map<String,Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The configuration is read before super.onCreate, so the read happens ahead of any work
		// the base class does while being created.
		ConfigManager c = new ConfigManager(this);
		c.ReadConfig();    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		CLib.ClStartProbeDevices();
		SQLiteUtils.create_main_db(this);
		// The first title button calls testButtonClick directly, so it behaves exactly like
		// button1 and also opens DeviceLoginActivity.
		addTitleButton(R.drawable.com_access_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	testButtonClick(v);
            }
        }); 
		// The second title button gets a null listener, so tapping it runs no code from this
		// class.
		addTitleButton(R.drawable.com_access_share, null);
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		// Builds labels numbered from 1, so i = 0 yields "菜单1" and i = 9 yields "菜单10"; the menu
		// listener below matches on these exact labels.
		for(int i = 0; i < 10; i++){
			MoreMenuData MenuData = new MoreMenuData(R.drawable.sys_feedback, "菜单" + (i+1));
			data.add(MenuData);
		}
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
            @Override
            public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
            	// Only the first two labels get fixed messages; any other entry falls through to a
            	// toast showing its index and label.
            	if(item.equals("菜单1")){
					AlertToast.showAlert(TestActivity.this, "点击了菜单1");
				}else if(item.equals("菜单2")){
					AlertToast.showAlert(TestActivity.this, "点击了菜单2");
				}else{
					AlertToast.showAlert(TestActivity.this, "which = " + which + ", item = " + item);
				}
            }
        });
	}
	protected void onStart() {
		super.onStart();

	}
	
	protected void onResume() {
		super.onResume();
	}
	
	@OnClick(R.id.button1)
	public void testButtonClick(View v){
		textView.setText(app_name);
		System.out.println(this.getResources().getResourceName(R.drawable.com_controls_editview));
		bitmapUtils.display(button, "ihome/cap.jpg");
		
		Intent Intent1 = new Intent(this, DeviceLoginActivity.class);
		startActivity(Intent1);
	}
	
	@OnClick(R.id.button2)
	public void test1ButtonClick(View v){
		textView.setText(app_name);
		System.out.println(this.getResources().getResourceName(R.drawable.com_controls_editview));
		// getResourceName returns "package:type/entry", so splitting on "/" and taking index 1
		// leaves just the entry, for example "com_controls_editview".
		AlertToast.showAlert(this, this.getResources().getResourceName(R.drawable.com_controls_editview).split("/")[1]);
		new CustomDialog(this)
		.setMessage("确认退出吗？")
		.setTitle("提示")
		.setPositiveButton("确认", new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				AlertToast.showAlert(TestActivity.this, "确认");
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				AlertToast.showAlert(TestActivity.this, "取消");
				dialog.dismiss();
			}
		}).show();
	}
	
	
	@OnClick(R.id.button3)
	public void test2ButtonClick(View v){
		new CustomDialog(this).setIcon(android.R.drawable.btn_star).setTitle("喜好调查")
		.setMessage("你喜欢电影《美国队长2》吗？")
		.setPositiveButton("很喜欢", new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				AlertToast.showAlert(TestActivity.this, "我很喜欢这部电影。");
			}
		}).setNegativeButton("不喜欢", new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				AlertToast.showAlert(TestActivity.this, "我不喜欢这部电影。");
			}
		}).setNeutralButton("一般", new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				AlertToast.showAlert(TestActivity.this, "谈不上喜欢不喜欢。");
			}
		}).show();
	}
	
	
	@OnClick(R.id.button4)
	public void test3ButtonClick(View v){
		// The null button listeners mean the typed text is never read; the buttons only close the
		// dialog, as far as CustomDialog handles a null listener that way.
		new CustomDialog(this).setTitle("请输入")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(new EditText(this))
		.setPositiveButton("确定", null)
		.setNegativeButton("取消", null)
		.show();
	}
	
	@OnClick(R.id.button5)
	public void test4ButtonClick(View v){
		new CustomDialog(this).setTitle("复选框")
		.setMultiChoiceItems(new String[]{"Item1","Item2"}, null, null)
		.setPositiveButton("确定", null)
		.setNegativeButton("取消", null)
		.show();
	}
	
	
	@OnClick(R.id.button6)
	public void test5ButtonClick(View v){
		new CustomDialog(this).setTitle("单选框")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(new String[]{"Item1","Item2"}, 0, new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which,CharSequence item) {
				AlertToast.showAlert(TestActivity.this, item);
				
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	
	
	@OnClick(R.id.button7)
	public void test6ButtonClick(View v){
		new CustomDialog(this).setTitle("列表框")
		.setItems(new String[]{"Item1","Item2"}, new CustomDialog.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
				AlertToast.showAlert(TestActivity.this, item);
			}
		})
		.setNegativeButton("确定", null)
		.show();
	}
	
	
	@OnClick(R.id.button8)
	public void test7ButtonClick(View v){
		// Inflated with a null parent because CustomDialog.setView attaches the view itself.
		View layout = getLayoutInflater().inflate(R.layout.liststyle_main, null);
		new CustomDialog(this).setTitle("自定义布局")
		.setView(layout)
		.setPositiveButton("确定", null)
		.setNegativeButton("取消", null)
		.show();
	}
	
	/**
	 * Adapter over the outer mData list; getCount reports 0 for a null list, and getItemId simply
	 * returns the position.
	 */
	private class DownloadListAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private DownloadListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return (mData == null ? 0 : mData.size());
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			// A new row is inflated and injected only when there is no recycled view. Recycled
			// rows reuse the ViewHolder stored in the tag, so injection runs once per row view.
			if (view == null) {
				view = getLayout(R.layout.test);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, mContext);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			return view;
		}
	}

	/**
	 * Row holder whose fields are filled by ViewUtils.inject from the row view passed in getView.
	 */
	public class ViewHolder {

		@ViewInject(R.id.button1)
		TextView label;
		@ViewInject(R.id.button1)
		TextView state;
		@ViewInject(R.id.button1)
		Button Btn;
	}
}
