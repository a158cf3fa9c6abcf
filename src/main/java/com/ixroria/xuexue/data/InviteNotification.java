/*
 * Holds one invitation notice between two users, with its id, text and creation time as strings.
 * Every field is private and set once, because the class has getters but no setters.
 */
package com.ixroria.xuexue.data;

public class InviteNotification {
	private String notify_id;
	private String info;
	private User from_user;
	private User to_user;
	private String created_at;

	public InviteNotification(String notify_id, String info, User from_user,
			User to_user, String created_at) {
		this.notify_id = notify_id;
		this.info = info;
		this.from_user = from_user;
		this.to_user = to_user;
		this.created_at = created_at;
	}

	public String getNotify_id() {
		return notify_id;
	}

	public String getInfo() {
		return info;
	}

	public User getFrom_user() {
		return from_user;
	}

	public User getTo_user() {
		return to_user;
	}

	public String getCreated_at() {
		return created_at;
	}

}
