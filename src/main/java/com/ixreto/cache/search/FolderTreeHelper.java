package com.ixreto.cache.search;

import android.database.Cursor;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.android.uem2.session.TokenSession;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database folder tree helper.
 *
 * Local storage for folder tree hierarchy.
 */
public class FolderTreeHelper {

    /**
     * Read folders from cursor.
     * All folders will be grouped by their tree depth.
     *
     * @param folderTree cursor with exchange folders
     * @return list of folder maps, one per tree depth
     * @see Cursor
     */
    public static List<Map<String, Pair<ExchangeFoldersResponse, String>>> readFolderTree(Cursor folderTree) {

        // An empty cursor gives an empty list. A depth with no rows still gets an empty map, so
        // list index equals depth.
        List<Map<String, Pair<ExchangeFoldersResponse, String>>> mapList = new ArrayList<>();

        folderTree.moveToFirst();
        while (!folderTree.isAfterLast()) {

            String parentTagId = CursorValues.getStringOrDefault(folderTree, "parentTagId", "");
            int treeDepth = CursorValues.getIntOrDefault(folderTree, "treeDepth", 0);
            ExchangeFoldersResponse folder = new ExchangeFoldersResponse();
            // Every folder read starts with an empty list, so collectRootFolders can append
            // children without a null check.
            folder.setSubFolders(new ArrayList<ExchangeFoldersResponse>());


            String folderId = CursorValues.getStringOrDefault(folderTree, "tagId", "");
            folder.setId(folderId);
            String folderName = CursorValues.getStringOrDefault(folderTree, "name", "");
            // An empty stored name leaves the folder name unset instead of setting it to an empty
            // string.
            if (null != folderName && folderName.length() > 0) {
                folder.setName(folderName);
            }

            String contentType = CursorValues.getStringOrDefault(folderTree, "contentType", "");
            folder.setContentType(contentType);

            String wellKnowType = CursorValues.getStringOrDefault(folderTree, "wellKnowType", "");
            if (null != wellKnowType && wellKnowType.length() > 0) {
                folder.setWellKnowType(wellKnowType);
            }

            folder.setSubLevel(CursorValues.getIntOrDefault(folderTree, "subLevel", 0));

            while (mapList.size() <= treeDepth) {
                mapList.add(new HashMap<String, Pair<ExchangeFoldersResponse, String>>());
            }
            Map<String, Pair<ExchangeFoldersResponse, String>> levelMap = mapList.get(treeDepth);
            // A repeated tagId at the same depth keeps only the last row read.
            levelMap.put(folderId, new Pair<>(folder, parentTagId));

            folderTree.moveToNext();
        }

        return mapList;
    }

