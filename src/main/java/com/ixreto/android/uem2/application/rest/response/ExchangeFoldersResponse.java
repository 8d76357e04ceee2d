/*
 * Models a tree of Exchange folders and builds it from JSON through Gson. deserialize reads one
 * folder object into a fresh instance and stores id, name, content type and well-known type in the
 * wrapped ExchangeFolderIsolatedNode. It then recurses into any "subFolders" array, so each child
 * becomes its own ExchangeFoldersResponse. Getters and setters for those four values delegate to
 * the node, while the child list and sub level live on this object. The instance registered with
 * Gson serves only for its deserialize method, and its own fields are not touched.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * {@link RestResponse}
 * Holds the response for fetching list of Exchange folders
 */
public class ExchangeFoldersResponse extends RestResponse
        implements JsonDeserializer<ExchangeFoldersResponse> {

    // Single or first node of folder, returned by server
    private ExchangeFolderIsolatedNode iNode = new ExchangeFolderIsolatedNode();

    // Array of child folders if any
    private ArrayList<ExchangeFoldersResponse> iSubFolderList;

    // Folder level
    private int iSubLevel = 0;

    // Exchange well known folder type name types available
    public static final String WELL_KNOW_TYPE_VALUE_NONE = "";
    /**
     * These values are what a folder's well-known type is compared against; the NONE value is the
     * empty string.
     */
    public static final String WELL_KNOW_TYPE_VALUE_ROOT = "ROOT";
    public static final String WELL_KNOW_TYPE_VALUE_INBOX = "INBOX";
    public static final String WELL_KNOW_TYPE_VALUE_SENT = "SENT_ITEMS";
    public static final String WELL_KNOW_TYPE_VALUE_DRAFT = "DRAFTS";
    public static final String WELL_KNOW_TYPE_VALUE_DELETED = "DELETED_ITEMS";
    public static final String WELL_KNOW_TYPE_VALUE_OUTBOX = "OUTBOX";
    public static final String WELL_KNOW_TYPE_VALUE_OTHER = "OTHER";

    public ExchangeFoldersResponse() {
        super();
    }

    public String getContentType() {
        return iNode.getContentType();
    }

    public String getId() {
        return iNode.getId();
    }

    public ExchangeFolderIsolatedNode getIsolatedNode() {
        return iNode;
    }

    public String getName() {
        return iNode.getName();
    }

    /**
     * Falls back to defaultName only for a top-level folder (sub level 0) whose name is null or
     * empty, then turns any remaining null into "". Example: name "" at level 0 with default
     * "Mailbox" gives "Mailbox", while the same folder at level 2 gives "".
     */
    public String getName(String defaultName) {
        String folderName = getName();
        if((folderName == null || folderName.length() <= 0) &&
                iSubLevel == 0) {
            folderName = defaultName;
        }
        if(folderName == null)
            folderName = "";
        return folderName;
    }

    public String getNonNullWellKnowType() {
        return iNode.getNonNullWellKnowType();
    }

    public ArrayList<ExchangeFoldersResponse> getSubFolders() {
        return iSubFolderList;
    }

    public int getSubLevel() {
        return iSubLevel;
    }

    /**
     * True only for a non-null list with at least one entry, which matches deserialize leaving the
     * list null when the JSON array is empty.
     */
    public boolean haveSubFolders() {
        return iSubFolderList != null && iSubFolderList.size() > 0;
    }

    public void setContentType(String type) {
        iNode.setContentType(type);
    }

    public void setId(String id) {
        iNode.setId(id);
    }

    public void setName(String name) {
        iNode.setName(name);
    }

    public void setSubFolders(ArrayList<ExchangeFoldersResponse> subFolders) {
        iSubFolderList = subFolders;
    }

    public void setSubLevel(int subLevel) {
        iSubLevel = subLevel;
    }

    public void setWellKnowType(String type) {
        iNode.setWellKnowType(type);
    }

    @Override
    public ExchangeFoldersResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        ExchangeFoldersResponse exFoldersResponse = new ExchangeFoldersResponse();
        // The keys id, name, contentType and wellKnowType must be present as JSON primitives.
        // getAsJsonPrimitive gives null for a missing key, and calling getAsString on that fails.
        String tempValue = jsonObject.getAsJsonPrimitive("id").getAsString();
        exFoldersResponse.setId(tempValue);
        tempValue = jsonObject.getAsJsonPrimitive("name").getAsString();
        exFoldersResponse.setName(tempValue);
        tempValue = jsonObject.getAsJsonPrimitive("contentType").getAsString();
        exFoldersResponse.setContentType(tempValue);
        tempValue = jsonObject.getAsJsonPrimitive("wellKnowType").getAsString();
        exFoldersResponse.setWellKnowType(tempValue);
        // subLevel is optional; when it is absent the new instance keeps its default of 0.
        JsonPrimitive prim = jsonObject.getAsJsonPrimitive("subLevel");
        if(prim != null) {
            int intValue = prim.getAsInt();
            exFoldersResponse.setSubLevel(intValue);
        }

        // check if Json element contains 'subFolders' array
        ArrayList<ExchangeFoldersResponse> subFoldersList = null;
        JsonArray jsonArray = jsonObject.getAsJsonArray("subFolders");
        if(jsonArray != null) {
            // create and parse sub folder list
            subFoldersList = new ArrayList<>();
            for(JsonElement element: jsonArray) {
                // Each child is parsed by a direct recursive call rather than through the context,
                // so nested folders of any depth come out as this type with their own sub-folder
                // lists.
                ExchangeFoldersResponse subFolder = deserialize(element, typeOfT, context);
                subFoldersList.add(subFolder);
            }
        }
        // set sub folder list to parent
        if(subFoldersList != null && subFoldersList.size() > 0) {
            exFoldersResponse.setSubFolders(subFoldersList);
        }
        return exFoldersResponse;
    }
}
