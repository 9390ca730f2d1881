package net.ixralia.server.repository;

import java.sql.SQLException;

import net.ixralia.core.container.model.Item;
import net.ixralia.server.api.Server;

/** Stores the servers of the topology. */
public interface IServerStore {

	/**
	 * Storage failures surface as SQLException.
	 */
	void create(Item item, Server value) throws SQLException;

	void update(Item item, Server value) throws SQLException;

	/** The server of {@code item}, null when there is none. */
	Server get(Item item) throws SQLException;
}
