/*
 * Serializes JSONAddManagedSenderRequest with Gson for three scopes applied to the same sender and
 * compares the exact JSON. The address scope keeps the whole address, the domain scope keeps only
 * the part after the at sign, and EAll adds nothing.
 */
package com.ixreto.msa.v3.common.json.sender;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The scope chosen when releasing or rejecting a held message decides which managed-sender entry
 * is added: the address itself, its domain, or none.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONAddManagedSenderRequestTest {

    /**
     * The request is registered as its own type adapter, so its custom serialization, not Gson's
     * field reflection, builds the JSON.
     */
    private static String json(JSONAddManagedSenderRequest request) {
        return new GsonBuilder().registerTypeAdapter(JSONAddManagedSenderRequest.class, request).create().toJson(request);
    }

    @Test
    public void scopeDecidesEntry() {
        JSONAddManagedSenderRequest permit = new JSONAddManagedSenderRequest();
        permit.addManagedSenderSet(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress, Collections.singleton("eve@spam.example"), EManagedSenderType.EPERMITTED);
        // EPERMITTED is written as type "whiteList", and the entry's from is the full address.
        assertEquals("{\"entries\":[{\"type\":\"whiteList\",\"from\":\"eve@spam.example\"}]}", json(permit));

        JSONAddManagedSenderRequest block = new JSONAddManagedSenderRequest();
        // With EEMailDomain the local part and at sign are dropped, and EBLOCKED is written as
        // "blocked".
        block.addManagedSenderSet(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain, Collections.singleton("eve@spam.example"), EManagedSenderType.EBLOCKED);
        assertEquals("{\"entries\":[{\"type\":\"blocked\",\"from\":\"spam.example\"}]}", json(block));

        JSONAddManagedSenderRequest none = new JSONAddManagedSenderRequest();
        none.addManagedSenderSet(JSONAddManagedSenderRequest.EManagementScope.EAll, Collections.singleton("eve@spam.example"), EManagedSenderType.EBLOCKED);
        // With EAll no entry is added, and the output is "{}" with no empty entries array.
        assertEquals("{}", json(none));
    }
}
