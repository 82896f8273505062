/*
 * Counts cache lookups per cache type through the counter service, but only when the configuration
 * enables it. Counters are created on first use and kept in a static map keyed by type and facet,
 * and the service is fetched once, from the first context that asks. A hit bumps one counter; a
 * miss bumps the miss counter and then either the expired or the total-miss counter.
 */
package com.ibm.rdm.fronting.server.cache;

import com.ibm.rdm.fronting.server.core.internal.ICounterService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.counters.internal.IScalarCounter;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.Map;

public class CacheCounterUtil {

	private static ICounterService counterService = null;
	private final static String serviceGroup = "RRC Cache";
	private static Map<String, IScalarCounter> counters = new HashMap<String, IScalarCounter>(5);
	
	private static ICounterService getCounterService(IInternalHttpServiceExecutionContext context) {
		if (counterService == null) {
			counterService = context.getService(ICounterService.class);
		}
		return counterService;
	}
	
	public static void updateCacheCounter(IInternalHttpServiceExecutionContext context, String cacheType, boolean wasHit, boolean expired){

		if(Config.getInstance().getRDMCounterServiceEnablement()) {
			String facet = wasHit? "hit" : "miss";

			// For example, a miss on type T with expired true increments T.miss and then
			// T.miss-expired.
			String counterName = cacheType + "." + facet;
			IScalarCounter counter = counters.get(counterName);
			if (counter == null) {
				counter = getCounterService(context).createScalarCounter(serviceGroup, cacheType, facet);
				counters.put(counterName, counter);
			}
			getCounterService(context).incrementCounter(counter, 1L);
			
			if (!wasHit) {
				facet = expired? "miss-expired" : "miss-totally";
				counterName = cacheType + "." + facet;
				counter = counters.get(counterName);
				if (counter == null) {
					counter = getCounterService(context).createScalarCounter(serviceGroup, cacheType, facet);
					counters.put(counterName, counter);
				}
				getCounterService(context).incrementCounter(counter, 1L);
			}
		}
	}
}
