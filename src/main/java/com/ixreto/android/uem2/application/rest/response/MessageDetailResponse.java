/*
 * Holds one message's details, including addresses, bodies, links, flags and policy or status
 * data, and moves them between components either as a Parcel or as a Java-serialized copy. The
 * CREATOR and writeToParcel must handle the same fields in the same order, because a Parcel has no
 * field names and relies on position alone. deepClone writes the object to a byte array and reads
 * it back through SafeInputStream, which only resolves classes on its allow list. Several getters
 * fall back to preview fields, and the from, headerFrom and to setters also keep their matching
 * email-string fields up to date.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.keyboard.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class MessageDetailResponse extends RestResponse implements Serializable, Parcelable {
	/**
	 * Each read here mirrors one write in writeToParcel, in the same order; adding, removing or
	 * moving a field on one side only shifts every later read onto the wrong bytes.
	 */
	public static final Creator CREATOR = new Creator() {
		public MessageDetailResponse createFromParcel( Parcel source ) {
			MessageDetailResponse caMessageDetailResponse = new MessageDetailResponse();

			// A null list is written as a count of -1 and comes back here as an empty list, so a
			// copy rebuilt from a Parcel never has a null list, and getTo's previewTo fallback
			// never applies to it.
			caMessageDetailResponse.attachments = new ArrayList<AttachmentResponse>();
			source.readTypedList( caMessageDetailResponse.attachments, AttachmentResponse.CREATOR );

			caMessageDetailResponse.cc = new ArrayList<AddressResponse>();
			source.readTypedList( caMessageDetailResponse.cc, AddressResponse.CREATOR );

			caMessageDetailResponse.dateHeader = source.readString();

			caMessageDetailResponse.dateProcessed = source.readString();

			caMessageDetailResponse.dateReceived = source.readString();

			caMessageDetailResponse.envelopeFromAddress = source.readParcelable( AddressResponse.class.getClassLoader() );

			// The five flags travel as one boolean array; both the length and the index order must
			// match the array built in writeToParcel.
			boolean[] values = new boolean[5];
			source.readBooleanArray( values );
			caMessageDetailResponse.hasHtmlBody = values[0];
			caMessageDetailResponse.hasTextBody = values[1];
			caMessageDetailResponse.isPassthrough = values[2];
			caMessageDetailResponse.isFullMessage = values[3];
			caMessageDetailResponse.isCCM = values[4];

			caMessageDetailResponse.replyTo = source.readParcelable( AddressResponse.class.getClassLoader() );

			caMessageDetailResponse.headerFromAddress = source.readParcelable( AddressResponse.class.getClassLoader() );

			caMessageDetailResponse.headers = new ArrayList<HeaderKeyValueResponse>();
			source.readTypedList( caMessageDetailResponse.headers, HeaderKeyValueResponse.CREATOR );

			caMessageDetailResponse.id = source.readString();

			caMessageDetailResponse.origId = source.readString();

			caMessageDetailResponse.links = new ArrayList<LinkResponse>();
			source.readTypedList( caMessageDetailResponse.links, LinkResponse.CREATOR );

			caMessageDetailResponse.messageBodyPreview = source.readString();

			caMessageDetailResponse.mimeMessageId = source.readString();

			caMessageDetailResponse.size = source.readInt();

			caMessageDetailResponse.smash = source.readString();

			caMessageDetailResponse.status = source.readString();

			caMessageDetailResponse.subject = source.readString();

			caMessageDetailResponse.to = new ArrayList<AddressResponse>();
			source.readTypedList( caMessageDetailResponse.to, AddressResponse.CREATOR );

			caMessageDetailResponse.bcc = new ArrayList<AddressResponse>();
			source.readTypedList( caMessageDetailResponse.bcc, AddressResponse.CREATOR );

			caMessageDetailResponse.reason = source.readString();

			caMessageDetailResponse.policyInfo = source.readString();

			caMessageDetailResponse.previewTo = source.readParcelable( AddressResponse.class.getClassLoader() );

			caMessageDetailResponse.previewFrom = source.readParcelable( AddressResponse.class.getClassLoader() );

			caMessageDetailResponse.recipientsStatus = new ArrayList<RecipientsStatus>();
			source.readTypedList( caMessageDetailResponse.recipientsStatus, RecipientsStatus.CREATOR );

			caMessageDetailResponse.userStatus = source.readParcelable( UserStatus.class.getClassLoader() );

			caMessageDetailResponse.allowedActions = source.readParcelable( AllowedActions.class.getClassLoader() );

			caMessageDetailResponse.textBody = source.readString();

			caMessageDetailResponse.htmlBody = source.readString();

			caMessageDetailResponse.userPolicyTags = new ArrayList<UserPolicyTag>();
			source.readTypedList( caMessageDetailResponse.userPolicyTags, UserPolicyTag.CREATOR );

			caMessageDetailResponse.route = source.readString();

			caMessageDetailResponse.reasonId = source.readString();

			caMessageDetailResponse.from = source.readParcelable( AddressResponse.class.getClassLoader() );

			caMessageDetailResponse.reasonCode = source.readString();

			// Read last, as in writeToParcel; any nonzero byte becomes true.
			caMessageDetailResponse.hasAttachments = source.readByte() != 0;

			return caMessageDetailResponse;
		}

		public MessageDetailResponse[] newArray( int size ) {
			return new MessageDetailResponse[size];
		}
	};
	private static final String htmlBodyLink = "htmlBody";
	private static final String textBodyLink = "textBody";
	/**
	 * Compared with the character count of the HTML body, not its byte size.
	 */
	private static final long MAX_HTML_LENGTH = 1097152L;
	private ArrayList<AttachmentResponse> attachments;         // an array of all attachments
	private ArrayList<AddressResponse> cc;              // list of CC addresses
	private String dateHeader;
	private String dateProcessed;
	private String dateReceived;
	private AddressResponse envelopeFromAddress;
	private boolean hasHtmlBody;
	private boolean hasTextBody;
	private boolean isPassthrough;
	/**
	 * A new instance counts as a full message until setIsFullMessage or the CREATOR changes it.
	 */
	private boolean isFullMessage = true;
	private boolean isCCM;
	private AddressResponse replyTo;
	private AddressResponse headerFromAddress;
	private ArrayList<HeaderKeyValueResponse> headers;
	private String id;
	private String origId;
	private ArrayList<LinkResponse> links;
	private String messageBodyPreview;
	private String mimeMessageId;
	private int size;
	private String smash;
	private String status;
	private String subject;
	private ArrayList<AddressResponse> to;              // list of To addresses
	private ArrayList<AddressResponse> bcc;
	private String reason;
	private String policyInfo;
	private AddressResponse previewTo;
	private AddressResponse previewFrom;
	private ArrayList<RecipientsStatus> recipientsStatus;      // all associated status info for the recipients
	private UserStatus userStatus;
	private AllowedActions allowedActions;
	private String textBody = null;
	private String htmlBody = null;
	private ArrayList<UserPolicyTag> userPolicyTags;
	private String route;
	private String reasonId;
	private AddressResponse from;
	private String reasonCode;
	private boolean hasAttachments; // this helps us to know if it is an attachment message

	// Email address strings kept in sync by the matching setters.
	private String fromString;
	/**
	 * These three strings, together with fromString, are not written to the Parcel, and the
	 * CREATOR sets fields directly instead of calling setters, so a copy rebuilt from a Parcel has
	 * all three set to null.
	 */
	private String headerFromAddressString;
	private String toListString;

	/**
	 * Only the empty string becomes "_"; null and non-empty input are returned unchanged.
	 */
	private String assignDashValueIfEmpty( String input ) {
		return ( input != null && input.equals( "" ) ? "_" : input );
	}

	/**
	 * Does a linear search that ignores case and returns the first match; returns null when links
	 * is null or when no name matches.
	 */
	private LinkResponse getLink( String name ) {
		if ( links == null )
			return null;

		for ( LinkResponse link : links ) {
			if ( link.getName().equalsIgnoreCase( name ) )
				return link;
		}

		return null;
	}

	public List<AttachmentResponse> getAttachments() {
		return attachments;
	}

	public List<AddressResponse> getCc() {
		return cc;
	}

	public String getDateReceived() {
		return dateReceived;
	}

	public List<AddressResponse> getBcc() {
		return bcc;
	}

	public AddressResponse getEnvelopeFromAddress() {
		return envelopeFromAddress;
	}

	/**
	 * format is only checked for being the empty string, which yields "_"; in every other case,
	 * including null, the result is dateReceived formatted with the fixed relative display mode.
	 */
	public String getFormattedDate( Context context, String format ) {
		return ( format != null && format.equals( "" ) ? "_" : DateUtils.formatRelativeString( context, dateReceived, DateUtils.DateDisplayMode.ETodayAsHourOthersRelativeDatesByName, true ) );
	}

	public AddressResponse getFrom() {
		return from;
	}

	public String getFromString() {
		return fromString;
	}

	public LinkResponse getHTMLBodyLink() {
		return getLink( htmlBodyLink );
	}

	public List<HeaderKeyValueResponse> getHeaders() {
		return headers;
	}

	public AddressResponse getHeaderFromAddress() {
		// Falls back to previewFrom, so the result can still be null when both fields are unset.
		return headerFromAddress == null ? previewFrom : headerFromAddress;
	}

	public String getHeaderFromAddressString() {
		return headerFromAddressString;
	}

	public String getId() {
		return id;
	}

	public String getMessageBodyPreview() {
		return messageBodyPreview;
	}

	public String getPolicyInfo() {
		return policyInfo;
	}

	public String getPreviewTo() {
		// Returns the display name of the preview recipient, not the address object.
		return ( previewTo == null ? null : previewTo.getDisplayableName() );
	}

	public String getReadableAddress() {
		// Builds the text from size, not from any address, and turns an empty formatted string
		// into "_".
		return assignDashValueIfEmpty( String.valueOf( FileHelper.formatBytes( size, true ) ) );
	}

	public String getReason() {
		return reason;
	}

	public ArrayList<RecipientsStatus> getRecipientsStatus() {
		return recipientsStatus;
	}

	public AddressResponse getReplyTo() {
		return replyTo;
	}

	public int getSize() {
		return size;
	}

	public String getSmash() {
		return smash;
	}

	public String getSubject() {
		return subject;
	}

	public String getTextBody() {
		// Never returns null; an unset body reads as "".
		return textBody == null ? "" : textBody;
	}

	public String getHtmlBody() {
		return htmlBody == null ? "" : htmlBody;
	}

	public LinkResponse getTextBodyLink() {
		return getLink( textBodyLink );
	}

	public List<AddressResponse> getTo() {
		ArrayList<AddressResponse> toList = to;
		// When to is set, the stored list itself is returned, so changes made by a caller affect
		// this object. Otherwise a new one-element list holding previewTo is built on each call,
		// and null is returned when both fields are null.
		if ( toList == null && previewTo != null ) {
			toList = new ArrayList<>();
			toList.add( previewTo );
		}

		return toList;
	}

	public ArrayList<UserPolicyTag> getUserPolicyTags() {
		return userPolicyTags;
	}

	public UserStatus getUserStatus() {
		return userStatus;
	}

	public AllowedActions getAllowedActions() {
		return allowedActions;
	}

	public boolean getHasAttachments() {
		return hasAttachments;
	}

	public String getRoute() {
		return route;
	}

	public String getReasonId() {
		return reasonId;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public boolean isCcm() {
		return isCCM;
	}

	public boolean isFullMessage() {
		return isFullMessage;
	}

	public boolean isHasHtmlBody() {
		return hasHtmlBody;
	}

	public boolean isHasTextBody() {
		return hasTextBody;
	}

	public boolean isHtmlBodyTooLong(){
		// Uses getHtmlBody, so a null body counts as length 0 and is never too long.
		return getHtmlBody().length() > MAX_HTML_LENGTH;
	}

	public void setAllowedActions( AllowedActions allowedActions ) {
		this.allowedActions = allowedActions;
	}

	public void setBcc( ArrayList<AddressResponse> bcc ) {
		this.bcc = bcc;
	}

	public void setCc( ArrayList<AddressResponse> cc ) {
		this.cc = cc;
	}

	public void setCcm( boolean value ) {
		this.isCCM = value;
	}

	public void setDateReceived( String dateReceived ) {
		this.dateReceived = dateReceived;
	}

	public void setEnvelopeFromAddress( AddressResponse caAddress ) {
		this.envelopeFromAddress = caAddress;
	}

	public void setFrom( AddressResponse from ) {
		// from must not be null: the field is assigned first and getEmailAddress is then called on
		// it, so a null argument throws NullPointerException after the field has already been
		// cleared.
		this.from = from;
		fromString = from.getEmailAddress();
	}

	public void setHasAttachments( boolean value ) {
		this.hasAttachments = value;
	}

	public void setHeaderFromAddress( AddressResponse headerFromAddress ) {
		this.headerFromAddress = headerFromAddress;
		// Same rule as setFrom: a null argument throws after the field has been assigned.
		headerFromAddressString = headerFromAddress.getEmailAddress();
	}

	public void setHtmlBody( String value ) {
		this.htmlBody = value;
	}

	public void setId( String value ) {
		id = value;
	}

	public void setIsFullMessage( boolean value ) {
		isFullMessage = value;
	}

	public void setMessageBodyPreview( String value ) {
		this.messageBodyPreview = value;
	}

	public void setOrigId( String value ) {
		this.origId = value;
	}

	public void setPolicyInfo( String value ) {
		this.policyInfo = value;
	}

	public void setPreviewFrom( AddressResponse previewFrom ) {
		this.previewFrom = previewFrom;
	}

	public void setPreviewTo( AddressResponse previewTo ) {
		this.previewTo = previewTo;
	}

	public void setReason( String value ) {
		this.reason = value;
	}

	public void setRecipientsStatus( ArrayList<RecipientsStatus> recipientsStatus ) {
		this.recipientsStatus = recipientsStatus;
	}

	public void setSize( int value ) {
		this.size = value;
	}

	public void setSmash( String value ) {
		this.smash = value;
	}

	public void setSubject( String value ) {
		this.subject = value;
	}

	public void setTextBody( String value ) {
		this.textBody = value;
	}

	public void setTo( ArrayList<AddressResponse> to ) {
		// to must not be null, because the loop dereferences it after assignment. An empty list
		// leaves the earlier toListString unchanged.
		this.to = to;

		int count = 0;
		for ( AddressResponse caAddressResponse : to ) {
			count++;

			if ( count == 1 ) {
				toListString = caAddressResponse.getEmailAddress();
			} else {
				toListString += ", " + caAddressResponse.getEmailAddress();
			}
		}
	}

	public void setUserPolicyTags( ArrayList<UserPolicyTag> userPolicyTags ) {
		this.userPolicyTags = userPolicyTags;
	}

	public void setUserStatus( UserStatus userStatus ) {
		this.userStatus = userStatus;
	}

	public void setRoute( String route ) {
		this.route = route;
	}

	public void setReasonId( String reasonId ) {
		this.reasonId = reasonId;
	}

	public void setReasonCode( String reasonCode ) {
		this.reasonCode = reasonCode;
	}

	/**
	 * Returns null instead of throwing when serialization fails, for example because a reachable
	 * object is not Serializable or a class is rejected by SafeInputStream. Both failures are only
	 * logged.
	 */
	public MessageDetailResponse deepClone() {
		MessageDetailResponse clonedObject = null;

		ByteArrayOutputStream baosbosOut = null;
		ObjectOutputStream oosOut = null;
		ByteArrayInputStream baisbisIn = null;
		ObjectInputStream oisIn = null;

		try {
			baosbosOut = new ByteArrayOutputStream();
			oosOut = new ObjectOutputStream( baosbosOut );
			oosOut.writeObject( this );
			baisbisIn = new ByteArrayInputStream( baosbosOut.toByteArray() );
			// Reading back through SafeInputStream limits which classes the copy may contain.
			oisIn = new SafeInputStream( baisbisIn );
			clonedObject = (MessageDetailResponse)oisIn.readObject();
		}

		catch ( IOException ex ) {
			Log.e( "MessageDetailResponse", "Exception in deep clone: " + ex.getMessage() );
		}

		catch ( ClassNotFoundException ex ) {
			Log.e( "MessageDetailResponse", "Exception in deep clone: " + ex.getMessage() );
		} finally {
			// All four closes share one try block, so an IOException from one of them skips the
			// closes that follow it.
			try {
				if ( baosbosOut != null )
					baosbosOut.close();

				if ( oosOut != null )
					oosOut.close();

				if ( baisbisIn != null )
					baisbisIn.close();

				if ( oisIn != null )
					oisIn.close();
			} catch ( IOException ex ) {
				Log.e( "MessageDetailResponse", "Exception closing stream: " + ex.getMessage() );
			}
		}

		return clonedObject;
	}


	public LinkedHashMap<String, AddressResponse> getAllRecipients(){
		final List<AddressResponse> emails = new ArrayList<>();

		if ( getTo() != null )
			emails.addAll( getTo() );

		if ( getCc() != null )
			emails.addAll( getCc() );

		if ( getBcc() != null )
			emails.addAll( getBcc() );

		LinkedHashMap<String, AddressResponse> mapEmailAddresses = new LinkedHashMap<>() ;

		for ( AddressResponse rr : emails ) {
			if( rr == null )
				continue;

			final String emailAddress = rr.getEmailAddress();
			if( emailAddress == null || emailAddress.isEmpty() )
				continue;

			mapEmailAddresses.put( emailAddress.toLowerCase(), rr );
		}

		return mapEmailAddresses;
	}


	public String getBestFromDisplayAddressString() // return the displayable name from email address.
	{
		AddressResponse caHeaderAddress = getHeaderFromAddress();
		boolean isHeader = true;

		// With no header-from or previewFrom, the envelope sender is used, and no further fallback
		// follows.
		if ( caHeaderAddress == null ) {
			caHeaderAddress = getEnvelopeFromAddress();
			isHeader = false;
		}

		String fromHeader = ( caHeaderAddress != null ? caHeaderAddress.getDisplayableName() : null );

		// A header address whose display name is null or empty falls back to the envelope sender's
		// name. If there is no envelope sender, the null or empty header name is returned.
		if ( isHeader && ( fromHeader == null || fromHeader.length() <= 0 ) ) {
			caHeaderAddress = getEnvelopeFromAddress();

			if ( caHeaderAddress != null )
				fromHeader = caHeaderAddress.getDisplayableName();
		}

		return fromHeader;
	}

	/**
	 * Uses the same fallback order as getBestFromDisplayAddressString, but compares and returns
	 * email addresses instead of display names.
	 */
	public String getBestFromEmailAddressString() // return the email address from the best header.
	{
		AddressResponse caHeaderAddress = getHeaderFromAddress();
		boolean isHeader = true;

		if ( caHeaderAddress == null ) {
			caHeaderAddress = getEnvelopeFromAddress();
			isHeader = false;
		}

		String fromHeader = ( caHeaderAddress != null ? caHeaderAddress.getEmailAddress() : null );

		if ( isHeader && ( fromHeader == null || fromHeader.length() <= 0 ) ) {
			caHeaderAddress = getEnvelopeFromAddress();

			if ( caHeaderAddress != null )
				fromHeader = caHeaderAddress.getEmailAddress();
		}

		return fromHeader;
	}

	public String getToListString() {
		return toListString;
	}

	/**
	 * An inner, non-static class, so each instance holds a reference to the MessageDetailResponse
	 * that created it. Every class named in the stream, including the classes of nested field
	 * values, must pass resolveClass, or readObject fails and deepClone returns null.
	 */
	public class SafeInputStream extends ObjectInputStream {
		List<String> iSafeClassesList;

		public SafeInputStream( InputStream in ) throws IOException {
			super( in );

			iSafeClassesList = Arrays.asList( MessageDetailResponse.class.getName(), AddressResponse.class.getName(), AttachmentResponse.class.getName(), RecipientsStatus.class.getName(), AllowedActions.class.getName(), UserStatus.class.getName(), LinkResponse.class.getName(), ArrayList.class.getName(), HeaderKeyValueResponse.class.getName(), UserPolicyTag.class.getName() );
		}

		@Override
		protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
			// Resolves the class before the check so that the array and String tests can look at
			// the real type. The second resolve below produces the value that is returned.
			Class<?> type = super.resolveClass( desc );
			boolean safe = false;

			for ( String className : iSafeClassesList ) {
				// A name passes when it contains an allow-list entry as a substring rather than
				// equalling it, and any array type or String passes regardless of the list.
				if ( desc.getName().contains( className ) || type.isArray() || type.equals( String.class ) ) {
					safe = true;
					break;
				}
			}

			// Classes outside the allow list are rejected
			if ( !safe ) {
				throw new ClassNotFoundException( desc.getName() );
			}

			return super.resolveClass( desc );
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel p, int arg1 ) {
		p.writeTypedList( attachments );
		p.writeTypedList( cc);
		p.writeString( dateHeader );
		p.writeString( dateProcessed );
		p.writeString( dateReceived );
		p.writeParcelable( envelopeFromAddress, 0 );
		// This array must stay at five entries in this order, to match the reads in the CREATOR.
		p.writeBooleanArray( new boolean[] {
				hasHtmlBody, hasTextBody, isPassthrough, isFullMessage, isCCM
		} );
		p.writeParcelable( replyTo, 0 );
		p.writeParcelable( headerFromAddress, 0 );
		p.writeTypedList( headers);
		p.writeString( id );
		p.writeString( origId );
		p.writeTypedList( links );
		p.writeString( messageBodyPreview );
		p.writeString( mimeMessageId );
		p.writeInt( size );
		p.writeString( smash );
		p.writeString( status );
		p.writeString( subject );
		p.writeTypedList( to);
		p.writeTypedList( bcc);
		p.writeString( reason );
		p.writeString( policyInfo );
		p.writeParcelable( previewTo, 0 );
		p.writeParcelable( previewFrom, 0 );
		p.writeTypedList( recipientsStatus);
		p.writeParcelable( userStatus, 0 );
		p.writeParcelable( allowedActions, 0 );
		p.writeString( textBody );
		p.writeString( htmlBody );
		p.writeTypedList( userPolicyTags);
		p.writeString( route );
		p.writeString( reasonId );
		p.writeParcelable( from, 0 );
		p.writeString( reasonCode );

		// Written as a single byte, 1 for true and 0 for false, to match the final read in the
		// CREATOR.
		p.writeByte( (byte)( hasAttachments ? 1 : 0 ) );
	}
}
