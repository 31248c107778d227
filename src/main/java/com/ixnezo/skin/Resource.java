package com.ixnezo.skin;

import android.content.Context;
import android.content.res.Resources;

import com.ixnezo.reflect.ReflectResource;

/**
 * Resources of the skin in use, and the names and uris by which the app's own resources are
 * looked up.
 */
public class Resource {
	/** Resources of the skin apk, set when a skin layout is loaded. */
	public static Resources SkinRes;
	/** Looks up layouts in SkinRes. */
	public static ReflectResource SkinReflect;

	/**
	 * The entry name of a resource, "main_page" for R.layout.main_page: the name under which a
	 * skin apk holds its own version.
	 */
	public static String getResourceName(Context context, int resId) {
		return context.getResources().getResourceEntryName(resId);
	}

	/**
	 * The uri by which BitmapUtils loads a resource: "local://" followed by the id in decimal.
	 */
	public static String getResourceUri(Context context, int resId) {
		return "local://" + resId;
	}
}
