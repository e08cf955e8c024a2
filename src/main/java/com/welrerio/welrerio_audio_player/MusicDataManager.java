/*
 * Reads the device's external audio library through the MediaStore content provider, sorted by
 * title, into Music beans. Each entry's name is its display name with the file extension removed.
 * getMusicData returns an empty list, never null, when the resolver or the query yields nothing,
 * so callers can iterate the result directly.
 */
package com.welrerio.welrerio_audio_player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import java.util.ArrayList;

public class MusicDataManager {


    public static ArrayList<Music> getMusicData(Context context) {
        ArrayList<Music> musicData = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return musicData;
        }
        // Null projection and selection ask for every column of every row. TITLE as the sort order
        // gives an alphabetical list.
        Cursor cur = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE);
        if (cur == null) {
            return musicData;
        }
        int count = cur.getCount();
        for (int i = 0; i < count; i++) {
            cur.moveToPosition(i);
            Music music = new Music();

            String title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String singer = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            // MediaStore marks a missing artist with UNKNOWN_STRING, and that value is replaced
            // here with a readable label.
            if (MediaStore.UNKNOWN_STRING.equals(singer)) {
                singer = "Unknown Artist";
            }
            String album = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long size = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.SIZE));
            long time = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DURATION));
            long songId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));

            // The url is a content URI built from the row's _ID rather than a file path. The
            // plugin's setDataSource opens such URIs through the ContentResolver.
            String url = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId).toString();

            String fileName = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            fileName = getFileNameNoEx(fileName);
            music.setTitle(title);
            music.setSinger(singer);
            music.setAlbum(album);
            music.setSize(size);
            music.setTime(time);

            music.setUrl(url);
            music.setName(fileName);
            musicData.add(music);
        }
        cur.close();
        return musicData;
    }


    /**
     * 取出文件的文件名，不带扩展名
     *
     * @param fileName 文件名
     * @return 不带扩展名的文件名
     */
    public static String getFileNameNoEx(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            // Only the last dot counts: "song.mp3" gives "song", "a.b.c" gives "a.b", and
            // ".hidden" gives an empty string. A null or empty name, or one without a dot, is
            // returned unchanged.
            if ((dot > -1) && (dot < (fileName.length()))) {
                return fileName.substring(0, dot);
            }
        }
        return fileName;
    }
}
