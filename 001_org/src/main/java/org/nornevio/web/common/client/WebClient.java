/*
 * Abstract HTTP client that holds a library client of type W, given by the constructor or the
 * setter. It declares GET and POST calls, each with an optional cookie, plus cookie and proxy
 * registration.
 */
package org.nornevio.web.common.client;

import org.nornevio.core.mime.MimeType;

public abstract class WebClient<W> {

    private W wrappedClient;

    protected WebClient(W wrappedClient) {
        setWrappedClient(wrappedClient);
    }

    /**
     * Leaves the wrapped client null until setWrappedClient is called.
     */
    protected WebClient() {
    }

    public abstract ServerResponse get(String uri);

    public abstract ServerResponse get(String uri, Cookie cookie);

    public abstract ServerResponse post(String uri, Object data, MimeType mimeType);

    public abstract ServerResponse post(String uri, Object data, MimeType mimeType, Cookie cookie);

    public abstract void addCookie(String name, Cookie cookie);

    public abstract void addProxy(Proxy proxy);

    public W wrappedClient() {
        return wrappedClient;
    }

    public void setWrappedClient(W wrappedClient) {
        this.wrappedClient = wrappedClient;
    }

}
