// Shared by the stand-in servers (GameServer, SdkServer): one HTTP server on 127.0.0.1 a port,
// its state in memory until it stops.
package com.ixnevio.standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class StandIn {

    private static final Map<Integer, HttpServer> servers = new HashMap<>();
    private static final Map<Integer, Map<String, Object>> states = new HashMap<>();

    private StandIn() {
    }

    /** Starts the server on port unless it runs already. */
    static synchronized void start(int port, String name, HttpHandler handler) {
        if (servers.containsKey(port)) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.put(port, server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server on port and forgets its state. */
    static synchronized void stop(int port) {
        HttpServer server = servers.remove(port);
        if (server != null) {
            server.stop(0);
        }
        states.remove(port);
    }

    /** The state of the server on port, made by init the first time; null once it stopped if init is null. */
    static synchronized Map<String, Object> state(int port, Supplier<Map<String, Object>> init) {
        if (!states.containsKey(port) && init != null) {
            states.put(port, init.get());
        }
        return states.get(port);
    }
}
