/*
 * Holds one comment on a diary entry as plain strings plus its author. Only the praised flag and
 * the praise count can change after construction, so toggling a praise means updating both through
 * their setters.
 */
package com.ixroria.xuexue.data;

public class Comment {
	String id;
	String diary_id;
	String content;
	/**
	 * The count is a String, so a caller must parse it to change it and write the new text back
	 * with setPraise_count.
	 */
	String praise_count;
	String create_time;
	User user;
	boolean isPraised;
	
	public Comment(String id, String diary_id, String content,
			String praise_count, String create_time, User user,boolean isPraised) {
		this.id = id;
		this.diary_id = diary_id;
		this.content = content;
		this.praise_count = praise_count;
		this.create_time = create_time;
		this.user = user;
		this.isPraised = isPraised;
	}

	public String getId() {
		return id;
	}

	public String getDiary_id() {
		return diary_id;
	}

	public String getContent() {
		return content;
	}

	public String getPraise_count() {
		return praise_count;
	}

	public String getCreate_time() {
		return create_time;
	}

	public User getUser() {
		return user;
	}

	public boolean isPraised() {
		return isPraised;
	}

	public void setPraised(boolean isPraised) {
		this.isPraised = isPraised;
	}

	public void setPraise_count(String praise_count) {
		this.praise_count = praise_count;
	}
}
