/*
 * Maps wheel positions to display strings for a run of integers from minValue to maxValue, one
 * item per integer. The type passed to the three-argument constructor picks a formatting scheme in
 * getItem, and for type 2 it also stretches maxValue so that extra half-step items fit.
 */
package com.ixnezo.utils.wheel;

public class NumericWheelAdapter implements WheelAdapter {

	public static final int DEFAULT_MAX_VALUE = 9;

	private static final int DEFAULT_MIN_VALUE = 0;

	private int minValue;
	private int maxValue;
	private int type = 0;

	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, int type) {
		this.minValue = minValue;
		if(type == 2) {
			if(maxValue > 1 && maxValue < 7) {
				// Type 2 example: maxValue 5 becomes 7, which gives eight items from minValue 0:
				// 0.0, 0.5, 1.0, 1.5, 2.0, 3.0, 4.0, 5.0.
				this.maxValue = maxValue+4-2;
			}else if(maxValue >= 7) {
				this.maxValue = maxValue+9-8;
			}else {
				this.maxValue = maxValue*2;
			}
		}else this.maxValue = maxValue;
		this.type = type;
	}
	
	/**
	 * Only this constructor sets format, and it leaves type at 0.
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/**
	 * Default constructor
	 */
	public NumericWheelAdapter() {
		this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	/**
	 * Constructor
	 * 
	 * @param minValue
	 *            the wheel min value
	 * @param maxValue
	 *            the wheel max value
	 */
	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			if(type == 1) {
				String re = format != null ? String.format(format, value)
						: Integer.toString(value);
				re += ":00";
				return re;
			}else if(type == 2) {
				if(value < 4) {
					if(value%2 != 0) return Integer.toString(value/2)+".5";
					return Integer.toString(value/2)+".0";
				}
				if(value >= 9) return Integer.toString(value-1)+".0";
				return Integer.toString(value-2)+".0";
			}else if(type == 4) {
				return format != null ? String.format(format, value)
						: Integer.toString(value*5);
			}
			return format != null ? String.format(format, value)
					: Integer.toString(value);
		}
		// Indexes outside 0..getItemsCount()-1 yield null.
		return null;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/**
	 * Counts the digits of the larger magnitude, plus one for a minus sign: -5..3 gives 2.
	 */
	public int getMaximumLength() {
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		if (minValue < 0)
			maxLen++;
		return maxLen;
	}
	public int getType() {  
		return type;
	}

}
