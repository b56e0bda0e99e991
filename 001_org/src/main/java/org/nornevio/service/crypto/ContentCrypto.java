/*
 * Encrypts and decrypts strings and byte arrays with AES, giving Base64 text for strings and raw
 * bytes for file content. The instance methods use the class's fixed key. The static UsingKey
 * methods build a 16-character key from a caller string, and the image methods derive a 256-bit
 * key from a Base64 string with PBKDF2. Each caller key string first passes through
 * getPlainTextFromDateString. Failures are logged, not thrown: encryption then yields null, string
 * decryption returns its input, and image decryption yields null.
 */
package org.nornevio.service.crypto;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides methods to encrypt and decrypt content values
 */
public class ContentCrypto {

  private static Logger logger = Logger.getLogger(ContentCrypto.class.getCanonicalName());
  /**
   * Its bytes are the AES key for encrypt and decrypt, so they must keep a valid AES key length of
   * 16, 24 or 32.
   */
  private static final String Key = "Foo12345Foo12345";

  /**
   * Encrypt a passed string using defined base key.
   *
   * @param textToEncrypt the plain text to encrypt.
   * @return the encrypted text.
   */
  public String encrypt(String textToEncrypt) {
    // Stays null when any step fails, and that null is what callers get instead of an exception.
    String result = null;
    try {
      Key aesKey = new SecretKeySpec(Key.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, aesKey);
      // A null textToEncrypt throws here and is caught, so the method returns null.
      byte[] encrypted = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8));
      result = Base64.getEncoder().encodeToString(encrypted);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred in encrypt() :: ", e);
    }
    return result;
  }

  /**
   * Decrypt a passed string using defined base key.
   *
   * @param encrypted the encrypted text.
   * @return the decrypted text.
   */
  public String decrypt(String encrypted) {
    String decrypted = null;
    try {
      // Input that is not valid Base64 fails here, and the catch returns the input itself, so
      // plain text passes through unchanged.
      byte[] encrypt = Base64.getDecoder().decode(encrypted);
      Key aesKey = new SecretKeySpec(Key.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, aesKey);
      decrypted = new String(cipher.doFinal(encrypt), StandardCharsets.UTF_8);
    } catch (Exception e) {
      decrypted = encrypted;
      logger.log(Level.WARNING, "Unable to decrypt string, may be it was not encrypted properly :: "+e.getMessage());
    }
    return decrypted;

  }

  /**
   * Encrypt a passed string using passed key.
   *
   * @param textToEncrypt the plain text to encrypt.
   * @return the encrypted text.
   */
  public static String encryptUsingKey(String textToEncrypt, String key) {
    String result = null;
    try {
      key = getPlainTextFromDateString(key);
      // Left-pads with '0' characters, or keeps only the last 16 characters, so the key is always
      // 16 long. For example, "ab-c d" is stripped to "abcd", which becomes twelve '0's followed
      // by "abcd"; a 20-character key keeps its last 16.
      key = ("0000000000000000" + key).substring(key.length());
      // getBytes uses the platform charset, so non-ASCII characters can give more than 16 bytes;
      // init then rejects the key, and the catch returns null.
      Key aesKey = new SecretKeySpec(key.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, aesKey);
      byte[] encrypted = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8));
      result = Base64.getEncoder().encodeToString(encrypted);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred in encryptUsingKey() :: ", e);
    }
    return result;
  }

  /**
   * Decrypt a passed string using passed key.
   *
   * @param encrypted the encrypted text.
   * @return the decrypted text.
   */
  public static String decryptUsingKey(String encrypted, String key) {
    String decrypted = null;
    try {
      key = getPlainTextFromDateString(key);
      // The padding must match encryptUsingKey exactly, or the key differs and decryption falls
      // back to returning the input.
      key = ("0000000000000000" + key).substring(key.length());
      byte[] encrypt = Base64.getDecoder().decode(encrypted);
      Key aesKey = new SecretKeySpec(key.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, aesKey);
      decrypted = new String(cipher.doFinal(encrypt), StandardCharsets.UTF_8);
    } catch (Exception e) {
      decrypted = encrypted;
      logger.log(Level.WARNING, "Unable to decrypt string, may be it was not encrypted properly :: "+e.getMessage());
    }
    return decrypted;
  }

  /**
   * Encrypt image file content using a key derived from the passed date string.
   *
   * @param dateStringKey the date string the key is derived from.
   * @param byteArrayInputStream the image content to encrypt.
   * @return the encrypted content, or null on failure.
   */
  public static byte[] encryptImageFileContent(String dateStringKey, byte[] byteArrayInputStream) {
    try {
      byte[] encrypted = null;
      // The salt array is the same on every call, so the encrypt and decrypt image methods derive
      // the same key from the same string.
      byte[] salt = new byte[16];

      dateStringKey = getPlainTextFromDateString(dateStringKey);
      // After stripping, the key string must be valid Base64; otherwise decode throws and the
      // outer catch returns null.
      byte[] dateStringB = Base64.getDecoder().decode(dateStringKey.getBytes(StandardCharsets.UTF_8));

      // The decoded bytes become the PBKDF2 password through the platform charset; 65536
      // iterations produce a 256-bit key, so AES runs with a 32-byte key.
      KeySpec spec = new PBEKeySpec(new String(dateStringB).toCharArray(), salt, 65536, 256);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

      byte[] key = factory.generateSecret(spec).getEncoded();
      SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

      // Cipher failures are caught separately and leave encrypted null, so both failure paths
      // return null and only the log message tells them apart.
      try {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        encrypted = cipher.doFinal(byteArrayInputStream);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception occurred while encrypting a text in encryptImageFile()::" + e);
      }
      return encrypted;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred creating secret key in encryptImageFile()::" + e);
      return null;
    }
  }

  /**
   * Reverses encryptImageFileContent: the same string yields the same PBKDF2 key, and the same
   * transformation is used. Returns null for a bad key string or for content that won't decrypt,
   * such as data under another key or a length that is not a multiple of 16.
   */
  public static byte[] decryptImageFileContent(String dateStringKey, byte[] bytesOfInputStream) {
    try {
      byte[] decrypted = null;

      byte[] salt = new byte[16];
      dateStringKey = getPlainTextFromDateString(dateStringKey);
      byte[] dateStringB = Base64.getDecoder().decode(dateStringKey.getBytes(StandardCharsets.UTF_8));

      KeySpec spec = new PBEKeySpec(new String(dateStringB).toCharArray(), salt, 65536, 256);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      byte[] key = factory.generateSecret(spec).getEncoded();
      SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
      try {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        decrypted = cipher.doFinal(bytesOfInputStream);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception occurred while decrypting a text in decryptImageFile()::" + e);
      }
      return decrypted;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred creating secret key in decryptImageFile()::" + e);
      return null;
    }
  }

  /**
   * Strips every whitespace character, then hyphens, colons and commas, so "ab-c d" gives "abcd".
   * A null argument throws NullPointerException, which each caller's catch absorbs.
   */
  private static String getPlainTextFromDateString(String dateString) {
    String plainText = null;
    plainText = dateString.replaceAll("\\s", "");
    plainText = plainText.replaceAll("[\\-\\:,]", "");
    return plainText;
  }

}
