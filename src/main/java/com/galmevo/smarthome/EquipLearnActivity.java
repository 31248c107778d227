/*
 * Runs the on-screen flow for teaching one key of an accessory a new code through CLib, in up to
 * three visual steps. onCreate reads the handles, key and learn mode from the intent and looks up
 * the equipment and board. onStart always shows step 1, and the start button registers the
 * callback and starts learning. From then on, each CLib event reaches CallbackHandler, which
 * reloads key_learn and either advances the screen to step 2 or 3, shows a toast, or closes the
 * activity. The tuning, pulse, try, save and stop buttons each send one CLib call, and their
 * outcomes come back as later events. onStop stops learning.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.KeyLearn;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;

public class EquipLearnActivity extends BaseActivity {

	@ViewInject(R.id.text_keylearn_desp1)
	TextView txtview_desp;

	@ViewInject(R.id.img_step2_img1)
	ImageView img_left;
	@ViewInject(R.id.img_step2_img2)
	ImageView img_middle;
	@ViewInject(R.id.img_step2_img3)
	ImageView img_right;

	@ViewInject(R.id.txt_tips)
	TextView txt_tips; // 提示语

	@ViewInject(R.id.RelativeLayout_learn_title_step1)
	View view_step1; // 第一个框体线条
	@ViewInject(R.id.txt_keylearn_title1)
	TextView txt_title1; // 第一个框体标题
	@ViewInject(R.id.img_learn1_ok)
	ImageView img_ok1;

	@ViewInject(R.id.RelativeLayout_learn_title_step2)
	View view_step2; // 第二个框体线条
	@ViewInject(R.id.txt_keylearn_title2)
	TextView txt_title2; // 第二个框体标题
	@ViewInject(R.id.img_learn2_ok)
	ImageView img_ok2;

	@ViewInject(R.id.RelativeLayout_learn_title_step3)
	View view_step3; // 第三个框体线条
	@ViewInject(R.id.txt_keylearn_title3)
	TextView txt_title3; // 第三个框体标题
	@ViewInject(R.id.img_learn3_ok)
	ImageView img_ok3;

	@ViewInject(R.id.rel_keylearn_time)
	View view_time; // 时间布局
	@ViewInject(R.id.text_keylearn_time)
	TextView txt_time;

	@ViewInject(R.id.btn_keylearn_start)
	Button btn_start; // 开始学习按钮
	@ViewInject(R.id.btn_keylearn_try)
	Button btn_try; // 尝试控制按钮
	@ViewInject(R.id.btn_keylearn_save)
	Button btn_save; // 保存按钮
	@ViewInject(R.id.btn_keylearn_stop)
	Button btn_stop; // 停止学习

	@ViewInject(R.id.btn_keylearn_tundown)
	Button btn_tundown; // 微调减按钮
	@ViewInject(R.id.btn_keylearn_pluse)
	Button btn_pulse; // 脉冲宽度切换按钮
	@ViewInject(R.id.btn_keylearn_tunup)
	Button btn_tunup; // 微调加按钮

	/**
	 * Passed as the first argument to every CLib key-learn call. It comes from the "handle" extra
	 * and stays 0 if the intent carried no extras.
	 */
	protected int user_handle; // 用户句柄
	/**
	 * Resolved to eq in onCreate, passed to ClKeyLearnStart, and forwarded to the air-conditioner
	 * edit screen after a save.
	 */
	protected int eq_handle; // 设备句柄
	private DevInfo dev; // 主板信息
	private Equipment eq; // 配件设备对象
	/**
	 * Only the values 1 to 4 are handled by the step screens: 1 is infrared, 2 and 3 are radio and
	 * 4 is an alarm signal. It defaults to 2 when the extra is absent.
	 */
	private int learn_mode; // 学习模式
	private int key_id; // 学习按键KeyId
	private String key_name; // 学习按键名称

	// KeyLearn可设置的几个属性值
	private int ajust_value = 0; // 微调步数
	/**
	 * Sent as the last argument to ClKeyLearnStart, and when it is 1 ClickStart also asks for code
	 * generation. showStep1UI sets it before the start button appears. Mode 2 never assigns it, so
	 * it keeps its initial 0 there.
	 */
	private int learn_code_by = 0; // 编码方式 (2个编码) 0-按时间编码; 1-按码长编码
	/**
	 * air_mode and air_temper are only carried through to the air-conditioner edit screen opened
	 * after a successful save.
	 */
	private int air_mode; // 模式
	private int air_temper; // 温度
	/**
	 * Reset to 0 when learning starts with time coding, and set to 2 by event 644. In mode 4, a
	 * save-success event closes the screen only once it holds 2.
	 */
	private int cutdown_time; // 接收到已经保存所用到的时间计数器

	/**
	 * Null until the first callback and replaced on every callback. The tuning and pulse handlers
	 * do nothing while it is null.
	 */
	private KeyLearn key_learn; // 当前学习状态

	/**
	 * Holds the step titles, indexed 0 to 2. The matching desp_array holds descriptions at 0 to 3,
	 * and step 3 picks index 2 or 3. Both are reloaded by every step screen from learn_mode.
	 */
	private String[] title_array; // 存放步骤标题的字符串数组
	private String[] desp_array; // 存放步骤标题下面显示的描述字符串数组

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.page_key_learn);

		// Without extras the fields keep their zero defaults, so the activity must not go on and
		// it closes below.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			user_handle = bundle.getInt("handle", 0);
			eq_handle = bundle.getInt("eq_handle", 0);
			key_id = bundle.getInt("key_id", 0);
			key_name = bundle.getString("key_name");
			learn_mode = bundle.getInt("learn_mode", 2);
			air_mode = bundle.getInt("air_mode", 0);
			air_temper = bundle.getInt("air_temper", 0);

			// The title is the localized prefix, then the key name, then a closing right double
			// quotation mark (U+201D).
			setTitle(getString(R.string.eq_learn_title1) + key_name + "\u201d");

			eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
			// dev can be null; the step screens then fall back to a generic device image.
			dev = CLib.DevLookup(user_handle);

		} else {
			setTitle(getString(R.string.eq_learn_title2));

			// Calling finish() inside onCreate makes Android skip onStart, so showStep1UI never
			// runs with the empty state.
			AlertToast.showAlert(this, getString(R.string.common_err_getdata));
			finish();
		}
	}

	@Override
	protected void onStart() {
		// Step 1 is rebuilt on every start. Coming back after onStop, which stopped learning,
		// therefore begins again from the first step.
		super.onStart();

		// 进入时显示步骤1主板内容
		showStep1UI();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 退出去时停止学习
		CLib.ClKeyLearnStop(user_handle);
	}

	// 清除所有UI显示
	private void clearUI() {
		// Resets everything to a baseline: the step frames, timer, buttons and tips are hidden,
		// and the three images are made visible. Each step screen then turns on only what it
		// needs. This also hides the tuning and pulse buttons that callbacks may have revealed.
		view_step1.setVisibility(View.GONE);
		view_step2.setVisibility(View.GONE);
		view_step3.setVisibility(View.GONE);

		view_time.setVisibility(View.GONE);

		img_left.setVisibility(View.VISIBLE);
		img_middle.setVisibility(View.VISIBLE);
		img_right.setVisibility(View.VISIBLE);

		btn_start.setVisibility(View.GONE);
		btn_try.setVisibility(View.GONE);
		btn_save.setVisibility(View.GONE);
		btn_stop.setVisibility(View.GONE);

		btn_tundown.setVisibility(View.GONE);
		btn_pulse.setVisibility(View.GONE);
		btn_tunup.setVisibility(View.GONE);

		txt_tips.setVisibility(View.GONE);
	}

	// 显示第一步UI
	private void showStep1UI() {
		clearUI();

		view_step1.setVisibility(View.VISIBLE);

		txt_title1.setVisibility(View.VISIBLE);
		img_ok1.setVisibility(View.GONE);

		// Each mode picks its own string arrays and images. Modes 2 to 4 hide the middle image, so
		// only the left and right pictures remain.
		switch (learn_mode) {

		case 1: {
			// 红外。两种编码： 按码长，按时间
			learn_code_by = 1;

			// Infrared is the only mode that shows all three images, arranged left, arrow, right,
			// plus a tip line.
			title_array = getResources().getStringArray(R.array.keylearn_infr_title);
			desp_array = getResources().getStringArray(R.array.keylearn_infr_desp);
			img_left.setImageResource(R.drawable.key_learn_dev_ir_set);
			img_middle.setImageResource(R.drawable.key_learn_arrow);
			img_right.setImageResource(R.drawable.key_learn_dev_ir_red);

			txt_tips.setVisibility(View.VISIBLE);
			txt_tips.setText(getString(R.string.keylearn_infr_tips1));
		}
			break;

		case 2: {
			// 射频。只有按时间一种编码
			title_array = getResources().getStringArray(R.array.keylearn_rfhost_title);
			desp_array = getResources().getStringArray(R.array.keylearn_rfhost_desp);
			img_left.setImageResource(R.drawable.key_learn_board);
			img_middle.setVisibility(View.GONE);
			// The board image depends on dev.sub_type when the board was found; otherwise a fixed
			// picture is used.
			if (dev != null)
				img_right.setImageResource(DevInfo.getDevImgLine(dev.sub_type));
			else
				img_right.setImageResource(R.drawable.key_lean_dev);
		}
			break;

		case 3: {
			// 射频。按键学习组合设备，2个编码： 按码长，按时间
			learn_code_by = 1;

			title_array = getResources().getStringArray(R.array.keylearn_rfgen_title);
			desp_array = getResources().getStringArray(R.array.keylearn_rfgen_desp);
			// The accessory picture is chosen from eq.dev_type, so this mode relies on eq having
			// been found in onCreate.
			img_left.setImageResource(Equipment.getEqLineImg(eq.dev_type));
			img_middle.setVisibility(View.GONE);
			if (dev != null)
				img_right.setImageResource(DevInfo.getDevImgLine(dev.sub_type));
			else
				img_right.setImageResource(R.drawable.key_lean_dev);
		}
			break;

		case 4: {
			// 学习报警信号。仅有按时间编码一种
			learn_code_by = 0;

			title_array = getResources().getStringArray(R.array.keylearn_alarm_title);
			desp_array = getResources().getStringArray(R.array.keylearn_alarm_desp);
			if (dev != null)
				img_right.setImageResource(DevInfo.getDevImgLine(dev.sub_type));
			else
				img_right.setImageResource(R.drawable.key_lean_dev);
			img_middle.setVisibility(View.GONE);
		}
			break;

		default:
			break;
		}

		// title_array and desp_array are filled only in cases 1 to 4, so learn_mode must be one of
		// those by this point.
		txt_title1.setTextColor(getResources().getColor(R.color.main_color));
		txt_title1.setText(title_array[0]);
		// 显示字符串
		txtview_desp.setText(desp_array[0]);

		// 显示开始学习按钮
		btn_start.setVisibility(View.VISIBLE);
	}

	// 显示第二步UI
	private void showStep2UI() {
		// Step 2 keeps step 1 visible with its tick shown and highlights the second title.
		clearUI();

		view_step1.setVisibility(View.VISIBLE);
		txt_title1.setVisibility(View.VISIBLE);
		img_ok1.setVisibility(View.VISIBLE);

		view_step2.setVisibility(View.VISIBLE);
		txt_title2.setVisibility(View.VISIBLE);
		img_ok2.setVisibility(View.GONE);

		switch (learn_mode) {

		case 1: {
			// 红外。两种编码： 按码长，按时间
			learn_code_by = 1;
			learn_code_by = 1;
			title_array = getResources().getStringArray(R.array.keylearn_infr_title);
			desp_array = getResources().getStringArray(R.array.keylearn_infr_desp);
			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(R.drawable.key_learn_dev_ir_bothlight);
			img_right.setVisibility(View.GONE);

			// Modes 1 and 3 let the user try and save the learned code here. Modes 2 and 4 instead
			// show the timer and stop button while the board listens.
			btn_save.setVisibility(View.VISIBLE);
			btn_try.setVisibility(View.VISIBLE);

			txt_tips.setVisibility(View.VISIBLE);
			txt_tips.setText(getString(R.string.keylearn_infr_tips2));
		}
			break;

		case 2: {
			// 射频。只有按时间一种编码
			title_array = getResources().getStringArray(R.array.keylearn_rfhost_title);
			desp_array = getResources().getStringArray(R.array.keylearn_rfhost_desp);
			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(R.drawable.key_learn_board_big);
			img_right.setVisibility(View.GONE);

			// The timer text itself is filled by the event 641 handler right after this method
			// returns.
			view_time.setVisibility(View.VISIBLE);
			btn_stop.setVisibility(View.VISIBLE);
		}
			break;

		case 3: {
			// 射频。按键学习组合设备，2个编码： 按码长，按时间
			learn_code_by = 1;

			title_array = getResources().getStringArray(R.array.keylearn_rfgen_title);
			desp_array = getResources().getStringArray(R.array.keylearn_rfgen_desp);
			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(Equipment.getEqLineImg(eq.dev_type));
			img_right.setVisibility(View.GONE);

			btn_save.setVisibility(View.VISIBLE);
			btn_try.setVisibility(View.VISIBLE);
		}
			break;

		case 4: {
			// 学习报警信号。仅有按时间编码一种
			learn_code_by = 0;

			title_array = getResources().getStringArray(R.array.keylearn_alarm_title);
			desp_array = getResources().getStringArray(R.array.keylearn_alarm_desp);
			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(R.drawable.key_learn_board_big);
			img_right.setVisibility(View.GONE);

			view_time.setVisibility(View.VISIBLE);
			btn_stop.setVisibility(View.VISIBLE);
		}
			break;

		default:
			break;
		}

		// Step 1's title is dimmed to the light foreground color and step 2's takes the main
		// color, marking the current step.
		txt_title1.setText(title_array[0]);
		txt_title2.setText(title_array[1]);

		txt_title1.setTextColor(getResources().getColor(R.color.foreground_light));
		txt_title2.setTextColor(getResources().getColor(R.color.main_color));

		// 显示字符串
		txtview_desp.setText(desp_array[1]);
	}

	// 显示第三步UI
	private void showStep3UI() {
		// Step 3 marks steps 1 and 2 as done and makes the third title current.
		clearUI();
		view_step1.setVisibility(View.VISIBLE);
		txt_title1.setVisibility(View.VISIBLE);
		img_ok1.setVisibility(View.VISIBLE);

		view_step2.setVisibility(View.VISIBLE);
		txt_title2.setVisibility(View.VISIBLE);
		img_ok2.setVisibility(View.VISIBLE);

		view_step3.setVisibility(View.VISIBLE);
		txt_title3.setVisibility(View.VISIBLE);
		img_ok3.setVisibility(View.GONE);

		switch (learn_mode) {

		case 1: {
			// 红外。两种编码： 按码长，按时间
			learn_code_by = 1;

			title_array = getResources().getStringArray(R.array.keylearn_infr_title);
			desp_array = getResources().getStringArray(R.array.keylearn_infr_desp);

			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(R.drawable.key_learn_dev_ir_bothlight);
			img_right.setVisibility(View.GONE);
		}
			break;

		case 2: {
			// 射频。只有按时间一种编码
			title_array = getResources().getStringArray(R.array.keylearn_rfhost_title);
			desp_array = getResources().getStringArray(R.array.keylearn_rfhost_desp);

			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(R.drawable.key_learn_board_big);
			img_right.setVisibility(View.GONE);
		}
			break;

		case 3: {
			// 射频。按键学习组合设备，2个编码： 按码长，按时间
			learn_code_by = 1;

			title_array = getResources().getStringArray(R.array.keylearn_rfgen_title);
			desp_array = getResources().getStringArray(R.array.keylearn_rfgen_desp);
			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(Equipment.getEqLineImg(eq.dev_type));
			img_right.setVisibility(View.GONE);
		}
			break;

		case 4: {
			// 学习报警信号。仅有按时间编码一种
			learn_code_by = 0;

			title_array = getResources().getStringArray(R.array.keylearn_alarm_title);
			desp_array = getResources().getStringArray(R.array.keylearn_alarm_desp);

			img_left.setVisibility(View.GONE);
			img_middle.setImageResource(R.drawable.key_learn_board_big);
			img_right.setVisibility(View.GONE);
		}
			break;

		default:
			break;
		}

		// Titles use indices 0 to 2, so every title array used here needs at least three entries,
		// and the description arrays need four.
		txt_title1.setText(title_array[0]);
		txt_title2.setText(title_array[1]);
		if (title_array[2] != null) {
			txt_title3.setText(title_array[2]);
		}
		// 显示字符串
		if (desp_array[2] != null) {
			if (btn_tunup.getVisibility() == View.VISIBLE) {
				txtview_desp.setText(desp_array[2]);
			} else {
				txtview_desp.setText(desp_array[3]);
			}
		}

		txt_title1.setTextColor(getResources().getColor(R.color.foreground_light));
		txt_title2.setTextColor(getResources().getColor(R.color.foreground_light));
		txt_title3.setTextColor(getResources().getColor(R.color.main_color));

		// 显示保存按钮
		// learn_mode 4 表示检测报警器 ， 不会有微调
		if (learn_mode != 4) {
			btn_save.setVisibility(View.VISIBLE);
		}
	}

	// 点击开始学习
	@OnClick(R.id.btn_keylearn_start)
	public void ClickStart(View v) {
		int ret1;
		int ret2;

		// Both calls run before either result is checked, so the start is attempted even when
		// registering the callback failed. Only the first non-zero code is shown.
		ret1 = CLib.ClKeyLearnSetCallback(user_handle);
		ret2 = CLib.ClKeyLearnStart(user_handle, eq_handle, key_id, learn_code_by);
		if (ret1 != 0) {
			CLib.showRSErro(EquipLearnActivity.this, ret1);
		} else if (ret2 != 0) {
			CLib.showRSErro(EquipLearnActivity.this, ret2);
		} else {
			// With time coding, the tuning counter and save counter start from zero for this
			// session. With length coding, code generation is requested right after a successful
			// start.
			if (learn_code_by == 0) {
				ajust_value = 0; // 清零微调计数
				cutdown_time = 0;

			} else if (learn_code_by == 1) {
				ret1 = CLib.ClKeyLearnGenCode(user_handle);

				if (ret1 != 0) {
					CLib.showRSErro(EquipLearnActivity.this, ret1);
				}
			}
		}
	}

	// 点击尝试控制
	@OnClick(R.id.btn_keylearn_try)
	public void ClickTry(View v) {
		int ret;
		// Only a failure to send the request is reported here. Whether the signal went out arrives
		// later as event 626 or 627.
		ret = CLib.ClKeyLearnTryCtrl(user_handle);
		if (ret != 0) {
			CLib.showRSErro(EquipLearnActivity.this, ret);
		}
	}

	// 点击保存
	@OnClick(R.id.btn_keylearn_save)
	public void ClickSave(View v) {
		int ret;
		// A successful request is confirmed later by event 647, which may close the screen.
		ret = CLib.ClKeyLearnSaveCode(user_handle);
		if (ret != 0) {
			CLib.showRSErro(EquipLearnActivity.this, ret);
		}
	}

	// 点击停止
	@OnClick(R.id.btn_keylearn_stop)
	public void ClickStop(View v) {
		int ret;
		// A successful stop is confirmed later by event 652. The same call also runs from onStop.
		ret = CLib.ClKeyLearnStop(user_handle);
		if (ret != 0) {
			CLib.showRSErro(EquipLearnActivity.this, ret);
		}
	}

	// 点击微调减按钮
	@OnClick(R.id.btn_keylearn_tundown)
	public void ClickTuningDown(View v) {
		int ret;
		// The limits come from the last reported learn state, so tuning is ignored until at least
		// one callback has arrived.
		if (key_learn != null) {
			// At the limit the counter stays where it is and nothing is sent. Example with min -3
			// at -3: pressing down keeps -3 and sends nothing. Pressing up gives -2, which is sent.
			if (ajust_value <= key_learn.min_ajust_value) {
				return;
			}
			// The counter is kept locally, and the absolute step, not the difference, is sent to
			// CLib.
			ajust_value--;
			Log.Learn.i("微调ajust_value: " + ajust_value);
			if (ajust_value >= key_learn.min_ajust_value) {
				ret = CLib.ClKeyLearnAjustCode(user_handle, ajust_value);
				if (ret != 0) {
					CLib.showRSErro(EquipLearnActivity.this, ret);
				}
			}
		}
	}

	// 点击脉冲宽度切换按钮
	@OnClick(R.id.btn_keylearn_pluse)
	public void ClickPluse(View v) {
		int ret;
		if (key_learn != null) {
			// The opposite of the current width is always requested. The button label follows on
			// the next callback, which reloads key_learn.
			if (key_learn.is_narrow_plus_width) {
				ret = CLib.ClKeyLearnSetPlusWidth(user_handle, false);
				if (ret != 0) {
					CLib.showRSErro(EquipLearnActivity.this, ret);
				}
			} else {
				ret = CLib.ClKeyLearnSetPlusWidth(user_handle, true);
				if (ret != 0) {
					CLib.showRSErro(EquipLearnActivity.this, ret);
				}
			}
		}
	}

	// 点击微调加按钮
	@OnClick(R.id.btn_keylearn_tunup)
	public void ClickTuningUp(View v) {
		int ret;
		if (key_learn != null) {
			// Same rule as tuning down, against max_ajust_value. Example with max 3 at 3: pressing
			// up keeps 3 and sends nothing.
			if (ajust_value >= key_learn.max_ajust_value) {
				return;
			}
			ajust_value++;
			Log.Learn.i("微调ajust_value: " + ajust_value);
			if (ajust_value <= key_learn.max_ajust_value) {
				ret = CLib.ClKeyLearnAjustCode(user_handle, ajust_value);
				if (ret != 0) {
					CLib.showRSErro(EquipLearnActivity.this, ret);
				}
			}
		}
	}

	/**
	 * @功能 接收学习状态回调
	 * @param event
	 *            事件ID
	 * @param obj_handle
	 *            句柄
	 * @param callback_handle
	 */
	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);

		// The state is reloaded before the event is handled, so every branch below and the click
		// handlers see the latest limits and width. If it cannot be read, the event is dropped,
		// including error events.
		key_learn = CLib.ClKeyLearnGetStat(user_handle);
		// The label names the action the button will take, which is the width opposite to the
		// current one.
		if (key_learn != null && key_learn.is_narrow_plus_width) {
			// 当前就是窄宽度，要设宽宽度
			btn_pulse.setText(getString(R.string.eq_learn_txt_setwide));
		} else if (key_learn != null && !key_learn.is_narrow_plus_width) {
			btn_pulse.setText(getString(R.string.eq_learn_txt_setnarrow));
		} else {
			// 取不到学习状态时不处理事件
			return;
		}

		// obj_handle is logged as eight hex digits, for example 0x0000002a for 42.
		String msg = String.format("---Learn Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event,
				obj_handle, callback_handle);
		Log.Learn.i(msg);

		switch (event) {
		case 641: {// 开始按键学习
			showStep2UI();
			// remain_time is copied once when this event arrives and is not counted down on
			// screen.
			txt_time.setText(key_learn.remain_time + "");
			btn_stop.setVisibility(View.VISIBLE);
		}
			break;
		case 642: { // 学习完毕
			// 学习报警器没有下一步
			if (learn_mode == 4) {
				// For an alarm signal, finishing learning ends the whole flow. Other modes move on
				// to the save step.
				AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_alarm_success));
				finish();
			} else {
				showStep3UI();
			}

		}
			break;
		case 643: { // 生成编码成功
			showStep2UI();
			// Set after showStep2UI, because its clearUI call would hide the pulse button again.
			btn_pulse.setVisibility(View.VISIBLE);

		}
			break;
		case 626: { // 发送信号成功
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_sendsingnal_ok));
		}
			break;
		case 627: { // 发送信号失败
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_sendsingnal_fail));
		}
			break;
		case 646: { // 配置信号成功
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_sendborns_ok));

		}
			break;
		case 625: { // 配置信号失败
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_key_mod_fail));
		}
			break;
		case 647: { // 保存信号成功
			// Modes 1 to 3 close on any save success. Mode 4 closes only after event 644 has set
			// cutdown_time to 2. Before that, a save success just reveals the try button.
			if (learn_mode != 4 || cutdown_time == 2) {
				AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_save_ok));

				// For these two equipment types, any key except 34 opens the air-conditioner edit
				// screen with the same handles and air values before this screen closes.
				if (eq != null
						&& (eq.dev_type == 52 || eq.dev_type == 106)
						&& (key_id != 34)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("key_id", key_id);
					bundle.putInt("eq_handle", eq_handle);
					bundle.putInt("handle", user_handle);
					bundle.putInt("air_mode", air_mode);
					bundle.putInt("air_temper", air_temper);
					intent.setClass(EquipLearnActivity.this, EquipControlAirNewEditInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				// Runs in both cases, so the learn screen closes whether or not the edit screen
				// was started.
				finish();
			} else {
				btn_try.setVisibility(View.VISIBLE);
			}
		}
			break;
		case 645: { // 尝试报警信号成功
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_tryalarm_ok));
		}
			break;
		case 648: { // 显示微调加减按钮
			// Mode 4 never shows the tuning buttons. Any later step change hides them again
			// through clearUI.
			if (learn_mode != 4) {
				btn_tunup.setVisibility(View.VISIBLE);
				btn_tundown.setVisibility(View.VISIBLE);
			}
		}
			break;
		case 649: { // 微调成功
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_tuning_ok));
		}
			break;
		case 651: { // 脉冲宽度设置成功
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_pulse_ok));
		}
			break;
		case 652: { // 停止学习
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_stop_ok));
		}
			break;
		case 644: {
			cutdown_time = 2;
		}
			break;
		case 653: { // 接收学习出错
			// 显示错误
			showErrAlert(key_learn.last_error);
			CLib.ClKeyLearnStop(user_handle);
			finish();

		}
			break;

		default:
			break;
		}
	}

	/**
	 * Turns key_learn.last_error into a message. Codes 661 to 671 each have their own string, and
	 * any other code gets a generic learn-error message.
	 */
	private void showErrAlert(int errNo) {
		switch (errNo) {
		case 661: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_learn_out));
		}
			break;

		case 662: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_input_out));

		}
			break;

		case 663: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_rev_alarm_out));

		}
			break;

		case 664: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_wait_out));
		}
			break;

		case 665: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_gen_out));
		}
			break;

		case 666: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_stop_out));
		}
			break;

		case 667: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_wid_query_out));
		}
			break;

		case 668: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_wid_set_out));
		}
			break;

		case 669: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_ajust_out));

		}
			break;
		case 670: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_busyoroffline));

		}
			break;
		case 671: {
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_err_same_code));

		}
			break;

		default:
			AlertToast.showAlert(EquipLearnActivity.this, getString(R.string.eq_learn_info_err));

			break;
		}

	}
}
