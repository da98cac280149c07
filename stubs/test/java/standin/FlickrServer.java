/*
 * Host stand-in: Flickr's OAuth 1.0a and REST service on 127.0.0.1. request_token and
 * access_token check the request's HMAC-SHA1 signature and answer the form bodies the app parses;
 * authorize stands in for the browser sign-in: it approves and redirects to the oauth_callback
 * with oauth_token and oauth_verifier; rest answers flickr.photosets.getList,
 * flickr.photosets.getPhotos and flickr.people.getPhotos from standin/flickr.json; the photo URLs
 * it returns serve small images. start() points the app at it through the system property
 * jp.welmerex.sdk.socialphoto.flickrHost.
 */
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FlickrServer extends StandinHttp {

    public static final String HOST_PROPERTY = "jp.welmerex.sdk.socialphoto.flickrHost";

    private static FlickrServer sInstance;

    private final JSONObject data;
    /** Secret of each token handed out (request and access tokens). */
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** oauth_callback of each request token. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    /** Verifier given to each approved request token. */
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();

    private FlickrServer() {
        try {
            data = new JSONObject(StandinData.resource("standin/flickr.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized FlickrServer start() {
        if (sInstance == null) {
            sInstance = new FlickrServer();
        }
        System.setProperty(HOST_PROPERTY, sInstance.host());
        return sInstance;
    }

    /** "http://127.0.0.1:port", without the trailing slash. */
    public String host() {
        return baseUrl().substring(0, baseUrl().length() - 1);
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> params, HttpExchange exchange) {
        try {
            if (path.startsWith("photos/")) {
                String id = path.substring("photos/".length(), path.indexOf('_'));
                // Every size suffix gets the same 32 by 24 PNG here, whereas Flickr serves a
                // differently sized image for each suffix (t, m, z, l and so on).
                return new Reply(200, "image/png", StandinData.png(32, 24, Integer.parseInt(photo(id).getString("color"), 16)));
            }
            if (path.equals("services/oauth/authorize")) {
                String token = params.get("oauth_token");
                if (!callbacks.containsKey(token)) {
                    return Reply.text(400, "text/plain", "oauth_problem=token_rejected");
                }
                String verifier = UUID.randomUUID().toString();
                verifiers.put(token, verifier);
                return Reply.redirect(callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            }
            if (!signed(method, "/" + path, params)) {
                return Reply.text(401, "text/plain", "oauth_problem=signature_invalid");
            }
            switch (path) {
                case "services/oauth/request_token": {
                    String token = UUID.randomUUID().toString();
                    secrets.put(token, UUID.randomUUID().toString());
                    callbacks.put(token, params.get("oauth_callback"));
                    return Reply.text(200, "text/plain", "oauth_callback_confirmed=true&oauth_token=" + token
                            + "&oauth_token_secret=" + secrets.get(token));
                }
                case "services/oauth/access_token": {
                    String requestToken = params.get("oauth_token");
                    if (params.get("oauth_verifier") == null || !params.get("oauth_verifier").equals(verifiers.remove(requestToken))) {
                        return Reply.text(401, "text/plain", "oauth_problem=verifier_invalid");
                    }
                    callbacks.remove(requestToken);
                    secrets.remove(requestToken);
                    String token = UUID.randomUUID().toString();
                    secrets.put(token, UUID.randomUUID().toString());
                    JSONObject user = data.getJSONObject("user");
                    // The fullname field is always empty here, whereas Flickr fills it with the
                    // account's full name when it has one.
                    return Reply.text(200, "text/plain", "fullname=&oauth_token=" + token + "&oauth_token_secret=" + secrets.get(token)
                            + "&user_nsid=" + pct(user.getString("user_nsid")) + "&username=" + pct(user.getString("username")));
                }
                case "services/rest":
                    return rest(params);
                default:
                    return new Reply(404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply rest(Map<String, String> params) throws JSONException {
        if (!secrets.containsKey(String.valueOf(params.get("oauth_token")))) {
            return Reply.text(200, "application/json", "{\"stat\":\"fail\",\"code\":98,\"message\":\"Invalid auth token\"}");
        }
        // The reply here is always bare JSON, whatever the format and nojsoncallback parameters
        // say; Flickr answers XML by default and wraps JSON in a jsonFlickrApi callback unless
        // nojsoncallback=1 is sent.
        JSONObject reply = new JSONObject().put("stat", "ok");
        JSONArray albums = data.getJSONArray("albums");
        // The extras, page and per_page parameters are ignored here. Every photo comes back in one
        // response with all URL sizes and no page, pages or total fields, whereas Flickr pages its
        // results and adds only the extras that were asked for.
        switch (String.valueOf(params.get("method"))) {
            case "flickr.photosets.getList": {
                JSONArray sets = new JSONArray();
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject album = albums.getJSONObject(i);
                    JSONArray photos = album.getJSONArray("photos");
                    sets.put(new JSONObject().put("id", album.getString("id"))
                            .put("title", new JSONObject().put("_content", album.getString("title")))
                            .put("date_create", album.getLong("date_create")).put("date_update", album.getLong("date_update"))
                            .put("photos", photos.length())
                            .put("primary_photo_extras", new JSONObject().put("url_t", url(photos.getJSONObject(0), "t"))));
                }
                return json(reply.put("photosets", new JSONObject().put("photoset", sets)));
            }
            case "flickr.photosets.getPhotos":
                for (int i = 0; i < albums.length(); i++) {
                    if (albums.getJSONObject(i).getString("id").equals(params.get("photoset_id"))) {
                        return json(reply.put("photoset", new JSONObject().put("photo", photos(albums.getJSONObject(i).getJSONArray("photos")))));
                    }
                }
                return json(new JSONObject().put("stat", "fail").put("code", 1).put("message", "Photoset not found"));
            case "flickr.people.getPhotos": {
                JSONArray all = new JSONArray();
                for (int i = 0; i < albums.length(); i++) {
                    JSONArray photos = albums.getJSONObject(i).getJSONArray("photos");
                    for (int p = 0; p < photos.length(); p++) {
                        all.put(photos.get(p));
                    }
                }
                return json(reply.put("photos", new JSONObject().put("photo", photos(all))));
            }
            default:
                return json(new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method not found"));
        }
    }

    private JSONArray photos(JSONArray photos) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            out.put(new JSONObject().put("id", photo.getString("id")).put("datetaken", photo.getString("datetaken"))
                    .put("lastupdate", photo.getLong("lastupdate")).put("latitude", photo.getDouble("latitude"))
                    .put("longitude", photo.getDouble("longitude")).put("url_t", url(photo, "t")).put("url_z", url(photo, "z"))
                    .put("url_m", url(photo, "m")).put("url_n", url(photo, "n")).put("url_l", url(photo, "l"))
                    .put("url_c", url(photo, "c")).put("url_o", url(photo, "o")));
        }
        return out;
    }

    private JSONObject photo(String id) throws JSONException {
        JSONArray albums = data.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONArray photos = albums.getJSONObject(i).getJSONArray("photos");
            for (int p = 0; p < photos.length(); p++) {
                if (photos.getJSONObject(p).getString("id").equals(id)) {
                    return photos.getJSONObject(p);
                }
            }
        }
        throw new JSONException("no photo " + id);
    }

    private String url(JSONObject photo, String size) throws JSONException {
        return baseUrl() + "photos/" + photo.getString("id") + "_" + size + ".png";
    }

    private static Reply json(JSONObject reply) {
        return Reply.text(200, "application/json", reply.toString());
    }

    /** Checks oauth_signature: HMAC-SHA1 over the OAuth base string, keyed by the app's and the token's secrets. */
    private boolean signed(String method, String path, Map<String, String> params) {
        String consumerSecret = data.optJSONObject("apps").optString(String.valueOf(params.get("oauth_consumer_key")), null);
        String signature = params.get("oauth_signature");
        if (consumerSecret == null || signature == null) {
            return false;
        }
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        List<String> pairs = new ArrayList<>();
        for (String key : keys) {
            if (!key.equals("oauth_signature")) {
                pairs.add(key + "=" + pct(params.get(key)));
            }
        }
        String base = method + "&" + pct(host() + path) + "&" + pct(String.join("&", pairs));
        String tokenSecret = params.containsKey("oauth_token") ? secrets.getOrDefault(params.get("oauth_token"), "") : "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((pct(consumerSecret) + "&" + pct(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP).equals(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pct(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
