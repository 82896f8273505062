/*
 * Holds one cached aggregate resource: its URL, the elements it was built from and its assembled
 * contents, under a key that is the SHA-1 hex digest of the URL. The key is computed once in the
 * constructor, so the setters change contents or elements but never the key.
 */
package com.ibm.rdm.fronting.server.cache.aggregate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AggregateCacheEntry implements IAggregateCacheEntry
{

	String aggregateKey;
	String aggregateUrl;
	List<AggregateElement> aggregateElements;
	Object aggregateContents;


	public AggregateCacheEntry(String aggregateUrl, List<AggregateElement> aggregateElements, Object aggregateContents)
	{
		this.aggregateUrl = aggregateUrl;
		this.aggregateKey = hash(aggregateUrl);
		this.aggregateElements = aggregateElements;
		this.aggregateContents = aggregateContents;
	}


	public Object getContents()
	{
		return aggregateContents;
	}


	public List<AggregateElement> getAggregateElements()
	{
		return aggregateElements;
	}


	public String getKey()
	{
		return aggregateKey;
	}


	public String getUrl()
	{
		return aggregateUrl;
	}


	public void setContents(Object resource)
	{
		this.aggregateContents = resource;
	}


	public void setAggregateElements(List<AggregateElement> aggregateElements)
	{
		this.aggregateElements = aggregateElements;
	}


	public boolean allowsRemoteCaching()
	{
		// Don't remote cache aggregates by default
		return false;
	}


	public void expired()
	{
	}

	/**
	 * Returns 40 lowercase hex characters, two per digest byte; the URL is encoded with the
	 * platform default charset, so equal URLs give equal keys only under the same charset.
	 */
	public static String hash(final String key)
	{
		if (key == null || key.length() == 0)
		{
			throw new IllegalArgumentException("Key must not be null or empty");
		}
		try
		{
			final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.reset();
			final byte[] hash = messageDigest.digest(key.getBytes());
			final StringBuffer hashString = new StringBuffer();
			for (int i = 0; i < hash.length; ++i)
			{
				String hex = Integer.toHexString(0xFF & hash[i]);
				// A byte of 0x0a gives "a" and is written as "0a", keeping every byte two
				// characters wide.
				if (hex.length() == 1)
				{
					hashString.append("0" + hex);
				}
				else
				{
					hashString.append(hex);
				}
			}
			return hashString.toString();
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

}
