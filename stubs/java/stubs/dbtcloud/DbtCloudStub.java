// Stand-in for the dbt Cloud REST API (v2 and v3) as DbtCloudApi calls it: accounts, projects,
// environments, jobs and runs (filtered by any field, ordered by order_by, paged by offset/limit),
// a run's artifact list and its artifacts. It answers from the made-up account in account.json and
// the small dbt project under artifacts/. Every call must carry "Authorization: Token demo-token"
// (or Bearer). Point the collector at it with --dbt-cloud-host http://127.0.0.1:PORT.
package stubs.dbtcloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

public class DbtCloudStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("dbt Cloud stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        JsonNode data;
        try (InputStream in = DbtCloudStub.class.getResourceAsStream("account.json")) {
            data = MAPPER.readTree(in);
        }
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                handle(exchange, data);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JsonNode data) throws IOException {
        var token = data.get("token").asText();
        var auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.equals("Token " + token) && !auth.equals("Bearer " + token)) {
            send(exchange, 401, error(401, "Invalid token."));
            return;
        }
        // /api/{v2|v3}/accounts/[{account}/[{collection}/[{id}/[artifacts/[{name}]]]]]
        var path = exchange.getRequestURI().getPath().split("/");
        var account = data.get("account");
        // The version segment path[2] is never read, so /api/v2/, /api/v3/ or any other version
        // string reaches the same handlers and data, whereas dbt Cloud's v2 and v3 APIs each serve
        // their own set of endpoints.
        if (!"accounts".equals(path[3])) {
            send(exchange, 404, error(404, "Not found."));
        } else if (path.length == 4) {
            send(exchange, 200, wrap(MAPPER.createArrayNode().add(account)));
        } else if (!path[4].equals(account.get("id").asText())) {
            send(exchange, 404, error(404, "Account " + path[4] + " not found."));
        } else if (path.length == 5) {
            send(exchange, 200, wrap(account));
        } else if (!List.of("projects", "environments", "jobs", "runs").contains(path[5])) {
            send(exchange, 404, error(404, "Not found."));
        } else if (path.length == 6) {
            send(exchange, 200, list(data.get(path[5]), query(exchange)));
        } else {
            var item = StreamSupport.stream(data.get(path[5]).spliterator(), false)
                    .filter(i -> i.get("id").asText().equals(path[6])).findFirst().orElse(null);
            if (item == null) {
                send(exchange, 404, error(404, path[5] + " " + path[6] + " not found."));
            } else if (path.length == 7) {
                send(exchange, 200, wrap(item));
            } else if (!"artifacts".equals(path[7]) || !item.has("artifacts")) {
                send(exchange, 404, error(404, "Not found."));
            } else if (path.length == 8) {
                send(exchange, 200, wrap(item.get("artifacts")));
            } else if (!StreamSupport.stream(item.get("artifacts").spliterator(), false).anyMatch(a -> a.asText().equals(path[8]))) {
                send(exchange, 404, error(404, "Artifact " + path[8] + " not found for run " + path[6] + "."));
            } else {
                // Every run that lists a name gets the same file from the artifacts/ resource
                // folder, so two runs give identical artifacts, whereas dbt Cloud returns the
                // files each run produced.
                try (InputStream in = DbtCloudStub.class.getResourceAsStream("artifacts/" + path[8])) {
                    send(exchange, 200, MAPPER.readTree(in));
                }
            }
        }
    }

    /** Items whose fields equal every query parameter but offset, limit and order_by, ordered and paged. */
    private static JsonNode list(JsonNode items, Map<String, String> query) {
        List<JsonNode> matches = new ArrayList<>();
        items.forEach(item -> {
            if (query.entrySet().stream().filter(e -> !List.of("offset", "limit", "order_by").contains(e.getKey()))
                    .allMatch(e -> item.path(e.getKey()).asText().equals(e.getValue()))) {
                matches.add(item);
            }
        });
        var orderBy = query.get("order_by");
        if (orderBy != null) {
            Comparator<JsonNode> order = Comparator.comparing(item -> item.path(orderBy.replace("-", "")).asText());
            matches.sort(orderBy.startsWith("-") ? order.reversed() : order);
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        var page = matches.subList(Math.min(offset, matches.size()), Math.min(offset + limit, matches.size()));
        var reply = wrap(MAPPER.valueToTree(page));
        // Only count and total_count go into extra here, whereas dbt Cloud's list replies also
        // report the applied filters and order_by under extra.
        reply.putObject("extra").putObject("pagination").put("count", page.size()).put("total_count", matches.size());
        return reply;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        var raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (var pair : raw.split("&")) {
                var kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static ObjectNode wrap(JsonNode data) {
        var reply = MAPPER.createObjectNode();
        reply.putObject("status").put("code", 200).put("is_success", true);
        reply.set("data", data);
        return reply;
    }

    private static ObjectNode error(int code, String message) {
        var reply = MAPPER.createObjectNode();
        reply.putObject("status").put("code", code).put("is_success", false).put("user_message", message);
        reply.putNull("data");
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
