/*
 * Host stand-in: the device's media library, the content provider of the "media" authority that
 * Robolectric lacks. It keeps the songs of standin/songs.json marked "library" (each a real short
 * WAV file it writes), their albums, artists and album art, one device playlist, and a few photos
 * in two albums (buckets) with their thumbnails, in an SQLite database. Queries run the caller's
 * projection, selection and sort order on it, as MediaStore does (the selection in parentheses).
 * Files (songs, photos, album art) open through openFile, and the platform MediaPlayer plays any
 * WAV file (a song by path or content URI, a recording) for its real length. It writes nothing the
 * app asks it to.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStandin extends ContentProvider {

    /** Sample rate of the songs' WAV files (8-bit mono). */
    private static final int RATE = 8000;

    private SQLiteDatabase db;
    private File dir;

    /** Registers the provider for the "media" authority of the app. */
    public static MediaStandin install(Context context) {
        MediaStandin provider = new MediaStandin();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal("media", provider);
        ShadowMediaPlayer.setMediaInfoProvider(source -> provider.mediaInfo(ReflectionHelpers.getField(source, "dataSource")));
        // A file handed over by descriptor is known by its path.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
            } catch (IOException e) {
                return fd.toString();
            }
        });
        return provider;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dir = new File(context.getFilesDir(), "media");
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT, title_key TEXT, artist TEXT,"
                + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, duration INTEGER,"
                + " _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, is_music INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, year INTEGER, track INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, volume, album, album_key, artist, artist_id,"
                + " COUNT(*) AS numsongs, (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                + " FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, volume, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, volume TEXT, name TEXT, _data TEXT, date_added INTEGER,"
                + " date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW members AS SELECT playlist_map._id AS _id, playlist_id, audio_id, play_order, audio.volume,"
                + " title, title_key, artist, artist_id, album, album_id, duration, _data, is_music FROM playlist_map"
                + " JOIN audio ON audio._id = audio_id");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, volume TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " _data TEXT, title TEXT, orientation INTEGER, datetaken INTEGER, date_modified INTEGER, latitude REAL,"
                + " longitude REAL, mime_type TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, volume TEXT, image_id INTEGER, kind INTEGER, _data TEXT,"
                + " width INTEGER, height INTEGER)");
        fill();
        return true;
    }

    private void fill() {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Long> artists = new LinkedHashMap<>();
        Map<String, Long> albums = new LinkedHashMap<>();
        int id = 0;
        for (JSONObject song : StandinData.songs("library")) {
            id++;
            String artist = song.optString("artist");
            String album = song.optString("album");
            artists.putIfAbsent(artist, (long) artists.size() + 1);
            if (!albums.containsKey(album)) {
                albums.put(album, (long) albums.size() + 1);
                if (!album.equals("未発表")) {
                    insert("album_art", "album_id", albums.get(album), "_data",
                            write("albumart" + albums.get(album) + ".png", StandinData.png(64, 64, 0x204080 * albums.size())));
                }
            }
            File wav = new File(dir, "song" + id + ".wav");
            write(wav.getName(), wav(song.optInt("duration")));
            insert("audio", "_id", id, "volume", "external", "title", song.optString("title"),
                    "title_key", song.optString("title").toLowerCase(), "artist", artist, "artist_id", artists.get(artist),
                    "artist_key", artist.toLowerCase(), "album", album, "album_id", albums.get(album),
                    "album_key", album.toLowerCase(), "duration", song.optInt("duration"), "_data", wav.getPath(),
                    "_display_name", wav.getName(), "_size", wav.length(), "mime_type", "audio/x-wav", "is_music", 1,
                    "date_added", now - 86400L * id, "date_modified", now - 86400L * id,
                    "year", Integer.parseInt(song.optString("releaseDate", "2000").substring(0, 4)), "track", id);
        }
        insert("playlists", "_id", 1, "volume", "external", "name", "お気に入り", "date_added", now, "date_modified", now);
        insert("playlist_map", "_id", 1, "playlist_id", 1, "audio_id", 2, "play_order", 1);
        insert("playlist_map", "_id", 2, "playlist_id", 1, "audio_id", 1, "play_order", 2);

        Object[][] photos = {
            // bucket, album name, taken (ms), latitude, longitude, colour
            {1, "Camera", 1396346400000L, 35.6895, 139.6917, 0xff8fb1},
            {1, "Camera", 1396438200000L, 35.0116, 135.7681, 0x7ac74f},
            {2, "旅行", 1406884500000L, 26.2124, 127.6809, 0x2f80ed},
        };
        for (int i = 0; i < photos.length; i++) {
            Object[] p = photos[i];
            String image = write("photo" + (i + 1) + ".png", StandinData.png(64, 48, (Integer) p[5]));
            insert("images", "_id", i + 1, "volume", "external", "bucket_id", p[0], "bucket_display_name", p[1],
                    "_data", image, "title", "photo" + (i + 1), "orientation", 0, "datetaken", p[2],
                    "date_modified", (Long) p[2] / 1000, "latitude", p[3], "longitude", p[4], "mime_type", "image/png");
            insert("thumbnails", "_id", i + 1, "volume", "external", "image_id", i + 1, "kind", 1,
                    "_data", write("thumb" + (i + 1) + ".png", StandinData.png(16, 12, (Integer) p[5])), "width", 16, "height", 12);
        }
    }

    /** The table or view a content URI names, with the row condition it adds. */
    private String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String volume = "volume = '" + (s.isEmpty() ? "" : s.get(0).replace("'", "")) + "'";
        String path = String.join("/", s.subList(1, s.size()));
        String[][] routes = {
            {"audio/media", "audio", null},
            {"audio/media/#", "audio", "_id = %s"},
            {"audio/albums", "albums", null},
            {"audio/albums/#", "albums", "_id = %s"},
            {"audio/artists", "artists", null},
            {"audio/artists/#", "artists", "_id = %s"},
            {"audio/artists/#/albums", "albums", "artist_id = %s"},
            {"audio/playlists", "playlists", null},
            {"audio/playlists/#", "playlists", "_id = %s"},
            {"audio/playlists/#/members", "members", "playlist_id = %s"},
            {"images/media", "images", null},
            {"images/media/#", "images", "_id = %s"},
            {"images/thumbnails", "thumbnails", null},
        };
        for (String[] route : routes) {
            String pattern = route[0].replace("#", "(\\d+)");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(path);
            if (m.matches()) {
                return new String[] {route[1], route[2] == null ? volume : volume + " AND " + String.format(route[2], m.group(1))};
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        if (target == null) {
            return null;
        }
        String columns = projection == null ? "*" : String.join(", ", projection);
        String where = target[1] + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        String sql = "SELECT " + columns + " FROM " + target[0] + " WHERE " + where
                + (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, selectionArgs);
    }

    /** What the platform MediaPlayer finds at a path or content URI: a WAV file's length, or nothing. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(String source) {
        String path = source;
        if (source.startsWith("content://media/external/audio/media/")) {
            try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE _id = ?", new String[] {Uri.parse(source).getLastPathSegment()})) {
                path = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        long length = AudioEngineStandin.lengthOf(path);
        return length > 0 ? new ShadowMediaPlayer.MediaInfo((int) length, 0) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        String path = String.join("/", s.subList(Math.min(1, s.size()), s.size()));
        String sql;
        if (path.matches("audio/albumart/\\d+")) {
            sql = "SELECT _data FROM album_art WHERE album_id = " + s.get(3);
        } else if (path.matches("audio/media/\\d+/albumart")) {
            sql = "SELECT _data FROM album_art WHERE album_id = (SELECT album_id FROM audio WHERE _id = " + s.get(3) + ")";
        } else if (path.matches("audio/media/\\d+")) {
            sql = "SELECT _data FROM audio WHERE _id = " + s.get(3);
        } else if (path.matches("images/media/\\d+")) {
            sql = "SELECT _data FROM images WHERE _id = " + s.get(3);
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The platform media provider answers with a MIME type for the content URIs it knows (a
        // directory or item type for audio, images and playlists), but this stub gives null for
        // every URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform media provider accepts inserts, such as a new playlist or playlist member,
        // but this stub throws for every insert, as it does for delete and update below, so its
        // tables stay exactly as fill() built them.
        throw new UnsupportedOperationException("the media library stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media library stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media library stand-in is read-only");
    }

    private void insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }

    private String write(String name, byte[] data) {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    /** A WAV file (8 kHz, 8-bit mono) of a quiet tone lasting the given milliseconds. */
    static byte[] wav(int millis) {
        int samples = RATE * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 8 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return b.array();
    }
}
