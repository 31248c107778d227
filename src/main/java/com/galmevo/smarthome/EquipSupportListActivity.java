/*
 * Builds the list of equipment types that can be added under one main device, and opens the edit
 * screen for the type that is tapped. onCreate reads the handle and two flags from the intent
 * extras. getSpportTypes then looks the device up and appends rows through addtype into
 * spport_eqs, and TypeAdapter shows them in the order they were added. Each row carries a type
 * code, a display name and a flag marking the last row of its group. Tapping a row passes the
 * handle, type code, name and slave flag on to EquipEditActivity.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.utils.ViewUtils;

import java.util.ArrayList;

public class EquipSupportListActivity extends BaseActivity{
	
	/**
	 * 本次列表支持的所有的类型
	 */
	ArrayList<Equipment> spport_eqs=new ArrayList<Equipment>();
	/**
	 * 当前打开的界面实例
	 */
	public static EquipSupportListActivity _instance=null;
	/**
	 * 通过handle来得到主设备
	 */
	private int handle=0;
	/**
	 * 从设备是否支持红外
	 */
	private boolean slave_has_ir = false;
	/**
	 * 只需要显示安防设备
	 */
	private boolean only_alarm = false;
	private String[] type_names_ir;
	private String[] type_names_wifi;
	private String[] type_names_alarm;
	
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	@ViewInject(R.id.list)
	private ListView list_type;
	private DevInfo dev;
	private Bundle Extras;
	private TypeAdapter type_adapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		_instance=this;
		Extras=getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			slave_has_ir = Extras.getBoolean("slave_has_ir", false);
			only_alarm=Extras.getBoolean("only_alarm", false);
		}
		// initViews must run before getSpportTypes, because the latter calls notifyDataSetChanged
		// on the adapter created there.
		initViews();
		getSpportTypes();
		setTitle(getString(R.string.equip_type_choose));
	}

	@Override
	protected void onDestroy() {
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}
	private void initViews(){
		venv_bg.setVisibility(View.GONE);
		list_type.setBackgroundResource(R.drawable.com_bank_bg);
		list_type.setDivider(null);
		type_adapter=new TypeAdapter(this);
		list_type.setAdapter(type_adapter);
	}
	/**
	 * 根据主设备和从设备的支持情况建立列表
	 */
	private void getSpportTypes(){
		// If the lookup returns null, nothing is added and the list stays empty.
		dev = CLib.DevLookup(handle);
		if(dev !=null){
			Log.i("支持类型", "主设备支持红外: "+dev.has_ir+" ,无线:"+dev.has_rf+" ,gencode:"+dev.has_eq_gencode+"，"
					+" 从设备支持红外："+slave_has_ir+",RF: "+dev.has_db_rf+" ,安防: "+dev.has_alarm+" , 二维码:"+dev.has_eq_add_by_json);
			// Groups are appended in a fixed order: IR or generated IR, then WiFi relay, then type
			// 120, then alarm. With only_alarm set, only the 120 row and the alarm group can
			// appear. Example: with has_ir and slave_has_ir false, has_rf and has_eq_gencode true,
			// and has_alarm false, the rows are 104-107 followed by 102, 101, 100, 103.
			if(!only_alarm){
				//主设备或子设备支持红外则添加红外设备
				if (dev.has_ir || slave_has_ir) {
					addIREqs();
				}
				// The generated group 104-107 is used only when neither the main nor the slave
				// device has IR, so the two IR groups never appear together.
				if(!dev.has_ir && !slave_has_ir){
					if(dev.has_rf && dev.has_eq_gencode){
						addGenIREqs();
					}
				}
				if(dev.has_rf){//支持射频时添加WiFi转发设备
					addWifiEqs();
				}
			
			
				if(dev.has_eq_add_by_json){	//二维码对码
					addtype(120, getString(R.string.equip_type_alarm_sl), false);

				}
				if(dev.has_alarm){
					addAlarmEqs();
				}
				
			}else{
				//只显示安防时仍加入二维码对码
				if(dev.has_eq_add_by_json){
					addtype(120, getString(R.string.equip_type_alarm_sl), false);

				}
				if(dev.has_alarm){
					addAlarmEqs();
				}
			}
			
			// Needed because the rows are added after the adapter was attached.
			type_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each add method reads a string array by index, so the array must hold enough entries for the
	 * highest index used. The last call passes true so that row gets the group-bottom background.
	 */
	private void addIREqs() {
		type_names_ir = getResources().getStringArray(R.array.equip_type_ir);
		addtype(50, type_names_ir[0], false);
		addtype(51, type_names_ir[1], false);
		addtype(52, type_names_ir[2], false);
		addtype(53, type_names_ir[3], true);
	}
	private void addGenIREqs(){
		type_names_ir = getResources().getStringArray(R.array.equip_type_ir);
		addtype(104, type_names_ir[0], false);
		addtype(105, type_names_ir[1], false);
		addtype(106, type_names_ir[2], false);
		addtype(107, type_names_ir[3], true);
	}
	private void addWifiEqs() {
		type_names_wifi = getResources().getStringArray(R.array.equip_type_wifi);
		addtype(102, type_names_wifi[0], false);
		addtype(101, type_names_wifi[1], false);
		addtype(100, type_names_wifi[2], false);
		addtype(103, type_names_wifi[3], true);
	}
	/**
	 * Reads indexes 0-4 and 6, so equip_type_alarm needs at least seven entries; the entry at
	 * index 5 is not listed.
	 */
	private void addAlarmEqs() {
		type_names_alarm=getResources().getStringArray(R.array.equip_type_alarm);
		addtype(1, type_names_alarm[0], false);
		addtype(2, type_names_alarm[1], false);
		addtype(3, type_names_alarm[2], false);
		addtype(4, type_names_alarm[3], false);
		addtype(5, type_names_alarm[4], false);
		addtype(7, type_names_alarm[6], true);
	}
	
	
	/**
	 * Creates a new Equipment per call with no duplicate check, so running an add method twice
	 * lists its types twice.
	 */
	private void addtype(int eq_type,String eq_name,boolean is_type_last) {
		Equipment eq_add=new Equipment();
		eq_add.dev_type=eq_type;
		eq_add.name=eq_name;
		eq_add.is_type_last=is_type_last;
		spport_eqs.add(eq_add);
	}
	
	private class TypeAdapter extends BaseAdapter{
		private final Context mContext;
		private final LayoutInflater mInflater;
		private TypeAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return spport_eqs==null?0:spport_eqs.size();
		}
		@Override
		public Object getItem(int position) {
			return spport_eqs.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder=null;
			// A recycled row keeps its ViewHolder in the tag, so view injection runs once per
			// inflated view.
			if(view==null){
				view=mInflater.inflate(R.layout.liststyle_main, null);
				holder=new ViewHolder();
				ViewUtils.inject(holder, view, EquipSupportListActivity.this);
				view.setTag(holder);
			}else{
				holder=(ViewHolder)view.getTag();
			}
			final Equipment eq=spport_eqs.get(position);
			holder.img.setImageResource(Equipment.getEqImg(eq.dev_type));
			if (eq.is_type_last) {
				holder.bar.setBackgroundResource(R.drawable.controls_list_bond_bottom_selector);
			} else {
				holder.bar.setBackgroundResource(R.drawable.controls_list_bottom_selector);
			}
			holder.txt_desp_line1.setText(eq.name);
			// The listener is replaced on every bind, so a recycled row opens the type it now
			// shows, not the type it showed before.
			addClickListener(holder, position, eq);
			return view;
		}
		private void addClickListener(ViewHolder holder, int position, final Equipment eq) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EquipSupportListActivity.this, EquipEditActivity.class);
					Bundle bundle=new Bundle();
					bundle.putInt("handle", handle);
					bundle.putInt("dev_type", eq.dev_type);
					bundle.putString("dev_name", eq.name);
					bundle.putBoolean("slave_has_ir", slave_has_ir);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

		}
		
	}
	public class ViewHolder{
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.img_item_choose)
		ImageView img_choose;
	}
}
