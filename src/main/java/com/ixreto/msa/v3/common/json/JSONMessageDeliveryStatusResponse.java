/*
 * Holds a delivery status reply; nothing here assigns the fields, so they keep their defaults
 * unless filled reflectively.
 */
package com.ixreto.msa.v3.common.json;

public class JSONMessageDeliveryStatusResponse
{
	private String receiptAcknowledgement;
	private String remoteIp;
	private boolean encryption;

	public String getReceiptAcknowledgement()
	{
		return receiptAcknowledgement;
	}

	public String getRemoteIp()
	{
		return remoteIp;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null field prints as the text null.
		sb.append("receiptAcknowledgement: ").append(receiptAcknowledgement);
		sb.append("\n").append("remoteIp: ").append(remoteIp);

		return sb.toString();
	}
}
