/*
 * Wraps a list of strings returned in the response's data field.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class DelegatesResponse extends RestResponse
{
	private ArrayList<String> data;

	public ArrayList<String> getData() {
		return data;
	}
}
