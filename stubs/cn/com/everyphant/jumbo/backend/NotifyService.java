// Stand-in for the app's own push server (http://b1.notify-api.staging.example), which AliasRegister
// and MessageCenter.unsetAlias (HttpApi) and the message receipts (MiPushReceipt) reach.
// /notify/bind takes HttpApi's JSON {pId, appCode, pushType, userId, deviceId, deviceType} and keeps
// the binding of that user to that device and push type in the store (notify/<pId>.json); /notify/unbind
// {pId, appCode, userId} drops the user's bindings. Both answer AliasRegister.AliasResponse's short keys
// {"a": success, "b": code, "c": message, "d": data}: a bind without userId or deviceId, or an unbind of
// a user that has no binding, answers a=false. /notify/receipt is where the messages this server
// sends ask for their receipts (their clientCallback): the form field "data" {msgId: {param, type,
// pushType, targets}} is kept per message and type (notify/receipts/<msgId>-<type>.json).
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public final class NotifyService implements BackendServer.Service {
    static final String HOST = "b1.notify-api.staging.example";
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals(HOST) || !"POST".equals(exchange.getRequestMethod())) return false;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        ObjectNode answer;
        switch (path) {
            case "/notify/bind":
                answer = bind(JSON.readTree(body.isEmpty() ? "{}" : body));
                break;
            case "/notify/unbind":
                answer = unbind(JSON.readTree(body.isEmpty() ? "{}" : body));
                break;
            case "/notify/receipt":
                answer = receipt(formField(body, "data"));
                break;
            default:
                return false;
        }
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }

    private static ObjectNode answer(boolean success, int code, String message, String data) {
        ObjectNode a = JSON.createObjectNode().put("a", success).put("b", code).put("c", message);
        return data == null ? a : a.put("d", data);
    }

    private static File project(JsonNode request) {
        return new File(BackendServer.store("notify"), request.path("pId").asText("none").replaceAll("[^\\w.-]", "_") + ".json");
    }

    private static synchronized ObjectNode bind(JsonNode request) throws IOException {
        String userId = request.path("userId").asText(""), deviceId = request.path("deviceId").asText("");
        if (userId.isEmpty() || deviceId.isEmpty()) return answer(false, 400, "userId and deviceId are required", null);
        File file = project(request);
        ObjectNode users = file.isFile() ? (ObjectNode) JSON.readTree(file) : JSON.createObjectNode();
        ArrayNode devices = users.has(userId) ? (ArrayNode) users.get(userId) : users.putArray(userId);
        for (Iterator<JsonNode> it = devices.elements(); it.hasNext(); ) {
            JsonNode d = it.next();
            if (d.path("deviceId").asText().equals(deviceId) && d.path("pushType").equals(request.path("pushType"))) it.remove();
        }
        ObjectNode device = devices.addObject().put("deviceId", deviceId).put("deviceType", request.path("deviceType").asText(""));
        if (request.has("pushType")) device.put("pushType", request.get("pushType").asText());
        if (request.has("appCode")) device.put("appCode", request.get("appCode").asText());
        JSON.writeValue(file, users);
        return answer(true, 0, "bound", userId + ":" + devices.size());
    }

    private static synchronized ObjectNode unbind(JsonNode request) throws IOException {
        String userId = request.path("userId").asText("");
        File file = project(request);
        ObjectNode users = file.isFile() ? (ObjectNode) JSON.readTree(file) : JSON.createObjectNode();
        JsonNode devices = users.remove(userId);
        if (devices == null) return answer(false, 404, "user " + userId + " is not bound", null);
        JSON.writeValue(file, users);
        return answer(true, 0, "unbound", userId + ":" + devices.size());
    }

    private static synchronized ObjectNode receipt(String data) throws IOException {
        if (data == null || data.isEmpty()) return answer(false, 400, "data is required", null);
        File dir = new File(BackendServer.store("notify"), "receipts");
        dir.mkdirs();
        int n = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = JSON.readTree(data).fields(); it.hasNext(); n++) {
            Map.Entry<String, JsonNode> e = it.next();
            String name = (e.getKey() + "-" + e.getValue().path("type").asText()).replaceAll("[^\\w.-]", "_");
            JSON.writeValue(new File(dir, name + ".json"), e.getValue());
        }
        return answer(true, 0, "received", String.valueOf(n));
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
