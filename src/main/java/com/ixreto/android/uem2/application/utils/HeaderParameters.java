/*
 * Holds named boolean flags parsed from, and written back to, a "key:true; key:false; " string,
 * and copies them into AccountSettings as 1 or 0.
 */
package com.ixreto.android.uem2.application.utils;

import com.ixreto.account.AccountSettings;

import java.util.Enumeration;
import java.util.Hashtable;

public class HeaderParameters {

	/**
	 * Parameters.
	 */
	private Hashtable<String, Boolean> parameters;

	/**
	 * Only the exact text "true" counts as TRUE; for example, "a:true; b:TRUE; c" gives a=TRUE and
	 * b=FALSE, and drops c, which has no colon.
	 */
	public HeaderParameters(String s) {
		this.parameters = new Hashtable<>();

		if (s != null && s.length() > 0) {
			String[] pairs = s.split("; ");

			for (String pair : pairs) {
				String[] parts = pair.split(":");

				if (parts.length > 1) {
					Boolean value = (parts[1].compareTo("true") == 0) ? Boolean.TRUE : Boolean.FALSE;

					parameters.put(parts[0], value);
				}
			}
		}
	}

	public void setParameter(String key, boolean value) {
		if (key != null && key.length() > 0) {
			parameters.put(key, value ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/**
	 * Re-parses the toString output, so keys and values follow the same split rules as the
	 * constructor.
	 */
	public void writeTo(AccountSettings settings) {
		String h = toString();
		String[] pairs = h.split("; ");

		for (String pair : pairs) {
			String[] parts = pair.split(":");

			if (1 < parts.length) {
				int value = parts[1].compareTo("true") == 0 ? 1 : 0;

				settings.putInt(parts[0], value);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Hashtable enumeration order is unspecified, so key order in the output can differ from
		// the input.
		Enumeration<String> keys = parameters.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			sb.append(key);
			sb.append(":");
			sb.append(parameters.get(key));
			sb.append("; ");
		}

		return sb.toString();
	}
}
