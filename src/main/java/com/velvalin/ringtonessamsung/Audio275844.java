package com.velvalin.ringtonessamsung;

import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener. Row taps therefore arrive in onItemClick, and long-press menus are
 * built in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio275844 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized;

    static {
        initialized = true;
    }

    /**
     * One checker is shared by every instance of this screen. isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * When set, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be up. Its OK button or a cancel clears it, and it survives
     * recreation through the bundle so the dialog can be filled again.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It may be replaced by the service's own object on connect, or by the
     * one the playlist manager hands over in a broadcast.
     */
    private Playlist playlist;
    /**
     * Seek bar, time views and buttons are looked up lazily and cached. onStop drops seekBar and
     * titleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Starts as STREAM and is re-read from preferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast is reused so quick successive messages replace each other's text instead of
     * queuing up.
     */
    private Toast toast;
    /**
     * Tint for controls in their on state. It holds the constructor's starting value until
     * applyThemeColors sets it.
     */
    private int activeColor;
    /**
     * Tint for shuffle and repeat when they are off. applyThemeColors derives it from activeColor.
     */
    private int inactiveColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * clears both when it unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Switches for the row context-menu entries and the share action. All start true. A disabled
     * entry is neither added to the menu nor acted on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Toggled by each blinkTimer tick. It holds the visibility the current-time view gets on the
     * next tick.
     */
    private boolean blinkVisible;
    private int displayRotation;

    /**
     * The Handler is created here with no looper argument, so it posts to the thread that
     * constructs the activity. deviceCode -1 means it is not resolved yet, and onCreate resolves
     * it.
     */
    public Audio275844() {
        super();
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.deviceCode = -1;
        this.displayRotation = -1;
    }

    /**
     * Builds share text as title plus a parenthesised list of the non-empty artist, album and
     * year, joined by ", ". For URL items the uri follows after a space. With title "T", no
     * artist, album "B" and year "Y", the text is "T (B, Y)". Without a title, the uri alone is
     * used, or an empty string. A null item also gives an empty string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String s;
        if (audioItem != null) {
            s = audioItem.title;
            if (s != null && s.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three parts is present, so
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (audioItem.isUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
            else {
                // With no usable title, a non-empty uri stands in for the whole description.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
                else {
                    s = "";
                }
            }
        }
        else {
            s = "";
        }
        // The text becomes the argument of the listening_to format string, so the result carries
        // that string's fixed wording even when s is empty.
        return this.getString(R.string.listening_to, new Object[] { s });
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound. pendingRequestCode
     * picks the kind (1 ringtone, 2 notification, 3 alarm). pendingTrackIndex holds the playlist
     * index of the track, as onContextItemSelected passes it. Both are kept in fields because the
     * permission prompt ends in onRequestPermissionsResult, which only gets the request code back.
     * -1 in either field means nothing is pending.
     */
    private void setAudioWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // This branch runs while storage write access is still missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says one should be shown, for
            // example after an earlier denial. On first use, or after the user chose not to be
            // asked again, the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any other button, or a cancel, drops the pending request.
                        switch (which) {
                            default: {
                                Audio275844.this.pendingRequestCode = -1;
                                Audio275844.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode (1, 2 or 3) is passed as the request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type. The field was set at entry, before the dialog.
                                ActivityCompat.requestPermissions(Audio275844.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio275844.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio275844.this.pendingRequestCode = -1;
                                Audio275844.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio275844.this.pendingRequestCode = -1;
                        Audio275844.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The pending fields stay set until onRequestPermissionsResult consumes and clears
                // them.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // With storage access held, the code maps directly to a RingtoneManager type. Codes
            // other than 1 to 3 do nothing here, but the pending fields are still cleared below.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // setAudioAs has finished synchronously by now, so nothing is left pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Brand code from AppBrandResolver, resolved once in onCreate. The share fallbacks use it to
     * fill the listening_to text with the brand name.
     */
    int deviceCode;
    /**
     * Texts shown in dialog 2. They are saved to and restored from the bundle, so the dialog shows
     * the same content after recreation. Empty or null values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog(3) reads it, and it is cleared when the result arrives, on cancel, and in
     * onDestroy.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isNewBadHtml so a live stream with this uri is not fetched again. volatile makes
     * a write from another thread visible to the main thread. It is saved under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * Inflated once per creation of dialog 2 and kept so onPrepareDialog can fill it each time the
     * dialog is shown.
     */
    private View trackInfoView;

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is a maximum age in
     * milliseconds. Callers pass one day or 0.
     */
    private void loadPlaylist(final long maxAge) {
        // An explicit intent to the playlist manager service. The answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles
        // only while registered between onStart and onStop.
        final Intent intent = new Intent("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.LOAD", null, this, Audio275844_PlaylistManager.class);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275844_playlist.json");
        // Sent as a long extra. onCreate passes 0 when the track-info state was restored, and one
        // day otherwise.
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Takes a fetch result and shows it. The fetch fields are cleared at once, while the dialog
     * work is posted through the handler so that dialogs change on the handler's thread.
     * onPrepareDialog calls it with TrackInfo2.empty() for a stream that is not fetched again,
     * which leads to the title-only layout.
     */
    void showTrackInfo(final AudioItem gettingTrackInfoItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the managed progress dialog, so a later showDialog(3) builds a
                    // fresh one.
                    Audio275844.this.removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String property = System.getProperty("line.separator");
                        // With a song title in the result, the item's title is followed by a blank
                        // line and then the song title, for example "Station", two separators,
                        // then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio275844.this.trackInfoTitle = gettingTrackInfoItem.title + property + property + trackInfo.getSongTitle();
                        }
                        else {
                            Audio275844.this.trackInfoTitle = gettingTrackInfoItem.title;
                        }
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // separated by the platform line separator.
                        Audio275844.this.trackInfoShoutcast = Audio275844.this.getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio275844.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + property + Audio275844.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + property + Audio275844.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + property + Audio275844.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
                    }
                    else {
                        // No result: only the item's title shows, and the empty stream text hides
                        // that section in onPrepareDialog.
                        Audio275844.this.trackInfoTitle = gettingTrackInfoItem.title;
                        Audio275844.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so those sections are
                    // hidden in dialog 2.
                    Audio275844.this.trackInfoArtist = "";
                    Audio275844.this.trackInfoAlbum = "";
                    Audio275844.this.trackInfoYear = "";
                    Audio275844.this.trackInfoDescription = gettingTrackInfoItem.description;
                    // A new result opens at the top rather than at a scroll position left from an
                    // earlier track.
                    Audio275844.this.trackInfoScrollY = 0;
                    Audio275844.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog(2), which reads the fields set above, so
                    // they must be assigned before this call.
                    Audio275844.this.showDialog(2);
                    Audio275844.this.isNewBadHtml(gettingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Readies dialog 2 for the track whose info is in: the fetch is over, and the view opens at
     * its top.
     */
    void prepareTrackInfoView() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. SEQUENTIAL and any
     * other value reset the drawable and apply the inactive tint. When the controls are missing,
     * nothing happens.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, then updates the indicator, persists the mode and shows an optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameTracks reports false, so a playlist with the same tracks is not shuffled a
            // second time in a different order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode name is stored under PLAYLIST_MODE. getShuffleMode reads this key first, so the
        // stored value, not a playlist field, decides the toggle and the menu checks. commit
        // writes synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Options-menu callers pass null and get no toast. The shuffle button passes the on or off
        // message.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the active tint. ALL_TRACKS uses the plain
     * repeat icon with the active tint. OFF and any other value use the plain icon with the
     * inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told first so the next track decision follows the new mode. Then the local
     * playlist, the indicator and the REPEAT_MODE preference are updated, and getRepeatMode reads
     * that preference back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). The cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows and the play button hides only when playing is true and the service is on
     * this activity's playlist. In every other case the play button shows. Both buttons are looked
     * up lazily because the controls are inflated from a ViewStub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Null is never new.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * The Toast is made lazily with empty text and then retargeted with setText, so quick calls
     * show only the latest message. Null or empty text is ignored.
     */
    private void showToast(final String text) {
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
     * Used when the app may not modify system settings. OK opens the system screen with request
     * code 50, and onActivityResult(50) resumes through setAudioWithPermission if access was
     * granted. Any other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio275844.this.pendingRequestCode = -1;
                        Audio275844.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" data uri scopes the settings screen to this app's entry.
                        intent.setData(Uri.parse("package:com.velvalin.ringtonessamsung"));
                        Audio275844.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio275844.this.pendingRequestCode = -1;
                        Audio275844.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                Audio275844.this.pendingRequestCode = -1;
                Audio275844.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * color is an explicit color, or -1 to use the foreground color of the toolbar theme. -1 is
     * 0xFFFFFFFF, opaque white, so that color cannot be passed explicitly. Inactive controls get a
     * dimmed form of the active color, or the active color itself when the theme attribute is
     * missing.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        }
        else {
            this.activeColor = color;
        }
        // The inactive tint starts equal to the active one, so it still has a value when the
        // toolbar theme attribute cannot be resolved.
        this.inactiveColor = this.activeColor;
        // Resolved again whichever branch set activeColor, because the dimmed shade is derived
        // from the final active color.
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.activeColor);
        }
        // Play, pause, previous, next, title and both times take the active color.
        final ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to the inactive tint here, and updateModeIndicators later
        // tints them by their state.
        final ImageView imageView5 = this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * trackIndex is the playlist index and type the sound type (1, 2 or 4, see getTypeName). The checks run
     * in a fixed order, and each failure shows its own toast and returns: storage not mounted, no
     * playlist, index out of range or empty slot, live stream, then ringtone on a device with no
     * phone radio. Only when all pass is the work handed to SetRingtoneService, with the item, the
     * playlist folder and the type.
     */
    private void setAudioAs(final int trackIndex, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Read-only or removed storage fails
        // this check.
        if (!"mounted".equals(externalStorageState)) {
            // getTypeName throws IllegalArgumentException for any type other than 1, 2 or 4, so type
            // must already be one of those.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeName(type) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // item stays null both for an out-of-range index and for a valid index whose slot is
        // empty, and both get the same toast.
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeName(type) }), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio. Notification and alarm sounds go ahead
        // without one.
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item is put into the intent as a Parcelable. SetRingtoneService reports back with a
        // RINGTONE_SET or ERROR broadcast, which SetRingtoneReceiver listens for.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * The view is cached on first success. If the controls failed to inflate, the call does
     * nothing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track at index locally and asks the service to play it. The item is looked up through the
     * adapter, so a position the adapter cannot resolve does nothing, and so does a missing
     * service.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            // The local index moves even when no service is bound, so the list can show the
            // selection.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The service takes this playlist object. A zero resumePosition and autoplay off make
            // the chosen track start from its beginning.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            // The play action carries TRACK_INDEX. Using startService keeps the service running
            // after unbinding, not just while bound.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateSeekBar fills the title only when titleView is null, so clearing it here makes
            // the new track's now-playing text show.
            this.titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected calls
            // updateSeekBar. When already bound, the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Lazily caches the current-time view, like setTotalTime.
     */
    private void setCurrentTime(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, which callers
     * avoid by passing only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * Bound with BIND_AUTO_CREATE from onStart and playTrackAt. On connect, the service
     * and the activity settle on one playlist. If the service already holds the same playlist, the
     * activity adopts the service's object so index and state match playback. If the service has
     * none or an empty one, it receives the activity's playlist. A different non-empty playlist in
     * the service is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, and the service comes from its
            // serviceReference.
            Audio275844.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio275844.this.serviceBound = true;
            Audio275844.this.updateSeekBar();
            // A service that is already paused makes the current time start blinking on reconnect.
            if (Audio275844.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio275844.this.startBlinking();
            }
            // The playlist reconciliation runs only when a local playlist exists. Before it loads,
            // PlaylistManagerReceiver hands playlists over instead.
            if (Audio275844.this.playlist != null && Audio275844.this.audioService != null) {
                final Playlist servicePlaylist = Audio275844.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio275844.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio275844.this.playlist = servicePlaylist;
                        Audio275844.this.audioService.resumePosition = 0;
                        Audio275844.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio275844.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio275844.this.audioService.setPlaylist(Audio275844.this.playlist);
                    Audio275844.this.audioService.resumePosition = 0;
                    Audio275844.this.audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts track 0 now.
                if (Audio275844.this.pendingRefresh) {
                    Audio275844.this.playTrackAt(0);
                    Audio275844.this.pendingRefresh = false;
                }
            }
            // Indicators are drawn from the stored preferences whether or not a playlist exists.
            Audio275844.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and
            // serviceBindRequested stays set, so onStart does not bind again but onStop still
            // unbinds.
            Audio275844.this.serviceBound = false;
        }
    };
    /**
     * Registered in onStart and unregistered and nulled in onStop. A null field means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Final and set in the constructor. showTrackInfo and the info fetch post their UI work
     * through it.
     */
    private final Handler handler;
    /**
     * Cached title view. Null also tells updateSeekBar to fill in the now-playing text.
     */
    private TextView titleView;
    /**
     * Last title text, kept even when no view exists, so it can be saved in the bundle and shown
     * again in onCreate.
     */
    private String statusText;
    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio275844.this.audioService != null) {
                if (Audio275844.this.seekBar != null) {
                    final int position = Audio275844.this.audioService.getCurrentPosition();
                    // -1 means the service has no position, and the time then reads 0:00.
                    if (position != -1) {
                        Audio275844.this.seekBar.setProgress(position);
                        Audio275844.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio275844.this.seekBar.setProgress(position);
                        Audio275844.this.setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs on its thread, and the loop needs the seek
                    // bar to still exist.
                    if (Audio275844.this.audioService.isPlaying()) {
                        Audio275844.this.seekBar.postDelayed(Audio275844.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Set when the service connects and nulled in onDestroy. Most commands check it for null, and
     * without it they do nothing.
     */
    private AudioService audioService;
    /**
     * cacheService and cacheBound are set by cacheConnection. cacheHandle is cleared on
     * disconnect.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceHolder cacheHandle;
    /**
     * Each tick applies blinkVisible to the current-time view and then flips it, so the view
     * alternates between shown and hidden. startBlinking and stopBlinking drive it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio275844.this.currentTimeView != null) {
                if (Audio275844.this.blinkVisible) {
                    Audio275844.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio275844.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio275844.this.blinkVisible = !Audio275844.this.blinkVisible;
            }
        }
    });
    /**
     * On connect, the service loads its cache records from "Audio275844_cache.dat". On disconnect,
     * the flag and cacheHandle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio275844.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio275844.this.cacheBound = true;
            Audio275844.this.cacheService.loadCache("Audio275844_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio275844.this.cacheBound = false;
            Audio275844.this.cacheHandle = null;
        }
    };
    /**
     * Background cache reconciliation. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It chooses
     * between manager loading and building from resources, and gates the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the platform asks to retain state across a configuration change, and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * The text is stored before the view lookup, so it survives in the bundle even when the view
     * is missing.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Starts an expansion from the resource arrays in the playlist manager. The expanded playlist
     * arrives in a PLAYLIST_EXPANDED broadcast, and the spinner stops on that broadcast or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio275844_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The builder carries only the path, the modes and the owner. The track arrays go to the
        // service as resource ids in the extras below.
        playlistBuilder.path = "Audio275844/playlist_759964_417767_275844";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The template is stored in the manager's static slot before the intent is sent.
        Audio275844_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275844_track_files);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275844_track_titles);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275844_track_descriptions);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275844_track_types);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275844_playlist.json");
        // The manager is asked to write the expanded playlist to the json file, so the next
        // loadPlaylist finds it.
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu is not built yet, the spinner request is remembered in
        // startProgressWhenReady.
        this.showRefreshAction();
    }

    /**
     * Builds the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then handles a waiting refresh. Nothing happens without a RecyclerView.
     */
    void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity serves as context, item-click listener and context-menu listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275844));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences uses a file private to this activity class, separate from the file
            // that holds the shuffle and repeat modes. savePosition writes listIndex there.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A waiting refresh starts track 0 only when the service is stopped, or paused on
            // another playlist. The flag is cleared either way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The stored name wins. Enum.valueOf throws on an unknown stored name. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvalin.ringtonessamsung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * When no row is fully visible, 0 is stored so refreshList scrolls to the top.
     * commit writes synchronously, before onPause returns.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The player state name and current index are saved next to the scroll
                        // position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates from the service are gated on this, so state from a playlist of another
     * screen does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Returns true for every phone type except none. It also returns true when no
     * TelephonyManager is returned. The ringtone option is therefore hidden only on devices that
     * report no phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set in onCreateOptionsMenu when the refresh item is kept, and null when it is removed, so
     * the spinner methods do nothing.
     */
    private MenuItem refreshMenuItem;

    /**
     * Swaps the refresh item's action view for the progress layout. Before the menu exists, the
     * request is parked in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view puts back the plain refresh icon. The pending request is dropped
     * too.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar with the service. It is enabled only while the service plays this
     * playlist, and disabled otherwise.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop drops the reference.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // With a current track, the bar's maximum is the duration, in the same units as
                // the positions the service reports.
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Title text is filled only when titleView is null, which playTrackAt arranges
                    // by clearing it.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call, which is harmless because it holds no
                // per-call state.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags (fromUser true) seek. Progress set from code, such as
                        // POSITION_CHANGED broadcasts, does not seek back into the service. The
                        // time label follows the drag even when the service is on another
                        // playlist.
                        if (b && Audio275844.this.audioService != null) {
                            if (Audio275844.this.isPlayingPlaylist()) {
                                Audio275844.this.audioService.seekTo(n);
                            }
                            Audio275844.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }
                });
                // Buttons follow the service's playing state at the moment of the sync.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Without a service or with another playlist playing, the bar is disabled so drags
                // cannot seek.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager for writing to the json file. The PLAYLIST_SAVED
     * reply is received and ignored.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.SAVE", null, this, Audio275844_PlaylistManager.class);
        intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275844_playlist.json");
        // Set statically before the SAVE intent is sent.
        Audio275844_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onItemClick(final int n) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (n >= 0) {
            this.playTrackAt(n);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
     * and the item id carries the track index n. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        // Invalid indices get no menu entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem b = this.playlist.getItem(n);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                // Track info is offered only for a non-null item.
                contextMenu.add(6, n, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setAudioAs enforces.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio275844_activity_title);
    }

    /**
     * The type is a fixed "Audio", and the title comes from the activity title string.
     */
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared checker is asked with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio275844.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used when the write-settings screen is opened.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Resumes only if a request is still pending. setAudioWithPermission then applies
                // the second gate, storage access.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAudioWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                // The user left the settings screen without granting access, so the pending
                // request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. A null view does nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and resumes at the local current
                // index. Unlike playTrackAt, it leaves autoplay and binding alone, so it needs a
                // bound service.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    // resumePosition 0 makes the track start from its beginning.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    // With no local playlist, index 0 is sent.
                    intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 0 matches the intent onStart binds with.
                    intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this playlist. Otherwise
                // only the local cursor moves and the list is redrawn, with no playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle follows the stored mode from preferences, not a playlist field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with
                // its own toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index from onCreateItemContextMenu, and the group id is the action.
     * An id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Each handled group returns true, even when its switch is off or nothing happened, so the
        // selection is consumed.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 pass two gates in order: first the write-settings grant (through
                // the settings screen when missing), then storage access in
                // setAudioWithPermission.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            // The second argument is the track index. It is stored as
                            // pendingTrackIndex until permissions let setAudioAs run.
                            this.setAudioWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                // Share builds the text from the row's item, not from what is playing.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // describeTrack wraps its text in the listening_to string.
                                String listeningToText = this.describeTrack(item);
                                if (listeningToText.length() == 0) {
                                    // The fallback names the brand that AppBrandResolver resolved
                                    // from deviceCode.
                                    listeningToText = this.getString(R.string.listening_to, new Object[] { AppBrandResolver.getBrandName(this, this.deviceCode) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                // Info stores the row's item and shows the progress dialog. Preparing that dialog
                // starts the fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.gettingTrackInfoItem = item;
                            // onPrepareDialog(3) reads gettingTrackInfoItem, so it has to be set
                            // before this call.
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Groups 11 and 12 download a cacheable, non-live item, with and without autoplay.
                // A bound cache service is called directly, and otherwise an intent starts
                // AudioCacheService.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                // The third argument mirrors the AUTOPLAY extra of the intent
                                // path: true here, false in group 12.
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                // The application context is used, so the service start does not
                                // hold this activity.
                                final Intent intent2 = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                                intent2.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Same as group 11, but the download does not start playback.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            }
                            else {
                                final Intent intent3 = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                                intent3.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs a bound cache service. There is no intent fallback.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the row's track.
                case 14: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Rewind: on the playing track it seeks to 0 and clears the cached progress. On
                // other rows it clears only the cached progress. The list is redrawn only when
                // something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // True when the row is the service's current track on this playlist.
                        final boolean flag = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean b7 = false;
                        if (flag) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            b7 = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            b7 = true;
                        }
                        if (b7) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file for the row, either directly or through a DELETE intent
                // to the cache service.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                                this.startService(intent4);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        // Unknown groups and -1 ids are left to super.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: controls are inflated and wired before any code looks them up, the list is
     * set up before refreshList can run, and the bundle is read before the playlist source is
     * chosen.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio275844_activity_title);
        // The controls live in a ViewStub that is inflated once here.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Both buttons are cached here, so later visibility changes reuse them.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // Assumes the layout has a recycler view. The next line would throw without it.
        this.recyclerView = this.findViewById(R.id.recycler);
        // The list's size does not follow its content, so adapter changes skip a full re-layout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once per instance.
        if (this.deviceCode == -1) {
            this.deviceCode = AppBrandResolver.getBrandCode(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // True when a fetch was running or dialog 2 was up before recreation.
            trackInfoPending = (this.gettingTrackInfoItem != null || this.showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown again right away.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            // The spinner request and the menu flags come back with the bundle, so the menu looks
            // the same after recreation.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Any refresh waiting from before is dropped on creation.
        this.pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // result arrives by broadcast. A plain playlist is built from the resource arrays at once.
        if (!Audio275844_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition also stores the result in playlistExpandable.
            if (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275844_track_types, R.array.Audio275844_track_files)) {
                this.needRefreshAction = true;
                long maxAge;
                // A maximum age of 0 is passed when the track-info state was restored, and one day
                // otherwise.
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Built synchronously, so the list shows immediately with no manager round trip.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio275844/playlist_759964_417767_275844";
                playlistBuilder.fromResources(this, R.array.Audio275844_track_files, R.array.Audio275844_track_titles, R.array.Audio275844_track_descriptions, R.array.Audio275844_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                // Modes come from preferences, so the stored shuffle and repeat settings apply
                // from the start.
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        }
        else {
            // When the manager is busy, no new request is made. Its result arrives by broadcast
            // after onStart registers the receiver.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275844_track_types, R.array.Audio275844_track_files));
            }
            // The spinner shows while an expansion is running.
            if (Audio275844_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fills the content ad layout.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 picks the toolbar theme's foreground color. onToolbarSwatchReady may repaint later
        // with a computed color.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the indeterminate progress dialog of a fetch.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog;
        switch (n) {
            // Ids other than 2 and 3 are created by super.
            default: {
                dialog = super.onCreateDialog(n);
                return dialog;
            }
            case 2: {
                // The view is kept so onPrepareDialog can fill it each time, because a managed
                // dialog is created once and reused.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio275844.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio275844.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }
            // Built without content. onPrepareDialog starts the fetch.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancel stops the fetch, clears its state and discards the dialog, so the
                        // next request builds a new one.
                        if (Audio275844.this.trackInfoTask != null) {
                            Audio275844.this.trackInfoTask.cancel(true);
                            Audio275844.this.trackInfoTask = null;
                            Audio275844.this.gettingTrackInfoItem = null;
                            Audio275844.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Options menu setup: share is pinned as an action with its icon or removed, and the refresh
     * item is kept only while needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Enabled share is always shown in the action bar.
        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeping the item lets the spinner methods find it. A spinner request parked earlier is
        // replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            // Without refresh, the item is dropped and the reference cleared, so the spinner
            // methods do nothing.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs after super. The fetch is cancelled and the service reference dropped. Unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) allows the fetch's thread to be interrupted.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        // Later callbacks that check audioService for null then do nothing.
        this.audioService = null;
    }

    /**
     * Handles the options menu. Handled items mostly return true. The shuffle items return super's
     * result after acting.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return b || super.onOptionsItemSelected(menuItem);
            }
            // The repeat items act only with a playlist. Without one, super handles the item.
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return b || super.onOptionsItemSelected(menuItem);
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return b || super.onOptionsItemSelected(menuItem);
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return b || super.onOptionsItemSelected(menuItem);
                }
                return super.onOptionsItemSelected(menuItem);
            }
            // The shuffle items act even without a playlist, because setShuffleMode also updates
            // the service and preferences.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(menuItem);
            }
            // The scroll position is saved first, so refreshList can scroll back after the
            // expanded playlist arrives.
            case R.id.refresh: {
                // Refresh rebuilds the playlist through the manager, with the spinner shown until
                // it reports back.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                return b || super.onOptionsItemSelected(menuItem);
            }
            // Share prefers what the service is playing, then the local current item, then a
            // brand-name fallback.
            case R.id.share: {
                String listeningToText = "";
                // The no_track placeholder is not shared as a title.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    // For a URL item playing "T", the text becomes the listening_to wording for
                    // "T", then a space, then the uri.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the local current item is described, if one
                    // is selected.
                    listeningToText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String listeningToText2;
                // Empty text falls back to the listening_to wording with the brand name.
                if ((listeningToText2 = listeningToText).length() == 0) {
                    listeningToText2 = this.getString(R.string.listening_to, new Object[] { AppBrandResolver.getBrandName(this, this.deviceCode) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText2);
                this.startActivity(intent);
                return true;
            }
            // Stop sends the stop action to the service and is consumed even without a service.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Unhandled items go to super.
            default: {
                b = false;
                return b || super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Runs after super. The scroll position is written synchronously before the activity may be
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The saved listIndex is what refreshList scrolls back to.
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 before each showing. For dialog 3, preparing it starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Fills the view only while the dialog is meant to show and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty title shows the no-title placeholder.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider line and text only when the text is non-empty. Otherwise all three are
                // GONE, so no empty headings show.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream block is non-empty only after a stream result from showTrackInfo.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                // The description can be long, so it is the section inside the scroll view whose
                // offset is restored.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout. Before layout the
                            // content height is unknown and the scroll would not take.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio275844.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the info fetch, so
            // showDialog(3) is what begins the work. Live streams use RemoteTrackInfoLoader, assets
            // use AssetTrackInfoLoader on the asset file, and other items use FileTrackInfoTask.
            // Each listener shows the captured item in dialog 2.
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null) {
                if (gettingTrackInfoItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched again. It opens
                    // with no stream details.
                    if (this.isNewBadHtml(gettingTrackInfoItem.uri)) {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        // The listener holds the item it was made for, so the result is shown for
                        // that item even if the field changes.
                        final TrackResultListener trackResultListener = new TrackResultListener(this, gettingTrackInfoItem);
                        final RemoteTrackInfoLoader remoteInfoTask = new RemoteTrackInfoLoader(trackResultListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { gettingTrackInfoItem.uri });
                    }
                    else {
                        // A stream that is not fetched again goes straight to dialog 2 with an
                        // empty result.
                        this.showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.gettingTrackInfoItem = gettingTrackInfoItem;
                    final TrackInfoListener trackInfoLoadedListener = new TrackInfoLoadedListener(this, gettingTrackInfoItem);
                    // Asset files are read through a file descriptor. Other non-stream items use
                    // FileTrackInfoTask on their uri.
                    if (gettingTrackInfoItem.isAsset()) {
                        final AssetTrackInfoLoader assetInfoTask = new AssetTrackInfoLoader(trackInfoLoadedListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = gettingTrackInfoItem.uri;
                            // Asset paths are relative to the playlist folder, unless the folder
                            // is null or empty. Folder "a" and uri "b.mp3" give "a/b.mp3".
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }
                            else {
                                path = uri;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed. Both cases end in the fallback below.
                            final AssetFileDescriptor openFd = this.getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[] { openFd });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // The failed fetch is cleared, and the fallback runnable is posted
                            // through the handler.
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackRunnable(this, gettingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        // The task receives the item's uri as its only argument.
                        final FileTrackInfoTask urlInfoTask = new FileTrackInfoTask(trackInfoLoadedListener);
                        this.trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { gettingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu shows the current choice
     * each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off". Any other mode checks "on".
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                // Unknown repeat modes check "off", like OFF.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = 0;
                switch (repeatMode) {
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAudioWithPermission and map to ringtone, notification and
     * alarm. Only the first result is checked, because one permission was asked for.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted and is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            // Other codes are left to super.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Reload for expandable playlists: after an expansion the manager expands again, and after a
     * save it reloads with a one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Plain resource playlists need no reload.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio275844_PlaylistManager.getStatus(this);
            // The status comes from the manager's last finished step.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // The same maximum age as the default in onCreate.
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that state is being retained for a configuration change. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when non-null, so getParcelable in onCreate returns null otherwise.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Stored even when null. onCreate reads them back as null.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds to the service unless bound or already requested, registers
     * the three receivers, then syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The pending flag stops a second bind while the first connection has not arrived.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE 0 go with the bind intent.
            final Intent intent = new Intent("com.velvalin.ringtonessamsung.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, now-playing text, position, track and error broadcasts all go to one
        // receiver. The null check stops a second registration.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvalin.ringtonessamsung.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.velvalin.ringtonessamsung.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        // Load, not-loaded, save, expand and error results from the playlist manager.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Brings the controls in line with a service that may have changed while stopped.
        this.updateSeekBar();
    }

    /**
     * Runs after super. It saves, cancels background work, unbinds and unregisters, then drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // avoids a second write.
        if (this.playlistExpandable && !Audio275844_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelled with interruption, and the reference dropped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even when only requested, because bindService registered the connection when it
        // was called.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Each receiver registered in onStart is unregistered and nulled here, so onStart can
        // register it again.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped so the next onStart and updateSeekBar find fresh views.
        this.titleView = null;
        this.seekBar = null;
        // Also drops any parked spinner request.
        this.hideRefreshAction();
    }

    /**
     * Last toolbar color from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;

    /**
     * A toolbar color of -1 leaves the background as it is. n goes to applyThemeColors, where -1
     * again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the base activity sets as content.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Checks that the cache service knows a file path for the uri and that the file exists on
     * disk. This is file I/O, and CacheSyncTask calls it from its background thread.
     */
    private boolean isCached(final String s) {
        return this.cacheService != null && s != null && s.length() > 0 && new File(this.cacheService.getFilePath(s)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the local playlist object, no index matching is
                // done. The new playlist just takes the state and is handed over.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A service playing some other playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item there is still the one the service
                    // is playing. Otherwise the new playlist is searched for that item, first by
                    // item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but its current item now sits at index 5
                    // of the new playlist. The item check fails, indexOfItem gives 5, and 5
                    // becomes the current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so the list shows playing or
                // paused correctly.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no playlist receives the new one directly, without index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * The view is made visible again, so a stop between ticks does not leave the time hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Does nothing if the timer is missing.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Both indicators follow the stored preferences, not a playlist field.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvalin.ringtonessamsung.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Takes playlists from the manager into this screen and keeps the spinner in step with its
     * work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, sync the
            // service, redraw the list and indicators, and may hand the playlist to the service.
            if ("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, because it compares the service's
                // playlist with the old local one. It is true when the service has none or has the
                // same playlist.
                final boolean b = Audio275844.this.audioService != null && (Audio275844.this.audioService.getPlaylist() == null || Audio275844.this.audioService.getPlaylist().isSamePlaylist(Audio275844.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio275844.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio275844.this.getShuffleMode();
                // The loaded playlist is read from the manager's static slot.
                final Playlist currentPlaylist = Audio275844_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio275844.this.playlist = currentPlaylist;
                    Audio275844.this.playlist.repeatMode = repeatMode;
                    Audio275844.this.playlist.shuffleMode = shuffleMode;
                    Audio275844.this.syncServicePlaylist(Audio275844.this.playlist);
                    Audio275844.this.refreshList();
                    Audio275844.this.updateModeIndicators();
                    // A loaded playlist is written back to its file.
                    Audio275844.this.savePlaylist();
                    // The service switches to the new object only if it was on this screen's
                    // playlist or had none.
                    if (b) {
                        Audio275844.this.audioService.setPlaylist(Audio275844.this.playlist);
                        Audio275844.this.audioService.resumePosition = 0;
                    }
                    // The seek bar is synced after the service change, and a paused track on this
                    // playlist makes the time blink.
                    Audio275844.this.updateSeekBar();
                    if (Audio275844.this.audioService != null && Audio275844.this.isPlayingPlaylist() && Audio275844.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio275844.this.startBlinking();
                    }
                }
            }
            else {
                // With no saved playlist, an expansion from resources starts instead.
                if ("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio275844.this.expandPlaylist();
                    return;
                }
                // Same handling as LOADED, without the save, because the expand request already
                // asked the manager to save.
                if ("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean b2 = Audio275844.this.audioService != null && (Audio275844.this.audioService.getPlaylist() == null || Audio275844.this.audioService.getPlaylist().isSamePlaylist(Audio275844.this.playlist));
                    final Playlist.RepeatMode repeatMode2 = Audio275844.this.getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode2 = Audio275844.this.getShuffleMode();
                    final Playlist currentPlaylist2 = Audio275844_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist2 != null) {
                        Audio275844.this.playlist = currentPlaylist2;
                        Audio275844.this.playlist.repeatMode = repeatMode2;
                        Audio275844.this.playlist.shuffleMode = shuffleMode2;
                        Audio275844.this.syncServicePlaylist(Audio275844.this.playlist);
                        Audio275844.this.refreshList();
                        Audio275844.this.updateModeIndicators();
                        if (b2) {
                            Audio275844.this.audioService.setPlaylist(Audio275844.this.playlist);
                            Audio275844.this.audioService.resumePosition = 0;
                        }
                    }
                    // The spinner stops even when no playlist came back.
                    Audio275844.this.hideRefreshAction();
                    return;
                }
                // Saves need no UI response.
                if ("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                // PlaylistStatus.valueOf throws on an unknown status name.
                if ("com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_EXPANDING: {
                                Audio275844.this.hideRefreshAction();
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
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio275844.this.isPlayingPlaylist()) {
                // A state change updates the buttons, blinking and progress, then redraws the rows
                // so their playing marks match.
                if ("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.STATE");
                    intent.getIntExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or unknown.
                    switch (AudioService.PlayerState.valueOf(stringExtra)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the progress.
                        case Preparing: {
                            if (Audio275844.this.audioService != null) {
                                Audio275844.this.setTitleText(Audio275844.this.audioService.getNowPlayingText());
                            }
                            Audio275844.this.updatePlayPauseButtons(true);
                            Audio275844.this.stopBlinking();
                            if (Audio275844.this.seekBar != null) {
                                Audio275844.this.seekBar.setProgress(0);
                            }
                            Audio275844.this.setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets progress and shows play. The title is blanked unless it
                        // is the no_track text.
                        case Stopped: {
                            Audio275844.this.resetProgress();
                            Audio275844.this.updatePlayPauseButtons(false);
                            Audio275844.this.stopBlinking();
                            // The no_track text stays so the user still sees that nothing is
                            // selected.
                            if (Audio275844.this.statusText != null && !Audio275844.this.statusText.equals(Audio275844.this.getString(R.string.no_track))) {
                                Audio275844.this.setTitleText("");
                            }
                            break;
                        }
                        // Playing re-syncs the seek bar, which also restarts the progress loop.
                        case Playing: {
                            Audio275844.this.updateSeekBar();
                            Audio275844.this.updatePlayPauseButtons(true);
                            Audio275844.this.stopBlinking();
                            break;
                        }
                        // Paused shows play and blinks the time.
                        case Paused: {
                            Audio275844.this.updatePlayPauseButtons(false);
                            Audio275844.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after each state change.
                    final RecyclerView.Adapter adapter = Audio275844.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position updates move the bar without seeking back, since progress set from
                    // code is not a user change.
                    if ("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio275844.this.seekBar != null) {
                            final int n = intent.getIntExtra("com.velvalin.ringtonessamsung.extra.SEEK_POSITION", 0);
                            Audio275844.this.seekBar.setProgress(n);
                            Audio275844.this.setCurrentTime(TimeFormatter.format(n));
                        }
                        return;
                    }
                    // An empty now-playing text becomes no_track. A stopped service blanks any
                    // other text, unless the current title is already no_track.
                    if ("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String stringExtra = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT");
                        if (stringExtra != null && stringExtra.length() != 0) {
                            if (Audio275844.this.audioService != null && Audio275844.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio275844.this.statusText != null && !Audio275844.this.statusText.equals(Audio275844.this.getString(R.string.no_track))) {
                                stringExtra = "";
                            }
                        }
                        else {
                            // Missing or empty text is shown as the no_track placeholder.
                            stringExtra = Audio275844.this.getString(R.string.no_track);
                        }
                        Audio275844.this.setTitleText(stringExtra);
                        return;
                    }
                    if (!"com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED".equals(action) && "com.velvalin.ringtonessamsung.broadcast.ERROR".equals(action)) {
                        final String stringExtra2 = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE");
                        if (stringExtra2 != null) {
                            Audio275844.this.setTitleText(stringExtra2);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Matches the cache service's records for each playlist item against the files on disk and the
     * service's playback state, off the main thread. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this activity, so it must be set before execute.
         */
        Audio275844 owner;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            // Without both a playlist and a cache service, there is nothing to reconcile.
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // Storage state and connectivity are read once per run, not per item.
                final boolean storageMounted = "mounted".equals(Environment.getExternalStorageState());
                final boolean online = ConnectivityHelper.isAvailable();
                // With a service, playback status is also reconciled. Without one, only the
                // downloaded flags are.
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem audioItem;
                    // The service's current item counts only when the service is on this playlist.
                    if (samePlaylist) {
                        audioItem = this.owner.audioService.getCurrentItem();
                    } else {
                        // When samePlaylist is false, isCurrent never matters, because both later
                        // checks that use it also test samePlaylist.
                        audioItem = AudioItem.empty();
                    }
                    final int size = this.owner.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameItem(audioItem);
                            if (this.owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A record marked downloaded is unmarked when storage is not
                                // mounted or its file is missing.
                                if (cacheItem.downloaded && !(storageMounted && this.owner.isCached(uri))) {
                                    this.owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Online, a queued item that is cacheable and not live starts
                                // downloading.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A record left as playing or streaming is stopped when its
                                    // item is not the service's current one on this playlist.
                                    this.owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is set to STREAMING, PLAYING or PAUSED
                            // from the service. Each such set counts as a change, even when the
                            // status was already that value.
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked, using the same
                    // rule as above.
                    final int size = this.owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.containsItem(uri) && this.owner.cacheService.getCacheItem(uri).downloaded && !(storageMounted && this.owner.isCached(uri))) {
                                this.owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.owner.playlist != null) {
                    final AudioCacheService cacheService = this.owner.cacheService;
                }
                changed = false;
            }
            // Boxed because the raw AsyncTask returns Object. onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or one with no changes, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            // A null recycler view also skips the redraw.
            if (!this.isCancelled() && b && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
