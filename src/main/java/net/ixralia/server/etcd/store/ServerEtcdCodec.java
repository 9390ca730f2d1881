/*
 * Maps a Server to etcd keys under topology/<uid>/. These are the fqdn and name leaves, one
 * empty-valued marker per tag at tags/<encoded tag>/, and schema leaves at tags/<encoded
 * tag>/configuration/<leaf>. Writers get put or delete ops to commit together. Readers pass the
 * key/values of one prefix read to decodeOneServer, which switches on the first path segment and
 * fills a ServerBuilder; decodeAllServers first groups a mixed list by the uid segment. Leaves
 * that TagConfigSchema does not declare are neither written nor decoded.
 */
package net.ixralia.server.etcd.store;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.op.Op;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.PutOption;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagConfiguration;
import net.ixralia.server.etcd.store.tagconfig.TagConfigSchema;

/**
 * Pure key/value mapping between a {@link Server} and etcd under the
 * {@code topology/} namespace. Builds the operations to create/delete a server
 * node and decodes single or multiple servers back from a key/value set. One
 * server = one prefixed tree.
 */
public final class ServerEtcdCodec {

	private static final String LEAF_FQDN = "fqdn";

	private static final String LEAF_NAME = "name";
	private static final String SECTION_TAGS = "tags";
	private static final String SECTION_CONFIGURATION = "configuration";
	/**
	 * instance is only decoded, into Server.ip; toCreateOps never writes it.
	 */
	private static final String LEAF_INSTANCE = "instance";

	private ServerEtcdCodec() {
	}

	public static String topologyPrefix() {
		return "topology/";
	}

	/**
	 * Returns the segment right after topology/, e.g. topology/abc/tags/x/ gives abc; the key must
	 * start with the topology prefix.
	 */
	public static String getServerUIDFromKey(String key) {
		return key.split("/")[1];
	}

	public static String serverPrefix(String serverUid) {
		// The trailing slash keeps a prefix read for uid ab from matching the keys of uid abc.
		return topologyPrefix() + serverUid + "/";
	}

	public static String computeFQDNKey(String serverUid) {
		return serverPrefix(serverUid) + LEAF_FQDN;
	}

	// URL-encode the tag so a tag name can never inject a "/" separator
	// into the etcd key
	public static String encodeTag(String tag) {
		// e.g. a/b becomes a%2Fb, and a space becomes +; decodeTag reverses both.
		return URLEncoder.encode(tag, StandardCharsets.UTF_8);
	}

	private static String decodeTag(String encodedTag) {
		return URLDecoder.decode(encodedTag, StandardCharsets.UTF_8);
	}

	private static String computeTagKey(String serverUid, String tag) {
		// The key ends with a slash, so it is both the tag marker and the prefix of its leaves;
		// e.g. uid u and tag bm_pgsql give topology/u/tags/bm_pgsql/.
		return serverPrefix(serverUid) + SECTION_TAGS + "/" + encodeTag(tag) + "/";
	}

	private static String computeTagConfigKey(String serverUid, String tag, String leaf) {
		// The leaf is not encoded; e.g. topology/u/tags/bm_pgsql/configuration/user.
		return computeTagKey(serverUid, tag) + SECTION_CONFIGURATION + "/" + leaf;
	}

	public static List<Op> toCreateOps(String uid, Server server) {
		String serverPrefix = serverPrefix(uid);
		List<Op> ops = new ArrayList<>();
		// A null fqdn or name is stored as an empty string, so it decodes back as "" and never as
		// null.
		ops.add(Op.put(bytes(serverPrefix + LEAF_FQDN), bytes(server.fqdn == null ? "" : server.fqdn),
				PutOption.DEFAULT));
		ops.add(Op.put(bytes(serverPrefix + LEAF_NAME), bytes(server.name == null ? "" : server.name),
				PutOption.DEFAULT));
		if (server.tags != null) {
			// A tag listed twice is written once: etcd refuses a transaction that puts one key twice.
			for (String tag : new LinkedHashSet<>(server.tags)) {
				// The marker's value is empty; only the key's presence records the tag.
				ops.add(Op.put(bytes(computeTagKey(uid, tag)), bytes(""), PutOption.DEFAULT));
				// Configurations of tags that are not in the tag list are never written.
				if (server.tagConfigurations != null) {
					TagConfiguration tagConfiguration = server.tagConfigurations.get(tag);
					if (tagConfiguration != null) {
						ops.addAll(toTagConfigOps(uid, tag, tagConfiguration));
					}
				}
			}
		}
		return ops;
	}

	private static List<Op> toTagConfigOps(String serverUid, String tag, TagConfiguration tagConfiguration) {
		List<Op> ops = new ArrayList<>();
		if (tagConfiguration.values == null) {
			return ops;
		}
		tagConfiguration.values.forEach((leaf, value) -> {
			// Null values and leaves outside the tag's schema are skipped, so an unknown leaf is
			// dropped silently rather than rejected.
			if (value != null && TagConfigSchema.key(tag, leaf).isPresent()) {
				ops.add(Op.put(bytes(computeTagConfigKey(serverUid, tag, leaf)), bytes(value), PutOption.DEFAULT));
			}
		});
		return ops;
	}

