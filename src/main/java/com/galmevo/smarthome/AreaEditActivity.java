/*
 * Lets the user name an area and tick which devices belong to it, then submits the area through
 * CLib as a new area or as a change to an existing one. Intent extras choose the mode: an empty or
 * absent area_name means adding (action 1), anything else means modifying the area whose handle
 * was passed (action 2). The device list is rebuilt from dev.objs by init on each start. Each
 * checkbox click edits mdata and then rebuilds area_items from it, so area_items holds the
 * selection that the save button sends. CallbackHandler shows a success toast and closes the
 * screen on events 701 or 705, and a failure toast on events 702 or 706.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaEditActivity extends BaseActivity {
	@ViewInject(R.id.listview_areaedit_list)
	ListView list_event;
	@ViewInject(R.id.edit_areaedit_name)
	EditText edit_name;
	@ViewInject(R.id.rel_areaedit_icon)
	RelativeLayout img_icon;
	/**
	 * user_handle is used both for DevLookup and for ClAreaAdd; area_handle is 0 when the extra is
	 * absent.
	 */
	private int user_handle, area_handle;
	private String  area_name_str;
	
	private Obj[] area_info_list = null;
	/**
	 * Working selection, one map per ticked device with its handle under the key "handle";
	 * area_items is always rebuilt from it after a click.
	 */
	private List<Map<String, Object>>mdata = new ArrayList<Map<String,Object>>();
	
	private DevInfo dev;
	private Area [] areas;
	private Bundle bundle;
	private EventsAdapter dev_adapter;
	/**
	 * Devices shown as rows, filled by getAreaDev from dev.objs and cleared on every init.
	 */
	private List<Obj> area_edv_list = new ArrayList<Obj>();
	/**
	 * Handles sent on save; null until initView finds the area or a checkbox is clicked, after
	 * which it can be an empty array.
	 */
	private int[] area_items = null;
	private int action = 1;
	/**
	 * Set after the first init that had extras, so later starts leave the name field and the
	 * selection alone.
	 */
	private boolean filled = false;
	
	
	@OnClick(R.id.txt_bar_set)
	public void OnclickSaveScene(View v){
		// len stays 0 when area_items is null; the (byte) casts below keep only the low 8 bits, so
		// 300 handles would be sent as a count of 44.
		int ret,len = 0;
		area_name_str= edit_name.getText().toString();
		// A name of only spaces counts as empty, but the untrimmed text is what gets sent.
		if (area_name_str != null && !area_name_str.trim().equals("")) {
			if(area_items!=null)
				len = area_items.length;
			// Adding passes user_handle, while modifying passes area_handle instead.
			if (action == 1) {
				ret = CLib.ClAreaAdd(user_handle, 0, area_name_str, (byte) 0, (byte)len, area_items);
			}
			else {
				ret = CLib.ClAreaModify(area_handle, area_name_str, (byte) 0, (byte)len, area_items);
			}
			Log.CLib.i(String.format(
					"操作=%d，结果=%d，区域handle = %d, 关联个数 = %d, user_handle = %d",
					action, ret, area_handle, len, user_handle));
		}else{
			AlertToast.showAlert(this, getString(R.string.area_null_name));
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_area_edit);
		getViews();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// init runs on every onStart, so coming back to this screen reloads the device list. When
		// editing, the name, area_items and mdata are set from the stored area on the first start
		// only, so unsaved edits are kept.
		init();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}


	
	/**
	 * Runs once in onCreate, so the adapter exists before init first calls notifyDataSetChanged.
	 */
	private void getViews(){
		list_event.setDivider(null);
		dev_adapter = new EventsAdapter(this);
		list_event.setAdapter(dev_adapter);
		
		edit_name.setFilters(new InputFilter [] {new EditTextEnterFilter (getApplicationContext(), edit_name.getText().toString())});
		// The name length limit comes from the CLib limits held by ConfigUtils.
		edit_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_area_name_len));
	}
	
	
	private void init(){
		bundle= getIntent().getExtras();
		if (bundle != null) {
			user_handle = bundle.getInt("user_handle", 0);
			area_name_str = bundle.getString("area_name");
			area_handle = bundle.getInt("area_handle", 0);
			
			// If the lookup fails, init returns early and the device list stays empty.
			dev = CLib.DevLookup(user_handle);
			if(dev == null)
				return;
			areas= dev.areas;
			if (area_name_str== null || area_name_str.equals("")) {
				action=1;
				setTitle(getString(R.string.area_add));
			}
			else{
				if (!filled)
					edit_name.setText((bundle.getString("area_name")));
				if (areas != null) {
					// setAreaImg indexes areas, so it runs only when dev.areas is present.
					setAreaImg();
				}
				action=2;
				setTitle(getString(R.string.modify_area));
			}
			if (!filled)
				initView();
			filled = true;
		}
		// Without extras dev is still null on the first start, so no list is built.
		if(dev == null)
			return;
		area_edv_list.clear();
		area_info_list =  dev.objs;
		if(area_info_list != null && area_info_list.length > 0){
			getAreaDev(dev.objs);
		}
		dev_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Uses the default image of the area whose handle matches; if none matches, the icon is left
	 * as it is.
	 */
	public void setAreaImg(){
		for (int i = 0; i < areas.length; i++) {
			if (area_handle == areas[i].area_handle) {
				img_icon.setBackgroundResource(areas[i].getAreaDefaultImg());
				break;
			}
		}
	}
	
	/**
	 * Copies the stored item handles of the edited area into area_items and seeds mdata from them;
	 * area_items refers to that area's own array until a click replaces it.
	 */
	public void initView(){
		if(areas == null || area_handle == 0){
			return ;
		}
		int i;
		for (i = 0; i < areas.length; i++) {
			if (area_handle == areas[i].area_handle) {
				area_items = areas[i].items;
				break;
			}
		}
		mdata.clear();
		for (i = 0; area_items != null && i < area_items.length; i++) {
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("handle", area_items[i]);
    		mdata.add(map);
		}
	}
	
	
	/**
	 * Keeps type 3 objects unless their dev_type is 121, and keeps type 1 objects only with status
	 * 2 or 3; other types are skipped.
	 */
	private void getAreaDev(Obj[] objs){
		for (int m = 0; m < objs.length; m++) {
			Obj dev = objs[m];
			if (dev.type == 3) {
				Equipment eq = (Equipment) dev;
				if (eq.dev_type == 121) {
					continue;
				}
				area_edv_list.add(objs[m]);
			} else if (dev.type == 1) {
				if (objs[m].status == 2||
						objs[m].status == 3) {
					area_edv_list.add(objs[m]);
				}
			}
		}
	}
	@Override
	protected void CallbackHandler(int event, int obj_handle,int callback_handle) {
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a mesage, event = " + event);
		switch (event) {
		case 701:
		case 705:
			AlertToast.showAlert(this, getString(R.string.common_success));
			finish();
			break;
		case 702:
		case 706:
			AlertToast.showAlert(this, getString(R.string.common_fail));			
			break;
		}
	}
	
	public class ViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.check_box)
		CheckBox check_box;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
	}
	
	/**
	 * Rows come from area_edv_list, and ticks are read from area_items and written to mdata.
	 */
	private class EventsAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private EventsAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		

		@Override
		public int getCount() {
			
			return area_edv_list == null ? 0 : area_edv_list.size();
		}

		@Override
		public Object getItem(int position) {
			return area_edv_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final ViewHolder holder;
			// Recycled rows reuse the holder stored in the tag, so the views are injected only
			// once per row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView, AreaEditActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			Obj dev = area_edv_list.get(position);
			holder.txt_desp_line1.setText(dev.name);
			holder.txt_desp_line2.setText(Obj.getAreaName(dev, areas,getBaseContext()));
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			holder.check_box.setVisibility(View.VISIBLE);
			
			// Type 3 rows use the equipment type image; type 1 rows prefer a saved image path and
			// fall back to slave.getImage.
			if (dev.type== 3){
				Equipment eq = (Equipment) dev;
				bitmapUtils.display(holder.img,Equipment.getEqImg(eq.dev_type));
			}else if (dev.type== 1){
				Slave slave = (Slave)dev;
				String dir;
				if ((dir= Slave.getLastImgPath(getApplicationContext(),slave.handle,slave.sn))!=null)
					bitmapUtils.display(holder.img,dir);
				else
					bitmapUtils.display(holder.img,slave.getImage());
			}
			
			
			
			//区域已有设备的选中
			if(area_items!=null){
				int i; boolean found = false;
				for(i = 0; area_items!=null&&i<area_items.length; i++){
					if(area_items[i]== dev.handle){
						found = true;
						break;
					}
				}
				holder.check_box.setChecked(found);
			}
			
			// The listener is set again on every bind because a recycled row may now show a
			// different position.
			addClickListener(holder,position);
			return convertView;
		}
		
		private void addClickListener(final ViewHolder holder, final int position){
			

			//点击复选框添加项目
			holder.check_box.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int i;
							// By the time onClick runs the CheckBox has already toggled, so
							// isChecked is the new state.
							if(holder.check_box.isChecked()){
								Map<String,Object> map = new HashMap<String, Object>();
								map.put("handle", area_edv_list.get(position).handle);
								mdata.add(map);	
							}else{
								for(i=0; i<mdata.size(); i++){
									if (mdata.get(i).get("handle").toString()
												.equals(area_edv_list.get(position).handle + "")) {
										mdata.remove(i);
									}
								}
							}
							
							// The array follows mdata order; for example, ticking handle 5 and
							// then 9 gives {5, 9}.
							area_items = new int [mdata.size()];
							for(i = 0; i<mdata.size(); i++){
								area_items[i]= (Integer) mdata.get(i).get("handle");
							}
						}
							
			});
			
			
		}
	}
	
	
	
}
