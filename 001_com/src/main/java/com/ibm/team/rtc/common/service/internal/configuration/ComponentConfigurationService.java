/*
 * Turns the registry's component configuration details into configuration model objects. Each
 * request fetches details from the registry singleton and builds a ComponentConfiguration holding
 * one name and value entry for each declared property that the provider currently answers with a
 * non-null value. A single-component lookup that misses logs an error, forces the registry to
 * reload, and retries once before returning null.
 */
package com.ibm.team.rtc.common.service.internal.configuration;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.rtc.common.internal.configuration.ComponentConfiguration;
import com.ibm.team.rtc.common.internal.configuration.Configuration;
import com.ibm.team.rtc.common.internal.configuration.ConfigurationFactory;
import com.ibm.team.rtc.common.service.IConfigurationValueProvider;
import com.ibm.team.rtc.common.service.internal.configuration.ComponentConfigurationRegistry.ComponentConfigurationDetails;

import java.util.ArrayList;

public class ComponentConfigurationService extends AbstractService implements IComponentConfigurationService {
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.rtc.common.configuration.IComponentConfigurationService#getAllConfigurations()
     */
    @Override
    public IComponentConfiguration[] getAllConfigurations() {
        ArrayList<IComponentConfiguration> configurations = new ArrayList<IComponentConfiguration>();
        // Iterates over the copy that getConfigurations returns, so the order is the registry
        // HashMap's iteration order and a reload during the loop does not affect it.
        for (ComponentConfigurationDetails details : ComponentConfigurationRegistry.getInstance().getConfigurations()) {
            ComponentConfiguration componentConfiguration = getComponentConfiguration(details);
            configurations.add(componentConfiguration);
        }
        return configurations.toArray(new IComponentConfiguration[configurations.size()]);
    }
    
    @Override
    public IComponentConfiguration getConfiguration(String componentId) {
        ComponentConfigurationDetails configurationDetails = ComponentConfigurationRegistry.getInstance().getConfiguration(componentId);
        if (configurationDetails == null) {
            //try reloading the configurations
            FoundationLog.getLog(ComponentConfigurationService.class).unexpectedError("Configuration not found in ComponentConfigurationRegistry for: " +componentId, null);
            // Reload, then retry once; if the id is still unknown, the null details make the
            // helper return null to the caller.
            ComponentConfigurationRegistry.getInstance().loadConfigurations();
            configurationDetails = ComponentConfigurationRegistry.getInstance().getConfiguration(componentId);
        }
        return getComponentConfiguration(configurationDetails);
    }
    
    private ComponentConfiguration getComponentConfiguration(ComponentConfigurationDetails details) {
        
        // Null details give a null result, which getConfiguration hands back unchanged.
        if (details == null) {
            return null;
        }
        ComponentConfiguration componentConfiguration = ConfigurationFactory.eINSTANCE.createComponentConfiguration();
        componentConfiguration.setComponentId(details.getComponentId());
        IConfigurationValueProvider provider = details.getProvider();
        for (String property : details.getConfigurations()) {
            // Values are read from the provider on every call, so the result reflects the provider
            // at that moment, and properties whose value is null are left out. Example: names [a,
            // b] with a=1 and b=null give one Configuration named a with value 1.
            String value = provider.getValue(property);
            if (value == null) {
                continue;
            } else {
                Configuration configuration = ConfigurationFactory.eINSTANCE.createConfiguration();
                configuration.setName(property);
                configuration.setValue(value);
                componentConfiguration.getConfigurations().add(configuration);
            }
            
        }
        return componentConfiguration;
    }
    
}