	/** Recursively deletes a tag and its whole sub-tree (its schema configuration leaves). */
	public static Op toDeleteTagOp(String serverUid, String tag) {
		// The prefix delete on tags/<tag>/ removes the marker together with every configuration
		// leaf below it.
		return Op.delete(bytes(computeTagKey(serverUid, tag)),
				DeleteOption.builder().isPrefix(true).build());
	}

	/** Deletes a single schema configuration leaf of a tag. */
	public static Op toDeleteTagLeafOp(String serverUid, String tag, String leaf) {
		return Op.delete(bytes(computeTagConfigKey(serverUid, tag, leaf)), DeleteOption.DEFAULT);
	}

	/** Deletes the whole server node (prefix removal). */
	public static Op toDeleteOp(String serverUid) {
		// Removes every key under topology/<uid>/, tags and leaves included.
		return Op.delete(bytes(serverPrefix(serverUid)), DeleteOption.builder().isPrefix(true).build());
	}

	public static Server decodeOneServer(String serverUid, List<KeyValue> keyValues) {
		ServerBuilder builder = new ServerBuilder(serverUid);
		String serverPrefix = serverPrefix(serverUid);
		for (KeyValue kv : keyValues) {
			String key = kv.getKey().toString(StandardCharsets.UTF_8);
			// Strips this server's prefix; e.g. tags/bm_pgsql/configuration/pass splits into four
			// segments, so only keys of this uid give meaningful segments.
			String[] segments = key.substring(serverPrefix.length()).split("/");

			switch (segments[0]) {
			case LEAF_FQDN:
				builder.withFQDN(kv.getValue().toString(StandardCharsets.UTF_8));
				break;
			case LEAF_NAME:
				builder.withName(kv.getValue().toString(StandardCharsets.UTF_8));
				break;
			case LEAF_INSTANCE:
				builder.withIp(kv.getValue().toString(StandardCharsets.UTF_8));
				break;
			case SECTION_TAGS:
				// Every key under a tag, marker or leaf, registers the tag; the set keeps it once.
				String tag = decodeTag(segments[1]);
				builder.withTag(tag);
				// a leaf under tags/<tag>/configuration/<leaf>
				if (segments.length > 3 && SECTION_CONFIGURATION.equals(segments[2])) {
					String leaf = segments[3];
					// Stored leaves that the schema no longer declares are ignored on read.
					if (TagConfigSchema.key(tag, leaf).isPresent()) {
						builder.withTagConfigLeaf(tag, leaf, kv.getValue().toString(StandardCharsets.UTF_8));
					}
				}
				break;
			default:
				break;
			}
		}
		return builder.build();
	}

	/** Groups a flat list of key/values by server uid and decodes each group. */
	public static List<ItemValue<Server>> decodeAllServers(List<KeyValue> keyValues) {
		// A HashMap, so the order of the returned servers is unspecified.
		Map<String, List<KeyValue>> byUid = new HashMap<>();
		keyValues.stream().forEach(kv -> byUid
				.computeIfAbsent(getServerUIDFromKey(kv.getKey().toString(StandardCharsets.UTF_8)),
						k -> new ArrayList<>())
				.add(kv));

		return byUid.entrySet().stream().map(entry -> ItemValue.create(entry.getKey(),
				decodeOneServer(entry.getKey(), entry.getValue()))).toList();
	}

	private static ByteSequence bytes(String value) {
		return ByteSequence.from(value, StandardCharsets.UTF_8);
	}

	/** Accumulates the fields of a single server while walking its keys. */
	private static final class ServerBuilder {
		private final String uid;
		private String fqdn;
		private String name;
		/**
		 * A HashSet, so the built tag list does not keep the stored key order.
		 */
		private final Set<String> tags = new HashSet<>();
		private String ip;
		private final Map<String, TagConfiguration> tagConfigurations = new HashMap<>();

		private ServerBuilder(String uid) {
			this.uid = uid;
		}

		private void withIp(String ip) {
			this.ip = ip;
		}

		private void withFQDN(String fqdn) {
			this.fqdn = fqdn;
		}

		private void withName(String name) {
			this.name = name;
		}

		private void withTag(String tag) {
			tags.add(tag);
		}

		private void withTagConfigLeaf(String tag, String leaf, String value) {
			// A tag's configuration is created on its first leaf; tags with no stored leaf get no
			// entry in tagConfigurations.
			TagConfiguration tagConfiguration = tagConfigurations.computeIfAbsent(tag, t -> new TagConfiguration());
			tagConfiguration.values.put(leaf, value);
		}

		private Server build() {
			Server server = new Server();
			server.ip = ip;
			server.fqdn = fqdn;
			server.name = name;
			// ip stays null when no instance key was seen.
			server.tags = new ArrayList<>(tags);
			server.tagConfigurations = new HashMap<>(tagConfigurations);
			return server;
		}
	}

}
