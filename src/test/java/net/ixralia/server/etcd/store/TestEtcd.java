/*
 * Starts one etcd process for the whole JVM on loopback ports and a temporary data directory, and
 * hands its client URL to every test class. The first call starts etcd and polls its health
 * endpoint. Later calls return the cached URL. A shutdown hook stops the process and deletes the
 * data directory.
 */
package net.ixralia.server.etcd.store;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts Debian's etcd on loopback, on free ports and a temporary data dir, once for the test
 * run; it is stopped when the JVM exits. A missing etcd fails the tests.
 */
public final class TestEtcd {

	/**
	 * Null until etcd has answered healthy; synchronized on endpoint() keeps concurrent first
	 * calls from starting two processes.
	 */
	private static String endpoint;

	private TestEtcd() {
	}

	public static synchronized String endpoint() throws Exception {
		if (endpoint != null) {
			return endpoint;
		}
		String client = "http://127.0.0.1:" + freePort();
		String peer = "http://127.0.0.1:" + freePort();
		Path dataDir = Files.createTempDirectory("etcd-test");
		// A single-member cluster: the initial cluster lists only this member, named default, at
		// its peer URL.
		ProcessBuilder builder = new ProcessBuilder("etcd", "--data-dir", dataDir.toString(), "--listen-client-urls",
				client, "--advertise-client-urls", client, "--listen-peer-urls", peer, "--initial-advertise-peer-urls",
				peer, "--initial-cluster", "default=" + peer);
		builder.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
		builder.redirectErrorStream(true).redirectOutput(new File("target/etcd-test.log"));
		Process etcd = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			etcd.destroy();
			try (var paths = Files.walk(dataDir)) {
				etcd.waitFor();
				// Sorting paths in descending order puts a/b before a, so files are deleted before
				// the directories holding them.
				paths.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
			} catch (IOException | InterruptedException e) {
				// the temporary data dir is left behind
			}
		}));
		HttpRequest health = HttpRequest.newBuilder(URI.create(client + "/health")).build();
		// At most 100 tries 200 ms apart, about 20 seconds. Polling stops early if the process
		// exits.
		for (int attempt = 0; attempt < 100 && etcd.isAlive(); attempt++) {
			try {
				// Any body containing "true" is taken as healthy; a refused connection means etcd
				// is still starting.
				if (HttpClient.newHttpClient().send(health, HttpResponse.BodyHandlers.ofString()).body()
						.contains("true")) {
					endpoint = client;
					return endpoint;
				}
			} catch (IOException e) {
				// not listening yet
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("etcd did not start, see target/etcd-test.log");
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket is closed before returning, so the
		// port is free but not held for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
