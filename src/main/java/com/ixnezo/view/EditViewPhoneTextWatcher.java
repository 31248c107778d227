package com.ixnezo.view;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches a mobile number field: only digits are kept, shown as 3-4-4 groups, "13812345678" as
 * "138 1234 5678". The screens strip the spaces before they check the number.
 * With a handler, every change of the text also sends MSG_CLEAR_PWD to it, so the screen can
 * empty the password field. The message is handled at once, before setText returns, so a
 * password set right after the number stays.
 */
public class EditViewPhoneTextWatcher implements TextWatcher {
	public static final int MSG_CLEAR_PWD = 0x1234;
	private Handler handler;

	public EditViewPhoneTextWatcher() {
	}

	public EditViewPhoneTextWatcher(Handler handler) {
		this.handler = handler;
	}

	static String format(String text) {
		StringBuilder sb = new StringBuilder();
		int digits = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				// A space before the 4th and the 8th digit
				if (digits == 3 || digits == 7) {
					sb.append(' ');
				}
				sb.append(c);
				digits++;
			}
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
		afterFormat(s, format(s.toString()), handler);
	}

	/**
	 * Puts formatted in place of the text when they differ (null leaves the text as typed);
	 * otherwise sends MSG_CLEAR_PWD to the handler, if there is one. SnTextWatcher uses it too.
	 */
	static void afterFormat(Editable s, String formatted, Handler handler) {
		// The replace calls the watcher again; the text is then already formatted.
		if (formatted != null && !formatted.equals(s.toString())) {
			s.replace(0, s.length(), formatted);
			return;
		}
		if (handler != null) {
			handler.dispatchMessage(handler.obtainMessage(MSG_CLEAR_PWD));
		}
	}
}
