/*
 * Read-only pair of a capability name and its enabled flag; no code here assigns either field.
 */
package com.ixreto.msa.v3.common.json.clientsettings;

public class JSONResponseCapabilities {
    private String name;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
