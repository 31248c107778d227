/*
 * Collects the name, link, area and group settings for a new equipment entry on a device, then
 * asks CLib to add it under the device's slave. onCreate reads the device handle, type and name
 * from the launching intent, initViews looks the device up and shows or hides each spinner by type
 * and device flags, and initNameEdit fills a default name. The spinner listeners write the chosen
 * values into fields that ClickSave copies into an EquipmentAddInfo for CLib.ClEqAdd. The outcome
 * arrives later through CallbackHandler events 601 and 602.
 */
package com.galmevo.smarthome;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.EquipmentAddInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;

import java.util.ArrayList;

public class EquipEditActivity extends BaseActivity {
	private Bundle Extras;
	/**
	 * Defaults to 0 when the intent carries no extras, and is used both for DevLookup and for
	 * finding linkable devices.
	 */
	private int handle = 0;//设备句柄
	/**
	 * Starts as the intent's type but the link spinner may add 54 to it, and the final value is
	 * what ClickSave sends.
	 */
	private int dev_type = 0;
	private String dev_name; 
	private Area[] areas = null;//分区
	private String[] areas_name = null;
	@ViewInject(R.id.edit_equipedit_name)
	EditText edit_name;
	/**
	 * Set to spinner position plus one, so it stays 0 when the ways spinner is hidden; sent as
	 * group_num.
	 */
	int ways;
	private ArrayAdapter<CharSequence> ways_adapter;
	@ViewInject(R.id.spinner_ways)
	Spinner spinner_ways;
	/**
	 * Spinner position of the method choice; any nonzero value makes the add request
	 * multi-control.
	 */
	int methods;
	private ArrayAdapter<CharSequence> methods_adapter;
	@ViewInject(R.id.spinner_method)
	Spinner spinner_methods;
	private ArrayAdapter<String> link_adapter;
	/**
	 * 0 means no linked device is chosen, which is also the value for the leading "other" link
	 * entry.
	 */
	int link_dev_handle;
	@ViewInject(R.id.spinner_link)
	Spinner spinner_link;
	private ArrayList<Slave> slave_linkdevs;
	private ArrayAdapter<String> areas_adapter;
	/**
	 * 0 for the leading "other" area entry or when no area spinner is shown.
	 */
	int area_handle;
	@ViewInject(R.id.spinner_erea)
	Spinner spinner_area;
	@ViewInject(R.id.btn_equipedit_save)
	Button btn_save;
	@ViewInject(R.id.img_equipedit_icon)
	ImageView img_icon;
	
	private DevInfo dev;
	/**
	 * Handle of the slave object at dev.idx_slave; the equipment is added under this handle, not
	 * under the device handle.
	 */
	private int slave_handle;
	private boolean slave_has_ir = false;
	
