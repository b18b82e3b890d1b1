package com.lanrinix.mail.service.exception;

import com.lanrinix.mail.model.Options;

/**
 * Exception thrown if App was unable to detect mail server options.
 *
 */
public class UnableToDetectSettingsExcetion extends Exception {

    private final Options proposedSettings;

    /**
     * Holds the settings that detection proposed. No message or cause is set.
     */
    public UnableToDetectSettingsExcetion(Options proposedSettings) {
        this.proposedSettings = proposedSettings;
    }

    public Options getProposedSettings() {
        return proposedSettings;
    }
}
