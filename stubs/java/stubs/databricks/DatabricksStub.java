// Stand-in for the Databricks workspace REST API as DatabricksApi calls it: workspace get-status and list, Unity Catalog
// catalogs and tables, jobs list (expand_tasks, paged by limit and page_token) and get, job runs list (completed_only,
// newest first, limit) and clusters get. Workspace objects, jobs, runs and clusters come from the made-up workspace in
// workspace.json; catalogs and tables come from the H2 databases of DatabricksStubDriver (workspace.sql). Every call
// must carry "Authorization: Bearer <token of workspace.json>". Point the collector at it with
// --server http://127.0.0.1:PORT.
package stubs.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

public class DatabricksStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Databricks stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        JsonNode data;
        try (InputStream in = DatabricksStub.class.getResourceAsStream("workspace.json")) {
            data = MAPPER.readTree(in);
        }
        try {
            // loads the catalogs, and registers the JDBC stand-in in this JVM
            DatabricksStubDriver.catalogs();
        } catch (SQLException e) {
            throw new IOException(e);
        }
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                if (!("Bearer " + data.get("token").asText()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, error("UNAUTHENTICATED", "Invalid access token."));
                } else {
                    handle(exchange, data);
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JsonNode data) throws IOException, SQLException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/api/2.0/workspace/get-status") || path.equals("/api/2.0/workspace/list")) {
            String folder = query.getOrDefault("path", "/");
            var found = folder.equals("/") ? MAPPER.createObjectNode().put("object_type", "DIRECTORY").put("path", "/").put("object_id", 0)
                    : find(data.get("workspace"), "path", folder);
            if (found == null) {
                send(exchange, 404, error("RESOURCE_DOES_NOT_EXIST", "Path (" + folder + ") doesn't exist."));
            } else if (path.endsWith("get-status")) {
                send(exchange, 200, found);
            } else {
                // An empty folder gives {}, without "objects".
                var reply = MAPPER.createObjectNode();
                String prefix = folder.endsWith("/") ? folder : folder + "/";
                data.get("workspace").forEach(o -> {
                    String p = o.get("path").asText();
                    if (p.startsWith(prefix) && p.indexOf('/', prefix.length()) < 0) {
                        reply.withArray("objects").add(o);
                    }
                });
                send(exchange, 200, reply);
            }
        } else if (path.startsWith("/api/2.1/unity-catalog/catalogs/")) {
            String catalog = path.substring("/api/2.1/unity-catalog/catalogs/".length());
            if (DatabricksStubDriver.catalogs().contains(catalog)) {
                // Every known catalog is reported with only its name and a fixed MANAGED_CATALOG
                // type. Unity Catalog also returns fields such as owner, created_at and
                // metastore_id, and other types such as foreign or Delta Sharing catalogs.
                send(exchange, 200, MAPPER.createObjectNode().put("name", catalog).put("catalog_type", "MANAGED_CATALOG"));
            } else {
                send(exchange, 404, error("CATALOG_DOES_NOT_EXIST", "Catalog '" + catalog + "' does not exist."));
            }
        } else if (path.startsWith("/api/2.1/unity-catalog/tables/")) {
            String fullName = path.substring("/api/2.1/unity-catalog/tables/".length());
            JsonNode table = table(fullName.split("\\."));
            if (table == null) {
                send(exchange, 404, error("TABLE_DOES_NOT_EXIST", "Table '" + fullName + "' does not exist."));
            } else {
                send(exchange, 200, table);
            }
        } else if (path.equals("/api/2.1/jobs/list")) {
            // The page token here is the decimal offset of the next job, whereas Databricks issues
            // opaque token strings. A token this stub did not produce cannot be parsed as a
            // number.
            int offset = Integer.parseInt(query.getOrDefault("page_token", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            var jobs = data.get("jobs");
            var reply = MAPPER.createObjectNode();
            for (int i = offset; i < Math.min(offset + limit, jobs.size()); i++) {
                var job = jobs.get(i).deepCopy();
                if (!"true".equals(query.get("expand_tasks"))) {
                    ((ObjectNode) job.get("settings")).remove(List.of("tasks", "job_clusters"));
                }
                reply.withArray("jobs").add(job);
            }
            reply.put("has_more", offset + limit < jobs.size());
            if (offset + limit < jobs.size()) {
                reply.put("next_page_token", String.valueOf(offset + limit));
            }
            send(exchange, 200, reply);
        } else if (path.equals("/api/2.1/jobs/get")) {
            var job = find(data.get("jobs"), "job_id", query.get("job_id"));
            send(exchange, job == null ? 400 : 200, job == null ? error("INVALID_PARAMETER_VALUE", "Job " + query.get("job_id") + " does not exist.") : job);
        } else if (path.equals("/api/2.1/jobs/runs/list")) {
            List<JsonNode> runs = new ArrayList<>();
            data.get("runs").forEach(run -> {
                if ((!query.containsKey("job_id") || run.get("job_id").asText().equals(query.get("job_id")))
                        && (!"true".equals(query.get("completed_only")) || run.get("end_time").asLong() > 0)) {
                    runs.add(run);
                }
            });
            runs.sort(Comparator.comparing((JsonNode run) -> run.get("start_time").asLong()).reversed());
            int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
            var reply = MAPPER.createObjectNode();
            if (!runs.isEmpty()) {
                reply.set("runs", MAPPER.valueToTree(runs.subList(0, Math.min(limit, runs.size()))));
            }
            send(exchange, 200, reply.put("has_more", runs.size() > limit));
        } else if (path.equals("/api/2.0/clusters/get")) {
            var cluster = find(data.get("clusters"), "cluster_id", query.get("cluster_id"));
            send(exchange, cluster == null ? 400 : 200, cluster == null
                    ? error("INVALID_PARAMETER_VALUE", "Cluster " + query.get("cluster_id") + " does not exist") : cluster);
        } else {
            send(exchange, 404, error("ENDPOINT_NOT_FOUND", "No API found for '" + path + "'"));
        }
    }

    /** A Unity Catalog table read from the catalog's H2 database; null when there is none. */
    private static JsonNode table(String[] name) throws SQLException {
        if (name.length != 3 || !DatabricksStubDriver.catalogs().contains(name[0])) {
            return null;
        }
        try (Connection conn = DatabricksStubDriver.open(name[0])) {
            var tables = DatabricksStubDriver.query(conn, "SELECT table_type, remarks FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                    name[1], name[2]);
            if (tables.isEmpty()) {
                return null;
            }
            // A table that is not a view is always reported as MANAGED, although Unity Catalog
            // also returns EXTERNAL and other table types.
            var table = MAPPER.createObjectNode().put("name", name[2]).put("catalog_name", name[0]).put("schema_name", name[1])
                    .put("full_name", String.join(".", name)).put("table_type", "VIEW".equals(tables.get(0)[0]) ? "VIEW" : "MANAGED")
                    .put("comment", tables.get(0)[1]);
            ArrayNode columns = table.putArray("columns");
            for (String[] c : DatabricksStubDriver.query(conn, "SELECT column_name, data_type, numeric_precision, numeric_scale, is_nullable, remarks,"
                    + " ordinal_position FROM information_schema.columns WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", name[1], name[2])) {
                String type = DatabricksStubDriver.databricksType(c[1], c[2] == null ? 0 : Integer.parseInt(c[2]), c[3] == null ? 0 : Integer.parseInt(c[3]));
                // Columns carry only these fields, whereas Unity Catalog also returns type_json,
                // type_precision and type_scale, among others.
                columns.addObject().put("name", c[0]).put("type_text", type).put("type_name", type.replaceAll("\\(.*", "").toUpperCase())
                        .put("position", Integer.parseInt(c[6]) - 1).put("nullable", "YES".equals(c[4])).put("comment", c[5]);
            }
            return table;
        }
    }

    private static JsonNode find(JsonNode items, String field, String value) {
        return StreamSupport.stream(items.spliterator(), false).filter(i -> i.path(field).asText().equals(value)).findFirst().orElse(null);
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

    private static ObjectNode error(String code, String message) {
        return MAPPER.createObjectNode().put("error_code", code).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
