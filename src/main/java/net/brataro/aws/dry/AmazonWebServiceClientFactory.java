/*
 * Builds AWS SDK clients of a caller-chosen class by reflection, invoking that class's public
 * constructor that takes either credentials or a credentials provider together with a
 * ClientConfiguration. The two-argument overloads create a default ClientConfiguration and
 * delegate to the matching three-argument overload. Any reflection failure is rethrown unchecked.
 */
package net.brataro.aws.dry;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.lang.reflect.Constructor;

public class AmazonWebServiceClientFactory {
    public <T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
            final AWSCredentials awsCredentials) {
        // Each call gets its own new default configuration, so no configuration object is shared
        // between created clients.
        final ClientConfiguration clientConfiguration = new ClientConfiguration();
        return createClient(clientClass, awsCredentials, clientConfiguration);
    }

    public <T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
            final AWSCredentials awsCredentials, final ClientConfiguration clientConfiguration) {
        try {
            // getConstructor matches only a public constructor with exactly these parameter types;
            // a class without one throws NoSuchMethodException, which the catch below handles.
            final Constructor<T> constructor = clientClass.getConstructor(AWSCredentials.class, ClientConfiguration.class);
            final T client = constructor.newInstance(awsCredentials, clientConfiguration);
            return client;
        } catch (final Exception e) {
            // Checked reflection exceptions are wrapped so callers need no throws clause, with the
            // original kept as the cause.
            throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
        }
    }

    public <T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
            final AWSCredentialsProvider awsCredentialsProvider) {
        final ClientConfiguration clientConfiguration = new ClientConfiguration();
        return createClient(clientClass, awsCredentialsProvider, clientConfiguration);
    }

    public <T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
            final AWSCredentialsProvider awsCredentialsProvider, final ClientConfiguration clientConfiguration) {
        try {
            // Same lookup as the credentials overload, but for a constructor taking a provider.
            final Constructor<T> constructor = clientClass.getConstructor(AWSCredentialsProvider.class, ClientConfiguration.class);
            final T client = constructor.newInstance(awsCredentialsProvider, clientConfiguration);
            return client;
        } catch (final Exception e) {
            throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
        }
    }
}
