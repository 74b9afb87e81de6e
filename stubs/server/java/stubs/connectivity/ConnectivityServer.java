/*
 * Stand-in for the connectivity check the app sends before its SDK calls (R.string
 * connectivity_check_url points here): a JDK HttpServer on 127.0.0.1:18084 answering
 * /generate_204 with 204 and no body; any other path is 404.
 */
package stubs.connectivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class ConnectivityServer {
    public static final int PORT = 18084;
    private static final String STARTED = "stubs.connectivity.started";

    private ConnectivityServer() {
    }

    /** Starts the server once per JVM (Robolectric may load this class in several class loaders). */
    public static synchronized void start() throws IOException {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders("/generate_204".equals(exchange.getRequestURI().getPath()) ? 204 : 404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(STARTED, "true");
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