    /**
     * Attach the folders of each tree level to their parents and collect the root folders.
     *
     * @param folderMap folder id to subfolder hierarchy
     * @param folders the outer list of folder tree
     */
    public static void collectRootFolders(List<Map<String, Pair<ExchangeFoldersResponse, String>>> folderMap,
                                   List<ExchangeFoldersResponse> folders)
    {
        if (null != folderMap) {
            //from 1 to the root
            for (int treeLevel = folderMap.size() - 1; treeLevel > 0; --treeLevel) {

                //for the folders of current sub level
                Map<String, Pair<ExchangeFoldersResponse, String>> subFolderMap = folderMap.get(treeLevel);
                //move it the list of folders above.
                Map<String, Pair<ExchangeFoldersResponse, String>> parentMap = folderMap.get(treeLevel - 1);

                for (Pair<ExchangeFoldersResponse, String> folderPair : subFolderMap.values()) {
                    // Each folder's parent id must be a key in the level above; folders at depth 0
                    // are not linked.
                    Pair<ExchangeFoldersResponse, String> parentPair = parentMap.get(folderPair.second);
                    parentPair.first.getSubFolders().add(folderPair.first);
                }
            }

            //folders of level 0
            Iterator<Map<String, Pair<ExchangeFoldersResponse, String>>> iterator = folderMap.iterator();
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
     * Index the subtree of a folder by tree depth, walking it depth first.
     *
     * @param rootFolder folder whose subtree is indexed
     * @param rootFolderTree folder id to subfolder hierarchy
     */
    public static void indexSubtree(ExchangeFoldersResponse rootFolder, List<Map<String, Pair<ExchangeFoldersResponse, String>>> rootFolderTree)
    {
        Deque<Pair<ExchangeFoldersResponse, Integer>> stack = new ArrayDeque<>();
        // Each stack entry holds a folder and the index of its next child to visit. The root
        // starts at child 0 and depth 0.
        stack.addFirst(new Pair<>(rootFolder, 0));
        int depth = 0;

        while (!stack.isEmpty() && depth >= 0) {
            ExchangeFoldersResponse currentFolder = stack.peekFirst().first;
            String currentFolderId = currentFolder.getId();

            //next subfolder position: getting the cursor of child node index
            Integer childIndex = stack.peekFirst().second;
            // A folder is stored when it is left. Folders with children go at the current depth,
            // and the root gets a null parent id.
            if (null == currentFolder.getSubFolders() || childIndex >= currentFolder.getSubFolders().size()) {
                //get out from the folder
                stack.pop();
                String parentFolderId = null;
                if (!stack.isEmpty()) {
                    ExchangeFoldersResponse parentFolder = stack.peekFirst().first;
                    parentFolderId = parentFolder.getId();
                    Integer parentChildPosition = stack.peekFirst().second;
                    stack.pop();
                    // After leaving a child, the parent is replaced with its index moved one
                    // forward, so its next child is visited.
                    stack.addFirst(new Pair<ExchangeFoldersResponse, Integer>(parentFolder, ++parentChildPosition));
                }

                //ensure the level exists
                while (rootFolderTree.size() <= depth) {
                    rootFolderTree.add(new HashMap<String, Pair<ExchangeFoldersResponse, String>>());
                }

                //store it in true list
                Map<String, Pair<ExchangeFoldersResponse, String>> levelMap = rootFolderTree.get(depth);
                levelMap.put(currentFolderId, new Pair<>(currentFolder, parentFolderId));

                --depth;
            } else {
                //next position for this list
                ExchangeFoldersResponse newChildFolder = currentFolder.getSubFolders().get(childIndex);

                //get deeper in tree
                if (null != newChildFolder.getSubFolders() && !newChildFolder.getSubFolders().isEmpty()) {
                    // A child that has children of its own is pushed and stored later, when it is
                    // left at the new depth.
                    ++depth;
                    stack.addFirst(new Pair<>(newChildFolder, 0));

                } else {
                    //ensure the level exists
                    while (rootFolderTree.size() <= (depth + 1)) {
                        rootFolderTree.add(new HashMap<String, Pair<ExchangeFoldersResponse, String>>());
                    }

                    //store the child
                    String childFolderId = newChildFolder.getId();
                    Map<String, Pair<ExchangeFoldersResponse, String>> levelMap = rootFolderTree.get(depth + 1);
                    levelMap.put(childFolderId, new Pair<>(newChildFolder, currentFolderId));

                    //go forward
                    stack.pop();
                    stack.addFirst(new Pair<>(currentFolder, new Integer(++childIndex)));
                }
            }
        }
    }

    /**
     * Username built from the parent token and the account key.
     *
     * @param account to get username
     * @return full username, empty for no account
     */
    public static String getFullUsername(Entity account) {
        // An empty string comes back for a null account. Otherwise it is the token followed by the
        // key, or just the key for non-token entities.
        String parentToken = "";

        String accountName = "";

        if (null != account) {

            if (account instanceof TokenSession) {
                parentToken = ((TokenSession) account).getToken();
            }

            accountName = parentToken + account.getKey();
        }

        return accountName;
    }
}
