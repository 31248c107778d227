/*
 * Lists the IR equipment of one main device that belongs to a given slave handle, and hands a
 * tapped item to that equipment's own click handling. onCreate reads the main handle, the slave
 * handle and the title from the extras. initData then rebuilds eqs_irs from the device's object
 * array and shows either the list or a no-content message. A library callback with event 4 reruns
 * initData. The scroll position saved while scrolling is restored after each rebuild, so a refresh
 * keeps the user's place.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.utils.ViewUtils;

import java.util.ArrayList;

public class IRReporterListActivity extends BaseActivity{
	
	private EqAdapter eq_adapter;
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	@ViewInject(R.id.list)
	private ListView list_eq;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;
	
	/**
	 * These hold the first visible row and its top offset in pixels, and initData restores both
	 * through setSelectionFromTop.
	 */
	private int scrollPos;
	private int scrollTop;
	private DevInfo dev;
	private Bundle Extras;

	
	/**
	 * 主设备的handle
	 */
	private int handle=0;
	/**
	 * 从设备handle
	 */
	private int slave_handle=0;
	
	/**
	 * 所有的显示设备
	 */
	private ArrayList<Equipment> eqs_irs=new ArrayList<Equipment>();
	/**
	 * 设备的名称
	 */
	private String name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(true);
		Extras=getIntent().getExtras();
		if(Extras!=null){
			handle=Extras.getInt("handle", 0);
			slave_handle=Extras.getInt("slave_handle", 0);
			name=Extras.getString("name");
		}
		// name is null when the intent carries no extras.
		setTitle(name);
		initViews();
		initData();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initViews() {
		venv_bg.setVisibility(View.GONE);
		list_eq.setBackgroundResource(R.drawable.com_bank_bg);
		list_eq.setDivider(null);
		eq_adapter = new EqAdapter(this);
		list_eq.setAdapter(eq_adapter);
		list_eq.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The row position is saved only when scrolling stops, while the top offset is
				// read on every state change; if there is no visible child, the offset falls back
				// to 0.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = list_eq.getFirstVisiblePosition();
				}
				if (eqs_irs != null) {
					View childZeroView = list_eq.getChildAt(0);
					scrollTop = childZeroView == null ? 0 : childZeroView.getTop();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	private void showLayoutNoContent(boolean isShow,String title) {
		if (isShow) {
			list_eq.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		} else {
			list_eq.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	private void initData() {
		// Hides the empty message before loading. If the lookup fails or the device has no
		// objects, the method returns here and the list stays visible with whatever it held
		// before.
		showLayoutNoContent(false, "");
		DevInfo found = CLib.DevLookup(handle);
		if(found==null || found.objs==null)return;
		dev = found;
		if(eqs_irs!=null)eqs_irs.clear();
		// Walks the device's equipment slice of objs; for example, idx_equipment 3 and
		// num_equipment 2 read objs[3] and objs[4]. Each entry is cast to Equipment, so that range
		// must hold only Equipment objects.
		for (int i = dev.idx_equipment; i < dev.idx_equipment+dev.num_equipment; i++) {
			Equipment eq = (Equipment) dev.objs[i];
			// 只保留红外设备类型（50-53）
			if(eq.dev_type>53||eq.dev_type<50)continue;
			if(eq.infr_slave_handle==slave_handle){
				eqs_irs.add(eq);
			}
		}
		if(eqs_irs==null || eqs_irs.size()==0){
			showLayoutNoContent(true, getString(R.string.info_no_ir_equipment));
		}else{
			showLayoutNoContent(false, "");
			// Restores the position saved by the scroll listener. For example, row 5 with a top of
			// -20 places row 5 twenty pixels above the top of the list.
			list_eq.setSelectionFromTop(scrollPos, scrollTop);
			eq_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 4:
			initData();
			break;
		default:
			break;
		}
	}

	
	private class EqAdapter extends BaseAdapter{
		private final Context mContext;
		private final LayoutInflater mInflater;
		private EqAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return eqs_irs==null ? 0 : eqs_irs.size();
		}
		@Override
		public Object getItem(int position) {
			return eqs_irs.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			if(view==null){
				view=mInflater.inflate(R.layout.liststyle_main, null);
				holder=new ViewHolder();
				ViewUtils.inject(holder, view, IRReporterListActivity.this);
				view.setTag(holder);
			}else{
				holder=(ViewHolder)view.getTag();
			}
			Equipment eq=eqs_irs.get(position);
			holder.img.setImageResource(Equipment.getEqImg(eq.dev_type));
			holder.txt_desp_line1.setText(eq.name);
			addChildListener(holder,eq);
		
			return view;
		}
		private void addChildListener(ViewHolder holder,final Equipment eq){
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses dev from the last successful initData; rows exist only after dev has
					// been set.
					if(eq!=null)eq.onClickEquipment(dev.handle,eq,getBaseContext());
				}
			});
		}
	}
	public class ViewHolder{
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.img_item_choose)
		ImageView img_choose;
	}
}
