package com.ixnezo.utils.wheel;

/**
 * Told when a person starts turning a wheel and when the wheel has come to rest on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
