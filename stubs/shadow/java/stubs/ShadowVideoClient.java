/*
 * Stand-in for the native client dnet.VideoClient (libclient.so) and the TV service behind it,
 * which cannot be had here: a Robolectric shadow of the native methods the app calls. It does
 * the service's work on a data folder, the system property "jphd.data" (by default stubs/server):
 * it checks the account against <data>/accounts, serves files by the URL's path (the host is not
 * used), filters <data>/search.json, and streams <data>/stream and <data>/film files over HTTP on
 * a free loopback port. It keeps the queries and URLs it was sent, as a service's log would.
 */
package stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import dnet.ITellMessage;
import dnet.VideoClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoClient.class)
public class ShadowVideoClient {
    public static final String DATA_PROPERTY = "jphd.data";
    private static final String NO_DATA = "-1";
    private static final String NOT_FOUND = "-404";
    /** The queries and URLs that reached the service, oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static HttpServer playbackServer;
    private static HttpServer vodServer;

    static File dataDir() {
        return new File(System.getProperty(DATA_PROPERTY, "stubs/server"));
    }

    @Implementation
    protected static String icChlist(String query, int line) {
        requests.add(query);
        File data = dataDir();
        if (!data.isDirectory())
            return NO_DATA;
        String name = param(query, "name");
        String pass = param(query, "pass");
        List<String> accounts = readLines(new File(data, "accounts"));
        if (name != null && pass != null && accounts.contains(name + " " + pass))
            return read(new File(data, "chlist.xml"), NOT_FOUND);
        return "<message>The account or password is wrong</message>";
    }

    @Implementation
    protected static int icChart(String master) {
        return master != null && master.matches("[^:/\\s]+:\\d{1,5}") ? 0 : -1;
    }

    @Implementation
    protected static String icEmergency(String query) {
        File data = dataDir();
        if (!data.isDirectory())
            return NO_DATA;
        return read(new File(data, "emergency.xml"), NOT_FOUND);
    }

    @Implementation
    protected static String icStatic(String url) {
        return getBase64Url(url);
    }

    @Implementation
    protected static String getBase64Url(String url) {
        requests.add(url);
        File file = fileOf(url);
        if (file == null || !file.isFile())
            return NOT_FOUND;
        try {
            return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            return NOT_FOUND;
        }
    }

    @Implementation
    protected static String icSearch(String url) {
        String keywords = param(url, "keywords");
        String index = read(new File(dataDir(), "search.json"), null);
        if (keywords == null || index == null)
            return NOT_FOUND;
        try {
            JSONArray items = new JSONObject(index).getJSONArray("items");
            JSONArray found = new JSONArray();
            String lower = keywords.toLowerCase();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.getString("name").toLowerCase().contains(lower))
                    found.put(item);
            }
            return new JSONObject().put("keywords", keywords).put("items", found).toString();
        } catch (JSONException e) {
            return "+100";
        }
    }

    @Implementation
    protected static int playbackStart(String channelId, int startTime, int endTime, ITellMessage listener, int referVodTask) {
        playbackStop();
        if (channelId == null)
            return -1;
        String name = channelId.contains("://") ? channelId.substring(channelId.indexOf("://") + 3) : channelId;
        playbackServer = serve(new File(dataDir(), "stream/" + name), 0);
        return playbackServer == null ? -1 : playbackServer.getAddress().getPort();
    }

    @Implementation
    protected static int playbackStop() {
        playbackServer = stop(playbackServer);
        return 0;
    }

    @Implementation
    protected static int playbackPause() {
        return 0;
    }

    @Implementation
    protected static int playbackResume() {
        return 0;
    }

    @Implementation
    protected static int vodStart(String filmId, String ip1, int port1, String ip2, int port2, String ip3,
                                  int port3, int percent, ITellMessage listener, int autoReconnect) {
        vodStop();
        if (filmId == null)
            return -1;
        vodServer = serve(new File(dataDir(), "film/" + filmId), percent);
        return vodServer == null ? -1 : vodServer.getAddress().getPort();
    }

    @Implementation
    protected static int vodStop() {
        vodServer = stop(vodServer);
        return 0;
    }

    @Implementation
    protected static int vodPause() {
        return 0;
    }

    @Implementation
    protected static int vodResume() {
        return 0;
    }

    /**
     * The file under the data folder that a URL's path names; the scheme, host and query are
     * dropped. Null for a path that leaves the data folder.
     */
    static File fileOf(String url) {
        if (url == null)
            return null;
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        try {
            File data = dataDir().getCanonicalFile();
            File file = new File(data, path).getCanonicalFile();
            return file.toPath().startsWith(data.toPath()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpServer serve(File file, int percent) {
        if (!file.isFile())
            return null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            int from = (int) ((long) bytes.length * Math.max(0, Math.min(percent, 100)) / 100);
            byte[] body = Arrays.copyOfRange(bytes, from, bytes.length);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpServer stop(HttpServer server) {
        if (server != null)
            server.stop(0);
        return null;
    }

    private static String param(String query, String name) {
        if (query == null || query.indexOf('?') < 0)
            return null;
        for (String pair : query.substring(query.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static String read(File file, String otherwise) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return otherwise;
        }
    }

    private static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return java.util.Collections.emptyList();
        }
    }
}
