/*
 * Runs playback on the main thread. onStartCommand dispatches each action intent to play, pause,
 * stop, skip and the rest, and playItem picks a data source, sets Preparing and leaves onPrepared
 * to start the player. Every state change goes through setPlaybackState, which mirrors it into the
 * playlist and broadcasts it, while setNotificationText keeps the foreground notification in step.
 * A bound AudioCacheService supplies cached file paths and hears status and position through the
 * hook methods. A PLAY for a playlist not held is parked in static fields until onPlaylistLoaded
 * or onPlaylistExpanded brings it.
 */
package com.lorralio.chebhossam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a playlist with a MediaPlayer. It is driven by the audio action intents and
 * reports what it does through local broadcasts, a foreground notification and the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped follows stop, which also
     * releases the player.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Kept locally so focus is requested only when not held and abandoned only when held.
     */
    enum FocusState { NO_FOCUS, FOCUSED }

    /**
     * A PLAY intent for a playlist the service does not hold waits here until the playlist
     * manager brings that playlist. The manager calls in from its worker thread.
     */
    private static WeakReference<AudioService> waitingService;
    private static String waitingPlaylistId;
    /**
     * -1 means no waiting track; set and cleared together with the other two waiting fields.
     */
    private static int waitingTrackIndex = -1;

    /**
     * Taken from PLAY and START extras and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType = 0;
    State playbackState = State.Stopped;
    /**
     * Created by playItem on first use and reused through reset; null after stop or onDestroy.
     */
    ManagedPlayer player;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    AudioFocusListener audioFocusListener;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The uri of the item whose source the player holds, which the cache hooks report on.
     */
    private String sourceUri;
    /**
     * True when the data source is the item's remote uri; onPlaybackStart then reports STREAMING
     * instead of PLAYING.
     */
    private boolean streaming;
    /**
     * Switches the content type of the audio attributes between speech and music.
     */
    private boolean podcastMode;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Null until the bind completes and after a disconnect; every use checks for null, so without
     * the cache items play from their address.
     */
    private AudioCacheService cacheService;
    /**
     * onDestroy unbinds only when bindService succeeded.
     */
    private boolean cacheServiceBound;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            if (service != null) {
                // Casts the binder to ServiceBinder and takes the service its reference holds.
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    // Reports the position of the playing track every second
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing or the player is gone.
            if ((playbackState == State.Playing) && (player != null)) {
                onTrackProgress(sourceUri, player.getCurrentPosition());
                // Reposts itself; pause, stop, playItem and notifyPlaybackReady remove pending
                // posts, so at most one loop is queued.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Takes and gives up audio focus, and pauses playback when another app takes it.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(final AudioFocusRequest request) {
            // Used from API 26 on; the request carries this listener and the current audio
            // attributes.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestLegacyFocus(final int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(final AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonLegacyFocus() {
            // The legacy abandon matches by listener, so it must be the same instance that
            // requested focus.
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Regaining focus only records the state; playback is not resumed, and the next play
            // need not ask again.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = FocusState.FOCUSED;
            } else if ((focusChange == AudioManager.AUDIOFOCUS_LOSS) || (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    || (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                // Focus is lost already, so the pause has none to give up; the next play asks again
                audioFocusState = FocusState.NO_FOCUS;
                pause(false);
            }
        }
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        // A finished load and a finished expansion are handled alike: either can complete a
        // waiting PLAY.
        playWaitingTrack(playlist);
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        playWaitingTrack(playlist);
    }

    /**
     * Synchronized on the class, like playWaitingTrack, so the three fields change together across
     * threads. A later PLAY replaces an earlier wait; passing null, null and -1 clears it.
     */
    private static synchronized void waitForPlaylist(final AudioService service, final String playlistId, final int trackIndex) {
        waitingService = new WeakReference<>(service);
        waitingPlaylistId = playlistId;
        waitingTrackIndex = trackIndex;
    }

    private static synchronized void playWaitingTrack(final Playlist loaded) {
        // Any other playlist leaves the wait in place: waiting for "a", a load of "b" returns
        // here.
        if ((loaded == null) || (waitingService == null) || (!ObjectUtils.equal(waitingPlaylistId, loaded.id))) {
            return;
        }
        final AudioService service = waitingService.get();
        final int trackIndex = waitingTrackIndex;
        // Cleared before posting, so a second delivery of the same playlist does not start it
        // twice.
        waitingService = null;
        waitingPlaylistId = null;
        waitingTrackIndex = -1;

        // The service is only touched on its main thread
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(loaded);
                    loaded.setCurrentIndex(trackIndex);
                    service.playCurrentItem();
                }
            });
        }
    }

    int getStreamType() {
        // Returns a usage value for AudioAttributes, USAGE_MEDIA, not a stream type.
        return AudioAttributes.USAGE_MEDIA;
    }

    int getPlaybackType() {
        // Podcast mode marks playback as speech, otherwise music.
        return (podcastMode ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getStreamType())
                .setContentType(getPlaybackType())
                .build();
    }

    public String getPlayAction() {
        // This and the other action getters return the strings onStartCommand compares against.
        return "com.lorralio.chebhossam.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lorralio.chebhossam.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lorralio.chebhossam.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.lorralio.chebhossam.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.lorralio.chebhossam.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "com.lorralio.chebhossam.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.lorralio.chebhossam.audio.action.REWIND";
    }

    // Hooks: the cache hears of the source, state and position of the current item

    protected void onSourceChanged(final String src) {
        // The item that played before is no longer the player's
        if ((cacheService != null) && (sourceUri != null)) {
            // Only the item that played before is reported; the new src is not reported here.
            cacheService.setItemStatus(sourceUri, CacheItem.Status.STOPPED);
        }
    }

    /**
     * Empty hook, called by onCompletion before the playlist advances.
     */
    protected void onPlaybackComplete() {
    }

    protected void onTrackProgress(final String src, final long position) {
        if ((cacheService != null) && (src != null)) {
            // The long position is narrowed to int milliseconds.
            cacheService.updateProgress(src, (int)position);
        }
    }

    protected void onPlaybackStart() {
        if ((cacheService != null) && (sourceUri != null)) {
            // Reports STREAMING or PLAYING depending on the source playItem chose.
            cacheService.setItemStatus(sourceUri, (streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING));
        }
    }

    protected void onPlaybackPause() {
        if ((cacheService != null) && (sourceUri != null)) {
            cacheService.setItemStatus(sourceUri, CacheItem.Status.PAUSED);
        }
    }

    protected void onPlaybackStop() {
        if ((cacheService != null) && (sourceUri != null)) {
            cacheService.setItemStatus(sourceUri, CacheItem.Status.STOPPED);
        }
    }

    // Audio focus

    AudioFocusRequest getAudioFocusRequest() {
        // Asks for AUDIOFOCUS_GAIN; the request is rebuilt on each call, so it uses the current
        // podcast mode.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusListener)
                .build();
    }

    /**
     * Nothing happens when focus is held or the listener does not exist yet; a refused request
     * leaves NO_FOCUS, and playback goes on anyway.
     */
    void requestAudioFocus() {
        // AudioFocusRequest exists from API 26 (O); older versions use the legacy call
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.FOCUSED;
            }
        } else {
            if (audioFocusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestLegacyFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                audioFocusState = FocusState.FOCUSED;
            }
        }
    }

    /**
     * The state becomes NO_FOCUS only when the system grants the abandon; a failed abandon keeps
     * FOCUSED.
     */
    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        } else {
            if (audioFocusState == FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonLegacyFocus()) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        }
    }

    // Members the activity uses

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state; setPlaybackState keeps it in step
            // afterwards, while a replaced playlist keeps its last state.
            playlist.playerState = playbackState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPodcastMode(final boolean podcastMode) {
        this.podcastMode = podcastMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public State getState() {
        return playbackState;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    /**
     * True while the player reads the item from its remote address rather than from the app or
     * the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * A stopped player holds no track; the item it played stays the current item.
     */
    public boolean hasTrack() {
        return (currentItem != null) && (playbackState != State.Stopped);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }
        return AudioItem.getFilename(currentItem.uri);
    }

    public String getNowPlayingText() {
        return (hasTrack() ? getTrackTitle() : getString(R.string.no_track));
    }

    public int getDuration() {
        // -1 when stopped; while preparing, the player's own duration value is returned.
        return ((player != null) && (playbackState != State.Stopped) ? player.getDuration() : -1);
    }

    /**
     * -1 while nothing is loaded or the track is still being prepared.
     */
    public int getPosition() {
        if ((player == null) || (playbackState == State.Stopped) || (playbackState == State.Preparing)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    public void seekTo(final int millis) {
        // Without SEEK_TO in the player's current state nothing happens: no seek, no progress
        // report, no broadcast.
        if ((player != null) && (player.supports(ManagedPlayer.Command.SEEK_TO))) {
            player.seekTo(millis);
            // The cache gets the new position at once instead of at the next tick.
            onTrackProgress(sourceUri, millis);

            final Intent intent = new Intent("com.lorralio.chebhossam.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lorralio.chebhossam.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    // Playback

    /**
     * Plays TRACK_INDEX of the playlist (its current track when the index is missing or invalid).
     * The track the player already holds carries on, resuming when paused.
     */
    void play(final Intent intent) {
        // A missing extra keeps the current player type.
        playerType = intent.getIntExtra("com.lorralio.chebhossam.extra.PLAYER_TYPE", playerType);
        final int trackIndex = intent.getIntExtra("com.lorralio.chebhossam.extra.TRACK_INDEX", -1);

        // A playlist the service does not hold is loaded first, and the track played once it comes
        final String playlistId = intent.getStringExtra("com.lorralio.chebhossam.extra.PLAYLIST_ID");
        // Without PLAYLIST_ID the held playlist is played.
        if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id)))) {
            final PendingIntent loadIntent = intent.getParcelableExtra("com.lorralio.chebhossam.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                // The wait is recorded before send, so a load that finishes at once still finds
                // it.
                waitForPlaylist(this, playlistId, trackIndex);
                try {
                    loadIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent clears the wait.
                    waitForPlaylist(null, null, -1);
                }
            }
            // Returns even without a load intent, so the PLAY is dropped then.
            return;
        }

        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = trackIndex;
        if (!playlist.isValidIndex(index)) {
            // TRACK_INDEX -1 with current index 3 plays track 3; if 3 is not valid either, track
            // 0.
            index = (playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        }

        // Same index and same item while not stopped: a playing or preparing track goes on, a
        // paused one resumes.
        if ((playbackState != State.Stopped) && (playlist.isCurrentIndex(index)) && (AudioItem.isSame(currentItem, playlist.getItem(index)))) {
            if (playbackState == State.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /**
     * Plays the address in the intent's data, titled by the TITLE extra, outside the playlist.
     */
    void playUrl(final Intent intent) {
        final String url = intent.getDataString();
        if ((url != null) && (url.length() > 0)) {
            final String title = intent.getStringExtra("com.lorralio.chebhossam.extra.TITLE");
            playItem(new AudioItem(url, (title != null ? title : url), "", AudioItem.Type.FILE), null);
        }
    }

    void playIfPaused(final Intent intent) {
        if (playbackState == State.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track. A pause the user asks for also gives up audio focus; a pause for
     * lost focus has none to give up.
     */
    void pause(final boolean abandonFocus) {
        if ((playbackState == State.Playing) && (player != null) && (player.supports(ManagedPlayer.Command.PAUSE))) {
            player.pause();
            handler.removeCallbacks(progressTask);
            // The pause position reaches the cache before the state changes.
            onTrackProgress(sourceUri, player.getCurrentPosition());
            // Paused is set before the notification text, so setNotificationText drops the
            // foreground and the notification can be dismissed.
            setPlaybackState(State.Paused);
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPause();
            if (abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    /**
     * Checks no state; play calls it only when Paused.
     */
    private void resume() {
        requestAudioFocus();
        setPlaybackState(State.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Starts the player again and restarts the progress loop.
        notifyPlaybackReady();
    }

    void skip() {
        // When next(MANUAL) returns false the current track keeps playing.
        if ((playlist != null) && (playlist.next(Playlist.AdvanceReason.MANUAL))) {
            playCurrentItem();
        }
    }

    private void previous() {
        if ((playlist != null) && (playlist.previous())) {
            playCurrentItem();
        }
    }

    void rewind() {
        seekTo(0);
    }

    void stop() {
        // Already fully stopped: no broadcast and no stopSelf.
        if ((playbackState == State.Stopped) && (player == null)) {
            return;
        }
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        setPlaybackState(State.Stopped);
        // The cache hears STOPPED for the source while sourceUri is kept.
        onPlaybackStop();
        abandonAudioFocus();

        // The notification of a paused player is no longer the foreground one, so it is removed too
        stopForeground(true);
        notificationManager.cancel(R.id.audio_notification);
        broadcastNowPlayingText();
        // Ends the started service, which is destroyed once no client is bound.
        stopSelf();
    }

    private void playCurrentItem() {
        final AudioItem item = (playlist != null ? playlist.getCurrentItem() : null);
        if (item != null) {
            // The playlist's folder locates asset items.
            playItem(item, playlist.folder);
        }
    }

    /**
     * Prepares the item: a bundled asset from its file in the folder, a cached remote file from
     * the cache, anything else from its address. onPrepared starts it.
     */
    private void playItem(final AudioItem item, final String folder) {
        // Set first, so getTrackTitle names this item in the error message if setting the source
        // fails.
        currentItem = item;
        handler.removeCallbacks(progressTask);
        requestAudioFocus();

        if (player == null) {
            player = new ManagedPlayer(this, this, this);
        } else {
            // reset returns a reused player to idle so a new source can be set.
            player.reset();
        }
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        try {
            if (item.isAsset()) {
                // The asset path is folder + "/" + uri: folder "music" and uri "a.mp3" give
                // "music/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
                streaming = false;
            } else if ((cacheService != null) && (cacheService.isCached(item.uri))) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (final IOException e) {
            // stop releases the player and ends the service before the error is broadcast;
            // sourceUri still names the previous item.
            stop();
            broadcastError(getString(R.string.audio_error_playing, getTrackTitle()));
            return;
        }

        // Reported before the new source is recorded, so the hook still sees the old one
        if (!item.uri.equals(sourceUri)) {
            onSourceChanged(item.uri);
        }
        sourceUri = item.uri;

        // The player prepares in the background; onPrepared continues on the main thread.
        player.prepareAsync();
        // getPosition reports -1 from here until onPrepared.
        setPlaybackState(State.Preparing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_loading) + ")");
        broadcast(new Intent("com.lorralio.chebhossam.broadcast.TRACK_CHANGED"));
        // Listeners get the new title while it is still loading.
        broadcastNowPlayingText();
    }

    /**
     * Starts the prepared player.
     */
    void notifyPlaybackReady() {
        // Nothing starts unless START is allowed in the player's current state.
        if ((player != null) && (player.supports(ManagedPlayer.Command.START))) {
            player.start();
            onPlaybackStart();
            handler.removeCallbacks(progressTask);
            // The first progress report comes one second after start.
            handler.postDelayed(progressTask, 1000);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Playing is set before the notification text, so the service stays in the foreground.
        setPlaybackState(State.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackReady();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        onPlaybackComplete();
        // The playlist's repeat mode decides what follows: the same track, the next, or nothing
        if ((playlist != null) && (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))) {
            playCurrentItem();
        } else {
            // At the end of the playlist the service stops and ends itself.
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        stop();
        broadcastError(getString(R.string.audio_error_playing, getTrackTitle()));
        return true;
    }

    // Reports

    void setPlaybackState(final State state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }

        final Intent intent = new Intent("com.lorralio.chebhossam.broadcast.STATE_CHANGED");
        // STATE carries the enum name, for example "Paused".
        intent.putExtra("com.lorralio.chebhossam.extra.STATE", state.name());
        intent.putExtra("com.lorralio.chebhossam.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /**
     * Shows the text in the service's notification. A player that is not paused keeps the service
     * in the foreground; a paused one leaves it, so the notification can be dismissed.
     */
    void setNotificationText(final String text) {
        // The "audio_player" channel is created in onCreate from API 26 on.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // A tap opens the activity that owns the playlist, else the app's launcher activity
        final Intent intent = ((playlist != null) && (playlist.activityClassName != null))
                ? new Intent().setClassName(this, playlist.activityClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // extras; FLAG_IMMUTABLE keeps others from changing it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        final Notification notification = builder.build();
        if (playbackState == State.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_notification, notification);
        } else {
            // Each call outside Paused enters the foreground again, which is needed after a pause
            // has left it.
            startForeground(R.id.audio_notification, notification);
        }
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent("com.lorralio.chebhossam.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lorralio.chebhossam.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent("com.lorralio.chebhossam.broadcast.ERROR");
        intent.putExtra("com.lorralio.chebhossam.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT before it is sent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Service

    @Override
    public void onCreate() {
        super.onCreate();
        // Main looper: the progress loop and waiting-track posts run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Created here, before any play, because requestAudioFocus does nothing without it.
        audioFocusListener = new AudioFocusListener();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache tells where cached files are and hears what the player does with them
        cacheServiceBound = bindService(new Intent("com.lorralio.chebhossam.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        // Focus is given up after the player is released.
        abandonAudioFocus();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder for this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action does nothing
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorralio.chebhossam.audio.action.START".equals(action)) {
                // START only records the player type and plays nothing.
                playerType = intent.getIntExtra("com.lorralio.chebhossam.extra.PLAYER_TYPE", playerType);
            } else if ("com.lorralio.chebhossam.audio.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.lorralio.chebhossam.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.lorralio.chebhossam.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.lorralio.chebhossam.audio.action.PREVIOUS".equals(action)) {
                previous();
            } else if (("com.lorralio.chebhossam.audio.action.NEXT".equals(action)) || ("com.lorralio.chebhossam.audio.action.SKIP".equals(action))) {
                // NEXT and SKIP do the same.
                skip();
            } else if ("com.lorralio.chebhossam.audio.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.lorralio.chebhossam.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.lorralio.chebhossam.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.lorralio.chebhossam.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it
        return START_NOT_STICKY;
    }
}
