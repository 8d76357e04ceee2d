// Stand-in for the Pendo analytics SDK (sdk.pendo.io), which Maven Central does not serve. Only the member the app
// calls; it sends nothing anywhere.
package sdk.pendo.io;

import java.util.Map;

/** Product analytics: a session ties later usage events to a visitor and an account. */
public final class Pendo {

    private Pendo() {
    }

    /** Starts an analytics session for the visitor and account; the stand-in records nothing. */
    public static void startSession(String visitorId, String accountId, Map<String, Object> visitorData,
                                    Map<String, Object> accountData) {
    }
}
