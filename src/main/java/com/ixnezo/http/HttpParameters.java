package com.ixnezo.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a request, in the order they were added.
 */
public class HttpParameters {
	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/**
	 * The parameters as "key=value" pairs joined by "&", keys and values URL-encoded in UTF-8,
	 * e.g. "devsn=12&apptype=public" or "name=a+b%26c". A null value is sent empty.
	 */
	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				String value = values.get(i);
				sb.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=')
						.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		return sb.toString();
	}
}
