package com.mellatia.khoirumam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from 7.html on its server. The listener gets the HTTP result
 * code (-1 when the page holds no statistics, -3 when the server can't be reached), then the
 * statistics, or MetadataInfo.empty() when there are none.
 */
public class TrackInfoHttpTask extends TrackInfoTask<String, MetadataInfo> {

	public interface Listener {
		void onTrackInfo(MetadataInfo trackInfo);

		void onHttpResult(String uri, int httpResponseCode);
	}

	private final Listener listener;
	private String uri;
	private int resultCode;

	public TrackInfoHttpTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected MetadataInfo doInBackground(String... params) {
		uri = params[0];

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(uri) + "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Stream servers answer 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			resultCode = connection.getResponseCode();

			if (resultCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;

			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, n);
			}

			in.close();

			MetadataInfo info = MetadataInfo.parse(out.toString("UTF-8"));

			if (info == null) {
				resultCode = -1;
			}

			return info;
		} catch (IOException e) {
			resultCode = -3;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(MetadataInfo info) {
		listener.onHttpResult(uri, resultCode);
		listener.onTrackInfo(info != null ? info : MetadataInfo.empty());
	}
}
