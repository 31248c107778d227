/*
 * Shows the areas of one device as a list, with an add button, an alarm badge and an optional
 * environment banner. The device handle comes from the "handle" extra. init re-reads the device
 * through CLib.DevLookup and swaps the areas array that the adapter reads. Library callbacks then
 * toggle the empty panel, reload the list or refresh the badge and banner. A tap on a row opens
 * the area's items; a long press offers edit or delete, and both edit and add go through
 * AreaEditActivity.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;

public class AreaActivity extends BaseActivity
{
	@ViewInject(R.id.RelativeLayout_page_list)
	private RelativeLayout layout_title_bg;
	/**
	 * This is the view that onResume and event 30 pass to initEnvInfo as the banner background.
	 */
	@ViewInject(R.id.RelativeLayout_page_list)
	private RelativeLayout rel_banner_bg;

	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;
	@ViewInject(R.id.list)
    ListView list;
	/**
	 * Comes from the "ShowTitle" extra and defaults to true; when false, the page shows its own
	 * title background and the environment banner instead.
	 */
	private boolean ShowTitle = true;
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;
	private Bundle Extras;
	private AreaListAdapter myAreaAdapter;
	/**
	 * The adapter reads this field on every call, so replacing it and calling notifyDataSetChanged
	 * is how the list refreshes; it stays null until init finds the device.
	 */
	private Area areas[];
	/**
	 * Device handle from the "handle" extra, 0 when absent; it is used for every lookup and
	 * forwarded to each started screen.
	 */
	int handle;
	private  DevInfo dev;
	@ViewInject(R.id.TextView_page_list_alarm_num)
	private TextView text_alarm_num;
	
	@ViewInject(R.id.ImageView_page_list_alert)
	private ImageView image_alarm_icon;
	@ViewInject(R.id.TextView_page_list_alert_text)
	private TextView text_alarm_msg;
	@ViewInject(R.id.TextView_page_list_alert_time)
	private TextView text_alarm_time;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.more_area_manage));
		myAreaAdapter = new AreaListAdapter(this);
		list.setAdapter(myAreaAdapter);
		// With no extras, handle stays 0 and ShowTitle stays true.
		Extras = getIntent().getExtras(); 
		if (Extras != null)
		{
			handle = Extras.getInt("handle",0);
			ShowTitle = Extras.getBoolean("ShowTitle",true);
		}
		
		// This lookup only decides whether the add button exists; init repeats the lookup on every
		// resume.
		dev = CLib.DevLookup(handle);
		if (dev != null)
		{
			initAddButton();
		}
		
		setTitleVisibility(ShowTitle);
		setTitle(getString(R.string.tab_area));
		
		// The page's own title background is shown only when the shared title bar is hidden.
		if (ShowTitle)
			layout_title_bg.setVisibility(View.GONE);
		else
			layout_title_bg.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The badge reads dev as left by onCreate or the last init, so it can lag until a resume
		// or event 502 runs.
		showAlarmMsg();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// init runs first so the banner below uses the freshly looked-up dev.
		init();
		if(ShowTitle == false)
		{
			if (dev != null)
			{
				initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn),dev.vendor_id);	
			}		
		}
		
	}
	
	/**
	 * Showing the empty panel hides the list; a null title keeps whatever text the panel had
	 * before.
	 */
	private void showLayoutNoContent(boolean isShow,String title)
	{
		if (isShow)
		{
			list.setVisibility(View.GONE);
			layout_no_content.setVisibility (View.VISIBLE);
			if (title != null)
				text_no_content.setText(title);
		}
		else
		{
			list.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility (View.GONE);
		}
	}

	@OnClick(R.id.RelativeLayout_main_page_list_item)
	public void onClickAlarm(View v)
	{
		Intent it = new Intent();
		it.setClass(this, AlarmLogDetailListActivity.class);
		it.putExtra("handle",handle);
		startActivity(it);
	}
	/**
	 * All four alarm views are hidden first, then only the icon and count come back when there are
	 * unread logs; the message and time views stay hidden here.
	 */
	private void showAlarmMsg()
	{
		image_alarm_icon.setVisibility (View.GONE);
		text_alarm_num.setVisibility (View.GONE);
		text_alarm_msg.setVisibility (View.GONE);
		text_alarm_time.setVisibility (View.GONE);
		
		if (dev != null && dev.unreadLogs > 0)
		{				
			image_alarm_icon.setVisibility (View.VISIBLE);
			text_alarm_num.setVisibility (View.VISIBLE);
			// The conditional yields either "99+" or the int, and concatenation with "" turns both
			// into text, e.g. 150 unread shows "99+" and 7 shows "7".
			text_alarm_num.setText((dev.unreadLogs>99?"99+":dev.unreadLogs)+"");
		}
	}
	private void initAddButton()
	{
		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing happens on tap unless DevInfo.checkLoginType returns true for this
				// handle.
				if (DevInfo.checkLoginType(handle, AreaActivity.this, getBaseContext()))
				{
					
					// Reads the dev field as last replaced by init or event 30.
					if(dev.is_online == false)
					{
						AlertToast.showAlert (AreaActivity.this, getString(R.string.sys_dev_offline));
						return;
					}

					// The limit is enforced only when areas and the library limit info are both
					// present, e.g. with max_area 8 and 8 areas the full toast shows and nothing
					// opens.
					if(areas!=null && ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null && areas.length >= ConfigUtils.getCLibInfo().limit.max_area)
					{
						AlertToast.showAlert (AreaActivity.this, getString(R.string.area_full));
						return;
					}	
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Area handle 0 and an empty name, whereas the edit path in the long-press
					// dialog passes the existing area's handle, image and name.
					bundle.putInt("area_handle", 0);
					bundle.putInt("user_handle", handle);
					bundle.putString("area_name", "");
					intent.putExtras(bundle);
					intent.setClass(AreaActivity.this, AreaEditActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	
	public void init()
	{
		// Resetting to the list first means the empty panel reappears only if one of the checks
		// below shows it again.
		showLayoutNoContent(false,"");
		dev = CLib.DevLookup(handle);
		if(dev!=null)
		{
			
			// An offline device returns before notifying the adapter, so the previous areas stay
			// behind the hidden list.
			if(dev.is_online == false)
			{
				showLayoutNoContent(true,getString(R.string.sys_dev_offline));
				return;
			}

			areas = dev.areas;
			
			// The empty panel is shown, but execution continues so areas is still normalised and
			// the adapter notified.
			if(areas==null || areas.length<=0)
			{
				showLayoutNoContent(true,getString(R.string.info_no_area));
			}
		    // A null list from the device becomes a zero-length array; when dev itself is null,
		    // areas keeps its previous value.
		    if(areas == null)
		        areas = new Area[0];
		}
		
		myAreaAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		Log.CLib.i(String.format("xxx Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		// Base handling runs before this page reacts to the event.
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("xxx Recv a mesage, event = "+event);
		switch(event)
		{
			case 2: // device offline
				showLayoutNoContent(true,getString(R.string.sys_dev_offline));
				break;
			case 3: // device online
				showLayoutNoContent(false,"");
				break;
			case 4: // device data updated
			{
				init();
			}
			break;
			case 502: // alarm notification
				showAlarmMsg();
				break;
			// These three events show the success toast and then reload the list; the three after
			// them only show the fail toast and leave the list as it was.
			case 701:
			case 703:
			case 705:
				AlertToast.showAlert(this, getString(R.string.common_success));
				init();
				break;
			case 702:
			case 704:
			case 706:
				AlertToast.showAlert(this, getString(R.string.common_fail));
				break;
			case 30: // environment info updated
				// The device is looked up again so the banner uses current serial and vendor
				// values.
				dev = CLib.DevLookup(handle);	
				if (dev != null)
					initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn),dev.vendor_id);
				break;
			default:
				break;
		}
	}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}


	/**
	 * Backs each row with one entry of the outer areas array; it holds no copy of its own.
	 */
	private class AreaListAdapter extends BaseAdapter
	{

		private final Context mContext;
		private final LayoutInflater mInflater;
		
		private AreaListAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount()
		{
			return areas==null ? 0 : areas.length;
		}

		@Override
		public Object getItem(int i)
		{
			// No bounds or null check; positions come from the list and stay below getCount.
			return areas[i];
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and injected once, and later binds reuse
			// the holder stored in its tag.
			if (view == null)
			{
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view,mContext);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();
	
			// Shows the name with the item count, e.g. an area with 3 items shows "Kitchen(3)".
			holder.title.setText(areas[i].area_name+"("+areas[i].items.length+")");
			holder.img.setImageResource(areas[i].getAreaDefaultImg());
			// Listeners are set again on every bind so a recycled row acts on its new position.
			addClickListener(holder,i);
			addLongClickListener(holder,i);
			return view;
		}
		private void addClickListener(ViewHolder holder,final int position)
		{
			holder.bar.setOnClickListener (new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// The same handle goes under both user_handle and dev_handle, along with the
					// area's item handles.
					Intent it = new Intent(AreaActivity.this,AreaDeviceActivity.class);
					 Bundle bundle = new Bundle();
					 bundle.putInt("user_handle", handle);
					 bundle.putInt("dev_handle", handle);
					 bundle.putIntArray("items", areas[position].items);
					 it.putExtras(bundle);
					 startActivity(it);
				}
			});
		}
		private void addLongClickListener(ViewHolder holder,final int position)
		{
			holder.bar.setOnLongClickListener (new View.OnLongClickListener()
			{
				
				@Override
				public boolean onLongClick(View v)
				{
					if (DevInfo.checkLoginType(handle, AreaActivity.this, getBaseContext()))
					{			
						// The listener reads the areas shown in the dialog, not a list reloaded since.
						final Area[] dlg_areas = areas;
						new CustomDialog(AreaActivity.this).setTitle(areas[position].area_name+"").setCancelable(true)
						.setItems(new String[] { getString(R.string.area_edit), getString(R.string.area_del) },
								new CustomDialogInterface.OnClickListener()
								{
									@Override
									public void onClick(CustomDialogInterface dialog, int which, CharSequence item)
									{
										if (item.equals(getString(R.string.area_del)))
										{
											// A zero return shows nothing here; only a non-zero
											// return shows the fail toast.
											int ret = CLib.ClAreaDel(dlg_areas[position].area_handle);
											if (ret != 0)
												AlertToast.showAlert(AreaActivity.this, getString(R.string.common_fail));
										} 
										else if (item.equals(getString(R.string.area_edit)))
										{
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putInt("area_handle", dlg_areas[position].area_handle);
											bundle.putInt("user_handle", handle);
											bundle.putInt("area_img", dlg_areas[position].img_resv);
											bundle.putString("area_name", dlg_areas[position].area_name);
											intent.putExtras(bundle);
											intent.setClass(AreaActivity.this, AreaEditActivity.class);
											startActivity(intent);
										}
										// The dialog closes after either choice, and also after an
										// item that matches neither label.
										dialog.dismiss();
									}
								}).show();
					}
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
		}
	}

	/**
	 * Fields are filled by ViewUtils.inject from the matching ids in liststyle_main.
	 */
	public class ViewHolder
	{
		@ViewInject(R.id.rel_list_defualt)
		RelativeLayout bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.checkbox_switch)
		CheckBox enable;
	}
}
