// Stand-in for the online product lookup service, which can't be had here: answers from products.tsv.
package lookup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /?barcode=...[&source=...] answers 200 with the barcode's line of products.tsv
 * ("barcode TAB product name TAB description"), or 404 when the barcode is not there.
 * The source is accepted and not used: this stand-in has one source.
 * Start it from the project folder: java -cp target/classes lookup.ProductLookupServer PORT
 */
public final class ProductLookupServer {

	/** The data file, relative to the project folder. */
	public static final String DATA_FILE = "stubs/lookup/products.tsv";

	private ProductLookupServer() {
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port (read it from getAddress()).
	 */
	public static HttpServer start(int port) throws IOException {
		final Map<String, String> products = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				products.put(line.substring(0, line.indexOf('\t')), line);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String barcode = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("barcode=")) {
					barcode = URLDecoder.decode(pair.substring(8), "UTF-8");
				}
			}
			String line = products.get(barcode);
			byte[] body = (line == null ? "not found" : line).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(line == null ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Product lookup at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
