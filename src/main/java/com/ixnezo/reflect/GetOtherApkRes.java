package com.ixnezo.reflect;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.Method;

/**
 * Opens the resources of an apk that is not installed, such as a skin apk.
 */
public class GetOtherApkRes {

	/**
	 * @param apkPath path of the apk file
	 * @return its resources, with the display and configuration of context; null when the apk
	 *         cannot be opened
	 */
	public static Resources getResources(Context context, String apkPath) {
		try {
			AssetManager assets = AssetManager.class.newInstance();
			// addAssetPath is hidden; it returns 0 when the file is no apk.
			Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
			int cookie = (Integer) addAssetPath.invoke(assets, apkPath);
			if (cookie == 0) {
				return null;
			}
			Resources res = context.getResources();
			return new Resources(assets, res.getDisplayMetrics(), res.getConfiguration());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
