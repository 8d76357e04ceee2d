/*
 * Holds the string fields and one flag of a smart folder behind plain getters and setters, with no
 * checks, conversion or links to other objects. Unset strings stay null. Any relation between
 * folders exists only through the id values the caller compares.
 */
package com.ixreto.android.uem2.application.rest.response;

/**
 * A smart folder (smart tag) of the user. Element of SmartFolderListResponse.
 */
public class SmartFolderResponse extends RestResponse {
    private String id;
    private String parentId;
    private String hashToken;
    private String name;
    private String type;
    /**
     * A primitive, so a value never set reads as false, never null.
     */
    private boolean hasChildren;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getHashToken() {
        return hashToken;
    }

    public void setHashToken(String hashToken) {
        this.hashToken = hashToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }
}
