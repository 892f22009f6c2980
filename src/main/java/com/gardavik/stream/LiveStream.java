/*
 * Drives a live broadcast's lifecycle with the server. start checks a configured network flag,
 * then prepare runs doAsyncWork in the background, which sends the op=start form, stores the
 * returned RTP host, port and video id and launches a heartbeat thread. The result reaches the
 * manager on the UI thread as either a video id or a start failure. startMessageSended then sends
 * a resume and starts the encoder, while pause and stop send pause, resume or end requests on
 * their own threads and pause, resume or end the heartbeat, which writes the longitude and
 * latitude fields that the start form also reads.
 */
package com.gardavik.stream;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.stream.StreamListener.StreamRes;
import com.gardavik.utils.position.Provider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * base class for LiveVideo related classes
 */
public class LiveStream extends LocalStream 
{

	private static final String TAG = "LiveStream";
	/**
	 * Sent as save on start and inverted into delete on end, so both requests agree on keeping the
	 * recording.
	 */
	boolean serverCopy = true;
	/**
	 * Sent by CommunicationStream as the videoMonitor start parameter.
	 */
	boolean monitor;
	
	/*circles to share with*/
	private Vector<String> circles;
	/*used for password protection, can be null*/
	private String password;
	/*used for start broadcast successful waiting*/
	private Boolean waitServerConfig = null;
	
	@Override
	public int getMode()
	{
		return LIVING;
	}
	
