/*
 * Fills TextViews with place names fetched over HTTP, caching each name under the request string,
 * which doubles as the URL. loadAddress writes a cached name at once; otherwise it tags the view
 * with the key and queues it in pendingViews. flushPendingViews runs at once while autoFlush is
 * on, or later through resumeAndFlush, and submits one task per queued view to a fixed thread
 * pool. Each task looks the key up, caches the name and posts it through a Handler, which writes
 * it only if the view's tag still equals that key.
 */
package com.gardavik.utils.position;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.gardavik.live.LiveLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressLoader {

	// Read on the caller's thread and written on the pool's.
	private Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());
	private static AddressLoader instance;
	private Map<String, TextView> pendingViews;

	ExecutorService executor;

	private boolean autoFlush = true;

	public AddressLoader(Context context) {
		// One thread more than the processor count, for example five threads on four cores.
		int maxsize = Runtime.getRuntime().availableProcessors() + 1;
		executor = Executors.newFixedThreadPool(maxsize);
		pendingViews = new HashMap<String, TextView>();
	}

	public static AddressLoader getInstance(Context context) {
		if (instance == null) {
			instance = new AddressLoader(context);
		}
		return instance;
	}

	public void enableAutoFlush() {
		autoFlush = true;
	}

	public void disableAutoFlush() {
		autoFlush = false;
	}

	public void resumeAndFlush() {
		autoFlush = true;
		flushPendingViews();
	}

	public void loadAddress(final Context context, TextView txtView,
			String address) {
		String cacheAddress = cache.get(address);
		if (cacheAddress != null) {
			txtView.setText(cacheAddress);
		} else {
			synchronized (pendingViews) {
				if (txtView != null) {
					txtView.setTag(address);
					// Keyed by the view's hash code, so queuing the same view again before a flush
					// replaces the earlier entry and only the latest key is looked up.
					pendingViews.put(Integer.toString(txtView.hashCode()),
							txtView);
				}
			}
			if (autoFlush) {
				flushPendingViews();
			}
		}
	}

	private void flushPendingViews() {
		synchronized (pendingViews) {
			for (TextView txtView : pendingViews.values()) {
				// Views whose tag has since been cleared are skipped.
				if (txtView == null || txtView.getTag() == null) {
					continue;
				} else {
					submitLookup((String) txtView.getTag(), txtView);
				}
			}
			// Cleared under the same lock, so each queued view gets one task per flush.
			pendingViews.clear();
		}
	}

	private void submitLookup(String address, TextView txtView) {
		// The Handler is built on the flushing thread and uses that thread's Looper, so flushes
		// must come from a thread that has one, such as the main thread.
		executor.submit(new AddressTask(new ResultHandler(address, txtView),
				address));
	}

	private class ResultHandler extends Handler {

		String address;
		TextView textView;

		public ResultHandler(String address, TextView textView) {
			this.address = address;
			this.textView = textView;
		}

		@Override
		public void handleMessage(Message message) {
			// Drops a result when the view has been retagged for another key since the lookup was
			// queued.
			if (textView.getTag().equals(address) && message.obj != null) {
				String address = (String) message.obj;
				textView.setText(address);
			}
		}
	}

	private String lookupAddress(String latlng) {

		String address = cache.get(latlng);

		if (address == null) {
			LiveLog.logDebug("asyncPositionLoader", latlng
					+ "result is null, find from nwtwork");

			address = requestAddress(latlng);
			// requestAddress returns null when the request fails, so the key is asked again later.
			// An empty name from a good answer is cached, and later lookups for the key reuse it.
			if (address != null) {
				cache.put(latlng, address);
			}
		}

		return address;

	}

	private String requestAddress(String url) {
		// Stays empty when the status is not 200, and lookupAddress caches that empty string like
		// any other answer.
		String result = "";
		HttpGet httpGet = new HttpGet(url);

		HttpClient httpclient = new DefaultHttpClient();

		try {
			HttpResponse response = httpclient.execute(httpGet);
			if (response == null || response.getStatusLine().getStatusCode() == 200) {
				String content = EntityUtils.toString(response.getEntity(),
						"ISO-8859-1").trim();
				LiveLog.logVerbose("asyncPositionLoader", "responseContent: "
						+ content);

				result = parseAddress(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a JSON error from parseAddress, yields null, so nothing is
			// cached.
			return null;
		} finally {
			// Runs on every path, so each call's client is shut down.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Reads only the first result, when there is one. Components are scanned
	 * last to first and keep country and administrative_area_level_1 names, each followed by a
	 * space. For example, area A then country C yield "C A ".
	 */
	private String parseAddress(String content) throws JSONException {
		String address_nation = "";
		JSONObject jsonObject = new JSONObject(content);

		JSONArray resultArray = jsonObject.getJSONArray("results");
		
		if(resultArray.length()>0){
			
			JSONObject tempObject = (JSONObject)resultArray.opt(0);
				
			JSONArray componentArray = tempObject.getJSONArray("address_components");
			for(int i = componentArray.length()-1; i >=0 ; i--){
				JSONObject componentObject = (JSONObject)componentArray.opt(i);
				// Only the first type listed for a component is checked.
				String type = componentObject.getJSONArray("types").optString(0);
				if(type==null)
					continue;
				else if(type.equals("country")||type.equals("administrative_area_level_1")){
					address_nation += componentObject.optString("long_name")+" ";
				}
				
			}
		}

		LiveLog.logDebug("asyncPositionLoader", "address is " + address_nation);

		return address_nation;
	}

	private class AddressTask implements Callable {
		private String address;
		private Handler handler;

		public AddressTask(Handler handler, String address) {
			this.address = address;
			this.handler = handler;
		}

		public String fetchAddress() throws Exception {
			Message message = new Message();
			message.obj = lookupAddress(address);
			// A null result sends no message, leaving the view's text as it was.
			if (message.obj != null) {
				handler.sendMessage(message);
			}
			return address;
		}

		@Override
		public Object call() throws Exception {

			return fetchAddress();
		}
	}
}
