/*
 * Declares the model contract for a global configuration item with an etag, a component URI, a
 * configuration URI, a mutable flag and a children list. Every feature can be unset and tested
 * with isSet. Children has no setter, so it changes only through the list that getChildren
 * returns.
 */
package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel;

import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfiguration;

import java.util.List;

public interface GlobalConfiguration extends SimpleItem, GlobalConfigurationHandle, IGlobalConfiguration {
   String getEtag();

   void setEtag(String newEtag);

   void unsetEtag();

   boolean isSetEtag();

   String getComponentURI();

   void setComponentURI(String newComponentURI);

   void unsetComponentURI();

   boolean isSetComponentURI();

   List getChildren();

   void unsetChildren();

   boolean isSetChildren();

   boolean isMutable();

   void setMutable(boolean newMutable);

   void unsetMutable();

   boolean isSetMutable();

   String getConfigurationURI();

   void setConfigurationURI(String newConfigurationURI);

   void unsetConfigurationURI();

   boolean isSetConfigurationURI();
}
