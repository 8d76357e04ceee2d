/*
 * Gson-mapped pair of policy id and description, compared and hashed on both fields, with nulls
 * allowed.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PolicyResponse {
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("id")
    public String id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolicyResponse that = (PolicyResponse) o;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    /**
     * Two null fields hash to 0, and equal objects hash alike because equals and hashCode use the
     * same two fields.
     */
    @Override
    public int hashCode() {
        int result = description != null ? description.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    /**
     * Quotes description but not id; for example, description x and id 7 give
     * PolicyResponse{description='x', id=7}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PolicyResponse{");
        sb.append("description='").append(description).append('\'');
        sb.append(", id=").append(id);
        sb.append('}');
        return sb.toString();
    }
}
