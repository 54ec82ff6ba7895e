// Stand-in for a SQL Server Reporting Services / Power BI Report Server REST API v2.0 host, as
// SSRSRestApi calls it. Base URL: http://127.0.0.1:PORT/reports/api/v2.0 with Basic authentication
// (user and password from server.json). Paths match case-insensitively; lists honour $top, $skip
// and $filter=Path eq '...'; items marked Forbidden answer 403.
package stubs.ssrs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SsrsStub {
    public static final String BASE_PATH = "/reports/api/v2.0";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> INTERNAL = List.of("Policies", "DataSources", "SharedDataSets", "Queries", "DataSource");
    private static final Map<String, String> COLLECTIONS = Map.of("folders", "Folder", "reports", "Report",
            "linkedreports", "LinkedReport", "datasources", "DataSource", "datasets", "DataSet", "kpis", "Kpi",
            "powerbireports", "PowerBIReport", "excelworkbooks", "ExcelWorkbook");
    private static final Pattern PATH_FILTER = Pattern.compile("Path eq '(.*)'");

    private final JsonNode server;
    private final Map<String, ObjectNode> items = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SSRS stand-in at http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH);
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        // Without it the JDK server's separate header and body writes wait on delayed ACKs.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        var stub = new SsrsStub(MAPPER.readTree(SsrsStub.class.getResource("server.json")));
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private SsrsStub(JsonNode server) {
        this.server = server;
        server.get("Items").forEach(item -> items.put(item.get("Id").asText().toLowerCase(), (ObjectNode) item));
        items.values().forEach(item -> item.put("Path", path(item)));
    }

    private String path(JsonNode item) {
        var parent = items.get(item.path("ParentFolderId").asText().toLowerCase());
        if (parent == null) {
            return "/";
        }
        var parentPath = path(parent);
        return (parentPath.equals("/") ? "" : parentPath) + "/" + item.get("Name").asText();
    }

    private void handle(HttpExchange exchange) throws IOException {
        var expected = server.get("User").asText() + ":" + server.get("Password").asText();
        var auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")
                || !expected.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SSRS stand-in\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        var path = exchange.getRequestURI().getPath().toLowerCase();
        if (!path.startsWith(BASE_PATH)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        var p = path.substring(BASE_PATH.length()).replaceFirst("^/", "").split("/");
        var query = query(exchange.getRequestURI().getRawQuery());
        var type = COLLECTIONS.get(p[0]);
        var item = p.length > 1 ? items.get(p[1]) : null;
        if (item != null && item.path("Forbidden").asBoolean()) {
            exchange.sendResponseHeaders(403, -1);
        } else if (p.length > 1 && (type == null || item == null || !type.equals(item.get("Type").asText()))) {
            exchange.sendResponseHeaders(404, -1);
        } else if (p.length == 1 && p[0].equals("system")) {
            // Only ReportServerAbsoluteUrl is returned here, while the real SSRS System resource
            // also carries other properties, such as the product name and version.
            send(exchange, MAPPER.createObjectNode().put("ReportServerAbsoluteUrl", server.get("ReportServerAbsoluteUrl").asText()));
        } else if (p.length == 1 && type != null) {
            var matches = new ArrayList<JsonNode>();
            // Only the exact form Path eq '...' is understood: any other $filter fails matches()
            // in the next step and so selects no item at all, whereas the real API evaluates
            // general OData filter expressions.
            var filter = query.containsKey("$filter") ? PATH_FILTER.matcher(query.get("$filter")) : null;
            items.values().stream()
                    .filter(i -> type.equals(i.get("Type").asText()) && !i.path("Forbidden").asBoolean())
                    .filter(i -> filter == null || filter.matches() && filter.group(1).equals(i.get("Path").asText()))
                    .forEach(i -> matches.add(render(i)));
            int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
            int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(matches.size())));
            send(exchange, values(matches.subList(Math.min(skip, matches.size()), Math.min(skip + top, matches.size()))));
        } else if (p.length == 2) {
            send(exchange, render(item));
        } else if (p.length == 3 && p[2].equals("policies")) {
            send(exchange, MAPPER.createObjectNode().set("Policies", policies(item)));
        } else if (p.length == 3 && p[2].equals("datasources") && item.has("DataSources")) {
            var dataSources = new ArrayList<JsonNode>();
            item.get("DataSources").forEach(ds -> dataSources.add(dataSource(item, ds)));
            send(exchange, values(dataSources));
        } else if (p.length == 3 && p[2].equals("datasources") && item.has("DataSource")) {
            send(exchange, values(List.of(dataSource(item, item.get("DataSource")))));
        } else if (p.length == 3 && p[2].equals("shareddatasets")) {
            var datasets = new ArrayList<JsonNode>();
            item.path("SharedDataSets").forEach(ds -> datasets.add(MAPPER.createObjectNode()
                    .put("Id", ds.get("Ref").asText()).put("Name", ds.get("Name").asText())));
            send(exchange, values(datasets));
        } else if (p.length == 4 && p[2].equals("content") && p[3].equals("$value")) {
            // The body is a generated definition with one DataSet per entry in Queries and per
            // shared dataset, each command being SELECT 1, not the report's stored definition that
            // the real content endpoint returns.
            var body = rdl(item).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** The item as the API shows it: without the stand-in's own fields, with the computed ones. */
    private ObjectNode render(ObjectNode item) {
        var ret = item.deepCopy();
        ret.remove(INTERNAL);
        ret.put("@odata.context", BASE_PATH + "/$metadata#CatalogItems/$entity");
        if (!ret.has("ModifiedBy")) {
            ret.put("ModifiedBy", item.get("CreatedBy").asText()).put("ModifiedDate", item.get("CreatedDate").asText());
        }
        if (List.of("Report", "PowerBIReport").contains(item.get("Type").asText())) {
            ret.put("HasDataSources", item.has("DataSources")).put("HasSharedDataSets", item.has("SharedDataSets"));
        }
        return ret;
    }

    /** A reference ({"Name", "Ref": path}) to a shared data source, or one embedded in the item. */
    private ObjectNode dataSource(ObjectNode owner, JsonNode entry) {
        var ret = ((ObjectNode) entry).deepCopy();
        ret.put("Type", "DataSource");
        if (ret.has("Ref")) {
            ret.put("Path", ret.remove("Ref").asText()).put("IsReference", true);
        } else {
            ret.put("CreatedBy", owner.get("CreatedBy").asText()).put("CreatedDate", owner.get("CreatedDate").asText())
                    .put("ModifiedBy", owner.get("CreatedBy").asText()).put("ModifiedDate", owner.get("CreatedDate").asText());
        }
        return ret;
    }

    /** The item's own policies, else those of its nearest folder that has some. */
    private JsonNode policies(ObjectNode item) {
        for (var i = item; i != null; i = items.get(i.path("ParentFolderId").asText().toLowerCase())) {
            if (i.has("Policies")) {
                return i.get("Policies");
            }
        }
        return MAPPER.createArrayNode();
    }

    /** A minimal report definition: one DataSet per query and per shared dataset. */
    private static String rdl(JsonNode report) {
        var sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Report xmlns=\"http://schemas.microsoft.com/sqlserver/reporting/2016/01/reportdefinition\"><DataSets>");
        report.path("Queries").fields().forEachRemaining(q -> sb.append("<DataSet Name=\"").append(q.getKey())
                .append("\"><Query><DataSourceName>").append(q.getValue().asText())
                .append("</DataSourceName><CommandText>SELECT 1</CommandText></Query></DataSet>"));
        report.path("SharedDataSets").forEach(ds -> sb.append("<DataSet Name=\"").append(ds.get("Name").asText())
                .append("\"><SharedDataSet><SharedDataSetReference>").append(ds.get("Ref").asText())
                .append("</SharedDataSetReference></SharedDataSet></DataSet>"));
        return sb.append("</DataSets></Report>").toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> ret = new HashMap<>();
        if (rawQuery != null) {
            for (var pair : rawQuery.split("&")) {
                var kv = pair.split("=", 2);
                ret.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return ret;
    }

    private static ObjectNode values(List<JsonNode> list) {
        var ret = MAPPER.createObjectNode();
        ret.set("value", MAPPER.createArrayNode().addAll(list));
        return ret;
    }

    private static void send(HttpExchange exchange, JsonNode body) throws IOException {
        var bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
