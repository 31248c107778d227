/*
 * Shows the timers of one scene as a list and lets the user add, edit, enable or delete them.
 * onCreate reads the device handle and scene handle from the intent extras. getTimerList then
 * looks up the scene list through CLib, copies the matching scene's timers into timeList and
 * flattens each timer into a map in mData, which the inner adapter renders. Row taps open
 * SceneAddTimerActivity, while the checkbox and the long-press delete call CLib directly.
 * CallbackHandler rebuilds the list on every library event. timeList and mData share indices, so a
 * row's position indexes both.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Scene;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.VideoInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SceneTimerListActivity extends BaseActivity {
	
	@ViewInject(R.id.lv_timer_list)				ListView lv_timer_list;
	@ViewInject(R.id.lin_first_timer)			LinearLayout lin_first_timer;
	@ViewInject(R.id.tv_next_timer_infor)		TextView tv_next_timer_infor;
	@ViewInject(R.id.tv_next_timer_name)		TextView tv_next_timer_name;
	/**
	 * One map per timer, in the same order as timeList, holding the keys title, hour, minute,
	 * week, enable and id that the adapter reads back.
	 */
	private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	
	private Bundle Extras;
	private TimerListAdapter myTimerAdapter;
	private boolean ShowTitle = true;
	
	private String despWeek;
	Scene scene = null;
	/**
	 * Timer array of the scene whose scene_handle matches; it stays null until a match is found
	 * and keeps its last value when a later lookup finds none.
	 */
	Timer timeList[];
	Scene scenes[];
	VideoInfo video_timer_infor = new VideoInfo();
	int handle;
	int scene_handle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.plug_timer_list);
		setTitleVisibility(false);
		setTitle(getString(R.string.scenetimer_timer_list));
		
	    Extras = getIntent().getExtras();
	    // Only after the login check passes, opens SceneAddTimerActivity with action 1, the scene
	    // handle as slave_handle, and the current timer count, which is 0 when no timers are
	    // loaded.
	    addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if( DevInfo.checkLoginType(handle,SceneTimerListActivity.this, getBaseContext())){
					Intent it = new Intent(SceneTimerListActivity.this, SceneAddTimerActivity.class);
					Bundle b = new Bundle();
					b.putInt("slave_handle", scene_handle);
					int num = 0;
					if(timeList != null)
						num = timeList.length;
					b.putInt("num", num);
					b.putInt("action", 1);
					it.putExtras(b);
					startActivity(it);
				}
			}
		});

	    // Without extras both handles stay 0 and the title stays visible.
	    if(Extras != null){
	    	handle = Extras.getInt("handle", 0);
	    	scene_handle = Extras.getInt("scene_handle", 0);
	    	ShowTitle = Extras.getBoolean("ShowTitle", true);
			Log.CLib.i(String.format("参数, handle=%d, scene_handle=%d", handle, scene_handle));
	    	System.out.println("at handle:"+Integer.toHexString(handle)+",at s_handle:"+Integer.toHexString(scene_handle));
	    }
		setTitleVisibility(ShowTitle);	
		// The next-timer panel is hidden here and nothing else in this class shows it.
		lin_first_timer.setVisibility(View.GONE);
		

		getTimerList();
	}


	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Rebuilds the list from CLib by finding the scene whose scene_handle equals scene_handle and
	 * taking its timer array. If the lookup returns null or no scene matches, timeList keeps its
	 * previous value, so the old timers are shown again. A new adapter is created and set on every
	 * call.
	 */
	protected void getTimerList(){
		Scene AllScene[];
		Scene recv_scene = new Scene();
		AllScene = CLib.SceneListLookup(handle);
		if(AllScene != null){
			for(int i=0; i<AllScene.length; i++){
				recv_scene = AllScene[i];
				if(recv_scene.scene_handle == scene_handle){
					timeList = recv_scene.timer;
					break;
				}
			}
		}
		myTimerAdapter = new TimerListAdapter(this);
		lv_timer_list.setAdapter(myTimerAdapter);
		// Cleared before the refill so repeated callbacks do not duplicate rows.
		mData.clear();	
		int time_len = 0;
		if(timeList != null)
			time_len = timeList.length;
		for(int i=0;i<time_len;i++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", timeList[i].name);
			map.put("hour", timeList[i].hour);
			map.put("minute", timeList[i].minute);
			map.put("week", timeList[i].week);
			map.put("enable", timeList[i].enable);
			map.put("id", timeList[i].id);
			mData.add(map);
			
		}
		myTimerAdapter.notifyDataSetChanged();

	}
	
	
	/**
	 * Returns the indices of the set bits among bits 0 to 6, lowest first, and ignores higher
	 * bits. Example: week 0x15 has bits 0, 2 and 4 set and gives {0, 2, 4}, while 0 gives an empty
	 * array.
	 */
	private int[] weekToArray(int week)
	{
		
		
		
		// Sized for the worst case of seven set bits, then copied into an array of exactly count
		// entries.
		int tmp[] = new int[7];
		int count = 0;
		for (int i = 0; i < 7; i++)
		{
			if(((1 << i) & week) != 0)
			{
				//有日程
				
				tmp[count++] = i;
			}
			
		}
		
		int ret[] = new int[count];
		for (int i = 0; i < ret.length; i++)
			ret[i] = tmp[i];
		return ret;
	}
	
	/**
	 * Turns the week bitmask into display text and also stores it in despWeek. Four masks get a
	 * single label: 0 for no day, 0x7f for all seven bits, 0x3e for bits 1 to 5, and 0x41 for bits
	 * 0 and 6. Any other mask lists its days.
	 */
	public String getWeek( int week){
		if( week == 0)
			despWeek = getString(R.string.timer_week_no_day);
		else if(week == 0x7f)
			despWeek = getString(R.string.timer_week_every_day);
		else if(week == 0x3e)
			despWeek = getString(R.string.timer_week_workday);
		else if(week == 0x41)
			despWeek = getString(R.string.timer_week_weekend);
		else{
		String strWeek0="",
				strWeek1="",strWeek2="",
				strWeek3="",strWeek4="",
				strWeek5="",strWeek6="";
		int[] week_day = weekToArray(week);
		for(int j=0;j<week_day.length;j++){
			switch( week_day[j] ){							
			case 0:
				strWeek0 = getString(R.string.timer_week_sun);
				break;
			case 1:
				strWeek1 = getString(R.string.timer_week_mon);
				break;
			case 2:
				strWeek2 = getString(R.string.timer_week_tues);
				break;
			case 3:
				strWeek3 = getString(R.string.timer_week_wed);
				break;
			case 4:
				strWeek4= getString(R.string.timer_week_thur);
				break;
			case 5:
				strWeek5 = getString(R.string.timer_week_fri);
				break;
			case 6:
				strWeek6 = getString(R.string.timer_week_sat);
				break;
			}			
		}
		// Days are joined Monday first with Sunday (index 0) last and no separators, so mask 0x03
		// yields the Monday string followed by the Sunday string.
		despWeek = strWeek1+strWeek2+strWeek3+strWeek4+strWeek5+strWeek6+strWeek0;
		}
		return despWeek;
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	private class TimerListAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;
		
		private TimerListAdapter(Context context){
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);				
		}
		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView( final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				// Rows are inflated once and then reused, with the injected ViewHolder kept in the
				// view tag. Every field below must be set on each call, because a recycled row
				// still shows the previous timer.
				convertView = mInflater.inflate(R.layout.liststyle_sublist, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

				holder.title.setText(mData.get(position).get("title") + "");
				holder.img.setVisibility(View.GONE);
				// Hour is shown as a plain integer and minute with two digits, so 8 and 5 show as "8:05".
				holder.time.setText(mData.get(position).get("hour") + ":" + String.format("%02d", mData.get(position).get("minute")) + getString(R.string.plug_begin));
				if( (Boolean) mData.get(position).get("enable") == true ){
					holder.enable.setChecked(true);
				}else 
					holder.enable.setChecked(false);
				holder.week.setText(getWeek((Integer) mData.get(position).get("week"))); 
				// Listeners are reattached on every bind so they capture this position, not the
				// position the recycled view was built for.
				addClickListener(holder, position);
				addLongClickListener(holder,position);

			
			return convertView;
			}
		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Edits an existing timer with action 2. startTime is built without zero
					// padding, so hour 8 and minute 5 are sent as "8:5".
					Intent it = new Intent(SceneTimerListActivity.this, SceneAddTimerActivity.class);
						Bundle b = new Bundle();
						b.putInt("slave_handle", scene_handle);
						b.putInt("action", 2);
						b.putInt("id", (Integer) mData.get(position).get("id"));
						b.putString("name", mData.get(position).get("title") + "" );
						b.putBoolean("enable", (Boolean) mData.get(position).get("enable"));
						b.putString("startTime", mData.get(position).get("hour") + ":" + mData.get(position).get("minute"));
						// The week is passed as the label getWeek produced for this row, not as
						// the bitmask.
						b.putString("despWeek", holder.week.getText().toString());
						it.putExtras(b);
						startActivity(it);
				}
			});
			// The new checked state is written into the timer in timeList and sent with
			// ClSceneTimerModify. A non-zero result restores both the timer field and the checkbox
			// to the old value, so they again match each other.
			holder.enable.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					boolean oldEnable = timeList[position].enable;
					timeList[position].enable = holder.enable.isChecked();					
					int rec = CLib.ClSceneTimerModify(timeList[position], scene_handle);
					if( rec == 0)
						AlertToast.showAlert(SceneTimerListActivity.this, getString(R.string.common_success));
					else {
						timeList[position].enable = oldEnable;
						holder.enable.setChecked(oldEnable);
						AlertToast.showAlert(SceneTimerListActivity.this, getString(R.string.common_fail));
					}
				}
			});
		}
		/**
		 * The long press offers a single dialog item, delete, which calls ClSceneTimerDel with the
		 * timer id from timeList. The list is not changed here; it is redrawn only when a later
		 * callback runs getTimerList.
		 */
		private void addLongClickListener( final ViewHolder holder, final int position){
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new CustomDialog(SceneTimerListActivity.this)
						.setTitle( mData.get(position).get("title") + "" )
						.setCancelable(true)
						.setItems(new String[]{getString(R.string.plug_time_del)}, new CustomDialogInterface.OnClickListener() {
							@Override
							public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
								if(item.equals(getString(R.string.plug_time_del))){
									int rec = CLib.ClSceneTimerDel(scene_handle, timeList[position].id);
									if( rec == 0)
										AlertToast.showAlert(SceneTimerListActivity.this, getString(R.string.common_success));
									else
										AlertToast.showAlert(SceneTimerListActivity.this, getString(R.string.common_fail));
								}										
							}										
						}).show();
					// Returning true consumes the long press so it is not also handled as a click.
					return true;
				}
			});			
		}
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle){
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle ));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a mesage, event = "+event);
		// After the base handler runs, every event ends in getTimerList, because the default
		// branch does the same as the three named cases.
		switch(event){
		case 810:
			getTimerList();
			break;
			
        case 812:
            getTimerList();
            break;
			
		case 814:
			getTimerList();
			break;
			
		default:
			getTimerList();
			break;
		}			
	}
	/**
	 * Views of one row, filled by ViewUtils.inject from the row layout.
	 */
	public class ViewHolder{				
		@ViewInject(R.id.iv_liststyle_icon)
		ImageView img;
		@ViewInject(R.id.text_main_title)
		TextView title;
		@ViewInject(R.id.text_sub_title2)
		TextView week;
		@ViewInject(R.id.text_sub_title)
		TextView time;	
		@ViewInject(R.id.check_box) 
		CheckBox enable;
		@ViewInject(R.id.rl_list_bar) 
		RelativeLayout bar;
	}	
}
