/*
 * Stand-in for Android's media library, MediaStore's content provider, for runs and tests under
 * Robolectric. It holds the audio rows and files that the run gives it, answers queries with every
 * column in the asked sort order, and opens a row's file for reading. install() also tells
 * Robolectric's MediaPlayer, the host, how long each given file plays: its row's duration.
 */
package com.welrerio.standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike MediaStore's provider, this one returns every column whatever the projection, and it
 * ignores the selection and its arguments.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA};

    private final List<Object[]> rows = new ArrayList<>();
    private final Map<FileDescriptor, File> opened = new ConcurrentHashMap<>();
    private final List<Cursor> cursors = new ArrayList<>();

    public static MediaStoreProvider install() {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            File file = provider.opened.get(fd);
            return file != null ? file.getPath() : fd + "@" + offset;
        });
        ShadowMediaPlayer.setMediaInfoProvider(provider::mediaInfo);
        return provider;
    }

    /** Adds a track (artist may be MediaStore.UNKNOWN_STRING) and returns its content URI. */
    public synchronized Uri addTrack(String title, String artist, String album, long durationMs, File file) {
        long id = rows.size() + 1;
        rows.add(new Object[]{id, title, artist, album, file.length(), durationMs, file.getName(), file.getPath()});
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private synchronized ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        for (Object[] row : rows) {
            if (DataSource.toDataSource((String) row[7]).equals(source)) {
                return new ShadowMediaPlayer.MediaInfo((int) (long) (Long) row[5], 0);
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> sorted = new ArrayList<>(rows);
        if (sortOrder != null) {
            String[] words = sortOrder.trim().split("\\s+");
            int column = Arrays.asList(COLUMNS).indexOf(words[0]);
            // Values are compared as text, so durations 90000 and 120000 sort with 120000 first,
            // where MediaStore's database would put it last.
            Comparator<Object[]> order = Comparator.comparing(row -> String.valueOf(row[column]), String.CASE_INSENSITIVE_ORDER);
            sorted.sort(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        sorted.forEach(cursor::addRow);
        cursors.add(cursor);
        return cursor;
    }

    /** Whether every cursor that a query handed out has been closed. */
    public synchronized boolean cursorsClosed() {
        return cursors.stream().allMatch(Cursor::isClosed);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File((String) rows.get((int) id - 1)[7]);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        opened.put(descriptor.getFileDescriptor(), file);
        return descriptor;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw here, while MediaStore's provider supports each of
        // them.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
