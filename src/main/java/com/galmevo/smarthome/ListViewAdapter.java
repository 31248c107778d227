/*
 * Feeds a ListView with one inflated row per equipment and recycles rows through a holder kept in
 * the view tag, so findViewById runs only when a row is first inflated. Each time a row is bound,
 * its grid gets a new adapter built from the matching key list.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;

import java.util.ArrayList;

/**
 * One row per equipment: its name above a grid of its learned keys. Both lists are held by
 * reference and are parallel: keys.get(i) belongs to list.get(i).
 */
public class ListViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Equipment> mList;
	/**
	 * Must have at least as many entries as mList, because getView indexes it with the same
	 * position that getCount bounds by mList.size().
	 */
	private ArrayList<ArrayList<Key>> mGist;

	public ListViewAdapter(Context context, ArrayList<Equipment> list,
			ArrayList<ArrayList<Key>> gist) {
		mContext = context;
		mList = list;
		mGist = gist;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position is used as the id, so an id names a different equipment once the list is
		// reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in its tag, so only a new row needs inflating
		// and view lookup.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.liststyle_video_control, null, false);
			holder.name = (TextView) convertView.findViewById(R.id.txt_eq_name);
			holder.grid = (GridView) convertView.findViewById(R.id.gridview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Equipment eq = mList.get(position);
		holder.name.setText(eq.name);
		// 每个设备的按键用一个GridView显示，点击按键由GridViewAdapter发送控制命令
		holder.grid.setAdapter(new GridViewAdapter(mContext, mGist.get(position)));
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		GridView grid;
	}
}
