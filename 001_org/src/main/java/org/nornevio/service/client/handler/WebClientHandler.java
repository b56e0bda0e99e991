/*
 * ClientHandler for web clients that attaches a pending redirect to a result. A URL stored under
 * the session attribute redirectUrl is used once: the result is wrapped in a WebClientResponse and
 * the attribute removed. Later results then pass through unchanged until a new URL is set.
 */
package org.nornevio.service.client.handler;

import com.google.inject.Inject;

import javax.servlet.http.HttpSession;

import org.nornevio.service.client.WebClientResponse;

public class WebClientHandler implements ClientHandler {

	private HttpSession session;
	
	@Override
	public Object constructResult(Object result) {
		// An attribute that is not a String throws ClassCastException here; null or empty means
		// the result is returned unwrapped.
		String redirectUrl = (String) session.getAttribute("redirectUrl");
		if(redirectUrl != null && !redirectUrl.isEmpty()) {
			WebClientResponse clientResponse = new WebClientResponse(result, redirectUrl);
			//Clean the redirect url from session
			session.removeAttribute("redirectUrl");
			return clientResponse;
		}
		return result;
	}

	/**
	 * @return the session
	 */
	public HttpSession getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	@Inject
	public void setSession(HttpSession session) {
		this.session = session;
	}

}
