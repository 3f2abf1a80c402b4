/*
 * Holds host, port and path of a gateway address; getUrl builds only the http scheme, host and
 * port, and leaves the path to callers.
 */
package com.bosch.rrc.app.common;

/**
 * Object representing a Servers address
 */
public class ServerAddress {
	private String host = "";
	private int port = 80;
	private String path = "";

	public ServerAddress(String path, String host, int port) {
		this.host = host;
		this.port = port;
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	public String getUrl() {
		String url = "http://" + host + ":" + port;
		return url;
	}
}
