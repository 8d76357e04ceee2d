/*
 * Holds one email address and its display name from a REST response and can be passed through an
 * Android Parcel. Equality and hashing use only the email address, ignoring case, so the display
 * name never affects them.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AddressResponse extends RestResponse implements Serializable,Parcelable
{
	private String emailAddress;
	private String displayableName;
	
    public AddressResponse(String emailAddress, String displayableName)
    {
        this.emailAddress = emailAddress;
        this.displayableName = displayableName;
    }

    /**
     * Reads the display name first and the email second, the same order writeToParcel uses;
     * swapping either side would exchange the two values on a round trip.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public AddressResponse createFromParcel(Parcel source)
        {
            String displayableName = source.readString();
            String emailAddress = source.readString();
            return new AddressResponse(emailAddress,displayableName);
        }

        @Override
        public AddressResponse[] newArray(int size)
        {
            return new AddressResponse[size];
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
        dest.writeString(displayableName);
        dest.writeString(emailAddress);
    }
	
	@Override
	public boolean equals(Object object)
	{
		if(object instanceof AddressResponse)
		{
			AddressResponse response = (AddressResponse) object;
			if(response.getEmailAddress()!= null && emailAddress != null)
			{
				if(response.getEmailAddress().toLowerCase().contentEquals(emailAddress.toLowerCase()))
					return true;
				
			}
		}
		
		return false;
	}
	
	public String getDisplayableName() 
	{
		return displayableName;
	}
	
	public String getEmailAddress() 
	{
		return emailAddress;
	}
	
	/**
	 * A null email is replaced with "" in the field itself, so after hashing getEmailAddress
	 * returns "" instead of null. Lowercasing keeps the hash consistent with the case-insensitive
	 * equals.
	 */
	@Override
	public int hashCode()
	{
		if(emailAddress == null)
			emailAddress = "";
		
		return emailAddress.toLowerCase().hashCode();
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayableName = displayName;
	}

	/**
	 * Also overwrites the display name with the address.
	 */
	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
		this.displayableName = emailAddress;
	}
}
