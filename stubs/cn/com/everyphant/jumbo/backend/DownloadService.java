// Stand-in for the file server that the update servers' answers point at (files.retail-test.example):
// a GET answers the data folder's file of that path with its Content-Type (.apk as an Android package,
// anything else as bytes), which the app's resumable downloads (PartialInterceptor) require. A
// "Range: bytes=N-" request, which those send when they hold part of the file, answers 206 with the
// rest from byte N, or 416 when N is at or past the end; a file the folder lacks answers 404.
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadService implements BackendServer.Service {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("files.retail-test.example") || !"GET".equals(exchange.getRequestMethod())) return false;
        File file = BackendServer.dataFile(host, path);
        if (!file.isFile()) {
            BackendServer.respond(exchange, 404, "text/plain", ("no " + path + " on " + host).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) {
            BackendServer.respond(exchange, 200, type, bytes);
        } else if (Long.parseLong(range.group(1)) >= bytes.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            BackendServer.respond(exchange, 416, "text/plain", new byte[0]);
        } else {
            int from = Integer.parseInt(range.group(1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            BackendServer.respond(exchange, 206, type, Arrays.copyOfRange(bytes, from, bytes.length));
        }
        return true;
    }
}
