package net.ixralia.server.api;

/** The known server tags; each constant's name is its tag string. */
public enum TagDescriptor {
	/**
	 * The lower-case name is the tag string itself; renaming the constant changes the tag it
	 * matches.
	 */
	bm_pgsql;

	/** The descriptor of {@code tag}, null for an unknown tag. */
	public static TagDescriptor fromTag(String tag) {
		for (TagDescriptor descriptor : values()) {
			if (descriptor.name().equals(tag)) {
				return descriptor;
			}
		}
		return null;
	}
}
