package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

public class ModelToReqIFXMLConverter
{
   /**
    * Returns false without consulting the configuration cache service when either URI is null or
    * empty; only when both are non-empty does the cache service decide.
    */
   public static boolean isPresentInConfiguration(String conceptUri, String configurationUri)
   {
      boolean result = false;

      // true if the concept is present in the given configuration
      if (!Strings.isNullOrEmpty(conceptUri) && !Strings.isNullOrEmpty(configurationUri))
      {
         // The service is looked up through the Activator on every call rather than held in a
         // field.
         IConfigurationCacheService configService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
         if (configService.isConceptInConfiguration(new QueryScopeParameters().setConfigurationUri(configurationUri).setConceptUri(conceptUri)))
            result = true;
      }
      return result;
   }
}
