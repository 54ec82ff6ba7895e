// Stand-in for the catalog API host that world.data.catalog.api.CatalogApi talks to (dataset check,
// catalog download, catalog and log upload). Base URL: http://localhost:PORT/v0 (the --api-host value).
package stubs.catalogapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CatalogApiStub {
    public static final String BASE_PATH = "/v0";

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Catalog API stand-in at http://localhost:" + server.getAddress().getPort() + BASE_PATH);
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        Set<String> datasets = ConcurrentHashMap.newKeySet();
        try (var in = new BufferedReader(new InputStreamReader(
                CatalogApiStub.class.getResourceAsStream("datasets.txt"), StandardCharsets.UTF_8))) {
            datasets.addAll(in.lines().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toSet()));
        }
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH + "/", exchange -> {
            try (exchange) {
                handle(exchange, datasets, files);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Set<String> datasets, Map<String, byte[]> files) throws IOException {
        var auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-blank bearer token is accepted here, whereas the catalog API itself answers 401
        // to a token it did not issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        // datasets/{owner}/{id}, file_download/{owner}/{id}/{file}, uploads/{owner}/{id}/files/{file}
        var p = exchange.getRequestURI().getPath().substring(BASE_PATH.length() + 1).split("/");
        var method = exchange.getRequestMethod();
        if (method.equals("GET") && p.length == 3 && p[0].equals("datasets")) {
            exchange.sendResponseHeaders(datasets.contains(p[1] + "/" + p[2]) ? 200 : 404, -1);
        } else if (method.equals("GET") && p.length == 4 && p[0].equals("file_download")) {
            var body = files.get(p[1] + "/" + p[2] + "/" + p[3]);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } else if (method.equals("PUT") && p.length == 5 && p[0].equals("uploads") && p[3].equals("files")
                && datasets.contains(p[1] + "/" + p[2])) {
            files.put(p[1] + "/" + p[2] + "/" + p[4], exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
