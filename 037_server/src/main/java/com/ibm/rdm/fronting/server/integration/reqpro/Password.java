/*
 * Holds an encoded password and turns it back into clear text. decrypt builds a DES key from the
 * bytes of a fixed key string, Base64-decodes the stored value, and decrypts it with
 * DES/ECB/PKCS5Padding. Every checked exception along the way is logged with the same message and
 * rethrown wrapped in ReqProSecurityException. The stored value itself is never altered, and
 * getPassWord returns it as given.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decrypts the RDM to ReqPro synchronisation password.
 * 
 * 
 */

class Password {
	
	private static Log logger = LogFactory.getLog(Password.class);
	
	
	private static final String random_key_password = "";
	
	public static final String OPEN_ENCODING = "{";
	public static final String CLOSE_ENCODING = "}";

	/**
	 * The Base64 ciphertext; the constructor does not check it, so bad input only fails inside
	 * decrypt.
	 */
	private final String password;

	Password(String password) {

		this.password = password;
	}

	String decrypt() throws ReqProSecurityException{
		
		
        byte[] cleartextBytes = null;

		// getBytes uses the platform charset. DESKeySpec takes the first eight bytes, and a
		// shorter array raises InvalidKeyException, which is caught below.
		byte[] key = random_key_password.getBytes();

		DESKeySpec desKeySpec = null;
		try {
			desKeySpec = new DESKeySpec(key);
		} catch (InvalidKeyException ike) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+ike.getMessage());
			throw new ReqProSecurityException(ike);
		}

		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("DES");
		} catch (NoSuchAlgorithmException nsae) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+nsae.getMessage());
			throw new ReqProSecurityException(nsae);
		}
		SecretKey secretKey = null;
		try {
			secretKey = keyFactory.generateSecret(desKeySpec);
		} catch (InvalidKeySpecException ikse) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+ikse.getMessage());
			throw new ReqProSecurityException(ikse);
		}
		Cipher desCipher = null;
		try {
			desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		} catch (NoSuchAlgorithmException nsae) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+nsae.getMessage());
			throw new ReqProSecurityException(nsae);
		} catch (NoSuchPaddingException nspe) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+nspe.getMessage());
			throw new ReqProSecurityException(nspe);
		}

		try {
			desCipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (InvalidKeyException ike) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+ike.getMessage());
			throw new ReqProSecurityException(ike);
		}

		try {
			// IllegalBlockSizeException means the decoded length is not a multiple of 8;
			// BadPaddingException usually means a wrong key or damaged data. Example: 16 decoded
			// bytes are two blocks, giving at most 15 clear bytes once padding is removed.
			cleartextBytes = desCipher.doFinal(Base64.decodeBase64(password
					.getBytes()));
		} catch (IllegalBlockSizeException ibse) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+ibse.getMessage());
			throw new ReqProSecurityException(ibse);
		} catch (BadPaddingException bpe) {
			getLogger().error("An error occured whilst decrypting the ReqPro password. "+bpe.getMessage());
			throw new ReqProSecurityException(bpe);
		}
		
		// Decoded with the platform charset, which must match the charset used when the value was
		// encrypted.
		return new String(cleartextBytes);
	}

	public String getPassWord() {
		return this.password;
	}
	
	/**
	 * Decrypts a hard-coded value and prints the clear text to standard output.
	 */
	public static void main(final String[] args) throws Exception {
		
		Password password = new Password("");
		String decryptedText = password.decrypt();
		
		System.out.println("password: "+decryptedText);
		
		
	}
	
	 /**
	  * Synchronized accessor for the shared static logger used by every error path in decrypt.
	  */
	 public synchronized Log getLogger()
	    {
	        return logger;
	    }

	
}
