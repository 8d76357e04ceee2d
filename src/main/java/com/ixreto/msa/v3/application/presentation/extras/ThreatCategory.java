package com.ixreto.msa.v3.application.presentation.extras;

/**
 * Threat categories whose toString returns their lowercase label, such as "phishing" for
 * EPhishing.
 */
public enum ThreatCategory {

    ESpam("spam"),
    EPhishing("phishing"),
    EMalware("malware");

    private final String label;

    ThreatCategory(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
