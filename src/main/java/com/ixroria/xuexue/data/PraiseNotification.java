/*
 * Holds one notice to a user about a diary, with sender, receiver, diary id and title, and
 * creation time. Only the unread marker can change after construction.
 */
package com.ixroria.xuexue.data;

public class PraiseNotification {
		/**
		 * notify_type is the only int field. It sits beside type, a String; both are passed in
		 * separately and read back unchanged.
		 */
		private int notify_type;
		private String notice_id;
		private String diary_id;
		private String diary_title;
		
		private User from_user;
		private User to_user;
		private String type;
		private String unread;
		private String created_at;
		
		public PraiseNotification(int notify_type,String notice_id,String diary_id,String diary_title,
				User from_user,User to_user,String type,String unread,String created_at) {
			this.notify_type = notify_type;
			this.notice_id = notice_id;
			this.diary_id = diary_id;
			this.diary_title = diary_title;
			this.from_user = from_user;
			this.to_user = to_user;
			this.type = type;
			this.unread = unread;
			this.created_at = created_at;
		}

		public String getNotice_id() {
			return notice_id;
		}

		public String getDiary_id() {
			return diary_id;
		}

		public String getDiary_title() {
			return diary_title;
		}

		public User getFrom_user() {
			return from_user;
		}

		public String getType() {
			return type;
		}

		public String getUnread() {
			return unread;
		}

		public String getCreated_at() {
			return created_at;
		}

		public User getTo_user() {
			return to_user;
		}

		public int getNotify_type() {
			return notify_type;
		}
		
		/**
		 * Marks the notice read or unread in place, storing the value as given without checks.
		 */
		public void setUnread(String unread) {
			this.unread = unread;
		}
}
