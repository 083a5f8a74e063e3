/*
 * Exercises AudioService, SoundboardService and ManagedPlayer under Robolectric. Every media
 * source reports a one-second sound with no prepare delay, and each opened source is logged in
 * order. Time moves by idling the main looper, so a track ends after idle(1000) and positions are
 * simulated milliseconds. Tests either click the activity's buttons and context menu, settling the
 * host after each action, or send start commands straight to a service with a track index. Several
 * tests also read the AudioCacheService item for a track's uri, where playback status shows up.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The player: the activity's buttons and rows driving the real service, the playlist's repeat
 * rules at a track's end, audio focus, errors, loading a playlist the service does not hold, the
 * player's state rules and the soundboard's restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Id given to the playlist tones() builds. The load test also asks the service to play this id
     * before it holds it.
     */
    private static final String ID = "Audio579366/playlist_1019409_796653_579366";
    private static final String EXTRA = "com.lorralio.chebhossam.extra.";
    /**
     * Every data source the player prepares, in order. A test compares its size before and after
     * an action to tell a resume from a fresh start.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * A single MediaInfo shared by every source: 1000 ms long with no prepare delay. The error
     * test schedules its failure on this same object.
     */
    private final MediaInfo media = new MediaInfo(1000, 0);
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source is a one-second sound to the stand-in MediaPlayer, which records it
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return media;
        });
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    private Audio579366 startActivity() {
        final Audio579366 activity = Robolectric.buildActivity(Audio579366.class).setup().get();
        host.settle();
        return activity;
    }

    private void click(final Audio579366 activity, final int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Joins title, elapsed and total as one string, for example "Tone A 0:00/0:01" for the first
     * tone just started.
     */
    private static String bar(final Audio579366 activity) {
        return text(activity, R.id.track_title) + " " + text(activity, R.id.time_current) + "/" + text(activity, R.id.time_total);
    }

    private static String text(final Audio579366 activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a playlist from the four resource arrays the activity uses. It yields Tone A, Tone C
     * and Tone E, with tone_a440.wav first, under the fixed ID.
     */
    private Playlist tones() {
        final Resources res = host.app.getResources();
        final Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = ID;
        builder.setTracks(res.getStringArray(R.array.Audio579366_track_files), res.getStringArray(R.array.Audio579366_track_titles),
                res.getStringArray(R.array.Audio579366_track_descriptions), res.getStringArray(R.array.Audio579366_track_types));
        return builder.build();
    }

    private static void play(final AudioService service, final String action, final int index) {
        // Sends a start command straight to the service, as an intent would arrive. Callers pass
        // -1 as the track index when the action needs none, and idle(0) then runs whatever is
        // already due.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static void idle(final int millis) {
        // idleFor moves the main looper's clock forward by millis and runs everything due. This
        // also advances the player's playback position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private CacheItem.Status cacheStatus(final String uri) {
        return host.service(AudioCacheService.class).getItem(uri).status;
    }

    @Test
    public void playButtonPlaysTheBundledTrackThenPausesAndStops() {
        final Audio579366 activity = startActivity();
        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A 0:00/0:01", bar(activity));
        assertFalse(service.isStreaming());
        // The cache item for the bundled file name records the player's status, as well as the
        // state shown in the bar.
        assertEquals(CacheItem.Status.PLAYING, cacheStatus("tone_a440.wav"));

        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(CacheItem.Status.PAUSED, cacheStatus("tone_a440.wav"));

        // Play on the paused track resumes it rather than starting it again
        final int prepared = sources.size();
        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(prepared, sources.size());

        click(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(CacheItem.Status.STOPPED, cacheStatus("tone_a440.wav"));
    }

    @Test
    public void notificationAfterAnOnlineStartOpensTheTrackScreen() {
        final Audio579366 activity = startActivity();
        click(activity, R.id.play);
        // contentIntent is the notification's tap action, checked here for the activity it opens.
        final PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertNotNull(tap);
        assertEquals(Audio579366.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nextAndPreviousButtonsMoveThePlayingTrack() {
        final Audio579366 activity = startActivity();
        click(activity, R.id.play);
        click(activity, R.id.next);
        assertEquals("Tone C 0:00/0:01", bar(activity));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The track that played before is no longer the player's
        assertEquals(CacheItem.Status.STOPPED, cacheStatus("tone_a440.wav"));
        assertEquals(CacheItem.Status.PLAYING, cacheStatus("tone_c523.wav"));

        click(activity, R.id.prev);
        // From Tone C, the first prev goes to Tone A and the second wraps to the last track, Tone
        // E.
        click(activity, R.id.prev);
        assertEquals("Tone E 0:00/0:01", bar(activity));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    private void menu(final Audio579366 activity, final int group, final int track) {
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void autoPlayTrackThenSeekBarAndTheCurrentTracksMenu() {
        // The AutoPlayTrack extra makes the activity start Tone E as it launches.
        final Intent launch = new Intent(host.app, Audio579366.class).putExtra("AutoPlayTrack", 2);
        final Audio579366 activity = Robolectric.buildActivity(Audio579366.class, launch).setup().get();
        host.settle();
        assertEquals("Tone E 0:00/0:01", bar(activity));

        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes this count as the user's drag, which seeks the player to 600 ms. The
        // label still reads 0:00 because it shows whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.settle();
        assertEquals(600, service.getPosition());
        assertEquals("0:00", text(activity, R.id.time_current));

        // Pause, restart from 0 and stop act only on the current track
        menu(activity, 16, 1);
        // Track 2 is the one playing, so group 16 on track 1 changes nothing, while on track 2 it
        // pauses.
        assertEquals(AudioService.State.Playing, service.getState());
        menu(activity, 16, 2);
        assertEquals(AudioService.State.Paused, service.getState());
        // Group 18 puts the current track back to 0 and also clears its saved progress in the
        // cache.
        menu(activity, 18, 2);
        assertEquals(0, service.getPosition());
        assertEquals(0, host.service(AudioCacheService.class).getItem("tone_e659.wav").progress);
        menu(activity, 17, 2);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        final Playlist tones = tones();
        service.setPlaylist(tones);
        // With ONE_TRACK, the end of the one-second track 1 starts the same index again from
        // position 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, service.getPlayAction(), 1);
        idle(1000);
        assertEquals(1, tones.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The next action moves from track 1 to 2, ignoring the index extra. When track 2 ends,
        // ALL_TRACKS wraps it back to 0.
        play(service, service.getNextAction(), 0);
        idle(1000);
        assertEquals(0, tones.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        // With repeat off, tracks advance one per second, here from 0 to 1.
        assertEquals(1, tones.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        // The last track ends with nothing after it
        idle(2000);
        // Two more seconds take track 1 to 2 and then end track 2. The player stops with the index
        // left on 2.
        assertEquals(2, tones.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void losingAudioFocusPausesAndStopGivesItUp() {
        service.setPlaylist(tones());
        play(service, service.getPlayAction(), 0);
        final ShadowAudioManager audio = shadowOf(host.app.getSystemService(AudioManager.class));
        final ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // Playback asks for permanent focus, AUDIOFOCUS_GAIN, not a transient one.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        // The loss is delivered straight to the listener the service registered with its request.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());

        // Playing again asks for focus again
        play(service, "com.lorralio.chebhossam.audio.action.PLAY_IF_PAUSED", -1);
        // PLAY_IF_PAUSED, sent with index -1, resumes the paused track and makes a new focus
        // request.
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(audio.getLastAudioFocusRequest() != request);

        play(service, service.getStopAction(), -1);
        // Stopping gives focus up, which the audio manager records as an abandoned request.
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void errorsStopThePlayerAndShowInTheBar() {
        // The failure comes 500 ms into playback of the first source prepared with this info, so
        // Tone A plays half a second and then errors.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        final Audio579366 activity = startActivity();
        click(activity, R.id.play);
        idle(500);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Tone A", text(activity, R.id.track_title));

        // A bundled file that cannot be opened
        service.getPlaylist().getItem(1).uri = "missing.wav";
        // onTrackSelected is the path a row tap takes. The unopenable file again leaves the player
        // Stopped and names the track in the bar.
        activity.onTrackSelected(1);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Tone C", text(activity, R.id.track_title));
    }

    @Test
    public void remoteFilePlaysFromTheCacheElseStreams() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final Playlist remote = tones();
        remote.items.add(new AudioItem("http://localhost/a.mp3", "A", "", AudioItem.Type.FILE));
        remote.items.add(new AudioItem("http://localhost/b.mp3", "B", "", AudioItem.Type.FILE));
        final String path = host.app.getFilesDir() + "/a.mp3";
        // Only a.mp3 gets a cache entry, and its file is never written: the player only needs the
        // path as a data source.
        cache.cacheMap.setFilePath("http://localhost/a.mp3", path);
        cache.setCached("http://localhost/a.mp3", true);
        service.setPlaylist(remote);

        // Indexes 3 and 4 are the two remote items added after the three tones.
        play(service, service.getPlayAction(), 3);
        assertEquals(DataSource.toDataSource(path), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());

        play(service, service.getPlayAction(), 4);
        assertEquals(DataSource.toDataSource("http://localhost/b.mp3"), sources.get(sources.size() - 1));
        // b.mp3 has no cache entry, so the URL itself is the source and the service reports
        // streaming.
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.Status.STREAMING, cacheStatus("http://localhost/b.mp3"));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlaysTheTrack() throws Exception {
        // The playlist is written under the file name the load intent below is created with.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio579366_playlist.json", 0))) {
            new Playlist.PlaylistStorage(tones()).write(out);
        }
        final Intent load = Audio579366_PlaylistManager.createLoadIntent(host.app, "Audio579366_playlist.json");
        final Intent play = new Intent("com.lorralio.chebhossam.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service does not hold ID yet, so it stays Stopped until the load has run.
        assertEquals(AudioService.State.Stopped, service.getState());

        // The host runs the playlist manager the pending intent starts
        host.settle();
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone E", service.getNowPlayingText());

        // one the manager expands, as the activity has it expanded: the expanded tracks play
        final Playlist.Builder source = new Playlist.Builder(host.app);
        source.id = "Audio579366/expanded";
        Audio579366_PlaylistManager.setCurrentPlaylist(source.build());
        final String manager = "com.lorralio.chebhossam.PlaylistManager.extra.";
        // EXPAND names the four resource arrays to fill tracks from. The manager's current
        // playlist is the empty one carrying the expanded id.
        final Intent expand = new Intent("com.lorralio.chebhossam.Audio579366.PlaylistManager.action.EXPAND", null, host.app, Audio579366_PlaylistManager.class)
                .putExtra(manager + "FILES_RES_ID", R.array.Audio579366_track_files).putExtra(manager + "TITLES_RES_ID", R.array.Audio579366_track_titles)
                .putExtra(manager + "DESCRIPTIONS_RES_ID", R.array.Audio579366_track_descriptions)
                .putExtra(manager + "TRACK_TYPES_RES_ID", R.array.Audio579366_track_types);
        service.onStartCommand(play.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", source.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2, expand, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        host.settle();
        // The expanded playlist holds the three tones, and the index 1 from the play intent gives
        // Tone C.
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Tone C", service.getNowPlayingText());
    }

    @Test
    public void managedPlayerSkipsCommandsItsStateForbids() throws Exception {
        // The stand-in MediaPlayer fails the test on any call its own state forbids
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        final List<String> events = new ArrayList<>();
        final ManagedPlayer player = new ManagedPlayer(mp -> events.add("prepared"), mp -> events.add("completed"),
                (mp, what, extra) -> events.add("error"));
        // A new player has no data source, so it skips START, seekTo and prepareAsync instead of
        // passing them on, and reports a duration of -1.
        assertFalse(player.supports(ManagedPlayer.Command.START));
        player.start();
        player.seekTo(10);
        player.prepareAsync();
        assertTrue(player.supports(ManagedPlayer.Command.SET_DATA_SOURCE));
        assertEquals(-1, player.getDuration());

        player.setDataSource("a.wav");
        // While preparing, it refuses both seeking and a second data source. idle(0) completes the
        // zero-delay prepare.
        player.prepareAsync();
        assertFalse(player.supports(ManagedPlayer.Command.SEEK_TO));
        assertFalse(player.supports(ManagedPlayer.Command.SET_DATA_SOURCE));
        idle(0);
        assertEquals(1000, player.getDuration());

        player.start();
        player.pause();
        // After preparing, prepareAsync is no longer allowed and is skipped. The start that
        // follows plays to the end in 1000 ms, and START is allowed again in the completed state.
        assertFalse(player.supports(ManagedPlayer.Command.PREPARE_ASYNC));
        player.prepareAsync();
        player.start();
        idle(1000);
        assertTrue(player.supports(ManagedPlayer.Command.START));

        // An error stays the state even when onCompletion follows it
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // onCompletion arrives by hand right after the error, but the error state must stay.
        player.onCompletion(null);
        assertFalse(player.supports(ManagedPlayer.Command.START));
        assertTrue(player.supports(ManagedPlayer.Command.RESET));
        player.release();
        // After release even RESET is refused.
        assertFalse(player.supports(ManagedPlayer.Command.RESET));
        // The first "completed" is the playback end, and the second is the one delivered by hand
        // after the error.
        assertEquals(List.of("prepared", "completed", "error", "completed"), events);
    }

    @Test
    public void soundboardRestartsAPlayingSoundWherePlayerCarriesOn() {
        final SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(tones());
        play(soundboard, soundboard.getPlayAction(), 0);
        idle(400);
        assertEquals(400, soundboard.getPosition());
        // Play on the sound already playing starts it over, putting the position back to 0.
        play(soundboard, soundboard.getPlayAction(), 0);
        assertEquals(0, soundboard.getPosition());
        assertEquals(AudioService.State.Playing, soundboard.getState());

        service.setPlaylist(tones());
        play(service, service.getPlayAction(), 0);
        idle(400);
        play(service, service.getPlayAction(), 0);
        // The regular service given the same play action on its playing track keeps going at 400.
        assertEquals(400, service.getPosition());
    }
}
