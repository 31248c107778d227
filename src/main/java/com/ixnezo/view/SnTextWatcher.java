package com.ixnezo.view;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the serial number field. A serial number made only of digits is shown in groups of
 * four, "123456789012" as "1234 5678 9012"; any other text (a user name) is left as typed. The
 * screens strip the spaces before they use the number.
 * With a handler, every change of the text also sends MSG_CLEAR_PWD to it, so the screen can
 * empty the password field. The message is handled at once, before setText returns, so a
 * password set right after the name stays.
 */
public class SnTextWatcher implements TextWatcher {
	public static final int MSG_CLEAR_PWD = EditViewPhoneTextWatcher.MSG_CLEAR_PWD;
	private Handler handler;

	public SnTextWatcher() {
	}

	public SnTextWatcher(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Digits in groups of four, or null when the text holds anything but digits and spaces.
	 */
	static String format(String text) {
		String digits = text.replace(" ", "");
		if (!digits.matches("[0-9]*")) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditViewPhoneTextWatcher.afterFormat(s, format(s.toString()), handler);
	}
}
