/*
 * Declares a service through a @Service annotation with one required and one optional dependency,
 * a single config property cp1, a validator class and one provided property, and then reports what
 * the runtime made of that declaration. getTestResults gathers the resolved cp1 value, the
 * description and displayable name read back from the service provider registry, the fields the
 * validator recorded, and the outputs of both dependencies into one ObjectMap and returns its
 * string form. The validator keeps its findings in static fields, so they show true and a cp1
 * value only after one of its validateProperties methods has run.
 */
package com.ibm.team.repository.service.tests.annotation;

import com.ibm.juno.core.ObjectMap;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.ProvidesProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * The test expects the %-prefixed description and displayable name to come back from the registry
 * as 'cp1 description' and 'cp1 displayable name', and expects cp1 to resolve to its default
 * 'cp1Value'.
 */
@Service(
        requiredServices={IRequiredService.class}, 
        optionalServices={IOptionalService.class},
        configProperties=@ConfigProperty(
                name="cp1", 
                defaultValue="cp1Value",
                description="%cp1Description",
                displayableName="%cp1DisplayableName",
                type="STRING",
                required=true,
                accessPolicy=AccessPolicy.RESTRICTED,
                updatePolicy=UpdatePolicy.FRAMEWORK_RESTART_REQUIRED
        ), 
        configPropertyValidator=AnnotatedTestService.ConfigPropertyValidator.class,
        providesProperties=@ProvidesProperty(name="pp1", value="pp1Value")
)
public class AnnotatedTestService extends AbstractService implements IAnnotatedTestService {

    public String getTestResults() {
        ObjectMap results = new ObjectMap();

        // With no other value configured, the test expects this to yield the annotation default,
        // cp1Value.
        results.put("cp1", getStringConfigProperty("cp1"));

        // The registry entry is looked up by the interface's fully qualified name, not by this
        // implementation class.
        IServiceProviderElementDescriptor spedfi = ServiceProviderRegistry.INSTANCE.getServiceProviderElementDescriptorForInterface(IAnnotatedTestService.class.getName());          
        // Index 0 is cp1 only because it is the sole config property declared; adding another
        // property ahead of it would change which descriptor is read here.
        IConfigurationPropertyElementDescriptor cp1 = spedfi.getPrerequisitesElementDescriptor().getConfigurationPropertiesElementDescriptor().getConfigurationPropertyElementDescriptors().get(0);
        results.put("cp1Description", cp1.getDescriptionAttribute());
        results.put("cp1DisplayableName", cp1.getDisplayableNameAttribute());
                
        ObjectMap validatorResults = new ObjectMap();
        // These static fields are read directly, so they show whatever the most recent
        // validateProperties call recorded, or false and null if none has run.
        validatorResults.put("hasBeenChecked", ConfigPropertyValidator.hasBeenChecked);
        validatorResults.put("cp1", ConfigPropertyValidator.cp1);
        results.put("ConfigPropertyValidator", validatorResults);
        
        // Both dependencies return "OK", which is what the expected result string checks for.
        results.put("RequiredService", getService(IRequiredService.class).test());
        results.put("OptionalService", getService(IOptionalService.class).test());
        
        // The map's string form, with keys in insertion order, is what the test compares against.
        return results.toString();
    }
    
    // Named in the annotation's configPropertyValidator, so the framework calls it rather than any
    // code shown here.
    public static class ConfigPropertyValidator extends AbstractConfigurationPropertyValidator{
        /**
         * Static, so the flag is shared by every instance of the validator and is never reset once
         * set to true.
         */
        static boolean hasBeenChecked = false;
        static Object cp1 = null;

        public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean startup) {
            signalChecked(properties);
            return Collections.emptyMap();
        }

        /**
         * The transitiveProviders map is ignored; delegating means both overloads record the check
         * the same way.
         */
        public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean startup, Map<String, Object> transitiveProviders) {
            return validateProperties(properties, startup);
        }       
        
        private static void signalChecked(Map<String, Object> properties) {
            ConfigPropertyValidator.hasBeenChecked = true;
            // Stores whatever is under the key "cp1", or null when the map has no such entry.
            ConfigPropertyValidator.cp1 = properties.get("cp1");
        }
    };     
}
