/*
 * Turns the licence state reported by the plug-in licence manager into a LicenseException carrying
 * an i18n key, and renders such an exception as an AUI message or as plain text. Callers run
 * ensureValidLicense first and, on failure, pass the caught exception to a create method, which
 * resolves the key with the plug-in family key as argument and can add a link to the host's
 * plug-in management page built from the absolute base URL.
 */
package net.brataro.atlassian.dry.licensing;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import net.brataro.atlassian.dry.api.PluginInfo;
import net.brataro.atlassian.dry.aui.AuiMessage;

/**
 * Asks the plug-in licence manager whether this plug-in may run: there must be a licence, and it
 * must report no error (such as expired or of the wrong type).
 */
public class LicenseCheck {

    /**
     * All message keys share this prefix; the ERROR_ keys are the reasons ensureValidLicense can
     * throw, public so callers can compare getMessageKey against them.
     */
    private static final String KEY_PREFIX = "net.brataro.atlassian.aaws.license.";
    public static final String ERROR_UNLICENSED = KEY_PREFIX + "errorUnlicensed";
    public static final String ERROR_EXPIRED = KEY_PREFIX + "errorExpired";
    public static final String ERROR_INVALID = KEY_PREFIX + "errorInvalid";
    private static final String TITLE = KEY_PREFIX + "errorTitle";
    private static final String MANAGE = KEY_PREFIX + "manageLicense";
    private static final String MANAGE_PATH = "/plugins/servlet/upm";

    private final PluginLicenseManager pluginLicenseManager;
    private final PluginInfo pluginInfo;
    private final ApplicationProperties applicationProperties;
    private final I18nResolver i18n;
    private final PluginDetector pluginDetector;

    public LicenseCheck(PluginLicenseManager pluginLicenseManager, PluginInfo pluginInfo,
            ApplicationProperties applicationProperties, I18nResolver i18n, PluginDetector pluginDetector) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginInfo = pluginInfo;
        this.applicationProperties = applicationProperties;
        this.i18n = i18n;
        this.pluginDetector = pluginDetector;
    }

    public void ensureValidLicense() throws LicenseException {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // A missing licence is reported first, so get() on the next lines is only reached when a
        // licence is present.
        if (!license.isDefined()) {
            throw new LicenseException(ERROR_UNLICENSED);
        }
        Option<LicenseError> error = license.get().getError();
        if (error.isDefined()) {
            // Only EXPIRED has its own key; any other LicenseError value is reported with the
            // generic invalid key.
            throw new LicenseException(LicenseError.EXPIRED == error.get() ? ERROR_EXPIRED : ERROR_INVALID);
        }
    }

    public String getErrorMessageText(LicenseException licenseException) {
        // The family key is passed as the first message argument, so a translation can name the
        // plug-in in its text.
        return i18n.getText(licenseException.getMessageKey(), pluginInfo.getPluginFamilyKey());
    }

    public AuiMessage createAUIErrorMessage(LicenseException licenseException, AuiMessage.Type type) {
        return createAUIErrorMessage(licenseException, type, true);
    }

    /**
     * With withManageLink, a paragraph links to the host's licence management page.
     */
    public AuiMessage createAUIErrorMessage(LicenseException licenseException, AuiMessage.Type type, boolean withManageLink) {
        // The title key is resolved without arguments, while the body text comes from
        // getErrorMessageText.
        AuiMessage message = new AuiMessage(type, i18n.getText(TITLE), getErrorMessageText(licenseException));
        if (withManageLink) {
            message.addMessageParagraphHtml("<a href=\"" + getManageUrl() + "\">" + i18n.getText(MANAGE) + "</a>");
        }
        return message;
    }

    public String createTextErrorMessage(LicenseException licenseException, boolean withManageLink) {
        String text = getErrorMessageText(licenseException);
        if (withManageLink) {
            // Appends the link label and the URL after a space and a colon, e.g. "<reason> Manage
            // the license: <base>/plugins/servlet/upm", as the tests expect.
            text = text + " " + i18n.getText(MANAGE) + ": " + getManageUrl();
        }
        return text;
    }

    private String getManageUrl() {
        // ABSOLUTE mode gives a URL with scheme and host, so the link still works when the text
        // appears outside the host's pages, e.g. in an error list.
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + MANAGE_PATH;
    }
}
