// Stand-in for Amazon DynamoDB and DynamoDB Streams as the AWS SDK v2 clients call them (JSON 1.0
// protocol: POST / with X-Amz-Target): ListTables (paged), DescribeTable and DescribeStream, answered
// from the made-up tables in tables.json. Point the SDK at it with -Daws.endpointUrlDynamoDb and
// -Daws.endpointUrlDynamoDbStreams = http://127.0.0.1:PORT; any credentials do, signatures are not checked.
package stubs.dynamodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

public class DynamoDbStub {
    // Smaller than DynamoDB's 100, so that listing the three made-up tables takes two pages.
    static final int DEFAULT_PAGE_SIZE = 2;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("DynamoDB stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on loopback (port 0 = any free port); its port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        JsonNode data;
        try (InputStream in = DynamoDbStub.class.getResourceAsStream("tables.json")) {
            data = MAPPER.readTree(in);
        }
        Map<String, JsonNode> tables = new TreeMap<>();
        data.get("Tables").forEach(table -> tables.put(table.get("TableName").asText(), table));
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, tables, data.get("StreamStatus"));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Map<String, JsonNode> tables, JsonNode streamStatus) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 400, error("MissingAuthenticationTokenException", "Request is missing Authentication Token"));
            return;
        }
        var target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        var request = MAPPER.readTree(exchange.getRequestBody());
        var reply = MAPPER.createObjectNode();
        switch (target) {
            case "DynamoDB_20120810.ListTables" -> {
                var start = request.path("ExclusiveStartTableName").asText("");
                // Limit is used as given, whereas DynamoDB rejects a ListTables Limit outside 1 to
                // 100 with a ValidationException, which this stub never returns.
                int limit = request.path("Limit").asInt(DEFAULT_PAGE_SIZE);
                var names = tables.keySet().stream().filter(name -> name.compareTo(start) > 0).toList();
                var page = names.subList(0, Math.min(limit, names.size()));
                page.forEach(reply.putArray("TableNames")::add);
                if (names.size() > limit) {
                    reply.put("LastEvaluatedTableName", page.get(page.size() - 1));
                }
            }
            case "DynamoDB_20120810.DescribeTable" -> {
                var table = tables.get(request.path("TableName").asText());
                if (table == null) {
                    send(exchange, 400, error("ResourceNotFoundException",
                            "Requested resource not found: Table: " + request.path("TableName").asText() + " not found"));
                    return;
                }
                reply.set("Table", table);
            }
            case "DynamoDBStreams_20120810.DescribeStream" -> {
                var arn = request.path("StreamArn").asText();
                var table = tables.values().stream().filter(t -> arn.equals(t.path("LatestStreamArn").asText())).findFirst();
                if (table.isEmpty() || !streamStatus.has(arn)) {
                    send(exchange, 400, error("ResourceNotFoundException", "Requested resource not found: Stream: " + arn + " not found"));
                    return;
                }
                // The description has no Shards list and ignores any Limit or
                // ExclusiveStartShardId, whereas DynamoDB Streams lists the stream's shards with
                // their sequence number ranges.
                reply.putObject("StreamDescription")
                        .put("StreamArn", arn)
                        .put("StreamLabel", table.get().path("LatestStreamLabel").asText())
                        .put("StreamStatus", streamStatus.get(arn).asText())
                        .put("StreamViewType", table.get().path("StreamSpecification").path("StreamViewType").asText())
                        .put("TableName", table.get().path("TableName").asText())
                        .set("KeySchema", table.get().get("KeySchema"));
            }
            default -> {
                send(exchange, 400, error("UnknownOperationException", "Unknown operation " + target));
                return;
            }
        }
        send(exchange, 200, reply);
    }

    private static ObjectNode error(String type, String message) {
        return MAPPER.createObjectNode().put("__type", "com.amazonaws.dynamodb.v20120810#" + type).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
