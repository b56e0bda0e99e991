/*
 * Holds an OPT pseudo-record with a client cookie that must be exactly CLIENT_COOKIE_LENGTH (8)
 * bytes. The cookie is copied on the way in and on the way out, so callers never share the stored
 * array.
 */
package io.netty.handler.codec.dns;

import io.netty.util.internal.ObjectUtil;

public final class DefaultDnsOptCookieRecord extends AbstractDnsOptPseudoRrRecord implements DnsOptCookieRecord {

    private final byte[] clientCookie;

    public DefaultDnsOptCookieRecord(int maxPayloadSize, byte[] clientCookie) {
        super(maxPayloadSize, 0, 0);
        this.clientCookie = verifyCookie(clientCookie).clone();
    }

    private static byte[] verifyCookie(byte[] clientCookie) {
        // A null cookie fails in checkNotNull before its length is read; a 7-byte array throws
        // IllegalArgumentException.
        if (ObjectUtil.checkNotNull(clientCookie, "clientCookie").length != CLIENT_COOKIE_LENGTH) {
            throw new IllegalArgumentException("clientCookie.length must be "
                    + CLIENT_COOKIE_LENGTH + " but was " + clientCookie.length);
        }
        return clientCookie;
    }

    @Override
    public byte[] clientCookie() {
        // A fresh copy each call keeps the record immutable.
        return clientCookie.clone();
    }
}
