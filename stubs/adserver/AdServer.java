/*
 * A stand-in for the SDK's ad server (apps., show. and click.adserver.example),
 * which can't be had here. It is JDK's HttpServer on 127.0.0.1 port 80, which
 * the tests start and stop; stubs/hosts points the server's names at it. It
 * answers from the request's own values and the inventory file beside it, and
 * keeps every request that it saw for the tests to read.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class AdServer {

	public static final int REFRESH_MIN = 10;
	private static final List<String> PATHS = List.of("/connect.php", "/fetchads.php", "/showpng.php", "/click.php");

	private final HttpServer server;
	private final List<String> inventory;
	private final Map<String, List<Map<String, String>>> seen = new HashMap<>();
	private final Set<String> clientIds = new HashSet<>();
	/** How long each answer waits, to play a slow server. */
	public volatile long delayMillis;

	public AdServer() throws IOException {
		inventory = Files.readAllLines(Paths.get("stubs", "adserver", "inventory.txt"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The queries of the requests seen on that path, in their order. */
	public synchronized List<Map<String, String>> requests(String path) {
		return new ArrayList<>(seen.getOrDefault(path, List.of()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		synchronized (this) {
			seen.computeIfAbsent(path, p -> new ArrayList<>()).add(query);
		}
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		int status = 200;
		byte[] body = answer(path, query);
		if (body == null) {
			status = PATHS.contains(path) ? 400 : 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The body of the answer, or null where the request lacks what it needs. */
	private byte[] answer(String path, Map<String, String> query) throws IOException {
		switch (path) {
		case "/connect.php":
			if (!query.keySet().containsAll(List.of("partnerid", "v", "udid", "step", "platform")))
				return null;
			String clientid = "c" + query.get("partnerid") + "-" + (clientIds.size() + 1);
			clientIds.add(clientid);
			return text("clientid=" + clientid + ";refresh_min=" + REFRESH_MIN);
		case "/fetchads.php":
			String get = query.get("get");
			String kind = "text".equals(get) ? "text" : "mweb".equals(get) || "tab".equals(get) ? "image" : null;
			if (kind == null || !clientIds.contains(query.get("clientid"))
					|| !query.keySet().containsAll(List.of("partnerid", "v", "mads", "imgsize")))
				return null;
			return text(inventory.stream().filter(line -> line.startsWith(kind + "\t"))
					.map(line -> line.substring(kind.length() + 1)).collect(Collectors.joining("\n")));
		case "/showpng.php":
			String[] size = query.getOrDefault("imgsize", "").split("x");
			if (query.get("cid") == null || size.length != 2 || !size[0].matches("\\d+") || !size[1].matches("\\d+"))
				return null;
			BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(query.get("cid").hashCode() & 0xffffff));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		case "/click.php":
			return query.containsKey("cid") ? new byte[0] : null;
		default:
			return null;
		}
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
