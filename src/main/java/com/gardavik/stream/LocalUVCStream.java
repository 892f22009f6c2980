/*
 * Records from a UVC camera into a local folder, reusing LocalStream's media.info setup and stop
 * path. startEncoder opens the encoder through startLocalEncoder with collmode, then renders to
 * the holder stored by setSurfaceHolder, so the holder has to be set first. stop ends rendering
 * before stopping the encoder. Surface, hide and show calls reach the encoder only while one
 * exists.
 */
package com.gardavik.stream;

import android.util.Log;
import android.view.SurfaceHolder;

import com.gardavik.codec.AudioEncoderThread;
import com.gardavik.codec.FFEnc;
import com.gardavik.codec.VtcTimeStamp;

public class LocalUVCStream extends LocalStream {
    private static final String TAG = "LocalLiveStream";
    boolean monitor;
    boolean localCopy = true;
	SurfaceHolder holder;
    /**
     * Passed as the last argument of startLocalEncoder; it is 0 when the no-argument constructor
     * is used.
     */
    int collmode = 0;
    public LocalUVCStream() {
        this(0);
    }
    public LocalUVCStream(int collmode) {
        this.collmode = collmode;
    }

	public void setSurfaceHolder(SurfaceHolder holder) {
        // Before the encoder exists the holder is only stored; startEncoder renders to it later.
        if(ffenc != null) {
		    ffenc.setSurfaceHolder(holder);
        }
        Log.d(TAG, "Set UVC stream holder to " + holder + " of " + this.toString());
		this.holder = holder;
	}
	public SurfaceHolder getSurfaceHolder(){
		return holder;
	}

	public void startPreview(SurfaceHolder holder) {
        if(ffenc != null) {
		    // Renders to the stored holder; the argument is not used.
		    ffenc.startRender(this.holder);
        }
	}

	public void stopPreview() {
        if(ffenc != null) {
		    ffenc.stopRender();
        }
	}

    public void setCollmode(int collmode) {
        this.collmode = collmode;
    }

    @Override
	public void setLocalCopy(boolean localCopy) {
		this.localCopy = localCopy;
	}
    public void denied(String rtspUrl) {

    }

    public void accepted(String rtspUrl) {

    }

    public void hideUVCCamera(int camera) {
        if(ffenc != null) {
            ffenc.hideUvcCamera(camera);
        }
    }

    public void showUVCCamera(int camera) {
        if(ffenc != null) {
            ffenc.showUvcCamera(camera);
        }
    }

    @Override
    public int getMode() {
        return LOCAL_RECORD;
    }
    public void startMessageSended() {
        // Starts the encoder directly, without the initMobileConfig call that start() makes.
        startEncoder();
    }
	@Override
	protected boolean startEncoder() {
		Log.d(TAG, "come into local uvc stream startEncoder ");
		dir = initMediaInfo();
		if(dir == null) {
			Log.e(TAG, "startEncoder failed to get the directory to write video stream");
			manager.noticeOnStart(this,StreamListener.StreamRes.MEMORYLOW);
			return false;
		}
        ffenc = new FFEnc();
		timestamp = new VtcTimeStamp();
        ffenc.setLocalStream(this);

		ffenc.startLocalEncoder(20, 25, 1024, AudioEncoderThread.getSampleRate(),
                AudioEncoderThread.getChannelCount(),dir,rotation,cfg,getHardCode(),collmode);
		Log.d(TAG, "ffenc.open finished ");
		Log.d(TAG, "LocalUVCStream start preview holder " + holder.toString() + " to " + this.toString());
		startPreview(holder);
		manager.noticeOnStart(this, StreamListener.StreamRes.SUCCEED);
		return true;
	}

 	@Override
    public void stop() {
        // Preview rendering is stopped first, then the encoder and the media.info update in
        // LocalStream.stopEncoder.
        stopPreview();
        stopEncoder();
	}

}
