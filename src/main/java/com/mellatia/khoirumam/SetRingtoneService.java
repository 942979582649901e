package com.mellatia.khoirumam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies its audio (an asset
 * under the playlist folder, or a remote file) into the shared folder of that kind, adds the copy
 * to the MediaStore flagged for the kind and makes it the default. Broadcasts RINGTONE_SET, or
 * ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mellatia.khoirumam.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
		String directory;
		String flag;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				directory = null;
				flag = null;
				break;
		}

		boolean set = false;

		if (directory != null) {
			try {
				String name = new File(Uri.parse(audioItem.uri).getPath()).getName();
				ContentValues values = new ContentValues();
				InputStream in = open(audioItem, folder);
				Uri uri;

				values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
				values.put(flag, true);

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// Scoped storage: the MediaStore places the copy in the shared folder.
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
						values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
						uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

						if (uri != null) {
							copy(in, getContentResolver().openOutputStream(uri));
						}
					} else {
						File dir = Environment.getExternalStoragePublicDirectory(directory);
						File file = new File(dir, name);

						dir.mkdirs();
						copy(in, new FileOutputStream(file));
						values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
						uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					}
				} finally {
					in.close();
				}

				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
					set = true;
				}
			} catch (IOException | RuntimeException e) {
				// A failed copy, or a provider or settings refusal (a SecurityException, say).
				set = false;
			}
		}

		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// An asset opens as folder/uri, or uri alone when the folder is null or empty; any other track
	// is fetched from its uri.
	private InputStream open(AudioItem audioItem, String folder) throws IOException {
		if (audioItem.isAsset()) {
			String from = audioItem.uri;

			if (folder != null && !"".equals(folder)) {
				from = folder + "/" + from;
			}

			return getAssets().open(from);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();

		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);

		int code = connection.getResponseCode();

		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + audioItem.uri);
		}

		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int n;

			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
