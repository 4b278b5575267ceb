// Stand-in for the log collectors: http://ms.test.example/stat/app/log/v2 (UELog uploaders) and
// http://ms.testing.example/stat/app/log/v2 (AlarmSender) take a JSON body {"data":[entries]},
// gzipped as their Content-Encoding says; http://uelog.beta.example/logging/upload (UelogReporter) and
// http://uelog.beta.corp.example/logging/upload (BLogUpLoadImpl, with ?uniqueKey=) take a multipart
// part "file" (one JSON object a line, or a BLog file). Each upload is stored as it arrives, gzip
// undone and what the app encrypted left as sent, in the store's logs/<host>/ folder (the JSON body as
// .json, the file part as .log, named by arrival and uniqueKey). The answer is the JSON line
// {"status":0,"msg","data":{"file","count"}} with the number of entries (array items, or lines) that
// the uploaders read; a body without them answers 400 with status 1.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogUploadService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        boolean json = (host.equals("ms.test.example") || host.equals("ms.testing.example")) && path.equals("/stat/app/log/v2");
        boolean file = (host.equals("uelog.beta.example") || host.equals("uelog.beta.corp.example")) && path.equals("/logging/upload");
        if (!json && !file) return false;
        byte[] body = BackendServer.body(exchange);
        byte[] content = body;
        int count = -1;
        if (json) {
            try {
                JsonNode entries = JSON.readTree(body).path("data");
                if (entries.isArray()) count = entries.size();
            } catch (IOException ignored) {
                // not JSON: refused below
            }
        } else {
            Map<String, byte[]> parts = BackendServer.parts(exchange, body);
            content = parts.get("file");
            if (content != null) {
                count = 0;
                for (String line : new String(content, StandardCharsets.UTF_8).split("\r?\n")) {
                    if (!line.trim().isEmpty()) count++;
                }
            }
        }
        ObjectNode answer = JSON.createObjectNode();
        if (count < 0) {
            answer.put("status", 1).put("msg", json ? "the body has no \"data\" array" : "the body has no \"file\" part");
            BackendServer.respond(exchange, 400, "application/json", JSON.writeValueAsBytes(answer));
            return true;
        }
        String key = query(exchange, "uniqueKey");
        String name = String.format("%d-%03d%s.%s", System.currentTimeMillis(), SEQUENCE.incrementAndGet(),
                key == null ? "" : "-" + key.replaceAll("[^\\w.-]", "_"), json ? "json" : "log");
        File stored = new File(BackendServer.store("logs/" + host), name);
        Files.write(stored.toPath(), content);
        System.out.println("server stored " + stored + " (" + count + " entries)");
        answer.put("status", 0).put("msg", "").putObject("data").put("file", name).put("count", count);
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        String value = BackendServer.form(query.getBytes(StandardCharsets.UTF_8)).get(name);
        return value == null || value.isEmpty() ? null : value;
    }
}
