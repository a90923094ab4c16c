package net.brataro.atlassian.dry.ifaws;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Common IFAWS utilities and convenience functions.
 * 
 *
 */
public class IdentityFederationAWSUtils {
    /**
     * The unsupported type set can be replaced through the setter; by default it holds only "RAW".
     */
    private static final Logger log = LoggerFactory.getLogger(IdentityFederationAWSUtils.class);

    final private static Set<String> UNSUPPORTED_IFAWS_CONNECTOR_TYPES_DEFAULT = new ImmutableSet.Builder<String>().add("RAW").build();
    final private static String UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR = " [not supported in this app version]";

    private final AWSConnectorServiceAccessor awsConnectorServiceAccessor;
    private final I18nResolver i18n;

    private Set<String> unsupportedIfawsConnectorTypes;

    public IdentityFederationAWSUtils(final AWSConnectorServiceAccessor awsConnectorServiceAccessor, I18nResolver i18n) {
        this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
        this.i18n = i18n;

        setUnsupportedIfawsConnectorTypes(UNSUPPORTED_IFAWS_CONNECTOR_TYPES_DEFAULT);
    }

    public Set<String> getUnsupportedIfawsConnectorTypes() {
        return unsupportedIfawsConnectorTypes;
    }

    /**
     * Must not be null, because createAwsConnectorSelectMap calls contains on it.
     */
    public void setUnsupportedIfawsConnectorTypes(@NotNull Set<String> unsupportedIfawsConnectorTypes) {
        this.unsupportedIfawsConnectorTypes = unsupportedIfawsConnectorTypes;
    }

    public boolean isIfawsAvailable() {
        return null != awsConnectorServiceAccessor.getAWSConnectorService();
    }

    /**
     * Only a RuntimeException whose simple class name is "LicenseException" counts as unlicensed.
     * Any other failure is logged and treated as licensed, so a connector lookup error is not
     * shown as a license problem.
     */
    public boolean isIfawsLicensed() {
        Boolean isIfawsLicensed = false;

        if (isIfawsAvailable()) {
            final AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
            if (null != awsConnectorServiceAccessor.getAWSConnectorService()) {
                try {
                    awsConnectorService2.getConnectors();
                    isIfawsLicensed = true;
                }
                catch (final RuntimeException e) {
                    // The class name is matched as a string, so this class does not need the
                    // exception type on its class path.
                    if (e.getClass().getSimpleName().equals("LicenseException")) {
                        isIfawsLicensed = false;
                    }
                    else {
                        log.error("Unable to determine Identity Federation for AWS license status:", e);
                        isIfawsLicensed = true;
                    }
                }
            }
        }

        return isIfawsLicensed;
    }

    /**
     * Create a Map of eligible connectors. This method builds an ordered Map containing the Connector IDs (as keys)
     * and Connector names (as values). The resulting Map is suitable for creating a Select field of Connector names and
     * Ids as required by application UI definitions (i.e., Velocity).
     * 
     * @return a Map of eligible Connectors, preceded by a selection prompt - or a single error entry if no Connectors
     *         can be offered.
     */
    public Map<String, String> createAwsConnectorSelectMap() {
        final String defaultRequestString = i18n.getText("net.brataro.atlassian.aaws.awsConnectorSelectRequest");
        return createAwsConnectorSelectMap(defaultRequestString);
    }

    /**
     * This method has the same behavior as the #createAwsConnectorSelectMap() method, though inserts the user-provided
     * request string as a prompt to select a connector.
     * 
     * @param requestString the prompt shown as the first entry
     * @return a Map of eligible Connectors, or a single error entry
     */
    public Map<String, String> createAwsConnectorSelectMap(String requestString) {
        // LinkedHashMap keeps insertion order, so the prompt comes first, then supported
        // connectors, then unsupported ones.
        final Map<String, String> awsConnectorMap = new LinkedHashMap<>();

        if (!isIfawsAvailable()) {
            final String errorIfawsNotAvailable = i18n.getText("net.brataro.atlassian.aaws.errorIfawsNotAvailable");
            // Every error and the prompt share the key "-1", so the map holds at most one of them
            // and a select field treats it as no choice.
            awsConnectorMap.put(String.valueOf(-1), errorIfawsNotAvailable);
        }
        else if (!isIfawsLicensed()) {
            final String errorIfawsNotLicensed = i18n.getText("net.brataro.atlassian.aaws.errorIfawsNotLicensed");
            awsConnectorMap.put(String.valueOf(-1), errorIfawsNotLicensed);
        }
        else {
            try {
                final AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
                // Only SYSTEM scoped connectors are offered.
                final List<AWSConnectorDTO2> connectors = awsConnectorService2.getConnectors(AWSConnectorScope.SYSTEM);
                if (connectors.isEmpty()) {
                    final String errorIfawsNoConnectors = i18n.getText("net.brataro.atlassian.aaws.errorIfawsNoConnectors");
                    awsConnectorMap.put(String.valueOf(-1), errorIfawsNoConnectors);
                }
                else {
                    // Prompt for connector selection first:
                    awsConnectorMap.put(String.valueOf(-1), requestString);

                    // Add the eligible connectors:
                    Map<String, String> unsupportedConnectors = new LinkedHashMap<>();
                    // Example: connectors A (type RAW) and B give the order -1 prompt, B, then A
                    // with the unsupported suffix.
                    for (final AWSConnectorDTO2 awsConnectorEntity : connectors) {
                        if (getUnsupportedIfawsConnectorTypes().contains(awsConnectorEntity.getType())) {
                            unsupportedConnectors.put(awsConnectorEntity.getId(), awsConnectorEntity.getName() + UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR);
                        }
                        else {
                            awsConnectorMap.put(awsConnectorEntity.getId(), awsConnectorEntity.getName());
                        }
                    }
                    // Put the unsupported connectors last:
                    awsConnectorMap.putAll(unsupportedConnectors);
                }
            }
            catch (final RuntimeException e) {
                // Any runtime failure while listing connectors becomes a single generic error
                // entry instead of an exception.
                final String errorIfawsGeneric = i18n.getText("net.brataro.atlassian.aaws.errorIfawsGeneric");
                awsConnectorMap.put(String.valueOf(-1), errorIfawsGeneric);
            }
        }
        return awsConnectorMap;
    }

    public AWSConnectorServiceAccessor getAwsConnectorServiceAccessor() {
        return awsConnectorServiceAccessor;
    }

}
