// Stand-in for the crash platform (http://crash-report-test.example/crashPlatform/client/v2/report),
// to which CrashSendService posts a multipart form: "clientType" (android_java / android_so),
// "params" (the crash info, JSON text) and the files crashStack, androidLogcat, androidEvent,
// pageHistory, threadInfo, each only when the report has it. A report is stored in the store's
// crash/<arrival>-<clientType>/ folder, one file a part; the sender looks only at the status, so the
// answer is {"code":0,"msg","data":{"id"}}. A report without clientType or params answers 400.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CrashReportService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("crash-report-test.example") || !path.equals("/crashPlatform/client/v2/report")) return false;
        Map<String, byte[]> parts = BackendServer.parts(exchange, BackendServer.body(exchange));
        byte[] clientType = parts.get("clientType"), params = parts.get("params");
        ObjectNode answer = JSON.createObjectNode();
        if (clientType == null || clientType.length == 0 || params == null || params.length == 0) {
            answer.put("code", 1).put("msg", "clientType and params are required");
            BackendServer.respond(exchange, 400, "application/json", JSON.writeValueAsBytes(answer));
            return true;
        }
        String id = String.format("%d-%03d-%s", System.currentTimeMillis(), SEQUENCE.incrementAndGet(),
                new String(clientType, StandardCharsets.UTF_8).replaceAll("[^\\w.-]", "_"));
        File dir = BackendServer.store("crash/" + id);
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            Files.write(new File(dir, part.getKey().replaceAll("[^\\w.-]", "_")).toPath(), part.getValue());
        }
        System.out.println("server stored " + dir + " " + parts.keySet());
        answer.put("code", 0).put("msg", "").putObject("data").put("id", id);
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }
}
