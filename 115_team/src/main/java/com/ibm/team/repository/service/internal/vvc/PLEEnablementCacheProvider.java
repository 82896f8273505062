package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.vvc.IPLEEnablementCacheProvider;

/**
 * The service that hands the server's {@link PLEEnablementCache} to the configuration-aware
 * services.
 */
public class PLEEnablementCacheProvider extends AbstractService implements IPLEEnablementCacheProvider {

	@Override
	public PLEEnablementCache getPLEEnablementCache() {
		// Every caller gets the same shared instance, so whatever one service caches in it is seen
		// by all the others.
		return PLEEnablementCache.INSTANCE;
	}
}
