package com.mellatia.khoirumam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of what a device does, and no app logic: it hands each started intent to the
 * real service (onStartCommand, then, for an IntentService, onHandleIntent on this thread for what
 * it queued), answers bindService with the real service's binder, runs background tasks in line, idles the main looper
 * so local broadcasts arrive, and gives media the durations and tags a device would read. Files
 * under src/test/server are served on http://localhost:8000/ as the shipped remote entries name.
 */
public final class Host {

	public static final int DURATION = 5000;
	public static final Map<String, String> pages = new HashMap<>();
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static HttpServer server;
	private static int startId;

	private Host() {
	}

	/** A device with no service running; AudioService and AudioCacheService answer binding. */
	public static Application boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		services.clear();
		pages.clear();
		setStatic(AudioCacheService.class, "cacheMaps", null);
		// A new process: the last test's services and activities hear no local broadcast.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(Audio602238_PlaylistManager.class, "currentPlaylist", null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));

		bindable(app, AudioService.class, "com.mellatia.khoirumam.audio.action.START");
		bindable(app, AudioService.class, "com.mellatia.khoirumam.audio.action.PLAY");
		bindable(app, AudioCacheService.class, "com.mellatia.khoirumam.AudioCache.action.START");

		return app;
	}

	/** Binding with the action answers with the service's binder. */
	private static void bindable(Application app, Class<? extends Service> cls, String action) throws Exception {
		Intent intent = new Intent(action, null, app, cls);

		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				service(cls).onBind(intent));
	}

	/** The running instance of a service, created the first time. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) throws Exception {
		Service service = services.get(cls);

		if (service == null) {
			service = Robolectric.buildService(cls).create().get();

			if (service instanceof IntentService) {
				// What onStartCommand queues is handled on this thread's looper, in order, instead
				// of on the service's own thread.
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				((Looper) looper.get(service)).quit();
				Field handler = IntentService.class.getDeclaredField("mServiceHandler");
				Constructor<?> make = handler.getType().getDeclaredConstructor(IntentService.class, Looper.class);
				handler.setAccessible(true);
				make.setAccessible(true);
				handler.set(service, make.newInstance(service, Looper.getMainLooper()));
			}

			services.put(cls, service);
		}

		return (T) service;
	}

	/** Hands one intent to its service as the system would. */
	public static void deliver(Intent intent) throws Exception {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		Service service = service(cls.asSubclass(Service.class));

		service.onStartCommand(intent, 0, ++startId);

		if (service instanceof IntentService) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs what is due on the main looper and every started service until nothing is left. */
	public static void pump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();

			Intent intent = shadowOf(app).getNextStartedService();

			if (intent == null) {
				return;
			}

			deliver(intent);
		}
	}

	/** Opens the app's screen as a user does, runs what its start sets going and lays it out. */
	public static Audio602238 launch() throws Exception {
		Audio602238 activity = Robolectric.buildActivity(Audio602238.class).setup().get();

		pump();
		layout(activity);

		return activity;
	}

	/** Lays the window out on a 480 by 800 screen, so the list's rows exist. */
	public static void layout(Activity activity) {
		View window = activity.getWindow().getDecorView();

		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
	}

	/** The item of the given group in the context menu that a long press on the row opens. */
	public static MenuItem contextItem(Activity activity, int row, int group) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);

		list.getChildAt(row).createContextMenu(menu);

		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}

		return null;
	}

	/** Lets time pass on the device, then pumps. */
	public static void advance(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump();
	}

	/** The tags a device reads from an asset (a name in the assets) or from a remote uri. */
	public static void tags(String assetOrUri, String artist, String album, String year) throws IOException {
		String key = assetOrUri;

		if (!assetOrUri.contains("://")) {
			AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(assetOrUri);
			key = "fd@" + fd.getStartOffset();
			fd.close();
		}

		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/**
	 * Serves src/test/server on localhost:8000; a path put in pages is answered with that text
	 * instead (text/html, or 404 when it is null).
	 */
	public static void serve() throws IOException {
		if (server != null) {
			return;
		}

		server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = Paths.get("src/test/server", path.substring(1));
			byte[] body = null;
			String type = "text/html";

			if (pages.containsKey(path)) {
				body = pages.get(path) != null ? pages.get(path).getBytes("UTF-8") : null;
			} else if (path.length() > 1 && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".m3u") ? "audio/x-mpegurl" : type;
			}

			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);

			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
