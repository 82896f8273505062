/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the settings of the
 * memcached store: its servers ("host" or "host:port", port 11211 by default), how values become
 * bytes, how keys are made fit; items stored without an expiration live two minutes, and a server
 * has two seconds to answer.
 */
package com.ibm.team.jfs.app.cache.provider.memcached;

import com.ibm.team.jfs.app.memcached.serialization.ISerializer;

import java.util.ArrayList;
import java.util.List;

public class MemcachedProviderConfig {

	private List<String> servers = new ArrayList<String>();
	private ISerializer serializer;
	private DefaultMemcachedKeyDigest keyDigest = new DefaultMemcachedKeyDigest();
	private final long defaultTimeoutMillis = 120000;
	private final int operationTimeoutMillis = 2000;

	public List<String> getServers() {
		return servers;
	}

	public void setServers(List<String> servers) {
		this.servers = new ArrayList<String>(servers);
	}

	public ISerializer getSerializer() {
		return serializer;
	}

	public void setSerializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	public DefaultMemcachedKeyDigest getKeyDigest() {
		return keyDigest;
	}

	public void setKeyDigest(DefaultMemcachedKeyDigest keyDigest) {
		this.keyDigest = keyDigest;
	}

	public long getDefaultTimeoutMillis() {
		return defaultTimeoutMillis;
	}

	public int getOperationTimeoutMillis() {
		return operationTimeoutMillis;
	}
}
