// Stand-in for the server clock (http://ms.test.example/app/time), which ServerTimeRequester asks: a
// GET answers the server's current time in milliseconds as plain text. The stand-in's clock is this
// machine's, set off by -Dbackend.clock.offset=MILLIS (default 0), so that the app's correction of
// its own clock can be seen.
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ServerTimeService implements BackendServer.Service {

    /** The servers' current time: this machine's clock plus the configured offset. */
    static long now() {
        return System.currentTimeMillis() + Long.getLong("backend.clock.offset", 0L);
    }

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!host.equals("ms.test.example") || !path.equals("/app/time")) return false;
        BackendServer.respond(exchange, 200, "text/plain", String.valueOf(now()).getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
