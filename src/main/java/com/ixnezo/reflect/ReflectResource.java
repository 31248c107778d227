package com.ixnezo.reflect;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds resources by name in another apk's Resources, such as a skin apk's.
 */
public class ReflectResource {
	private Resources res;
	private String packageName;

	/**
	 * @param res the other apk's resources
	 * @param packageName the package that the other apk's resources are declared in
	 */
	public ReflectResource(Resources res, String packageName) {
		this.res = res;
		this.packageName = packageName;
	}

	/**
	 * Inflates the other apk's layout of the given name with context's inflater.
	 * 
	 * @return the view, or null when the apk has no layout of that name
	 */
	public View getResApkLayoutView(Context context, String layoutName) {
		if (res == null) {
			return null;
		}
		int id = res.getIdentifier(layoutName, "layout", packageName);
		if (id == 0) {
			return null;
		}
		return LayoutInflater.from(context).inflate(res.getLayout(id), null);
	}
}
