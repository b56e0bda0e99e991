package org.nornevio.web.common.client;

/**
 * A cookie a web client sends: its name and value, and the domain and path it is kept for.
 */
public class Cookie {

	private String name;

	private String value;

	private String domain;

	private String path;

	public Cookie(String name, String value, String domain, String path) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}
}
