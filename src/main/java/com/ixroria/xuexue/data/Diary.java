/*
 * Holds one diary post as strings, plus its author and a list of picture references. It is
 * Serializable, so the whole object can be written out, which also requires User to be
 * serializable. Counts, title, content, classification and visibility can be updated in place. Id,
 * author, creation time and pictures have no setters after the full constructor.
 */
package com.ixroria.xuexue.data;

import java.io.Serializable;
import java.util.List;

public class Diary implements Serializable {
	String id;
	
	User user;
	
	String shout_count;
	String comment_count;
	
	String title;
	String content;
	String classfy;
	String visible;
	String create_time;

	/**
	 * getPictures returns this same list, not a copy, so changes made through it alter the diary
	 * itself.
	 */
	List<String> pictures;
	
	// status
	boolean isPraised;
	
	public Diary(User user, String shout_count, String comment_count,
			String id, String title, String content,String classfy ,String visible ,String create_time,
			List<String> pictures, boolean isPraised) {
		this.id = id;
		this.user = user;
		this.shout_count = shout_count;
		this.comment_count = comment_count;
		this.title = title;
		this.content = content;
		this.classfy = classfy;
		this.visible = visible;
		this.create_time = create_time;
		this.pictures = pictures;
		this.isPraised = isPraised;
	}
	
	/**
	 * Leaves every field null and the flag false. Since id, user, create_time and pictures have no
	 * setters, a diary built this way keeps them null.
	 */
	public Diary(){
		
	}

	public User getUser() {
		return user;
	}

	public String getShout_count() {
		return shout_count;
	}

	public String getComment_count() {
		return comment_count;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
	
	public String getClassfy(){
		return classfy;
	}

	public String getCreate_time() {
		return create_time;
	}

	public List<String> getPictures() {
		return pictures;
	}

	public String getId() {
		return id;
	}
	
	public String getVisible(){
		return visible;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}
	public void setClassfy(String Classfy) {
		this.classfy = Classfy;
	}

	public void setVisible(String visible ) {
		this.visible = visible;
	}

	public void setShout_count(String shout_count) {
		this.shout_count = shout_count;
	}

	public void setComment_count(String comment_count) {
		this.comment_count = comment_count;
	}

	public boolean isPraised() {
		return isPraised;
	}

	public void setPraised(boolean isPraised) {
		this.isPraised = isPraised;
	}
	
}
