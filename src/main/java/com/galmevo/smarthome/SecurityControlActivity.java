/*
 * Shows and edits the alarm settings of one security equipment: the push and SMS switches, the
 * alarm text, the linked scene, the sound-light and phone counts, and the alarm key. onCreate
 * reads handle and eq_handle from the extras. onStart and event 606 call getAlarmInfor, which
 * looks up the equipment by handle, takes its alarm_info and the device's scenes, and then calls
 * setViews to fill the screen. Each click handler first runs DevInfo.checkLoginType, then either
 * calls a CLib setter and toasts the result, or opens another activity with handle and eq_handle.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AlarmInfo;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.Scene;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextWatcher;

public class SecurityControlActivity extends BaseActivity {
	
	/**
	 * Device looked up by handle; while it is null the SMS log line prints 0 for the serial number
	 * and scenes is not assigned.
	 */
	DevInfo dev;
	private Scene scenes[];
	private AlarmInfo alarm_infor;
	private Equipment equipment;
	private Bundle Extras;
	private int handle = 0;
	private int scene_id = 0;
	private int eq_handle = 0;
	
	@ViewInject(R.id.line_link_scene)				LinearLayout line_link_scene;
	@ViewInject(R.id.edit_sms)						TextView edit_sms;
	@ViewInject(R.id.text_linkd_scene)				TextView text_linkd_scene;
	@ViewInject(R.id.imageView_safe_icon)			ImageView img_icon;
	@ViewInject(R.id.text_safepage_pushswitch)		TextView txt_push;
	@ViewInject(R.id.text_safepage_alert)			TextView txt_learn;
	@ViewInject(R.id.text_safepage_alert)			TextView text_safepage_alert;
	@ViewInject(R.id.text_sound_light)				TextView text_sound_light;
	@ViewInject(R.id.btn_learn)						Button btn_learn;
	@ViewInject(R.id.text_link_ph_number)			TextView text_link_ph_number;
	@ViewInject(R.id.RelativeLayout_pagestylesafe_push_switch)	View view_push_switch;
	@ViewInject(R.id.RelativeLayout_pagestylesafe_info_switch)	View view_push_sms;
	@ViewInject(R.id.RelativeLayout_pagestylesafe_info_alert)	View view_learn;
	@ViewInject(R.id.check_safe_pushswitch)			CheckBox check_safe_pushswitch;
	@ViewInject(R.id.check_safe_slipswitch)			CheckBox check_safe_slipswitch;
	
	/**
	 * 开启或者关闭报警短信
	 */
	@OnClick(R.id.RelativeLayout_pagestylesafe_info_switch)
	public void enableMsg( View v){
		// When the login check fails, the checkbox is inverted; otherwise its current state is
		// sent to ClEqEnableAlarmSms.
		if(!DevInfo.checkLoginType(handle,SecurityControlActivity.this,getBaseContext())){
			check_safe_slipswitch.setChecked(!check_safe_slipswitch.isChecked() );
		}else{
			int ret = CLib.ClEqEnableAlarmSms(eq_handle, check_safe_slipswitch.isChecked() );
			Log.CLib.i(String.format("设置短信开关, ret=%d, sn=%d", ret, dev != null ? dev.sn : 0));
			if(ret != 0)
				AlertToast.showAlert(SecurityControlActivity.this, getString( R.string.common_fail));
			else{
				// Enabling SMS also ticks the push checkbox, on screen only; no push call is made
				// here.
				if(check_safe_slipswitch.isChecked())
					check_safe_pushswitch.setChecked(true);
				AlertToast.showAlert(SecurityControlActivity.this, getString( R.string.common_success));
			}
		}
	}
	
	/**
	 * 开启或者关闭报警推送
	 */
	@OnClick(R.id.RelativeLayout_pagestylesafe_push_switch)
	public void enableAlarm( View v){
		if(!DevInfo.checkLoginType(handle,SecurityControlActivity.this,getBaseContext())){
			check_safe_pushswitch.setChecked(!check_safe_pushswitch.isChecked() );
		}else{
			int ret = CLib.ClEqEnableAlarmPush(eq_handle, check_safe_pushswitch.isChecked() );
			Log.CLib.i(String.format("设置报警推送, ret=%d, eq_handle=%d", ret, eq_handle));
			if(ret != 0)
				AlertToast.showAlert(SecurityControlActivity.this, getString( R.string.common_fail));
			else{
				// Disabling push also unticks the SMS checkbox, again only on screen, so the two
				// switches never show SMS on with push off after a successful call.
				if(!check_safe_pushswitch.isChecked())
					check_safe_slipswitch.setChecked(false);
				AlertToast.showAlert(SecurityControlActivity.this, getString( R.string.common_success));
			}
		}
	}
	
	
	/**
	 * 报警短信保存
	 */
	@OnClick(R.id.RelativeLayout_pagestylesafe_sms_save)
	public void saveMsg(View v){
		if(!DevInfo.checkLoginType(handle,SecurityControlActivity.this,getBaseContext())){
			
		}else{
			String alarm_msg_tex = edit_sms.getText().toString();
			// Blank or whitespace-only text is rejected before any library call; otherwise the
			// text is sent untrimmed.
			if( alarm_msg_tex.trim().equals("")){
				AlertToast.showAlert(SecurityControlActivity.this, getString(R.string.alarm_null_msg));
			}else{
				int ret = CLib.ClEqSetAlarmMsg(eq_handle, alarm_msg_tex);
				if( ret!=0 )
					AlertToast.showAlert(SecurityControlActivity.this, getString( R.string.common_fail));
				else
					AlertToast.showAlert(SecurityControlActivity.this, getString( R.string.common_success));
			}
		}
	}
	
	/**
	 * 跳转到短信链接页面
	 */
	@OnClick(R.id.btn_link_number)
	public void onClickLinkPhoneNum(View v){
		if(DevInfo.checkLoginType(handle,SecurityControlActivity.this,getBaseContext())){
			Intent it = new Intent(SecurityControlActivity.this, SecurityLinkPhoneNum.class);
			Bundle b = new Bundle();
			b.putInt("handle", handle);
			b.putInt("eq_handle", eq_handle);
			it.putExtras(b);
			startActivity(it);
	    }
	}
	
	@OnClick(R.id.btn_learn)
	public void onClickLearn(View v){
		if(DevInfo.checkLoginType(handle, SecurityControlActivity.this, getBaseContext())){
			// The key gets the fixed alarm key id and the equipment name. When no equipment is
			// loaded a null key is passed, so KeyLearn shows the loading message instead of
			// opening the learn screen.
			Key alarm_key = new Key();
			// 报警按键ID
			alarm_key.key_id = Key.KEY_ID_ALARM;
			alarm_key.name = equipment == null ? null : equipment.name;
			KeyLearn(equipment == null ? null : alarm_key);
		}
	}
	
	/**
	 * 进入学习界面
	 */
	private void KeyLearn(Key data ){
		if(data == null){
			AlertToast.showAlert(this, getString( R.string.common_load_data));
		}else{
			Intent intent = new Intent();
	        Bundle bundle = new Bundle();
	        
	        bundle.putString("key_name", data.name);
	        bundle.putInt("key_id", data.key_id);
	        bundle.putInt("eq_handle", eq_handle);
	        bundle.putInt("handle", handle);
	        bundle.putInt("learn_mode", 4);
			intent.setClass(this, EquipLearnActivity.class);
	        intent.putExtras(bundle);
	        startActivity(intent);
		}
	}
	
	/**
	 * 跳转到关联列表页面
	 */
	@OnClick(R.id.RelativeLayout_pagestylesafe_child_linkscene)
	public void linkScenePage(View v){
		if( DevInfo.checkLoginType(handle,SecurityControlActivity.this,getBaseContext())){
			Intent it = new Intent(SecurityControlActivity.this,SecuritySLListActivity.class);
			Bundle b = new Bundle();
			b.putInt("handle", handle);
			b.putInt("eq_handle", eq_handle);
			it.putExtras(b);
			startActivity(it);
        }		
	}
	
	/**
	 * 跳转到场景管理页面
	 */
	@OnClick(R.id.RelativeLayout_pagestylesafe_children_page)
	public void linkSoundLightPage(View v){
		if( DevInfo.checkLoginType(handle,SecurityControlActivity.this,getBaseContext())){
			Intent it = new Intent(SecurityControlActivity.this,SecurityLinkScene.class);
			Bundle b = new Bundle();
			b.putInt("handle", handle);
			b.putInt("eq_handle", eq_handle);
			it.putExtras(b);
			startActivity(it);
        }		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_control_security);
	    Extras = getIntent().getExtras();
	    if(Extras != null){
	    	handle = Extras.getInt("handle",0);
	    	eq_handle = Extras.getInt("eq_handle",0);
	    	// An is_rf_eq value of 1 hides the view_learn row; any other value or a missing extra
	    	// leaves it shown.
	    	int is_rf_eq = Extras.getInt("is_rf_eq",0);
	    	if( is_rf_eq == 1){
	    		view_learn.setVisibility(View.GONE);
	    	}
	    }
		edit_sms.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_alarm_msg_len));
	    
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every start, so changes made in the sub-pages opened from here show when the
		// user returns.
		getAlarmInfor();
	}
	
	private void getAlarmInfor(){
		// A missing equipment and a missing alarm_info both show the not-found toast and leave the
		// views unchanged.
		equipment = (Equipment)CLib.ObjLookupByHandle(eq_handle);
		
		if(equipment == null){
			AlertToast.showAlert(this, getString(R.string.alarm_not_found));			
		}else {
			img_icon.setImageResource(Equipment.getEqImg(equipment.dev_type));
			setTitle(equipment.name);
			alarm_infor = equipment.alarm_info;
			if(alarm_infor == null){
				AlertToast.showAlert(this, getString(R.string.alarm_not_found));
			}else{
				
				dev = CLib.DevLookup(handle);
				if( dev != null){
					scenes = dev.scenes;
					// Devices without has_alarm_swich hide the SMS row and relabel the push row.
					if ( !dev.has_alarm_swich ){
						view_push_sms.setVisibility(View.GONE);
						txt_push.setText( getString(R.string.alarm_switch_old) );
					}
					
				}
				// Runs whether or not dev was found.
				setViews();
			}
		}
	}
	
	/**
	 * Reads alarm_infor and equipment without null checks, so it relies on getAlarmInfor having
	 * checked both before the call.
	 */
	public void setViews(){
		String link_scene_name = "";
		scene_id = alarm_infor.scene;
		// Scene 0 means no linked scene. Otherwise the name comes from the scene whose
		// scene_handle matches, and it stays empty, shown as 【】, when none matches.
		if(scene_id == 0){
			link_scene_name = getString(R.string.alarm_no_scene);
		}else {
			if ( scenes != null && scenes.length>0 ){
				int len = scenes.length;
				for ( int i=0 ;i<len; i++){
					if( scene_id == scenes[i].scene_handle){
						link_scene_name = scenes[i].scene_name;
						break;
					}	
				}	
			}
		}
		
		if (alarm_infor.isLearned){
			btn_learn.setText( getString(R.string.eq_security_code));
		}else{
			btn_learn.setText( getString(R.string.eq_security_code_learn));
			// An unlearned alarm key is also registered with ClKeyAdd under the equipment name
			// every time the views are filled.
			CLib.ClKeyAdd(eq_handle, Key.KEY_ID_ALARM, equipment.name );
		}
		text_linkd_scene.setText("【"+link_scene_name+"】");
		check_safe_pushswitch.setChecked(alarm_infor.push_enable);
		check_safe_slipswitch.setChecked(alarm_infor.sms_enable);
		// soundline_on 1 shows the count, or the none label when the count is 0. A value of 0
		// shows the off label, and any other value leaves the text unchanged.
		if( alarm_infor.soundline_on == 1){
			if( alarm_infor.soundline_num == 0)
				text_sound_light.setText(getString(R.string.alarm_sl_no));
			else
				text_sound_light.setText( getString(R.string.alarm_total).replace("XX", String.valueOf(alarm_infor.soundline_num)) );			
		}else if(alarm_infor.soundline_on == 0){
			text_sound_light.setText(getString(R.string.sys_dev_already_off));
		}
		int ph_num = alarm_infor.phone_num;
		// alarm_total contains XX, which is replaced by the count; with 3 phones the label shows 3
		// in place of XX.
		if(ph_num > 0){
			text_link_ph_number.setText(getString(R.string.alarm_total).replace("XX",String.valueOf(ph_num)));
		}else {
			text_link_ph_number.setText(getString(R.string.common_null));
		}
		String alarm_name = alarm_infor.alarm_msg.trim();
		
		// When the trimmed message equals the trimmed equipment name, the touched suffix is
		// appended to the raw message. An empty message leaves the field as it was.
		if(alarm_name != null && !alarm_name.equals("")){
			if(alarm_name.equals(equipment.name.trim())){
				edit_sms.setText(alarm_infor.alarm_msg+getString(R.string.alarm_touched));	
			}else{
				edit_sms.setText(alarm_infor.alarm_msg);
			}
		}
	}
	
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle){
		super.CallbackHandler(event, obj_handle, callback_handle);
		// Only event 606 reloads the alarm data; other events get only the base handler.
		switch(event){
		case 606:			
			getAlarmInfor();			
			break;
			
		default:
			break;
		}			
	}	

}
