package com.gardavik.stream;

import android.os.AsyncTask;

import com.gardavik.stream.StreamListener.StreamRes;

/**
 * picture stream with auto upload features
 *
 */
public class AutoUploadPictureStream extends PictureStream
{
	/**
	 * deal with the saved picture to do in-background upload work
	 */
	@Override
	public StreamRes dealPicture() 
	{
		save();
		// The upload runs in the background step, and its result reaches the stop notice on the
		// UI thread.
		new AsyncTask<String, String, StreamRes>()
				{
					@Override
					protected StreamRes doInBackground(String... params) 
					{
						return upload() ? StreamRes.SUCCEED : StreamRes.NETWORKERROR;
					}
			    	
			    	protected void onPostExecute(StreamRes res)
			    	{        
				    	manager.noticeOnStop(AutoUploadPictureStream.this, res);
			    	}			    		
				}.execute();
		// Callers always get null; the real result is delivered through noticeOnStop.
		return null;
	}
	
	
}
