package com.torbero.JustinBieber.SongMusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page ("/7.html" on the stream's host and port) of a live stream.
 * Its body is "current,status,peak,max,unique,bitrate,song title"; the song title may hold commas.
 */
public class RemoteInfoTask extends LoadTask<String, ShoutcastInfo> {

    public interface Callback {
        void onPostExecute(ShoutcastInfo info, Exception error);
    }

    public interface Listener {
        void onInfoReceived(ShoutcastInfo info);

        void onFailure(String html, int reason);
    }

    private final Callback callback;

    public RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo load(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
        // Shoutcast v1 servers answer the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return parse(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Parses a status page; any other page throws. */
    static ShoutcastInfo parse(String html) throws IOException {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            throw new IOException("Not a status page");
        }
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status page");
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            throw new IOException("Not a status page", e);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onPostExecute(info, error);
    }
}
