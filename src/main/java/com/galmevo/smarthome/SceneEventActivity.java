/*
 * Lets the user pick a device from a drop-down, choose keys for it in a grid, and return the
 * choice to the caller as a result bundle. onCreate reads the caller's extras and seeds
 * array_keys_choosed from ac_values; when event_action is 2, onStart rebuilds the grid once
 * through showModData. Tapping the spinner runs initData to fill DeviceEqmData and opens the
 * popup; tapping a row fills array_keys_all through initVirtulKeys, initVirtulRFLamp or initKeys.
 * KeysAdapter toggles Key.had_chosed and keeps array_keys_choosed in tap order, and SaveSceneClick
 * packs the result. dq_ev_type, shared by all of these, switches between multi-select key ids (0)
 * and a single choice between two keys (nonzero).
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.SceneEven;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneEventActivity extends BaseActivity
{
	
	@ViewInject(R.id.rel_spinner)
	View view_dev;
	
	@ViewInject(R.id.GridView_sceneevent_keyshow)
	private GridView grid_keys;
	
	@ViewInject(R.id.txt_choosed_dev)
	TextView txt_dev; 
	@ViewInject(R.id.btn_sceneevent_save)
	Button btn_save; 
	@ViewInject(R.id.img_sceneevent_listdesp)
	TextView event_desp;

	/**
	 * Drop-down rows: each map holds "img", "title" and "dq_type", which is 1 with the Equipment
	 * under "eq" or 2 with the Slave under "slave"; the row click listener reads these keys back.
	 */
	private List<Map<String, Object>> DeviceEqmData = new ArrayList<Map<String, Object>>();
	
	private ListView list_dev;
	
	private KeysAdapter keys_adapter;
	private DevEqAdapter devEq_adapter;
	
	private DevInfo dev;
	
	/**
	 * Set by the list's scroll listener and restored with setSelectionFromTop each time the popup
	 * reopens, so the list keeps its scroll position.
	 */
	private int scrollPos;
	private int scrollTop;
	
	/**
	 * Device handle passed to CLib.DevLookup; 0 when the caller sent none.
	 */
	private int handle = 0;
	
	private Bundle Extras;
	
	private PopupWindow mPop_dev;
	
	private SceneEven event =new SceneEven();
	
	/**
	 * Keys shown in the grid; KeysAdapter reads this list directly, so each change must be
	 * followed by keys_adapter.notifyDataSetChanged.
	 */
	private ArrayList<Key> array_keys_all=new ArrayList<Key>();
	/**
	 * Chosen keys in tap order; a key's index plus one is the number shown on its badge, and save
	 * copies key ids from here in multi-select mode.
	 */
	private ArrayList<Key> array_keys_choosed=new ArrayList<Key>();
	private static final int RS_SCENE_EVENT = 100;
	private int event_action;
	private int dq_event_type;
	private int dq_dev_handle;
	/**
	 * 0 keeps multi-select remote keys; initVirtulKeys sets 1, 2 or 4, which makes both the grid
	 * and save treat the two keys as a single either/or choice.
	 */
	private int dq_ev_type;
	private String dq_event_name;
	private int dq_action_num;
	/**
	 * Action values from the caller: key ids in multi-select mode, or in two-key mode ac_values[0]
	 * of 1 or 2 choosing the first or second key.
	 */
	private int[] ac_values;
	private int[] dq_ac_values;
	private int ev_type;
	private int obj_handle;
	private String event_name;
	private int event_idx;
	/**
	 * Guards showModData so that onStart running again, such as after returning from another
	 * screen, does not rebuild the keys a second time.
	 */
	private boolean mod_data_shown = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_scene_event);
		Extras = this.getIntent().getExtras();
		if (Extras != null)
		{
			// Integer extras default to 0; event_name and ac_values stay null when absent.
			handle = Extras.getInt("handle", 0);
			event_action=Extras.getInt("event_action", 0);
			ev_type=Extras.getInt("ev_type",0);
			obj_handle=Extras.getInt("obj_handle",0);
			event_name = Extras.getString("event_name");
			ac_values = Extras.getIntArray("ac_values");
			event_idx=Extras.getInt("event_idx",0);
			// Seeds the chosen list with Keys holding only key_id, so badges match by id and save
			// still returns them if nothing is tapped; e.g. ac_values {7,3} makes keys 7 and 3
			// show badges 1 and 2.
			if(ac_values!=null)
			{
				for(int i=0;i<ac_values.length;i++)
				{
					Key key_chosed=new Key();
					key_chosed.key_id=ac_values[i];
					array_keys_choosed.add(key_chosed);
				}
			}
		}
		// Adapters are attached while both lists are still empty; the grid stays blank until a
		// device is chosen or showModData runs.
		getViews();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Runs from onStart rather than onCreate, and the flag limits it to the first start.
		if(event_action==2&&!mod_data_shown)
		{
			mod_data_shown=true;
			showModData();
		}
		
	}
	
	/** 点击保存，返回编辑的事件信息 */
	@OnClick(R.id.btn_sceneevent_save)
	public void SaveSceneClick(View v)
	{		
		// An empty choice only shows a toast; the screen stays open and no result is set.
		if(array_keys_choosed.size()==0)
		{
			AlertToast.showAlert(SceneEventActivity.this,getString(R.string.sceneedit_nokey_info));
		}else
		{
			dq_action_num=array_keys_choosed.size();
			dq_ac_values=new int[array_keys_choosed.size()];
			// Two-key mode returns a single value: 1 if the key at an even index is chosen, 2 if
			// the key at an odd index is chosen; e.g. picking the second key gives dq_ac_values[0]
			// = 2. Only element 0 is written.
			if(dq_ev_type!=0) 
			{
				dq_event_type=2; //虚拟设备盒子类型
				for(int i=0;i<array_keys_all.size();i++)
				{
					Key fun_key=array_keys_all.get(i);
					if(i%2==0&&fun_key.had_chosed)
					{
						dq_ac_values[0]=1;
					}
					if(i%2==1&&fun_key.had_chosed)
					{
						dq_ac_values[0]=2;
					}
				}
			} else //遥控器设备类型
			{ 
				dq_event_type=1; 
				// Key ids are copied in tap order, so the caller gets the same order as the
				// badges.
				for(int i=0;i<array_keys_choosed.size();i++)
				{
					Key chose_key=array_keys_choosed.get(i);
					dq_ac_values[i]=chose_key.key_id;
				}
			}
			// The name is the label text set when a device row was chosen or restored.
			dq_event_name=txt_dev.getText().toString().trim();		
			Intent intent = new Intent( ); 
			Bundle bundle = new Bundle( ); 
			bundle.putInt("dq_event_type", dq_event_type);
			bundle.putInt("dq_ev_type", dq_ev_type);
			bundle.putInt("dq_dev_handle", dq_dev_handle);
			bundle.putString("dq_event_name", dq_event_name);
			bundle.putInt("dq_action_num", dq_action_num);
			bundle.putInt("event_action", event_action);
			bundle.putIntArray("dq_ac_values", dq_ac_values);
			bundle.putInt("event_idx",event_idx);
			intent.putExtras(bundle);
			// Result code 100 is used instead of RESULT_OK, so the caller must compare against it.
			setResult(RS_SCENE_EVENT, intent);
			finish();
		}
		
	} 
	
	/**
	 * Restores the label and rebuilds the keys from the caller's ev_type and obj_handle;
	 * dq_dev_handle is set before the lookup, so it is returned even if the device is not found.
	 */
	private void showModData()
	{
		
		if(event_name!=null)
		{
			txt_dev.setText(event_name);
			txt_dev.setTextColor(getResources().getColor(R.color.background));
			// The description text has its placeholder substring replaced with the device name.
			event_desp.setText(getString(R.string.sceneevent_desp).replace(getString(R.string.sceneevent_desp_replace),event_name));
		}
		dev = CLib.DevLookup(handle);
		dq_dev_handle=obj_handle;
		if (dev == null)
		{
			return;
		}
		if(ev_type!=0)
		{
			// ev_type 4 is an equipment with virtual on/off keys and any other nonzero value is a
			// slave; ev_type 0 below is a remote equipment, where dev_type 150 gets the two fixed
			// lamp keys instead of learned ones.
			if(ev_type==4) //添加的是设备指定事件
			{
				for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++)
				{
					Equipment eq = (Equipment) dev.objs[i];
					if (eq.handle==obj_handle)
					{
						initVirtulKeys(false,null,eq);
						break;
					}
				}
			}else //添加的是虚拟按键基类
			{
				for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++)
				{
					Slave slave = (Slave) dev.objs[i];
					if (slave.handle==obj_handle)
					{
						initVirtulKeys(true,slave,null);
						return;
					}
				}
			}	
		}else //添加的是遥控器子设备按键基类
		{
			for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++)
			{
				Equipment eq = (Equipment) dev.objs[i];
				if (eq.handle==obj_handle)
				{
					if(eq.dev_type==150)
					{
						initVirtulRFLamp(eq);
					}else
					{
						initKeys(eq);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Rebuilds the drop-down rows on every spinner tap. Only slaves with status 2 or 3 are listed:
	 * dev_type 3 only when has_video_record is set, and dev_type 8 always.
	 */
	private void initData()
	{
		dev = CLib.DevLookup(handle);
		if (dev != null)
		{
			int num_slave = dev.num_slave;
			int num_equipment = dev.num_equipment;
			if (DeviceEqmData != null)
			{
				DeviceEqmData.clear();
			}
			for (int i = dev.idx_slave; i < dev.idx_slave + num_slave; i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				Slave slave = (Slave) dev.objs[i];
				if (slave.status == 2 || slave.status==3)
				{
					if (slave.dev_type == 3) //摄像头
					{
						if(slave.has_video_record)
						{
							map.put("img", slave.getImage());
							map.put("title", slave.name);
							map.put("dq_type", 2);
							map.put("slave", slave);
							DeviceEqmData.add(map);
						}
					}else if(slave.dev_type == 8)  //加载感烟设备
					{
						map.put("img", slave.getImage());
						map.put("title", slave.name);
						map.put("dq_type", 2);
						map.put("slave", slave);
						DeviceEqmData.add(map);
					}
				}
			}
			for (int i = dev.idx_equipment; i < dev.idx_equipment + num_equipment; i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				Equipment eq = (Equipment) dev.objs[i];
				// Marks the equipment as having learned keys if any of its keys has; this loop
				// never sets the flag back to false.
				for(int j=0;j<eq.key_count;j++)
				{
					if(eq.key[j].had_learned)
					{
						eq.has_learned=true;
						break;
					}
				}
				// Alarm equipment is listed only once its alarm information has been learned;
				// other equipment needs a learned key and must not be dev_type 121.
				if(eq.isAlarmEq()&&eq.alarm_info!=null&&eq.alarm_info.isLearned)  //具有报警功能的设备必须录入告警信息才显示
				{
					map.put("img", Equipment.getEqImg(eq.dev_type));
					map.put("title", eq.name);
					map.put("dq_type", 1);
					map.put("eq", eq);
					DeviceEqmData.add(map);
				}
				
				if(eq.has_learned&&eq.dev_type!=121) //具有录入遥控器的设备或者功能的设备
				{
					map.put("img", Equipment.getEqImg(eq.dev_type));
					map.put("title", eq.name);
					map.put("dq_type", 1);
					map.put("eq", eq);
					DeviceEqmData.add(map);
				}	
			}
		}
		// Also reached when DevLookup returns null, because the list has just been cleared or is
		// still empty.
		if(DeviceEqmData.size()==0)
		{
			AlertToast.showAlert(SceneEventActivity.this,getString(R.string.sceneevent_no_deveqs));
		}
	}

	
	@OnClick(R.id.rel_spinner)
	public void DevEqClick(View v)
	{
		// Refreshes the rows before showing, so the popup reflects the current device state.
		initData();
		if (mPop_dev == null)
		{	
			// The popup is created on the first tap, when view_dev has already been laid out and
			// getWidth returns its real width.
			initSpinner();	
		}
		if (mPop_dev.isShowing())
		{
			mPop_dev.dismiss();
		} else
		{
			devEq_adapter.notifyDataSetChanged();
			list_dev.setSelectionFromTop(scrollPos, scrollTop);		
			// Shown 3 pixels up from the spinner's bottom edge.
			mPop_dev.showAsDropDown(view_dev, 0, -3);
		}
	}
	
	/** 初始化下来菜单 */
	private void initSpinner()
	{
		// The popup is as wide as the spinner; setOutsideTouchable lets a touch outside it dismiss
		// it.
		mPop_dev = new PopupWindow(list_dev, view_dev.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		mPop_dev.setOutsideTouchable(true);
	}
	
	private void getViews()
	{
		grid_keys.setScrollingCacheEnabled(true);
		keys_adapter = new KeysAdapter(SceneEventActivity.this);
		grid_keys.setAdapter(keys_adapter);
		
		list_dev = new ListView(SceneEventActivity.this);
		devEq_adapter = new DevEqAdapter(SceneEventActivity.this);
		list_dev.setAdapter(devEq_adapter);
		list_dev.setBackgroundResource(R.color.foreground);
		
		list_dev.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// State 0 is SCROLL_STATE_IDLE, so the first visible position is saved only once
				// scrolling stops, while the top offset is saved on every state change.
				if (scrollState == 0)
				{
					scrollPos = list_dev.getFirstVisiblePosition();
				}
				if (DeviceEqmData != null)
				{
					View v = list_dev.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});	
		
	}
	
	/**
	 * Called before a new device's keys are built: with ac_values and ev_type cleared, setChose
	 * and initKeys leave every new key unchosen, and dq_ev_type falls back to multi-select.
	 */
	private void clearIntentData()
	{
		dq_event_type=0;
		dq_dev_handle=0;
		dq_ev_type=0;
		dq_event_name="";
		dq_action_num=0;
		dq_ac_values=null;
		ev_type=0;
		obj_handle=0;
		event_name="";
		ac_values=null;
		if(array_keys_choosed!=null)
		{
			array_keys_choosed.clear();
		}
	}

	/** 初始化虚拟按键 */
	private void initVirtulKeys(boolean is_slave,Slave slave,Equipment eq)
	{
		event.enent_type=2; //虚拟设备盒子类型
		if(is_slave)
		{
			event.ev_type=slave.dev_type;
			event.obj_handle=slave.handle;
			event.event_name=slave.name;
			Key ij003_key1 = null;	
			Key ij003_key2 = null;
			Key ij008_key1 = null;
			Key ij008_key2 = null;
			// dev_type 3 sets dq_ev_type to 2 and adds the record keys only with has_video_record,
			// otherwise the grid stays empty; dev_type 8 sets 1; any other type leaves both the
			// list and dq_ev_type unchanged.
			switch (slave.dev_type)
			{
			case 3: 
				if(array_keys_all!=null)
				{
					array_keys_all.clear();
				}
				if(slave.has_video_record) //如果有视频录制功能
				{
					dq_ev_type=2;
					/** 创建按键 */
					ij003_key1 = new Key();
					ij003_key2 = new Key();
					ij003_key1.name = getString(R.string.sceneedit_key_record_on);
					ij003_key1.img = R.drawable.key_con_switch_on;
					ij003_key2.name = getString(R.string.sceneedit_key_record_off);
					ij003_key2.img = R.drawable.key_con_switch_off;
					// The saved choice is applied only when the caller's ev_type was 2, so a
					// stored value for another kind of event does not preselect these keys.
					if(ev_type == 2)
					{
						setChose(ij003_key1, ij003_key2);

					}
					// Order matters: the key at index 0 saves as value 1 and the key at index 1
					// saves as value 2.
					array_keys_all.add(ij003_key1);
					array_keys_all.add(ij003_key2);
				}
			    break;
			case 8:
				dq_ev_type=1;
				if(array_keys_all!=null)
				{
					array_keys_all.clear();
				}
				ij008_key1 = new Key();
				ij008_key2 = new Key();
				ij008_key1.name = getString(R.string.sceneedit_key_008_on);
				ij008_key1.img = R.drawable.key_con_switch_on;
				ij008_key2.name = getString(R.string.sceneedit_key_008_off);
				ij008_key2.img = R.drawable.key_con_switch_off;
				setChose(ij008_key1, ij008_key2);
				array_keys_all.add(ij008_key1);
				array_keys_all.add(ij008_key2);
				break;
			default:
				break;
			}		
		}else
		{
			// Alarm equipment always uses mode 4 with safe-on and safe-off keys.
			dq_ev_type=4;
			event.ev_type=4;
			event.obj_handle=eq.handle;
			event.event_name=eq.name;
			Key alarm_key1 = null;	
			Key alarm_key2 = null;	
			if(array_keys_all!=null)
			{
				array_keys_all.clear();
			}
			alarm_key1= new Key();
			alarm_key2= new Key();
			alarm_key1.name = getString(R.string.sceneedit_event_safe_on);
			alarm_key1.img = R.drawable.key_con_switch_on;
			alarm_key2.name = getString(R.string.sceneedit_event_safe_off);
			alarm_key2.img = R.drawable.key_con_switch_off;
			setChose(alarm_key1, alarm_key2);
			array_keys_all.add(alarm_key1);
			array_keys_all.add(alarm_key2);
		}
		
	}
	/** RF灯的虚拟开关按键 */
	private void initVirtulRFLamp(Equipment eq)
	{
		// Appends to array_keys_all without clearing it; callers clear it first. Ids 51 and 52 are
		// matched against ac_values, and eq_type 150 makes the grid treat the pair as a single
		// choice showing badge 1.
		Key key1 = new Key();
		Key key2 = new Key();
		key1.eq_type = eq.dev_type;
		key2.eq_type = eq.dev_type;	
		key1.name = getString(R.string.plug_on);
		key1.key_id=51;
		key1.img=R.drawable.eq_light_rf_color_on;
		
		key2.name = getString(R.string.plug_off);
		key2.key_id=52;
		key2.img=R.drawable.eq_light_rf_color_off;
		if(ac_values!=null)
		{
			for(int i=0;i<ac_values.length;i++)
			{
				int key_value=ac_values[i];
				if(key_value==51)
				{
					key1.had_chosed=true;
				}else if(key_value==52)
				{
					key2.had_chosed=true;
				}
			}
		}
		array_keys_all.add(key1);
		array_keys_all.add(key2);
	}
	/** 初始化遥控器设备按键 */
	private void initKeys(Equipment eq)
	{
		// Reuses the Key objects stored in the equipment and changes their eq_type, had_chosed and
		// img; only learned keys are shown. E.g. with ac_values {5}, the key with id 5 starts
		// chosen.
		for (int i = 0; i < eq.key_count; i++)
		{
			Key key = eq.key[i];
			key.eq_type = eq.dev_type;
			key.had_chosed=false;
			
			if(key.had_learned)
			{
				key.img = key.getKeyDarkIcon(SceneEventActivity.this, eq.dev_type, key);

				if(ac_values!=null)
				{
					for(int j=0;j<ac_values.length;j++)
					{
						if(ac_values[j]==key.key_id)
						{
							key.had_chosed=true;
						}
					}
				}else
				{
					key.had_chosed=false;
				}
				array_keys_all.add(key);
			}
		}
	}

	/** 设置按钮的选择状态 */
	private void setChose(Key key1, Key key2)
	{
		// Reads only ac_values[0]; when ac_values is null or holds another value, both flags stay
		// as they are.
		if(ac_values!=null&&ac_values[0]==1) 
		{
			key1.had_chosed=true;
			key2.had_chosed=false;
		}else if(ac_values!=null&&ac_values[0]==2) 
		{
			key1.had_chosed=false;
			key2.had_chosed=true;
		}	
	}
	

	
	class DevEqAdapter extends BaseAdapter
	{
		private Context context;

		public DevEqAdapter(Context context)
		{
			super();
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return DeviceEqmData.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null, so rows are read straight from DeviceEqmData by position.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Holder holder;

			if (convertView == null)
			{
				convertView = getLayout(R.layout.liststyle_main);
				holder = new Holder();
				ViewUtils.inject(holder, convertView, context);
				convertView.setTag(holder);
			} else
			{
				holder = (Holder) convertView.getTag();
			}
			
			final Map<String, Object> a_mData = DeviceEqmData.get(position);
			
			if ((Integer) a_mData.get("img") != null)
				holder.img.setImageResource((Integer) a_mData.get("img"));
			if ((String) a_mData.get("title") != null)
				holder.txt.setText((String) a_mData.get("title"));
			// The listener is attached again on every bind because recycled row views can show a
			// different row.
			addClickListener(holder, position, a_mData);
			return convertView;
		}
		
	

		
		private void addClickListener(Holder holder, int position, final Map<String, Object> a_mData)
		{
			holder.view_bar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clears the previous result fields and choice before building keys, so no
					// selection carries over between devices.
					clearIntentData();
					if(array_keys_all!=null)
					{
						array_keys_all.clear();
					}
					int dq_type = (Integer) a_mData.get("dq_type");
					String dq_name="";
					if (dq_type == 2)  //如果是虚拟设备
					{
						Slave slave = (Slave) a_mData.get("slave");
						dq_name = slave.name;
						dq_dev_handle=slave.handle;
						initVirtulKeys(true,slave,null);
					} else if (dq_type == 1)  //遥控器设备，判断是否为报警设备
					{
						Equipment eq = (Equipment) a_mData.get("eq");
						dq_name = eq.name;
						dq_dev_handle=eq.handle;
						// Alarm equipment takes the virtual two-key path; other equipment is
						// marked enent_type 1 and shows its remote or lamp keys in multi-select
						// mode.
						if(eq.isAlarmEq())
						{
							initVirtulKeys(false,null,eq);
						}else
						{
							event.enent_type=1;
							if(array_keys_all!=null)
							{
								array_keys_all.clear();
							}
							if(eq.dev_type==150)
							{
								initVirtulRFLamp(eq);
							}else
							{
								initKeys(eq);
							}
						}
					} 
					// The grid must be notified because the key list was changed in place.
					keys_adapter.notifyDataSetChanged();
					
					if(mPop_dev!=null&&mPop_dev.isShowing())
					{
						mPop_dev.dismiss();
					}
					txt_dev.setText(dq_name);
					txt_dev.setTextColor(getResources().getColor(R.color.background));
					event_desp.setText(getString(R.string.sceneevent_desp).replace(getString(R.string.sceneevent_desp_replace),dq_name));
				}
			});
		}

		class Holder
		{
			@ViewInject(R.id.img_list_defualt)
			ImageView img;
			@ViewInject(R.id.rel_list_defualt)
			View view_bar;
			@ViewInject(R.id.txt_list_defualt_desp1)
			TextView txt;
		}
	}
	
	private class KeysAdapter extends BaseAdapter 
	{
		private final Context mContext;
		private final LayoutInflater mInflater;
        
		
	    private KeysAdapter(Context context) 
	    {
	        mContext = context;
	        mInflater = LayoutInflater.from(mContext);
	    }

	    public int getCount() 
	    {
	    	return array_keys_all == null ? 0:array_keys_all.size(); 
	    }

	    public Object getItem(int position) 
	    {
	    	return array_keys_all.get(position);
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    public View getView(final int position, View view, ViewGroup viewGroup) 
	    {
	    	
	        ViewHolder holder;
	        if (view == null) 
	        {  
	            view = mInflater.inflate(R.layout.gridstyle_sceneevent_key,null );  
	            holder = new ViewHolder();  
	            ViewUtils.inject(holder, view, SceneEventActivity.this);
	            view.setTag(holder);  
	        } else 
	        {
	        	holder = (ViewHolder) view.getTag();
	        }
	        final Key key= array_keys_all.get(position);
	        // eq_type 52 or 106 keys are labelled from their air-conditioner mode and temperature,
	        // except the power-off key, which shows the close text.
	        if(key.eq_type==52||key.eq_type==106)
	        {
	        	if(key.key_id==Key.KEY_ID_AIRCONDITION_POWER_OFF)
	        	{
	        		holder.key_desp.setText(getString(R.string.eq_air_btn_close));
	        	}else
	        	{
	        		key.initAirData(SceneEventActivity.this, key);
	        		String show_name=key.KeyName2AirName(SceneEventActivity.this,key.air_mod,key.air_temper);
	        		holder.key_desp.setText(show_name);
	        	}
	        	
	        }else
	        {
	        	holder.key_desp.setText(key.name);
	        }
	        holder.img_key.setImageResource(key.img);
	        
	        OrganizShow(holder, key);
	        addClickListener(holder, position, key);
	        
	        return view;
	    }
	    
	    /** 处理界面的状态 选中与未选中*/
		private void OrganizShow(ViewHolder holder, Key key)
		{
			// The badge number is the key's index in array_keys_choosed plus one, matched by
			// key_id; e.g. with chosen ids [9,4], key 4 shows 2.
			if (key.had_chosed)
			{
				holder.text_num.setVisibility(View.VISIBLE);
				boolean is_found=false;
				for(int i=0;i<array_keys_choosed.size();i++)
				{
					int chosed_key_id=array_keys_choosed.get(i).key_id;
					if(chosed_key_id==key.key_id) //按键已经被选中，要显示选中顺序
					{
						holder.text_num.setText(String.valueOf(i+1));
						is_found=true;
					}
				}
				// In two-key mode, for lamp keys, or when the key is missing from the chosen list,
				// the badge always reads 1.
				if(!is_found||dq_ev_type!=0||key.eq_type==150) //按键的录入顺序全部显示为1
				{
					holder.text_num.setText("1");  
				}
				bitmapUtils.display(holder.bar, R.drawable.com_item_blue_bg);
				holder.key_desp.setTextColor(getResources().getColor(R.color.foreground));
			} else
			{
				holder.text_num.setVisibility(View.GONE);
				bitmapUtils.display(holder.bar, R.drawable.com_item_white_bg);
				holder.key_desp.setTextColor(getResources().getColor(R.color.background));
			}
		}
	    
		private void addClickListener(ViewHolder holder, final int position, final Key key)
		{
			holder.bar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(key!=null)
					{
						// Single-choice path: the loop clears every key including this one, so the
						// toggle always ends true, leaving this key as the only one chosen.
						if(dq_ev_type!=0||key.eq_type==150) //遥控器的虚拟设备事件
						{
							for(int i=0;i<array_keys_all.size();i++)
							{
								Key a_key=array_keys_all.get(i);
								a_key.had_chosed=false;
								
							}
							key.had_chosed=!key.had_chosed?true:false;
							array_keys_all.set(position,key);
							array_keys_choosed.clear();
							array_keys_choosed.add(key);
						}else
						{
							// Multi-select path: toggles the key and adds or removes it by key_id;
							// removing shifts later badges down, e.g. [9,4,6] minus 4 gives [9,6]
							// and 6 becomes 2.
							key.had_chosed=!key.had_chosed?true:false;
							int index=0;
							boolean is_found=false;
							for(int i=0;i<array_keys_choosed.size();i++)
							{
								int chosed_key_id=array_keys_choosed.get(i).key_id;
								if(chosed_key_id==key.key_id) //按键已经被选中，要显示选中顺序
								{
									is_found=true;
									index=i;
									break;
								}
							}
							if(is_found)
							{
								array_keys_choosed.remove(index);
							}else 
							{
								array_keys_choosed.add(key);
							}
						}
						keys_adapter.notifyDataSetChanged();
					}
				}
			});
		}
		
	    
	    
	}

	/**
	 * Row views for the key grid, filled by ViewUtils.inject when a cell is inflated and stored in
	 * the view's tag for reuse.
	 */
	public class ViewHolder 
	{
		@ViewInject(R.id.key_image) ImageView img_key;  
		@ViewInject(R.id.text_num) TextView text_num;  
		@ViewInject(R.id.key_text) TextView key_desp;  
		@ViewInject(R.id.rel_eventkey) View bar;  
		
    }

}
