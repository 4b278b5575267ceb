// Stand-in for the device-info server (http://ms.shop-dev.example/device-base-info/baseInfo) that
// RNXDeviceBaseInfoManager (DeviceBaseInfo) binds the user's alias to the device on: /bind and /unbind
// take AliasBean's JSON {pid, gid, alias, requestTime}. The binding of each device (gid) of a project
// is kept in the store (device-base-info/<pid>.json) with the request's time. The answer is AliasBean.ResponseResult {ret, status, msg, data}: a request
// without gid or alias, or an unbind of an alias that the device doesn't have, answers ret false.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;

public final class DeviceBaseInfoService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("ms.shop-dev.example") || !"POST".equals(exchange.getRequestMethod())
                || !path.matches("/device-base-info/baseInfo/(un)?bind")) return false;
        byte[] body = exchange.getRequestBody().readAllBytes();
        ObjectNode answer = change(JSON.readTree(body.length == 0 ? "{}".getBytes() : body), path.endsWith("/bind"));
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }

    private static ObjectNode answer(boolean ret, int status, String msg, String data) {
        ObjectNode a = JSON.createObjectNode().put("ret", ret).put("status", status).put("msg", msg);
        return data == null ? a : a.put("data", data);
    }

    private static synchronized ObjectNode change(JsonNode request, boolean bind) throws IOException {
        String gid = request.path("gid").asText(""), alias = request.path("alias").asText("");
        long time = request.path("requestTime").asLong();
        if (gid.isEmpty() || alias.isEmpty()) return answer(false, 400, "gid and alias are required", null);
        File file = new File(BackendServer.store("device-base-info"), request.path("pid").asText("none").replaceAll("[^\\w.-]", "_") + ".json");
        ObjectNode devices = file.isFile() ? (ObjectNode) JSON.readTree(file) : JSON.createObjectNode();
        JsonNode bound = devices.get(gid);
        if (bind) {
            devices.putObject(gid).put("alias", alias).put("requestTime", time);
        } else if (bound == null || !bound.path("alias").asText().equals(alias)) {
            return answer(false, 404, "alias " + alias + " is not bound to device " + gid, bound == null ? null : bound.path("alias").asText());
        } else {
            devices.remove(gid);
        }
        JSON.writeValue(file, devices);
        return answer(true, 200, bind ? "bound" : "unbound", alias);
    }
}
