package com.ixnezo.utils.wheel;

/**
 * Told each time the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
	/**
	 * @param wheel the wheel whose item changed
	 * @param oldValue the index of the item before
	 * @param newValue the index of the current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
