/*
 * Encrypts strings with AES and decrypts both AES output and values from an older DES scheme.
 * encrypt derives a 128-bit AES key from a fixed key string, encrypts the UTF-8 bytes,
 * Base64-encodes them and prepends PREFIX. decrypt uses that prefix to pick the AES path and
 * treats any other input as unprefixed DES text. AES key material lives in static fields rebuilt
 * on each call, while the DES key spec, key factory and cipher are instance fields set by
 * setOldKey just before use.
 */
package com.ibm.team.social.common.crypto;

import com.ibm.team.repository.common.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringEncrypter {
  private static final String DES_ENCRYPTION_SCHEME = "DES";
  private static final String DEFAULT_ENCRYPTION_KEY = "REPLACE_WITH_ENCRYPTION_KEY";
  public static final String PREFIX = "AES1::";
  /**
   * Legacy DES state, null until setOldKey runs during a decrypt of unprefixed input.
   */
  private KeySpec keySpec;
  private SecretKeyFactory keyFactory;
  private Cipher cipher;
  /**
   * Static, so all instances share these; setKey and setOldKey overwrite them on each call.
   */
  private static SecretKeySpec secretKey;
  private static byte[] key;
  private static String secret;
  private static String encryptScheme;
  private static final String UNICODE_FORMAT = "UTF8";
  private static final String ASCII_FORMAT = "ASCII";

  /**
   * Prepares the legacy DES path; DESKeySpec takes its key from the first 8 bytes of the key
   * string's UTF-8 encoding.
   */
  private void setOldKey() throws EncryptionException {
    try {
      secret = DEFAULT_ENCRYPTION_KEY;
      encryptScheme = DES_ENCRYPTION_SCHEME;

      byte[] keyAsBytes = secret.getBytes(UNICODE_FORMAT);

      this.keySpec = new DESKeySpec(keyAsBytes);
      this.keyFactory = SecretKeyFactory.getInstance(encryptScheme);
      this.cipher = Cipher.getInstance(encryptScheme);

    } catch (InvalidKeyException e) {
      throw new EncryptionException(e);
    } catch (UnsupportedEncodingException e) {
      throw new EncryptionException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new EncryptionException(e);
    } catch (NoSuchPaddingException e) {
      throw new EncryptionException(e);
    }
  }

  /**
   * Wraps failures from encrypt, decrypt and their key setup, while the empty-input checks throw
   * IllegalArgumentException instead.
   */
  static public class EncryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionException(Throwable t) {
      super(t);
    }
  }

  /**
   * Derives the AES key: SHA-1 of the key string's UTF-8 bytes gives 20 bytes, and the copy below
   * keeps 16 of them, so AES runs with a 128-bit key.
   */
  private static void setKey() throws EncryptionException {
    MessageDigest sha = null;
    try {
      key = DEFAULT_ENCRYPTION_KEY.getBytes("UTF-8");
      sha = MessageDigest.getInstance("SHA-1");
      key = sha.digest(key);
      key = Arrays.copyOf(key, 16); // use only first 128 bit
      secretKey = new SecretKeySpec(key, "AES");

    } catch (NoSuchAlgorithmException e) {
      throw new EncryptionException(e);
    } catch (UnsupportedEncodingException e) {
      throw new EncryptionException(e);
    }
  }

  public String encrypt(String strToEncrypt) throws EncryptionException {

    // Whitespace-only input counts as empty and is rejected with IllegalArgumentException, not
    // EncryptionException.
    if (strToEncrypt == null || strToEncrypt.trim().length() == 0) {
      throw new IllegalArgumentException("unencrypted string was null or empty");
    }

    try {
      setKey();
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      byte[] cleartext = strToEncrypt.getBytes(UNICODE_FORMAT);
      byte[] ciphertext = cipher.doFinal(cleartext);
      // Base64 output is plain ASCII, so building the string with ASCII keeps every byte; decrypt
      // reverses this with the same charset.
      String encryptedPswd = new String(Base64.encode(ciphertext), ASCII_FORMAT);
      return new String(PREFIX + encryptedPswd);

    } catch (Throwable e) {
      // Catching Throwable turns any failure, including runtime ones from the cipher, into the
      // checked EncryptionException.
      throw new EncryptionException(e);
    }
  }

  public String decrypt(String strToDecrypt) throws EncryptionException {
    // Null or blank input skips decryption and falls through to the IllegalArgumentException at
    // the end.
    if (strToDecrypt != null && strToDecrypt.trim().length() > 0) {
      try {
        if (strToDecrypt.startsWith(PREFIX)) {
          setKey();
          Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
          cipher.init(Cipher.DECRYPT_MODE, secretKey);
          // substring(6) strips PREFIX, which is six characters long, before Base64 decoding; here
          // cleartext holds the decoded encrypted bytes and ciphertext the decrypted result.
          byte[] cleartext = Base64.decode(strToDecrypt.substring(6).getBytes(ASCII_FORMAT));
          byte[] ciphertext = cipher.doFinal(cleartext);
          return new String(ciphertext, UNICODE_FORMAT);
        } else {
          // this was encrypted with old key
          setOldKey();
          // Unprefixed input is treated as Base64 text from the DES scheme; keyFactory turns the
          // key spec prepared by setOldKey into the DES key used here.
          SecretKey key = this.keyFactory.generateSecret(this.keySpec);
          this.cipher.init(Cipher.DECRYPT_MODE, key);
          byte[] cleartext = Base64.decode(strToDecrypt.getBytes(ASCII_FORMAT));
          byte[] ciphertext = this.cipher.doFinal(cleartext);
          return new String(ciphertext, UNICODE_FORMAT);
        }
      } catch (Throwable e) {
        throw new EncryptionException(e);
      }
    } else {
      throw new IllegalArgumentException("encrypted string was null or empty");
    }
  }

}
