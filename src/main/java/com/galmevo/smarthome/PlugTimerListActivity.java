/*
 * Shows the timers of the plug given by the "handle" extra and summarizes the one due next.
 * getTimerList reads the device's PlugInfo through CLib, copies each timer into one map per row in
 * mData, and puts a fresh TimerListAdapter on the list. It also fills the header from the timer
 * whose sort equals 1. It runs on every onStart and again when CallbackHandler receives event 403,
 * 405 or 901. Row clicks, the title button and the long-press menu open PlugAddTimerActivity. The
 * checkbox and the delete item call CLib directly and report the result in a toast.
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
import com.ixnezo.clib.PlugInfo;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlugTimerListActivity extends BaseActivity {
	@ViewInject(R.id.lv_timer_list)
	ListView lv_timer_list;
	@ViewInject(R.id.tv_next_timer_name)
	TextView tv_next_timer_name;
	@ViewInject(R.id.tv_next_timer_infor)
	TextView tv_next_timer_infor;
	@ViewInject(R.id.lin_first_timer)
	LinearLayout lin_first_timer;

	/**
	 * Taken from the "handle" extra and passed to every CLib call and to each PlugAddTimerActivity
	 * started from here.
	 */
	int slave_handle;
	private TimerListAdapter myTimerAdapter;
	/**
	 * Holds one map per timer, in the same order as timeList, so a row position indexes both
	 * lists.
	 */
	private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	PlugTimer[] timeList;
	private String despWeek;
	/**
	 * Only meaningful while frist_timer_flag is true, since a refresh clears the flag but keeps
	 * the previous object.
	 */
	PlugTimer frist_timer;// 第一个即将执行的定时器
	boolean frist_timer_flag = false;// 是否存在着最近的定时器
	boolean all_timer_closed = true;// 是否定时器全部关闭,默认为全部关闭 后者取反变为不全部关闭

	PlugInfo plug_infor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer_list);
		setTitle(getString(R.string.plug_timer_list_title));

		Bundle Extras = getIntent().getExtras();
		// The handle falls back to 0 when the extra is missing.
		slave_handle = Extras.getInt("handle", 0);

		CLib.ClPlugQueryStart(slave_handle, 5, 0);

		addTitleButton(R.drawable.controls_com_add_button_selector,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The add screen opens only when DevInfo.checkLoginType returns true.
						if (DevInfo.checkLoginType(slave_handle,
								PlugTimerListActivity.this, getBaseContext())) {
							Intent it = new Intent(PlugTimerListActivity.this,
									PlugAddTimerActivity.class);
							Bundle bundle = new Bundle();
							// "num" is the current timer count, or 0 before any list has been
							// read. Action 1 is also what the long-press add item sends, while row
							// clicks send 2 together with the timer's values.
							int num = 0;
							if (timeList != null) {
								num = timeList.length;
							}
							bundle.putInt("num", num);
							bundle.putInt("slave_handle", slave_handle);
							bundle.putInt("action", 1);
							it.putExtras(bundle);
							PlugTimerListActivity.this.startActivity(it);
						}

					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		getTimerList();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 获取定时器列表
	 */
	protected void getTimerList() {
		// Reset on every refresh so that a timer which no longer has sort 1 stops appearing in the
		// header.
		frist_timer_flag = false;
		plug_infor = CLib.ClPlugGetInfo(slave_handle, Timer.getZone());
		// Without info the method returns before touching the adapter and header, so the screen
		// keeps whatever the last successful refresh showed.
		if (plug_infor == null) {
			return;
		}
		timeList = plug_infor.timer;
		// A new adapter is installed on each refresh; its rows read the shared mData, which is
		// rebuilt below.
		myTimerAdapter = new TimerListAdapter(this);
		lv_timer_list.setAdapter(myTimerAdapter);
		mData.clear();
		int time_len = 0;
		if (timeList != null) {
			time_len = timeList.length;
		}
		for (int i = 0; i < time_len; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", timeList[i].name);
			map.put("hour", timeList[i].hour);
			map.put("minute", timeList[i].minute);
			map.put("last", timeList[i].last);
			map.put("week", timeList[i].week);
			map.put("enable", timeList[i].enable);
			map.put("id", timeList[i].id);
			mData.add(map);

			// 以下确定最近将要发送的timer
			if (timeList[i].sort == 1) {
				frist_timer = timeList[i];
				frist_timer_flag = true;
			}
			// 是否全部定时器都关闭
			if (timeList[i].enable == true) {
				all_timer_closed = false;
			}
		}
		myTimerAdapter.notifyDataSetChanged();
		// Once info is available the header is always shown, even when it only explains that no
		// timer will run.
		lin_first_timer.setVisibility(View.VISIBLE);
		// 显示第一个定时器
		if (frist_timer_flag) {
			tv_next_timer_name.setText(frist_timer.name);
			// The minute is shown with two digits, so 8 and 5 give "8:05".
			String f_timer_str = frist_timer.hour + ":" + String.format("%02d", frist_timer.minute)
					+ getString(R.string.plug_begin) + "    "
					+ getString(R.string.plug_last)
					+ TimeUtils.durationFormat(getBaseContext(),
							frist_timer.last, false) + "\n"
					+ getWeek(frist_timer.week) + "\n";
			// A next_minute of 0 leaves out the countdown line; any other value is formatted with
			// durationFormat in its true mode and followed by the plug_exec text.
			if (plug_infor.next_minute != 0) {
				f_timer_str += TimeUtils.durationFormat(getBaseContext(),
						plug_infor.next_minute, true)
						+ getString(R.string.plug_exec);
			}

			tv_next_timer_infor.setText(f_timer_str);
		} else {
			tv_next_timer_name.setText("");
			// A null timer array shows the "no timer" text. An array without a sort-1 entry,
			// including an empty one, shows the "timers closed" text instead.
			if (timeList == null) {
				tv_next_timer_infor
						.setText(getString(R.string.plug_null_timer));
			} else {
				tv_next_timer_infor
						.setText(getString(R.string.plug_timer_closed));
			}

		}

	}

	/**
	 * 返回运行的星期
	 */
	private int[] weekToArray(int week) {
		// Bit i of week marks day index i. For example, week 5 (binary 101) gives {0, 2}, because
		// only bits 0 to 6 are checked.
		int[] tmp = new int[7];
		int count = 0;

		for (int i = 0; i < 7; i++) {
			if (((1 << i) & week) != 0) {
				tmp[count] = i;
				count++;
			}
		}

		// Copies the first count entries into an array sized to the number of set bits.
		int[] ret = new int[count];

		for (int i = 0; i < ret.length; i++) {
			ret[i] = tmp[i];
		}

		return ret;
	}

	/**
	 * week在界面上进行显示时进行转换的方法 设备传递的数值有以下几种:
	 * 127==7个 ;62 == 工作日(周一到周五) ;65 == 周末(周六和周日两天);0 == 不重复
	 * 其它的则是正常星期几
	 */
	public String getWeek(int week) {
		if (week == 0) {
			despWeek = getString(R.string.timer_week_no_day);
		} else if (week == 127) {
			despWeek = getString(R.string.timer_week_every_day);
		} else if (week == 62) {
			despWeek = getString(R.string.timer_week_workday);
		} else if (week == 65) {
			despWeek = getString(R.string.timer_week_weekend);
		} else {
			// Each day index fills its own slot, so repeated indexes cannot duplicate a name.
			String strWeek0 = "";
			String strWeek1 = "";
			String strWeek2 = "";
			String strWeek3 = "";
			String strWeek4 = "";
			String strWeek5 = "";
			String strWeek6 = "";
			int[] days = weekToArray(week);
			for (int j = 0; j < days.length; j++) {
				switch (days[j]) {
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
				}
			}
			// Index 0 (the timer_week_sun text) is appended last, so the week reads from Monday
			// through Sunday. For example, week 5 yields the timer_week_tues text followed by the
			// timer_week_sun text.
			despWeek = strWeek1 + strWeek2 + strWeek3 + strWeek4 + strWeek5
					+ strWeek6 + strWeek0;
		}

		// The result is also kept in despWeek, which holds the text of the most recent call.
		return despWeek;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		Log.CLib.i(String
				.format("Recv message, event=%d, obj_handle= 0x%08x, callback_handle=%d",
						event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a mesage, event = " + event);
		// Events 403, 405 and 901 all reload the list and header; every other event is only
		// logged.
		switch (event) {
		case 403:
			getTimerList();
			break;

		case 405:
			getTimerList();
			break;
		case 901:
			getTimerList();
			break;
		default:
			break;
		}
	}

	/**
	 * Its fields are filled from the annotated view ids by ViewUtils.inject when a row view is
	 * first inflated.
	 */
	public class ViewHolder {
		@ViewInject(R.id.iv_liststyle_icon)
		ImageView img;
		@ViewInject(R.id.text_main_title)
		TextView title;
		@ViewInject(R.id.text_sub_title)
		TextView time;
		@ViewInject(R.id.text_sub_title2)
		TextView week;
		@ViewInject(R.id.check_box)
		CheckBox enable;
		@ViewInject(R.id.rl_list_bar)
		RelativeLayout bar;
	};

	private class TimerListAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private TimerListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Returns 0 rather than failing if mData is ever null.
			return null == mData ? 0 : mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			final ViewHolder holder;

			// A recycled row view brings its holder along in the tag, so injection runs only once
			// per inflated view.
			if (null == view) {
				view = mInflater.inflate(R.layout.liststyle_sublist, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, mContext);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Rows are rebuilt from mData on every call, and listeners are bound again below with
			// the current position, so a recycled view never acts on the row it showed before.
			holder.title.setText("" + mData.get(i).get("title"));
			holder.img.setVisibility(View.GONE);
			// The minute is padded to two digits, so hour 7 and minute 5 render as "7:05".
			holder.time.setText(mData.get(i).get("hour")
					+ ":"
					+ String.format("%02d", mData.get(i).get("minute"))
					+ getString(R.string.plug_begin)
					+ "    "
					+ getString(R.string.plug_last)
					+ TimeUtils.durationFormat(getBaseContext(),
							(Integer) mData.get(i).get("last"), false));
			if ((Boolean) mData.get(i).get("enable") == true) {
				holder.enable.setChecked(true);
			} else {
				holder.enable.setChecked(false);
			}
			holder.week.setText(getWeek((Integer) mData.get(i).get("week")));
			// Both listeners capture i and read mData and timeList at click time, which relies on
			// the two lists still sharing the same order.
			addClickListener(holder, i);
			addLongClickListener(holder, i);
			return view;
		}

		private void addClickListener(final ViewHolder holder, final int i) {
			// 监听点击几条后进入详细的计时器属性进行设置
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sLastHours;
					// The duration in minutes is split into zero-padded hours and minutes, so 90
					// becomes "01" and "30", sent as "01:30".
					int lastHours = (Integer) mData.get(i).get("last") / 60;
					int lastMinutes = (Integer) mData.get(i).get("last") % 60;
					if (lastHours < 10)
						sLastHours = "0" + lastHours;
					else
						sLastHours = "" + lastHours;
					String sLastMinutes;
					if (lastMinutes < 10)
						sLastMinutes = "0" + lastMinutes;
					else
						sLastMinutes = "" + lastMinutes;
					Intent it = new Intent(PlugTimerListActivity.this,
							PlugAddTimerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("slave_handle", slave_handle);
					bundle.putInt("action", 2);
					bundle.putInt("id", (Integer) mData.get(i).get("id"));
					bundle.putString("name", mData.get(i).get("title") + "");
					bundle.putBoolean("enable",
							(Boolean) mData.get(i).get("enable"));
					// Unlike the duration, the start time is not padded here, so 8 and 5 are sent
					// as "8:5".
					bundle.putString("startTime", mData.get(i).get("hour") + ":"
							+ mData.get(i).get("minute"));
					bundle.putString("last", sLastHours + ":" + sLastMinutes);
					// Passes the weekday text the row currently shows rather than the raw week
					// bits.
					bundle.putString("despWeek", holder.week.getText()
							.toString());
					it.putExtras(bundle);
					PlugTimerListActivity.this.startActivity(it);

				}
			});

			holder.enable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The new checked state is written into the timer first, and the whole timer
					// is then sent to the device.
					timeList[i].enable = holder.enable.isChecked();
					int rec = CLib.ClPlugTimerSet(slave_handle, timeList[i],
							Timer.getZone());
					// mData is not updated on success. Its "enable" value stays old until
					// getTimerList rebuilds it, so a row redrawn before then shows the earlier
					// state.
					if (rec == 0) {
						AlertToast.showAlert(PlugTimerListActivity.this,
								getString(R.string.common_success));
					} else {
						AlertToast.showAlert(PlugTimerListActivity.this,
								getString(R.string.common_fail));
						// On a nonzero result, both the timer object and the checkbox go back to
						// the previous state.
						timeList[i].enable = !timeList[i].enable;
						holder.enable.setChecked(timeList[i].enable);
					}
				}
			});
		}

		/**
		 * 监听长按时弹出对话框进行选择操作
		 */
		private void addLongClickListener(final ViewHolder holder, final int i) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					new CustomDialog(PlugTimerListActivity.this)
							.setTitle(mData.get(i).get("title") + "")
							.setCancelable(true)
							.setItems(
									new String[] {
											getString(R.string.plug_time_add),
											getString(R.string.plug_time_del) },
									new CustomDialogInterface.OnClickListener() {

										@Override
										public void onClick(
												CustomDialogInterface dialog,
												int which, CharSequence item) {
											// The chosen item is identified by comparing its text
											// with the two resource strings that built the menu.
											if (item.equals(getString(R.string.plug_time_add))) {
												Intent it = new Intent(
														PlugTimerListActivity.this,
														PlugAddTimerActivity.class);
												Bundle bundle = new Bundle();
												bundle.putInt("slave_handle",
														slave_handle);
												bundle.putInt("action", 1);
												int num = 0;
												if (timeList != null) {
													num = timeList.length;
												}
												bundle.putInt("num", num);
												it.putExtras(bundle);
												PlugTimerListActivity.this
														.startActivity(it);
											} else if (item
													.equals(getString(R.string.plug_time_del))) {
												// Only the result toast follows the delete. The rows
												// and timeList stay as they are until getTimerList
												// runs again.
												int rec = CLib
														.ClPlugTimerDel(
																slave_handle,
																timeList[i].id);
												if (rec == 0) {
													AlertToast
															.showAlert(
																	PlugTimerListActivity.this,
																	getString(R.string.common_success));
												} else {
													AlertToast
															.showAlert(
																	PlugTimerListActivity.this,
																	getString(R.string.common_fail));
												}
											}
											// The dialog closes after either choice.
											dialog.dismiss();
										}
									}).show();
					// Returning true consumes the long press, so the row's click handler does not
					// fire on release.
					return true;
				}
			});

		}

	}

}
