/*
 * Decrypts a stored password string. The text is Base64-decoded, then run through a DES cipher in
 * ECB mode with PKCS5 padding, keyed from the bytes of a class constant, and the result is turned
 * back into a String. decrypt builds the key spec, key factory, secret key and cipher in that
 * order, each step using the one before. Every checked failure along the way is logged and
 * rethrown wrapped in RqSecurityException, so callers handle one exception type.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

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

class RqPassword
{
    private static Log logger = LogFactory.getLog(RqPassword.class);
	private static final String random_key_password = "";
	public static final String OPEN_ENCODING = "{";
	public static final String CLOSE_ENCODING = "}";
	/**
	 * Keeps the encoded form given to the constructor. decrypt never changes it and rebuilds the
	 * cipher on each call, so decrypt can be called more than once with the same result.
	 */
	private final String password;

	RqPassword(String password)
	{
		this.password = password;
	}

	String decrypt() throws RqSecurityException
	{
		byte[] cleartextBytes = null;
		byte[] key = random_key_password.getBytes();

		// Create a DES key spec ... or at least we hope we can ...
		DESKeySpec desKeySpec = null;
		try
		{
			// DESKeySpec reads the first 8 bytes of the key array and throws InvalidKeyException
			// when fewer are present.
			desKeySpec = new DESKeySpec( key );
		}
		catch ( InvalidKeyException ike )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + ike.getMessage());
			throw new RqSecurityException( ike );
		}

		// Create a secret key suitable for the cipher we want to use
		SecretKeyFactory keyFactory = null;
		try
		{
			keyFactory = SecretKeyFactory.getInstance( "DES" );
		}
		catch ( NoSuchAlgorithmException nsae )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + nsae.getMessage());
			throw new RqSecurityException( nsae );
		}

		// Use the key factory to geenrate the secret key
		SecretKey secretKey = null;
		try
		{
			secretKey = keyFactory.generateSecret( desKeySpec );
		}
		catch ( InvalidKeySpecException ikse )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + ikse.getMessage());
			throw new RqSecurityException( ikse );
		}

		// Create a cypher object to attempt decrypt the data ...
		Cipher desCipher = null;
		try
		{
			desCipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
		}
		catch ( NoSuchAlgorithmException nsae )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + nsae.getMessage());
			throw new RqSecurityException( nsae );
		}
		catch ( NoSuchPaddingException nspe )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + nspe.getMessage());				
			throw new RqSecurityException( nspe );
		}

		try
		{
			// The cipher must be initialised for decryption before doFinal. Calling doFinal on an
			// uninitialised cipher would throw IllegalStateException, which is unchecked and so
			// not wrapped here.
			desCipher.init( Cipher.DECRYPT_MODE, secretKey );
		}
		catch ( InvalidKeyException ike )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + ike.getMessage());				
			throw new RqSecurityException( ike );
		}

		// Decrypt the password ...
		try
		{
			// The input is decoded from Base64 before it reaches the cipher. A decoded length that
			// is not a multiple of the 8-byte DES block gives IllegalBlockSizeException, and a
			// wrong key or altered text usually gives BadPaddingException. Both getBytes here and
			// the String built from the result use the platform's default charset.
			cleartextBytes = desCipher.doFinal( Base64.decodeBase64( password.getBytes() ) );
		}
		catch ( IllegalBlockSizeException ibse )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + ibse.getMessage());				
			throw new RqSecurityException( ibse );
		}
		catch ( BadPaddingException bpe )
		{
			getLogger().error("An error occured whilst decrypting the ReqPro password. " + bpe.getMessage());
			throw new RqSecurityException( bpe );
		}

		// Process the decrypted bytes as a String ...
		return new String( cleartextBytes );
	}

	/**
	 * Returns the value still encoded, exactly as passed in; only decrypt produces the cleartext.
	 */
	public String getPassWord()
	{
		return password;
	}
	
	public static void main(String args[]) throws Exception
	{
	}
	
	/**
	 * Returns the one static logger shared by every error branch in decrypt.
	 */
	public synchronized Log getLogger()
	{
		return logger;
	}
}
