/*
 * Declares the model contract for a URI pair item holding a component URI, a configuration URI and
 * a children list, each of which can be unset. Children has no setter and is edited through the
 * list that getChildren returns.
 */
package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel;

import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPair;

import java.util.List;

public interface UriPair extends SimpleItem, UriPairHandle, IUriPair {
   String getComponentURI();

   void setComponentURI(String newComponentURI);

   void unsetComponentURI();

   boolean isSetComponentURI();

   String getConfigurationURI();

   void setConfigurationURI(String newConfigurationURI);

   void unsetConfigurationURI();

   boolean isSetConfigurationURI();

   List getChildren();

   void unsetChildren();

   boolean isSetChildren();
}
