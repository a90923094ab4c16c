package net.brataro.atlassian.dry.licensing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.Serializable;
import java.util.Arrays;

import net.brataro.atlassian.aaws.dry.AawsPluginInfo;
import net.brataro.atlassian.dry.aui.AuiMessage;

import org.junit.jupiter.api.Test;

import stubs.host.StandInPluginLicenseManager;

class LicenseCheckTest {

    private final StandInPluginLicenseManager licenseManager = new StandInPluginLicenseManager();

    private final I18nResolver i18n = new I18nResolver() {
        @Override
        public String getText(String key) {
            return key;
        }

        @Override
        public String getText(String key, Serializable... arguments) {
            return key + Arrays.toString(arguments);
        }
    };

    private final LicenseCheck licenseCheck = new LicenseCheck(licenseManager,
            new AawsPluginInfo(mode -> "http://bamboo.example", null, null, null), mode -> "http://bamboo.example", i18n, null);

    private static PluginLicense licenseWith(Option<LicenseError> error) {
        // The lambda supplies the license's error option, so the license reports exactly the given
        // error or none.
        return () -> error;
    }

    @Test
    void refusesWithoutLicence() {
        // Nothing was set on the fresh manager, so the check throws.
        LicenseException e = assertThrows(LicenseException.class, licenseCheck::ensureValidLicense);
        // The plug-in key automation-with-aws is the message argument, shown in brackets by the
        // resolver stub.
        assertEquals(LicenseCheck.ERROR_UNLICENSED + "[automation-with-aws]", licenseCheck.getErrorMessageText(e));
        String html = licenseCheck.createAUIErrorMessage(e, AuiMessage.Type.WARNING).asHtml();
        assertTrue(html.contains("aui-message-warning") && html.contains("http://bamboo.example/plugins/servlet/upm"), html);
        // With false, the plain text equals what getErrorMessageText gave above.
        assertEquals(LicenseCheck.ERROR_UNLICENSED + "[automation-with-aws]", licenseCheck.createTextErrorMessage(e, false));
    }

    @Test
    void refusesLicenceThatReportsAnError() {
        licenseManager.setLicenseForTests(licenseWith(Option.some(LicenseError.EXPIRED)));
        // EXPIRED maps to its own key, while TYPE_MISMATCH falls under the generic invalid key.
        assertEquals(LicenseCheck.ERROR_EXPIRED, assertThrows(LicenseException.class, licenseCheck::ensureValidLicense).getMessageKey());
        licenseManager.setLicenseForTests(licenseWith(Option.some(LicenseError.TYPE_MISMATCH)));
        assertEquals(LicenseCheck.ERROR_INVALID, assertThrows(LicenseException.class, licenseCheck::ensureValidLicense).getMessageKey());
    }

    @Test
    void passesWithValidLicence() {
        licenseManager.setLicenseForTests(licenseWith(Option.none()));
        assertDoesNotThrow(licenseCheck::ensureValidLicense);
    }
}
