// Stand-in for the hosts the Power BI collector talks to: the Azure AD token endpoint
// (login.microsoftonline.com, /{tenant}/oauth2/v2.0/token), Microsoft Graph (/v1.0/organization)
// and the Power BI REST API (/v1.0/myorg/..., user and admin paths, the workspace scanner and
// report export). Every answer is computed from the made-up tenant in tenant.json. Point the
// collector at it with -Dpowerbi.api.url, -Dpowerbi.login.url and -Dpowerbi.graph.url set to
// http://127.0.0.1:PORT.
package stubs.powerbi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

public class PowerBiStub {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final JsonNode tenant;
    /** Issued access tokens to their scope. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Scan ids to the workspace ids scanned; export ids to report ids. */
    private final Map<String, List<String>> scans = new ConcurrentHashMap<>();
    private final Map<String, String> exports = new ConcurrentHashMap<>();

    private PowerBiStub(JsonNode tenant) {
        this.tenant = tenant;
    }

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Power BI stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        var stub = new PowerBiStub(JSON.readTree(PowerBiStub.class.getResourceAsStream("tenant.json")));
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
            token(exchange, path.split("/")[1], parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            return;
        }
        String scope = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
        if (path.equals("/v1.0/organization") && "https://graph.microsoft.com/.default".equals(scope)) {
            // Gives only id and displayName, where the organization resource of Microsoft Graph
            // carries many more properties.
            send(exchange, 200, page(List.of(JSON.createObjectNode().put("id", tenant.path("tenantId").asText())
                    .put("displayName", tenant.path("organization").asText())), query));
        } else if (!path.startsWith("/v1.0/myorg/") || scope == null || !scope.endsWith("/powerbi/api/.default")) {
            send(exchange, 401, JSON.createObjectNode().set("error", JSON.createObjectNode().put("code", "TokenNotProvided")));
        } else {
            // Stripping admin/ makes each admin path answer exactly as its user path, and nothing
            // checks what the token's user may see. Every token with a Power BI scope sees every
            // workspace, unlike the real API, which limits user calls to the caller's own
            // workspaces and admin calls to tenant admins.
            String[] p = path.substring("/v1.0/myorg/".length()).replaceFirst("^admin/", "").split("/");
            Object answer = powerBi(method, p, exchange.getRequestBody().readAllBytes());
            if (answer instanceof byte[] file) {
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            } else if (answer instanceof List<?> list) {
                send(exchange, 200, page(list, query));
            } else {
                send(exchange, answer == null ? 404 : method.equals("POST") ? 202 : 200, (JsonNode) answer);
            }
        }
    }

    /** Client credentials or password grant; the scope decides which API the token opens. */
    private void token(HttpExchange exchange, String tenantPath, Map<String, String> form) throws IOException {
        boolean client = stream(tenant.path("clients")).anyMatch(c -> c.path("clientId").asText().equals(form.get("client_id"))
                && c.path("clientSecret").asText().equals(form.get("client_secret")));
        boolean user = !"password".equals(form.get("grant_type")) || stream(tenant.path("users")).anyMatch(u ->
                u.path("username").asText().equals(form.get("username")) && u.path("password").asText().equals(form.get("password")));
        String scope = String.valueOf(form.get("scope"));
        if (!tenantPath.equals("organizations") && !tenantPath.equals(tenant.path("tenantId").asText())) {
            send(exchange, 400, error("invalid_request", "AADSTS90002: Tenant '" + tenantPath + "' not found."));
        } else if (!client) {
            send(exchange, 401, error("invalid_client", "AADSTS7000215: Invalid client secret provided, or the application '"
                    + form.get("client_id") + "' was not found in the directory."));
        } else if (!user) {
            send(exchange, 400, error("invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password."));
        } else if (!scope.endsWith("/.default")) {
            send(exchange, 400, error("invalid_scope", "AADSTS70011: The provided value for the input parameter 'scope' is not valid."));
        } else {
            String token = UUID.randomUUID().toString();
            // Tokens never expire and are kept until the server stops, although the answer reports
            // expires_in 3599, so the collector never meets the 401 that the real service sends
            // once a token has expired.
            tokens.put(token, scope);
            send(exchange, 200, JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", token));
        }
    }

    /** Answers one Power BI call: a JsonNode, a List (paged as "value"), a byte[] file, or null for 404. */
    private Object powerBi(String method, String[] p, byte[] body) throws IOException {
        String route = method + " " + Arrays.stream(p).map(s -> s.matches("groups|reports|dashboards|datasets|dataflows|apps"
                + "|tiles|pages|datasources|upstreamDataflows|workspaces|getInfo|scanStatus|scanResult|ExportTo|exports|file|export") ? s : "*")
                .collect(Collectors.joining("/"));
        JsonNode ws = p.length > 1 && p[0].equals("groups") ? find(tenant.path("workspaces"), "id", p[1]) : null;
        int reports = Arrays.asList(p).indexOf("reports");
        String reportId = reports >= 0 && reports + 1 < p.length ? p[reports + 1] : null;
        return switch (route) {
            case "GET groups" -> all("workspaces").stream().map(w -> JSON.createObjectNode().put("id", w.path("id").asText())
                    .put("name", w.path("name").asText()).put("description", w.path("description").asText()).put("type", "Workspace")).toList();
            // My workspace is always empty here: these calls give an empty list whatever the
            // tenant holds, unlike the real API, which lists the caller's own items.
            case "GET reports", "GET dashboards", "GET datasets" -> List.of();
            case "GET groups/*/reports" -> ws == null ? null : stream(ws.path("reports")).map(r -> report(ws, r)).toList();
            case "GET groups/*/dashboards" -> ws == null ? null : stream(ws.path("dashboards")).map(d -> dashboard(ws, d)).toList();
            case "GET groups/*/dashboards/*/tiles", "GET dashboards/*/tiles" -> item("dashboards", p[p.length - 2]) == null ? null
                    : stream(item("dashboards", p[p.length - 2]).path("tiles")).map(t -> ((ObjectNode) t.deepCopy())
                    .put("embedUrl", "https://app.powerbi.com/embed?dashboardId=" + p[p.length - 2] + "&tileId=" + t.path("id").asText())).toList();
            case "GET groups/*/reports/*/pages", "GET reports/*/pages" -> item("reports", reportId) == null ? null
                    : stream(item("reports", reportId).path("pages")).toList();
            case "GET groups/*/datasets" -> ws == null ? null : stream(ws.path("datasets")).map(d -> JSON.createObjectNode()
                    .put("id", d.path("id").asText()).put("name", d.path("name").asText()).put("description", d.path("description").asText())
                    .put("webUrl", "https://app.powerbi.com/groups/" + ws.path("id").asText() + "/datasets/" + d.path("id").asText())).toList();
            case "GET groups/*/datasets/*/datasources", "GET datasets/*/datasources" -> item("datasets", p[p.length - 2]) == null ? null
                    : datasources(stream(item("datasets", p[p.length - 2]).path("datasourceUsages")).map(u -> u.path("datasourceInstanceId").asText()).toList());
            case "GET groups/*/datasets/upstreamDataflows" -> ws == null ? null : stream(ws.path("datasets")).flatMap(d ->
                    stream(d.path("upstreamDataflows")).map(u -> (JsonNode) JSON.createObjectNode().put("datasetObjectId", d.path("id").asText())
                            .put("dataflowObjectId", u.path("targetDataflowId").asText()).put("workspaceObjectId", u.path("groupId").asText()))).toList();
            case "GET groups/*/dataflows" -> ws == null ? null : stream(ws.path("dataflows")).map(d -> JSON.createObjectNode()
                    .put("objectId", d.path("objectId").asText()).put("name", d.path("name").asText()).put("description", d.path("description").asText())).toList();
            case "GET groups/*/dataflows/*", "GET dataflows/*/export" -> dataflow(p) == null ? null : dataflow(p).path("definition");
            case "GET groups/*/dataflows/*/datasources", "GET dataflows/*/datasources" -> dataflow(p) == null ? null
                    : datasources(stream(dataflow(p).path("datasourceIds")).map(JsonNode::asText).toList());
            case "GET apps" -> stream(tenant.path("apps")).toList();
            case "GET apps/*/reports" -> all("workspaces").stream().flatMap(w -> stream(w.path("reports"))
                    .filter(r -> r.path("appId").asText().equals(p[1])).map(r -> report(w, r))).toList();
            case "GET apps/*/dashboards" -> all("workspaces").stream().flatMap(w -> stream(w.path("dashboards"))
                    .filter(d -> d.path("appId").asText().equals(p[1])).map(d -> dashboard(w, d))).toList();
            // The request's options, such as lineage or data source details, are ignored, and the
            // result always carries datasets and data sources. Ids that match no workspace are
            // left out of the result without any error.
            case "POST workspaces/getInfo" -> {
                String id = UUID.randomUUID().toString();
                scans.put(id, stream(JSON.readTree(body).path("workspaces")).map(JsonNode::asText).toList());
                yield JSON.createObjectNode().put("id", id).put("status", "NotStarted");
            }
            // A scan is never in progress: the first poll already reports Succeeded, where the
            // real scanner may report NotStarted or Running for a while. Scan ids never expire.
            case "GET workspaces/scanStatus/*" -> scans.containsKey(p[2]) ? JSON.createObjectNode().put("id", p[2]).put("status", "Succeeded") : null;
            case "GET workspaces/scanResult/*" -> scans.containsKey(p[2]) ? scanResult(scans.get(p[2])) : null;
            // The request body is never read, so the requested format is ignored and the file is
            // always a PNG, unlike the real API, which exports to the format asked for.
            case "POST groups/*/reports/*/ExportTo", "POST reports/*/ExportTo" -> {
                if (item("reports", reportId) == null) {
                    yield null;
                }
                String id = UUID.randomUUID().toString();
                exports.put(id, reportId);
                yield JSON.createObjectNode().put("id", id).put("status", "NotStarted");
            }
            // The first poll already reports Succeeded at 100 percent, where a real export passes
            // through NotStarted and Running first.
            case "GET groups/*/reports/*/exports/*", "GET reports/*/exports/*" -> reportId != null && reportId.equals(exports.get(p[p.length - 1]))
                    ? JSON.createObjectNode().put("id", p[p.length - 1]).put("status", "Succeeded").put("percentComplete", 100) : null;
            case "GET groups/*/reports/*/exports/*/file", "GET reports/*/exports/*/file" ->
                    reportId != null && reportId.equals(exports.get(p[p.length - 2])) ? png(item("reports", reportId)) : null;
            default -> null;
        };
    }

    /** A report's export: a PNG strip with a column per byte of the report's name, shaded by that byte. */
    private static byte[] png(JsonNode report) throws IOException {
        byte[] name = report.path("name").asText().getBytes(StandardCharsets.UTF_8);
        BufferedImage image = new BufferedImage(Math.max(1, name.length), 8, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < name.length; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.getRaster().setSample(x, y, 0, name[x] & 0xff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The scanner result: the workspaces with their datasets, and the data sources those use. */
    private JsonNode scanResult(List<String> workspaceIds) {
        ObjectNode result = JSON.createObjectNode();
        ArrayNode workspaces = result.putArray("workspaces");
        List<String> used = new ArrayList<>();
        all("workspaces").stream().filter(w -> workspaceIds.contains(w.path("id").asText())).forEach(w -> {
            ObjectNode scanned = workspaces.addObject().put("id", w.path("id").asText()).put("name", w.path("name").asText()).put("type", "Workspace");
            scanned.set("datasets", w.path("datasets").deepCopy());
            stream(w.path("datasets")).forEach(d -> stream(d.path("datasourceUsages")).forEach(u -> used.add(u.path("datasourceInstanceId").asText())));
        });
        result.putArray("datasourceInstances").addAll(datasources(used));
        return result;
    }

    private ObjectNode report(JsonNode ws, JsonNode r) {
        ObjectNode report = ((ObjectNode) r.deepCopy());
        report.remove("pages");
        String id = r.path("id").asText(), group = ws.path("id").asText();
        return report.put("webUrl", "https://app.powerbi.com/groups/" + group + "/reports/" + id)
                .put("embedUrl", "https://app.powerbi.com/reportEmbed?reportId=" + id + "&groupId=" + group);
    }

    private ObjectNode dashboard(JsonNode ws, JsonNode d) {
        ObjectNode dashboard = ((ObjectNode) d.deepCopy());
        dashboard.remove("tiles");
        String id = d.path("id").asText(), group = ws.path("id").asText();
        return dashboard.put("webUrl", "https://app.powerbi.com/groups/" + group + "/dashboards/" + id)
                .put("embedUrl", "https://app.powerbi.com/dashboardEmbed?dashboardId=" + id + "&groupId=" + group);
    }

    private List<JsonNode> datasources(List<String> ids) {
        return stream(tenant.path("datasources")).filter(d -> ids.contains(d.path("datasourceId").asText())).toList();
    }

    private JsonNode dataflow(String[] p) {
        return item("dataflows", p[0].equals("groups") ? p[3] : p[1]);
    }

    /** The report, dashboard, dataset or dataflow with this id in any workspace. */
    private JsonNode item(String kind, String id) {
        return all("workspaces").stream().flatMap(w -> stream(w.path(kind)))
                .filter(i -> i.path(kind.equals("dataflows") ? "objectId" : "id").asText().equals(id)).findFirst().orElse(null);
    }

    private List<JsonNode> all(String field) {
        return stream(tenant.path(field)).toList();
    }

    private static JsonNode find(JsonNode array, String field, String value) {
        return stream(array).filter(n -> n.path(field).asText().equals(value)).findFirst().orElse(null);
    }

    private static java.util.stream.Stream<JsonNode> stream(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false);
    }

    /** {"value": [...]} with OData $skip and $top applied. */
    private static JsonNode page(List<?> items, Map<String, String> query) {
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0")), top = Integer.parseInt(query.getOrDefault("$top", "5000"));
        ObjectNode result = JSON.createObjectNode().put("@odata.context", "http://stub/v1.0/myorg/$metadata");
        result.putArray("value").addAll(items.stream().skip(skip).limit(top).map(i -> (JsonNode) JSON.valueToTree(i)).toList());
        return result;
    }

    private static JsonNode error(String error, String description) {
        return JSON.createObjectNode().put("error", error).put("error_description", description);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
