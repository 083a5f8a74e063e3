/*
 * Runs the soundboard's audio playback as a service built on AudioService, which supplies the
 * player, playback state and focus state used here. Intents arrive through onStartCommand, which
 * maps action strings to playback methods, and the getter methods return those same strings. Audio
 * focus is requested and abandoned through audioFocusListener. On Android O and later this uses
 * one cached AudioFocusRequest; below that it uses the legacy call. A receiver registered in
 * onCreate turns audio-becoming-noisy broadcasts into a pause, and onPrepared marks playback as
 * started once the media is ready.
 */
package com.lorralio.chebhossam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getStreamType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getPlaybackType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * These action getters return the same strings that onStartCommand matches, so intents built
     * from them reach the matching method.
     */
    @Override
    public final String getPlayAction() {
        return "com.example.player.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.player.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.player.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.player.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.player.soundboard.action.REWIND";
    }

    /**
     * The playback hooks from here through onPlaybackStop take no action in this service.
     */
    @Override
    protected final void onSourceChanged(String src) {

    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onTrackProgress(String src, long position) {

    }

    // Currently ignored
    @Override
    protected final void onPlaybackStart() {

    }

    @Override
    protected final void onPlaybackPause() {

    }

    @Override
    protected final void onPlaybackStop() {

    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built lazily once and then reused, so abandonAudioFocus passes the same request object
        // that requestAudioFocus used.
        if (audioFocusRequest == null) {
            // Requests transient focus that allows ducking. setWillPauseWhenDucked asks the system
            // to notify the listener instead of lowering the volume automatically.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped when already focused. The state changes only when the listener reports
            // success, so a refused request leaves the service unfocused.
            if (audioFocusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.FOCUSED;
            }
        } else {
            // AudioFocusRequest is not available before Android O, so the legacy request with the
            // same focus type is used.
            if (audioFocusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestLegacyFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases focus only when focused, and marks NO_FOCUS only after a successful
            // abandon.
            if (audioFocusState == FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        } else {
            if (audioFocusState == FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonLegacyFocus()) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // Playing again while already playing first seeks to 0 when the player supports it, so the
        // sound restarts from the beginning before the base play runs.
        if (playbackState == State.Playing && player != null && player.supports(ManagedPlayer.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            if (i.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Routes the pause through onStartCommand, which maps this action to pause(true).
                Intent intent = new Intent("com.example.player.soundboard.action.PAUSE", null, ctx, AudioService.class);
                intent.putExtra("com.example.player.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(intent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context. Any registration failure is swallowed and the
            // service still starts.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures are swallowed here too, for example when the receiver was never registered
            // because registration in onCreate failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs when the MediaPlayer finishes preparing. The state becomes Playing, the
        // notification shows the track title followed by the playing label in parentheses, and
        // then notifyPlaybackReady is called.
        setPlaybackState(State.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackReady();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and any unknown action also falls through with no effect.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.player.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.example.player.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.player.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.player.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.player.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.player.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.example.player.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.player.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }
}
