package net.ixralia.lib.etcd;

import io.etcd.jetcd.resolver.DnsSrvResolverProvider;
import io.etcd.jetcd.resolver.HttpResolverProvider;
import io.etcd.jetcd.resolver.HttpsResolverProvider;
import io.etcd.jetcd.resolver.IPResolverProvider;
import io.grpc.NameResolverRegistry;

/**
 * Registers jetcd's gRPC name resolvers by hand: inside an OSGi framework gRPC's ServiceLoader
 * cannot be relied on to find them.
 */
public final class NameResolvers {

	/**
	 * This is set only after all four registrations succeed. If one throws, the next call
	 * registers them all again.
	 */
	private static boolean loaded;

	private NameResolvers() {
	}

	/**
	 * This is synchronized so concurrent callers cannot both see loaded as false.
	 */
	public static synchronized void ensureLoaded() {
		if (loaded) {
			return;
		}
		NameResolverRegistry registry = NameResolverRegistry.getDefaultRegistry();
		registry.register(new IPResolverProvider());
		registry.register(new DnsSrvResolverProvider());
		registry.register(new HttpResolverProvider());
		registry.register(new HttpsResolverProvider());
		loaded = true;
	}
}
