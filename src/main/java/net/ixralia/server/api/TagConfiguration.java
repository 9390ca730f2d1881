package net.ixralia.server.api;

import java.util.HashMap;
import java.util.Map;

/** The configuration leaves of one tag of a server, leaf name to stored value. */
public class TagConfiguration {

	/**
	 * This starts as an empty map, so values is never null on a fresh instance.
	 */
	public Map<String, String> values = new HashMap<>();
}
