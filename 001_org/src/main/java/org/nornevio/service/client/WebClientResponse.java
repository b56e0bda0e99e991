/*
 * Pairs a result object with a redirect URL. WebClientHandler creates one when the session holds a
 * redirect URL; the no-argument constructor leaves both fields null until their setters are
 * called.
 */
package org.nornevio.service.client;

public class WebClientResponse {

	private Object responseObject;

	private String redirectUrl;

	public WebClientResponse() {

	}

	public WebClientResponse(Object responseObject, String redirectUrl) {
		this.responseObject = responseObject;
		this.setRedirectUrl(redirectUrl);
	}

	public Object getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

}
