/*
 * Reads smart-folder rows from a cursor into SmartFolderResponse objects, and builds a per-session
 * cache key from a token and the session key.
 */
package com.ixreto.cache.search;

import android.database.Cursor;

import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.db.cipher.CursorValues;

import java.util.List;

/**
 * Reads smart folder models from cursor rows and builds cache keys.
 *
 */

public class SmartFolderMapper {

    /**
     * Appends one new item per row, from the first until the cursor is past the last, without
     * clearing items or closing the cursor. Id, hash token, name and type are set only when
     * non-empty.
     */
    public static void fillSmartFolders(Cursor res, List<SmartFolderResponse> items) {
        res.moveToFirst();
        //Go over each record and fill in the data
        while(res.isAfterLast() == false) {
            SmartFolderResponse item = new SmartFolderResponse();

            String uid = CursorValues.getStringOrDefault(res, "tagId", "");
            if(uid != null && uid.length() > 0)
                item.setId(uid);

            String parentId = CursorValues.getStringOrDefault(res, "parentId", "");
            // Unlike the other text columns, parentId is copied even when empty, so an empty value
            // replaces the object's default.
            if(parentId != null)
                item.setParentId(parentId);

            String hashToken = CursorValues.getStringOrDefault(res, "hashToken", "");
            if(hashToken != null && hashToken.length() > 0)
                item.setHashToken(hashToken);

            String name = CursorValues.getStringOrDefault(res, "name", "");
            if(name != null && name.length() > 0)
                item.setName(name);

            String type = CursorValues.getStringOrDefault(res, "type", "");
            if(type != null && type.length() > 0)
                item.setType(type);

            // Any non-zero stored value counts as true; the default 0 gives false.
            boolean hasChildren = CursorValues.getIntOrDefault(res, "hasChildren", 0) != 0;
            item.setHasChildren(hasChildren);

            items.add(item);
            res.moveToNext();
        }
    }

    /**
     * Returns "" for a null session; otherwise it returns the TokenSession token, if any, followed
     * by the session key, so token "t" and key "k" give "tk".
     */
    public static String buildKey(Entity userSession) {
        String username = "";

        if(userSession != null) {
            if (userSession instanceof TokenSession) {
                TokenSession ts = (TokenSession) userSession;
                username = ts.getToken();
            }

            username = username + userSession.getKey();
        }
        return username;
    }
}