	/**
	 * Rejects an empty name with an alert, returns silently if the device lookup failed, and
	 * enforces the equipment count limit before building the add request.
	 */
	@OnClick(R.id.btn_equipedit_save)
	public void ClickSave(View v)
	{
		String eq_name = edit_name.getText().toString();
		if (null == eq_name || eq_name.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.equip_input_name));
			return;
		}
		if (dev == null) {
			return;
		}
		// The limit is only checked when CLib info and its limit are present; for example with
		// max_equipment 32 and num_equipment 32 the add is refused.
		if (	ConfigUtils.getCLibInfo() != null && 
				ConfigUtils.getCLibInfo().limit != null &&
				dev.num_equipment >= ConfigUtils.getCLibInfo().limit.max_equipment) {
			AlertToast.showAlert(this, getString(R.string.equip_over_max));
			return;
		}
		EquipmentAddInfo eq_info = new EquipmentAddInfo();
		eq_info.name = edit_name.getText().toString();
		eq_info.eq_001e_handle = link_dev_handle;
		eq_info.dev_type = dev_type;
		eq_info.area_handle = area_handle;
		eq_info.group_num = ways;
        eq_info.is_more_ctrl = (methods != 0);
        CLib.ClEqAdd(slave_handle, eq_info);
        // Blocks repeated taps while the add is pending; only the failure event 602 makes the
        // button clickable again, while success closes the screen.
        btn_save.setClickable(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_equip_edit);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			dev_type = Extras.getInt("dev_type", 0);
			dev_name = Extras.getString("dev_name");
			slave_has_ir = Extras.getBoolean("slave_has_ir", false);
			// The icon is picked from the intent's type, so a later +54 shift by the link spinner
			// does not change it.
			img_icon.setBackgroundResource(Equipment.getEqImg(dev_type));
		}
		setTitle("“"+dev_name+"”"+getString(R.string.equip_edit_info_title));
		// initViews must run first because initAreasSpinner fills areas_name, which initNameEdit
		// reads for the default name.
		initViews();
		initNameEdit();
	}
	/**
	 * Types 101 and 102 get the ways and method spinners, types 50–53 and 104–107 get the link
	 * spinner, and the area spinner appears only when the device reports areas; if the lookup
	 * fails, slave_handle stays 0.
	 */
	private void initViews(){
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			slave_handle = ((Slave)dev.objs[dev.idx_slave]).handle;
		}
        if(	dev_type == 102 ||
			dev_type == 101) {
            initWaysSpinner();
        } else {
        	spinner_ways.setVisibility(View.GONE);
    		spinner_methods.setVisibility(View.GONE);
        }
        if (	(dev_type >= 50 && dev_type <= 53) || 
        		(dev_type >= 104 && dev_type <= 107)) {
        	initLinkSpinner();
		} else {
			spinner_link.setVisibility(View.GONE);
		}
        if (dev != null && dev.has_area) {
        	initAreasSpinner();
		}
	}
	private void initNameEdit(){
		//设置长度限制
		if (	ConfigUtils.getCLibInfo() != null && 
				ConfigUtils.getCLibInfo().limit != null) {
			edit_name.addTextChangedListener(new EditTextWatcher(
					ConfigUtils.getCLibInfo().limit.max_eq_name_len));
		}
		edit_name.setFilters(new InputFilter[] 
				{ new EditTextEnterFilter(getApplicationContext(),edit_name.getText().toString())});//禁止输入回车
		edit_name.setSelection(edit_name.getText().length());
		// When the area spinner exists, areas_name[0] is the "other area" label, so the default
		// becomes that label, a dash and the device name; without areas it is just the device
		// name.
		if (areas_name != null && areas_name[0] != null && !areas_name[0].equals("")) {
			edit_name.setText(areas_name[0]+"-"+dev_name);
		} else {
			edit_name.setText(dev_name);
		}
	}
	
	/**
	 * Hides the spinner when neither the device nor its slave has IR. With RF and code generation
	 * it offers "other" plus every linkable device; otherwise a single linkable device is chosen
	 * silently and several are offered without an "other" entry.
	 */
	@SuppressWarnings("unchecked")
	private void initLinkSpinner() {
		int i = 0;
		slave_linkdevs = new ArrayList<Slave>();
		slave_linkdevs = CLib.ObjLookFor_Linkdevs(handle);
		if(	dev != null &&
			slave_linkdevs != null) {
			String[] link_names;
			if(dev.has_ir || slave_has_ir) {
				if(dev.has_rf && dev.has_eq_gencode) {
					if(slave_linkdevs.size() > 0) {
			    		// One extra slot for the leading "other" entry; with two linkable devices
			    		// the array has length 3 and device i sits at index i+1.
			    		link_names = new String[slave_linkdevs.size()+1];
			    		link_names[0] = getString(R.string.common_other_link);
			    		for(i = 0; i < slave_linkdevs.size(); i ++) {
			    			link_names[i+1] = slave_linkdevs.get(i).name;
			    		}
			        	link_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, link_names);
			            link_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        	spinner_link.setPrompt(getString(R.string.equip_add_choose_link));
			            spinner_link.setAdapter(link_adapter);
			            spinner_link.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    			@Override
			    			public void onItemSelected(AdapterView<?> parent,View view, int position, long id)
			    			{
			    				// 第一项为"其他"联动，使用偏移后的设备类型
			    				if(position == 0) {
			    					link_dev_handle = 0;
			    					// Recomputed from the extras instead of adding to the current
			    					// value, so switching back and forth never stacks the offset;
			    					// an intent type of 50 becomes 104 here and returns to 50 when
			    					// a real device is picked.
			    					dev_type = Extras.getInt("dev_type", 0) + 54;
			    				} else {
				    				link_dev_handle = slave_linkdevs.get(position-1).handle;
				    				dev_type = Extras.getInt("dev_type", 0);
			    				}
			    			}
			    			@Override
			    			public void onNothingSelected(AdapterView<?> parent)
			    			{
			    				link_dev_handle = 0;
		    					dev_type = Extras.getInt("dev_type", 0) + 54;
			    			}
			    		});
		    		} else {
		    			spinner_link.setVisibility(View.GONE);
		    			link_dev_handle = 0;
		    			// With nothing to choose, no listener will run, so the shift is applied
		    			// once in place.
		    			dev_type += 54;
		    			return;
		    		}
				} else {
		    		if(slave_linkdevs.size() > 0) {
		    			// A lone linkable device is used directly without showing the spinner.
		    			if(slave_linkdevs.size() == 1) {
		    				link_dev_handle = slave_linkdevs.get(0).handle;
		    		        spinner_link.setVisibility(View.GONE);
		    			} else {
		            		link_names = new String[slave_linkdevs.size()];
		            		for(i = 0; i < slave_linkdevs.size(); i ++) {
		            			link_names[i] = slave_linkdevs.get(i).name;
		            		}
		                	link_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, link_names);
		                    link_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                	spinner_link.setPrompt(getString(R.string.equip_add_choose_link));
		                    spinner_link.setAdapter(link_adapter);
		                    spinner_link.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            			@Override
		            			public void onItemSelected(AdapterView<?> parent,View view, int position, long id)
		            			{
		            				// This list has no "other" entry, so positions map straight
		            				// onto slave_linkdevs.
		            				link_dev_handle = slave_linkdevs.get(position).handle;
		            			}
		            			@Override
		            			public void onNothingSelected(AdapterView<?> parent)
		            			{
		            			}
		            		});
		    			}
		    		} else {
		    	        spinner_link.setVisibility(View.GONE);
		    		}
				}
			} else {
	    		spinner_link.setVisibility(View.GONE);
			}
			
		}
	}
    
    /**
     * Entry 0 is the "other area" label with handle 0, and position p above 0 maps to areas[p-1];
     * with three areas the list has four names and position 2 selects areas[1].
     */
    private void initAreasSpinner(){
		if (dev != null) {
			areas = dev.areas;
			if (areas == null) {
				areas_name = new String[1];
				areas_name[0] = getString(R.string.area_other);
			} else {
				areas_name = new String[areas.length + 1];
				areas_name[0] = getString(R.string.area_other);
		        for (int i = 0; i < areas.length; i++) {
		        	areas_name[i+1] = areas[i].area_name;
				}
			}
		}
		areas_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, areas_name);
        areas_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner_area.setPrompt(getString(R.string.equip_add_choose_erea));
        spinner_area.setAdapter(areas_adapter);
        spinner_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id)
			{
				if (position > 0) {
					if (areas != null) {
						area_handle = areas[position - 1].area_handle;
					} else {
						area_handle = 0;
					}
				} else {
					area_handle = 0;
				}
				//设置默认名称
				if (areas_name != null && areas_name[position] != null && !areas_name[position].equals("")) {
					// Each selection, including the initial one the spinner reports, rewrites the
					// name field and replaces any text the user typed.
					edit_name.setText(areas_name[position]+"-"+dev_name);
				} else {
					edit_name.setText(dev_name);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
    }
	
    /**
     * ways is the position plus one, so the first entry means one group; methods keeps the raw
     * position, so only the first entry means single control.
     */
    private void initWaysSpinner() {
    	// Create an ArrayAdapter using the string array and a default spinner layout
        ways_adapter = ArrayAdapter.createFromResource(this,R.array.equip_ways, android.R.layout.simple_spinner_item);
        //Specify the layout to use when the list of choices appears
        ways_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Apply adapter to spinner
    	spinner_ways.setPrompt(getString(R.string.equip_add_choose_ways));
        spinner_ways.setAdapter(ways_adapter);
        spinner_ways.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id)
			{
				ways = position+1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
        
    	// Create an ArrayAdapter using the string array and a default spinner layout
        methods_adapter = ArrayAdapter.createFromResource(this,R.array.equip_method, android.R.layout.simple_spinner_item);
        //Specify the layout to use when the list of choices appears
        methods_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Apply adapter to spinner
    	spinner_methods.setPrompt(getString(R.string.equip_add_choose_method));
        spinner_methods.setAdapter(methods_adapter);
        spinner_methods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id)
			{
				methods = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
    }
	
	/**
	 * The base handler runs first, then the add result is handled by event code.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 601:// 添加设备成功回调
		{
			AlertToast.showAlert(this, getString(R.string.equip_add_ok));
			// The equipment support list is closed as well, so a successful add returns past the
			// list screen, if it is still open.
			if (EquipSupportListActivity._instance != null)
				EquipSupportListActivity._instance.finish();
			this.finish();
		}
			break;
		case 602:// 添加设备失败回调
		{
			AlertToast.showAlert(this, getString(R.string.equip_add_fail));
			// Lets the user retry after a failed add, since ClickSave disabled the button.
			btn_save.setClickable(true);
		}
		default:
			break;
		}
	}

}
