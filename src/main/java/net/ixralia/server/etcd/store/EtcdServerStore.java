/*
 * Stores Server records in etcd through the KV client and leaves key layout and decoding to
 * ServerEtcdCodec. create, update and delete each build a list of ops and commit them in one
 * transaction. get and exists each do a single read, get by prefix and exists by exact key. Every
 * call waits at most five seconds and wraps any failure, a timeout included, in SQLException.
 * update reads the stored server first, so it can delete the tags and configuration leaves the new
 * value drops before it puts everything again.
 */
package net.ixralia.server.etcd.store;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.op.Op;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.core.container.model.Item;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagConfiguration;
import net.ixralia.server.etcd.store.tagconfig.TagConfigSchema;
import net.ixralia.server.repository.IServerStore;

public class EtcdServerStore implements IServerStore {

	/**
	 * Upper bound in seconds for each etcd read and commit; when it expires, the wait's exception
	 * is wrapped in an SQLException.
	 */
	private static final int TIMEOUT_SECONDS = 5;

	private final KV kvClient;

	public EtcdServerStore(Client client) {
		// A null client fails here, at construction, rather than at the first read or write.
		if (client == null) {
			throw new IllegalStateException("etcd is not available");
		}
		kvClient = client.getKVClient();
	}

	@Override
	public void create(Item item, Server value) throws SQLException {
		commitToEtcd(ServerEtcdCodec.toCreateOps(item.uid, value));
	}

	@Override
	public void update(Item item, Server value) throws SQLException {
		// Null tags count as an empty set, so every tag stored before is deleted.
		Set<String> incomingTags = value.tags == null ? Set.of() : new HashSet<>(value.tags);

		// The stored state is read outside the transaction and only decides which deletes are
		// needed; for an unknown server it is null, and then only the puts are written.
		Server previous = get(item);
		List<Op> deletes = new ArrayList<>();
		if (previous != null && previous.tags != null) {
			for (String old : previous.tags) {
				if (!incomingTags.contains(old)) {
					// tag removed: drop it and its whole sub-tree recursively
					deletes.add(ServerEtcdCodec.toDeleteTagOp(item.uid, old));
				} else {
					// tag kept: drop stored leaves the caller no longer supplies (absence reverts
					// to the schema default, it is not persisted)
					TagConfiguration kept = value.tagConfigurations == null ? null
							: value.tagConfigurations.get(old);
					// Only schema-declared leaves are checked, so a tag without a schema entry has
					// nothing to clean up; e.g. keeping bm_pgsql while supplying only user deletes
					// the pass and provided leaves.
					for (ConfigKey<?> key : TagConfigSchema.keys(old)) {
						String path = key.path();
						// A leaf mapped to null counts as not supplied, just like a missing one.
						boolean supplied = kept != null && kept.values != null && kept.values.get(path) != null;
						if (!supplied) {
							deletes.add(ServerEtcdCodec.toDeleteTagLeafOp(item.uid, old, path));
						}
					}
				}
			}
		}

		// then write the incoming tags and the supplied values of the schema leaves
		List<Op> ops = new ArrayList<>(deletes);
		// No delete targets a key that is also put: deleted leaves are exactly the unsupplied
		// ones, and removed tags are absent from the new tag list.
		ops.addAll(ServerEtcdCodec.toCreateOps(item.uid, value));
		commitToEtcd(ops);
	}

	public void delete(Item item) throws SQLException {
		commitToEtcd(List.of(ServerEtcdCodec.toDeleteOp(item.uid)));
	}

	@Override
	public Server get(Item item) throws SQLException {
		// A prefix read of topology/<uid>/ returns every key in the server's tree; an empty result
		// means no such server.
		GetResponse result = getFromEtcd(ServerEtcdCodec.serverPrefix(item.uid), true);

		if (result.getKvs().isEmpty()) {
			return null;
		}

		return ServerEtcdCodec.decodeOneServer(item.uid, result.getKvs());
	}

	public boolean exists(Item item) throws SQLException {
		// Existence rests on the fqdn leaf alone, which toCreateOps always writes, even as an
		// empty string.
		String key = ServerEtcdCodec.computeFQDNKey(item.uid);
		return !getFromEtcd(key, false).getKvs().isEmpty();
	}

	public void deleteAll() throws SQLException {
		throw new UnsupportedOperationException();
	}

	private void commitToEtcd(List<Op> ops) throws SQLException {
		try {
			// All ops sit in the unconditional Then branch, so they apply together or not at all.
			kvClient.txn().Then(ops.toArray(Op[]::new)).commit().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new SQLException("interrupted while committing etcd transaction", e);
		} catch (Exception e) {
			throw new SQLException("failed to commit etcd transaction", e);
		}
	}

	private GetResponse getFromEtcd(String key, boolean prefix) throws SQLException {
		try {
			// With prefix false, only the exact key is read.
			GetOption option = GetOption.builder().isPrefix(prefix).build();
			return kvClient.get(bytes(key), option).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException("interrupted while reading " + key, e);
		} catch (Exception e) {
			throw new SQLException("failed to read " + key, e);
		}
	}

	private static ByteSequence bytes(String value) {
		return ByteSequence.from(value, StandardCharsets.UTF_8);
	}

}
