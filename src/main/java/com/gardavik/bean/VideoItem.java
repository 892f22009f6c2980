/*
 * Carries the data for one video: playback addresses, ids, title, author, coordinates, counters,
 * preview picture, validity and sharing settings, with a getter and setter for each field.
 * Subclasses can read the protected fields directly, and each setter stores its value without
 * checking or converting it.
 */
package com.gardavik.bean;

import java.util.ArrayList;

public class VideoItem {
	protected int shareModel;
	protected String rtspURL;
	protected String m3u8URL;
	/**
	 * Host and port are kept separately from the URLs, and the port stays 0 until setRtpPort is
	 * called.
	 */
	protected String rtpHost;
	protected int rtpPort;

	protected int VID;
	protected String title; // 事件标题
	protected String description; // 描述
	protected String author; // 用户名：真实名称
	protected String viewPass; // 访问密码
	/**
	 * Coordinates are kept as strings and never parsed here.
	 */
	protected String longitude; // 地理标志之经度
	protected String latitude; // 地理标志之纬度
	/**
	 * Counts, length and views are also strings, so their format is whatever the setter received.
	 */
	protected String commentsCount; // 评价数
	protected String videoLength; // 视频长度
	protected String viewed; // 点击量
	protected String user_id;
	/**
	 * The list is shared rather than copied: the getter returns the stored list and the setter
	 * keeps the caller's list, so a change on either side shows in both. It is null until set.
	 */
	protected ArrayList<VideoComments> videoComments;
	protected String priviewPic; // 存储视频缩略路径
	/**
	 * Both are ints that default to 0, and no range is enforced on them.
	 */
	protected int validFlag; // 视频有效期
	protected int integrity; // video integrity

	protected String cardNum; // 实名制用户ID
	protected String rvid;
	protected String tagid; // 关注的标签id

	/**
	 * Only this field and burnAfterReading are given explicit starting values, null and false.
	 */
	protected String cardImagePath = null;

	protected boolean burnAfterReading = false;
	protected String groupId;
	protected String time;

	public String getTagid() {
		return tagid;
	}

	public void setTagid(String tagid) {
		this.tagid = tagid;
	}

	public ArrayList<VideoComments> getVideoComments() {
		return videoComments;
	}

	public void setVideoComments(ArrayList<VideoComments> videoComments) {
		this.videoComments = videoComments;
	}

	public String getRvid() {
		return rvid;
	}

	public void setRvid(String rvid) {
		this.rvid = rvid;
	}

	public String getCardNum() {
		return cardNum;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public String getRtspURL() {
		return rtspURL;
	}

	public void setRtspURL(String rtspURL) {
		this.rtspURL = rtspURL;
	}

	public String getRtpHost() {
		return rtpHost;
	}

	public void setRtpHost(String rtpHost) {
		this.rtpHost = rtpHost;
	}

	public int getRtpPort() {
		return rtpPort;
	}

	public void setRtpPort(int rtpPort) {
		this.rtpPort = rtpPort;
	}

	public int getShareModel() {
		return shareModel;
	}

	public void setShareModel(int shareModel) {
		this.shareModel = shareModel;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public int getVID() {
		return VID;
	}

	/**
	 * The int VID is separate from the string rvid; setting one leaves the other unchanged.
	 */
	public void setVID(int VID) {
		this.VID = VID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getViewPass() {
		return viewPass;
	}

	public void setViewPass(String viewPass) {
		this.viewPass = viewPass;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(String commentsCount) {
		this.commentsCount = commentsCount;
	}

	public String getVideoLength() {
		return videoLength;
	}

	public void setVideoLength(String videoLength) {
		this.videoLength = videoLength;
	}

	public String getViewed() {
		return viewed;
	}

	public void setViewed(String viewed) {
		this.viewed = viewed;
	}

	public String getPriviewPic() {
		return priviewPic;
	}

	public void setPriviewPic(String priviewPic) {
		this.priviewPic = priviewPic;
	}

	public int getValidFlag() {
		return validFlag;
	}

	public void setValidFlag(int validFlag) {
		this.validFlag = validFlag;
	}

	public int getIntegrity() {
		return integrity;
	}

	public void setIntegrity(int integrity) {
		this.integrity = integrity;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getM3u8URL() {
		return m3u8URL;
	}

	public void setM3u8URL(String m3u8URL) {
		this.m3u8URL = m3u8URL;
	}

	/**
	 * Stores and returns the path exactly as given; it stays null until this setter is called.
	 */
	public void setCardImagePath(String pth) {
		cardImagePath = pth;
	}

	public String getCardImagePath() {
		return cardImagePath;
	}

	/**
	 * The flag is false until it is set true here.
	 */
	public void setBurnAfterReading(boolean flag) {
		burnAfterReading = flag;
	}

	public boolean getBurnAfterReading() {
		return burnAfterReading;
	}

	/**
	 * Like the other string fields, groupId stays null until setGroupId stores a value.
	 */
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
