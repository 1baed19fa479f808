/*
 * Runs the app's services for Robolectric tests. A ServiceHost keeps one created instance per
 * service class. bind registers that instance's binder for the given actions, and run takes each
 * intent the app queued with startService and hands it to the same instance. The shown tests make
 * the host and its bindings before building the activity that binds. Making a host also drops the
 * LocalBroadcastManager singleton. handOverShippedPlaylist does the playlist manager's part: it
 * sets the current playlist and broadcasts.
 */
package com.ixlerel.dev5967.app614126;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: does for the app's services what Android does and Robolectric does not. It binds
 * real service instances and delivers each started-service intent to a real instance of its
 * class (an IntentService's work runs at once on the calling thread).
 */
final class ServiceHost {
    final Application app;
    /**
     * Holds one instance per service class, created on first use by get and shared by bind and
     * run, so a service that is bound and later started is the same object with the same state.
     */
    final Map<Class<?>, Service> services = new HashMap<>();

    ServiceHost(Application app) {
        this.app = app;
        forgetEarlierTests();
    }

    /**
     * LocalBroadcastManager is a process-wide singleton: under Robolectric it outlives each test
     * and keeps the receivers of earlier tests' screens, which would react to this test's
     * broadcasts. A test that broadcasts starts with a fresh one.
     */
    static void forgetEarlierTests() {
        // With the field null, the next getInstance builds a new manager that has no receivers
        // registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once. This host never destroys the instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Lets bindService with any of these actions reach the real service of this class. */
    ServiceHost bind(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            // Action plus explicit component of this class: a bind intent with another action does
            // not reach this binder.
            Intent intent = new Intent(action, null, app, type);
            // onBind is called once per action on the shared instance. The binder it returns is
            // what the screen's connection receives.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), get(type).onBind(intent));
        }
        return this;
    }

    /** Binds the two services the main screen binds, under the actions it binds them with. */
    ServiceHost bindPlayerServices() {
        return bind(AudioService.class, "com.ixlerel.dev5967.app614126.audio.action.START",
                "com.ixlerel.dev5967.app614126.audio.action.PLAY")
                .bind(AudioCacheService.class, "com.ixlerel.dev5967.app614126.AudioCache.action.START");
    }

    /**
     * Hands the screen the shipped playlist, built from its resource arrays with nothing fetched,
     * as its manager does: the manager's playlist is set, then this broadcast of the manager's is
     * sent and delivered.
     */
    static Playlist handOverShippedPlaylist(Context context, String managerBroadcast) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audioplayer_1583008823_85665d5011/playlist_3";
        Playlist playlist = builder.addTracks(context,
                R.array.Audioplayer_1583008823_85665d5011_track_files,
                R.array.Audioplayer_1583008823_85665d5011_track_titles,
                R.array.Audioplayer_1583008823_85665d5011_track_descriptions,
                R.array.Audioplayer_1583008823_85665d5011_track_types).build();
        Audioplayer_1583008823_85665d5011_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(managerBroadcast));
        // LocalBroadcastManager delivers on the main looper, so idling is what makes the receivers
        // run before the playlist is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return playlist;
    }

    /** Delivers every started-service intent, and those they start, until none is left. */
    int run() throws Exception {
        int delivered = 0;
        // Capped at 100 deliveries, so services that keep starting one another end in an
        // AssertionError instead of looping forever.
        for (int round = 0; round < 100; round++) {
            // Idling first lets main-thread work posted by the previous delivery run, and that
            // work may queue more startService intents.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return delivered;
            }
            // Only explicit intents can be delivered, because the class is read from the intent's
            // component.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = get(type);
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection, at once on this
                // thread. getDeclaredMethod needs the concrete class itself to declare it; an
                // inherited one is not found.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Start ids count all deliveries of this run: 1, 2, 3 and so on. Flags are always
                // 0.
                service.onStartCommand(intent, 0, delivered + 1);
            }
            delivered++;
        }
        throw new AssertionError("services keep starting each other");
    }
}
