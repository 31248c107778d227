/*
 * Lists the phones bound to the account behind `handle`. Each `onResume` sends
 * `ClUserBindPhoneQuery`. Event 4 sends the query again, and event 21 runs `initData`, which pulls
 * the list with `ClUserGetBindPhoneList` and refreshes the adapter. `BindListAdapter` reads the
 * shared `bind_info` array directly and fills recycled rows through `ViewHolder` fields injected
 * by `ViewUtils`.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.BindPhoneItem;
import com.ixnezo.clib.CLib;
import com.ixnezo.utils.ViewUtils;

public class BindPhoneListActivity extends BaseActivity {
	private int handle = 0;
	BindPhone bind_phone;
	private Bundle Extras;
	private ListView list_bind;
	private BindListAdapter bind_phone_adapter;
	/**
	 * Shared with the adapter; null means an empty list, and each `initData` replaces the whole
	 * array.
	 */
	private BindPhoneItem[] bind_info =null;
	@ViewInject (R.id.RelativeLayout_page_list)
	RelativeLayout venv_bg;
	@ViewInject (R.id.bin_phone_tip)
	TextView bin_phone_tip;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
		setTitleVisibility(false);
		Extras = this.getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
		initViews();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Querying on every resume refreshes the list when the user returns to the page; the data
		// itself arrives with event 21.
		CLib.ClUserBindPhoneQuery(handle);
	}
	
	private void initViews()
    {
		// Hides the generic page-list background layout and shows the bind tip instead.
		venv_bg.setVisibility(View.GONE);
		bin_phone_tip.setVisibility(View.VISIBLE);
		// The list is looked up by id rather than injected.
		list_bind = (ListView) findViewById(R.id.list);	
		list_bind.setBackgroundResource(R.drawable.com_bank_bg);
		list_bind.setDivider(null);
		bind_phone_adapter = new BindListAdapter(this);
		list_bind.setAdapter(bind_phone_adapter);
    }
	
	private void initData()
	{
		 bind_phone =  CLib.ClUserGetBindPhoneList(handle);
		 // A null list or null `items` clears the array, so the list shows zero rows.
		 if(bind_phone != null && bind_phone.items != null){
			 bind_info = bind_phone.items;
		  } else {
			 bind_info = null;
		  }
		 // Must follow the array swap so that `getCount` and `getView` see the new data.
		 bind_phone_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
			case 4:
				CLib.ClUserBindPhoneQuery(handle);
				break;

			case 21:		
				initData();
				break;
		}
	}
	
	private class BindListAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		private final Context mContext;

		private BindListAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount()
		{
			// A null array counts as 0 rows, so `getView` is never asked for a position while
			// `bind_info` is null.
			return bind_info == null ? 0 : bind_info.length;
		}
		
		@Override
		public Object getItem(int position)
		{
			return bind_info[position];
		}
		
		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id, so ids are not stable across refreshes.
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;
			// Inflates and injects a holder only for new rows; a recycled row reuses the holder
			// stored in its tag.
			if (view == null) 
			{  
				view = mInflater.inflate(R.layout.liststyle_bind_phone, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, BindPhoneListActivity.this);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			BindPhoneItem bind_item=bind_info[position];
			if (bind_item != null )
			{
				String infor="";
				// The phone-number line is added only when the number is non-blank, so a row shows
				// either three lines (number, model, time) or two.
				if(bind_item.phone_number!=null && !bind_item.phone_number.trim().equals(""))
					infor += getString(R.string.phone_number) +  bind_item.phone_number +"\n";
				
				infor+=getString(R.string.bind_apply_mode) + bind_item.phone_model.trim() + "\n";
				infor+=getString(R.string.bind_apply_time) + bind_item.timestamp.trim();
				
				holder.tv_liststyle_bind_modle.setText(bind_item.bind_name.trim());
				holder.tv_liststyle_bind_mesg.setText(infor);
				// Listeners are set again each time a row is bound, because a recycled row may
				// have carried another position's listeners.
				addClickListener(holder,position,bind_item);
				addLongClickListener(holder,position,bind_item);
			}
			
			return view;
		}
		
		private void addClickListener(final ViewHolder holder,final int position,final BindPhoneItem bind_item) 
		{
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
		}
		
		
		private void addLongClickListener(final ViewHolder holder,final int position,final BindPhoneItem bind_item)
		{
			holder.bar.setOnLongClickListener (new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			
		}

	}
	public class ViewHolder
	{
		@ViewInject (R.id.bind_item)
		View bar;
		@ViewInject (R.id.tv_liststyle_bind_modle)
		TextView tv_liststyle_bind_modle;
		@ViewInject (R.id.tv_liststyle_bind_mesg)
		TextView tv_liststyle_bind_mesg;
		@ViewInject(R.id.img_item_choose)
		ImageView img_choose;
	}
	
	

}
