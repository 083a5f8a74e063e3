package com.lorralio.chebhossam;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of the Shoutcast server at the stream's host and port. Its body
 * is one line "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * (the song title may hold commas). The listener is answered on the main thread; after an error a
 * PlaylistListener first gets onError with the stream URL, then every listener gets TrackData.empty().
 */
final class PlaylistTask extends AsyncTask<String, Void, TrackData> implements PlaylistItemStatus {
   // the server gave no answer (no connection, or an error status)
   static final int ERROR_NO_ANSWER = -1;
   // the page holds no status line
   static final int ERROR_NOT_STATUS_PAGE = -3;

   interface Listener {
      void onTrackData(TrackData trackData);
   }

   interface PlaylistListener extends Listener {
      void onError(String url, int error);
   }

   private final Listener listener;
   private String url;
   private int error;

   PlaylistTask(final Listener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackData doInBackground(final String... uri) {
      url = uri[0];
      final String page;
      try {
         page = readPage(url);
      } catch (final IOException e) {
         e.printStackTrace();
         error = ERROR_NO_ANSWER;
         return null;
      }
      final TrackData trackData = parse(page);
      if (trackData == null) {
         error = ERROR_NOT_STATUS_PAGE;
      }
      return trackData;
   }

   @Override
   protected void onPostExecute(final TrackData trackData) {
      if (listener != null) {
         if (trackData == null) {
            if (listener instanceof PlaylistListener) {
               ((PlaylistListener) listener).onError(url, error);
            }
            listener.onTrackData(TrackData.empty());
         } else {
            listener.onTrackData(trackData);
         }
      }
   }

   private static String readPage(final String streamUrl) throws IOException {
      final URL stream = new URL(streamUrl);
      final URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
      try {
         // Shoutcast answers agents that are not browsers with the stream instead of the page
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(15000);
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusUrl);
         }
         final StringBuilder page = new StringBuilder();
         final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
         try {
            String line;
            while ((line = reader.readLine()) != null) {
               page.append(line);
            }
         } finally {
            reader.close();
         }
         return page.toString();
      } finally {
         connection.disconnect();
      }
   }

   /**
    * Returns null when the page's body is not a status line of seven comma-separated fields whose
    * first six are numbers.
    */
   private static TrackData parse(final String page) {
      final String lower = page.toLowerCase(Locale.US);
      final int bodyTag = lower.indexOf("<body>");
      if (bodyTag < 0) {
         return null;
      }
      final int start = bodyTag + "<body>".length();
      int end = lower.indexOf("</body>", start);
      if (end < 0) {
         end = page.length();
      }
      final String[] fields = page.substring(start, end).trim().split(",", 7);
      if (fields.length < 7) {
         return null;
      }
      try {
         return new TrackData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
               Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
               Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
      } catch (final NumberFormatException e) {
         return null;
      }
   }
}
