/*
 * Renders one MessageDetailResponse into the ten value views of the detail layout. The constructor
 * collects 39 views into a slot array, hands them to the base in parameter order, clears the value
 * views' tags and calls invalidateAll. setMessageDetail stores the response, raises flag 0x1 and
 * requests a rebind. executeBindings takes the flags under the lock, reads each getter once,
 * formats the received date with the root's Context and writes the strings. mDirtyFlags, guarded
 * by synchronized(this), is shared by the setter, invalidateAll, hasPendingBindings and
 * executeBindings.
 */
package com.ixreto.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ixreto.R;

public class MessageDetailBindingImpl extends MessageDetailBindingBase  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * The root FrameLayout in slot 0; it is kept only for clearing its tag and is not exposed.
     */
    private final FrameLayout mboundView0;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Views found by id take slots 11 to 38; slot 0 is the root, and slots 1 to 10 are the
        // value views that executeBindings writes.
        sViewsWithIds.put(R.id.admin_onhold_scrollView, 11);
        sViewsWithIds.put(R.id.admin_onhold_message_properties_label, 12);
        sViewsWithIds.put(R.id.admin_onhold_from_envelope_label, 13);
        sViewsWithIds.put(R.id.admin_onhold_from_header_label, 14);
        sViewsWithIds.put(R.id.admin_onhold_to_label, 15);
        sViewsWithIds.put(R.id.admin_onhold_subject_label, 16);
        sViewsWithIds.put(R.id.admin_onhold_size_label, 17);
        sViewsWithIds.put(R.id.admin_onhold_route_label, 18);
        sViewsWithIds.put(R.id.admin_onhold_held_since_label, 19);
        sViewsWithIds.put(R.id.admin_onhold_reason_label, 20);
        sViewsWithIds.put(R.id.admin_onhold_held_by_label, 21);
        sViewsWithIds.put(R.id.id_message_content_title_layout, 22);
        sViewsWithIds.put(R.id.admin_onhold_message_body_label, 23);
        sViewsWithIds.put(R.id.id_title_progressbar, 24);
        sViewsWithIds.put(R.id.id_warning_image, 25);
        sViewsWithIds.put(R.id.id_default_content_view, 26);
        sViewsWithIds.put(R.id.id_show_content, 27);
        sViewsWithIds.put(R.id.admin_onhold_content_default_message_label, 28);
        sViewsWithIds.put(R.id.id_no_content_permission, 29);
        sViewsWithIds.put(R.id.id_load_view, 30);
        sViewsWithIds.put(R.id.id_content_loading, 31);
        sViewsWithIds.put(R.id.id_parent_webview, 32);
        sViewsWithIds.put(R.id.uem_email_details_attach_row, 33);
        sViewsWithIds.put(R.id.uem_email_details_attachment, 34);
        sViewsWithIds.put(R.id.uem_email_details_attachment_separator, 35);
        sViewsWithIds.put(R.id.id_display_embed_image, 36);
        sViewsWithIds.put(R.id.admin_detail_loading_progressbar_layout, 37);
        sViewsWithIds.put(R.id.admin_detail_loading_progressbar, 38);
    }

    public MessageDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 39 is the array size, one more than the highest slot, 38.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    private MessageDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the base constructor's order, not slot order; for example, slot 1
        // becomes reasonValue, slot 2 fromEnvelopeValue and slot 9 reasonSecondaryValue.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[38]
            , (android.widget.RelativeLayout) bindings[37]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[7]
            , (androidx.core.widget.NestedScrollView) bindings[11]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ProgressBar) bindings[31]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.TextView) bindings[36]
            , (android.widget.FrameLayout) bindings[30]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.TextView) bindings[29]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.TextView) bindings[27]
            , (android.widget.ProgressBar) bindings[24]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[34]
            , (android.view.View) bindings[35]
            );
        // Only the ten value views and the root have their tags cleared; the views found by id
        // keep theirs.
        this.fromEnvelopeValue.setTag(null);
        this.headerFromValue.setTag(null);
        this.policyInfoValue.setTag(null);
        this.dateValue.setTag(null);
        this.reasonValue.setTag(null);
        this.reasonSecondaryValue.setTag(null);
        this.routeValue.setTag(null);
        this.readableAddressValue.setTag(null);
        this.subjectValue.setTag(null);
        this.toListValue.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Links the root view to this binding so the binding can be found again from the view.
        setRootTag(root);
        // Sets flag 0x2, so the first pass writes all ten views even before setMessageDetail is
        // called.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags inside the lock means a setter call during this pass
        // raises a new flag and schedules another pass, so the change is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String detailDateReceivedString = null;
        java.lang.String policyInfoString = null;
        java.lang.String detailRouteString = null;
        // The raw received date is never shown itself; it is only passed into getFormattedDate.
        java.lang.String detailDateReceived = null;
        java.lang.String detailReasonString = null;
        java.lang.String detailFromString = null;
        java.lang.String detailSubjectString = null;
        java.lang.String detailReadableAddressString = null;
        java.lang.String detailToListString = null;
        java.lang.String headerFromAddressString = null;
        // The field is read once, so the whole pass uses the same response object.
        com.ixreto.android.uem2.application.rest.response.MessageDetailResponse messageDetail = mMessageDetail;

        // The mask 0x3 covers the variable flag 0x1 and the invalidateAll flag 0x2, so either one
        // causes a full re-read.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null response leaves every string null, so all ten value views are cleared.
                if (messageDetail != null) {
                    // read messageDetail.getPolicyInfo()
                    policyInfoString = messageDetail.getPolicyInfo();
                    // read messageDetail.getDateReceived()
                    detailDateReceived = messageDetail.getDateReceived();
                    // read messageDetail.getReason()
                    detailReasonString = messageDetail.getReason();
                    // read messageDetail.getFromString()
                    detailFromString = messageDetail.getFromString();
                    // read messageDetail.getSubject()
                    detailSubjectString = messageDetail.getSubject();
                    // read messageDetail.getReadableAddress()
                    detailReadableAddressString = messageDetail.getReadableAddress();
                    // read messageDetail.getToListString()
                    detailToListString = messageDetail.getToListString();
                    // read messageDetail.getHeaderFromAddressString()
                    headerFromAddressString = messageDetail.getHeaderFromAddressString();
                    // read messageDetail.getRoute()
                    detailRouteString = messageDetail.getRoute();
                }


            // Must come after the block above, because it formats detailDateReceived; with a null
            // response both steps are skipped and dateValue gets null.
            if (messageDetail != null) {
                // read messageDetail.getFormattedDate(context, detailDateReceived)
                detailDateReceivedString = messageDetail.getFormattedDate(getRoot().getContext(), detailDateReceived);
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.fromEnvelopeValue, detailFromString);
            TextViewBindingAdapter.setText(this.headerFromValue, headerFromAddressString);
            TextViewBindingAdapter.setText(this.policyInfoValue, policyInfoString);
            TextViewBindingAdapter.setText(this.dateValue, detailDateReceivedString);
            TextViewBindingAdapter.setText(this.reasonValue, detailReasonString);
            // The same reason string goes to both reason views.
            TextViewBindingAdapter.setText(this.reasonSecondaryValue, detailReasonString);
            TextViewBindingAdapter.setText(this.routeValue, detailRouteString);
            TextViewBindingAdapter.setText(this.readableAddressValue, detailReadableAddressString);
            TextViewBindingAdapter.setText(this.subjectValue, detailSubjectString);
            TextViewBindingAdapter.setText(this.toListValue, detailToListString);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): messageDetail
        flag 1 (0x2L): null
    flag mapping end*/
    @Override
    public boolean hasPendingBindings() {
        // True from the moment a setter or invalidateAll raises a flag until the next
        // executeBindings clears it.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setMessageDetail(com.ixreto.android.uem2.application.rest.response.MessageDetailResponse messageDetail) {
        // The field is assigned before the flag is raised, so the pass this triggers sees the new
        // value.
        this.mMessageDetail = messageDetail;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // 1 is the same variable id that setVariable accepts for this response.
        notifyPropertyChanged(1);
        // Schedules executeBindings instead of running it now, so several setter calls can be
        // handled in one pass.
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 1 is handled; any other id returns false, and a value of the wrong type fails
        // the cast.
        if (1 == variableId) {
            setMessageDetail((com.ixreto.android.uem2.application.rest.response.MessageDetailResponse) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so nothing here triggers a rebind.
        return false;
    }

    /**
     * rebind dirty flags
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning 0x2 replaces any pending 0x1 without loss, because the 0x3 mask treats
            // both bits alike.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
