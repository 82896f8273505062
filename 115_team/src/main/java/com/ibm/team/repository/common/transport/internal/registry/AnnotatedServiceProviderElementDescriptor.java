/*
 * Builds a service provider descriptor from annotations on an implementation class instead of from
 * the extension element, while leaving implementation lookup and the implementation class to the
 * wrapped descriptor. The constructor reads the Service and RestResource annotations once, then
 * builds inner descriptors for prerequisites, configuration properties and provided services.
 * Those inner descriptors read the enclosing instance's annotation, class and message fields, so
 * those fields must be set before the inner descriptors are created. Configuration property texts
 * that begin with "%" are looked up in the messages loaded for the implementation class.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.juno.server.annotation.RestResource;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.service.IConfigurationPropertyValidator;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.FilteredService;
import com.ibm.team.repository.service.annotation.ProvidesProperty;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class AnnotatedServiceProviderElementDescriptor extends ServiceProviderElementDescriptor {

	private IServiceProviderElementDescriptor existing;
	private Class<?> implClass;
	private Service serviceAnnotation;
	private RestResource restResourceAnnotation;
	private Messages messages;
	
	public AnnotatedServiceProviderElementDescriptor(ServiceProviderElementDescriptor existing, Class<?> implClass) {
		// The base class gets the wrapped descriptor's own extension element, so element-based
		// attributes it reads stay those of the existing descriptor.
		super(existing.element);
		this.existing = existing;
		this.implClass = implClass;
		// The class is expected to carry @Service: getStartPolicy and every inner descriptor read
		// serviceAnnotation without a null check.
		this.serviceAnnotation = implClass.getAnnotation(Service.class);
		// This may be null; only getUriAliasAttribute reads it, and it checks for null first.
		this.restResourceAnnotation = implClass.getAnnotation(RestResource.class);
		// These constructors read serviceAnnotation and implClass, so they must run after the two
		// assignments above.
		this.prerequisitesElementDescriptor = new AnnotatedPrerequisitesElementDescriptor();
		this.providesElementDescriptor = new AnnotatedProvidesElementDescriptor();
		messages = Messages.getMessages(implClass);
	}

    @Override
    public IService getImplementation() throws TeamServiceRegistryException {
        // The instance comes from the wrapped descriptor; implClass is used here only for its
        // annotations and interfaces.
        return existing.getImplementation();
    }

    @Override
    public IService getImplementation(boolean create) throws TeamServiceRegistryException {
        return existing.getImplementation(create);
    }

    @Override
    public Class<?> getImplementationClass() throws ClassNotFoundException {
        return existing.getImplementationClass(); 
    }

	@Override
	public StartPolicy getStartPolicy() {
		// The start policy comes from the annotation, not from the extension element.
		return serviceAnnotation.startPolicy();
	}

	@Override
	public boolean providesInterface(String interfaceClassName) {
        // getInterfaces lists only interfaces declared directly on implClass. If class A
        // implements X and X extends Y, asking for Y finds nothing here and falls through to the
        // wrapped descriptor.
        for (Class<?> c : implClass.getInterfaces()) {
            if (c.getName().equals(interfaceClassName))
                return true;
        }
        return existing.providesInterface(interfaceClassName);
	}

	private class AnnotatedPrerequisitesElementDescriptor extends SimplePrerequisitesElementDescriptor {
		private AnnotatedPrerequisitesElementDescriptor() {
			// Unfiltered entries carry a null filter, and filtered ones carry the FilteredService
			// filter string; required and optional services go to separate lists.
			for (Class<?> x : serviceAnnotation.requiredServices())
				addRequiredService(new AnnotatedRequiredServiceElementDescriptor(x.getName(), null));
			for (FilteredService x : serviceAnnotation.requiredFilteredServices())
				addRequiredService(new AnnotatedRequiredServiceElementDescriptor(x.service().getName(), x.filter()));
			for (Class<?> x : serviceAnnotation.optionalServices())
				addOptionalService(new AnnotatedOptionalServiceElementDescriptor(x.getName(), null));
			for (FilteredService x : serviceAnnotation.optionalFilteredServices())
				addOptionalService(new AnnotatedOptionalServiceElementDescriptor(x.service().getName(), x.filter()));
			this.setConfigurationPropertiesElementDescriptor(new AnnotatedConfigurationPropertiesElementDescriptor());
		}
	}
	
	private static class AnnotatedRequiredServiceElementDescriptor implements IRequiredServiceElementDescriptor {
		private String interfaceAttribute;
		private String filterAttribute;
		
		private AnnotatedRequiredServiceElementDescriptor(String interfaceAttribute, String filterAttribute) {
			this.interfaceAttribute = interfaceAttribute;
			this.filterAttribute = filterAttribute;
		}
		
		@Override
		public String getInterfaceAttribute() {
			return interfaceAttribute;
		}
		
		@Override
		public String getFilterAttribute() {
			return filterAttribute;
		}
	}
	
	private static class AnnotatedOptionalServiceElementDescriptor implements IOptionalServiceElementDescriptor {
		private String interfaceAttribute;
		private String filterAttribute;
		
		private AnnotatedOptionalServiceElementDescriptor(String interfaceAttribute, String filterAttribute) {
			this.interfaceAttribute = interfaceAttribute;
			this.filterAttribute = filterAttribute;
		}
		
		@Override
		public String getInterfaceAttribute() {
			return interfaceAttribute;
		}
		
		@Override
		public String getFilterAttribute() {
			return filterAttribute;
		}
	}
	
	private class AnnotatedConfigurationPropertiesElementDescriptor implements IConfigurationPropertiesElementDescriptor {

		/**
		 * Filled once in the constructor; the getter returns this same list object, not a copy.
		 */
		private List<IConfigurationPropertyElementDescriptor> configProps = new LinkedList<IConfigurationPropertyElementDescriptor>();
		
		private AnnotatedConfigurationPropertiesElementDescriptor() {
			for (ConfigProperty p : serviceAnnotation.configProperties())
				configProps.add(new AnnotatedConfigurationPropertyElementDescriptor(p));
		}

		@Override
		public IConfigurationPropertyValidator createValidatorInstance() throws TeamServiceRegistryException {
			try {
				// A validator class of Object.class is treated as no validator, so null is
				// returned without creating anything.
				if (AnnotatedServiceProviderElementDescriptor.this.serviceAnnotation.configPropertyValidator() == Object.class)
					return null;
				// newInstance needs an accessible no-argument constructor. Any failure, including
				// a ClassCastException when the class does not implement the validator interface,
				// is wrapped in TeamServiceRegistryException.
				return (IConfigurationPropertyValidator)AnnotatedServiceProviderElementDescriptor.this.serviceAnnotation.configPropertyValidator().newInstance();
			} catch (Exception e) {
				throw new TeamServiceRegistryException(e);
			}
		}
		@Override
		public List<IConfigurationPropertyElementDescriptor> getConfigurationPropertyElementDescriptors() {
			return configProps;
		}

		@Override
		public String getValidatorClassAttribute() {
			// Uses the same Object.class rule, so this is null exactly when
			// createValidatorInstance returns null without trying.
			return AnnotatedServiceProviderElementDescriptor.this.serviceAnnotation.configPropertyValidator() == Object.class ? null : AnnotatedServiceProviderElementDescriptor.this.serviceAnnotation.configPropertyValidator().getName();
		}
	}
	
	private class AnnotatedConfigurationPropertyElementDescriptor implements IConfigurationPropertyElementDescriptor {
		
		private ConfigProperty configProperty;
		
		private AnnotatedConfigurationPropertyElementDescriptor(ConfigProperty configProperty) {
			this.configProperty = configProperty;
		}
		
		@Override
		public AccessPolicy getAccessPolicy() {
			// Maps the annotation's enum to the descriptor's enum by constant name; valueOf throws
			// IllegalArgumentException if no constant has that name.
			return AccessPolicy.valueOf(configProperty.accessPolicy().toString());
		}
		@Override
		public String getAccessPolicyAttribute() {
			return configProperty.accessPolicy().toString();
		}
		@Override
		public String getDefaultAttribute() {
			return configProperty.defaultValue();
		}
		@Override
		public String getDescriptionAttribute() {
			String d = configProperty.description();
			// A leading "%" marks a message key. For example, "%desc" is looked up as "desc"
			// through getClientString; any other text is returned as written.
			if (d.startsWith("%"))
				d = messages.getClientString(d.substring(1));
			return d;
		}
		@Override
		public String getDisplayableNameAttribute() {
			String d = configProperty.displayableName();
			if (d.startsWith("%"))
				d = messages.getClientString(d.substring(1));
			return d;
		}
		@Override
		public String getNameAttribute() {
			return configProperty.name();
		}
		@Override
		public String getQualifiedName() {
			String name = getNameAttribute();
			// With component "com.x" and name "port", the result is "com.x.port", while
			// "com.x.port" is returned unchanged. This is a plain prefix test, so "com.xport" is
			// also returned unchanged.
			String componentId = existing.getComponentIdAttribute();
			if (name.startsWith(componentId))
				return name;
			return componentId+'.'+name;
		}
		@Override
		public String getRequiredAttribute() {
			// Reports the boolean as the string "true" or "false".
			return String.valueOf(configProperty.required());
		}
		@Override
		public IConfigurationElement getServiceProviderElement() {
			// Annotation-based properties have no extension element behind them.
			return null;
		}
		@Override
		public String getImplementationClassName() {
			return implClass.getName();
		}
		@Override
		public String getTypeAttribute() {
			return configProperty.type();
		}
		@Override
		public UpdatePolicy getUpdatePolicy() {
			return UpdatePolicy.valueOf(configProperty.updatePolicy().toString());
		}
		@Override
		public String getUpdatePolicyAttribute() {
			return configProperty.updatePolicy().toString();
		}
	}
	
	private class AnnotatedProvidesElementDescriptor implements IProvidesElementDescriptor {
		private List<IProvidedServiceElementDescriptor> providedServices = new LinkedList<IProvidedServiceElementDescriptor>();
		private SimplePropertiesElementDescriptor properties = new SimplePropertiesElementDescriptor();
		
		private AnnotatedProvidesElementDescriptor() {
			// Provided services are chosen in this order: the explicit provides entries; otherwise
			// each directly declared interface; otherwise the implementation class itself. For
			// example, with no provides entries and a class implementing I1 and I2, two
			// descriptors are built, for I1 and for I2.
			if (serviceAnnotation.provides().length != 0) {
				for (ProvidesService ps : serviceAnnotation.provides())
					providedServices.add(new AnnotatedProvidedServiceElementDescriptor(ps));
			} else if (implClass.getInterfaces().length>0) {
				for (Class<?> c : implClass.getInterfaces())
					providedServices.add(new AnnotatedProvidedServiceElementDescriptor(c));
			} else {
				providedServices.add(new AnnotatedProvidedServiceElementDescriptor(implClass));
			}
			// These class-level properties are kept apart from the per-service properties of each
			// ProvidesService.
			for (ProvidesProperty pp : serviceAnnotation.providesProperties())
				properties.add(new AnnotatedPropertyElementDescriptor(pp));
		}
		
		@Override
		public IProvidedServiceElementDescriptor getProvidedServiceElementDescriptors(String interfaceClassName) {
			// A linear scan returns the first descriptor whose interface name matches, or null if
			// none matches.
			for (IProvidedServiceElementDescriptor d : getProvidedServiceElementDescriptors())
				if (d.getInterfaceAttribute().equals(interfaceClassName))
					return d;
			return null;
		}
		
		@Override
		public List<IProvidedServiceElementDescriptor> getProvidedServiceElementDescriptors() {
			return providedServices;
		}
		
		@Override
		public IPropertiesElementDescriptor getPropertiesElementDescriptor() {
			return properties;
		}
	}
	
	private static class AnnotatedPropertyElementDescriptor implements IPropertyElementDescriptor {
		private ProvidesProperty pp;
		
		AnnotatedPropertyElementDescriptor(ProvidesProperty pp) { this.pp = pp; }

		@Override public String getNameAttribute() { return pp.name(); }
		@Override public String getValueAttribute() { return pp.value(); }
	}
	
	private class AnnotatedProvidedServiceElementDescriptor implements IProvidedServiceElementDescriptor {

		private Class<?> c;
		private ProvidesService ps;
		private SimplePropertiesElementDescriptor properties;
		private IServiceProviderWrapperFactory wrapperFactory;
		
		/**
		 * Built from a bare class, ps, properties and wrapperFactory stay null. So
		 * getPropertiesElementDescriptor returns null, and getUriAliasAttribute can take its alias
		 * only from the RestResource path.
		 */
		private AnnotatedProvidedServiceElementDescriptor(Class<?> c) {
			this.c = c;
		}
		
		private AnnotatedProvidedServiceElementDescriptor(ProvidesService ps) {
			this.ps = ps;
			this.c = ps.service();
			properties = new SimplePropertiesElementDescriptor();
			for (ProvidesProperty pp : ps.properties())
				properties.add(new AnnotatedPropertyElementDescriptor(pp));
			
			try {
				// Object.class means no wrapper factory. If creation fails, the stack trace is
				// printed and wrapperFactory stays null, so the descriptor is still built.
				if( ps.wrapperFactory() != Object.class) {
					wrapperFactory = (IServiceProviderWrapperFactory) ps.wrapperFactory().newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getInterfaceAttribute() {
			return c.getName();
		}
		
		@Override
		public Class<?> getInterfaceClass() throws ClassNotFoundException {
			return c;
		}
		
		@Override
		public IPropertiesElementDescriptor getPropertiesElementDescriptor() {
			return properties;
		}
	
		@Override
		public String getUriAliasAttribute() {
			String uriAlias = null;
			if(ps != null) {
				uriAlias = ps.uriAlias();
			}
			
			// A non-empty RestResource path overrides the ProvidesService alias. For example,
			// uriAlias "a" with path "/b" gives "b".
			if(restResourceAnnotation != null && !restResourceAnnotation.path().isEmpty()) {
				//If there is a resource path on the implementation use that alias instead
				uriAlias = restResourceAnnotation.path();
			}
			
			//Strip off the leading / if present; an empty alias becomes null
			if(uriAlias != null) {
				// Only one leading slash is removed: "/x" gives "x" and "" gives null, but "/"
				// gives "" because the empty check runs only when no slash was stripped.
				if(uriAlias.startsWith("/"))
					uriAlias = uriAlias.substring(1);
				else if(uriAlias.isEmpty()) {
					uriAlias = null;
				}
			}
			
			return uriAlias;
		}
	
		@Override
		public IServiceProviderWrapperFactory getWrapperFactory() throws CoreException {
			return wrapperFactory;
		}
		
		@Override
		public String getWrapperFactoryClassAttribute() {
			// Returns null for a bare-class descriptor or an Object.class factory. Otherwise it
			// returns the class name, even when creating the factory failed.
			return ps == null || ps.wrapperFactory() == Object.class ? null : ps.wrapperFactory().getName();
		}
	}
}
