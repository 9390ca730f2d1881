/*
 * Integration tests for TopologyTagConfigRegistry on top of an EtcdServerStore backed by the
 * shared test etcd. Each test creates servers under its own uid, then sets, reads and deletes
 * single bm_pgsql leaves through the registry. The tests check that unset leaves read as key
 * defaults and that deleting a leaf brings its default back. They also check that set refuses a
 * node, tag or leaf it cannot place, and that only bm_pgsql declares leaves.
 */
package net.ixralia.server.etcd.store.tagconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.etcd.jetcd.Client;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ixralia.core.container.model.Item;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;
import net.ixralia.server.etcd.store.EtcdServerStore;
import net.ixralia.server.etcd.store.TestEtcd;

class TopologyTagConfigRegistryTest {

	private static Client client;
	private static EtcdServerStore store;
	private static TopologyTagConfigRegistry registry;

	@BeforeAll
	static void connect() throws Exception {
		client = Client.builder().endpoints(TestEtcd.endpoint()).build();
		store = new EtcdServerStore(client);
		registry = new TopologyTagConfigRegistry(store);
	}

	@AfterAll
	static void close() {
		client.close();
	}

	/**
	 * The server is tagged bm_pgsql and web but stores no leaves, so every bm_pgsql read starts at
	 * its default.
	 */
	private static ItemValue<Server> createNode(String uid) throws SQLException {
		Server server = new Server();
		server.tags = List.of("bm_pgsql", "web");
		store.create(Item.create(uid, 0L), server);
		return node(uid);
	}

	/**
	 * Reads the server from etcd again: registry.get takes the server value it is passed, so a
	 * stale ItemValue would not show a later set.
	 */
	private static ItemValue<Server> node(String uid) throws SQLException {
		return ItemValue.create(uid, store.get(Item.create(uid, 0L)));
	}

	@Test
	void setGetDeleteOneLeaf() throws SQLException {
		ItemValue<Server> node = createNode("reg1");
		assertEquals(false, registry.get(node, "bm_pgsql", PgsqlTagKeys.PROVIDED));
		assertEquals("not-set://", registry.get(node, "bm_pgsql", PgsqlTagKeys.PASS));

		registry.set("reg1", "bm_pgsql", PgsqlTagKeys.USER, "admin");
		registry.set("reg1", "bm_pgsql", PgsqlTagKeys.PROVIDED, true);
		assertEquals(true, registry.get(node("reg1"), "bm_pgsql", PgsqlTagKeys.PROVIDED));
		assertEquals("admin", registry.get(node("reg1"), "bm_pgsql", PgsqlTagKeys.USER));

		// Deleting one leaf brings back its default and leaves the other leaves untouched.
		registry.delete("reg1", "bm_pgsql", PgsqlTagKeys.PROVIDED);
		assertEquals(false, registry.get(node("reg1"), "bm_pgsql", PgsqlTagKeys.PROVIDED));
		assertEquals("admin", registry.get(node("reg1"), "bm_pgsql", PgsqlTagKeys.USER));
	}

	@Test
	void setRejectsUnknownNodeMissingTagAndUndeclaredLeaf() throws SQLException {
		createNode("reg2");
		// Three refusals, all IllegalArgumentException: an uid with no server, a tag the node
		// lacks (mail), and a tag the node has but which declares no leaves (web).
		assertThrows(IllegalArgumentException.class,
				() -> registry.set("unknown", "bm_pgsql", PgsqlTagKeys.USER, "admin"));
		assertThrows(IllegalArgumentException.class, () -> registry.set("reg2", "mail", PgsqlTagKeys.USER, "admin"));
		assertThrows(IllegalArgumentException.class, () -> registry.set("reg2", "web", PgsqlTagKeys.USER, "admin"));

		// Deleting on an unknown node is expected not to throw and not to create a server.
		registry.delete("unknown", "bm_pgsql", PgsqlTagKeys.USER);
		assertNull(store.get(Item.create("unknown", 0L)));
	}

	@Test
	void onlyPgsqlDeclaresLeaves() {
		// Only these three leaf names are declared for bm_pgsql, which is why "port" is dropped in
		// EtcdServerStoreTest.
		assertEquals(Set.of("user", "pass", "provided"), TagConfigSchema.leaves("bm_pgsql").keySet());
		assertTrue(TagConfigSchema.keys("web").isEmpty());
	}
}
