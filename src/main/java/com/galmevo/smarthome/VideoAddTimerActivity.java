/*
 * Builds a timer record from user input and hands it to CLib, either as a new timer or as a change
 * to an existing one. The action extra picks the mode. Action 2 prefills the text views from the
 * intent extras. Any other value fills them through Timer.setDefault. Name, start time, duration
 * and repeat days or date are each chosen in a dialog that writes formatted text back into a view,
 * and those views hold the timer's state until save. On save, getInfo parses the views into a
 * VrtItem, and the save button passes it to ClVideoRecTimerAdd or ClVideoRecTimerModify and then
 * finishes.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.VrtItem;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.OnWheelScrollListener;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.TimerTextWatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class VideoAddTimerActivity extends BaseActivity{
	/**
	 * Handle read from the extras (0 if absent) and passed unchanged to both CLib calls on save.
	 */
	int slave_handle;
	@ViewInject(R.id.text_timer_desp1)
	private TextView text_timer_name;
	@ViewInject(R.id.text_timer_desp2)
	private TextView text_timer_startTime;
	@ViewInject(R.id.text_timer_desp3)
	private TextView text_timer_last;
	@ViewInject(R.id.text_timer_desp4)
	private TextView text_timer_week;
	@ViewInject (R.id.btn_sceneedit_save)
	Button butOk;
	
	/**
	 * Per-day labels for the repeat dialog, Monday in strWeek0 through Sunday in strWeek6. Each
	 * holds a day name when that day is ticked and "" otherwise, and the OK handler joins them in
	 * that order.
	 */
	String strWeek0 = "";
	String strWeek1 = "";
	String strWeek2 = "";
	String strWeek3 = "";
	String strWeek4 = "";
	String strWeek5 = "";
	String strWeek6 = "";
	/**
	 * Whichever wheel dialog is showing, from either onClickStart or onClickLast; its cancel
	 * button closes it through this field.
	 */
	private AlertDialog selfdialog;
	/**
	 * Last "HH:MM" text produced by a wheel dialog's OK button.
	 */
	private String dialogTitle;
	/**
	 * Bit accumulator that getWeek ORs the single-day flags into.
	 */
	int data = 0;
	/**
	 * Pieces of the start and duration texts split on ':', so index 0 is hours and index 1 is
	 * minutes.
	 */
	String startTime[];
	String lastTime[];
	private Bundle params;
	/**
	 * 1 saves through the add call, 2 through the modify call; onStart treats every value other
	 * than 2 as a new timer.
	 */
	int action;
	/**
	 * Timer id and enabled flag from the extras, copied into the VrtItem only on the modify path.
	 */
	int id;
	boolean enable;
	/**
	 * True when the timer fires once on a picked date rather than on repeat days; the date picker
	 * sets it and the repeat-days OK button clears it.
	 */
	boolean is_once = false;
	/**
	 * Built by getInfo; stays null until getInfo gets past its three empty-field checks.
	 */
	VrtItem timer = null;
	/**
	 * Set on the first onStart so the fields are filled only once.
	 */
	private boolean loaded;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer);
	
		// getExtras is read without a null check, so starting this activity needs an intent with
		// extras.
		params = getIntent().getExtras();
		slave_handle = params.getInt("slave_handle" , 0);
		action = params.getInt("action");
		getViews();
	}
	@Override
	public void onStart() {
		super.onStart();
		// action 2 edits an existing timer and fills the fields from the extras on the first start
		// only, so edits are kept when the activity becomes visible again. Any other value starts
		// a new timer from the defaults.
		if(loaded){
			return;
		}
		loaded = true;
		if(action == 2){
			setTitle(getString(R.string.edit_timer_title));
			init();
		}else{
			setTitle(getString(R.string.plug_time_add));
			Timer.setDefault(getBaseContext(), text_timer_name, text_timer_startTime, text_timer_last, text_timer_week, params.getInt("num"));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	/**
	 * Copies an existing timer's fields from the extras into the views. A one-time timer has no
	 * week text, so its stored seconds timestamp is formatted back into a date part for the week
	 * view and a time part for the start view.
	 */
	@SuppressLint("SimpleDateFormat")
	private void init() {
		text_timer_name.setText(params.getString("name"));
		text_timer_last.setText(params.getString("last"));
		id = params.getInt("id");
		is_once = params.getBoolean("is_once");
		int location_time = params.getInt("location_time");
		if(is_once){
			// "yyyy-M-d H:mm" has one space, so split yields exactly two parts: the date, then the
			// time, with the hour not zero-padded (e.g. 8:05).
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");
			// location_time is in seconds and Date needs milliseconds, hence the cast to long
			// before multiplying by 1000, which keeps large values from overflowing int.
			String[] local_time = sdf.format(new Date((long)location_time * 1000)).split(" ");
			text_timer_week.setText(local_time[0]);
			text_timer_startTime.setText(local_time[1]);
		}else{
			text_timer_week.setText(params.getString("despWeek"));
			text_timer_startTime.setText(params.getString("startTime"));
		}
		// A long week text selects the smaller 13 setting.
		if(text_timer_week.getText().length() > 20){
			text_timer_week.setTextSize(13);
		}else{
			text_timer_week.setTextSize(14);
		}
		enable = params.getBoolean("enable");
	}
	
	
	/**
	 * Turns the views into a new VrtItem in timer. An empty name, start or duration (after
	 * removing spaces) shows a toast and returns before timer is replaced. A repeating timer gets
	 * hour, minute and the week bitmask. A one-time timer gets only location_time, parsed from the
	 * date and start texts.
	 */
	public void getInfo(){
			if(text_timer_name.getText().toString().replace(" ", "").equals("")){
				AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.info_008_timer_no_name));
				return;
			}
			if(text_timer_startTime.getText().toString().replace(" ", "").equals("")){
				AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.info_008_timer_no_start));
				return;
			}
			if(text_timer_last.getText().toString().replace(" ", "").equals("")){
				AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.info_008_timer_no_last));
				return;
			}
			timer = new VrtItem();
			startTime = text_timer_startTime.getText().toString().split(":");
			lastTime = text_timer_last.getText().toString().split(":");
			int hour;
			try{
				// A parse failure here or below is caught and discarded, leaving timer holding
				// whatever fields were set before the failure.
				hour = Integer.parseInt(startTime[0]);
				// Duration text "HH:MM" becomes minutes: "01:30" gives 1 * 60 + 30 = 90, and the
				// 24:00 maximum gives 1440.
				timer.last = Integer.parseInt(lastTime[0]) * 60 + Integer.parseInt(lastTime[1]);
				timer.name = text_timer_name.getText().toString().replace(" ", "");
				timer.enable = true;
				timer.is_once = false;
				timer.location_time = 0;//时间戳设置为0
				timer.id = 0;
				
				if(is_once){
					// Builds "date time:00" for getTime. For a week text "Y-3-7" and a start of
					// "08:30", the string is "Y-3-7 08:30:00", which matches getTime's "yyyy-M-d
					// HH:mm:ss" pattern.
					timer.location_time = getTime(text_timer_week.getText().toString()+ " " +text_timer_startTime.getText().toString() + ":00");
				}else{
					timer.hour = hour;
					timer.minute = Integer.parseInt(startTime[1]);					
					timer.week = getWeek();
				}
				
			}catch(Exception e){
				e.getStackTrace();
			};
	}
	/**
	 * Maps the week text to a seven-bit mask with Sunday as bit 0x01 and Saturday as 0x40. Empty
	 * text is rewritten to the no-day label and gives 0. The four preset labels map to fixed
	 * masks: every day 0x7f (all seven bits), workday 0x3e (0x02+0x04+0x08+0x10+0x20, Monday to
	 * Friday), weekend 0x41 (Sunday 0x01 + Saturday 0x40). Other text is read as separate day
	 * names.
	 */
	public int getWeek(){
		int week = 0;
		if(text_timer_week.getText().toString().replace(" ", "").equals("")){
			text_timer_week.setText(getString(R.string.timer_week_no_day));
			return 0x00;
		}
		if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))){
			return 0x7f;
		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))){
			return 0x00;
		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))){
			return 0x3e;
		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))){
			return 0x41;
		}else {
			// Splits on the space resource and trims each token. For Monday and Wednesday, 0x02 |
			// 0x08 gives 0x0a. Tokens that match no day name add no bit.
			String[] despWeek = text_timer_week.getText().toString().split(getString(R.string.space));
			for(int i = 0 ; i < despWeek.length ; i++){
				if(despWeek[i].trim().equals(getString(R.string.timer_week_sun1))){
					data |= 0x01;
				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_mon1))){
					data |= 0x02;
				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_tues1))){
					data |= 0x04;
				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_wed1))){
					data |= 0x08;
				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_thur1))){
					data |= 0x10;
				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_fri1))){
					data |= 0x20;
				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_sat1))){
					data |= 0x40;
				}
			}
			return week = data;
		}
	}
	/**
	 * Edits the name in a single-line dialog that starts with the current name selected at its
	 * end. OK removes every space. An all-space entry only shows a toast, and the old name stays.
	 */
	public void onClickWriteDesp(View v){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
	    final View layout = inflater.inflate(R.layout.changenick, null);  
    	TextView text_Name = (TextView)layout.findViewById(R.id.text_device_chgnick);
    	text_Name.setText(getString(R.string.timer_input_desp));
		final EditText editName = (EditText)layout.findViewById(R.id.edt_device_nickname);
		editName.addTextChangedListener(new TimerTextWatcher());
		// The enter filter is built with the text as it is before setText below, i.e. an empty
		// string.
		editName.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(),editName.getText().toString())});
		editName.setHint(getString(R.string.timer_input_hint));
		editName.setText(text_timer_name.getText());
		editName.setSingleLine();
		editName.setSelection(editName.getText().length());
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(VideoAddTimerActivity.this);  
        dbuilder.setView(layout);
        // Not cancelable, so the dialog closes only through OK or Cancel.
        dbuilder.setCancelable(false);
        dbuilder.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		String timerName = editName.getText().toString().replace(" ", "");
        		if(timerName.length() == 0){
        			AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.info_008_timer_no_name));
        		}else{
        			text_timer_name.setText(timerName);
        			text_timer_name.setTextSize(14);
        		}
        	}
        })
        .setNegativeButton(getString(R.string.common_cancle), new DialogInterface.OnClickListener() {
        	
        	 public void onClick(DialogInterface dialog, int which) {
        		
             } 
        });
        dbuilder.show();		
	}
	/**
	 * Picks the start time on an hour wheel 0-23 and a minute wheel 0-59. The wheels start at the
	 * current clock time when no start is set, otherwise at the parsed "H:MM" text. Text that does
	 * not parse leaves the wheels where they were.
	 */
	public void onClickStart(View v){
		View view =((LayoutInflater) getApplicationContext().getSystemService(
				LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.plug_time_layout, null);
		WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_start));
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);

		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);
		
		if(text_timer_startTime.getText().toString().equals("")){
			Calendar c = Calendar.getInstance();
			int curHours = c.get(Calendar.HOUR_OF_DAY);
			int curMinutes = c.get(Calendar.MINUTE);
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		}else{
			String[] strStartTime = text_timer_startTime.getText().toString().split(":");
			try{
				hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
				mins.setCurrentItem(Integer.parseInt(strStartTime[1]));
				}
			catch(Exception e){
				e.getStackTrace();
			}
		}

		
		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();
		// Zero-pads both wheels so the start text is always "HH:MM", e.g. hour 7 and minute 5 give
		// "07:05". getInfo and onClickStart split that text on ':'.
		selfdialog.setButton(getString(R.string.common_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String sStartHours , sStartMinutes;
						if(hours.getCurrentItems() < 10){
							sStartHours = "0" + hours.getCurrentItems();
						}else{
							sStartHours = "" + hours.getCurrentItems();
						}
						if(mins.getCurrentItems() < 10){
							sStartMinutes = "0" + mins.getCurrentItems();
						}else{
							sStartMinutes = "" + mins.getCurrentItems();
						}
						dialogTitle = sStartHours+":"+sStartMinutes;
						text_timer_startTime.setText(dialogTitle);
					}
				});
		selfdialog.setButton2(getString(R.string.common_cancle),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selfdialog.cancel();
					}
				});
		selfdialog.show();
	}
	/**
	 * Picks the duration like onClickStart, but the hour wheel runs 0-24 and it starts at 00:00
	 * when no duration is set. The scroll listener keeps the value between 00:01 and 24:00.
	 */
	public void onClickLast(View v){
		View view =((LayoutInflater) getApplicationContext().getSystemService(
				LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.plug_time_layout, null);
		WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_wheel_last));
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		hours.setAdapter(new NumericWheelAdapter(0, 24));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);
		
		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);
		
		if(text_timer_last.getText().toString().equals("")){
			hours.setCurrentItem(0);
			mins.setCurrentItem(0);
		}else{
			String[] strLast = text_timer_last.getText().toString().split(":");
			try{
				hours.setCurrentItem(Integer.parseInt(strLast[0]));
				mins.setCurrentItem(Integer.parseInt(strLast[1]));
				}
			catch(Exception e){
				e.getStackTrace();
			}
		}
		
		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));
		// Runs after either wheel stops. Hour 24 forces minutes to 0, so 24:30 becomes 24:00. Then
		// 00:00 is raised to 00:01. Both checks show a toast, and neither runs until a scroll
		// finishes.
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {

			}
			public void onScrollingFinished(WheelView wheel) {
				if(hours.getCurrentItems() == 24){
					mins.setCurrentItem(0);
					AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.timer_desp_most_24hours));
				}
				if(hours.getCurrentItems() == 0 && mins.getCurrentItems() == 0){
					mins.setCurrentItem(1);
					AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.timer_desp_least_1min));
				}
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();
		// Zero-pads the duration to "HH:MM" as for the start time, e.g. 24 and 0 give "24:00".
		selfdialog.setButton(getString(R.string.common_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String sHours , sMinutes;
						if(hours.getCurrentItems() < 10){
							sHours = "0" + hours.getCurrentItems();
						}else{
							sHours = "" + hours.getCurrentItems();
						}
						if(mins.getCurrentItems() < 10){
							sMinutes = "0" + mins.getCurrentItems();
						}else{
							sMinutes = "" + mins.getCurrentItems();
						}
						dialogTitle = sHours+":"+sMinutes;
						text_timer_last.setText(dialogTitle);
					}

				});
		selfdialog.setButton2(getString(R.string.common_cancle),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selfdialog.cancel();
					}
				});
		selfdialog.show();
	}
	private void addChangingListener(final WheelView wheel, final String label) {
	}
	/**
	 * Shows the repeat-days checklist. Index 0 is Monday and index 6 is Sunday, unlike getWeek's
	 * bits, which start at Sunday. The strWeek fields are cleared and rebuilt from the current
	 * week text so the dialog opens with the saved days already ticked. Each toggle then updates
	 * one field.
	 */
	public void onClickSelectDays(View v){
		boolean[] isChecked;
		// Without this reset, labels from an earlier dialog that was cancelled would leak into
		// this one.
		strWeek0 = strWeek1 = strWeek2 = strWeek3 = strWeek4 = strWeek5 = strWeek6 = "";
		if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))){
			isChecked = new boolean[]{ true, true, true, true, true,true,true};
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))){
			isChecked = new boolean[7];
			isChecked[0] = true;
			isChecked[1] = true;
			isChecked[2] = true;
			isChecked[3] = true;
			isChecked[4] = true;
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))){
			isChecked = new boolean[7];
			isChecked[5] = true;
			isChecked[6] = true;
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))){
			// The no-day label, and also a date text from a one-time timer, matches no day name,
			// so the dialog opens with nothing ticked.
			isChecked = new boolean[7];
		}else{
			String[] text_week = text_timer_week.getText().toString().split(getString(R.string.space));
			isChecked = new boolean[7];
			for(int i = 0; i < text_week.length;i ++){
				if(text_week[i].trim().equals(getString(R.string.timer_week_mon1))){
					strWeek0 = getString(R.string.timer_week_mon);
					isChecked[0] = true;
				}
				if(text_week[i].trim().equals(getString(R.string.timer_week_tues1))){
					strWeek1 = getString(R.string.timer_week_tues);
					isChecked[1] = true;
				}
				if(text_week[i].trim().equals(getString(R.string.timer_week_wed1))){
					strWeek2 = getString(R.string.timer_week_wed);	
					isChecked[2] = true;
				}
				if(text_week[i].trim().equals(getString(R.string.timer_week_thur1))){
					strWeek3 = getString(R.string.timer_week_thur);
					isChecked[3] = true;
				}
				if(text_week[i].trim().equals(getString(R.string.timer_week_fri1))){
					strWeek4 = getString(R.string.timer_week_fri);
					isChecked[4] = true;
				}
				if(text_week[i].trim().equals(getString(R.string.timer_week_sat1))){
					strWeek5 = getString(R.string.timer_week_sat);	
					isChecked[5] = true;
				}
				if(text_week[i].trim().equals(getString(R.string.timer_week_sun1))){
					strWeek6 = getString(R.string.timer_week_sun);	
					isChecked[6] = true;
				}
			}
		}

		new AlertDialog.Builder(this)
		.setIcon(null)
		.setTitle(getString(R.string.timer_desp_repeat))
		.setMultiChoiceItems(new String[] {getString(R.string.timer_week_mon2),
				getString(R.string.timer_week_tues2),
				getString(R.string.timer_week_wed2),
				getString(R.string.timer_week_thur2),
				getString(R.string.timer_week_fri2),
				getString(R.string.timer_week_sat2),
				getString(R.string.timer_week_sun2)}, isChecked,
				new DialogInterface.OnMultiChoiceClickListener() {

					// which is the item index in the Monday-first list above, so case 0 updates
					// strWeek0 (Monday) and case 6 updates strWeek6 (Sunday).
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						switch (which) {
						case 0:
							if(isChecked)
								strWeek0 = getString(R.string.timer_week_mon);
							else
								strWeek0 = "";
							break;
						case 1:
							if(isChecked)
								strWeek1 = getString(R.string.timer_week_tues);
							else
								strWeek1 = "";
							break;
						case 2:
							if(isChecked)
								strWeek2 = getString(R.string.timer_week_wed);
							else
								strWeek2 = "";
							break;
						case 3:
							if(isChecked)
								strWeek3 = getString(R.string.timer_week_thur);
							else
								strWeek3 = "";
							break;
						case 4:
							if(isChecked)
								strWeek4 = getString(R.string.timer_week_fri);
							else
								strWeek4 = "";
							break;
						case 5:
							if(isChecked)
								strWeek5 = getString(R.string.timer_week_sat);
							else
								strWeek5 = "";
							break;
						case 6:
							if(isChecked)
								strWeek6 = getString(R.string.timer_week_sun);
							else
								strWeek6 = "";
							break;
						default:break;
						}
					}
				}

			)
		.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				String despWeek;
				// Choosing weekdays turns the timer back into a repeating one. Picking a date through
				// the neutral button below switches it to a one-time timer instead.
				is_once = false;
				// The day labels joined Monday to Sunday and trimmed. Full sets that equal a
				// preset's combined string collapse to that preset's label, and an empty result
				// becomes the no-day label. For any other mix the joined text is shown as-is, and
				// getWeek later splits it back into day names.
				String despWeeks = (strWeek0 + strWeek1 + strWeek2 + strWeek3
						+ strWeek4 + strWeek5 + strWeek6).trim();
				if(despWeeks.equals(getString(R.string.timer_week_every_day1))){
					despWeek = getString(R.string.timer_week_every_day);
				}else if(despWeeks.equals(getString(R.string.timer_week_workday1))){
					despWeek = getString(R.string.timer_week_workday);
				}else if(despWeeks.equals(getString(R.string.timer_week_weekend1))){
					despWeek = getString(R.string.timer_week_weekend);
				}else if(despWeeks.equals("")){
					despWeek = getString(R.string.timer_week_no_day);;
				}else{
					despWeek = despWeeks;
				}
				text_timer_week.setText(despWeek);
				// Same 20-character threshold as init, so a long list of days is shown at size 13.
				if(despWeek.length() > 20){
					text_timer_week.setTextSize(13);
				}else{
					text_timer_week.setTextSize(14);
				}
			}
		})
		.setNeutralButton(getString(R.string.timer_choose_day), new DialogInterface.OnClickListener() {
			// Opens the date picker. Picking a date marks the timer as one-time, and the chosen
			// date then replaces the repeat-day text.
			public void onClick(DialogInterface dialog, int which) {
				SelectDate();
			}
		})
		.setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	/**
	 * 日期选择
	 */
	public void SelectDate() {
		// Opens on today's date in the device's default calendar.
		new DatePickerDialog(VideoAddTimerActivity.this, dateListener,
				Calendar.getInstance().get(Calendar.YEAR),
				Calendar.getInstance().get(Calendar.MONTH),
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
	}
	/**
	 * 日期选择侦听器
	 */
	public DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			is_once = true;
			// DatePicker months are zero-based, hence the +1: monthOfYear 2 is written as 3. The
			// unpadded "yyyy-M-d" text is what getTime parses.
			text_timer_week.setText(year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth);
		}
	};
	
	/**
	 * 将用户选择的时间转化为时间戳
	 * @param user_time
	 * @return 秒级时间戳，解析失败时为0
	 */
	private int getTime(String user_time) {
		// Parses with the device's default time zone. On a ParseException the method returns the
		// initial 0.
		int time = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
        Date d;
        try {
                d = sdf.parse(user_time);
                // Milliseconds divided by 1000 give seconds, cast to int, matching how init
                // multiplies location_time back by 1000.
                time = (int)(d.getTime() / 1000);
        } catch (ParseException e) {
                e.printStackTrace();
        }
        return time;
	}
	/**
	 * Limits the name view to the library's maximum timer-name length and wires the save button.
	 * The save button re-checks the name, then adds or modifies the timer according to action.
	 */
	private void getViews(){
		text_timer_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_record_timer_name_len));
		butOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(text_timer_name.getText() == null||text_timer_name.getText().toString().trim().equals("")){
					AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.common_null_name));
				}else{
					if(action == 1){
						getInfo();
						// A null timer means getInfo stopped at a validation toast, so the
						// activity stays open for correction.
						if(timer != null){
							timer.is_once = is_once;
							// The return code goes only to the log; the activity finishes whatever
							// the library reports.
							int rec = CLib.ClVideoRecTimerAdd(slave_handle, timer , Timer.getZone());
							Log.CLib.i(String.format("添加定时器操作结果, tet=%d, slave_handle = %d", rec , slave_handle));
							finish();
						}
					}else if(action == 2){
						// If all four views still equal the extras they were loaded from, nothing
						// changed, so a toast is shown and no modify call is made.
						if(text_timer_name.getText().toString().equals(params.getString("name")) && 
						   text_timer_startTime.getText().toString().equals(params.getString("startTime"))&&
		       			   text_timer_last.getText().toString().equals(params.getString("last")) && 
		       			   text_timer_week.getText().toString().equals(params.getString("despWeek"))){
				        		AlertToast.showAlert(VideoAddTimerActivity.this,getString(R.string.info_008_same_timer));
				        		return;
		       			   }
						getInfo();
						// getInfo sets id 0 and enabled true, so the existing timer's id and
						// enabled flag are put back before the modify call.
						timer.id = id;
						timer.enable = enable;
						timer.is_once = is_once;
						int rec = CLib.ClVideoRecTimerModify(slave_handle, timer , Timer.getZone());
						Log.CLib.i(String.format("修改定时器操作结果, tet=%d, slave_handle = %d", rec , slave_handle));
						finish();
					}
				}
			}
		});
	}
}
