/*
 * Provides a screen for adding or editing a plug timer, by collecting a name, start time, duration
 * and weekdays and sending them to the device through CLib. onCreate reads the intent extras and
 * wires the save button. onStart fills the four text views once, either from the extras when
 * editing or from Timer.setDefault when adding. Each click handler opens a dialog whose OK button
 * writes formatted text back into one text view, so those views are the only state shared with
 * saving. On save, getInfo parses the texts into a PlugTimer, so each dialog must produce the
 * "HH:MM" or weekday text that getInfo parses.
 */
package com.galmevo.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.OnWheelScrollListener;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.TimerTextWatcher;

import java.util.Calendar;

public class PlugAddTimerActivity extends BaseActivity {
	@ViewInject(R.id.text_timer_desp1) private TextView text_timer_name;//定时器名称
	@ViewInject(R.id.text_timer_desp2) private TextView text_timer_startTime;//定时器开始时间
	@ViewInject(R.id.text_timer_desp3) private TextView text_timer_last;//定时器持续时间
	@ViewInject(R.id.text_timer_desp4) private TextView text_timer_week;//定时器选择的星期
	/**
	 * Save button; its click listener is attached in getViews, not through an onClick attribute.
	 */
	@ViewInject(R.id.btn_sceneedit_save) Button butOk;
	private String dialogTitle;//时间选择框确认后得到的时间文本
	/**
	 * Reassigned by both onClickStart and onClickLast, so each Cancel listener cancels whichever
	 * of the two dialogs was created most recently.
	 */
	private AlertDialog selfdialog;//由自定义布局形成的手机窗口（其内放置WheelView对象）
	/**
	 * Read from the extras in onCreate: 1 saves a new timer, 2 edits an existing one, and the save
	 * button does nothing for any other value.
	 */
	int action;
	/**
	 * Device handle passed to the login check and to CLib.ClPlugTimerSet; it is 0 when the extra
	 * is absent.
	 */
	int slave_handle;
	/**
	 * Results of splitting the "HH:MM" texts on ':', filled by getInfo; for example "07:30"
	 * becomes ["07", "30"].
	 */
	String[] startTime, lastTime;

