/*
 * Round-trip tests for ContentCrypto. A JSON text token must encrypt to a different string and
 * decrypt back through the same instance. Image bytes encrypted under a date string must decrypt
 * back to equal bytes when that same string is given.
 */
package org.nornevio.service.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ContentCryptoTest {

    @Test
    void encryptedTextDecryptsBack() {
        ContentCrypto crypto = new ContentCrypto();
        String token = "{\"jobClassName\":\"a.Job\"}";
        String encrypted = crypto.encrypt(token);
        assertNotEquals(token, encrypted);
        assertEquals(token, crypto.decrypt(encrypted));
    }

    @Test
    void imageContentDecryptsBackWithItsDateKey() {
        byte[] image = "PNG image bytes".getBytes(StandardCharsets.UTF_8);
        // The same date string goes to both the encrypt and decrypt calls; the assertions need
        // nothing else in common between them.
        byte[] encrypted = ContentCrypto.encryptImageFileContent("2024-01-05 10:00:00", image);
        assertNotEquals(new String(image, StandardCharsets.UTF_8), new String(encrypted, StandardCharsets.UTF_8));
        assertArrayEquals(image, ContentCrypto.decryptImageFileContent("2024-01-05 10:00:00", encrypted));
    }
}
