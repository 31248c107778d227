package com.ixnezo.skin;

/**
 * A skin: an apk that holds layouts under the same names as the app's own. Config.Skin is the
 * one in use, null for the app's own look.
 */
public class Skin {
	public String Path;		// 皮肤apk的路径
}
