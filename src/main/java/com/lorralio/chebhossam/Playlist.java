package com.lorralio.chebhossam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist with its cursor, shuffle order and modes. The activity and
 * AudioService share these objects; Audio579366_PlaylistManager loads, expands and saves them.
 */
public class Playlist {
   public String id;
   public String name;
   public String title;
   public String description;
   public String category;
   public String author;
   public String imageUrl;
   /**
    * The asset folder of the bundled tracks: the part of the id before '/'.
    */
   public String folder;
   public String activityClassName;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public LoadMode loadMode = LoadMode.AUTOMATIC;
   public Builder.Source source;
   public List<AudioItem> items = new ArrayList<>();
   /**
    * A permutation of the item indexes, followed while shuffleMode is SHUFFLE.
    */
   public List<Integer> shuffleOrder;
   public AudioService.State playerState = AudioService.State.Stopped;
   private int currentIndex = -1;
   private static Random random;

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /**
    * MANUAL is the user asking for the next track; TRACK_ENDED is the player finishing one, which
    * is when the repeat mode applies.
    */
   public enum AdvanceReason { MANUAL, TRACK_ENDED }

   public enum LoadMode { AUTOMATIC }

   private Playlist(final String id) {
      this.id = id;
      // For example, id "Audio579366/playlist_1" gives folder "Audio579366" and name "playlist_1".
      if (id != null) {
         final int slash = id.indexOf('/');
         this.folder = (slash >= 0 ? id.substring(0, slash) : "");
         this.name = id.substring(slash + 1);
      }
   }

