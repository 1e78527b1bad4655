import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in radio and web server for the http://localhost:8000/ entries of the app's sample
 * playlists (res/values/arrays.xml); it is not part of the app. It serves, on the loopback address:
 * <ul>
 * <li>/stream: a live stream, an endless 8-bit mono WAV at 8000 Hz (64 kbps) that plays one tone
 * ("song") after another, each for 20 seconds; every listener hears the same moment of it.</li>
 * <li>/7.html: Shoutcast-style status of that stream, computed from the server's own state:
 * current listeners, stream status, peak listeners, maximum listeners, unique listeners (distinct
 * addresses among the current ones), bitrate in kbps and the current song title, comma
 * separated in that order.</li>
 * <li>any other path: the file of that name in the static folder.</li>
 * </ul>
 * Run from the project root: java stubs/RadioServer.java [port [folder]] (defaults 8000 and
 * stubs/www).
 */
public class RadioServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final int MAX_LISTENERS = 32;
    private static final long SONG_MILLIS = 20_000L;
    private static final long CHUNK_MILLIS = 100L;
    private static final String[] NOTES = { "C4", "E4", "G4", "C5" };
    private static final double[] FREQUENCIES = { 261.63, 329.63, 392.00, 523.25 };

    private final Path folder;
    private final long startMillis = System.currentTimeMillis();
    /** The open /stream responses and the address of each listener. */
    private final Map<HttpExchange, InetAddress> listeners = new ConcurrentHashMap<>();
    private int peakListeners;

    RadioServer(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/www");
        RadioServer radio = new RadioServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", radio::stream);
        server.createContext("/7.html", radio::status);
        server.createContext("/", radio::file);
        // Each listener holds its thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Radio on http://localhost:" + server.getAddress().getPort()
                + "/stream, status on /7.html, files from " + radio.folder);
    }

    private int songIndex(long millis) {
        return (int) ((millis - startMillis) / SONG_MILLIS % NOTES.length);
    }

    private String songTitle() {
        int song = songIndex(System.currentTimeMillis());
        return "Tone " + NOTES[song] + " (" + Math.round(FREQUENCIES[song]) + " Hz)";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            long sample = (System.currentTimeMillis() - startMillis) * SAMPLE_RATE / 1000;
            while (true) {
                // The stream is live: each chunk holds the samples of the next CHUNK_MILLIS.
                byte[] chunk = new byte[(int) (SAMPLE_RATE * CHUNK_MILLIS / 1000)];
                for (int i = 0; i < chunk.length; i++, sample++) {
                    double frequency = FREQUENCIES[songIndex(startMillis + sample * 1000 / SAMPLE_RATE)];
                    chunk[i] = (byte) (128 + Math.round(90 * Math.sin(2 * Math.PI * frequency * sample / SAMPLE_RATE)));
                }
                out.write(chunk);
                out.flush();
                long due = startMillis + sample * 1000 / SAMPLE_RATE;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.remove(exchange);
        }
    }

    /** A WAV header whose sizes say "as long as it goes", as a live stream has no end. */
    private static byte[] wavHeader() {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | 1 << 16); // PCM, one channel
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE); // bytes per second
        putInt(header, 32, 1 | 8 << 16); // one byte per sample, 8 bits
        put(header, 36, "data");
        putInt(header, 40, 0xFFFFFFFF);
        return header;
    }

    private static void put(byte[] bytes, int at, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, bytes, at, text.length());
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >>> (8 * i));
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        int current;
        int unique;
        int peak;
        synchronized (this) {
            current = listeners.size();
            Set<InetAddress> addresses = new HashSet<>(listeners.values());
            unique = addresses.size();
            peak = peakListeners;
        }
        // The stream status is 1: the tone source runs for as long as the server does.
        String body = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE_KBPS + "," + songTitle() + "</body></html>";
        send(exchange, 200, "text/html", body);
    }

    private void file(HttpExchange exchange) throws IOException {
        Path path = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String name = path.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(path));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(path, out);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
