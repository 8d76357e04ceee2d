/*
 * A folder node with id, name, content type and well-known type that can be passed through a
 * Parcel. Nulls are written as empty strings, so a round trip turns every null field into "".
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ExchangeFolderIsolatedNode implements Parcelable
{

    private String id;
    private String name;
    private String contentType;
    private String wellKnowType;

    public String getContentType()
    {
        return contentType;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Substitutes "" for a null well-known type.
     */
    public String getNonNullWellKnowType()
    {
        if (wellKnowType != null)
            return wellKnowType;
        else
            return "";
    }

    public String getWellKnowType()
    {
        return wellKnowType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setWellKnowType(String wellKnowType)
    {
        this.wellKnowType = wellKnowType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
    

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each null field is written as "", so restored nodes hold "" rather than null, and
        // getWellKnowType then returns "".
        dest.writeString(this.getId() == null ? "" : this.getId());
        dest.writeString(this.getName() == null ? "" : this.getName());
        dest.writeString(this.getContentType()!=null ? this.getContentType() :"");
        dest.writeString(this.getNonNullWellKnowType());        

    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        // Create an object of the Parcelable class from the Parcel given.
        public ExchangeFolderIsolatedNode createFromParcel(Parcel in)
        {
        	// Reads id, name, content type and well-known type in the same order writeToParcel
        	// writes them.
        	ExchangeFolderIsolatedNode node = new ExchangeFolderIsolatedNode();
        	node.setId(in.readString());
        	node.setName(in.readString());
        	node.setContentType(in.readString());
        	node.setWellKnowType(in.readString());
            return node;
        }

        // Used by Parcelable.Creator to unmarshal Parcelable object arrays.
        public ExchangeFolderIsolatedNode[] newArray(int size) 
        {
            return new ExchangeFolderIsolatedNode[size];
        }
    };
}
