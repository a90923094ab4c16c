package net.brataro.atlassian.dry.licensing;

/**
 * Thrown when the plug-in may not run; carries the i18n key of the reason.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String messageKey;

    public LicenseException(String messageKey) {
        // The key doubles as the exception message, so logs show the key rather than translated
        // text.
        super(messageKey);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
