/*
 * Gives an app one shared entry point to live video. It builds a LiveControl for the preview type
 * with a DefaultConfigureHelper, and forwards incoming live-video requests, acknowledgements and
 * channel stops to it. It also looks up a user's current live video over HTTP on a background
 * thread. Request fields are packed into a ReceivedStream and checked before LiveControl sees
 * them. Lookup results come back through GetLiveVideoCallback on the worker thread, not the
 * caller's.
 */
package com.gardavik.api;

import android.content.Context;

import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.live.LiveControl;
import com.gardavik.live.LiveLog;
import com.gardavik.stream.ReceivedStream;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer use this class to notify current activity when have a incoming
 * request from other mobile user
 * 
 */
public class LiveApi {
	public static boolean LOG=true;
	private static final String TAG = "LiveApi";
	/**
	 * Created lazily by the first getInstance call; the public constructors can still build
	 * further, separate instances.
	 */
	private static LiveApi instance=null;
	public static int SEPARATOR_WIDTH=0;
	
	public static LiveApi getInstance(Context context ,BaseApi baseApi){
		return getInstance(context, baseApi, 0);
	}
	
	/**
	 * Only the first call builds the instance. Later calls return it and ignore their context,
	 * baseApi and type arguments.
	 */
	public static LiveApi getInstance(Context context ,BaseApi baseApi,int type) {
		if(null==instance){
			instance=new LiveApi(context,baseApi,type);
		}
		return instance;
	}	
	
	private BaseApi baseApi;
	private GetLiveVideoCallback cbLiveVideo;

	private LiveControl mControl;

	public LiveApi(Context ctx, BaseApi baseApi) {
		this(ctx, baseApi, 0);
	}

	/**
	 * The type goes only to LiveControl: 0 builds the camera preview, any other value a USB
	 * preview. The static SEPARATOR_WIDTH stays unchanged.
	 */
	public LiveApi(Context ctx, BaseApi baseApi, int type) {
		this.baseApi = baseApi;
		mControl = new LiveControl(ctx, type);
		mControl.setHelper(new DefaultConfigureHelper(ctx));
		
		// Initialises the shared configuration client that LiveBroadcast later reads through
		// MobileConfigBeanClient.getInstance().
		MobileConfigBeanClient.init(ctx);
	}

	public void setCbLiveVideo(GetLiveVideoCallback cbLiveVideo) {
		this.cbLiveVideo = cbLiveVideo;
	}
	
	/**
	 * Returns at once. The task is handed cb directly, so replacing the stored callback later does
	 * not redirect this request.
	 */
	public void getUserLiveVideo(String uid,GetLiveVideoCallback cb){
		setCbLiveVideo(cb);
		(new GetUserLiveVideoTask(uid,cb)).start();
	}
	
	public boolean dealLiveVideo(String author, String user_id, String callType,String rtspURL,
			String m3u8URL, int content,String time) {
		ReceivedStream liveVideo = new ReceivedStream();
		liveVideo.setAuthor(author);
		liveVideo.setUser_id(user_id);
		liveVideo.setTime(time);
		liveVideo.setRtspURL(rtspURL);
		liveVideo.setM3u8URL(m3u8URL);
		liveVideo.setContent(content);
		
		// A content of 0 or a null callType rejects the request with false. Any other input is
		// forwarded and reported as true, whatever LiveControl then does with it.
		if (content == 0) {
			LiveLog.logError(TAG, "content is 0");
			return false;
		}

		if (callType == null) {
			LiveLog.logError(TAG, "callType is null");
			return false;
		}

		mControl.dealLiveVideo(liveVideo, callType);
		return true;
	}

	/**
	 * notify the result of the request video call
	 * 
	 * @param user_id
	 * @param liveResult
	 */
	public void dealLiveAck(String user_id, String liveResult) {
		mControl.dealLiveAck(user_id, liveResult);
	}

	public void dealChannelStop(String channel) {
		mControl.dealChannelStop(channel);
	}
	
	/**
	 * Each lookup gets its own thread, and at most one callback method fires per run.
	 */
	private class GetUserLiveVideoTask extends Thread{
		private GetLiveVideoCallback cb;
		private String uid;
		public GetUserLiveVideoTask(String uid, GetLiveVideoCallback cb){
			super();
			this.uid=uid;
			this.cb=cb;
		}
		
		@Override
		public void run() {
			// This default reason is reported when uid is null, when the response is null, or when
			// the request throws ClientProtocolException or IOException.
			String err = "failed";
			if (uid!=null){
				// The URL is the string stored under configuration key 21 followed by the query;
				// with uid 7 it ends in viewLiveOfUser.do?user.userId=7, and uid is appended
				// without encoding.
				String getLiveUrl=((String)ConfigureHelper.getObjectValue(21))+"viewLiveOfUser.do?user.userId="+uid;
				HttpGet get=new HttpGet(getLiveUrl);
				try {
					HttpResponse res=BaseApi.execute(get);
					if (res!=null){
						if (res.getStatusLine().getStatusCode()!=200){
							LiveLog.logError(TAG, "Get live video response "+res.getStatusLine().toString());
							err="Bad response";
						}else{
							String json=EntityUtils.toString(res.getEntity(),"UTF-8").trim();
							try {
								JSONObject data = new JSONObject(json);
								// A result other than OK (any case) goes to onFailure as the error
								// text itself. org.json's getString throws JSONException for a
								// missing key, so an OK reply lacking rtspURL, URL or image ends
								// up as Bad JSON.
								err = data.getString("result");
								if (err==null){
									err="No result";
								}else if (err.equalsIgnoreCase("OK")){
									String rtspUrl = data.getString("rtspURL");
									String m3u8Url = data.getString("URL");
									String imgUrl=data.getString("image");
									if (rtspUrl!=null){
										if (m3u8Url!=null && !m3u8Url.startsWith("http://")){
											m3u8Url=((String)ConfigureHelper.getObjectValue(21))+m3u8Url;
										}
										if (imgUrl!=null && !imgUrl.startsWith("http://")){
											imgUrl=((HttpHost)ConfigureHelper.getObjectValue(7))+imgUrl;
										}
										if (cb!=null)
											cb.onLiveVideoBack(rtspUrl,m3u8Url,imgUrl);
										// Returning here skips the onFailure call below, so
										// success and failure never both fire in one run.
										return;
									}else{
										err="No video";
									}	
								}		
							} catch (JSONException e) {
								LiveLog.logError(TAG, "Bad json "+json);
								err = "Bad JSON";
								e.printStackTrace();
							}
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (cb!=null)
				cb.onFailure(err);
		}
	}

	public static interface GetLiveVideoCallback {
		/**
		 * Called with the URLs of the user's live video
		 * 
		 * @param rtspUrl  
		 * @param m3u8Url
		 * @param imgUrl
		 */
		public void onLiveVideoBack(String rtspUrl, String m3u8Url,String imgUrl);
		/**
		 * Called with the reason when no live video could be fetched.
		 */
		public void onFailure(String error);
	}
}
