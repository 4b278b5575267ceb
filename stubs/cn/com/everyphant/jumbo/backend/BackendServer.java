// Stand-in for the servers a beta or debug build of the app talks to: the bundle servers
// (bundles.example, bundles-beta.example), the debug-config host (config-host.example), the JS dev
// server that the developer settings point at, and the services in SERVICES. One HTTP server on
// this machine; the app reaches the *.example hosts through the JVM's standard proxy setting
// (http.proxyHost / http.proxyPort, set here; localhost stays direct), a dev server at
// localhost:<port> directly. A request goes to the first service that takes it; a GET that none
// takes answers the file data/<host>/<path> of its data folder (the dev server's files are under
// data/localhost/), and a path it doesn't hold answers 404. What services store goes under the
// store folder. Every request prints one line: method, URL, status, and the request headers that
// the app set (the transport's own, such as Host or Content-Type, left out).
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class BackendServer {
    /** The data folder, relative to the project's folder (the start's and the tests' working dir). */
    public static final String DATA = "stubs/cn/com/everyphant/jumbo/backend/data";

    /** One service of the backend: answers the requests it takes and returns true, else false. */
    public interface Service {
        boolean serve(HttpExchange exchange, String host, String path) throws IOException;
    }

    /** The services, asked in order; the place where a handler is added. */
    private static final List<Service> SERVICES = Arrays.asList(
            new NotifyService(),
            new DeviceBaseInfoService(),
            new PageService(),
            new ScanVideoService(),
            new UploadService(),
            new ConfigCenterService(),
            new BackendGrayService(),
            new ServerTimeService(),
            new GidService(),
            new LogUploadService(),
            new CrashReportService(),
            new LogDogService(),
            new VersionCheckService(),
            new DownloadService());

    /** Request headers of the HTTP transport itself; the others (the app's) show on the request line. */
    private static final Set<String> TRANSPORT_HEADERS = new HashSet<>(Arrays.asList("host", "connection",
            "proxy-connection", "accept", "accept-encoding", "user-agent", "content-length", "content-type",
            "content-encoding", "transfer-encoding", "cache-control", "pragma"));

    private static File data;
    private static File store;

    private BackendServer() {}

    /**
     * Starts the server once per JVM on the given port (0: any free one) and points the JVM's http
     * proxy at it; returns the port it listens on. The store folder is -Dbackend.store
     * (target/backend-store by default), the data folder -Dbackend.data (DATA by default).
     */
    public static synchronized int start(int port) throws IOException {
        // set in every copy of this class (a test sandbox may load its own), the server's included
        data = new File(System.getProperty("backend.data", DATA)).getAbsoluteFile();
        store = new File(System.getProperty("backend.store", "target/backend-store")).getAbsoluteFile();
        String running = System.getProperty("backend.started");
        if (running != null) return Integer.parseInt(running);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("backend.started", String.valueOf(port));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        return port;
    }

    /** The data folder's file for that host and path (it may not exist). */
    public static File dataFile(String host, String path) {
        return new File(new File(data, host), path);
    }

    /** A folder of the store, created if needed. */
    public static File store(String name) {
        File dir = new File(store, name);
        dir.mkdirs();
        return dir;
    }

    /** The request's body, gzip undone where its Content-Encoding says so. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The parts of a multipart/form-data body by their field name (the boundary from the content type). */
    public static Map<String, byte[]> parts(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        String delimiter = "--" + b.group(1);
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int next = text.indexOf(delimiter, at + delimiter.length());
            int head = text.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(at, head));
            int end = next >= 2 && text.startsWith("\r\n", next - 2) ? next - 2 : next;
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, end));
            at = next;
        }
        return parts;
    }

    /** Sends the answer and prints the request's line with the app's own request headers. */
    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        URI uri = exchange.getRequestURI();
        String url = uri.getHost() != null ? uri.toString() : "http://" + exchange.getRequestHeaders().getFirst("Host") + uri;
        StringBuilder headers = new StringBuilder();
        new TreeMap<>(exchange.getRequestHeaders()).forEach((name, values) -> {
            if (!TRANSPORT_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                headers.append(headers.length() == 0 ? " [" : ", ").append(name.toLowerCase(Locale.ROOT)).append('=').append(String.join(",", values));
            }
        });
        System.out.println("server " + exchange.getRequestMethod() + " " + url + " " + status + (headers.length() == 0 ? "" : headers + "]"));
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // a proxied request names its host in the request line, a direct one in its Host header
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
            for (Service service : SERVICES) {
                if (service.serve(exchange, host, uri.getPath())) return;
            }
            File file = dataFile(host, uri.getPath());
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator);
            if (found) {
                respond(exchange, 200, null, Files.readAllBytes(file.toPath()));
            } else {
                respond(exchange, 404, "text/plain", ("no " + uri.getPath() + " on " + host).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
