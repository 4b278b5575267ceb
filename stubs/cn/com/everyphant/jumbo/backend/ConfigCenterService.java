// Stand-in for the config centre (http://config.test-service.example/app/configs/getConfig), which
// ConfigCenter polls: the app posts {"pid","vid","gid"} as JSON and reads a BaseResModel
// {"ret","status","msg","wtid","data"} whose data is the config map. The config of an app version is
// the data folder's file app/configs/<pid>/<vid>.json (any JSON value, handed on as data); with no
// such file data is {}, which the app takes as "no config". A file that isn't JSON answers 500.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ConfigCenterService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("config.test-service.example") || !path.equals("/app/configs/getConfig")) return false;
        JsonNode request = JSON.readTree(BackendServer.body(exchange));
        String pid = request.path("pid").asText(""), vid = request.path("vid").asText("");
        if (pid.isEmpty() || vid.isEmpty()) {
            respond(exchange, 400, false, 1, "pid and vid are required", JSON.createObjectNode());
            return true;
        }
        File file = BackendServer.dataFile(host, "app/configs/" + pid + "/" + vid + ".json");
        JsonNode config = JSON.createObjectNode();
        if (file.isFile()) {
            try {
                config = JSON.readTree(file);
            } catch (IOException e) {
                respond(exchange, 500, false, 1, "config of " + pid + "/" + vid + " is not JSON: " + e.getMessage(), null);
                return true;
            }
        }
        respond(exchange, 200, true, 0, file.isFile() ? "" : "no config for " + pid + "/" + vid, config);
        return true;
    }

    private static void respond(HttpExchange exchange, int code, boolean ret, int status, String msg, JsonNode data) throws IOException {
        ObjectNode answer = JSON.createObjectNode().put("ret", ret).put("status", status).put("msg", msg);
        answer.set("data", data);
        BackendServer.respond(exchange, code, "application/json", JSON.writeValueAsBytes(answer));
    }
}
