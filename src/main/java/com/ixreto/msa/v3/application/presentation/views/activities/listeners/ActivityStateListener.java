/*
 * Four setters with no return values. Each implementer decides how loading, content visibility and
 * the enabled state map onto its own views.
 */
package com.ixreto.msa.v3.application.presentation.views.activities.listeners;

/**
 * Lets the composer fragment drive the state of its activity's action buttons.
 */
public interface ActivityStateListener {
    void setLoading(boolean isLoading);

    void showContent();

    void hideContent();

    void setEnabled(boolean isEnabled);
}
