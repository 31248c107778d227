/*
 * Edits one scene's name and event list on the device given by the intent's handle, and saves it
 * through CLib. onCreate reads the handles, the add-or-modify mode and the icon value from the
 * intent extras. In modify mode, onResume loads the scene's events from CLib.SceneListLookup into
 * array_events, which the inner adapter renders row by row. Rows open SceneEventActivity, and its
 * result is merged into array_events in onActivityResult; CLib is only written when the save
 * button calls ClSceneAdd3 or ClSceneModify. Scenes with icon value 3 or 4, the security modes per
 * the code's own comments, show a checkbox per row instead of edit and delete, and only their
 * checked events are saved.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AlarmInfo;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.Scene;
import com.ixnezo.clib.SceneEven;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;

public class SceneEditActivity extends BaseActivity 
{
	/**
	 * Serves as the request code for SceneEventActivity and also as the result code
	 * onActivityResult checks. That activity must therefore finish with result code 100 for its
	 * event to be merged.
	 */
	private static final int RS_SCENE_EVENT = 100;
		
	/**
	 * Working copy of the scene's events, read directly by the adapter and copied into an array on
	 * save. Edits here stay local until save succeeds.
	 */
	private ArrayList<SceneEven> array_events = new ArrayList<SceneEven>();//事件数组
	private EventsAdapter events_adapter;//事件添加器
	/**
	 * Passed to setSelectionFromTop in init to position the list after a reload.
	 */
	private int scrollPos, scrollTop;	
	private int handle = 0;//设备句柄
	private int scene_handle = 0;//情景模式句柄
	/**
	 * Set once from the intent in onCreate. A value of 0 matches neither branch in save or
	 * onResume, so nothing is loaded or saved.
	 */
	private int scene_action = 0;//情景编辑模式：1添加，2修改
	/**
	 * Read by onCreate, getViews and init. The adapter and the modify branch of save use
	 * scene.img_resv from the loaded scene instead.
	 */
	private int img_resv = 0;//情景图标
	/**
	 * Reset and then set from the result bundle in onActivityResult. Any non-zero value keeps
	 * onResume from calling init, which would otherwise replace local edits with the stored scene.
	 */
	private int event_action = 0;//事件编辑模式：1添加，2修改
	
	/**
	 * Filled by init from the device's scene list and null before that. The adapter and the modify
	 * branch of save both need it in modify mode.
	 */
	private Scene scene;//情景模式
	private String scene_name;
	private Bundle Extras;
	private static final String LOCAL_LANGUAGE_CHINESE = "zh";
	private static final String LOCAL_LANGUAGE_ENGLISH = "en";
	/**
	 * OrganizGeneralShow uses this to pick one half of a tab-separated key name. onCreate fixes it
	 * to Chinese.
	 */
	private String local_language;
	
	@ViewInject(R.id.img_sceneedit_icon)
	private ImageView img_icon;
	
	@ViewInject(R.id.edit_sceneedit_name)
	EditText edit_name;
	
	@ViewInject(R.id.listview_sceneedit_list)
	private ListView list_event;
	
	@ViewInject(R.id.txt_next_timer)
	TextView txt_next_timer;
	
	@ViewInject(R.id.img_sceneedit_add)
	ImageView img_add;
	
	@ViewInject(R.id.btn_sceneedit_save)
	Button btn_save;
	
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	
    @OnClick(R.id.layout_title_btn_right_back)
    public void TimersClick(View v)
    {    	
    	timerListPage();
    }
    
    /**
     * Passes the device handle and the scene handle under the keys "handle" and "scene_handle".
     */
    public void timerListPage() {
    	Intent intent = new Intent(this, SceneTimerListActivity.class);
    	Bundle b = new Bundle();
    	b.putInt("handle", this.handle);
	    b.putInt("scene_handle", this.scene_handle);
	    intent.putExtras(b);
    	this.startActivity(intent);
    }
    
    @OnClick(R.id.linear_sceneedit_add)
    public void AddEventClick(View v)
    {    	
    	// Opens SceneEventActivity in add mode (event_action 1). The new event returns through
    	// onActivityResult and is appended to array_events without being saved.
    	Intent intent = new Intent(this, SceneEventActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("handle", handle);
     	bundle.putInt("event_action", 1);//1添加，2修改
     	intent.putExtras(bundle);
		startActivityForResult(intent, RS_SCENE_EVENT);
    }
    
    @OnClick(R.id.btn_sceneedit_save)
    public void SaveSceneClick(View v)
    {    	
    	// The login check runs before the button lock is taken, so a failed check leaves the
    	// button clickable.
    	if (!DevInfo.checkLoginType(handle, this, getBaseContext())) {
    		return;
    	}
    	// The button acts as a lock: it becomes unclickable before CLib is called. It becomes
    	// clickable again only on an empty name or a nonzero return code, so repeated taps during
    	// a save are ignored.
    	if (!btn_save.isClickable()) {
    		return;
    	}
    	btn_save.setClickable(false);
    	scene_name = edit_name.getText().toString();
		if (scene_name != null && scene_name.length() > 0) {
			// Adding runs only when the intent's icon value is not 3 or 4. Events are copied into
			// the array in list order.
			if (scene_action == 1 && img_resv != 3 && img_resv != 4) {
				//添加
				SceneEven[] events = null;
				events = new SceneEven[array_events.size()];
				for (int i = 0; i < array_events.size(); i++) {
					events[i] = array_events.get(i);
				}
				
				if (scene_name.equals("")) {
					AlertToast.showAlert(this, getString(R.string.sceneedit_noname_info));
					return;
				}
			    // A nonzero return is reported through showRSErro and re-enables the button.
			    // finish() follows in both outcomes, so the page closes either way.
			    int ret = CLib.ClSceneAdd3(handle, scene_handle, scene_name, 0, array_events.size(), events);
	        	if (ret != 0) {
	        		CLib.showRSErro(this, ret);//错误提醒
	        		btn_save.setClickable(true);
	        	}
	        	finish();
			}
			else if (scene_action == 2 && scene != null) {
				//修改
				SceneEven[] events = null;
				// In the security modes only rows with is_chosed set are sent. For example, three
				// devices with only the first checked produce a one-element array. Other scenes
				// send the whole list in order.
				if (scene.img_resv == 3 || scene.img_resv == 4) {
					//安防情景模式
					ArrayList<SceneEven> array_mod_events = new ArrayList<SceneEven>();
					for (int i = 0; i < array_events.size(); i++) {
						SceneEven event = array_events.get(i);
						if (event.is_chosed) {
							array_mod_events.add(event);
						}
					}
					
					events = new SceneEven[array_mod_events.size()];
					for (int i = 0; i < array_mod_events.size(); i++) {
						events[i] = array_mod_events.get(i);
					}
				} else {
					//非安防情景模式
					events = new SceneEven[array_events.size()];
					for (int i = 0; i < array_events.size(); i++) {
						events[i] = array_events.get(i);
					}
				}
				
				// The modify call keeps the loaded scene's own icon value. As with add, finish()
				// runs whatever ret is.
				int ret = CLib.ClSceneModify(scene_handle, scene_name, scene.img_resv, events.length, events);
				if (ret != 0) {
					CLib.showRSErro(this, ret);//错误提醒
	        		btn_save.setClickable(true);
				}
				finish();
			}
		} else {
			// An empty name shows a toast and releases the button lock, leaving the page open for
			// correction.
			AlertToast.showAlert(this, getString(R.string.sceneedit_noname_info));
			btn_save.setClickable(true);
		}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_scene_edit);
		
		// Without extras, every handle and mode stays 0 and the add button's visibility is not set
		// here.
		this.Extras = this.getIntent().getExtras();
		if (Extras != null){
			handle = this.Extras.getInt("handle", 0);
			// The scene handle is read from the key "scence_handle", so callers must use exactly
			// that key. A missing value gives 0.
			scene_handle = this.Extras.getInt("scence_handle", 0);
			scene_action = this.Extras.getInt("scene_action", 0);//0不修改，1添加，2修改
			img_resv = this.Extras.getInt("img_resv", 0);//情景图标
			
			if (img_resv == 3 || img_resv == 4) {
				img_add.setVisibility(View.GONE);//安防模式下，隐藏添加按钮
			} else {
				img_add.setVisibility(View.VISIBLE);//普通情景模式下，显示添加按钮
			}
		}
		// getViews must run after the extras are read, because it branches on img_resv and
		// scene_action.
		getViews();
		
		//按键名称固定按中文显示
		local_language = LOCAL_LANGUAGE_CHINESE;
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // After an add or a modify, onActivityResult runs before this and leaves event_action at 1
	    // or 2, so init() is skipped; init() clears array_events and would drop the still unsaved
	    // event. The next-timer text is refreshed on every resume.
	    if(scene_action == 1) {
        	//添加
	    	edit_name.setText(edit_name.getText().toString());
	    } else if (scene_action == 2) {
    		//修改
	    	if (event_action == 0) {
	    		init();
	    	}
	    	refreshTimer();
    	}
	    // Puts the cursor after the last character, including after init has replaced the text
	    // with the scene's name.
	    edit_name.setSelection(edit_name.getText().toString().length());
	}
	
	private void getViews()
	{
		//控件监听
		if(ConfigUtils.getCLibInfo()!=null && ConfigUtils.getCLibInfo().limit != null){
			// The length watcher is attached only when CLib reports limits, using the maximum
			// scene name length. Otherwise the name length is not checked here.
			this.edit_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_scene_name_len));
		}
		// The filter is built with the field's current text, which is the layout's text because
		// init has not yet set the scene name.
		this.edit_name.setFilters(new InputFilter[] {new EditTextEnterFilter(this.getApplicationContext(),edit_name.getText().toString())});
		// Security modes make the name read-only by removing both click and focus.
		if (img_resv == 3 || img_resv == 4) {//安防情景模式下，不允许修改名字
			this.edit_name.setClickable(false);
			this.edit_name.setFocusable(false);
		} else {
			this.edit_name.setClickable(true);
			this.edit_name.setFocusable(true);
		}
		//适配器
		list_event.setDivider(null);
		// The adapter starts over the empty list. Rows appear once init or onActivityResult calls
		// notifyDataSetChanged.
		events_adapter = new EventsAdapter(this);
		list_event.setAdapter(events_adapter);
		//隐藏或显示定时控件
		if (scene_action == 2) {
			// Only modify mode gets the title timer button, which re-checks login before opening
			// the list. Other modes hide the next-timer text instead.
			addTitleButton(R.drawable.com_access_timer, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (DevInfo.checkLoginType(handle, SceneEditActivity.this, getBaseContext())) {
					    timerListPage();
					}
				}
			});
		} else {
			txt_next_timer.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//添加或修改事件后，刷新事件列表
		if (resultCode == RS_SCENE_EVENT) {
			// If the bundle lacks "event_action", the value stays 0. Nothing is then added or
			// changed, and the next onResume runs init.
			event_action = 0;
			SceneEven new_event = new SceneEven();
			Bundle bundle = data.getExtras();

			event_action = bundle.getInt("event_action", 0);//1添加，2修改
			//事件，动作信息
			new_event.enent_type = bundle.getInt("dq_event_type", 0);
			new_event.ev_type = bundle.getInt("dq_ev_type", 0);
			new_event.obj_handle = bundle.getInt("dq_dev_handle", 0);
			new_event.event_name = bundle.getString("dq_event_name");
			new_event.action_num = bundle.getInt("dq_action_num", 0);
			new_event.ac_values = bundle.getIntArray("dq_ac_values");
			// This is the row position sent by addClickListener. If it is absent, the default 0
			// targets the first row.
			int event_idx = bundle.getInt("event_idx", 0);//事件序号
			
			if (event_action == 1) {
				//添加
				array_events.add(new_event);
			} else if (event_action == 2) {
				//修改
				SceneEven s_event = array_events.get(event_idx);
				if (s_event != null) {
					s_event.enent_type = new_event.enent_type;
					s_event.ev_type = new_event.ev_type;
					s_event.obj_handle = new_event.obj_handle;
					s_event.event_name = new_event.event_name;
					s_event.action_num = new_event.action_num;
					s_event.ac_values = new_event.ac_values;
				}
			}
			
			//刷新列表
	    	events_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Finds the scene by handle in the device's current list. No timers gives the no-timer text,
	 * next_time 0 gives the off text, and otherwise the prefix is followed by next_time formatted
	 * by durationFormat. A null list or a missing scene leaves the text unchanged.
	 */
	private void refreshTimer() {
		Scene ascene = null;
		Scene [] scenes = CLib.SceneListLookup(handle);
		if (scenes != null) {
			for (int i=0; i<scenes.length; i++) {
				if (scenes[i].scene_handle == scene_handle) {
					ascene = scenes[i];
					break;
				}
			}
			if (ascene != null) {
				if(ascene.timer==null || ascene.timer.length == 0) {
					txt_next_timer.setText(getString(R.string.scenetimer_no_timer));
				}
				else {
					if(ascene.next_time == 0) {
						txt_next_timer.setText(getString(R.string.scenetimer_off));
					}
					else {
						txt_next_timer.setText(getString(R.string.sceneedit_next_time)+TimeUtils.durationFormat(getBaseContext(),ascene.next_time,true));
					}
				}
			}
		}
	}
	
	//修改情景模式，初始化动作项和选择框
	private void init() {
		//根据情景模式句柄，查找模式结构体
		Scene [] scenes = CLib.SceneListLookup(handle);
		// If the lookup returns null or no handle matches, scene keeps its earlier value, so a
		// previously loaded scene is shown again.
		if (scenes != null) {
			Scene ascene = new Scene();
			for (int i = 0; i < scenes.length; i++) {
				ascene = scenes[i];
				if (ascene.scene_handle == scene_handle) {
					this.scene = ascene;
					break;
				}
			}
		}
		
		// Without any scene, array_events is left as it is and only the list refresh runs.
		if (scene != null) {
			if (array_events != null) {
				// Clearing first stops repeated init calls, one per resume while event_action is
				// 0, from duplicating rows.
				array_events.clear();
			}
			
			//根据事件条数，显示事件内容
			SceneEven s_event = new SceneEven();
			for (int i = 0; i < scene.events.length; i++) {
				s_event = scene.events[i];
				// enent_type 2 with ev_type other than 4 is named from a Slave. Type 1, or type 2
				// with ev_type 4, is named from an Equipment. The casts assume the handle refers
				// to that class, and a failed lookup keeps the event's own name.
				if (s_event.enent_type == 2 && s_event.ev_type != 4) {//事件触发端
					Slave slave = ((Slave)CLib.ObjLookupByHandle(s_event.obj_handle));
					if (slave != null) {
						s_event.event_name = slave.name;
					}
				} else if (s_event.enent_type == 1 || (s_event.enent_type == 2 && s_event.ev_type == 4)) {//事件触发端
					Equipment eq = ((Equipment)CLib.ObjLookupByHandle(s_event.obj_handle));//设备句柄
					if (eq != null) {
						s_event.event_name = eq.name;
						// Pre-checks rows using the intent's icon value. Mode 3 checks rows whose
						// ac_values[0] is 1, and mode 4 checks rows whose value is 2; other values
						// leave is_chosed as it came from CLib.
						if (img_resv == 3) {
							if (s_event.ac_values != null && s_event.ac_values[0] == 1) {
								s_event.is_chosed = true;
							}
						} else if (img_resv == 4) {
							if (s_event.ac_values != null && s_event.ac_values[0] == 2) {
								s_event.is_chosed = true;
							}
						}
					}
				}
				// The list holds the same objects as scene.events, so row edits also change the
				// objects referenced by the loaded scene.
				array_events.add(s_event);
			}
			
			//情景模式信息
			edit_name.setText(scene.scene_name);
			// The icon comes from the loaded scene's img_resv, not the intent's value.
			img_icon.setBackgroundResource(Scene.getDefaultSceneImg(scene.img_resv));
		}
		list_event.setSelectionFromTop(scrollPos, scrollTop);
		//刷新列表
    	events_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle){
		// The base class handles every event first; this switch only adds UI reactions.
		super.CallbackHandler(event, obj_handle,callback_handle);
		// Events 4 and 801 refresh the next-timer text. Events 802 to 809 toast the add, delete,
		// modify or run outcome, and all others are ignored here.
		switch(event)
		{
		case 4:
		case 801:
			refreshTimer();
			break;
		case 802://添加情景模式成功
			AlertToast.showAlert(this, getString(R.string.scene_addok));
			break;
		case 803://添加情景模式失败
			AlertToast.showAlert(this, getString(R.string.scene_addfail));
			break;
		case 804://删除情景模式成功
			AlertToast.showAlert(this, getString(R.string.scene_delok));
			break;
		case 805://删除情景模式失败
			AlertToast.showAlert(this, getString(R.string.scene_delfail));
			break;
		case 806://修改情景模式成功
			AlertToast.showAlert(this, getString(R.string.scene_modok));
			break;
		case 807://修改情景模式失败
			AlertToast.showAlert(this, getString(R.string.scene_modfail));
			break;
		case 808://执行情景模式成功
			AlertToast.showAlert(this, getString(R.string.scene_execok));
			break;
		case 809://执行情景模式失败
			AlertToast.showAlert(this, getString(R.string.scene_execfail));
			break;
		default:
			break;
		}
	}
	

	
	/**
	 * Reads array_events from the enclosing activity with no copy of its own. Row views are
	 * recycled through ViewHolder tags.
	 */
	private class EventsAdapter extends BaseAdapter{
		private final Context mContext;
		private final LayoutInflater mInflater;
		private EventsAdapter(Context context){
			mContext=context;
			mInflater=LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return array_events == null ? 0 : array_events.size();
		}
		@Override
		public Object getItem(int position) {
			return array_events.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) 
		{
			final ViewHolder holder;
			// Inflates and injects a row only when no recycled view is offered. Otherwise the
			// holder is taken back from the tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, SceneEditActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			//动作设备信息
			final SceneEven event = array_events.get(position);
			holder.txt_desp_line1.setText(event.event_name);
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			
			// In modify mode the loaded scene's icon picks the row style: 3 or 4 gives a checkbox,
			// and anything else gives edit on click and delete on long press.
			if (scene_action == 2 && (scene.img_resv == 3 || scene.img_resv == 4)) {
				holder.check_box.setVisibility(View.VISIBLE);
				// Besides the text, OrganizSecurShow sets the checkbox and is_chosed from
				// ac_values[0], so every rebind resyncs the box with the stored value.
				holder.txt_desp_line2.setText(OrganizSecurShow(holder, position, event));//安防情景模式下，动作项信息
				addClickCheckBoxListener(holder, position, event);//安防情景模式下，CheckBox的点击监听
			} else {
				holder.check_box.setVisibility(View.GONE);
				holder.txt_desp_line2.setText(OrganizGeneralShow(holder, position, event));//非安防情景模式的信息，动作项信息
				addLongClickListener(holder, position, event);//长按删除
				addClickListener(holder, position, event);//编辑点击监听
			}
			return view;
		}
		
		/**
		 * 安防情景模式下，动作项信息和选择框
		 * @param holder
		 * @param position
		 * @param event
		 */
		private String OrganizSecurShow(ViewHolder holder, final int position, final SceneEven event) {
			// Fills a template in which "XX" becomes the device's current alarm state from
			// push_enable and "YY" becomes the planned action.
			String str_desp2 = "";
			//安防设备信息
			final Equipment eq = ((Equipment) CLib.ObjLookupByHandle(event.obj_handle));//设备句柄
			// If no equipment is found, the empty line is returned and the icon and checkbox keep
			// whatever the recycled view held.
			if (eq == null) {
				return str_desp2;
			}
			holder.img.setImageResource(Equipment.getEqImg(eq.dev_type));
			AlarmInfo alarm = eq.alarm_info;
			if (alarm != null) {
				if (alarm.push_enable) {
					//安防已开启
					str_desp2 = getString(R.string.sceneedit_event_safe_desp2).replace("XX", getString(R.string.sceneedit_event_safe_on));
					
				} else {
					//安防已关闭
					str_desp2 = getString(R.string.sceneedit_event_safe_desp2).replace("XX", getString(R.string.sceneedit_event_safe_off));
				}
				
				// In arm mode (3), value 1 is checked and shown as on, and value 2 is unchecked
				// and shown as ignore. Mode 4 reverses this: 2 is checked and shown as off, and 1
				// is ignore.
				if (scene.img_resv == 3) {
					//安防布防
					if (event.ac_values[0] == 1) {
						//选中，即将开启
						holder.check_box.setChecked(true);
						event.is_chosed = true;
						// The chained replaces rewrite any other state word left in the template
						// to the chosen one, so the line shows a single state.
						str_desp2 = str_desp2.replace("YY", getString(R.string.sceneedit_event_safe_on))
								.replace(getString(R.string.sceneedit_event_safe_ignore1), getString(R.string.sceneedit_event_safe_on1))
								.replace(getString(R.string.sceneedit_event_safe_off1), getString(R.string.sceneedit_event_safe_on1));
					} else if (event.ac_values[0] == 2) {
						//非选中，即将忽略
						holder.check_box.setChecked(false);
						event.is_chosed = false;
						str_desp2 = str_desp2.replace("YY", getString(R.string.sceneedit_event_safe_ignore))
								.replace(getString(R.string.sceneedit_event_safe_on1), getString(R.string.sceneedit_event_safe_ignore1))
								.replace(getString(R.string.sceneedit_event_safe_off1), getString(R.string.sceneedit_event_safe_ignore1));
					}
					
				} else if (scene.img_resv == 4) {
					//安防撤防
					if (event.ac_values[0] == 1) {
						//非选中，即将忽略
						holder.check_box.setChecked(false);
						event.is_chosed = false;
						str_desp2 = str_desp2.replace("YY", getString(R.string.sceneedit_event_safe_ignore))
								.replace(getString(R.string.sceneedit_event_safe_on1), getString(R.string.sceneedit_event_safe_ignore1))
								.replace(getString(R.string.sceneedit_event_safe_off1), getString(R.string.sceneedit_event_safe_ignore1));
					} else if (event.ac_values[0] == 2) {
						//选中，即将关闭
						holder.check_box.setChecked(true);
						event.is_chosed = true;
						str_desp2 = str_desp2.replace("YY", getString(R.string.sceneedit_event_safe_off))
								.replace(getString(R.string.sceneedit_event_safe_on1), getString(R.string.sceneedit_event_safe_off1))
								.replace(getString(R.string.sceneedit_event_safe_ignore1), getString(R.string.sceneedit_event_safe_off1));
					}
				}
			}
			
			return str_desp2;
		}
		
		/**
		 * 非安防情景模式的描述信息
		 * @param holder
		 * @param position
		 * @param event
		 */
		private String OrganizGeneralShow(ViewHolder holder, final int position, final SceneEven event) {
			// For enent_type 2, ev_type 1, 2 or 4 and ac_values[0] (1 on, 2 off, else unknown) map
			// to fixed strings and icons. enent_type 1 lists the names of matching device keys.
			// Any other type shows a toast and returns an empty line.
			String str_desp2 = "";
			if (event.enent_type == 2) {
				//事件触发
				switch (event.ev_type) {
				case 1:
					//功能码，0：未知，1：开启，2：关闭
					if (event.ac_values[0] == 1) {
						str_desp2 = getString(R.string.sceneedit_key_008_on);//开启
					} else if (event.ac_values[0] == 2) {
						str_desp2 = getString(R.string.sceneedit_key_008_off);//关闭
					} else {
						str_desp2 = getString(R.string.sceneedit_key_unknown);//未知
					}
					holder.img.setImageResource(R.drawable.device_008);
					break;
				case 2://记录仪
					//功能码，0：未知，1：开启，2：关闭
					if (event.ac_values[0] == 1) {
						str_desp2 = getString(R.string.sceneedit_key_record_on);//开启
					} else if (event.ac_values[0] == 2) {
						str_desp2 = getString(R.string.sceneedit_key_record_off);//关闭
					} else {
						str_desp2 = getString(R.string.sceneedit_key_unknown);//未知
					}
					holder.img.setImageResource(R.drawable.device_003);
					break;
				case 4://安防状态
					//功能码，0：未知，1：开启，2：关闭
					if (event.ac_values[0] == 1) {
						str_desp2 = getString(R.string.sceneedit_event_safe_on);//开启
					} else if (event.ac_values[0] == 2) {
						str_desp2 = getString(R.string.sceneedit_event_safe_off);//关闭
					} else {
						str_desp2 = getString(R.string.sceneedit_key_unknown);//未知
					}
					
					// The icon changes only when the equipment is found, so a recycled row can
					// keep an older icon.
					final Equipment eq = ((Equipment) CLib.ObjLookupByHandle(event.obj_handle));//报警设备句柄
					if (eq != null) {
						holder.img.setImageResource(Equipment.getEqImg(eq.dev_type));
					}
					break;
				default:
					break;
				}
			} else if (event.enent_type == 1){
				//状态触发
				final Equipment eq = ((Equipment) CLib.ObjLookupByHandle(event.obj_handle));//设备句柄
				if (eq != null) {
					// With action_num 0, the no-key toast appears each time the row is bound and
					// the line stays empty.
					if (event.action_num > 0) {
						Key [] keys = eq.key;
						//设备id_value和key的状态一致时，就显示该key的名字
						for (int j = 0; j < event.action_num; j++) {
							int ac_v = event.ac_values[j];
							for (int i = 0; i < keys.length; i++) {
								Key key = keys[i];
								// For dev_type 150 a fragment is appended for every key on each
								// value, not only matching ones. Two values and three keys
								// therefore append six fragments.
								if (eq.dev_type == 150) {
									//RF Lamp :key的name无用
									str_desp2 += key.KeyNameShowRFLamp(SceneEditActivity.this, ac_v) + " ";
								} else {
									if (key.key_id == ac_v) {
										// A tab-separated name holds two labels. With
										// local_language fixed to Chinese, part [1] is used, so
										// "A\tB" shows "B ".
										if (key.name.contains("\t")) {
											if (local_language.equals(LOCAL_LANGUAGE_CHINESE)) {
												str_desp2 += key.name.split("\t")[1] + " ";
											} else if (local_language.equals(LOCAL_LANGUAGE_ENGLISH)) {
												str_desp2 += key.name.split("\t")[0] + " ";
											} else {
												str_desp2 += key.name.split("\t")[0] + " ";
											}
										} else {
											// For dev_type 52 or 106, key 34 shows the
											// close-button text. Other keys get a label built from
											// air_mod and air_temper after initAirData fills them.
											if (eq.dev_type == 52 || eq.dev_type == 106) {
												//空调类设备
												if (key.key_id == 34) {
													str_desp2 += getString(R.string.eq_air_btn_close) + " ";
												} else {
													key.initAirData(SceneEditActivity.this, key);
													String show_name = key.KeyName2AirName(SceneEditActivity.this, key.air_mod, key.air_temper);
													str_desp2 += show_name + " ";
												}
											} else if (eq.dev_type == 152) {
												str_desp2 += key.KeyNameShowRFCurtain(SceneEditActivity.this, key) + " ";//RF窗帘
											} else {
												str_desp2 += key.name + " ";
											}
										}
									}
								}
							}
						}
					} else {
						// This toast runs during binding, so scrolling the row back into view
						// shows it again.
						AlertToast.showAlert(SceneEditActivity.this, getString(R.string.sceneedit_nokey_info));
					}
					holder.img.setImageResource(Equipment.getEqImg(eq.dev_type));
				}
			} else {
				// Unknown event types also toast on every bind.
				AlertToast.showAlert(SceneEditActivity.this, getString(R.string.sceneedit_unknown_type_info));
			}
			
			return str_desp2;
		}
		
		/**
		 * 非安防模式点击编辑监听
		 * @param holder
		 * @param position
		 * @param event
		 */
		private void addClickListener(final ViewHolder holder, final int position, final SceneEven event) {
			// The position is captured at bind time and sent as event_idx. The returned event then
			// overwrites the row at that index.
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SceneEditActivity.this, SceneEventActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("handle", handle);
	             	bundle.putInt("event_action", 2);//1添加，2修改
	             	//事件，动作信息
	             	bundle.putInt("enent_type", event.enent_type);
	             	bundle.putInt("ev_type", event.ev_type);
	             	bundle.putInt("obj_handle", event.obj_handle);
	             	bundle.putString("event_name", event.event_name);
	             	bundle.putInt("action_num", event.action_num);
	             	bundle.putIntArray("ac_values", event.ac_values);
	             	bundle.putInt("event_idx", position);//事件序号
	             	intent.putExtras(bundle);
					startActivityForResult(intent, RS_SCENE_EVENT);
				}
			});
		}
		
		/**
		 * 安防模式选择框的监听
		 * @param holder
		 * @param position
		 * @param event
		 */
		private void addClickCheckBoxListener(final ViewHolder holder, final int position, final SceneEven event) {
			// Writes ac_values[0] in place: in mode 3, checked writes 1 and unchecked writes 2; in
			// mode 4, checked writes 2 and unchecked writes 1.
			holder.check_box.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// isChecked already reflects the state after this click.
					if (holder.check_box.isChecked()) {
						//选中
						event.is_chosed = true;
						if (scene.img_resv == 3) {
							event.ac_values[0] = 1; 
							holder.txt_desp_line2.setText(
									holder.txt_desp_line2.getText().toString()
									.replace(getString(R.string.sceneedit_event_safe_ignore1), getString(R.string.sceneedit_event_safe_on1))
									.replace(getString(R.string.sceneedit_event_safe_off1), getString(R.string.sceneedit_event_safe_on1)));
						} else if (scene.img_resv == 4) {
							event.ac_values[0] = 2; 
							holder.txt_desp_line2.setText(
									holder.txt_desp_line2.getText().toString()
									.replace(getString(R.string.sceneedit_event_safe_ignore1), getString(R.string.sceneedit_event_safe_off1))
									.replace(getString(R.string.sceneedit_event_safe_on1), getString(R.string.sceneedit_event_safe_on1)));
						}
					} else {
						//非选中
						event.is_chosed = false;
						if (scene.img_resv == 3) {
							event.ac_values[0] = 2; 
							holder.txt_desp_line2.setText(
									holder.txt_desp_line2.getText().toString()
									.replace(getString(R.string.sceneedit_event_safe_on1), getString(R.string.sceneedit_event_safe_ignore1))
									.replace(getString(R.string.sceneedit_event_safe_off1), getString(R.string.sceneedit_event_safe_ignore1)));
						} else if (scene.img_resv == 4) {
							event.ac_values[0] = 1; 
							holder.txt_desp_line2.setText(
									holder.txt_desp_line2.getText().toString()
									.replace(getString(R.string.sceneedit_event_safe_off1), getString(R.string.sceneedit_event_safe_ignore1))
									.replace(getString(R.string.sceneedit_event_safe_on1), getString(R.string.sceneedit_event_safe_ignore1)));
						}
					}
					//刷新列表
			    	events_adapter.notifyDataSetChanged();
				}
			});
		}
		
		/**
		 * 非安防模式长按监听，事件移除
		 * @param holder
		 * @param position
		 * @param event
		 */
		private void addLongClickListener(final ViewHolder holder, final int position, final SceneEven event) {
			// Returning true consumes the long press, so the row's click listener does not also
			// open the editor.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String name = event.event_name;
					String [] items={getString(R.string.sceneedit_action_del)};
					new CustomDialog(SceneEditActivity.this).setTitle(name).setCancelable(true).setItems(items, new CustomDialogInterface.OnClickListener() {
						@Override
						public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
							if(item.equals(getString(R.string.sceneedit_action_del)))
							{
								// Removes this event object from the local list and rebinds, which
								// shifts every later row's position down by one. Nothing changes
								// on the device until save.
								array_events.remove(event);
								events_adapter.notifyDataSetChanged();
							}
							else {
								dialog.dismiss();
							}
							// The dialog is dismissed in both branches.
							dialog.dismiss();
						}
					}).show();
					return true;
				}
			});
		}
	}
	
	/**
	 * ViewUtils.inject fills these fields from the liststyle_main row layout by their ViewInject
	 * ids. There is one holder per inflated row, stored as the view's tag.
	 */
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
}
