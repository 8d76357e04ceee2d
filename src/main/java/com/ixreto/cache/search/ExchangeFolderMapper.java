package com.ixreto.cache.search;

import android.content.ContentValues;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database folder tree helper.
 *
 * Local storage for folder tree hierarchy.
 */
public class ExchangeFolderMapper extends FolderTreeHelper {

    /**
     * Attach the folders of each tree level to their parents and collect the root folders.
     *
     * @param folderMap folder id to subfolder hierarchy
     * @param folders the outer list of folder tree
     */
    public static void collectRootFolders(List<Map<String, Pair<ExchangeFoldersResponse, String>>> folderMap,
                                   List<ExchangeFoldersResponse> folders)
    {
        // Levels are linked from the deepest upward, so by the time a level is read its folders
        // already hold their children. Each folder's parent id must be present one level up.
        if (null != folderMap) {
            //from 1 to the root
            for (int treeLevel = folderMap.size() - 1; treeLevel > 0; --treeLevel) {

                //for the folders of current sub level
                Map<String, Pair<ExchangeFoldersResponse, String>> subFolderMap = folderMap.get(treeLevel);
                //move it the list of folders above.
                Map<String, Pair<ExchangeFoldersResponse, String>> parentMap = folderMap.get(treeLevel - 1);

                for (Pair<ExchangeFoldersResponse, String> folderPair : subFolderMap.values()) {
                    Pair<ExchangeFoldersResponse, String> parentPair = parentMap.get(folderPair.second);
                    // The child is appended, so running this twice on the same maps adds every
                    // child twice.
                    parentPair.first.getSubFolders().add(folderPair.first);
                }
            }

            //folders of level 0
            Iterator<Map<String, Pair<ExchangeFoldersResponse, String>>> iterator = folderMap.iterator();
            // Only the first map, depth 0, gives the roots. Null entries are skipped.
            if (iterator.hasNext()) {
                Map<String, Pair<ExchangeFoldersResponse, String>> rootFolders = iterator.next();
                if (null != rootFolders && rootFolders.size() > 0) {
                    for (Pair<ExchangeFoldersResponse, String> folderPair : rootFolders.values()) {
                        if (null != folderPair && null != folderPair.first) {
                            folders.add(folderPair.first);
                        }
                    }
                }
            }
        }
    }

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
        // A null parent is stored as an empty string. readFolderTree reads it back the same way,
        // with "" as its default.
        values.put("parentTagId",  null != parentTagId ? parentTagId : "");
        // treeDepth decides which level map readFolderTree puts the row into, so it must match the
        // folder's real depth.
        values.put("treeDepth", depth);

        values.put("tagId", folder.getId());
        String folderName = folder.getName();
        values.put("name",  null != folderName ? folderName : "");
        values.put("contentType", folder.getContentType());
        values.put("wellKnowType", folder.getNonNullWellKnowType());
        values.put("subLevel", folder.getSubLevel());
        return values;
    }
}
