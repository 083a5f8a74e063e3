package com.lorralio.chebhossam;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. It is Parcelable because the activity keeps it in its instance state
 * and hands it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
   public String uri;
   public String title;
   public String description;
   public String album;
   public String artist;
   public String year;
   public Type type;

   /**
    * The names are the values of R.array.Audio579366_track_types.
    */
   public enum Type {
      // a file bundled under the playlist's asset folder
      ASSET,
      // a remote http(s) file, which can be downloaded to the cache
      FILE,
      // a Shoutcast live stream
      SHOUTCAST,
      // an RSS feed that expanding the playlist replaces by its episodes
      PODCAST;

      public boolean isLiveStream() {
         return this == SHOUTCAST;
      }

      /**
       * An unknown or missing name counts as a remote file.
       */
      public static Type fromName(final String name) {
         if (name != null) {
            for (final Type type : values()) {
               if (type.name().equalsIgnoreCase(name.trim())) return type;
            }
         }
         return FILE;
      }
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override public AudioItem createFromParcel(final Parcel in) {
         final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
         item.album = in.readString();
         item.artist = in.readString();
         item.year = in.readString();
         return item;
      }

      @Override public AudioItem[] newArray(final int size) {
         return new AudioItem[size];
      }
   };

   public AudioItem(final String uri, final String title, final String description, final Type type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = (type != null ? type : Type.FILE);
   }

   public static AudioItem empty() {
      return new AudioItem("", "", "", Type.FILE);
   }

   /**
    * The part after the last '/', for example "b.mp3" for "http://a/b.mp3"; "" for null.
    */
   public static String getFilename(final String uri) {
      if (uri == null) return "";
      return uri.substring(uri.lastIndexOf('/') + 1);
   }

   public static boolean isSame(final AudioItem a, final AudioItem b) {
      return (a == null ? b == null : a.equals(b));
   }

   public boolean isAsset() {
      return type == Type.ASSET;
   }

   public boolean isCacheable() {
      return type == Type.FILE;
   }

   public boolean shouldShareUri() {
      return type == Type.FILE || type == Type.SHOUTCAST;
   }

   @Override public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof AudioItem)) return false;
      final AudioItem other = (AudioItem) o;
      return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year) && type == other.type;
   }

   @Override public int hashCode() {
      return Arrays.hashCode(new Object[] {uri, title, description, album, artist, year, type});
   }

   @Override public int describeContents() {
      return 0;
   }

   @Override public void writeToParcel(final Parcel out, final int flags) {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(type.name());
      out.writeString(album);
      out.writeString(artist);
      out.writeString(year);
   }
}
