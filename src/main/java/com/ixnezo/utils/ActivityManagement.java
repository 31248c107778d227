/*
 * Keeps a process-wide stack of open activities, each with the extras it was added with, so they
 * can be finished selectively or all at once. addActivity and removeActivity update the stack and
 * then recompute the remembered name and extras from the bottom-most entry that isn't a
 * BridgeActivity. The stack is created on the first addActivity, so the other methods need that
 * call first.
 */
package com.ixnezo.utils;

import android.app.Activity;
import android.os.Bundle;

import com.galmevo.smarthome.BridgeActivity;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityManagement {
	private static ActivityManagement instance;
	private String LastActivityName;
	private Bundle LastActivityExtras;
	private Stack<ActivityData> activityStack;

	public class ActivityData {
		public Activity activity;
		public Bundle Extras;

		public ActivityData(Activity activity, Bundle Extras) {
			this.activity = activity;
			this.Extras = Extras;
		}
	}

	private ActivityManagement() {
	}

	/**
	 * Created lazily on the first call; every caller then shares this one instance.
	 */
	public static ActivityManagement getInstance() {
		if (instance == null) {
			instance = new ActivityManagement();
		}
		return instance;
	}
	
	public void addActivity(Activity activity,Bundle Extras) {
		if (activityStack == null) {
			activityStack = new Stack<ActivityData>();
		}
		activityStack.add(new ActivityData(activity, Extras));
		
		// Scans from the bottom, so the remembered entry is the oldest non-bridge activity, not
		// the one just added.
		for( int i = 0; i < activityStack.size(); i++ ){
			if(!activityStack.get(i).activity.getClass().getName().equals(BridgeActivity.class.getName())){
				LastActivityName = activityStack.get(i).activity.getClass().getName();
				LastActivityExtras = activityStack.get(i).Extras;
				break;
			}
		}
	}

	public Activity currentActivity() {
		// Throws NoSuchElementException when the stack is empty.
		return activityStack.lastElement().activity;
	}
			
	public void finishActivity() {
		Activity activity = activityStack.lastElement().activity;
		finishActivity(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			removeActivity(activity);
			activity.finish();
		}
	}
	

	public void removeActivity(Activity activity) {
		if (activity != null) {
			for( int i = 0; i < activityStack.size(); i++ ){
				// Matches this exact instance and removes only its entry.
				if(activityStack.get(i).activity == activity){
					activityStack.remove(i);
					break;
				}
			}
		}
		

		// If only bridge activities remain or the stack is empty, the previously remembered name
		// and extras are kept.
		for( int i = 0; i < activityStack.size(); i++ ){
			if(!activityStack.get(i).activity.getClass().getName().equals(BridgeActivity.class.getName())){
				LastActivityName = activityStack.get(i).activity.getClass().getName();
				LastActivityExtras = activityStack.get(i).Extras;
				break;
			}
		}
	}
	
	public Bundle getLastActivityExtras() {
		return LastActivityExtras;
	}
	
	public int getCount(){
		return activityStack.size();
	}
	
	public String getLastActivityName() {
		return LastActivityName;
	}


	public void finishActivity(Class<?> cls) {
		// iterate over a copy, finishActivity removes entries from the stack
		for (ActivityData data : new ArrayList<ActivityData>(activityStack)) {

            // Matches the exact runtime class, so subclasses of cls are not finished.
            if(data.activity.getClass().equals(cls)) {
                finishActivity(data.activity);
            }
		}
	}

	public void finishAllActivity() {
		for (ActivityData data : activityStack) {
			if (data != null) {
				data.activity.finish();
			}
		}
		activityStack.clear();
	}
	
	/**
	 * 将每个装进来的Activity都finish但是不对指定的这个Activity finish掉
	 */
	public void finishOtherActivity(Activity cls) {
		ActivityData bak = null;
		// Bridge activities are not finished but are still dropped from the stack. The last entry
		// of cls's class is kept. If none exists, the stack is left empty.
		for (ActivityData data : activityStack){
			// Entries are matched by the class of cls, not by identity.
			if(!data.activity.getClass().equals(cls.getClass()) && !data.activity.getClass().getName().equals(BridgeActivity.class.getName()))
				data.activity.finish();
			if(data.activity.getClass().equals(cls.getClass()))
				bak = data;
		}
		activityStack.clear();
		if (bak != null)
			activityStack.add(bak);
	}

	public void AppExit(Boolean isBackground) {
		finishAllActivity();
		// Outside the background case, every activity is finished first and then the process is
		// killed.
		if (!isBackground) {
            android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
	
}
