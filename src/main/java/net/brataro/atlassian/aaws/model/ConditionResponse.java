package net.brataro.atlassian.aaws.model;

/**
 * Payload shape of a condition response, e.g. {"result": false, "errorMessage": "..."}; only a
 * result of true counts as success.
 */
public class ConditionResponse {

    /**
     * Defaults to false, so a payload without a result field counts as failure.
     */
    private boolean result = false;
    /**
     * Stays null when the payload carries no message.
     */
    private String errorMessage = null;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
