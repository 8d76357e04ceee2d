/*
 * Holds one page of email summaries together with a total count and paging links.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class EmailSummaryListResponse extends RestResponse
{
	private int totalCount;
	private ArrayList<EmailSummaryResponse> data;
	private ArrayList<LinkResponse> paging;

	public ArrayList<EmailSummaryResponse> getItems()
	{
		return data;
	}

	/**
	 * Returns the first paging link only when its name is exactly "next"; a missing list, a null
	 * entry or any other name yields null.
	 */
	public LinkResponse getPage()
	{
		if (paging == null || paging.size() == 0)
			return null;
		LinkResponse page = paging.get(0);
		if (page != null && page.getName() != null && page.getName().compareTo("next") == 0) {
			return page;
		}
		return null;
	}

	public int getTotalCount()
	{
		return totalCount;
	}
}
