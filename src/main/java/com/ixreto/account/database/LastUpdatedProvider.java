/*
 * Declares a lookup of an entity's last update time in milliseconds.
 */
package com.ixreto.account.database;

import com.ixreto.android.uem2.model.account.Entity;

public interface LastUpdatedProvider {
    long getLastUpdatedMillis(Entity entity);
}
