/*
 * Shows one audio playlist as a track list with play controls, and drives playback mostly by
 * sending action intents to a bound audio service rather than playing anything itself. onStart
 * binds the audio and cache services and registers local broadcast receivers for player state,
 * ringtone results and playlist manager events; onStop saves the playlist, unbinds both services
 * and unregisters the receivers, so each visible period starts from fresh connections. The
 * playlist is built from resource arrays, or it comes back from a playlist manager service that
 * loads, expands and saves it and then announces the result by broadcast. Shuffle and repeat modes
 * are kept in shared preferences and copied onto both the activity's playlist and the service's
 * playlist. Per-track context menu entries set a track as a system sound after write-settings and
 * storage permission checks, share it, fetch its metadata into dialogs, or start, cancel and
 * delete its cached download.
 */
package com.lorralio.chebhossam;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Receives clicks from the control bar and selection and context menu callbacks from the track
 * list adapter, which is created in refreshList with this activity passed as both listeners.
 */
public class Audio579366 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {
	/**
	 * Position of this class's short name in the activity_000_classes array, found once in
	 * onCreate; -1 until then or when no entry matches, and used to fetch the activity title for
	 * fallback share text.
	 */
	int activityIndex = -1;
	private static boolean defaultEnabled = true;
	/**
	 * When true, the first track is played once the service is connected or the list is refreshed,
	 * and it is cleared after that attempt; onCreate resets it to false on every creation.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// UI controls
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListState can read the first fully visible row and refreshList can scroll back
	 * to it.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Flags
	private boolean refreshing;
	/**
	 * Keeps the refresh menu item in the options menu; it is true only for an expandable playlist
	 * and is saved and restored so the menu stays the same after recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be open; its OK button and cancel clear
	 * it, and it is saved so a recreated activity loads the playlist without an age limit.
	 */
	boolean showingTrackInfo;

	// Playback variables
	private AudioService audioService;
	/**
	 * The playlist the list and controls show; it may be replaced by the service's own object when
	 * both describe the same playlist, so index and state changes are then shared with the
	 * service.
	 */
	private Playlist playlist;
	private CacheTask cacheLoadTask;
	/**
	 * Bound cache service, or null before connection; handlers fall back to starting the service
	 * with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;

	// Stored data for restoring views
	private int pendingRingtoneType = -1;
	/**
	 * Together with pendingRingtoneType, remembers which track and sound type a request was for
	 * while a permission dialog or the system settings screen is open; -1 in either means nothing
	 * is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Single toast reused by showToast, so a quick second message replaces the text of the first
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and saved in instance
	 * state so the title comes back after recreation.
	 */
	private String statusText;
	/**
	 * Tint for active controls; replaced in applyToolbarColor from the toolbar theme or from a
	 * palette text color.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat indicators, derived in applyToolbarColor as a dimmed
	 * form of the active color.
	 */
	private int dimColor = 0xDFFFFFFF;

	// Service binding
	private boolean serviceBound = false;
	/**
	 * Holds the return value of bindService, so it turns true as soon as the bind request is
	 * accepted, before onServiceConnected runs.
	 */
	private boolean cacheServiceBound;
	/**
	 * True from the moment a bind to the audio service is requested until onStop, so a second
	 * onStart or a playTrack call does not issue another bind while one is pending.
	 */
	private boolean serviceBinding = false;

	// Local broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is null while unregistered; onStart creates and registers only the ones
	 * that are null, and onStop unregisters and clears them.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Context menu options
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Started on every cache service connection to reconcile cache records with storage and the
	 * player, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Dialog data
	private View trackInfoView;
	/**
	 * These track info fields hold the text for dialog 2; they are filled by showTrackInfo or by
	 * the metadata listener in onPrepareDialog and written to instance state so the dialog text
	 * survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched for the progress dialog (id 3); it is non-null only
	 * while a fetch is pending and is saved as a parcelable.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata fetch, kept so dialog cancel and onDestroy can cancel it.
	 */
	PlaylistItemStatus trackInfoTask;
	/**
	 * Uri compared by isNewHtml; a live stream whose uri equals it gets empty stream details
	 * without a new request. It is saved and restored with instance state.
	 */
	volatile String lastBad7Html;

    /**
     * Whether the playlist is built by the playlist manager; decides if onStop saves it and
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;


    /**
     * Current phase of the paused-time blink; each timer tick applies it to the time view and then
     * flips it.
     */
    private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so its runnables run on the main thread; used to
	 * move dialog work out of callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index passed in the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed by the first connection or list refresh that can play it.
	 */
	private int autoPlayTrack = -1;

	// Override for TrackListAdapter.OnTrackSelectedListener
	@Override
	public void onTrackSelected(final int trackIndex) {
		// A negative index means no row was resolved, so nothing is played.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// Override for TrackListAdapter.OnTrackContextMenuListener
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
		// The menu group id encodes the action and the item id carries the track index;
		// onContextItemSelected reads both back. Out-of-range indexes get no menu items at all.
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
			return;
		}

