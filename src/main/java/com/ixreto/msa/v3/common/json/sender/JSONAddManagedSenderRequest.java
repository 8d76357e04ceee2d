/*
 * Collects (type, from) entries from sets of addresses or domains and serializes them through Gson
 * as an object with an "entries" array. Entries only ever accumulate across calls to
 * addManagedSenderSet. serialize then emits them all at once, or an empty object if there are
 * none.
 */
package com.ixreto.msa.v3.common.json.sender;

import android.util.Patterns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * JSONAddManagedSenderRequest.
 * <p>
 * This class is responsible for building "add managed sender list" request for API.
 */
public class JSONAddManagedSenderRequest implements JsonSerializer<JSONAddManagedSenderRequest> {
    private static final String entriesJsonTag = "entries";

    /**
     * Returns the part after the "@" of a valid address, so "name@host" gives "host". A string
     * that doesn't match the address pattern is returned as it is, and null or empty input gives
     * "".
     */
    private static String getEmailDomain(String iEmailAddress) {
        String domain = "";

        if (iEmailAddress != null && iEmailAddress.length() > 0) {
            if (Patterns.EMAIL_ADDRESS.matcher(iEmailAddress).matches()) {
                int start = iEmailAddress.indexOf("@");
                if (start >= 0) {
                    start += 1;
                    domain = iEmailAddress.substring(start);
                }
            } else {
                domain = iEmailAddress; // not a correct E-mail address, use as is
            }
        }

        return domain;
    }

    private final List<Entry> iEntryList = new ArrayList<>();

    public enum EManagementScope {
        EAll,
        EEmailAddress,
        EEMailDomain
    }

    /**
     * The type label comes from aSenderType.getAddSenderLabel(). A null set, or the EAll scope,
     * adds nothing. In domain scope, blank results are skipped, and two addresses on one host such
     * as "a@host" and "b@host" add two identical "host" entries because no de-duplication is done.
     */
    public void addManagedSenderSet(EManagementScope aManagementScope, Set<String> aSet, EManagedSenderType aSenderType) {
        String typeName = aSenderType.getAddSenderLabel();
        if (aSet != null) {
            switch (aManagementScope) {
                case EEmailAddress:
                    for (String t : aSet) {
                        iEntryList.add(new Entry(typeName, t));
                    }
                    break;
                case EEMailDomain:
                    for (String t : aSet) {
                        String domain = getEmailDomain(t);
                        if (domain != null && domain.length() > 0) {
                            iEntryList.add(new Entry(typeName, domain));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public JsonElement serialize(JSONAddManagedSenderRequest src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject addEntryRequestObject = new JsonObject();

        // With no entries, the result is {} with no "entries" key at all.
        if (iEntryList != null && !iEntryList.isEmpty()) {
            JsonElement entries = context.serialize(iEntryList);
            addEntryRequestObject.add(entriesJsonTag, entries);
        }

        return addEntryRequestObject;
    }

    /**
     * Gson serializes the field names type and from directly as JSON keys, so renaming either one
     * changes the request format.
     */
    public class Entry {

        private final String type;

        private final String from;

        private Entry(String type, String from) {
            this.type = type;
            this.from = from;
        }
    }
}
