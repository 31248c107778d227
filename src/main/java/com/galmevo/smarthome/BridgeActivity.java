/*
 * Acts as a trampoline. If the extras name a class in the "class" extra, it closes every other
 * activity and starts that class of this package in a new task with the launcher category. The
 * remaining extras are forwarded to it. It finishes itself in every case.
 */
package com.galmevo.smarthome;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ixnezo.utils.ActivityManagement;

public class BridgeActivity extends BaseActivity{
	private String LastActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout view = new LinearLayout(this);
		this.setContentView(view);
		
		Bundle extras = this.getIntent().getExtras();
		extras = this.getIntent().getExtras();
		if(extras != null){
			String class_name = extras.getString("class");	
			if(class_name != null)
			{
				ActivityManagement.getInstance().finishOtherActivity(this);
				// Removed so the target activity receives only the remaining extras.
				extras.remove("class");	
		    	Intent mIntent = new Intent(Intent.ACTION_MAIN);
		    	ComponentName comp = new ComponentName(this.getPackageName(),class_name);
		    	mIntent.setComponent(comp);
		    	mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    	mIntent.putExtras(extras);
		    	startActivity(mIntent);
			}
			
		}
		// Reached whether or not a class was named, so this activity never stays on screen.
		this.finish();
	}

}
