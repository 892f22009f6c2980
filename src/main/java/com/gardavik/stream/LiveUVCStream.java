/*
 * Runs a live broadcast whose video comes from an FFEnc instance rendering to a surface holder.
 * start and prepare follow LiveStream's flow: a network check, then the op start and heartbeat in
 * the background, then the video id or failure to the manager. startMessageSended resumes the
 * server stream and calls this class's startEncoder, which needs a media directory, builds the
 * encoder and timestamp, renders to the kept holder and reports the start. setSurfaceHolder,
 * startPreview and stopPreview reach the encoder only once it exists.
 */
package com.gardavik.stream;

import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;

import com.gardavik.api.ConfigureHelper;
import com.gardavik.codec.AudioEncoderThread;
import com.gardavik.codec.FFEnc;
import com.gardavik.codec.VtcTimeStamp;
import com.gardavik.stream.StreamListener.StreamRes;

public class LiveUVCStream extends LiveStream
{

	private static final String TAG = "LUS";
	
    SurfaceHolder holder;
	
	public void setSurfaceHolder(SurfaceHolder holder) 
	{
		// Before the encoder exists the holder is only stored; startEncoder later renders to it.
		if(ffenc!=null)
		{
			ffenc.setSurfaceHolder(holder);
		}
		Log.d(TAG, "Set UVC stream holder to " + holder + " of " +this.toString());
		this.holder = holder;
	}

	public void start() 
	{
		//check network status at first
		if(!(Boolean)ConfigureHelper.getObjectValue(20))
		{
			manager.noticeOnStart(this, StreamRes.NETWORKERROR);
			return;
		}
		else
		{		
			prepare();
		}
	}
	
	public void startPreview(SurfaceHolder holder)
	{
		// Renders to the stored holder, not the argument.
		if(ffenc!=null)
			ffenc.startRender(this.holder);
	}
	
	public void stopPreview()
	{
		if(ffenc!=null)
			ffenc.stopRender();
	}	
		
	protected boolean startEncoder()
	{		
		Log.d(TAG, "come into local uvc stream startEncoder ");
		
		dir = initMediaInfo();
		
		// Without a directory the start ends with MEMORYLOW and no encoder is built, so preview
		// calls stay no-ops.
		if(dir == null) 
		{
			Log.e(TAG, "startEncoder failed to get the directory to write video stream");
			manager.noticeOnStart(this, StreamRes.MEMORYLOW);
			return false;
		}
		ffenc = new FFEnc();			
		timestamp = new VtcTimeStamp();
		ffenc.setLocalStream(this);
		ffenc.startLocalEncoder(20,
				25, 1024
				, AudioEncoderThread.getSampleRate(),
				AudioEncoderThread.getChannelCount(),
				dir, rotation , cfg, getHardCode(),0x01);
		Log.d(TAG, "ffenc.open finished ");
		startPreview(holder);
		manager.noticeOnStart(this, StreamRes.SUCCEED);
		
		return true;
	}
	
	@Override
	public void prepare() 
	{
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
	    			manager.OnVidGet(LiveUVCStream.this,""+VID);
	    		}
	    		else
	    			manager.noticeOnStart(LiveUVCStream.this, res);
	    	}			    		
		}.execute();
	}
	
	/**
	 * once everything ok, start to video
	 */
	public void startMessageSended() 
	{
		// The resume is requested before the encoder starts, and it also resumes a paused
		// heartbeat.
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
			sendHeartBeat();
			return StreamRes.SUCCEED;
		}
		
		return result;
	}
		
}
