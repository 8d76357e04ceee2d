package com.ixreto.cache.search;

import android.content.ContentValues;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;

/**
 * Database folder tree helper.
 *
 * Local storage for folder tree hierarchy.
 */
public class LiveFolderMapper extends FolderTreeHelper{

    /** database name */
    public final static String DATABASE_NAME = "mc_live_exchange_folder.db";
    /**
     * Same value as DATABASE_NAME, but not final.
     */
    public static String databaseName =  "mc_live_exchange_folder.db";

    /**
     * Convert folder for current level to content values for database.
     * The parentTagId will be used for tree rebuilding method for nested nodes.
     *
     * @param folder node to serialize into content values
     * @param accountName username for which folder belongs to
     * @param parentTagId parent for sub nodes
     * @param depth tree depth
     * @return initialized content values for exchange folders query
     */
    public static ContentValues toFolderValues(ExchangeFoldersResponse folder, String parentTagId, String accountName, int depth) {

        ContentValues values = new ContentValues();
        values.put("username", accountName);
        // A null parent becomes an empty string, matching the "" default readFolderTree uses when
        // it reads the row back.
        values.put("parentTagId",  null != parentTagId ? parentTagId : "");
        // treeDepth selects the level map when the tree is rebuilt, so it must equal the folder's
        // depth in the tree.
        values.put("treeDepth", depth);

        values.put("tagId", folder.getId());
        String folderName = folder.getName();
        // A null name is stored as an empty string. readFolderTree then leaves the folder's name
        // unset.
        values.put("name",  null != folderName ? folderName : "");
        values.put("contentType", folder.getContentType());
        values.put("wellKnowType", folder.getNonNullWellKnowType());
        values.put("subLevel", folder.getSubLevel());
        return values;
    }

}
