/*
 * Shows one playlist of audio tracks in a list with play, pause, skip, seek, shuffle and repeat
 * controls, and offers per-track actions such as share, track info and setting a track as a
 * ringtone, notification or alarm sound. Playback runs in AudioService and download state in
 * AudioCacheService; the activity binds to both in onStart, drives them through start intents and
 * direct calls, and unbinds in onStop. Expandable playlists are loaded, expanded and saved by the
 * playlist manager service, which passes the result back through a static current-playlist slot
 * plus a local broadcast that PlaylistManagerReceiver handles. The playlist field is shared state:
 * the adapter, the cache pass, the share and ringtone actions and the service handoff all read it,
 * and onServiceConnected may swap it for the service's own copy. UI updates arrive as local
 * broadcasts from the audio service and are applied only when the service holds the same playlist
 * as the one shown.
 */
package com.ixlerel.dev5967.app614126;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the list adapter calls back
 * into it when a row is picked for playing and when a row's context menu is built.
 */
public class Audioplayer_1583008823_85665d5011 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnContextMenuListener {

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In every context menu entry the item id is the row position and the group id is the action,
     * so onContextItemSelected switches on the group; group values must stay distinct from each
     * other.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups from 11 upward are handled in onContextItemSelected like the lower ones, with the row
     * position again taken from the item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The three sound request codes serve both as permission request codes and as the sound type:
     * requestStoragePermission passes them to requestPermissions, and onRequestPermissionsResult
     * maps them back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches on it to resume the pending sound request. Its value keeps it apart from the
     * permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; the waiting
     * dialog starts the metadata fetch and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * progressUpdater re-posts itself after this many milliseconds while the service is playing,
     * so the seek bar and current time move once a second.
     */
    private static final long PROGRESS_UPDATE_PERIOD_MILLISEC = 1000L;

    /**
     * A single toast is kept and its text replaced, so quick taps on shuffle or repeat update one
     * toast instead of queueing several.
     */
    private Toast statusToast = null;

    private static boolean defaultFlag = true;

    /**
     * The three receivers are registered in onStart and unregistered in onStop; a null field means
     * the receiver is not registered and lets onStart create it again.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the last
     * bound service between onStop and the next binding; every use checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Both colours are replaced by applyThemeColors from the toolbar theme or from the toolbar
     * colour passed to onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Holds the last swatch colour given to onToolbarSwatchReady; it is applied to the control bar
     * at that moment.
     */
    private int controlsBackgroundColor;

    /**
     * serviceBound and bindingInProgress together stop onStart from binding twice;
     * bindingInProgress is set before bindService and cleared in onStop, while serviceBound
     * becomes true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Holds the return value of bindService, so it is true as soon as the binding was accepted,
     * before audioCacheService is set.
     */
    private boolean cacheServiceBound;
    private StatusReporter pendingCacheRequest;

    /**
     * These flags gate both whether populateContextMenu adds an entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and shown in the toolbar or
     * removed from the menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Flipped on each blink tick; the tick applies the current value before flipping, so the time
     * text alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Created in the constructor and started when the service reports the shown playlist as
     * paused; stopTimeBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer;
    /**
     * -1 means no request is pending. Otherwise these hold the sound type and row position while a
     * permission dialog or the system settings screen is up, since the result callbacks do not
     * carry the row.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionPosition = -1;
    /**
     * When true, the first track is played once both the playlist and the bound service exist;
     * onCreate resets it to false and it is cleared after use.
     */
    private boolean playlistPending;
    /**
     * -1 until onCreate fills it with the app name resource, which share texts use when a track
     * yields no text.
     */
    int defaultTitleRes = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once, by
     * refreshPlaylistAdapter or onServiceConnected, whichever finds playlist and service ready
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist the list shows; replaced when the manager broadcasts a loaded or expanded list,
     * and by the service's own object when it holds the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one cache pass runs; a new one cancels the previous, and onStop cancels any running
     * pass.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Null until the options menu is built or when the refresh item was removed;
     * startRefreshAnimation then records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text of the track title view and is saved in the instance state, so the title
     * can be restored before the service rebinds.
     */
    private String statusText;

