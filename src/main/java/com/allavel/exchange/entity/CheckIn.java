/*
 * A plain holder for one check-in as the server sends it, with no logic; the creation time stays
 * the string received.
 */
package com.allavel.exchange.entity;

/**
 * One check-in on an asset: who, when, the comment, and its useful/useless counts.
 */
public class CheckIn {

	/**
	 * 0 until set, like the two counts.
	 */
	private long id;
	private String username;
	private String text_comments;
	private String createtime;
	/**
	 * useful and useless are separate counts, each defaulting to 0 when the server gives none.
	 */
	private int useful;
	private int useless;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getText_comments() {
		return text_comments;
	}

	public void setText_comments(String text_comments) {
		this.text_comments = text_comments;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public int getUseful() {
		return useful;
	}

	public void setUseful(int useful) {
		this.useful = useful;
	}

	public int getUseless() {
		return useless;
	}

	public void setUseless(int useless) {
		this.useless = useless;
	}
}
