/*
 * Carries the cloud user profile. JsonParser.parseObject fills it by matching JSON keys to these
 * field names, reading id with getInt and the five strings with getString, and
 * AppConfig.saveUserInfo writes exactly those six keys, so renaming a field breaks both stored and
 * downloaded profiles.
 */
package com.zendavia.smartpillow.bean;

/**
 * 云端用户信息
 */
public class UserInfo extends BaseBean {

	private static final long serialVersionUID = 1L;

	private int id;
	// 注册时的手机号
	private String account;
	private String name;
	private String phone;
	private String email;
	private String city;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
