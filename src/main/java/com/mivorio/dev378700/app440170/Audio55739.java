/*
 * Runs a screen that lists an audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, using a control bar of play, pause, previous, next, shuffle and repeat buttons
 * with a seek bar. A playlist that is not expandable is built at once from resource arrays. An
 * expandable one is loaded or expanded by the Audio55739_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. Service bindings and the four local
 * broadcast receivers are set up in onStart and released in onStop, so service callbacks reach
 * this screen only between those two calls. Long-pressing a row offers track info through managed
 * dialogs and background loaders, setting the track as a ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, sharing, and cache download, delete and
 * playback actions. Shuffle and repeat choices are stored in shared preferences and applied to
 * both the local playlist and the service's playlist.
 */
package com.mivorio.dev378700.app440170;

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
import android.graphics.Color;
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
 * Main activity for Audio55739
 */
public class Audio55739
    extends MivorioActivity
    implements AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnContextMenuListener,
        View.OnClickListener {

    /**
     * Managed dialog ids for showDialog. DIALOG_TRACK_INFO shows the collected metadata.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog, and its onPrepareDialog step starts the
     * loader that fetches that metadata.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The group id selects the action in onContextItemSelected, and the
     * menu item id carries the row position. Each value must therefore stay unique among the
     * groups, or two actions would be confused.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_OR_STREAM_SELECTED = 11;
    private static final int GROUP_DOWNLOAD_SELECTED = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_SELECTED = 19;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the sound-type selector
     * in setAsSound and onRequestPermissionsResult. The value 50 is kept apart so that
     * onActivityResult can recognise the return from the write-settings screen.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_MEDIA = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The first two keys hold the persisted shuffle and repeat enum names in getAudioPreferences.
     * saveListPosition writes the other three keys into the activity's own getPreferences file.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Twenty-four hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed to
     * loadPlaylist as the maximum age of a saved playlist.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so every instance of this screen shares one checker, which isParentReachable
     * consults.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo. Share text uses it to name the app
     * when there is no track text.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list the adapter shows. A playlist manager result can replace it, and after
     * onServiceConnected it can be the same instance the service holds, so changes to it may be
     * visible to the service.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text given to setTrackTitle. It is kept even while the title view is null, saved in
     * onSaveInstanceState and put back in onCreate.
     */
    private String statusText;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * playlistExpandable means the list comes from the playlist manager rather than directly from
     * resources. needRefreshAction keeps the refresh menu item. playFirstTrack asks the first
     * service connection or list refresh to start track 0.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainedInstance;
    private boolean showShareAction = true;
    private boolean needRefreshAction;
    /**
     * Set in onCreateOptionsMenu. It is null until the menu exists, and also when the refresh item
     * was removed; that is why showRefreshAction may have to defer its work.
     */
    private MenuItem refreshItem;

    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * controlColor tints play, pause, previous, next and the text views. indicatorColor tints the
     * shuffle and repeat indicators while they are off. setControlColor recomputes both values.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it. It is saved with the instance state so onPrepareDialog can refill the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheCallback cacheCallback;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The request code and track index of a set-as-sound request that is waiting on a dialog, the
     * settings screen or a permission result. The value -1 in both fields means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * Each flag controls both adding its context menu entry and acting on that entry when it is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Set when the refresh progress should start but the menu item does not exist yet.
     * onCreateOptionsMenu starts the progress once it finds the item.
     */
    private boolean startProgressWhenReady;

    /**
     * The visibility the next blinker tick gives the elapsed-time text. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler. Dialog work is posted through it so that it runs after the current
     * dialog callback has returned.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first service
     * connection or list refresh able to play it uses it up.
     */
    private int autoPlayTrack = -1;

    // Used to remember track info between orientation changes
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these texts and onPrepareDialog reads them. A null or empty value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. While non-null it is parcelled in
     * onSaveInstanceState, so a recreated progress dialog restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader, if any. The progress dialog's cancel handler and onDestroy both cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewUrl. Being volatile, a value stored from another
     * thread is visible to the main thread. It is saved and restored with the instance state.
     */
    volatile String lastCheckedUrl;

    /**
     * On connection this takes the service from the binder, refreshes the controls and reconciles
     * the playlists. An empty service list receives ours. A service list that isSameAs ours
     * replaces our field, so both sides then share one instance. A pending autoplay index is
     * served before playFirstTrack, and both are cleared so that a later reconnection does not
     * restart playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The later steps still test audioService for null, so a reference that yields nothing
            // is tolerated.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // When the player is already paused on this list, the elapsed time starts blinking,
            // just as a Paused broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Whenever the service is given or shares this list, queueIndex is set to 0
                    // and autoplay is turned off. The same pair precedes the play, pause and stop
                    // requests elsewhere in this class.
                    audioService.queueIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.queueIndex = 0;
                    audioService.setAutoplay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // This only runs when a playlist exists. If the list arrives later from the
                // manager, refreshList handles the pending autoplay instead.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }

    };

    /**
     * Once the cache service is bound, it is given audio_cache.dat as its current file and this
     * screen's own cache file is merged into it. cacheCallback is dropped on disconnection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio55739_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }

    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55739_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, setAsSound resumes it with the stored type and index. Otherwise the pending request
     * is dropped. Every request code is still passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop need a connected service
     * and send it intents through startService. Previous and next go to the service only when it
     * plays this list; otherwise they just move the local playlist cursor and redraw the rows, and
     * a toast reports a missing list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play first hands this list to the service, so pressing it moves the service to this
            // screen's playlist. The TRACK_INDEX extra is the list's current index, or 0 when
            // there is no list.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX",
                    playlist != null ? playlist.currentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            String event = getEventName();
            String label = getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(playIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(playIntent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL. Each direction shows its
            // own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF. Each step
            // shows a toast that names the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the screen. It inflates the control bar into its stub, wires the buttons, sets up the
     * list and restores the track-info state. It then decides how to obtain the playlist: an
     * expandable list is requested from the playlist manager unless a load is already running, and
     * any other list is built from the four resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio55739.this);
        setToolbarTitle(R.string.Audio55739_activity_title);

        // Set up the music controls view stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view instead of being
            // given a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need this activity as their click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppId(this);
        }

        // Records whether a fetch was under way before recreation. Together with showingTrackInfo,
        // it decides the maximum playlist age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view at once, before any service state
            // is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 starts by itself only on a fresh launch that did not come from the notification.
        // A recreation or a notification tap leaves playback as it is.
        playFirstTrack = savedInstanceState == null && ! launchedFromNotification;

        // While the manager is already loading, no second load is sent. On a fresh start the
        // expandable and refresh flags are computed here; on recreation the saved values are kept.
        if (Audio55739_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio55739_track_types, R.array.Audio55739_track_files);
            }
            // If an expansion is in progress, the refresh progress is shown again, or deferred
            // until the menu exists.
            if (Audio55739_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55739_track_types,
                    R.array.Audio55739_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 24 hours old,
                // unless track info is being shown or fetched
                long stoppedSinceMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    stoppedSinceMillis = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
                }
                loadPlaylist(stoppedSinceMillis);
            } else {
                // A list that is not expandable is built synchronously. The expander combines the
                // file, title, description and type arrays, takes the current shuffle and repeat
                // choices, and uses the class name as the list id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio55739/playlist_4";
                expander = expander.withResources(this,
                        R.array.Audio55739_track_files,
                        R.array.Audio55739_track_titles,
                        R.array.Audio55739_track_descriptions,
                        R.array.Audio55739_track_types);
                expander.mode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // refreshList attaches the adapter. If the service is not connected yet, autoplay
                // waits for onServiceConnected.
                playlist = expander.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads if we can
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        // Update last window rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // setControlColor treats WHITE as a request to use the toolbar theme's base colour where
        // that theme exists.
        setControlColor(Color.WHITE);
    }

    /**
     * Each managed dialog is created once; its contents are filled in onPrepareDialog. The
     * framework calls onPrepareDialog on each showDialog and again when it restores managed
     * dialogs after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in trackInfoView so that onPrepareDialog can fill the dialog's fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the loader and forgets the item, so a recreation does not
                // restart the fetch. removeDialog discards the dialog so the next showDialog
                // builds a fresh one. When no loader is running, nothing happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, and remembers the
     * refresh item for showRefreshAction. If progress was requested before the menu existed, it
     * starts here. The method ends in the base class's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);
    }

    /**
     * Cancels a running loader with interruption and drops the item and the service reference.
     * Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text in order of preference. It uses the service's track title and URL
     * first, then the local playlist's current item, and finally a generic line that names the
     * app. For example, title X and URL u give the listening_to text for X, a space, then u.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                processed = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder string counts as having no title, so it is never
                    // shared as a track name.
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem audioItem = playlist.current();
                    nowPlaying = getNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
            break;

            // The shuffle entries leave processed false, so super also receives the item. The
            // repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Refresh first stores the scroll row, which refreshList restores after the manager's
            // result arrives. It then asks the manager to expand the list again.
            case R.id.refresh:
                processed = true;
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;

            // Scrolls so the current track is on screen. When there is no list, no current index
            // or no layout manager, a toast is shown instead.
            case R.id.goto_current_track:
                processed = true;
                if (playlist != null && playlist.currentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // The stop entry always counts as handled, even when no service is connected.
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            default: {
                // Nothing to do
            }
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row so that refreshList can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, fills the views from the trackInfo fields and hides the heading,
     * divider and text of each empty part. For the progress dialog, starts the loader that matches
     * the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the dialog view has been
                // created.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }

                String text;
                View headingView;
                View lineView;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string instead. The
                    // title row is never hidden.
                    text = (trackInfoTitle != null) ? trackInfoTitle : "";
                    if (text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                // Artist, album, year, the trackInfoShoutcast block and description all follow the
                // same rule: a null or empty value hides all three views, and any other value
                // shows them with the text.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable because the text's new
                        // height is known only after layout. ScrollView.scrollTo clamps to the
                        // current content size, so scrolling at once could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                break;

            // A live stream fetches listener statistics only for a URL that differs from
            // lastCheckedUrl. For a repeated URL, the item's own data is shown at once through
            // showTrackInfo with TrackData.empty().
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        if (isNewUrl(audioItem.url)) {
                            trackInfoItem = audioItem;
                            // The helper also remembers a URL whose stats page failed, so it is
                            // not asked again.
                            MetadataLoaderListener listener = new Audio55739TrackLoadListener(this, audioItem);
                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, TrackData.empty());
                        }
                    } else {
                        // Items that are not live use an InfoListener. Assets are opened from the
                        // app's assets and passed to AssetInfoLoader; any other item's URL goes to
                        // MetadataLoader.
                        trackInfoItem = audioItem;
                        InfoListener listener = new Audio55739TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoLoader loader = new AssetInfoLoader(listener);
                            trackInfoTask = loader;
                            try {
                                String assetPath = audioItem.url;
                                // After a recreation the list may still be loading: then there
                                // is no folder yet.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    // Example: folder music and url a.mp3 give music/a.mp3. A null
                                    // or empty folder leaves the URL unchanged.
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a file descriptor, for example when it is stored
                                // compressed.
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                loader.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The removal and the message are posted so they happen after
                                // onPrepareDialog returns, not while the dialog is still being shown.
                                if (handler != null) {
                                    handler.post(new Audio55739TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            MetadataLoader loader = new MetadataLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(audioItem.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
                break;
        }
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the current shuffle and
     * repeat modes. An unrecognised repeat mode falls back to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. The request code chooses ringtone, notification or
     * alarm, and the stored track index selects the track. Afterwards the pending state is cleared
     * in every case, whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_MEDIA: {
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date. EXPANDED status
     * triggers a new expansion, and SAVED triggers a reload with the 24-hour limit. Any other
     * status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            LoadStatus status = Audio55739_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets retainedInstance when the activity is kept through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, lastCheckedUrl, the dialog
     * texts and scroll offset, the refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is showing. Otherwise it is not put
        // into the bundle, so it comes back as 0.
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

    /**
     * Reads the player type preference and binds to the audio and cache services unless already
     * bound or binding. It registers the four local receivers that onStop removes, then refreshes
     * the seek bar from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The service is bound here, not started, so the START action and the PLAYER_TYPE
            // extra reach it through onBind. BIND_AUTO_CREATE creates the service if needed.
            Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch, so it is bound again only after
            // onStop has cleared the audio service flags.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered at most once per start, because of the null check.
            // onStop unregisters it and sets it back to null.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app440170.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app440170.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app440170.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app440170.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app440170.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for broadcasts from the service that sets ringtones
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app440170.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for broadcasts from the playlist loader
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Listen for the cache service: once its cache has loaded, the list's cache states are synced
        if (audioCacheServiceReceiver == null) {
            // Unlike the other receivers, this one is registered without an extra null check on
            // the new object.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app440170.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Called here so the controls show the service state right after returning, even before
        // the connection callback runs.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // If we have a current playlist, save now before it may be
        // lost when this Activity goes away.
        if (playlistExpandable && ! Audio55739_PlaylistManager.isSaving(this)) {
            // isSaving is checked first, so a save already in progress is not requested twice.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A connection that was requested but not yet delivered is also released, so
        // serviceBinding alone is enough to trigger the unbind.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These cached views are dropped so later lookups find the current ones; with seekBar
        // null, progressUpdater also stops at its null check.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Tapping a row plays that position. Negative positions, such as RecyclerView's NO_POSITION of
     * -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action's group id and the row position as its item id, which
     * onContextItemSelected decodes. The ringtone entry appears only when hasTelephony is true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.itemAt(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // The adapter helper adds the cache and playback entries for the same position, using the
        // item's state and the two services.
        if (audioItem != null) {
            AudioListAdapter.addCacheAndPlaybackItems(menu, position, audioItem, playlist, audioService, audioCacheService);
        }
    }

    /**
     * Routes each choice by group id, with the item id as the row position. Id -1 and unknown
     * groups go to super. Every handled group returns true, even when it had nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Shows the progress dialog. Its onPrepareDialog starts the fetch for
                        // trackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing system settings must be allowed first. Without that permission the
                    // user is sent to the system screen, and the request resumes from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_STORAGE_PERMISSION_MEDIA, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_PERMISSION_MEDIA, itemId);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_STORAGE_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_PERMISSION_ALARM, itemId);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(itemId);
                        if (item2 != null) {
                            String nowPlaying = getNowPlayingText(item2);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Plays a track once it has downloaded. The service's PLAY intent is wrapped in a
            // PendingIntent and handed to the cache service, together with a nested PendingIntent
            // that can reload the saved playlist file. Live streams and items that cannot be
            // downloaded are skipped.
            case GROUP_DOWNLOAD_OR_STREAM_SELECTED: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem == null || ! audioItem.isDownloadable() || audioItem.stream.isLive()) {
                    break;
                }
                // Fresh request codes from IdGenerator keep each PendingIntent distinct. With
                // flags 0, two PendingIntents with matching intents and the same code would share
                // one token and keep the first one's extras.
                int playIntentRequestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.audio.action.PLAY", null, this,
                        AudioService.class);
                startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", itemId);
                startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio55739_PlaylistManager.getPrefix());
                if (title != null && ! title.isEmpty()) {
                    startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.TITLE", title);
                }
                Intent playlistLoadIntent = Audio55739_PlaylistManager.createLoadIntent(this, "Audio55739_playlist.json");
                startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                PendingIntent playIntent = PendingIntent.getService(this, playIntentRequestCode,
                        startServiceIntent, 0);
                if (playIntent != null) {
                    // A bound cache service is called directly. Otherwise the service is started
                    // with an intent that carries the same URL, the autoplay flag and the play
                    // intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true, playIntent);
                    } else {
                        startServiceIntent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", audioItem.url);
                        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", true);
                        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT", playIntent);
                        startService(startServiceIntent);
                    }
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Downloads only, with autoplay false. The same rules skip live streams and items that
            // cannot be downloaded.
            case GROUP_DOWNLOAD_SELECTED: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem == null || ! audioItem.isDownloadable() || audioItem.stream.isLive()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.url);
                } else {
                    Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", audioItem.url);
                    startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", false);
                    startService(startServiceIntent);
                }
                break;
            }

            // Deletes the cached file for this item's URL, either through the bound service or by
            // starting the service with a DELETE intent.
            case GROUP_DELETE_SELECTED: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.url);
                } else {
                    Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    startServiceIntent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", audioItem.url);
                    startService(startServiceIntent);
                }
                break;
            }

            // Cancelling needs the bound cache service. Without it nothing happens.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem == null) {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.url);
                break;
            }

            // Play and resume both go through playTrackAt, which hands the service this list and
            // sends a play request for the row.
            case GROUP_PLAY:
            case GROUP_RESUME: {
                playTrackAt(itemId);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service plays this list and the row is the list's
            // current item. Any other row is ignored without a message.
            case GROUP_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (thisPlaylist && playlist.isCurrent(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoplay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case GROUP_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (thisPlaylist && playlist.isCurrent(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoplay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // For the current item of this list, restart seeks to 0 and clears the download
            // progress. For any other row it only clears the progress, and only when the cache
            // service is bound. The rows are redrawn when something changed.
            case GROUP_RESTART: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (thisPlaylist && playlist.isCurrent(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A bgColor of -1 means no swatch colour, so the control bar keeps its background. The control
     * colours are updated either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int controlColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        setControlColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text from the title, then brackets holding the non-empty ones of artist, album
     * and year separated by commas, then the URL. Example: title Song, artist A, no album, year
     * 1999 and url u give Song (A, 1999) u. With no title only the URL is used, and with neither
     * an empty string; the listening_to format wraps the result in every case.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the type and index before any asynchronous step, so a later dialog, permission result
     * or settings return can finish the job. Without storage permission it shows a rationale when
     * the system says one is due, or else asks directly using the type as the request code. With
     * permission already granted it starts the change at once and clears the pending state.
     */
    private void setAsSound(final int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, because this listener
                                // runs later, after the user answers.
                                ActivityCompat.requestPermissions(Audio55739.this,
                                        new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                String req = getString(R.string.file_save_permission_request);
                showConfirmDialog(req, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_STORAGE_PERMISSION_MEDIA:
                    startSetAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION:
                    startSetAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_ALARM:
                    startSetAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, given the maximum age.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one leads to expandPlaylist.
     */
    private void loadPlaylist(long stoppedSinceMillis) {
        Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.action.LOAD",
                null, this, Audio55739_PlaylistManager.class);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME",
                "Audio55739_playlist.json");
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS",
                stoppedSinceMillis);
        startService(startServiceIntent);
    }

    /**
     * Package-visible, so code outside this class can deliver a result. It clears the task and
     * item at once, then on the main thread swaps the progress dialog for the info dialog.
     * TrackData.empty() is compared by identity, so only that instance or null means there are no
     * statistics.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extraData = "";
                    if (trackData == null || trackData == TrackData.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // With statistics, the title gets a blank line followed by the stream's
                        // own title. trackInfoShoutcast gets five lines: online or offline status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        String newline = System.getProperty("line.separator");
                        if (trackData.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackData.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        extraData = getString(trackData.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners,
                                    trackData.currentListeners, trackData.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners,
                                    trackData.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners,
                                    trackData.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate,
                                    trackData.bitrate);
                    }
                    trackInfoShoutcast = extraData;
                    // Artist, album and year are blanked so values from an earlier item do not
                    // appear, and the dialog scrolls from the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.url);
                }

            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with controlColor. SEQUENTIAL and any other
     * value reset the drawable and use indicatorColor, so the two states differ by tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        switch(shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, writes its name to
     * preferences, and shows a toast only for a non-empty message. The service list is shuffled
     * separately only when it does not match ours, so a shared or matching list is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! serviceList.matches(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the current preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference to disk before it returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * controlColor. OFF and any other value use the plain icon in indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Follows the same steps as setShuffleMode, except that the service receives the mode through
     * its own setRepeatMode call rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the current preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument.
     * Back-press or an outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(final String text,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder dangerBuilder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        Dialog dangerDialog = dangerBuilder.create();
        dangerDialog.show();
    }

    /**
     * Pause is shown only while playing and while the service plays this list. Play and pause
     * always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null, so a missing URL leads to the immediate showTrackInfo path instead
     * of a fetch.
     */
    private boolean isNewUrl(final String url) {
        return url != null && ! url.equals(lastCheckedUrl);
    }

    /**
     * Stores the pending request, then asks the user to confirm before opening the system
     * write-settings screen for this package with request code 50. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app440170"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        String req = getString(R.string.write_settings_permission_request);
        showConfirmDialog(req, onClick, onCancel);
    }

    /**
     * An empty or null text shows nothing. The single Toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * WHITE is replaced by the toolbar theme's base colour when the theme attribute exists; if it
     * does not, controlColor keeps its previous value. indicatorColor starts equal to controlColor
     * and becomes the theme's alternate of it when the theme exists. Each control that is found is
     * then tinted.
     */
    private void setControlColor(int newColor) {
        int baseColor = newColor;
        if (baseColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtil.getThemeAttrId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeRes = ThemeUtil.getThemeRes(this, toolbarThemeId);
                baseColor = ThemeUtil.getBaseColor(toolbarThemeRes);
                controlColor = baseColor;
            }
        } else {
            controlColor = newColor;
        }

        indicatorColor = controlColor;
        int toolbarThemeId = ThemeUtil.getThemeAttrId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeRes = ThemeUtil.getThemeRes(this, toolbarThemeId);
            int altColor = ThemeUtil.getAltColor(toolbarThemeRes, controlColor);
            indicatorColor = altColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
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
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that telephony is present when the type is
     * ringtone. Each failure shows its own toast and stops. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void startSetAs(int index, int type) {
        if (! isStorageMounted()) {
            String errMsg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String errMsg = getString(R.string.error_no_playlist);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(index)
                ? playlist.itemAt(index)
                : null;
        if (audioItem == null) {
            String errMsg = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.stream.isLive()) {
            String msg = getString(R.string.unable_to_set_live_stream, getTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_ITEM", audioItem);
        startIntent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startIntent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_TYPE", type);
        startService(startIntent);
    }

    /**
     * Looks the view up lazily and caches it; setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter. Without an item or a
     * service it returns, keeping the cursor move. Otherwise it gives the service this list and
     * sends a play intent for the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.queueIndex = 0;
        audioService.setAutoplay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // When the service is not yet bound, the same play intent is used to bind it, and
        // onServiceConnected later updates the seek bar. When it is bound, the seek bar is updated
        // now.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any other type throws IllegalArgumentException. Callers in this class pass only the three
     * RingtoneManager types.
     */
    private String getTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(nameId);
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Unlike the expander in onCreate, this one is not given resource arrays; their ids travel in
     * the EXPAND intent instead. The built list is registered with the manager as its current
     * playlist. The intent asks for a save after expanding, and refresh progress is shown until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55739_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55739/playlist_4";
        expander.mode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio55739_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55739_track_files);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55739_track_titles);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55739_track_descriptions);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55739_track_types);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME",
                "Audio55739_playlist.json");
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startServiceIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row and handles any pending autoplay. A track starts only if the service
     * isActive, or is paused on some other list. Once a list and a service exist, the request is
     * used up either way. Without a request, the flags stay as they are.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio55739));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && ! thisPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstTrack) {
            boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && ! thisPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        playFirstTrack = false;
    }

    /**
     * A preferences file with a fixed name, separate from getPreferences, holds the shuffle and
     * repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev378700.app440170.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Tries the stored preference, then the local playlist, then the service, and falls back to
     * OFF. readSavedRepeatMode defaults to OFF's name, so whenever preferences exist the stored
     * value or OFF decides the result.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = readSavedRepeatMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (savedRepeatMode != null) {
            repeatMode = savedRepeatMode;
        } else if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else {
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode, with SEQUENTIAL as the stored default and the
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = readSavedShuffleMode();
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (savedShuffleMode != null) {
            shuffleMode = savedShuffleMode;
        } else if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else {
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(STATE_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListPosition from the activity-private preferences, defaulting to
     * row 0.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when there is none. When a list exists, it
     * also stores the list's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as a
     * device without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view at once when the item exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean waiting = true;
        if (refreshItem != null) {
            waiting = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Collapses the refresh action if the item is known, and cancels any deferred start in either
     * case.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this list, it sets the
     * maximum to the duration, fills in position and times (a value of -1 shows 0:00), starts the
     * one-second progress loop if playing, and installs a listener that seeks when the user drags.
     * Otherwise it resets everything to the no-track state and redraws the list.
     */
    private void updateSeekBar() {
        final int id = R.id.seekbar;
        seekBar = (SeekBar) findViewById(id);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int totalDuration = audioService.getDuration();
                seekBar.setMax(totalDuration);
                // The service title replaces the status only when the view was never found or the
                // status is null or the no_track placeholder. Any other status text, such as an
                // error message, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only moves made by the user seek. Progress set from code also fires this
                    // callback, and the fromUser check ignores it.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * The list is handed to the manager through setCurrentPlaylist before the SAVE intent is sent.
     * The intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent startServiceIntent = new Intent("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.action.SAVE",
                null, this, Audio55739_PlaylistManager.class);
        startServiceIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME",
                "Audio55739_playlist.json");
        Audio55739_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startServiceIntent);
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the text visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track position
     * when the service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist nextPlaylist) {
        if (audioService == null || nextPlaylist == null) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        // When the service has no list, the new one is handed over unchanged.
        if (oldPlaylist != null) {
            Playlist.reset();
            // Both callers assign the field before calling, so this compares the service's list
            // with the new list.
            if (! oldPlaylist.isEqualTo(playlist)) {
                // Leave the service alone when it plays a different playlist
                if (! oldPlaylist.isSameAs(nextPlaylist)) {
                    return;
                }
                // Keeps the old index when the item there is still what the service plays.
                // Otherwise it looks up the playing item in the new list, first as an item and
                // then by URL, giving -1 if it is not found.
                int currentIndex = oldPlaylist.currentIndex();
                if (currentIndex == -1 ||
                        ! AudioItem.isSame(oldPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        currentIndex = nextPlaylist.indexOf(playingItem);
                        if (currentIndex == -1) {
                            currentIndex = nextPlaylist.indexOf(playingItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new list's cursor where it was.
                if (nextPlaylist.isValidIndex(currentIndex)) {
                    nextPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The player state is copied whenever the service had a list, including the case where
            // the lists are equal.
            nextPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(nextPlaylist);
        audioService.queueIndex = 0;
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible. It starts when the
     * player pauses, and stopBlinking stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }

    });

    /**
     * Moves the bar and the elapsed time to the service position and posts itself again every 1000
     * ms while the service is playing. It ends when playback stops, or when onStop sets seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }

    };

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED maps each
     * player state to control changes and redraws the rows. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app440170.broadcast.STATE_CHANGED".equals(action)) {
                String encodedState = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(encodedState);
                switch (audioState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // During Preparing the controls already show pause, as they do for
                        // Playing.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app440170.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app440170.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app440170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Other text is blanked while the
                // service is stopped and the title shows something other than that placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev378700.app440170.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app440170.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev378700.app440170.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored repeat and shuffle choices, sync it into the service, refresh the list and
     * indicators, and start a cache sync. LOADED also saves the list and updates the seek bar and
     * blinker, while EXPANDED hides the refresh progress. NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we are playing our current playlist from the audio service, keep doing it
                boolean refresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Use any user preferences that we have
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // refresh was computed from the old playlist field before this replacement. It is
                // true when the service had no list or held the old one.
                Playlist currentPlaylist = Audio55739_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Now we have a playlist, either retrieved from storage
                    // or freshly expanded. Refresh the list data.
                    refreshList();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the adopted list again, now with the current shuffle and repeat modes
                    // applied.
                    savePlaylist();
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // If we are playing our current playlist from the audio service, keep doing it
                boolean refresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Use any user preferences that we have
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio55739_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Now we have a playlist, either retrieved from storage
                    // or freshly expanded. Refresh the list data.
                    refreshList();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh progress. An unknown
                // status name makes valueOf throw.
                String encodedStatus = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS");
                LoadStatus status;
                if (encodedStatus != null) {
                    status = LoadStatus.valueOf(encodedStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            // No action
                    }

                }
            }
        }

    }

    /**
     * Receives the cache service's LOADED broadcast and starts a sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /** Syncs the list with the cache in the background; a sync still running is dropped. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the list and both services through this reference from its background
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings cache entries in line with the files on disk for every playlist URL and, when the
     * audio service is connected, with the player as well. It reports whether anything changed so
     * onPostExecute can redraw. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio55739 activity;

        @Override
        protected Boolean doInBackground(Void... none) {
            boolean changed = false;
            // There is nothing to do without a list or a bound cache service, so it returns false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(false);
            }

            // Get the current connectivity status
            boolean allowCacheUse = ConnectivityUtil.allowCacheUse();
            // When cache use is not allowed, every file counts as missing in the checks below.
            boolean isOnline = ConnectivityUtil.isOnline();

            if (activity.audioService == null) {
                // Without the audio service only the downloaded state is checked
                int count = activity.playlist.size();
                for (int i = 0; i < count && ! isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.itemAt(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String url = audioItem.url;
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A pinned entry loses its flag when its file is gone. An unpinned
                        // DOWNLOADED entry gets the flag when the file exists and drops to NONE
                        // otherwise; both outcomes count as a change.
                        if (cacheItem.pinned) {
                            boolean fileExists = allowCacheUse && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                            if (! fileExists) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = allowCacheUse && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Set correct status flags for any remaining cache items
                boolean thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // For another list, playingItem is AudioItem.none(), and isPlaying for each row is
                // computed against it.
                AudioItem playingItem = thisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.none();
                int count = activity.playlist.size();
                for (int i = 0; i < count && ! isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.itemAt(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String url = audioItem.url;
                    boolean isPlaying = audioItem.isSameAs(playingItem);
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.pinned) {
                            boolean fileExists = allowCacheUse && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                            if (! fileExists) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = allowCacheUse && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.Status cacheStatus = cacheItem.status;
                        // When online, queued items that can be downloaded and are not live start
                        // downloading. PLAYING or STREAMING entries that are not the current item
                        // of this list become STOPPED.
                        if (isOnline && cacheStatus == CacheItem.Status.QUEUED) {
                            if (audioItem.isDownloadable() && ! audioItem.stream.isLive()) {
                                activity.audioCacheService.downloadFile(audioItem.url);
                            }
                        } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                cacheStatus == CacheItem.Status.STREAMING) &&
                                (! thisPlaylist || ! isPlaying)) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's entry is set to STREAMING, PLAYING or PAUSED from the
                    // live service state, whether or not it was already in the cache.
                    if (thisPlaylist && isPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only after a run that was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
