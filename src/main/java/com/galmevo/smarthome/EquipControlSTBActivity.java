/*
 * Shows a fixed remote-control pad for one piece of equipment and either sends a key's command or
 * leads the user into learning it. onCreate reads the handles from the intent extras. onStart and
 * some callback events call getEqData, which reloads the Equipment and marks learned keys with a
 * different background. Short clicks go to onClickKey with relearned false, and long clicks go
 * through showLongClickDialog with relearned true. A key the equipment does not have yet is first
 * added through CLib.EqAddKey, and learning for it starts only when CallbackHandler receives event
 * 620.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class EquipControlSTBActivity extends BaseActivity {

	/**
	 * Intent extras; may be null, in which case every handle below keeps its default of 0.
	 */
	private Bundle Extras;

	@ViewInject (R.id.button_mute)
	Button		   btn_mute;
	@ViewInject (R.id.button_power)
	Button         btn_power;
	@ViewInject (R.id.button_ok)
	Button         btn_ok;
	@ViewInject (R.id.button_back)
	Button         btn_back;
	@ViewInject (R.id.button_menu)
	Button         btn_menu;
	@ViewInject (R.id.button_up)
	Button         btn_up;
	@ViewInject (R.id.button_down)
	Button         btn_down;
	@ViewInject (R.id.button_left)
	Button         btn_left;
	@ViewInject (R.id.button_right)
	Button         btn_right;
	@ViewInject (R.id.button_vup)
	Button         btn_vup;
	@ViewInject (R.id.button_vdown)
	Button         btn_vdown;
	@ViewInject (R.id.button_cup)
	Button         btn_cup;
	@ViewInject (R.id.button_cdown)
	Button         btn_cdown;

	/**
	 * Passed to DevInfo.checkLoginType before any learning, and forwarded to the learning page.
	 */
	private int handle = 0;
	/**
	 * Resolved to the Equipment through CLib.ObjLookupByHandle, and passed with every command,
	 * add-key and learn request.
	 */
	private int eq_handle = 0;
	/**
	 * Only the value 1 selects learn mode 1 in LearnKey; any other value, including a missing
	 * extra, selects mode 2.
	 */
	private int is_custom_ir_eq = 0;
	/**
	 * Replaced on each getEqData call, so it holds the key list as of the last reload; while null,
	 * every key click only shows the error toast.
	 */
	private Equipment eq = null;
	/**
	 * Set by onClickKey when the pressed key is not in the equipment's key list, and read later by
	 * CallbackHandler on event 620 to open learning for that key.
	 */
	private Key add_key;

	/**
	 * Each of the thirteen short-click handlers passes relearned false, so a learned key sends its
	 * command and only an unlearned key leads to learning.
	 */
	@OnClick(R.id.button_mute) public void ClickMute(View v) { onClickKey(Key.KEY_ID_TV_MUTE, getString(R.string.eq_tv_mute), false); }
	@OnClick(R.id.button_power) public void ClickPower(View v) { onClickKey(Key.KEY_ID_TV_POWER, getString(R.string.eq_tv_power), false); }
	@OnClick(R.id.button_ok) public void ClickOk(View v) { onClickKey(Key.KEY_ID_TV_OK, getString(R.string.common_ok), false); }
	@OnClick(R.id.button_back) public void ClickBack(View v) { onClickKey(Key.KEY_ID_TV_BACK, getString(R.string.eq_tv_back), false); }
	@OnClick(R.id.button_menu) public void ClickMenu(View v) { onClickKey(Key.KEY_ID_TV_MENU, getString(R.string.eq_tv_menu), false); }
	@OnClick(R.id.button_up) public void ClickUp(View v) { onClickKey(Key.KEY_ID_TV_UP, getString(R.string.eq_tv_up), false); }
	@OnClick(R.id.button_down) public void ClickDown(View v) { onClickKey(Key.KEY_ID_TV_DOWN, getString(R.string.eq_tv_down), false); }
	@OnClick(R.id.button_left) public void ClickLeft(View v) { onClickKey(Key.KEY_ID_TV_LEFT, getString(R.string.eq_tv_left), false); }
	@OnClick(R.id.button_right) public void ClickRight(View v) { onClickKey(Key.KEY_ID_TV_RIGHT, getString(R.string.eq_tv_right), false); }
	@OnClick(R.id.button_vup) public void ClickVolUp(View v) { onClickKey(Key.KEY_ID_TV_VOICE_UP, getString(R.string.eq_tv_volup), false); }
	@OnClick(R.id.button_vdown) public void ClickVolDown(View v) { onClickKey(Key.KEY_ID_TV_VOICE_DOWN, getString(R.string.eq_tv_voldown), false); }
	@OnClick(R.id.button_cdown) public void ClickChanDown(View v) { onClickKey(Key.KEY_ID_TV_CHANNEL_DOWN, getString(R.string.eq_tv_chandown), false); }
	@OnClick(R.id.button_cup) public void ClickChanUp(View v) { onClickKey(Key.KEY_ID_TV_CHANNEL_UP, getString(R.string.eq_tv_chanup), false); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_control_stb);
		Extras = getIntent().getExtras();
		
		// Without extras the handles stay 0 and no lookup is made here.
		if (Extras != null) {
			handle = Extras.getInt("handle",0);
			eq_handle = Extras.getInt("eq_handle",0);
			is_custom_ir_eq = Extras.getInt("is_custom_ir_eq",0);
			eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);	
		}
		initViews();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Runs on every onStart, not just the first, so returning from the learning page redraws
		// the buttons with the latest learned state.
		getEqData();
	}

	/**
	 * Each long-click listener returns true, which consumes the event, so the button's short click
	 * does not also fire and send a command.
	 */
	private void initViews() {
		// Long click on a button offers to learn its key
		btn_mute.setOnLongClickListener(new Button.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_MUTE, getString(R.string.eq_tv_mute));
				return true;
			}
		});


		btn_power.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_POWER, getString(R.string.eq_tv_power));
				return true;
			}
		});


		btn_ok.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_OK, getString(R.string.common_ok));
				return true;
			}
		});

		btn_back.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_BACK, getString(R.string.eq_tv_back));
				return true;
			}
		});


		btn_menu.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_MENU, getString(R.string.eq_tv_menu));
				return true;
			}
		});


		btn_up.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_UP, getString(R.string.eq_tv_up));
				return true;
			}
		});


		btn_down.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_DOWN, getString(R.string.eq_tv_down));
				return true;
			}
		});


		btn_left.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_LEFT, getString(R.string.eq_tv_left));
				return true;
			}
		});

		btn_right.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_RIGHT, getString(R.string.eq_tv_right));
				return true;
			}
		});


		btn_vdown.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_VOICE_DOWN, getString(R.string.eq_tv_voldown));
				return true;
			}
		});

		btn_vup.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_VOICE_UP, getString(R.string.eq_tv_volup));
				return true;
			}
		});

		btn_cdown.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_CHANNEL_DOWN, getString(R.string.eq_tv_chandown));
				return true;
			}
		});

		btn_cup.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLongClickDialog(Key.KEY_ID_TV_CHANNEL_UP, getString(R.string.eq_tv_chanup));
				return true;
			}
		});

	}
	
	/**
	 * Looks the equipment up again instead of reusing eq, so keys added or learned since the last
	 * call are seen. Only learned keys change a button background; other buttons keep whatever
	 * background they already have. A null lookup shows the error toast and leaves the title and
	 * buttons as they were.
	 */
	private void getEqData() {
		eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq == null) {
			AlertToast.showAlert(this,getString(R.string.common_err));
		} else {
			this.setTitle(eq.name);
			// Each key matches at most one branch, because the key ids are compared in an else-if
			// chain.
			for (int i = 0; i < eq.key_count; i++) {
				Key learned_key = eq.key[i];
				if (learned_key.key_id == Key.KEY_ID_TV_MUTE && learned_key.had_learned) {
					btn_mute.setBackgroundResource(R.drawable.broad_btn_mute_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_POWER && learned_key.had_learned) {
					btn_power.setBackgroundResource(R.drawable.broad_btn_power_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_OK && learned_key.had_learned) {
					btn_ok.setBackgroundResource(R.drawable.broad_btn_ok_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_MENU && learned_key.had_learned) {
					btn_menu.setBackgroundResource(R.drawable.broad_btn_menu_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_BACK && learned_key.had_learned) {
					btn_back.setBackgroundResource(R.drawable.broad_btn_back_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_UP && learned_key.had_learned) {
					btn_up.setBackgroundResource(R.drawable.broad_btn_up_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_DOWN && learned_key.had_learned) {
					btn_down.setBackgroundResource(R.drawable.broad_btn_down_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_LEFT && learned_key.had_learned) {
					btn_left.setBackgroundResource(R.drawable.broad_btn_left_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_RIGHT && learned_key.had_learned) {
					btn_right.setBackgroundResource(R.drawable.broad_btn_right_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_VOICE_DOWN && learned_key.had_learned) {
					btn_vdown.setBackgroundResource(R.drawable.broad_btn_voldown_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_VOICE_UP && learned_key.had_learned) {
					btn_vup.setBackgroundResource(R.drawable.broad_btn_volup_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_CHANNEL_DOWN && learned_key.had_learned) {
					btn_cdown.setBackgroundResource(R.drawable.broad_btn_channeldown_learned_selector);
				} else if (learned_key.key_id == Key.KEY_ID_TV_CHANNEL_UP && learned_key.had_learned) {
					btn_cup.setBackgroundResource(R.drawable.broad_btn_cannelup_learned_selector);
				}
			}
		}
	}

	/**
	 * Decides among sending, learning and adding. First a linear search finds the entry with this
	 * key_id. Learned and relearned false sends the command. Learned and relearned true opens
	 * learning. Found but unlearned opens learning. Not found adds the key. For example, tapping
	 * Power when the list holds Power unlearned gives is_found_key true and is_learned_key false,
	 * so LearnKey runs with that entry.
	 */
	private void onClickKey(int key_id, String key_name, boolean relearned) {
		Key learned_key = null;
		boolean is_found_key = false;
		boolean is_learned_key = false;
		if (eq == null) {
			AlertToast.showAlert(EquipControlSTBActivity.this,getString(R.string.common_err));
			return;
		}
		// If nothing matches, learned_key is left pointing at the last entry examined, but
		// is_found_key stays false, so that entry is never passed on.
		for (int i = 0; i < eq.key_count; i++) {
			learned_key = eq.key[i];
			if (learned_key.key_id == key_id) {
				is_found_key = true;
				is_learned_key = learned_key.had_learned;
				break;
			}
		}

		if (is_learned_key) {
			/* A learned key sends its command on a normal click;
			 * when relearning, the learning page is opened instead.
			 */
			if (!relearned) {
				CLib.onClickCtrl(EquipControlSTBActivity.this, eq_handle, key_id);
			} else {
				LearnKey(learned_key);
			}
		} else {
			if (is_found_key) {
				LearnKey(learned_key);
			} else {
				// Only this local Key records the id and name. The add request itself completes
				// asynchronously, and event 620 later hands add_key to LearnKey.
				add_key = new Key();
				add_key.key_id = key_id;
				add_key.name = key_name;
				CLib.EqAddKey(EquipControlSTBActivity.this, eq_handle, key_id, key_name);
			}
		}
	}

	/**
	 * Starts EquipLearnActivity with the key's name and id, both handles and a learn mode. A null
	 * key shows a loading toast. Nothing happens when checkLoginType returns false.
	 */
	public void LearnKey(Key key) {
		if (key == null) {
			AlertToast.showAlert(EquipControlSTBActivity.this,getString(R.string.common_load_data));
		} else {
			if( DevInfo.checkLoginType(handle,this,getBaseContext()) ){
				int key_learn_method;
				// For example, is_custom_ir_eq 1 gives learn_mode 1, while 0 (the default when the
				// extra is absent) gives learn_mode 2.
				if(this.is_custom_ir_eq == 1){
					key_learn_method = 1;
				}else{
					key_learn_method = 2;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("key_name", key.name);
				bundle.putInt("key_id", key.key_id);
				bundle.putInt("eq_handle", eq_handle);
				bundle.putInt("handle", handle);
				bundle.putInt("learn_mode", key_learn_method);
				intent.setClass(EquipControlSTBActivity.this,EquipLearnActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	/**
	 * Offers a one-item dialog titled with the key name, and only when checkLoginType passes.
	 * Choosing the item calls onClickKey with relearned true, so even a learned key is sent to the
	 * learning page instead of sending its command.
	 */
	private void showLongClickDialog(final int key_id, final String key_name){
		if( DevInfo.checkLoginType(handle,this, getBaseContext()) ){
			String[] items = {
					getString(R.string.eq_key_action_learn)
			};
			new CustomDialog(EquipControlSTBActivity.this)
					.setTitle(key_name)
					.setCancelable(true)
					.setItems(items, new CustomDialogInterface.OnClickListener() {
						@Override
						public void onClick(CustomDialogInterface dialog,
								int which, CharSequence item) {
							// The chosen item is matched by its displayed text, not by its index.
							if (item.equals(getString(R.string.eq_key_action_learn))) {
								onClickKey(key_id, key_name, true);
							}
							dialog.dismiss();
						}
					})
					.show();
		}

	}

	@Override
	protected void CallbackHandler(int event, int obj_handle,int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 4:
			getEqData();
			break;
		case 620:
			LearnKey(add_key);
			break;
		case 621:
			AlertToast.showAlert(EquipControlSTBActivity.this,getString(R.string.eq_key_add_fail));
			break;
		case 623:
			AlertToast.showAlert(EquipControlSTBActivity.this,getString(R.string.eq_key_del_fail));
			break;
		case 624:
			getEqData();
			break;
		default:
			break;
		}
	}
}
