/*
 * Shows a list of status details for one device, found by the handle passed in the launching
 * intent. initData looks up a SlaveStatInfo through CLib, and the get…Info helpers append rows, as
 * maps, to the shared mData list in a fixed order: system, versions, times, wireless, interfaces,
 * clients. DevinfoAdapter draws that list. A row's "style" value picks what a tap does: 1, 2 and 3
 * fill MoreInfoData with detail rows and open a dialog whose MoreInfoAdapter reads them, while 0
 * does nothing. Callback event 4 reruns initData, and the saved scroll position keeps the list in
 * place.
 */
package com.galmevo.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.LanClient;
import com.ixnezo.clib.NinterfaceInfo;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**  
 * 查看设备系统信息
 */
public class DevInfoActivity extends BaseActivity {
	@ViewInject(R.id.list)
	private ListView list_info;
	
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	
	private DevinfoAdapter info_adapter;
	/**
	 * Rows of the main list, each a map with keys title (a section header, empty for none), style,
	 * content_title and content_desp, plus data or content_wifipwd for clickable styles; rebuilt
	 * by initData and read by DevinfoAdapter.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Detail rows with keys title and desp, refilled by the row click listener right before
	 * showRechargeDialog wraps them in a new MoreInfoAdapter.
	 */
	private List<Map<String, Object>> MoreInfoData = new ArrayList<Map<String, Object>>();
	private Bundle Extras;
	private ListView popList;

	private String cpu_usage = null;
	private String mem_usage = null;
	/**
	 * Shown only in the serial-number row of the system section.
	 */
	private Long slave_sn;
	private int slave_handle = 0;
	/**
	 * Used by getInterfaceInfo to decide whether the LAN interface row is added.
	 */
	private int slave_type;
	
