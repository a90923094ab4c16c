/*
 * AWS SDK credentials provider that returns one fixed AwsSessionCredentials object on every
 * resolveCredentials call, with no refresh or expiry handling. The constructor rejects null
 * through Validate.notNull, so a constructed provider never returns null.
 */
package net.brataro.atlassian.aaws.bamboo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.utils.Validate;

public class AWSStaticSessionCredentialsProvider implements AwsCredentialsProvider {
	private static final Logger log = LoggerFactory
			.getLogger(AWSStaticSessionCredentialsProvider.class);

	private final AwsSessionCredentials sessionCredentials;
	
	public AWSStaticSessionCredentialsProvider(AwsSessionCredentials sessionCredentials) {
		Validate.notNull(sessionCredentials, "SessionCredentials must not be null.");
        this.sessionCredentials = sessionCredentials;
	}

	@Override
	public AwsSessionCredentials resolveCredentials() {
		return sessionCredentials;
	}

}
