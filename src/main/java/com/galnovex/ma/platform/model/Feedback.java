package com.galnovex.ma.platform.model;

/** One feedback as the server saved it; filekey names its uploaded picture, or is null. */
public class Feedback {
	private String fbid;
	public String content;
	public String contact;
	public String filekey;

	public Feedback(String fbid, String content, String contact, String filekey) {
		this.fbid = fbid;
		this.content = content;
		this.contact = contact;
		this.filekey = filekey;
	}

	public String getFbid() {
		return fbid;
	}
}
