package com.ixreto.email.list;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Flags repeated summaries. The known sets last for the tracker's lifetime; the seen sets exist
 * only between startTracking and stopTracking.
 */
public class SeenMessageTracker {

    private Set<String> seenSmashes;
    private Set<String> seenIds;
    private Set<String> knownSmashes;
    private Set<String> knownIds;

    /**
     * The seen sets stay null until startTracking, so until then only known messages count as
     * duplicates.
     */
    public SeenMessageTracker() {
        knownSmashes = new HashSet<>();
        knownIds = new HashSet<>();
    }

    /**
     * Add the message ids and smashes in the given collection to the list of known messages.
     */
    public void addKnownMessages(Collection<FetchMessageBatchResponse> messages) {
        if (messages != null) {
            for (FetchMessageBatchResponse batchResponse : messages) {
                MessageDetailResponse message = batchResponse.getMessage();

                if (message != null) {
                    //KNOWN smashes
                    String smash = message.getSmash();
                    // Empty values are skipped so messages lacking a smash or id don't all match
                    // one another.
                    if (smash != null && smash.length() > 0) {
                        knownSmashes.add(smash);
                    }

                    //KNOWN ids
                    String id = batchResponse.getId();
                    if (id != null && id.length() > 0) {
                        knownIds.add(id);
                    }
                }
            }
        }
    }

    public void startTracking() {
        seenSmashes = new HashSet<>();
        seenIds = new HashSet<>();
    }

    /**
     * Check if the given message has been seen already in the currently tracked pages.
     *
     * @return true if the message is null, has already been seen or belongs to known messages
     */
    public boolean isDuplicate(EmailSummaryResponse summaryMessage) {
        boolean firstDup = false;
        boolean secondDup = false;

        if (summaryMessage != null) {
            String smash = summaryMessage.getSmash();
            String id = summaryMessage.getId();

            //FIRST check for duplicates by smash
            if (smash != null && smash.length() > 0) {
                firstDup = knownSmashes.contains(smash);
                if (!firstDup && seenSmashes != null) {
                    firstDup = !seenSmashes.add(smash);
                }
            }

            //SECOND check for duplicates by id
            if (id != null && id.length() > 0) {
                // The id is checked only when the smash did not already match.
                if (!firstDup) {
                    secondDup = knownIds.contains(id);
                    if (!secondDup && seenIds != null) {
                        secondDup = !seenIds.add(id);
                    }
                }
            }

            // On a smash match the id is recorded too. For example, smash S with id 7 matches a
            // known smash, so a later summary with id 7 and no smash is still flagged.
            if (firstDup && seenSmashes != null) {
                seenSmashes.add(smash);
            }

            if ((firstDup || secondDup) && id != null && id.length() > 0 && seenIds != null) {
                seenIds.add(id);
            }
        }

        // A null summary counts as a duplicate so callers drop it.
        return summaryMessage == null || firstDup || secondDup;
    }

    public void stopTracking() {
        seenSmashes = null;
        seenIds = null;
    }
}
