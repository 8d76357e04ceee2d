/*
 * Reports a result code together with the set of deleted ids.
 */
package com.ixreto.email.callback;

import java.util.Set;

public interface IdSetCallback {

    void onIdsDeleted(int result, Set<String> deletedIdSet);

}
