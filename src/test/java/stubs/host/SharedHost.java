package stubs.host;

/**
 * One stand-in host for all tests of a test JVM (the host's service registry and the plug-in's
 * static accessors are per JVM); each get() points the AWS SDK at its AWS stand-in again, since
 * other tests may have pointed it elsewhere.
 */
public final class SharedHost {
    private static StandInBamboo host;

    private SharedHost() {
    }

    public static synchronized StandInBamboo get() {
        if (null == host) {
            host = StandInBamboo.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        }
        host.aws().setEndpointProperties();
        return host;
    }
}
