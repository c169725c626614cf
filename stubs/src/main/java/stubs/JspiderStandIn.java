/*
 * Stand-in for a jspider server: answers GET /<context>/version on 127.0.0.1 with the version text
 * it was started with, and 404 to anything else.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class JspiderStandIn implements AutoCloseable {

	private final HttpServer server;

	public JspiderStandIn(String context, String version) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = "GET".equals(exchange.getRequestMethod())
					&& exchange.getRequestURI().getPath().equals("/" + context + "/version");
			byte[] body = (found ? version : "Not found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