	/**
	 * First visible row and its pixel offset, saved while scrolling and restored after each
	 * rebuild so a refresh does not jump to the top.
	 */
	private int scrollPos = 0;
	private int scrollTop = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(true);
		setTitle(getString(R.string.intelcenter_title));
		// Missing extras leave the handle at 0 and the title without a name; each key also falls
		// back to 0 when absent.
		Extras = getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("slave_handle", 0);
			slave_sn = Extras.getLong("slave_sn", 0);
			slave_type = Extras.getInt("slave_type", 0);
			String slave_name = Extras.getString("slave_name");
			setTitle("“"+slave_name+"”"+getString(R.string.intelcenter_title));
		}
		// initViews must come first, because initData calls notifyDataSetChanged on the adapter
		// that initViews creates.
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
		list_info.setBackgroundResource(R.drawable.com_bank_bg);
		list_info.setDivider(null);
		info_adapter = new DevinfoAdapter(this);
		list_info.setAdapter(info_adapter);
		list_info.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is the idle state, so the position is only taken once scrolling has
				// stopped, while the top offset of the first child is refreshed on every state
				// change.
				if (scrollState == 0) {
					scrollPos = list_info.getFirstVisiblePosition();
				}
				if (mData != null) {
					View v = list_info.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
	}

	/**
	 * The View argument is not read; the click listener passes null.
	 */
	public void showRechargeDialog(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.page_scene_list, null);
		popList = (ListView) ViewUtils.findViewById(this,layout, R.id.ListView_page_scene_list);
		popList.setDivider(null);
		// The adapter reads MoreInfoData as it stands now, so callers must fill that list before
		// calling this.
		popList.setAdapter(new MoreInfoAdapter(this));
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setTitle(R.string.intelcenter_detail_info);
		dbuilder.setIcon(R.drawable.ic_dialog_info);
		// The listener does nothing; the dialog simply closes when the button is pressed.
		dbuilder.setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}

				});
		dbuilder.show();
	}

	private void initData() {
		SlaveStatInfo slaveinfo = CLib.clLookupSlaveStatInfo(slave_handle);
		// On a failed lookup the list keeps whatever rows it had and only a toast is shown.
		if (slaveinfo == null) {
			AlertToast.showAlert(this, getString(R.string.common_err_getdata));
		} else {
			// Clearing first stops repeated refreshes from CallbackHandler adding the same rows
			// again.
			if (mData != null)
				mData.clear();
			// The call order here is the on-screen row order, and each helper adds its rows only
			// when its own data checks pass.
			getCPUMEMInfo(slaveinfo);
			getVersionInfo(slaveinfo);
			getTimeInfo(slaveinfo);
			getWirelessList(slaveinfo);
			getInterfaceInfo(slaveinfo);
			getClientsInfo(slaveinfo);
			info_adapter.notifyDataSetChanged();
			// Puts the list back at the position and offset saved by the scroll listener.
			list_info.setSelectionFromTop(scrollPos, scrollTop);//返回当前列表所处位置
		}
		
	}
	private void getClientsInfo(SlaveStatInfo slaveinfo) {
		LanClient[] clients = slaveinfo.clients;
		if (clients != null) {
			boolean first = true;
			for (int i = 0; i < clients.length; i++) {
				LanClient client = clients[i];
				Map<String, Object> map = new HashMap<String, Object>();
				// Only the first client row carries the section header; the rest get an empty
				// title so the header shows once above the group.
				if( first ){
					first = false;
					map.put("title", getString(R.string.intelcenter_user_info));
				}
				else
					map.put("title", "");
				map.put("style", 3);
				map.put("content_title", getString(R.string.intelcenter_computer_name));
				// A client with an empty name is shown with the fallback text instead.
				if( client.cliName.length() > 0 )
					map.put("content_desp", client.cliName);
				else
					map.put("content_desp", getString(R.string.intelcenter_computer_noname));
				// 保存客户端信息，点击时显示详情
				map.put("data",clients[i]);
				mData.add(map);
			}
		}
	}
	private void getInterfaceInfo(SlaveStatInfo slaveinfo) {
		NinterfaceInfo waninfo = slaveinfo.wanInfo;
		NinterfaceInfo laninfo = slaveinfo.lanInfo;
		// The WAN row is style 2 and keeps its NinterfaceInfo under "data" for the detail dialog.
		if (!(waninfo == null || waninfo.equals(""))) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.intelcenter_net_interface_info));
			map.put("style", 2);
			map.put("content_title", getString(R.string.intelcenter_interface_name));
			map.put("content_desp",getString(R.string.intelcenter_outside_port));
			map.put("data", waninfo);
			mData.add(map);
		}
		
		// The LAN row is left out when slave_type is 1, 3 or 51, or when there is no LAN info.
		if (!(slave_type == 1 || slave_type == 3 || slave_type == 51 || laninfo == null || laninfo.equals(""))) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "");
			map.put("style", 2);
			map.put("content_title", getString(R.string.intelcenter_interface_name));
			map.put("content_desp", getString(R.string.intelcenter_inside_port));
			map.put("data", laninfo);
			mData.add(map);
		}

	}

	private void getWirelessList(SlaveStatInfo slaveinfo) {
		String ssid = slaveinfo.ssidString;
		String wifipwd = slaveinfo.wifiPasswdString;

		// Needs a non-empty SSID and a non-null password; the password is stored but only shown in
		// the detail dialog.
		if (!(ssid == null || ssid.equals("")) && wifipwd != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.intelcenter_wireless_net));
			map.put("style", 1);
			map.put("content_title", "SSID:");
			map.put("content_desp", ssid);
			map.put("content_wifipwd", wifipwd);
			mData.add(map);
		}
	}

	private void getTimeInfo(SlaveStatInfo slaveinfo) {
		int run_time = slaveinfo.uptime;
		int online_time = slaveinfo.onlinetime;
		int connect_time = slaveinfo.connInterntTime;

		// All three rows are added together, or none if any of the three values is 0.
		if (!(run_time == 0 || online_time == 0 || connect_time == 0)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("style", 0);
			map.put("title", "");
			map.put("content_title", getString(R.string.intelcenter_online_time));
			// Values are formatted by TimeUtils.durationFormatSecond; the three rows show uptime,
			// onlinetime and connInterntTime in that order.
			map.put("content_desp", TimeUtils.durationFormatSecond(getBaseContext(), run_time));
			mData.add(map);

			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("style", 0);
			map1.put("title", "");
			map1.put("content_title", getString(R.string.intelcenter_connect_time));
			map1.put("content_desp", TimeUtils.durationFormatSecond(getBaseContext(), online_time));
			mData.add(map1);

			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("style", 0);
			map2.put("title", "");
			map2.put("content_title", getString(R.string.intelcenter_wan_time));
			map2.put("content_desp", TimeUtils.durationFormatSecond(getBaseContext(), connect_time));
			mData.add(map2);
		}

	}

	private void getVersionInfo(SlaveStatInfo slaveinfo) {
		String str_soft_version = slaveinfo.softVersion;
		String str_upgrade_version = slaveinfo.upgradeVersion;

		// Both version rows are added only when both strings are non-null.
		if (!(str_soft_version == null || str_upgrade_version == null)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("style", 0);
			map.put("title", "");
			map.put("content_title", getString(R.string.intelcenter_sofe_version));
			map.put("content_desp", str_soft_version);
			mData.add(map);

			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("style", 0);
			map1.put("title", "");
			map1.put("content_title", getString(R.string.intelcenter_upgrade_version));
			map1.put("content_desp", str_upgrade_version);
			mData.add(map1);
		}
	}

	private void getCPUMEMInfo(SlaveStatInfo slaveinfo) {
		// The raw value is divided by 100.0, so a cpu value of 1234 becomes the text "12.34%".
		cpu_usage = slaveinfo.cpu / 100.0 + "%";
		mem_usage = slaveinfo.mem / 100.0 + "%";

		if (!(cpu_usage == null || mem_usage == null)) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("style", 0);
			// This first row opens the system section and shows the serial number formatted by
			// MyUtils.formatSnShow.
			map.put("title", getString(R.string.intelcenter_sys_info));
			map.put("content_title", getString(R.string.intelcenter_sys_sn));
			map.put("content_desp", MyUtils.formatSnShow(slave_sn));
			mData.add(map);

			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("style", 0);
			map1.put("title", "");
			map1.put("content_title", getString(R.string.intelcenter_cpu_info));
			map1.put("content_desp", cpu_usage);
			mData.add(map1);

			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("style", 0);
			map2.put("title", "");
			map2.put("content_title", getString(R.string.intelcenter_ram_info));
			map2.put("content_desp", mem_usage);
			mData.add(map2);
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		// Event 4 rebuilds the list from a fresh lookup; every event still goes to the base class
		// first.
		case 4: {
			initData();
			break;
		}
		default:
			break;
		}
	}
	
	private String getIPString(int i_ip) {
        int field3 = (i_ip >> 24) & 0xFF;
        int field2 = (i_ip >> 16) & 0xFF;
        int field1 = (i_ip >> 8) & 0xFF;
        int field0 = (i_ip >> 0) & 0xFF;
        String s_ip = String.valueOf(field3);
        s_ip += ".";
        s_ip += field2;
        s_ip += ".";
        s_ip += field1;
        s_ip += ".";
        s_ip += field0;
        return s_ip;
	}

	private class DevinfoAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private DevinfoAdapter(Context mContext) {
			this.mContext = mContext;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// With no list the adapter reports zero rows.
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewgroup) {
			ViewHolder holder = null;
			// Recycled row views keep their holder in the tag, so views are inflated and injected
			// only once per row view.
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_devinfo, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, DevInfoActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final Map<String, Object> itemm_info = mData.get(i);
			// The header block is shown for a non-empty title and hidden otherwise, so a recycled
			// view does not keep an old header.
			if( itemm_info.get("title") != null && ((String)itemm_info.get("title")).length() > 0){
				holder.txt_type_title.setText((String) mData.get(i).get("title"));
				holder.view_type_title.setVisibility(View.VISIBLE);
			}else
				holder.view_type_title.setVisibility(View.GONE);
			if( itemm_info.get("content_title") != null )
				holder.txt_content_title.setText((String) itemm_info.get("content_title"));
			if( itemm_info.get("content_desp") != null )
				holder.txt_content_desp.setText((String) itemm_info.get("content_desp"));
			
    		// The listener is set again on every bind, so a recycled view always acts on the map
    		// of the row it now shows.
    		addClickListener( holder, itemm_info );

			return view;
		}
		private void addClickListener( ViewHolder holder, final Map<String, Object> itemm_info)
		{
			holder.bar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
	    			// Style 0 rows do nothing; 2 is an interface, 3 a client and 1 the wireless
	    			// entry, and any other value returns before a dialog opens.
	    			if( (Integer)itemm_info.get("style") != 0){
	    				if((Integer)itemm_info.get("style") == 2){
	    					// Each branch clears the list first, so the dialog shows only the rows
	    					// of the item just tapped.
	    					MoreInfoData.clear();
	    					NinterfaceInfo network_interface = (NinterfaceInfo)itemm_info.get("data");
	    					// Two fixed decimals, so 1.5 shows as "1.50".
	    					DecimalFormat df = new DecimalFormat("#.00");
	    					HashMap<String, Object> map = new HashMap<String, Object>();
	    					map.put("title", itemm_info.get("content_title"));
	    					map.put("desp", itemm_info.get("content_desp"));
	    					MoreInfoData.add(map);

	    					HashMap<String, Object> map1 = new HashMap<String, Object>();
	    					map1.put("title", getString(R.string.intelcenter_ip_addr));
	    					// The interface address is an int turned into dotted text by
	    					// getIPString.
	    					map1.put("desp", getIPString(network_interface.ipaddr));
	    					MoreInfoData.add(map1);

	    					HashMap<String, Object> map2 = new HashMap<String, Object>();
	    					map2.put("title", getString(R.string.intelcenter_connect_stat));
	    					if(network_interface.isIpValid){
	    						map2.put("desp", getString(R.string.intelcenter_connect_stat_on));
	    					}else{
	    						map2.put("desp", getString(R.string.intelcenter_connect_stat_off));
	    					}
	    					MoreInfoData.add(map2);
	    					
	    					HashMap<String, Object> map3 = new HashMap<String, Object>();
	    					map3.put("title", "MTU:");
	    					map3.put("desp", ""+network_interface.mtu);
	    					MoreInfoData.add(map3);
	    					
	    					map2=new HashMap<String, Object>();
	    					map2.put("title", getString(R.string.intelcenter_bytes_packetrecept));
	    					// Below 1024 the raw count is shown; from 1024 up to 1048576 it is
	    					// divided by 1024, so 1536 gives "1.50 KB"; from 1048576 up it is
	    					// divided by 1048576, so 2097152 gives "2.00 M".
	    					if(network_interface.rxBytes<1024){
	    						map2.put("desp", network_interface.rxBytes+" Bytes");
	    					}
	    					if(network_interface.rxBytes>=1024&&network_interface.rxBytes<1048576){
	    						map2.put("desp", df.format(((float)network_interface.rxBytes)/1024)+" KB");
	    					}else if(network_interface.rxBytes>=1048576){
	    						map2.put("desp", df.format(((float)network_interface.rxBytes)/1048576)+" M");
	    					}
	    					MoreInfoData.add(map2);
	    					
	    					map2=new HashMap<String, Object>();
	    					map2.put("title", getString(R.string.intelcenter_bytes_packetsend));
	    					// Sent bytes use the same three ranges as received bytes.
	    					if(network_interface.txBytes<1024){
	    						map2.put("desp", network_interface.txBytes+" Bytes");
	    					}
	    					if(network_interface.txBytes>=1024&&network_interface.txBytes<1048576){
	    						map2.put("desp", df.format(((float)network_interface.txBytes)/1024)+" KB");
	    					}else if(network_interface.txBytes>=1048576){
	    						map2.put("desp", df.format(((float)network_interface.txBytes)/1048576)+" M");
	    					}
	    					MoreInfoData.add(map2);
	    				}else if((Integer)itemm_info.get("style")==3){
	    					MoreInfoData.clear();
	    					// The LanClient was stored under "data" by getClientsInfo; its IP goes
	    					// through getIPString, and cliIsFromWifi picks the wireless or wired
	    					// label.
	    					LanClient Client_info = (LanClient)itemm_info.get("data");
	    					
	    					Map<String, Object> map = new HashMap<String, Object>();
	    					map.put("title", itemm_info.get("content_title"));
	    					map.put("desp", itemm_info.get("content_desp"));
	    					MoreInfoData.add(map);

	    					HashMap<String, Object> map1 = new HashMap<String, Object>();
	    					map1.put("title", getString(R.string.intelcenter_ip_addr));
	    					map1.put("desp", getIPString(Client_info.cliIp));
	    					MoreInfoData.add(map1);

	    					HashMap<String, Object> map2 = new HashMap<String, Object>();
	    					map2.put("title", getString(R.string.intelcenter_mac_addr));
	    					map2.put("desp", Client_info.cliMacString+"");
	    					MoreInfoData.add(map2);
	    					
	    					HashMap<String, Object> map3 = new HashMap<String, Object>();
	    					map3.put("title", getString(R.string.intelcenter_access_way));
	    					if(Client_info.cliIsFromWifi){
	    						map3.put("desp", getString(R.string.intelcenter_access_way_wireless));
	    					}else{
	    						map3.put("desp", getString(R.string.intelcenter_access_way_wire));
	    					}
	    					MoreInfoData.add(map3);
	    				}else if((Integer)itemm_info.get("style")==1){
	    					// The SSID and password both come from the row map, not from a fresh
	    					// lookup.
	    					MoreInfoData.clear();
	    					HashMap<String, Object> map = new HashMap<String, Object>();
	    					map.put("title", "SSID:");
	    					map.put("desp", itemm_info.get("content_desp"));
	    					MoreInfoData.add(map);

	    					HashMap<String, Object> map1 = new HashMap<String, Object>();
	    					map1.put("title", getString(R.string.intelcenter_access_way_wireless_password));
	    					map1.put("desp", itemm_info.get("content_wifipwd"));
	    					MoreInfoData.add(map1);
	    				}else{
	    					return;
	    				}
							
						// Only reached after a branch has filled MoreInfoData, which the dialog's
						// adapter then reads.
						showRechargeDialog(null);
					}
				}
			});
		}
	}
	/**
	 * Renders MoreInfoData as label and value pairs in the detail dialog, reading each map's title
	 * and desp as strings.
	 */
	public class MoreInfoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MoreInfoAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return MoreInfoData != null ? MoreInfoData.size() : 0 ;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MoreInfoViewHolder holder = null;
			// Row views are inflated once and then reused, with their two text views kept in the
			// tag.
			if (convertView == null) {
				holder = new MoreInfoViewHolder();  
				convertView = mInflater.inflate(                   
						R.layout.liststyle_slaveinfo_detail, null);   
				holder.title = (TextView) convertView.findViewById(R.id.slaveinfo_detail_title);
				holder.desp = (TextView) convertView.findViewById(R.id.slaveinfo_detail_desp);
				convertView.setTag(holder);    
			} else {
				holder = (MoreInfoViewHolder) convertView.getTag();
			}        
			holder.title.setText((String) MoreInfoData.get(position).get("title"));
			holder.desp.setText((String) MoreInfoData.get(position).get("desp"));

			return convertView;
		}

	}

	/**
	 * Holds the two text views of one detail row so a reused view skips the lookups.
	 */
	public final class MoreInfoViewHolder {  
		TextView title;
		TextView desp;
	}

	public class ViewHolder {
		@ViewInject(R.id.RelativeLayout_list_devinfo_content)
		View bar;
		@ViewInject(R.id.RelativeLayout_list_title)
		View view_type_title;
		@ViewInject(R.id.list_devinfo_title)
		TextView txt_type_title;
		@ViewInject(R.id.list_devinfo_content_title)
		TextView txt_content_title;
		@ViewInject(R.id.list_devinfo_content_desp)
		TextView txt_content_desp;
	}
}
