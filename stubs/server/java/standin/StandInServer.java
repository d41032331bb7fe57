/*
 * Stand-in for the SDKs' servers (operations, billing, the game's order check, the SMS-billing
 * server): a plain JDK HTTP server on 127.0.0.1 with a port chosen at start. Every answer is
 * computed from the request and the server's own state; accounts and game data come from
 * stubs/server/data. Billing answers unpaid: only a test's own call marks an order paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The system property the SDKs read their server base from (ApiUrls.BASE_PROPERTY). */
    public static final String BASE_PROPERTY = "m4399.server.base";

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public final ServerState state;
    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Each area's API object, by its class (see api). */
    private final Map<Class<?>, Object> apis = new ConcurrentHashMap<>();
    /** Every request served, oldest first: "METHOD path". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private StandInServer(String dataDir) throws Exception {
        state = new ServerState(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        StartApi.register(this);
        AccountApi.register(this);
        BallApi.register(this);
        UpdateApi.register(this);
        PayApi.register(this);
        SmsBillingApi.register(this);
    }

    /** Starts a server with the data in stubs/server/data and points the SDKs at it. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(System.getProperty("standin.data", "stubs/server/data"));
        server.http.start();
        System.setProperty(BASE_PROPERTY, server.base());
        return server;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Keeps an area's API object, so tests reach its state through api(type). */
    public void keep(Object api) {
        apis.put(api.getClass(), api);
    }

    public <T> T api(Class<T> type) {
        return type.cast(apis.get(type));
    }

    /** Serves path (without query) with route, for any method; gives the route it replaces. */
    public Route route(String path, Route route) {
        return routes.put(path, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            log.add(request.method + " " + request.path);
            Route route = routes.get(request.path);
            reply = route == null ? Reply.status(404, "no such page: " + request.path) : route.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }
}
