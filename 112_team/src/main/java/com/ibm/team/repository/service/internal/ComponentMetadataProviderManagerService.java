/*
 * Keeps the server's table of component model packages and the metadata provider for each, and
 * answers mapping, schema, mediator and version questions from them. The package and provider maps
 * are built lazily under the instance lock on the first lookup. A component registry listener
 * keeps them current as components come and go, and each change rebuilds the package descriptions.
 * The table maps from EClass to ItemTableMap are built separately on first use from each
 * provider's schema map, with a special entry for Contributor. activate must run before any
 * table-map lookup, and deactivate clears the lazy state so the next use rebuilds it.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.IServiceElementDescriptor;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.GenericDocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.IRepositoryInitializer;
import com.ibm.team.repository.service.internal.verticalRegistry.InternalComponentMetadataProviderFactoryRegistry;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * This maintains a list of EPackages supported in the system in lieu of the
 * functionality provided by org.eclipse.emf.ecore.impl.EPackageRegistryImpl.
 * This is done so that the owner of a package can specify methods for accessing
 * that package. The EPackage provides an API mechanism for reflective access of
 * package elements, but to support persistence and SPI the mediator for the
 * package should be used because it has APIs for direct access to data which
 * are not exposed in the reflective API.
 */
public class ComponentMetadataProviderManagerService extends AbstractService implements IComponentMetadataProviderManagerService, IMappingService, IComponentService {
    
    /** Maps model URIs to ComponentMetadataProviders */
    private Map<String, IComponentMetadataProvider> urisToCMPs;

    /** Caches the retrieval of classes to table mappings */
    private Map<EClass, ItemTableMap> classesToTableMaps;
    /**
     * Set once the table maps have been built by ensureInitialized. deactivate resets it to false
     * so the maps are built again after the next activation.
     */
    private boolean initialized;
    
    /** Maps namespace URIs to packages */
    private Map<String, EPackage> urisToPackages;
    
    /** All model packages */
    private PackageDescription[] packageDescriptions;
    
    /** The registry of extension point contributions */
    private final InternalComponentMetadataProviderFactoryRegistry registry = new InternalComponentMetadataProviderFactoryRegistry();
    
    /** Listens for changes in the component registry */
    private ExtensionRegistryReaderListener<IComponentElementDescriptor> componentRegistryListener;
    /**
     * Computed on first request and published with compareAndSet, so every caller shares one
     * instance per activation. deactivate sets it back to null.
     */
    private final AtomicReference<MediatorDependencies> dependencies = new AtomicReference<MediatorDependencies>();
    /**
     * Created on first request while holding the instance lock, and shared until deactivate clears
     * it.
     */
    private GenericDocumentMediatorService genericDocumentMediator;

    /**
     * The capacity of 255 only presizes the table cache, which ensureInitialized fills later.
     * Package and provider maps are not built here; the first lookup builds them.
     */
    protected void activate() {
        this.classesToTableMaps = new HashMap<EClass, ItemTableMap>(255);
        // Starts the reader for override provider factories that createComponentMetadataProvider
        // consults.
        this.registry.start();
        
        // The listener forwards component additions and removals to the add and remove handlers
        // below.
        this.componentRegistryListener = createComponentRegistryListener();
        ComponentRegistry.INSTANCE.addListener(this.componentRegistryListener);
    }

    protected void deactivate() {
        // The listener is removed before the maps are cleared.
        ComponentRegistry.INSTANCE.removeListener(this.componentRegistryListener);
        this.registry.stop();

        // With urisToCMPs null, the next call to ensureComponentsInitialized rebuilds both maps
        // and the package descriptions. urisToPackages and packageDescriptions are left as they
        // are until that rebuild replaces them.
        this.urisToCMPs = null;
        this.classesToTableMaps = null;

        this.genericDocumentMediator = null;
        
        this.initialized = false;
        
        dependencies.set(null);
    }

    /**
     * Uses check-then-compute without a lock. Two threads may both build a MediatorDependencies,
     * but compareAndSet keeps only the first one stored, and returning dependencies.get() instead
     * of the local value makes every caller get that same instance.
     */
    public MediatorDependencies getMediatorDependencies() throws InternalRepositoryException {
        MediatorDependencies elements = dependencies.get();
        if (elements != null)
            return elements;

        // Compute the dependencies
        Schema repoSchema = getSchema("com.ibm.team.repository"); //$NON-NLS-1$
        RepositoryQueryRewriter rewriter = new RepositoryQueryRewriter(repoSchema);
        ITimeService timeService = getService(ITimeService.class);
        elements = new MediatorDependencies(getDbProvider(), rewriter, timeService);
        // A concurrent caller may already have stored a value, in which case this local instance
        // is discarded.
        dependencies.compareAndSet(null, elements);

        // Return the effective value
        return dependencies.get();
    }

