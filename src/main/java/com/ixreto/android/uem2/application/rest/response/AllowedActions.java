/*
 * Holds seven permission flags (extend, forward, print, recall, download, reply all, reply) and
 * two expiry date strings, and passes them through a Parcel. The flags travel as one seven-element
 * boolean array in a fixed order, followed by the two strings. That array order is the contract
 * between writeToParcel and the creator, so it must be kept identical on both sides.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AllowedActions extends RestResponse implements Serializable,Parcelable
{
	private boolean canExtend;
	private boolean canForward;
	private boolean canPrint;
	private boolean canRecall;
	private boolean canDownload;
	private boolean canReplyAll;
	private boolean canReply;
	/**
	 * Both expiry values are kept as plain strings; nothing here parses or compares them.
	 */
	private String maxExpiryDate;
	private String earliestNewExpiryDatePossible;
	
	public boolean isCanDownload() 
	{
		return canDownload;
	}
	
	public boolean isCanExtend() 
	{
		return canExtend;
	}
	public boolean isCanForward()
	{
		return canForward;
	}
	
	public boolean isCanPrint()
	{
		return canPrint;
	}
	
	public boolean isCanRecall()
	{
		return canRecall;
	}
	
	public boolean isCanReply()
	{
		return canReply;
	}
	
	public boolean isCanReplyAll()
	{
		return canReplyAll;
	}

	public String getEarliestNewExpiryDatePossible() { return earliestNewExpiryDatePossible; }


	public String getMaxExpiryDate()
	{
		return maxExpiryDate;
	}
	
	public void setCanDownload(boolean canDownload)
	{
		this.canDownload = canDownload;
	}
	
	public void setCanExtend(boolean canExtend)
	{
		this.canExtend = canExtend;
	}
	
	public void setCanForward(boolean canForward)
	{
		this.canForward = canForward;
	}
	
	public void setCanPrint(boolean canPrint)
	{
		this.canPrint = canPrint;
	}
	
	public void setCanRecall(boolean canRecall)
	{
		this.canRecall = canRecall;
	}
	
	public void setCanReply(boolean canReply)
	{
		this.canReply = canReply;
	}
	
	public void setCanReplyAll(boolean canReplyAll) 
	{
		this.canReplyAll = canReplyAll;
	}

	public void setEarliestNewExpiryDatePossible(String earliestNewExpiryDatePossible) { this.earliestNewExpiryDatePossible = earliestNewExpiryDatePossible; }

	public void setMaxExpiryDate(String maxExpiryDate)
	{
		this.maxExpiryDate = maxExpiryDate;
	}
	
	public static final Creator CREATOR = new Creator()
	{
		@Override
		public AllowedActions createFromParcel(Parcel source)
		{
			AllowedActions allowedActions = new AllowedActions();
			// The size 7 must equal the length of the array written in writeToParcel. Index 0 is
			// canExtend and index 6 is canReply, following the write order. Adding a flag means
			// changing the size, the write array and this mapping together.
			boolean[] actions = new boolean[7];
			source.readBooleanArray(actions);
			allowedActions.canExtend = actions[0];
			allowedActions.canForward = actions[1];
			allowedActions.canPrint = actions[2];
			allowedActions.canRecall = actions[3];
			allowedActions.canDownload = actions[4];
			allowedActions.canReplyAll = actions[5];
			allowedActions.canReply = actions[6];

			// The two strings come after the boolean array, max expiry first, in the order they
			// were written.
			allowedActions.maxExpiryDate = source.readString();
			allowedActions.earliestNewExpiryDatePossible = source.readString();
			return allowedActions;
		}

		@Override
		public AllowedActions[] newArray(int size)
		{
			return new AllowedActions[size];
		}
	};


	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order of this array defines the index mapping that createFromParcel relies on.
		dest.writeBooleanArray(new boolean[]{canExtend,canForward,canPrint,canRecall,canDownload,canReplyAll,canReply});
		dest.writeString(maxExpiryDate);
		dest.writeString(earliestNewExpiryDatePossible);
	}

}
