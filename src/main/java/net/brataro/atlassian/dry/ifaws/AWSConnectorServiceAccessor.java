/*
 * Gives callers one method for obtaining the AWS connector service instance.
 */
package net.brataro.atlassian.dry.ifaws;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

public interface AWSConnectorServiceAccessor {
    AWSConnectorService2 getAWSConnectorService();
}
