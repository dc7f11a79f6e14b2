/*
 * Holds one locally saved login: account, password, cloud user id and token. AppConfig.getAccount
 * builds these from its stored JSON list; only account, user id and token have getters.
 */
package com.zendavia.smartpillow.bean;

/**
 * 本地保存的登录账号
 */
public class AccountInfo extends BaseBean {

	private static final long serialVersionUID = 1L;

	private String account;
	private String password;
	private int userId;
	private String token;

	public AccountInfo(String account, String password, int userId, String token) {
		this.account = account;
		this.password = password;
		this.userId = userId;
		this.token = token;
	}

	public String getAccount() {
		return account;
	}

	public int getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
