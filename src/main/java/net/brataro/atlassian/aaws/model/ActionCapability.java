package net.brataro.atlassian.aaws.model;

/**
 * Denotes how handlers interpret the various steps of a given action. Some
 * handlers may wire async, while others may do everything synchronously.
 */
public enum ActionCapability {
    /**
     * Most operations will have this capability. The initialization and
     * successful execution of the operation is asynchronous.
     */
    ASYNC,

    /**
     * Denotes a synchronous operation, and can occur multiple times during a
     * lifecycle.
     */
    SYNC,

    /**
     * Allows for precondition checking to occur prior to allowing an action to
     * be initialized.
     */
    CONDITION

}
