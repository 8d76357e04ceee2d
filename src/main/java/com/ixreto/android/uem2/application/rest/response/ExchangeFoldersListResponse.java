/*
 * Wraps the list of ExchangeFoldersResponse entries returned in a response's data field.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class ExchangeFoldersListResponse extends RestResponse
{
	private ArrayList<ExchangeFoldersResponse> data;
	
	public ArrayList<ExchangeFoldersResponse> getData()
	{
		return data;
	}
}
