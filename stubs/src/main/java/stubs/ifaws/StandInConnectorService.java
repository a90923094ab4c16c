// Stand-in for the separate connector app ("Identity Federation for AWS"), which is not available here:
// the connectors (id, name, type, role ARN) come from stubs/connectors.json, all of system scope;
// credentials are got by STS AssumeRole of the connector's role, signed with the instance-metadata
// credentials. RAW connectors have no role, so no credentials; an unknown id gives null.
package stubs.ifaws;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;

import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.Credentials;

public final class StandInConnectorService implements AWSConnectorService2 {
    public static final Path DEFAULT_FILE = Path.of("stubs/connectors.json");

    public record Connector(String id, String name, String type, String roleArn) {
    }

    private final List<Connector> connectors;
    private StsClient sts; // built on first use, when the endpoint settings are in place

    public StandInConnectorService(Path file) {
        try {
            connectors = List.copyOf(new ObjectMapper().readValue(file.toFile(), new TypeReference<List<Connector>>() { }));
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read connectors from " + file.toAbsolutePath(), e);
        }
    }

    /** A new modifiable list on each call (callers sort it in place). */
    @Override
    public List<AWSConnectorDTO2> getConnectors() {
        return connectors.stream().map(StandInConnectorService::dto).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public List<AWSConnectorDTO2> getConnectors(AWSConnectorScope scope) {
        return AWSConnectorScope.SYSTEM == scope ? getConnectors() : new ArrayList<>();
    }

    @Override
    public AWSConnectorDTO2 getConnector(String connectorId) {
        Connector c = find(connectorId);
        return null == c ? null : dto(c);
    }

    @Override
    public STSCredentialsDTO getCredentials(String connectorId) {
        Connector c = find(connectorId);
        if (null == c || null == c.roleArn()) {
            return null;
        }
        Credentials cr = sts().assumeRole(b -> b.roleArn(c.roleArn()).roleSessionName("ifaws-" + c.id())).credentials();
        return new STSCredentialsDTO(cr.accessKeyId(), cr.secretAccessKey(), cr.sessionToken());
    }

    @Override
    public STSCredentialsDTO getCredentials(String connectorId, AWSConnectorScope scope) {
        return AWSConnectorScope.SYSTEM == scope ? getCredentials(connectorId) : null;
    }

    private Connector find(String connectorId) {
        return connectors.stream().filter(c -> c.id().equals(connectorId)).findFirst().orElse(null);
    }

    private synchronized StsClient sts() {
        if (null == sts) {
            sts = StsClient.builder().region(Region.US_EAST_1).credentialsProvider(InstanceProfileCredentialsProvider.create()).build();
        }
        return sts;
    }

    public synchronized void close() {
        if (null != sts) {
            sts.close();
            sts = null;
        }
    }

    private static AWSConnectorDTO2 dto(Connector c) {
        AWSConnectorDTO2 dto = new AWSConnectorDTO2();
        dto.setId(c.id());
        dto.setName(c.name());
        dto.setType(c.type());
        return dto;
    }
}