    /**
     * startProgressWhenReady defers the refresh animation until the menu exists; needRefreshAction
     * decides whether the refresh item is kept at all. Both survive recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The track info fields below are saved in onSaveInstanceState and read back in onCreate, so
     * an open info dialog shows the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the waiting dialog is fetching; non-null in the saved state marks a
     * fetch that was still pending.
     */
    AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;
    /**
     * Volatile since it is read through isNewTrackInfoUri and may be touched off the main thread;
     * a stream whose URI equals it skips the network metadata fetch.
     */
    volatile String lastTrackInfoUri;
    /**
     * True when the track arrays describe a playlist that the manager must load or expand; false
     * means the playlist is built directly from the arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Re-read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Set when the framework retains state for a configuration change and reset in the next
     * onPause.
     */
    private boolean configChanging;

    /**
     * The constructor builds the blink timer, whose runnable toggles the current time view; with
     * blinkVisible starting false the first tick hides the time and the next one shows it.
     */
    public Audioplayer_1583008823_85665d5011() {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // currentTimeView is looked up lazily by setCurrentTime, so a tick can arrive
                // before the view is known and must do nothing then.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583008823_85665d5011_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the layout, so the views that onCreate looks up come
        // from this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for registering and unregistering the three
        // receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583008823_85665d5011_activity_title);

        // The control bar is inflated from a stub; a null inflate result hides the stub so no
        // empty space is left.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks it up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
        // them often; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which holds for this list.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // defaultTitleRes is filled once per instance; -1 is its unset marker.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        // trackInfoPending marks a restored state in which a track info fetch was under way.
        boolean trackInfoPending = false;
        // Restores the fields written by onSaveInstanceState; the track info key for the last URI
        // is read back under the same string it was saved with.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, before the service
            // rebinds and updateSeekBar runs.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing AutoPlayTrack extra gives -1, which means no automatic
            // playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;
        // When the playlist manager is already loading or expanding, the activity does not start
        // new work and waits for its broadcast instead.
        final boolean playlistBusy = Audioplayer_1583008823_85665d5011_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistBusy) {
            // Expandable playlists are loaded from the saved file by the manager; other playlists
            // are built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1583008823_85665d5011_track_types,
                    R.array.Audioplayer_1583008823_85665d5011_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored or pending info dialog asks for a maximum cache age of 0; otherwise
                // the saved file may be up to one day old, 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // the same value onRestart passes.
                long cacheExpiresMillis = showingTrackInfo || trackInfoPending ? 0L: 24 * 60L * 60L * 1000L;
                loadPlaylist(cacheExpiresMillis);
            } else {
                // Builds the list synchronously from the file, title, description and type arrays,
                // so the adapter can be attached before onStart.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audioplayer_1583008823_85665d5011/playlist_3";
                Playlist.Builder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audioplayer_1583008823_85665d5011_track_files,
                        R.array.Audioplayer_1583008823_85665d5011_track_titles,
                        R.array.Audioplayer_1583008823_85665d5011_track_descriptions,
                        R.array.Audioplayer_1583008823_85665d5011_track_types);
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, so a rebuilt playlist
                // keeps the user's last choices.
                trackBuilder.playMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With a busy manager, a fresh start recomputes expandability, while a restored state
            // keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1583008823_85665d5011_track_types,
                        R.array.Audioplayer_1583008823_85665d5011_track_files);
            }
            // Starts the refresh animation; if the menu is not built yet, startRefreshAnimation
            // only records the request.
            if (Audioplayer_1583008823_85665d5011_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
        // The current display rotation is recorded once when the activity is created.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 is a sentinel for deriving the accent from the toolbar theme, so an opaque white
     * argument, which is -1 as an int, also takes the theme path. If the theme attribute resolves
     * to 0, the accent keeps its earlier value.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledAttributes(this, toolbarTheme));
            }
        } else {
            accentColor = primaryColor;
        }
        // The indicator colour starts as the accent and is then replaced by the theme's secondary
        // text colour, with accentColor passed as the second argument.
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getStyledAttributes(this, toolbarTheme), accentColor);
        }
        // Playback buttons and time and title texts get the accent colour; shuffle and repeat
        // start in the indicator colour, and the update*Indicator methods switch them to the
        // accent while active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch; the control bar background is changed only for a real swatch, while
        // the foreground colours are reapplied from toolbarColor in either case.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a preference changed elsewhere applies when
        // the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a binding still in progress is not started a second time.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            final Intent intent = new Intent("com.ixlerel.dev5967.app614126.audio.action.START",
                    null, this, AudioService.class);
            // The start intent carries player type 0, the same value the play intents send.
            intent.putExtra("com.ixlerel.dev5967.app614126.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The binding result is stored directly; audioCacheService itself is set later in
            // onServiceConnected.
            cacheServiceBound = bindService(new Intent("com.ixlerel.dev5967.app614126.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to the service
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from the audio service.
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5967.app614126.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5967.app614126.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5967.app614126.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5967.app614126.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5967.app614126.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for the set-ringtone service's success and error
        // broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5967.app614126.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5967.app614126.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager receiver listens for loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever audioService holds at this point; onServiceConnected calls it again
        // once the new binding completes.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status asks for a new
        // expansion and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audioplayer_1583008823_85665d5011_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position before the activity may be stopped, so restoreListPosition can
        // return to it.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes to the same file are not started together.
        if (playlistExpandable && !Audioplayer_1583008823_85665d5011_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // cancel(true) interrupts the cache pass, whose loop checks isCancelled and whose
        // onPostExecute then skips the redraw.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar are dropped, so setStatusText and updateSeekBar look them
        // up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its listener does not report into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is under way, which onCreate reads as
        // trackInfoPending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the stored
        // trackInfoScrollY is not refreshed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks for the list to be expanded by the playlist manager and starts the
     * refresh animation.
     */
    private void expandPlaylist() {
        // The manager receives the ids of the four track arrays, the playlist file name and a
        // request to save after expanding; the empty playlist built here is handed over through
        // the manager's static slot with the name, update mode, modes and owner class.
        Intent intent = new Intent(
                "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1583008823_85665d5011_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audioplayer_1583008823_85665d5011/playlist_3";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1583008823_85665d5011_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1583008823_85665d5011_track_files);
        intent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1583008823_85665d5011_track_titles);
        intent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1583008823_85665d5011_track_descriptions);
        intent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1583008823_85665d5011_track_types);
        intent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583008823_85665d5011_playlist.json");
        intent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
        // animation started below.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist adapter to the recyclerview
     */
    private void refreshPlaylistAdapter() {
        // Before onCreate has found the RecyclerView nothing can be attached.
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only hand the adapter the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1583008823_85665d5011));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) playlistView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored, then a cache pass is started, which runs only
        // once the cache service is bound.
        restoreListPosition();
        startPlaylistCacheTask();

        if (playlist != null && audioService != null) {
            // An auto-play track starts only if the service is stopped, or paused on a different
            // playlist; for example, a service paused on this same playlist keeps its track and is
            // not restarted.
            if (autoPlayTrack >= 0) {
                boolean play = false;
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    play = true;
                } else if (audioService.isPaused() && !isPlaylistPlaying) {
                    play = true;
                }
                if (play) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not playback began.
                autoPlayTrack = -1;
            } else if (!playlistPending) {
                return;
            } else {
                boolean play = false;
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    play = true;
                } else if (audioService.isPaused() && !isPlaylistPlaying) {
                    play = true;
                }
                if (play) {
                    playTrack(0);
                }
            }
            playlistPending = false;
        }
    }

    @Override
    public final void playTrackAt(final int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(final int position) {
        // The local current track is set even when the service is not bound, so the list shows the
        // choice.
        if (playlist != null) {
            playlist.setCurrentTrack(position);
        }
        final AudioListAdapter adapter = (AudioListAdapter) playlistView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Playback needs both an item at that row and a bound service; otherwise only the local
        // selection changed.
        if (item == null || audioService == null) {
            return;
        }

        // The service is given this playlist, told to start from the beginning and not to resume a
        // pending restart, before the play intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setRestartPending(false);
        final Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.TRACK_INDEX",
                position);
        startService(intent);
        // Dropping the cached title view makes the next status update look it up again.
        trackTitleView = null;
        // If the service is not bound yet, it is bound with the same intent, and
        // onServiceConnected then refreshes the seek bar; otherwise the seek bar is refreshed now.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this private preferences file, separate from the list
        // position file used by getPreferences.
        return this.getSharedPreferences("com.ixlerel.dev5967.app614126.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The new repeat mode goes to the service, the local playlist, the indicator and the
     * preferences in that order; a null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
            final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to shuffle reshuffles the local playlist; switching to sequential only changes the
     * mode field.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode; in shuffle it is reshuffled only if
        // hasSameOrder reports that its order differs from the local one, so a shared object is
        // not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                boolean differentPlaylist = true;
                if (playlist != null) {
                    differentPlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Each row position maps through the new order, so the rows are redrawn.
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in loadSavedShuffleMode, so
                // renaming an enum constant would break reading older preferences.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins; a missing key reads as OFF, so the playlist and service fallbacks
     * are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, missing key as SEQUENTIAL, then playlist, then
     * service.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.PlayMode loadSavedShuffleMode() {
        Playlist.PlayMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlayMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /** Scrolls the recyclerview to the last saved list position. */
    private void restoreListPosition() {
        // getPreferences uses this activity's own preferences file, written by saveListState.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the playlist state, the current track and the list position to
     * SharedPrefs.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // index of the first completely visible item
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list or one mid-scroll;
            // it is stored as 0.
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        // The player state name and current track index are stored next to the
                        // list position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown in the toolbar with its share icon.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists the manager refreshes; a refresh animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's overload finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // we check which item needs to be checked
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // Shuffle-on is checked unless the mode is SEQUENTIAL.
                int shuffledItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    shuffledItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffledItem = modeSubMenu.findItem(shuffledItemId);
                if (shuffledItem != null) {
                    shuffledItem.setChecked(true);
                }
            }
        }

        // we check which item needs to be checked
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check repeat-off.
                int repeatedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatedItem = repeatSubMenu.findItem(repeatedItemId);
                if (repeatedItem != null) {
                    repeatedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list; with no playlist or index -1 a
                // toast says there is no current track.
                if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentTrackIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistAdapter can restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist and only then count as handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle changes are not marked handled, so the item also goes on to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // With a loaded track the text is listening_to over the service's now-playing text,
            // plus the item's URI if shareable. For song "Tune" with shareable URI U the result is
            // listening_to("Tune") + " " + U.
            case R.id.share:
                // share what is playing, or the current track of the playlist
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // retrieve live stream song name
                    String songName = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no song name.
                    if (songName != null && songName.length() > 0
                            && !songName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, songName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        String url = currentItem.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += url;
                    }
                } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentTrack());
                }
                // When neither source gives text, the share falls back to listening_to over the
                // app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds this same playlist, whatever its play state; the broadcast
     * receiver and the controls use it to ignore other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService
                        .getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // first let's check if the position is valid
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getTrack(position);
        // A track adds its title as header and a track info entry; a null track gets the generic
        // title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone type, checked by canSetRingtone.
        if (ringtoneMenuEnabled && canSetRingtone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position is read from the item id; -1 marks items not added by
        // populateContextMenu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Shares the chosen row through a plain-text send intent, with the same app-name
            // fallback as the toolbar share.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Sound actions first need write-settings access: with it they go on to the storage
            // permission, and without it to the system settings screen.
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                // Set Ringtone menu
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                return true;
            // Showing the waiting dialog makes onPrepareDialog start the metadata fetch for
            // pendingTrackItem.
            case MENU_GROUP_TRACK_INFO:
                // Show Track Info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PLAY_STREAM:
                // Play on stream
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; either way the item counts as handled.
            case MENU_GROUP_PAUSE:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentTrack(position)) {
                    audioService.startPosition = 0;
                    audioService.setRestartPending(false);
                    startService(new Intent(audioService
                            .getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case MENU_GROUP_STOP:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentTrack(position)) {
                    audioService.startPosition = 0;
                    audioService.setRestartPending(false);
                    startService(new Intent(audioService
                            .getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Rewinds a track's saved progress. For the current track of this playlist in the
            // service the player seeks to 0 and the cache progress is cleared; for any other row
            // only the cache progress is cleared, if the cache service is bound.
            case MENU_GROUP_START:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestartPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getTrackUri(position), 0);
                        }
                        progressReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getTrackUri(position), 0);
                            progressReset = true;
                        }
                    }
                    // The rows are redrawn only when some progress was reset.
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = playlistView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Downloads only downloadable, non-live tracks, directly when the cache service is
            // bound and through a start intent otherwise.
            case MENU_GROUP_DOWNLOAD:
                // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev5967.app614126.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Builds a play intent for this row, wraps it in a PendingIntent and hands it to the
            // cache service to fire once the download ends. The play intent also carries a
            // PendingIntent that loads the saved playlist file through the manager, the playlist
            // id, the manager's action prefix and the title if present.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Download And Play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so the load and play intents are kept as distinct PendingIntents.
                        final int requestCode = RequestCodeGenerator.next();
                        final String title = audioItem.title;
                        Intent serviceIntent = new Intent(
                                "com.ixlerel.dev5967.app614126.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra("com.ixlerel.dev5967.app614126.extra.TRACK_INDEX",
                                position);
                        serviceIntent.putExtra("com.ixlerel.dev5967.app614126.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.ixlerel.dev5967.app614126.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        serviceIntent.putExtra("com.ixlerel.dev5967.app614126.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1583008823_85665d5011_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.ixlerel.dev5967.app614126.extra.TITLE", title);
                        }
                        Intent pmIntent = Audioplayer_1583008823_85665d5011_PlaylistManager
                                .createLoadIntent(this, "Audioplayer_1583008823_85665d5011_playlist.json");
                        serviceIntent.putExtra("com.ixlerel.dev5967.app614126.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), pmIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        // If no PendingIntent was produced the download is not started and a toast
                        // reports the failure.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true, playIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.ixlerel.dev5967.app614126.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                return true;
            // Removes the cached file of the row, directly or through a delete intent when the
            // cache service is not bound.
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev5967.app614126.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the sound type and row, then either acts at once if storage access is granted or
     * asks for it, first showing an explanation dialog when the platform says one is due.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingPermissionCode = ringtoneType;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored sound type is the request code, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // asked for.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1583008823_85665d5011.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the explanation clears the
                                        // pending request.
                                        pendingPermissionCode = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionPosition = -1;
                            }
                        });

                // No explanation needed, we can request the permission.
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        } else {
            // With storage access granted, the sound is set at once and the pending request is
            // cleared.
            switch (ringtoneType) {
                case REQUEST_RINGTONE:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The request code is the sound type given to requestPermissions. The track position comes
     * from pendingPermissionPosition, stored before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Only a first result of PERMISSION_GRANTED sets the sound; a denial or an empty result
        // array does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingPermissionCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Records the request and asks before opening the system write-settings screen for this
     * package; the result arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int ringtoneType, int position) {
        pendingPermissionCode = ringtoneType;
        pendingPermissionPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev5967.app614126"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called by the fetch listeners; the dialog work is posted to the main thread handler, while
     * resetTrackInfoViews clears the task and pending item first.
     */
    void showTrackInfo(final AudioItem item, final ResultItem resultItem) {
        resetTrackInfoViews();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed rather than dismissed, so the next request
                    // builds a fresh one.
                    Audioplayer_1583008823_85665d5011.this.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    // No result, or the shared empty result, shows just the item title and no
                    // stream section.
                    if (resultItem == null || resultItem == ResultItem.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream section lists online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, each on its own line
                        // joined with the platform line separator.
                        final String ls = System.getProperty("line.separator");
                        // A non-empty song title is added two lines below the item title.
                        if (resultItem.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls
                                    + resultItem.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(resultItem.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) +
                                ls
                                + getString(R.string.metadata_current_listeners,
                                        resultItem.currentListeners, resultItem.uniqueListeners) +
                                ls
                                + getString(R.string.metadata_peak_listeners, resultItem.peakListeners) +
                                ls
                                + getString(R.string.metadata_max_listeners, resultItem.maxListeners) +
                                ls
                                + getString(R.string.metadata_bitrate, resultItem.bitrate);
                    }
                    // Artist, album and year are cleared, so their sections are hidden, and the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset before the dialog shows, so a new result opens
                    // at the top.
                    showTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoUri(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastTrackInfoUri; a matching URI skips the
     * stream metadata fetch.
     */
    private boolean isNewTrackInfoUri(String uri)
    {
        return uri != null && !uri.equals(lastTrackInfoUri);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // The framework keeps a created dialog until removeDialog, so building happens once and
        // onPrepareDialog refills it before each showing.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so populateTrackInfoViews and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_WAITING_FOR_TRACK_INFO:
                // An indeterminate progress dialog stands in while metadata loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the wait cancels the running fetch and forgets the
                                // item; with no task there is nothing to stop.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Ends the track info lookup: its task is done and no item waits for it any more.
     */
    void resetTrackInfoViews() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog of a new result opens at the top of its text.
     */
    void showTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo* fields, once the dialog exists.
     * Each optional section is hidden, with its heading and line, when its text is empty.
     */
    void populateTrackInfoViews() {
        // Before onCreateDialog has inflated the view there is nothing to fill.
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView)
                trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty title shows the track_has_no_title text instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
            } else {
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }
        View view = trackInfoView
                .findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView
                .findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView
                .findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView
                .findViewById(R.id.description_line);
        textView = (TextView) trackInfoView
                .findViewById(R.id.description_text);
        // The description is the last section; only with a description view present is the saved
        // scroll position applied.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
            }
            else {
                return;
            }
            final ScrollView scrollView = (ScrollView) trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its text;
                // scrolling earlier would be limited by a view with no height yet.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while it is meant to be showing.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                populateTrackInfoViews();
                return;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                // With no pending item, an error runnable is posted instead of a fetch.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // Live streams fetch network metadata only when their URI differs from the last
                // one; a repeated URI shows the item's own text at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoUri(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoResultListener streamListener = new TrackInfoResultListener(this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ResultItem.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                // Asset tracks are read from the app's assets, with the playlist folder in front
                // of the URI when set; for folder "audio" and URI "a.mp3" the path is
                // "audio/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String filePath = item.uri;
                        String audioFolder = playlist.folder;
                        // this reads an embedded asset file
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            filePath = audioFolder + "/" + filePath;
                        }
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRefreshRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track has its metadata read from its URI by a remote fetch.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            default:
                return;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Back from the settings screen: if writing is now allowed and a request is still
                // pending, it goes on to the storage permission step; otherwise the request is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionPosition != -1) {
                        requestStoragePermission(pendingPermissionCode,
                                pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionPosition = -1;
                }
                break;
            default:
                break;
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtone() {
        boolean canSet = true;
        // A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone; a missing telephony
        // manager leaves the answer true.
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            canSet = false;
        }
        return canSet;
    }

    /**
     * Checks in turn mounted external storage, a playlist, a valid row, a non-live track and, for
     * ringtones, phone capability; only when all pass is the set-ringtone service started with the
     * item, playlist folder and sound type.
     */
    private void setAsSystemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getTrack(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // a ringtone can only be set on a device that can make calls
                        if (!canSetRingtone()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5967.app614126.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.ixlerel.dev5967.app614126.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ixlerel.dev5967.app614126.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSystemSound are known; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state; read-only and other states
        // fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats a track as title plus available album, artist and year in brackets, then the URI if
     * shareable. For title "Tune", no album, artist "Band" and year "1999" the text is "Tune
     * (Band, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String songAlbum = item.album;
                String songArtist = item.artist;
                String songYear = item.year;
                boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean hasArtist = songArtist != null && songArtist.length() > 0;
                boolean hasYear = songYear != null && songYear.length() > 0;
                nowPlaying = songTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += songAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + songArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + songYear;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += songArtist;
                            if (hasYear) {
                                nowPlaying += ", " + songYear;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += songYear;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // A track without a title is described by its URI alone, if it has one.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // A text is wrapped in the listening_to string; an empty one stays empty, so the callers
        // can fall back to the app name.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        // Play hands this playlist to the service and starts its current track, or track 0 when
        // there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev5967.app614126.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentTrackIndex() : 0);
                intent.putExtra("com.ixlerel.dev5967.app614126.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService
                        .getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService
                            .getStopAction(), null,
                            this, audioService.getClass()));
                }
        } else if (viewId == R.id.prev) {
            // With this playlist in the service, skipping is left to the service; otherwise only
            // the local selection moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService
                        .getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // if the playlist is not loaded in the AudioService,
                // skip back in the local playlist
                if (playlist != null) {
                    playlist.previousTrack();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService
                        .getNextAction(), null, this, audioService.getClass()));
            } else {
                // if the playlist is not loaded in the AudioService,
                // skip forward in the local playlist
                if (playlist != null) {
                    playlist.nextTrack(Playlist.SkipReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffle, with a toast naming the
            // new state.
            final Playlist.PlayMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                // we switch to shuffle
                setShuffleMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // we have 3 possible states
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // we switch to repeat all
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // we switch to repeat disabled
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without a menu item yet, the request is stored and onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the seek bar and current time to the service position and re-posts itself only while
     * the service is playing, so it stops by itself on pause or stop. Position -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeUtils.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_PERIOD_MILLISEC);
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        final boolean currentPlaylistPlaying = audioService != null
                && isCurrentPlaylistPlaying();
        // Only when the service holds this playlist does the seek bar become active and show the
        // service's track.
        if (currentPlaylistPlaying) {
            seekBar.setEnabled(true);

            // The seek bar range is the track duration, and the title is refreshed from the
            // service when no title view is cached or the status is empty or no_track.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    // retrieve live stream song name
                    String songName = audioService.getNowPlayingText();
                    setStatusText(songName);
                }
                int position = audioService.getCurrentPosition();

                // A position of -1 from the service shows as 0; a duration of -1 shows a total of
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeUtils.formatTime(duration));
                else
                    setTotalTime("0:00");
                // Starts the once-a-second updater only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_PERIOD_MILLISEC);
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call; a drag seeks the service only while it still
            // holds this playlist, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeUtils.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            setPlayButtonsVisible(audioService
                    .isPlaying());
        } else {
            // For another playlist or no service the controls are reset to an idle look, the blink
            // stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    private void loadPlaylist(long cacheExpiresMillis) {
        // Asks the manager to load the saved playlist file no older than the given age; the answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent pmIntent = new Intent(
                "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1583008823_85665d5011_PlaylistManager.class);
        pmIntent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583008823_85665d5011_playlist.json");
        pmIntent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheExpiresMillis);
        startService(pmIntent);
    }

    private void savePlaylistToFile() {
        final Intent pmIntent = new Intent(
                "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1583008823_85665d5011_PlaylistManager.class);
        pmIntent.putExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583008823_85665d5011_playlist.json");
        // The playlist is handed over through the manager's static slot before the save intent is
        // sent.
        Audioplayer_1583008823_85665d5011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and player state when it is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so the isEqualTo check compares the service's
        // playlist with the same object as newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left alone; nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentTrackIndex();
                    // If the service's index is unset or no longer points at its current item, the
                    // index is looked up in the new playlist by item and then by URI.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getTrack(trackIndex),
                                    audioService.getCurrentItem())) {
                        // we try to get index through the currently playing track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index still not found leaves the new playlist's current track unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrack(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state before it is handed to
                // the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A file counts as cached only when the cache service is bound, the name is non-empty and
        // the file exists in the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Runs the cache pass over the shown playlist once the cache service is bound.
     */
    private void startPlaylistCacheTask() {
        // Needs both a playlist and a bound cache service, so it runs from refreshPlaylistAdapter
        // and again from the cache service connection, whichever comes last.
        if (playlist != null && audioCacheService != null) {
            if (playlistCacheTask != null) {
                playlistCacheTask.cancel(true);
            }
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioService, cast the IBinder and get
            // the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                // A service already paused on this playlist starts the time blink at once.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // let's see if we need to load the playlist copy from the service
            // into the activity
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                // the audioService has a playlist
                if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestartPending(false);
                        final AudioListAdapter adapter = (AudioListAdapter) playlistView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // if the audioService is missing the playlist, the
                    // activity's one is copied in
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestartPending(false);
                }
                // Auto-play comes before a pending playlist; each request is cleared after its
                // track is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            // Indicators are refreshed after binding, since the saved modes may differ from the
            // layout's defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get
            // the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is pointed at its shared cache file, then this screen's cache file
            // is merged in before the cache pass runs.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1583008823_85665d5011_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Shuffle on keeps the current drawable and only tints it with the accent; sequential and
     * other modes reset the icon and use the indicator colour.
     */
    private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, ALL_TRACKS the plain icon in the accent colour, and OFF
     * or any other mode the plain icon in the indicator colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; the toast is created on first use and reused.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up on first use and kept in the field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even if no view is found, so onSaveInstanceState keeps it and
        // onCreate can apply it later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setPlayButtonsVisible(boolean visible) {
        // Visible here means playing: the pause button shows and play hides. It is forced false
        // unless the service holds this playlist.
        visible = visible && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTimeBlink() {
        // The timer is stopped only once currentTimeView is known, which also makes the time
        // visible again.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5967.app614126.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5967.app614126.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service holds the
     * playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // if the playlist this activity displays is not playing we're
                // for sure not interested
                return;
            }
            if ("com.ixlerel.dev5967.app614126.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5967.app614126.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // State constant name.
                AudioService.State state = AudioService.State
                        .valueOf(stateStr);
                switch (state) {
                    // On stop the seek bar and time reset and the play button returns; the status
                    // text is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }
                        break;
                    // Preparing shows the pause button and the new track's text while the position
                    // is still 0.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Pause shows the play button and makes the current time blink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing runs updateSeekBar, which sets the range and restarts the
                        // once-a-second updater.
                        updateSeekBar();
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row playing marks follow the
                // service.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5967.app614126.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek from the service moves the bar and time text, if the seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5967.app614126.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeUtils.formatTime(position));
                }
            } else if ("com.ixlerel.dev5967.app614126.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.NOW_PLAYING_TEXT");
                // the "no track" is needed on stop
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setStatusText(text);
            } else if ("com.ixlerel.dev5967.app614126.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5967.app614126.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.ixlerel.dev5967.app614126.extra.ERROR_MESSAGE");
                // A service error message replaces the title text; a null message is ignored.
                if (message != null) {
                    setStatusText(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a missing file leads to an expansion, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // we see if the service already has our playlist
                boolean serviceHasSamePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService
                            .getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist)) {
                        serviceHasSamePlaylist = true;
                    }
                }
                // we restore previous playlist order and current track position
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583008823_85665d5011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    // The service's position and state are carried over, the adapter gets the
                    // list, and the list is saved again.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar is refreshed and a paused service restarts the blink, as in
                    // onServiceConnected.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expanded playlist is applied like a loaded one but not saved here, since
                // expandPlaylist asked the manager to save after expanding.
                boolean serviceHasSamePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService
                            .getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist)) {
                        serviceHasSamePlaylist = true;
                    }
                }
                // we restore previous playlist state and current track position
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583008823_85665d5011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops once an expansion result arrives.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.ixlerel.dev5967.app614126.PlaylistManager.extra.STATUS");
                // Only an expansion error has an effect here: it stops the refresh animation.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Runs on the AsyncTask worker thread to bring the cache service's records for each track in
     * line with the files on disk, the network rules and the player's state; activity must be set
     * before execute.
     */
    final class PlaylistCacheTask extends
            AsyncTask<Object, Integer, Boolean> {
        Audioplayer_1583008823_85665d5011 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled pass does not redraw.
            if (isCancelled()) {
                return;
            }
            if (updated) {
                // redraw the list
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            // Nothing is done without a playlist and a bound cache service; the two NetworkChecker
            // answers are read once for the whole pass.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachePlaylist = NetworkChecker.canCache();
                final boolean automaticDownload = NetworkChecker.canAutoDownload();
                if (activity.audioService != null) {
                    // Only a service holding this playlist supplies a current item; otherwise the
                    // empty item is used, so no row counts as the one being played.
                    boolean serviceHasThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = serviceHasThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.getTrackCount();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getTrack(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean cachedItemIsCurrentPlayingItem = audioItem.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked downloaded stays so only while caching is allowed
                            // and its file exists; otherwise it is unmarked.
                            if (cacheItem.downloaded) {
                                if (!(cachePlaylist && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cachePlaylist && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With automatic downloads allowed, queued downloadable non-live
                            // tracks are started; a row still marked playing or streaming that is
                            // not the service's current item is set to STOPPED.
                            if (automaticDownload && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING)
                                    && (!serviceHasThisPlaylist || !cachedItemIsCurrentPlayingItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current row gets STREAMING, PLAYING or PAUSED from the
                        // service state; when the service is neither playing nor paused the row is
                        // skipped and does not count as updated.
                        if (serviceHasThisPlaylist && cachedItemIsCurrentPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked, by the same file
                    // rules as above.
                    int size = activity.playlist.getTrackCount();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getTrack(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cachePlaylist && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cachePlaylist && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // True when any record changed, which tells onPostExecute to redraw the list.
            return updated;
        }
    }

}
