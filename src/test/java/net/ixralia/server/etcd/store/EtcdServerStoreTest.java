/*
 * Integration tests that run EtcdServerStore against the one etcd process that TestEtcd starts for
 * the test run. Each test writes under its own uids, so the tests do not read each other's
 * servers. The asserts fix the round-trip rules the store has to keep. A null fqdn reads back as
 * an empty string, and tags compare as a set with duplicates collapsed. Only declared bm_pgsql
 * leaves are kept, and an update replaces the tags and leaves rather than merging them.
 */
package net.ixralia.server.etcd.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ixralia.core.container.model.Item;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagConfiguration;

class EtcdServerStoreTest {

	/**
	 * Shared by every test in the class; the client is opened once in connect and closed once in
	 * close.
	 */
	private static Client client;
	private static EtcdServerStore store;

	@BeforeAll
	static void connect() throws Exception {
		client = Client.builder().endpoints(TestEtcd.endpoint()).build();
		store = new EtcdServerStore(client);
	}

	@AfterAll
	static void close() {
		client.close();
	}

	/** A server with the given tags; pgsql holds its bm_pgsql leaves as leaf, value pairs. */
	static Server server(String fqdn, List<String> tags, String... pgsql) {
		Server server = new Server();
		server.fqdn = fqdn;
		server.name = "db";
		server.tags = tags;
		TagConfiguration configuration = new TagConfiguration();
		// The varargs are read as leaf, value pairs: "user", "admin", "pass", "secret" gives
		// user=admin and pass=secret. An odd count throws on the last pgsql[i + 1].
		for (int i = 0; i < pgsql.length; i += 2) {
			configuration.values.put(pgsql[i], pgsql[i + 1]);
		}
		// A bm_pgsql entry is always present, even with no pairs. The asserts then show the store
		// drops it when the server is not tagged bm_pgsql.
		server.tagConfigurations = Map.of("bm_pgsql", configuration);
		return server;
	}

	@Test
	void createThenGetKeepsDeclaredLeavesOnly() throws SQLException {
		Item item = Item.create("created", 0L);
		// "port" is not one of the declared bm_pgsql leaves (user, pass, provided), so it must not
		// come back. "web/front" checks that a tag containing a slash still round-trips.
		store.create(item, server(null, List.of("bm_pgsql", "web/front", "mail"), "user", "admin", "provided",
				"true", "port", "5432"));

		Server read = store.get(item);
		assertTrue(store.exists(item));
		assertEquals("", read.fqdn);
		assertEquals("db", read.name);
		// Compared as sets because the store is not required to keep tag order.
		assertEquals(Set.of("bm_pgsql", "web/front", "mail"), Set.copyOf(read.tags));
		assertEquals(Map.of("user", "admin", "provided", "true"), read.tagConfigurations.get("bm_pgsql").values);
	}

	@Test
	void updateDropsRemovedTagsAndUnsuppliedLeaves() throws SQLException {
		Item item = Item.create("updated", 0L);
		store.create(item, server("a.example", List.of("bm_pgsql", "web"), "user", "admin", "pass", "secret"));

		// The web tag is dropped and pass is not supplied, so both must disappear. This proves
		// update replaces the stored tags and leaves instead of merging them.
		store.update(item, server("a.example", List.of("bm_pgsql", "mail"), "user", "root"));
		Server read = store.get(item);
		assertEquals(Set.of("bm_pgsql", "mail"), Set.copyOf(read.tags));
		assertEquals(Map.of("user", "root"), read.tagConfigurations.get("bm_pgsql").values);

		store.update(item, server("a.example", List.of("mail")));
		read = store.get(item);
		assertEquals(List.of("mail"), read.tags);
		// With bm_pgsql no longer tagged, its configuration is gone, even though server() still
		// attached one.
		assertTrue(read.tagConfigurations.isEmpty());
	}

	@Test
	void aTagListedTwiceIsWrittenOnce() throws SQLException {
		Item item = Item.create("twice", 0L);
		store.create(item, server("b.example", List.of("bm_pgsql", "bm_pgsql"), "user", "admin"));
		// Duplicates in both create and update must collapse to one stored tag each.
		store.update(item, server("b.example", List.of("mail", "bm_pgsql", "mail"), "user", "root"));
		assertEquals(Set.of("bm_pgsql", "mail"), Set.copyOf(store.get(item).tags));
		assertEquals(Map.of("user", "root"), store.get(item).tagConfigurations.get("bm_pgsql").values);
	}

	@Test
	void deleteRemovesOnlyThatServer() throws SQLException {
		// srv1 is a string prefix of srv10, so deleting srv1 must not match srv10's keys by
		// prefix.
		store.create(Item.create("srv1", 0L), server("srv1.example", List.of()));
		store.create(Item.create("srv10", 0L), server("srv10.example", List.of()));

		store.delete(Item.create("srv1", 0L));
		assertNull(store.get(Item.create("srv1", 0L)));
		assertFalse(store.exists(Item.create("srv1", 0L)));
		assertEquals("srv10.example", store.get(Item.create("srv10", 0L)).fqdn);
	}

	@Test
	void decodeAllServersGroupsAPrefixReadByUid() throws Exception {
		ByteSequence topology = ByteSequence.from(ServerEtcdCodec.topologyPrefix(), StandardCharsets.UTF_8);
		// Deletes everything under the topology prefix, so the prefix read below returns only the
		// two servers written here.
		client.getKVClient().delete(topology, DeleteOption.builder().isPrefix(true).build()).get();
		store.create(Item.create("one", 0L), server("one.example", List.of("bm_pgsql"), "user", "u1"));
		store.create(Item.create("two", 0L), server("two.example", List.of()));

		// decodeAllServers gets the flat key-values of one prefix read and must group them into
		// one ItemValue per uid. Collectors.toMap throws on a repeated uid, so each uid appearing
		// once is asserted as well.
		List<ItemValue<Server>> servers = ServerEtcdCodec.decodeAllServers(
				client.getKVClient().get(topology, GetOption.builder().isPrefix(true).build()).get().getKvs());
		assertEquals(Map.of("one", "one.example", "two", "two.example"),
				servers.stream().collect(Collectors.toMap(server -> server.uid, server -> server.value.fqdn)));
	}

	@Test
	void failuresSurfaceAsExceptions() throws Exception {
		// A null client is rejected at construction with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new EtcdServerStore(null));

		// A freshly freed port has nothing listening, so the read must fail and be reported as
		// SQLException.
		try (Client silent = Client.builder().endpoints("http://127.0.0.1:" + TestEtcd.freePort()).build()) {
			EtcdServerStore unreachable = new EtcdServerStore(silent);
			assertThrows(SQLException.class, () -> unreachable.get(Item.create("any", 0L)));
		}
	}
}
