/*
 * Wraps one MediaPlayer and keeps its own copy of the player's state, so each command is checked
 * against that state before it reaches the player. Each command method asks supports() first,
 * calls the player only when allowed, and then moves state to where that call leads. The player's
 * prepared, completion and error callbacks come back to this object, which updates state before
 * passing them on to the listeners given to the constructor. Playback needs setDataSource in Idle,
 * then prepareAsync, then start once onPrepared has arrived. reset returns to Idle, and after
 * release supports refuses every Command.
 */
package com.lorralio.chebhossam;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that knows which state of the MediaPlayer state diagram it is in. A command the
 * current state does not allow is skipped instead of being passed on, where it would throw or
 * send the player to its Error state.
 */
class ManagedPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, End }

    enum Command { SET_DATA_SOURCE, PREPARE_ASYNC, START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION, RESET }

    // The states each command is valid in, as the MediaPlayer documentation lists them
    private static final EnumSet<State> PREPARABLE = EnumSet.of(State.Initialized, State.Stopped);
    private static final EnumSet<State> STARTABLE = EnumSet.of(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted);
    private static final EnumSet<State> PAUSABLE = EnumSet.of(State.Started, State.Paused, State.PlaybackCompleted);
    private static final EnumSet<State> POSITIONED = EnumSet.of(State.Idle, State.Initialized, State.Prepared, State.Started, State.Paused, State.Stopped, State.PlaybackCompleted);
    private static final EnumSet<State> TIMED = EnumSet.of(State.Prepared, State.Started, State.Paused, State.Stopped, State.PlaybackCompleted);

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Changed only after the player call returns, so a setDataSource that throws leaves it at
     * Idle.
     */
    private State state = State.Idle;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;

    /**
     * Any listener may be null. Registering this object with the player lets each callback update
     * state before the caller's listener runs.
     */
    ManagedPlayer(final MediaPlayer.OnPreparedListener preparedListener, final MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Maps the command to its set of allowed states. For example, in Preparing START is refused
     * because Preparing is not in STARTABLE, so start() before onPrepared does nothing.
     */
    boolean supports(final Command command) {
        switch (command) {
            case SET_DATA_SOURCE:
                return state == State.Idle;
            case PREPARE_ASYNC:
                return PREPARABLE.contains(state);
            case START:
            case SEEK_TO:
                return STARTABLE.contains(state);
            case PAUSE:
                return PAUSABLE.contains(state);
            case GET_POSITION:
                return POSITIONED.contains(state);
            case GET_DURATION:
                return TIMED.contains(state);
            case RESET:
                // Resetting also cancels a preparation that is still running
                return state != State.End;
            default:
                return true;
        }
    }

    /**
     * Like setWakeMode, this goes straight to the player without a state check.
     */
    void setAudioAttributes(final AudioAttributes attributes) {
        mediaPlayer.setAudioAttributes(attributes);
    }

    void setWakeMode(final Context context, final int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    /**
     * Allowed only in Idle, so a second data source is skipped until reset.
     */
    void setDataSource(final FileDescriptor fd, final long offset, final long length) throws IOException {
        if (supports(Command.SET_DATA_SOURCE)) {
            mediaPlayer.setDataSource(fd, offset, length);
            state = State.Initialized;
        }
    }

    void setDataSource(final String path) throws IOException {
        if (supports(Command.SET_DATA_SOURCE)) {
            mediaPlayer.setDataSource(path);
            state = State.Initialized;
        }
    }

    /**
     * The player reaches Prepared only through onPrepared, which sets state. Until then supports
     * refuses START, SEEK_TO and PAUSE.
     */
    void prepareAsync() {
        if (supports(Command.PREPARE_ASYNC)) {
            mediaPlayer.prepareAsync();
            state = State.Preparing;
        }
    }

    void start() {
        if (supports(Command.START)) {
            mediaPlayer.start();
            state = State.Started;
        }
    }

    void pause() {
        if (supports(Command.PAUSE)) {
            mediaPlayer.pause();
            state = State.Paused;
        }
    }

    /**
     * Leaves state unchanged. Seeking is allowed in the same states as start.
     */
    void seekTo(final int millis) {
        if (supports(Command.SEEK_TO)) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * -1 when the state has no position.
     */
    int getCurrentPosition() {
        // In Preparing, Error or End this answers -1 without asking the player.
        return (supports(Command.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1);
    }

    /**
     * -1 when the state has no duration (the player itself answers -1 for a live stream).
     */
    int getDuration() {
        return (supports(Command.GET_DURATION) ? mediaPlayer.getDuration() : -1);
    }

    /**
     * Allowed from Error too, which makes reset the way back to Idle after a failure.
     */
    void reset() {
        if (supports(Command.RESET)) {
            mediaPlayer.reset();
            state = State.Idle;
        }
    }

    /**
     * Not gated by supports. After it state is End, where every Command is refused.
     */
    void release() {
        mediaPlayer.release();
        state = State.End;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Set before forwarding, so the listener can call start() from inside the callback.
        state = State.Prepared;
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // An error the listener did not handle also ends in onCompletion; the player stays in Error
        if (state != State.Error) {
            state = State.PlaybackCompleted;
        }
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Error is recorded whatever the listener answers. With no listener this returns false,
        // leaving the error unhandled.
        state = State.Error;
        return (errorListener != null) && (errorListener.onError(mp, what, extra));
    }
}
