package net.ixralia.server.api;

import java.util.List;
import java.util.Map;

/** A server of the topology: its address, names, tags and per-tag configuration. */
public class Server {

	/**
	 * Public fields with no defaults; tags and tagConfigurations may be null.
	 */
	public String ip;
	public String fqdn;
	public String name;
	public List<String> tags;
	/**
	 * The keys are tag strings such as "bm_pgsql".
	 */
	public Map<String, TagConfiguration> tagConfigurations;
}
