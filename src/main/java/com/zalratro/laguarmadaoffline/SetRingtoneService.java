package com.zalratro.laguarmadaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (a bundled
 * asset or a remote file) into the shared folder of that sound type, adds it to the MediaStore
 * and sets it as the default of the type. Reports RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.zalratro.laguarmadaoffline.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // Without a type extra the track becomes the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = "ERROR";
    try {
      // Any type but notification or alarm goes to the ringtones folder, so it must match the flag
      // set below.
      String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
          : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      // An asset's url is its file name inside the folder; a remote track takes the last segment
      // of its URL path.
      String name = item.isAsset() ? item.url : Uri.parse(item.url).getLastPathSegment();
      File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
      // A path has one MediaStore entry at most, so an earlier entry of the file goes first.
      Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
      copyTrack(item, folder, file);

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
      // Null when the extension names no known type.
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
      values.put((type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
          : (type == RingtoneManager.TYPE_ALARM) ? MediaStore.Audio.AudioColumns.IS_ALARM
          : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
      // A null uri leaves result at ERROR and no default is changed.
      Uri uri = getContentResolver().insert(media, values);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = "RINGTONE_SET";
      }
    } catch (Exception e) {
      // Any failure, even a missing AUDIO_ITEM extra, ends in an ERROR broadcast instead of
      // escaping the worker.
      Log.e("SetRingtoneService", "Unable to set " + (item != null ? item.url : null), e);
    }
    // The action is PREFIX plus RINGTONE_SET or ERROR, so receivers filter on both full names.
    Intent broadcast = new Intent(PREFIX + result);
    // Every category of an intent must be in a filter, so receivers must list CATEGORY_DEFAULT.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * Copies the asset folder/url, or the remote file at url, to file.
   */
  private void copyTrack(AudioItem item, String folder, File file) throws IOException {
    // The result is not checked; a folder that can't be made shows up as the FileNotFoundException
    // of FileOutputStream.
    file.getParentFile().mkdirs();
    HttpURLConnection connection = null;
    try {
      InputStream in;
      if (item.isAsset()) {
        in = getAssets().open(folder + "/" + item.url);
      } else {
        connection = (HttpURLConnection) new URL(item.url).openConnection();
        in = connection.getInputStream();
      }
      // Closes the source and the file even when a read or write throws; disconnect then runs in
      // finally.
      try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
