/*
 * Binding reset entry with only a duration and no username.
 */
package com.ixreto.msa.v3.common.json.account;

class JSONLoginRequestResetBindingData extends JSONRequestData
{
	private int bindingDuration ;
	
	JSONLoginRequestResetBindingData(final int bindingDuration)
	{
		super();
		this.bindingDuration=bindingDuration;
	}
}
