// Stand-in for a Salesforce instance (https://<--host>) as org.garvora.collectors.salesforce.SalesforceApi
// uses it: the OAuth username-password token, REST API v61.0 sobjects and describe, tooling queries of
// FieldDefinition and CustomField with nextRecordsUrl paging, and the analytics reports and dashboards.
// Answers are computed from a made-up org (org.json, or the file named by -Dsalesforce.stub.data).
// HTTPS with the self-signed key in salesforce-stub.p12 (password changeit), which the collector's JVM
// must trust: -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit
package stubs.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SalesforceStub {
    public static final String KEY_STORE = "salesforce-stub.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";
    private static final String API = "/services/data/v61.0/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern FIELD_QUERY = Pattern.compile("(?is).*from\\s+FieldDefinition\\s+where\\s+EntityDefinition\\.QualifiedApiName\\s+in\\s*\\((.*)\\)\\s*");
    private static final Pattern CUSTOM_FIELD_QUERY = Pattern.compile("(?is).*from\\s+CustomField\\s*");
    private static final String[] DESCRIBE_BOOLEANS = {"calculated", "nillable", "unique", "caseSensitive", "sortable"};

    /** "METHOD path[?decoded query]" of every request, for tests. */
    public static final List<String> REQUEST_LOG = new CopyOnWriteArrayList<>();
    private static final AtomicInteger failures = new AtomicInteger();

    private final JsonNode org;
    private final Map<String, JsonNode> objects = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JsonNode>> queryResults = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Salesforce stand-in at https://localhost:" + server.getAddress().getPort()
                + " (trust store " + SalesforceStub.class.getResource(KEY_STORE) + ", password " + KEY_STORE_PASSWORD + ")");
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpsServer start(int port) throws Exception {
        var dataFile = System.getProperty("salesforce.stub.data");
        JsonNode org;
        try (InputStream in = dataFile != null ? new java.io.FileInputStream(new File(dataFile)) : SalesforceStub.class.getResourceAsStream("org.json")) {
            org = MAPPER.readTree(in);
        }
        var stub = new SalesforceStub(org);
        var keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SalesforceStub.class.getResourceAsStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        var sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    /** The next count authorized requests answer 503, as a Salesforce server error would. */
    public static void failNextRequests(int count) {
        failures.set(count);
    }

    private SalesforceStub(JsonNode org) {
        this.org = org;
        org.path("objects").forEach(o -> objects.put(o.path("name").asText(), o));
    }

    private void handle(HttpExchange exchange) throws IOException {
        var path = exchange.getRequestURI().getPath();
        var query = exchange.getRequestURI().getRawQuery();
        var params = query == null ? Map.<String, String>of() : decodeForm(query);
        REQUEST_LOG.add(exchange.getRequestMethod() + " " + path + (params.containsKey("q") ? "?q=" + params.get("q") : ""));
        // Only the username-password grant is handled; any other grant type gets
        // unsupported_grant_type here, though Salesforce also serves other OAuth flows.
        if (exchange.getRequestMethod().equals("POST") && path.equals("/services/oauth2/token")) {
            token(exchange, decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            return;
        }
        var auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(exchange, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
        } else if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            send(exchange, 503, error("SERVER_UNAVAILABLE", "Server temporarily unavailable"));
        } else if (!path.startsWith(API) || !exchange.getRequestMethod().equals("GET")) {
            send(exchange, 404, error("NOT_FOUND", "The requested resource does not exist"));
        } else {
            var p = path.substring(API.length()).split("/");
            JsonNode body = switch (p[0]) {
                case "sobjects" -> p.length == 1 ? sobjects() : p.length == 3 && p[2].equals("describe") ? describe(p[1]) : null;
                case "tooling" -> p.length == 2 && p[1].equals("query") ? query(params.get("q"))
                        : p.length == 3 && p[1].equals("query") ? page(p[2]) : null;
                case "analytics" -> p.length < 2 || !(p[1].equals("reports") || p[1].equals("dashboards")) ? null
                        : p.length == 2 ? list(org.path(p[1]))
                        : p.length != 4 || !p[3].equals("describe") ? null
                        : p[1].equals("reports") ? describeReport(find(org.path(p[1]), p[2])) : find(org.path(p[1]), p[2]);
                default -> null;
            };
            if (body == null) {
                send(exchange, 404, error("NOT_FOUND", "The requested resource does not exist"));
            } else {
                send(exchange, body.has("errorCode") ? 400 : 200, body.has("errorCode") ? MAPPER.createArrayNode().add(body) : body);
            }
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();
        if (!"password".equals(form.get("grant_type"))) {
            body.put("error", "unsupported_grant_type").put("error_description", "grant type not supported");
        } else if (!org.path("clientId").asText().equals(form.get("client_id")) || !org.path("clientSecret").asText().equals(form.get("client_secret"))) {
            body.put("error", "invalid_client").put("error_description", "invalid client credentials");
        } else if (!org.path("username").asText().equals(form.get("username"))
                || !(org.path("password").asText() + org.path("securityToken").asText()).equals(form.get("password"))) {
            body.put("error", "invalid_grant").put("error_description", "authentication failure");
        } else {
            // Tokens are kept until the process ends and never expire, whereas Salesforce sessions
            // time out.
            var token = "00DSTUB!" + UUID.randomUUID();
            tokens.add(token);
            body.put("access_token", token).put("instance_url", "https://localhost:" + exchange.getLocalAddress().getPort())
                    .put("token_type", "Bearer").put("issued_at", String.valueOf(System.currentTimeMillis()));
        }
        send(exchange, body.has("error") ? 400 : 200, body);
    }

    private JsonNode sobjects() {
        ArrayNode list = MAPPER.createArrayNode();
        objects.values().forEach(o -> list.addObject().put("name", o.path("name").asText()).put("label", o.path("label").asText())
                .put("custom", isCustom(o.path("name").asText())).put("queryable", o.path("queryable").asBoolean())
                .putObject("urls").put("describe", API + "sobjects/" + o.path("name").asText() + "/describe"));
        ObjectNode ret = MAPPER.createObjectNode().put("encoding", "UTF-8").put("maxBatchSize", 200);
        ret.set("sobjects", list);
        return ret;
    }

    private JsonNode describe(String name) {
        JsonNode o = objects.get(name);
        if (o == null) {
            return null;
        }
        ObjectNode ret = MAPPER.createObjectNode().put("name", name).put("label", o.path("label").asText()).put("custom", isCustom(name))
                .put("mergeable", o.path("mergeable").asBoolean()).put("queryable", o.path("queryable").asBoolean());
        ArrayNode fields = ret.putArray("fields");
        o.path("fields").forEach(f -> {
            ObjectNode field = fields.addObject().put("name", f.path("name").asText()).put("label", f.path("label").asText())
                    .put("type", f.path("type").asText()).put("length", f.path("length").asInt(0))
                    .put("custom", f.path("custom").asBoolean()).put("calculatedFormula", f.path("calculatedFormula").asText(null))
                    .put("inlineHelpText", f.path("inlineHelpText").asText(null));
            for (String flag : DESCRIBE_BOOLEANS) {
                field.put(flag, f.path(flag).asBoolean());
            }
            field.set("defaultValue", f.path("defaultValue").isMissingNode() ? null : f.get("defaultValue"));
            field.set("picklistValues", f.has("picklistValues") ? f.get("picklistValues") : MAPPER.createArrayNode());
            field.set("referenceTo", f.has("referenceTo") ? f.get("referenceTo") : MAPPER.createArrayNode());
        });
        return ret;
    }

    /**
     * The SOQL is not parsed: only the two query shapes matched below are recognized, and the
     * SELECT list and any other clauses are ignored. Every row carries the fixed columns built by
     * fieldDefinition or customField, whereas Salesforce evaluates the whole query and returns
     * only the selected fields.
     */
    private JsonNode query(String soql) {
        List<JsonNode> rows = new ArrayList<>();
        Matcher fieldQuery = FIELD_QUERY.matcher(soql == null ? "" : soql);
        if (fieldQuery.matches()) {
            Matcher names = Pattern.compile("'([^']*)'").matcher(fieldQuery.group(1));
            while (names.find()) {
                JsonNode o = objects.get(names.group(1));
                if (o != null) {
                    o.path("fields").forEach(f -> rows.add(fieldDefinition(o, f)));
                }
            }
        } else if (CUSTOM_FIELD_QUERY.matcher(soql == null ? "" : soql).matches()) {
            objects.values().forEach(o -> o.path("fields").forEach(f -> {
                if (f.path("name").asText().endsWith("__c")) {
                    rows.add(customField(o, f));
                }
            }));
        } else {
            return error("MALFORMED_QUERY", "unexpected query: " + soql);
        }
        var locator = "01gSTUB" + queryResults.size();
        // Locators are never removed, so a result stays pageable for the life of the process,
        // unlike Salesforce, where query locators expire.
        queryResults.put(locator, rows);
        return page(locator + "-0");
    }

    private JsonNode page(String locatorAndOffset) {
        var dash = locatorAndOffset.lastIndexOf('-');
        List<JsonNode> rows = dash < 0 ? null : queryResults.get(locatorAndOffset.substring(0, dash));
        if (rows == null) {
            return error("INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        int from = Integer.parseInt(locatorAndOffset.substring(dash + 1));
        int to = Math.min(rows.size(), from + org.path("queryPageSize").asInt(2000));
        ObjectNode ret = MAPPER.createObjectNode().put("size", to - from).put("totalSize", rows.size()).put("done", to == rows.size());
        if (to < rows.size()) {
            ret.put("nextRecordsUrl", API + "tooling/query/" + locatorAndOffset.substring(0, dash) + "-" + to);
        }
        ret.putArray("records").addAll(rows.subList(from, to));
        return ret;
    }

    private ObjectNode fieldDefinition(JsonNode o, JsonNode f) {
        var name = f.path("name").asText();
        ObjectNode row = MAPPER.createObjectNode();
        row.putObject("attributes").put("type", "FieldDefinition");
        row.putObject("EntityDefinition").put("DurableId", o.path("name").asText()).put("QualifiedApiName", o.path("name").asText())
                .put("Description", o.path("description").asText(null));
        return row.put("DurableId", o.path("name").asText() + "." + name).put("DeveloperName", name.replaceAll("__c$", ""))
                .put("QualifiedApiName", name).put("DataType", f.path("type").asText()).put("Description", f.path("description").asText(null))
                .put("ComplianceGroup", f.path("complianceGroup").asText(null)).put("SecurityClassification", f.path("securityClassification").asText(null));
    }

    private ObjectNode customField(JsonNode o, JsonNode f) {
        ObjectNode row = MAPPER.createObjectNode();
        row.putObject("attributes").put("type", "CustomField");
        ObjectNode entity = row.putObject("EntityDefinition").put("QualifiedApiName", o.path("name").asText())
                .put("LastModifiedDate", o.path("lastModifiedDate").asText(null));
        entity.putObject("LastModifiedBy").put("Name", o.path("lastModifiedBy").asText(null));
        row.put("DeveloperName", f.path("name").asText().replaceAll("__c$", "")).put("LastModifiedDate", f.path("lastModifiedDate").asText(null))
                .put("InlineHelpText", f.path("inlineHelpText").asText(null));
        row.putObject("LastModifiedBy").put("Name", f.path("lastModifiedBy").asText(null));
        return row;
    }

    /**
     * Only a report's id, name, description, format, type and detail columns are described;
     * Salesforce's describe also returns groupings, filters and other metadata.
     */
    private JsonNode describeReport(JsonNode report) {
        if (report == null) {
            return null;
        }
        ObjectNode ret = MAPPER.createObjectNode();
        ObjectNode metadata = ret.putObject("reportMetadata").put("id", report.path("id").asText()).put("name", report.path("name").asText())
                .put("description", report.path("description").asText(null)).put("reportFormat", report.path("reportFormat").asText());
        metadata.putObject("reportType").put("type", report.path("reportType").asText());
        ArrayNode detailColumns = metadata.putArray("detailColumns");
        ObjectNode columnInfo = ret.putObject("reportExtendedMetadata").putObject("detailColumnInfo");
        report.path("columns").forEach(c -> {
            var objectAndField = c.asText().split("\\.", 2);
            JsonNode field = StreamSupport.stream(objects.getOrDefault(objectAndField[0], MAPPER.createObjectNode()).path("fields").spliterator(), false)
                    .filter(f -> f.path("name").asText().equals(objectAndField[1])).findFirst().orElse(MAPPER.createObjectNode());
            // standard columns are keyed in upper case, e.g. ACCOUNT.NAME
            var key = c.asText().contains("__c") ? c.asText() : c.asText().toUpperCase();
            detailColumns.add(key);
            columnInfo.putObject(key).put("label", field.path("label").asText(c.asText())).put("dataType", field.path("type").asText(null))
                    .put("entityColumnName", c.asText()).put("fullyQualifiedName", c.asText());
        });
        return ret;
    }

    private static JsonNode list(JsonNode items) {
        ArrayNode ret = MAPPER.createArrayNode();
        // List entries carry only id and name; Salesforce's report and dashboard lists also
        // include further fields such as URLs.
        items.forEach(i -> ret.addObject().put("id", i.path("id").asText()).put("name", i.path("name").asText()));
        return ret;
    }

    private static JsonNode find(JsonNode items, String id) {
        return StreamSupport.stream(items.spliterator(), false).filter(i -> i.path("id").asText().equals(id)).findFirst().orElse(null);
    }

    private static boolean isCustom(String name) {
        return name.endsWith("__c");
    }

    private static ObjectNode error(String code, String message) {
        return MAPPER.createObjectNode().put("errorCode", code).put("message", message);
    }

    private static Map<String, String> decodeForm(String form) {
        return java.util.Arrays.stream(form.split("&")).map(kv -> kv.split("=", 2)).collect(Collectors.toMap(
                kv -> URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv -> kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "", (a, b) -> b));
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        var bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        // The limit is always 15000, whereas Salesforce reports the org's own allocation.
        exchange.getResponseHeaders().add("Sforce-Limit-Info", "api-usage=" + requests.incrementAndGet() + "/15000");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
