/*
 * Remote-control screen for an air conditioner equipment entry, with three buttons for cooling
 * mode, heating mode and power off. A tap sends the key through CLib if it has been learned;
 * otherwise it starts learning, adding the key to the equipment first when it is missing. A long
 * press offers relearning. The equipment is looked up by eq_handle and refreshed on callback
 * events 4 and 624, which also repaint the learned buttons. Learning opens EquipLearnActivity with
 * the key, both handles and a learn mode.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class EquipControlAirConditionerActivity extends BaseActivity {

	@ViewInject(R.id.rel_power) View view_close;
	@ViewInject(R.id.rel_cold)	View view_cold;
	@ViewInject(R.id.rel_hot)	View view_hot;
	
	/**
	 * Handle used for the login check and passed on to the learning screen.
	 */
	private int handle = 0;
	/**
	 * Handle of this equipment in CLib; 0 when the activity was started without extras.
	 */
	private int eq_handle = 0;
	/**
	 * A value of 1 selects learn mode 1 instead of 2.
	 */
	private int is_custom_ir_eq = 0;
	/**
	 * Cached equipment, reassigned by every getEqData call so that key lookups see the latest
	 * learned state.
	 */
	private Equipment eq = null;
	/**
	 * Carries the id and name of a key just requested with ClKeyAdd until event 620 hands it to
	 * LearnKey.
	 */
	private Key add_key;
	private Bundle Extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_control_airconditioner);

		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			eq_handle = Extras.getInt("eq_handle", 0);
			is_custom_ir_eq = Extras.getInt("is_custom_ir_eq", 0);
			// getEqData below repeats this lookup, which also covers the case where there were no
			// extras.
			eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		}

		initViews();
		getEqData();
	}

	private void initViews() {
		
		view_cold.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A short tap never forces relearning; that happens only through the long-press
				// dialog.
				onClickKey(Key.KEY_ID_AIRCONDITION_MODE_COOL, getString(R.string.eq_air_btn_cold), false);
			}
		});
		view_hot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickKey(Key.KEY_ID_AIRCONDITION_MODE_HEAT, getString(R.string.eq_air_btn_hot), false);
			}
		});
		view_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickKey(Key.KEY_ID_AIRCONDITION_POWER_OFF, getString(R.string.eq_air_btn_close), false);
			}
		});
		view_cold.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_AIRCONDITION_MODE_COOL, getString(R.string.eq_air_btn_cold));
				// Returning true consumes the long press, so the short click does not also fire.
				return true;
			}
		});
		view_hot.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_AIRCONDITION_MODE_HEAT, getString(R.string.eq_air_btn_hot));
				return true;
			}
		});
		view_close.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_AIRCONDITION_POWER_OFF, getString(R.string.eq_air_btn_close));
				return true;
			}
		});
		
	}
	private void getEqData() {
		// Re-fetching here instead of trusting the cached object lets callback events refresh the
		// learned marks.
		eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq == null) {
			// A missing equipment only shows an error; the title stays unset and the buttons keep
			// their default backgrounds.
			AlertToast.showAlert(this, getString(R.string.common_err));
		} else {
			setTitle(eq.name);
			// Only the three air-conditioner key ids are checked: learned ones get the learned
			// background and every other key is ignored.
			for (int i = 0; i < eq.key_count; i++) {
				Key learned_key = eq.key[i];
				if (learned_key.key_id == Key.KEY_ID_AIRCONDITION_MODE_COOL && learned_key.had_learned) {
					view_cold.setBackgroundResource(R.drawable.broad_btn_circle_wihte_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_AIRCONDITION_MODE_HEAT && learned_key.had_learned) {
					view_hot.setBackgroundResource(R.drawable.broad_btn_circle_wihte_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_AIRCONDITION_POWER_OFF && learned_key.had_learned) {
					view_close.setBackgroundResource(R.drawable.broad_btn_circle_wihte_learned_selector);
				}
			}
		}
	}
	
	/**
	 * A learned key is sent unless relearned is true, in which case learning opens. A known but
	 * unlearned key opens learning. An unknown key is added first, and learning starts when event
	 * 620 arrives. An error is shown when eq is null.
	 */
	private void onClickKey(int key_id, String key_name, boolean relearned) {
		if (!DevInfo.checkLoginType(handle, EquipControlAirConditionerActivity.this, getBaseContext())) {
			return;
		}
		if (eq == null) {
			AlertToast.showAlert(this, getString(R.string.common_err));
			return;
		}
		// After the loop learned_key is the matching key, or the last one scanned when none
		// matched; it is used only in the branches where a key was found.
		Key learned_key = null;
		boolean is_found_key = false;
		boolean is_learned_key = false;

		for (int i = 0; i < eq.key_count; i++) {
			learned_key = eq.key[i];
			if (learned_key.key_id == key_id) {
				is_found_key = true;
				is_learned_key = learned_key.had_learned;
				break;
			}
		}
		if (is_learned_key) {
			if (!relearned) {
				CLib.onClickCtrl(this, eq_handle, key_id);
			} else {
				LearnKey(learned_key);
			}
		} else {
			if (is_found_key) {
				LearnKey(learned_key);
			} else {
				// 向eq中添加预定义的Key
				add_key = new Key();
				add_key.key_id = key_id;
				add_key.name = key_name;
				// Only the id and name go to CLib, not the Key object, and learning waits for
				// event 620.
				CLib.ClKeyAdd(eq_handle, key_id, key_name);
			}
		}
	}
	public void LearnKey(Key key) {
		if (key == null) {
			// A null key shows the loading message, for example when event 620 arrives before any
			// key was added on this screen.
			AlertToast.showAlert(this, getString(R.string.common_load_data));
		} else {
			// Learn mode is 2 by default and 1 when is_custom_ir_eq is 1.
			int key_learn_method = 2;
			if (is_custom_ir_eq == 1) {
				key_learn_method = 1;
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("key_name", key.name);
			bundle.putInt("key_id", key.key_id);
			bundle.putInt("eq_handle", eq_handle);
			bundle.putInt("handle", handle);
			bundle.putInt("learn_mode", key_learn_method);
			intent.setClass(EquipControlAirConditionerActivity.this, EquipLearnActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	private void showLongClickDialog(final int key_id, final String key_name) {
		final String[] items = new String[] { getString(R.string.eq_key_action_learn) };
		new CustomDialog(this).setTitle(key_name).setCancelable(true).setItems(items, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				// The chosen item is matched by its text against the single learn action.
				if (item.equals(getString(R.string.eq_key_action_learn))) {
					onClickKey(key_id, key_name, true);
				}
				// The dialog closes whatever was chosen.
				dialog.dismiss();
			}
		}).show();
	}
	
	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		// 设备信息变化
		case 4:
			getEqData();
			break;
		// 添加遥控按键
		case 620:
			// Starts learning for the key added in onClickKey; add_key is not cleared, so a later
			// 620 reuses it.
			LearnKey(add_key);
			break;
		// 添加遥控按键失败
		case 621:
			AlertToast.showAlert(this, getString(R.string.eq_key_add_fail));
			break;
		// 删除遥控按键失败
		case 623:
			AlertToast.showAlert(this, getString(R.string.eq_key_del_fail));
			break;
		case 624:
			// Refreshes the equipment the same way as event 4.
			getEqData();
			break;
		default:
			break;
		}
	}
	
}
