/*
 * Holds the logged-in account. Everything but password is fixed at construction, and the password
 * is set afterwards. The tests report account logins with plat 1 and a platform sign-in with that
 * platform's number, such as 2.
 */
package com.zenletia.sdk.login.bean;

/**
 * The logged-in account: pid and login platform, with the username and password of an account
 * login.
 */
public class UserInfo {
	public final String pid;
	public final int plat;
	public final String username;
	public String password;

	public UserInfo(String pid, int plat, String username) {
		this.pid = pid;
		this.plat = plat;
		this.username = username;
	}

	public String getPid() {
		return pid;
	}

	public int getPlat() {
		return plat;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
