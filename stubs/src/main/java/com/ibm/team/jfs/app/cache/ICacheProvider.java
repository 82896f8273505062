/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): one store behind the
 * shared cache (in this process or remote). Expirations are java.sql.Date values (a
 * java.util.Date to the millisecond), as the stores written against it take them.
 */
package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

public interface ICacheProvider {

	Object get(String key) throws TimeoutException;

	byte[] getBytes(String key) throws TimeoutException;

	/** The lifetime of items stored without an expiration. */
	long getDefaultTimeoutMillis();

	void purgeAllItems();

	void purgeExpiredItems();

	Object remove(String key) throws TimeoutException;

	byte[] removeBytes(String key) throws TimeoutException;

	/** Stores the item until the expiration (null: the default lifetime). */
	void set(String key, Object item, Date expiration) throws TimeoutException;

	void setBytes(String key, byte[] item, Date expiration) throws TimeoutException;

	int size();

	/** Replaces the item under the key, if there is one. */
	void update(String key, Object item, Date expiration) throws TimeoutException;

	void updateBytes(String key, byte[] item, Date expiration) throws TimeoutException;
}
