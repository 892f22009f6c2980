/*
 * Runs a communication stream whose video is encoded by an FFEnc instance that renders to a
 * surface holder. The holder may arrive before or after encoding starts: setSurfaceHolder passes
 * it to a running encoder and also keeps it, and startEncoder, once a media directory is
 * available, builds the encoder and timestamp, starts rendering to the kept holder and reports the
 * start result to the manager.
 */
package com.gardavik.stream;

import android.util.Log;
import android.view.SurfaceHolder;

import com.gardavik.codec.AudioEncoderThread;
import com.gardavik.codec.FFEnc;
import com.gardavik.codec.VtcTimeStamp;
import com.gardavik.stream.StreamListener.StreamRes;

public class CommunicationUVCStream extends CommunicationStream
{
	private static final String TAG = "CUS";

	SurfaceHolder holder;
	
	public void setSurfaceHolder(SurfaceHolder holder) 
	{
		if(ffenc != null)
		{	
			ffenc.setSurfaceHolder(holder);
		}
		Log.d(TAG, "Set UVC stream holder to " + holder + " of " +this.toString());
		this.holder = holder;
	}

	public void startPreview(SurfaceHolder holder)
	{
		// Renders to the stored holder, not the argument, so setSurfaceHolder must have run for a
		// preview to show.
		if(ffenc != null)
			ffenc.startRender(this.holder);
	}	
		
	protected boolean startEncoder()
	{		
		Log.d(TAG, "come into local uvc stream startEncoder ");
		
		dir = initMediaInfo();
		
		// Without a directory the start ends with MEMORYLOW and no encoder is built, so later
		// preview calls do nothing.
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
	
}
