/*
 * Contract for a source of header key-value rows for an Entity, together with a title, a view
 * binder and a header name looked up by index.
 */
package com.ixreto.composer;

import android.view.View;

import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.List;

public interface HeaderProvider {
    List<HeaderKeyValueResponse> getHeaderItems(Entity entity);
    String getTitle();
    void bindView(View view);
    String getHeaderName(int index);
}
