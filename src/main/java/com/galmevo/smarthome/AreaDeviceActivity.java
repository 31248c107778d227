/*
 * Lists the objects whose handles arrive in the "items" extra, usually sent by AreaActivity for
 * one area. On every resume, each handle is looked up through CLib.ObjLookupByHandle; the found
 * objects go into devices, which the adapter reads directly. Rows show each object's name and an
 * image chosen by its type. A tap routes equipment to Equipment.onClickEquipment and slaves to
 * onClickSlave, which opens a screen by dev_type when the slave is online and otherwise shows a
 * toast for its status.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

public class AreaDeviceActivity extends BaseActivity
{
	@ViewInject(R.id.list)
    ListView list;
	private Bundle Extras;
	/**
	 * Item handles from the extras; when absent this stays null, devices is never built and the
	 * list is empty.
	 */
	private int items[];
	private AreaListAdapter myAreaAdapter;
	private Obj devices[];
	/**
	 * Both handles default to 0 and are only forwarded to the screens opened by onClickSlave.
	 */
	int  user_handle;
	int  dev_handle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.tab_area_dev));
		myAreaAdapter = new AreaListAdapter(this);
		list.setAdapter(myAreaAdapter);
		Extras = getIntent().getExtras(); 
		if (Extras != null)
		{
			user_handle = Extras.getInt("user_handle",0);
			dev_handle = Extras.getInt("dev_handle",0);
			items = Extras.getIntArray("items");
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilding on every resume drops objects whose handles no longer resolve, and it must
		// come before the notify so the adapter sees the new array.
		getAreaDeviceList();
		myAreaAdapter.notifyDataSetChanged();
	}
	private void getAreaDeviceList()
	{
		if(items!=null)
		{
			int len = items.length;
			// An empty list still produces a zero-length devices array after the toast.
			if(len == 0)
			{
				AlertToast.showAlert(this, getString(R.string.sys_area_no_dev));	
			}
			int[] device_handle = items;
			
		    // The array is sized for the worst case and trimmed to count.
		    Obj[] found = new Obj[len];
		    int count = 0;
			for (int i = 0; i < len; i++)
			{
				// Entries keep the order of their handles in items. Handles whose lookup
				// returns null are skipped.
				Obj device =  CLib.ObjLookupByHandle(device_handle[i]);
				if (device != null)
					found[count++] = device;
			}
			// e.g. 4 handles with one failed lookup give a devices array of length 3.
			devices = Arrays.copyOf(found, count);
		}
	}
	/**
	 * A null slave is ignored; a status outside 0 to 3 gets the unknown-error toast.
	 */
	private void onClickSlave(Slave slave)
	{
		if (slave != null)
		{
			if (slave.status == 2) // online
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("user_handle", user_handle);
				// Every online route carries these three keys; the cases below add keys for their
				// own screen.
				bundle.putInt("handle", slave.handle);
				bundle.putString("name", slave.name);
				switch(slave.dev_type)
				{
				case 1: // IR device
					bundle.putInt("slave_handle", slave.handle);
					intent.setClass(this, IRReporterListActivity.class);
					break;
				case 3: // IP camera
					intent.setClass(this, VideoActivity.class);
					break;
				// Only the socket screen receives the dev_handle from this page's extras.
				case 8: // socket
					bundle.putInt("dev_handle", dev_handle);
					intent.setClass(this, PlugInforActivity.class);
					break;				
				// Any other device type opens the generic info screen with its serial, name and
				// type.
				default:
				{
					bundle.putInt("slave_handle", slave.handle);
					bundle.putLong("slave_sn", slave.sn);
					bundle.putString("slave_name", slave.name);
					bundle.putInt("slave_type", slave.dev_type);
					intent.setClass(this, DevInfoActivity.class);
				}
				break;
				}
				// Extras are attached after the switch so the keys added by each case are
				// included.
				intent.putExtras(bundle);
				startActivity(intent);
			} 
			else if (slave.status == 3) // offline
			{
				AlertToast.showAlert (this, getString(R.string.sys_dev_offline));
			}
			else if (slave.status == 0) // not bound
			{
				AlertToast.showAlert(this, getString(R.string.sys_dev)+getString(R.string.sys_dev_unbind));
			}
			else if (slave.status == 1) // binding
			{
				AlertToast.showAlert(this, getString(R.string.sys_dev)+getString(R.string.sys_dev_binding));
			}
			else
				AlertToast.showAlert(this, getString(R.string.common_err_unknow));
		}
	}
	
	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		// No event is handled here beyond the base class and logging, so the list refreshes only
		// on resume.
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a mesage, event = "+event);
	}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}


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
			return devices==null ? 0 : devices.length;
		}

		@Override
		public Object getItem(int i)
		{
			return devices[i];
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
			if (view == null)
			{
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view,mContext);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();
	
			holder.title.setText(devices[i].name);
			// Type 3 rows are cast to Equipment and type 1 rows to Slave; rows of any other type
			// set a title but no image.
			if(devices[i].type == 3) // equipment
			{
				Equipment eq = (Equipment) devices[i];
				bitmapUtils.display(holder.img, Equipment.getEqImg(eq.dev_type));
			}
			else if(devices[i].type == 1) // slave
			{
				Slave slave = (Slave) devices[i];
				// An online camera shows its last saved snapshot path when it is non-empty,
				// otherwise slave.getImage(); other slaves show the image for their device type.
				if (slave.status == 2 && slave.dev_type == 3)
				{
					String path = Slave.getLastImgPath(getApplicationContext(),slave.handle, slave.sn);
					if(path != null && !path.equals(""))
						bitmapUtils.display(holder.img,path);
					else
						bitmapUtils.display(holder.img,slave.getImage());
				}
				else
					bitmapUtils.display(holder.img,DevInfo.getDevImg(slave.dev_type));
			}
			addClickListener(holder,i);
			return view;
		}
		private void addClickListener(ViewHolder holder,final int i)
		{
			holder.bar.setOnClickListener (new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// A tap does nothing for objects whose type is neither 3 nor 1.
					if(devices[i].type == 3) // equipment
					{
						Equipment eq = (Equipment) devices[i];
						eq.onClickEquipment(eq.handle, eq, getBaseContext());
					}
					else if(devices[i].type == 1) // slave
					{
						Slave slave = (Slave) devices[i];
						if (slave != null)
						{
							onClickSlave(slave);
						}
					}
				}
			});
		}
	}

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
