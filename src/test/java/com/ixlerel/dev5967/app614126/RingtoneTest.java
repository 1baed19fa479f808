/*
 * Checks the set-as-sound feature, from the main screen's context menu through to
 * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts are collected in results. A test
 * content provider under the "media" authority stands in for the media store. The rows the service
 * inserts can therefore be checked against the default-sound URIs RingtoneManager reports and
 * against the copied files in the public directories. A menu selection may ask for storage
 * permission, send the user to the write-settings screen, refuse a stream or start the service;
 * ServiceHost then runs any started service.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.ixlerel.dev5967.app614126.AudioItem.Type;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone / notification sound / alarm sound, from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Action and extra names all start with the service's class name plus a dot.
     */
    private static final String PREFIX = "com.ixlerel.dev5967.app614126.SetRingtoneService.";
    // context menu groups: 1 ringtone, 2 notification, 3 alarm

    /** Stands in for the media store: keeps rows, answers their MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the URI insert returns, which the default-sound URI is later looked up against.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count from 1 in insert order across all tables, since size is shared: the first
            // insert gets id 1 and the second gets id 2, whatever table it goes to.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(uri);
            // Unknown URIs have no type.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    private Application app;
    private Audioplayer_1583008823_85665d5011 activity;
    private Playlist playlist;
    private MediaStoreProvider mediaStore;
    private ServiceHost host;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app).bindPlayerServices();
        // External storage is reported as mounted, so the public directories are available to the
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under "media", the authority MediaStore URIs use, so the service's inserts
        // land in this provider.
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        activity = Robolectric.buildActivity(Audioplayer_1583008823_85665d5011.class).setup().get();
        // the playlist manager's LOAD result, handed over as it does
        playlist = ServiceHost.handOverShippedPlaylist(app,
                Audioplayer_1583008823_85665d5011_PlaylistManager.ACTION_PLAYLIST_LOADED);
        // Services started while the screen was set up are dropped, so nextRingtoneIntent sees
        // only those started by the tests.
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index of the first track of the given type; the shipped playlist is expected to hold one.
     */
    private int positionOf(Type type) {
        int i = 0;
        while (playlist.getTrack(i).type != type) {
            i++;
        }
        return i;
    }

    private void select(int group, Type type) {
        // The item's id carries the track position, and its group carries the sound type.
        RoboMenuItem item = new RoboMenuItem(positionOf(type));
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        idle();
    }

    private Intent nextRingtoneIntent() {
        // Each call drains started services up to and including the first one for
        // SetRingtoneService, so skipped intents are gone for later calls. Returns null when none
        // is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private Intent serviceIntent(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    private void runService(Intent intent) throws Exception {
        // host.run runs the service that startService just started.
        app.startService(intent);
        host.run();
    }

    /** The default sound of the type: its media store row and file. */
    private void assertDefaultSound(int type, String column, String dir, byte[] bytes)
            throws Exception {
        // No row means the default URI for the type doesn't point into this provider.
        ContentValues row = mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertNotNull(row);
        assertTrue(row.getAsBoolean(column));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit in the public directory for its type, for example DIRECTORY_RINGTONES
        // for TYPE_RINGTONE.
        assertEquals(Environment.getExternalStoragePublicDirectory(dir), file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withBothPermissionsTheTrackBecomesRingtoneAndAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asset tracks sit under the playlist's folder, so the expected bytes are read from
        // folder/uri.
        String asset = playlist.folder + "/" + playlist.getTrack(positionOf(Type.ASSET)).uri;
        byte[] bytes;
        try (InputStream in = app.getAssets().open(asset)) {
            bytes = in.readAllBytes();
        }

        // select starts the service, and host.run then runs it.
        select(1, Type.ASSET);
        host.run();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, bytes);

        // The same track set as the alarm gets its own row and file in the alarms directory.
        select(3, Type.ASSET);
        host.run();
        assertDefaultSound(RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, bytes);
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET"), results);
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() {
        // Write-settings is denied through app ops while storage is granted, so only the settings
        // permission is missing.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Selecting the ringtone group shows a dialog whose positive button leads to the settings
        // screen.
        select(1, Type.ASSET);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Nothing is started while the settings screen is open.
        assertNull(nextRingtoneIntent());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings, with write-settings now allowed, starts the service with the
        // type chosen before the detour.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertEquals(RingtoneManager.TYPE_RINGTONE,
                nextRingtoneIntent().getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
    }

    @Test
    public void refusedStorageLeavesNothingSet() {
        // Storage is not granted here, so selecting a notification sound asks for the permission
        // first.
        select(2, Type.ASSET);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();

        assertNull(nextRingtoneIntent());
        // The default notification sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefusedWithItsMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Alarm group with the STREAM track.
        select(3, Type.STREAM);

        // The toast names the chosen sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());
    }

    @Test
    public void remoteFileIsDownloadedAndMissingTrackReportsError() throws Exception {
        // The bytes are only compared for equality with the copied file.
        byte[] bytes = "RIFF remote tone".getBytes("US-ASCII");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the exchange ends the response.
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // The service runs while the server is up, and the server is stopped afterwards
            // whether or not the run succeeds.
            runService(serviceIntent(new AudioItem("Remote", "http://127.0.0.1:"
                    + server.getAddress().getPort() + "/tone.wav", "", Type.REMOTE),
                    RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, bytes);

        // An asset missing from the playlist's folder makes the service broadcast ERROR and set no
        // ringtone default.
        runService(serviceIntent(new AudioItem("Gone", "gone.wav", "", Type.ASSET),
                RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // One broadcast per run, in order: the download succeeded and the missing asset failed.
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), results);
    }
}
