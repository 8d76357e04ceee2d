/*
 * Holds four string fields behind plain getters and setters, with no checks or conversion. All
 * fields start as null until set. The created value stays text and is not parsed into a date.
 */
package com.ixreto.android.uem2.application.rest.response;

/**
 * A saved search: its id, name, the search query XML and when it was created. Element of
 * SavedSearchListResponse, and the body sent when a search is saved.
 */
public class SavedSearchResponse extends RestResponse {
    private String id;
    private String name;
    /**
     * The query XML is kept as one raw string, unparsed.
     */
    private String search;
    private String created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
