/*
 * Holds three policy references used together for a view: one for the header, one for the content
 * and one for attachments. Each starts null and changes only through its setter, so readers must
 * handle null until a caller fills it in; no checks or copies are made.
 */
package com.ixreto.account;

import com.ixreto.android.uem2.application.utils.DocumentConversionPolicy;
import com.ixreto.android.uem2.application.utils.SecureMessagePolicies;
import com.ixreto.android.uem2.application.utils.StationaryPolicies;

public class ViewRefs {

    private StationaryPolicies headerRef = null;

    private SecureMessagePolicies contentRef = null;

    private DocumentConversionPolicy attachmentRef = null;

    public DocumentConversionPolicy getAttachmentRef() {
        return attachmentRef;
    }

    public SecureMessagePolicies getContentRef() {
        return contentRef;
    }

    public StationaryPolicies getHeaderRef() {
        return headerRef;
    }

    public void setAttachmentRef(DocumentConversionPolicy attachmentRef) {
        this.attachmentRef = attachmentRef;
    }

    public void setContentRef(SecureMessagePolicies contentRef) {
        this.contentRef = contentRef;
    }

    public void setHeaderRef(StationaryPolicies headerRef) {
        this.headerRef = headerRef;
    }
}