	/**
	 * Intent extras, kept so that saving in edit mode can compare the current texts with the
	 * values the screen was opened with.
	 */
	private Bundle params;
	/**
	 * Full day names, Monday in strWeek0 through Sunday in strWeek6, set while the weekday dialog
	 * is open and joined in that order when it is confirmed.
	 */
	String strWeek0 = "", strWeek1 = "", strWeek2 = "", strWeek3 = "", strWeek4 = "",
			strWeek5 = "", strWeek6 = "";
	/**
	 * Weekday bitmask built by getInfo for a custom day list, with bit 0 for Sunday up to bit 6
	 * for Saturday.
	 */
	int data = 0;
	/**
	 * Built by getInfo only after the name, start and duration checks pass, so it stays null until
	 * a call to getInfo has passed validation.
	 */
	PlugTimer timer = null;
	/**
	 * Set by init in edit mode and copied onto the timer before saving, because getInfo always
	 * writes id 0 and enable true.
	 */
	int id;
	boolean enable;
	/**
	 * Set on the first onStart, so the views are filled only once and later onStart calls keep the
	 * user's edits.
	 */
	private boolean loaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer);
		setTitle(getString(R.string.plug_time_add));
		// getExtras is used without a check, so the launching intent must carry extras with
		// "action" and, when editing, the original timer fields.
		params = getIntent().getExtras();
		slave_handle = params.getInt("slave_handle", 0);
		action = params.getInt("action");
		// Wires the save button and the name length watcher, so it runs after the layout is set.
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// An action of 2 means edit, which refills the views from the extras. This happens only the
		// first time onStart runs, so edits are kept when the activity becomes visible again. Any
		// other action loads defaults for timer number "num".
		if (loaded) {
			return;
		}
		loaded = true;
		if (action == 2) { // 编辑
			init();
		} else {
			//如果是新加定时器此处要加载默认显示该定时器启动时间的处理代码
			Timer.setDefault(getBaseContext(), text_timer_name, text_timer_startTime,
					text_timer_last, text_timer_week, params.getInt("num"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	//对控件进行数据初始化
	private void init() {
		// Fills the views from the edit extras, which must be in the same text formats that the
		// dialogs produce.
		text_timer_name.setText(params.getString("name"));
		text_timer_startTime.setText(params.getString("startTime"));
		text_timer_week.setText(params.getString("despWeek"));
		// Weekday lists longer than 20 characters get a smaller text size, using the same rule as
		// the weekday dialog's OK button.
		if (text_timer_week.getText().length() > 20) {
			text_timer_week.setTextSize(13);
		} else {
			text_timer_week.setTextSize(14);
		}
		text_timer_last.setText(params.getString("last"));
		id = params.getInt("id");
		enable = params.getBoolean("enable");
	}

	//数据校验
	public void getInfo() {
		//对定时器的名字进行校验
		if (text_timer_name.getText().toString().replace(" ", "").equals("")) {

			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_name));

			//对定时器的开始时间进行校验
		} else if (text_timer_startTime.getText().toString().replace(" ", "").equals("")) {

			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_start));

			//对定时器的持续时间进行校验
		} else if (text_timer_last.getText().toString().replace(" ", "").equals("")) {

			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_last));

		} else {
			// A fresh PlugTimer is created only after all three required texts are non-empty.
			timer = new PlugTimer();
			startTime = text_timer_startTime.getText().toString().split(":");
			lastTime = text_timer_last.getText().toString().split(":");

			//对定时器选择的星期进行校验
			int week = 0;
			// An empty weekday text is replaced on screen by the no-day label and sent as mask 0.
			if (text_timer_week.getText().toString().replace(" ", "").equals("")) {
				text_timer_week.setText(getString(R.string.timer_week_no_day));
				week = 0;
			} else {
				if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))) { //选择每天
					// 0x7f sets bits 0 through 6, one for each day from Sunday to Saturday.
					week = 0x7f;
				} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))) { //不选择
					week = 0;
				} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))) { //选择工作日
					//周一至周五
					week = 0x3e;
				} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))) { //选择周末
					//周六和周日
					week = 0x41;
				} else {
					// A custom list is split on the space string resource, and each trimmed token
					// is matched against the short day names; for example, Monday and Wednesday
					// give 0x02 | 0x08 = 0x0a, and an unmatched token adds no bit.
					String[] despWeek = text_timer_week.getText().toString().split(getString(R.string.space));
					for (int i = 0; i < despWeek.length; i++) {
						if (despWeek[i].trim().equals(getString(R.string.timer_week_sun1))) {
							data = data | (0x1);// 周日
						} else if (despWeek[i].trim().equals(getString(R.string.timer_week_mon1))) {
							data = data | (0x1 << 1);// 周一
						} else if (despWeek[i].trim().equals(getString(R.string.timer_week_tues1))) {
							data = data | (0x1 << 2);// 周二
						} else if (despWeek[i].trim().equals(getString(R.string.timer_week_wed1))) {
							data = data | (0x1 << 3);// 周三
						} else if (despWeek[i].trim().equals(getString(R.string.timer_week_thur1))) {
							data = data | (0x1 << 4);// 周四
						} else if (despWeek[i].trim().equals(getString(R.string.timer_week_fri1))) {
							data = data | (0x1 << 5);// 周五
						} else if (despWeek[i].trim().equals(getString(R.string.timer_week_sat1))) {
							data = data | (0x1 << 6);// 周六
						}
					}
					week = data;
				}
			}

			// If any part fails to parse, the exception is swallowed, the assignments after it are
			// skipped, and timer stays non-null, so saving still goes ahead.
			try {
				timer.hour = Integer.parseInt(startTime[0]);
				timer.minute = Integer.parseInt(startTime[1]);
				//持续时间换算成持续的分钟数，按照小时和分钟
				timer.last = Integer.parseInt(lastTime[0]) * 60 + Integer.parseInt(lastTime[1]);
				timer.week = week;
				// All spaces are removed from the name, not only the leading and trailing ones,
				// which matches what the name dialog stores.
				timer.name = text_timer_name.getText().toString().replace(" ", "");
				timer.enable = true;
				timer.id = 0;
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	//输入名称的处理函数
	public void onClickWriteDesp(View v) {

		// Reuses the nickname-change layout as the name-entry dialog, with its label and hint
		// replaced.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);

		//初始化对话框的相关元素
		TextView text_Name = (TextView) layout.findViewById(R.id.text_device_chgnick);
		text_Name.setText(getString(R.string.timer_input_desp));
		final EditText editName = (EditText) layout.findViewById(R.id.edt_device_nickname);

		//输入框的动作响应监听器
		editName.addTextChangedListener(new TimerTextWatcher());
		editName.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), editName.getText().toString())});
		editName.setHint(getString(R.string.timer_input_hint));
		// Prefills the current name; the selection call then puts the cursor after it.
		editName.setText(text_timer_name.getText());
		//单行输入，并将光标移到末尾
		editName.setSingleLine();
		editName.setSelection(editName.getText().length());

		//以下是设置对话框的相关动作
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		// The dialog is not cancelable, so it closes only through its OK or Cancel button.
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A name that is blank once spaces are removed shows a toast and leaves
						// the previous name in place.
						if(editName.getText().toString().replace(" ", "").length() == 0){
							AlertToast.showAlert(PlugAddTimerActivity.this, getString(R.string.info_008_timer_no_name));
						}else{
							text_timer_name.setText(editName.getText().toString().replace(" ", ""));
							text_timer_name.setTextSize(14);
						}
					}
				});

		dbuilder.setNegativeButton(getString(R.string.common_cancle),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dbuilder.show();

	}



	//定时器启动时间时调用的函数
	public void onClickStart(View v) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.plug_time_layout, null);

		//自定义布局中的滚轮选择框：一个用于描述，一个表示小时，一个表示分钟
		WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_start));
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		//NumericWheelAdapter规定了小时的最小范围和最大范围，从0-23
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);

		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		// Minute wheel from 0 to 59, shown with two digits.
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);

		//未设置开始时间时，将当前系统时间设置为当前选中的项
		if (text_timer_startTime.getText().toString().equals("")) {
			Calendar c = Calendar.getInstance();
			int curHours = c.get(Calendar.HOUR_OF_DAY);
			int curMinutes = c.get(Calendar.MINUTE);
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		} else {
			String[] strStartTime = text_timer_startTime.getText().toString().split(":");
			try {
				hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
				mins.setCurrentItem(Integer.parseInt(strStartTime[1]));
			} catch (Exception e) {
				// On unparsable text the wheels keep whatever position they had, and the dialog
				// still opens.
				e.getStackTrace();
			}
		}
		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));

		//设置自定义布局的整个手机窗口风格
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();
		selfdialog.setButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 保持小时和分钟都是两位数
				String sStartHours, sStartMinutes;
				// Pads both parts to two digits, so hour 7 and minute 5 give "07:05", the form
				// getInfo splits on ':'.
				if (hours.getCurrentItems() < 10) {
					sStartHours = "0" + hours.getCurrentItems();
				} else {
					sStartHours = "" + hours.getCurrentItems();
				}

				if (mins.getCurrentItems() < 10) {
					sStartMinutes = "0" + mins.getCurrentItems();
				} else {
					sStartMinutes = "" + mins.getCurrentItems();
				}
				dialogTitle = (sStartHours + ":" + sStartMinutes);
				text_timer_startTime.setText(dialogTitle);
			}
		});
		selfdialog.setButton2(getString(R.string.common_cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				selfdialog.cancel();
			}
		});
		selfdialog.show();
	}

	//持续时间的处理函数
	public void onClickLast(View v) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.plug_time_layout, null);
		WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_wheel_last));
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		// The hour wheel runs from 0 to 24 here, so a duration can reach a full day.
		hours.setAdapter(new NumericWheelAdapter(0, 24));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);

		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);

		// With no duration set, the wheels open at 0 hours 0 minutes.
		if (text_timer_last.getText().toString().equals("")) {
			hours.setCurrentItem(0);
			mins.setCurrentItem(0);
		} else {
			String[] strLast = text_timer_last.getText().toString().split(":");
			try {
				hours.setCurrentItem(Integer.parseInt(strLast[0]));
				mins.setCurrentItem(Integer.parseInt(strLast[1]));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}


		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));

		//监听选中的时间值是否超出了系统的限制
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				// The limits are checked only after scrolling, so a preselected value is not
				// checked if OK is pressed without moving a wheel.
				if (hours.getCurrentItems() == 24) {
					mins.setCurrentItem(0);
					AlertToast.showAlert(PlugAddTimerActivity.this, getString(R.string.timer_desp_most_24hours));
				}
				if (hours.getCurrentItems() == 0 && mins.getCurrentItems() == 0) {
					mins.setCurrentItem(1);
					AlertToast.showAlert(PlugAddTimerActivity.this, getString(R.string.timer_desp_least_1min));
				}
			}
		};

		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();
		selfdialog.setButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 保持小时和分钟都是两位数
				String sHours, sMinutes;
				// Pads to "HH:MM"; for example, 1 hour 15 minutes gives "01:15", which getInfo
				// turns into 75 minutes.
				if (hours.getCurrentItems() < 10) {
					sHours = "0" + hours.getCurrentItems();
				} else {
					sHours = "" + hours.getCurrentItems();
				}

				if (mins.getCurrentItems() < 10) {
					sMinutes = "0" + mins.getCurrentItems();
				} else {
					sMinutes = "" + mins.getCurrentItems();
				}
				dialogTitle = (sHours + ":" + sMinutes);
				text_timer_last.setText(dialogTitle);
			}
		});
		selfdialog.setButton2(getString(R.string.common_cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				selfdialog.cancel();
			}
		});
		selfdialog.show();
	}

	//这个函数没有做任何动作
	private void addChangingListener(final WheelView wheel, final String label) {
	}


	public void onClickSelectDays(View v) {
		String[] text_week;
		boolean[] isChecked;
		// All seven day strings are cleared first, so choices from an earlier opening of the
		// dialog do not carry over.
		strWeek0 = strWeek1 = strWeek2 = strWeek3 = strWeek4 = strWeek5 = strWeek6 = "";

		//根据现有的选择状态，决定要显示的内容
		if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))) {
			isChecked = new boolean[]{true, true, true, true, true, true, true};

			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);

		} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))) {
			isChecked = new boolean[]{false, false, false, false, false, false, false};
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

		} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))) {
			isChecked = new boolean[]{false, false, false, false, false, false, false};
			isChecked[5] = true;
			isChecked[6] = true;
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))) {
			isChecked = new boolean[]{false, false, false, false, false, false, false};
		} else {
			isChecked = new boolean[]{false, false, false, false, false, false, false};
			// A custom list is split into short day names; each token sets the full name and the
			// checked flag at its Monday-first index.
			text_week = text_timer_week.getText().toString().split(getString(R.string.space));
			for (int i = 0; i < text_week.length; i++) {
				if (text_week[i].trim().equals(getString(R.string.timer_week_mon1))) {
					strWeek0 = getString(R.string.timer_week_mon);
					isChecked[0] = true;
				}

				if (text_week[i].trim().equals(getString(R.string.timer_week_tues1))) {
					strWeek1 = getString(R.string.timer_week_tues);
					isChecked[1] = true;
				}
				if (text_week[i].trim().equals(getString(R.string.timer_week_wed1))) {
					strWeek2 = getString(R.string.timer_week_wed);
					isChecked[2] = true;
				}
				if (text_week[i].trim().equals(getString(R.string.timer_week_thur1))) {
					strWeek3 = getString(R.string.timer_week_thur);
					isChecked[3] = true;
				}
				if (text_week[i].trim().equals(getString(R.string.timer_week_fri1))) {
					strWeek4 = getString(R.string.timer_week_fri);
					isChecked[4] = true;
				}
				if (text_week[i].trim().equals(getString(R.string.timer_week_sat1))) {
					strWeek5 = getString(R.string.timer_week_sat);
					isChecked[5] = true;
				}
				if (text_week[i].trim().equals(getString(R.string.timer_week_sun1))) {
					strWeek6 = getString(R.string.timer_week_sun);
					isChecked[6] = true;
				}
			}
		}

		//绘制多选的选择框
		new AlertDialog.Builder(this).setIcon(null).setTitle(getString(R.string.timer_desp_repeat))
				.setMultiChoiceItems(
						new String[]{getString(R.string.timer_week_mon2), getString(R.string.timer_week_tues2),
								getString(R.string.timer_week_wed2), getString(R.string.timer_week_thur2),
								getString(R.string.timer_week_fri2), getString(R.string.timer_week_sat2),
								getString(R.string.timer_week_sun2)}, isChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							// The isChecked parameter shadows the local array; each toggle sets or
							// clears only the day string at that index.
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								switch (which) {
									case 0:
										if (isChecked) {
											strWeek0 = getString(R.string.timer_week_mon);
										} else {
											strWeek0 = "";
										}
										break;
									case 1:
										if (isChecked) {
											strWeek1 = getString(R.string.timer_week_tues);
										} else {
											strWeek1 = "";
										}
										break;
									case 2:
										if (isChecked) {
											strWeek2 = getString(R.string.timer_week_wed);
										} else {
											strWeek2 = "";
										}
										break;
									case 3:
										if (isChecked) {
											strWeek3 = getString(R.string.timer_week_thur);
										} else {
											strWeek3 = "";
										}
										break;
									case 4:
										if (isChecked) {
											strWeek4 = getString(R.string.timer_week_fri);
										} else {
											strWeek4 = "";
										}
										break;
									case 5:
										if (isChecked) {
											strWeek5 = getString(R.string.timer_week_sat);
										} else {
											strWeek5 = "";
										}
										break;
									case 6:
										if (isChecked) {
											strWeek6 = getString(R.string.timer_week_sun);
										} else {
											strWeek6 = "";
										}
										break;
								}
							}
						})
				.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String despWeek = "";
						// The seven strings are joined from Monday to Sunday and trimmed, then
						// compared with the every-day, workday and weekend reference strings to
						// pick a summary label; an empty result becomes the no-day label.
						String despWeeks = (strWeek0 + strWeek1 + strWeek2 + strWeek3 + strWeek4 + strWeek5 + strWeek6).trim();
						if (despWeeks.equals(getString(R.string.timer_week_every_day1))) {
							despWeek = getString(R.string.timer_week_every_day);
						} else if (despWeeks.equals(getString(R.string.timer_week_workday1))) {
							despWeek = getString(R.string.timer_week_workday);
						} else if (despWeeks.equals(getString(R.string.timer_week_weekend1))) {
							despWeek = getString(R.string.timer_week_weekend);
						} else if (despWeeks.equals("")) {
							despWeek = getString(R.string.timer_week_no_day);
						} else {
							despWeek = despWeeks;
						}
						text_timer_week.setText(despWeek);
						if (despWeek.length() > 20) {
							text_timer_week.setTextSize(13);
						} else {
							text_timer_week.setTextSize(14);
						}
					}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();

	}

	private void getViews() {
		// Limits the name to the maximum length given in the CLib configuration.
		text_timer_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_008_timer_name_len));
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No save is attempted unless the login-type check for this device handle passes.
				if (DevInfo.checkLoginType(slave_handle, PlugAddTimerActivity.this, getBaseContext())) {
					if (text_timer_name.getText() != null && !text_timer_name.getText().toString().trim().equals("")) {
						if (action == 1) {
							int rec;
							// If validation fails on the first attempt, timer is still null, so
							// nothing is sent and the screen stays open.
							getInfo();
							if (timer != null) {
								System.out.println("slave_handle:" + slave_handle);
								// The return code is only logged; the activity finishes whatever
								// the result.
								rec = CLib.ClPlugTimerSet(slave_handle, timer, PlugTimer.getZone());
								Log.CLib.i(String.format("添加定时器操作结果, tet=%d, slave_handle = %d", rec, slave_handle));
								finish();
							}
						} else if (action == 2) {
							// If all four texts still equal the values the screen was opened with,
							// a toast reports that nothing changed and nothing is sent.
							if (text_timer_name.getText().toString().equals(params.getString("name")) &&
									text_timer_startTime.getText().toString().equals(params.getString("startTime")) &&
									text_timer_last.getText().toString().equals(params.getString("last")) &&
									text_timer_week.getText().toString().equals(params.getString("despWeek"))) { //定时器没有改变
								AlertToast.showAlert(PlugAddTimerActivity.this, getString(R.string.info_008_same_timer));
							} else {
								int rec;
								getInfo();
								// Restores the edited timer's own id and enabled state, which
								// getInfo replaced with 0 and true.
								timer.id = id;
								timer.enable = enable;
								System.out.println("h:" + timer.hour + ",m:" + timer.minute + ",last:" + timer.last + ",week:" + timer.week + ",name:" + timer.name + ",id:" + timer.id + ",action:" + action);
								rec = CLib.ClPlugTimerSet(slave_handle, timer, PlugTimer.getZone());
								Log.CLib.i(String.format("修改定时器操作结果, tet=%d, slave_handle = %d", rec, slave_handle));
								finish();
							}
						}
					} else {
						AlertToast.showAlert(PlugAddTimerActivity.this, getString(R.string.common_null_name));
					}
				}
			}
		});
	}

}
