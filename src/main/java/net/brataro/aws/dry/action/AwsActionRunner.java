/*
 * Contract for an executable action: run returns a string shaped by the previously set result
 * format, and capabilities state where it may be used.
 */
package net.brataro.aws.dry.action;

import java.util.EnumSet;

import net.brataro.atlassian.aaws.model.ActionCapability;

/**
 * Interface for implementations of various AWS actions.
 */
public interface AwsActionRunner {

    public String run() throws Exception;
    
    public ActionRunnerResultFormat getResultFormat();
    
    public void setResultFormat(ActionRunnerResultFormat resultFormat);
    
    EnumSet<ActionCapability> getSupportedCapabilities();
}
