/*
 * Checks that the packaged bundle resolves and starts inside an embedded Felix framework with no
 * other bundles installed. The jar is read from the build's target directory, so the package must
 * be built before this test runs.
 */
package net.ixralia.server.etcd.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/** Installs the packaged bundle in an embedded Felix framework and starts it. */
class BundleStartIT {

	@Test
	void bundleStartsInABareFramework() throws Exception {
		File jar = new File("target/net.ixralia.server.etcd.store-1.0.0.jar");
		Path cache = Files.createTempDirectory("felix-cache");
		// The storage-clean setting empties the fresh temporary cache when the framework first
		// initialises, so no bundle state is carried over from an earlier run.
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, cache.toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		felix.start();
		try {
			Bundle bundle = felix.getBundleContext().installBundle(jar.toURI().toString());
			bundle.start();
			// ACTIVE is reached only if the bundle resolved and its start completed without an
			// exception.
			assertEquals(Bundle.ACTIVE, bundle.getState());
		} finally {
			felix.stop();
			// Waits at most ten seconds for the framework to stop, so a hung shutdown cannot block
			// the build.
			felix.waitForStop(10_000);
		}
	}
}
