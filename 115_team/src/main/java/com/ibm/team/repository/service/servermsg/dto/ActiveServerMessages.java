package com.ibm.team.repository.service.servermsg.dto;

import java.util.Date;

/**
 * The active server messages, when the list was last changed (createTime) and when it changes next (expireTime: the
 * earliest end of an active message or start of a future one).
 */
public class ActiveServerMessages {

	/**
	 * Starts as an empty array, so a default instance serializes an empty list; the setter and
	 * constructor may still store null.
	 */
	private ServerMessage[] items = new ServerMessage[0];
	private Date createTime;
	private Date expireTime;

	public ActiveServerMessages() {
	}

	/**
	 * The array and dates are stored as given, not copied.
	 */
	public ActiveServerMessages(ServerMessage[] items, Date createTime, Date expireTime) {
		this.items = items;
		this.createTime = createTime;
		this.expireTime = expireTime;
	}

	public ServerMessage[] getItems() {
		return items;
	}

	public void setItems(ServerMessage[] items) {
		this.items = items;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * @return the form clients older than 4.0.3 read (times as milliseconds)
	 */
	public Pre403 toPre403() {
		Pre403 result = new Pre403();
		// The Pre403 form shares this same items array.
		result.setItems(items);
		// A missing time becomes 0, so an old client sees no difference between "unknown" and the
		// start of 1970.
		result.setCreateTime(createTime == null ? 0 : createTime.getTime());
		result.setExpireTime(expireTime == null ? 0 : expireTime.getTime());
		return result;
	}

	/**
	 * The active server messages in the form of clients older than 4.0.3: the times are milliseconds since 1970.
	 */
	public static class Pre403 {

		private ServerMessage[] items = new ServerMessage[0];
		private long createTime;
		private long expireTime;

		public ServerMessage[] getItems() {
			return items;
		}

		public void setItems(ServerMessage[] items) {
			this.items = items;
		}

		public long getCreateTime() {
			return createTime;
		}

		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}

		public long getExpireTime() {
			return expireTime;
		}

		public void setExpireTime(long expireTime) {
			this.expireTime = expireTime;
		}
	}
}
