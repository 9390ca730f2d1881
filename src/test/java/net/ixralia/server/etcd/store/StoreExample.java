/*
 * Runs one server through a whole lifecycle on a live etcd and prints each state. It creates the
 * server, writes a bm_pgsql leaf through the registry, reads leaves back, renames the server and
 * deletes it. The registry writes through the same store, so every read goes back to etcd.
 */
package net.ixralia.server.etcd.store;

import io.etcd.jetcd.Client;

import java.util.List;
import java.util.Map;

import net.ixralia.core.container.model.Item;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.server.api.Server;
import net.ixralia.server.api.TagConfiguration;
import net.ixralia.server.etcd.store.tagconfig.PgsqlTagKeys;
import net.ixralia.server.etcd.store.tagconfig.TopologyTagConfigRegistry;

/**
 * The store and the tag configuration registry used as a caller bundle uses them, on a jetcd
 * Client it builds itself. The only argument is the etcd endpoint.
 */
public final class StoreExample {

	public static void main(String[] args) throws Exception {
		try (Client client = Client.builder().endpoints(args[0]).build()) {
			EtcdServerStore store = new EtcdServerStore(client);
			TopologyTagConfigRegistry registry = new TopologyTagConfigRegistry(store);
			Item item = Item.create("example", 0L);

			Server server = new Server();
			server.fqdn = "db.example.org";
			server.name = "db";
			server.tags = List.of("bm_pgsql");
			// No tagConfigurations are set here; the bm_pgsql leaf is added afterwards through the
			// registry.
			store.create(item, server);
			System.out.println("created: " + describe(store.get(item)));

			registry.set(item.uid, "bm_pgsql", PgsqlTagKeys.USER, "admin");
			// registry.get reads from the ItemValue it is given, so the server is read again after
			// set to see the new leaf.
			ItemValue<Server> node = ItemValue.create(item.uid, store.get(item));
			System.out.println("bm_pgsql user: " + registry.get(node, "bm_pgsql", PgsqlTagKeys.USER));
			// PROVIDED was never set, so this prints the key's default.
			System.out.println("bm_pgsql provided: " + registry.get(node, "bm_pgsql", PgsqlTagKeys.PROVIDED));

			// Read back rather than reusing server: update replaces the stored leaves, so the
			// object from before set would erase user.
			Server updated = store.get(item);
			updated.name = "db-primary";
			store.update(item, updated);
			System.out.println("updated: " + describe(store.get(item)));

			store.delete(item);
			System.out.println("deleted: get gives " + store.get(item) + ", exists " + store.exists(item));
		}
	}

	private static String describe(Server server) {
		// Null when no bm_pgsql leaves are stored, shown as an empty map.
		TagConfiguration pgsql = server.tagConfigurations.get("bm_pgsql");
		return server.fqdn + ", name " + server.name + ", tags " + server.tags + ", bm_pgsql "
				+ (pgsql == null ? Map.of() : pgsql.values);
	}
}
