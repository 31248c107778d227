/*
 * Shows the live state of one smart plug, identified by a slave handle under a parent device
 * handle, and lets the user switch it on or off, reset its section energy counter and open its
 * timer list. onCreate reads both handles from the launching intent, looks up the parent device,
 * builds the title menu and asks the library to start querying the plug. onStart and the library
 * callback both call getPlugInfor, which fetches a fresh PlugInfo snapshot and redraws every field
 * from it. Button handlers send commands through CLib and only alert on a nonzero result; the new
 * state shows up when a later callback triggers a refresh.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.PlugInfo;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.VibratorUtil;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlugInforActivity extends BaseActivity {
	
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	
	@ViewInject(R.id.main_cont)
	private RelativeLayout main_cont;
	
	@ViewInject(R.id.plug_statu_tip)
	TextView plug_statu_tip;
	
	@ViewInject(R.id.tv_pero_time)
	TextView tv_pero_time;
	
	@ViewInject(R.id.tv_pero_power)
	TextView tv_pero_power;
	
	@ViewInject(R.id.tv_total_power)
	TextView tv_total_power;
	
	@ViewInject(R.id.tv_current_num)
	TextView tv_current_num;
	
	@ViewInject(R.id.tv_voltage_num)
	TextView tv_voltage_num;
	
	@ViewInject(R.id.tv_timer_info)
	TextView tv_timer_info;
	
	@ViewInject(R.id.plug_status_img)
	ImageView plug_status_img;
	
	@ViewInject(R.id.clearn_elec)
	TextView clearn_elec;
	
	@ViewInject(R.id.rl_pero_power)
	RelativeLayout rl_pero_power;
	
	@ViewInject(R.id.rl_curren)
	RelativeLayout rl_curren;
	
	@ViewInject(R.id.rl_voltage)
	RelativeLayout rl_voltage;
	
	/**
	 * Intent extras kept after onCreate; a missing bundle leaves both handles at 0 and the name at
	 * its empty default.
	 */
	private Bundle Extras;
	private int slave_handle;
	private int dev_handle;
	/**
	 * Latest snapshot from ClPlugGetInfo, replaced on each refresh and read by initView and
	 * getTimerInfo.
	 */
	private PlugInfo plug_infor;
	/**
	 * Parent device looked up once in onCreate; it supplies the title, the online flag and the
	 * fallback account data for the exit menu entry.
	 */
	private DevInfo device_info;
	
	String slave_name = "";
	
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");
	
	private UserInfo user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_info);
		
		Extras = getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("handle", 0);
			dev_handle = Extras.getInt("dev_handle", 0);
			slave_name = Extras.getString("name");
		}
		// Must run before initTitle, whose offline menu entries depend on it.
		device_info = CLib.DevLookup(dev_handle);
		
		initTitle();
		
		// Queries are started only here, once per activity instance; getPlugInfor just reads what
		// the library has cached.
		CLib.ClPlugQueryStart(slave_handle, 5, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every return to the foreground, for example after the timer list, so timer edits
		// appear without waiting for an event.
		getPlugInfor();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void onStop() {
		super.onStop();
	}
	
	/**
	 * If the device lookup failed, nothing is drawn, not even the title. While the device is
	 * offline the plug data is still fetched and drawn into the hidden main layout.
	 */
	public void getPlugInfor() {
		if (device_info != null) {
			
			 setTitle(device_info.getShowNickorName());
			 if (!device_info.is_online) {
				 showLayoutNoContent(true);
			 } else {
				 showLayoutNoContent(false);
			 }
			 
			// Passes the current zone so the returned times can be shown as local times; a null
			// result leaves the previous values on screen.
			plug_infor = CLib.ClPlugGetInfo(slave_handle, Timer.getZone());
			if (plug_infor != null) {
				initView();
			}
		}
	}
	
	/**
	 * Exactly one of the two layouts is visible at a time.
	 */
	private void showLayoutNoContent(boolean isShow) {
		if (isShow) {
			layout_no_content.setVisibility(View.VISIBLE);
			main_cont.setVisibility(View.GONE);
		} else {
			layout_no_content.setVisibility(View.GONE);
			main_cont.setVisibility(View.VISIBLE);
		}
	}
	
	public void initView() {
		
		int plug_v = 0;
		
		// Integer division drops the last two digits, then the display divides by 10.0. For
		// example, 12345 becomes 123 and is shown as 12.3.
		plug_v = plug_infor.electric_section / 100;
		
		int plug_total_v = plug_infor.electric_total / 100;
		
		int begin_time = plug_infor.section_begin_time;
		// A start time of 0 means no section is running, so the button text becomes "begin"
		// instead of "clear".
		if (begin_time == 0) {
			tv_pero_time.setText(getString(R.string.plug_no_periar));
			clearn_elec.setText(getString(R.string.plug_begin_ele));
		} else {
			// The cast to long must happen before multiplying by 1000, because epoch seconds times
			// 1000 overflow int.
			tv_pero_time.setText(sdf.format(new Date((long)plug_infor.section_begin_time*1000)) + getString(R.string.plug_begin));
			clearn_elec.setText(getString(R.string.plug_clean_power));
		}
		tv_pero_power.setText("" + (plug_v / 10.0f));
		tv_total_power.setText("" + (plug_total_v / 10.0f) + getString(R.string.plug_kwh));
		// Current is in tenths of an ampere: 15 is shown as 1.5A. Voltage is shown as it comes.
		tv_current_num.setText("" + (plug_infor.current / 10.0f) + "A");
		tv_voltage_num.setText("" + plug_infor.voltage + "V");
		
		String plug_sta = "";
		if (plug_infor.is_on) {
			// The markup is parsed by Html.fromHtml below, which colours the status word.
			plug_sta = "<font color='green'>" + getString(R.string.plug_work) + "</font>";
			plug_status_img.setBackgroundResource(R.drawable.plug_work);
			rl_pero_power.setBackgroundResource(R.drawable.power_bg);
			rl_curren.setBackgroundResource(R.drawable.power_bg);
			rl_voltage.setBackgroundResource(R.drawable.power_bg);
		} else {
			plug_sta = "<font color='#287ace'>" + getString(R.string.plug_rest) + "</font>";
			plug_status_img.setBackgroundResource(R.drawable.plug_rest);
			rl_pero_power.setBackgroundResource(R.drawable.power_black_bg);
			rl_curren.setBackgroundResource(R.drawable.power_black_bg);
			rl_voltage.setBackgroundResource(R.drawable.power_black_bg);
		}
		plug_statu_tip.setText(Html.fromHtml(plug_sta));
		
		tv_timer_info.setText(getTimerInfo());
	}
	
	/**
	 * Returns the "no timer" text when the list is null or empty, the "closed" text when every
	 * timer is disabled, and otherwise the next action with the time left until it.
	 */
	public String getTimerInfo() {
		String timerDesp = "";
		if (plug_infor != null) {
			
			String next_status;
			
			if (plug_infor.next_on) {
				next_status = getString(R.string.plug_on);
			} else {
				next_status = getString(R.string.plug_off);
			}
			
			PlugTimer[] timeList = plug_infor.timer;
			if (timeList == null) {
				     timerDesp = getString(R.string.plug_null_timer);
			
			} else if (timeList.length == 0) {
					timerDesp = getString(R.string.plug_null_timer);
				
			} else {
				// Counts the disabled timers. The countdown is shown as soon as one timer is
				// enabled.
				int count = 0;
				for (int i = 0; i < timeList.length; i++) {
					if (!timeList[i].enable) {
						count++;
					}
				}
				if (count == timeList.length) {
					timerDesp = getString(R.string.plug_timer_closed);
				} else {
					// next_minute is formatted as a duration, not a clock time, and is joined with
					// the on or off word chosen from next_on.
					timerDesp = getString(R.string.plug_to_next) +
							next_status + getString(R.string.plug_need) + 
							TimeUtils.durationFormat(getBaseContext(), plug_infor.next_minute, true);
				}
			}
		}
		
		return timerDesp;
	}
	
	@OnClick(R.id.btn_plug_on)
	public void onClickPlugOn(View v) {
		VibratorUtil.Vibrate(PlugInforActivity.this, 100);
		
		// The same library call handles both directions; true turns the plug on.
		int rec = CLib.ClPlugTurnOn(slave_handle, true);
		Log.CLib.i(String.format("开启操作结果, tet=%d, slave_handle = %d", rec, slave_handle));
		if (rec != 0) {
			AlertToast.showAlert(this, getString(R.string.common_fail));
	    }
	}
	
	@OnClick(R.id.btn_plug_off)
	public void onClickPlugOff(View v) {
		VibratorUtil.Vibrate(PlugInforActivity.this, 100);
		
		int rec = CLib.ClPlugTurnOn(slave_handle, false);
		Log.CLib.i(String.format("关闭操作结果, tet=%d, slave_handle = %d", rec, slave_handle));
		if (rec != 0) {
			AlertToast.showAlert(this, getString(R.string.common_fail));
	    }
	}
	
	@OnClick(R.id.btn_clean)
	public void onClickClean(View v) {
		VibratorUtil.Vibrate(PlugInforActivity.this, 100);
		
		// A zero result only means the request was accepted. The counters on screen change once a
		// plug event triggers getPlugInfor.
		int rec = CLib.ClPlugClearElectricStat(slave_handle);
		
		if (rec != 0) {
			AlertToast.showAlert(this, getString(R.string.common_fail));
	    }
	}
	
	@OnClick(R.id.btn_plug_timer)
	public void onClickTimer(View v) {
		VibratorUtil.Vibrate(PlugInforActivity.this, 100);
		Intent it = new Intent(this, PlugTimerListActivity.class);
		// Only the slave handle is passed; the timer list works on the plug alone.
		it.putExtra("handle", slave_handle);
		startActivity(it);
	}
	
	/**
	 * Builds the overflow menu from two independent checks, so both groups of entries can be added
	 * together. Clicks are routed by comparing the item text with the same string resources, so
	 * each label must stay unique.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		
		// An offline parent device gets About, Settings and Exit entries even when the slave
		// lookup below adds nothing.
		if (device_info != null) {
			if(!device_info.is_online)
			{
				MoreMenuData MenuData = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
				data.add(MenuData);
				
				MenuData = new MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
				data.add(MenuData);

				MenuData = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
				data.add(MenuData);
			}
		}

		// Both lookups use the slave handle, not dev_handle.
		user = CLib.UserLookup(slave_handle);
		DevInfo dev = CLib.DevLookup(slave_handle);
		if (dev != null) {
			if(dev != null && dev.objs != null) {
				// When the first object of the looked-up device is this slave, the full menu is
				// built. The last entry returns to the main screen for phone users and switches
				// account for everyone else.
				if(dev.objs[0].handle == slave_handle) {
					MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center,
							getString(R.string.tab_intellplug_info));
					data.add(MenuData);
					
					MenuData = new MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
					data.add(MenuData);

					MenuData = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
					data.add(MenuData);
					
					if (user!= null && user.is_phone_user) {
						MenuData = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_main_title));
						data.add(MenuData);
					} else {
						MenuData = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
						data.add(MenuData);
					}
				} else {
					MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center,
							getString(R.string.tab_intellplug_info));
					data.add(MenuData);
				}
			}
		}

			setMoreMenu(true, data,new CustomDialogInterface.OnClickListener() {
				@Override
				public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					// Searches all objects of dev for this slave, not just the first one, before
					// opening its info page.
					if (item.equals(getString(R.string.tab_intellplug_info))) {
						if(dev != null) {
							Slave slave_host = null;
							if(dev != null && dev.objs != null) {
								for(int i = 0;i < dev.objs.length;i++) {
									if(dev.objs[i].handle == slave_handle) {
										slave_host = (Slave) dev.objs[i]; 
										break;
									}
								}
							}
							// status 2: the slave is online
							if(slave_host != null && slave_host.status == 2) {
								Intent it = new Intent(PlugInforActivity.this, DevInfoActivity.class);
				 				it.putExtra("slave_handle", slave_host.handle);
				 				it.putExtra("slave_sn", slave_host.sn);
				 				it.putExtra("slave_name", slave_host.name);
				 				it.putExtra("slave_type", slave_host.dev_type);
								startActivity(it);
							} else {
								AlertToast.showAlert(PlugInforActivity.this, getString(R.string.sys_dev_offline));
							}
						}
					} else if (item.equals(getString(R.string.more_secrety))) {
						// Bind status decides the screen: unbound or normal logins go to the bind
						// tip, bound ones to the bind tabs.
						DevInfo dev = CLib.DevLookup(slave_handle);
						int login_type = dev.login_type;
						Log.CLib.i(String.format("登陆类型： login_type=%d", login_type));
						if (login_type == DevInfo.LT_UNBIND || login_type == DevInfo.LT_NORMAL) {
							Intent it = new Intent(PlugInforActivity.this, BindPhoneTipActivity.class);
							it.putExtra("handle", slave_handle);
							it.putExtra("login_type", login_type);
							startActivity(it);
						} else if (login_type == DevInfo.LT_BIND) {
							Intent it = new Intent(PlugInforActivity.this, BindPhoneTabActivity.class);
							it.putExtra("handle", slave_handle);
							startActivity(it);
						}
					} else if (item.equals(getString(R.string.sys_settings_about))) {
						Intent it = new Intent();
		                it.putExtra("handle", slave_handle);
		                it.setClass(PlugInforActivity.this, AppAboutActivity.class);
		                startActivity(it);
					} else if (item.equals(getString(R.string.system_settings))) {
	                    Intent it = new Intent(PlugInforActivity.this, SystemSettingsActivity.class);
	                    // Settings receives the parent device handle, unlike the other targets,
	                    // which get the slave handle.
	                    it.putExtra("handle", dev_handle);
	                    startActivity(it);
					} else if (item.equals(getString(R.string.phone_more_exit))) {
	                    Intent it = new Intent(PlugInforActivity.this, SwitchAccountActivity.class);
	                    // Without a user record, the parent device's handle and serial number are
	                    // passed as the account to switch to.
	                    if (user != null) {
	                    	it.putExtra("handle", slave_handle);
	                        it.putExtra("username", user.username);
	                    } else {
	                    	it.putExtra("handle", device_info.handle);
	                    	it.putExtra("username", device_info.sn);
	                    }
	                    startActivity(it);
	                    // Finishing here keeps the user from going back to a plug screen for the
	                    // account being left.
	                    finish();
					} else if (item.equals(getString(R.string.phone_main_title))) {
						finish();
					}
				}
	        });
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		// Base handling runs first; the plug refresh below runs for every event in the listed
		// range, whatever obj_handle it carries.
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a mesage, event = " + event);
		// plug events that refresh the shown plug info
		switch (event) {	
		case 401:
		case 402:
		case 403:
		case 404:
		case 405:		
		case 406:
			getPlugInfor();
			break;

		default:
			break;
		}
		
	}
}
