// Stand-in for the API of the separate connector app (not available here): only the members this plug-in calls.
package net.brataro.atlassian.ifaws.api;

import java.util.List;

public interface AWSConnectorService2 extends AWSConnectorService {
    List<AWSConnectorDTO2> getConnectors();

    List<AWSConnectorDTO2> getConnectors(AWSConnectorScope scope);

    AWSConnectorDTO2 getConnector(String connectorId);

    STSCredentialsDTO getCredentials(String connectorId);

    STSCredentialsDTO getCredentials(String connectorId, AWSConnectorScope scope);
}
