/*
 * Makes sure the etcd name resolvers are loaded when the OSGi bundle starts; stopping the bundle
 * does nothing.
 */
package net.ixralia.server.etcd.store;

import net.ixralia.lib.etcd.NameResolvers;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		NameResolvers.ensureLoaded();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
