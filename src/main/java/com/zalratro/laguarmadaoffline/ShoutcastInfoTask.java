package com.zalratro.laguarmadaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream server's statistics page (7.html) for the stream address it is given and
 * hands back its figures and song title. On a failure the callback hears onFailure(address, code)
 * and then streamInfoReady(null).
 */
public class ShoutcastInfoTask extends MetadataLoader<String> {

  /**
   * The address has no statistics page: the server answered with an error status, or the address
   * is no http address. Asking again gives the same answer.
   */
  static final int NO_STATISTICS_PAGE = -1;

  /**
   * The server could not be reached or stopped answering; that may pass.
   */
  static final int NOT_REACHED = -2;

  /**
   * The page came, but it holds no line of seven comma-separated fields with numbers in the first
   * six.
   */
  static final int NOT_STATISTICS = -3;

  /**
   * Bounds the connect and each read, so a silent server ends in NOT_REACHED instead of hanging.
   */
  private static final int TIMEOUT_MS = 15000;

  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private String address;
  /**
   * Stays 0 while nothing has failed; onPostExecute reports only nonzero values.
   */
  private int failure;

  public ShoutcastInfoTask(StreamInfoCallback callback) {
    super(callback);
  }

  @Override
  protected TrackMetadata doInBackground(String... addresses) {
    // Only the first address is used.
    address = addresses[0];
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(address);
      // new URL accepts schemes such as ftp; they have no statistics page, so the failure is
      // lasting.
      if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
        failure = NO_STATISTICS_PAGE;
        return null;
      }
      // The page sits at the root of the server that sends the stream, whatever the stream's path
      // ("http://host:8000/;stream.mp3" -> "http://host:8000/7.html").
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) page.openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // The server sends the stream itself instead of the page to a client that isn't a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Any status but 200, redirects included, counts as no statistics page.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        failure = NO_STATISTICS_PAGE;
        return null;
      }
      TrackMetadata metadata = parse(read(connection.getInputStream()));
      if (metadata == null) {
        failure = NOT_STATISTICS;
      }
      return metadata;
    } catch (MalformedURLException e) {
      // Caught ahead of IOException, its superclass, because a bad address fails again on every
      // try.
      failure = NO_STATISTICS_PAGE;
      return null;
    } catch (IOException e) {
      // Timeouts and dropped connections may pass, unlike the failures above.
      failure = NOT_REACHED;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    if (failure != 0) {
      // The failure is told before the callback hears null.
      callback.onFailure(address, failure);
    }
    super.onPostExecute(metadata);
  }

  /**
   * @param page the 7.html page: its body is one line "current listeners,status,peak listeners,
   *     max listeners,unique listeners,bitrate,song title", where the title may hold commas
   * @return the figures, or null when the page holds no such line
   */
  private static TrackMetadata parse(String page) {
    Matcher body = BODY.matcher(page);
    // A page without body tags is taken whole.
    String line = body.find() ? body.group(1) : page;
    // Limit 7 keeps the title's commas: "3,1,10,100,5,128,Song, Live" gives title "Song, Live",
    // and a trailing comma gives title "".
    String[] fields = line.trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    int[] numbers = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        // Each of the first six must be a whole int; a blank or decimal field fails the whole
        // page.
        numbers[i] = Integer.parseInt(fields[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
        fields[6].trim());
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
      // Decoded as UTF-8 whatever charset the server declares.
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
  }
}
