/*
 * Screen that lists the audio tracks of one playlist and drives a bound playback service. It can
 * also set a chosen track as ringtone, notification or alarm sound. The playlist is either built
 * at once from resource arrays or requested from Audio275855_PlaylistManager, which loads, expands
 * or saves a JSON file and answers by broadcast. PlaylistManagerReceiver then adopts the manager's
 * shared playlist, hands it to the service and redraws the list. Player state returns through
 * AudioServiceReceiver and a one-second poller that update the seek bar, times and play/pause
 * buttons, while shuffle and repeat modes live in shared preferences and are reread on each use.
 * Setting a sound is a chain of write-settings check, storage permission and SetRingtoneService,
 * with pendingRingtoneType and pendingTrackIndex carrying the request across each step.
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

public class Audio275855 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275855_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event": "Audio" is lower-cased and "_event" is appended.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Extra put on the service intents; every shown sender puts 0 in it.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.velvalin.ringtonessamsung.extra.PLAYER_TYPE";

	/**
	 * Extra on the play intent giving the playlist index to start from.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.velvalin.ringtonessamsung.extra.TRACK_INDEX";

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes, read by
	 * loadShuffleMode and loadRepeatMode.
	 */
	private static final String PLAYLIST = "com.velvalin.ringtonessamsung.AudioActivity";

	/**
	 * Key in the PLAYLIST preferences file whose value is a Playlist.ShuffleMode constant name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Key in the PLAYLIST preferences file whose value is a Playlist.RepeatMode constant name.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys from here down to STATUS_TEXT are written in onSaveInstanceState and read back
	 * in onCreate, so each key must stay identical in both places.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String LAST_BAD7_HTML = "LastBad7Html";

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * These three codes serve as permission request codes, context-menu group ids and values of
	 * pendingRingtoneType at once; onRequestPermissionsResult and ensureStoragePermission map each
	 * back to a RingtoneManager type, so changing one value changes all three roles.
	 */
	private static final int PERMISSION_FOR_RINGTONE = 1;
	private static final int PERMISSION_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_FOR_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the ringtone
	 * chain when it sees this code.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids for showDialog: 3 is the progress dialog shown while info loads, 2 the dialog that shows
	 * it; they share values with permission codes but live in a separate id space.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean initialEnabled = true;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppBrandResolver, and the share texts fall
	 * back to the brand name for this code.
	 */
	int defaultStationId = -1;

	/**
	 * View inflated for dialog 2 in onCreateDialog and filled in onPrepareDialog; its scroll
	 * offset is saved only while that dialog is showing.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being loaded; it is parcelled into the bundle so a recreated progress
	 * dialog can restart the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewBadHtml: a live stream whose uri equals this value skips the remote
	 * lookup. Restored from the bundle.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 in both fields means no ringtone request is pending; they are always set together and
	 * cleared together.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * When true, the first track is played once the service connects or the list is refreshed;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Local playlist; on service connection it may be swapped for the service's own instance when
	 * both are the same playlist.
	 */
	private Playlist playlist;
	private CacheServiceHolder cacheSession;

	/**
	 * View fields are looked up lazily and nulled in onStop, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Tint values start at a placeholder and are replaced by applyToolbarTint during onCreate.
	 */
	private int toolbarColor;
	private int activeTint = ~0x20000000;
	private int inactiveTint = ~0x20000000;

	/**
	 * One toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	private CacheStateTask cacheStateTask;

	/**
	 * serviceBound turns true in onServiceConnected; bindingPending is set when bindService is
	 * called, so onStart does not bind twice and onStop unbinds even before the connection
	 * completes.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Switches for the context-menu entries and the share action; onCreateItemContextMenu and
	 * onContextItemSelected both test them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * Handles the playlist manager's result broadcasts: a load or expansion result is adopted as
	 * the shared playlist, a failed load triggers expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays true only when the service exists and has no playlist or the same one; then
			// the adopted playlist is also forced into the service with its resume position reset.
			// A service holding another playlist is left alone.
			boolean stopOnReady = true;
			String action = intent.getAction();
			if ("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)))
					stopOnReady = false;

				// Modes come from preferences rather than from the loaded file, so the user's
				// latest choice wins over what was saved with the playlist.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager passes the result through its static holder, not inside the intent.
				Playlist sharedPlaylist = Audio275855_PlaylistManager
						.getPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so the current index is synced from the track the
					// service is playing.
					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The freshly loaded playlist, now carrying the current modes and index, is
					// written back through the manager.
					savePlaylist();

					if (stopOnReady) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// If the service is paused on this playlist, the time display starts blinking
					// as it does after onServiceConnected.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt through the manager's
				// expand action.
				expandPlaylist();
			} else if ("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded playlist, except that nothing is saved here; the
				// expand intent already asks the manager to save after expanding.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)))
					stopOnReady = false;

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist sharedPlaylist = Audio275855_PlaylistManager
						.getPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (stopOnReady) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Runs whether or not a playlist arrived, so the refresh spinner stops in every
				// case.
				hideRefreshAction();
			} else if ("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must hold a PlaylistStatus constant name; valueOf throws for any other
				// string.
				String statusString = intent
						.getStringExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					// Only an expansion error changes the UI: the spinner stops.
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

	/**
	 * Turns the playback service's broadcasts into UI updates, ignoring all of them unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.velvalin.ringtonessamsung.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					switch (AudioService.PlayerState.valueOf(state)) {
					// A new track is starting: title from the service, pause button shown,
					// blinking stopped and time reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing starts the blinker so the frozen position flashes.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// The seek bar field may have been nulled in onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track message, which
						// is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows show per-track state, so the whole list is redrawn after every state
					// change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// Position is in the same unit as the seek bar maximum, which
						// updateSeekBar takes from the service's duration.
						int seekPosition = intent
								.getIntExtra(
										"com.velvalin.ringtonessamsung.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.velvalin.ringtonessamsung.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track message; a non-empty text is blanked
					// while the service is stopped, unless the status already shows that message.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.velvalin.ringtonessamsung.broadcast.ERROR".equals(action)) {
					// An error replaces the track title; a missing message leaves the title
					// unchanged.
					String errorMessage = intent
							.getStringExtra("com.velvalin.ringtonessamsung.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvalin.ringtonessamsung.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with player state,
	 * returning a Boolean that tells onPostExecute whether to redraw. Its activity field must be
	 * set before execute, since doInBackground dereferences it.
	 */
	final class CacheStateTask extends AsyncTask<Object, Integer, Object> {
		Audio275855 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Connectivity is read once per pass and used for every item.
				boolean onWiFi = ConnectivityHelper.isWifiConnected();
				if (activity.audioService != null) {
					boolean playing = activity.playlist
							.isSamePlaylist(activity.audioService
									.getPlaylist());
					// When the service plays another playlist the current item is empty, so no row
					// matches it below.
					AudioItem currentAudioItem = (playing ? activity.audioService
							.getCurrentItem() : AudioItem
							.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrentAudio = audioItem.isSameItem(currentAudioItem);
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(path);
								// A downloaded flag survives only with the cached file present.
								if (cacheItem.downloaded
										&& !activity.isCachedFileAvailable(path)) {
									activity.audioCacheService
											.setDownloaded(path, false);
									changed = true;
								}
								CacheItem.Status cacheState = cacheItem.status;
								// A queued item starts downloading only on Wi-Fi and only when it
								// is cacheable and not a live stream.
								if (onWiFi
										&& cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(
												audioItem.uri, false,
												false);
									}
								} else if (cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING) {
									if (!playing || !isCurrentAudio) {
										activity.audioCacheService
												.setStatus(
														path,
														CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status is then taken from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. This runs even if the
							// item had no cache entry.
							if (playing && isCurrentAudio) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												path,
												CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(
												path,
												CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											path,
											CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(path);
								if (cacheItem.downloaded
										&& !activity.isCachedFileAvailable(path)) {
									activity.audioCacheService
											.setDownloaded(path, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled pass never redraws, even if it changed entries before cancellation.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connection the service reference is stored, the seek bar synced, and the local and
	 * service playlists reconciled before any pending first-track play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference
					.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service without tracks receives the local playlist with resume position 0
					// and auto-play off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
					} else {
						// For the same playlist the service's instance is adopted, so index and
						// state are shared, and the adapter is switched to it.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
				}

				// A refresh requested before the service existed plays track 0 now, once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
					.get();
			cacheBound = true;

			// Cache state is read from this file each time the cache service connects.
			audioCacheService.loadCache("Audio275855_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped only on disconnect.
			cacheSession = null;
		}
	};

	/**
	 * Ticks flip the current-time view between visible and invisible; every stop call is followed
	 * by forcing it visible, so it never stays hidden.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so a pause or stop ends the loop; updateSeekBar starts it. A position of -1 shows
	 * as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons all route here and are dispatched by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play always hands the local playlist to the service, replacing whatever it holds,
			// and starts at the playlist's current index, or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent
							.putExtra(
									EXTRA_TRACK_INDEX,
									playlist != null ? playlist
											.getCurrentIndex() : 0);
					playIntent
							.putExtra(EXTRA_PLAYER_TYPE, 0);

					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());

					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio275855.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio275855.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores saved state and starts or builds the playlist; the restore
	 * must come before the playlist decision because it sets flags that decision reads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio275855_activity_title);

		// With NO_ID as inflated id, the inflated root keeps the id from its own layout.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the list is used without a null check from here
		// on.
		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultStationId == -1) {
			defaultStationId = AppBrandResolver.getBrandCode(this);
		}

		boolean startProgressIndeterminate = false;

		// Restores track-info and refresh state; startProgressIndeterminate is true when a lookup
		// or the info dialog was active.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingTrackInfoItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			startProgressIndeterminate = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Reset on every creation, so no automatic first-track play carries over.
		pendingRefresh = false;

		// When the manager is idle, an expandable playlist is loaded from its JSON file with a
		// one-day maximum age, or 0 when track info was active; a plain one is built straight from
		// the resource arrays.
		if (!Audio275855_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio275855_track_types,
					R.array.Audio275855_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || startProgressIndeterminate) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Same path as expandPlaylist uses, so both routes describe the same playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.path = "Audio275855/playlist_759964_417767_275855";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio275855_track_files,
						R.array.Audio275855_track_titles,
						R.array.Audio275855_track_descriptions,
						R.array.Audio275855_track_types);
				trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		} else {
			// With the manager busy, the playlist arrives later by broadcast; a fresh start only
			// computes the flags, and an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio275855_track_types,
						R.array.Audio275855_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio275855_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBannerLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adBannerLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// ~0 equals -1, so this call takes the toolbar theme's foreground colour as the tint.
		applyToolbarTint(-1);
	}

	/**
	 * Binds the playback service and registers the three receivers; each step is skipped when
	 * already done, and onStop undoes all of them, so the two calls must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;

			Intent intent = new Intent(
					"com.velvalin.ringtonessamsung.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.velvalin.ringtonessamsung.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.velvalin.ringtonessamsung.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.velvalin.ringtonessamsung.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.velvalin.ringtonessamsung.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvalin.ringtonessamsung.broadcast.ERROR");
			intentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
					.addAction("com.velvalin.ringtonessamsung.SetRingtoneService.ERROR");
			setRingtoneFilter
					.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter
					.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Only an expandable playlist is revisited: an EXPANDED status triggers a new expansion, a
	 * SAVED status a reload with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Audio275855_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position, player state and current index before the screen can be
		// lost.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * ~0 (that is, -1) means no colour was supplied: the background is then left as is and the
	 * tint comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int autoBackgroundColor,
			int autoForegroundColor) {
		if (autoBackgroundColor != ~0) {
			toolbarColor = autoBackgroundColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(autoForegroundColor);
	}

	/**
	 * Saves every key that onCreate restores; the scroll offset is written only while the info
	 * dialog is showing, and otherwise restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		state.putString(LAST_BAD7_HTML, lastBadHtml);

		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE,
				trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM,
				trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST,
				trackInfoArtist);
		state.putString(TRACK_INFO_YEAR,
				trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION,
				trackInfoDescription);

		state.putBoolean(START_PROGRESS_WHEN_READY,
				startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION,
				needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);

		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Back from the write-settings screen: if it is now granted and a request is pending, the
	 * chain goes on to the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType,
							pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, then releases the
	 * task, binding and receivers, drops view references and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio275855_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// bindingPending is included so a bind requested but not yet connected is released too.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Keeps the share action pinned with its icon when enabled; the refresh item stays only when
	 * needRefreshAction holds, and a spinner asked for before the item existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Marks the submenu entries matching the stored shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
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
	 * Items marked handled return true without reaching the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio275855.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Shuffle entries leave handled false, so the superclass sees them too.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

        // Share text comes from the service's current track when it has one, otherwise from the
        // local current item through describeItem, and finally from the brand name when still
        // empty.
        case R.id.share: {
			String emailBody = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					emailBody = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrl()) {
					if (emailBody.length() > 0) {
						emailBody += " ";
					}
					emailBody += audioItem.uri;
				}
			} else if (playlist != null) {
				// An index of -1 means no current item, leaving the body empty.
				int pos = playlist.getCurrentIndex();
				if (pos != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					emailBody = describeItem(audioItem);
				}
			}
			if (emailBody.length() == 0) {
                emailBody = getString(R.string.listening_to, AppBrandResolver.getBrandName(this, defaultStationId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, emailBody);
			startActivity(intent);
			handled = true;
        }
        	break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Request codes are the three ringtone types; a grant continues with setAsRingtoneType for
	 * pendingTrackIndex. The pending fields are cleared afterwards in every case, including
	 * denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_FOR_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_FOR_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_FOR_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Item id carries the row position and group id the action, both read back in
		// onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony; group 6 opens
			// track info and group 4 shares.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(PERMISSION_FOR_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(PERMISSION_FOR_NOTIFICATION, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(PERMISSION_FOR_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The item id is the row position and the group id the action; an unknown group returns the
	 * superclass result at once without setting handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			// The ringtone actions first need write-settings access, then storage permission; each
			// step calls the next once its check passes.
			case PERMISSION_FOR_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_FOR_RINGTONE,
								position);
					} else {
						ensureSettingsPermission(PERMISSION_FOR_RINGTONE,
								position);
					}
				}
				break;
			case PERMISSION_FOR_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(
								PERMISSION_FOR_NOTIFICATION, position);
					} else {
						ensureSettingsPermission(PERMISSION_FOR_NOTIFICATION,
								position);
					}
				}
				break;
			case PERMISSION_FOR_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_FOR_ALARM,
								position);
					} else {
						ensureSettingsPermission(PERMISSION_FOR_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// describeItem always wraps its result in the listening_to text.
							String emailBody = describeItem(audioItem);
							if (emailBody.length() == 0) {
                                emailBody = getString(R.string.listening_to,
                                        AppBrandResolver.getBrandName(this, defaultStationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, emailBody);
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
				break;
			// The item is stored and the progress dialog opened; onPrepareDialog starts the actual
			// lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
                        audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Groups 11 and 12 differ only in the auto-play flag; without a bound cache service
			// the download is sent to it as an intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							boolean autoPlayAfterCaching = true;
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, autoPlayAfterCaching);
							} else {
								Intent downloadIntent = new Intent(
										"com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.velvalin.ringtonessamsung.extra.FROM_URI",
										audioItem.uri);
								downloadIntent
										.putExtra(
												"com.velvalin.ringtonessamsung.extra.AUTOPLAY",
												autoPlayAfterCaching);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							boolean autoPlayAfterCaching = false;
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, autoPlayAfterCaching);
							} else {
								Intent downloadIntent = new Intent(
										"com.velvalin.ringtonessamsung.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.velvalin.ringtonessamsung.extra.FROM_URI",
										audioItem.uri);
								downloadIntent
										.putExtra(
												"com.velvalin.ringtonessamsung.extra.AUTOPLAY",
												autoPlayAfterCaching);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Cancellation needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem
									.uri);
						}
					}
				}
				break;
			case 14:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null) {
					if (playlist != null
							&& playlist
									.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null
							&& playlist
									.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Rewind: the current track seeks to 0 and its cache progress is zeroed; any other
			// track only has its cache progress zeroed; the list redraws after either.
			case 18:
				if (audioService != null) {
					boolean dataChanged = false;
					if (playlist != null) {
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())
								&& playlist
										.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
							}
							dataChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
							dataChanged = true;
						}
						if (dataChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached file directly, or through an intent when the cache service is not
			// bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.velvalin.ringtonessamsung.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.velvalin.ringtonessamsung.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets activeTint from the given colour, or from the toolbar theme when it is ~0; inactiveTint
	 * is a dimmed activeTint when a theme exists, else equal to it. Controls and times get the
	 * active tint, shuffle and repeat the dimmed one until their indicators are updated.
	 */
	private void applyToolbarTint(int autoForegroundColor) {
		if (autoForegroundColor == ~0) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			activeTint = autoForegroundColor;
		}
		inactiveTint = activeTint;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, themeId), activeTint);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		playIcon = findViewById(R.id.pause);
		if (playIcon != null) {
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		ImageView prevNextIcon = findViewById(R.id.prev);
		if (prevNextIcon != null) {
			prevNextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		prevNextIcon = findViewById(R.id.next);
		if (prevNextIcon != null) {
			prevNextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeTint);
		}
	}

	/**
	 * statusText keeps the last title, so it is saved in the bundle and compared with the no-track
	 * message.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Pause shows only when playing and the service is on this playlist; exactly one of the two
	 * buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Requires mounted external storage, a valid index, a non-live item and, for TYPE_RINGTONE,
	 * telephony; SetRingtoneService then receives the item, folder and type, and every failed
	 * check shows a toast.
	 */
	private void setAsRingtoneType(int position, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(position) ? playlist
						.getItem(position) : null);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra(
								"com.velvalin.ringtonessamsung.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.velvalin.ringtonessamsung.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(setRingtoneIntent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Moves the local index even without a service, then starts the service on that index.
	 * Clearing trackTitleView makes updateSeekBar reset the title; an unbound service is bound
	 * with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter
				.getItem(trackIndex) : null);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				startIntent.putExtra(EXTRA_TRACK_INDEX,
						trackIndex);
				startService(startIntent);

				trackTitleView = null;

				if (serviceBound) {
					updateSeekBar();
				} else {
					bindingPending = true;
					bindService(startIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * May be called off the main thread, so all work is posted to handler. Closes the progress
	 * dialog and fills the info fields: for metadata other than TrackInfo2.empty() (compared by
	 * reference), a title "Radio" and song "Song" give "Radio", two line separators, then "Song",
	 * followed by status, listener, peak, maximum and bitrate lines.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != TrackInfo2.empty()) {
						String line = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = "";

						trackInfoShoutcast += (metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ line;

						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ line;

						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ line;

						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ line;

						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								metadata.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: no task or item is left pending, and dialog 2 opens at its top.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The local playlist is reshuffled when SHUFFLE is chosen; the service's playlist gets the
	 * mode too but is reshuffled only when hasSameTracks reports it differs from ours. The mode is
	 * committed synchronously and a toast shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService
				.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameTracks(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PLAYLIST, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored constant name, defaulting to SEQUENTIAL; a name that is not a ShuffleMode
	 * constant makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs
					.getString(PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService
						.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current icon and gives it the
	 * active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Mode goes to the service and the local playlist, then to preferences, the same way as
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PLAYLIST, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same lookup as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs
					.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService
						.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon, told apart by
	 * active or dimmed tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIcon.setColorFilter(colorPrimary);
				repeatIcon.setColorFilter(activeTint,
						PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no write-settings grant exists, so this is true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request first; when storage is not granted it asks either via a
	 * rationale dialog or directly, using the type as request code. When it is granted, the sound
	 * is set at once and the pending fields are cleared.
	 */
	private void ensureStoragePermission(int permissionType, int trackIndex) {
		pendingRingtoneType = permissionType;
		pendingTrackIndex = trackIndex;

		int granted = android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (granted != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType is used as request code here; it equals
									// permissionType unless another request replaced it while the
									// dialog was open.
									ActivityCompat
											.requestPermissions(
													Audio275855.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionType);
			}
		} else {
			switch (permissionType) {
			case PERMISSION_FOR_RINGTONE:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_FOR_NOTIFICATION:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_FOR_ALARM:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult picks
	 * the request up again under WRITE_SETTINGS_PERMISSION.
	 */
	private void ensureSettingsPermission(int permissionType, int position) {
		pendingRingtoneType = permissionType;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.velvalin.ringtonessamsung"));
							startActivityForResult(intent,
									WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The parameter shadows the field and callers pass the field. A different playlist in the
	 * service leaves the service untouched. For the same one, the index follows the service: if
	 * its index 2 no longer holds its current item, the item is looked up in ours, by item then
	 * uri, and index 4 is set if found there.
	 */
	private void applyPlaylistToService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (servicePlaylist.isSamePlaylist(playlist)) {
						int trackIndex = servicePlaylist.getCurrentIndex();
						if (trackIndex == -1
								|| !AudioItem.areSame(
										servicePlaylist.getItem(trackIndex),
										audioService.getCurrentItem())) {
							AudioItem audioItem = audioService
							.getCurrentItem();
							trackIndex = -1;
							if (audioItem != null) {
								trackIndex = playlist
										.indexOfItem(audioItem);
								if (trackIndex == -1) {
									trackIndex = playlist
											.indexOfUri(audioItem.uri);
								}
							}
						}
						if (playlist.isValidIndex(trackIndex)) {
							playlist.setCurrentIndex(trackIndex);
						}
					} else {
						return;
					}
				}
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast
						.makeText(Audio275855.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Uses the title, or the uri when the title is empty; a title gets present parts as "(album,
	 * artist, year)" and a URL item its uri. Title "Song", artist "A", year "1999" and no album
	 * give "Song (A, 1999)". The result is always wrapped in listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			description = audioItem.title;
			if (description == null || description.length() <= 0) {
				String uri = audioItem.uri;
				if (uri == null || uri.length() <= 0) {
					description = "";
				} else {
					description = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				}
				if (audioItem.isUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			}
		}

		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Shows the spinner when the refresh item exists, otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, hiding each heading, rule and text whose value
	 * is empty; preparing dialog 3 starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = trackInfoView
							.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artist = trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView album = trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					TextView year = trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcast = trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView description = trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// Posted so the saved offset is applied after layout has measured the
							// text.
							final ScrollView scrollView = trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams use the remote loader, assets a file descriptor under the playlist
			// folder, and other items the file loader. Folder "music" with uri "a.mp3" opens
			// "music/a.mp3".
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Remote info is fetched only when the uri differs from lastBadHtml;
					// otherwise empty info is shown at once.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(new Audio275855TrackInfoCallback(Audio275855.this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener callback = new Audio275855TrackInfoListener(Audio275855.this, item);
					if (item.isAsset()) {
						AssetTrackInfoLoader task = new AssetTrackInfoLoader(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String baseFolder = playlist != null ? playlist.folder : null;
							if (baseFolder != null && !"".equals(baseFolder)) {
								fileName = baseFolder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio275855FallbackInfoRunnable(Audio275855.this, item));
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing pending, for example after recreation, the progress dialog is
				// closed with a toast.
				if (handler != null) {
					handler.post(new Audio275855UnableToLoadRunnable(Audio275855.this));
				}
			}
		}
	}

	private boolean isNewBadHtml(String html) {
		// True only for a non-null uri that differs from lastBadHtml.
		return (html != null && !html.equals(lastBadHtml));
	}

	private boolean isCachedFileAvailable(String path) {
		// Checks that a file exists at the path the cache service maps this uri to; an unbound
		// service or an empty path gives false.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Each dialog is built once until removeDialog. Cancelling progress stops the lookup, and
	 * closing the info dialog clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True only when both exist and the service holds this same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Seeds the manager's static holder with an empty playlist carrying current modes, then asks
	 * it to expand from the resource arrays and save to the JSON file. The spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio275855_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio275855/playlist_759964_417767_275855";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio275855_PlaylistManager.setPlaylist(builder.build());

		expandIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275855_track_files);
		expandIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275855_track_titles);
		expandIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275855_track_descriptions);
		expandIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275855_track_types);
		expandIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME", "Audio275855_playlist.json");
		expandIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.SAVE", null, this,
				Audio275855_PlaylistManager.class);

		saveIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME",
				"Audio275855_playlist.json");
		// Set before startService because the manager reads the playlist from its static holder.
		Audio275855_PlaylistManager.setPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.velvalin.ringtonessamsung.Audio275855.PlaylistManager.action.LOAD", null, this,
				Audio275855_PlaylistManager.class);
		loadIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.FILENAME",
				"Audio275855_playlist.json");
		loadIntent.putExtra("com.velvalin.ringtonessamsung.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Uses the activity's private preferences, not the PLAYLIST file; a list with no fully visible
	 * row stores 0. refreshList reads listIndex back to restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the stored
	 * scroll position. A pending refresh plays track 0 when the service is stopped, or paused on
	 * another playlist.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio275855));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstVisiblePosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}

			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}

		}
	}

	/**
	 * Looks up the seek bar again on every call and enables it only while the service plays this
	 * playlist. Max, position and times come from the service, -1 showing as 0:00, and the poller
	 * starts if playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {

						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter
								.format(seekPosition));
					} else {

						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {

						setTotalTime(TimeFormatter.format(duration));
					} else {

						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// fromUser separates drags from programmatic setProgress calls, so poller
						// updates never seek.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}
