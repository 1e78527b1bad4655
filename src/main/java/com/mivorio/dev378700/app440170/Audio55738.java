/*
 * Presents one audio playlist as a list with play, pause, seek, shuffle and repeat controls, and
 * keeps it in step with a bound playback service and a bound cache service. onCreate either builds
 * the list from resource arrays or asks Audio55738_PlaylistManager to load or expand it. The
 * answer comes back as a local broadcast that swaps in the list, hands it to the playback service
 * and starts a background cache sync. onStart binds both services and registers four receivers and
 * onStop undoes this, so either service field can be null whenever code runs. Row context menus
 * set ringtones after permission steps, share text, drive downloads or fetch track info.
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
 * One instance serves as the click listener for the transport buttons wired in onCreate and is
 * passed to AudioListAdapter three times in refreshAdapter, so row taps arrive in onItemClick and
 * row context menus in onCreateContextMenu.
 */
public class Audio55738
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
    private static boolean useCompatLayout = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the swatch color from onToolbarSwatchReady, which paints the music_controls background
     * with it; it keeps its old value when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved as StatusText, restored in onCreate, and compared against the no_track string to
     * decide whether later updates may overwrite the title.
     */
    private String statusText;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy. Until binding
     * completes it is null, so nearly every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and either its onServiceDisconnected or
     * the unbind in onStop; onStop unbinds cacheConnection only when this is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is tracked: startCacheSync cancels the previous one before starting a
     * new task, and onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved with the instance state and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2. setTrackInfo fills title, shoutcast text and
     * description and sets artist, album and year to empty strings; all six survive recreation
     * through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 shows. It is saved as GettingTrackInfo,
     * and a non-null value after recreation makes onCreate treat the track info as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * by showTrackInfo when the result is shown.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * A live stream whose url equals this value skips the stats fetch and shows empty track data
     * at once. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays make Playlist.isExpandable return true; such a list is loaded,
     * saved and expanded through the playlist manager service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that did not come from a notification. Whichever of
     * refreshAdapter or onServiceConnected first finds both a playlist and a service clears it,
     * after possibly playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefreshAction is true at menu creation; null before
     * the menu exists or after the item is removed, which makes showRefreshAction defer the
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was asked for before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressRefreshPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
     * lists, and it is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. It is saved so
     * dialog 2 can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. Broadcast handlers replace it, and onServiceConnected can swap
     * it for the service's own instance when isSameAs matches.
     */
    private Playlist playlist;
    private AudioCacheCallback trackInfoRequest;
    /**
     * The seek bar and the views below are found by findViewById on first use; onStop nulls
     * seekBar and trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAppId; it is passed to AppInfo.getAppName to
     * build the fallback share text.
     */
    int iconColorTheme = -1;
    /**
     * -1 means no pending request. Otherwise it holds request code 1 to 3 and
     * pendingTrackIndex holds the track index; both are set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again in every onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the shown
     * text instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both icon colors start at the same constant and are replaced by applyToolbarColors; the
     * shuffle and repeat indicators use the secondary one when off.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is true while the playback service is connected; serviceBindRequested is true
     * from a bindService call until onStop, which unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags are all set to true here. They gate the ringtone, notification, alarm and share
     * context menu entries and the handlers for those entries, and shareMenuShown keeps or removes
     * the share option.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Toggled by the blinker on every run to alternate the current time between visible and
     * invisible.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread; showTrackInfo and the dialog 3 error paths use it to change dialogs outside
     * the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it takes priority over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for the playback service. On connect it syncs playlists and honors any
     * pending autoplay request; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to LocalBinder, and the service instance comes out of its
            // serviceReference; audioService is checked for null before each use below.
            Audio55738.this.audioService = (AudioService)((LocalBinder)iBinder).serviceReference.get();
            Audio55738.this.serviceBound = true;
            // The controls are refreshed first so the seek bar, times and buttons reflect the
            // service's state before any playlist swap.
            Audio55738.this.refreshPlaybackUi();
            // Connecting to a service that is paused on this list starts the time blink, just as
            // the Paused broadcast does.
            if (Audio55738.this.audioService != null && Audio55738.this.isPlayingCurrentPlaylist() && Audio55738.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio55738.this.startBlinking();
            }
            if (Audio55738.this.playlist != null && Audio55738.this.audioService != null) {
                Playlist servicePlaylist = Audio55738.this.audioService.getPlaylist();
                // A service with no list or an empty one receives this activity's list. A
                // non-empty list is adopted only when isSameAs says it is the same playlist, so
                // that both sides share one object and the adapter shows the service's current
                // index; a different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's playlist when it is the same one
                    if (Audio55738.this.playlist.isSameAs(servicePlaylist)) {
                        Audio55738.this.playlist = servicePlaylist;
                        // queueIndex goes to 0 and autoplay is turned off each time the service is
                        // given or shares a playlist, matching playTrack and the other hand-over
                        // points.
                        Audio55738.this.audioService.queueIndex = 0;
                        Audio55738.this.audioService.setAutoplay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter)Audio55738.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio55738.this.audioService.setPlaylist(Audio55738.this.playlist);
                    Audio55738.this.audioService.queueIndex = 0;
                    Audio55738.this.audioService.setAutoplay(false);
                }
                // A specific track from the intent wins over the plain autoplay flag. Both are
                // cleared after use so the play request happens once, whichever of this callback
                // or refreshAdapter reaches it first with a playlist and a service.
                if (Audio55738.this.autoPlayTrackIndex >= 0) {
                    Audio55738.this.playTrack(Audio55738.this.autoPlayTrackIndex);
                    Audio55738.this.autoPlayTrackIndex = -1;
                    Audio55738.this.autoPlayPending = false;
                } else if (Audio55738.this.autoPlayPending) {
                    Audio55738.this.playTrack(0);
                    Audio55738.this.autoPlayPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, with the playlist and the
            // service only as fallbacks in getShuffleMode and getRepeatMode.
            Audio55738.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here.
            Audio55738.this.serviceBound = false;
        }
    };
    /**
     * The current cache file is set before the per-activity cache file is merged in; the playlist's
     * cache entries are brought in line once the cache has loaded. Disconnecting also drops
     * trackInfoRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio55738.this.audioCacheService = (AudioCacheService)((LocalBinder)iBinder).serviceReference.get();
            Audio55738.this.cacheServiceBound = true;
            Audio55738.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio55738.this.audioCacheService.loadAndMergeFile("Audio55738_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio55738.this.cacheServiceBound = false;
            Audio55738.this.trackInfoRequest = null;
        }
    };
    // blinks the current time while playback is paused
    private Blinker blinkRunner = new Blinker(new Runnable(){

        @Override
        public final void run() {
            // The blinker can fire before setCurrentTime has found the view; nothing changes until
            // the view is known.
            if (Audio55738.this.currentTimeView != null) {
                // Visibility alternates between 0 (View.VISIBLE) and 4 (View.INVISIBLE); invisible
                // keeps the view's space, so the controls row does not shift while it blinks.
                if (Audio55738.this.progressBlinkOn) {
                    Audio55738.this.currentTimeView.setVisibility(0);
                } else {
                    Audio55738.this.currentTimeView.setVisibility(4);
                }
                Audio55738.this.progressBlinkOn = !Audio55738.this.progressBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while playing and reposts itself only when
     * isPlaying is true, so the loop ends on its own when playback stops.
     */
    private Runnable progressRunner = new Runnable(){

        @Override
        public final void run() {
            if (Audio55738.this.audioService != null) {
                if (Audio55738.this.seekBar != null) {
                    int position = Audio55738.this.audioService.getPosition();
                    // A position of -1 means the service has none; the time then shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        Audio55738.this.seekBar.setProgress(position);
                        Audio55738.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio55738.this.seekBar.setProgress(position);
                        Audio55738.this.setCurrentTime("0:00");
                    }
                    if (Audio55738.this.audioService.isPlaying()) {
                        Audio55738.this.seekBar.postDelayed(Audio55738.this.progressRunner, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. For title "Song", artist "A", album "B" and no year the
     * text is "Song (A, B)"; with only album "B" and year "1999" it is "Song (B, 1999)"; with only
     * a year it is "Song (1999)". An item with a url gets " " and the url appended, and an item
     * without a title uses the url alone.
     */
    private String describeTrack(AudioItem audioItem) {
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
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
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
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // The text, even when empty because audioItem is null or has neither title nor url, is
        // formatted into the listening_to string.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * requestCode is 1, 2 or 3 (ringtone, notification sound, alarm sound). Both go into the
     * pending fields because the answer to a dialog or permission request comes back in a later
     * callback. Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to
     * 4, the same mapping onRequestPermissionsResult uses.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With storage permission already granted, the code skips every prompt and goes straight
        // to the switch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has denied the permission before, so an
            // explanation dialog comes first; its positive button then asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the permission request. Any other
                        // answer, or a cancel, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio55738.this.pendingPermissionRequest = -1;
                                Audio55738.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code, 1 to 3, is used as the permission
                                // request code so onRequestPermissionsResult can map it back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio55738.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio55738.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio55738.this.pendingPermissionRequest = -1;
                                Audio55738.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio55738.this.pendingPermissionRequest = -1;
                        Audio55738.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is asked for at once; the answer arrives in
            // onRequestPermissionsResult, which reads pendingTrackIndex and then clears both
            // pending fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // This point is reached only when the permission was already granted and the work has been
        // handed on synchronously, so the pending pair is dropped here.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.action.LOAD", null, this, Audio55738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", "Audio55738_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager is started as a service; PlaylistManagerReceiver handles its PLAYLIST_LOADED
        // reply by adopting the list and its PLAYLIST_NOT_LOADED reply by expanding from
        // resources.
        this.startService(intent);
    }

    /**
     * Fills the strings dialog 2 shows. With stream data, title "Radio" and stream title "Now"
     * give "Radio", two line separators, then "Now", and the shoutcast text lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. With null data, or
     * data that is the TrackData.empty() object itself (compared by reference), only the item
     * title and description are kept.
     */
    private void setTrackInfo(AudioItem audioItem, TrackData trackData) {
        String shoutcastText;
        if (trackData != null && trackData != TrackData.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackData.getTitle().length() > 0 ? audioItem.title + separator + separator + trackData.getTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch first, so a recreation after this point does not restart it. The
     * dialog swap is posted to the main handler: dialog 3 is removed, the strings are set, scroll
     * goes back to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio55738.this.removeDialog(3);
                    Audio55738.this.setTrackInfo(audioItem, trackData);
                    Audio55738.this.trackInfoScrollY = 0;
                    Audio55738.this.showingTrackInfo = true;
                    Audio55738.this.showDialog(2);
                    Audio55738.this.isNewLastBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle icon in the secondary color; SHUFFLE keeps the current
     * drawable and tints it with the primary color. Any other value is treated like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both tinted with primaryIconColor by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for a null url, so a live stream without a url goes straight to empty track data;
     * otherwise true unless the url matches the one remembered in lastBadHtml.
     */
    private boolean isNewLastBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service, a non-empty file name and an existing file at the path the
     * service builds for that name; any missing piece gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Needed before ringtone work when Settings.System.canWrite is false. The positive button
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes from the stored pending pair; any other button or a cancel drops
     * it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio55738.this.pendingPermissionRequest = -1;
                        Audio55738.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app440170"));
                        Audio55738.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio55738.this.pendingPermissionRequest = -1;
                        Audio55738.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio55738.this.pendingPermissionRequest = -1;
                Audio55738.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's position.
     * Both callers pass this.playlist itself, so the first test compares the service's list with
     * the new one. A different playlist causes an early return with nothing handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item matches the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by url. For example, if the playing "x.mp3" sits
                    // at index 6 in the new list, the new list's cursor moves to 6; a missing item
                    // gives -1 and the cursor stays.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so saveListState and the
                // adapter see the state the service is in.
                newPlaylist.playerState = this.audioService.getState();
            }
            // queueIndex goes back to 0 whenever the service receives a playlist, here and at
            // every other place this activity hands one over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.queueIndex = 0;
        }
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores its name
     * under REPEAT_MODE with a synchronous commit. The toast appears only for a non-empty message;
     * the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The local list is reshuffled first. The service's list gets the mode too, but is reshuffled
     * only when there is no local list or matches returns false for it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matches(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state still
     * holds the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Publishes an empty list description through setCurrentPlaylist and sends the resource array
     * ids, file name and save flag with an EXPAND action. PlaylistManagerReceiver adopts the
     * result on PLAYLIST_EXPANDED and hides the refresh progress there or on an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio55738_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio55738/playlist_3";
        playlistExpander.mode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The playlist object travels through the manager's static setter rather than the intent;
        // the intent carries only resource ids, the file name and flags.
        Audio55738_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55738_track_files);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55738_track_titles);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55738_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55738_track_types);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", "Audio55738_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, while the list position and
     * player state go to the activity's own getPreferences file in saveListState.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev378700.app440170.AudioActivity", 0);
    }

    /**
     * loadRepeatModePref returns null only when the preferences object is null, and an unset key
     * yields OFF, so while preferences exist the playlist and service fallbacks are not reached.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, where an unset key yields SEQUENTIAL,
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name; setRepeatMode writes it with name(), so the two stay in agreement.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        // Same rule for shuffle: the value written by setShuffleMode with name() is parsed back,
        // and a name that is not a ShuffleMode constant throws.
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * getPreferences(MODE_PRIVATE) is private to this activity. The first fully visible row is
     * stored, and -1, meaning no row is fully visible, becomes 0.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Used when the service reports Stopped: the bar goes to 0 and the time reads "0:00"; the bar
     * is looked up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when the caller says playing and the service is playing this
     * activity's list; visibility 8 is View.GONE, so exactly one of the two buttons takes the
     * slot.
     */
    private void updatePlayPauseButtons(boolean bl) {
        boolean playing = bl && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names for
     * the error toasts; any other value throws IllegalArgumentException, and the callers here pass
     * only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Settings.System.canWrite exists from API level 23; on earlier releases the write-settings
     * permission is granted at install, so the check is treated as passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * ringtoneType is 1, 2 or 4. The checks run in a fixed order: external storage, playlist,
     * index, live stream, telephony. The first one that fails shows a long toast and stops.
     * SetRingtoneService does the actual work and receives the item, the playlist folder and the
     * type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Audio55738.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.itemAt(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot be stored as a sound file, so it is rejected with a
                    // message naming the requested sound type.
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The telephony check applies only to ringtones; notification and alarm sounds
                    // go ahead on devices without a phone.
                    if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only when the service exists and its playlist isSameAs the local one; the broadcast
     * handlers, the seek bar and the prev and next buttons use it to tell whether the service is
     * playing this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * getSystemService("phone") gives the TelephonyManager; a phone type of 0 (PHONE_TYPE_NONE)
     * means no telephony, while a null manager is treated as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted"; a read-only or removed card fails this
     * test.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * An argument of -1 asks for the primary color from the toolbar theme; if there is no such
     * theme, primaryIconColor keeps its previous value. The secondary color is derived from the
     * theme and the primary color, or equals the primary one when there is no theme.
     */
    private void applyToolbarColors(int n) {
        if (n == -1) {
            int themeResId = ThemeUtil.getThemeAttrId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                n = ThemeUtil.getBaseColor(ThemeUtil.getThemeRes(this, themeResId));
                this.primaryIconColor = n;
            }
        } else {
            this.primaryIconColor = n;
        }
        this.secondaryIconColor = this.primaryIconColor;
        int themeResId = ThemeUtil.getThemeAttrId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryIconColor = ThemeUtil.getAltColor(ThemeUtil.getThemeRes(this, themeResId), this.primaryIconColor);
        }
        // Buttons, title and time labels take the primary color; only the shuffle and repeat
        // indicators take the secondary one.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryIconColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryIconColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryIconColor);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Empty or null text is ignored. The single Toast is made once with empty text and then given
     * each new message, so quick successive changes replace rather than stack.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Moves the playlist cursor even when playback cannot start. Playback needs an adapter row at
     * that index and a bound service. The service gets this playlist with autoplay off and
     * queueIndex 0, then a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and used without a null check here, so playTrack relies
        // on onCreate having run.
        AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        // Playback starts only when the adapter has a row at this index and the service is bound;
        // otherwise only the cursor move above has happened.
        if ((audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = 0;
            this.audioService.setAutoplay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the title view makes refreshPlaybackUi look it up again, and a null view is
            // one of its conditions for overwriting the title with the service's track title.
            this.trackTitleView = null;
            // onServiceConnected refreshes the UI after binding, so
            // the refresh below only runs when already bound.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * The first call creates the adapter, passing this activity as its three listeners and the row
     * layout; later calls only swap in the current playlist. The saved scroll position is restored
     * after either path.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio55738));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        // Autoplay waits until both the playlist and the service exist; if either is missing the
        // flags stay set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Playback starts when the service is active, or when it is paused on a different
                // playlist. A service paused on this same list is left paused, so reopening the
                // screen does not restart that track.
                if (this.audioService.isActive() || this.audioService.isPaused() && !bl) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || this.audioService.isPaused() && !bl) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * With the menu built, the refresh item's action view expands at once; before that the request
     * is remembered in progressRefreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean bl;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            bl = false;
        } else {
            // menu not ready yet; start the progress once it is created
            bl = true;
        }
        this.progressRefreshPending = bl;
    }

    /**
     * Collapses the refresh action and forgets any deferred progress request, so a later menu
     * build does not restart it.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressRefreshPending = false;
    }

    /**
     * The seek bar is looked up on every call. If the service is playing this activity's list, the
     * bar, times, title and buttons follow the service; otherwise every control is reset to its
     * idle look and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when the view was not yet
                    // found, no text was set, or the text is still the no_track placeholder, so
                    // error or stream text set elsewhere is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int n = this.audioService.getPosition();
                    String string2;
                    if (n != -1) {
                        this.seekBar.setProgress(n);
                        string2 = TimeFormatter.format(n);
                    } else {
                        this.seekBar.setProgress(0);
                        string2 = "0:00";
                    }
                    this.setCurrentTime(string2);
                    int n2 = this.audioService.getDuration();
                    // A duration of -1 means the service has none, and the total then reads
                    // "0:00".
                    this.setTotalTime(n2 != -1 ? TimeFormatter.format(n2) : "0:00");
                    // The progress poller is started only while playing; progressRunner reposts
                    // itself every 1000 ms until isPlaying turns false.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunner, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                        // Only user drags seek; calls to setProgress from the poller or broadcasts
                        // arrive with fromUser false and are ignored, which keeps them from
                        // seeking in a loop.
                        if (bl && Audio55738.this.audioService != null) {
                            // The playlist match is tested again at drag time because the service
                            // may have switched lists since this listener was set.
                            if (Audio55738.this.isPlayingCurrentPlaylist()) {
                                Audio55738.this.audioService.seekTo(n);
                            }
                            Audio55738.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.hideNowPlayingIndicator();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list travels to the manager through setCurrentPlaylist, and the intent carries only the
     * SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.action.SAVE", null, this, Audio55738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", "Audio55738_playlist.json");
        Audio55738_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stopping the blinker could leave the time label invisible mid-blink, so it is forced back to
     * visible (0) here.
     */
    private void hideNowPlayingIndicator() {
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio55738.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the track index: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 11 to 19 the cache and playback items.
     * onContextItemSelected reads both. An invalid index gets no entries at all, and the ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem audioItem = this.playlist.itemAt(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhoneAvailable()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                AudioListAdapter.addCacheAndPlaybackItems(contextMenu, n, audioItem, this.playlist, this.audioService, this.audioCacheService);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio55738_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed the ringtone flow continues with the storage permission step;
        // otherwise the pending request is dropped. A result with no pending pair does nothing.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.checkPermissionAndSetRingtone(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super also runs for request 50, so the base activity sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int n = view.getId();
        // Play hands the local list to the service with queueIndex 0 and starts the current index,
        // or index 0 when there is no list, with player type 0; it does not change the service's
        // autoplay setting.
        if (n == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.queueIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio55738.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (n == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (n == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (n == R.id.prev) {
            // When the service is playing this list, prev and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn, so the highlighted track
            // changes without sound.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (n == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (n == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and names the new one in a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (n == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with a toast.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index set in onCreateContextMenu, and -1 is passed to the
        // base class untouched.
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Info does not fetch here: it stores the item and shows dialog 3, whose onPrepareDialog
        // starts the loader.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.itemAt(n);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneAllowed) {
                    // With settings writable the flow goes straight to the storage permission
                    // step; otherwise the write-settings screen comes first and onActivityResult
                    // continues from the stored pending pair.
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(1, n);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, n);
                }
                break;
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(2, n);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, n);
                }
                break;
            }
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(3, n);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, n);
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.itemAt(n);
                        if (audioItem != null) {
                            String string2 = this.describeTrack(audioItem);
                            // A track that yields no text falls back to the listening_to string
                            // filled with the app name.
                            String string3 = string2.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.iconColorTheme)) : string2;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", string3);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        // Two values from IdGenerator.next() keep the play PendingIntent and the
                        // nested load PendingIntent distinct, so neither replaces the other. The
                        // play intent goes with the download request together with the autoplay
                        // flag.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev378700.app440170.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app440170.extra.TRACK_INDEX", n);
                        playIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_MANAGER_PREFIX", Audio55738_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app440170.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio55738_PlaylistManager.buildLoadIntent(this, "Audio55738_playlist.json");
                        playIntent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                // A bound cache service takes the play PendingIntent directly;
                                // without one a DOWNLOAD intent carries the url, AUTOPLAY true and
                                // the same PendingIntent to the service.
                                this.audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio55738.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        // Download without playing: the cache service is started with a DOWNLOAD
                        // intent and AUTOPLAY false when it is not bound, or asked directly when
                        // it is.
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.downloadFile(audioItem.url);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; with no service bound
                // nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.itemAt(n);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(n);
                Audio55738.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; the service's autoplay is turned off first.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoplay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoplay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the playing row, restart seeks to 0 and resets its download progress;
                    // for another row, only the progress is reset, and only when the cache service
                    // is bound. The rows are redrawn only if something changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                        this.audioService.queueIndex = 0;
                        this.audioService.setAutoplay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setDownloadProgress(this.playlist.urlAt(n), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setDownloadProgress(this.playlist.urlAt(n), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(n);
                    if (audioItem != null) {
                        // Like the download entries, delete falls back to a DELETE intent when the
                        // cache service is not bound.
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app440170.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteCachedFile(audioItem.url);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Each handled group returns true, including cases where a precondition stopped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio55738_activity_title);
        // The music controls stub is inflated with the music_controls layout; an inflated id of -1
        // (View.NO_ID) keeps the layout's own id, so findViewById(R.id.music_controls) still finds
        // it in onToolbarSwatchReady.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout is expected to contain R.id.recycler, since this line and several methods use
        // recyclerView without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.iconColorTheme == -1) {
            this.iconColorTheme = AppInfo.getAppId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A dialog that was showing or a fetch that was pending counts as restoring track
            // info, which changes the maximum age passed to loadPlaylist below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRefreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A recreation (non-null bundle) or a launch from the notification does not autoplay, so
        // only a fresh start plays track 0 or the AutoPlayTrack index.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is idle, an expandable list is loaded with a maximum age of 86400000
        // ms (one day), or 0 when track info is being restored; a fixed list is built at once from
        // the four resource arrays and shown.
        if (!Audio55738_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55738_track_types, R.array.Audio55738_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio55738/playlist_3";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.withResources(this, R.array.Audio55738_track_files, R.array.Audio55738_track_titles, R.array.Audio55738_track_descriptions, R.array.Audio55738_track_types);
                playlistExpander2.mode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander2.shuffleMode = this.getShuffleMode();
                playlistExpander2.repeatMode = this.getRepeatMode();
                playlistExpander2.id = this.getClass().getName();
                this.playlist = playlistExpander2.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy, no new request is sent; a fresh start recomputes the
            // expandable flag and needRefreshAction from the resource arrays, and an ongoing
            // expansion shows the refresh progress.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55738_track_types, R.array.Audio55738_track_files);
            }
            if (Audio55738_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // while this screen is showing.
        this.setVolumeControlStream(3);
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 derives the icon colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                // Dialog 2 is built around the inflated info view, kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState; OK and cancel both clear
                // showingTrackInfo so it is not restored after recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        Audio55738.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio55738.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while the loader runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the loader and clears the pending item; removeDialog
                        // drops the managed instance so the next showDialog(3) creates and
                        // prepares a fresh one.
                        if (Audio55738.this.pendingTrackTask != null) {
                            Audio55738.this.pendingTrackTask.cancel(true);
                            Audio55738.this.pendingTrackTask = null;
                            Audio55738.this.pendingTrackItem = null;
                            Audio55738.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with a share icon (2 is SHOW_AS_ACTION_ALWAYS), or
        // removed when shareMenuShown is false.
        if (this.shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefreshAction is set, and any progress requested
        // before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRefreshPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is loaded again when the base class reports a delayed ad load.
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info loader is cancelled and references are dropped so that late callbacks find no
        // task, no pending item and no service.
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the list to the current track, or explains with a toast that there is
                // none.
                if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                bl = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                this.saveListState();
                this.expandPlaylist();
                Audio55738.getEventName();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat menu entries act only when a list exists; otherwise false lets the
                // base class see the item.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.share: {
                String string2 = "";
                // The share text prefers the service's track: "Song" with url u gives the
                // listening_to string for "Song", a space and u. The no_track placeholder is not
                // shared. Without a playing track the local current item goes through
                // describeTrack, and empty text falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string2 = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (string2.length() > 0) {
                            string2 = string2 + " ";
                        }
                        string2 = string2 + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    string2 = this.describeTrack(this.playlist.current());
                }
                String shareText = string2.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.iconColorTheme)) : string2;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Both shuffle entries return false after setting the mode, so the base class also
                // receives them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }
        return bl || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause stores the scroll row, player state and current track in the activity's
        // preferences.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Dialog 2 is refilled from the saved strings each time it is prepared; each of the
            // five sections shows only when its text is non-empty, and the title falls back to
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is reapplied in a posted runnable so it runs after the
                // dialog has laid out its content; it is reapplied only when a description is
                // shown.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio55738.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (n == 3) {
            // Preparing dialog 3 starts the fetch for pendingTrackItem. The listener then swaps the
            // progress dialog for dialog 2.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // A live stream fetches its stats page unless the url is the one remembered in
                // lastBadHtml, which shows dialog 2 at once with empty data.
                if (audioItem.stream.isLive()) {
                    if (this.isNewLastBadHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        // Its error path remembers a url whose stats page failed in lastBadHtml.
                        MetadataLoaderListener streamListener = new TrackLoadListener(this, audioItem);
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(streamListener);
                        this.pendingTrackTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[]{audioItem.url});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackData.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // Non-live items are read by TrackInfoListener, asset items through an
                // AssetFileDescriptor and other items by url with MetadataLoader.
                InfoListener listener = new TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoLoader assetTrackInfoTask = new AssetInfoLoader(listener);
                    this.pendingTrackTask = assetTrackInfoTask;
                    try {
                        String uri = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder, slash, uri when the playlist has a folder,
                        // else the uri alone. For example, folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3". After a recreation the list may still be loading: then
                        // there is no folder yet.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // When openFd fails, the pending state is cleared, and removing the dialog
                        // and showing the toast (TrackInfoErrorTask) are posted rather than done
                        // inside onPrepareDialog.
                        iOException.printStackTrace();
                        this.pendingTrackTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoErrorTask(this));
                        }
                        return;
                    }
                }
                MetadataLoader streamTrackInfoTask = new MetadataLoader(listener);
                this.pendingTrackTask = streamTrackInfoTask;
                streamTrackInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, for example after a fetch finished or was cancelled before
            // recreation, the empty progress dialog is removed in a posted runnable.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        Audio55738.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(n);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which Android delivers when the request was
                // interrupted, counts as a denial like an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are touched on restart. After a finished expansion the list is
        // expanded again, and after a save it is reloaded with a one-day (86400000 ms) maximum
        // age; other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            LoadStatus playlistStatus = Audio55738_PlaylistManager.readStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == LoadStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so that onCreate can treat the track info as still being
        // restored after recreation.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the bundle has no TrackInfoScrollY and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads back, including LastBad7Html and
        // StartProgressWhenActionReady.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRefreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * serviceBindRequested blocks a second bindService between the request and onServiceConnected.
     * The bind uses the START action, player type 0 and BIND_AUTO_CREATE; the cache
     * service is bound along with it. Each receiver is registered with the local broadcast manager
     * only when its field is null, and onStop unregisters all four and nulls the fields. The
     * controls are refreshed last, before binding has completed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app440170.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Once the cache service's cache has loaded, the list's cache states are synced.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        // This first refresh usually runs before binding completes, so it shows the idle look
        // until onServiceConnected refreshes again.
        this.refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The service
     * is unbound once a bind was asked for. View fields are cleared so onStart looks them up again.
     * hideRefreshAction also drops any pending progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio55738_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A running cache sync is cancelled; its loop checks isCancelled on each item, and
        // onPostExecute skips the redraw after a cancel.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        // A swatch color of -1 leaves the controls background as it is; the second color is passed
        // on, where -1 means theme-derived icon colors.
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the audio_main layout, which holds the recycler, the ad
        // container and the music controls stub.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Brings cache entries in line with the files on disk and with the player, off the main
     * thread, and reports whether anything changed. A pinned entry whose file is gone, or whose
     * cache may not be used, is unpinned; an unpinned DOWNLOADED entry is pinned if its file
     * exists, else set to NONE. Queued entries start downloading when online, and PLAYING or
     * STREAMING entries that are not the playing item become STOPPED.
     */
    final class PlaylistCacheTask
    extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields from
         * the background thread.
         */
        Audio55738 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheReadable = ConnectivityUtil.allowCacheUse();
                boolean downloadAllowed = ConnectivityUtil.isOnline();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is used as the item to
                    // compare against.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancel is called, so a newer sync or onStop cuts
                    // it short.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // Example: a pinned entry whose file name no longer exists on
                                    // disk is unpinned and the list is marked changed.
                                    if (!(cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued download starts only while online, and only for
                                // downloadable items that are not live streams.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the pin and downloaded-file checks
                    // run; no statuses tied to playback are touched.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The flag becomes the Boolean result passed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // onPostExecute runs on the main thread, where the rows are redrawn only for a change
            // and only if the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio55738.this.startCacheSync();
        }
    }

    /** Syncs the list with the cache in the background; a sync still running is dropped. */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new PlaylistCacheTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Broadcasts from the playback service, registered in onStart. Every action is ignored unless
     * the service is playing this activity's list.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if (!Audio55738.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app440170.broadcast.STATE_CHANGED".equals(string2)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app440170.extra.PLAYER_TYPE", 0);
                // valueOf throws on a state name that is not a PlayerState constant, and on a
                // missing one.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title, the pause button, a zeroed bar and a steady
                    // time label.
                    case Preparing: {
                        if (Audio55738.this.audioService != null) {
                            Audio55738.this.setTrackTitle(Audio55738.this.audioService.getTrackTitle());
                        }
                        Audio55738.this.updatePlayPauseButtons(true);
                        Audio55738.this.hideNowPlayingIndicator();
                        if (Audio55738.this.seekBar != null) {
                            Audio55738.this.seekBar.setProgress(0);
                        }
                        Audio55738.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and shows the play button; the title is cleared
                    // unless it is the no_track placeholder.
                    case Stopped: {
                        Audio55738.this.resetSeekBar();
                        Audio55738.this.updatePlayPauseButtons(false);
                        Audio55738.this.hideNowPlayingIndicator();
                        if (Audio55738.this.statusText != null && !Audio55738.this.statusText.equals(Audio55738.this.getString(R.string.no_track))) {
                            Audio55738.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio55738.this.refreshPlaybackUi();
                        Audio55738.this.updatePlayPauseButtons(true);
                        Audio55738.this.hideNowPlayingIndicator();
                        break;
                    }
                    // Paused shows the play button and starts the time blink, which the Preparing,
                    // Stopped and Playing branches stop again.
                    case Paused: {
                        Audio55738.this.updatePlayPauseButtons(false);
                        Audio55738.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so the now-playing marker follows
                // the service.
                RecyclerView.Adapter adapter = Audio55738.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev378700.app440170.broadcast.POSITION_CHANGED".equals(string2)) {
                if (Audio55738.this.seekBar != null) {
                    int n = intent.getIntExtra("com.mivorio.dev378700.app440170.extra.SEEK_POSITION", 0);
                    Audio55738.this.seekBar.setProgress(n);
                    Audio55738.this.setCurrentTime(TimeFormatter.format(n));
                }
                return;
            }
            if ("com.mivorio.dev378700.app440170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string2)) {
                // Empty or missing text shows the no_track placeholder. Non-empty text that
                // arrives while the service is stopped clears the title, unless the title is the
                // placeholder.
                String string3 = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.NOW_PLAYING_TEXT");
                if (string3 != null && string3.length() != 0) {
                    if (Audio55738.this.audioService != null && Audio55738.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio55738.this.statusText != null && !Audio55738.this.statusText.equals(Audio55738.this.getString(R.string.no_track))) {
                        string3 = "";
                    }
                } else {
                    string3 = Audio55738.this.getString(R.string.no_track);
                }
                Audio55738.this.setTrackTitle(string3);
                return;
            }
            // TRACK_CHANGED leads to no change; ERROR shows its message in the title line when one
            // is given.
            if (!"com.mivorio.dev378700.app440170.broadcast.TRACK_CHANGED".equals(string2) && "com.mivorio.dev378700.app440170.broadcast.ERROR".equals(string2)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio55738.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Replies from the playlist manager service, registered in onStart. LOADED and EXPANDED swap
     * in the manager's current list, NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bl = "com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean reassign = true;
            if (bl) {
                // reassign is decided against the old local list, before it is replaced: it stays
                // true when the service exists and has either no list or the same one, so a
                // service busy with another list is not taken over.
                if (Audio55738.this.audioService == null || Audio55738.this.audioService.getPlaylist() != null && !Audio55738.this.audioService.getPlaylist().isSameAs(Audio55738.this.playlist)) {
                    reassign = false;
                }
                // The stored modes are read before the swap and applied to the new list, so a
                // loaded file does not override the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = Audio55738.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio55738.this.getShuffleMode();
                Playlist loadedPlaylist = Audio55738_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio55738.this.playlist = loadedPlaylist;
                    Audio55738.this.playlist.repeatMode = repeatMode;
                    Audio55738.this.playlist.shuffleMode = shuffleMode;
                    Audio55738.this.syncServicePlaylist(Audio55738.this.playlist);
                    Audio55738.this.refreshAdapter();
                    Audio55738.this.startCacheSync();
                    Audio55738.this.updateModeIndicators();
                    // A loaded list is saved back to the file straight away; the expansion path
                    // sends the save flag with its request instead.
                    Audio55738.this.savePlaylist();
                    if (reassign) {
                        Audio55738.this.audioService.setPlaylist(Audio55738.this.playlist);
                        Audio55738.this.audioService.queueIndex = 0;
                    }
                    Audio55738.this.refreshPlaybackUi();
                    // A service paused on this list starts the time blink again after the list
                    // swap.
                    if (Audio55738.this.audioService != null && Audio55738.this.isPlayingCurrentPlaylist() && Audio55738.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio55738.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio55738.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio55738.this.audioService == null || Audio55738.this.audioService.getPlaylist() != null && !Audio55738.this.audioService.getPlaylist().isSameAs(Audio55738.this.playlist)) {
                    reassign = false;
                }
                Playlist.RepeatMode repeatMode = Audio55738.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio55738.this.getShuffleMode();
                Playlist expandedPlaylist = Audio55738_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio55738.this.playlist = expandedPlaylist;
                    Audio55738.this.playlist.repeatMode = repeatMode;
                    Audio55738.this.playlist.shuffleMode = shuffleMode;
                    Audio55738.this.syncServicePlaylist(Audio55738.this.playlist);
                    Audio55738.this.refreshAdapter();
                    Audio55738.this.startCacheSync();
                    Audio55738.this.updateModeIndicators();
                    if (reassign) {
                        Audio55738.this.audioService.setPlaylist(Audio55738.this.playlist);
                        Audio55738.this.audioService.queueIndex = 0;
                    }
                }
                // The refresh progress is hidden after an expansion reply even when the manager
                // had no list to give.
                Audio55738.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action. Only an ERROR whose status is ERROR_EXPANDING
            // changes the UI. valueOf throws on a status name that is not a LoadStatus
            // constant.
            if (!"com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS");
                if (status != null) {
                    LoadStatus playlistStatus = LoadStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio55738.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev378700.app440170.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app440170.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
