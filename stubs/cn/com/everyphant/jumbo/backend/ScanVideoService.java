// Stand-in for the scanner's video upload (POST http://api.test.example/upload/scanVideo), as
// HttpUtil.uploadFile sends it: a multipart form with the capture ("file", the gzipped frames) and
// the install's pid, vid and gid. The capture is stored as scanVideo/<gid>-<n>.gz in the store (printed), and
// the answer is what HttpUtil reads: {"ret":true,"status":0,"data":URL} with the stored file's URL;
// a form without a file answers ret false, status 1.
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScanVideoService implements BackendServer.Service {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!"api.test.example".equals(host) || !"/upload/scanVideo".equals(path)
                || !"POST".equals(exchange.getRequestMethod())) {
            return false;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        Map<String, byte[]> form = boundary.find()
                ? parts(exchange.getRequestBody().readAllBytes(), boundary.group(1)) : new HashMap<>();
        byte[] file = form.get("file");
        String answer;
        synchronized (ScanVideoService.class) {
            if (file == null || file.length == 0) {
                answer = "{\"ret\":false,\"status\":1,\"msg\":\"no file\"}";
            } else {
                String gid = form.containsKey("gid") ? new String(form.get("gid"), StandardCharsets.UTF_8) : "";
                File dir = BackendServer.store("scanVideo");
                String name = (gid.isEmpty() ? "nogid" : gid.replaceAll("[^A-Za-z0-9_-]", "_")) + "-"
                        + (dir.list().length + 1) + ".gz";
                Files.write(new File(dir, name).toPath(), file);
                System.out.println("server stored " + new File(dir, name) + " (" + file.length + " bytes)");
                answer = "{\"ret\":true,\"status\":0,\"data\":\"http://api.test.example/scanVideo/" + name + "\"}";
            }
        }
        BackendServer.respond(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** The form's parts by name (the body read byte for byte as ISO-8859-1). */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (name.find() && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
