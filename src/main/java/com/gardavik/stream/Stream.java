/*
 * Base class for streams. It holds the output folder, the manager, the operator that captures
 * media, the encoder, the timestamp, the rotation and a content bit field whose low two bits give
 * the media type. setOperator registers the stream with the operator and copies its media type.
 * pause forwards to the timestamp and the operator, so both must be set first. Subclasses supply
 * start().
 */
package com.gardavik.stream;

import com.gardavik.bean.VideoItem;
import com.gardavik.codec.FFEnc;
import com.gardavik.codec.VtcTimeStamp;
import com.gardavik.operate.Operate;
import com.gardavik.utils.StreamManager;

public abstract class Stream extends VideoItem {
    public static final String TAG = "stream";
	public static final int PUBLIC = 1;
	public static final int PRIVATE = 2;
	public static final int CIRCLE = 3;
	public static final int PASSWORD = 4;
	public static final int DIRECT = 5;
	String dir;
	StreamManager manager;
    int sessionType = 0;
	public int getSessionType() {
		return sessionType;
	}
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}
	public String getDir() {
		return dir;
	}
	protected int rotation = 0;
	Operate operator;//用于声音和画面的获取渲染编码等//只是Stream的取数据接口//render
	public static final int AUDIO_MEDIA = 1;
	public static final int VIDEO_MEDIA = 2;
	public static final int FORCE = 0x10;
	public static final int LIVING = 0;
	public static final int LOCAL_RECORD = 1;
	public static final int VIDEO_COMMUNICATION = 2;
	public int getRotation() {
		return rotation;
	}
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}


	public VtcTimeStamp getTimestamp() {
		return timestamp;
	}
	VtcTimeStamp timestamp;//消息和编码用到//编码

	public Operate getOperator() {
		return operator;
	}

	int content;
	public int getContent() {
		return content;
	}

	void setMediaType(int type) {
		// Clears only the two media-type bits and keeps the others, such as FORCE: content 0x11
		// set to VIDEO_MEDIA becomes 0x12.
		this.content &= ~(3);
		this.content |= type;
	}

	public void setOperator(Operate operator) {
		this.operator = operator;//只能用于ffenc,录音录像
		operator.setStream(this);//只是将自身注册给operator，本身并不作培训
		// Copying the operator's type here keeps getMediaType in step with the operator that was
		// set.
		setMediaType(operator.getMediaType());//保持同步
	}
	public int getMediaType() {
		return content&3;
	}
	public FFEnc getFfenc() {
		return ffenc;
	}

	public void setFfenc(FFEnc ffenc) {
		this.ffenc = ffenc;
	}

	FFEnc ffenc;

	public String getURL() {
		return null;
	}
	public StreamManager getManager() {
		return manager;
	}
	public void setManager(StreamManager manager) {
		this.manager = manager;
	}
	public void pause(boolean st) {
		if(st) {
			// True pauses and false resumes; a null timestamp or operator throws
			// NullPointerException here.
			timestamp.pause();
		}
		else {
			timestamp.resume();
		}
		operator.pause(st);
	}

	/**************
	 * 不需要设置特殊参数，参数由管理器初始化
	 */
	public abstract void start();
}
