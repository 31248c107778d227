/*
 * Applies color resources to a view's text or background, using the context last passed to
 * getInstance or setContext.
 */
package com.ixnezo.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ColorUtils {
	private Context context;

	public ColorUtils(Context context) {
		this(context,null);
	}
	
	public ColorUtils(Context context,String diskCachePath) {
		if (context == null)
			throw new IllegalArgumentException("context may not be null");
		this.context = context;
	}
	
	public static ColorUtils _instance;
	/**
	 * Shares one instance and replaces its context on each call.
	 */
	public static ColorUtils getInstance(Context context){
		if(_instance ==null){
			_instance = new ColorUtils(context);
		}else{
			_instance.setContext(context);
		}
		return _instance;
	}
	
	public void setContext(Context context){
		this.context = context;
	}

	public <T extends View> void SetTextColor(T container,int ColorId) {
		// Only TextViews, which include Buttons, get a text color; other views are left unchanged.
		if(container instanceof TextView)
			((TextView)container).setTextColor(context.getResources().getColor(ColorId));
		else if(container instanceof Button)
			((Button)container).setTextColor(context.getResources().getColor(ColorId));
		else 
			return;
	}
	
	public <T extends View> void SetBackgroundColor(T container,int ColorId) {
		// ColorId must name a color resource of the current context, or getColor throws
		// Resources.NotFoundException.
		container.setBackgroundColor(context.getResources().getColor(ColorId));
	}
	
}
