/*
 * Stand-in radio server (the app's remote tracks and streams come from a server that is not part
 * of this project). Run it from the project's root with
 *
 *     java stubs/radio/RadioServer.java [port] [folder]
 *
 * (port 8765 and folder stubs/radio/files by default). It serves:
 *   /files/NAME  the files of the folder: audio, and XSPF playlist files;
 *   /stream      a live stream: an 8 kHz 8-bit mono WAV tone, sent in real time for as long as
 *                the client listens, its pitch changing with the title on air;
 *   /7.html      Shoutcast-style status: "current,status,peak,max,unique,bitrate,title" from the
 *                server's own state (listeners connected now, the most at once, the limit, the
 *                distinct client addresses, the stream's bitrate in kbps, the title on air).
 */
package radio;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final int MAX_LISTENERS = 100;
    private static final long TITLE_MILLIS = 30000;
    private static final String[] TITLES = { "Morning Tune", "Noon, Tea and Strings", "Evening Song" };

    private final HttpServer http;
    private final Path folder;
    private final long started = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private RadioServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/files/", this::file);
        http.createContext("/stream", this::stream);
        http.createContext("/7.html", this::status);
        http.start();
    }

    public static RadioServer start(int port, Path folder) throws IOException {
        return new RadioServer(port, folder);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/radio/files");
        start(port, folder);
        System.out.println("Radio server on http://127.0.0.1:" + port + "/ serving " + folder.toAbsolutePath());
    }

    public void stop() {
        http.stop(0);
    }

    /** The title on air now. */
    public String title() {
        return TITLES[(int) ((System.currentTimeMillis() - started) / TITLE_MILLIS % TITLES.length)];
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = folder.resolve(name).normalize();
        if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xspf") ? "application/xspf+xml" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(path));
    }

    private void status(HttpExchange exchange) throws IOException {
        // The second field, the stream status, is fixed at 1 here, while a Shoutcast server
        // reports 0 when no source is connected.
        String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + title() + "</body></html>";
        send(exchange, 200, "text/html", body);
    }

    private void stream(HttpExchange exchange) throws IOException {
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // The client's Icy-MetaData request header is ignored, so no icy-metaint header or inline
        // titles are ever sent. A Shoutcast server interleaves metadata blocks carrying the title
        // when a client asks with Icy-MetaData: 1.
        exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            byte[] second = new byte[SAMPLE_RATE];
            for (long sample = 0; ; ) {
                double pitch = 220 * (1 + (double) java.util.Arrays.asList(TITLES).indexOf(title()) / 2);
                for (int i = 0; i < second.length; i++, sample++) {
                    second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * sample / SAMPLE_RATE));
                }
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The client stopped listening.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** A WAV header whose sizes say "as long as it lasts". */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        header.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
