package com.ixnezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixnezo.Bitmap.BitmapDisplayConfig;
import com.ixnezo.Bitmap.BitmapGlobalConfig;
import com.ixnezo.skin.Resource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class BitmapUtils {
	private String regex = "^" + "local://" + "\\d*$";
	private String localuri = "local://";

	private BitmapGlobalConfig globalConfig;
	private BitmapDisplayConfig defaultDisplayConfig;
	private Context context;

	private Pattern pattern;
	private Pattern IDPattern = Pattern.compile("[^0-9]");
	private FileUtils fileUtils;

	public BitmapUtils(Context context) {
		this(context,null);
	}

	public BitmapUtils(Context context, String diskCachePath) {
		if (context == null)
			throw new IllegalArgumentException("context may not be null");
		this.context = context;
		this.globalConfig = new BitmapGlobalConfig(context);
		this.defaultDisplayConfig = new BitmapDisplayConfig();
		this.pattern = Pattern.compile(regex);
		this.fileUtils = new FileUtils(context);
	}

	public static BitmapUtils _instance;
	/**
	 * Shares one instance, and each call replaces its context with the given one.
	 */
	public static BitmapUtils getInstance(Context context){
		if(_instance ==null){
			_instance = new BitmapUtils(context);
		}else{
			_instance.setContext(context);
		}
		return _instance;
	}

	public void setContext(Context context){
		this.context = context;
	}

	public <T extends View> void display(T container, int resId) {
		String uri = Resource.getResourceUri(context, resId);
		display(container,uri,null);
	}

	public <T extends View> void display(T container, String uri) {
		display(container,uri,null);
	}

	@SuppressWarnings("deprecation")
	private <T extends View> void display(T container, String uri,BitmapDisplayConfig displayConfig) {
		if(container == null) return;
		
		// Works on a copy from cloneNew rather than on the shared default.
		if (displayConfig == null || displayConfig == defaultDisplayConfig) {
			displayConfig = defaultDisplayConfig.cloneNew();
		}

		Bitmap bitmap = null;

		boolean isResID = pattern.matcher(uri).find();
		if (isResID) {
			int resId = Integer.parseInt(IDPattern.matcher(uri).replaceAll(""));
			// Resource images bypass the cache: ImageViews get the image, and other views get it
			// as a background.
			if (container instanceof ImageView)
				((ImageView) container).setImageResource(resId);
			else
				container.setBackgroundResource(resId);
			return;
		}

		bitmap = globalConfig.getBitmapCache().getBitmapFromMemCache(uri, displayConfig);
		if (bitmap != null) {
			if (container instanceof ImageView)
				((ImageView) container).setImageBitmap(bitmap);
			else
				container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), bitmap));
			Animation animation = displayConfig.getAnimation();
			if (animation != null) {
				try {
					// Starts a copy of the animation through Animation's protected clone, falling
					// back to the shared instance if reflection fails.
					Method cloneMethod = Animation.class.getDeclaredMethod("clone");
					cloneMethod.setAccessible(true);
					Animation cloneAnimation = (Animation) cloneMethod.invoke(animation);
					container.startAnimation(cloneAnimation);
				} catch (Throwable e) {
					container.startAnimation(animation);
				}
				container.clearAnimation();
			}
			return;
		}

		// On a cache miss, decodes and stores the bitmap. A failed read leaves bitmap null, and it
		// is set as is.
		bitmap = addBitmapToMemCache(uri,displayConfig);

		if (container instanceof ImageView)
			((ImageView) container).setImageBitmap(bitmap);
		else{
			BitmapDrawable bd = new BitmapDrawable(context.getResources(),bitmap);
			container.setBackgroundDrawable(bd);
		}

	}

	public void clearCache() {
		globalConfig.clearCache();
	}

	public void clearMemoryCache() {
		globalConfig.clearMemoryCache();
	}

	public void clearCache(String uri) {
		globalConfig.clearCache(uri);
	}

	public void clearMemoryCache(String uri) {
		globalConfig.clearMemoryCache(uri);
	}

	public Bitmap getBitmapFromMemCache(String uri,BitmapDisplayConfig config){
		BitmapDisplayConfig config1;
		// A null config selects the shared default itself, not a copy as display uses.
		if(config==null)
			config1 = defaultDisplayConfig;
		else
			config1 = config;
		return globalConfig.getBitmapCache().getBitmapFromMemCache(uri,config1);
	}

	public Bitmap getBitmapFromMemCache(int resId,BitmapDisplayConfig config){
		// -1 stands for no resource and yields null.
		if(resId!=-1){
			String uri = Resource.getResourceUri(context, resId);
			return getBitmapFromMemCache(uri,config);
		}
		return null;
	}

	public Bitmap addBitmapToMemCache(String uri,BitmapDisplayConfig config){
		if(uri==null)
			return null;

		BitmapDisplayConfig config1;
		if(config==null)
			config1 = defaultDisplayConfig;
		else
			config1 = config;

		Bitmap bitmap = null;
		// Resource URIs decode from the app's resources and others from file bytes. Only
		// successful decodes are cached under the uri and config.
		boolean isResID = pattern.matcher(uri).find();
		if(isResID){
			int resId = Integer.parseInt(IDPattern.matcher(uri).replaceAll(""));
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		}
		else {
			try {
				byte[] data = fileUtils.ReadSDFile(uri);
				if (data != null)
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(bitmap!=null)
			globalConfig.getBitmapCache().addBitmapToMemoryCache(uri, config1, bitmap);

		return bitmap;
	}

	public Bitmap addBitmapToMemCache(int resId,BitmapDisplayConfig config){
		if(resId!=-1){
			String uri = Resource.getResourceUri(context, resId);
			return addBitmapToMemCache(uri,config);
		}
		return null;
	}

	public boolean containsKey(String uri){
		return globalConfig.getBitmapCache().containsKey(uri);
	}

	public boolean containsKey(int  resId){
		// Unlike the lookups above, this does not screen out -1.
		String uri = Resource.getResourceUri(context, resId);
		return globalConfig.getBitmapCache().containsKey(uri);
	}
}
