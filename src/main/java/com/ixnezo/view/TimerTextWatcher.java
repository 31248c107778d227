package com.ixnezo.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Limits a timer name to MAX_BYTES UTF-8 bytes. An edit that goes past the limit is undone, so
 * the text goes back to what it was before that edit. Spaces are left alone; the timer screens
 * strip them when the name is saved.
 */
public class TimerTextWatcher implements TextWatcher {
	public static final int MAX_BYTES = 32;
	private String before = "";

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		before = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			// s.replace calls this watcher again with the old text, which fits and ends there.
			if (s.toString().getBytes("UTF-8").length > MAX_BYTES) {
				s.replace(0, s.length(), before);
			}
		} catch (Exception e) {
		}
	}
}
