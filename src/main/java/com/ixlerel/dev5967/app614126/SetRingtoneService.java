/*
 * Each request runs on the IntentService's single worker thread, one after another. onHandleIntent
 * reads the item, folder and type extras. It then calls copyTrack (which uses getDirectoryForType
 * and openTrack), then insertIntoMediaStore on the copied file, then RingtoneManager with the URI
 * that comes back. The steps must run in this order, since each needs the previous one's output.
 * Every non-null intent produces exactly one broadcast, even when the item extra is missing.
 */
package com.ixlerel.dev5967.app614126;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (a bundled asset
 * under the playlist folder, or the file its URI names) is copied to the public folder of that
 * kind of sound, registered with the media store and made the default of its type. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM =
            "com.ixlerel.dev5967.app614126.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER =
            "com.ixlerel.dev5967.app614126.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE =
            "com.ixlerel.dev5967.app614126.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET =
            "com.ixlerel.dev5967.app614126.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR =
            "com.ixlerel.dev5967.app614126.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no broadcast, whereas a missing item still leads to ERROR.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The same type value picks the folder, the media store flags and the default that gets
        // changed.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless all three steps below succeed, so any exception or a missing item
        // reports failure.
        String action = ACTION_ERROR;
        if (item != null) {
            try {
                final File file = copyTrack(item, folder, type);
                final Uri uri = insertIntoMediaStore(file, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to set " + item.uri + " as sound of type " + type, e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the public folder for the sound type and returns the new file.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        final String fileName = new File(Uri.parse(item.uri).getPath()).getName();
        // A path of just "/" gives an empty name. It is rejected so the copy never targets the
        // folder itself.
        if (fileName.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        // Shared external storage, for example the Ringtones folder for the default type. A file
        // of the same name there is overwritten, because FileOutputStream truncates it.
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        // mkdirs() is tried only when the folder is missing. If it returns false, that becomes an
        // IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create the folder for sound type " + type);
        }
        final File file = new File(dir, fileName);
        try (InputStream in = openTrack(item, folder);
                OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KiB chunks. read may return fewer bytes than the buffer holds and
            // returns -1 at the end, so only count bytes are written each time.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Bundled tracks are read from the assets, relative to the playlist folder like the player
     * does; any other track is read from its URI.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String filePath = item.uri;
            // With folder "playlist_3" and uri "a.mp3", the asset path is "playlist_3/a.mp3". A
            // null or empty folder leaves the uri as the path.
            if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + filePath;
            }
            return getAssets().open(filePath);
        }
        // Goes through java.net.URL, so the URI needs a scheme URL knows, such as http or file.
        // Otherwise MalformedURLException, an IOException, is thrown and reported as ERROR.
        return new URL(item.uri).openStream();
    }

    private Uri insertIntoMediaStore(File file, AudioItem item, int type) throws IOException {
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed only from the file name's extension, and may be null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Read after the try-with-resources in copyTrack has closed the output, so it is the full
        // copied size.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For each of the three known types, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath chooses the audio table from the file's path, here one on external
        // storage.
        final Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(path), values);
        // insert returns null when the provider does not take the row. Turning that into an
        // IOException makes onHandleIntent report ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
            // Any type other than notification or alarm falls through to the ringtone folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
