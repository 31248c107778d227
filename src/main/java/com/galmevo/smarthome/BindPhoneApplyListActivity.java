/*
 * Lists pending bind-phone requests for the handle passed in the extras, and lets the user accept
 * a request or open its details. onResume sets a new adapter and sends a request query, and the
 * rows appear only when CallbackHandler gets event 20 and getBindList reads
 * ClUserGetBindPhoneRequestList. Event 4 sends the query again. Event 22 clears the list, queries
 * again and reads the operation result, then shows a dialog or a toast based on err_code. Tapping
 * a row opens BindPhoneInforActivity with that request's fields, while the accept button calls
 * ClUserBindPhoneOperation with the request's trimmed uuid.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.BindPhoneItem;
import com.ixnezo.clib.BindPhoneResult;
import com.ixnezo.clib.CLib;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class BindPhoneApplyListActivity extends BaseActivity {
	@ViewInject(R.id.RelativeLayout_page_list)
	RelativeLayout venv_bg;
	@ViewInject(R.id.list)
	ListView list_bind_phone;

	/**
	 * Stays 0 when the intent has no extras, and is passed as-is to every CLib call here.
	 */
	private int handle=0;
	BindPhone bindInfo;
	/**
	 * Requests shown as rows; null means an empty list.
	 */
	private BindPhoneItem[] bind_apply_list;
	private Bundle Extras;
	private BindPhoneAdapter bind_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(false);
		venv_bg.setVisibility(View.GONE);
		
		Extras= getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle",0);
		}
		CLib.DevLookup(handle);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		// The adapter is replaced and a new query is sent on every resume, so rows appear only
		// after the reply event 20 arrives.
		super.onResume();
		list_bind_phone.setBackgroundResource(R.drawable.com_bank_bg);
		list_bind_phone.setDivider(null);
		bind_adapter = new BindPhoneAdapter(this);
		list_bind_phone.setAdapter(bind_adapter);
		CLib.ClUserBindPhoneRequestQuery(handle);
	}
	
	/**
	 * When the request list comes back null, the previous array is kept and just redrawn.
	 */
	public void getBindList(){
		bindInfo= CLib.ClUserGetBindPhoneRequestList(handle);
		if (bindInfo != null) {
			bind_apply_list = bindInfo.items;
		}
		bind_adapter.notifyDataSetChanged();
	}
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		// The base handler runs first; other events are ignored here.
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 0:
			AlertToast.showAlert(this, getString(R.string.common_success));
			break;
		case 4:
			CLib.ClUserBindPhoneRequestQuery(handle);
			break;
		case 20:
			getBindList();
			break;
		case 22:
			// Clearing first stops old rows from showing while the new query is pending.
			bind_apply_list = null;
			bind_adapter.notifyDataSetChanged();
			CLib.ClUserBindPhoneRequestQuery(handle);
			BindPhoneResult result= CLib.ClUserGetBindPhoneOpResult(handle);
			// With no result nothing is shown; otherwise code 7 shows the bind name and time, code
			// 6 shows a prompt dialog, code 0 shows a success toast and any other code shows a
			// failure toast.
			if (result != null) {
				Log.CLib.i(String.format("批准操作返回值： err_code=%d",
						result.err_code));
				if (result.err_code == 7) {
					// 绑定成功
					String msg = getString(R.string.bind_apply_name)
							+ result.bind_name + "\n"
							+ getString(R.string.bind_apply_time)
							+ result.timestamp;
					new CustomDialog(this)
							.setTitle(getString(R.string.bind_done))
							.setMessage(msg)
							.setPositiveButton(getString(R.string.common_ok),
									new CustomDialogInterface.OnClickListener() {
										@Override
										public void onClick(
												CustomDialogInterface dialog,
												int which, CharSequence item) {
											dialog.dismiss();
										}
									}).show();
				} else if (result.err_code == 6) {
					// 申请列表滿
					new CustomDialog(this)
							.setTitle(getString(R.string.common_prompt))
							.setMessage(getString(R.string.bin_apply_full))
							.setPositiveButton(getString(R.string.common_ok),
									null).show();
				} else if (result.err_code==0) {
					AlertToast.showAlert(this, getString(R.string.common_success));
				}else{
					AlertToast.showAlert(this, getString(R.string.common_fail));
				}
			}
			break;
		}
	}
	
	public class ViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.btn_defaut_butt)
		Button allow_btn;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
	}

	/**
	 * Reads bind_apply_list directly, so notifyDataSetChanged is enough after it is replaced.
	 */
	private class BindPhoneAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private BindPhoneAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// A null array gives zero rows rather than an exception.
			return bind_apply_list == null ? 0 : bind_apply_list.length;
		}

		@Override
		public Object getItem(int position) {
			return bind_apply_list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,final ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView,BindPhoneApplyListActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The request is captured for this row's listeners when the view is bound.
			final BindPhoneItem bind_apply = bind_apply_list[position];
			holder.txt_desp_line1.setText((bind_apply.bind_name).trim());
			holder.img.setImageResource(R.drawable.bind_phone_incon);
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			holder.allow_btn.setVisibility(View.VISIBLE);
			holder.txt_desp_line2.setText((bind_apply.phone_model).trim());
			addClickListener(holder,position,bind_apply);
			return convertView;
		}
		
		/**
		 * Sets both listeners on every bind, because recycled rows change position.
		 */
		private void addClickListener(final ViewHolder holder, final int position,final BindPhoneItem bind_apply){
			
			// The detail screen receives the handle and each request field under keys that match
			// the field names.
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(BindPhoneApplyListActivity.this, BindPhoneInforActivity.class);
					Bundle b = new Bundle();
					b.putInt("handle", handle);
					b.putString("bind_name", bind_apply.bind_name);
					b.putString("bind_uuid",bind_apply.bind_uuid);
					b.putString("bind_message", bind_apply.bind_message);
					b.putString("timestamp", bind_apply.timestamp);
					b.putString("phone_number", bind_apply.phone_number);
					b.putString("phone_model", bind_apply.phone_model);
					it.putExtras(b);
					startActivity(it);
				}
			});
			
			// 允许按键
			holder.allow_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the uuid from the current array at click time, not from the captured
					// request, and trims it before sending.
					int ret = CLib.ClUserBindPhoneOperation(handle,
							BindPhone.BIND_PHONE_ACCEPT,bind_apply_list[position].bind_uuid
							.trim());
					// Only the return code is logged here, in the format of the log calls used
					// elsewhere in these activities.
					Log.CLib.i(String.format("允许操作： ret=%d, handle=0x%08x, action=%d",
							ret, handle, BindPhone.BIND_PHONE_ACCEPT));
				
				}
			});
			
			
		}
	}

}
