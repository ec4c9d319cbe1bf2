/*
 * Fetches a live stream's status page in the background and turns it into a ShoutcastInfo. load
 * builds the page URL from the stream URI, downloads the body and hands it to parse. onPostExecute
 * forwards the result, together with LoadTask's error field, to the Callback given at
 * construction.
 */
package com.torbero.JustinBieber.SongMusic;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * (?is) lets the match span lines and ignore tag case. The first six groups take digits only,
     * so the lazy seventh takes everything up to the whitespace before </body>. For example,
     * "<body>3,1,5,100,2,128,A, B </body>" gives the title "A, B".
     */
    private static final Pattern STATUS = Pattern.compile(
            "(?is).*<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>.*");

    private final Callback callback;

    public RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo load(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
        // Shoutcast v1 servers give the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            // The regex \A as delimiter makes the whole body, decoded as UTF-8, a single token.
            // The stream is closed before the finally block disconnects.
            return parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }

    /** Parses a status page; any other page throws. */
    static ShoutcastInfo parse(String html) throws IOException {
        Matcher m = STATUS.matcher(html);
        if (!m.matches()) {
            throw new IOException("Not a status page");
        }
        ShoutcastInfo info = new ShoutcastInfo(m.group(7));
        info.currentListeners = Integer.parseInt(m.group(1));
        info.serverStatus = Integer.parseInt(m.group(2));
        info.peakListeners = Integer.parseInt(m.group(3));
        info.maxListeners = Integer.parseInt(m.group(4));
        info.uniqueListeners = Integer.parseInt(m.group(5));
        info.bitrate = Integer.parseInt(m.group(6));
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onPostExecute(info, error);
    }
}
