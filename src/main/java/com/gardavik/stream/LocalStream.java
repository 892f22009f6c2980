/*
 * Records a stream into a local folder. start() fills the shared mobile config, then startEncoder
 * creates a folder named by the current second and writes a media.info properties file into it. It
 * then opens an FFEnc encoder that writes into that folder and starts the operator and timestamp.
 * stop() ends the encoder and passes the duration it returns to updateMediaInfo, which rewrites
 * media.info with the end time, location and video length. The dir field carries the folder from
 * start to stop, and the manager is told the result of each start and stop.
 */
package com.gardavik.stream;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.bean.PerformanceValue;
import com.gardavik.codec.AudioEncoderThread;
import com.gardavik.codec.FFEnc;
import com.gardavik.codec.VtcTimeStamp;
import com.gardavik.live.LiveLog;
import com.gardavik.operate.VideoOperator;
import com.gardavik.utils.FileOperate;
import com.gardavik.utils.StreamManager;
import com.gardavik.utils.position.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class LocalStream extends Stream {
	PerformanceValue pv;
	MobileConfigBeanClient cfg;
	/**
	 * When false, stopEncoder deletes the recording folder in the background once media.info is
	 * updated; it is also one of the conditions for the mp4 length branch in updateMediaInfo.
	 */
	private boolean localCopy = true;
	public MobileConfigBeanClient getCfg() {
		return cfg;
	}
	@Override
	public void setManager(StreamManager manager) {
		// Registers this stream with the manager as its local stream, then keeps the reference
		// used for the start and stop notices.
		manager.setLocalStream(this);
		this.manager = manager;
	}
	/**
	 * A local recording has no server URL, so this returns an empty string where the base class
	 * returns null.
	 */
	public String getURL() {
		return "";
	}
	public boolean isLocalCopy() {
		return localCopy;
	}
	public void setLocalCopy(boolean localCopy) {
		this.localCopy = localCopy;
	}
	@Override
	public void setRotation(int rotation) {
		super.setRotation(rotation);
		// Before startEncoder runs there is no encoder, so the rotation is only stored and later
		// passed to startRemoteEncoder.
		if(ffenc != null) {
			ffenc.setRotation(rotation);
		}
	}
	public PerformanceValue getPerformanceValue() {
		// One PerformanceValue is created once and refreshed on each call: upload speed and
		// operator figures only while an encoder exists, CPU info always.
		if(pv == null) {
			pv = new PerformanceValue();
		}
        if(ffenc != null) {
		    pv.setUploadSpeed(ffenc.getUploadSpeed());  
		    operator.initPerformance(pv);
        }
		pv.setCpuInfo(BaseApi.getSystemInf());
		return pv;
	}

	private String parseShortStringFromDate(Date date) {
		// Fourteen digits with one-second resolution name the folder, so two starts within the
		// same second share one folder.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date);
	}

	private String parseStringFromDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	protected String initMediaInfo() {
		try {
			if(Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
				String baseServerpath = (String) ConfigureHelper.getObjectValue(1);//读取最新的基路径
                // The folder name is appended to this base path with no separator, so the base
                // must end with one for the folder to land inside it.
                File baseFilePath = new File(baseServerpath);
                if(!baseFilePath.exists()) { //竟然没有本地存储目录
                    if(!baseFilePath.mkdirs()) {//由于媒体文件都在这个目录存着，所以要确保成功创建改id
                        LiveLog.logError(Stream.TAG, "Create base directory " + baseServerpath + " failed");
                        return null;
                    }
                }
				// One Date feeds both the folder name and uploadTime, so the two always agree.
				Date date = new Date();
				String name = parseShortStringFromDate(date);
				String time = parseStringFromDate(date);
				String path = baseServerpath + name;
				File filePrent = new File(path);
				// An existing folder is reused; if it cannot be created, the null return makes
				// startEncoder report MEMORYLOW.
				if (!filePrent.exists() && !filePrent.mkdirs()) {
					LiveLog.logError(Stream.TAG, "Create directory " + path + " failed");
					return null;
				}
				Properties vtcMediaInfo = new Properties();
				String mediaInfoName = path + "/media.info";
				File mediaInfoFileObj = new File(mediaInfoName);
				OutputStream outputFile = new FileOutputStream(mediaInfoFileObj);
				if (mediaInfoFileObj.exists()) {
					FileInputStream osInputMediaInfo = new FileInputStream(
							mediaInfoFileObj);
					vtcMediaInfo.load(osInputMediaInfo);
					osInputMediaInfo.close();
					LiveLog.logDebug(Stream.TAG, "GlobalConfig.mediaInfoFileObj.exists()");
				}
				// These starting values mark the recording as unfinished (placeholder endTime,
				// tsCount, integrity and validFlag all 0); updateMediaInfo overwrites them at
				// stop.
				vtcMediaInfo.setProperty("serverVID", ""+VID);
				vtcMediaInfo.setProperty("author",user_id==null?"":user_id);
				vtcMediaInfo.setProperty("URL", path);
				vtcMediaInfo.setProperty("previewPic", "");
				vtcMediaInfo.setProperty("title",title==null?"":title);
				vtcMediaInfo.setProperty("description",description==null?"":description);
				vtcMediaInfo.setProperty("uploadTime", time);
				vtcMediaInfo.setProperty("endTime","1900-01-01 00:00:00");
				vtcMediaInfo.setProperty("tsLength", String.valueOf(2));
				vtcMediaInfo.setProperty("tsCount", "0"); //ts总数
				vtcMediaInfo.setProperty("liveFlag", "0");//是否分享到直播
				vtcMediaInfo.setProperty("shareModel", shareModel+"");//是否分共享的类型
				vtcMediaInfo.setProperty("integrity", "0");
				vtcMediaInfo.setProperty("validFlag", "0");
				vtcMediaInfo.setProperty("longitude",longitude==null?"null":longitude);
				vtcMediaInfo.setProperty("latitude",latitude==null?"null":latitude);
				vtcMediaInfo.setProperty("videolength","null");
				vtcMediaInfo.setProperty("cardNum",cardNum==null?"":cardNum);
				vtcMediaInfo.setProperty("rvid",rvid==null?"":rvid);
				vtcMediaInfo.setProperty("cardImagePath",cardImagePath==null?"":cardImagePath);
				vtcMediaInfo.setProperty("burnAfterReading",burnAfterReading?"true":"false");
				vtcMediaInfo.store(outputFile, "");
				outputFile.flush();
				outputFile.close();
				return path;
			} else {
				LiveLog.logError(Stream.TAG, "local storeage can not be write.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when storage is not mounted, a folder cannot be made or writing throws.
		return null;
	}
	
	protected void updateMediaInfo(int duration) {
		// The location fields are refreshed even when there is no folder or media.info to write
		// them to.
		Location location = Provider.getLastLocation();
		if(location != null){
			longitude = Provider.df.format(location.getLongitude());
			latitude = Provider.df.format(location.getLatitude());
		}
		if(dir == null) {
			return;
		}
		String time = parseStringFromDate(new Date());
		String name = dir + "/media.info";
		File file = new File(name);
		// Nothing is written unless initMediaInfo already created media.info in this folder.
		if (!file.exists()) {
			return;
		}
		try {
			Properties properties = new Properties();
			FileInputStream os = new FileInputStream(file);
			properties.load(os);
			os.close();
			properties.setProperty("longitude",longitude==null?"null":longitude);
			properties.setProperty("latitude",latitude==null?"null":latitude);
			// The preview path is always set to 0.jpg inside the folder and kept in priviewPic as
			// well.
			priviewPic=dir + "/0.jpg";
			properties.setProperty("previewPic",priviewPic);
			properties.setProperty("endTime", time);
			// A zero or negative duration leaves tsCount as it was.
			if(duration > 0) {
				properties.setProperty("tsCount", String.valueOf(duration));
			}
			properties.setProperty("integrity", Integer.toString(integrity));
			properties.setProperty("validFlag", "1");
            boolean useMyRecord = false;
            // The mp4 branch needs the global encoder flag, local copy on, and isLocal() equal to
            // 1; otherwise the length is summed from the folder's index.m3u8 playlist.
            if(FFEnc.enableLocalCopy && isLocalCopy() && (isLocal()==1)) {//使用本地录制文件方式
                useMyRecord = true;
            }
			if(!useMyRecord) {
                String strMedia = FileOperate.getLocalPlayList(properties.getProperty("URL") + "/index.m3u8");
                float actualDuration = 0;
                if(strMedia != null) {
                    if (strMedia.indexOf("#EXT-X-ENDLIST") < 0) {// 有可能上次写入ExtList没有写入完整，重新读取一次
                        strMedia = FileOperate.getLocalPlayList(properties.getProperty("URL") + "/index.m3u8");
                    }
                    int extinfIndex = strMedia.indexOf("#EXTINF:", 0); // 获取extinf标签的起始下标
                    int dotIndex = strMedia.indexOf(",", extinfIndex); // 获取extinf后面分割的逗号位置
                    while ((extinfIndex >= 0) && (dotIndex >= 0)) {
                        // Each EXTINF value lies between the 8-character tag and the next comma;
                        // entries of 2.0 and 1.5 add up to 3.5 seconds. A missing playlist leaves
                        // the length at 0.0.
                        String tsDuration = strMedia.substring(extinfIndex + 8, dotIndex); // 截取ts时间
                        actualDuration += Float.parseFloat(tsDuration); // 将ts时间相加得到总时间
                        extinfIndex = strMedia.indexOf("#EXTINF:", dotIndex);
                        dotIndex = strMedia.indexOf(",", extinfIndex);
                    }
                }
				properties.setProperty("videolength", Float.toString(actualDuration));
			} else {
				// Here duration is read as milliseconds: 12500 gives 12.5 seconds.
				float time_ = (float) duration / 1000;
				properties.setProperty("videolength", Float.toString(time_));
				LiveLog.logDebug(Stream.TAG, "duration of recorded mp4:"+time_);
			}
			// The file is rewritten whole, with every loaded key plus the updated ones.
			OutputStream osOutput = new FileOutputStream(file);
			properties.store(osOutput, "");
			osOutput.flush();
			osOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Always 1 here, which meets the isLocal() test in updateMediaInfo.
	 */
	public int isLocal() {
		return 1;
	}
	/**
	 * Passed to the config in initMobileConfig.
	 */
	public int getMode() {
		return LOCAL_RECORD;
	}
	public void stop() {
		stopEncoder();
	}
	protected boolean startEncoder() {
		LiveLog.logDebug(TAG, "come into startEncoder ");
		// The folder must exist before the encoder starts, because its path is passed to the
		// encoder as the output location.
		dir = initMediaInfo();
		if(dir == null) {
			LiveLog.logError(TAG, "startEncoder failed to get the directory to write video stream");
			manager.noticeOnStart(this,StreamListener.StreamRes.MEMORYLOW);
			return false;
		}
		// A new encoder and timestamp are made on every start, replacing any earlier ones.
		ffenc = new FFEnc();
		timestamp = new VtcTimeStamp();
		ffenc.setLocalStream(this);
		ffenc.startRemoteEncoder(17, 25, 256, AudioEncoderThread.getSampleRate(),
				AudioEncoderThread.getChannelCount(),dir,rotation,cfg,getHardCode());
		LiveLog.logDebug(TAG, "ffenc.open finished ");
		// The operator and timestamp start only after the encoder is opened, and the manager hears
		// SUCCEED last.
		operator.start();
 		timestamp.start();
		manager.noticeOnStart(this, StreamListener.StreamRes.SUCCEED);
		return true;
	}

    public static int getHardCode() {
        // Reads the hard_code flag from the preferences the helper returns and maps it to 1 or 0
        // for the encoder, with 0 when the flag is absent.
        SharedPreferences sp = (SharedPreferences) ConfigureHelper.getObjectValue(6);
        return sp.getBoolean("hard_code", false)?1:0;
    }

	protected boolean stopEncoder() {
		LiveLog.logDebug(TAG, "come into stopEncoder ");
		// With no encoder nothing is stopped or updated, but the manager is still told SUCCEED.
		if(ffenc != null) {
			// The duration returned here feeds updateMediaInfo, which finishes before the folder
			// may be deleted.
			int duration = ffenc.stopEncoder();
			operator.stop();
			updateMediaInfo(duration);
			if(!localCopy) {
				// Deletion runs off the calling thread and only after media.info has been
				// rewritten.
				new AsyncTask<String, String, String>() {
					protected String doInBackground(String... value) {
						FileOperate.delFolder(dir);
						return null;
					}

				}.execute();
			}
		}
		manager.noticeOnStop(this, StreamListener.StreamRes.SUCCEED);
		return true;
	}

	@Override
	public void start() {
		// The config must be filled before startEncoder, since startRemoteEncoder receives cfg.
		initMobileConfig();
		startEncoder();
	}
	public void initMobileConfig() {
		// The config comes from getInstance and is shared. Only with a VideoOperator are the
		// preview width and height copied from the manager's camera parameters and init called.
		cfg = MobileConfigBeanClient.getInstance();
		cfg.setType(getMode());
		if(operator instanceof VideoOperator) {//对set * 进行判断
			cfg.setH264_width(manager.getCp().getPreviewWidth());
			cfg.setH264_height(manager.getCp().getPreviewHeight());
			cfg.init();
		}
 	}
	@Override
	public void pause(boolean st) {
		// The base class pauses or resumes the timestamp and operator first; then true calls
		// startClock and false calls stopClock on the encoder.
		super.pause(st);
		LiveLog.logDebug(TAG, "try to pause resume ffenc");
		if(ffenc != null) {
			if(st) {
				ffenc.startClock();
			}
			else {
				ffenc.stopClock();
			}
		}
	}
}
