/*
 * Service type for the recent feeds cache; it adds no methods of its own.
 */
package com.ibm.rdm.fronting.server.cache.recentfeeds;

import com.ibm.rdm.fronting.server.cache.ICacheWrapperService;

public interface IRecentFeedsCacheService extends ICacheWrapperService {

}
