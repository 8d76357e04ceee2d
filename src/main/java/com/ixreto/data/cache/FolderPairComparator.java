package com.ixreto.data.cache;

import android.util.Pair;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;

import java.util.Comparator;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * Orders pairs whose second entry is an account, placing a token pair just after the mail account
 * it belongs to. Both key fields are reused on every call, so concurrent compares on one instance
 * share them.
 */
public class FolderPairComparator implements Comparator<Pair<Entity, Entity>> {

    private MutableLong firstKey = new MutableLong();
    private MutableLong secondKey = new MutableLong();

    // ================================
    // ======= COMPARATOR IMPL. =======
    // ================================

    /**
     * Compare paired sources
     * @param sourceA - first pair
     * @param sourceB - second pair
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second
     */
    @Override
    public int compare(Pair<Entity, Entity> sourceA, Pair<Entity, Entity> sourceB) {
        // A is a mail account without first entry, B a token session: order by timestamp
        if (sourceA.first == null && sourceA.second instanceof MailAccount &&
                sourceB.first == null && sourceB.second instanceof TokenSession) {
            firstKey.setValue(((MailAccount) sourceA.second).getTimestamp());
            secondKey.setValue(sourceB.second.getTimestamp());
            return firstKey.compareTo(secondKey);
        }

        // A's token matches B's mail account key: A sorts after B
        if (sourceA.first != null && sourceA.first instanceof TokenSession &&
                sourceB.first == null && sourceB.second instanceof MailAccount) {
            TokenSession firstToken = (TokenSession) sourceA.first;
            // Both checks ignore case. If either one fails, the comparison falls through to the
            // later rules.
            if (firstToken.getToken().equalsIgnoreCase(sourceB.second.getKey()) &&
                    sourceA.second.getKey().equalsIgnoreCase(sourceB.second.getKey()))
                return 1;
        }

        // B's token matches A's mail account key: A sorts before B
        if (sourceB.first != null && sourceB.first instanceof TokenSession &&
                sourceA.first == null && sourceA.second instanceof MailAccount) {
            TokenSession secondToken = (TokenSession) sourceB.first;
            if (secondToken.getToken().equalsIgnoreCase(sourceA.second.getKey()) &&
                    sourceB.second.getKey().equalsIgnoreCase(sourceA.second.getKey()))
                return -1;
        }

        // both have token sessions for the same key: order by first entry key
        if (sourceA.first != null && sourceA.first instanceof TokenSession &&
                sourceB.first != null && sourceB.first instanceof TokenSession &&
                sourceA.second.getKey().equalsIgnoreCase(sourceB.second.getKey()))
            return sourceA.first.getKey().compareTo(sourceB.first.getKey());

        // otherwise order by the second entries' timestamps
        firstKey.setValue(sourceA.second.getTimestamp());
        secondKey.setValue(sourceB.second.getTimestamp());
        return firstKey.compareTo(secondKey);
    }

}
