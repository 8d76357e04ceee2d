/*
 * Read-only error entry with message, code and a retryable flag, plus parsing of a numeric prefix
 * from the message.
 */
package com.ixreto.msa.v3.common.json.error;

import android.util.Log;

public class JSONFailError {
    private String message;
    private String code;
    private boolean retryable;

    /**
     * Parses the text before the first space as an integer, and returns 0 when there is none. For
     * example, "403 Forbidden" gives 403. "Forbidden" (no space) and " 403" (space at index 0)
     * give 0. "abc def" throws a NumberFormatException, which is logged, and then gives 0. A real
     * subcode of 0 can't be told apart from the no-subcode case.
     */
    public int extractErrorSubcode() {
        int subcode = 0;
        if (message != null && message.length() > 0) {
            int position = message.indexOf(' ');
            if (position > 0) {
                String subcodeString = message.substring(0, position);
                try {
                    subcode = Integer.parseInt(subcodeString);
                } catch (NumberFormatException ex) {
                    Log.e("JSONFailerror", "Error in getting subcode: " + ex.getMessage());
                }
            }
        }
        return subcode;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
