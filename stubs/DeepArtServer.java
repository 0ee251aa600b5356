/*
 * Stand-in for the DeepArt server, which can't be reached here: a small HTTP server on the JDK's
 * com.sun.net.httpserver. GET /styles answers its catalogue (a style a line: "id image name"),
 * GET /auth the API version it speaks, and POST /api/post stores the multipart input_image
 * part's bytes in its output folder and answers with the stored file's name. It does no style
 * transfer.
 *
 * Alone, from the project's root: java stubs/DeepArtServer.java [port]
 * (-Ddeepart.apiVersion sets the version it speaks; it serves stubs/styles.txt)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DeepArtServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    /** The API version that GET /auth answers; by default the app's R.string.API_VERSION. */
    public volatile String apiVersion = System.getProperty("deepart.apiVersion", "1");

    private final HttpServer server;
    private final Path output;
    private final AtomicInteger uploads = new AtomicInteger();

    public DeepArtServer(int port, Path styles, Path output) throws IOException {
        this.output = Files.createDirectories(output);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/styles", exchange -> answer(exchange, 200, Files.readString(styles)));
        server.createContext("/auth", exchange -> answer(exchange, 200, apiVersion));
        server.createContext("/api/post", this::post);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path output = Files.createTempDirectory("deepart-output");
        DeepArtServer server = new DeepArtServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get("stubs/styles.txt"), output);
        System.out.println("DeepArt stand-in on http://localhost:" + server.getPort() + "/, uploads in " + output);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void post(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = parts(exchange);
        byte[] image = parts.get("input_image");
        byte[] style = parts.get("style");
        if (image == null) {
            answer(exchange, 400, "no input_image");
        } else if (style == null || style.length == 0) {
            answer(exchange, 400, "no style");
        } else {
            String name = uploads.incrementAndGet() + "_" + new String(style, UTF_8);
            Files.write(output.resolve(name), image);
            answer(exchange, 200, name);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!boundary.find()) {
            return parts;
        }
        // ISO-8859-1 keeps each byte as one char, so binary parts come back whole
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                // the part ends with the line break before the next boundary
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
            }
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
