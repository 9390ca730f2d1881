package net.ixralia.server.etcd.store.tagconfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.server.api.TagDescriptor;

/**
 * The <em>closed</em> schema of type-specific configuration values, keyed by
 * tag.
 *
 * <p>
 * A leaf not declared here is unknown. Tags without a schema entry simply
 * declare no leaves.
 * </p>
 */
public final class TagConfigSchema {

	private TagConfigSchema() {
	}

	/**
	 * Only bm_pgsql declares leaves. For every other tag, writes and reads drop all configuration
	 * leaves, since both check this schema.
	 */
	private static final Map<TagDescriptor, Map<String, ConfigKey<?>>> SCHEMA = Map.of(
			TagDescriptor.bm_pgsql, byLeaf(PgsqlTagKeys.USER, PgsqlTagKeys.PASS, PgsqlTagKeys.PROVIDED));

	/** The declared leaves of {@code tag} (leaf → key), empty when none. */
	public static Map<String, ConfigKey<?>> leaves(String tag) {
		TagDescriptor descriptor = TagDescriptor.fromTag(tag);
		// A tag string with no descriptor yields no leaves rather than an error.
		if (descriptor == null) {
			return Map.of();
		}
		return SCHEMA.getOrDefault(descriptor, Map.of());
	}

	/** The key declared for {@code leaf} under {@code tag}, if any. */
	public static Optional<ConfigKey<?>> key(String tag, String leaf) {
		return Optional.ofNullable(leaves(tag).get(leaf));
	}

	/** All the keys declared under {@code tag}. */
	public static Collection<ConfigKey<?>> keys(String tag) {
		return leaves(tag).values();
	}

	private static Map<String, ConfigKey<?>> byLeaf(ConfigKey<?>... keys) {
		Map<String, ConfigKey<?>> map = new HashMap<>();
		for (ConfigKey<?> k : keys) {
			map.put(k.path(), k);
		}
		// The map is immutable. If two keys share a path, the later one wins.
		return Map.copyOf(map);
	}
}
