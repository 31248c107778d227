/*
 * Animates the two halves of a radio-controlled curtain between closed (0) and open (MAX_OFFSET)
 * and sends open, stop and close keys to the device. getEqData reads the device's position
 * (group_state) and full-travel time (group_num). Event 626 runs refreshFSM, which estimates the
 * current position from elapsed time and chooses the next animation. moveCurtain clamps positions
 * and plays the translations. The first timed move schedules a recheck five seconds later against
 * the position read at page load.
 */
package com.galmevo.smarthome;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.view.AlertToast;

public class EquipControlCurtainRFActivity extends BaseActivity{
	
	@ViewInject(R.id.imageView_curtain_bg)
	ImageView img_bg;
	@ViewInject(R.id.imageView_curtain_left)
	ImageView img_bg_left;
	@ViewInject(R.id.imageView_curtain_right)
	ImageView img_bg_right;
	
	/**
	 * Each key handler stores key_id before sending, because refreshFSM reads it on event 626 to
	 * pick the next state.
	 */
	@OnClick(R.id.RelativeLayout_curtain_open)
	public void ClickOpen(View v) {	
		key_id = Key.KEY_ID_CURTAIN_OPEN;
		CLib.onClickCtrl(this,eq_handle,Key.KEY_ID_CURTAIN_OPEN);
	}
	
	@OnClick(R.id.RelativeLayout_curtain_stop)
	public void ClickStop(View v) {
		key_id = Key.KEY_ID_CURTAIN_STOP;	
		CLib.onClickCtrl(this,eq_handle,Key.KEY_ID_CURTAIN_STOP);
	}
	
	@OnClick(R.id.RelativeLayout_curtain_close)
	public void ClickClose(View v) {
		key_id = Key.KEY_ID_CURTAIN_CLOSE;	
		CLib.onClickCtrl(this,eq_handle,Key.KEY_ID_CURTAIN_CLOSE);
	}
	
	@ViewInject(R.id.RelativeLayout_curtain_open)
	View view_open;
	@ViewInject(R.id.RelativeLayout_curtain_stop)
	View view_stop;
	@ViewInject(R.id.RelativeLayout_curtain_close)
	View view_close;
	@ViewInject(R.id.text_curtain_open)
	TextView txt_open;
	@ViewInject(R.id.text_curtain_stop)
	TextView txt_stop;
	@ViewInject(R.id.text_curtain_close)
	TextView txt_close;
	
	private Bundle Extras;
	private int eq_handle =0;
	private Equipment eq=null;
	

	/**
	 * Stays 0 until getEqData succeeds, so refreshFSM matches no case before the first read.
	 */
	private int status = 0;
	private final int STOP=1;
	private final int OPENING=2;
	private final int CLOSING=3;
	public static final int MAX_OFFSET=100;
	/**
	 * Position from the first read; the recheck compares against it, and a value above MAX_OFFSET
	 * stops refreshFSM from animating.
	 */
	private int first_offset =0;
	/**
	 * Seconds for full travel, since moveCurtain multiplies it by 1000 for durations; 0 disables
	 * the state machine.
	 */
	private int open_all_time = 0;
	
