/*
 * Holds one user's entry for a list: position, real name, nickname, picture path, id, location and
 * whether the user is followed. Each value has a plain getter and setter.
 */
package com.gardavik.bean;

public class UserItem {
	private String nickname;// 昵称
	private String priviewPic; // 用户头像
	private int position;
	private String location;
	private String uoid;
	private String author; // 用户名：真实名称
	private boolean focused; // 是否已关注

	/**
	 * Sets every field except location, which only setLocation fills.
	 */
	public UserItem(int pos, String author, String priviewPic, String nickname, String uoid, boolean focused) {
		position = pos;
		this.author = author;
		this.nickname = nickname;
		this.uoid = uoid;
		this.priviewPic = priviewPic;
		this.focused = focused;
	}

	/**
	 * Like the six-argument constructor, but uoid stays null as well as location.
	 */
	public UserItem(int pos, String author, String priviewPic, String nickname, boolean focused) {
		position = pos;
		this.author = author;
		this.nickname = nickname;
		this.priviewPic = priviewPic;
		this.focused = focused;
	}
	
	public void setAuthor(String pass) {
		author = pass;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * setFoucused and getFoucused write and read the same followed flag the constructors set.
	 */
	public void setFoucused(boolean focus) {
		focused = focus;
	}

	public boolean getFoucused() {
		return focused;
	}
	
	public void setNickname(String name) {
		nickname = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setPriviewPic(String pic) {
		priviewPic = pic;
	}

	public String getPriviewPic() {
		return priviewPic;
	}

	public void setPosition(int pos) {
		position = pos;
	}

	public int getPosition() {
		return position;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getUoid() {
		return uoid;
	}

	public void setUoid(String uoid) {
		this.uoid = uoid;
	}
}
