package com.gardavik.stream;

import android.os.Environment;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.live.LiveLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

/**
 * Still-picture stream. pictureReady stores the bytes and passes the result of dealPicture, which
 * is null here, to the manager.
 */
public class PictureStream extends Stream {
	byte[] pic;
	/** The saved file, or null until save succeeds. */
	String path;
	@Override
	public void start() {
		operator.start();
	}
	public byte[] getPic() {
		return pic;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Writes pic to a new file named by the current second (yyyyMMddHHmmss.jpg) in the recordings
	 * folder, value 1, and keeps its path. Returns false when storage is not mounted or the file
	 * could not be written.
	 */
	public boolean save() {
		if(!Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
			LiveLog.logError(TAG, "local storage can not be written");
			return false;
		}
		File folder = new File((String) ConfigureHelper.getObjectValue(1));
		File file = new File(folder, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
		try {
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(pic);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		path = file.getPath();
		return true;
	}
	
	public void pictureReady(byte[] pic) {
		this.pic = pic;
		StreamListener.StreamRes res = dealPicture();
		manager.noticePictureReady(this, res);
	}
	
	StreamListener.StreamRes dealPicture() {
		return null;
	}
	
	/**
	 * Posts the saved file as image/jpeg to the picture-upload URL, value 13. Returns false when no
	 * picture was saved or the server does not answer 200. It blocks, so it runs off the UI thread.
	 */
	public  boolean upload() {
		if(path == null) {
			return false;
		}
		HttpPost post = new HttpPost((String) ConfigureHelper.getObjectValue(13));
		post.setEntity(new FileEntity(new File(path), "image/jpeg"));
		try {
			HttpResponse response = BaseApi.execute(post);
			response.getEntity().consumeContent();
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean drop() {
		return true;
	}
 }
