package jp.welmerex.karaoke.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants;

public class PetitKaraDb {
    private static final int INT_TRUE = 1;
    private static final int INT_FALSE = 0;
    private final Context mContext;
    private PetitKaraDbHelper mDbHelper;

    public static final long SLIDESHOW_MASTER_ID = -1;
    public static final long SLIDESHOW_INVALID_ID = -2;
    final String PLAYLIST_DEFAULT_PREFIX = "マイリスト";


    public PetitKaraDb(Context context) {
        mContext= context;
        mDbHelper = new PetitKaraDbHelper(mContext);
    }

    /**
     * 単一の値を取得する
     * @param sql SQL文
     * @param selectionArgs SQL文における条件
     * @return 取得した値
     */
    private long selectOne(String sql, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, selectionArgs);
        long count = -1;
        if (c.moveToFirst()) {
            count = c.getLong(0);
        }
        c.close();
        db.close();
        return count;
    }
    private float selectOneFloat(String sql, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, selectionArgs);
        float count = 0;
        if (c.moveToFirst()) {
            count = c.getFloat(0);
        }
        c.close();
        db.close();
        return count;
    }
    /**
     * 単一の値を取得する。トランザクション内から呼ぶ
     * @param sql SQL文
     * @param selectionArgs SQL文における条件
     * @return 取得した値
     */
    private long selectOneInTransaction(String sql, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, selectionArgs);
        long count = -1;
        if (c.moveToFirst()) {
            count = c.getLong(0);
        }
        c.close();
        return count;
    }

    /**
     * MediaIDからKaraoke_id(MediaID)を取得する
     * @param playIds 配列(MediaID)を指定
     * @return KaroakeIdの配列(MediaID)を返す
     */
    public long[] getKaraokeTracks(long[] playIds){
        long[] karaokeIds = new long[playIds.length];
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        for(int i=0; i<playIds.length; i++){
            String sql = "SELECT karaoke_id FROM song WHERE media_id=?";
            String[] selectionArgs = new String[] { String.valueOf(playIds[i])};
            Cursor c = db.rawQuery(sql, selectionArgs);
            long id = -1;
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
            karaokeIds[i] = id;
        }
        db.close();
        return karaokeIds;
    }

    /**
     * プレイリストの数を取得
     * @return プレイリスト数
     */
    public long getPlaylistsCount() {
        String sql = "SELECT COUNT(*) FROM playlist;";
        return selectOne(sql, null);
    }

    /**
     * プレイリストを取得する
     * @return プレイリストの配列
     */
    public ArrayList<PlayList> selectPlaylists() {
        ArrayList<PlayList> playlists = new ArrayList<PlayList>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM playlist_view ORDER BY list_order";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                PlayList playlist = new PlayList();
                playlist.id = c.getLong(c.getColumnIndex("id"));
                playlist.playlist_title = c.getString(c.getColumnIndex("name"));
                playlist.songCount = c.getLong(c.getColumnIndex("count"));
                playlist.albumId = c.getLong(c.getColumnIndex("album_id"));
                playlists.add(playlist);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return playlists;
    }

    public ArrayList<PlayList> selectPlaylistsExcluding(long exclusionId) {
        ArrayList<PlayList> playlists = new ArrayList<PlayList>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM playlist_view WHERE id<>? ORDER BY list_order";
        String[] selectionArgs = { String.valueOf(exclusionId) };
        Cursor c = db.rawQuery(sql, selectionArgs);
        if (c.moveToFirst()) {
            do {
                PlayList playlist = new PlayList();
                playlist.id = c.getLong(c.getColumnIndex("id"));
                playlist.playlist_title = c.getString(c.getColumnIndex("name"));
                playlist.songCount = c.getLong(c.getColumnIndex("count"));
                playlist.albumId = c.getLong(c.getColumnIndex("album_id"));
                playlists.add(playlist);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return playlists;
    }

    /**
     * プレイリストの新しい名前を取得
     * プレイリスト＋連番
     * @return 新規追加時のリスト名(存在しないもの)
     */
    public String getNewPlaylistName() {
        // 名無しのプレイリスト名から連番を抜き取る
        // "マイリスト1" "マイリスト2" ... "マイリスト9" -> 1, 2, ..., 9
        String sql = String.format("SELECT DISTINCT ABS(REPLACE(name, '%s', '')) AS no FROM playlist WHERE name LIKE '%s%%' AND no > 0 ORDER BY no;", PLAYLIST_DEFAULT_PREFIX, PLAYLIST_DEFAULT_PREFIX);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        long num = 1;
        if (c.moveToFirst()) {
            do {
                // 欠番を探す
                if (c.getLong(0) != num) {
                    break;
                }
            } while (++num > 0 && c.moveToNext());
        }
        c.close();
        db.close();
        return PLAYLIST_DEFAULT_PREFIX + String.valueOf(num);
    }

    /**
     * 同じ名前のプレイリストがあるかチェック
     * @param name プレイリストの名前
     * @return 存在する場合はtrue, しない場合はfalse
     */
    public boolean isPlaylistNameExist(String name) {
        String sql = "SELECT COUNT(*) FROM playlist WHERE name=?;";
        String[] selectionArgs = { name };
        long count = selectOne(sql, selectionArgs);
        return (count > 0);
    }

    /**
     * プレイリストの名前を変更
     * @param id プレイリストのID
     * @param name プレイリストの新しい名前
     */
    public void renamePlaylist(long id, String name) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "UPDATE playlist SET name=? WHERE id=?;";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, name);
        statement.bindLong(2, id);
        db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * プレイリストを削除し、曲を削除済みにする
     * @param playlistIds 削除対象の ID 配列
     */
    public void deletePlaylists(long[] playlistIds) {
        String ids = getCsv(playlistIds);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql_markSongsAsDeleted = "UPDATE song SET delete_time=? WHERE media_id NOT IN (SELECT DISTINCT media_id FROM songlist) AND delete_time=0;";
        SQLiteStatement stmt_markSongsAsDeleted = db.compileStatement(sql_markSongsAsDeleted);
        stmt_markSongsAsDeleted.bindLong(1, System.currentTimeMillis());

        db.beginTransaction();
        try {
            // プレイリストを削除
            db.execSQL(String.format("DELETE FROM playlist WHERE id IN (%s);", ids));
            // songlistから該当プレイリストIDの曲を削除
            db.execSQL(String.format("DELETE FROM songlist WHERE playlist_id IN (%s);", ids));
            // 削除済みに変更
            stmt_markSongsAsDeleted.executeUpdateDelete();
            // プレイリストの順番を調整
            Cursor c = db.rawQuery("SELECT id FROM playlist ORDER BY list_order;", null);
            if (c.moveToFirst()) {
                int order = 0;
                do {
                    db.execSQL("UPDATE playlist SET list_order=? WHERE id=?;",
                            new Object[] { order++,
                                    c.getLong(c.getColumnIndex("id")) });
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * プレイリストの順番をまとめて変更
     * @param playlists 並べ替えたプレイリストの配列(順番に意味がある)
     */
    public void sortPlaylists(ArrayList<PlayList> playlists) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "UPDATE playlist SET list_order=? WHERE id=?;";
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            for (int order = 0; order < playlists.size(); order++) {
                PlayList playList = playlists.get(order);
                statement.bindLong(1, order);
                statement.bindLong(2, playList.id);
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * プレイリストを登録する
     * プレイリストに曲も含む
     * @param playlist 登録するプレイリストの情報
     */
    public void addPlaylist(PlayList playlist) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.enableWriteAheadLogging();
        db.beginTransactionNonExclusive();
        try {
            // 先頭に追加するので、既存のプレイリストの順序を1つずつずらす
            String insertPlaylistSql = "INSERT INTO playlist(name, list_order) VALUES (?, ?);";
            SQLiteStatement insertPlaylistStatement = db.compileStatement(insertPlaylistSql);
            insertPlaylistStatement.bindString(1, playlist.playlist_title);
            insertPlaylistStatement.bindLong(2, 0);
            // list_orderをインクリメント
            db.execSQL("UPDATE playlist SET list_order = list_order + 1;");
            playlist.id = insertPlaylistStatement.executeInsert();
            addSongs(db, playlist.id, playlist.songs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * プレイリストの曲のリストを取得する
     * @param playlistId 取得するプレイリストのID
     * @return 曲の配列
     */
    public ArrayList<Song> selectSonglist(long playlistId) {
        ArrayList<Song> songs = new ArrayList<Song>();

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM songlist_view WHERE playlist_id=? ORDER BY list_order;";
        String[] selectionArgs = { String.valueOf(playlistId) };
        Cursor c = db.rawQuery(sql, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Song song = new Song(c.getLong(c.getColumnIndex("media_id")));
                song.songlist_id = c.getLong(c.getColumnIndex("id"));
                song.karaoke_media_id = c.getLong(c.getColumnIndex("karaoke_id"));
                song.title = c.getString(c.getColumnIndex("title"));
                song.artist = c.getString(c.getColumnIndex("artist"));
                song.albumTitle = c.getString(c.getColumnIndex("album"));
                song.albumId = c.getLong(c.getColumnIndex("album_id"));
                song.lyricsType = c.getString(c.getColumnIndex("lyrics_type"));
                song.score = c.getFloat(c.getColumnIndex("score"));
                song.lastPlaybackTime = c.getLong(c.getColumnIndex("last_play_time"));
                song.lastPlaybackDay = c.getLong(c.getColumnIndex("last_play_day"));
                song.firstDeleteCheckTime = c.getLong(c.getColumnIndex("delete_time"));
                songs.add(song);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return songs;
    }

    /**
     * プレイリストの曲を並べ替える
     * @param songs 並べ替えた曲のリスト(順番に意味がある)
     */
    public void sortSonglist(ArrayList<Song> songs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "UPDATE songlist SET list_order=? WHERE id=?;";
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            for (int order = 0; order < songs.size(); order++) {
                Song song = songs.get(order);
                statement.bindLong(1, order);
                statement.bindLong(2, song.songlist_id);
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 曲をプレイリストに追加する
     * @param playlistId 追加するプレイリストのID
     * @param songs 追加する曲の配列
     */
    public void addSongs(long playlistId, ArrayList<Song> songs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            addSongs(db, playlistId, songs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 曲をプレイリストに追加する
     * DBインスタンス指定：外部でトランザクション処理を行う
     * @param db データーベースインスタンス
     * @param playlistId 追加するプレイリストのID
     * @param songs 追加する曲の配列
     */
    public void addSongs(SQLiteDatabase db, long playlistId, ArrayList<Song> songs) {
        String sqlInsertSongList = "INSERT INTO songlist(playlist_id, media_id, list_order) VALUES (?, ?, ?);";
        SQLiteStatement statementInsertSongList = db.compileStatement(sqlInsertSongList);
        String sqlInsertSong = "INSERT INTO song(media_id, karaoke_id, title, artist, album, album_id, duration, last_play_day) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement statementInsertSong = db.compileStatement(sqlInsertSong);
        String sqlUpdateSong = "UPDATE song SET delete_time=0, last_play_day=? WHERE media_id=?;";
        SQLiteStatement updateSong = db.compileStatement(sqlUpdateSong);
        String sqlUpdateSong_Metainfo = "UPDATE song SET media_id=?, delete_time=0, last_play_day=? WHERE media_id=? ;";
        SQLiteStatement updateSong_Metainfo = db.compileStatement(sqlUpdateSong_Metainfo);

        long songCount = selectOneInTransaction("SELECT COUNT(*) FROM songlist WHERE playlist_id=?", new String[] { String.valueOf(playlistId) });
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            // 曲をプレイリストに追加する(プレイリストと曲のID, プレイリスト内での順番を登録)
            statementInsertSongList.bindLong(1, playlistId);
            statementInsertSongList.bindLong(2, song.media_id);
            statementInsertSongList.bindLong(3, i + songCount);
            statementInsertSongList.executeInsert();

            // すでに曲が登録されているか
            long count = selectOneInTransaction("SELECT COUNT(*) FROM song WHERE media_id=?;", new String[] { String.valueOf(song.media_id) });
            if (count > 0) {
                // 登録済みの曲は削除マークを外す
                updateSong.bindLong(1, System.currentTimeMillis());
                updateSong.bindLong(2, song.media_id);
                updateSong.executeUpdateDelete();
            } else {
                // 削除済みの曲を復活した場合、メタ情報が一致すれば同じIDに設定する
                long mediaId = selectOneInTransaction("SELECT media_id FROM song WHERE delete_time>0 AND title=? AND artist=? AND album=? AND duration=?;", new String[] {
                    song.title,
                    song.artist,
                    song.albumTitle,
                    String.valueOf(song.duration)
                });
                if (mediaId >= 0) {
                    // 同じメタ情報のIDがあった場合、曲を復活させる
                    updateSong_Metainfo.bindLong(1, song.media_id);
                    updateSong_Metainfo.bindLong(2, System.currentTimeMillis());
                    updateSong_Metainfo.bindLong(3, mediaId);
                    try {
                        updateSong_Metainfo.executeUpdateDelete();
                    } catch (SQLiteConstraintException e) {
                        // SQLiteConstraintException を無視
                    }
                } else {
                    statementInsertSong.bindLong(1, song.media_id);
                    statementInsertSong.bindLong(2, song.karaoke_media_id);
                    statementInsertSong.bindString(3, song.title);
                    statementInsertSong.bindString(4, song.artist);
                    statementInsertSong.bindString(5, song.albumTitle);
                    statementInsertSong.bindLong(6, song.albumId);
                    statementInsertSong.bindLong(7, song.duration);
                    statementInsertSong.bindLong(8, System.currentTimeMillis());
                    try {
                        statementInsertSong.executeInsert();
                    } catch (SQLiteConstraintException e) {
                        // SQLiteConstraintException を無視
                    }
                }
            }
        }
    }

    /**
     * 指定した曲からプレイリストに楽曲を詰め込む
     * @param baseId コピー元のプレイリストのID
     * @param toPlaylistId プレイリストのIdの配列
     * @param songListIds 選択されている曲のsonglistIdの配列
     * @param isMove コピーを削除：コピーなら falseを指定
     */
    public void copySongsToPlaylists(long baseId, long[] toPlaylistId, long[] songListIds, boolean isMove) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String sqlRegister = "INSERT INTO songlist (playlist_id, media_id, list_order) VALUES (?, (SELECT media_id FROM songlist WHERE id=?), (SELECT COUNT(*) FROM songlist WHERE playlist_id=?));";
        SQLiteStatement stmtRegister = db.compileStatement(sqlRegister);

        String sqlDelete = null;
        // 選択元のリストから曲を削除
        if (isMove) {
            sqlDelete = String.format("DELETE FROM songlist WHERE id IN (%s);", getCsv(songListIds));
        }

        db.beginTransaction();
        try {
            for (long to : toPlaylistId) {
                for (long tmpId : songListIds) {
                    // プレイリストに追加
                    stmtRegister.bindLong(1, to);
                    stmtRegister.bindLong(2, tmpId);
                    stmtRegister.bindLong(3, to);
                    stmtRegister.executeInsert();
                }
            }
            if (isMove) {
                db.execSQL(sqlDelete);
                updateSonglistOrder(db, baseId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * プレイリストから、選択された曲を削除
     * @param songListIds 選択された曲のID
     */
    public void deleteSongs(long playlistId, long[] songListIds) {
        String sql = String.format("DELETE FROM songlist WHERE id in (%s);", getCsv(songListIds));
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql_markSongsAsDeleted = "UPDATE song SET delete_time=? WHERE media_id NOT IN (SELECT DISTINCT media_id FROM songlist) AND delete_time=0;";
        SQLiteStatement stmt_markSongsAsDeleted = db.compileStatement(sql_markSongsAsDeleted);
        stmt_markSongsAsDeleted.bindLong(1, System.currentTimeMillis());

        db.beginTransaction();
        try {
            // 曲を削除
            db.execSQL(sql);
            // 削除済みに変更
            stmt_markSongsAsDeleted.executeUpdateDelete();
            // 曲の順番を調整
            updateSonglistOrder(db, playlistId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * プレイリストの順番を調整
     * @param db データーベースインスタンス
     * @param playlistId 対象プレイリストID
     */
    private void updateSonglistOrder(SQLiteDatabase db, long playlistId) {
        Cursor c = db.rawQuery("SELECT id FROM songlist WHERE playlist_id=? ORDER BY list_order;", new String[] { String.valueOf(playlistId) });
        if (c.moveToFirst()) {
            int order = 0;
            do {
                db.execSQL("UPDATE songlist SET list_order=? WHERE id=?;",
                        new Object[] { order++, c.getLong(c.getColumnIndex("id")) });
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * LongからCSV文字列へ
     * @param ids 配列(Long)を指定
     * @return CSV文字列で返す
     */
    private String getCsv(Long[] ids){
        long[] songListIds = new long[ids.length];
        for(int i = 0; i <ids.length; i++ ){
            songListIds[i] = ids[i];
        }
        return getCsv(songListIds);
    }

    /**
     * CSV文字列へ変換
     * @param ids 配列(long)を指定
     * @return CSV文字列で返す
     */
    public static String getCsv(long[] ids){
        StringBuilder sb = new StringBuilder();
        for (long id : ids){
            sb.append(String.valueOf(id) + ",");
        }
        String songlists = (sb.length() > 0) ? sb.substring(0, sb.length() - 1) : "";
        return songlists;
    }

    /**
     * 消えた曲にマークする
     * @param playlistId プレイリストのID
     */
    public void markDeletedSongs(long playlistId) {
        ArrayList<Long> markSongsAsDeleted = new ArrayList<Long>();
        ArrayList<MediaIdToRecover> recoveredSongs = new ArrayList<MediaIdToRecover>();
        ArrayList<Long> unassociatedKaraokeSongs = new ArrayList<Long>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql_selSong = "SELECT media_id, karaoke_id, delete_time FROM song WHERE media_id IN (SELECT DISTINCT media_id FROM songlist WHERE playlist_id=?);";
        Cursor c = db.rawQuery(sql_selSong, new String[] { String.valueOf(playlistId) });
        if (c.moveToFirst()) {
            do {
                long mediaId = c.getLong(c.getColumnIndex("media_id"));
                long deleteTime = c.getLong(c.getColumnIndex("delete_time"));
                long karaokeId = c.getLong(c.getColumnIndex("karaoke_id"));
                // 以前は存在していたがもう無くなっている曲をリストアップ
                Song song = new Song(mediaId);
                if (!song.isFileExist(mContext)) {
                    // ファイルが存在しない場合、メタ情報が一致する別の曲を探す
                    song = selectSong(mediaId);
                    long[] markedSongs = selectUnmarkedSongIdsWithMeta(song);
                    if(song.findByMetaInfo(mContext, markedSongs)){
                        recoveredSongs.add(new MediaIdToRecover(mediaId, song.media_id));
                    } else if (deleteTime == 0) {
                        // マークされていなかった場合は、削除対象
                        markSongsAsDeleted.add(mediaId);
                    }
                }
                // カラオケファイルが存在しない場合は関連付けを外す
                if (karaokeId != -1) {
                    Song karaokeSong = new Song(karaokeId);
                    if (!karaokeSong.isFileExist(mContext)) {
                        unassociatedKaraokeSongs.add(mediaId);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        String markSongs = getCsv(markSongsAsDeleted.toArray(new Long[0]));
        String unassociateKaraokeSongs = getCsv(unassociatedKaraokeSongs.toArray(new Long[0]));
        db = mDbHelper.getWritableDatabase();
        String sql_markSongsAsDeleted = String.format("UPDATE song SET delete_time=? WHERE delete_time=0 AND media_id in (%s);",
                markSongs);
        SQLiteStatement stmt_markSongAsDeleted = db.compileStatement(sql_markSongsAsDeleted);
        String sql_recoverMediaId = "UPDATE song SET media_id=?, delete_time=0 WHERE media_id=?;";
        SQLiteStatement stmt_recoverMediaId = db.compileStatement(sql_recoverMediaId);
        String sql_recoverMediaId_footPrint = "UPDATE songlist SET media_id=? WHERE media_id=?;";
        SQLiteStatement stmt_recoverMediaId_footPrint = db.compileStatement(sql_recoverMediaId_footPrint);
        String sql_getPlaylistsOfDeletedSongs = String.format("SELECT DISTINCT playlist_id FROM songlist WHERE media_id IN (%s);", markSongs);
        String sql_deleteSongs = String.format("DELETE FROM songlist WHERE media_id IN (%s);", markSongs);
        String sql_unsetKaraokeAssociation = String.format("UPDATE song SET karaoke_id=-1 WHERE media_id IN (%s);", unassociateKaraokeSongs);
        stmt_markSongAsDeleted.bindLong(1, System.currentTimeMillis());

        db.beginTransaction();
        try {
            // カラオケの関連付けを外す
            if(unassociatedKaraokeSongs.size() > 0){
                db.execSQL(sql_unsetKaraokeAssociation);
            }
            // 曲IDを一括書き換え
            for(MediaIdToRecover song : recoveredSongs){
                stmt_recoverMediaId.bindLong(1, song.newId);
                stmt_recoverMediaId.bindLong(2, song.oldId);
                stmt_recoverMediaId_footPrint.bindLong(1, song.newId);
                stmt_recoverMediaId_footPrint.bindLong(2, song.oldId);
                try{
                    stmt_recoverMediaId.executeUpdateDelete();
                    stmt_recoverMediaId_footPrint.executeUpdateDelete();
                } catch (SQLiteConstraintException e){
                    // 何もしない
                }
            }
            // 用済みの曲を一括削除
            if(markSongsAsDeleted.size() > 0){
                stmt_markSongAsDeleted.executeUpdateDelete();
                ArrayList<Long> affectedPlaylists = new ArrayList<Long>();
                c = db.rawQuery(sql_getPlaylistsOfDeletedSongs, null);
                if (c.moveToFirst()) {
                    do {
                        affectedPlaylists.add(c.getLong(0));
                    } while (c.moveToNext());
                }
                c.close();
                db.execSQL(sql_deleteSongs);
                for (Long id : affectedPlaylists) {
                    updateSonglistOrder(db, id);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private class MediaIdToRecover {
        public long oldId;
        public long newId;
        MediaIdToRecover(long noExistId, long existId){
            oldId = noExistId;
            newId = existId;
        }
    }

    /**
     * 未削除の同じ属性を持つ曲のIDを取得
     * @param song　比較対象のsongオブジェクト(属性値に意味があるので編集禁止)
     * @return 該当するmedaiId
     */
    private long[] selectUnmarkedSongIdsWithMeta(Song song) {
        String sql_getUnmarkedIdWithMeta = "SELECT media_id FROM song WHERE delete_time=0 AND title=? AND artist=? AND album=? AND duration=?;";
        long[] unMarkedSongs = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql_getUnmarkedIdWithMeta,
            new String[]{
                song.title,
                song.artist,
                song.albumTitle,
                String.valueOf(song.duration)
            });

        if(c.moveToFirst()){
            unMarkedSongs = new long[c.getCount()];
            int i = 0;
            do{
                unMarkedSongs[i++] = c.getLong(0);
            } while(c.moveToNext());
        }
        c.close();
        return unMarkedSongs;
    }
    /**
     * マークされた消えた曲を削除する
     * （マークされてから、SONG_EXPIRATION_SPANミリ秒以上経っているものに対し)
     * @return 削除された曲の数
     */
    public long removeMarkedSongs() {
        final long SONG_EXPIRATION_SPAN = 1000L * 60 * 60 * 24 * 30; // 30日
        long numRemovedSongs;
        long expiration = System.currentTimeMillis() - SONG_EXPIRATION_SPAN;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql_deleteSlideshowParams = "DELETE FROM slideshow_params WHERE media_id IN (SELECT media_id FROM song WHERE delete_time BETWEEN 1 AND ?);";
        SQLiteStatement stmt_deleteSlideshowParams = db.compileStatement(sql_deleteSlideshowParams);
        String sql_deleteSong = "DELETE FROM song WHERE delete_time BETWEEN 1 AND ?;";
        SQLiteStatement stmt_deleteSong = db.compileStatement(sql_deleteSong);
        db.beginTransaction();
        try {
            // SlideshowParamsを削除
            stmt_deleteSlideshowParams.bindLong(1, expiration);
            stmt_deleteSong.bindLong(1, expiration);
            stmt_deleteSlideshowParams.executeUpdateDelete();
            numRemovedSongs = stmt_deleteSong.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        return numRemovedSongs;
    }

    private static final long MILLISEC_OF_LYRIC_EXPIRATION = 7L * 24 * 60 * 60 * 1000; //7day
    /**
     * 歌詞の期限切れ
     * @param playlistId プレイリストID
     */
    public void markExpiredLyrics(long playlistId) {
        long expiration = System.currentTimeMillis() - MILLISEC_OF_LYRIC_EXPIRATION;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "UPDATE song SET lyrics_id='' WHERE media_id in (SELECT DISTINCT media_id FROM songlist WHERE playlist_id=?) AND last_play_time BETWEEN 1 AND ?;";
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            statement.bindLong(1, playlistId);
            statement.bindLong(2, expiration);
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 曲名や歌詞を取得する
     * @param id 取得する曲のMedia ID
     * @return Songのインスタンス(null:無し)
     */
    public Song selectSong(long id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM song WHERE media_id=?;";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor c = db.rawQuery(sql, selectionArgs);

        Song song = null;
        if (c.moveToFirst()) {
            song = new Song(id);
            song.karaoke_media_id = c.getLong(c.getColumnIndex("karaoke_id"));
            song.title = c.getString(c.getColumnIndex("title"));
            song.artist = c.getString(c.getColumnIndex("artist"));
            song.albumTitle = c.getString(c.getColumnIndex("album"));
            song.albumId = c.getLong(c.getColumnIndex("album_id"));
            song.duration = c.getInt(c.getColumnIndex("duration"));
            song.lyricsId = c.getString(c.getColumnIndex("lyrics_id"));
            song.lyricsType = c.getString(c.getColumnIndex("lyrics_type"));
            song.plTitle = c.getString(c.getColumnIndex("pl_title"));
            song.plArtist = c.getString(c.getColumnIndex("pl_artist"));
            song.plAlbum = c.getString(c.getColumnIndex("pl_album"));
            song.key = c.getInt(c.getColumnIndex("play_key"));
            song.tempo = c.getInt(c.getColumnIndex("play_tempo"));
            song.lyricsTiming = c.getInt(c.getColumnIndex("lyrics_timing"));
            song.firstDeleteCheckTime = c.getLong(c.getColumnIndex("delete_time"));
            song.lastPlaybackTime = c.getLong(c.getColumnIndex("last_play_time"));
        }
        c.close();
        db.close();
        return song;
    }

    /**
     * 取得したLyricsInfoと、Songからに情報に更新する
     * @param id　更新対象のID
     * @param song Lyricsが設定されたSong
     */
    public void updateSongInfoWithLyricsInfo(long id, Song song, long now) {
        Song oldSong = selectSong(id);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "UPDATE song SET lyrics_id=?, lyrics_type=?, pl_title=?, pl_artist=?, pl_album=?, last_play_time=? WHERE media_id=?;";
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            statement.bindString(1, song.lyricsId);
            statement.bindString(2, song.lyricsType);
            statement.bindString(3, song.plTitle);
            statement.bindString(4, song.plArtist);
            statement.bindString(5, song.plAlbum);
            if (song.lyricsId.equals(oldSong.lyricsId) && oldSong.lastPlaybackTime != 0) {
                statement.bindLong(6, oldSong.lastPlaybackTime);
            } else {
                statement.bindLong(6, now);
            }
            statement.bindLong(7, id);
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Keyを変更する
     * @param mediaId 変更対象のID
     * @param key 変更対象のKey
     */
    public void updateSongKey(long mediaId, int key) {
        updateSongByColumn(mediaId, "play_key", key);
    }

    /**
     * tempoを変更する
     * @param mediaId 変更対象のID
     * @param tempo 変更対象のtempo
     */
    public void updateSongTempo(long mediaId, int tempo) {
        updateSongByColumn(mediaId, "play_tempo", tempo);
    }

    /**
     * 歌詞のタイミングを変更する
     * @param mediaId 変更対象のID
     * @param timing 変更対象のtiming
     */
    public void updateLyricsTiming(long mediaId, int timing) {
        updateSongByColumn(mediaId, "lyrics_timing", timing);
    }

    public float updateSongScore(long mediaId, float score) {
        String sql = "SELECT score FROM song WHERE media_id=?;";
        String[] selectionArgs = { String.valueOf(mediaId) };
        float oldScore = selectOneFloat(sql, selectionArgs);
        // 最高得点のみを保存する
        if (Float.compare(score, oldScore) > 0) {
            updateSongByColumn(mediaId, "score", score);
        }
        return oldScore;
    }

    /**
     * カラムを指定して情報を変更する
     * @param mediaId 変更対象のID
     * @param key 設定する値
     */
    public void updateSongByColumn(long mediaId, String column, long key) {
        String sql = String.format("UPDATE song SET %s=? WHERE media_id=?;", column);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            statement.bindLong(1, key);
            statement.bindLong(2, mediaId);
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * カラムを指定して情報を変更する
     * @param mediaId 変更対象のID
     * @param key 設定する値
     */
    public void updateSongByColumn(long mediaId, String column, float key) {
        String sql = String.format("UPDATE song SET %s=? WHERE media_id=?;", column);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            statement.bindDouble(1, key);
            statement.bindLong(2, mediaId);
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * カラムを指定して情報を変更する
     * @param mediaId 変更対象のID
     * @param key 設定する値
     */
    public void updateSongByColumn(long mediaId, String column, String key) {
        String sql = String.format("UPDATE song SET %s=? WHERE media_id=?;", column);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            statement.bindString(1, key);
            statement.bindLong(2, mediaId);
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 録音リストを取得する
     * @return 録音リストの配列
     */
    public ArrayList<Recording> selectRecordings() {
        ArrayList<Recording> recordings = new ArrayList<Recording>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM recording ORDER BY list_order;";
        ArrayList<Long> notExists = new ArrayList<Long>();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                Recording recording = new Recording();
                recording.id = c.getLong(c.getColumnIndex("id"));
                String path = c.getString(c.getColumnIndex("path"));
                // ファイルが無ければリストに登録しない
                if (!new File(path).exists()) {
                    notExists.add(recording.id);
                    continue;
                }
                recording.title = c.getString(c.getColumnIndex("title"));
                recording.artist = c.getString(c.getColumnIndex("artist"));
                recording.album = c.getString(c.getColumnIndex("album"));
                recording.albumId = c.getLong(c.getColumnIndex("album_id"));
                recording.date = c.getLong(c.getColumnIndex("date"));
                recording.path = path;
                recording.size = new File(recording.path).length();
                recordings.add(recording);
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // ファイルが無い録音リストをデータベースから削除
        if (notExists.size() > 0) {
            long[] ids = new long[notExists.size()];
            int i = 0;
            for (long id : notExists) {
                ids[i++] = id;
            }
            deleteRecordings(ids);
        }
        return recordings;
    }

    /**
     * 録音データを追加する
     * @param recording 追加する録音データ
     */
    public void addRecording(Recording recording) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.enableWriteAheadLogging();
        db.beginTransactionNonExclusive();
        try {
            // 先頭に追加するので、既存の録音データの順序を1つずつずらす
            String insertRecordingSql = "INSERT INTO recording(title, artist, album, album_id, date, path, list_order) VALUES (?, ?, ?, ?, ?, ?, ?);";
            SQLiteStatement insertRecordingStatement = db.compileStatement(insertRecordingSql);
            insertRecordingStatement.bindString(1, recording.title);
            insertRecordingStatement.bindString(2, recording.artist);
            insertRecordingStatement.bindString(3, recording.album);
            insertRecordingStatement.bindLong(4, recording.albumId);
            insertRecordingStatement.bindLong(5, System.currentTimeMillis());
            insertRecordingStatement.bindString(6, recording.path);
            insertRecordingStatement.bindLong(7, 0);
            db.execSQL("UPDATE recording SET list_order = list_order + 1;");
            recording.id = insertRecordingStatement.executeInsert();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 録音データを削除する
     * @param recordingIds 削除対象のID配列
     */
    public void deleteRecordings(long[] recordingIds) {
        String ids = getCsv(recordingIds);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // 録音ファイルを削除
            Cursor c = db.rawQuery(String.format("SELECT path FROM recording WHERE id IN (%s);", ids), null);
            if (c.moveToFirst()) {
                do {
                    File file = new File(c.getString(c.getColumnIndex("path")));
                    if (file.exists()) {
                        file.delete();
                    }
                } while (c.moveToNext());
            }
            c.close();
            // リストからデータを削除
            db.execSQL(String.format("DELETE FROM recording WHERE id IN (%s);", ids));
            // 録音ファイルの順番を調整
            c = db.rawQuery("SELECT id FROM recording ORDER BY list_order;", null);
            if (c.moveToFirst()) {
                int order = 0;
                do {
                    db.execSQL("UPDATE recording SET list_order=? WHERE id=?;",
                            new Object[] { order++,
                                    c.getLong(c.getColumnIndex("id")) });
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 録音データを並べ替える
     * @param recordings 並べ替える録音データのリスト(順番に意味がある)
     */
    public void sortRecordings(ArrayList<Recording> recordings) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "UPDATE recording SET list_order=? WHERE id=?;";
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            for (int order = 0; order < recordings.size(); order++) {
                Recording recording = recordings.get(order);
                statement.bindLong(1, order);
                statement.bindLong(2, recording.id);
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * スライドショーパラメータを取得する
     * @param id 対象のMedia ID
     * @return スライドショーパラメータ(null:無し)
     */
    public SlideshowParams selectSlideshowParams(long id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM slideshow_params WHERE media_id=?;";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor c = db.rawQuery(sql, selectionArgs);
        SlideshowParams params = null;
        if (c.moveToFirst()) {
            params = new SlideshowParams();
            params.useOwnParam = c.getInt(c.getColumnIndex("use_own_param")) == INT_TRUE;
            params.useSlideshow = c.getInt(c.getColumnIndex("use_slideshow")) == INT_TRUE;
            params.sortOrder = c.getInt(c.getColumnIndex("sort_order"));
            params.sortDateType = c.getInt(c.getColumnIndex("sort_date_type"));
            params.sortDateValue = c.getLong(c.getColumnIndex("sort_date_value"));
            params.sortLatitude = c.getFloat(c.getColumnIndex("sort_latitude"));
            params.sortLongtitude = c.getFloat(c.getColumnIndex("sort_longtitude"));
            params.slideInterval = c.getInt(c.getColumnIndex("slide_interval"));
            params.slideEffect = c.getInt(c.getColumnIndex("slide_effect"));
            params.imageFilter = c.getInt(c.getColumnIndex("image_filter"));
            params.imageScaling = c.getInt(c.getColumnIndex("image_scaling"));
            params.transitionType = c.getInt(c.getColumnIndex("transition_type"));
            params.transitionTime = c.getInt(c.getColumnIndex("transition_time"));
            params.album.sourceType = c.getInt(c.getColumnIndex("album_source_type"));
            params.album.onlineSource = c.getInt(c.getColumnIndex("album_online_source"));
            params.album.localAlbumId = c.getLong(c.getColumnIndex("album_local_id"));
            params.album.onlineAlbumId[0] = c.getString(c.getColumnIndex("album_online_id0"));
            params.album.onlineAlbumId[1] = c.getString(c.getColumnIndex("album_online_id1"));
            params.album.onlineAlbumName[0] = c.getString(c.getColumnIndex("album_online_name0"));
            params.album.onlineAlbumName[1] = c.getString(c.getColumnIndex("album_online_name1"));
        }
        c.close();
        db.close();
        return params;
    }

    /**
     * スライドショーパラメータを更新する
     * @param id 更新対象のMedia ID
     * @param params 更新するスライドショーパラメータ
     */
    public void updateSlideshowParams(long id, SlideshowParams params) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String deleteSlideshowParamsSql = "DELETE FROM slideshow_params WHERE media_id=?;";
        SQLiteStatement deleteSlideshowParamsStatement = db.compileStatement(deleteSlideshowParamsSql);
        String updateSlideshowParamsSql = "INSERT INTO slideshow_params (media_id, use_own_param, use_slideshow, "
                + "sort_order, sort_date_type, sort_date_value, sort_latitude, sort_longtitude, "
                + "slide_interval, slide_effect, image_filter, image_scaling, transition_type, transition_time, "
                + "album_source_type, album_online_source, album_local_id, "
                + "album_online_id0, album_online_id1, album_online_name0, album_online_name1 ) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement updateSlideshowParamsStatement = db.compileStatement(updateSlideshowParamsSql);
        db.beginTransaction();
        try {
            deleteSlideshowParamsStatement.bindLong(1, id);
            updateSlideshowParamsStatement.bindLong(1, id);
            updateSlideshowParamsStatement.bindLong(2, (params.useOwnParam) ? INT_TRUE : INT_FALSE);
            updateSlideshowParamsStatement.bindLong(3, (params.useSlideshow) ? INT_TRUE : INT_FALSE);
            updateSlideshowParamsStatement.bindLong(4, params.sortOrder);
            updateSlideshowParamsStatement.bindLong(5, params.sortDateType);
            updateSlideshowParamsStatement.bindLong(6, params.sortDateValue);
            updateSlideshowParamsStatement.bindDouble(7, params.sortLatitude);
            updateSlideshowParamsStatement.bindDouble(8, params.sortLongtitude);
            updateSlideshowParamsStatement.bindLong(9, params.slideInterval);
            updateSlideshowParamsStatement.bindLong(10, params.slideEffect);
            updateSlideshowParamsStatement.bindLong(11, params.imageFilter);
            updateSlideshowParamsStatement.bindLong(12, params.imageScaling);
            updateSlideshowParamsStatement.bindLong(13, params.transitionType);
            updateSlideshowParamsStatement.bindLong(14, params.transitionTime);
            updateSlideshowParamsStatement.bindLong(15, params.album.sourceType);
            updateSlideshowParamsStatement.bindLong(16, params.album.onlineSource);
            updateSlideshowParamsStatement.bindLong(17, params.album.localAlbumId);
            updateSlideshowParamsStatement.bindString(18, params.album.onlineAlbumId[0]);
            updateSlideshowParamsStatement.bindString(19, params.album.onlineAlbumId[1]);
            updateSlideshowParamsStatement.bindString(20, params.album.onlineAlbumName[0]);
            updateSlideshowParamsStatement.bindString(21, params.album.onlineAlbumName[1]);
            deleteSlideshowParamsStatement.executeUpdateDelete();
            updateSlideshowParamsStatement.executeInsert();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * スライドショーパラメータの共通情報を初期化する
     * すでに存在する場合は何もしない
     */
    public void initSlideshowParamsMaster() {
        String sql = "SELECT COUNT(*) FROM slideshow_params WHERE MEDIA_ID=?";
        String[] selectionArgs = { String.valueOf(SLIDESHOW_MASTER_ID) };

        if (selectOne(sql, selectionArgs) <= 0) {
            SlideshowParams sp = new SlideshowParams();
            sp.useSlideshow = false; // 初期値ではOFF
            updateSlideshowParams(SLIDESHOW_MASTER_ID, sp);
        }
    }

    /**
     * 指定したMedia ID のスライドショーのパラメータを取得する
     * (Media IDの指定がある場合はDB上、その親(スライドショーの共通パラメータ)が有れば引数の者と置き換える)
     * @param id 取得したいスライドショーのMedia ID
     * @return パラメーター
     */
    public SlideshowParams getSlideshowParams(long id) {
        return getSlideshowParams(id, false);
    }

    /**
     * 指定したMedia ID のスライドショーのパラメータを取得する
     * (Media IDの指定がある場合はDB上、その親(スライドショーの共通パラメータ)が有れば引数の者と置き換える)
     * @param id 取得したいスライドショーのMedia ID
     * @param getSelfConfig trueはself, falseはmasterの設定を優先
     * @return パラメーター
     */
    public SlideshowParams getSlideshowParams(long id, boolean getSelfConfig) {

        /*
         * 最初にスライドショーのマスター設定を取得
         */
        SlideshowParams masterSp = selectSlideshowParams(SLIDESHOW_MASTER_ID);
        // Picasa の設定を Flickr に置き換える
        if (masterSp.album.onlineSource == SlideshowParams.PICASA_INDEX) {
            // DBも書き換える
            masterSp.album.onlineSource = SlideshowParams.FLICKR_INDEX;
            if (masterSp.album.sourceType == SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeNetwork
                    .ordinal()) {
                // さらにソースをローカルに設定し、スライドショーもOFFに設定
                masterSp.album.sourceType = SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeLocal
                        .ordinal();
                masterSp.useSlideshow = false;
            }
            updateSlideshowParams(SLIDESHOW_MASTER_ID, masterSp);
        }
        /*
         * マスター設定を選択するパタン
         */
        if (id == SLIDESHOW_MASTER_ID) {
            return masterSp;
        }

        /*
         * 個別設定を返すパタン
         */

        SlideshowParams sp = selectSlideshowParams(id);
        // 個別の設定が無ければマスターの設定を返す
        if (sp == null) {
            return masterSp;
        }
        // Picasa の設定を Flickr に置き換える
        if (sp.album.onlineSource == SlideshowParams.PICASA_INDEX) {
            // DBも書き換える
            sp.album.onlineSource = SlideshowParams.FLICKR_INDEX;
            if (sp.album.sourceType == SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeNetwork.ordinal()) {
                // さらにソースをローカルに設定し、スライドショーもOFFに設定
                sp.album.sourceType = SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeLocal.ordinal();
                sp.useSlideshow = false;
            }
            updateSlideshowParams(id, sp);
        }
        // 個別の設定を使わない場合は、getSelfConfig に応じて返す設定を選ぶ
        if (!sp.useOwnParam) {
            if(getSelfConfig){
                return sp;
            } else {
                return masterSp;
            }
        }

        // 上記以外は個別の設定を返す
        return sp;
    }

    /**
     * ローカル用データベースヘルパクラス
     */
    private static class PetitKaraDbHelper extends SQLiteOpenHelper {
        // データーベース名
        private static final String DB_NAME = "petitkara.db";
        // データーベースのバージョン
        private static final int DB_VERSION = 3;


        // 各テーブルの作成SQL文
        private static final String CREATE_PLAYLIST =
                "CREATE TABLE playlist ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "name TEXT NOT NULL, "
                        + "list_order INTEGER NOT NULL "
                        + ");";
        private static final String CREATE_PLAYLIST_VIEW =
                "CREATE VIEW playlist_view AS "
                        + "SELECT pl.id AS id, pl.name AS name, pl.list_order AS list_order, "
                        + "IFNULL(sl.count, 0) AS count, IFNULL(sl2.album_id, 0) AS album_id "
                        + "FROM playlist AS pl "
                        + "LEFT OUTER JOIN (SELECT playlist_id, COUNT(*) AS count FROM songlist GROUP BY playlist_id) AS sl "
                        + "ON pl.id=sl.playlist_id "
                        + "LEFT OUTER JOIN (SELECT playlist_id, MAX(album_id) AS album_id FROM songlist_view WHERE list_order=0 GROUP BY playlist_id) AS sl2 "
                        + "ON pl.id=sl2.playlist_id "
                        + ";";
        private static final String CREATE_SONGLIST =
                "CREATE TABLE songlist ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "playlist_id INTEGER NOT NULL, "
                        + "media_id INTEGER NOT NULL, "
                        + "list_order INTEGER NOT NULL "
                        + ");";
        private static final String CREATE_SONGLIST_VIEW_V2 =
                "CREATE VIEW songlist_view AS "
                        + "SELECT sl.id AS id, sl.playlist_id AS playlist_id, sl.list_order AS list_order, "
                        + "s.media_id AS media_id, s.karaoke_id AS karaoke_id, "
                        + "s.title AS title, s.artist AS artist, s.album AS album, s.album_id AS album_id, "
                        + "s.duration AS duration, s.lyrics_type AS lyrics_type, s.score AS score, "
                        + "s.last_play_time AS last_play_time, s.delete_time as delete_time "
                        + "FROM songlist AS sl, song AS s "
                        + "WHERE sl.media_id=s.media_id "
                        + ";";
        private static final String CREATE_SONGLIST_VIEW_V3 =
                "CREATE VIEW songlist_view AS "
                        + "SELECT sl.id AS id, sl.playlist_id AS playlist_id, sl.list_order AS list_order, "
                        + "s.media_id AS media_id, s.karaoke_id AS karaoke_id, "
                        + "s.title AS title, s.artist AS artist, s.album AS album, s.album_id AS album_id, "
                        + "s.duration AS duration, s.lyrics_type AS lyrics_type, s.score AS score, "
                        + "s.last_play_time AS last_play_time, s.last_play_day AS last_play_day, s.delete_time as delete_time "
                        + "FROM songlist AS sl, song AS s "
                        + "WHERE sl.media_id=s.media_id "
                        + ";";
        private static final String CREATE_SONG =
                "CREATE TABLE song ("
                        + "media_id INTEGER PRIMARY KEY NOT NULL, "
                        + "karaoke_id INTEGER DEFAULT -1, "
                        + "title TEXT DEFAULT '', "
                        + "artist TEXT DEFAULT '', "
                        + "album TEXT DEFAULT '', "
                        + "album_id INTEGER DEFAULT -1, "
                        + "duration INTEGER DEFAULT 0, "
                        + "lyrics_id TEXT DEFAULT '', "
                        + "lyrics_type TEXT DEFAULT '', "
                        + "pl_title TEXT DEFAULT '', "
                        + "pl_artist TEXT DEFAULT '', "
                        + "pl_album TEXT DEFAULT '', "
                        + "play_key INTEGER DEFAULT 0, "
                        + "play_tempo INTEGER DEFAULT 0, "
                        + "lyrics_timing INTEGER DEFAULT 0, "
                        + "last_play_time INTEGER DEFAULT 0, "
                        + "last_play_day INTEGER DEFAULT 0, "
                        + "delete_time INTEGER DEFAULT 0, "
                        + "score REAL DEFAULT 0 "
                        + ");";
        private static final String CREATE_RECORDING =
                "CREATE TABLE recording ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "title TEXT DEFAULT '', "
                        + "artist TEXT DEFAULT '', "
                        + "album TEXT DEFAULT '', "
                        + "album_id INTEGER DEFAULT -1, "
                        + "date INTEGER DEFAULT 0, "
                        + "path TEXT DEFAULT '', "
                        + "list_order INTEGER NOT NULL "
                        + ");";
        private static final String CREATE_SLIDESHOW_PARAMS =
                "CREATE TABLE slideshow_params ("
                        + "media_id INTEGER PRIMARY KEY NOT NULL, "
                        + "use_own_param INTEGER DEFAULT 0, "
                        + "use_slideshow INTEGER DEFAULT 0, "
                        + "sort_order INTEGER DEFAULT 0, "
                        + "sort_date_type INTEGER DEFAULT 0, "
                        + "sort_date_value INTEGER DEFAULT 0, "
                        + "sort_latitude REAL DEFAULT 0, "
                        + "sort_longtitude REAL DEFAULT 0, "
                        + "slide_interval INTEGER DEFAULT 0, "
                        + "slide_effect INTEGER DEFAULT 0, "
                        + "image_filter INTEGER DEFAULT 0, "
                        + "image_scaling INTEGER DEFAULT 0, "
                        + "transition_type INTEGER DEFAULT 0, "
                        + "transition_time INTEGER DEFAULT 0, "
                        + "album_source_type INTEGER DEFAULT 0, "
                        + "album_online_source INTEGER DEFAULT 0, "
                        + "album_local_id INTEGER DEFAULT 0, "
                        + "album_online_id0 TEXT DEFAULT '', "
                        + "album_online_id1 TEXT DEFAULT '', "
                        + "album_online_name0 TEXT DEFAULT '', "
                        + "album_online_name1 TEXT DEFAULT '' "
                        + ");";

        // アップグレード時の変更部分SQL
        private static final String ALTER_SONG_V1toV2 = //score追加用
                "ALTER TABLE song ADD COLUMN score REAL DEFAULT 0 ;";
        private static final String DROP_SONGLIST_VIEW_V1toV2 =
                "DROP VIEW songlist_view;";
        private static final String ALTER_SONG_V2toV3 = //last_play_day追加用
                "ALTER TABLE song ADD COLUMN last_play_day INTEGER DEFAULT 0 ;";
        private static final String DROP_SONGLIST_VIEW_V2toV3 =
                "DROP VIEW songlist_view;";


        public PetitKaraDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_PLAYLIST);
            db.execSQL(CREATE_SONGLIST);
            db.execSQL(CREATE_SONG);
            db.execSQL(CREATE_SONGLIST_VIEW_V3);
            db.execSQL(CREATE_PLAYLIST_VIEW);
            db.execSQL(CREATE_RECORDING);
            db.execSQL(CREATE_SLIDESHOW_PARAMS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (int oldv = oldVersion; oldv < newVersion; oldv++) {
                switch (oldv) {
                    case 1:
                        try {
                            db.execSQL(ALTER_SONG_V1toV2);
                        } catch (SQLiteException e) {
                            // score が既に追加されている場合
                        }
                        try {
                            db.execSQL(DROP_SONGLIST_VIEW_V1toV2);
                        } catch (SQLiteException e) {
                            // ビューが存在しない場合
                        }
                        db.execSQL(CREATE_SONGLIST_VIEW_V2);
                        db.execSQL(CREATE_RECORDING);
                        db.execSQL(CREATE_SLIDESHOW_PARAMS);
                        break;
                    case 2:
                        try {
                            db.execSQL(ALTER_SONG_V2toV3);
                        } catch (SQLiteException e) {
                            // last_play_day が既に追加されている場合
                        }
                        try {
                            db.execSQL(DROP_SONGLIST_VIEW_V2toV3);
                        } catch (SQLiteException e) {
                            // ビューが存在しない場合
                        }
                        db.execSQL(CREATE_SONGLIST_VIEW_V3);
                        break;
                }
            }
        }
    }
}
