/*
 * A stand-in for a Shoutcast server, which can't be had here. It listens on this machine only
 * (the loopback address) and:
 * - streams an audio file to each listener at /stream: the file's bytes in an endless loop, paced
 *   at the bitrate setting;
 * - answers /7.html from its own live counts, as Shoutcast does:
 *   <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *   (current = open streams, unique = their client addresses, max, bitrate and song title from its
 *   settings);
 * - serves the remote playlist /playlist.m3u, which lists the same file, and that file under its
 *   own name (e.g. /evening_tone.wav).
 * Start it from the project root after the build:
 *   java -cp target/classes shoutcast.ShoutcastServer [port [audio file [song title]]]
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastServer {

    public static final int DEFAULT_PORT = 8000;
    public static final String DEFAULT_FILE =
            "src/main/assets/Audioplayer_1583008823_85665d5011/playlist_3/evening_tone.wav";
    public static final String DEFAULT_SONG_TITLE = "Evening Tone";
    /** kbit/s; the bundled tones are 8 kHz mono 16-bit PCM. */
    public static final int DEFAULT_BITRATE = 128;
    public static final int DEFAULT_MAX_LISTENERS = 32;

    /** The stream is sent in slices of a quarter second. */
    private static final int SLICES_PER_SECOND = 4;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final String fileName;
    private final String contentType;
    private final String songTitle;
    private final int bitrate;
    private final int maxListeners;

    /** Open streams per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /**
     * @param port 0 for any free port (see getPort)
     */
    public ShoutcastServer(int port, File audioFile, String songTitle, int bitrate,
            int maxListeners) throws IOException {
        this.audio = Files.readAllBytes(audioFile.toPath());
        this.fileName = audioFile.getName();
        String type = URLConnection.guessContentTypeFromName(fileName);
        this.contentType = type != null ? type : "application/octet-stream";
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    // No listener limit is enforced: maxListeners is only reported in /7.html,
                    // while a real Shoutcast server turns away listeners beyond its maximum.
                    if ("/stream".equals(path)) {
                        stream(exchange);
                    } else if ("/7.html".equals(path)) {
                        send(exchange, 200, "text/html", stats().getBytes(StandardCharsets.UTF_8));
                    } else if ("/playlist.m3u".equals(path)) {
                        String m3u = "#EXTM3U\n#EXTINF:-1," + ShoutcastServer.this.songTitle
                                + " (remote)\n" + fileName + "\n";
                        send(exchange, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
                    } else if (("/" + fileName).equals(path)) {
                        send(exchange, 200, contentType, audio);
                    } else {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        // ends the streams still sleeping between slices
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The /7.html line. Status 1: the source (the file) is always on.
     */
    synchronized String stats() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners
                + "," + listeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            Integer open = listeners.get(address);
            listeners.put(address, open == null ? 1 : open + 1);
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        try {
            // Only Content-Type is sent, with none of the icy- headers (such as icy-br or
            // icy-metaint) a Shoutcast server sends, so clients get no in-stream title metadata.
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int slice = Math.max(1, bitrate * 1000 / 8 / SLICES_PER_SECOND);
            int position = 0;
            while (!Thread.currentThread().isInterrupted()) {
                int length = Math.min(slice, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                position = (position + length) % audio.length;
                Thread.sleep(1000 / SLICES_PER_SECOND);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                int open = listeners.get(address) - 1;
                if (open == 0) {
                    listeners.remove(address);
                } else {
                    listeners.put(address, open);
                }
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = new File(args.length > 1 ? args[1] : DEFAULT_FILE);
        String title = args.length > 2 ? args[2] : DEFAULT_SONG_TITLE;
        ShoutcastServer server = new ShoutcastServer(port, file, title, DEFAULT_BITRATE,
                DEFAULT_MAX_LISTENERS);
        server.start();
        System.out.println("Shoutcast stand-in on http://localhost:" + server.getPort()
                + "/ : /stream, /7.html, /playlist.m3u, /" + file.getName());
    }
}
