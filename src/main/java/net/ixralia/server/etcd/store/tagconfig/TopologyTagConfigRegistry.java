/*
 * Reads and writes single schema-typed leaves of a node's per-tag configuration on top of an
 * IServerStore. get works on a node value the caller already holds. set and delete load the Server
 * by uid, change its tagConfigurations map and hand the whole Server to update. update then puts
 * every tag and supplied leaf again and deletes the unsupplied ones. Each store item is built from
 * the uid with 0L as its second argument.
 */
package net.ixralia.server.etcd.store.tagconfig;

import java.sql.SQLException;
import java.util.Optional;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.core.container.model.Item;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagConfiguration;
import net.ixralia.server.repository.IServerStore;

/**
 * Per-tag configuration stored under
 * {@code topology/<node_uid>/tags/<tag>/configuration/<leaf>}, read and
 * written through {@link IServerStore}.
 *
 * <p>
 * Reads do not enumerate nodes: callers pass the node item already in hand and
 * a missing leaf returns the key's effective default. Writes load the whole
 * {@link Server}, change the leaf and store the whole {@link Server} back.
 * </p>
 */
public final class TopologyTagConfigRegistry {

	private final IServerStore store;

	public TopologyTagConfigRegistry(IServerStore store) {
		this.store = store;
	}

	public <T> T get(ItemValue<Server> node, String tag, ConfigKey<T> key) {
		String raw = rawValue(node.value, tag, key.path());
		// A stored string is parsed by the key's type; a missing server, configuration map, tag
		// entry or leaf all yield effectiveDefault.
		return raw != null ? (T) key.type().parse(raw) : key.effectiveDefault();
	}

	public <T> void set(String serverUid, String tag, ConfigKey<T> key, T value) throws SQLException {
		Server server = requireNode(serverUid);
		// Validation runs before the loaded Server is changed, so a rejected value writes nothing.
		validate(server, serverUid, tag, key, value);
		String serialized = key.type().serialize(value);
		// The value is kept in its serialized string form, the only form the codec writes.
		server.tagConfigurations.computeIfAbsent(tag, t -> new TagConfiguration()).values.put(key.path(), serialized);
		// The whole loaded state is written back, so leaves of other tags survive and only this
		// leaf changes.
		store.update(Item.create(serverUid, 0L), server);
	}

	public void delete(String serverUid, String tag, ConfigKey<?> key) throws SQLException {
		Server server = store.get(Item.create(serverUid, 0L));
		if (server == null) {
			// An unknown node makes delete a no-op, whereas set rejects it.
			return;
		}
		TagConfiguration tagConfiguration = server.tagConfigurations.get(tag);
		// update runs only when a value was actually removed; the leaf, now unsupplied, is then
		// deleted from etcd by update.
		if (tagConfiguration != null && tagConfiguration.values.remove(key.path()) != null) {
			store.update(Item.create(serverUid, 0L), server);
		}
	}

	private <T> void validate(Server server, String serverUid, String tag, ConfigKey<T> key, T value) {
		if (!server.tags.contains(tag)) {
			throw new IllegalArgumentException("node " + serverUid + " does not carry tag " + tag);
		}
		// The schema is checked by path, so a key whose path this tag does not declare is rejected
		// even if valid elsewhere.
		if (TagConfigSchema.key(tag, key.path()).isEmpty()) {
			throw new IllegalArgumentException("leaf '" + key.path() + "' is not declared for tag " + tag);
		}
		// The validator is optional; without one, any value of the right type is accepted.
		if (key.validator() != null) {
			Optional<String> error = key.validator().validate(value);
			if (error.isPresent()) {
				throw new IllegalArgumentException("invalid value for " + tag + "/" + key.path() + ": " + error.get());
			}
		}
	}

	private Server requireNode(String serverUid) throws SQLException {
		Server server = store.get(Item.create(serverUid, 0L));
		if (server == null) {
			throw new IllegalArgumentException("unknown node: " + serverUid);
		}
		return server;
	}

	private static String rawValue(Server server, String tag, String leaf) {
		// A null server or configuration map falls through to the default in get.
		if (server == null || server.tagConfigurations == null) {
			return null;
		}
		TagConfiguration tagConfiguration = server.tagConfigurations.get(tag);
		return tagConfiguration == null ? null : tagConfiguration.values.get(leaf);
	}
}
