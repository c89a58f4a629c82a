/*
 * Shows a fixed list of audio tracks with transport controls. Playback runs in a bound
 * AudioService, SetRingtoneService assigns a track as ringtone, notification or alarm sound, and
 * the user can also share a track, view its info or manage its cached download. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded and expanded by the
 * Audio275847_PlaylistManager service, which hands it over through a static slot and answers with
 * broadcasts that PlaylistManagerReceiver handles. The activity binds to the audio service and
 * registers its receivers in onStart and undoes both in onStop. The local playlist and the
 * service's playlist are compared with isSamePlaylist, and most controls act only when they match.
 * Shuffle and repeat modes live in shared preferences, while the track info dialogs take their
 * text from fields that survive recreation through the saved instance state.
 */
package com.velvalin.ringtonessamsung;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens for clicks on the transport controls, row clicks and row context menus; the adapter
 * built in setupAdapter receives this object for all three roles.
 */
public class Audio275847 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
 
   /**
    * Only read by getEventName, which lower-cases it and appends a suffix, giving "audio_event".
    */
   private static final String EVENT_PREFIX = "Audio";
 
   /**
    * Name of the saved playlist file that the playlist manager loads and saves; expandPlaylist
    * passes the same name as a literal, so the two must stay equal.
    */
   private static final String PLAYLIST_FILE = "Audio275847_playlist.json";
 
   /**
    * Broadcast action for a failed set; onStart registers it next to the RINGTONE_SET action on
    * SetRingtoneReceiver.
    */
   private static final String SET_RINGTONE_ERROR_ACTION = "com.velvalin.ringtonessamsung.SetRingtoneService.ERROR";
 
   /**
    * Keys in the saved instance state bundle. onSaveInstanceState writes them and onCreate reads
    * them back; BAD_HTML_KEY keeps its stored value as written, so renaming either side loses the
    * value across recreation.
    */
   private static final String STATUS_TEXT_KEY = "StatusText";
   private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String BAD_HTML_KEY = "LastBad7Html";
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   /**
    * Keys in this activity's own private preferences from getPreferences. savePlaylistState writes
    * all three, but only PLAYLIST_POSITION_KEY is read back here, by setupAdapter.
    */
   private static final String PLAYLIST_POSITION_KEY = "listIndex";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   private static final String PLAYER_STATE_KEY = "playerState";
 
   /**
    * Group ids for context menu items. The item id of each entry carries the playlist index, and
    * onContextItemSelected switches on the group id to choose the action.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
   private static final int CANCEL_DOWNLOAD_PLAYBACK = 13;
   private static final int CONTEXT_MENU_DIRECT_CONTROL = 14;
   private static final int CONTEXT_MENU_INDIRECT_CONTROL = 15;
   private static final int CONTEXT_MENU_DIRECT_CONTROL_PAUSE = 16;
   private static final int CONTEXT_MENU_DIRECT_CONTROL_STOP = 17;
   private static final int CONTEXT_MENU_DIRECT_CONTROL_RESTART = 18;
   private static final int DELETE_TRACK = 19;
 
   /**
    * Request codes for the storage permission prompt. They also sit in pendingPermissionRequest,
    * so the later permission or settings callback knows which sound type to set.
    */
   private static final int RINGTONE_PERMISSION_REQUEST = 1;
   private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
   private static final int ALARM_PERMISSION_REQUEST = 3;
 
   /**
    * Request code for the system write settings screen; onActivityResult matches it to resume the
    * pending action.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;
 
   /**
    * Name of the shared preferences file that holds the repeat and shuffle modes; each is stored
    * by its enum name and parsed back with valueOf.
    */
   private static final String AUDIO_SHARED_PREFS_KEY = "com.velvalin.ringtonessamsung.AudioActivity";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
 
   /**
    * Ids of the legacy managed dialogs handled by onCreateDialog and onPrepareDialog.
    */
   private static final int TRACK_INFO_DIALOG = 2;
 
   private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
 
   private static boolean sDebugFlag = true;
 
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it.
    */
   private static ParentChecker parentChecker = new ParentChecker();
 
   /**
    * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
    */
   private int swatchColor;
 
   /**
    * Last text passed to setTitleText, kept even when the title view is absent, so
    * onSaveInstanceState can restore it and the receivers can compare it with the no_track string.
    */
   private String statusText;
 
   /**
    * Set in onServiceConnected and cleared in onDestroy. Every use is guarded by a null check or
    * by isPlayingCurrentPlaylist, since the binding is asynchronous.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * When null, download and delete requests fall back to startService intents addressed to
    * AudioCacheService.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Cancelled and dropped in onStop, so no background scan outlives the visible activity.
    */
   private CacheUpdateTask cacheUpdateTask;
 
   /**
    * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Text and scroll offset shown by the track info dialog. They are package-private, are set by
    * showTrackInfo and are saved and restored with the instance state.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being looked up; a non-null value means a lookup is pending, and onCreate
    * treats a restored value as a reason to restore track info.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Uri compared by hasNewHtml to skip a remote lookup. It is volatile so a write from a
    * background thread is seen by the main thread.
    */
   volatile String lastBadHtml;
 
   /**
    * True when the resource arrays must be expanded by the playlist manager; it picks the load
    * path in onCreate and onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onCreate and consumed once by either onServiceConnected or setupAdapter, whichever
    * gets a playlist and service together first.
    */
   private boolean autoplayPending;
   /**
    * Set while a configuration change retains state and cleared again in onPause.
    */
   private boolean retainingInstance;
 
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item whose action view is swapped for a progress layout; null before the menu
    * exists and when the menu has no refresh item.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a showRefreshAction call made before the menu was built, so onCreateOptionsMenu can
    * start the spinner later.
    */
   private boolean progressWhenReady;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is open; its buttons clear it, and onCreate restores it so
    * the dialog content can be rebuilt.
    */
   boolean showingTrackInfo;
 
   /**
    * Playlist shown by this activity; onServiceConnected may replace it with the service's own
    * object when both are the same playlist.
    */
   private Playlist playlist;
   private CacheServiceHolder cacheServiceHelper;
 
   /**
    * Views found lazily. onStop clears seekBar and titleView so they are looked up again, and
    * playTrackAt clears titleView so updateSeekBar reloads the title.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
 
   /**
    * -1 until onCreate asks AppBrandResolver; passed back to it when share text falls back to the
    * brand name.
    */
   int defaultNameResId = -1;
 
   /**
    * -1 means nothing pending. Otherwise they hold a permission request code and the playlist
    * index to act on, kept across the rationale dialog, the system prompt and the settings screen.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionType = -1;
 
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
 
   /**
    * A single Toast reused by showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast toast = null;
 
   /**
    * Starting tints for the controls, replaced by applyThemeColors in onCreate and again when the
    * toolbar swatch arrives.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
 
   /**
    * serviceBound is true only after onServiceConnected. serviceBindRequested is true from
    * bindService until onStop, which keeps onStart and playTrackAt from binding twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
 
   /**
    * Switches that decide which context menu items exist and whether the share menu item is shown.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
 
   /**
    * Phase of the blink: each run shows the time view when this is true and hides it when false,
    * then flips it.
    */
   private boolean blinkOn = false;
   /**
    * Created with the activity, so posted runnables run on the thread that built it, the main
    * thread.
    */
   private final Handler handler = new Handler();
 
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;
 
   /**
    * Connection to AudioService. It reconciles the service's playlist with the local one and
    * refreshes the controls once the binding is live.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
 
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder is cast to ServiceBinder and the service is read through its reference, so
         // this only works with a binder that AudioService itself returned.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         // The seek bar and buttons are refreshed now, because the onStart call ran before the
         // service was known.
         updateSeekBar();
         // A paused player is shown by blinking the current time, matching what
         // AudioServiceReceiver does on a Paused broadcast.
         if (audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkHelper != null) {
               blinkHelper.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // An empty service takes this playlist without autoplay. When the service already
            // holds the same playlist, this activity adopts the service's object so both share one
            // current index and state; a different playlist is left playing untouched.
            if (serviceList == null || serviceList.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(serviceList)) {
               playlist = serviceList;
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }
            // A pending autoplay waits for a bound service that has a playlist, and it runs only
            // once.
            if (autoplayPending) {
               playTrackAt(0);
               autoplayPending = false;
            }
         }
         // The indicators are drawn from stored preferences, not from the service's modes.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }
 
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps the last reference until onDestroy.
         serviceBound = false;
      }
 
   };
 
   /**
    * Connection to the cache service. Once bound, the cache data file is queued and direct cache
    * calls replace intents.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
 
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheServiceBound = true;
         cacheService.queueItem("Audio275847_cache.dat");
      }
 
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // With the connection lost the helper is dropped too; callers see cacheService only
         // through its own null checks.
         cacheServiceHelper = null;
      }
   };
 
   // toggles the visibility of the current time view while playback is paused
   private Blinker blinkHelper = new Blinker(new Runnable() {
 
      // Does nothing until the time view has been looked up, so blinking before the controls exist
      // has no effect.
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });
 
   /**
    * Moves the seek bar and the time text once a second. It posts itself again only while the
    * service is playing, so it stops on its own at pause or stop; updateSeekBar starts it.
    */
   private Runnable progressUpdater = new Runnable() {
 
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               // A -1 position means no known position; setProgress clamps it to the bar's minimum
               // and the text shows "0:00".
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
 
   };
 
   /**
    * Builds the share text for an item. Example: title "Song", album "Live", no artist, year
    * "1999" gives "Song (Live, 1999)" inside the listening_to string. Parts are joined with ", "
    * in the order album, artist, year. An empty title falls back to the url and skips both the
    * parentheses and the isUrl suffix. A null item gives an empty label.
    */
   private String buildTrackLabel(AudioItem metadata) {
      String label;
      if (metadata != null) {
         label = metadata.title;
         // A missing or empty title falls back to the uri, and when both are empty the label
         // becomes "".
         if (label == null || label.length() <= 0) {
            String url = metadata.uri;
            if (url != null && url.length() > 0) {
               label = metadata.uri;
            } else {
               label = "";
            }
         } else {
            String album = metadata.album;
            String artist = metadata.artist;
            String year = metadata.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only present parts are joined. Example: album empty, artist "Band", year "2001"
            // gives "Title (Band, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
               StringBuilder sb = new StringBuilder();
               sb.append(label);
               sb.append(" (");
               if (hasAlbum) {
                  sb.append(album);
                  if (hasArtist) {
                     sb.append(", ");
                     sb.append(artist);
                  }
                  if (hasYear) {
                     sb.append(", ");
                     sb.append(year);
                  }
               } else if (hasArtist) {
                  sb.append(artist);
                  if (hasYear) {
                     sb.append(", ");
                     sb.append(year);
                  }
               } else if (hasYear) {
                  sb.append(year);
               }
               sb.append(")");
               label = sb.toString();
            }
            // For url items the uri follows the label after a space, for example "Title (Live)"
            // followed by " " and the uri.
            if (metadata.isUrl()) {
               // if we have a label, add a space
               if (label.length() > 0) {
                  label += " ";
               }
               label += metadata.uri;
            }
         }
      } else {
         label = "";
      }
      // Even an empty label is wrapped in listening_to, so callers receive the formatted resource
      // string.
      return getString(R.string.listening_to, label);
   }
 
   /**
    * Stores the request and index first, because both the dialog and the permission callback act
    * on the fields instead of on the arguments. With permission granted it sets the sound now,
    * otherwise it shows a rationale dialog or requests the permission directly.
    */
   private void checkStoragePermission(final int requestCode, final int index) {
      pendingPermissionRequest = requestCode;
      pendingPermissionType = index;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user; the permission is requested again
            // from the dialog listener.
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
 
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; any button except positive
                        // drops the pending request.
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Reuses the stored request code as the permission request code, so
                              // onRequestPermissionsResult can dispatch on it.
                              ActivityCompat.requestPermissions(Audio275847.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                              break;
                           default:
                              pendingPermissionRequest = -1;
                              pendingPermissionType = -1;
                              break;
                        }
                     }
 
                  }, new DialogInterface.OnCancelListener() {
 
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                     }
 
                  });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
            // Result of the request is handled in onRequestPermissionsResult
         }
      } else {
         // We already have permission
         switch (requestCode) {
            // Each permission request code maps to one RingtoneManager type; an unknown code does
            // nothing but still clears the pending fields below.
            case RINGTONE_PERMISSION_REQUEST:
               setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case NOTIFICATION_PERMISSION_REQUEST:
               setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case ALARM_PERMISSION_REQUEST:
               setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         // Cleared only after acting, so a second request cannot pick up this one's index.
         pendingPermissionRequest = -1;
         pendingPermissionType = -1;
      }
   }
 
   /**
    * Asks the playlist manager service to load the saved playlist file, passing the maximum age in
    * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * to PlaylistManagerReceiver.
    */
   private void loadPlaylistWithMaxAge(long millis) {
      Intent intent = new Intent(
            "com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.LOAD", null,
            this,
            Audio275847_PlaylistManager.class);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
      startService(intent);
   }
 
   /**
    * The lookup fields are cleared at once, on the calling thread, while the UI work is posted to
    * the handler. This keeps a later cancel from acting on a finished task.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      // clear task
      trackInfoTask = null;
      gettingTrackInfoItem = null;
 
      if (handler != null) {
         handler.post(new Runnable() {
 
            @Override
            public final void run() {
               // The progress dialog is removed, not just dismissed, so the next showDialog builds
               // it again and onPrepareDialog starts a fresh lookup.
               removeDialog(TRACK_INFO_PROGRESS_DIALOG);
               // TrackInfo2.empty() is compared by reference; both it and null take the plain
               // branch with no listener statistics.
               if (info != null && info != TrackInfo2.empty()) {
                  String sep = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     // A stream title is put below the item title after a blank line, for example
                     // "Radio" then two separators then "Tune".
                     trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  StringBuilder sb = new StringBuilder();
                  // Any non-zero online flag counts as online. The lines that follow are separated
                  // by the platform line separator and give listeners, peak, maximum and bitrate.
                  if (info.online != 0) {
                     sb.append(getString(R.string.metadata_status_online));
                  } else {
                     sb.append(getString(R.string.metadata_status_offline));
                  }
                  sb.append(sep);
                  sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners));
                  sb.append(sep);
                  sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                  sb.append(sep);
                  sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                  sb.append(sep);
                  sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                  trackInfoShoutcast = sb.toString();
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // This path gives no artist, album or year, so those sections are hidden when
               // onPrepareDialog runs.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // The dialog opens at its top for each new item.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog calls onPrepareDialog, which copies the fields set above into the
               // views.
               showDialog(TRACK_INFO_DIALOG);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Readies TRACK_INFO_DIALOG for the track whose info is in: the lookup is over, and the view opens at
    * its top.
    */
   void prepareTrackInfoView() {
      trackInfoTask = null;
      gettingTrackInfoItem = null;
      trackInfoScrollY = 0;
   }
 
   /**
    * SHUFFLE only tints the current icon with the active color. SEQUENTIAL and any other mode
    * reset the shuffle icon and dim it.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton ib = findViewById(R.id.indicator_shuffle);
      if (ib != null) {
         switch (mode) {
         case SHUFFLE:
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case SEQUENTIAL:
         default:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
 
   /**
    * The local and service playlists are changed separately. The service's list is shuffled only
    * when it is not hasSameTracks with the local one, so the same tracks are not shuffled twice.
    * The mode is stored by enum name for getShuffleMode.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
      // The local playlist is reordered whenever SHUFFLE is chosen; choosing SEQUENTIAL only
      // changes the mode field and does not restore the order.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      // commit writes at once, so a following getShuffleMode reads the new value.
      SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edits = prefs.edit();
         if (edits != null) {
            edits.putString(PLAYLIST_MODE_KEY, mode.name());
            edits.commit();
         }
      }
      // Menu callers pass null and get no toast; the indicator button passes a message.
      if (toastMsg != null && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }
 
   /**
    * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and differ
    * only in tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView iv = findViewById(R.id.indicator_repeat);
      if (iv != null) {
         switch (mode) {
         case ONE_TRACK:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case OFF:
         default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
 
   /**
    * The service gets the mode through its setter and the local playlist through its field; the
    * value is then stored for getRepeatMode and the menu check marks.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edits = prefs.edit();
         if (edits != null) {
            edits.putString(REPEAT_MODE_KEY, mode.name());
            edits.commit();
         }
      }
      if (toastMsg != null && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }
 
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
         DialogInterface.OnCancelListener cancelListener) {
      // Both buttons report to the same click listener, which tells them apart by the which
      // argument, while the cancel listener covers back and outside taps.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }
 
   /**
    * The pause button shows only when the service is playing this activity's playlist; otherwise
    * play shows. Example: the service plays a different playlist, so play stays visible even
    * though audio is running.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean visible = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         if (visible) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (visible) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
 
   // true if a cache service is bound and the cached file for the url exists
   private boolean hasCachedFile(String url) {
      // CacheUpdateTask calls this from its background loop, so the file check runs off the main
      // thread there.
      return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getFilePath(url)).exists();
   }
 
   // true if the url is set and differs from the last one that failed
   private boolean hasNewHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }
 
   /**
    * Records the pending action, then offers the system screen where the user can allow writing
    * settings. onActivityResult continues with checkStoragePermission if the grant was given.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int index) {
      pendingPermissionRequest = requestCode;
      pendingPermissionType = index;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
 
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open for this app rather than
                        // as a list of all apps.
                        Uri uri = Uri.parse("package:com.velvalin.ringtonessamsung");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                  }
               }
 
            }, new DialogInterface.OnCancelListener() {
 
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionType = -1;
               }
 
            });
   }
 
   // moves the given playlist to the track the service is on, then hands it to the service
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      // Callers assign the loaded playlist to the playlist field before calling, so the
      // isIdentical test below compares the service's list with that same list.
      if (audioService != null && loadedPlaylist != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            // When the service already holds this exact list, index matching is skipped and only
            // the player state is copied.
            if (!serviceList.isIdentical(playlist)) {
               // A service busy with another playlist keeps it, and nothing is handed over.
               if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                  return;
               }
               int index = serviceList.getCurrentIndex();
               // The service list's index is trusted only if its item there is the service's
               // current item. Otherwise the current item is searched in the loaded list, first as
               // an item and then by uri; for example, a track moved from index 2 to 5 is found at
               // 5.
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = loadedPlaylist.indexOfItem(currentItem);
                     if (index == -1) {
                        index = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index still at -1 or out of range leaves the loaded list's own current index
               // unchanged.
               if (loadedPlaylist.isValidIndex(index)) {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }
            // Copies the service's state so the rows and savePlaylistState reflect what is really
            // playing.
            loadedPlaylist.playerState = audioService.getState();
         }
         // resumePosition is reset to 0 on every hand-over, as everywhere else setPlaylist is called.
         audioService.setPlaylist(loadedPlaylist);
         audioService.resumePosition = 0;
      }
   }
 
   /**
    * Null or empty text shows nothing.
    */
   private void showToast(String s) {
      if (s != null && s.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(s);
            toast.show();
         }
      }
   }
 
   /**
    * A toolbar color of -1 means using the toolbar theme's foreground color. The inactive color is
    * a dimmed version of the active one and equals it when the theme attribute does not resolve.
    * Play, pause, previous, next and both time texts get the active color, while shuffle and
    * repeat start dimmed until their update methods retint them.
    */
   private void applyThemeColors(int toolbarBackgroundColor) {
      if (toolbarBackgroundColor == -1) {
         // use default
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, theme));
         }
      } else {
         activeColor = toolbarBackgroundColor;
      }
      inactiveColor = activeColor;
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
      }
      ImageView iv = findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
      tv = findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
      iv = findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      iv = findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      tv = findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
   }
 
   /**
    * Checks run in order: storage mounted, playlist present, valid index, live stream refused,
    * ringtone refused without cellular service. Each failure shows its own toast, and only a
    * passing item is handed to SetRingtoneService with its folder and sound type.
    */
   private void setRingtoneOrSound(int index, int type) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         AudioItem item = null;
         if (playlist != null) {
            // The index comes from a context menu item id and may be stale, so it is checked
            // before getItem.
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               // A live stream cannot become a sound, whatever the type.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                        Toast.LENGTH_LONG).show();
               } else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent msgIntent = new Intent(this, SetRingtoneService.class);
                  msgIntent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_ITEM", item);
                  msgIntent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                  msgIntent.putExtra("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(msgIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
               Toast.LENGTH_LONG).show();
      }
   }
 
   /**
    * Looks up the view only once and silently skips when the layout has none.
    */
   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }
 
   /**
    * Sets the local current index even without a service, then hands the whole playlist to the
    * service and starts playback at the index. The adapter must already exist, because the item is
    * read through it.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(index);
      }
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the view reference makes updateSeekBar reload the now-playing text for the new
         // track.
         titleView = null;
         // If the service is not bound yet, it binds with the same intent; onServiceConnected then
         // refreshes the controls.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }
 
   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }
 
   /**
    * Returns "audio_event" for the "Audio" prefix.
    */
   private static String getEventName() {
      return EVENT_PREFIX.toLowerCase() + "_event";
   }
 
   /**
    * Maps a RingtoneManager type to its display name for toasts and throws
    * IllegalArgumentException for any other type; callers pass only the three types used here.
    */
   private String getTypeName(int type) {
      String name;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }
 
   /**
    * The text is stored before the view lookup, so onSaveInstanceState keeps it even if the
    * controls are not inflated.
    */
   private void setTitleText(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }
 
   /**
    * Puts a blank playlist with path, modes and owner class into the manager's static
    * current-playlist slot, then starts expansion from the resource array ids.
    * SAVE_AFTER_EXPANDING writes the result to the playlist file, and the spinner runs until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio275847_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio275847/playlist_759964_417767_275847";
      builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio275847_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio275847_track_files);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio275847_track_titles);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio275847_track_descriptions);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio275847_track_types);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME",
            "Audio275847_playlist.json");
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }
 
   /**
    * The first call creates the adapter, with this activity as context and both listeners; later
    * calls only swap in the current playlist. The scroll position saved by savePlaylistState is
    * restored, defaulting to row 0.
    */
   void setupAdapter() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                  new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275847));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt(PLAYLIST_POSITION_KEY, 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         // A pending autoplay starts at track 0 when the service is stopped, or paused on a
         // different playlist (&& binds tighter than ||). It is cleared either way, so it runs at
         // most once.
         if (autoplayPending && playlist != null && audioService != null) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrackAt(0);
            }
            autoplayPending = false;
         }
      }
   }
 
   /**
    * The stored name is parsed with valueOf, so an unknown name throws IllegalArgumentException.
    * The fallback through playlist, service and OFF is reached only when no preferences object is
    * returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
         String str = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(str);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }
 
   /**
    * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences(AUDIO_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
         String str = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(str);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }
 
   /**
    * Saves the first fully visible row, or 0 when none is, and, if a playlist exists, its state
    * name and current index. Runs from onPause and before a refresh.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            position = 0; // nothing is visible: put at top of list
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(PLAYLIST_POSITION_KEY, position);
               if (playlist != null) {
                  editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
 
   /**
    * Gate for most playback UI. The seek bar, the play/pause buttons and the service broadcasts
    * are acted on only while the service plays a playlist that isSamePlaylist this activity's.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }
 
   /**
    * Before Android 6.0 (API 23) the write settings grant comes with installation, so no check is
    * needed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }
 
   /**
    * Without a TelephonyManager the device counts as having service. PHONE_TYPE_NONE, as on
    * devices with no cellular radio, hides the ringtone menu item and blocks setting a ringtone.
    */
   private boolean hasCellularService() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
 
   /**
    * Replaces the refresh icon with a progress layout when the menu item exists; otherwise it sets
    * progressWhenReady so onCreateOptionsMenu starts the spinner.
    */
   private void showRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         progressWhenReady = false;
      } else {
         // start the animation once the menu item exists
         progressWhenReady = true;
      }
   }
 
   /**
    * Clears progressWhenReady in both cases, so a menu built later does not restart the spinner.
    */
   void hideRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, null);
      }
      progressWhenReady = false;
   }
 
   /**
    * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
    * while the service plays this playlist: its maximum becomes the track duration, a -1 position
    * or duration shows "0:00", and the once-a-second updater starts while playing. In every other
    * case the bar is disabled.
    */
   private void updateSeekBar() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is filled in only when there is no cached view reference, which
               // playTrackAt and onStop clear on purpose.
               if (titleView == null) {
                  setTitleText(audioService.getNowPlayingText());
               }
               int position = audioService.getCurrentPosition();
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
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags seek, and only on this
            // playlist, while the time text follows the thumb in the same units as getDuration.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
 
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }
 
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
 
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }
 
   /**
    * The playlist goes through the manager's static slot and then the SAVE request writes it to
    * the playlist file; the reply is a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.action.SAVE", null, this,
            Audio275847_PlaylistManager.class);
      intent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
      Audio275847_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
 
   /**
    * A negative position, such as RecyclerView.NO_POSITION, is ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position >= 0) {
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
 
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      populateContextMenuImpl(menu, position);
   }
 
   /**
    * Each entry's item id is the playlist index and its group id the action, both read back in
    * onContextItemSelected. An invalid index gives an empty menu, and a null item gets a generic
    * header and no track info entry.
    */
   private void populateContextMenuImpl(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs both the switch and a cellular radio, matching the check in
         // setRingtoneOrSound.
         if (ringtoneEnabled && hasCellularService()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }
 
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio275847_activity_title);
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
    * Class names of the parent screens come from the activity_000_classes string array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
 
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
 
   /**
    * Asks the shared static checker with the "material" argument.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }
 
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
 
   /**
    * After the write settings screen, a pending action continues to the storage permission check
    * when the grant now holds; otherwise it is forgotten. Every request code is still passed to
    * super.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case WRITE_SETTINGS_REQUEST: {
            if (canWriteSettings()) {
               if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                  checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
               }
            } else {
               pendingPermissionRequest = -1;
               pendingPermissionType = -1;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
 
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
 
   /**
    * Routes clicks by view id. Play hands the local playlist to the service and plays its current
    * index, or 0 without a playlist. Pause and stop go to the service when bound.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.velvalin.ringtonessamsung.extra.TRACK_INDEX", index);
               intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service plays another playlist, or none, previous and next only move the
            // local current index and redraw the rows.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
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
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, each with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
 
   /**
    * The item id is the playlist index set in populateContextMenuImpl, and -1 marks an item from
    * elsewhere, which goes to super. Sound items first need write settings access on Android 6.0
    * and later, then storage permission, and only then is the sound set.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean result = true;
 
      int index = menuItem.getItemId();
      if (index == -1) {
         result = super.onContextItemSelected(menuItem);
      } else {
         switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermission(RINGTONE_PERMISSION_REQUEST, index);
                  } else {
                     requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                  }
               }
               break;
            case CONTEXT_MENU_NOTIFICATION:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermission(NOTIFICATION_PERMISSION_REQUEST, index);
                  } else {
                     requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                  }
               }
               break;
            case CONTEXT_MENU_ALARM:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermission(ALARM_PERMISSION_REQUEST, index);
                  } else {
                     requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                  }
               }
               break;
            case CONTEXT_MENU_SHARE:
               if (shareEnabled) {
                  Intent msgIntent = null;
                  if (playlist != null) {
                     AudioItem item = playlist.getItem(index);
                     if (item != null) {
                        // The label falls back to the brand name only when the formatted text
                        // comes out empty.
                        String text = buildTrackLabel(item);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppBrandResolver.getBrandName(this, defaultNameResId));
                        }
                        msgIntent = new Intent(Intent.ACTION_SEND);
                        msgIntent.setType("text/plain");
                        msgIntent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast
                              .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                              .show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (msgIntent != null) {
                     startActivity(msgIntent);
                  }
               }
               break;
            case CONTEXT_MENU_TRACK_INFO:
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     item.type.isLiveStream();
                     // The item is recorded before showDialog, because onPrepareDialog of the
                     // progress dialog reads it to start the lookup.
                     gettingTrackInfoItem = item;
                     showDialog(TRACK_INFO_PROGRESS_DIALOG);
                  }
               }
               break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  // Only cacheable, non-live items can download. A bound cache service is called
                  // directly, otherwise an intent carries the uri and autoplay flag.
                  if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(item.uri, false, true);
                     } else {
                        Intent svc = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                        svc.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", true);
                        startService(svc);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case CONTEXT_MENU_DOWNLOAD_ONLY: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(item.uri, false, false);
                     } else {
                        Intent svc = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                        svc.putExtra("com.velvalin.ringtonessamsung.extra.AUTOPLAY", false);
                        startService(svc);
                     }
                  }
               }
               break;
            }
            case CANCEL_DOWNLOAD_PLAYBACK: {
               // Cancelling needs a bound cache service; there is no intent fallback here.
               if (playlist != null && cacheService != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     cacheService.cancelDownload(item.uri);
                  }
               }
               break;
            }
            case CONTEXT_MENU_DIRECT_CONTROL: {
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case CONTEXT_MENU_INDIRECT_CONTROL: {
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case CONTEXT_MENU_DIRECT_CONTROL_PAUSE: {
               // Pause and stop act only when this index is the current track of the playlist the
               // service holds; otherwise the selection does nothing.
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.resumePosition = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case CONTEXT_MENU_DIRECT_CONTROL_STOP: {
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.resumePosition = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case CONTEXT_MENU_DIRECT_CONTROL_RESTART: {
               if (audioService != null && playlist != null) {
                  boolean updated;
                  // Restart seeks the current track to 0. For any other track only the saved cache
                  // progress is reset, and only if the cache service is bound; the rows are
                  // redrawn only when something changed.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.resumePosition = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                     }
                     updated = true;
                  } else if (cacheService != null) {
                     // item isn't in current playlist
                     cacheService.setProgress(playlist.getUri(index), 0);
                     updated = true;
                  } else {
                     updated = false;
                  }
                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case DELETE_TRACK: {
               // Deletes the cached file directly when bound, otherwise through a DELETE intent
               // with the uri.
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(item.uri);
                     } else {
                        Intent svc = new Intent("com.velvalin.ringtonessamsung.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.velvalin.ringtonessamsung.extra.FROM_URI", item.uri);
                        startService(svc);
                     }
                  }
               }
               break;
            }
            default:
               result = super.onContextItemSelected(menuItem);
               break;
         }
      }
      return result;
   }
 
   /**
    * Builds the controls, restores saved state and picks the playlist source. When the manager is
    * idle, an expandable playlist is requested from it and any other playlist is built at once
    * from resource arrays. When the manager is busy, its pending broadcast delivers the result,
    * which the receivers registered in onStart handle.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio275847_activity_title);
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated root keeps the id from its own layout rather than one assigned by the
         // stub.
         stub.setInflatedId(ViewStub.NO_ID);
         View v = stub.inflate();
         if (v == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton ib = findViewById(R.id.prev);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      ib = findViewById(R.id.next);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      ib = findViewById(R.id.indicator_shuffle);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      ib = findViewById(R.id.indicator_repeat);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
 
      recyclerView = findViewById(R.id.recycler);
      // Rows do not change the list's size, so RecyclerView can skip relayout of the list itself
      // on item changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (defaultNameResId == -1) {
         defaultNameResId = AppBrandResolver.getBrandCode(this);
      }
 
      boolean restoreTrackInfo;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
         gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         // Track info counts as restored when the dialog was open or when a lookup was still
         // pending.
         restoreTrackInfo = showingTrackInfo;
         if (gettingTrackInfoItem != null) {
            restoreTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         // Restores the visible title from before recreation.
         if (statusText != null) {
            setTitleText(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      } else {
         restoreTrackInfo = false;
      }
      // A load or expansion still running, for example across a rotation, is not started again.
      boolean isLoading = Audio275847_PlaylistManager.isLoadingOrExpanding(this);
      autoplayPending = false;
      if (!isLoading) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio275847_track_types,
               R.array.Audio275847_track_files);
         if (playlistExpandable) {
            // Expandable playlists always get the refresh menu item.
            needRefreshAction = true;
            // use the saved playlist if it is less than one day old, unless track info is being restored
            long loadInterval;
            // The branches differ only in the maximum age: 0 while track info is restored,
            // otherwise one day.
            if (showingTrackInfo || restoreTrackInfo) {
               loadInterval = 0L;
            } else {
               loadInterval = DateUtils.DAY_IN_MILLIS;
            }
            loadPlaylistWithMaxAge(loadInterval);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio275847/playlist_759964_417767_275847";
            builder = builder.fromResources(this, R.array.Audio275847_track_files,
                  R.array.Audio275847_track_titles, R.array.Audio275847_track_descriptions,
                  R.array.Audio275847_track_types);
            builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            // A non-expandable playlist is final as built, so the adapter is set up at once
            // without the manager.
            playlist = builder.build();
            setupAdapter();
         }
      } else {
         // On recreation the flags were already restored from the bundle; they are recomputed only
         // on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275847_track_types,
                  R.array.Audio275847_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Resumes the spinner for an expansion still in progress.
         if (Audio275847_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }
 
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
      LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentLayout);
 
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
 
      // -1 selects the toolbar theme's default foreground color.
      applyThemeColors(-1);
   }
 
   /**
    * Builds the two managed dialogs. The info dialog's view is inflated here, while its text is
    * filled on every showing in onPrepareDialog. OK and cancel clear showingTrackInfo so the
    * dialog is not rebuilt after recreation.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
 
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
 
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
 
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
 
            }).create();
            break;
         case TRACK_INFO_PROGRESS_DIALOG: {
            ProgressDialog pb = new ProgressDialog(this);
            dialog = pb;
            pb.setMessage(getString(R.string.getting_track_info));
            pb.setIndeterminate(true);
            // Cancelling the progress dialog aborts a running loader and removes the dialog, so
            // the next showing builds it again and restarts the lookup.
            pb.setOnCancelListener(new DialogInterface.OnCancelListener() {
 
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                  }
               }
 
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }
 
   /**
    * The share item, when enabled, is forced into the action bar with its icon. The refresh item
    * stays only when needRefreshAction is set, and a spinner requested earlier starts now that the
    * item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled) {
         MenuItem mi = menu.findItem(R.id.share);
         if (mi != null) {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (mi != null) {
               mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               mi.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
 
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
 
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
 
   /**
    * Unbinding happens in onStop; here only the running lookup is cancelled and the service
    * reference dropped.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
 
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfoItem = null;
      audioService = null;
   }
 
   /**
    * Items that are handled return true; the shuffle items and unknown ids fall through to super.
    * Refresh saves the scroll and player state before expanding again.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh: {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.repeat_mode_all:
            // Repeat items count as handled only with a playlist present.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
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
         case R.id.share:
            String text = "";
            // Sharing prefers the service's now-playing text unless it equals the no_track string,
            // then appends the uri for url items. Without a current service track it uses the
            // local current item, and an empty result falls back to the brand name.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem metadata = audioService.getCurrentItem();
               if (metadata != null && metadata.isUrl()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += metadata.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppBrandResolver.getBrandName(this, defaultNameResId));
            }
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(msgIntent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }
 
   /**
    * Saves the scroll position and player state on every pause, so setupAdapter can restore them
    * later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistState();
      retainingInstance = false;
   }
 
   /**
    * For the info dialog, each of the five sections is hidden entirely (heading, divider and text)
    * when its text is empty. For the progress dialog, each preparation starts a new lookup from
    * gettingTrackInfoItem, which onCreate restores from saved state.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case TRACK_INFO_DIALOG:
            if (showingTrackInfo) {
               if (trackInfoView != null) {
                  TextView tv = trackInfoView.findViewById(R.id.title_text);
                  if (tv != null) {
                     if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                     } else {
                        tv.setText(trackInfoTitle);
                     }
                  }
                  View hv = trackInfoView.findViewById(R.id.artist_heading);
                  View lv = trackInfoView.findViewById(R.id.artist_line);
                  tv = trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                     if (hv != null) {
                        hv.setVisibility(View.GONE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  } else {
                     if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  hv = trackInfoView.findViewById(R.id.album_heading);
                  lv = trackInfoView.findViewById(R.id.album_line);
                  tv = trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                     if (hv != null) {
                        hv.setVisibility(View.GONE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  } else {
                     if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  hv = trackInfoView.findViewById(R.id.year_heading);
                  lv = trackInfoView.findViewById(R.id.year_line);
                  tv = trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                     if (hv != null) {
                        hv.setVisibility(View.GONE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  } else {
                     if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                  lv = trackInfoView.findViewById(R.id.shoutcast_line);
                  tv = trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                     if (hv != null) {
                        hv.setVisibility(View.GONE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  } else {
                     if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  hv = trackInfoView.findViewById(R.id.description_heading);
                  lv = trackInfoView.findViewById(R.id.description_line);
                  tv = trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                     if (hv != null) {
                        hv.setVisibility(View.GONE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  } else {
                     if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                     }
                     if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                           // The scroll is restored through post so it runs after the dialog's
                           // views have been laid out; it is applied only when a description is
                           // shown.
                           sv.post(new Runnable() {
 
                              @Override
                              public final void run() {
                                 sv.scrollTo(0, trackInfoScrollY);
                              }
 
                           });
                        }
                     }
                  }
               }
            }
            break;
         case TRACK_INFO_PROGRESS_DIALOG:
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
               // A live stream uses the remote loader unless its uri equals lastBadHtml, in which
               // case empty info is shown at once without a network lookup.
               if (item.type.isLiveStream()) {
                  if (hasNewHtml(item.uri)) {
                     gettingTrackInfoItem = item;
                     Audio275847TrackInfoCallback callback = new Audio275847TrackInfoCallback(this, item);
                     RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                     trackInfoTask = loader;
                     loader.execute(new String[] { item.uri });
                  } else {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               } else {
                  gettingTrackInfoItem = item;
                  Audio275847TrackInfoListener listener = new Audio275847TrackInfoListener(this, item);
                  if (item.isAsset()) {
                     AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                     trackInfoTask = loader;
                     try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String asset;
                        // Asset paths are prefixed by the playlist folder, for example folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           asset = folder + "/" + url;
                        } else {
                           asset = url;
                        }
                        loader.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Audio275847FallbackInfoRunnable(this, item));
                        }
                     }
                  } else {
                     // Items that are neither live nor assets are read from their uri by
                     // FileTrackInfoTask.
                     FileTrackInfoTask task = new FileTrackInfoTask(listener);
                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            } else if (handler != null) {
               handler.post(new Audio275847UnableToLoadRunnable(this));
            }
            break;
      }
   }
 
   /**
    * Checks the shuffle and repeat submenu entries that match the stored modes, each time the menu
    * is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId;
            switch (getRepeatMode()) {
               case OFF:
                  checkedId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  checkedId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
 
   /**
    * Acts only when the first result is a grant; an empty result array means the prompt was
    * cancelled. The pending fields are cleared after every result, including codes passed to
    * super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // callback handler for ActivityCompat.requestPermissions
      switch (requestCode) {
         case RINGTONE_PERMISSION_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case NOTIFICATION_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case ALARM_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
   }
 
   /**
    * Only expandable playlists reload on return. EXPANDED status expands again, SAVED loads the
    * file with a one-day limit, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdLoader.refresh();
         PlaylistStatus status = Audio275847_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
         }
      }
   }
 
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
 
   @Override
   protected void onResume() {
      super.onResume();
   }
 
   /**
    * Marks that state is being retained across a configuration change, then defers to super.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
 
   /**
    * The dialog's scroll offset is captured only while it is shown; otherwise the key is left out
    * and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (gettingTrackInfoItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
      }
      outState.putString(BAD_HTML_KEY, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
      outState.putString(STATUS_TEXT_KEY, statusText);
   }
 
   // bind to the service in onStart() and unbind in onStop()
   @Override
   protected void onStart() {
      // Each step is guarded, so repeated starts do not bind or register twice, and onStop undoes
      // every step.
      super.onStart();
 
      playerType = PodcastPreferences.getPlayerType(this);
 
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.velvalin.ringtonessamsung.audio.action.START", null, this,
               AudioService.class);
         // Player type 0 is sent here just as on the play button, independent of the playerType
         // read above.
         intent.putExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
 
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED");
         filter.addAction("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED");
         filter.addAction("com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED");
         filter.addAction("com.velvalin.ringtonessamsung.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
 
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET");
         filter.addAction(SET_RINGTONE_ERROR_ACTION);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }
 
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
 
      // Before the connection completes, this usually leaves the seek bar disabled;
      // onServiceConnected refreshes it.
      updateSeekBar();
   }
 
   @Override
   protected void onStop() {
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving or expanding it.
      if (this.playlistExpandable && !Audio275847_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheUpdateTask != null) {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }
      // A binding is undone here, also one still waiting for its connection. Both flags are
      // reset so the next onStart binds again.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // View references are dropped so the next start looks them up again, and the spinner flag is
      // cleared.
      titleView = null;
      seekBar = null;
      hideRefreshAction();
   }
 
   /**
    * A background color of -1 leaves the controls bar as it is; the toolbar color goes to
    * applyThemeColors, where -1 again means the theme default.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
      if (backgroundColor != -1) {
         swatchColor = backgroundColor;
         LinearLayout controlsBar = findViewById(R.id.music_controls);
         if (controlsBar != null) {
            controlsBar.setBackgroundColor(swatchColor);
         }
      }
      applyThemeColors(toolbarColor);
   }
 
   // deliberately does not call super
   @Override
   protected void onUserLeaveHint() {
   }
 
   /**
    * Supplies the audio_main layout that onCreate then searches for the stub, buttons and
    * RecyclerView.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
 
   /**
    * Registered in onStart for the success and error broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
 
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET".equals(action)) {
            SET_RINGTONE_ERROR_ACTION.equals(action);
         }
      }
 
   }
 
   /**
    * Handles the playlist manager's replies. On LOADED or EXPANDED it adopts the manager's current
    * playlist with the stored modes, syncs the service, rebuilds the adapter and indicators, and
    * hands the list over when allowed. NOT_LOADED triggers a fresh expansion, and an ERROR with
    * status ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
 
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updatePlaylist = true;
            // Decided before the local playlist is replaced: the hand-over happens only with a
            // bound service whose playlist is null or the same as the old local one. Example: a
            // service playing another screen's playlist keeps it.
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               updatePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio275847_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               setupAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded playlist is saved again with the modes just applied.
               savePlaylist();
               if (updatePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               updateSeekBar();
               // A paused service on this playlist makes the time blink again.
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlayerState.Paused) {
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
               }
            }
         } else if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // the saved playlist is not available: expand it again
            expandPlaylist();
         } else if ("com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            boolean updatePlaylist = true;
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               updatePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio275847_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               // No save here, since the expand request asked the manager to save after expanding.
               setupAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (updatePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            hideRefreshAction();
         } else if (!"com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.velvalin.ringtonessamsung.Audio275847.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // valueOf needs a status name known to PlaylistStatus; only ERROR_EXPANDING changes
               // anything.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
      }
 
   }
 
   /**
    * Every broadcast is ignored unless the service plays this activity's playlist. State changes
    * update the title, buttons, blink and seek bar and then redraw the rows; positions move the
    * bar; new now-playing text becomes the title; errors show their message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
 
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingCurrentPlaylist()) {
            if ("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.STATE");
               intent.getIntExtra("com.velvalin.ringtonessamsung.extra.PLAYER_TYPE", 0);
               // The STATE extra must name a PlayerState constant, since valueOf parses it.
               AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
               switch (state) {
                  // Preparing already shows the pause button and resets the time, before playback
                  // has started.
                  case Preparing:
                     if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if (blinkHelper != null) {
                        if (currentTimeView != null) {
                           blinkHelper.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  case Stopped: {
                     if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if (blinkHelper != null) {
                        if (currentTimeView != null) {
                           blinkHelper.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     // Stopping clears the title unless it already shows the no_track text.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                     }
                     break;
                  }
                  // updateSeekBar sets the new duration and starts the once-a-second updater.
                  case Playing: {
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinkHelper != null) {
                        if (currentTimeView != null) {
                           blinkHelper.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     break;
                  }
                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinkHelper != null) {
                        blinkHelper.start();
                     }
                     break;
                  default:
                     break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.velvalin.ringtonessamsung.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            } else if ("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT");
               // Empty text becomes no_track. While stopped, a non-empty text is blanked unless
               // the title already shows no_track, which keeps the stopped title empty.
               if (text == null || text.length() == 0) {
                  text = getString(R.string.no_track);
               } else {
                  if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
               setTitleText(text);
            } else if (!"com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED".equals(action)
                  && "com.velvalin.ringtonessamsung.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTitleText(errorMessage);
               }
            }
         }
      }
 
   }
 
   /**
    * Reconciles cache entries with the files on disk and the service's playback, returning whether
    * anything changed. activity must be assigned before execute, since doInBackground reads it
    * without a check.
    */
   final class CacheUpdateTask extends AsyncTask {
 
      Audio275847 activity;
 
      @Override
      protected final Object doInBackground(Object... params) {
         boolean updated = false;
         if (activity.playlist != null && activity.cacheService != null) {
            // Queued downloads start only when a network is available.
            boolean wifiOrMobile = ConnectivityHelper.isAvailable();
            if (activity.audioService != null) {
               boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // The service's current item counts only when it plays this playlist; otherwise an
               // empty item is compared.
               AudioItem currentItem = isSame ?
                     activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               // The loop checks for cancellation before each item so onStop can end it early.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameItem(currentItem);
                     if (activity.cacheService.containsItem(url)) {
                        CacheItem ci = activity.cacheService.getCacheItem(url);
                        // A downloaded flag is kept only while the cached file exists; otherwise it
                        // is cleared.
                        if (ci.downloaded && !activity.hasCachedFile(url)) {
                           activity.cacheService.setDownloaded(url, false);
                           updated = true;
                        }
                        CacheItem.Status status = ci.status;
                        if (wifiOrMobile && status == CacheItem.Status.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.cacheService.download(item.uri, false, false);
                           }
                        } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                              && !(isSame && isCurrent)) {
                           activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                           updated = true;
                        }
                     }
                     // The current track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and left as it is when stopped.
                     if (isSame && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                              updated = true;
                           } else {
                              activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                              updated = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the downloaded flags are checked against the files.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.cacheService.containsItem(url)
                           && activity.cacheService.getCacheItem(url).downloaded
                           && !activity.hasCachedFile(url)) {
                        activity.cacheService.setDownloaded(url, false);
                        updated = true;
                     }
                  }
               }
            }
         }
         // The flag is boxed because the raw AsyncTask passes results as Object.
         return new Boolean(updated);
      }
 
      @Override
      protected final void onCancelled() {
      }
 
      @Override
      protected final void onPostExecute(Object result) {
         Boolean updated = (Boolean) result;
         // Rows are redrawn only for an uncancelled run that changed something.
         if (!isCancelled() && updated && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
 
   }
}
