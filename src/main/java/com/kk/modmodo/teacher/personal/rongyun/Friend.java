/*
 * Immutable holder of a user's id, display name and portrait URI; all three are set once in the
 * constructor and only read afterwards.
 */
package com.kk.modmodo.teacher.personal.rongyun;

/**
 * 融云显示的用户信息。
 */
public class Friend {

	private final String userId;
	private final String name;
	private final String portraitUri;

	public Friend(String userId, String name, String portraitUri) {
		this.userId = userId;
		this.name = name;
		this.portraitUri = portraitUri;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getPortraitUri() {
		return portraitUri;
	}
}
