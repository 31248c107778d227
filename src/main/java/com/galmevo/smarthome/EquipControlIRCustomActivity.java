/*
 * Shows an infrared equipment's keys in a grid and lets the user add, rename, learn, delete and
 * press them. getEqData rebuilds mData from the equipment found by eq_handle. It tags each key
 * with a learned or unlearned drawable, which KeysAdapter uses for background and text colour. A
 * tap on a learned key sends it; a tap on an unlearned key goes through KeyAction, which opens
 * EquipLearnActivity or first adds the key and lets event 620 start learning. Events 4 and 624
 * reload the list.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;

public class EquipControlIRCustomActivity extends BaseActivity {
	@ViewInject(R.id.GridView)
	private GridView grid_keys;
	
	private KeysAdapter keys_adapter;
	private Bundle Extras;
	private int handle =0;
	private int eq_handle =0;
	/**
	 * A value of 1 selects learn mode 1 in LearnKey; any other value selects mode 2.
	 */
	private int is_custom_ir_eq =0;
	private Equipment eq=null;
	private ArrayList<Key> mData=new ArrayList<Key>();
	
	private boolean is_add = false;
	/**
	 * Key most recently added by KeyAction, which the 620 handler passes to LearnKey.
	 */
	private Key add_key;
	/**
	 * Reset to true whenever keys exist, so the no-key toast shows once per run of empty reloads
	 * instead of on every refresh.
	 */
	private boolean isFirstAlert = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_grid);
		Extras=getIntent().getExtras();
		if(Extras!=null) {
		    handle=Extras.getInt("handle",0);
		    eq_handle=Extras.getInt("eq_handle",0);
		    is_custom_ir_eq = Extras.getInt("is_custom_ir_eq",0);
		}
		getViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		getEqData();			
	}
	
	
	private void getViews() {
		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens if the login check fails or eq is not loaded; the key cap is
				// checked only when library limits are available.
				if (DevInfo.checkLoginType(handle,EquipControlIRCustomActivity.this, getBaseContext())) {
					if (eq!=null) {
						//设备当前的key个数已达到设备类型信息限制值
						if(ConfigUtils.getCLibInfo()!=null&&ConfigUtils.getCLibInfo().limit!=null&&eq.key_count>= ConfigUtils.getCLibInfo().limit.max_key_of_eq)
						{
							AlertToast.showAlert(EquipControlIRCustomActivity.this,getString(R.string.eq_key_over_max));
							
						}else{
							addNewKey(); //添加按键操作
						}
					}
					
				}
			}
		});
		grid_keys.setScrollingCacheEnabled(true);
		keys_adapter=new KeysAdapter(this); 
		grid_keys.setAdapter(keys_adapter);
	}
	
	protected void addNewKey() {
		// is_add marks a dialog add, so the 620 event does not open learning for it. The new id is
		// one above the highest existing key id, so keys 1 to 5 give id 6. eq must be non-null.
		is_add = true;
		ShowDialogNewName(0, eq.nextKeyId(), new Key());
	}
	
	private void getEqData() {
		// mData backs the adapter, so it is emptied first; a failed lookup leaves the grid empty.
		if (mData != null) {
			mData.clear();
		}
		eq =(Equipment) CLib.ObjLookupByHandle(eq_handle);
		if (eq==null) {
			AlertToast.showAlert(this,getString(R.string.eq_no_key));
		}else {
			setTitle(eq.name);
			if (eq.key_count!=0) {
				for(int i=0;i<eq.key_count;i++) {
					// img must be set here because getView compares it with the learned drawable
					// to choose the text colour.
					Key had_key =  eq.key[i];
					if(had_key.had_learned){
						had_key.img=R.drawable.broad_btn_square_learned_selector;
					}else{
						had_key.img=R.drawable.broad_btn_square_selector;
					}
					mData.add(had_key);
				}
				isFirstAlert = true;
			}else {
				if (isFirstAlert) {
					AlertToast.showAlert(this,getString(R.string.eq_no_key));
					isFirstAlert = false;
				}
			}
		}
		// Runs on every path, including a failed lookup, so the grid always reflects mData.
		keys_adapter.notifyDataSetChanged();
	}
	
	public void LearnKey(Key key) {
		// A null key, as on a 620 event before any KeyAction add, shows a loading toast instead of
		// opening the learn screen.
		if (key==null) {
			AlertToast.showAlert(this,getString(R.string.common_load_data));
		}else if (DevInfo.checkLoginType(handle,this, getBaseContext())) {
			// Sent as learn_mode to EquipLearnActivity together with the key's name, id and both
			// handles.
			int key_learn_method = 0;
            if(is_custom_ir_eq == 1)
                    key_learn_method = 1;
            else
                    key_learn_method = 2;
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("key_name", key.name);
			bundle.putInt("key_id", key.key_id);
			bundle.putInt("eq_handle", eq_handle);
			bundle.putInt("handle", handle);
			bundle.putInt("learn_mode", key_learn_method);
			intent.setClass(this, EquipLearnActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 4:
			getEqData();	
			break;
		case 624:
			getEqData();	
			break;				
		case 620:
			// Only an add started by KeyAction, where is_add is false, goes on to learn the added
			// key.
			if (!is_add) {
				LearnKey(add_key);
			}
			break;	
		case 621:
			AlertToast.showAlert(this,getString(R.string.eq_key_add_fail));
			break;
		case 623:
			AlertToast.showAlert(this,getString(R.string.eq_key_del_fail));
			break;			
		default:
			break;
		}
	}
	
	/**
	 * Linear search by key_id over the equipment's current keys; eq must already be loaded, since
	 * grid keys come from it.
	 */
	private void KeyAction(Key key) {
		boolean is_found_key=false;
		for(int i=0;i<eq.key_count;i++) {
			Key eq_key =  eq.key[i];
			if(eq_key.key_id==key.key_id){
				is_found_key =true;
				break;
			}
	    }
		if (is_found_key) {
			LearnKey(key);
		}else {
			// A key missing from the equipment is first added under its own id and name; learning
			// follows when event 620 arrives.
			is_add = false;
			add_key = key;
			CLib.EqAddKey(this,eq_handle,key.key_id,key.name);
		}
	}
	
	/**
	 * key_action 0 adds a key with new_key_id and 1 renames that key; key only prefills the text
	 * field.
	 */
	private void ShowDialogNewName(final int key_action,final int new_key_id,Key key)
	{
		final EditText edit_rename=new EditText(this);
		edit_rename.setHint(getString(R.string.eq_key_add_hint));
		if (key!=null) {
			if (key.name!=null) {
				edit_rename.setText(key.name); 
				edit_rename.setSelection(key.name.length());
			}
		}
		
		// The length watcher is attached only when library limits are known; the enter filter is
		// always attached.
		if (ConfigUtils.getCLibInfo()!=null && ConfigUtils.getCLibInfo().limit !=null) {
			EditTextWatcher text_change = new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_key_name_len);
			edit_rename.addTextChangedListener(text_change);
		}
        InputFilter[] filters  = {new EditTextEnterFilter(getApplicationContext(),edit_rename.getText().toString())};
        edit_rename.setFilters(filters);
		new CustomDialog(this)
		.setTitle(getString(R.string.eq_key_add_title))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(edit_rename)
		.setPositiveButton(getString(R.string.common_ok),new CustomDialogInterface.OnClickListener(){
			public void onClick(CustomDialogInterface dialog, int which,CharSequence item){
				String new_name = edit_rename.getText().toString();
				// An empty name shows a toast and sends nothing to the library.
				if(new_name!=null&&!new_name.equals("")){
					if (key_action == 0) {
						CLib.EqAddKey(EquipControlIRCustomActivity.this,eq_handle,new_key_id,new_name);
					}else if (key_action == 1) {
						CLib.EqModNameKey(EquipControlIRCustomActivity.this,eq_handle,new_key_id,new_name);
					}
				}else{
					AlertToast.showAlert(EquipControlIRCustomActivity.this,getString(R.string.eq_key_add_title));
				    return;
				}	
			}
		}).setNegativeButton(getString(R.string.common_cancle),null).show();
	}
	
	public class ViewHolder {			
		@ViewInject(R.id.rel_key)
		View bar;
		@ViewInject(R.id.txt)
		TextView txt;	
	}

	/**
	 * Adapter over mData, using each item's position as its id.
	 */
	private class KeysAdapter extends BaseAdapter {	
		private final Context mContext;
		private final LayoutInflater mInflater;      
		private KeysAdapter(Context context) {
	    	mContext=context;
	        mInflater = LayoutInflater.from(mContext);
	    }		
	    public int getCount() {
	        return (mData == null) ?0:mData.size();
	    }
	    public Object getItem(int position) {
	        return mData.get(position);
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View view, ViewGroup viewGroup) {

	    	ViewHolder holder;
	        // Recycled views reuse their injected ViewHolder; listeners are rebound on every call
	        // because a recycled view may now show a different key.
	        if(view == null) {
	            view = mInflater.inflate(R.layout.gridstyle_custom_key, null);
	            holder = new ViewHolder();
	            ViewUtils.inject( holder , view , EquipControlIRCustomActivity.this );
	            view.setTag(holder);
	        }
	        else {
	            holder = (ViewHolder)view.getTag();
	        }	        
	        final Key key= mData.get(position);
	        holder.bar.setBackgroundResource(key.img);//bar和txt根据是否按键获得字体的学习状态，从而设置背景
	        holder.txt.setText(key.name);//显示文字
	        if(key.img==R.drawable.broad_btn_square_learned_selector){
	        	holder.txt.setTextColor(getResources().getColor(R.color.main_color));
	        }
	        else{
	        	holder.txt.setTextColor(getResources().getColor(R.color.background));
	        }	        
	        addClickListener(holder,position,key);
	        addLongClickListener(holder,position,key);
	        return view;
		}							
		//rel_key普通点击操作
		private void addClickListener(ViewHolder holder,int position,final Key key){
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0){	
					// Learned keys are sent as a control command; unlearned ones go through
					// KeyAction to be learned or added.
					if (key.had_learned) {				
						CLib.onClickCtrl(EquipControlIRCustomActivity.this,eq_handle,key.key_id);
					}else{//需查看当前的key的状态，未学习执行学习动作
						KeyAction(key);
					}
				}
		});
		}
		//rel_key长点击操作
		private void addLongClickListener(ViewHolder holder,int position,final Key key)
		{
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// The menu opens only after the login check, and the chosen item is matched by
					// its displayed text.
					if(DevInfo.checkLoginType(handle, EquipControlIRCustomActivity.this, getBaseContext())){
						final String items[]={getString(R.string.eq_key_action_rename),getString(R.string.eq_key_action_learn),getString(R.string.eq_key_action_del)};
						new CustomDialog(EquipControlIRCustomActivity.this)
						.setTitle(key.name).setCancelable(true)
						.setItems(items, new CustomDialogInterface.OnClickListener(){
							public void onClick(CustomDialogInterface dialog, int which,CharSequence item)
							{
								if(item.equals(getString(R.string.eq_key_action_rename))){
									ShowDialogNewName(1, key.key_id, key);
								}
								else if(item.equals(getString(R.string.eq_key_action_learn))){
									if(key.had_learned)
										LearnKey(key);
									else
									{//需查看当前的key的状态，未学习执行学习动作
										KeyAction(key);
									}
								}
								else if(item.equals(getString(R.string.eq_key_action_del))){
									CLib.EqDelKey(EquipControlIRCustomActivity.this,eq_handle,key.key_id);
								}
								dialog.dismiss();
							}
						}).show();
					}
					// Returning true consumes the long press, so the tap listener does not also
					// fire.
					return true;
				}
			});
		}
	    
	}
}
