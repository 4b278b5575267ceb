// Stand-in for LogDog's message relay (http://ms.shop-beta.example/native/apprelease/shop/pos/app/logs/
// sendMail, sendSMS, sendBTalkP2P, sendBTalkGroup), to which LogDogReporter's send tasks post a form
// (mail: receivers, content; sms: its params) or a JSON body (btalk). Nothing is sent on: each message
// is recorded as one line, its fields as JSON, in the store's logdog/<endpoint>.log. The senders only
// log the status; the answer is {"status":0,"msg"}. An empty message answers 400.
package cn.com.everyphant.jumbo.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class LogDogService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PREFIX = "/native/apprelease/shop/pos/app/logs/";

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("ms.shop-beta.example") || !path.matches(PREFIX + "(sendMail|sendSMS|sendBTalkP2P|sendBTalkGroup)")) return false;
        byte[] body = BackendServer.body(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String message = type.startsWith("application/x-www-form-urlencoded")
                ? JSON.writeValueAsString(BackendServer.form(body)) : new String(body, StandardCharsets.UTF_8).replace('\n', ' ');
        ObjectNode answer = JSON.createObjectNode();
        if (body.length == 0) {
            answer.put("status", 1).put("msg", "empty message");
            BackendServer.respond(exchange, 400, "application/json", JSON.writeValueAsBytes(answer));
            return true;
        }
        File log = new File(BackendServer.store("logdog"), path.substring(PREFIX.length()) + ".log");
        synchronized (LogDogService.class) {
            Files.write(log.toPath(), (message + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.println("server recorded " + log);
        answer.put("status", 0).put("msg", "recorded, not sent on");
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }
}
