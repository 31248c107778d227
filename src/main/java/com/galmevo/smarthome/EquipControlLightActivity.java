/*
 * Shows a light-switch equipment's keys as a grid and lets the user trigger, rename or teach them.
 * onCreate resolves the equipment from the "eq_handle" extra, sizes the grid and builds
 * placeholder keys from the group count. onStart and library callbacks then swap in the
 * equipment's own learned keys through getEqData. Tapping an unlearned key that the equipment does
 * not yet hold first adds it, and the callback for that add (event 620) continues into LearnKey
 * through the shared add_key field. LearnKey asks for a learn method and opens EquipLearnActivity
 * with the handles and key data.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;

public class EquipControlLightActivity extends BaseActivity {

	private Bundle Extras;
	/**
	 * Handle passed to the login-type check and on to the learn screen; stays 0 when the extra is
	 * absent.
	 */
	private int handle = 0;
	public static final int WAY_1 = 1;
	public static final int WAY_2 = 2;
	public static final int WAY_3 = 3;
	public static final int WAY_4 = 4;

	// views
	@ViewInject(R.id.GridView_controllight_ways)
	private GridView grid_keys;
	/**
	 * The adapter reads keys_mData directly, so list changes appear only after
	 * notifyDataSetChanged.
	 */
	private KeysAdapter keys_adapter;
	private ArrayList<Key> keys_mData = new ArrayList<Key>();

	/**
	 * Equipment handle reused for every lookup, control command, add and rename; 0 when the extra
	 * is absent.
	 */
	private int eq_handle = 0;
	/**
	 * First key id of the current layout: 51 for separate open and close keys, 1 for single
	 * switches.
	 */
	private int keybase;
	private Equipment eq = null;
	/**
	 * Key waiting for an add result; KeyAction sets it before EqAddKey, and callback 620 reads it
	 * to start learning.
	 */
	private Key add_key;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_control_lightplug);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			eq_handle = Extras.getInt("eq_handle", 0);
			// eq is null when there are no extras or the lookup fails; initData then shows an
			// error and the grid stays empty.
			eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		}
		// The adapter is attached before the list is filled; the onStart refresh calls
		// notifyDataSetChanged so the filled list is drawn.
		getViews();
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, including on return from EquipLearnActivity,
		// so newly learned keys are shown.
		getEqData();
	}

	private void getViews() {
		grid_keys.setScrollingCacheEnabled(true);
		keys_adapter = new KeysAdapter(this);
		grid_keys.setAdapter(keys_adapter);
		if(eq != null) {
			// Example: group_num 6 gives 2 columns, while group_num 3 gives 3 columns.
			if(eq.group_num >= 4) {
				grid_keys.setNumColumns(2);
			} else {
				grid_keys.setNumColumns(eq.group_num);
			}
		}
	}

	private void initData(){
		if(eq == null) {
			AlertToast.showAlert(EquipControlLightActivity.this,
					this.getString(R.string.common_err));
			return;
		}
		// Clearing first keeps a repeated call from duplicating the placeholder keys.
		if (keys_mData != null) {
			keys_mData.clear();
		}

		this.setTitle(eq.name);
		if(eq.is_more_ctrl) {
			// separate open and close keys per group, ids starting at 51
			for (int i = 0; i < eq.group_num * 2; i++) {
				keybase = 51;
				Key key = new Key();
				key.key_id = keybase + i;
				key.img = R.drawable.broad_btn_light_selector;
				if(i%2 == 0) {
					key.name = String.valueOf(i/2 + 1) + this.getString(R.string.eq_light_key_open);
				} else {
					key.name = String.valueOf(i/2 + 1) + this.getString(R.string.eq_light_key_close);
				}
				keys_mData.add(key);
			}
		} else {
			// one switch key per group, ids starting at 1
			for (int i = 0; i < eq.group_num; i++) {
				keybase = 1;
				Key key = new Key();
				key.key_id = keybase + i;
				key.img = R.drawable.broad_btn_light_selector;
				key.name = String.valueOf(i + 1) + this.getString(R.string.eq_light_key_switch);
				keys_mData.add(key);
			}
		}
	}

	private void getEqData() {
		// Looks the equipment up again instead of using the cached field, and stores the result in
		// eq for KeyAction to use.
		eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq == null)
			return;
		// Each learned equipment key whose id matches a placeholder replaces that placeholder, and
		// its image is set to the learned selector. Its had_learned flag then drives the click
		// handlers. Unlearned or unmatched keys leave the placeholders as they are.
		for (int i = 0; i < eq.key_count; i++) {
			Key eq_key = eq.key[i];
			for (int j = 0; j < keys_mData.size(); j++) {
				Key m_key = keys_mData.get(j);
				if (eq_key.key_id == m_key.key_id && eq_key.had_learned) {
					eq_key.img = R.drawable.broad_btn_light_learned_selector;
					keys_mData.set(j, eq_key);
				}
			}
		}
		keys_adapter.notifyDataSetChanged();
	}

	/**
	 * A null key, for example when event 620 arrives before add_key was set, only shows a toast.
	 * The dialog opens only when checkLoginType returns true.
	 */
	public void LearnKey(Key key) {
		if (key == null) {
			AlertToast.showAlert(EquipControlLightActivity.this,
					this.getString(R.string.common_load_data));
			return;
		}
		if (DevInfo.checkLoginType(handle, EquipControlLightActivity.this,
				this.getBaseContext()) == true) {
			final Intent intent = new Intent();
			final Bundle bundle = new Bundle();
			bundle.putString("key_name", key.name);
			bundle.putInt("key_id", key.key_id);
			bundle.putInt("eq_handle", eq_handle);
			bundle.putInt("handle", handle);
			final String[] items = { getString(R.string.eq_learn_method_host),
					getString(R.string.eq_learn_method_eq) };
			CustomDialog dialog = new CustomDialog(EquipControlLightActivity.this);
			dialog.setTitle(getString(R.string.eq_learn_method_title))
					.setCancelable(true)
					.setItems(items, new CustomDialogInterface.OnClickListener() {

						@Override
						public void onClick(CustomDialogInterface dialog,
								int which, CharSequence item) {
							// The choice is matched by item text, not by index: the first item
							// sends learn_mode 2 and the second sends learn_mode 3.
							if (item.equals(getString(R.string.eq_learn_method_host))) {
								bundle.putInt("learn_mode", 2);
								intent.setClass(EquipControlLightActivity.this,
										EquipLearnActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (item
									.equals(getString(R.string.eq_learn_method_eq))) {
								bundle.putInt("learn_mode", 3);
								intent.setClass(EquipControlLightActivity.this,
										EquipLearnActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
							dialog.dismiss();
						}
					}).show();
		}
	}

	@Override
	protected void CallbackHandler(int event, int obj_handle,
			int callback_handle) {	
		super.CallbackHandler(event, obj_handle, callback_handle);
		// Events 4 and 624 reload the key states, 620 continues an add into learning, and 621 and
		// 623 only show failure toasts.
		switch (event) {
		case 4:
			getEqData();
			break;
		case 620:
			// key added, continue with learning it
			LearnKey(add_key);
			break;
		case 621:
			AlertToast.showAlert(EquipControlLightActivity.this,
					getString(R.string.eq_key_add_fail));
			break;
		case 623:
			AlertToast.showAlert(EquipControlLightActivity.this,
					getString(R.string.eq_key_del_fail));
			break;
		case 624:
			getEqData();
			break;
		default:
			break;
		}
	}

	public class ViewHolder {
		@ViewInject(R.id.key_text)
		TextView key_desp;
		@ViewInject(R.id.key_image)
		ImageView img_key;
		@ViewInject(R.id.rel_eventkey)
		View bar;
	}

	private class KeysAdapter extends BaseAdapter {

		private final Context mContext;
		private final LayoutInflater mInflater;

		private KeysAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return (keys_mData == null ? 0 : keys_mData.size());
		}

		@Override
		public Object getItem(int position) {
			return keys_mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new cell is inflated and injected only once; recycled cells reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.gridstyle_sceneevent_key, null);
				holder = new ViewHolder();

				ViewUtils.inject(holder, convertView,
						EquipControlLightActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Background and listeners are rebound on every bind because a recycled cell may have
			// belonged to another key.
			holder.bar.setBackgroundResource(R.drawable.com_bank_bg);
			final Key key = keys_mData.get(position);
			holder.key_desp.setText(key.name);
			holder.img_key.setImageResource(key.img);
			addClickListener(holder, position, key);
			addLongClickListener(holder, position, key);
			return convertView;
		}

		private void addClickListener(ViewHolder holder, int position,
				final Key key) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A learned key sends its control command directly; any other key goes through
					// KeyAction, which adds or learns it.
					if (key.had_learned) {
						CLib.onClickCtrl(EquipControlLightActivity.this, eq_handle,
								key.key_id);
					} else {
						KeyAction(key);
					}
				}
			});
		}

		private void addLongClickListener(ViewHolder holder, int position,
				final Key key) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The long-press dialog offers exactly two actions, rename and learn.
					final String[] items = { 
							EquipControlLightActivity.this
									.getString(R.string.eq_key_action_rename),
							EquipControlLightActivity.this
									.getString(R.string.eq_key_action_learn), };
					if (DevInfo.checkLoginType(handle,
							EquipControlLightActivity.this,
							EquipControlLightActivity.this.getBaseContext()) == true) {
						CustomDialog dialog = new CustomDialog(EquipControlLightActivity.this);
						dialog.setTitle(key.name)
								.setCancelable(true)
								.setItems(items, new CustomDialogInterface.OnClickListener() {
											@Override
											public void onClick(
													CustomDialogInterface dialog,
													int which, CharSequence item) {
												// Rename opens the name dialog in mode 1. Learn
												// sends learned keys straight to LearnKey and routes
												// other keys through KeyAction.
												if (item.equals(getString(R.string.eq_key_action_rename))) {
													ShowDialogNewName(
															1,
															key);
												} else if (item
														.equals(getString(R.string.eq_key_action_learn))) {
													if (key.had_learned) {
														LearnKey(key);
													} else {
														KeyAction(key);
													}
												} else if (item.equals(getString(R.string.eq_key_action_del))) {
													CLib.EqDelKey(EquipControlLightActivity.this, eq_handle, key.key_id);
												}
												dialog.dismiss();
											}
								}).show();
					}
					// Returning true consumes the long press, so the short-click listener does not
					// also fire.
					return true;
				}
			});
		}

		/**
		 * Searches eq.key linearly for the key's id. If it is found, learning starts at once.
		 * Otherwise the key is remembered in add_key and EqAddKey is sent, and learning resumes
		 * later in callback 620.
		 */
		private void KeyAction(Key key) {
			boolean is_found_key = false;
			if (eq == null) {
				AlertToast.showAlert(EquipControlLightActivity.this, getString(R.string.common_err));
				return;
			}
			for (int i = 0; i < eq.key_count; i++) {
				Key eq_key = eq.key[i];
				if (eq_key.key_id == key.key_id) {
					is_found_key = true;
					break;
				}
			}
			if (is_found_key) {
				LearnKey(key);
			} else {
				add_key = key;
				CLib.EqAddKey(EquipControlLightActivity.this, eq_handle,
						key.key_id, key.name);
			}
		}

		// key_action: 0 adds the key, 1 renames it
		private void ShowDialogNewName(final int key_action, final Key key) {
			// The field is prefilled with the current name, and the cursor is placed at its end.
			final EditText edit_rename = new EditText(EquipControlLightActivity.this);
			edit_rename.setHint(EquipControlLightActivity.this
					.getString(R.string.eq_key_add_hint));
			if (key != null && key.name != null) {
				edit_rename.setText(key.name);
				edit_rename.setSelection(key.name.length());
			}
			// A length cap applies only when the library info and its limit object are present;
			// otherwise the name length is not capped.
			if (ConfigUtils.getCLibInfo() != null
					&& ConfigUtils.getCLibInfo().limit != null) {
				edit_rename
						.addTextChangedListener(new EditTextWatcher(ConfigUtils
								.getCLibInfo().limit.max_key_name_len));
			}
			CustomDialog dialog = new CustomDialog(EquipControlLightActivity.this);
			dialog.setTitle(EquipControlLightActivity.this
							.getString(R.string.eq_key_add_title))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(edit_rename)
					.setPositiveButton(
							EquipControlLightActivity.this
									.getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(
										CustomDialogInterface dialog,
										int which, CharSequence item) {
									String new_name = edit_rename.getText()
											.toString();
									// An empty name only shows a toast and sends no add or rename
									// request.
									if (new_name == null
											|| new_name.equals("")) {
										AlertToast
												.showAlert(
														EquipControlLightActivity.this,
														EquipControlLightActivity.this
																.getString(R.string.eq_key_add_title));
									} else {
										// Any key_action other than 0 or 1 sends nothing.
										if (key_action == 0) {
											CLib.EqAddKey(EquipControlLightActivity.this,
													eq_handle, key.key_id,
													new_name);
										} else if (key_action == 1) {
											CLib.EqModNameKey(EquipControlLightActivity.this,
													eq_handle, key.key_id,
													new_name);
										}
									}
								}
							})
					.setNegativeButton(
							EquipControlLightActivity.this
									.getString(R.string.common_cancle), null)
					.show();
		}
	}
}
