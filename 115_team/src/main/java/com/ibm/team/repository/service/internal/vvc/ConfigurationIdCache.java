/*
 * Resolves a configuration's external id string to its ConfigurationHandle through an item query
 * on the configuration id attribute, caching results by id. The cache size and LRU choice come
 * from two system properties read once at class load and handed to the base cache by the
 * constructor. computeValueForKey supplies the handle for an id that is not yet cached, and
 * requires exactly one matching configuration.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;

// Given an "external" configuration ID, return a Configuration item handle
public class ConfigurationIdCache
	extends AbstractConfigurationHelperCache <String, ConfigurationHandle, IServerQueryService> {

  private static final String CACHE_NAME = "ConfigurationIdCache";
  private static final String CUSTOM_NUM_OF_CONFIGS_TO_CACHE = "com.ibm.team.repository.service.internal.vvc.ConfigurationIdCache.noOfConfigsToCache";
  private static final String CONFIGID_CACHE__USE_LRU =      "com.ibm.team.repository.service.internal.vvc.ConfigurationIdCache.useLRU";
  private static int customNumConfigsToCache = 0;
  private static final boolean useLRU;
  
  static{
	 // Defaults to 1000, and smaller values are raised to 1000: a property of 200 gives 1000,
	 // while 5000 is kept. A non-numeric value throws NumberFormatException while the class
	 // initialises.
	 int configValue = Integer.valueOf(System.getProperty(CUSTOM_NUM_OF_CONFIGS_TO_CACHE, "1000")); 
	 if (configValue < 1000) {
		 customNumConfigsToCache = Integer.valueOf(1000);
	 }else{
		 customNumConfigsToCache = configValue;
	 }
	 // Defaults to true; any value other than "true" (case-insensitive) turns LRU off.
	 useLRU = Boolean.valueOf(System.getProperty(CONFIGID_CACHE__USE_LRU, Boolean.TRUE.toString()));
	 
	 if(LOGGER.isInfoEnabled()){	
		 LOGGER.info("ConfigurationIdCache/" + CUSTOM_NUM_OF_CONFIGS_TO_CACHE + " = "+ customNumConfigsToCache);
		 LOGGER.info("ConfigurationIdCache/" + CONFIGID_CACHE__USE_LRU + " = "+ useLRU);
	 }
  }
  
    public ConfigurationIdCache(ICounterService counterService, IServerQueryService queryService, String summaryGroupName) {
    	// useLRU and its negation go in as the third and fifth arguments, so those two flags are
    	// always opposite.
    	super(counterService, queryService, useLRU, customNumConfigsToCache, !useLRU, summaryGroupName);
    }
    
    private ConfigurationHandle getConfigurationHandle(String configurationId, IServerQueryService queryService) throws TeamRepositoryException {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(getCacheName() + "getConfigurationHandle for id: " + configurationId);    		
    	}  	    	
        // Exactly one match is accepted: none raises ItemNotFoundException, and a second match
        // raises TeamRepositoryException. The result is closed in finally in every case.
        IItemQueryResult queryResult = queryService.queryItems(getItemQueryConfigurationByName(), new String[]{configurationId});
        try{
          if (!queryResult.hasNext()) {
            throw new ItemNotFoundException("Configuration not found: " + configurationId);
          }
          ConfigurationHandle result = (ConfigurationHandle)queryResult.nextHandle();
          if (queryResult.hasNext()) {
            throw new TeamRepositoryException("Too many configurations found for " + configurationId);
          }
          return result;
        } 
        finally {
          queryResult.close();
        }
    }
    
    /**
     * Builds a fresh query on each call, whose single string argument receives the configuration
     * id.
     */
    private IItemQuery getItemQueryConfigurationByName() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
	    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
	    query.filter(model.id()._eq(query.newStringArg()));
	    if (LOGGER.isDebugEnabled()) {
	    	LOGGER.debug("Using query: " + query.toString());
	    }  	    	
	    return query;
    }
    
    @Override
	protected ConfigurationHandle computeValueForKey(String key, IServerQueryService service) throws TeamRepositoryException {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(getCacheName() + " computeValueForKey: " + key);
    	}
		return getConfigurationHandle(key, service);
	}

    @Override
  	public String getCacheName() {
  		return CACHE_NAME;
  	}
}
