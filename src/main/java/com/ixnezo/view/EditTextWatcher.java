package com.ixnezo.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Limits the text to maxlen UTF-8 bytes, not characters, and turns spaces into dashes.
 */
public class EditTextWatcher implements TextWatcher {
	private String lastStr = new String();
	private String before = null;
	private int maxlen;
	public EditTextWatcher(int len)
	{
		maxlen = len;
	}
	int count = 0;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		++count;
		if (count == 2) count = 0;
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Here count is the callback's own parameter, the number of characters being replaced. The
		// snapshot is taken whenever text is added, typed or pasted over a selection.
		if (after > 0) {
			before=s.toString();
			++count;
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		try {
			String ts=s.toString();
				// s.replace fires this watcher again. Comparing against lastStr ends that
				// re-entry.
				if(!lastStr.equals(ts)){
					lastStr= new String(ts);
					ts=ts.replaceAll(" ", "-");
					// The length is measured in bytes. With maxlen 6, two 3-byte characters fit.
					if(ts.getBytes("UTF-8").length<=maxlen)
					{
						s.replace(0, s.length(), ts);
					}
					else
					{
						s.replace(0, s.length(), before);
					}
				}
		} catch (Exception e) {
		}
		
	}

	
}
