/*
 * Drives the control screen for one air cleaner, found by the integer "handle" passed in the
 * launch Intent. onCreate resolves the device through CLib.DevLookup, builds the top-right menu,
 * then calls initData, which reads the device's aircleaner snapshot and paints the centre PM2.5
 * readout, the temperature and humidity tiles and the button row. Button handlers send commands
 * through the CLib.ClSetAirCleaner calls with that same handle and redraw the views right away,
 * without waiting for a reply. Replies arrive in CallbackHandler, which shows a toast for each
 * known event code and re-runs initData on event 4 so the snapshot and views are reloaded. Wind,
 * ultraviolet and anion changes are refused while the cleaner is off; power and timer are not.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.IaAirCleaner;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class AppliAirCleanerActivity extends BaseActivity
{

	/**
	 * Key for every CLib lookup and command on this screen; stays 0 when the Intent has no extras
	 * or no "handle" entry.
	 */
	private int handle = 0;
	/**
	 * Looked up again in initData and in the menu's secrecy branch, so it always reflects the
	 * latest device data at those points.
	 */
	private DevInfo dev;
	private Bundle Extras;
	/**
	 * Snapshot taken from dev in initData; null until a device with sub_type 51 and an aircleaner
	 * object is found, and every click handler checks it before acting.
	 */
	private IaAirCleaner aircleaner;
	

	@ViewInject(R.id.rel_no_content)
	View view_no_content;
	@ViewInject(R.id.TextView_no_content)
	TextView txt_oncontent_desp;

	@ViewInject(R.id.rel_main_content)
	View view_main_content;
	@ViewInject(R.id.lin_oper)
	View view_oper;	//操作区主体
	@ViewInject(R.id.rel_main)
	View view_center_main;	//中间操作区
	
	@ViewInject(R.id.img_state)
	ImageView img_state;
	@ViewInject(R.id.txt_state)
	TextView txt_state;
	@ViewInject(R.id.txt_main_center_desp)
	TextView txt_center_desp;
	@ViewInject(R.id.txt_main_center_num)
	TextView txt_center_num;
	@ViewInject(R.id.txt_main_center_num_unit)
	TextView txt_center_num_unit;
	@ViewInject(R.id.txt_now_w)
	TextView txt_now_w;
	@ViewInject(R.id.timer_info)
	TextView txt_timer_desp;
	
	@ViewInject(R.id.rel_small_left)
	View view_left;
	@ViewInject(R.id.txt_small_left_desp)
	TextView txt_small_left_desp;
	@ViewInject(R.id.txt_small_left)
	TextView txt_small_left_num;
	@ViewInject(R.id.txt_small_left_unit)
	TextView txt_small_left_unit;
	
	@ViewInject(R.id.rel_small_right)
	View view_right;
	@ViewInject(R.id.txt_small_right_desp)
	TextView txt_small_right_desp;
	@ViewInject(R.id.txt_small_right)
	TextView txt_small_right_num;
	@ViewInject(R.id.txt_small_right_unit)
	TextView txt_small_right_unit;
	
	
	@ViewInject(R.id.butt_power_on)
	Button btn_on;
	
	@ViewInject(R.id.butt_power_off)
	Button btn_off;
	
	@ViewInject(R.id.button_timer)
	Button btn_timer;
	@ViewInject(R.id.txt_timer)
	TextView txt_timer;
	
	@ViewInject(R.id.button_wind)
	Button btn_wind;
	@ViewInject(R.id.txt_wind)
	TextView txt_wind;
	
	@ViewInject(R.id.button_ultraviolet)
	Button btn_ultr;
	@ViewInject(R.id.txt_ultr)
	TextView txt_ultr;
	
	@ViewInject(R.id.button_anion)
	Button btn_anion;
	@ViewInject(R.id.txt_anion)
	TextView txt_anion;
	


	/**
	 * When no device matches the handle, neither the menu nor any data is set up, so the layout
	 * stays as inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_application);	
		Extras = this.getIntent().getExtras();
        if(Extras != null) {
        	handle = Extras.getInt("handle", 0);
        	dev = CLib.DevLookup(handle);
        }
		if(dev != null){
			initTitle();//加载右上角配置菜单
			this.setTitle(dev.getShowNickorName());
			initData();
		}
	}
	
	
	/**
	 * Builds four menu entries: the device-type title, system settings, about, and a last entry
	 * that is phone binding for phone users or logout for everyone else. The shared listener
	 * matches the tapped label text against string resources to pick an action.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		String gateway_info = getString(R.string.control_center);
		if(dev!=null)
		{
			// The first entry's label comes from the device sub_type, so the listener recognises
			// it through SlaveStatInfo.is_gateway_title rather than a fixed string.
			gateway_info = SlaveStatInfo.getDevInfoTitle(this, dev.sub_type);
		}
		MoreMenuData MenuData = new MoreMenuData(
				R.drawable.fun_dev_control_center,  /*图标*/
				gateway_info /*文字*/
			);	
		data.add(MenuData);
		MoreMenuData MenuData1 = new MoreMenuData(
				R.drawable.fun_set_color, 
				getString(R.string.system_settings)
			);	
		data.add(MenuData1);
		MoreMenuData MenuData2 = new MoreMenuData(
				R.drawable.sys_us, 
				getString(R.string.sys_settings_about)
			);	
		data.add(MenuData2);
		
		UserInfo user = CLib.UserLookup(handle);
		if(user != null && user.is_phone_user)
		{
			MoreMenuData MenuData3 = new MoreMenuData(
					R.drawable.set_logout, 
					getString(R.string.phone_main_title)//手机绑定
				);
			data.add(MenuData3);
		}else{
			MoreMenuData MenuData3 = new MoreMenuData(
					R.drawable.set_logout, 
					getString(R.string.phone_more_exit)//退出登录
				);
			data.add(MenuData3);
		}
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener(){
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if(SlaveStatInfo.is_gateway_title(AppliAirCleanerActivity.this, item)){
					if(dev != null){
						Slave slave_host = null;
						if(dev.objs != null){
							// The host slave is the entry at idx_slave in dev.objs; device info
							// only opens when that slave exists and its status equals 2, otherwise
							// an offline toast is shown.
							slave_host = (Slave) dev.objs[dev.idx_slave];
						}
						if(slave_host != null && slave_host.status == 2)
						{
							Intent it = new Intent(AppliAirCleanerActivity.this, DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", slave_host.dev_type);
							startActivity(it);
						}
						else
							AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.sys_dev_offline));
					}
				}else if(item.equals(getString(R.string.phone_more_problems))){//帮助
					
				}else if(item.equals(getString(R.string.sys_settings_about))){
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(AppliAirCleanerActivity.this, AppAboutActivity.class);
					startActivity(it);
				}else if(item.equals(getString(R.string.phone_more_exit))){//退出登录
					// Username and handle are only put in the Intent when the user lookup
					// succeeds; this screen is finished after the account switcher starts.
					Intent it = new Intent(AppliAirCleanerActivity.this, SwitchAccountActivity.class);
					UserInfo user = CLib.UserLookup(handle);
					if(user != null)
					{
						it.putExtra("handle", handle);
						it.putExtra("username", user.username);
					}
					startActivity(it);
					finish();
				}else if (item.equals(getString(R.string.system_settings))) {//系统配置
		        	Intent it = new Intent(AppliAirCleanerActivity.this, SystemSettingsActivity.class);
		    		it.putExtra("handle", handle);
		    		startActivity(it);
				}else if(item.equals(getString(R.string.more_secrety))){
					// Re-reads the device so login_type and net_type are current; an offline
					// device only gets a toast. LT_UNBIND and LT_NORMAL go to the bind tip screen
					// with the login type, LT_BIND goes to the bind tab screen, and any other type
					// does nothing.
					dev = CLib.DevLookup(handle);
					if (dev != null)
					{
						int login_type = dev.login_type;
						int net_type = dev.net_type;
						if(net_type == DevInfo.NT_DEVICE_OFFLINE){
							AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.sys_dev_off_line));
						}else{
							Log.BindPhone.i(String.format("登陆类型： login_type=%d, net_type=%d", login_type, dev.net_type));
							if(login_type == DevInfo.LT_UNBIND || login_type == DevInfo.LT_NORMAL){
								Intent it = new Intent(AppliAirCleanerActivity.this, BindPhoneTipActivity.class);
								it.putExtra("handle", handle);
								it.putExtra("login_type", login_type);
								AppliAirCleanerActivity.this.startActivity(it);
							}else if(login_type == DevInfo.LT_BIND){
								Intent it = new Intent(AppliAirCleanerActivity.this, BindPhoneTabActivity.class);
								it.putExtra("handle", handle);
								AppliAirCleanerActivity.this.startActivity(it);
							}
						}
					}
				}else if (item.equals(getString(R.string.phone_main_title))) {//手机绑定
					// Sets the shared BaseActivity flag and closes this screen, so the screen
					// returned to can act on it.
					BaseActivity.showBindTip = true;
					AppliAirCleanerActivity.this.finish();
				}
			}
		});		
	}
	
	/**
	 * Tapping the timer description opens the same chooser as the timer button.
	 */
	@OnClick(R.id.timer_info)
	public void onCllickTimer(View v)
	{
		showTimerChooser();
	}

	/**
	 * Toggles between the main content plus operation area and the no-content panel. The title is
	 * only applied when showing the panel and when it is non-null.
	 */
	private void showLayoutNoContent(boolean isShow,String title){
		if (isShow) {
			view_main_content.setVisibility(View.GONE);
			view_oper.setVisibility(View.GONE);
			view_no_content.setVisibility(View.VISIBLE);
			if(title != null)
				txt_oncontent_desp.setText(title);
		}else {
			view_oper.setVisibility(View.VISIBLE);
			view_main_content.setVisibility(View.VISIBLE);
			view_no_content.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on create and again on callback event 4. Only a device whose sub_type is 51 is handled;
	 * online shows the controls, offline shows the no-content panel with the offline text. The
	 * views are only filled when the device carries an aircleaner object.
	 */
	private void initData() {
		dev  = CLib.DevLookup(handle);
		if (dev != null && dev.sub_type == 51) {
			if (dev.is_online) {
				showLayoutNoContent(false, getString(R.string.sys_dev_offline));
			}else {
				showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			}
			aircleaner = dev.aircleaner;
			if (null != aircleaner) {
				setWorkingState(aircleaner.onoff);
				setCenterData();//设置中央区域数据
				setLeftSmallSquare();//设置左边小方块数据
				setRightSmallSquare();//设置右边小方块数据
				setOperBtnState();//设置下方操作区按钮状态 
			}
		}
	}
	
	private void setWorkingState(boolean is_work){
		if(is_work){
			onWork();
		}else {
			onStandby();
		}
	}
	
	/**
	 * A timer of 0 hides the description with INVISIBLE, which keeps its space in the layout.
	 * Otherwise the formatted duration gets the turn-off suffix while running and the turn-on
	 * suffix while on standby.
	 */
	private void setCenterData(){
		txt_center_desp.setText(getString(R.string.appli_aircleaner_center_desp));
		txt_center_num.setText(aircleaner.pm25+"");
		txt_center_num_unit.setText(getString(R.string.appli_aircleaner_center_unit));
		txt_now_w.setText(aircleaner.power+"W");
		if (aircleaner.timer == 0) {
			txt_timer_desp.setVisibility(View.INVISIBLE);
		}else {
			txt_timer_desp.setVisibility(View.VISIBLE);
			if (aircleaner.onoff) {
				txt_timer_desp.setText(TimeUtils.durationFormat(this, aircleaner.timer, true)+getString(R.string.appli_timer_off));
			}else {
				txt_timer_desp.setText(TimeUtils.durationFormat(this, aircleaner.timer, true)+getString(R.string.appli_timer_on));
			}
		}
	}
	
	/**
	 * temp is divided by 10 with integer division before being shown and graded. Example: temp 235
	 * gives 23, which is at most 25, so level 2 and the default tile background; 195 gives 19,
	 * level 1 (cold); 260 gives 26, level 3 (hot).
	 */
	private void setLeftSmallSquare(){
		int temper = aircleaner.temp/10;
		int temper_level;
		if (temper<20) {
			temper_level = 1;
		}else if(temper <=25){
			temper_level = 2;
		}else{
			temper_level = 3;
		}
		view_left.setBackgroundResource(getSamllSquareBg(temper_level));
		txt_small_left_desp.setText(getString(R.string.appli_aircleaner_temper_desp));
		txt_small_left_num.setText(temper+"");
		txt_small_left_unit.setText(getString(R.string.appli_aircleaner_temper_unit));
	}
	/**
	 * Humidity is shown as is and graded below 40 as level 1, below 70 as level 2, else level 3.
	 * Example: rh 55 is not under 40 but is under 70, so level 2.
	 */
	private void setRightSmallSquare(){
		int humidity;
		if (aircleaner.rh <40) {
            humidity = 1;
        } else if (aircleaner.rh <70) {
        	humidity = 2;
        } else {
        	humidity = 3;
        }
		view_right.setBackgroundResource(getSamllSquareBg(humidity));
		txt_small_right_desp.setText(getString(R.string.appli_aircleaner_weet_desp));
		txt_small_right_num.setText(aircleaner.rh+"");
		txt_small_right_unit.setText(getString(R.string.appli_aircleaner_weet_unit));
	}
	
	/**
	 * Redraws the bottom row from the snapshot; the timer button only gets its fixed label.
	 */
	private void setOperBtnState(){
		setTimerState();
		setWindState(aircleaner.speed);//出风模式
		setUltrState(aircleaner.ultra);//紫外线
		setAnionState(aircleaner.anion);//负离子 
	}

	/**
	 * Sends the power command and switches the views to working at once. aircleaner.onoff is not
	 * changed here, so the already-on check keeps reading the old value until initData loads a new
	 * snapshot.
	 */
	@OnClick({R.id.butt_power_on})
	public void onClickPowerOn(View v){
		if (aircleaner != null) {
			if (!aircleaner.onoff) {
				CLib.ClSetAirCleanerOnOff(handle, true);
				onWork();
			}else {
				AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_on_already));
			}
		}
	}
	
	@OnClick({R.id.butt_power_off})
	public void onClickPowerOff(View v){
		if (aircleaner != null) {
			if (aircleaner.onoff) {
				CLib.ClSetAirCleanerOnOff(handle, false);
				onStandby();
			}else {
				AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_off_already));
			}
		}
	}
	
	@OnClick({R.id.button_timer})
	public void onClickBtnTimer(View v){
		showTimerChooser();
	}
	
	/**
	 * speed is stored as 2..4 and the dialog lists low, mid and high at indexes 0..2, so 2 is
	 * subtracted to preselect. Example: speed 3 preselects index 1, mid.
	 */
	@OnClick({R.id.button_wind})
	public void onClickBtnWind(View v){
		if (aircleaner != null) {
			if (aircleaner != null && !aircleaner.onoff) {
				AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_on_first));
			}else {
				showWindSetDialg(aircleaner.speed-2);
			}
		}
	}
	
	@OnClick({R.id.button_ultraviolet})
	public void onClickBtnUltr(View v){
		if (aircleaner != null) {
			if(aircleaner != null && !aircleaner.onoff){
				AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_on_first));
			}else {
				// Sends the opposite of the current flag and draws that state. The snapshot flag
				// itself is left unchanged, so each tap before a reload computes from the same old
				// value.
				CLib.ClSetAirCleanerUltra(handle, aircleaner.ultra ? false:true);
				setUltrState(aircleaner.ultra ? false:true);
			}
		}
	}
	
	@OnClick({R.id.button_anion})
	public void onClickBtnAnion(View v){
		if (aircleaner != null) {
			if (aircleaner != null && !aircleaner.onoff) {
				AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_on_first));
			}else {
				// Same toggle pattern as the ultraviolet button: command and view use the negated
				// snapshot flag, which itself stays unchanged.
				CLib.ClSetAirCleanerAnion(handle, aircleaner.anion ? false:true);
				setAnionState(aircleaner.anion? false:true);
			}
		}
	}
	
	/**
	 * Sets the working background, icon and text, and makes the wind, ultraviolet and anion
	 * buttons clickable.
	 */
	public void onWork(){
		view_center_main.setBackgroundResource(R.drawable.device_application_middle_air_bg);
		img_state.setImageResource(R.drawable.plug_work);
		txt_state.setText(getString(R.string.appli_state_working));
		
		btn_wind.setClickable(true);
		btn_ultr.setClickable(true);
		btn_anion.setClickable(true);
	}
	
	/**
	 * Sets the standby background, icon and text only; button clickability is left as it was.
	 */
	private void onStandby(){
		view_center_main.setBackgroundResource(R.drawable.device_application_middle_air_standby_bg);
		img_state.setImageResource(R.drawable.plug_rest);
		txt_state.setText(getString(R.string.appli_state_standby));
	}
	
	/**
	 * Maps tile level 1, 2 or 3 to the cold, default or hot background; any other level returns 0.
	 * Both callers only produce 1 to 3.
	 */
	private int getSamllSquareBg(int level){
		int ret = 0;
		switch (level) {
		case 1:
			ret = R.drawable.device_application_little_cold_bg;
			break;
		case 2:
			ret = R.drawable.device_application_little_default_bg;
			break;
		case 3:
			ret = R.drawable.device_application_little_hot_bg;
			break;

		default:
			break;
		}		
		return ret;
	}
	
	private void setTimerState(){
		txt_timer.setText(getString(R.string.appli_timer));
	}
	
	
	/**
	 * Accepts the stored speed values 2, 3 and 4; any other value leaves the wind label unchanged.
	 */
	public void setWindState(int wind_level){
		switch (wind_level) {
		case 2:
			txt_wind.setText(getString(R.string.appli_aircleaner_wind)+getString(R.string.appli_wind_low));
			break;
		case 3:
			txt_wind.setText(getString(R.string.appli_aircleaner_wind)+getString(R.string.appli_wind_mid));
			break;
		case 4:
			txt_wind.setText(getString(R.string.appli_aircleaner_wind)+getString(R.string.appli_wind_hi));
			break;

		default:
			break;
		}
	}
	
	/**
	 * Takes a dialog index of 0..2. The choice is turned back into a speed by adding 2, so index 2
	 * (high) sends speed 4; the label is updated before the command is sent.
	 */
	private void showWindSetDialg(int wind_level){//设置出风模式
		String[] items = { getString(R.string.appli_wind_low), getString(R.string.appli_wind_mid), getString(R.string.appli_wind_hi)};
		new CustomDialog(this).setTitle(getString(R.string.appli_wind_title)).
		setCancelable(true).
		setSingleChoiceItems(items, wind_level, new CustomDialogInterface.OnClickListener() {
			
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				AlertToast.showAlert(AppliAirCleanerActivity.this, item);
				int set_wind = which+2;
				setWindState(set_wind);
				CLib.ClSetAirCleanerSpeed(handle, set_wind);
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	public void setUltrState(boolean is_on){
		if (is_on) {
			btn_ultr.setBackgroundResource(R.drawable.controls_ultraviolet_on_selector);
			txt_ultr.setText(getString(R.string.appli_aircleaner_ultr)+getString(R.string.appli_on));
		}else {
			btn_ultr.setBackgroundResource(R.drawable.controls_ultraviolet_off_selector);
			txt_ultr.setText(getString(R.string.appli_aircleaner_ultr)+getString(R.string.appli_off));
		}
	}
	
	public void setAnionState(boolean is_on){
		if (is_on) {
			btn_anion.setBackgroundResource(R.drawable.controls_anion_on_selector);
			txt_anion.setText(getString(R.string.appli_aircleaner_anion)+getString(R.string.appli_on));
		}else {
			btn_anion.setBackgroundResource(R.drawable.controls_anion_off_selector);
			txt_anion.setText(getString(R.string.appli_aircleaner_anion)+getString(R.string.appli_off));
		}
	}
	

	
	
	
	/*定时器*/
	private void showTimerChooser()
	{
	    // The layout holds three wheels; the description and minutes wheels are hidden, leaving
	    // one non-cyclic wheel from 0 to 24 labelled with the timer unit.
	    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.plug_time_layout, null);
	    WheelView desp = (WheelView) ViewUtils.findViewById(this,view, R.id.desp);
	    desp.setVisibility(View.GONE);
	    final WheelView wheel_time = (WheelView) ViewUtils.findViewById(this,view, R.id.hour);
	    wheel_time.setAdapter(new NumericWheelAdapter(0, 24));
	    wheel_time.setLabel(getString(R.string.appli_timer_unit));
        wheel_time.setCyclic(false);

        WheelView mins = (WheelView) ViewUtils.findViewById(this,view, R.id.mins);
        mins.setVisibility(View.GONE);
        addChangingListener(wheel_time, getString(R.string.appli_timer_unit));
        new CustomDialog(this).setTitle(getString(R.string.appli_timer_title))
                .setView(view)
                .setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
						// The toast reads the wheel through getCurrentItem, while the command
						// below reads the currentItem field.
						AlertToast.showAlert(AppliAirCleanerActivity.this.getBaseContext(),wheel_time.getCurrentItem()+getString(R.string.appli_timer_unit));
						if (aircleaner == null) {
							dialog.dismiss();
						}else {
							// The chosen wheel value is multiplied by 60 before sending. Example:
							// picking 3 sends 180. With no snapshot loaded the dialog just closes.
							CLib.ClSetAirCleanerTimer(handle, wheel_time.currentItem*60);
							dialog.dismiss();
						}
					}				
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	private void addChangingListener(final WheelView wheel, final String label) {
    }

	
	/**
	 * The base class handles the event first. Codes 1001 to 1012 only show a toast for success or
	 * failure, mostly tied to power, wind, timer, ultraviolet or anion. Code 4 reloads all screen
	 * data through initData. Other codes get no extra handling here.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle){
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 1001:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.common_success));		
			break;
		case 1002:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.common_fail));
			break;
		case 1003:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_power_ok));
			break;
		case 1004:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_wind_ok));
			break;
		case 1005:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_timer_ok));
			break;
		case 1006:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_ultr_ok));
			break;
		case 1007:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_anion_ok));
			break;
		case 1008:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_power_fail));
			break;
		case 1009:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_wind_fail));
			break;
		case 1010:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_timer_fail));
			break;
		case 1011:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_ultr_fail));
			break;
		case 1012:
			AlertToast.showAlert(AppliAirCleanerActivity.this, getString(R.string.appli_info_anion_fail));
			break;
		case 4:
			initData();
			break;
		}
	}
	
}
