/*
 * Read-only pair of a capability name and its enabled flag, exposed only through getters.
 */
package com.ixreto.android.uem2.service.response;

public class CapabilitiesResponse {

    private String name;
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }
}
