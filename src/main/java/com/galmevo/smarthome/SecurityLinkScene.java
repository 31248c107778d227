/*
 * Lists a device's scenes, each with a checkbox, for linking one scene to an equipment item's
 * alarm. onCreate reads "handle" and "eq_handle", builds the adapter, then initData loads the
 * scenes from DevInfo and the linked scene handle from the equipment's alarm_info into scene_id. A
 * row is drawn checked when its scene_handle equals scene_id. Checking a row calls
 * ClEqLinkageSceneSet, and unchecking calls ClEqLinkageSceneDel with the current scene_id. On a
 * zero return scene_id is updated and the list is redrawn. Each library callback reruns initData.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AlarmInfo;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Scene;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

public class SecurityLinkScene extends BaseActivity{
	private Bundle Extras;
	private ListView list_scene;
	/**
	 * Handle of the linked scene. It starts at 0 and is set back to 0 after a successful unlink.
	 */
	private int scene_id;
	private int eq_handle;
	private int handle = 0;
	@ViewInject(R.id.RelativeLayout_page_list)
	RelativeLayout air_tip;
	
	/**
	 * Scenes taken straight from DevInfo. A null value gives an empty list.
	 */
	private Scene [] scenes = null;
	private SceneAdapter scene_adapter;
	private DevInfo dev;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.scene_link));
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			eq_handle = Extras.getInt("eq_handle", 0);
		}
		initViews();
		initData();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initViews() {
		findViewById(R.id.RelativeLayout_page_list).setVisibility(View.VISIBLE);
		list_scene = (ListView) findViewById(R.id.list);
		list_scene.setBackgroundResource(R.drawable.com_bank_bg);
		list_scene.setDivider(null);
		scene_adapter = new SceneAdapter(this);
		list_scene.setAdapter(scene_adapter);
		air_tip.setVisibility(View.GONE);
	}
	
	/**
	 * A missing device leaves scenes and the rows unchanged. A missing equipment or alarm_info
	 * shows a toast and leaves scene_id at its previous value.
	 */
	private void initData() {
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			scenes = dev.scenes;
			scene_adapter.notifyDataSetChanged();
		}
		Equipment equipment = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (equipment != null) {
			AlarmInfo alarm_infor = equipment.alarm_info;
			if(alarm_infor != null){
				scene_id = alarm_infor.scene;
			}else{
				AlertToast.showAlert(SecurityLinkScene.this, getString(R.string.alarm_not_found));
			}
		}else{
			AlertToast.showAlert(SecurityLinkScene.this, getString(R.string.alarm_not_found));
		}
	}

	private class SceneAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private SceneAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return scenes == null ? 0 : scenes.length;
		}

		@Override
		public Object getItem(int position) {
			return scenes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, SecurityLinkScene.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final Scene scene = scenes[position];
			holder.img.setImageResource(Scene.getDefaultSceneImg(scene.img_resv));
			holder.txt_desp_line1.setText(scene.scene_name);
			holder.check_box.setVisibility(View.VISIBLE);
			// Only rows whose handle equals scene_id are checked, so with scene_id 0 no row is
			// checked unless a scene's handle is 0.
			if (scene_id == scenes[position].scene_handle) {
				holder.check_box.setChecked(true);
			}else{
				holder.check_box.setChecked(false);
			}
			addClickListener(holder, position, scene);
			addLongClickListener(holder, position, scene);
			return view;
		}

		private void addClickListener(final ViewHolder holder, final int position, final Scene scene) {
			holder.check_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int ret = -1;
					// isChecked already holds the state after the click. Example: scene X is
					// linked and the user ticks Y. The Set call returns 0, scene_id becomes Y's
					// handle, and the redraw unchecks X.
					if(holder.check_box.isChecked()){
						ret = CLib.ClEqLinkageSceneSet(eq_handle, scenes[position].scene_handle);
						Log.CLib.i(String.format("关联情景：ret=%d, scene_handle=0x%08x", ret, scenes[position].scene_handle));
						if (ret == 0) {
							scene_id = scenes[position].scene_handle;
						}
					}else{
						// The current scene_id is unlinked. scene_id is reset to 0 only when the
						// call succeeds.
						ret = CLib.ClEqLinkageSceneDel(eq_handle,scene_id);
						Log.CLib.i(String.format("取消关联情景：ret=%d, scene_handle=0x%08x", ret, scene_id));
						if (ret == 0) {
							scene_id = 0;
						}
					}
					// On a nonzero return scene_id is unchanged and the list is not redrawn. Only
					// the failure toast is shown.
					if( ret != 0){
						AlertToast.showAlert(SecurityLinkScene.this,
								getString(R.string.common_fail));
					}else{
						scene_adapter.notifyDataSetChanged();
						AlertToast.showAlert(SecurityLinkScene.this, getString(R.string.common_success));
					}
				}
			});
		}

		private void addLongClickListener(ViewHolder holder, int position,
				final Scene scene) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
	}

	public class ViewHolder {
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.check_box)
		CheckBox check_box;
	}
	/**
	 * Opens SceneEditActivity for this device, passing the device handle and scene_action 1.
	 */
	public void AddToSceneEdit() {
		Intent intent = new Intent(this, SceneEditActivity.class);
		Bundle bund = new Bundle();
		bund.putInt("handle", handle);
		bund.putInt("scene_action", 1);
		intent.putExtras(bund);
		startActivity(intent);
	}

	@Override
	public void CallbackHandler(int event, int arg1, int arg2) {
		super.CallbackHandler(event, arg1, arg2);
		// any event refreshes the scene list and the linked scene
		initData();
	}
}
