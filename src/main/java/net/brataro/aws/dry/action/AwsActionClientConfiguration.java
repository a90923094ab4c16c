/*
 * Holds the mutable settings used to build an action client: region, connector id, credential
 * source and free-form credential parameters, filled through the setters when an action model is
 * parsed by Jackson.
 */
package net.brataro.aws.dry.action;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for configuration of the action client
 * (including method of obtaining client credentials and effective region)
 *
 */
public class AwsActionClientConfiguration {

    public static final String CREDENTIALS_PARAMETER_ROLE_ARN_KEY = "ROLE_ARN";

    /**
     * A blank region is what makes AwsActionModel.fromJsonString with legacy conversion try to
     * derive one from the request template.
     */
    private String region;
    private String connectorId;
    private AwsActionCredentialsType credentialsType = AwsActionCredentialsType.IFAWS_CONNECTOR;
    /**
     * Starts as an empty mutable map; the getter hands out this same instance, and the setter
     * accepts null.
     */
    private Map<String, String> credentialsParameters = new HashMap<>(0);

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    public AwsActionCredentialsType getCredentialsType() {
        return credentialsType;
    }

    public void setCredentialsType(AwsActionCredentialsType credentialsType) {
        this.credentialsType = credentialsType;
    }

    public Map<String, String> getCredentialsParameters() {
        return credentialsParameters;
    }

    public void setCredentialsParameters(Map<String, String> credentialsParameters) {
        this.credentialsParameters = credentialsParameters;
    }
}
