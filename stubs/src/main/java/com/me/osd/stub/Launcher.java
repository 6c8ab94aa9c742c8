// Host stand-in for the server start: opens H2, loads the schema and seed data, and serves the project's Jersey resources under /emsapi on 127.0.0.1.
package com.me.osd.stub;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class Launcher {

	private static Server server;

	public static void main(String[] args) throws Exception {
		int port = start(Integer.parseInt(StubSettings.get("osd.port", "8080")));
		Logger.getLogger("OSDLogger").info("Serving http://127.0.0.1:" + port + "/emsapi");
		server.join();
	}

	/** Starts on the port (0 = any free port) with a fresh in-memory database, or the file of setting osd.db.file; returns the bound port. */
	public static synchronized int start(int port) throws Exception {
		stop();
		String dbFile = StubSettings.get("osd.db.file", "");
		boolean newDatabase = dbFile.isEmpty() || !new File(dbFile + ".mv.db").exists();
		String url = dbFile.isEmpty() ? "jdbc:h2:mem:osd-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"
				: "jdbc:h2:file:" + new File(dbFile).getAbsolutePath();
		RelationalAPI.getInstance().init(url);
		if (newDatabase) {
			for (String script : new String[] { "schema.sql", "host-schema.sql", "seed.sql", "host-seed.sql" }) {
				RelationalAPI.getInstance().runScript(readResource(script));
			}
		}

		ResourceConfig config = new ResourceConfig().packages("com.me.osd").register(JacksonFeature.class);
		ServletHolder jersey = new ServletHolder(new ServletContainer(config));
		jersey.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addServlet(jersey, "/emsapi/*");

		Server started = new Server(new InetSocketAddress("127.0.0.1", port));
		started.setHandler(context);
		started.start();
		server = started;
		return ((ServerConnector) started.getConnectors()[0]).getLocalPort();
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
			RelationalAPI.getInstance().shutdown();
		}
	}

	private static String readResource(String name) throws IOException {
		try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("Missing resource " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
