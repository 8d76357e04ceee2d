/*
 * Converts saved-search records between database rows and response objects, and builds a
 * per-session cache key. fillSavedSearches reads cursor rows into new SavedSearchResponse objects,
 * while toContentValues goes the other way for storage, adding the owning username.
 */
package com.ixreto.cache.search;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.db.cipher.CursorValues;

import java.util.List;

/**
 * Mapper for storage Models <-> Content Values
 *
 */

public class SavedSearchMapper {

    /**
     * Appends one item per row, from the first until the cursor is past the last, without clearing
     * items or closing the cursor; an empty cursor adds nothing. Empty column values are not set,
     * so those properties keep the new object's defaults.
     */
    public static void fillSavedSearches(Cursor res, List<SavedSearchResponse> items) {
        res.moveToFirst();
        //Go over each record and fill in the data
        while(res.isAfterLast() == false) {
            SavedSearchResponse item = new SavedSearchResponse();

            String id = CursorValues.getStringOrDefault(res, "id", "");
            if(id != null && id.length() > 0)
                item.setId(id);

            String name = CursorValues.getStringOrDefault(res, "name", "");
            if(name != null && name.length() > 0)
                item.setName(name);

            String search = CursorValues.getStringOrDefault(res, "search", "");
            if(search != null && search.length() > 0)
                item.setSearch(search);

            String created = CursorValues.getStringOrDefault(res, "created", "");
            if(created != null && created.length() > 0)
                item.setCreated(created);

            items.add(item);
            res.moveToNext();
        }
    }

    public static ContentValues toContentValues(SavedSearchResponse item, String userIdForSaving) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        // The username is lowercased, so the same user given in different letter case maps to one
        // stored value; a null userIdForSaving throws.
        values.put("username", userIdForSaving.toLowerCase());
        values.put("name", item.getName());
        values.put("search", item.getSearch());
        values.put("created", item.getCreated());

        return values;
    }

    /**
     * Concatenates the token, for a TokenSession only, with the session key: token "t" and key "k"
     * give "tk", and a plain Entity gives just its key. A null session throws, unlike
     * SmartFolderMapper.buildKey.
     */
    public static String buildKey(Entity userSession) {
        String username = "";
        if(userSession instanceof TokenSession) {
            TokenSession ts = (TokenSession) userSession;
            username = ts.getToken();
        }
        return username + userSession.getKey();
    }
}
