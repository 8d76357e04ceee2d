/*
 * Enumerates the searchable contact fields, each paired with a lowercase string that toString
 * returns and fromValue maps back to the constant.
 */
package com.ixreto.search.criteria;

public enum ContactField
{
	SUBJECT("subject"),
	INTERNET_MESSAGE_ID("internetmessageid"),
	ID("id"),
	SMASH("smash"),
	STATUS("status"),
	RECEIVE_DATE("receiveddate"),
	DISPLAY_FROM("displayfrom"),
	DISPLAY_TO("displayto"),
	ATTACHMENT_COUNT("attachmentcount"),
	SIZE("size"),
	ROUTING("routing"),
	MESSAGE_ID("messageid"),
	MTOKEN("mtoken"),
	EVENT_TYPE("eventtype"),
	IS_CCM("isccm"),
	EXPIRY_DATE("expirydate");

	private final String value;

	ContactField(String value)
	{
		this.value = value;
	}

	static ContactField fromValue(String val)
	{
		ContactField[] vals = ContactField.values();
		ContactField result = null;

		// The loop stops at the first constant whose string equals val, so a null or unknown val
		// leaves result null and throws below.
		for (int i = 0; result == null && i < vals.length; i++)
		{
			if (vals[i].toString().equals(val))
			{
				result = vals[i];
			}
		}

		if (result == null) throw new IllegalArgumentException();


		return result;
	}

	@Override
	public String toString()
	{
		return this.value;
	}
}
