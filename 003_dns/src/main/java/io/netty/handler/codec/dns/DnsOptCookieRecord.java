package io.netty.handler.codec.dns;

public interface DnsOptCookieRecord extends DnsOptPseudoRecord {

    int OPTION_CODE = 10;
    /**
     * Any other length is rejected by the default implementation's constructor.
     */
    int CLIENT_COOKIE_LENGTH = 8;

    /**
     * The client cookie included in the record.
     */
    byte[] clientCookie();
}
