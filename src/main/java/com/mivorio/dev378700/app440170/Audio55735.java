/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, drives a bound
 * AudioService through start intents and direct calls, and mirrors the service's state in the seek
 * bar, the play and pause buttons, the title and the shuffle and repeat icons. The list is either
 * built straight from resource arrays or loaded, expanded and saved by Audio55735_PlaylistManager,
 * which takes and returns lists through its static loaded-playlist slot and answers with local
 * broadcasts. onStart binds the playback and cache services and registers four receivers; onStop
 * saves the list, unbinds the services and unregisters the receivers.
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

import com.mivorio.dev378700.app440170.Playlist.AdvanceReason;
import com.mivorio.dev378700.app440170.Playlist.RepeatMode;
import com.mivorio.dev378700.app440170.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own controls and as row click and context menu listener for
 * AudioListAdapter, which refreshList creates with this activity in both roles.
 */
public class Audio55735 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean debugEnabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds "audio_event" at run time from "Audio" in lower case plus a suffix.
     */
    private static String getEventName() {
        //noinspection SpellCheckingInspection
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts at -1, which onCreate replaces with AppInfo.getAppId; the value is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText", and comparing it with the no_track string decides whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * clears only serviceBound, so this field and serviceBound can disagree after a disconnect.
     */
    private AudioService musicService;
    private AudioServiceReceiver musicReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service instance; while it is null, the cache actions fall back to start intents
     * for AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistLoaderReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * applied after layout in onPrepareDialog, so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Text of track info dialog 2. setTrackInfo and displayTrackTags fill these fields,
     * onPrepareDialog hides each row whose value is null or empty, and all of them survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo" so a recreated activity can restart the lookup, and cleared when the
     * result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info loader, one of TrackInfoLoader, AssetInfoLoader or MetadataLoader; the progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of a live stream whose stats lookup failed; isNewHtml compares against it to skip a
     * repeat lookup. volatile makes a write from another thread visible to the next read; it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a list that needs expanding; only then does the
     * activity go through the playlist manager for loading, saving and refreshing.
     */
    private boolean playlistExpandable;
    /**
     * Set on a first creation not opened from a notification. onServiceConnected or refreshList
     * consumes it once both a list and the service exist; onServiceConnected plays track 0
     * outright, refreshList only under its service-state test.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when needRefreshAction is set; showRefreshAction expands its
     * action view to mark a running expand.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu then calls
     * showRefreshAction. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should be showing; its OK button and its cancel clear it. A
     * restored true value makes onCreate load the list with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. After the hand-over in onServiceConnected it is the very object the
     * service holds, so index, shuffle and state changes made on one are then seen by the other.
     */
    private Playlist playlist;
    private AudioCacheCallback cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code of the pending ringtone action: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It stays set, with pendingPermissionItem, across the settings screen and the system
     * permission prompt, and is reset on refusal or completion.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position the pending action applies to, -1 when none.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one still showing.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyColorTheme replaces this starting value with the theme or
     * swatch color.
     */
    private int iconColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off, derived from iconColor in applyColorTheme.
     */
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop;
     * serviceBindRequested is set when bindService is called. onStop unbinds when either is set,
     * so a bind still in progress is released too, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: true while the current time is hidden.
     */
    private boolean timeBlinkHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the asset error path post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it takes precedence
     * over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Gets the AudioService from the LocalBinder, then reconciles the two playlists before any
     * pending autoplay starts, so the first play request uses the list both sides agree on.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a LocalBinder; the service comes from its
            // serviceReference, and the checks below still test musicService for null before using
            // it.
            musicService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs first, so the controls show the service's track even when no playlist is loaded
            // yet.
            updateSeekBar();
            // Starts the time blink when the service is already paused on this list, matching what
            // a Paused broadcast does in AudioServiceReceiver.
            if ((musicService != null) && (isPlayingPlaylist()) && (musicService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }
            if ((playlist != null) && (musicService != null)) {
                Playlist servicePlaylist = musicService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // A non-empty service list that isSameAs this activity's list replaces the
                    // local one, so the current index and playback state shown here come from the
                    // service. A non-empty service list that differs is left alone, so whatever
                    // the service is playing keeps playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // queueIndex is reset to 0 and auto-start turned off after every playlist
                        // hand-over in this class; keep these two steps together when adding
                        // another hand-over.
                        musicService.queueIndex = 0;
                        musicService.setAutoplay(false);
                        // recyclerView must already exist here; onCreate sets it before onStart
                        // asks for the bind.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An absent or empty service list takes this activity's list, so later play
                    // requests from this screen find its tracks.
                    musicService.setPlaylist(playlist);
                    musicService.queueIndex = 0;
                    musicService.setAutoplay(false);
                }
                // A track index from the launch intent beats the general autoplay flag; both are
                // consumed here so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Reads shuffle and repeat through getShuffleMode and getRepeatMode, which prefer the
            // stored preferences over the list and the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // musicService keeps its reference; only the bound flag drops.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and points it at its files once connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Sets the service's current file first, then has it load and merge this activity's
            // own cache file; keep the two calls in this order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio55735_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheService keeps its reference; only the bound flag and cacheObserver are reset.
            cacheObserver = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkHidden = !timeBlinkHidden;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service plays. It posts itself
     * again only while isPlaying is true, so a pause or stop ends the chain. A position of -1 is
     * written to the bar unchanged while the time shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (musicService != null) {
                if (seekBar != null) {
                    int position = musicService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (musicService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title with any of artist, album and year in parentheses, then the
     * url when the item has one; with no title the url is used alone. Example: title Song, artist
     * A, no album, year 1999 gives "Song (A, 1999)"; title Song with only album B gives "Song
     * (B)".
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one detail exists; an artist comes
                // first, then album and year, each after a comma and space.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a url is joined after a single space.
                text = item.hasUrl() ? ((title.length() > 0) ? title + " " : title) + item.url : title;
            } else {
                // With no title a non-empty url is used alone; with neither, text stays empty.
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }
        // The text fills the listening_to format argument, so the result is the formatted resource
        // even for an item with no title and no url.
        return getString(R.string.listening_to, text);
    }

    /**
     * Continues the ringtone chain once write-settings access is granted: it records code and
     * item, asks for WRITE_EXTERNAL_STORAGE when needed, and otherwise starts the matching action
     * at once. Codes 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the rationale dialog comes first; only its OK button goes
            // on to the system prompt, using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio55735.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt opens at once; the pending fields stay set
            // until onRequestPermissionsResult handles the answer and clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held: the action runs synchronously and the pending fields are
        // cleared right after.
        switch (requestCode) {
            case 1:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager to load "Audio55735_playlist.json", passing maxAge as
     * MAX_AGE_MILLISECS; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass 0 or 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
     * day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.LOAD", null, this,
                Audio55735_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", "Audio55735_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A lookup result is compared by identity with
     * TrackData.empty(), which the failure path and the repeat-url path pass. With a real
     * result, the title is the item title, two line separators, then the current song, followed by
     * a five-line block of status, listeners, peak, maximum and bitrate. Artist, album and year
     * are cleared so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackData result) {
        String info;
        if ((result != null) && (result != TrackData.empty())) {
            // On Android the line.separator property is a single newline.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;
            info = new StringBuilder()
                    .append(getString((result.online != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        // The stats block goes into the shoutcast row, which onPrepareDialog hides when it is
        // empty.
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a live-stream lookup: it clears the task and the pending track at once, then, on the
     * handler's thread, closes progress dialog 3, fills the fields, resets the scroll and opens
     * dialog 2. The repeat-url path in onPrepareDialog also calls it, with TrackData.empty().
     */
    void showTrackInfo(final AudioItem item, final TrackData result) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shows dialog 2 for a non-live track from its tags; a null or empty title falls back to the
     * item title, and the stats row is blanked. The asset error path calls it with all tags null.
     * Unlike showTrackInfo it runs on the caller's thread and leaves metadataTask and pendingTrack
     * as they are.
     */
    private void displayTrackTags(AudioItem item, String title, String album, String artist, String year) {
        removeDialog(3);
        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * SEQUENTIAL and any other mode restore the plain icon with the inactive tint; SHUFFLE keeps
     * the current drawable and only applies the active tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's list is shuffled when shuffle is turned on. The service's list is shuffled on
     * its own unless matches reports that it matches the activity's list. The mode is
     * committed under "PLAYLIST_MODE" as the enum name.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // shuffle() runs only when turning shuffle on; switching to SEQUENTIAL just records
            // the mode.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (musicService != null) {
            servicePlaylist = musicService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local list the service's list is shuffled without the matches check.
            if ((mode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the next getShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode show the plain icon with the inactive tint, ONE_TRACK switches to
     * the repeat-one icon with the active tint, and ALL_TRACKS uses the plain icon with the active
     * tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, stores it under
     * "REPEAT_MODE" as the enum name read back by getSavedRepeatMode, and shows the message when
     * it is non-empty. The options menu passes null to stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (musicService != null) {
            musicService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart through its which argument; the cancel
     * listener covers dismissal by cancelling.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility: pause is visible only when playing is true and the service
     * holds this list. Both views are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url or for the url whose stats lookup last failed, so onPrepareDialog shows
     * an empty result instead of fetching again.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * From API 23 on, writing system settings needs a grant on a settings screen. This records the
     * pending action and, on OK, opens that screen with request code 50; onActivityResult then
     * continues with ensureStoragePermission when the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app440170"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to playlist first, so isEqualTo below compares the
        // service's list with the loaded list itself. A service that has no list skips the index
        // logic and simply receives the loaded one.
        if ((musicService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = musicService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some unrelated list keeps it; the method returns without
                    // handing the loaded list over.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item there is the service's
                    // current item; otherwise the current item is looked up in the loaded list,
                    // first as an item and then by url, giving -1 when it is not found or when the
                    // service has no current item.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || (!AudioItem.isSame(servicePlaylist.itemAt(index), musicService.getCurrentItem()))) {
                        AudioItem currentItem = musicService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, including when the
                // two lists were equal.
                loadedPlaylist.playerState = musicService.getState();
            }
            // Hands the list over and resets queueIndex, also for a service that had no list
            // before.
            musicService.setPlaylist(loadedPlaylist);
            musicService.queueIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolors the controls. -1 asks for the toolbar theme's base color; if that theme attribute
     * is missing, iconColor keeps its previous value. inactiveIconColor equals iconColor unless
     * the theme yields an alternate through getAltColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtil.getThemeAttrId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtil.getBaseColor(ThemeUtil.getThemeRes(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        inactiveIconColor = iconColor;
        int themeId = ThemeUtil.getThemeAttrId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtil.getAltColor(ThemeUtil.getThemeRes(this, themeId), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // apply the active one when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order external storage, a list, a valid item, a non-live stream and, for
     * TYPE_RINGTONE only, a phone radio; each failure shows a long toast and stops. Success hands
     * the item, the list folder and the type to SetRingtoneService, whose RINGTONE_SET and ERROR
     * broadcasts SetRingtoneReceiver is registered for.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on a device without a phone
                    // radio.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes index current, gives the service this list with queueIndex 0 and autoplay off, and
     * sends a play intent carrying TRACK_INDEX. A null adapter item or a missing service sends
     * nothing, and only the list's current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (musicService != null)) {
            musicService.setPlaylist(playlist);
            musicService.queueIndex = 0;
            musicService.setAutoplay(false);
            Intent intent = new Intent(musicService.getPlayAction(), null, this, musicService.getClass());
            intent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used for the bind and onServiceConnected
            // then refreshes the seek bar, so updateSeekBar runs here only for a bound service.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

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
     * Starts a rebuild of the list from the resource arrays. A shell playlist with key, modes and
     * id is stored with setLoadedPlaylist before startService; the manager answers with
     * PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks it to write the result to
     * "Audio55735_playlist.json". Progress is shown at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio55735_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio55735/playlist_1";
        builder.mode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio55735_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55735_track_files);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55735_track_titles);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55735_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55735_track_types);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", "Audio55735_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the list into it, then restores the
     * saved scroll position. Pending autoplay runs only if the service isActive, or is paused on a
     * different list; either way the request is dropped once both service and list exist, and kept
     * while either is missing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55735));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (musicService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(musicService.getPlaylist());
                if (musicService.isActive() || (musicService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(musicService.getPlaylist());
                if (musicService.isActive() || (musicService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preference file "com.mivorio.dev378700.app440170.AudioActivity" holds the shuffle and repeat
     * modes; scroll position and player state go to the activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev378700.app440170.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getSavedRepeatMode falls back to OFF when nothing is stored, so the
     * list and service branches run only if the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (musicService != null) {
                mode = musicService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (musicService != null) {
                mode = musicService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
        // name.
        return (preferences != null) ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // name.
        return (preferences != null)
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the position saved by saveListPosition, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1, plus the list's player state name and current index under "playerState" and
     * "currentTrack".
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the bar to 0 and the current time to 0:00, looking the bar up if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * "Playing" here means the service holds a list isSameAs this one, whatever its playback state.
     */
    private boolean isPlayingPlaylist() {
        return (musicService != null) && (playlist != null) && playlist.isSameAs(musicService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there is
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not created yet; show progress once it is.
            pending = true;
        }
        // A true value records a request that could not be shown yet; onCreateOptionsMenu picks it
        // up once the refresh item exists.
        progressRunning = pending;
    }

    /**
     * Collapses the progress view and drops any deferred request; onStop and the expand and error
     * broadcasts call it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Looks the seek bar up again on each call. When the service holds this list it enables the
     * bar and, with a loaded track, sets max to the duration, the position and both times, and
     * starts the once-a-second updater while playing. Otherwise it resets the bar, times and title
     * to no_track, stops the blink and redraws the rows.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((musicService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (musicService.hasTrack()) {
                    seekBar.setMax(musicService.getDuration());
                    // The service title is written only when no title view is cached or the title
                    // is missing or no_track, so a now-playing text set from a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(musicService.getTrackTitle());
                    }
                    int position = musicService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = musicService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (musicService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only if it still holds this list when the drag happens;
                // the current time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (musicService != null)) {
                            if (isPlayingPlaylist()) {
                                musicService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(musicService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            // recyclerView must already exist; onCreate sets it before onStart calls this method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current list with setLoadedPlaylist, then asks the manager to write it to the
     * playlist file; the answer is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.SAVE", null, this,
                Audio55735_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", "Audio55735_playlist.json");
        Audio55735_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the blinker and forces the time visible, since stopping during the hidden phase would
     * otherwise leave it hidden.
     */
    private void resetTimeBlink() {
        if ((timeBlinker != null) && (timeCurrentView != null)) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 11 to 19
     * the cache and playback items. The item id is the list position, read back in
     * onContextItemSelected. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                AudioListAdapter.addCacheAndPlaybackItems(menu, position, item, playlist, musicService, cacheService);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55735_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes back from the write-settings screen. With the grant, a stored action
     * continues with the storage permission step; without it, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this list with queueIndex 0 and asks it to play the list's current
     * index, or 0 without a list; pause and stop are forwarded as intents when the service is
     * known.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (musicService != null) {
                musicService.setPlaylist(playlist);
                musicService.queueIndex = 0;
                Intent intent = new Intent(musicService.getPlayAction(), null, this, musicService.getClass());
                // currentIndex is -1 when nothing is current, and that value is sent as it is.
                int index = (playlist != null) ? playlist.currentIndex() : 0;
                intent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                startService(intent);
                String title = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (musicService != null) {
                Intent intent = new Intent(musicService.getPauseAction(), null, this, musicService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (musicService != null) {
                Intent intent = new Intent(musicService.getStopAction(), null, this, musicService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list the service moves to the other track; otherwise
            // only the local current index changes and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(musicService.getPrevAction(), null, this, musicService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(musicService.getNextAction(), null, this, musicService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Item ids carry the list position set in onCreateContextMenu, and group ids select the
     * action. Id -1 has no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 reuse their group id as the permission request code. Without
            // write-settings access the settings screen comes first; otherwise the storage
            // permission step runs.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share sends the plain text from buildTrackText through ACTION_SEND; a missing item
            // or list shows an error toast instead.
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.itemAt(itemId);
                        if (item1 != null) {
                            String text = buildTrackText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null) {
                        // pendingTrack is set before showDialog(3) because onPrepareDialog reads
                        // it to start the lookup.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for AudioService carrying the position, playlist
            // id, manager prefix, title and a PendingIntent that reloads the playlist file is
            // wrapped in a PendingIntent and given to the cache service, directly when bound or in
            // a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if ((track != null) && (track.isDownloadable()) && (!track.stream.isLive())) {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct,
                        // since PendingIntents whose intents differ only in extras match when
                        // their request codes are equal.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent audioIntent = new Intent("com.mivorio.dev378700.app440170.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            audioIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_ID", currentPlaylist.id);
                        audioIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_MANAGER_PREFIX", Audio55735_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) audioIntent.putExtra("com.mivorio.dev378700.app440170.extra.TITLE", title);
                        Intent loadIntent = Audio55735_PlaylistManager.createLoadIntent(this, "Audio55735_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        audioIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pending = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, pending);
                            } else {
                                Intent service = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", track.url);
                                service.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT", pending);
                                startService(service);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: a bound service gets downloadFile, otherwise a DOWNLOAD intent with
            // AUTOPLAY false is sent. Live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if ((track != null) && (track.isDownloadable()) && (!track.stream.isLive())) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(track.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16), stop (17) and rewind (18) act only when the service plays this list and
            // the item at the position is its current track.
            case 16:
                if ((musicService != null) && (playlist != null)) {
                    boolean isPlayable = playlist.isSameAs(musicService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (isPlayable) {
                        musicService.queueIndex = 0;
                        musicService.setAutoplay(false);
                        Intent pauseIntent = new Intent(musicService.getPauseAction(), null, this, musicService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((musicService != null) && (playlist != null)) {
                    boolean isPlayable = playlist.isSameAs(musicService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (isPlayable) {
                        musicService.queueIndex = 0;
                        musicService.setAutoplay(false);
                        Intent stopIntent = new Intent(musicService.getStopAction(), null, this, musicService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track, rewind seeks to 0 and resets the cached download progress for
            // its url; for other rows only the progress reset runs, and only with a bound cache
            // service. The rows are redrawn whenever either happened.
            case 18:
                if ((musicService != null) && (playlist != null)) {
                    boolean isPlayable = playlist.isSameAs(musicService.getPlaylist()) && playlist.isCurrent(itemId);
                    boolean updatePlaylist = false;
                    if (isPlayable) {
                        musicService.queueIndex = 0;
                        musicService.setAutoplay(false);
                        musicService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.urlAt(itemId), 0);
                        }
                        updatePlaylist = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.urlAt(itemId), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete goes to the bound service, or as a DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when a check stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55735_activity_title);
        // The controls are inflated from a ViewStub; NO_ID makes the inflated view keep its own
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; all six
        // controls route their clicks to onClick.
        ImageButton button;
        button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager, kept in
        // layoutManager for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAppId(this);
        boolean handledByPlaylistManager = false;
        // Restores dialog and refresh state; a pending info lookup sets handledByPlaylistManager,
        // which forces a load with maximum age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            handledByPlaylistManager = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a first creation that did not come from a notification.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // With the manager idle, an expandable list is loaded from its file and any other list is
        // built directly from the resource arrays and shown. With the manager busy, its broadcast
        // delivers the list, so only the flags are set and progress shows during an expand.
        if (!Audio55735_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55735_track_types, R.array.Audio55735_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when a dialog was showing or being prepared, otherwise 86,400,000
                // ms, one day.
                long maxAge = ((showingTrackInfo) || (handledByPlaylistManager)) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio55735/playlist_1";
                builder = builder.withResources(this, R.array.Audio55735_track_files, R.array.Audio55735_track_titles, R.array.Audio55735_track_descriptions, R.array.Audio55735_track_types);
                builder.mode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55735_track_types, R.array.Audio55735_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio55735_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int res = R.id.contentAdLayout;
        AdManager.load(this, (LinearLayout) findViewById(res));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 picks the toolbar theme color until onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops the
        // running loader.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and the dialog removed; with no task
                        // the cancel just dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an always-visible action when showShareAction is set, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAsAction);
                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction holds; a deferred progress request
        // is shown as soon as it exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int res = R.id.contentAdLayout;
        AdManager.load(this, (LinearLayout) findViewById(res));
    }

    /**
     * Stops any running lookup and drops the service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        musicService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Repeat items need a list and otherwise go to the superclass; the shuffle items apply the
        // mode and then also pass the item to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // afterwards.
                saveListPosition();
                expandPlaylist();
                String title = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's track: its title in listening_to, unless empty
                // or no_track, then its url. Without a service track the list's current item goes
                // through buildTrackText; an empty result falls back to the app name.
                if ((musicService != null) && (musicService.hasTrack())) {
                    String trackTitle = musicService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = musicService.getCurrentItem();
                    if ((track != null) && (track.hasUrl())) {
                        if (text.length() > 0) text = text + " ";
                        text = text + track.url;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    text = buildTrackText(playlist.current());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (musicService != null) {
                    Intent service = new Intent(musicService.getStopAction(), null, this, musicService.getClass());
                    startService(service);
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on each pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the title, or track_has_no_title, and shows the artist, album, year,
        // shoutcast and description rows, each with heading and divider, only when non-empty;
        // dialog 3 starts the info lookup for pendingTrack.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get a stats lookup unless their url failed before; other tracks get a
            // tag lookup, from the app's assets or through MetadataLoader. Without a pending track
            // the progress dialog is removed on the next loop pass.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.stream.isLive()) {
                    if (isNewHtml(track.url)) {
                        pendingTrack = track;
                        // Audio55735TrackLoadListener remembers the url in lastBadHtml when its
                        // stats page fails; the loader then reports TrackData.empty(), which opens
                        // the dialog.
                        MetadataLoaderListener callback = new Audio55735TrackLoadListener(this, track);
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        metadataTask = loader;
                        loader.execute(track.url);
                    } else {
                        showTrackInfo(track, TrackData.empty());
                    }
                } else {
                    pendingTrack = track;
                    InfoListener callback = new Audio55735TrackInfoListener(this, track);
                    // Local tracks are read as app assets, other tracks through
                    // MetadataLoader.
                    if (track.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(callback);
                        metadataTask = task;
                        try {
                            String uri = track.url;
                            // After a recreation the list may still be loading: then there is no
                            // folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws an IOException when the asset cannot be opened, for
                            // example a missing or compressed asset.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayTrackTags(track, null, null, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataLoader task = new MetadataLoader(callback);
                        metadataTask = task;
                        task.execute(track.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int resId;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            Menu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                resId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            Menu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run the stored action only on a grant; a refusal does nothing more. The pending
     * fields are cleared after each answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable list the manager's last status decides: EXPANDED triggers a new expand,
     * SAVED a reload with a one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            LoadStatus status = Audio55735_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise TrackInfoScrollY is not written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the playback service with a START intent unless a bind is done or in progress,
        // binds the cache service unless bound, registers each receiver only if not registered
        // yet, then refreshes the controls.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (musicReceiver == null) {
            // Playback broadcasts, handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            musicReceiver = new AudioServiceReceiver();
            if (musicReceiver != null) {
                broadcastManager.registerReceiver(musicReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app440170.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistLoaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistLoaderReceiver = new PlaylistManagerReceiver();
            if (playlistLoaderReceiver != null) {
                broadcastManager.registerReceiver(playlistLoaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache sync, unbinds both services and unregisters the receivers. The cached title view
        // and seek bar are dropped, so the next start looks them up again.
        super.onStop();
        if ((playlistExpandable) && (!Audio55735_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (musicReceiver != null) {
            broadcastManager.unregisterReceiver(musicReceiver);
            musicReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistLoaderReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoaderReceiver);
            playlistLoaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A swatch color other than -1 paints the controls background; the accent then recolors
        // the icons through applyColorTheme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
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
     * Receives the manager's answers. LOADED and EXPANDED replace the activity's list with the
     * static loaded one, re-apply the stored modes, reconcile with the service and redraw;
     * NOT_LOADED starts an expand; ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or held the old one.
                boolean playingPlaylist = (musicService != null) && ((musicService.getPlaylist() == null) || (musicService.getPlaylist().isSameAs(playlist)));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio55735_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes replace whatever modes the loaded list carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateModeIcons();
                    // Only the LOADED branch saves here; the EXPANDED branch does not, since
                    // expandPlaylist set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // A service that had no list or the old one gets the new list, even when
                    // syncServicePlaylist returned early.
                    if (playingPlaylist) {
                        musicService.setPlaylist(playlist);
                        musicService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if ((musicService != null) && (isPlayingPlaylist()) && (musicService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED answer starts an expand from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = (musicService != null) && ((musicService.getPlaylist() == null) || (musicService.getPlaylist().isSameAs(playlist)));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio55735_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateModeIcons();
                    if (playingPlaylist) {
                        musicService.setPlaylist(playlist);
                        musicService.queueIndex = 0;
                    }
                }
                // Progress ends whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast from the cache starts a new sync.
            startCacheSync();
        }
    }

    /** Syncs the list with the cache in the background; a sync still running is dropped. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service holds another list, so this screen follows
            // only its own tracks.
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev378700.app440170.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a PlayerState
                // name.
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);
                // Preparing shows the pause button and resets the time, Stopped resets the bar and
                // blanks a real title, Playing refreshes the bar and starts its updater, and
                // Paused starts the blink. The rows are redrawn after any state.
                switch (playbackState) {
                    case Preparing:
                        if (musicService != null) {
                            setTrackTitle(musicService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev378700.app440170.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev378700.app440170.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev378700.app440170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text that arrives while the service is stopped and a
                // real title is shown blanks the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = Audio55735.this.getString(R.string.no_track);
                } else if ((musicService != null) && (musicService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev378700.app440170.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app440170.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reads every activity field through it.
         */
        Audio55735 activity;

        /**
         * Runs off the main thread and reconciles each item's cache entry: a pinned entry loses
         * the pin when cache use is off or its file is gone, an unpinned DOWNLOADED entry is
         * pinned when the file exists and reset to NONE otherwise, and a QUEUED entry starts
         * downloading when online. With a service, stale PLAYING or STREAMING entries become
         * STOPPED and the current item gets PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean allowCacheUse = ConnectivityUtil.allowCacheUse();
                boolean allowQueuedDownloads = ConnectivityUtil.isOnline();
                if (activity.musicService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.musicService.getPlaylist());
                    // When another list is playing, AudioItem.none() takes the place of the
                    // current item. isCurrentItem only counts together with isPlayingPlaylist, so
                    // no item on this list is treated as current in that case.
                    AudioItem currentItem = (isPlayingPlaylist) ? activity.musicService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    // isCancelled is checked each step, so a newer sync can stop this loop early.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheDownloadItem = activity.cacheService.getCacheItem(url);
                                if (cacheDownloadItem.pinned) {
                                    if (!(allowCacheUse && activity.isCachedFileAvailable(cacheDownloadItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheDownloadItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCacheUse && activity.isCachedFileAvailable(cacheDownloadItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status status = cacheDownloadItem.status;
                                // Queued downloads start only when ConnectivityUtil reports being
                                // online, and only for downloadable items that are not live.
                                if (allowQueuedDownloads && (status == CacheItem.Status.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.stream.isLive())) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            if ((isPlayingPlaylist) && (isCurrentItem)) {
                                CacheItem.Status playingStatus;
                                if (activity.musicService.isPlaying()) {
                                    if (activity.musicService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status.
                                    if (!activity.musicService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, playingStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED rules apply; an entry that is
                    // not skipped by a continue counts as updated.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheDownloadItem = activity.cacheService.getCacheItem(url);
                                if (cacheDownloadItem.pinned) {
                                    if (allowCacheUse && activity.isCachedFileAvailable(cacheDownloadItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheDownloadItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCacheUse && activity.isCachedFileAvailable(cacheDownloadItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // true makes onPostExecute redraw the rows.
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task does not redraw; a newer sync does that when it finishes.
            if (isCancelled()) {
                return;
            }
            if ((updated) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
