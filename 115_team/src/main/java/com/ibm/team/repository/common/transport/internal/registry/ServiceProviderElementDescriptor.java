/*
 * Reads a serviceProvider configuration element into descriptors: processChild sorts the
 * prerequisites and provides children into their own descriptors, whose nested classes in turn
 * read providedService, properties and configurationProperty children. The attribute getters call
 * the base class's getAttribute with the attribute name on every call, while the properties and
 * prerequisites descriptors copy their values once. getImplementation creates the service object
 * lazily under this descriptor's lock and caches it, so later calls get the same object.
 * Configuration property descriptors climb their parent chain to reach the enclosing
 * serviceProvider for its component id and implementation class.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IConfigurationPropertyValidator;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;

/**
 * Describes a serviceProvider extension element:
 * 
 * <pre>
 * &lt;serviceProvider componentId="..." implementationClass="..." startPolicy="EARLY|LAZY"&gt;
 *   &lt;provides&gt;
 *     &lt;providedService interface="..." uriAlias="..." wrapperFactory="..."&gt;
 *       &lt;properties&gt;&lt;property name="..." value="..."/&gt;&lt;/properties&gt;
 *     &lt;/providedService&gt;
 *     &lt;properties&gt;...&lt;/properties&gt;
 *   &lt;/provides&gt;
 *   &lt;prerequisites&gt;
 *     &lt;requiredService interface="..." filter="..."/&gt;
 *     &lt;optionalService interface="..." filter="..."/&gt;
 *     &lt;configurationProperties validatorClass="..."&gt;
 *       &lt;configurationProperty name="..." displayableName="..." description="..." default="..." type="..."
 *           required="true|false" accessPolicy="OPEN|RESTRICTED|SENSITIVE"
 *           updatePolicy="NO_RESTART_REQUIRED|SERVICE_RESTART_REQUIRED|FRAMEWORK_RESTART_REQUIRED"/&gt;
 *     &lt;/configurationProperties&gt;
 *   &lt;/prerequisites&gt;
 * &lt;/serviceProvider&gt;
 * </pre>
 * 
 * The implementation is created (once) from the implementation class, loaded through the bundle
 * that declares the element.
 */
public class ServiceProviderElementDescriptor extends AbstractElementDescriptor implements IServiceProviderElementDescriptor {

    /**
     * Element name, also compared exactly when configuration properties search their ancestors for
     * the enclosing provider.
     */
    static final String ELEMENT = "serviceProvider"; //$NON-NLS-1$

    /**
     * Package-visible, so any class in this package can read the raw element.
     */
    final IConfigurationElement element;
    /**
     * Stays null when the element has no prerequisites child; a later prerequisites child replaces
     * an earlier one.
     */
    protected IPrerequisitesElementDescriptor prerequisitesElementDescriptor;
    /**
     * Null when there is no provides child; getProvidesElementDescriptor hands that null on, and
     * providesInterface turns it into false.
     */
    protected IProvidesElementDescriptor providesElementDescriptor;
    /**
     * Cached service object, guarded by this descriptor's monitor through the synchronized
     * getImplementation.
     */
    private IService implementation;

