package com.mivorio.dev378700.app440170;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own HTTP server on 127.0.0.1 and a free port, in place of the stand-in server. "/page.html"
 * is HTML, "/missing.mp3" a 404, "/big.mp3" 5 MB of audio, the slow path ("/slow.mp3" unless a test
 * names another) slowSize bytes (6 MB unless a test sets another) that stop halfway until resume is
 * counted down, "/tones.m3u" the stand-in's
 * list followed by moreTracks, "/7.html" statsStatus and statsPage once answer is counted down, and
 * any other path 64 KB of audio.
 */
final class TrackServer {
    static final int BIG = 5 << 20;
    static final int SLOW = 6 << 20;
    static final int SMALL = 64 << 10;

    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);
    volatile String slowPath = "/slow.mp3";
    volatile int slowSize = SLOW;
    volatile String moreTracks = "";
    volatile int statsStatus = 404;
    volatile String statsPage = "";
    volatile CountDownLatch answer = new CountDownLatch(0);
    /** One entry for each request of /7.html. */
    final List<String> statsRequests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + i / 4099);
        }
        return bytes;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        resume.countDown();
        answer.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/page.html")) {
                send(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
            } else if (path.equals("/missing.mp3")) {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else if (path.equals("/tones.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", (new String(Files.readAllBytes(Paths.get("stubs/www/tones.m3u")),
                        "UTF-8") + moreTracks).getBytes("UTF-8"));
            } else if (path.equals("/7.html")) {
                statsRequests.add(path);
                answer.await(10, TimeUnit.SECONDS);
                send(exchange, statsStatus, "text/html; charset=UTF-8", statsPage.getBytes("UTF-8"));
            } else if (path.equals(slowPath)) {
                byte[] body = bytes(slowSize);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body, 0, body.length / 2);
                out.flush();
                halfSent.countDown();
                resume.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                send(exchange, 200, "audio/mpeg", bytes(path.equals("/big.mp3") ? BIG : SMALL));
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a cancelled download does.
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
