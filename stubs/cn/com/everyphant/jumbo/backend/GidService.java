// Stand-in for the gid registry (http://ms.testing.example/stat/app/gid), which DeviceInfoHelper asks:
// the app posts the form field "data" holding GidParam's JSON (device_id, pid, vid, device details)
// and reads GidResult {"ret","errmsg","data":{"gid","create_time","update_time","server_time"}}. Each
// device id gets one gid, kept in the store (gid/<device_id>.json) and given again on every later
// request; a request without a device_id answers ret false.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public final class GidService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("ms.testing.example") || !path.equals("/stat/app/gid")) return false;
        String data = BackendServer.form(BackendServer.body(exchange)).get("data");
        JsonNode param = JSON.readTree(data == null || data.isEmpty() ? "{}" : data);
        String deviceId = param.path("device_id").asText("");
        ObjectNode answer = JSON.createObjectNode();
        if (!deviceId.matches("[\\w.-]+")) {
            answer.put("ret", false).put("errmsg", "device_id is required");
        } else {
            answer.put("ret", true).set("data", register(deviceId));
        }
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }

    /** The device's record, created with a new gid on its first request; update_time and server_time are now. */
    private static synchronized ObjectNode register(String deviceId) throws IOException {
        File file = new File(BackendServer.store("gid"), deviceId + ".json");
        long now = ServerTimeService.now();
        ObjectNode record;
        if (file.isFile()) {
            record = (ObjectNode) JSON.readTree(file);
        } else {
            record = JSON.createObjectNode().put("gid", UUID.randomUUID().toString().replace("-", "")).put("create_time", now);
            System.out.println("server gid " + record.get("gid").asText() + " for device " + deviceId);
        }
        record.put("update_time", now);
        JSON.writeValue(file, record);
        return record.deepCopy().put("server_time", now);
    }
}
