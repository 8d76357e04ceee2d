/*
 * Renders one MessageBouncedRejectedResponse into ten TextViews under a FrameLayout root.
 * Construction collects the views into a 12-slot array, captures them, tags the root and calls
 * invalidateAll, so the first pass always runs. setMessageBounced stores the response, raises
 * dirty flag 0x1 and requests a rebind. executeBindings later takes and clears the flags under the
 * lock, reads every getter once and pushes the strings to the views. mDirtyFlags, guarded by
 * synchronized(this), is the state the setter, invalidateAll, hasPendingBindings and
 * executeBindings share.
 */
package com.ixreto.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ixreto.R;

public class BouncedRejectedBindingImpl extends BouncedRejectedBindingBase  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final FrameLayout mboundView0;
    private final TextView mboundView1;
    private final TextView mboundView10;
    private final TextView mboundView2;
    private final TextView mboundView3;
    private final TextView mboundView4;
    private final TextView mboundView5;
    private final TextView mboundView6;
    private final TextView mboundView7;
    private final TextView mboundView8;
    private final TextView mboundView9;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the scroll view is found by id; the private constructor reads it from slot 11, and
        // slots 0 to 10 hold the root and the ten text views.
        sViewsWithIds.put(R.id.bounced_rejected_scrollView, 11);
    }

    public BouncedRejectedBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 12 is the array size, one more than the highest slot, 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private BouncedRejectedBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are watched, which matches
        // onFieldChange always returning false.
        super(bindingComponent, root, 0
            , (androidx.core.widget.NestedScrollView) bindings[11]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Each captured view has its tag cleared once mapBindings has used it to find the view.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (android.widget.TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.TextView) bindings[9];
        this.mboundView9.setTag(null);
        // Links the root view to this binding so the binding can be found again from the view.
        setRootTag(root);
        // Sets flag 0x2, so the first executeBindings fills every text view even if
        // setMessageBounced is never called; with no response, each view gets null text.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the flags inside the lock means a setter call during this pass
        // raises a new flag and schedules another pass, so the change is not lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String messageBouncedSubject = null;
        java.lang.String messageBouncedRemoteIp = null;
        java.lang.String messageBouncedToAddress = null;
        java.lang.String messageBouncedQueueType = null;
        java.lang.String messageBouncedSize = null;
        java.lang.String messageBouncedBounceType = null;
        java.lang.String messageBouncedFromAddress = null;
        java.lang.String messageBouncedRemoteName = null;
        java.lang.String messageBouncedInfo = null;
        java.lang.String messageBouncedCreationDateFormatteded = null;
        // The field is read once, so the whole pass uses the same response object even if the
        // setter runs at the same time.
        com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse messageBounced = mMessageBounced;

        // The mask 0x3 covers both the variable flag 0x1 and the invalidateAll flag 0x2; for
        // example, a setter call alone leaves flags at 0x1, and 0x1 & 0x3 is nonzero, so every
        // field is read again.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null response leaves all ten strings null, which clears every view's text.
                if (messageBounced != null) {
                    // read messageBounced.getSubject()
                    messageBouncedSubject = messageBounced.getSubject();
                    // read messageBounced.getRemoteIp()
                    messageBouncedRemoteIp = messageBounced.getRemoteIp();
                    // read messageBounced.getToAddress()
                    messageBouncedToAddress = messageBounced.getToAddress();
                    // read messageBounced.getQueueType()
                    messageBouncedQueueType = messageBounced.getQueueType();
                    // read messageBounced.getSize()
                    messageBouncedSize = messageBounced.getSize();
                    // read messageBounced.getBounceType()
                    messageBouncedBounceType = messageBounced.getBounceType();
                    // read messageBounced.getFromAddress()
                    messageBouncedFromAddress = messageBounced.getFromAddress();
                    // read messageBounced.getRemoteName()
                    messageBouncedRemoteName = messageBounced.getRemoteName();
                    // read messageBounced.getInfo()
                    messageBouncedInfo = messageBounced.getInfo();
                }


            // The creation date needs a Context for formatting, which is taken from the root view.
            if (messageBounced != null) {
                // read messageBounced.getFormattedCreationDate(getRoot().getContext())
                messageBouncedCreationDateFormatteded = messageBounced.getFormattedCreationDate(getRoot().getContext());
            }
        }
        // Views are written only after all reads have finished, under the same mask as the reads.
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView1, messageBouncedBounceType);
            TextViewBindingAdapter.setText(this.mboundView10, messageBouncedSize);
            TextViewBindingAdapter.setText(this.mboundView2, messageBouncedQueueType);
            TextViewBindingAdapter.setText(this.mboundView3, messageBouncedCreationDateFormatteded);
            TextViewBindingAdapter.setText(this.mboundView4, messageBouncedRemoteIp);
            TextViewBindingAdapter.setText(this.mboundView5, messageBouncedRemoteName);
            TextViewBindingAdapter.setText(this.mboundView6, messageBouncedInfo);
            TextViewBindingAdapter.setText(this.mboundView7, messageBouncedFromAddress);
            TextViewBindingAdapter.setText(this.mboundView8, messageBouncedToAddress);
            TextViewBindingAdapter.setText(this.mboundView9, messageBouncedSubject);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): messageBounced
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
    public void setMessageBounced(com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse messageBounced) {
        // The field is assigned before the flag is raised, so the pass this triggers sees the new
        // value.
        this.mMessageBounced = messageBounced;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // 2 is the same variable id that setVariable accepts for this response.
        notifyPropertyChanged(2);
        // Schedules executeBindings instead of running it now, so several setter calls can be
        // handled in one pass.
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 2 is handled; any other id returns false and leaves the binding unchanged, and a
        // value of the wrong type fails the cast.
        if (2 == variableId) {
            setMessageBounced((com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change ever triggers a rebind.
        return false;
    }

    /**
     * rebind dirty flags
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning 0x2 replaces any pending 0x1, but nothing is lost, because either bit
            // causes the same full re-read.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
