package com.gardavik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.api.LiveApi;
import com.gardavik.api.LiveBroadcast;
import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.stream.Stream;
import com.gardavik.stream.StreamListener;
import com.gardavik.utils.StreamManager;
import com.gardavik.utils.position.AddressLoader;
import com.gardavik.utils.position.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.VtcServer;

/**
 * The host an app gives the SDK: an Activity with a layout, the default preferences pointing at
 * the replacement server, mounted storage, and Robolectric doing the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected static final String USER = "alice";
	protected VtcServer server;
	protected Activity activity;
	protected FrameLayout layout;
	/** What reached the app's handler: "START_SUCCESS" or "START_FAILED <reason>". */
	protected final List<String> messages = new CopyOnWriteArrayList<String>();
	protected Handler handler;

	@Before
	public void startHost() throws IOException {
		// Each test is a fresh app process: the SDK's singletons start empty.
		ReflectionHelpers.setStaticField(LiveApi.class, "instance", null);
		ReflectionHelpers.setStaticField(MobileConfigBeanClient.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Provider.class, "instance", null);
		ReflectionHelpers.setStaticField(AddressLoader.class, "instance", null);
		server = new VtcServer(USER);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new FrameLayout(activity);
		activity.setContentView(layout);
		prefs().edit().putString("serverIP_title", VtcServer.HOST)
				.putString("serverPort_title", "" + server.getPort())
				.putString("username_title", USER).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what == LiveBroadcast.START_SUCCESS ? "START_SUCCESS"
						: "START_FAILED " + msg.obj);
			}
		};
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** The app's start of the SDK; previewType 0 is the phone camera, 1 a USB camera. */
	protected LiveApi sdk(int previewType) {
		return LiveApi.getInstance(activity, new BaseApi(), previewType);
	}

	/** The app sets its own configuration: the URL for one key, LiveApi's values for the rest. */
	protected static void configure(final int key, final String url) {
		final ConfigureHelper sdk = StreamManager.getInstance().getHelper();
		StreamManager.getInstance().setHelper(new ConfigureHelper() {
			@Override
			public Object getValue(int k) {
				return k == key ? url : sdk.getValue(k);
			}
		});
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** A broadcast from the phone camera, its preview in the layout with its surface created. */
	protected LiveBroadcast broadcast(int mode, String... friends) {
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, mode,
				new Vector<String>(Arrays.asList(friends)));
		broadcast.attach(layout);
		createSurface(StreamManager.getInstance().getCp());
		return broadcast;
	}

	/** A live broadcast from the phone camera to the friends, started with START_SUCCESS. */
	protected LiveBroadcast startedLive(String... friends) throws InterruptedException {
		LiveBroadcast broadcast = broadcast(LiveBroadcast.LIVING, friends);
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));
		return broadcast;
	}

	/** The host creates and sizes the view's surface. */
	protected static void createSurface(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 320, 240);
		}
	}

	protected static void destroySurface(SurfaceView view) {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(view.getHolder());
		}
	}

	/** The camera hands the preview callback count NV21 frames of 320x240. */
	protected static void frames(int count) {
		Camera camera = StreamManager.getInstance().getCp().getCamera();
		for (int i = 0; i < count; i++) {
			shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		}
	}

	/** Idles the main looper until the condition holds, ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static Properties mediaInfo(String dir) throws IOException {
		Properties info = new Properties();
		FileInputStream in = new FileInputStream(dir + "/media.info");
		info.load(in);
		in.close();
		return info;
	}

	/** A StreamListener that does nothing until overridden. */
	public static class Listener implements StreamListener {
		public void onStart(Stream stream, StreamRes res) {}
		public void onStop(Stream stream, StreamRes res) {}
		public void onPictureReady(Stream stream, StreamRes res) {}
		public void onPause(Stream in, StreamRes res) {}
		public void onLiveAck(Stream stream, String receiver, String action) {}
		public void onVidGet(Stream stream, String videoId) {}
	}
}
