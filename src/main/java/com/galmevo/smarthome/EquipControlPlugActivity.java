/*
 * Shows a plug-style equipment as a grid of switch keys, learns unlearned keys, and sends control
 * commands for learned ones. onCreate resolves the Equipment from the "eq_handle" extra, sizes the
 * grid and builds placeholder keys from the group count. onStart overlays the equipment's learned
 * keys onto those placeholders. Tapping an unlearned key goes through KeyAction, which either
 * opens the learning-method dialog directly or first asks CLib to add the key and continues when
 * CallbackHandler receives event 620. The adapter reads keys_mData and the activity fields
 * directly, so all of them share that one list.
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

public class EquipControlPlugActivity extends BaseActivity
{
	public static final int WAY_1= 1;
	public static final int WAY_2 = 2;
	public static final int WAY_3 = 3;
	public static final int WAY_4 = 4;
	private Bundle Extras;
	@ViewInject(R.id.GridView_controllight_ways)
	private GridView grid_keys;
	private KeysAdapter keys_adapter;
	/**
	 * Holds the placeholder keys built by initData; getEqData swaps some entries for the
	 * equipment's own Key objects, and the adapter reads this list on every bind.
	 */
	private ArrayList<Key> keys_mData = new ArrayList<Key>();
	/**
	 * handle is used for the login check and forwarded to the learning screen; eq_handle resolves
	 * the Equipment through CLib. Both stay 0 when the intent has no extras.
	 */
	private int handle = 0;
	private int eq_handle = 0;
	private Equipment eq = null;
	/**
	 * Set by KeyAction just before CLib.EqAddKey so that the 620 callback knows which key to learn
	 * next.
	 */
	private Key add_key;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_control_lightplug);
		Extras = getIntent().getExtras();
		if (Extras != null)
		{
			handle = Extras.getInt("handle", 0);
			eq_handle = Extras.getInt("eq_handle", 0);
			// The lookup has to run before getViews, because the column count is read from eq.
			eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		}
		// getViews must run before initData, and both before onStart, so the adapter exists by the
		// time getEqData calls notifyDataSetChanged.
		getViews();
		initData();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs again each time the activity returns to the foreground, for example after
		// EquipLearnActivity closes, so learned states are re-read then.
		getEqData();
	}

	private void getViews()
	{
		grid_keys.setScrollingCacheEnabled(true);
		keys_adapter = new KeysAdapter(this);
		grid_keys.setAdapter(keys_adapter);
		if(null!=eq){
			// Four or more groups wrap into two columns; fewer get one column per group, e.g.
			// group_num 3 gives 3 columns.
			if(eq.group_num>=4){
				grid_keys.setNumColumns(2);
			}else{
				grid_keys.setNumColumns(eq.group_num);
			}
		}
	}
	private int keybase;
	private void initData()
	{	
		if(null == eq){
			AlertToast.showAlert(EquipControlPlugActivity.this, getString(R.string.common_err));
		}else{		
			if (keys_mData != null)
			{
				// Clearing first keeps a repeated initData from duplicating keys.
				keys_mData.clear();
			}
			setTitle(eq.name);
			if(eq.is_more_ctrl){
				// separate open and close keys per group, ids start at 51
				for(int i=0; i< eq.group_num*2; i++){
					// Example with group_num 2: i runs 0..3, giving ids 51, 52, 53, 54 named group
					// 1 open, group 1 close, group 2 open, group 2 close.
					keybase = 51;
					Key key = new Key();
					key.key_id = keybase+i;
					key.img = R.drawable.broad_btn_plug_selector;
					if(i%2==0){
						key.name = (i/2+1)+getString(R.string.eq_plug_key_open);
					}else{
						key.name = (i/2+1)+getString(R.string.eq_plug_key_close);
					}
					keys_mData.add(key);												
				}
			}else{
				// one switch key per group, ids start at 1
				for(int i=0; i< eq.group_num; i++){
					// Example with group_num 3: ids 1, 2, 3, each named with its group number and
					// the switch label.
					keybase = 1;
					Key key = new Key();
					key.key_id = keybase+i;
					key.img = R.drawable.broad_btn_plug_selector;
					key.name = (i+1)+getString(R.string.eq_plug_key_switch);
					keys_mData.add(key);	
				}
			}		
		}
	}

	private void getEqData()
	{
		// The equipment is looked up again here instead of reusing the field, so the key array
		// reflects what CLib currently returns for eq_handle.
		eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq != null)
		{
			for (int i = 0; i < eq.key_count; i++)
			{
				Key eq_key = eq.key[i];
				for (int j = 0; j < keys_mData.size(); j++)
				{
					Key m_key = keys_mData.get(j);
					// Only keys whose ids match and that are already learned replace a
					// placeholder; unlearned or unknown ids leave the placeholder row as it is.
					if (eq_key.key_id == m_key.key_id && eq_key.had_learned)
					{
						eq_key.img = R.drawable.broad_btn_plug_learned_selector;
						// The equipment's Key object itself goes into the list, so its had_learned
						// flag and name drive the row, and the learned image is written onto that
						// object.
						keys_mData.set(j, eq_key);
					}
				}
			}
			keys_adapter.notifyDataSetChanged();
		}
	}


	public void LearnKey(Key key)
	{
		if (key == null)
		{
			AlertToast.showAlert(EquipControlPlugActivity.this, getString(R.string.common_load_data));
			return;
		}
		// When the login check fails, the method returns before any dialog is built.
		if (!DevInfo.checkLoginType(handle, EquipControlPlugActivity.this, getBaseContext()))
		{
			return;
		}

		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		bundle.putString("key_name", key.name);
		bundle.putInt("key_id", key.key_id);
		bundle.putInt("eq_handle", eq_handle);
		bundle.putInt("handle", handle);
		String[] items = { getString(R.string.eq_learn_method_host), getString(R.string.eq_learn_method_eq) };
		new CustomDialog(EquipControlPlugActivity.this)
		.setTitle(getString(R.string.eq_learn_method_title)).setCancelable(true)
				.setItems(items, new CustomDialogInterface.OnClickListener() {
					
					@Override
					public void onClick(CustomDialogInterface dialog, int which,
							CharSequence item) {
						// The choice is matched by its text rather than by the index in which.
						if (item.equals(getString(R.string.eq_learn_method_host)))
						{
							// learn_mode 2 is sent for the host method and 3 for the equipment
							// method; all other extras are the same for both.
							bundle.putInt("learn_mode", 2);
							intent.setClass(EquipControlPlugActivity.this, EquipLearnActivity.class);
							intent.putExtras(bundle);
							EquipControlPlugActivity.this.startActivity(intent);
						}
						else if (item.equals(getString(R.string.eq_learn_method_eq)))
						{
							bundle.putInt("learn_mode", 3);
							intent.setClass(EquipControlPlugActivity.this, EquipLearnActivity.class);
							intent.putExtras(bundle);
							EquipControlPlugActivity.this.startActivity(intent);
						}

						// The dialog is dismissed whichever item was chosen.
						dialog.dismiss();
					}
				}).show();
	}




	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event)
		{

		// Events 4 and 624 both just re-run getEqData to refresh the grid.
		case 4:
		{
			getEqData();
		}
			break;
		// If no KeyAction has run yet, add_key is null and LearnKey only shows the load-data
		// toast.
		case 620:
			// key was added, continue with learning it
			LearnKey(add_key);
			break;
		case 621:
			AlertToast.showAlert(EquipControlPlugActivity.this, getString(R.string.eq_key_add_fail));
			break;
		case 623:
			AlertToast.showAlert(EquipControlPlugActivity.this, getString(R.string.eq_key_del_fail));
			break;
		case 624:
			getEqData();
			break;
		default:
			break;
		}
	}

	/**
	 * Supplies grid rows from keys_mData; each row's tap controls or learns the key, and a long
	 * press opens a menu.
	 */
	private class KeysAdapter extends BaseAdapter
	{
		private final Context mContext;
		private final LayoutInflater mInflater;

		private KeysAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount()
		{
			// The null check lets the grid report zero rows rather than throw.
			return keys_mData == null ? 0 : keys_mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return keys_mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view = convertView;
			// A new row is inflated only when there is no recycled view; otherwise the ViewHolder
			// stored in the tag is reused.
			if (convertView == null)
			{
				view = mInflater.inflate(R.layout.gridstyle_sceneevent_key, null);
				holder = new ViewHolder();
				// Fills the holder's @ViewInject fields from views in the inflated layout.
				ViewUtils.inject(holder, view, EquipControlPlugActivity.this);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// Every row gets the same background; the learned state shows only through key.img.
			holder.bar.setBackgroundResource(R.drawable.com_bank_bg);
			final Key key = keys_mData.get(position);
			holder.key_desp.setText(key.name);

			holder.img_key.setImageResource(key.img);

			// Listeners are re-attached on every bind, because a recycled view would otherwise
			// keep a closure over the key it showed before.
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
					// A learned key sends a control command straight away; an unlearned one starts
					// the add-or-learn flow.
					if (key.had_learned)
					{

						CLib.onClickCtrl(EquipControlPlugActivity.this, eq_handle, key.key_id);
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
					// Without a valid login nothing happens, yet the press is still consumed.
					if (DevInfo.checkLoginType(handle, EquipControlPlugActivity.this, getBaseContext()))
					{
						String[] items = { getString(R.string.eq_key_action_rename),
								getString(R.string.eq_key_action_learn) };
						new CustomDialog(EquipControlPlugActivity.this).setTitle(key.name).setCancelable(true)
								.setItems(items, new CustomDialogInterface.OnClickListener()
								{

									@Override
									public void onClick(CustomDialogInterface dialog, int which, CharSequence item)
									{
										if (item.equals(getString(R.string.eq_key_action_rename)))
										{
											ShowDialogNewName(1, key);
										}

										else if (item.equals(getString(R.string.eq_key_action_learn)))
										{
											// An already learned key goes straight to the
											// learning-method dialog; an unlearned one goes
											// through KeyAction so that it is added first if the
											// equipment lacks it.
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
											CLib.EqDelKey(EquipControlPlugActivity.this, eq_handle, key.key_id);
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
		// learns the key if the equipment already has it, otherwise adds it first
		private void KeyAction(Key key){
			boolean is_found_key = false;
			// Without an equipment there is no key list to search, so the user only gets the error
			// toast.
			if (eq == null)
			{
				AlertToast.showAlert(EquipControlPlugActivity.this, getString(R.string.common_err));
				return;
			}
			// Searches the equipment's keys by id; for example, id 52 with equipment keys 51 and
			// 53 is not found and gets added.
			for (int i = 0; i < eq.key_count; i++)
			{
				Key eq_key = eq.key[i];
				if (eq_key.key_id == key.key_id)
				{
					is_found_key = true;
					break;
				}
			}
			if (is_found_key)
			{

				LearnKey(key);
			}
			else
			{
				// The add result arrives later as CallbackHandler event 620 (go on to learn) or
				// 621 (failure toast).
				add_key = key;
				CLib.EqAddKey(EquipControlPlugActivity.this, eq_handle, key.key_id, key.name);			
			}

		}

		/**
		 * key_action 0 adds the key under its own id with the typed name, and 1 renames it; this
		 * file only passes 1.
		 */
		private void ShowDialogNewName(int key_action, final Key key){
			final EditText edit_rename = new EditText(EquipControlPlugActivity.this);
			edit_rename.setHint(getString(R.string.eq_key_add_hint));
			edit_rename.setText(key.name);
			// Puts the caret after the existing name.
			edit_rename.setSelection(key.name.length());
			// A length limit is applied only when both the CLib info and its limit object are
			// present.
			if(null!=ConfigUtils.getCLibInfo()&&null!= ConfigUtils.getCLibInfo().limit){
				edit_rename.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_key_name_len));
			}

			new CustomDialog(EquipControlPlugActivity.this)
			.setTitle(getString(R.string.eq_key_add_title))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(edit_rename)
			.setPositiveButton(getString(R.string.common_ok),
					new CustomDialogInterface.OnClickListener()
			{
						
				@Override
				public void onClick(CustomDialogInterface dialog, int which,
						CharSequence item) {
					String new_name = edit_rename.getText().toString();
					// An empty name shows a toast and makes no CLib call.
					if (new_name == null||new_name.equals(""))
					{
						AlertToast.showAlert(EquipControlPlugActivity.this, getString(R.string.eq_key_add_title));
					}
					else
					{
						if (key_action == 0)
						{
							CLib.EqAddKey(EquipControlPlugActivity.this, eq_handle, key.key_id, new_name);
						}
						else if (key_action == 1)
						{

							CLib.EqModNameKey(EquipControlPlugActivity.this, eq_handle, key.key_id, new_name);
						}
					}					
				}
			})
			.setNegativeButton(getString(R.string.common_cancle),
					null)
			.show();
					
		}


	}


	public class ViewHolder
	{
		@ViewInject(R.id.rel_eventkey)
		View bar;
		@ViewInject(R.id.key_text)
		TextView key_desp;
		@ViewInject(R.id.key_image)
		ImageView img_key;
	}
}
