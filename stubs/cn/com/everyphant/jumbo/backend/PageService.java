// Stand-in for the web servers of the hybrid pages (the app's web views load them): an .html page of
// the data folder is answered to a GET or a POST, its {{name}} places filled from what the request
// sent (the POST's form fields, the query's parameters, else a request header of that name); a
// place the request doesn't fill is left empty.
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PageService implements BackendServer.Service {
    private static final Pattern PLACE = Pattern.compile("\\{\\{([^}]+)\\}\\}");

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        File page = BackendServer.dataFile(host, path);
        String method = exchange.getRequestMethod();
        if (!path.endsWith(".html") || !page.isFile() || !(method.equals("GET") || method.equals("POST"))) {
            return false;
        }
        Map<String, String> values = new HashMap<>();
        fields(exchange.getRequestURI().getRawQuery(), values);
        if (method.equals("POST")) {
            fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), values);
        }
        Matcher m = PLACE.matcher(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        StringBuffer html = new StringBuffer();
        while (m.find()) {
            String name = m.group(1).trim();
            String value = values.containsKey(name) ? values.get(name) : exchange.getRequestHeaders().getFirst(name);
            m.appendReplacement(html, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(html);
        BackendServer.respond(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static void fields(String encoded, Map<String, String> values) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
