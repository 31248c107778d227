/*
 * Shows three tabs (bind settings, bind requests and the bound list), and each tab runs its own
 * activity. All three activities get the same extras: whatever came with this activity's intent,
 * plus ShowTitle set to false. Each tab header is inflated from one shared layout, and its views
 * are filled into a TabwidgetHolder. When the tab changes, the listener matches the tab id against
 * the same localized strings used as tab tags. It then shows the underline and main colour on the
 * chosen header and greys out the other two.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.utils.ViewUtils;

public class BindPhoneTabActivity extends BaseTabActivity{
	private TabwidgetHolder tvTab1;
	private TabwidgetHolder tvTab2;
	private TabwidgetHolder tvTab3;
	Bundle Extras;
	/**
	 * Taken from the "handle" extra; stays 0 when the intent has no extras.
	 */
	int slave_handle = 0;
	/**
	 * Set from the "view_apply" extra; when true, the page opens on the second tab.
	 */
	boolean view_apply = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.viewpager);
        Extras = this.getIntent().getExtras();
        // With no incoming extras an empty bundle is made, so the tab intents below still receive
        // ShowTitle.
        if(Extras == null)
        {
        	Extras = new Bundle();
        }
        else
        {
        	slave_handle = getIntent().getExtras().getInt("handle", 0);
        	view_apply = getIntent().getExtras().getBoolean("view_apply",false);
        }
    	// Added after the incoming values are read, so every tab activity sees ShowTitle=false
    	// whatever the caller sent.
    	Extras.putBoolean("ShowTitle", false);
		this.setTitle(this.getString(R.string.bind_phone));
		initPage();
    }
    private void initPage()
    {
        // Each tab intent gets its own copy of the same bundle, so all three tabs see identical
        // extras.
        Intent setinTent = new Intent(this,BindPhoneSetActivity.class);
        setinTent.putExtras(Extras);
        Intent applyintent = new Intent(this,BindPhoneApplyListActivity.class);
        applyintent.putExtras(Extras);
        Intent listintent = new Intent(this,BindPhoneListActivity.class); 
        listintent.putExtras(Extras);
        tabHost.setup();
        View x1 = LayoutInflater.from(this).inflate(R.layout.tabwidget,null);
        tvTab1 = new TabwidgetHolder();
        // Binds the holder's annotated fields to the views inside x1, so the header can be changed
        // through the holder.
        ViewUtils.inject(tvTab1, x1, this);
        // The listener is attached only after the tabs are added, so the first tab's selected look
        // is set here by hand.
        tvTab1.tabwidget_title.setText(R.string.bind_set);
        tvTab1.img_line.setVisibility(View.VISIBLE);
        colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);
        
        View x2 = LayoutInflater.from(this).inflate(R.layout.tabwidget,null);
        tvTab2 = new TabwidgetHolder();
        ViewUtils.inject(tvTab2, x2, this);
        tvTab2.tabwidget_title.setText(R.string.bind_phone_apply);
        tvTab2.img_line.setVisibility(View.GONE);
        
        View x3 = LayoutInflater.from(this).inflate(R.layout.tabwidget,null);
        tvTab3 = new TabwidgetHolder();
        ViewUtils.inject(tvTab3, x3, this);
        tvTab3.tabwidget_title.setText(R.string.bind_list);
        tvTab3.img_line.setVisibility(View.GONE);

        // The tab tag is the localized title; onTabChanged compares tabId against these exact
        // strings, so the two must change together.
        tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.bind_set))
                .setIndicator(x1)
                .setContent(setinTent));
        tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.bind_phone_apply))
                .setIndicator(x2)
                .setContent(applyintent));
        tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.bind_list))
                .setIndicator(x3)
                .setContent(listintent));

        tabHost.setOnTabChangedListener(MyTabChangedListener);
        // Moving from tab 0 to tab 1 fires the listener, which moves the highlight to the requests
        // header.
        if (view_apply)
        	tabHost.setCurrentTab(1);
    	
    }
    /**
     * Holds one tab header's underline and title, filled in through the ViewInject ids.
     */
    public class TabwidgetHolder {
    	@ViewInject(R.id.ImageView_tabwidget_line)
    	ImageView img_line;
    	@ViewInject(R.id.TextView_tabwidget_title)
    	TextView tabwidget_title;
    }
    /**
     * The three ifs are checked independently; a tabId that matches none of them leaves all
     * headers as they were.
     */
    private TabHost.OnTabChangeListener MyTabChangedListener = new TabHost.OnTabChangeListener(){
        public void onTabChanged(String tabId){
                   if(BindPhoneTabActivity.this.getString(R.string.bind_set).equals(tabId)){
                	   tvTab1.img_line.setVisibility(View.VISIBLE);
                	   colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);
                	   tvTab2.img_line.setVisibility(View.GONE);
                	   colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
                   	tvTab3.img_line.setVisibility(View.GONE);
        			   colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
                   }
                   if(BindPhoneTabActivity.this.getString(R.string.bind_phone_apply).equals(tabId)){
                	   tvTab1.img_line.setVisibility(View.GONE);
                	   colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
                	   tvTab2.img_line.setVisibility(View.VISIBLE);
                	   colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.main_color);
                	   tvTab3.img_line.setVisibility(View.GONE);
        			   colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
                   }

                   if(BindPhoneTabActivity.this.getString(R.string.bind_list).equals(tabId)){
                	   tvTab1.img_line.setVisibility(View.GONE);
                	   colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
                	   tvTab2.img_line.setVisibility(View.GONE);
                	   colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
                	   tvTab3.img_line.setVisibility(View.VISIBLE);
        			   colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.main_color);
                   }
        }
 
  };
}
