package com.ibm.rdm.fronting.server.cache;

import java.io.Serializable;

/**
 * An interface that defines the basics of a cache entry
 */
public interface ICacheEntry extends Serializable
{
	/**
	 * Used as the identifier under which the entry is stored in its cache region.
	 */
	public String getKey();

	/**
	 * Compared against the requested URL on lookup to tell a different resource with the same key
	 * from a match.
	 */
	public String getUrl();

	public Object getContents();
}