		// Add menu items
		final AudioItem audioItem = playlist.getItem(trackIndex);
		// The track info entry is offered only when the item exists; otherwise the header uses a
		// generic title and only the sound and share entries may be added.
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with telephony, while notification and alarm sounds
		// depend only on their option flags.
		if ((showRingtoneOption) && (hasTelephony())) {
			menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	// Helper for up navigation
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio579366_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Override that returns activity hierarchy for up navigation
	@Override
	public String[] getParentClassNamesArray() {
		// The same array is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Returns whether parent is reachable
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	// Override for returning whether toolbar is enabled
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Activity result
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 50 comes from the system write-settings screen opened by requestWriteSettings;
		// the grant is read from canWriteSettings instead of resultCode. When granted and a
		// request is pending, requestRingtoneSet runs again and may still ask for storage
		// permission; otherwise the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
						// Try setting ringtone again
						requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					// Reset pending variables
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Implement click handler
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int viewId = v.getId();

		// Play hands the activity's playlist to the service, then sends the play action for the
		// playlist's current index, or 0 when there is no playlist; startService is used so
		// playback can continue after this activity unbinds.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.lorralio.chebhossam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.lorralio.chebhossam.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
		if (audioService != null) {
			final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
	} else if (viewId == R.id.stop) {
		if (audioService != null) {
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
	} else if (viewId == R.id.prev) {
		// When the service is playing this playlist, previous and next go through the service;
		// otherwise only the local current index moves and the list is redrawn, so the highlight
		// changes without starting playback.
		if (isPlayingThisPlaylist()) {
			final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(prevIntent);
		} else if (playlist != null) {
			playlist.previous();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (viewId == R.id.next) {
		if (isPlayingThisPlaylist()) {
			final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(nextIntent);
		} else if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (viewId == R.id.indicator_shuffle) {
		// Shuffle toggles between two modes; any mode other than SEQUENTIAL, including SHUFFLE,
		// switches to SEQUENTIAL.
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	} else if (viewId == R.id.indicator_repeat) {
		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
		// for each new mode.
		final Playlist.RepeatMode currentMode = getRepeatMode();
		switch (currentMode) {
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			default:
				break;
		}
		}
	}

	// Called when a context menu item is selected
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item id -1 means the item did not come from the track menu, which stores a track index
		// there, so it goes to the base class.
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Set only by the play paths (groups 11, 14 and 15); it adds the analytics calls at the
		// end.
		boolean eventCalled = false;

		switch (item.getGroupId()) {
			// Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3 then
			// starts the actual metadata fetch.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;

		// Groups 1, 2 and 3 use their group number as the sound type; when settings cannot be
		// written yet, requestWriteSettings stores the request and onActivityResult resumes it.
		case 1:
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					requestRingtoneSet(1, itemId);
				} else {
					requestWriteSettings(1, itemId);
				}
				return true;
			}
			break;

		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestRingtoneSet(2, itemId);
				} else {
					requestWriteSettings(2, itemId);
				}
				return true;
			}
			break;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestRingtoneSet(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
					return true;
				}
				break;

			// Share builds plain text from the item's title, details and, when allowed, its uri;
			// when no intent is built, an error toast has already been shown.
			case 4:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Group 11 downloads the item and plays it when done: it builds a play intent for the
			// service and wraps it in a pending intent that the cache service fires after caching.
			// Live streams and items that are not cacheable are skipped.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
						// Two separate ids from PendingIntentIds give the play and reload pending
						// intents different request codes, so the system does not treat them as
						// the same pending intent.
						final int playPendingIntentId = PendingIntentIds.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;

						// Build intent to play item here
						final Intent audioIntent = new Intent("com.lorralio.chebhossam.audio.action.PLAY", null, this, AudioService.class);
						// The play intent carries the track index, player type 0, playlist id,
						// manager action prefix and title, plus a pending intent that reloads the
						// saved playlist file.
						audioIntent.putExtra("com.lorralio.chebhossam.extra.TRACK_INDEX", itemId);
						audioIntent.putExtra("com.lorralio.chebhossam.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.lorralio.chebhossam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioIntent.putExtra("com.lorralio.chebhossam.extra.PLAYLIST_MANAGER_PREFIX", Audio579366_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							audioIntent.putExtra("com.lorralio.chebhossam.extra.TITLE", title);
						}

						// Get intent to reload playlist
						final Intent loadIntent = Audio579366_PlaylistManager.createLoadIntent(this, "Audio579366_playlist.json");

						// Build a pending intent that gets passed to AudioCacheService to play the item once it's cached
						audioIntent.putExtra("com.lorralio.chebhossam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
						// Flags 0 means an existing pending intent with the same request code and
						// intent would be reused; a null result shows an error and ends handling.
						final PendingIntent audioPendingIntent = PendingIntent.getService(this, playPendingIntentId, audioIntent, 0);
						if (audioPendingIntent != null) {
							if (cacheService != null) {
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent with the autoplay flag and pending
								// intent starts the service.
								cacheService.download(audioItem.uri, false, true, audioPendingIntent);
							} else {
								final Intent cacheIntent = new Intent("com.lorralio.chebhossam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lorralio.chebhossam.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.lorralio.chebhossam.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.lorralio.chebhossam.extra.AUTOPLAY_INTENT", audioPendingIntent);
								startService(cacheIntent);
							}
							eventCalled = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			// Group 12 queues the same kind of download without autoplay.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri);
						} else {
							final Intent cacheIntent = new Intent("com.lorralio.chebhossam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lorralio.chebhossam.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lorralio.chebhossam.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;

			// Group 13 needs the bound cache service because it reads that service's cache map and
			// current file name.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						final AudioCacheService service = cacheService;
						final String uri = audioItem.uri;
						// Only queued or downloading items are cancelled; the cancel intent goes
						// to the downloader with the uri, the current time and the cache map file
						// name.
						if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
							// Cancel only queued or running downloads
							final CacheItem.Status status = service.cacheMap.getStatus(uri);
							if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
								final Intent cancelIntent = new Intent("com.lorralio.chebhossam.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.lorralio.chebhossam.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.lorralio.chebhossam.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.lorralio.chebhossam.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
								service.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;

			// Group 19 removes the cached file through the bound service, or through a DELETE
			// intent when unbound.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							final Intent cacheIntent = new Intent("com.lorralio.chebhossam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lorralio.chebhossam.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;

			// Groups 14 and 15 both start the track through playTrack.
			case 14:
			case 15:
				playTrack(itemId);
				eventCalled = true;
				break;

			// Pause (16) and stop (17) act only when the item is the current track of the
			// service's matching playlist; they also reset the service to player type 0 without
			// podcast mode.
			case 16:
				if ((audioService != null) && (playlist != null)
						&& (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
					audioService.playerType = 0;
					audioService.setPodcastMode(false);

					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null)
						&& (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
					audioService.playerType = 0;
					audioService.setPodcastMode(false);

					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			// Group 18 restarts a track: the current track is sought to 0, and whenever the cache
			// service is bound the stored progress for the item's uri is reset to 0.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean updateUi = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 0;
						audioService.setPodcastMode(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						updateUi = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(itemId), 0);
						updateUi = true;
					}

					// The list is redrawn so progress shown in rows updates; when there is no
					// adapter the case breaks and still returns true below.
					if (updateUi) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		if (eventCalled) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}

		// Every handled group returns true, even when its conditions failed and nothing was done.
		return true;
	}

	// Activity created
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio579366_activity_title);

		// The stub is replaced by the music_controls layout; NO_ID as the inflated id keeps
		// whatever id the inflated layout declares.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields so updatePlayPauseButtons can switch
		// their visibility later without looking them up again.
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
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.stop);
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

		// Fixed size lets the list skip remeasuring itself when adapter contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in the activity list by comparing full names. Each entry gets the
		// package name and a dot as a prefix, so "Audio579366" matches
		// "com.lorralio.chebhossam.Audio579366". The index stays -1 when no entry matches.
		if (activityIndex == -1) {
			// Get current activity index
			final String[] activityList = getResources().getStringArray(R.array.activity_000_classes);
			final String currentName = getClass().getName();
			final String prefix = getPackageName() + ".";
			final int activityCount = activityList.length;
			int matchIndex = -1;

			for (int i = 0; i < activityCount; ++i) {
				final String fullName = prefix + activityList[i];
				if (currentName.equals(fullName)) {
					matchIndex = i;
					break;
				}
			}

			activityIndex = matchIndex;
		}

		// Restore bundled data if activity is being restored
		boolean restoringTrackInfo = false;
		// A pending fetch counts as restoring track info as well, since its progress dialog is
		// expected to come back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is written to the view at once, before any service connection
				// provides a fresh one.
				setTrackTitle(statusText);
			}
			// Restored under the "StartProgressWhenActionReady" key; if true, onCreateOptionsMenu
			// starts the refresh animation once the menu exists.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get intent data
		final Intent intent = getIntent();
		if (intent != null) {
			// Read before the playlist is set up, because refreshList and the service connection
			// consume it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;

		// Initialise list
		if (!Audio579366_PlaylistManager.isLoading(this)) {
            // Without a load already running, the playlist source is chosen now: an expandable
            // playlist is loaded from the manager's saved file, anything else is built directly
            // from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist, accepting any age while track info is being restored
                final long maxAge = ((showingTrackInfo) || (restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAge);
            } else {
				// Not expandable so create playlist from constant data
				final Playlist.Builder builder = new Playlist.Builder(this);
				// The same id is used when expandPlaylist builds its playlist shell.
				builder.id = "Audio579366/playlist_1019409_796653_579366";
				builder.source = Playlist.Builder.Source.RESOURCES;
				final Resources res = getResources();
				// The four arrays give files, titles, descriptions and types by position, so entry
				// i of each array describes track i.
				builder.setTracks(res.getStringArray(R.array.Audio579366_track_files),
						res.getStringArray(R.array.Audio579366_track_titles),
						res.getStringArray(R.array.Audio579366_track_descriptions),
						res.getStringArray(R.array.Audio579366_track_types));
				// Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
				// and repeat choice.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				// Refresh view
				refreshList();
			}
		} else {
			// A load is already running, so its broadcast will deliver the playlist; a fresh start
			// only needs the flags, and a restored start already has them from the bundle.
			if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
			}

			// Check for playlist activity
			if (Audio579366_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, this only records that the animation is wanted.
				startRefreshAnimation();
			}
		}

		// Set volume control stream type to that of the audioplayer
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads are set up in the content layout here and again in onDelayedAdLoad.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, adLayout);

		// Get display rotation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor for the theme's toolbar text color instead of a palette color.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder;

		switch (id) {
			// Dialog 2 inflates the info layout once and keeps the view in trackInfoView;
			// onPrepareDialog fills it each time it is shown.
			case 2:
				// Get dialog layout
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create dialog
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				return builder.create();

			// Dialog 3 is the progress shown while a fetch runs; canceling it cancels the task,
			// clears the item and removes the dialog, so the next showDialog(3) builds a new one
			// and onPrepareDialog starts a new fetch.
			case 3:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	// Override for creating Options menu
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (this.showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Hide share menu item
			menu.removeItem(R.id.share);
		}

        // The refresh item exists only for expandable playlists and is kept in a field so its
        // action view can be expanded and collapsed as an animation.
        if (needRefreshAction) {
            // Get the refresh menu item so that we can animate it
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Set refresh state
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            // Remove refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Override for loading ads after initial pageload (needs to be implemented as we have an ad view in our layout)
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, adLayout);
	}

	// Called when the activity is about to be completely shut down
	@Override
	protected void onDestroy() {
		// Cancels a running fetch and drops the pending item and service reference before the
		// activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	// Override for options menu item clicks
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Refresh saves the scroll position first, then asks the manager to rebuild the
			// playlist.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Go to current track only shows a toast here.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle entries leave handled false, so after changing the mode the item is also
			// passed to the base class.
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The service's now-playing text is preferred when it has a track and the text is not
			// the no-track placeholder; the playlist's current item is used otherwise, and the
			// activity title when both give nothing.
			case R.id.share:
				String text = "";

				// Use the service's current track if it has one, otherwise the playlist's current track
				if ((audioService != null) && (audioService.hasTrack())) {
					final String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.shouldShareUri())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				// For any other menu IDs fall through to the super():
				break;
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	

	// Activity paused
	@Override
	protected void onPause() {
		// The list position is saved on every pause so refreshList can scroll back to it later.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	// Called right before a dialog window is shown
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each optional section has a heading, a divider line and a text view; each is
				// shown only for a non-empty value and hidden otherwise, so a reused dialog never
				// keeps a section from an earlier track.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					// Set title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty or null title shows a placeholder string instead of a blank line.
					if (textView != null) {
						String title;
						if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
							title = getString(R.string.track_has_no_title);
						} else {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}

					// Set artist
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					} else {
						// Hide artist
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					} else {
						// Hide album
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					} else {
						// Hide year
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set Shoutcast
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					} else {
						// Hide Shoutcast
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to last Y-position
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog is laid out, when
							// the content height is known; a scroll before layout would be limited
							// to 0.
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						// Hide description
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Starts the fetch for the item chosen in the context menu. Live streams, assets
				// and other files each use a different task, and all paths end by removing this
				// dialog and showing dialog 2.
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Skip the request if the URL was last found to be a page without metadata
						if (isNewHtml(audioItem.uri)) {
							// A live stream is queried through a playlist task unless its uri
							// matches lastBad7Html, in which case empty details are shown without
							// a request.
							gettingTrackInfo = audioItem;
							final PlaylistTask audioPlaylistTask = new PlaylistTask(new Audio579366_StreamInfoListener(this, audioItem));
							trackInfoTask = audioPlaylistTask;
							audioPlaylistTask.execute(new String[] {audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackData.empty());
						}
					} else {
						gettingTrackInfo = audioItem;
						// The listener copies metadata into the dialog fields: a missing title
						// falls back to the item's title, the stream section is blanked and the
						// scroll position starts at the top.
						final TrackMetadataListener listener = new TrackMetadataListener() {
							@Override
							public void onMetadata(final String title, final String album, final String artist, final String year) {
								trackInfoTask = null;
								gettingTrackInfo = null;
								trackInfoTitle = ((title != null) && (title.length() > 0) ? title : audioItem.title);
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								removeDialog(3);
								showDialog(2);
							}

							@Override
							public void onError() {
								// A failed read shows the item's own title and description without
								// metadata.
								showTrackInfo(audioItem, null);
							}
						};
						if (audioItem.isAsset()) {
							// Read metadata from the bundled asset
							final CacheTask cacheTask = new CacheTask(listener);
							// The task is stored before the asset is opened, so a cancel during
							// preparation can reach it.
							trackInfoTask = cacheTask;

							try {
								String fileUri = audioItem.uri;
								// The playlist folder prefixes the asset path. For example, folder
								// "music" and uri "a.mp3" give "music/a.mp3". A restored dialog comes
								// before the playlist is loaded again; the manager still holds it.
								final Playlist source = (playlist != null ? playlist : Audio579366_PlaylistManager.getCurrentPlaylist());
								final String path = (source != null ? source.folder : null);
								if ((path != null) && (!"".equals(path))) {
									fileUri = path + "/" + fileUri;
								}
								// openFd throws IOException when the asset cannot be opened, which
								// sends the flow to the catch block below.
								final AssetFileDescriptor fd = getAssets().openFd(fileUri);
								cacheTask.execute(new AssetFileDescriptor[] {fd});
							} catch (final IOException e) {
								e.printStackTrace();

								// On failure the task state is cleared and the info dialog is
								// posted, so the progress dialog is removed after this prepare
								// call returns rather than during it.
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, null);
										}
									});
								}
							}
						} else {
							// Non-asset files are read by uri in a separate task.
							final TrackInfoTask task = new TrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {audioItem.uri});
						}
					}
				} else {
					// Without a pending item, such as after a cancel, the progress dialog is
					// removed on the next loop pass instead of showing a spinner with no task.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	// Override for preparing options menu
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set shuffle mode
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored shuffle mode each time the menu is
		// shown.
		if (parent != null) {
			SubMenu child = parent.getSubMenu();
			if (child != null) {
				parent = child.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (parent != null) {
					parent.setChecked(true);
				}
			}
		}

		// Set repeat mode
		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu child = parent.getSubMenu();
			if (child != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}
				parent = child.findItem(modeId);
				if (parent != null) {
					parent.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Override for handling permissions results
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request codes 1 to 3 are the sound types that requestRingtoneSet passed to
		// requestPermissions; the track comes from pendingTrackIndex because the result does not
		// carry it. An empty grant array counts as denied, and the pending values are cleared for
		// every request code.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending variables
		pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	// Called when the activity starts again
	@Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable playlists react: an EXPANDED status from the manager expands again,
        // SAVED reloads with a one-day age limit, and other statuses leave the list as is.
        if (playlistExpandable) {
			AdHelper.refresh();

            final PlaylistStatus status = Audio579366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist was previously expanded, reexpand it
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist was saved, reload it
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	// Restore activity from saved state
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Resume activity
	@Override
	protected void onResume() {
		super.onResume();
	}

	// Returns custom non-configuration object with current state data
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is recreating the activity; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only when a fetch is pending; when it is absent, getParcelable in
		// onCreate returns null, so no fetch is resumed.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is shown; otherwise
		// the key is not written and onCreate reads the default 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Start activity
	@Override
	protected void onStart() {
		super.onStart();

		// The player type setting is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if ((!serviceBound) && (!serviceBinding)) {
			// The flag is set before binding so a start that comes in before the connection
			// completes does not bind twice.
			serviceBinding = true;
			final Intent startIntent = new Intent("com.lorralio.chebhossam.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lorralio.chebhossam.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel in the bind intent.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheServiceBound) {
			// The cache service bind result is stored directly, and the connection callback later
			// syncs cache state with the playlist.
			cacheServiceBound = bindService(new Intent("com.lorralio.chebhossam.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create listener for messages from the audio service
		if (audioServiceReceiver == null) {
			// The five audio actions are handled by AudioServiceReceiver, which ignores them
			// unless the service is playing this activity's playlist.
			final IntentFilter intentFilter = new IntentFilter("com.lorralio.chebhossam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorralio.chebhossam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorralio.chebhossam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorralio.chebhossam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorralio.chebhossam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create listener for messages from the Set Ringtone service
		if (ringtoneReceiver == null) {
			// Ringtone results arrive as RINGTONE_SET or ERROR from the ringtone service.
			final IntentFilter intentFilter = new IntentFilter("com.lorralio.chebhossam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorralio.chebhossam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Create listener for messages from the PlaylistManager
		if (playlistReceiver == null) {
			// Playlist manager results for load, save, expand and error are handled by
			// PlaylistManagerReceiver; after registration the playback UI is updated from whatever
			// state is known.
			final IntentFilter intentFilter = new IntentFilter("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update user interface
		updatePlaybackUi();
	}

	// Stop activity
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding it.
            if (!Audio579366_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		// Cancel any running syncs
		if (cacheSyncTask != null) {
			// The running sync is cancelled because the cache service is about to be unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			// Both binding flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind from the cache service
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Remove listener for messages from the audio service
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove listener for messages from the Set Ringtone service
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Remove listener for messages from the playlist manager
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release cached views
		trackTitleView = null;
		// The cached views are dropped so they are looked up again; a null title view also makes
		// updatePlaybackUi refresh the title.
		seekBar = null;
		// Stopping the animation also clears refreshing.
		stopRefreshAnimation();
	}

	// Handle custom toolbar color changes
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
		// -1 means the palette gave no toolbar color; the control bar background then stays as it
		// is, while the text color is still applied.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Register action item colors
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Set content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Class for communicating with the audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder holds a reference to the service object; get() may return null, which the
			// checks below handle.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();

			// Marked bound before updating the UI so the update and later calls see the
			// connection.
			serviceBound = true;
			updatePlaybackUi();

			// Start the blink if the service is paused on this activity's playlist
            if (audioService != null) {
                // A service already paused on this playlist makes the current time blink right
                // away.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }

			// Set the service playlist
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service doesn't have a playlist, assign ours. If it does, use it when it matches our playlist
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// An empty service gets this activity's playlist; a service with a matching
					// playlist is kept, and its object replaces the local one in the activity and
					// the adapter so both share one index and state.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPodcastMode(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Ensure we use the service playlist
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setPodcastMode(false);

						final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Check for auto play of items
				if (autoPlayTrack >= 0) {
					// Auto-play runs now because playback needs the service; an explicit track
					// wins over playing the first track, and both requests are cleared.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are redrawn from preferences after the connection in case the service
			// state changed them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	// Class for communicating with the cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			// The cache service is taken from the binder the same way as the audio service.
			cacheService = (AudioCacheService)binder.serviceReference.get();

			cacheServiceBound = true;

			// Set filenames
			final AudioCacheService cacheService = Audio579366.this.cacheService;
			// The bundled map "audio_cache.dat" becomes the service's current map: with no map it
			// is set without saving, with an unnamed map it is set with true, and with a map under
			// another name that map is registered and saved first.
			final String mapFilename = "audio_cache.dat";
			if ((mapFilename != null) && (mapFilename.length() > 0)) {
				if (cacheService.cacheMap == null) {
					// Set bundled cache file as current file
					cacheService.setCurrentFile(mapFilename, false);
				} else {
					if (!mapFilename.equals(cacheService.currentFilename)) {
						// Save current map and then set bundled cache as new map
						if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
							cacheService.setCurrentFile(mapFilename, true);
						} else {
							AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
							cacheService.saveFile(cacheService.currentFilename);
							cacheService.setCurrentFile(mapFilename, false);
						}
					}
				}
			}

			// Merge the activity's cache file into the current cache
			final String cacheFilename = "Audio579366_cache.dat";
			// This activity's own cache file is merged into the current map and then deleted by
			// the loader, but only when the file is known to exist and is not already the current
			// file.
			if ((cacheFilename != null) && (cacheFilename.length() > 0)) {
				if (!AudioCacheService.isNotFound(cacheService, cacheFilename)) {
					if (!cacheFilename.equals(cacheService.currentFilename)) {
						final Intent mergeLoadIntent = new Intent(cacheService, AudioCacheLoader.class);
						mergeLoadIntent.putExtra("com.lorralio.chebhossam.extra.FILENAME", cacheFilename);
						mergeLoadIntent.putExtra("com.lorralio.chebhossam.extra.MERGE_AND_DELETE", true);
						cacheService.startService(mergeLoadIntent);
					}
				}
			}

			// Sync the cache states with the playlist
			cacheSyncTask = new CacheSyncTask();
			// The sync runs in the background; its result decides whether the list is redrawn.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag and the load task are cleared; cacheService keeps its last reference.
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current time and flips blinkOn; startBlink and
			// stopBlink start and stop the timer.
			final TextView tv = currentTimeView;
			if (tv != null) {
				tv.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
				blinkOn = !blinkOn;
			}
		}
	});


    /**
     * Builds the share text for one item. For example, title "Song", album "LP", no artist and
     * year "1999" give "Song (LP, 1999)"; the uri is appended after a space when the item allows
     * it, and a missing title uses the uri alone.
     */
    private String getNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if ((title == null) || (title.length() <= 0)) {
				final String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			} else {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));
				text = title;

				// The parenthesis holds the non-empty parts in album, artist, year order,
				// separated by commas, and is left out when all three are empty.
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						text += year;
					}
					text += ")";
				}

				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}

		// The result is always wrapped by the listening_to format, including when the inner text
		// is empty, for example for a null item.
		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending values are stored first because the permission flows below finish in other
	 * callbacks.
	 */
	private void requestRingtoneSet(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Check permission
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a dialog explains the request first; its OK
			// button asks for the permission, and declining or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The sound type doubles as the request code, which
								// onRequestPermissionsResult maps back to a RingtoneManager
								// constant.
								ActivityCompat.requestPermissions(Audio579366.this,
										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User declined permission - reset pending variables
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// User canceled permission - reset pending variables
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}

		// Permission granted
		// Translates the menu type 1, 2 or 3 into a RingtoneManager constant. setRingtone and
		// getRingtoneTypeName expect those constants, and getRingtoneTypeName throws for any other
		// value. An unknown type sets nothing, but the pending values are still cleared below.
		switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Reset pending variables
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// Asks the user to allow this app to modify system settings
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		// Stores the request, then asks for consent; OK opens the system write-settings screen for
		// this package with request code 50, handled in onActivityResult.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.lorralio.chebhossam"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		// One listener serves both buttons and tells them apart by the button constant it
		// receives.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	// Starts the service that sets the track as ringtone, notification or alarm sound
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		// Any storage state but mounted, including read-only, stops here with a message naming the
		// requested sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams cannot become a system sound, so a toast names the requested
					// type and nothing is started.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are still allowed on devices without telephony.
					if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The ringtone service receives the item, the playlist folder and the
					// RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
					// broadcast.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorralio.chebhossam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.lorralio.chebhossam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lorralio.chebhossam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

    /**
     * maxAgeInMillisecs is passed to the playlist manager unchanged. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0.
     */
    private void loadPlaylist(final long maxAgeInMillisecs) {
        // Start playlist manager intent to load any saved playlist
        final Intent intent = new Intent("com.lorralio.chebhossam.Audio579366.PlaylistManager.action.LOAD", null, this, Audio579366_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.FILENAME", "Audio579366_playlist.json");
        intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

	/**
	 * Called from the fetch listeners; the dialog work is posted to the handler so it runs on the
	 * main thread after the calling callback has returned.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss 'getting track info...' dialog
					removeDialog(3);

					// Set shoutcast details
					if ((trackData == null) || (trackData == TrackData.empty())) {
						// TrackData.empty() is compared by reference, so only that shared instance
						// or null takes the plain path with the item title and no stream section.
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Show shoutcast details
						final String separator = System.getProperty("line.separator");
						// A non-empty song title is added after a blank line; for example item
						// title "Station" and song "Live Set" give "Station", an empty line and
						// "Live Set".
						if (trackData.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + trackData.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// The stream section lists online or offline status (a non-zero
						// serverStatus counts as online), current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoShoutcast = (trackData.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ separator
								+ getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, trackData.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, trackData.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					// Artist, album and year are blanked because stream metadata does not fill
					// them here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show dialog
					showDialog(2);
				}
			});
		}
	}

	/**
	 * A null uri returns false, so a live stream without a uri skips the request and shows empty
	 * details.
	 */
	private boolean isNewHtml(final String uri) {
		// Check if URI differs from the last bad Shoutcast html page
		return ((uri != null) && (!uri.equals(lastBad7Html)));
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the dim tint; SHUFFLE keeps the current
	 * icon and uses the accent tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		int color;
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					color = dimColor;
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					color = dimColor;
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		int color;
		final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;

				// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain
				// repeat icon.
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// The final SRC_IN tint for OFF, ONE_TRACK and ALL_TRACKS is applied here after the
			// switch.
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reshuffles the activity's playlist each time, so a new order is
			// made.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse our shuffle order when it fits the service playlist
				boolean copied = false;
				// The service playlist reuses the activity's shuffle order when the service has no
				// items or the same number of items; for example 10 order entries and 10 service
				// items are copied, while 12 service items make the service shuffle itself.
				if ((playlist != null) && (playlist.shuffleOrder != null) && ((servicePlaylist.items == null)
						|| (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes the preference synchronously, so getShuffleMode sees the new value
				// right away.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Toasts appear only for control bar changes; the options menu passes null.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * mode name for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Show a toast only if valid string
	private void showToast(final String display) {
		if ((display != null) && (display.length() > 0)) {
			// The toast is created once with empty text and reused for later messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(display);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(final int textColor) {
		int color;
		// A palette text color becomes the accent; -1 takes the toolbar theme's text color, or
		// keeps the current accent when the theme attribute does not resolve.
		if (textColor != -1) {
			color = textColor;
			accentColor = color;
		} else {
			// Default to theme accent color
			color = accentColor;

			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				color = accentColor;
			}
		}

		// Set default color for buttons
		dimColor = color;
		// The dim color is the theme's dimmed form of the active color, or the active color itself
		// when no toolbar theme is set.
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), color);
		}

		// Set music control image colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(color);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(color);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the dim tint; their update methods later tint them by
		// mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(color);
		}
	}

	/**
	 * Pause is shown only while the service runs this activity's playlist; in every other case
	 * play is shown.
	 */
	private void updatePlayPauseButtons(final boolean isRunning) {
		boolean show = false;
		if ((isRunning) && (isPlayingThisPlaylist())) {
			show = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((show ? View.GONE : View.VISIBLE));
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((show ? View.VISIBLE : View.GONE));
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The view is looked up lazily and kept, so this works after onStop has cleared other cached
	 * views.
	 */
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds the event name from the type, "Audio" giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		final String eventType = "Audio";
		final String eventName = eventType.toLowerCase() + "_event";
		return eventName;
	}

    /**
     * Accepts only the three RingtoneManager constants; any other value throws
     * IllegalArgumentException, so callers translate menu types before calling.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Plays the given track through the audio service
	private void playTrack(final int trackIndex) {
		// The index is set on the playlist before lookup; playback starts only when the adapter's
		// playlist has the item and the service is connected.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter's playlist, which may be the service object adopted on
		// connection.
		final AudioItem audioItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setPodcastMode(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorralio.chebhossam.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi set the new track's title.
			trackTitleView = null;
			// If not bound yet, the same intent is used to bind and the UI update waits for
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void expandPlaylist() {
		// Puts an empty shell with this playlist's id and modes into the manager's current slot,
		// then asks it to fill the shell from the resource arrays, save it and broadcast
		// PLAYLIST_EXPANDED.
		final Intent intent = new Intent("com.lorralio.chebhossam.Audio579366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio579366_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio579366/playlist_1019409_796653_579366";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio579366_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579366_track_files);
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579366_track_titles);
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579366_track_descriptions);
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579366_track_types);
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.FILENAME", "Audio579366_playlist.json");
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh animation runs until the expanded or error broadcast stops it.
		startRefreshAnimation();
	}

	private void refreshList() {
		// Update list
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its listeners; later refreshes only
		// give it the new playlist.
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		} else {
			final TrackListAdapter listAdapter = (TrackListAdapter)adapter;
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		// These activity-level preferences hold the scroll position written by saveListState,
		// separate from the mode preferences in getPrefs.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}

		if ((playlist != null) && (audioService != null)) {
			// Check for auto play of items
			if (autoPlayTrack >= 0) {
				// A requested track plays only when the service is stopped, or paused on another
				// playlist, so current playback of this playlist is not interrupted; the request
				// is cleared either way.
				final boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylistCurrent))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without any auto-play request nothing more is done.
				if (!autoPlayFirst) {
					return;
				}
				final boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylistCurrent))) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Returns the preferences for this activity
	private SharedPreferences getPrefs() {
		// One named preferences file holds the shuffle and repeat modes.
		return getSharedPreferences("com.lorralio.chebhossam.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Check for saved value
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// When preferences exist, the stored name or OFF is always used; an unknown stored
			// name makes valueOf throw IllegalArgumentException.
			final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		// The playlist, service and OFF fallbacks apply only when no preferences object was
		// returned.
		if (repeatMode == null) {
			// If no saved value then get it from any existing playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// As a last resort, get it from the service
				repeatMode = audioService.getRepeatMode();
			} else {
				// Default to off
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Check for saved value
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Shuffle follows the same rules as repeat, with SEQUENTIAL as the default name.
			final String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			// If no saved value then get it from any existing playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// As a last resort, get it from the service
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Default to sequential
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		// Save last used list state
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row was fully visible, so the list top is stored instead.
		if (listIndex == -1)
		{
			listIndex = 0;
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				// Player state and current index are stored next to the position, in the same
				// commit.
				if (playlist != null) {
					// Save state and current track so we can restore if need be
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Ensure changes are committed immediately
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected and its playlist matches this activity's
		// playlist by isSameAs; most playback UI and broadcast handling depends on this test.
		if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
			return true;
		}
		return false;
	}

	private boolean canWriteSettings() {
		// Before Android M, apps do not need this runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a reported phone type of NONE counts as no telephony; a missing telephony manager
		// counts as having it.
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			return false;
		}
		return true;
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, refreshing records the wish and onCreateOptionsMenu starts the
		// animation later; refreshing is also saved in instance state.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	private void stopRefreshAnimation() {
		// refreshing is cleared whether or not the menu item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	// Set UI for playing/paused
	private void updatePlaybackUi() {
		// The seek bar is looked up each time, and it is the gate for the whole update; without it
		// nothing else changes.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				final boolean hasTrack = audioService.hasTrack();
				if (hasTrack) {
					// The seek bar range is the track duration, so progress values are positions
					// in the same unit the service reports.
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when it may be stale: no cached view, no stored
					// text, or the no-track placeholder.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get position in track
					int position = audioService.getPosition();
					String timeText = "";
					// -1 means the service has no position, shown as 0 and "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTime(timeText);

					// Update progress
					if (audioService.isPlaying()) {
						// The updater is posted only while playing and then reposts itself every
						// 1000 ms.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only for this playlist, but the time label follows
				// the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				// Set play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A disconnected service or another playlist resets the bar, times and title,
				// stops the blink and redraws the list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Set play/pause buttons
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// Save playlist to storage
		final Intent intent = new Intent("com.lorralio.chebhossam.Audio579366.PlaylistManager.action.SAVE", null, this, Audio579366_PlaylistManager.class);
		intent.putExtra("com.lorralio.chebhossam.PlaylistManager.extra.FILENAME", "Audio579366_playlist.json");
		// The manager reads the playlist from its current slot, so that slot is set before the
		// SAVE intent starts.
		Audio579366_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			final BlinkTimer timer = blinkTimer;
			// The running flag keeps a second call from posting another blink chain; the first
			// toggle comes after one interval.
			if (!timer.running) {
				timer.handler.postDelayed(timer.blinkTask, timer.interval);
				timer.running = true;
			}
		}
	}

	private void stopBlink() {
		// Without a current time view nothing is reset, including the running flag.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			final BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.blinkTask);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Returns whether the cached file exists on storage
	private boolean isCachedFileAvailable(final String filename) {
		// True only when the cache service is bound, the name is non-empty and the file at the
		// service's path exists.
		return (cacheService != null) && (filename != null) && (filename.length() > 0)
				&& (new File(cacheService.getFilePath(filename)).exists());
	}

	// Use the service's playlist state when it holds a matching playlist, then hand our playlist to the service
	private void mergeServicePlaylist(final Playlist ourPlaylist) {
		// Aligns our new playlist with the service before handing it over; with no service
		// playlist it is handed over directly.
		if ((audioService != null) && (ourPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				final Playlist currentPlaylist = playlist;
				boolean identical = true;
				// Distinct objects count as identical only when every listed field, including
				// items and shuffle order, is equal.
				if (currentPlaylist != servicePlaylist) {
					if (currentPlaylist instanceof Playlist) {
						if ((!ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name))
								|| (!ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id))
								|| (!ObjectUtils.equal(servicePlaylist.activityClassName, currentPlaylist.activityClassName))
								|| (!ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder))
								|| (!ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode))
								|| (!ObjectUtils.equal(servicePlaylist.loadMode, currentPlaylist.loadMode))
								|| (!ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode))
								|| (!ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source))
								|| (!ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items))
								|| (!ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder))) {
							identical = false;
						}
					} else {
						identical = false;
					}
				}

				if (!identical) {
					// A different playlist in the service is left alone, and the method returns
					// without calling setPlaylist.
					if (!servicePlaylist.isSameAs(ourPlaylist)) {
						return;
					}

					// Both playlists are similar, so carry the service's current track over to the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise that item is searched for in our items, first by equals,
					// then by uri ignoring case.
					if ((trackIndex == -1) || (!AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						trackIndex = -1;
						AudioItem oldAudioItem = audioService.getCurrentItem();
						if (oldAudioItem != null) {
							// Try by ref
							if ((ourPlaylist.items != null) && (oldAudioItem != null)) {
								final int size = ourPlaylist.items.size();
								for (int i = 0; i < size; ++i) {
									if (oldAudioItem.equals(ourPlaylist.items.get(i))) {
										trackIndex = i;
										break;
									}
								}
							}

							// Try by uri
							if (trackIndex == -1) {
								// For example, a current uri "b.mp3" matches our item "B.MP3" at
								// index 1, which becomes our current index.
								final String uri = oldAudioItem.uri;
								if ((ourPlaylist.items != null) && (uri != null)) {
									final int size = ourPlaylist.items.size();
									for (int i = 0; i < size; ++i) {
										if (uri.equalsIgnoreCase(ourPlaylist.items.get(i).uri)) {
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index still at -1 or out of range leaves our current index unchanged.
					if (ourPlaylist.isValidIndex(trackIndex)) {
						ourPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Always update state
				ourPlaylist.playerState = audioService.getState();
			}

			// Runs whenever the service is connected and our playlist is non-null.
			audioService.setPlaylist(ourPlaylist);
			audioService.playerType = 0;
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Exit if service is not bound
			if (audioService == null) {
				return;
			}

			// Update UI
			if (seekBar != null) {
				// Each tick copies the service position to the bar and label; -1 is passed to the
				// bar, which keeps progress at 0 or above, while the label shows "0:00".
				int trackPosition = audioService.getPosition();
				if (trackPosition != -1) {
					seekBar.setProgress(trackPosition);
					setCurrentTime(TimeFormatter.format(trackPosition));
				} else {
					seekBar.setProgress(trackPosition);
					setCurrentTime("0:00");
				}
				// The chain ends when playback stops or the seek bar is cleared in onStop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Class for communicating with the Set Ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.lorralio.chebhossam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorralio.chebhossam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// Task that syncs the cache states with the playlist
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Runs in the background: it reconciles each playlist item's cache record with files on
		 * storage and with the player's current item, and returns whether anything changed so
		 * onPostExecute can redraw the list.
		 */
		@Override
		protected Boolean doInBackground(final Void... unused) {
			boolean changed = false;
			final Audio579366 activity = Audio579366.this;
			// Fields are copied into locals once, so a change to the activity's fields during the
			// loop does not affect this run.
			final Playlist playlist = activity.playlist;
			final AudioCacheService cacheService = activity.cacheService;

			if ((playlist != null) && (cacheService != null)) {
				final String extStorageState = Environment.getExternalStorageState();
				// A read-only mount still allows checking whether cached files exist.
				final boolean hasExtStorage = ((Environment.MEDIA_MOUNTED.equals(extStorageState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)));

				final boolean canDownload = StorageChecker.isDownloadAllowed();
				if (audioService != null) {
					// When the service plays another playlist, the empty item stands in so no row
					// matches.
					final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem serviceAudioItem = null;
					if (isPlayingThisPlaylist) {
						serviceAudioItem = audioService.getCurrentItem();
					} else {
						// Create item with empty uri so comparisons are fast
						serviceAudioItem = AudioItem.empty();
					}

					// Cancellation is checked once per item, so onStop stops the loop within one
					// item.
					final int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						// Cancel if AsyncTask has been cancelled
						if (isCancelled()) {
							break;
						}

						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String itemUri = audioItem.uri;

							// Check if item matches currently playing item
							boolean isServiceItem = false;
							// Rows match the service's current item by file name ignoring case,
							// not by full uri.
							if ((serviceAudioItem != null) && (audioItem.uri != null) && (serviceAudioItem.uri != null)) {
								final String itemFilename = AudioItem.getFilename(audioItem.uri);
								final String serviceFilename = AudioItem.getFilename(serviceAudioItem.uri);
								isServiceItem = itemFilename.equalsIgnoreCase(serviceFilename);
							}

							if (cacheService.hasItem(itemUri)) {
								final CacheItem cacheItem = cacheService.getItem(itemUri);

								if (cacheItem.cached) {
									// If item is cached but local file doesn't exist then mark it as not cached
									if (!((hasExtStorage) && (activity.isCachedFileAvailable(cacheItem.filename)))) {
										// A cached record whose file is gone is marked not cached.
										cacheService.setCached(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A downloaded record becomes cached when its file exists and
									// returns to NONE when it does not; both count as a change.
									if ((hasExtStorage) && (activity.isCachedFileAvailable(cacheItem.filename))) {
										cacheService.setCached(itemUri, true);
									} else {
										cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								final CacheItem.Status cacheStatus = cacheItem.status;
								// Queued items are started again only when downloads are allowed.
								if ((canDownload) && (cacheStatus == CacheItem.Status.QUEUED)) {
									// Re-queue item so the download service picks it up
									if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
										cacheService.startDownload(audioItem.uri);
									}
								} else if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING))
										&& ((!isPlayingThisPlaylist) || (!isServiceItem))) {
									// Stop playing item
									cacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
									// Any item marked playing or streaming that is not the
									// service's current item of this playlist is set to STOPPED.
									changed = true;
								}
							}

							// If item is the service's current item then update cache item to display correctly
							if ((isPlayingThisPlaylist) && (isServiceItem)) {
								// The current item's status follows the service: streaming or
								// playing while it plays, paused while it is paused.
								CacheItem.Status cacheStatus = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheStatus = CacheItem.Status.STREAMING;
									} else {
										cacheStatus = CacheItem.Status.PLAYING;
									}
								} else if (audioService.isPaused()) {
									cacheStatus = CacheItem.Status.PAUSED;
								} else {
									// A stopped service leaves the current item's status
									// untouched.
									continue;
								}
								cacheService.setItemStatus(itemUri, cacheStatus);
								changed = true;
							}
						}
					}
				} else {
					// Audio service is not bound
					final int playlistSize = playlist.size();
					// Without the audio service only the file checks run; player statuses are left
					// as they are.
					for (int i = 0; i < playlistSize; ++i) {
						// Cancel if AsyncTask has been cancelled
						if (isCancelled()) {
							break;
						}

						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String itemUri = audioItem.uri;

							if (cacheService.hasItem(itemUri)) {
								final CacheItem cacheItem = cacheService.getItem(itemUri);
								if (cacheItem.cached) {
									// If item is cached but local file doesn't exist then mark it as not cached
									if ((hasExtStorage) && (activity.isCachedFileAvailable(cacheItem.filename))) {
										continue;
									}
									cacheService.setCached(itemUri, false);
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// If item is downloaded but local file doesn't exist then reset it
									if ((hasExtStorage) && (activity.isCachedFileAvailable(cacheItem.filename))) {
										cacheService.setCached(itemUri, true);
									} else {
										cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The list is redrawn only when the task was not cancelled and something changed.
			final boolean refresh = result.booleanValue();

			// Refresh adapter
			if ((!isCancelled()) && (refresh)) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Class for communicating with the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts for other playlists are ignored, so another activity's playback does not
			// change these controls.
			final String action = intent.getAction();

			// Exit if this activity's playlist is not the one being played
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.lorralio.chebhossam.broadcast.STATE_CHANGED".equals(action)) {
				// Get state
				final String state = intent.getStringExtra("com.lorralio.chebhossam.extra.STATE");

				// valueOf throws when the state extra is missing or is not a known state name.
				final AudioService.State playerState = AudioService.State.valueOf(state);
				switch (playerState) {
				// Stopped clears the position, shows play, stops blinking and blanks a title
				// unless it already shows the no-track text.
				case Stopped:
						// Set seekbar to 0
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Remove blink
						updatePlayPauseButtons(false);
						stopBlink();

						// Reset track if it isn't already reset
						if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
							// Already reset so no need to reset again
						} else {
							setTrackTitle("");
						}
						break;

					// Playing refreshes the whole playback UI, which also restarts the progress
					// updater.
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused shows play and starts blinking the current time.
					case Paused:
						// Set button
						updatePlayPauseButtons(false);

						// Blink text
						startBlink();
						break;

					// Preparing shows the new title and pause before any position is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Set seekbar to 0
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					default:
						// Do nothing
						break;
				}

				// Update row display in list
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so the playing row shows its new
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorralio.chebhossam.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seekbar
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.lorralio.chebhossam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.lorralio.chebhossam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update track title
				final String track = intent.getStringExtra("com.lorralio.chebhossam.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track string; while stopped, a title that already
				// shows something other than no-track is blanked instead.
				String trackText = getString(R.string.no_track);
				if ((track != null) && (track.length() != 0)) {
					trackText = track;
					if (audioService != null) {
						if (audioService.getState() == AudioService.State.Stopped) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								trackText = "";
							}
						}
					}
				}

				// Update UI
				setTrackTitle(trackText);
			} else if ("com.lorralio.chebhossam.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.lorralio.chebhossam.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line, replacing the track name.
				final String errorMessage = intent.getStringExtra("com.lorralio.chebhossam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Class for communicating with the Playlist Manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if service playlist should be updated when new playlist gets loaded
				boolean isPlaylistCurrent = false;
				// Whether the service should get the new playlist is decided against the old local
				// playlist, before it is replaced.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
					isPlaylistCurrent = true;
				}

				// Stored modes override whatever modes the loaded playlist carried.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use loaded playlist
				Playlist loadedPlaylist = Audio579366_PlaylistManager.getCurrentPlaylist();
				// A null loaded playlist leaves everything unchanged.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Service state is merged before the list is drawn, so the current row is
					// already correct.
					mergeServicePlaylist(playlist);

					// Refresh list
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save playlist
					savePlaylist();

					// Update service playlist too
					if (isPlaylistCurrent) {
						// A service with no playlist, or with the old one, now gets the loaded
						// one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					// Start the blink if the service is paused on this activity's playlist
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								startBlink();
							}
						}
					}
				}
			} else if ("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist as it was not found
				expandPlaylist();
			} else if ("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if service playlist should be updated when new playlist gets loaded
				boolean isPlaylistCurrent = false;
				// Expansion follows the load path, except that no save is requested because the
				// expand intent asked the manager to save after expanding.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
					isPlaylistCurrent = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use expanded playlist
				Playlist expandedPlaylist = Audio579366_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					// Refresh list
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update service playlist too
					if (isPlaylistCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The animation stops even when no expanded playlist came back.
				stopRefreshAnimation();
			} else if ("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist has been written to storage
			} else if ("com.lorralio.chebhossam.Audio579366.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get error
				final String statusValue = intent.getStringExtra("com.lorralio.chebhossam.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws if the status string is not a known name; only an expansion
					// error stops the refresh animation.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;

						default:
							return;
					}
				}
			}
		}
	}
}
