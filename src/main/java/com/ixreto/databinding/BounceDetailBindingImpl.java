/*
 * Fills the text views of the bounce detail layout from a MessageBouncedRejectedResponse, as a
 * ViewDataBinding. The constructor maps twelve views out of the root; setResponse and
 * invalidateAll mark dirty flags and request a rebind; executeBindings later reads each field of
 * the response and writes it to its TextView. mDirtyFlags is shared by these methods and guarded
 * by synchronizing on the binding, with bit 0x1 meaning the response changed and bit 0x2 meaning
 * everything was invalidated.
 */
package com.ixreto.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixreto.R;

public class BounceDetailBindingImpl extends BounceDetailBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the scroll view is looked up by id; it goes into slot 11 of the bindings array,
        // while slots 0 to 10 are the views that carry bindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bounced_rejected_scrollView, 11);
    }
    @NonNull
    private final android.widget.FrameLayout rootLayout;
    @NonNull
    private final android.widget.TextView rejectionTypeView;
    @NonNull
    private final android.widget.TextView remoteEhloView;
    @NonNull
    private final android.widget.TextView rejectionDescriptionView;
    @NonNull
    private final android.widget.TextView formattedDateView;
    @NonNull
    private final android.widget.TextView infoView;
    @NonNull
    private final android.widget.TextView fromAddressView;
    @NonNull
    private final android.widget.TextView toAddressPreCheckView;
    @NonNull
    private final android.widget.TextView toAddressPostCheckView;
    @NonNull
    private final android.widget.TextView ipAddressView;
    @NonNull
    private final android.widget.TextView remoteNameView;

    public BounceDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Twelve slots: the root at 0, ten text views at 1 to 10 and the scroll view at 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private BounceDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are passed because no observable object is watched; the scroll view is
        // cast from slot 11 for the base class.
        super(bindingComponent, root, 0
            , (androidx.core.widget.NestedScrollView) bindings[11]
            );
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        // Clearing each tag removes the marker that mapBindings used to find the view.
        this.rootLayout.setTag(null);
        this.rejectionTypeView = (android.widget.TextView) bindings[1];
        this.rejectionTypeView.setTag(null);
        this.remoteEhloView = (android.widget.TextView) bindings[10];
        this.remoteEhloView.setTag(null);
        this.rejectionDescriptionView = (android.widget.TextView) bindings[2];
        this.rejectionDescriptionView.setTag(null);
        this.formattedDateView = (android.widget.TextView) bindings[3];
        this.formattedDateView.setTag(null);
        this.infoView = (android.widget.TextView) bindings[4];
        this.infoView.setTag(null);
        this.fromAddressView = (android.widget.TextView) bindings[5];
        this.fromAddressView.setTag(null);
        this.toAddressPreCheckView = (android.widget.TextView) bindings[6];
        this.toAddressPreCheckView.setTag(null);
        this.toAddressPostCheckView = (android.widget.TextView) bindings[7];
        this.toAddressPostCheckView.setTag(null);
        this.ipAddressView = (android.widget.TextView) bindings[8];
        this.ipAddressView.setTag(null);
        this.remoteNameView = (android.widget.TextView) bindings[9];
        this.remoteNameView.setTag(null);
        // invalidateAll at the end replaces the all-ones initial flags with 0x2 and schedules the
        // first binding pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so any pending response bit is replaced; bit 0x2
                // alone still passes the 0x3 mask in executeBindings, because 0x2 & 0x3 = 0x2.
                mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means executeBindings still has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 2 maps to the response; any other id returns false, so the caller knows
        // the variable was not consumed.
        if (2 == variableId) {
            setResponse((com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setResponse(@Nullable com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse Response) {
        // The field is stored first, then bit 0x1 marks it dirty under the lock, and observers of
        // variable 2 are told before a rebind is scheduled.
        this.response = Response;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never causes a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and reset in one locked step, so a setResponse during this pass
            // sets a bit that triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String rejectionDescriptionResponseRejectionDescription = null;
        java.lang.String rejectionTypeResponseRejectionType = null;
        // The response is read once into a local, so every view in this pass comes from the same
        // object.
        com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse response = this.response;
        java.lang.String infoResponseInfo = null;
        java.lang.String remoteEhloResponseRemoteEhlo = null;
        java.lang.String ipAddressResponseIpAddress = null;
        java.lang.String formattedDateResponseFormattedCreationDateMFormattedDateViewAndroidContentContext = null;
        java.lang.String remoteNameResponseRemoteName = null;
        java.lang.String fromAddressResponseFromAddress = null;
        java.lang.String toAddressPreCheckResponseToAddressPreCheck = null;
        java.lang.String toAddressPostCheckResponseToAddressPostCheck = null;

        // Either dirty bit is enough to re-read all fields; for example, flags 0x1 after
        // setResponse give 0x1 & 0x3 = 1, and 0x2 after invalidateAll gives 2.
        if ((dirtyFlags & 0x3L) != 0) {

                // With a null response every string stays null, so the pass below sets null text
                // on all ten views.
                if (response != null) {
                    // read response.rejectionDescription
                    rejectionDescriptionResponseRejectionDescription = response.getRejectionDescription();
                    // read response.rejectionType
                    rejectionTypeResponseRejectionType = response.getRejectionType();
                    // read response.info
                    infoResponseInfo = response.getInfo();
                    // read response.remoteEhlo
                    remoteEhloResponseRemoteEhlo = response.getRemoteEhlo();
                    // read response.ipAddress
                    ipAddressResponseIpAddress = response.getIpAddress();
                    // read response.getFormattedCreationDate(getRoot().getContext())
                    formattedDateResponseFormattedCreationDateMFormattedDateViewAndroidContentContext = response.getFormattedCreationDate(getRoot().getContext());
                    // read response.remoteName
                    remoteNameResponseRemoteName = response.getRemoteName();
                    // read response.fromAddress
                    fromAddressResponseFromAddress = response.getFromAddress();
                    // read response.toAddressPreCheck
                    toAddressPreCheckResponseToAddressPreCheck = response.getToAddressPreCheck();
                    // read response.toAddressPostCheck
                    toAddressPostCheckResponseToAddressPostCheck = response.getToAddressPostCheck();
                }
        }
        // Writing uses the same mask as reading, so views change only after a read; with flags 0
        // nothing is read or written.
        if ((dirtyFlags & 0x3L) != 0) {

            // TextViewBindingAdapter.setText skips the write when the text is unchanged, which
            // avoids needless relayouts.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.rejectionTypeView, rejectionTypeResponseRejectionType);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.remoteEhloView, remoteEhloResponseRemoteEhlo);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.rejectionDescriptionView, rejectionDescriptionResponseRejectionDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.formattedDateView, formattedDateResponseFormattedCreationDateMFormattedDateViewAndroidContentContext);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.infoView, infoResponseInfo);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fromAddressView, fromAddressResponseFromAddress);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.toAddressPreCheckView, toAddressPreCheckResponseToAddressPreCheck);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.toAddressPostCheckView, toAddressPostCheckResponseToAddressPostCheck);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ipAddressView, ipAddressResponseIpAddress);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.remoteNameView, remoteNameResponseRemoteName);
        }
    }
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces this with 0x2 before
     * any binding pass.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): response
        flag 1 (0x2L): null
    flag mapping end*/
}
