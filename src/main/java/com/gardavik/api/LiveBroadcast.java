/*
 * Drives one broadcast session on top of the shared StreamManager. The mode (LIVING or LOCAL) and
 * the source (CAMERA or USB) choose which of four stream types start() builds and which operator
 * runs it. Running and paused flags guard the calls that follow. The constructor registers this
 * object as a StreamManager listener, and attach adds it as a preview surface callback. onVidGet
 * then records the video id that the URL getters use, and onStart reports the outcome to the
 * caller's Handler as START_SUCCESS or START_FAILED. Expected order: construct, attach, set title
 * and options, start, stop, read getMp4, detach.
 */
package com.gardavik.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewManager;

import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.operate.AudioOperator;
import com.gardavik.operate.MediaOperator;
import com.gardavik.stream.CommunicationStream;
import com.gardavik.stream.CommunicationUVCStream;
import com.gardavik.stream.LiveStream;
import com.gardavik.stream.LocalStream;
import com.gardavik.stream.LocalUVCStream;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.stream.RemoteStreamListener;
import com.gardavik.stream.Stream;
import com.gardavik.stream.StreamListener;
import com.gardavik.utils.StreamManager;
import com.gardavik.utils.position.Provider;

import java.util.Vector;

public class LiveBroadcast implements SurfaceHolder.Callback, 
									  RemoteStreamListener,
									  StreamListener
{
	private static final String TAG="LB";
	
	private Context ctx;
	private Handler handler;
	/**
	 * mode holds LIVING or LOCAL and source holds CAMERA or USB; start() branches on both.
	 */
	private int mode;
	private int source;
	private Vector<String> targets;
	private String title="";
	private String desc="";
	private SurfaceHolder holder;
	/**
	 * The current or last session's stream; null until the first start, and getRtsp, getOfflineUrl
	 * and stop dereference it.
	 */
	private LocalStream stream;
		
	public static final int LIVING=0;
	public static final int LOCAL=1;
	public static final int CAMERA=0;
	public static final int USB=1;

	public static final int START_SUCCESS=1000;
	public static final int START_FAILED=START_SUCCESS+1;

	public LiveBroadcast(Context context,Handler hd,int m,Vector<String> t){
		this(context,hd,m,CAMERA,null,t);
	}
	
	/**
	 * USB paths hand holder to their stream, and startUVCLocal calls holder.toString(), so a USB
	 * source needs this constructor with a non-null holder. The listener registered here stays
	 * until detach.
	 */
	public LiveBroadcast(Context context,Handler hd,int m,int s,SurfaceHolder holder,Vector<String> t){
		ctx=context;
		targets=t;
		handler=hd;
		mode=m;
		source=s;
		this.holder=holder;
		StreamManager.getInstance().addListener(this);
		DefaultConfigureHelper.setBroadCastMode(m);
		// Loads the saved quality for this mode into setHiRes without writing the preference.
		updateResolution(false,false);
	}
	
	public void setFps(int fps){
		MobileConfigBeanClient.getInstance().setYuv_fps_user(fps);
	}
	
	public void setVideoBps(int bps){
		MobileConfigBeanClient.getInstance().setH264_bitrate_user(bps);
	}
	
	private boolean keepLocalCopy=true;
	
	public void setKeepLocalCopy(boolean keep){
		keepLocalCopy=keep;
	}
	
	public void setTitle(String t){
		title=t;
	}
	
	public void setDescription(String d){
		desc=d;
	}
	
	private boolean setHiRes=false;
	
	public boolean isHiRes(){
		return setHiRes;
	}
	
	public void setRotation(){
		if (stream!=null)
			stream.setRotation(getRotation());
	}
	
	public void attach(ViewManager cpView){
		StreamManager.getInstance().attach(cpView, null);
		StreamManager.getInstance().getCp().getHolder().addCallback(this);
		StreamManager.getInstance().getCp().setZOrderOnTop(false);
	}
	
	private int vid=0;
	public int getVid(){
		return vid;
	}
	
	public String getRtsp(){
		return stream.getRtspURL();
	}
	
	/**
	 * Uses vid from onVidGet; before that arrives the URL ends in videoId=0.
	 */
	public String getUrl(){
		return ((String)ConfigureHelper.
				getObjectValue(21))
				+"play.do?video.videoId="+vid;	
	}
	
	/**
	 * With an m3u8 path x/live.m3u8 and a stream VID of 42, the result is the key-21 string
	 * followed by x/42.m3u8. It needs a started stream.
	 */
	public String getOfflineUrl(){
		return (((String)ConfigureHelper.
					getObjectValue(21))+
					stream.getM3u8URL()).replace("live.m3u8", 
					""+stream.getVID()+".m3u8");
	}
	
	/**
	 * release resources of StreamManager
	 */
	public void detach(){
		StreamManager.getInstance().detach();
		StreamManager.getInstance().removeListener(this);
		StreamManager.getInstance().getCp().getHolder().removeCallback(this);
	}
	
	/**
	 * Refused while running; otherwise it reloads the quality under the new mode's key and resizes
	 * the preview.
	 */
	public void changeMode(int m){
		if (running) {
			Log.e(TAG,"cannot change mode during recoridng");
			return;
		}
		this.mode=m;
		DefaultConfigureHelper.setBroadCastMode(m);
		updateResolution(false,false);
		StreamManager.getInstance().getCp().resetVideoSize();
	}
	
	/**
	 * Each path refuses a second start while running. The start result arrives later through
	 * onStart.
	 */
	public void start(){
		if (mode==LIVING){
			if (source==CAMERA){
				startLiving();
			}else{
				startUVCLiving();
			}
		}else{
			if (source==CAMERA){
				startLocal();
			}else{
				startUVCLocal();
			}
		}	
	}
	
	private void startLocal(){
		if (running){
			Log.e(TAG,"already running when startLocal");
			return;
		}
		// Each start builds a new stream, so title and description must be set before start().
		stream=new LocalStream();
		stream.setSessionType(3);
		stream.setShareModel(0);
		stream.setUser_id(ConfigureHelper.getPerfValue("username_title",""));
		stream.setTitle(this.title);
		stream.setDescription(this.desc);
		stream.setRotation(getRotation());
		StreamManager.getInstance().start(new MediaOperator(), stream);
		running=true;
	}
	private void startUVCLocal(){
		if (running){
			Log.e(TAG,"already running when startLocal");
			return;
		}
		LocalUVCStream stream=new LocalUVCStream(1);
		Log.d(TAG,"Create LocalUVCStream with holder "+holder.toString()+" to "+stream.toString());
		stream.setSurfaceHolder(holder);
		this.stream=stream;
		
		// Local USB recording turns the local copy off regardless of setKeepLocalCopy.
		this.stream.setLocalCopy(false);
		this.stream.setSessionType(3);
		this.stream.setShareModel(0);
		this.stream.setUser_id(ConfigureHelper.getPerfValue("username_title",""));
		this.stream.setTitle(this.title);
		this.stream.setDescription(this.desc);
		this.stream.setRotation(getRotation());
		
		// USB paths start with an AudioOperator, while camera paths use a MediaOperator.
		StreamManager.getInstance().start(new AudioOperator(), this.stream);
		running=true;
	}
	
	private void startLiving(){
		if (running){
			Log.e(TAG,"already running");
			return;
		}
		CommunicationStream stream=new CommunicationStream();
		stream.setSessionType(3);
		stream.setFriends(targets);
		this.stream=stream;
		this.stream.setShareModel(Stream.DIRECT);
		this.stream.setUser_id(ConfigureHelper.getPerfValue("username_title",""));
		this.stream.setTitle(this.title);
		this.stream.setDescription(this.desc);
		// broadcast location
		Location location=Provider.getLastLocation();
		if (location!=null){
			String longitude=Provider.df.format(location.getLongitude());
			String latitude=Provider.df.format(location.getLatitude());
			this.stream.setLongitude(longitude);
			this.stream.setLatitude(latitude);
		}
		this.stream.setRotation(getRotation());
		this.stream.setLocalCopy(keepLocalCopy);
		StreamManager.getInstance().start(new MediaOperator(), this.stream);
		running=true;
	}
	private void startUVCLiving() {
		if (running){
			Log.e(TAG,"already running(UVC)");
			return;
		}
		CommunicationUVCStream stream=new CommunicationUVCStream();
		stream.setSurfaceHolder(holder);
		stream.setSessionType(3);
		stream.setFriends(targets);
		this.stream=stream;
		
		this.stream.setShareModel(Stream.PRIVATE);
		this.stream.setUser_id(ConfigureHelper.getPerfValue("username_title",""));
		this.stream.setTitle(this.title);
		this.stream.setDescription(this.desc);
		// broadcast location
		Location location=Provider.getLastLocation();
		if (location!=null){
			String longitude=Provider.df.format(location.getLongitude());
			String latitude=Provider.df.format(location.getLatitude());
			this.stream.setLongitude(longitude);
			this.stream.setLatitude(latitude);
		}
		this.stream.setRotation(getRotation());
		this.stream.setLocalCopy(keepLocalCopy);
		
		StreamManager.getInstance().start(new AudioOperator(), this.stream);
		running=true;
	}
	
	private boolean paused=false;
	public void pause(){
		if (!running){
			Log.e(TAG,"not running, ignore pause");
			return;
		}
		if (paused){
			Log.e(TAG,"already paused");
			return;
		}
		// pause and resume act only on a running session and toggle paused, so repeated calls are
		// logged and ignored.
		StreamManager.getInstance().pause(true);
		paused=true;
	}
	
	public void resume(){
		if (!running){
			Log.e(TAG,"not running, ignore resume");
			return;
		}
		if (!paused){
			Log.e(TAG,"not paused");
			return;			
		}
		StreamManager.getInstance().pause(false);
		paused=false;		
	}
	
	private boolean running=false;
	private String mp4Path;
	public void stop(){
		if (!running){
			Log.e(TAG,"not running, ignore stop");
			return;
		}
		// The path is taken from the stream directory before stopping. getMp4 returns null until
		// the first stop and then keeps the last session's path.
		mp4Path=this.stream.getDir()+"/0.mp4";
		StreamManager.getInstance().stop();
		running=false;
		// Clearing paused lets a later session start unpaused.
		paused=false;
	}
	
	public String getMp4(){
		return mp4Path;
	}
	
	public boolean isRunning(){
		return this.running;
	}
	
	public Camera.Size getVideoSize(){
		return StreamManager.getInstance().getCp().getVideoSize();
	}
	
	/**
	 * Camera id 0 gives 90, any other camera id gives 270, and a USB source gives 0.
	 */
	private int getRotation(){
		int r=0;
		if (source==CAMERA){
			if (StreamManager.getInstance().getCp().getCameraId()==0)
				r=90;
			else
				r=270;
		}
		Log.e(TAG, "The rotation is "+r);
		return r;
	}
	
	private boolean flashLightOn=false;
	public void swithFlash(boolean on){
		// don't support flashlight when front facing is on
		if (StreamManager.getInstance().getCp().getCameraId()==
				Camera.CameraInfo.CAMERA_FACING_FRONT){
			return;
		}
		
		if (on){
			StreamManager.getInstance().getCp().setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		}else{
			StreamManager.getInstance().getCp().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		flashLightOn=on;
	}
	
	public void hideUVCCamera(final int type){
		if (stream!=null){
			Log.d(TAG, "hide UVC camera "+type);
			// Only a LocalUVCStream acts on this; other stream types ignore the call.
			if (stream instanceof LocalUVCStream){
				((LocalUVCStream)stream).hideUVCCamera(type);
			}
		}		
	}
	
	public void showUVCCamera(final int type){
		if (stream!=null){
			Log.d(TAG, "show UVC camera "+type);
			if (stream instanceof LocalUVCStream){
				((LocalUVCStream)stream).showUVCCamera(type);
			}
		}
	}
	
	public boolean switchCamera(){
		
		// If the preview's switch fails, false is returned and orientation and flash stay
		// untouched.
		if (!StreamManager.getInstance().getCp().switchCamera(stream!=null))
			return false;
		
		if (ctx.getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			StreamManager.getInstance().getCp().setDisplayOrientation(90);
		}
		
		int camera=StreamManager.getInstance().getCp().getCameraId();
		if (stream!=null){
			Camera.CameraInfo info=new Camera.CameraInfo();
			Camera.getCameraInfo(camera, info);
			// After a switch the stream takes the orientation that CameraInfo reports, rather than
			// getRotation's fixed 90 or 270.
			stream.setRotation(info.orientation);
		}
		// Reapplies the remembered flash state whenever the new camera is not front-facing.
		if (camera!=Camera.CameraInfo.CAMERA_FACING_FRONT){
			if (flashLightOn){
				StreamManager.getInstance().getCp().
					setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}else{
				StreamManager.getInstance().getCp().
					setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
		}
		return true;
	}
	
	public void changeResolution(boolean hiRes){
		// setHiRes is stored here because the writing branch of updateResolution does not set it.
		setHiRes=hiRes;
		updateResolution(setHiRes,true);
		// apply the new video size
		StreamManager.getInstance().getCp().resetVideoSize();
	}
	
	private void updateResolution(boolean hiRes,boolean setting){
		if (running) {
			Log.e(TAG,"cannot change resolution during recording");
			return;
		}
		
		MobileConfigBeanClient m=MobileConfigBeanClient.getInstance();
		SharedPreferences setting_preferences=(SharedPreferences)
						ConfigureHelper.getObjectValue(6);
		int select=1;
		String key="broadcast_video_quality";
		// Local and broadcast modes keep separate quality keys.
		if (mode==LOCAL){
			key="local_video_quality";
		}
		
		if (setting_preferences!=null){
			// The quality is stored as a string: "2" makes setHiRes true and "1" false. A
			// non-numeric value throws NumberFormatException.
			select=Integer.parseInt(setting_preferences.getString(key, "1"));
		}		
		
		if (!setting){
			if (select>1)
				setHiRes=true;
			else
				setHiRes=false;
		}else{	
			// The value is written only when both the config client and the preferences exist: "2"
			// for high resolution, "1" otherwise.
			if (m!=null && setting_preferences!=null){
				android.content.SharedPreferences.Editor editor=setting_preferences.edit();	
				if (hiRes){
					editor.putString(key, "2");
				}else{
					editor.putString(key, "1");
				}
				editor.commit();
			}//end if m!=null
		}//end if setting
		
	}/*end updateResolution*/
	
	@Override
	public void onLiveAck(Stream s, String user_id, String liveAck) { 
		Log.d(TAG,"onLiveAck");
	}

	@Override
	public void onVidGet(Stream s,String vidText) {
		Log.d(TAG, "onVidGet="+vidText);
		// A LiveStream is told its start message went out as soon as the video id arrives.
		if (this.stream instanceof LiveStream){
			((LiveStream)this.stream).startMessageSended();
			Log.d(TAG, "startMessageSended()");
		}
		// vidText must be a decimal integer; otherwise parseInt throws and vid keeps its previous
		// value.
		vid=Integer.parseInt(vidText);
	}

	@Override
	public void onPlay(ReceivedStream stream) {
		Log.d(TAG, "onPlay()");	
	}

	@Override
	public void onStart(Stream stream,
				 StreamRes res) {
		// Any result except SUCCEED posts START_FAILED with a short reason string as obj.
		// NETWORKERROR and unlisted results share the same text.
		if (res!=StreamRes.SUCCEED){
			String msg="";
			switch(res){
			case NOTALLOWED:
				msg="已经在直播";
				break;
			case NETWORKERROR:
				msg="网络";
				break;
			case MEMORYLOW:
				msg="内存";
				break;
			default:
				msg="网络";
				break;
			}
			Message m=new Message();
			m.what=LiveBroadcast.START_FAILED;
			m.obj=msg;
			handler.sendMessage(m);
		}else{
			handler.sendEmptyMessage(LiveBroadcast.START_SUCCESS);
		}
		Log.d(TAG,"onStart="+res);
	}

	@Override
	public void onStop(Stream stream,StreamRes res) {
		Log.d(TAG,"onStop");
	}

	@Override
	public void onPictureReady(Stream stream,StreamRes res) {
		Log.d(TAG,"onPictureReady");
	}

	@Override
	public void onPause(Stream stream,StreamRes res) {
		Log.d(TAG,"onPause");		
	}

	private boolean surfaceChanged=false;
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged");
		// The preview is resized once per surface lifetime. surfaceDestroyed clears the flag, so
		// the next surface triggers the resize again.
		if (!surfaceChanged){
			surfaceChanged=true;
			StreamManager.getInstance().getCp().resetVideoSize();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		// back to default orientation
		if (ctx.getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			StreamManager.getInstance().getCp().setDisplayOrientation(90);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceChanged=false;
		Log.d(TAG, "surface destroyed");
	}

}
