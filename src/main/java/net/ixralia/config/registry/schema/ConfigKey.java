package net.ixralia.config.registry.schema;

import java.util.Optional;

/** A typed configuration leaf: its path, type and default. */
public final class ConfigKey<T> {

	/**
	 * GLOBAL is the only scope a key can carry.
	 */
	public enum ConfigScope {
		GLOBAL
	}

	/** Checks a value; an empty result accepts it, otherwise it is the error message. */
	public interface Validator<T> {
		Optional<String> validate(T value);
	}

	private final String path;
	private final String description;
	private final ConfigType type;
	private final T staticDefault;
	private final ConfigScope scope;

	private ConfigKey(String path, String description, ConfigType type, T staticDefault, ConfigScope scope) {
		this.path = path;
		this.description = description;
		this.type = type;
		this.staticDefault = staticDefault;
		this.scope = scope;
	}

	/**
	 * The builder's constructor is private, so this is the only way to make a key.
	 */
	public static Builder builder() {
		return new Builder();
	}

	public String path() {
		return path;
	}

	public ConfigType type() {
		return type;
	}

	/**
	 * This is the static default given to the builder, returned as is.
	 */
	public T effectiveDefault() {
		return staticDefault;
	}

	/** No key declares a validator, so this is always null: any value is accepted. */
	public Validator<T> validator() {
		return null;
	}

	/**
	 * No field is required; any field left unset is null in the built key.
	 */
	public static final class Builder {
		private String path;
		private String description;
		private ConfigType type;
		private Object staticDefault;
		private ConfigScope scope;

		private Builder() {
		}

		public Builder path(String path) {
			this.path = path;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder type(ConfigType type) {
			this.type = type;
			return this;
		}

		/**
		 * This takes any Object; the cast to the key's type happens only in build().
		 */
		public Builder staticDefault(Object staticDefault) {
			this.staticDefault = staticDefault;
			return this;
		}

		public Builder scope(ConfigScope scope) {
			this.scope = scope;
			return this;
		}

		/** The key's type is the one it is assigned to; the default must be of that type. */
		@SuppressWarnings("unchecked")
		public <T> ConfigKey<T> build() {
			return new ConfigKey<>(path, description, type, (T) staticDefault, scope);
		}
	}
}
