/*
 * Checks the project's DNS cookie OPT record. When netty's DatagramDnsQueryEncoder encodes a query
 * carrying it, the packet must end with the cookie option. A cookie not of the client length must
 * be refused, and the record must keep its own copy of the bytes.
 */
package io.netty.handler.codec.dns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.Test;

class DnsOptCookieRecordTest {

    private static final byte[] COOKIE = {1, 2, 3, 4, 5, 6, 7, 8};

    @Test
    void encodedQueryCarriesTheCookieOption() {
        // The project's class shares its name with a netty one, so the test first checks that it
        // is loaded from this project.
        assertTrue(DefaultDnsOptCookieRecord.class.getProtectionDomain().getCodeSource().getLocation()
                .getPath().contains("003_dns"), "the project's record, not netty's, is on the class path");

        DatagramDnsQuery query = new DatagramDnsQuery(null, new InetSocketAddress("127.0.0.1", 53), 1);
        query.addRecord(DnsSection.QUESTION, new DefaultDnsQuestion("example.com.", DnsRecordType.A));
        query.addRecord(DnsSection.ADDITIONAL, new DefaultDnsOptCookieRecord(4096, COOKIE));
        EmbeddedChannel channel = new EmbeddedChannel(new DatagramDnsQueryEncoder());
        channel.writeOutbound(query);
        DatagramPacket packet = channel.readOutbound();
        ByteBuf content = packet.content();

        // The option code and the length each take two bytes with a high byte of 0, followed by
        // the eight cookie bytes. The OPT record is added last, so these bytes end the packet.
        byte[] option = {0, DnsOptCookieRecord.OPTION_CODE, 0, DnsOptCookieRecord.CLIENT_COOKIE_LENGTH,
                1, 2, 3, 4, 5, 6, 7, 8};
        String hex = ByteBufUtil.hexDump(content);
        assertTrue(hex.endsWith(ByteBufUtil.hexDump(option)), hex);
        packet.release();
        channel.finishAndReleaseAll();
    }

    @Test
    void cookieOfAnotherLengthIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new DefaultDnsOptCookieRecord(4096, new byte[7]));
    }

    @Test
    void recordKeepsItsOwnCopyOfTheCookie() {
        byte[] cookie = COOKIE.clone();
        DnsOptCookieRecord record = new DefaultDnsOptCookieRecord(4096, cookie);
        // Changing the array passed in, or the one clientCookie returns, must leave the stored
        // cookie unchanged.
        cookie[0] = 99;
        record.clientCookie()[1] = 99;
        assertArrayEquals(COOKIE, record.clientCookie());
    }
}
