/*
 * Stand-in del server web dei documenti, su localhost: GET /<nome> serve il file <nome> della
 * cartella dei documenti con Content-Disposition e lunghezza; POST /upload riceve il file firmato
 * (multipart) e lo salva con il suo nome nella cartella dei caricamenti, stampando il cookie.
 * Ogni altro percorso risponde 404.
 * Uso: DocumentServer porta cartellaDocumenti cartellaCaricamenti
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocumentServer {

	public static HttpServer start(int port, Path documents, Path uploads) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, documents, uploads);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, Path documents, Path uploads) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			Path file = documents.resolve(path.substring(1)).normalize();
			if (!file.startsWith(documents) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			System.out.println("[server] GET " + path + ", cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + file.getFileName());
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		} else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/upload")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			// ISO-8859-1: un carattere per byte, gli indici valgono anche sui byte
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int nameStart = text.indexOf("filename=\"") + 10;
			String name = Paths.get(text.substring(nameStart, text.indexOf('"', nameStart))).getFileName().toString();
			int dataStart = text.indexOf("\r\n\r\n", nameStart) + 4;
			int dataEnd = text.indexOf("\r\n" + delimiter, dataStart);
			Files.createDirectories(uploads);
			Files.write(uploads.resolve(name), Arrays.copyOfRange(body, dataStart, dataEnd));
			System.out.println("[server] caricato " + name + " (" + (dataEnd - dataStart) + " byte), cookie: "
					+ exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath(), Paths.get(args[2]).toAbsolutePath());
		System.out.println("[server] in ascolto su http://localhost:" + args[0] + "/");
	}
}
