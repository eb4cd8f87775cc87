package com.draralio.testengine.executor.support;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.stream.Stream;

/**
 * Resolver that maps the agent's own hostname to loopback.
 *
 * <p>The hostname is read from {@code TS_LOCALHOST_NAME} (system property
 * first, then environment). When it is absent, every lookup is delegated to
 * the built-in resolver. Only that specific name (or its leading label) is
 * mapped to {@code 127.0.0.1}; any other hostname goes to the built-in
 * resolver unchanged.</p>
 */
public final class LocalHostFastResolverProvider extends InetAddressResolverProvider {

    /**
     * An IPv4 address is always returned, even when the lookup policy asks for IPv6 only.
     */
    private static final byte[] LOOPBACK_V4 = {127, 0, 0, 1};

    @Override
    public InetAddressResolver get(Configuration configuration) {
        final InetAddressResolver builtin = configuration.builtinResolver();
        // The name is read once per get() call, so changing the property afterwards does not
        // affect a resolver that was already returned.
        final String localName = localHostName();
        return new InetAddressResolver() {
            @Override
            public Stream<InetAddress> lookupByName(String host, LookupPolicy lookupPolicy)
                    throws UnknownHostException {
                if (isLocalHost(host, localName)) {
                    // Using getByAddress with the original host name keeps that name on the
                    // address and avoids a recursive lookup.
                    return Stream.of(InetAddress.getByAddress(host, LOOPBACK_V4));
                }
                return builtin.lookupByName(host, lookupPolicy);
            }

            @Override
            public String lookupByAddress(byte[] addr) throws UnknownHostException {
                return builtin.lookupByAddress(addr);
            }
        };
    }

    @Override
    public String name() {
        return "draralio-localhost-fast";
    }

    private static String localHostName() {
        String name = System.getProperty(ExecutorConstants.LOCALHOST_NAME_ENV);
        // A blank property falls back to the environment variable; a blank environment value is
        // rejected later in isLocalHost.
        if (name == null || name.isBlank()) {
            name = System.getenv(ExecutorConstants.LOCALHOST_NAME_ENV);
        }
        return name == null ? null : name.trim();
    }

    /** Returns true if {@code host} equals {@code localName} case-insensitively or matches its leading label. */
    private static boolean isLocalHost(String host, String localName) {
        if (host == null || localName == null || localName.isBlank()) {
            return false;
        }
        if (host.equalsIgnoreCase(localName)) {
            return true;
        }
        // Also accept the bare leading label of the configured name.
        int dot = localName.indexOf('.');
        // dot > 0 rejects a name that starts with '.'. For example, with "agent.corp.local", both
        // "agent" and "AGENT" map to loopback, but "corp" does not.
        return dot > 0 && host.equalsIgnoreCase(localName.substring(0, dot));
    }
}
