/*
 * Wraps the list of ContactResponse entries returned in a response's data field.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class ContactListResponse extends RestResponse
{
	private ArrayList<ContactResponse> data;
	
	public ArrayList<ContactResponse> getData()
	{
		return data;
	}
}
