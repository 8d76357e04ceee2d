/*
 * Describes one attachment: identifiers, name, MIME type, download links, hashes, a local storage
 * path, size and an IV. When a path is set and a hash is missing, the MD5 or SHA-256 is computed
 * on first request from the file named by the path plus the id, then cached in the field. All
 * fields except bodyType go through a Parcel in one fixed order.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.keyboard.FileHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class AttachmentResponse extends RestResponse implements Serializable, Parcelable {
  private String contentId;
  private String contentType;
  private String extension;
  private String fileName;
  private String id;
  /**
   * Only the first link is used, as the download URI.
   */
  private ArrayList<LinkResponse> links;
  private String md5;
  private String sha256;
  private String path;
  /**
   * Becomes true only through setAsEmbeddedImage or parcel restore; no method clears it.
   */
  private boolean isEmbedded = false;
  private long size;
  /**
   * The getter and setter hand over this same array object.
   */
  private byte[] iv;
  private long bodyType;

  public long getBodyType() {
    return ((long) this.bodyType);
  }

  public String getContentId() {
    return this.contentId;
  }

  public String getContentType() {
    return this.contentType;
  }

  /**
   * Returns null when links is null or empty; otherwise returns the first link's URI and ignores
   * the rest.
   */
  public String getDownloadUri() {
    if (this.links == null || this.links.size() == 0) {
      return null;
    }
    return this.links.get(0).getUri();
  }

  public String getExtension() {
    return this.extension;
  }

  public String getFileName() {
    return this.fileName;
  }

  public byte[] getIV()
  {
    return iv;
  }

  public String getId() {
    return this.id;
  }

  public ArrayList<LinkResponse> getLinks() {
    return this.links;
  }

  /**
   * Computed lazily only when md5 is unset and path is set. The file name is the id cut to its
   * first 127 characters; for a 200-character id it is characters 0 to 126, giving path + "/" +
   * that prefix. The id must be non-null once a path is set, or length() throws.
   */
  public String getMd5() {
    if (this.md5 == null && this.path != null) {
      String str = getId();
      if (str.length() > 127) {
        str = str.substring(0, 127);
      }
      this.md5 = AttachmentFileWriter.calculateMd5ForPath(getPath() + "/" + str);
    }
    return this.md5;
  }

  public String getPath() {
    return this.path;
  }

  /**
   * Uses the same 127-character file-name rule as getMd5; both must change together to point at
   * the same file.
   */
  public String getSHA256() {
    if (this.sha256 == null && this.path != null) {
      String str = getId();
      if (str.length() > 127) {
        str = str.substring(0, 127);
      }
      this.sha256 = AttachmentFileWriter.calculateSha256ForPath(getPath() + "/" + str);
    }
    return this.sha256;
  }

  public long getSize() {
    return this.size;
  }

  /**
   * Formatting of the size is delegated entirely to FileHelper.formatBytes.
   */
  public String getStringSize() {
    return FileHelper.formatBytes(this.size, true);
  }

  public String getValidFileName() {
    return AttachmentFileWriter.stripUnsafeChars(this.fileName);
  }

  /**
   * Checks only the stored value and never triggers the lazy computation, so it can return false
   * before getMd5 is called even when a path is set.
   */
  public boolean hasMd5() {
    if (this.md5 == null || this.md5.length() <= 0) {
      return false;
    }
    return true;
  }

  public boolean hasSHA256() {
    if (this.sha256 == null || this.sha256.length() <= 0) {
      return false;
    }
    return true;
  }

  public boolean isEmbedded() {
    return this.isEmbedded;
  }

  public void setAsEmbeddedImage() {
    this.isEmbedded = true;
  }

  public void setBodyType(long bodyType) {
    this.bodyType = bodyType;
  }

  public void setContentId(String contentId) {
    this.contentId = contentId;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setIV(byte[] data) {
    this.iv = data;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setSHA256(String sha256) {
    this.sha256 = sha256;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public AttachmentResponse createFromParcel(Parcel parcel) {
      AttachmentResponse attachmentResponse = new AttachmentResponse();
      attachmentResponse.contentId = parcel.readString();
      attachmentResponse.contentType = parcel.readString();
      attachmentResponse.extension = parcel.readString();
      attachmentResponse.fileName = parcel.readString();
      attachmentResponse.id = parcel.readString();
      attachmentResponse.links = new ArrayList<LinkResponse>();
      // The list is created before readTypedList fills it. A null list written with writeTypedList
      // reads back as an empty list, which getDownloadUri treats like null.
      parcel.readTypedList(attachmentResponse.links, LinkResponse.CREATOR);
      attachmentResponse.md5 = parcel.readString();
      attachmentResponse.sha256 = parcel.readString();
      attachmentResponse.path = parcel.readString();
      // isEmbedded travels as a one-element boolean array.
      boolean[] flags = new boolean[1];
      parcel.readBooleanArray(flags);
      attachmentResponse.isEmbedded = flags[0];
      attachmentResponse.size = parcel.readLong();
      // A length prefix of 0 means there is no IV, so both a null IV and a zero-length IV are
      // restored as null. A 16-byte IV writes 16 followed by the bytes.
      int iVLen = parcel.readInt();
      if (iVLen > 0) {
        attachmentResponse.iv = new byte[iVLen];
        parcel.readByteArray(attachmentResponse.iv);
      }
      return attachmentResponse;
    }

    public AttachmentResponse[] newArray(int size) {
      return new AttachmentResponse[size];
    }
  };

  public int describeContents() {
    return 0;
  }

  /**
   * The write order here must match createFromParcel field by field. bodyType is not written, so a
   * restored instance has bodyType 0.
   */
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.contentId);
    parcel.writeString(this.contentType);
    parcel.writeString(this.extension);
    parcel.writeString(this.fileName);
    parcel.writeString(this.id);
    parcel.writeTypedList(this.links);
    parcel.writeString(this.md5);
    parcel.writeString(this.sha256);
    parcel.writeString(this.path);
    parcel.writeBooleanArray(new boolean[]{this.isEmbedded});
    parcel.writeLong(this.size);
    if (iv == null)
    {
      parcel.writeInt(0);
    }
    else
    {
      parcel.writeInt(iv.length);
      parcel.writeByteArray(iv);
    }
  }
}
