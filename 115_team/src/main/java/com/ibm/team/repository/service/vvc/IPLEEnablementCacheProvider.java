package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.service.internal.vvc.PLEEnablementCache;

/**
 * Provides the cache of which project areas and configurations are enabled for configuration
 * management.
 */
public interface IPLEEnablementCacheProvider {

	/**
	 * Callers get the cache itself and read enablement from it.
	 */
	PLEEnablementCache getPLEEnablementCache();
}