    public RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException {
        // Goes through the shared dependencies, so the rewriter is the one built for the first
        // mediator dependency request.
        MediatorDependencies depenencies = getMediatorDependencies();
        return depenencies.getQueryRewriter();
    }

    /** @see IComponentMetadataProviderManagerService#getInitializer */
    public IRepositoryInitializer getInitializer(String packageNsUri) {
        // The provider map must be built before any lookup. The same applies to every getter below
        // that calls this.
        ensureComponentsInitialized();
        
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null)
            return null;
        else {
            // Returns whatever initializer the provider supplies. A package with no provider gives
            // null rather than an exception.
            return vmp.getInitializer();
        }
    }
    
    /** @see IComponentMetadataProviderManagerService */
    public String getJavaURI(String packageNsUri) {
        ensureComponentsInitialized();
        
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        // For a package without a provider, null is returned.
        if (vmp == null)
            return null;
        return vmp.getJavaURI();
    }
    
    /** @see IComponentMetadataProviderManagerService#getMediatorService */
    public IMediatorService getMediatorService(EClass classifier) {
        // The provider lookup below also initializes, but the check comes first so that the error
        // path sees built maps.
        ensureComponentsInitialized();
        
        // Only item types are guaranteed to have mappings.
        boolean valid = RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(classifier);
        if (!valid) {
            String message = createIllegalSuperTypeErrorMessage(classifier);
            throw new IllegalArgumentException(message);
        }
        IComponentMetadataProvider provider = null;
        IMediatorService result = null;
        // Any Throwable raised while loading the provider or its mediator is logged and swallowed,
        // so callers receive null both on failure and when the package has no provider.
        try {
            provider = getProviderFor(classifier);
            if (provider != null)
                result = provider.getMediatorService(classifier);
        } catch (Throwable e) {
            String errorMsg = NLS.bind(Messages.getServerString("ComponentMetadataProviderManagerService.FailedToLoadMediator"), classifier, new Object[0]); //$NON-NLS-1$
            getLog().error(errorMsg, e);
        }
        return result;
    }
    
    public GenericDocumentMediatorService getGenericMediatorService() throws InternalRepositoryException {
        // Uses the same monitor as ensureComponentsInitialized and ensureInitialized, so the
        // mediator is built once per activation even with concurrent callers.
        synchronized (this) {
            if (genericDocumentMediator == null) {
                // This may compute the shared mediator dependencies as a side effect.
                RepositoryQueryRewriter rewriter = getQueryRewriter();
                genericDocumentMediator = new GenericDocumentMediatorService(getDbProvider(), rewriter);
            }
            return genericDocumentMediator;
        }
    }
    
    /** @see IComponentMetadataProviderManagerService#getProviderFor */
    public IComponentMetadataProvider getProviderFor(EClass classifier) {
        ensureComponentsInitialized();
        
        // The provider is found through the namespace URI of the classifier's own package. A
        // classifier from an unregistered package therefore yields null.
        return getProviderForPackage(classifier.getEPackage().getNsURI());
    }
    
    /** @see IComponentMetadataProviderManagerService#isValidComponent */
    public boolean isValidComponent(String componentId) {
        // Reads the component registry directly and does not need the package maps to be built.
        boolean isComponent = ComponentRegistry.INSTANCE.isComponent(componentId);
        return isComponent;
    }
    
    /** @see IComponentMetadataProviderManagerService#getProviderForPackage */
    public IComponentMetadataProvider getProviderForPackage(String packageNsUri) {
        ensureComponentsInitialized();
        
        // urisToCMPs is keyed by the model URI attribute from each component descriptor, so the
        // argument must match that attribute exactly. Unknown URIs give null.
        return this.urisToCMPs.get(packageNsUri);
    }

    /** @see IMappingService#getSchema */
    public Schema getSchema(String packageNsUri) throws MappingException {
        ensureComponentsInitialized();
        
        // A URI with no registered provider gives null instead of a MappingException.
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null) {
            return null;
        }
        return vmp.getSchemaMap().getSchema();
    }
    /** @see IMappingService#getSchemaForCustomTables */
    public Schema getSchemaForCustomTables(String packageNsUri) throws MappingException {
        ensureComponentsInitialized();

        // Same lookup as getSchema, but reads the provider's separate schema map for custom
        // tables.
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null) {
            return null;
        }
        return vmp.getSchemaMapForCustomTables().getSchema();
        }
    
    public String[] getObsoleteCustomTableNames(String packageNsUri) {
        ensureComponentsInitialized();

        // Returns an empty array rather than null when no provider is registered, so callers can
        // iterate the result without a null check.
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null) {
            return new String[0];
        } else {
            return vmp.getObsoleteCustomTableNames();
        }
    }
    
    public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) {
    	// The persistent mapping service is fetched again on every call instead of being cached in
    	// a field.
    	return getPersistentMappingService().getGenerationContext(logicalSchemaName, packageUri);
    }

    public IDbProvider getDbProvider() {
    	return getPersistentMappingService().getDbProvider();
    }

    private IPersistentMappingService getPersistentMappingService() {
        
        // Each call asks the service framework for the current IPersistentMappingService.
        return getService(IPersistentMappingService.class);
    
    }



    /** Creates an appropriate error message */
    private String createIllegalSuperTypeErrorMessage(EClass classifier) {
        String name = classifier.getName();
        // The pattern has one placeholder, filled with the class name. For example, a classifier
        // named Foo gives "EClass Foo does not have super type Item. ...".
        String errorMsg = "EClass {0} does not have super type Item. "; //$NON-NLS-1$
        errorMsg += "Cannot provide metadata for non-Item classes."; //$NON-NLS-1$
        errorMsg = NLS.bind(errorMsg, name, new Object[0]);
        return errorMsg;
    }
    
    /** Ensures that all component packages are stored in internal maps */
    private void ensureComponentsInitialized() {
        // urisToCMPs doubles as the initialized flag. initComponentPackages assigns it before
        // adding any package, so nested calls made while holding the lock return at once instead
        // of recursing.
        synchronized (this) {
            if (this.urisToCMPs != null)
                return;
            initComponentPackages();
        }
    }

    /** Adds package info supplied by the extension point */
    private void addPackagesFromComponentRegistry() {
        // Each descriptor is processed separately, so one component whose package is missing does
        // not stop the others from being added.
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        for (IComponentElementDescriptor descriptor : descriptors) {
            addPackagesFromComponentRegistryDescriptor(descriptor);
        }
    }
    
    /**
     * Creates a listener that forwards additions and removals in the component
     * registry to this service.
     * 
     * @return the listener
     */
    private ExtensionRegistryReaderListener<IComponentElementDescriptor> createComponentRegistryListener() {
        // The anonymous listener only forwards calls; the configuration element is ignored and the
        // descriptor carries all the needed data.
        return new BasicExtensionRegistryReaderListener<IComponentElementDescriptor>() {
            public void handleExtensionAdded(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
                handleComponentRegistryExtensionAdded(descriptor);
            }

            public void handleExtensionRemoved(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
                handleComponentRegistryExtensionRemoved(descriptor);
            }
        };
    }

    /** Adds package info supplied by the component registry */
    private void addPackagesFromComponentRegistryDescriptor(IComponentElementDescriptor descriptor) {
        // A descriptor without a model element contributes nothing here.
        IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
        if (modelElementDescriptor == null) {
            // Each contributor must provide a model
            return;
        }
        String modelUri = modelElementDescriptor.getUriAttribute();
        
        // Both maps are updated under the instance lock so that lookups guarded by the same
        // monitor do not see them half-filled.
        synchronized (this) {

            // First get package for the given URI
            EPackage nextPackage = addPackage(modelUri);
            if (nextPackage == null)
                return;
            
            // Add package to the namespace map
            String nameSpaceUri = nextPackage.getNsURI();
            // urisToPackages is keyed by the package's own namespace URI, while urisToCMPs below
            // is keyed by the descriptor's model URI.
            this.urisToPackages.put(nameSpaceUri, nextPackage);
            
            // Create a component metadata provider using the given model URI
            IComponentMetadataProvider cmp = createComponentMetadataProvider(modelUri);
            // If provider creation failed, the package stays in urisToPackages with no provider.
            // Its description is then built without a Java URI.
            if (cmp == null)
                return;
            this.urisToCMPs.put(modelUri, cmp);
            
        }
    }
        
    /**
     * Returns the model version registered in the component registry for the
     * namespace URI of the given package.
     */
    public String getModelVersion(EPackage pkg) {
        // A null package is rejected explicitly. The version is looked up in the component
        // registry by the package's namespace URI.
        if (pkg == null)
            throw new IllegalArgumentException("pkg must not be null"); //$NON-NLS-1$
        String modelUri = pkg.getNsURI();
        return ComponentRegistry.INSTANCE.getModelVersion(modelUri);
    }

    /**
     * Create a component metadata provider for the given model URI.
     * 
     * @param modelURI the model URI of the package
     * 
     * @return the metadata provider, null if it could not be loaded
     */
    private IComponentMetadataProvider createComponentMetadataProvider(String modelURI) {
        IComponentMetadataProviderFactoryService factory = null;
        IComponentMetadataProvider provider = null;
        try {
            // An override factory registered for this model URI takes precedence. Otherwise the
            // default ORM provider is built, with this service passed for both of its service
            // arguments.
            factory = this.registry.getOverrideProviderFactory(modelURI);
            if (factory == null) {
                provider = new ComponentORMProvider(this, this, modelURI);
            } else {
                provider = factory.createProvider(modelURI);
            }
        } catch (TeamServiceRegistryException exception) {
            String message = NLS.bind(Messages.getServerString("ComponentMetadataProviderManagerService.FailedToLoadMetadataProvider"), modelURI, new Object[0]); //$NON-NLS-1$
            getLog().error(message, exception);
        }
        return provider;
    }
    
    /** @see IMappingService */
    public String getColumnDbNameForPath(IItemType itemType, EStructuralFeature... features) {
        // Resolves the path with getMapForPath and insists it ends on a single column.
        AbstractORMap map = getMapForPath(itemType, features);
        final List<ColumnMap> colMaps = map.getColumnMaps();
        // A path whose final map has zero columns, or more than one, raises IllegalStateException.
        // For example, a feature mapped to two columns cannot be given a single name.
        if (colMaps.size() != 1)
            throw new IllegalStateException(NLS.bind("Only expected one column map from {0}", map.toString(), new Object[0])); //$NON-NLS-1$
        return colMaps.get(0).getDbName();
    }

    /** @see IMappingService */
    public AbstractORMap getMapForPath(IItemType itemType, EStructuralFeature... features) {
        // Starts at the item's table map and steps one feature map per argument, in order. With no
        // features the table map itself is returned. For example, passing (type, a, b) gives
        // tableMap.getFeatureMap(a).getFeatureMap(b).
        AbstractORMap map = getTableMapFor(itemType);
        for (EStructuralFeature feature : features) {
            map = map.getFeatureMap(feature);
        }
        return map;
    }

    /** @see IMappingService#getTableMapFor(IItemType) */
    public ItemTableMap getTableMapFor(IItemType itemType) {
        if (itemType == null)
            throw new IllegalArgumentException("Item type should not be null"); //$NON-NLS-1$
        // The IItemType is cast to the model Type so that ItemUtil can resolve its EClass. A type
        // with no EClass is reported as unknown through IllegalStateException.
        EClass eClass = ItemUtil.getTypeEClass((Type) itemType);
        if (eClass == null)
            throw new IllegalStateException(NLS.bind("Unknown itemType: {0}", itemType, new Object[0])); //$NON-NLS-1$
        return getTableMapForEClass(eClass);
    }

    /** @see IMappingService#getTableMapForEClass */
    public ItemTableMap getTableMapForEClass(EClass itemClass) {
        // Builds the table maps on first use. Classes that were never registered give null.
        ensureInitialized();
        return this.classesToTableMaps.get(itemClass);
    }

    /**
     * @see IMappingService#sharesTable
     */
    public boolean sharesTable(IItemType typeA, IItemType typeB) {
        // Compares the maps by identity. A subclass is registered with its root's table map, so a
        // subclass and its root type compare as sharing a table.
        if (getTableMapFor(typeA) == getTableMapFor(typeB))
            return true;
        else
            return false;
    }

    private void registerMap(EClass eClass, ItemTableMap tableMap) {
        // A later registration for the same EClass replaces the earlier one. The Contributor entry
        // in ensureInitialized relies on this.
        this.classesToTableMaps.put(eClass, tableMap);
    }

    /**
     * Builds the class to table map on first use.
     */
    private synchronized void ensureInitialized() {
        // The flag is set before building starts, so a nested call during the build returns at
        // once. A package whose mapping failed is not retried until deactivate resets the flag.
        if (this.initialized)
            return;
        this.initialized = true;
        // This call also ensures the package and provider maps are built.
        Collection<EPackage> packages = getComponentPackages();
        for (EPackage ePackage : packages) {
        
            // Get metadata provider for the package
            try {
                IComponentMetadataProvider provider = getProviderForPackage(ePackage.getNsURI());
                if (provider == null)
                    continue;
                SchemaMap schemaMap = provider.getSchemaMap();
                // Every root class and every subclass contributing to that root are all registered
                // against the root's table map, because subclass data lives in the root's table.
                for (ItemTableMap itemMap : schemaMap.getRoots()) {
                    registerMap(itemMap.getItemClass(), itemMap);
                    for (SubclassContributionMap subclassMap : itemMap.getSubclassContributions()) {
                        registerMap(subclassMap.getSubClass(), itemMap);
                    }
                }
            } catch (MappingException e) {
                String errorMsg = "Failed to generate data mapping for package URI {0}"; //$NON-NLS-1$
                errorMsg = NLS.bind(errorMsg, ePackage.getNsURI(), new Object[0]);
                getLog().error(errorMsg, e);
            }
        
       }
        
       // For the Contributor, we must also provide a little hack so that we can add a denormalized table
       // and have the mappings work out
        try {
            // Builds a separate ORM provider over the core repository package that maps only the
            // Contributor class. Its table map replaces whatever the loop above registered for
            // Contributor.
            registerMap(RepositoryPackage.eINSTANCE.getContributor(), new ComponentORMProvider(this, this, RepositoryPackage.eINSTANCE) {
                @Override
                protected void mapItemType(EClass itemClass) throws MappingException {
                    // Every item class other than Contributor is skipped, so this provider's
                    // schema holds only the Contributor table.
                    if(itemClass != RepositoryPackage.eINSTANCE.getContributor())
                        return;
                    super.mapItemType(itemClass);
                }

                @Override
                protected boolean shouldMapFeature(EStructuralFeature feature) {
                    // These five Contributor features are always mapped. Any other feature falls
                    // back to the default decision.
                    if (feature == RepositoryPackage.eINSTANCE.getContributor_EmailAddress()
                            || feature == RepositoryPackage.eINSTANCE.getContributor_UserId()
                            || feature == RepositoryPackage.eINSTANCE.getContributor_Name()
                            || feature == RepositoryPackage.eINSTANCE.getContributor_Details()
                            || feature == RepositoryPackage.eINSTANCE.getContributor_Archived())
                        return true;
                    else
                        return super.shouldMapFeature(feature);
                }
    
                @Override
                protected Table createNewTable(String baseName) {
                    try {
                        // The new table is added to this provider's own schema. Its database name
                        // is taken from the view in the core repository provider's schema whose
                        // logical name equals baseName, so the table maps onto that view's
                        // database name.
                        Table table = RdbFactory.eINSTANCE.createTable();
                        getSchemaMap().getSchema().getTables().add(table);
                        // Reads urisToCMPs directly. The package maps are already built at this
                        // point because getComponentPackages ran earlier in ensureInitialized.
                        IComponentMetadataProvider provider = urisToCMPs.get("com.ibm.team.repository"); //$NON-NLS-1$
                        View contributorView = null;
                        for(View v: provider.getSchemaMap().getSchema().getViews()){
                            if(v.getLogicalName().equals(baseName)){
                                contributorView=v;
                                break;
                            }
                        }
                        String uniqueName= contributorView.getDbName();
                        table.setLogicalName(baseName);
                        table.setDbName(uniqueName);
                        return table;
                    } catch (MappingException e) {
                        // createNewTable cannot throw the checked MappingException, so the
                        // exception is wrapped in an unchecked one.
                        throw new IllegalStateException(e);
                    }
                }
            }.getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getContributor()));
        } catch (MappingException e) {
            String errorMsg = "Failed to generate data mapping for package URI {0}"; //$NON-NLS-1$
            errorMsg = NLS.bind(errorMsg, "com.ibm.team.repository", new Object[0]); //$NON-NLS-1$
            getLog().error(errorMsg, e);
        }

    }

    /** @see IComponentMetadataProviderManagerService#getComponentPackages */
    public Collection<EPackage> getComponentPackages() {
        ensureComponentsInitialized();
        // The values are copied into a new list, so callers can change the result without touching
        // the internal map.
        Collection<EPackage> values = urisToPackages.values();
        int size = values.size();
        Collection<EPackage> result = new ArrayList<EPackage>(size);
        result.addAll(values);
        return result;
    }

    /** @see IComponentMetadataProviderManagerService#getPackage */
    public EPackage getPackage(String modelUri) {
        ensureComponentsInitialized();
        return this.urisToPackages.get(modelUri);
    }

    /** @see IComponentMetadataProviderManagerService#listPackageDescriptions */
    public PackageDescription[] listPackageDescriptions() {
        // Passing null skips version comparison, so every description is returned as a plain copy.
        return listPackageDescriptionsForClient(null);
    }

    public PackageDescription[] listPackageDescriptionsForClient(Map<String, String> configVersions) {
        ensureComponentsInitialized();
        
        // The result array has the same length and order as the cached descriptions.
        PackageDescription[] clientDescriptions = new PackageDescription[packageDescriptions.length];
        // handle client configuration versions that differ from the server versions
        if(configVersions != null && !configVersionsMatchServer(configVersions)) {
            for (int i = 0; i < packageDescriptions.length; i++) {
                clientDescriptions[i] = getEvolvedDescription(packageDescriptions[i], configVersions);
            }
            return clientDescriptions;
        }
        // handle common case of default configVersions set or client versions that match server
        for (int i = 0; i < this.packageDescriptions.length; i++) {
            // force copy of our semi-static list to prevent from being modified
            // persistent models are built in such a way that they must be live models so it is
            // not permissible to share a model between a client and server.
            clientDescriptions[i] = (PackageDescription) EcoreUtil.copy(this.packageDescriptions[i]);
        }
        return clientDescriptions;
    }

    /**
     * Only components known to both sides are compared; client keys the server lacks are ignored.
     * For example, client {x=1, y=3} against server {x=1} matches, and client {x=2} against server
     * {x=1} does not. An empty client map always matches.
     */
    private boolean configVersionsMatchServer(Map<String, String> configVersions) {
        Map<String, String> serverVersionsMap = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurationsVersionMap();
        Iterator<Map.Entry<String, String>> iter = configVersions.entrySet().iterator();
        Map.Entry<String, String> versionEntry;
        String serverVersion;
        while (iter.hasNext()) {
            versionEntry = iter.next();
            serverVersion = serverVersionsMap.get(versionEntry.getKey());
            if(serverVersion != null) {
                if(!serverVersion.equals(versionEntry.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Always returns a copy. The version changes only when the package's component has a
     * configuration attribute and both client and server versions exist and differ.
     */
    private PackageDescription getEvolvedDescription(PackageDescription packageDescription, Map<String, String> configVersions) {
        PackageDescription evolved = (PackageDescription) EcoreUtil.copy(packageDescription);
        String modelUri = packageDescription.getNsURI();
        // Finds the component that declared this model URI in order to learn its configuration id.
        IComponentElementDescriptor componentDescriptor = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelUri);
        String componentId = componentDescriptor.getComponentConfigurationAttribute();
        if(componentId == null) {
            return evolved;
        }
        String serverVersion = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurationsVersionMap().get(componentId);
        String clientVersion = configVersions.get(componentId);
        // If either version is missing, the copy keeps the server's model version.
        if(serverVersion != null && clientVersion != null) {
            if(clientVersion.equals(serverVersion)) {
                return evolved;
            }
            // The client's component version is translated into a model version through the model
            // descriptor. For example, with server 3 and client 2, the version becomes the model
            // version listed for component version 2.
            String clientModel = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelUri).getModelElementDescriptor().getModelVersionForComponentVersion(clientVersion);
            evolved.setVersion(clientModel);
            return evolved;
        }
        return evolved;
        
    }

    /** Caches information about registered EPackages and metadata providers */
    private void initComponentPackages() {
        // Both maps are assigned before any package is added. Nested calls to
        // ensureComponentsInitialized, such as getProviderForPackage from createPackageDescriptor,
        // see a non-null urisToCMPs and return instead of recursing.
        this.urisToCMPs = new HashMap<String, IComponentMetadataProvider>(211);
        this.urisToPackages = new HashMap<String, EPackage>(16);
        // Packages must be added before the descriptions are built, because
        // initPackageDescriptions reads them back through getComponentPackages.
        addPackagesFromComponentRegistry();
        initPackageDescriptions();
    }

    /**
     * Handles the listener triggered when a component is added.
     * 
     * @param descriptor
     *            the descriptor of the added component.
     */
    private void handleComponentRegistryExtensionAdded(IComponentElementDescriptor descriptor) {
        // The whole description array is rebuilt, not patched, so it always matches the current
        // package set.
        addPackagesFromComponentRegistryDescriptor(descriptor);
        initPackageDescriptions();
    }
    
    /**
     * Handles the listener triggered when a component is removed.
     * 
     * @param descriptor
     *            the descriptor of the removed component.
     */
    private void handleComponentRegistryExtensionRemoved(IComponentElementDescriptor descriptor) {
        // The descriptions are rebuilt only when the removal reports success.
        boolean removed = removePackagesFromComponentRegistryDescriptor(descriptor);
        if (!removed)
            return;
        initPackageDescriptions();
    }

    /** Removes package info supplied by the component registry */
    private boolean removePackagesFromComponentRegistryDescriptor(IComponentElementDescriptor descriptor) {
        IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
        if (modelElementDescriptor == null) {
            // Each contributor must provide a model
            return false;
        }
        String modelUri = modelElementDescriptor.getUriAttribute();
        
        synchronized (this) {

            if (this.urisToCMPs == null)
                return false;

            // First get package for the given URI
            EPackage nextPackage = removePackage(modelUri);
            if (nextPackage == null)
                return true;
            
            // Remove package from the namespace map
            String nameSpaceUri = nextPackage.getNsURI();
            // Removal uses the package's namespace URI for the package map and the model URI for
            // the provider map, matching the keys used when the component was added.
            Object value = this.urisToPackages.remove(nameSpaceUri);

            if (value == null)
                return false;
            
            // Remove the component metadata provider for the given model URI
            
            value = this.urisToCMPs.remove(modelUri);
            if (value == null)
                return false;
            
        }
        return true;
    }

    /**
     * Replaces the array with one entry per package, in the iteration order of
     * getComponentPackages. With no packages the array is empty, and listPackageDescriptions then
     * returns an empty array.
     */
    private void initPackageDescriptions() {
        Collection<EPackage> extensionPackages = getComponentPackages();
        int size = extensionPackages.size();
        this.packageDescriptions = new PackageDescription[size];
        Iterator<EPackage> iterator = extensionPackages.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            EPackage ePackage = iterator.next();
            this.packageDescriptions[i] = createPackageDescriptor(ePackage);
            i++;
        }
    }

    /**
     * Looks up the package with the given namespace URI in the
     * EPackage registry. The package must already be registered there;
     * otherwise an error is logged.
     * 
     * @param nsURI
     *            the namespace URI
     * @return the registered package, or null if it is not registered
     */
    private EPackage addPackage(String nsURI) {
        // The Ecore bundle is checked first so that its registered packages can be found.
        checkAndFixEcorePlugin();
        // Packages are required to be pre-registered
        boolean valid = EPackage.Registry.INSTANCE.containsKey(nsURI);
        if (!valid) {
            String message = createComponentPackageIsNotPreRegisteredErrorMessage(nsURI);
            getLog().error(message);
            return null;
        }
        return EPackage.Registry.INSTANCE.getEPackage(nsURI);
    }

    /**
     * If the EMF Ecore bundle is resolved but not started, the
     * org.eclipse.emf.ecore.plugin.EcorePlugin.doNotLoadResourcesPlugin
     * system property is not set and org.eclipse.core.resources is resolved,
     * starting or active, this method sets the system property to true and
     * starts the Ecore bundle.
     */
    private void checkAndFixEcorePlugin() {
        // Only a bundle left in the RESOLVED state triggers the fix; an active bundle is left
        // alone.
        Bundle ecoreBundle = Platform.getBundle("org.eclipse.emf.ecore"); //$NON-NLS-1$
        
        if (ecoreBundle.getState() == Bundle.RESOLVED) {
            String propertyName = "org.eclipse.emf.ecore.plugin.EcorePlugin.doNotLoadResourcesPlugin"; //$NON-NLS-1$
            // Once the property has been set, later calls skip this block, so the fix is attempted
            // at most once while the property stays set.
            if (System.getProperty(propertyName) == null) {
                Bundle resourcesBundle = Platform.getBundle("org.eclipse.core.resources"); //$NON-NLS-1$
                boolean isResourceBundlePresent = resourcesBundle != null &&
                                                  (resourcesBundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0;
                if (isResourceBundlePresent) {
                    System.setProperty(propertyName, "true"); //$NON-NLS-1$
                    try {
                        // A failed start is logged and not rethrown. The package lookup then goes
                        // ahead and may log its own error.
                        ecoreBundle.start();
                    } catch (BundleException e) {
                        getLog().error(MessageFormat.format("The EMF Ecore plugin was resolved, and setting the \"{0}\" to true did not fix the problem", propertyName), e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /** Creates an error message */
    private String createComponentPackageIsNotPreRegisteredErrorMessage(
            String nameSpaceUri) {
        String pattern = "Component package is not pre-registered in package registry.  Check that a \"generated_package\"  extension exists and is correct.  Package URI: {0}"; //$NON-NLS-1$
        // The pattern has one placeholder, which receives the namespace URI.
        return NLS.bind(pattern, nameSpaceUri, new Object[0]);
    }

    /**
     * Creates a repository package descriptor for the given package
     * 
     * @param aPackage
     *            the EPackage
     * @return the descriptor
     */
    private PackageDescription createPackageDescriptor(EPackage aPackage) {
        PackageDescription packageDescription = RepositoryFactory.eINSTANCE.createPackageDescription();
        String nameSpaceUri = aPackage.getNsURI();
        packageDescription.setNsURI(nameSpaceUri);
        // The version comes from the component registry, not from the package itself.
        String version = getModelVersion(aPackage);
        packageDescription.setVersion(version);
        // Called during initialization; the early return in ensureComponentsInitialized keeps this
        // from recursing. The Java URI is set only when the package has a provider.
        IComponentMetadataProvider provider = getProviderForPackage(nameSpaceUri);
        if (provider != null)
            packageDescription.setJavaURI(provider.getJavaURI());
        return packageDescription;
    }

    private EPackage removePackage(String nsURI) {
        // Only looks the package up and has no side effect on any registry.
        return EPackage.Registry.INSTANCE.getEPackage(nsURI);
    }

    /** @see IComponentMetadataProviderManagerService#getInstalledComponents */
    public String[] getInstalledComponents() {
        // One id per registered component descriptor, in registry order. The initial capacity is
        // only a presize.
        List<String> components = new ArrayList<String>(29);
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        for (IComponentElementDescriptor descriptor : descriptors) {
            components.add(descriptor.getIdAttribute());
        }
        String[] array = new String[components.size()];
        return components.toArray(array);
    }

    /** @see IComponentMetadataProviderManagerService#getServiceURIs */
    public String[] getServiceURIs(String componentId) {
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        // The first descriptor with a matching id wins. An unknown component gives null, while a
        // known component without services gives an empty array.
        for (IComponentElementDescriptor descriptor : descriptors) {
            if (descriptor.getIdAttribute().equals(componentId)) {
                List<IServiceElementDescriptor> services = descriptor.getServiceElementDescriptors();
                List<String> serviceURIs = new ArrayList<String>(services.size());
                for (IServiceElementDescriptor service : services) {
                    String uri = service.getUriAttribute();
                    serviceURIs.add(uri);
                }
                String[] array = new String[serviceURIs.size()];
                return serviceURIs.toArray(array);
            }
        }
        return null;
    }
    
    /** @see IComponentMetadataProviderManagerService#getServiceVersion */
    public String getServiceVersion(String componentId, String serviceURI) {
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        // Returns the version of the first service whose URI matches within the first matching
        // component. It gives null when either the component or the service is not found.
        for (IComponentElementDescriptor descriptor : descriptors) {
            if (descriptor.getIdAttribute().equals(componentId)) {
                List<IServiceElementDescriptor> services = descriptor.getServiceElementDescriptors();
                for (IServiceElementDescriptor service : services) {
                    if (service.getUriAttribute().equals(serviceURI)) {
                        return service.getVersionAttribute();
                    }
                }
            }
        }
        return null;
    }
    
}
