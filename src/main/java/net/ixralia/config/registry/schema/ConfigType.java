package net.ixralia.config.registry.schema;

/** The type of a configuration value, and how it is stored as a string. */
public enum ConfigType {
	/**
	 * Each value is stored as a string; only BOOLEAN parses to a non-string.
	 */
	STRING, CREDENTIAL, BOOLEAN;

	/** The typed value of a stored string: a Boolean for BOOLEAN, the string itself otherwise. */
	public Object parse(String raw) {
		// Boolean.valueOf is true only for "true" in any case; any other string, null included,
		// gives false.
		return this == BOOLEAN ? Boolean.valueOf(raw) : raw;
	}

	/** The stored string of a typed value. */
	public String serialize(Object value) {
		// A null value is stored as the string "null".
		return String.valueOf(value);
	}
}
