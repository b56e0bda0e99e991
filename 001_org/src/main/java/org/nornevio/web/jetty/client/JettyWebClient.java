/*
 * Sends GET and POST requests through one wrapped Jetty HttpClient and returns each response's
 * status and body as text. Every request goes through send, which starts the client, builds and
 * sends the request, and stops the client again in a finally block. Cookies and proxies added to
 * the client apply to every later request. A cookie passed with a single call applies to that
 * request only.
 */
package org.nornevio.web.jetty.client;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.PathContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.nornevio.core.exception.CoreException;
import org.nornevio.core.mime.MimeType;
import org.nornevio.web.common.client.Cookie;
import org.nornevio.web.common.client.MultiPartData;
import org.nornevio.web.common.client.Proxy;
import org.nornevio.web.common.client.ServerResponse;
import org.nornevio.web.common.client.WebClient;

/**
 * A web client on Jetty's HttpClient. The Jetty client runs only while a request is under way,
 * so a client that is dropped leaves no threads behind; its cookies and proxies stay set.
 */
public class JettyWebClient extends WebClient<HttpClient> {

	public JettyWebClient() {
		super(new HttpClient());
	}

	@Override
	public ServerResponse get(String uri) {
		// The shorter forms pass a null cookie, which send treats as no cookie.
		return get(uri, null);
	}

	@Override
	public ServerResponse get(String uri, Cookie cookie) {
		return send(uri, HttpMethod.GET, null, null, cookie);
	}

	@Override
	public ServerResponse post(String uri, Object data, MimeType mimeType) {
		return post(uri, data, mimeType, null);
	}

	@Override
	public ServerResponse post(String uri, Object data, MimeType mimeType, Cookie cookie) {
		return send(uri, HttpMethod.POST, data, mimeType, cookie);
	}

	@Override
	public void addCookie(String name, Cookie cookie) {
		// The cookie is stored under the name given here, not the cookie's own name. It is kept
		// for the cookie's domain, which is turned into an http URI because the cookie store files
		// cookies by URI.
		HttpCookie httpCookie = new HttpCookie(name, cookie.getValue());
		httpCookie.setDomain(cookie.getDomain());
		httpCookie.setPath(cookie.getPath());
		wrappedClient().getCookieStore().add(URI.create("http://" + cookie.getDomain()), httpCookie);
	}

	@Override
	public void addProxy(Proxy proxy) {
		wrappedClient().getProxyConfiguration().getProxies().add(new HttpProxy(proxy.getHost(), proxy.getPort()));
	}

	private ServerResponse send(String uri, HttpMethod method, Object data, MimeType mimeType, Cookie cookie) {
		HttpClient client = wrappedClient();
		try {
			// Started here and stopped in finally, so the Jetty client runs only for the length of
			// this call, whether the call succeeds or fails.
			client.start();
			Request request = client.newRequest(uri).method(method);
			if (cookie != null) {
				// A per-call cookie carries only its name and value; its domain and path play no
				// part here.
				request.cookie(new HttpCookie(cookie.getName(), cookie.getValue()));
			}
			if (data != null) {
				request.content(content(data, mimeType));
			}
			ContentResponse response = request.send();
			return new ServerResponse(response.getStatus(), response.getContentAsString());
		} catch (Exception e) {
			throw new CoreException("Request failed, url -> " + uri, e);
		} finally {
			try {
				client.stop();
			} catch (Exception e) {
				// the response is already read; a failing stop leaves nothing to report
			}
		}
	}

	/**
	 * Multipart data goes as one part per field, a File as a file part; any other data is sent
	 * as text of the given type.
	 */
	private ContentProvider content(Object data, MimeType mimeType) throws Exception {
		if (data instanceof MultiPartData) {
			MultiPartData multiPartData = (MultiPartData) data;
			MultiPartContentProvider multiPart = new MultiPartContentProvider();
			for (String field : multiPartData.fieldNames()) {
				Object value = multiPartData.getField(field);
				if (value instanceof File) {
					File file = (File) value;
					multiPart.addFilePart(field, file.getName(), new PathContentProvider(file.toPath()), null);
				} else {
					// A value that is not a File is sent as a text field through String.valueOf,
					// so a null value is sent as the text null.
					multiPart.addFieldPart(field, new StringContentProvider(String.valueOf(value)), null);
				}
			}
			// Closing the provider marks the last part; no part can be added after this.
			multiPart.close();
			return multiPart;
		}
		// Without a MIME type the text is sent as MimeType.TEXT. In both cases it is encoded as
		// UTF-8.
		String contentType = mimeType != null ? mimeType.value() : MimeType.TEXT.value();
		return new StringContentProvider(contentType, String.valueOf(data), StandardCharsets.UTF_8);
	}
}
