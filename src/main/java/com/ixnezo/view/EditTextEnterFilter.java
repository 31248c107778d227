package com.ixnezo.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps line breaks out of single-line names: every '\n' and '\r' in the inserted text is dropped,
 * whether it is typed (the Enter key), pasted or set with setText. All other characters pass.
 */
public class EditTextEnterFilter implements InputFilter {

	/**
	 * The callers pass a context and the field's text at the time the filter is made; the rule
	 * needs neither.
	 */
	public EditTextEnterFilter(Context context, String text) {
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = null;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (c == '\n' || c == '\r') {
				if (kept == null) {
					kept = new StringBuilder(source.subSequence(start, i));
				}
			} else if (kept != null) {
				kept.append(c);
			}
		}
		// null keeps the inserted text as it is
		return kept == null ? null : kept.toString();
	}
}
