/*
 * Holds one message between two users as strings. Only the unread marker can change after
 * construction, through setUnread.
 */
package com.ixroria.xuexue.data;

public class Message {
	private String message_id;
	private String status;
	private String created_at;
	/**
	 * Unread is stored as a String rather than a boolean, so its meaning depends on the values
	 * callers put in.
	 */
	private String unread;
	private String image;
	private User from_user;
	private User to_user;
	private String num;
	
	public Message(String message_id, String status,
			String created_at, String unread, String image,
			User from_user, User to_user) {
		this.message_id = message_id;
		this.status = status;
		this.created_at = created_at;
		this.unread = unread;
		this.image = image;
		this.from_user = from_user;
		this.to_user = to_user;
	}

	public String getMessage_id() {
		return message_id;
	}

	/**
	 * Returns the value passed as the status argument of the constructor; there is no separate
	 * text field behind this getter.
	 */
	public String getMessage() {
		return status;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getImage() {
		return image;
	}

	public User getFrom_user() {
		return from_user;
	}

	public User getTo_user() {
		return to_user;
	}

	public String getUnread() {
		return unread;
	}
	
	public void setUnread(String unread) {
		this.unread = unread;
	}
}
