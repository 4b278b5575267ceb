// Stand-in for the backend gray check (http://api-test.retail.example/app/version/backendGrayCheck),
// which BackendGrayManager polls: the app posts {"type","pid","vid","gid","cid","uid",...,
// "packageList":[{"packageId","version"}]} and reads BackendGrayInfo {"status","msg","data":
// {"pkgGrayInfo":{"gid","pid","packageGrayInfoList"},"appGrayInfo"}}. The gray rules of an app are the
// data folder's file app/version/backendGrayCheck/<pid>.json: {"appGrayInfo":..., "packageGrayInfoList":
// [...]}, handed on as they are (the app checks them); pkgGrayInfo names the asking gid and pid. An app
// without rules gets data null; a rules file that isn't JSON answers 500.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;

public final class BackendGrayService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("api-test.retail.example") || !path.equals("/app/version/backendGrayCheck")) return false;
        JsonNode request = JSON.readTree(BackendServer.body(exchange));
        String pid = request.path("pid").asText("");
        ObjectNode answer = JSON.createObjectNode();
        File file = BackendServer.dataFile(host, "app/version/backendGrayCheck/" + pid + ".json");
        if (pid.isEmpty() || !file.isFile()) {
            answer.put("status", 1).put("msg", "no gray rules for pid " + pid).putNull("data");
            BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
            return true;
        }
        JsonNode rules;
        try {
            rules = JSON.readTree(file);
        } catch (IOException e) {
            BackendServer.respond(exchange, 500, "text/plain", ("gray rules of " + pid + " are not JSON").getBytes());
            return true;
        }
        ObjectNode data = answer.put("status", 0).put("msg", "").putObject("data");
        data.putObject("pkgGrayInfo").put("gid", request.path("gid").asText("")).put("pid", pid)
                .set("packageGrayInfoList", rules.path("packageGrayInfoList"));
        data.set("appGrayInfo", rules.path("appGrayInfo"));
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }
}
