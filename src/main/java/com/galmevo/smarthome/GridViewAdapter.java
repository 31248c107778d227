/*
 * Turns a list of Key objects into grid cells, each showing the key's name and icon, and sends a
 * control command when a cell is tapped. For keys whose equipment is of type 150, the icon comes
 * from Equipment.setRFLampImg, and each tap is followed by a state refresh of that equipment.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Key> mGist;

	public GridViewAdapter(Context context, ArrayList<Key> gist) {
		mContext = context;
		mGist = gist;
	}

	public int getCount() {
		return mGist.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return mGist.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		GViewHolder holder = null;
		// Cells are reused through the GViewHolder held in the tag, so findViewById runs once per
		// inflated view.
		if (convertView == null) {
			holder = new GViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.gridstyle_video_control, null, false);
			holder.item = view.findViewById(R.id.lin_grid_item);
			holder.name = (TextView) view.findViewById(R.id.key_name);
			holder.img = (ImageView) view.findViewById(R.id.img);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (GViewHolder) view.getTag();
		}
		
		final Key key = mGist.get(position);
		
		//根据设备handle,得到相应的设备信息
		Equipment eq = (Equipment)CLib.ObjLookupByHandle(key.eq_handle);
		//判断是否是射频开关
		if(null != eq && 150 == eq.dev_type){
			//是，展示相应的界面
			holder.img.setImageResource(Equipment.setRFLampImg(eq));
		}else{
			//否，展示按键图标
			holder.img.setImageResource(key.img);
		}
		holder.name.setText(key.name);

		addClickListener(holder, position, eq,key);
		
		return view;
	}

	private void addClickListener(GViewHolder holder, int position, final Equipment eq, final Key key) {
		holder.item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				CLib.onClickCtrl(mContext, key.eq_handle, key.key_id);
				// 点击的是射频开关，那么点击后需要刷新状态
				if(null != eq && 150 == eq.dev_type){
					CLib.ClRefreshEquipmentStat(key.eq_handle);
					
				}
			}
		});

	}

	public static class GViewHolder {
		View item;
		ImageView img;
		TextView name;
	}

}