	public void setServerCopy(boolean serverCopy)
	{
		this.serverCopy = serverCopy;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public void setCircles(Vector<String> vector)
	{
		circles = vector;
	}
	
	@Override
	public void start() 
	{
		//check network status at first
		if(!(Boolean)ConfigureHelper.getObjectValue(20))
		{
			// When the configured network flag is false, the manager gets NETWORKERROR and no
			// server request is made.
			manager.noticeOnStart(this, StreamRes.NETWORKERROR);
			return;
		}
		else
		{
			prepare();
		}			
	}
			
	/**
	 * real work on preparing internal fields
	 */
	public void prepare() 
	{
		// doAsyncWork makes blocking HTTP calls, so it runs in doInBackground, and onPostExecute
		// reports to the manager on the UI thread.
		new AsyncTask<String, String, StreamRes>()
		{
	    	protected StreamRes doInBackground(String... params) 
	    	{
	    		return doAsyncWork();
	    	}
	    	
	    	protected void onPostExecute(StreamRes res)
	    	{        
	    		if(res== StreamRes.SUCCEED)
	    		{
	    			// On success the manager gets the video id that sendOPstart stored, as a
	    			// string, e.g. VID 42 gives "42"; encoding waits until startMessageSended is
	    			// called.
	    			manager.OnVidGet(LiveStream.this,""+VID);
	    		}
	    		else
	    			manager.noticeOnStart(LiveStream.this, res);
	    	}			    		
		}.execute();
	}
	
	/**
	 * once everything ok, start to video
	 */
	public void startMessageSended() 
	{
		// The resume request is sent before encoding starts; prePause(false) also resumes the
		// heartbeat if it was paused.
		prePause(false);
		startEncoder();
	}
	
	/**
	 * do async task before sending stream data
	 */
	StreamRes doAsyncWork()
	{
		initMobileConfig();
		StreamRes result = sendOPstart();		
		if(result==StreamRes.SUCCEED)
		{
			// The heartbeat starts only after a successful op start, so a failed start leaves no
			// heartbeat thread running.
			sendHeartBeat();
			return StreamRes.SUCCEED;
		}
		
		return result;
	}
	
	/**
	 * get the URL for live video play
	 */
	public String getURL()
	{
		String targetUrl = "rtp://" + rtpHost+":" + rtpPort;
		return targetUrl;
	}
	
	/**
	 * common parameters for operation start
	 * @return
	 */
	List<NameValuePair> commonOpStartParam() 
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("op", "start"));
		nameValuePairs.add(new BasicNameValuePair("ShareModel", Integer
				.toString(shareModel)));
		// A missing title or description is sent as an empty string, while missing coordinates
		// below are sent as the text null.
		nameValuePairs.add(new BasicNameValuePair("title", title==null?"":title));
		nameValuePairs.add(new BasicNameValuePair("description", description==null?"":description));
		nameValuePairs.add(new BasicNameValuePair("textop", Integer.toString(0)));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude==null?"null":longitude));
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude==null?"null":latitude));
		nameValuePairs.add(new BasicNameValuePair("rtp", "true"));
		nameValuePairs.add(new BasicNameValuePair("json", "true"));
		nameValuePairs.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		// save carries serverCopy as the text true or false.
		nameValuePairs.add(new BasicNameValuePair("save", serverCopy+""));
		if(tagid!=null)
		{
			nameValuePairs.add(new BasicNameValuePair("tagid",tagid));
		}
		if(groupId !=null)
		{
			nameValuePairs.add(new BasicNameValuePair("groupId",groupId));
		}
		// The bitrate is read from cfg, so cfg must be set before the start form is built.
		String rate = String.valueOf(cfg.getH264_bitrate());
		nameValuePairs.add(new BasicNameValuePair("rate",rate));
		return nameValuePairs;
	}
	
	/**
	 * sub class can override this to add special parameters to the op start
	 * @return
	 */
	List<NameValuePair> specialOpStartParam() 
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		int i;
		// CIRCLE requires circles to be set, and PASSWORD sends an empty password when none is set.
		// Other models add nothing.
		switch(shareModel)
		{
		case CIRCLE:			
			// Each circle adds its own circles pair, so three circles send three circles fields
			// with the same name.
			for(i = 0; i < circles.size(); i++)
			{
				nameValuePairs.add(new BasicNameValuePair("circles",  circles.get(i)));
			}			
			break;
		
		case PASSWORD:	
			nameValuePairs.add(new BasicNameValuePair("broadcastPassword", password!=null?password:""));
			break;
		}
		return nameValuePairs;
	}			
	
	public void setWaitServerConfig(Boolean value)
	{
		waitServerConfig = value;
	}
	
	/**
	 * send operation start request to server
	 * @return SUCCEED for success, the failure reason otherwise
	 */
	StreamRes sendOPstart() 
	{
		String serverurl = (String)ConfigureHelper.getObjectValue(4);
		Log.d(TAG, "Start to inverse broadcasting, current is living and loginStatus is connected.");

		HttpPost request = new HttpPost(serverurl);		
		List<NameValuePair> nameValuePairs = commonOpStartParam();
		// Subclass parameters are appended after the common ones into the same form.
		nameValuePairs.addAll(specialOpStartParam());
		
		try {
			HttpResponse response = BaseApi.execute(nameValuePairs, request);
			// A null response is logged and falls through to OPSTARTFAILED.
			if(response==null)
			{
				Log.e(TAG, "sendOPstart got null response");
			}
			else if (response.getStatusLine().getStatusCode() != 200) 
			{
				Log.e(TAG, "server returns non 200.");
				// The unread body is consumed so the connection is released.
				response.getEntity().consumeContent();					
			} 
			else 
			{
				String resp = EntityUtils.toString(response.getEntity()).trim();
				Log.d(TAG, "response:"+resp);
				// Plain-text replies are checked before JSON parsing: ISSTREAMING maps to
				// NOTALLOWED and SERVERERR to OPSTARTFAILED.
				if (resp.equals("ISSTREAMING")) 
				{
					return StreamRes.NOTALLOWED;			
				}
				if (resp.equals("SERVERERR")) 
				{
					return StreamRes.OPSTARTFAILED;			
				}
				
								
				JSONObject root = new JSONObject(resp);
				if(null!= root)
				{					
					// optInt gives 0 when result is absent, so only 1 and 2 are refusals; any
					// other value goes on to read the RTP and video fields.
					int result = root.optInt("result");	
					if(result == 1)
					{							
						return StreamRes.NOCONCURRENT;
					}
						
					if(result == 2 )
					{							
						return StreamRes.LIVEIP;
					}
					// getString, getInt and getJSONObject throw on a missing key, and the catch
					// below turns that into OPSTARTFAILED.
					rtpHost = root.getString("rtphost");
					rtpPort = root.getInt("rtpport");
					JSONObject video = root.getJSONObject("video");
					if(null!= video)
					{
						VID = video.getInt("videoId");
						m3u8URL = video.getString("uRL");
						rtspURL = video.getString("rtspURL");
						return StreamRes.SUCCEED;
					}						
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached on a null or non-200 response and on any exception while parsing.
		return StreamRes.OPSTARTFAILED;			
	}
	
	/**
	 * real static final type(DT) but can't be static methed here
	 * @return
	 */
	String getCallType()
	{
		// Subclasses override this; CommunicationStream sends it as calltype, and ActiveStream
		// returns VIDEO_CALL.
		return CommunicationStream.VIDEO_DIRECTION;
	}
	
	/**
	 * send operation end to server
	 * @return true for success
	 */
	boolean sendOpEnd()
	{
		Log.d(TAG, "send op=end for vid="+VID);
		// The end request runs on its own thread, so the method returns true without waiting for
		// the server.
		new Thread(new Runnable() {				
			@Override
			public void run() 
			{			
				String postUrl = (String)ConfigureHelper.getObjectValue(4);				
				// delete is the inverse of serverCopy, e.g. serverCopy true sends delete=false.
				HttpGet opendRequest = new HttpGet(postUrl + "?op=end&delete="+!serverCopy);			
					try
					{
						HttpResponse response = BaseApi.execute(opendRequest);
						if (response.getStatusLine().getStatusCode() != 200) {		
							Log.e(TAG, "End video on server returns non 200.");
						} 
						response.getEntity().consumeContent();					
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}							
			}
		}).start();
		
		return true;
		
	}

	@Override
	public int isLocal() {
		return 0;
	}
		
	private HeartBeatThread heartBeatThread = null;
	void sendHeartBeat()
	{
		// Each call replaces the reference, so stop and prePause reach only the latest heartbeat
		// thread.
		heartBeatThread = new HeartBeatThread();
		heartBeatThread.start();
	}
	
	/**
	 * Sends op=pause when built with true and op=resume otherwise, off the calling thread.
	 */
	private class SendPauseOrResumeThread extends Thread
	{
		boolean stop = false;
		
		SendPauseOrResumeThread(boolean stophere)
		{
			this.stop = stophere;
		}

		public void run()
		{
			String postUrl = (String)ConfigureHelper.getObjectValue(4);
			HttpPost request = new HttpPost(postUrl);	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if(stop)
			{
				nameValuePairs.add(new BasicNameValuePair("op", "pause"));
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair("op", "resume"));
				// A resume waits up to 5000 ms while waitServerConfig is true, and is woken sooner
				// when a pause request finishes and clears the flag.
				if(waitServerConfig!= null && waitServerConfig == true)
				{
					try {
						synchronized (waitServerConfig) {
							waitServerConfig.wait(5000);										
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		
			Log.d(TAG, "stop stream is "+stop);
			
			try {
				HttpResponse response = BaseApi.execute(nameValuePairs, request);
				if (response.getStatusLine().getStatusCode() != 200) {		
					Log.e(TAG, "Pause or resume response non 200 ok "+response.getStatusLine().toString());					
				} 
				// After a pause request a true waitServerConfig is cleared, so later resumes skip
				// the wait.
				if(stop && waitServerConfig!= null && waitServerConfig == true)
				{
					// notify on the object the waiters are locked on, not the new value
					Boolean lock = waitServerConfig;
					synchronized (lock) {
						waitServerConfig = false;
						lock.notify();						
					}
				}
				
				response.getEntity().consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}		
	}
	
	public void denied(String userId) {}	
	public void accepted(String userId) {}	
	public void doStopAnyncTask() {sendOpEnd();}
	
	@Override
	public void stop() 
	{
		integrity = 1;
		super.stop();		
		// doStopAnyncTask runs in the background because it starts network calls;
		// CommunicationStream's override also sends a channel stop.
		new AsyncTask<String, String, String>()
		{
			@Override
			protected String doInBackground(String... params) 
			{
				doStopAnyncTask();
				return null;
			}
		}.execute();
		
		//stop the heart beat thread to release the wait lock inside
		if(heartBeatThread!= null)
		{
			heartBeatThread.stopThread();
		}
	}
	
	/**
	 * true pauses both the server stream and the heartbeat, which then sends KeepPause instead of
	 * stream updates; false resumes both.
	 */
	public void prePause(boolean stop)
	{
		new SendPauseOrResumeThread(stop).start();
		if(heartBeatThread!= null)
		{
			if(stop)
				heartBeatThread.pauseThread();
			else
				heartBeatThread.resumeThread();
		}
	}
	
	@Override
	public void pause(boolean stop) 
	{
		super.pause(stop);		
		prePause(stop);		
	}

	/**
	 * Polls the server at a configured interval until stopThread, waiting on its own monitor
	 * between polls so that stopThread's notifyAll wakes it at once.
	 */
	private class HeartBeatThread extends Thread
	{
		// Set from the start, so a stopThread that comes before run is kept.
		private boolean running = true;
		private boolean paused = false;
				
		public void run()
		{
			paused = false;
			// A non-positive configured interval falls back to 5000 ms.
			long lastUpdateTime = 0, interval = ConfigureHelper.getIntValue(14);
			if(interval<=0)
			{
				Log.e(TAG, "Bad interval "+interval+", set to default 5s");
				interval = 5000;
			}
						
			int seq = 0;			
			long now;
			HttpGet update = new HttpGet();
			while(running)
			{				
				now = System.currentTimeMillis();
				if(now - lastUpdateTime >= interval)
				{
					try
					{
						if(!paused)
						{
							String postUrl = (String)ConfigureHelper.getObjectValue(4);							
							// postSeq and seq carry the same value because seq is incremented
							// before seq-1 is read, e.g. the first update sends postSeq=0&seq=0.
							postUrl +="?op=stream" +
									"&postSeq=" + (seq++) + "&seq=" + (seq-1);
							
							// A known location also updates the longitude and latitude fields that
							// the start form reads; otherwise NOUPDATE is sent for both.
							Location location = Provider.getLastLocation();
							 if(location!=null)
							 {
								 longitude = Provider.df.format(location.getLongitude());
								 latitude = Provider.df.format(location.getLatitude());
								 postUrl += "&longitude="+ longitude+
										 "&latitude=" + latitude;
							 }
							 else
							 {
								 postUrl += "&longitude=NOUPDATE&latitude=NOUPDATE";
							}
								
							update.setURI(new URI(postUrl));
							Log.d(TAG, "send op=stream");
						}
						else
						{
							String postUrl = (String)ConfigureHelper.getObjectValue(4)+"?op=KeepPause";
							update.setURI(new URI(postUrl));
							Log.d(TAG, "send op=KeepPause");
						}

						HttpResponse response = BaseApi.execute(update);
						if (response.getEntity() != null) {
							Log.d(TAG, "UPDATE response: "+response.getEntity().toString());
						}				
						response.getEntity().consumeContent();
						// lastUpdateTime advances only after a response, so a failed request is
						// tried again on the next pass without waiting.
						lastUpdateTime = now;
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					catch (URISyntaxException e1) 
					{
						e1.printStackTrace();
					}
					 catch (Exception e) 
					 {
						 e.printStackTrace();
					 }
				}
				else
				{
					// Waits only the rest of the interval, e.g. last update at 1000, interval 5000
					// and now 3000 gives a 3000 ms wait.
					long wait = lastUpdateTime + interval - now ;
				try {
						synchronized(this)
						{
							wait(wait);		
						}
					} catch (InterruptedException e) {}
				}				
			}
		}
		
		public void pauseThread()
		{
			this.paused = true;
		}
		
		public void resumeThread()
		{
			this.paused = false;
		}
		
		public void stopThread()
		{
			// running is cleared before notifyAll so the woken loop sees it and exits.
			running = false;
			synchronized (this) 
			{
				notifyAll();	
			}			 
		}
	}

}
