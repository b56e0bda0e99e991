package org.nornevio.web.common.client;

/**
 * The status and body of an HTTP response.
 */
public class ServerResponse {

	private int status;

	private String contentAsString;

	public ServerResponse(int status, String contentAsString) {
		this.status = status;
		this.contentAsString = contentAsString;
	}

	public int getStatus() {
		return status;
	}

	public String getContentAsString() {
		return contentAsString;
	}
}
