/*
 * Callbacks for stream events, with StreamRes as the outcome code. Stream code also returns these
 * codes or passes them to the manager, for example MEMORYLOW when no recording folder can be made
 * and SUCCEED after a start.
 */
package com.gardavik.stream;

public interface StreamListener {

	public enum StreamRes {
		NETWORKERROR,
		OPSTARTFAILED,
		BROADCASTFAILED,//响铃失败，没有收到ack之类的，用户接听失败
		LIVEACKFAILED,////消息即时失败，没有收到ack之类的
		NOTALLOWED,//此共享许可不允许此文件夹查看或者参与视频中
		SERVERERROR,
		SUCCEED,
		MEMORYLOW,
		NOCONCURRENT,
		LIVEIP
	}

	public void onStart(Stream stream,StreamRes res);
	public void onStop(Stream stream,StreamRes res);
	public void onPictureReady(Stream stream,StreamRes res);
	public void onPause(Stream in,StreamRes res);

	public void onLiveAck(Stream stream, String receiver, String action);

	public void onVidGet(Stream stream, String videoId);
}