   /**
    * Rebuilds the playlist that storage read from its file.
    */
   public Playlist(final PlaylistStorage storage, final Context context) {
      this(storage.data.optString("id", null));
      final JSONObject data = storage.data;
      name = data.optString("name", name);
      title = data.optString("title", null);
      description = data.optString("description", null);
      category = data.optString("category", null);
      author = data.optString("author", null);
      imageUrl = data.optString("imageUrl", null);
      folder = data.optString("folder", folder);
      activityClassName = data.optString("activityClassName", null);
      shuffleMode = toEnum(ShuffleMode.class, data.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
      repeatMode = toEnum(RepeatMode.class, data.optString("repeatMode"), RepeatMode.OFF);
      loadMode = toEnum(LoadMode.class, data.optString("loadMode"), LoadMode.AUTOMATIC);
      source = toEnum(Builder.Source.class, data.optString("source"), null);
      final JSONArray itemArray = data.optJSONArray("items");
      if (itemArray != null) {
         for (int i = 0; i < itemArray.length(); ++i) {
            final JSONObject o = itemArray.optJSONObject(i);
            if (o == null) continue;
            final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null), o.optString("description", null),
                  AudioItem.Type.fromName(o.optString("type", null)));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            items.add(item);
         }
      }
      final JSONArray orderArray = data.optJSONArray("shuffleOrder");
      if (orderArray != null && orderArray.length() == items.size()) {
         shuffleOrder = new ArrayList<>();
         for (int i = 0; i < orderArray.length(); ++i) {
            shuffleOrder.add(orderArray.optInt(i));
         }
      }
      setCurrentIndex(data.optInt("currentIndex", -1));
   }

   /**
    * A missing or unknown name (say, from a file of another version) gives the fallback.
    */
   private static <E extends Enum<E>> E toEnum(final Class<E> type, final String name, final E fallback) {
      for (final E e : type.getEnumConstants()) {
         if (e.name().equals(name)) return e;
      }
      return fallback;
   }

   public static synchronized void initialize() {
      if (random == null) random = new Random();
   }

   /**
    * True when a connected network lets podcast feeds be fetched.
    */
   public static boolean isExpandable(final Context c) {
      final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return false;
      final NetworkInfo info = cm.getActiveNetworkInfo();
      return info != null && info.isConnected();
   }

   public int size() {
      return (items != null ? items.size() : 0);
   }

   public boolean isValidIndex(final int i) {
      return i >= 0 && i < size();
   }

   public AudioItem getItem(final int i) {
      return (isValidIndex(i) ? items.get(i) : null);
   }

   public String getUri(final int i) {
      final AudioItem item = getItem(i);
      return (item != null ? item.uri : null);
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   /**
    * An invalid index clears the cursor to -1.
    */
   public void setCurrentIndex(final int i) {
      currentIndex = (isValidIndex(i) ? i : -1);
   }

   public boolean isCurrentIndex(final int i) {
      return currentIndex != -1 && currentIndex == i;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public boolean isSameAs(final Playlist other) {
      return other != null && ObjectUtils.equal(id, other.id);
   }

   /**
    * Draws a new order. The current track leads it, so every other track still comes after it.
    */
   public void shuffle() {
      initialize();
      final List<Integer> order = new ArrayList<>();
      for (int i = 0; i < size(); ++i) {
         order.add(i);
      }
      Collections.shuffle(order, random);
      if (isValidIndex(currentIndex)) {
         order.remove(Integer.valueOf(currentIndex));
         order.add(0, currentIndex);
      }
      shuffleOrder = order;
   }

   /**
    * Moves the cursor to the next track of the play order. A manual move wraps from the last track
    * to the first. When a track ends, ONE_TRACK keeps the cursor, ALL_TRACKS wraps, and OFF
    * returns false at the last track, leaving the cursor there. Without a cursor the first track
    * of the order comes next.
    */
   public boolean next(final AdvanceReason reason) {
      final int size = size();
      if (size == 0) return false;
      if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
      int position = getPosition(currentIndex) + 1;
      if (position >= size) {
         if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) return false;
         position = 0;
      }
      currentIndex = getIndexAt(position);
      return true;
   }

   /**
    * Moves the cursor to the previous track of the play order, wrapping from the first (or from
    * no cursor) to the last.
    */
   public boolean previous() {
      final int size = size();
      if (size == 0) return false;
      int position = getPosition(currentIndex) - 1;
      if (position < 0) position = size - 1;
      currentIndex = getIndexAt(position);
      return true;
   }

   private boolean isShuffling() {
      if (shuffleMode != ShuffleMode.SHUFFLE) return false;
      // An order drawn for another number of tracks cannot index this list.
      if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
      return true;
   }

   /**
    * The place of an item index in the play order, -1 for none.
    */
   private int getPosition(final int index) {
      if (!isValidIndex(index)) return -1;
      return (isShuffling() ? shuffleOrder.indexOf(index) : index);
   }

   private int getIndexAt(final int position) {
      return (isShuffling() ? shuffleOrder.get(position) : position);
   }

   /**
    * Builds a playlist from the resource arrays.
    */
   public static class Builder {
      public enum Source { RESOURCES }

      public String id;
      public Source source;
      public LoadMode loadMode = LoadMode.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String activityClassName;
      private final List<AudioItem> items = new ArrayList<>();

      public Builder(final Context context) {
      }

      /**
       * The four arrays are parallel: entry i of each describes track i.
       */
      public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
         items.clear();
         for (int i = 0; i < files.length; ++i) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
         }
      }

      public Playlist build() {
         final Playlist playlist = new Playlist(id);
         playlist.source = source;
         playlist.loadMode = loadMode;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.activityClassName = activityClassName;
         playlist.items = new ArrayList<>(items);
         if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
         return playlist;
      }
   }

   /**
    * The state shared by the storage and expander jobs. The manager changes it from the main thread
    * to cancel a job running on its worker thread.
    */
   public abstract static class Job {
      public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

      public volatile State state = State.PENDING;

      public boolean isCancelled() {
         return state == State.CANCELLED;
      }
   }

   /**
    * Reads and writes a playlist as a JSON file in the app's private files.
    */
   public static class PlaylistStorage extends Job {
      /**
       * When the file was written, in System.currentTimeMillis() time.
       */
      public long savedAt;
      private JSONObject data;

      public PlaylistStorage() {
      }

      public PlaylistStorage(final Playlist playlist) {
         data = new JSONObject();
         try {
            data.put("id", playlist.id);
            data.put("name", playlist.name);
            data.put("title", playlist.title);
            data.put("description", playlist.description);
            data.put("category", playlist.category);
            data.put("author", playlist.author);
            data.put("imageUrl", playlist.imageUrl);
            data.put("folder", playlist.folder);
            data.put("activityClassName", playlist.activityClassName);
            data.put("shuffleMode", (playlist.shuffleMode != null ? playlist.shuffleMode.name() : null));
            data.put("repeatMode", (playlist.repeatMode != null ? playlist.repeatMode.name() : null));
            data.put("loadMode", (playlist.loadMode != null ? playlist.loadMode.name() : null));
            data.put("source", (playlist.source != null ? playlist.source.name() : null));
            data.put("currentIndex", playlist.getCurrentIndex());
            final JSONArray itemArray = new JSONArray();
            for (int i = 0; i < playlist.size(); ++i) {
               final AudioItem item = playlist.getItem(i);
               final JSONObject o = new JSONObject();
               o.put("uri", item.uri);
               o.put("title", item.title);
               o.put("description", item.description);
               o.put("album", item.album);
               o.put("artist", item.artist);
               o.put("year", item.year);
               o.put("type", item.type.name());
               itemArray.put(o);
            }
            data.put("items", itemArray);
            if (playlist.shuffleOrder != null) data.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
         } catch (final JSONException e) {
            // put only throws for non-finite numbers, which a playlist does not hold
            throw new IllegalStateException(e);
         }
      }

      /**
       * Reads the named file. FileNotFoundException when there is none; any other IOException when
       * it cannot be read or is damaged. A cancel during the read leaves the data unread.
       */
      public void read(final Context context, final String filename) throws IOException {
         if (state == State.PENDING) state = State.RUNNING;
         final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try {
            final InputStream in = context.openFileInput(filename);
            try {
               final byte[] buffer = new byte[8192];
               int count;
               while (!isCancelled() && (count = in.read(buffer)) != -1) {
                  bytes.write(buffer, 0, count);
               }
            } finally {
               in.close();
            }
            if (isCancelled()) return;
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            savedAt = json.getLong("savedAt");
            data = json;
         } catch (final JSONException e) {
            if (!isCancelled()) state = State.FAILED;
            throw new IOException("damaged playlist file " + filename, e);
         } catch (final IOException e) {
            if (!isCancelled()) state = State.FAILED;
            throw e;
         }
         if (!isCancelled()) state = State.FINISHED;
      }

      /**
       * Writes the playlist given to the constructor, stamped with the current time.
       */
      public void write(final DataOutputStream out) throws IOException {
         savedAt = System.currentTimeMillis();
         try {
            data.put("savedAt", savedAt);
         } catch (final JSONException e) {
            throw new IOException(e);
         }
         out.write(data.toString().getBytes("UTF-8"));
      }
   }

   /**
    * Builds a playlist from the resource arrays, replacing each podcast feed by its episodes.
    */
   public static class PlaylistExpander extends Job {
      public String description;
      public String category;
      public String author;
      public String imageUrl;
      private final String id;
      private final String title;
      private Playlist result;
      private volatile HttpURLConnection connection;

      public PlaylistExpander(final String id, final String title) {
         this.id = id;
         this.title = title;
      }

      public void cancel() {
         state = State.CANCELLED;
         // Ends a feed download that is under way.
         final HttpURLConnection c = connection;
         if (c != null) c.disconnect();
      }

      /**
       * The playlist built by expand, or null when it failed or was cancelled.
       */
      public Playlist getResult() {
         return result;
      }

      /**
       * The arrays are parallel, as for Builder.setTracks. A feed that cannot be fetched or read
       * fails the whole expansion.
       */
      public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
         if (state == State.PENDING) state = State.RUNNING;
         final List<AudioItem> items = new ArrayList<>();
         try {
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
               final AudioItem.Type type = AudioItem.Type.fromName(types[i]);
               if (type == AudioItem.Type.PODCAST) {
                  items.addAll(readFeed(files[i]));
               } else {
                  items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
               }
            }
         } catch (final IOException | XmlPullParserException e) {
            e.printStackTrace();
            if (!isCancelled()) state = State.FAILED;
            return this;
         }
         if (isCancelled()) return this;
         final Playlist playlist = new Playlist(id);
         playlist.title = title;
         playlist.description = description;
         playlist.category = category;
         playlist.author = author;
         playlist.imageUrl = imageUrl;
         playlist.items = items;
         result = playlist;
         state = State.FINISHED;
         return this;
      }

      /**
       * Each RSS item with an enclosure becomes a remote file with the item's title and
       * description.
       */
      private List<AudioItem> readFeed(final String feedUrl) throws IOException, XmlPullParserException {
         final List<AudioItem> episodes = new ArrayList<>();
         final HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
         connection = c;
         try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            final int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("feed " + feedUrl + " answered " + code);
            final XmlPullParser parser = Xml.newPullParser();
            // Prefixed tags such as itunes:title keep their prefix, so they never pass for the
            // plain RSS tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(c.getInputStream(), null);
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
               final String tag = parser.getName();
               if (event == XmlPullParser.START_TAG) {
                  if ("item".equals(tag)) {
                     episode = new AudioItem(null, "", "", AudioItem.Type.FILE);
                  } else if (episode != null) {
                     if ("title".equals(tag)) {
                        episode.title = parser.nextText().trim();
                     } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                     } else if ("enclosure".equals(tag)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                     }
                  }
               } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                  if (episode.uri != null && episode.uri.length() > 0) episodes.add(episode);
                  episode = null;
               }
            }
         } finally {
            connection = null;
            c.disconnect();
         }
         return episodes;
      }
   }
}
