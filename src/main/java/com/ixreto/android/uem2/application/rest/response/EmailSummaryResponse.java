/*
 * Holds the summary of one message from a list response and converts it into a
 * MessageDetailResponse, optionally wrapped in a FetchMessageBatchResponse. Each conversion has
 * two overloads: the one taking Resources also sets a loading placeholder as the body preview.
 * Both overloads repeat the same field mapping, so a change to one must be mirrored in the other.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.content.res.Resources;

import com.ixreto.R;

public class EmailSummaryResponse extends RestResponse
{
	private String smash;
	private String subject;
	private AddressResponse from;
	private AddressResponse to;
	/**
	 * dateReceived is preferred, and receiveddate is used only when dateReceived is null.
	 */
	private String dateReceived;
	private String receiveddate;
	private String id;
	private int size;
	private String messageBodyPreview;
	private boolean isFullMessage = false;
	/**
	 * When present, displayfrom and displayto replace from and to in the converted detail.
	 */
	private String displayfrom;
	private String displayto;
	private String reason;
	private String policyInfo;
	private boolean isCCM;
	private int attachmentCount;

	private String getReceivedDate() {
		return this.receiveddate;
	}

	/**
	 * Builds the detail first, then wraps it under the same id.
	 */
	public FetchMessageBatchResponse convertToFetchMessageBatchResponse(Resources resources)
	{
		MessageDetailResponse detailResponse = convertToMessageDetailResponse(resources);

		FetchMessageBatchResponse batchResponse = new FetchMessageBatchResponse();
		batchResponse.setMessage(detailResponse);
		batchResponse.setId(this.getId());

		return batchResponse;
	}

	/**
	 * The id is copied into both id and origId. messageBodyPreview, attachmentCount and isCCM are
	 * not carried over.
	 */
	public MessageDetailResponse convertToMessageDetailResponse(Resources resources)
	{
		MessageDetailResponse detailResponse = new MessageDetailResponse();

		String dateReceived = getDateReceived();
		if (dateReceived == null) {
			// try the alternate date field.
			dateReceived = getReceivedDate();
		}
		detailResponse.setDateReceived(dateReceived);
		// When a display name is present, the sender becomes an address with a null email, which
		// AddressResponse.equals never treats as equal to another address.
		detailResponse.setPreviewFrom(this.getDisplayFrom() != null ? makeDisplayFromAddress() : this.getFrom());
		detailResponse.setId(this.getId());
		detailResponse.setOrigId(this.getId());
		detailResponse.setSize(this.getSize());
		detailResponse.setSmash(this.getSmash());
		detailResponse.setSubject(this.getSubject());
		detailResponse.setPreviewTo(this.displayto != null ? makeDisplayToAddress() : this.getTo());
		detailResponse.setReason(this.getReason());
		detailResponse.setPolicyInfo(this.getPolicyInfo());
		// With null resources, the body preview stays unset.
		if (resources != null)
			detailResponse.setMessageBodyPreview(resources.getString(R.string.global_loading_content));
		detailResponse.setIsFullMessage(this.isFullMessage());

		return detailResponse;
	}
	public int getAttachmentCount()
	{
		return this.attachmentCount;
	}

	public String getDateReceived()
	{
		return this.dateReceived;
	}

	public String getDisplayFrom()
	{
		return this.displayfrom;
	}

	public AddressResponse getFrom()
	{
		return this.from;
	}

	public String getId()
	{
		return this.id;
	}

	public String getMessageBodyPreview()
	{
		return this.messageBodyPreview;
	}

	public String getPolicyInfo()
	{
		return this.policyInfo;
	}

	public String getReason()
	{
		return this.reason;
	}

	public int getSize()
	{
		return this.size;
	}

	public String getSmash()
	{
		return this.smash;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public AddressResponse getTo()
	{
		return this.to;
	}

	public boolean isCCM()
	{
		return this.isCCM;
	}

	public boolean isFullMessage()
	{
		return this.isFullMessage;
	}

	/**
	 * Uses the display string as the name and leaves the email null.
	 */
	public AddressResponse makeDisplayFromAddress()
	{
		return new AddressResponse(null, this.displayfrom);
	}

	public AddressResponse makeDisplayToAddress()
	{
		return new AddressResponse(null, this.displayto);
	}

	public void setCCM(boolean value)
	{
		this.isCCM = value;
	}

	public void setDateReceived(String dateReceived)
	{
		this.dateReceived = dateReceived;
	}

	public void setFrom(AddressResponse from)
	{
		this.from = from;
	}

	public void setFullMessage(boolean value)
	{
		this.isFullMessage = value;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setPolicyInfo(String policyInfo)
	{
		this.policyInfo = policyInfo;
	}
	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setSmash(String smash)
	{
		this.smash = smash;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setTo(AddressResponse to)
	{
		this.to = to;
	}

	public FetchMessageBatchResponse convertToFetchMessageBatchResponse()
	{
		MessageDetailResponse detailResponse = convertToMessageDetailResponse();

		FetchMessageBatchResponse batchResponse = new FetchMessageBatchResponse();
		batchResponse.setMessage(detailResponse);
		batchResponse.setId(this.getId());

		return batchResponse;
	}

	/**
	 * Same mapping as the Resources overload, except the body preview is never set.
	 */
	public MessageDetailResponse convertToMessageDetailResponse()
	{
		MessageDetailResponse detailResponse = new MessageDetailResponse();

		String dateReceived = getDateReceived();
		if (dateReceived == null) {
			// try the alternate date field.
			dateReceived = getReceivedDate();
		}
		detailResponse.setDateReceived(dateReceived);
		detailResponse.setPreviewFrom(this.getDisplayFrom() != null ? makeDisplayFromAddress() : this.getFrom());
		detailResponse.setId(this.getId());
		detailResponse.setOrigId(this.getId());
		detailResponse.setSize(this.getSize());
		detailResponse.setSmash(this.getSmash());
		detailResponse.setSubject(this.getSubject());
		detailResponse.setPreviewTo(this.displayto != null ? makeDisplayToAddress() : this.getTo());
		detailResponse.setReason(this.getReason());
		detailResponse.setPolicyInfo(this.getPolicyInfo());
		detailResponse.setIsFullMessage(this.isFullMessage());

		return detailResponse;
	}
}