    public ServiceProviderElementDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
        this.element = element;
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // Names compare in any case, so Prerequisites or PROVIDES are recognized too; any other
        // child goes to the base class.
        String name = child.getName();
        if (name.equalsIgnoreCase("prerequisites")) { //$NON-NLS-1$
            prerequisitesElementDescriptor = new PrerequisitesElementDescriptor(child);
        } else if (name.equalsIgnoreCase("provides")) { //$NON-NLS-1$
            providesElementDescriptor = new ProvidesElementDescriptor(child);
        } else {
            super.processChild(child);
        }
    }

    @Override
    protected void checkElement() {
        // Beyond the base class's checks, both componentId and implementationClass must be
        // present.
        super.checkElement();
        checkAttributeIsSet(getComponentIdAttribute(), "componentId"); //$NON-NLS-1$
        checkAttributeIsSet(getImplementationClassAttribute(), "implementationClass"); //$NON-NLS-1$
    }

    public String getComponentIdAttribute() {
        return getAttribute("componentId"); //$NON-NLS-1$
    }

    public String getImplementationClassAttribute() {
        return getAttribute("implementationClass"); //$NON-NLS-1$
    }

    public StartPolicy getStartPolicy() {
        String value = getAttribute("startPolicy"); //$NON-NLS-1$
        // A missing or blank attribute means EARLY; otherwise the value is trimmed and
        // upper-cased, so " lazy " gives LAZY, and text naming no constant makes valueOf throw
        // IllegalArgumentException.
        if (value == null || value.trim().length() == 0) {
            return StartPolicy.EARLY;
        }
        return StartPolicy.valueOf(value.trim().toUpperCase());
    }

    public IPrerequisitesElementDescriptor getPrerequisitesElementDescriptor() {
        return prerequisitesElementDescriptor;
    }

    public IProvidesElementDescriptor getProvidesElementDescriptor() {
        return providesElementDescriptor;
    }

    public boolean providesInterface(String interfaceClassName) {
        IProvidesElementDescriptor provides = getProvidesElementDescriptor();
        // False when there is no provides child or when no providedService declares exactly this
        // interface name.
        return provides != null && provides.getProvidedServiceElementDescriptors(interfaceClassName) != null;
    }

    public Class<?> getImplementationClass() throws ClassNotFoundException {
        return loadClass(getImplementationClassAttribute());
    }

    public IService getImplementation() throws TeamServiceRegistryException {
        return getImplementation(true);
    }

    /**
     * Holding the lock across creation means two threads never build two instances; with create
     * false, a not-yet-created implementation gives null.
     */
    public synchronized IService getImplementation(boolean create) throws TeamServiceRegistryException {
        if (implementation == null && create) {
            String className = getImplementationClassAttribute();
            try {
                // Needs a no-argument constructor the caller can reach; a class that fails to
                // load, a missing or inaccessible constructor, or a constructor throwing an
                // exception all end in the generic catch below.
                Object instance = getImplementationClass().getDeclaredConstructor().newInstance();
                if (!(instance instanceof IService)) {
                    throw new TeamServiceRegistryException(NLS.bind("The service implementation class \"{0}\" of bundle \"{1}\" does not implement {2}", //$NON-NLS-1$
                            className, getBundleSymbolicName(), IService.class.getName()));
                }
                // Assigned only after the type check, so a failed attempt leaves the field null
                // and the next call tries again.
                implementation = (IService) instance;
            } catch (TeamServiceRegistryException e) {
                // Rethrown unchanged, so the type-check message above is not wrapped a second time
                // by the generic catch.
                throw e;
            } catch (Exception e) {
                // Any other exception is wrapped with the class and bundle names and kept as the
                // cause.
                throw new TeamServiceRegistryException(NLS.bind("The service implementation class \"{0}\" of bundle \"{1}\" could not be instantiated", //$NON-NLS-1$
                        className, getBundleSymbolicName()), e);
            }
        }
        return implementation;
    }

    @Override
    protected void printOn(StringBuffer buffer) {
        // Appends the component id and implementation class after whatever the base class prints.
        super.printOn(buffer);
        printOn(buffer, "componentId", getComponentIdAttribute()); //$NON-NLS-1$
        printOn(buffer, "implementationClass", getImplementationClassAttribute()); //$NON-NLS-1$
    }

    /** The provides child: the provided services and the properties they all get. */
    private static class ProvidesElementDescriptor extends AbstractElementDescriptor implements IProvidesElementDescriptor {
        /**
         * Created on first need rather than at declaration: if the super constructor passes
         * children to processChild, a field initializer running afterwards would reset the list.
         */
        private List<IProvidedServiceElementDescriptor> providedServices;
        /**
         * Properties of the provides element itself; null when it has none, and a second
         * properties child replaces the first.
         */
        private IPropertiesElementDescriptor properties;

        ProvidesElementDescriptor(IConfigurationElement element) {
            super(element, "provides"); //$NON-NLS-1$
        }

        @Override
        protected void processChild(IConfigurationElement child) {
            if (providedServices == null) {
                providedServices = new ArrayList<IProvidedServiceElementDescriptor>();
            }
            if (child.getName().equalsIgnoreCase("providedService")) { //$NON-NLS-1$
                providedServices.add(new ProvidedServiceElementDescriptor(child));
            } else if (child.getName().equalsIgnoreCase("properties")) { //$NON-NLS-1$
                properties = new PropertiesElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        /**
         * Never returns null: an element without providedService children yields an empty,
         * modifiable list.
         */
        public List<IProvidedServiceElementDescriptor> getProvidedServiceElementDescriptors() {
            if (providedServices == null) {
                providedServices = new ArrayList<IProvidedServiceElementDescriptor>();
            }
            return providedServices;
        }

        /**
         * Returns the first providedService, in document order, whose interface equals the name
         * exactly, or null; checkElement requires every providedService to set that attribute.
         */
        public IProvidedServiceElementDescriptor getProvidedServiceElementDescriptors(String interfaceClassName) {
            for (IProvidedServiceElementDescriptor d : getProvidedServiceElementDescriptors()) {
                if (d.getInterfaceAttribute().equals(interfaceClassName)) {
                    return d;
                }
            }
            return null;
        }

        public IPropertiesElementDescriptor getPropertiesElementDescriptor() {
            return properties;
        }
    }

    /** A providedService child: the interface, its uri alias, wrapper factory and properties. */
    private static class ProvidedServiceElementDescriptor extends AbstractElementDescriptor implements IProvidedServiceElementDescriptor {
        /**
         * Set from a properties child, or on first read to an empty in-memory set.
         */
        private IPropertiesElementDescriptor properties;

        ProvidedServiceElementDescriptor(IConfigurationElement element) {
            super(element, "providedService"); //$NON-NLS-1$
        }

        @Override
        protected void processChild(IConfigurationElement child) {
            if (child.getName().equalsIgnoreCase("properties")) { //$NON-NLS-1$
                properties = new PropertiesElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // The interface is the one attribute a providedService must have, since lookups by
            // interface compare on it.
            checkAttributeIsSet(getInterfaceAttribute(), "interface"); //$NON-NLS-1$
        }

        public String getInterfaceAttribute() {
            return getAttribute("interface"); //$NON-NLS-1$
        }

        public Class<?> getInterfaceClass() throws ClassNotFoundException {
            return loadClass(getInterfaceAttribute());
        }

        /** The service's properties; without a properties child, an empty set the service can add to. */
        public synchronized IPropertiesElementDescriptor getPropertiesElementDescriptor() {
            // Synchronized, so concurrent first readers share one empty set and properties added
            // to it are not lost.
            if (properties == null) {
                properties = new SimplePropertiesElementDescriptor();
            }
            return properties;
        }

        public String getUriAliasAttribute() {
            String alias = getAttribute("uriAlias"); //$NON-NLS-1$
            // Drops one leading slash and treats empty as absent: "/files" gives "files", "/"
            // gives null, and "//x" gives "/x".
            if (alias != null && alias.startsWith("/")) { //$NON-NLS-1$
                alias = alias.substring(1);
            }
            return alias == null || alias.length() == 0 ? null : alias;
        }

        public String getWrapperFactoryClassAttribute() {
            return getAttribute("wrapperFactory"); //$NON-NLS-1$
        }

        public IServiceProviderWrapperFactory getWrapperFactory() throws CoreException {
            // No wrapperFactory attribute means no factory, and nothing is created.
            if (getWrapperFactoryClassAttribute() == null) {
                return null;
            }
            // The cast throws ClassCastException when the created object is not an
            // IServiceProviderWrapperFactory.
            return (IServiceProviderWrapperFactory) createInstance("wrapperFactory"); //$NON-NLS-1$
        }
    }

    /** A properties child: property children with name and value. */
    private static class PropertiesElementDescriptor extends SimplePropertiesElementDescriptor {
        PropertiesElementDescriptor(IConfigurationElement element) {
            // Only children named property are read; each name and value is copied now, and a
            // missing attribute stays null.
            for (IConfigurationElement child : element.getChildren("property")) { //$NON-NLS-1$
                final String name = child.getAttribute("name"); //$NON-NLS-1$
                final String value = child.getAttribute("value"); //$NON-NLS-1$
                add(new IPropertyElementDescriptor() {
                    public String getNameAttribute() {
                        return name;
                    }

                    public String getValueAttribute() {
                        return value;
                    }
                });
            }
        }
    }

    /** A configurationProperties child: the properties and the validator class. */
    static class ConfigurationPropertiesElementDescriptor implements IConfigurationPropertiesElementDescriptor {
        /**
         * Kept so the validator attribute is read, and the validator created, only when asked for.
         */
        private final IConfigurationElement element;
        /**
         * Filled once in the constructor from the configurationProperty children and returned as
         * this same list.
         */
        private final List<IConfigurationPropertyElementDescriptor> properties = new ArrayList<IConfigurationPropertyElementDescriptor>();

        ConfigurationPropertiesElementDescriptor(IConfigurationElement element) {
            this.element = element;
            for (IConfigurationElement child : element.getChildren("configurationProperty")) { //$NON-NLS-1$
                properties.add(new ConfigurationPropertyElementDescriptor(child));
            }
        }

        public List<IConfigurationPropertyElementDescriptor> getConfigurationPropertyElementDescriptors() {
            return properties;
        }

        public String getValidatorClassAttribute() {
            return element.getAttribute("validatorClass"); //$NON-NLS-1$
        }

        public IConfigurationPropertyValidator createValidatorInstance() throws TeamServiceRegistryException {
            // No validatorClass attribute means no validator, so null rather than an exception.
            if (getValidatorClassAttribute() == null) {
                return null;
            }
            try {
                return (IConfigurationPropertyValidator) element.createExecutableExtension("validatorClass"); //$NON-NLS-1$
            } catch (CoreException e) {
                throw new TeamServiceRegistryException(e);
            } catch (ClassCastException e) {
                throw new TeamServiceRegistryException(e);
            }
        }
    }

    /** A configurationProperty element. */
    private static class ConfigurationPropertyElementDescriptor implements IConfigurationPropertyElementDescriptor {
        /**
         * Every getter reads its attribute live from this element; nothing is copied.
         */
        private final IConfigurationElement element;

        ConfigurationPropertyElementDescriptor(IConfigurationElement element) {
            this.element = element;
        }

        public String getNameAttribute() {
            return element.getAttribute("name"); //$NON-NLS-1$
        }

        public String getTypeAttribute() {
            return element.getAttribute("type"); //$NON-NLS-1$
        }

        public String getDefaultAttribute() {
            return element.getAttribute("default"); //$NON-NLS-1$
        }

        public String getRequiredAttribute() {
            return element.getAttribute("required"); //$NON-NLS-1$
        }

        public String getDescriptionAttribute() {
            return element.getAttribute("description"); //$NON-NLS-1$
        }

        public String getDisplayableNameAttribute() {
            return element.getAttribute("displayableName"); //$NON-NLS-1$
        }

        public String getAccessPolicyAttribute() {
            return element.getAttribute("accessPolicy"); //$NON-NLS-1$
        }

        public String getUpdatePolicyAttribute() {
            return element.getAttribute("updatePolicy"); //$NON-NLS-1$
        }

        /** OPEN when the element sets none. */
        public AccessPolicy getAccessPolicy() {
            String value = getAccessPolicyAttribute();
            // Trimmed and upper-cased, so " restricted " gives RESTRICTED; unknown text makes
            // valueOf throw IllegalArgumentException.
            return value == null || value.trim().length() == 0 ? AccessPolicy.OPEN : AccessPolicy.valueOf(value.trim().toUpperCase());
        }

        /** NO_RESTART_REQUIRED when the element sets none. */
        public UpdatePolicy getUpdatePolicy() {
            String value = getUpdatePolicyAttribute();
            // Blank counts as unset here too; "service_restart_required" gives
            // SERVICE_RESTART_REQUIRED, and unknown text throws IllegalArgumentException.
            return value == null || value.trim().length() == 0 ? UpdatePolicy.NO_RESTART_REQUIRED : UpdatePolicy.valueOf(value.trim().toUpperCase());
        }

        public IConfigurationElement getServiceProviderElement() {
            Object parent = element.getParent();
            // Walks up configuration element parents, from configurationProperty through
            // configurationProperties and prerequisites to serviceProvider; once a parent is no
            // configuration element the walk ends with null, so prerequisites under an element of
            // another name find no provider.
            while (parent instanceof IConfigurationElement) {
                IConfigurationElement e = (IConfigurationElement) parent;
                // Exact, case-sensitive comparison, unlike the equalsIgnoreCase used when children
                // were sorted.
                if (ELEMENT.equals(e.getName())) {
                    return e;
                }
                parent = e.getParent();
            }
            return null;
        }

        public String getImplementationClassName() {
            IConfigurationElement provider = getServiceProviderElement();
            // Null when no enclosing serviceProvider is found.
            return provider == null ? null : provider.getAttribute("implementationClass"); //$NON-NLS-1$
        }

        /** The name prefixed with the component id, unless it already starts with it. */
        public String getQualifiedName() {
            String name = getNameAttribute();
            IConfigurationElement provider = getServiceProviderElement();
            String componentId = provider == null ? null : provider.getAttribute("componentId"); //$NON-NLS-1$
            // With componentId "net.svc", name "timeout" gives "net.svc.timeout" while
            // "net.svc.timeout" stays as is; without a provider or component id the bare name is
            // returned.
            if (componentId == null || name.startsWith(componentId)) {
                return name;
            }
            return componentId + '.' + name;
        }
    }
}
