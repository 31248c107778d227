/*
 * Lists the keys of one equipment in a grid and lets the user send, learn or add them. getEqData
 * rebuilds mData from the Equipment looked up by handle, and KeysAdapter draws each key and
 * attaches its click handlers. A learned key sends its command on click. Otherwise KeyAction
 * either opens learning or asks the library to add the key. The is_add and add_key fields carry
 * state from an add request to CallbackHandler, which on event 620 starts learning only for adds
 * that came from KeyAction.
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

public class EquipControlSceneControllerActivity extends BaseActivity {

	private int handle = 0;
	private int eq_handle = 0;

	@ViewInject (R.id.GridView)
	private GridView grid_keys;
	private Bundle Extras;
	/**
	 * Holds references to the Key objects of the last loaded Equipment. The adapter reads it
	 * directly, and getEqData rebuilds it.
	 */
	private ArrayList<Key> mData = new ArrayList<Key>();
	private KeysAdapter keys_adapter;
	private Equipment eq = null;
	/**
	 * True after addNewKey, false after KeyAction; on event 620 learning follows only when this is
	 * false.
	 */
	private boolean is_add = false;
	private Key add_key;
	/**
	 * Limits the no-key toast to once while the key list stays empty; it is set back to true once
	 * keys are loaded.
	 */
	private boolean isFirstAlert = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_grid);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle",0);
			eq_handle = Extras.getInt("eq_handle",0);
		}
		getViews();
		
	}

	@Override
	protected void onStart(){
		super.onStart();
		getEqData();
	}
	
	private void getViews() {
		grid_keys.setScrollingCacheEnabled(true);
		keys_adapter = new KeysAdapter(this);
        grid_keys.setAdapter(keys_adapter);	
	}

    /**
     * The new key's id is key_count + 1; for example, 3 existing keys give id 4. Requires eq to be
     * loaded. Setting is_add keeps event 620 from opening learning afterwards.
     */
    protected void addNewKey() {
        is_add = true;
        ShowDialogNewName(0, eq.key_count + 1, new Key());
    }

	private void getEqData() {
		// Clearing first keeps repeated reloads from stacking duplicate entries.
		if (mData != null) {
			mData.clear();
		}

		eq = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		// The adapter is still notified so the grid empties to match the cleared list.
		if (eq == null) {
			keys_adapter.notifyDataSetChanged();
			AlertToast.showAlert(EquipControlSceneControllerActivity.this,getString(R.string.eq_no_key));
		} else {
			this.setTitle(eq.name);
			if(eq.key_count ==0){
				if(isFirstAlert){
					AlertToast.showAlert(EquipControlSceneControllerActivity.this,getString(R.string.eq_no_key));
					isFirstAlert = false;
				}
				keys_adapter.notifyDataSetChanged();
				return;
			}
			for (int i = 0; i < eq.key_count; i++) {
				Key had_key = eq.key[i];
				// img is written onto the shared Key objects and later doubles as the learned flag
				// in getView's text-colour check.
				if (had_key.had_learned) {
					had_key.img = R.drawable.broad_btn_square_learned_selector;
				} else {
					had_key.img = R.drawable.broad_btn_square_selector;
				}
				mData.add(had_key);
			}
			keys_adapter.notifyDataSetChanged();
			isFirstAlert = true;
		}
	}

	/**
	 * Same flow as in the other control page, except learn_mode is always 2 here.
	 */
	public void LearnKey(Key key) {
		if (key == null) {
			AlertToast.showAlert(EquipControlSceneControllerActivity.this,getString(R.string.common_load_data));
		} else {
			if( DevInfo.checkLoginType(handle,this,getBaseContext()) ){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("key_name", key.name);
				bundle.putInt("key_id", key.key_id);
				bundle.putInt("eq_handle", eq_handle);
				bundle.putInt("handle", handle);
				int key_learn_method = 2;
				bundle.putInt("learn_mode", key_learn_method);
				intent.setClass(EquipControlSceneControllerActivity.this,EquipLearnActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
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
            // A key added from addNewKey does not go straight to learning; one added from
            // KeyAction does.
            if(!is_add){
                LearnKey(add_key);
            }
			break;
		case 621:
			AlertToast.showAlert(EquipControlSceneControllerActivity.this,getString(R.string.eq_key_add_fail));
			break;
		case 623:
			AlertToast.showAlert(EquipControlSceneControllerActivity.this,getString(R.string.eq_key_del_fail));
			break;
		case 624:
			getEqData();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the activity's mData directly, so every data change must be followed by
	 * notifyDataSetChanged.
	 */
	private class KeysAdapter extends BaseAdapter  {
		private KeysAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled cells through the ViewHolder stored in the tag. Colours and listeners
		 * are set on every bind because a recycled cell may have shown a different key.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gridstyle_custom_key, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView, EquipControlSceneControllerActivity.this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Key key = mData.get(position);

			holder.bar.setBackgroundResource(key.img);
			holder.txt.setText(key.name);
			// Learned keys get main_color text; all others get the background colour.
			if (key.img == R.drawable.broad_btn_square_learned_selector) {
				holder.txt.setTextColor(getResources().getColor(R.color.main_color));
			}else{
                holder.txt.setTextColor(getResources().getColor(R.color.background));
            }
			addClickListener(holder, position, key);
			addLongClickListener(holder, position, key);
			return convertView;
		}

		private final Context mContext;
		private final LayoutInflater mInflater;
		

		private void addClickListener(ViewHolder holder, final int position, final Key key){
			holder.bar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if( DevInfo.checkLoginType(handle,EquipControlSceneControllerActivity.this,getBaseContext()) ){
						// Only a learned key sends a command; an unlearned key goes through
						// KeyAction, which may add it first.
						if (key.had_learned) {
                            CLib.onClickCtrl(EquipControlSceneControllerActivity.this, eq_handle, key.key_id);
						} else {
                            KeyAction(key);
						}
					}
				}

			});
		}

		private void addLongClickListener(ViewHolder holder, final int position, final Key key){
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if( DevInfo.checkLoginType(handle,EquipControlSceneControllerActivity.this, getBaseContext()) ){
						String[] items = {
								getString( R.string.eq_key_action_learn)
						};
						new CustomDialog(EquipControlSceneControllerActivity.this)
								.setTitle(key.name)
								.setCancelable(true)
								.setItems(items, new CustomDialogInterface.OnClickListener() {
									@Override
									public void onClick(CustomDialogInterface dialog,
											int which, CharSequence item) {
										// Only the learn item is offered in items, so this
										// matching follows the displayed text of the chosen entry.
										if (item.equals(getString(R.string.eq_key_action_rename))) {
                                            ShowDialogNewName(1, key.key_id, key);
										} else if (item.equals(getString(R.string.eq_key_action_learn))) {
											if (key.had_learned) {
												LearnKey(key);
											} else {
                                                KeyAction(key);
											}
										} else if (item.equals(getString(R.string.eq_key_action_del))) {
											CLib.EqDelKey(EquipControlSceneControllerActivity.this, eq_handle, key.key_id);
										}
										dialog.dismiss();
									}
								}).show();
					}
					return true;
				}
			});
		}

	}

    /**
     * Checks whether the key's id is still in the freshly loaded equipment. If it is, learning
     * starts at once. If it is not, the key is remembered in add_key with is_add false and added,
     * and event 620 then opens learning for it. Requires eq to be non-null.
     */
    private void KeyAction(Key key){
        boolean is_found_key = false;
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
            is_add = false;
            add_key = key;
            CLib.EqAddKey( EquipControlSceneControllerActivity.this, eq_handle, key.key_id, key.name);
        }
    }

    /**
     * @param key_action 0 adds the key, 1 renames it
     * @param new_key_id id for a new key
     * @param key the key
     *
     * */
    private void ShowDialogNewName(int key_action, final int new_key_id, final Key key) {
        // The field is prefilled with the key's current name and the cursor is placed at its end.
        // The length watcher is attached only when the library info and its limit are available.
        final EditText edit_rename = new EditText(EquipControlSceneControllerActivity.this);
        edit_rename.setHint(getString(R.string.eq_key_add_hint));
        if (key != null && key.name != null) {
            edit_rename.setText(key.name);
            edit_rename.setSelection(key.name.length());
        }
        if(ConfigUtils.getCLibInfo() != null &&  ConfigUtils.getCLibInfo().limit != null){
            edit_rename.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_key_name_len));
        }

        final int key_action_type = key_action;
        new CustomDialog(EquipControlSceneControllerActivity.this)
                .setTitle(getString(R.string.eq_key_add_title))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(edit_rename)
                .setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
                    public void onClick(CustomDialogInterface dialog, int whichButton, CharSequence item) {
                        String new_name = edit_rename.getText().toString();
                        // An empty name sends nothing and shows the title text as a toast. Adding
                        // uses new_key_id, while renaming uses the key's own key_id.
                        if(new_name != null && !new_name.equals("")){
                            if(key_action_type == 0) {
                                CLib.EqAddKey( EquipControlSceneControllerActivity.this, eq_handle, new_key_id, new_name);
                            } else if(key_action_type == 1){
                                CLib.EqModNameKey( EquipControlSceneControllerActivity.this, eq_handle, key.key_id, new_name);
                            }
                        }else{
                            AlertToast.showAlert(EquipControlSceneControllerActivity.this,getString(R.string.eq_key_add_title));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.common_cancle), null)
                .show();
    }

    /**
     * Filled by ViewUtils.inject from the gridstyle_custom_key layout and stored as the cell's
     * tag.
     */
    public class ViewHolder {
        @ViewInject (R.id.rel_key)
        View bar;
        @ViewInject (R.id.txt)
        TextView txt;
    }
}
