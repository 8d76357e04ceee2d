/*
 * Contract for the two command buttons on a search result list: their titles, their click handlers
 * and cancelling pending work.
 */
package com.ixreto.presenter.emaillist.action;

import android.view.View;

public interface SearchAction {
    int getPrimaryTitleResId();
    View.OnClickListener getPrimaryClickListener();  //For "Save"/"Delete"
    int getSecondaryTitleResId();
    View.OnClickListener getSecondaryClickListener();  //For "Edit"/"Refine"
    void cancel();
}
