/*
 * Lists every key an equipment already has as a grid and lets the user learn or control them.
 * getEqData rebuilds mData from the equipment's key array on each onStart and on callback events 4
 * and 624, marking learned keys with a different image and text colour. A tap sends a control
 * command for a learned key, and otherwise runs KeyAction, which opens the learning-method dialog
 * or asks CLib to add the key first. The is_add flag, set by addNewKey and cleared by KeyAction,
 * decides whether the 620 add callback goes on into learning. ShowDialogNewName serves both adding
 * a named key and renaming one.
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

public class EquipControlSLAlarmActivity extends BaseActivity {
	@ViewInject(R.id.GridView)
	private GridView grid_keys;
	private KeysAdapter keys_adapter;
	private Bundle Extras;
	private int handle = 0;
	private int eq_handle = 0;
	private Equipment eq = null;
	private Key add_key;
	/**
	 * Rebuilt from scratch on every getEqData call, so it always mirrors the equipment's current
	 * key array.
	 */
	private ArrayList<Key> mData = new ArrayList<Key>();
	
	/**
	 * True after addNewKey and false after KeyAction; event 620 starts learning only while this is
	 * false.
	 */
	private boolean is_add = false;
	/**
	 * Limits the no-key toast to one showing while the equipment has no keys; it is reset once
	 * keys exist again.
	 */
	private boolean isFirstAlert = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_grid);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			// eq is not resolved here; it stays null until getEqData runs from onStart.
			eq_handle = Extras.getInt("eq_handle", 0);
		}
		getViews();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		getEqData();
	}
	private void getViews() {
		grid_keys.setScrollingCacheEnabled(true);
		keys_adapter = new KeysAdapter(this);
		grid_keys.setAdapter(keys_adapter);
	}
	
	protected void addNewKey() {
		is_add = true;
		// The new key gets the id one past the current count; for example, with 5 keys it asks to
		// add id 6.
		ShowDialogNewName(0, eq.key_count+1, new Key());
	}
	
	private void getEqData() {
		if(mData!=null){
			// Clearing and notifying up front makes the grid drop stale rows even if the lookup
			// below fails.
			mData.clear();
			keys_adapter.notifyDataSetChanged();
		}
		eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq !=null) { 
			setTitle(eq.name);
			if (eq.key_count != 0){
				for (int i = 0; i < eq.key_count; i++) {
					Key had_key = eq.key[i];
					// The image doubles as the learned marker, since getView chooses the text
					// colour by comparing against it.
					if(had_key.had_learned){
						had_key.img = R.drawable.broad_btn_square_learned_selector;
					}else{
						had_key.img = R.drawable.broad_btn_square_selector;
					}	
					
					mData.add(had_key);
				}			
				keys_adapter.notifyDataSetChanged();
				// Keys are present again, so a later empty result may show the toast once more.
				isFirstAlert = true;
			}else{
				// warn only once until keys show up again
				if(isFirstAlert){
					AlertToast.showAlert(EquipControlSLAlarmActivity.this, getString(R.string.eq_no_key));
					isFirstAlert = false;
				}
			}
		}else{
			// A failed lookup shows the toast on every refresh, regardless of isFirstAlert.
			AlertToast.showAlert(EquipControlSLAlarmActivity.this,
					getString(R.string.eq_no_key));
		}
	}

	public void LearnKey(Key key) {
		if (key == null) {
			AlertToast.showAlert(EquipControlSLAlarmActivity.this,
					getString(R.string.common_load_data));
			return;
		}
		// A failed login check ends the method before the dialog is built.
		if (!DevInfo.checkLoginType(handle, EquipControlSLAlarmActivity.this,
				getBaseContext())) {
			return;
		}

		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		bundle.putString("key_name", key.name);
		bundle.putInt("key_id", key.key_id);
		bundle.putInt("eq_handle", eq_handle);
		bundle.putInt("handle", handle);
		
		String[] items = { getString(R.string.eq_learn_method_host),
				getString(R.string.eq_learn_method_eq) };
		new CustomDialog(EquipControlSLAlarmActivity.this)
				.setTitle(getString(R.string.eq_learn_method_title))
				.setCancelable(true)
				.setItems(items, new CustomDialogInterface.OnClickListener() {

					@Override
					public void onClick(CustomDialogInterface dialog,
							int which, CharSequence item) {
						// Matched by text; the host method sends learn_mode 2 and the equipment
						// method sends 3.
						if (item.equals(getString(R.string.eq_learn_method_host))) {
							bundle.putInt("learn_mode", 2);
							intent.setClass(EquipControlSLAlarmActivity.this,
									EquipLearnActivity.class);
							intent.putExtras(bundle);
							EquipControlSLAlarmActivity.this
									.startActivity(intent);
						} else if (item.equals(getString(R.string.eq_learn_method_eq))) {
							bundle.putInt("learn_mode", 3);
							intent.setClass(EquipControlSLAlarmActivity.this,
									EquipLearnActivity.class);
							intent.putExtras(bundle);
							EquipControlSLAlarmActivity.this
									.startActivity(intent);
						}

						dialog.dismiss();
					}
				}).show();
	}

	@Override
	protected void CallbackHandler(int event, int obj_handle,
			int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {

		case 4:
			getEqData();
			break;
		case 620:
			// key was added from the key list, continue with learning it
			if(!is_add){
				LearnKey(add_key);
			}			
			break;
		case 621:
			AlertToast.showAlert(EquipControlSLAlarmActivity.this,
					getString(R.string.eq_key_add_fail));
			break;
		case 623:
			AlertToast.showAlert(EquipControlSLAlarmActivity.this,
					getString(R.string.eq_key_del_fail));
			break;
		case 624:
			getEqData();
			break;
		default:
			break;
		}
	}

	/**
	 * Binds mData to grid rows and attaches the tap and long-press behaviour to each.
	 */
	private class KeysAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private KeysAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// A row is inflated only when there is no recycled view; otherwise its ViewHolder
			// comes from the tag.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.gridstyle_custom_key, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, EquipControlSLAlarmActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Key key = mData.get(position);				
			// The background itself carries the learned or unlearned image set in getEqData.
			holder.bar.setBackgroundResource(key.img);
			
			holder.txt.setText(key.name);
			// Learned keys get the main colour and the others the background colour, judged by the
			// image getEqData assigned.
			if(key.img == R.drawable.broad_btn_square_learned_selector){
				holder.txt.setTextColor(getResources().getColor(R.color.main_color));
			}else{
				holder.txt.setTextColor(getResources().getColor(R.color.background));
			}

			 // Listeners are re-attached on each bind so a recycled row acts on its current key.
			 addClickListener(holder,position, key);
			 addLongClickListener(holder,position, key);
			return view;
		}

		private void addClickListener(ViewHolder holder, int position, final Key key) {
			holder.bar.setOnClickListener(new View.OnClickListener()
					{
				@Override
				public void onClick(View v)
				{
					// A learned key is controlled directly; an unlearned one goes through
					// KeyAction.
					if (key.had_learned)
					{
						CLib.onClickCtrl(EquipControlSLAlarmActivity.this, eq_handle, key.key_id);
					}
					else
					{
						KeyAction(key);	
					}
				}

					});
		}

		private void addLongClickListener(ViewHolder holder, int position, final Key key) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener()
					{

				@Override
				public boolean onLongClick(View v)
				{	
					if (DevInfo.checkLoginType(handle, EquipControlSLAlarmActivity.this, getBaseContext()))
					{
						// Only the learn action is offered, and the handler below compares the
						// chosen item's text.
						String[] items = { getString(R.string.eq_key_action_learn) };
						new CustomDialog(EquipControlSLAlarmActivity.this).setTitle(key.name).setCancelable(true)
								.setItems(items, new CustomDialogInterface.OnClickListener()
								{

									@Override
									public void onClick(CustomDialogInterface dialog, int which, CharSequence item)
									{
										if (item.equals(getString(R.string.eq_key_action_rename)))
										{
											ShowDialogNewName(1, key.key_id, key);
										}
										else if (item.equals(getString(R.string.eq_key_action_learn)))
										{
											// An already learned key goes straight to learning;
											// otherwise KeyAction adds it first if the equipment
											// lacks it.
											if (key.had_learned)
											{
												LearnKey(key);
											}
											else
											{
												KeyAction(key);		
											}											
										}
										else if (item.equals(getString(R.string.eq_key_action_del)))
										{
											
											CLib.EqDelKey(EquipControlSLAlarmActivity.this, eq_handle, key.key_id);
										}
										dialog.dismiss();
									}
								}).show();
					}
					// Returning true consumes the long press.
					return true;
				}
					});
		}

		
	}


	public class ViewHolder {
		@ViewInject(R.id.rel_key)
		View bar;
		@ViewInject(R.id.txt)
		 TextView txt;		
	}  

	// learns the key if the equipment already has it, otherwise adds it first
	private void KeyAction(final Key key) {
		boolean is_found_key = false;
		// Looks up the key's id in the equipment's key array; only ids that are found go straight
		// to learning.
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
			// Clearing is_add makes the coming 620 event continue into LearnKey with add_key.
			is_add = false;
			add_key = key;
			CLib.EqAddKey(EquipControlSLAlarmActivity.this, eq_handle,
					key.key_id, key.name);
		}
		
	}
	/**
	 * key_action 0 adds a key under new_key_id with the typed name, and 1 renames key.key_id;
	 * other values do nothing after the empty-name check.
	 */
	private void ShowDialogNewName(int key_action, int new_key_id,
			final Key key) {
		final EditText edit_rename = new EditText(
				EquipControlSLAlarmActivity.this);
		edit_rename.setHint(getString(R.string.eq_key_add_hint));
		// The field is prefilled only when the key has a name; otherwise the hint shows.
		if (key != null && key.name != null) {
			edit_rename.setText(key.name);
			edit_rename.setSelection(key.name.length());
		}
		// The length limit applies only when the CLib info and its limit are both available.
		if(null!=ConfigUtils.getCLibInfo()&&null!= ConfigUtils.getCLibInfo().limit){
			edit_rename.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_key_name_len));
		}
		new CustomDialog(EquipControlSLAlarmActivity.this)
				.setTitle(getString(R.string.eq_key_add_title))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(edit_rename)
				.setPositiveButton(getString(R.string.common_ok),
						new CustomDialogInterface.OnClickListener() {

							@Override
							public void onClick(CustomDialogInterface dialog,
									int which, CharSequence item) {
								String new_name = edit_rename.getText()
										.toString();
								// An empty name shows a toast and sends nothing to CLib.
								if (new_name == null || new_name.equals("")) {
									AlertToast
											.showAlert(
													EquipControlSLAlarmActivity.this,
													getString(R.string.eq_key_add_title));
								} else {
									if (key_action == 0) {
										CLib.EqAddKey(EquipControlSLAlarmActivity.this,
												eq_handle,
												new_key_id,
												new_name);
									} else if (key_action == 1) {
										CLib.EqModNameKey(EquipControlSLAlarmActivity.this,
												eq_handle, key.key_id,
												new_name);
									}
								}
							}
						})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();
	}
	
}
