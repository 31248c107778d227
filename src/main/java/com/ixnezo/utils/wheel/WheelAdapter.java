package com.ixnezo.utils.wheel;

/**
 * Supplies the items that a WheelView shows.
 */
public interface WheelAdapter {
	/**
	 * @return the text of the item at index, or null when there is none
	 */
	public String getItem(int index);

	public int getItemsCount();

	/**
	 * @return the length of the longest item text, used to size the wheel
	 */
	public int getMaximumLength();
}
