/*
 * Single feedback flag, false unless filled reflectively, since nothing here assigns it.
 */
package com.ixreto.msa.v3.common.json.account;

public class JSONOutlookSetting 
{
	private boolean allowFeedback;

	public boolean isFeedbackAllowed() 
	{
		return allowFeedback;
	}

}
