/*
 * Screen for creating or editing one scene timer under a slave handle, where the extras decide the
 * mode: action 1 adds, action 2 edits. The name, start-time and weekday rows are filled once in
 * onStart, and each row can be changed through its own dialog. The weekday row's text is the
 * shared state: onClickSelectDays both reads and writes it as day labels, and getInfo parses it
 * back into a bitmask. The save button validates the input, builds a Timer through getInfo, and
 * passes it to CLib's add or modify call; a zero result closes the screen.
 */
package com.galmevo.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.TimerTextWatcher;

import java.util.Calendar;

/**
 * getViews dereferences the annotated views right after setContentView, so they must already be
 * bound by then.
 */
public class SceneAddTimerActivity extends BaseActivity {

	@ViewInject(R.id.btn_sceneedit_save)
	Button butOk;
	@ViewInject(R.id.text_timer_desp1)
	private TextView text_timer_name;
	@ViewInject(R.id.text_timer_desp2)
	private TextView text_timer_startTime;
	@ViewInject(R.id.text_timer_desp4)
	private TextView text_timer_week;
	@ViewInject(R.id.tableRow3)
	private TableRow rel_timer_laout;	// 定时要把它隐藏掉
    @ViewInject(R.id.text_timer_desp3)
    private TextView text_timer_last;
    private Bundle params;
    private String dialogTitle;
    /**
     * Handle passed to both CLib add and modify calls; it is 0 when the extra is absent.
     */
    int slave_handle;
    int action;		// 1 添加情景定时，2 更改情景定时
    /**
     * Slot 0 is Monday through slot 6 Sunday, matching the dialog's item order; the OK handler
     * concatenates them in that order, so the summary-label comparisons depend on it.
     */
    String strWeek0 = "",strWeek1 = "",strWeek2 = "",strWeek3 = "",strWeek4 = "",strWeek5 = "",strWeek6 = "";
    /**
     * Bit 0 is Sunday through bit 6 Saturday, the reverse of the strWeek slot order; it is reset
     * to 0 before each parse.
     */
    int data = 0;	// 存储选择星期的数据
    /**
     * Kept as a field so the dialog's own cancel listener can reach it.
     */
    private AlertDialog selfdialog;
    String[] startTime, lastTime;	// 开始时间（时分）、限时长短（时分）;
    /**
     * Stays null until getInfo passes its checks the first time; the add path tests for that.
     */
    Timer timer = null;
    int id;	// 定时器生成的唯一id
	/**
	 * getExtras must not be null here, because params is dereferenced at once; a missing "action"
	 * yields 0, which takes the add branch in onStart but matches neither branch on save.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer);
		setTitle(getString(R.string.scenetimer_add));
		params=getIntent().getExtras();
		slave_handle = params.getInt("slave_handle", 0);
		action = params.getInt("action");
		getViews();
	}

	private boolean fieldsFilled = false;

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the activity returns to the foreground. Only the first time, the fields are
		// filled from the extras when editing, or from defaults when adding.
		if (fieldsFilled) {
			return;
		}
		fieldsFilled = true;
		// Edit mode copies the extras; any other action fills defaults via Timer.setDefault using
		// the "num" extra.
		if (action == 2) {// 编辑
			init();
		} else {// 新建
			Timer.setDefault(getBaseContext(),text_timer_name,text_timer_startTime,text_timer_last,text_timer_week, params.getInt("num"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	// 更改设置定制
	private void init() {
		text_timer_name.setText(params.getString("name"));
		text_timer_startTime.setText(params.getString("startTime"));
		text_timer_week.setText(params.getString("despWeek"));
		// Week descriptions longer than 20 characters drop to size 13; the same rule is applied
		// after the weekday dialog.
		if (text_timer_week.getText().length()>20) {
			text_timer_week.setTextSize(13);
		}else {
			text_timer_week.setTextSize(14);
		}
		id = params.getInt("id");
		enable = params.getBoolean("enable");
	}
    boolean enable;
    // 定时器信息
    public void getInfo(){
        if (text_timer_name.getText().toString().replace(" ","").equals("")) {
            AlertToast.showAlert(this, getString(R.string.info_008_timer_no_name));
        }else if(text_timer_startTime.getText().toString().replace(" ","").equals("")){
            AlertToast.showAlert(this, getString(R.string.info_008_timer_no_start));
        }
        else{
            timer = new Timer();
            startTime = text_timer_startTime.getText().toString().split(":");
            lastTime = text_timer_last.getText().toString().split(":");
            int week;
            // A blank week row is rewritten to the no-day label, so the user sees what was saved.
            if (text_timer_week.getText().toString().replace(" ", "").equals("")) {
                text_timer_week.setText(getString(R.string.timer_week_no_day));
                week = 0;
            } else {
                if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))) {
                    week = 0x7f;
                } else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))) {
                    week = 0x00;
                } else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))) {
                    week = 0x3e;
                } else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))) {
                    week = 0x41;
                } else {
                    data = 0;
                    // Tokens are split on the space resource and compared against the short day
                    // labels; unmatched tokens add nothing. Example: Monday and Wednesday give
                    // 0x02 | 0x08 = 0x0a.
                    String[] despWeek = text_timer_week.getText().toString().split(getString(R.string.space));
                    for (int i = 0; i < despWeek.length; i++) {
                        if (despWeek[i].trim().equals(getString(R.string.timer_week_sun1))) {// 星期日
                            data |= 0x01;
                        } else if (despWeek[i].trim().equals(getString(R.string.timer_week_mon1))) {// 星期一
                            data |= 0x02;
                        } else if (despWeek[i].trim().equals(getString(R.string.timer_week_tues1))) {// 星期二
                            data |= 0x04;
                        }else if (despWeek[i].trim().equals(getString(R.string.timer_week_wed1))) {// 星期三
                            data |= 0x08;
                        } else if (despWeek[i].trim().equals(getString(R.string.timer_week_thur1))) {// 星期四
                            data |= 0x10;
                        } else if (despWeek[i].trim().equals(getString(R.string.timer_week_fri1))) {//星期五
                            data |= 0x20;
                        } else if (despWeek[i].trim().equals(getString(R.string.timer_week_sat1))) {// 星期六
                            data |= 0x40;
                        }
                    }
                    week = data;
                }
            }
            // If the start time is not "HH:MM", the remaining assignments are skipped, yet timer
            // is already non-null and the caller still sends it.
            try {
                timer.hour = Integer.parseInt(startTime[0]);
                timer.minute = Integer.parseInt(startTime[1]);
                timer.week = week;
                // All spaces are stripped from the name, so "My timer" is stored as "Mytimer".
                timer.name = text_timer_name.getText().toString().replace(" ", "");
                // A new timer is enabled with id 0; the edit path overwrites both fields after
                // this returns.
                timer.enable = true;
                timer.id = 0;
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
	/*********************************************************
	 * 编辑定时器名字
	 *********************************************************/
	public void onClickWriteDesp(View v) { // 写描述
        // On OK, all spaces are removed; an empty result shows a toast and keeps the old name, and
        // Cancel changes nothing.
        final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changenick, null);
        TextView text_Name = (TextView) layout.findViewById(R.id.text_device_chgnick);
        text_Name.setText(getString(R.string.timer_input_desp));
        final EditText editName = (EditText)layout.findViewById(R.id.edt_device_nickname);
        editName.addTextChangedListener(new TimerTextWatcher());
        // The filter is built with the edit text's content before the current name is placed into
        // it below.
        editName.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), editName.getText().toString())});
        editName.setHint(getString(R.string.timer_input_hint));
        // Prefilled with the current name, with the cursor moved to the end.
        editName.setText(text_timer_name.getText());
        editName.setSingleLine();
        editName.setSelection(editName.getText().length());
        AlertDialog.Builder dbuilder = new AlertDialog.Builder(SceneAddTimerActivity.this);
        dbuilder.setView(layout);
        dbuilder.setCancelable(false);
        dbuilder.setPositiveButton(getString(R.string.common_ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String timerName = editName.getText().toString().replace(" ","");
                if (timerName.length() == 0) {
                    AlertToast.showAlert( SceneAddTimerActivity.this, getString(R.string.info_008_timer_no_name));
                } else {
                    text_timer_name.setText(timerName);
                    text_timer_name.setTextSize(14);
                }
            }
        }).setNegativeButton(getString(R.string.common_cancle),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dbuilder.show();
	}

	/*********************************************************
	 * 设置开启时间
	 *********************************************************/
	public void onClickStart(View v) {
		View view = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plug_time_layout, null);
		final WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_start));
		// 时
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		// 时间初始化数值
		NumericWheelAdapter numericWheelAdapters = new NumericWheelAdapter(0,23);
		hours.setAdapter(numericWheelAdapters);
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);
		// 分钟
		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		NumericWheelAdapter minsNumWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
		mins.setAdapter(minsNumWheelAdapter);
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);
		// 初始化加载之前选择的时间
		if (text_timer_startTime.getText().toString().equals("")) {
			Calendar c = Calendar.getInstance();
			int curHours = c.get(Calendar.HOUR_OF_DAY);// 时
			int curMinutes = c.get(Calendar.MINUTE);// 分
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		} else {
			String[] strStartTime = text_timer_startTime.getText().toString().split(":");
			try {
				hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
				mins.setCurrentItem(Integer.parseInt(strStartTime[1]));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
        addChangingListener(mins, getString(R.string.timer_desp_start_minute));
        addChangingListener(hours, getString(R.string.timer_desp_start_hour));
		AlertDialog.Builder ad = new AlertDialog.Builder(SceneAddTimerActivity.this);
		ad.setView(view);
		selfdialog = ad.create();
		selfdialog.setButton(getString(R.string.common_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 开启时间
                String sStartHours = (hours.getCurrentItems() < 10)?"0"+hours.getCurrentItems():""+hours.getCurrentItems();
                String sStartMinutes = (mins.getCurrentItems() < 10)?"0"+mins.getCurrentItems():""+mins.getCurrentItems();
                dialogTitle = sStartHours + ":" + sStartMinutes;
                text_timer_startTime.setText(dialogTitle);
			}
		});
		selfdialog.setButton2(getString(R.string.common_cancle),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selfdialog.cancel();
			}
		});
		selfdialog.show();
	}

	/*********************************************************
	 * 限时时长
	 *********************************************************/
	public void onClickLast(View v) {
	} 
    private void addChangingListener(final WheelView widget, final String name) {
    }
	// 选择星期方法
	public void onClickSelectDays(View v) {
		boolean[] isChecked = null;
		// Cleared first because a cancelled dialog leaves toggled slots behind; they are rebuilt
		// from the row text each time.
		strWeek0 = strWeek1 = strWeek2 = strWeek3 = strWeek4 = strWeek5 = strWeek6 = "";
		if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))) {
			isChecked = new boolean[] { true, true, true, true ,true ,true ,true };
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))) {
			isChecked = new boolean[7];
			isChecked[0] = isChecked[1] = isChecked[2] = isChecked[3] = isChecked[4] = true;
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
		} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))) {
			isChecked = new boolean[7];
			isChecked[5] = isChecked[6] = true;
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		} else if (text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))) {
			isChecked = new boolean[7];
		} else {
			// A custom list is tokenized like in getInfo, with each recognized short label
			// checking its box and filling its slot.
			final String[] text_week = text_timer_week.getText().toString().split(getString(R.string.space));
			isChecked = new boolean[7];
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
		// The checked array is indexed Monday=0 through Sunday=6, the same order as the labels
		// listed here.
		new AlertDialog.Builder(SceneAddTimerActivity.this).setIcon(null).setTitle(getString(R.string.timer_desp_repeat))
				.setMultiChoiceItems(new String[] { 
						getString(R.string.timer_week_mon2),
						getString(R.string.timer_week_tues2), 
						getString(R.string.timer_week_wed2),
						getString(R.string.timer_week_thur2),
						getString(R.string.timer_week_fri2),
						getString(R.string.timer_week_sat2), 
						getString(R.string.timer_week_sun2) }, isChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,boolean isChecked) {
						// which is the item index, so case 0 is Monday and case 6 Sunday;
						// unchecking empties that slot.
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
				.setPositiveButton(getString(R.string.common_ok),new DialogInterface.OnClickListener() {
					String desp;

					@Override
					public void onClick(DialogInterface dialog,int which) {
						// The concatenation is trimmed and compared with the combined-label
						// resources, so all seven days collapse to the every-day label, Saturday
						// plus Sunday to the weekend label, and nothing selected to the no-day
						// label; any other mix is shown as it stands.
						desp = strWeek0 + strWeek1 + strWeek2 + strWeek3 + strWeek4 + strWeek5 + strWeek6;
						desp = desp.trim();
						String despWeek;
						if (desp.equals(getString(R.string.timer_week_every_day1))) {
							despWeek = getString(R.string.timer_week_every_day);
						} else if (desp.equals(getString(R.string.timer_week_workday1))) {
							despWeek = getString(R.string.timer_week_workday);
						} else if (desp.equals(getString(R.string.timer_week_weekend1))) {
							despWeek = getString(R.string.timer_week_weekend);
						} else if (desp.equals("")) {
							despWeek = getString(R.string.timer_week_no_day);
						}else {
							despWeek = desp;
						}
						text_timer_week.setText(despWeek);
						if (despWeek.length()>20) {
							text_timer_week.setTextSize(13);
						}else {
							text_timer_week.setTextSize(14);
						}
					}
				})
				.setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	/**
	 * Caps the name length at the CLib scene-timer limit, hides the duration row, and wires the
	 * save button.
	 */
	private void getViews() {
		text_timer_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_scene_timer_name_len));// 长度限制
		rel_timer_laout.setVisibility(View.GONE);// 定时不需要这个类表
		// 确定
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int ret = 0;
				// A blank name blocks both add and modify.
				if (text_timer_name.getText() == null|| text_timer_name.getText().toString().trim().equals("")) {
					AlertToast.showAlert(SceneAddTimerActivity.this,getString(R.string.common_null_name));
				} else {
					if (action == 1) {// 添加情景定时
						getInfo();
						// Null only while getInfo has never passed validation on this screen.
						if (timer != null) {
							ret = CLib.ClSceneTimerAdd(timer, slave_handle);
							Log.CLib.i(String.format("添加情景定时器操作结果: ret=%d, slave_handle = %d", ret,slave_handle));
							// Zero from CLib means success and closes the screen; any other code
							// shows a failure toast and leaves the screen open for a retry.
							if (ret == 0) {
								AlertToast.showAlert(SceneAddTimerActivity.this, getString(R.string.common_success));
								finish();
							} else {
								AlertToast.showAlert(SceneAddTimerActivity.this, getString(R.string.common_fail));
							}
						}
					} else if (action == 2) {// 修改(情景列表中长按进入的)
						// If the name, start time and week text all equal the values the screen
						// was opened with, nothing is sent and the user is told the timer is
						// unchanged.
						if (text_timer_name.getText().toString().equals(params.getString("name")) && text_timer_startTime.getText().toString().equals(params.getString("startTime")) && text_timer_week.getText().toString().equals(params.getString("despWeek"))) {
							AlertToast.showAlert(SceneAddTimerActivity.this, getString(R.string.info_008_same_timer));
						} else {
							getInfo();
							// Restores the stored id and enable flag over the 0 and true that
							// getInfo set, so the existing timer is modified in place.
							timer.id = id;
							timer.enable = enable;
							ret = CLib.ClSceneTimerModify(timer,slave_handle);
		    				Log.CLib.i(String.format("修改情景定时器操作结果, tet=%d, slave_handle = %d", ret, slave_handle));
							if (ret == 0) {
								AlertToast.showAlert(SceneAddTimerActivity.this,getString(R.string.common_success));
								finish();
							} else {
								AlertToast.showAlert(SceneAddTimerActivity.this,getString(R.string.common_fail));
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Events go only to the base handler; this screen reacts to none itself.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
	}
}
