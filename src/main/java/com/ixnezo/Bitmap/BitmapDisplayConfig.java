package com.ixnezo.Bitmap;

import android.view.animation.Animation;

/**
 * How BitmapUtils shows a bitmap. The animation, when there is one, is run on the view that the
 * bitmap is shown in.
 */
public class BitmapDisplayConfig {
	private Animation animation;

	public Animation getAnimation() {
		return animation;
	}

	/**
	 * A copy with the same settings, so a display can change its own without touching this one.
	 */
	public BitmapDisplayConfig cloneNew() {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.animation = animation;
		return config;
	}
}
