/*
 * Names the two credential sources; AwsActionClientConfiguration defaults to IFAWS_CONNECTOR.
 */
package net.brataro.aws.dry.action;

public enum AwsActionCredentialsType {
    IFAWS_CONNECTOR,
    INSTANCE_PROFILE
}
