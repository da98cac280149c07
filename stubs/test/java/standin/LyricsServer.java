/*
 * Host stand-in: the lyrics server (LYRICS, RANKING, LATESTS, PRERELEASES, ARTISTS, WISH and the
 * images it names) on 127.0.0.1. It answers in the XML that the SDK's loaders parse, computing
 * each answer from the request and the songs of standin/songs.json. start() points the SDK at it
 * through the system property jp.welmerex.sdk.baseUrl.
 */
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class LyricsServer extends StandinHttp {

    public static final String BASE_URL_PROPERTY = "jp.welmerex.sdk.baseUrl";

    private static LyricsServer sInstance;

    private final Set<String> wishes = new HashSet<>();

    private LyricsServer() {
    }

    /** Starts the server once per process and points the SDK at it. */
    public static synchronized LyricsServer start() {
        if (sInstance == null) {
            sInstance = new LyricsServer();
        }
        System.setProperty(BASE_URL_PROPERTY, sInstance.baseUrl());
        return sInstance;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> params, HttpExchange exchange) {
        if (path.startsWith("images/")) {
            return new Reply(200, "image/png", StandinData.png(16, 16, 0x3366cc));
        }
        if (path.startsWith("buy/")) {
            return Reply.text(200, "text/html", "<html><body>" + path + "</body></html>");
        }
        switch (path) {
            case "lyrics":
                return lyrics(params);
            case "ranking":
                if (!"track".equals(params.get("kind")) || !Set.of("day", "week", "month").contains(params.get("term"))) {
                    return status("001");
                }
                return songList("ranking", sorted(Comparator.comparingInt((JSONObject s) -> -s.optInt("viewCount"))), params);
            case "latests":
                return songList("latests", released(true, Comparator.comparing((JSONObject s) -> s.optString("releaseDate")).reversed()), params);
            case "prereleases":
                return songList("prereleases", released(false, Comparator.comparing((JSONObject s) -> s.optString("releaseDate"))), params);
            case "artists":
                return artists();
            case "wish":
                return wish(params);
            default:
                return new Reply(404, "text/plain", new byte[0]);
        }
    }

    private Reply lyrics(Map<String, String> params) {
        List<JSONObject> matched = new ArrayList<>();
        String id = params.get("key_lyricsId");
        boolean search = false;
        for (String key : new String[] {"key_title", "key_artist", "key_album", "key_writer", "key_composer", "key_freeword", "key_jancode"}) {
            search |= !empty(params.get(key));
        }
        if (!empty(id)) {
            for (JSONObject song : StandinData.songs("server")) {
                if (id.equals(song.optString("lyricsId"))) {
                    matched.add(song);
                }
            }
        } else if (!empty(params.get("key_duration"))) {
            // The playing track: same title and artist, album when given, length within 3 s.
            int duration = toInt(params.get("key_duration"));
            for (JSONObject song : StandinData.songs("server")) {
                if (song.optString("title").equals(params.get("key_title"))
                        && song.optString("artist").equals(params.get("key_artist"))
                        && (empty(params.get("key_album")) || song.optString("album").equals(params.get("key_album")))
                        && Math.abs(song.optInt("duration") - duration) <= 3000) {
                    matched.add(song);
                }
            }
        } else if (search) {
            for (JSONObject song : StandinData.songs("server")) {
                if (contains(song.optString("title"), params.get("key_title"))
                        && contains(song.optString("artist"), params.get("key_artist"))
                        && contains(song.optString("album"), params.get("key_album"))
                        && contains(song.optString("writer"), params.get("key_writer"))
                        && contains(song.optString("composer"), params.get("key_composer"))
                        && (empty(params.get("key_jancode")) || song.optString("jancode").equals(params.get("key_jancode")))
                        && contains(song.optString("title") + " " + song.optString("artist") + " " + song.optString("album")
                                + " " + text(song), params.get("key_freeword"))) {
                    matched.add(song);
                }
            }
        } else {
            return status("001");
        }
        // An unknown lyrics id is "not found"; a search that matches nothing is an empty list.
        if (matched.isEmpty() && !empty(id)) {
            return status("016");
        }
        return songList("lyrics", matched, params);
    }

    private List<JSONObject> sorted(Comparator<JSONObject> order) {
        List<JSONObject> songs = StandinData.songs("server");
        songs.sort(order);
        return songs;
    }

    private List<JSONObject> released(boolean released, Comparator<JSONObject> order) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JSONObject> songs = new ArrayList<>();
        for (JSONObject song : sorted(order)) {
            if ((song.optString("releaseDate").compareTo(today) <= 0) == released) {
                songs.add(song);
            }
        }
        return songs;
    }

    private Reply songList(String name, List<JSONObject> songs, Map<String, String> params) {
        int index = toInt(params.get("index"));
        int maxCount = empty(params.get("maxCount")) ? 20 : toInt(params.get("maxCount"));
        List<JSONObject> page = songs.subList(Math.min(index, songs.size()), Math.min(index + maxCount, songs.size()));
        StringBuilder xml = head(name);
        element(xml, "matchedCount", songs.size());
        element(xml, "returnedCount", page.size());
        for (int i = 0; i < page.size(); i++) {
            JSONObject song = page.get(i);
            String id = song.optString("lyricsId");
            xml.append("<song>");
            element(xml, "order", index + i + 1);
            element(xml, "lyricsId", id);
            for (String key : new String[] {"title", "artist", "album", "duration", "releaseDate", "composer", "writer",
                    "jancode", "postUserId", "postUserName", "uploadDate", "viewCount"}) {
                element(xml, key, song.optString(key));
            }
            element(xml, "artistId", artistId(song.optString("artist")));
            element(xml, "availableLyricsType", 3);
            element(xml, "prefferedLyricsType", 3);
            element(xml, "restriction", 0);
            element(xml, "thumbnailUrl", baseUrl() + "images/" + id + "._SL160_.png");
            element(xml, "imageUrl", baseUrl() + "images/" + id + ".png");
            element(xml, "affiliateUrl", baseUrl() + "buy/" + id);
            if ("1".equals(params.get("isPresingData")) && song.has("presing")) {
                element(xml, "isPresing", 1);
                element(xml, "presingData", song.optJSONObject("presing").toString());
            }
            String type = params.get("lyricsType");
            if ("1".equals(type) || "2".equals(type) || "3".equals(type)) {
                element(xml, "lyricsType", type);
                byte[] data = "1".equals(type) ? text(song).getBytes(StandardCharsets.UTF_8) : "2".equals(type) ? lsy(song) : wsy(song);
                element(xml, "lyricsData", Base64.encodeToString(data, Base64.NO_WRAP));
            }
            xml.append("</song>");
        }
        return Reply.text(200, "text/xml", xml.append("</response>").toString());
    }

    private Reply artists() {
        TreeSet<String> names = new TreeSet<>();
        for (JSONObject song : StandinData.songs("server")) {
            names.add(song.optString("artist"));
        }
        StringBuilder xml = head("artists");
        element(xml, "matchedCount", names.size());
        element(xml, "returnedCount", names.size());
        int order = 0;
        for (String name : names) {
            xml.append("<artist>");
            element(xml, "order", ++order);
            element(xml, "artistId", artistId(name));
            element(xml, "artistName", name);
            xml.append("</artist>");
        }
        return Reply.text(200, "text/xml", xml.append("</response>").toString());
    }

    private synchronized Reply wish(Map<String, String> params) {
        String title = params.get("key_title");
        String artist = params.get("key_artist");
        if (empty(title) || empty(artist)) {
            return status("001");
        }
        for (JSONObject song : StandinData.songs("server")) {
            if (song.optString("title").equals(title) && song.optString("artist").equals(artist)) {
                return status("112");
            }
        }
        return status(wishes.add(artist + "\n" + title) ? "000" : "110");
    }

    private String artistId(String artist) {
        TreeSet<String> names = new TreeSet<>();
        for (JSONObject song : StandinData.songs("server")) {
            names.add(song.optString("artist"));
        }
        return "a" + (names.headSet(artist).size() + 1);
    }

    private static StringBuilder head(String name) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        element(xml, "status", "00000000");
        element(xml, "name", name);
        element(xml, "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        element(xml, "countryCode", "JP");
        return xml;
    }

    private static Reply status(String code) {
        return Reply.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>00000" + code + "</status></response>");
    }

    private static void element(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>')
                .append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    /** The song's lines, each the words joined. */
    static List<String> lines(JSONObject song) {
        List<String> lines = new ArrayList<>();
        JSONArray array = song.optJSONArray("lines");
        for (int i = 0; array != null && i < array.length(); i++) {
            StringBuilder line = new StringBuilder();
            JSONArray words = array.optJSONArray(i);
            for (int w = 0; w < words.length(); w++) {
                line.append(words.optJSONArray(w).optString(2));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    static String text(JSONObject song) {
        return String.join("\n", lines(song));
    }

    /** LSY: binary header, line start times in 10 ms units, UTF-16LE line records. */
    static byte[] lsy(JSONObject song) {
        List<String> lines = lines(song);
        JSONArray array = song.optJSONArray("lines");
        int n = lines.size();
        int record = 66;
        ByteBuffer buffer = ByteBuffer.allocate(204 + 2 * n + record * n).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("MHDROBJT".getBytes(StandardCharsets.US_ASCII)).putInt(0x2c).put("2.00".getBytes(StandardCharsets.US_ASCII));
        buffer.put(24, (byte) 0); // protection flag 0 (DF): plain text
        buffer.position(44);
        buffer.put("MLRCOBJT".getBytes(StandardCharsets.US_ASCII)).putInt(160 + (2 + record) * n).putInt(n);
        buffer.putShort(64, (short) 10).putShort(66, (short) record);
        buffer.position(204);
        for (int i = 0; i < n; i++) {
            buffer.putShort((short) (array.optJSONArray(i).optJSONArray(0).optInt(0) / 10));
        }
        for (String line : lines) {
            byte[] text = line.getBytes(StandardCharsets.UTF_16LE);
            int start = buffer.position();
            buffer.put(text, 0, Math.min(text.length, record - 2));
            buffer.position(start + record);
        }
        return buffer.array();
    }

    /** WSY: XML of lines and timed words. */
    static byte[] wsy(JSONObject song) {
        JSONArray array = song.optJSONArray("lines");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsy>");
        element(xml, "linenum", array.length());
        List<String> lines = lines(song);
        for (int i = 0; i < array.length(); i++) {
            JSONArray words = array.optJSONArray(i);
            xml.append("<line>");
            element(xml, "linestring", lines.get(i));
            element(xml, "chanum", lines.get(i).length());
            element(xml, "wordnum", words.length());
            for (int w = 0; w < words.length(); w++) {
                JSONArray word = words.optJSONArray(w);
                xml.append("<word>");
                element(xml, "starttime", word.optInt(0));
                element(xml, "endtime", word.optInt(1));
                element(xml, "wordstring", word.optString(2));
                xml.append("</word>");
            }
            xml.append("</line>");
        }
        return xml.append("</wsy>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean contains(String value, String wanted) {
        return empty(wanted) || value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