	/**
	 * Set once by the delayed runnable and never cleared, so every later getEqData, including from
	 * onStart, takes the recheck branch.
	 */
	private boolean start_control_timer = false;
	private boolean isFirstCheck = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_control_curtain_rf);
		Extras=getIntent().getExtras();
		if(Extras!=null)
		{			
		    eq_handle=Extras.getInt("eq_handle",0);
		}
		initViews();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		getEqData();		
	}
	
	private void initViews(){
		view_open.setBackgroundResource(R.drawable.broad_btn_circle_learned_selector);
		txt_open.setTextColor(getResources().getColor(R.color.main_color));
		view_stop.setBackgroundResource(R.drawable.broad_btn_circle_learned_selector);
		txt_stop.setTextColor(getResources().getColor(R.color.main_color));
		view_close.setBackgroundResource(R.drawable.broad_btn_circle_learned_selector);
		txt_close.setTextColor(getResources().getColor(R.color.main_color));
	}
	
	private void getEqData() {
		eq =(Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq==null) {
			AlertToast.showAlert(this,getString(R.string.common_err));
		}else {
			setTitle(eq.name);
			dur_offset = eq.group_state;
			open_all_time = eq.group_num;
			// An unchanged reported position after the wait shows the eq_curtain_rf_return toast
			// and snaps both panels to 0 at once.
			if (start_control_timer) {
				if (first_offset == dur_offset) {
					AlertToast.showAlert(this,getString(R.string.eq_curtain_rf_return));
					moveCurtain(0,0,true);
				}
			}else {
				// First read: seed both offsets from the device and jump the panels there with a
				// 20 ms animation.
				first_offset = dur_offset;
				moveCurtain(last_offset,dur_offset,true);
				status = STOP;
				last_offset = dur_offset;
			}	
		}
	}
	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 626:
			refreshFSM();
			break;
		case 627:
			AlertToast.showAlert(this,getString(R.string.eq_ctrl_fail));
			break;
		default:
			break;
		}
	}
	
	private int key_id;
	private int last_offset =0;
	private int dur_offset =0;
	private long begin_time = 0;
	private void refreshFSM() {
		if (first_offset > MAX_OFFSET) {
			if(isFirstCheck){
				AlertToast.showAlert(this,getString(R.string.eq_curtain_rf_check_before));
				isFirstCheck = false;
			}
		}else if (open_all_time!=0) {
			switch (status) {
			case STOP:
				// From STOP, close starts closing unless already at 0; any other non-stop key
				// counts as open unless already at MAX_OFFSET.
				if (key_id != Key.KEY_ID_CURTAIN_STOP) {
					if (key_id == Key.KEY_ID_CURTAIN_CLOSE) {
						if (last_offset != 0) {
							moveCurtain(last_offset,0,false);
							begin_time = System.currentTimeMillis();
							status = CLOSING;
						}
					}else {
						if (last_offset < MAX_OFFSET) {
							moveCurtain(last_offset,MAX_OFFSET,false);
							begin_time = System.currentTimeMillis();
							status = OPENING;
						}
					}
				}
				break;
			case OPENING:
				// Elapsed ms divided by open_all_time*10 gives travelled units: with 20 s full
				// travel, each unit takes 200 ms, so 4000 ms gives 20. begin_time is reset so the
				// next event counts only new time.
				dur_offset =  (int) ((System.currentTimeMillis() - begin_time) / (open_all_time * 10));
				last_offset += dur_offset;
				if (last_offset >= MAX_OFFSET) {
					last_offset = MAX_OFFSET;
				}
				begin_time = System.currentTimeMillis();
				if (key_id == Key.KEY_ID_CURTAIN_STOP) {
					// Stop replays a 20 ms zero-length move at the estimate, replacing the running
					// animation; a repeated open key only updates the estimate.
					moveCurtain(last_offset,last_offset,true);
					status = STOP;
				}else if (key_id == Key.KEY_ID_CURTAIN_CLOSE) {
					moveCurtain(last_offset,last_offset,true);
					moveCurtain(last_offset,0,false);
					status = CLOSING;
				}
				break;
			case CLOSING:
				// Same estimate subtracted and clamped at 0; any key other than stop or close
				// reverses toward open.
				dur_offset =  (int) ((System.currentTimeMillis() - begin_time) / (open_all_time * 10));
				last_offset -= dur_offset;
				if (last_offset < 0) {
					last_offset = 0;
				}
				begin_time = System.currentTimeMillis();
				if (key_id == Key.KEY_ID_CURTAIN_STOP) {
					moveCurtain(last_offset,last_offset,true);
					status = STOP;
				}else if (key_id != Key.KEY_ID_CURTAIN_CLOSE) {
					moveCurtain(last_offset,last_offset,true);
					moveCurtain(last_offset,MAX_OFFSET,false);
					status = OPENING;
				}
				break;
			default:
				break;
			}
		}
		
	}

	
	protected void moveCurtain(int temp_index,int cur_index,boolean isFirstShowAnim) {
		
		// Only a timed move made before the recheck posts the runnable, and each such move posts
		// its own.
		if (!start_control_timer) {
			if (!isFirstShowAnim) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						start_control_timer = true;
						getEqData();
					}

				}, 5000);
			}
		}
		
		
		if (temp_index > MAX_OFFSET) {
			temp_index = MAX_OFFSET;
		}else if (temp_index < 0) {
			temp_index = 0;
		}
		
		if (cur_index > MAX_OFFSET) {
			cur_index = MAX_OFFSET;
		}else if (cur_index < 0) {
			cur_index = 0;
		}
		// Offsets become fractions of each panel's width; the left panel slides left and the right
		// panel slides right by that fraction.
		float start_offset = temp_index / 100f;
		float cur_offset = cur_index / 100f;
		AnimationSet anim = new AnimationSet(true);
		AnimationSet anim1 = new AnimationSet(true);
		// 位移动画：需要指定从什么位置移动到什么位置
		// 分别是Xfrom，Xto，Yfrom，Yto 
		TranslateAnimation mytranslateanim = new TranslateAnimation
		            (Animation.RELATIVE_TO_SELF, -start_offset, Animation.RELATIVE_TO_SELF,  
		            -cur_offset, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);  
		TranslateAnimation mytranslateanim1 = new TranslateAnimation
        (Animation.RELATIVE_TO_SELF, start_offset, Animation.RELATIVE_TO_SELF,  
        		cur_offset, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);  
		
		if (isFirstShowAnim) {
			mytranslateanim.setDuration(20);//设置动画持续时间
			mytranslateanim1.setDuration(20);//设置动画持续时间
		}else {
			// Under 5 s a flat 5000 ms is used; otherwise duration scales with distance, e.g. 20 s
			// from 30 to 100 gives 20*0.7*1000 = 14000 ms.
			if (open_all_time < 5) {
				mytranslateanim.setDuration(5000);
				mytranslateanim1.setDuration(5000);
			}else {
				float d_offset = Math.abs(cur_offset - start_offset);
				mytranslateanim.setDuration((long) (open_all_time * d_offset*1000));//设置动画持续时间
				mytranslateanim1.setDuration((long) (open_all_time * d_offset*1000));//设置动画持续时间
			}
		}
		
		// setFillAfter holds each panel at its end position, which the next move's start offset
		// assumes.
		anim.addAnimation(mytranslateanim);
		anim.setFillAfter(true);  
		anim1.addAnimation(mytranslateanim1);
		anim1.setFillAfter(true);  
		//用ImageView的startAnimation方法加载上面设置的动画效果；
		img_bg_left.startAnimation(anim);
		img_bg_right.startAnimation(anim1);
	}
	
}
