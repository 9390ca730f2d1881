package net.ixralia.server.etcd.store.tagconfig;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigType;

/**
 * The closed list of leaves under the {@code bm_pgsql} tag sub-tree, one typed
 * {@link ConfigKey} per leaf. {@code provided} defaults to {@code false}.
 */
public final class PgsqlTagKeys {

	/**
	 * Not instantiable. Each path below is the etcd leaf name under the bm_pgsql tag; renaming one
	 * makes reads skip values already stored under the old name.
	 */
	private PgsqlTagKeys() {
	}

	/** Connection user for this PostgreSQL instance. */
	public static final ConfigKey<String> USER = ConfigKey.builder()
			.path("user")
			.description("Connection user for this PostgreSQL instance")
			.type(ConfigType.STRING)
			.staticDefault("")
			.scope(ConfigKey.ConfigScope.GLOBAL)
			.build();

	/** Connection secret for this PostgreSQL instance. */
	public static final ConfigKey<String> PASS = ConfigKey.builder()
			.path("pass")
			.description("Connection secret for this PostgreSQL instance")
			.type(ConfigType.CREDENTIAL)
			.staticDefault("not-set://")
			.scope(ConfigKey.ConfigScope.GLOBAL)
			.build();

	/**
	 * Whether this PostgreSQL service is provided from outside the installation.
	 * Defaults to {@code false}.
	 */
	public static final ConfigKey<Boolean> PROVIDED = ConfigKey.builder()
			.path("provided")
			.description("Whether this PostgreSQL service is provided from outside the installation")
			.type(ConfigType.BOOLEAN)
			.staticDefault(false)
			.scope(ConfigKey.ConfigScope.GLOBAL)
			.build();
}
