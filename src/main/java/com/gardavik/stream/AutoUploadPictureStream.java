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
		// The background step does no work; the upload and the stop notice both run in
		// onPostExecute on the UI thread.
		new AsyncTask<String, String, StreamRes>()
				{
					@Override
					protected StreamRes doInBackground(String... params) 
					{
						return null;
					}
			    	
			    	protected void onPostExecute(StreamRes res)
			    	{        
			    		upload();
				    	manager.noticeOnStop(AutoUploadPictureStream.this, res);
			    	}			    		
				}.execute();
		// Callers always get null; the real result is delivered through noticeOnStop.
		return null;
	}
	
	
}
