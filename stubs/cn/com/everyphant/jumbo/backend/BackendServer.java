// Stand-in for the servers a beta or debug build of the app talks to: the bundle servers
// (bundles.example, bundles-beta.example), the debug-config host (config-host.example) and the JS
// dev server that the developer settings point at. One HTTP server on this machine; the app
// reaches the *.example hosts through the JVM's standard proxy setting (http.proxyHost /
// http.proxyPort, set here; localhost stays direct), a dev server at localhost:<port> directly.
// A GET answers the file data/<host>/<path> of its data folder (the dev server's files are under
// data/localhost/); a path it doesn't hold answers 404. Every request prints one line: method,
// URL, status.
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** The data folder, relative to the project's folder (the start's and the tests' working dir). */
    public static final String DATA = "stubs/cn/com/everyphant/jumbo/backend/data";

    private static File data;

    private BackendServer() {}

    /**
     * Starts the server once per JVM on the given port (0: any free one) and points the JVM's http
     * proxy at it; returns the port it listens on.
     */
    public static synchronized int start(int port) throws IOException {
        String running = System.getProperty("backend.started");
        if (running != null) return Integer.parseInt(running);
        data = new File(DATA).getAbsoluteFile();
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

    private static void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // a proxied request names its host in the request line, a direct one in its Host header
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
        String url = uri.getHost() != null ? uri.toString() : "http://" + exchange.getRequestHeaders().getFirst("Host") + uri;
        File file = new File(new File(data, host), uri.getPath());
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                && file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : ("no " + uri.getPath() + " on " + host).getBytes("UTF-8");
        int status = found ? 200 : 404;
        System.out.println("server " + exchange.getRequestMethod() + " " + url + " " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
