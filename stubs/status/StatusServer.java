// Stand-in for the status server that MainActivity.checkBlock asks, which can't be had here: HTTPS on
// 127.0.0.1:443 with the JVM's default key. GET /getstatus?package=P answers P's entry in the table of
// moved apps (such as moved.json) with "blocked":true, or {"blocked":false} when P is not listed.
package status;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusServer {

    /** Answers sent, for a caller to wait on. */
    public static final AtomicInteger answered = new AtomicInteger();

    public static HttpsServer start(final File table) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/getstatus", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                try {
                    JSONObject moved = new JSONObject(new String(Files.readAllBytes(table.toPath()), "UTF-8"));
                    JSONObject entry = moved.optJSONObject(query.substring(query.indexOf('=') + 1));
                    byte[] body = (entry == null ? new JSONObject().put("blocked", false) : entry.put("blocked", true)).toString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (JSONException ex) {
                    throw new IOException(ex);
                }
                exchange.close();
                answered.incrementAndGet();
            }
        });
        server.start();
        return server;
    }
}
