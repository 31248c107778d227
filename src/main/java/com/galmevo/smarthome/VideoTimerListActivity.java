/*
 * Shows a device's video-recording timers in a list and lets the user switch recording on or off,
 * toggle or delete single timers, and open the add/edit screen, all through CLib calls keyed by
 * the handle from the launching intent. onCreate reads that handle, wires the add button and calls
 * getTimerList, which fetches a VideoInfo, stores its timer array in timeList, fills the header
 * texts and binds a new TimerListAdapter. The adapter reads the shared timeList directly. Toggles
 * and deletes here only show a toast, and the list is rebuilt when CallbackHandler receives event
 * 205 or 207.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.VideoInfo;
import com.ixnezo.clib.VrtItem;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoTimerListActivity extends BaseActivity
{
	/**
	 * Defaults to showing the title bar, unless the intent carries a "ShowTitle" extra of false.
	 */
	private boolean ShowTitle = true;
	private String despWeek;
	private Bundle Extras;
	private TimerListAdapter myTimerAdapter;
	/**
	 * Shared with TimerListAdapter and replaced as a whole by each getTimerList call; may be null,
	 * which the adapter's getCount treats as an empty list.
	 */
	VrtItem[] timeList;
	/**
	 * Read from the "handle" intent extra, or 0 when it is absent, and passed to every CLib call
	 * in this class.
	 */
	int slave_handle;
	private boolean open_vrt = true;
	VideoInfo video_timer_infor = new VideoInfo();
	@ViewInject(R.id.lv_timer_list) ListView lv_timer_list;
	
	@ViewInject(R.id.check_box) CheckBox timer_switch;
	@ViewInject(R.id.rec_status) RelativeLayout rec_status;
	@ViewInject(R.id.timer_tip_title) TextView timer_tip_title;
	@ViewInject(R.id.timer_sub_title) TextView timer_sub_title;
	
	@OnClick(R.id.rec_status)
	protected void switchTimer(View v){
		// Asks for the inverse of the shown checkbox state but never sets the checkbox itself; it
		// is only updated when getTimerList runs again.
		boolean t_switch = !timer_switch.isChecked();
        int rec = CLib.ClVideoRecTimerTurn(slave_handle, t_switch);
        if (rec == 0)
            AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_success));
        else
            AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_fail));
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer_list);
		setTitleVisibility(false);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			ShowTitle = Extras.getBoolean("ShowTitle", true);
		}
		setTitleVisibility(ShowTitle);
		
		setTitle(getString(R.string.more_timer_manage));
		rec_status.setVisibility(View.VISIBLE);
		
		slave_handle = getIntent().getIntExtra("handle", 0);

		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				// Blocks adding once the list holds max_record_timer entries, with a null list
				// counting as zero; otherwise the editor is opened with action 1 and the current
				// count in "num".
				if (timeList!=null && timeList.length >= ConfigUtils.getCLibInfo().limit.max_record_timer) {
					AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.timer_full));
				} else {
					Intent it = new Intent(VideoTimerListActivity.this, VideoAddTimerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("slave_handle", slave_handle);
					bundle.putInt("num", (timeList!=null? timeList.length : 0));
					bundle.putInt("action", 1);
					it.putExtras(bundle);
					startActivity(it);
				}
			}
		});     

		// Initial load; later reloads come only from CallbackHandler.
		getTimerList();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	protected void getTimerList() {
		// If this returns null, nothing is updated, so the previous timeList, adapter and header
		// texts stay on screen.
		video_timer_infor = CLib.ClVideoGetInfo(slave_handle, PlugTimer.getZone());
        if (video_timer_infor != null) {
            timeList = video_timer_infor.timer;
            open_vrt = video_timer_infor.record_enable;
            /*
             * 	0	停用状态		
            	1	不支持状态		
            	2	错误状态		
            	3	待机状态		
            	4	录像状态
             */
            int switch_desp_state = video_timer_infor.record_status;
            String timer_status;
            
            timer_switch.setChecked(open_vrt);
            // A record_status outside 0 to 4 leaves the sub-title text unchanged.
            switch(switch_desp_state){
            case 0:
            	timer_sub_title.setText(Html.fromHtml(getString(R.string.timer_switch_status)+"<font color='red'>"+getString(R.string.timer_desp_init)+"</font>"));
            	break;
            case 1:
            	timer_sub_title.setText(Html.fromHtml("<font color='red'>"+getString(R.string.timer_desp_notf)+"</font>"));
            	break;
            case 2:	
            	timer_sub_title.setText(Html.fromHtml("<font color='red'>"+getString(R.string.timer_desp_err)+"</font>"));
            	break;
            case 3:
            	timer_sub_title.setText(Html.fromHtml(getString(R.string.timer_switch_status)+"<font color='#7CFC00'>"+getString(R.string.timer_desp_ready)+"</font>"));
            	break;
            case 4:
            	timer_sub_title.setText(Html.fromHtml(getString(R.string.timer_switch_status)+"<font color='#7CFC00'>"+getString(R.string.timer_desp_run)+"</font>"));
            	break;
            }
            
            // When recording is disabled, the sub-title set by the switch above is overwritten
            // with the plug_off text, whatever record_status was.
            if(open_vrt){
            	timer_status = getString(R.string.timer_status_open);
            }else{
            	timer_status = getString(R.string.timer_status_close);
            	timer_sub_title.setText(Html.fromHtml(getString(R.string.timer_switch_status)+"<font color='red'>"+getString(R.string.plug_off)+"</font>"));
            }
            timer_tip_title.setText(timer_status);
         
            // A fresh adapter is bound on every refresh, so the list rebinds to the new timeList
            // array.
            myTimerAdapter = new TimerListAdapter(this);
    		lv_timer_list.setAdapter(myTimerAdapter);   
    		if (timeList==null || timeList.length==0)
            AlertToast.showAlert(this, getString(R.string.timer_null));
        }

	}
    
	/**
	 * Turns a day bitmask into the ascending indices of its set bits 0 to 6; bits above 6 are
	 * ignored. Example: week 10 (binary 1010) gives [1, 3].
	 */
	private int[] weekToArray(int week) {
		int[] tmp = new int[7];
		int count = 0;
		int i;
		for (i = 0; i < 7; i++) {
			if (((1 << i) & week) != 0) {
				tmp[count] = i;
				count++;
			}
		}
		int[] ret = new int[count];
		for (i = 0; i < ret.length; i++) {
			ret[i] = tmp[i];
		}
		return ret;
	}

	/**
	 * Maps a day bitmask to display text and also stores it in despWeek. The exact masks 0, 127
	 * (all seven bits), 62 (bits 1 to 5) and 65 (bits 0 and 6) get their fixed strings, and any
	 * other mask joins the per-day strings.
	 */
	public String getWeek(int week)
	{
		String strWeek0 = "";
		String strWeek1 = "";
		String strWeek2 = "";
		String strWeek3 = "";
		String strWeek4 = "";
		String strWeek5 = "";
		String strWeek6 = "";
		
		if(week == 0)
			despWeek = getString(R.string.timer_week_no_day);
		else if(week == 127)
			despWeek = getString(R.string.timer_week_every_day);
		else if(week == 62)
			despWeek = getString(R.string.timer_week_workday);
		else if(week == 65)
			despWeek = getString(R.string.timer_week_weekend);
		else
		{
			int days[] = weekToArray(week);
			for (int j = 0; j < days.length; j++)
			{
				switch (days[j])
				{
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
					strWeek4 = getString(R.string.timer_week_thur);
					break;
				case 5:
					strWeek5 = getString(R.string.timer_week_fri);
					break;
				case 6:
					strWeek6 = getString(R.string.timer_week_sat);
					break;
				default:
					break;
				}
			}
			// Bit 0 (Sunday's string) is appended last, so the week reads Monday first. Example:
			// week 3 (bits 0 and 1) gives the Monday string followed by the Sunday string.
			despWeek = strWeek1 + strWeek2 + strWeek3 + strWeek4 + strWeek5 + strWeek6 + strWeek0;
		}
				
		return despWeek;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	  
	// 回调方法
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a mesage, event = " + event);
		switch (event) {
			// Both events trigger a full reload from CLib rather than a local change to timeList.
			case 205:
	    	case 207:
	    		getTimerList();
	    		break;
		}
	}
	private class TimerListAdapter extends BaseAdapter
	{
		private final Context mContext;
		private final LayoutInflater mInflater;

		private TimerListAdapter(Context ctx)
		{
			mContext = ctx;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount()
		{
			return timeList == null ? 0:timeList.length;
		}

		@Override
		public Object getItem(int i)
		{
			// No null check; the list only asks for positions below getCount.
			return timeList[i];
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(final int i, View view, ViewGroup viewGroup)
		{
			final ViewHolder holder;
			// Inflates and injects a row only when there is no recycled view, then keeps the
			// holder in the view's tag for reuse.
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_sublist, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, mContext);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			holder.title.setText(timeList[i].name);
			// The row icon is always hidden in this list.
			holder.img.setVisibility(View.GONE);
			if(timeList[i].enable){
				holder.enable.setChecked(true);
			}
			else{
				holder.enable.setChecked(false);;
			}
			
			// One-shot timer: location_time is in seconds, so it is multiplied by 1000 for Date.
			// The formatted text is split at its single space, so the time part goes to the time
			// line and the date part replaces the weekday line.
			if(timeList[i].is_once){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");   
				String[] local_time =  sdf.format(new Date(timeList[i].location_time*1000L)).split(" ");
				holder.time.setText(local_time[1]+getString(R.string.plug_begin)+"    "+getString(R.string.plug_last)+TimeUtils.durationFormat(getBaseContext(), timeList[i].last, false));
				holder.week.setText(local_time[0]);
			}
			else{
				holder.week.setText(getWeek(timeList[i].week));
				// Repeating timer: the hour is unpadded and the minute is zero-padded, so hour 7
				// and minute 5 show as "7:05".
				holder.time.setText(timeList[i].hour+":"+(timeList[i].minute < 10 ? "0" : "")+timeList[i].minute+getString(R.string.plug_begin)+"    "+getString(R.string.plug_last)+TimeUtils.durationFormat(getBaseContext(), timeList[i].last, false));
			}

			// Listeners are set again on every getView so that a recycled row acts on its new
			// position, not the one it was first bound to.
			addClickListener(holder, i);
			addLongClickListener(holder, i);

			return view;
		}
		
		private void addClickListener(final ViewHolder holder, final int position)
		{
			holder.bar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// last is split as minutes into zero-padded hours and minutes. Example: last
					// 125 gives lastHours 2 and lastMinutes 5, sent as "02:05".
					int lastHours = timeList[position].last / 60;  
				    int lastMinutes = timeList[position].last % 60;  
				    String sLastHours = lastHours < 10 ? "0"+lastHours : ""+lastHours;
				    String sLastMinutes = lastMinutes<10 ? "0"+lastMinutes : ""+lastMinutes;
										
					Intent it = new Intent(VideoTimerListActivity.this,VideoAddTimerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("slave_handle", slave_handle);
					// Action 2 opens the editor on an existing timer, identified by its id, while
					// the add button uses action 1.
					bundle.putInt("action", 2);
					bundle.putInt("id", timeList[position].id);
					bundle.putInt("location_time", timeList[position].location_time);
					bundle.putString("name", timeList[position].name);
					bundle.putBoolean("enable", timeList[position].enable);
					bundle.putString("startTime",timeList[position].hour+":"+timeList[position].minute);
					bundle.putString("last",sLastHours+":"+sLastMinutes);
					// Passes whatever the row's second line currently shows: the weekday text for
					// repeating timers, or the date for one-shot ones.
					bundle.putString("despWeek", holder.week.getText().toString());
					bundle.putBoolean("is_once", timeList[position].is_once);
					it.putExtras(bundle);
					startActivity(it);
				}
			});
			holder.enable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click has already flipped the checkbox. Its new state is written into
					// the timer and sent to CLib, and on a non-zero result both the model and the
					// checkbox are set back.
					boolean is_on = holder.enable.isChecked();
					timeList[position].enable = is_on;
                    int rec = CLib.ClVideoRecTimerModify(slave_handle, timeList[position], Timer.getZone());
                    if (rec == 0)
                        AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_success));
                    else {
                        AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_fail));
                        timeList[position].enable = !is_on;
                        holder.enable.setChecked(!is_on);
                    }

				}
			});

		}

		private void addLongClickListener(final ViewHolder holder, final int position)
		{
			// Returning true consumes the long press, so the bar's click listener does not also
			// open the editor.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v)
				{
					// The dialog offers a single item, the delete entry.
					new CustomDialog(VideoTimerListActivity.this)
							.setTitle(timeList[position].name + "")
							.setCancelable(true)
							.setItems(new String[] {getString(R.string.plug_time_del)}, new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
									if (item.equals(getString(R.string.plug_time_add))) {
										Intent it = new Intent(VideoTimerListActivity.this, PlugAddTimerActivity.class);
										Bundle bundle = new Bundle();
										bundle.putInt("slave_handle", slave_handle);
										bundle.putInt("action", 1);
										it.putExtras(bundle);
										startActivity(it);
										dialog.dismiss();
									} else if (item.equals(getString(R.string.plug_time_del))) {

										// Deletes by timer id only; timeList is not changed here,
										// so the row stays until a callback triggers getTimerList.
										int rec = CLib.ClVideoRecTimerDel(slave_handle, timeList[position].id);
										if (rec == 0)
											AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_success));
										else
											AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_fail));
									}
								}
							}).show();
					return true;
				}
			});
		}
	}
	/**
	 * Fields are filled by ViewUtils.inject from the ViewInject ids when a row is first inflated
	 * in getView.
	 */
	public class ViewHolder {
		@ViewInject(R.id.iv_liststyle_icon) ImageView img;
		@ViewInject(R.id.text_main_title) TextView title;
		@ViewInject(R.id.check_box) CheckBox enable;
		@ViewInject(R.id.text_sub_title) TextView time;
		@ViewInject(R.id.rl_list_bar) RelativeLayout bar;
		@ViewInject(R.id.text_sub_title2) TextView week;
	}
	
}
