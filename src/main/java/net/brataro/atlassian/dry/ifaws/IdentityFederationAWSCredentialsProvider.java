/*
 * Turns the temporary STS credentials that the connector service returns for one connector ID into
 * AWS SDK session credentials. The first resolveCredentials call fetches them through refresh, and
 * later calls reuse the cached DTO until refresh is called again. Refresh runs the fetch inside
 * the TransactionTemplate when one was supplied, and directly otherwise. The fetch passes the
 * scope to the service only when one was set.
 */
package net.brataro.atlassian.dry.ifaws;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class IdentityFederationAWSCredentialsProvider implements AwsCredentialsProvider {
    private static final Logger log = LoggerFactory.getLogger(IdentityFederationAWSCredentialsProvider.class);

    private final AWSConnectorService2 awsConnectorService2;
    private final String connectorId;
    private final AWSConnectorScope awsConnectorScope;
    private final TransactionTemplate transactionTemplate;
    /**
     * Cached DTO, null until the first fetch, and null again if a later refresh gets null from the
     * service.
     */
    private STSCredentialsDTO stsCredentialsDTO;

    /**
     * With neither a scope nor a transaction template, each fetch calls the service's
     * connector-only lookup directly.
     */
    public IdentityFederationAWSCredentialsProvider(final AWSConnectorService2 awsConnectorService2, final String connectorId) {
        this(awsConnectorService2, connectorId, null, null);
    }

    public IdentityFederationAWSCredentialsProvider(final AWSConnectorService2 awsConnectorService2, final String connectorId,
            final TransactionTemplate transactionTemplate) {
        this(awsConnectorService2, connectorId, null, transactionTemplate);
    }

    public IdentityFederationAWSCredentialsProvider(final AWSConnectorService2 awsConnectorService2, final String connectorId,
            final AWSConnectorScope awsConnectorScope) {
        this(awsConnectorService2, connectorId, awsConnectorScope, null);
    }
    
    public IdentityFederationAWSCredentialsProvider(final AWSConnectorService2 awsConnectorService2, final String connectorId,
            final AWSConnectorScope awsConnectorScope, final TransactionTemplate transactionTemplate) {
        this.awsConnectorService2 = awsConnectorService2;
        this.connectorId = connectorId;
        this.awsConnectorScope = awsConnectorScope;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public AwsSessionCredentials resolveCredentials() {
        // The fetch happens on first use only, and a cached DTO is reused as is, with no expiry
        // check.
        if (null == stsCredentialsDTO) {
            refresh();
        }
        
        // The service may hand back null, so the SDK gets an unchecked exception naming the
        // connector ID instead of credentials built from null values.
        if (null == stsCredentialsDTO) {
            final String errorMessage = String.format("Failed to retrieve temporary credentials for connector ID '%s' - please check if that connector still exists.",
                    connectorId);
                throw new RuntimeException(errorMessage);
        }

        return AwsSessionCredentials.create(stsCredentialsDTO.getAccessKeyId(), stsCredentialsDTO.getSecretAccessKey(), stsCredentialsDTO.getSessionToken());
    }

    /**
     * Callers use this to force a new fetch, and it overwrites the cache even when the new result
     * is null.
     */
    public void refresh() {
        if (null != transactionTemplate) {
            refreshInTransaction();
        }
        else {
            doRefresh();
        }
    }

    private void refreshInTransaction() {
        // The callback returns Void, so the fetched credentials come back only through the cached
        // field.
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                log.trace("Begin doInTransaction() (inside TX for doRefresh)");
                doRefresh();
                log.trace("End doInTransaction() (inside TX for doRefresh)");
                return null;
            }
        });
    }

    private void doRefresh() {
        // The retrieved credentials are cached until the next refresh.
        if (null == awsConnectorScope) {
            // A null scope selects the service's one-argument getCredentials overload.
            stsCredentialsDTO = awsConnectorService2.getCredentials(connectorId);
        }
        else {
            stsCredentialsDTO = awsConnectorService2.getCredentials(connectorId, awsConnectorScope);
        }
    }
}
