/*
 * Host stand-in: PreSing's dictionary server on 127.0.0.1. POST GetDictionary.php with tts=<engine>
 * answers that engine's correction dictionaries from standin/dictionary.json. start() points
 * PreSing at it through the system property com.valvotia.sdk.android.presing.dictionaryUrl.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class DictionaryServer extends StandinHttp {

    public static final String URL_PROPERTY = "com.valvotia.sdk.android.presing.dictionaryUrl";

    private static DictionaryServer sInstance;

    public static synchronized DictionaryServer start() {
        if (sInstance == null) {
            sInstance = new DictionaryServer();
        }
        System.setProperty(URL_PROPERTY, sInstance.baseUrl());
        return sInstance;
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> params, HttpExchange exchange) {
        if (!"POST".equals(method) || !"GetDictionary.php".equals(path)) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        try {
            JSONObject all = new JSONObject(StandinData.resource("standin/dictionary.json"));
            JSONObject dictionary = all.optJSONObject(String.valueOf(params.get("tts")));
            return Reply.text(200, "application/json", (dictionary != null ? dictionary : all.getJSONObject("*")).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
