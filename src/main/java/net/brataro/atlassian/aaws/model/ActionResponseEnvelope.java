/*
 * Carries three optional string fields of an action response, each null until it is set. The
 * getters and setters store and return values exactly as given, with no checks.
 */
package net.brataro.atlassian.aaws.model;

/**
 * Serialization envelope to help retrieve responses across multiple hosts.
 *
 */
public class ActionResponseEnvelope {

    private String legacyDefaultResult = null;
    private String responseObject = null;
    private String responsePayload = null;

    public String getLegacyDefaultResult() {
        return legacyDefaultResult;
    }

    public void setLegacyDefaultResult(String legacyDefaultResult) {
        this.legacyDefaultResult = legacyDefaultResult;
    }

    public String getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(String responseObject) {
        this.responseObject = responseObject;
    }

    public String getResponsePayload() {
        return responsePayload;
    }

    public void setResponsePayload(String responsePayload) {
        this.responsePayload = responsePayload;
    }

    /**
     * Returns true for any non-null payload, including an empty string.
     */
    public boolean hasResponsePayload() {
        return null != responsePayload;
    }

}
