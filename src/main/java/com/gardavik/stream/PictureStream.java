package com.gardavik.stream;

/**
 * Still-picture stream. pictureReady stores the bytes and passes the result of dealPicture, which
 * is null here, to the manager.
 */
public class PictureStream extends Stream {
	byte[] pic;
	@Override
	public void start() {
		operator.start();
	}
	public byte[] getPic() {
		return pic;
	}
	
	public boolean save() {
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
	
	public  boolean upload() {
		return true;
	}
	
	public boolean drop() {
		return true;
	}
 }
