/*
 * Stand-in for the internet radio and web server that the shipped tracks point at (not part of the app).
 * JDK only. Serves on localhost:
 *   /audio/NAME    the files of stubs/server/audio (audio/wav)
 *   /radio.pls     the remote playlist of the expandable entry; it lists the live stream
 *   /stream        a live stream (an endless WAV tone, ended after STREAM_SECONDS); it counts its listeners
 *   /7.html        the Shoutcast v1 status page, computed from those listeners and the current song
 *   /index.html    a web page (text/html), which is no audio
 * Run on its own: java stubs/server/com/torbero/JustinBieber/SongMusic/StandInServer.java [port]
 */
package com.torbero.JustinBieber.SongMusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;
    static final int STREAM_SECONDS = 60;
    static volatile String currentSong = "Server Band - Evening Broadcast";

    private static StandInServer running;

    private final HttpServer server;
    private final File audioDir;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private StandInServer(int port, File audioDir) throws IOException {
        this.audioDir = audioDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once per process on PORT; later calls return the running one. A port that
     * is already taken is taken as served by a stand-in server started on its own (null then).
     */
    public static synchronized StandInServer ensureStarted() throws IOException {
        if (running == null) {
            try {
                running = new StandInServer(PORT, new File("stubs/server/audio"));
            } catch (java.net.BindException e) {
                System.out.println("stand-in server: port " + PORT + " is already served");
            }
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new StandInServer(port, new File("stubs/server/audio"));
        System.out.println("stand-in server on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }

    public synchronized int[] listenerCounts() {
        return new int[] { listeners, peakListeners, uniqueListeners.size() };
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/")) {
                File file = new File(audioDir, path.substring("/audio/".length()));
                if (file.isFile() && file.getParentFile().equals(audioDir)) {
                    send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/radio.pls")) {
                String host = "http://localhost:" + server.getAddress().getPort();
                send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + host + "/stream\n"
                        + "Title1=Local Radio Live\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                int[] counts = listenerCounts();
                // The fields follow the Shoutcast v1 order: current listeners, stream status,
                // peak, maximum, unique, bitrate and song. Here the status is always 1, and
                // MAX_LISTENERS is only reported. Unlike a Shoutcast server, /stream never refuses
                // a listener once that many are connected.
                String body = "<html><body>" + counts[0] + ",1," + counts[1] + "," + MAX_LISTENERS + "," + counts[2]
                        + "," + BITRATE + "," + currentSong + "</body></html>";
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/index.html")) {
                send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An 8 kHz 8-bit mono tone, sent in real time until the listener leaves or STREAM_SECONDS pass. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Local Radio Live");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] header = new byte[44];
            System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
            // The stream has no known length, so the RIFF size and the data size are both set
            // close to Integer.MAX_VALUE.
            putInt(header, 4, Integer.MAX_VALUE);
            System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, header, 8, 8);
            putInt(header, 16, 16);
            header[20] = 1;
            header[22] = 1;
            putInt(header, 24, 8000);
            putInt(header, 28, 8000);
            header[32] = 1;
            header[34] = 8;
            System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, header, 36, 4);
            putInt(header, 40, Integer.MAX_VALUE - 36);
            out.write(header);
            byte[] second = new byte[8000];
            for (int i = 0; i < second.length; i++) {
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 330 * i / 8000.0));
            }
            // A live Shoutcast stream runs until its source stops, but this one ends after
            // STREAM_SECONDS. No icy-metaint header is sent and no song titles are interleaved in
            // the audio, so currentSong is only seen through /7.html.
            for (int s = 0; s < STREAM_SECONDS; s++) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }
}
