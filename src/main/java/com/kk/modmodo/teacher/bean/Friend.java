/*
 * Immutable value holding a user's id, display name and portrait address, set once in the
 * constructor; it has getters only and, unlike the other beans, is not Serializable.
 */
package com.kk.modmodo.teacher.bean;

/**
 * 融云显示的用户信息。
 */
public class Friend {

	private final String userId;
	private final String userName;
	private final String portraitUri;

	public Friend(String userId, String userName, String portraitUri) {
		this.userId = userId;
		this.userName = userName;
		this.portraitUri = portraitUri;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPortraitUri() {
		return portraitUri;
	}
}
