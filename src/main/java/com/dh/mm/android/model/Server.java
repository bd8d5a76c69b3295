/*
 * Mutable bean for one saved server. It has no constructor arguments, so every field starts as
 * null, and id as 0, until its setter runs.
 */
package com.dh.mm.android.model;

/**
 * A saved server row of serverConfig.db. The port is text, as the screens show it.
 */
public class Server {
	private int id;
	private String name;
	private String address;
	/**
	 * Text, so it may hold any string; nothing here checks that it is numeric.
	 */
	private String port;
	private String userName;
	private String passWord;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
