/*
 * Each login installs a new client as the shared one and closes the previous client before
 * connecting, so even a failed login leaves the new, unconnected client shared.
 */
package com.dh.mm.android.client;

/**
 * Logs in to the platform; the client it makes becomes DHClientManager.getCMSClientSingleInstance().
 */
public class CMSClientBuilder {
	/**
	 * 0, or the platform's code (424 wrong password, 426 user locked, 427 session exists, 530, 531),
	 * 1001 when the server cannot be reached, 1002 when it does not answer within timeoutMs.
	 */
	public int login(String ip, int port, String user, String password, int timeoutMs) {
		CMSClient client = new CMSClient();
		DHClientManager.setCMSClient(client);
		return client.login(ip, port, user, password, timeoutMs);
	}
}
