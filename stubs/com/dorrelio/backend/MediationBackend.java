// Stand-in for the mediation / cross-promo backend (a game's server, not rebuilt): a small HTTP
// server on a free loopback port that serves the app's sequence.json and crosspromo.json from a
// folder, and 404 for anything else. For tests and for trying the app; the app doesn't use it.
package com.dorrelio.backend;

import com.dg.dorrelio.match3.prototype.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MediationBackend {

    /** The folder holding the sample sequence.json and crosspromo.json. */
    public static final File SAMPLES = new File("stubs/com/dorrelio/backend");

    private final HttpServer m_server;

    private MediationBackend(HttpServer server) {
        m_server = server;
    }

    /**
     * Serves dir/sequence.json and dir/crosspromo.json for GET /<package name>/<file>.
     */
    public static MediationBackend start(final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String prefix = "/" + BuildConfig.APPLICATION_ID + "/";
                File file = null;
                if (exchange.getRequestMethod().equals("GET") && path.startsWith(prefix)) {
                    String name = path.substring(prefix.length());
                    if (name.equals("sequence.json") || name.equals("crosspromo.json")) {
                        file = new File(dir, name);
                    }
                }
                if (file != null && file.isFile()) {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        return new MediationBackend(server);
    }

    /** The bucket to give the clients: "http://127.0.0.1:PORT". */
    public String getBucket() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }
}
