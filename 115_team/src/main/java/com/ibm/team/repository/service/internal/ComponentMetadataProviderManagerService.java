/*
 * Reads component models from the component registry and caches, keyed by URI, their EMF packages
 * and metadata providers. From these it builds the table maps that place repository item classes
 * in database tables and columns. Setup runs lazily in two stages under the instance lock.
 * ensureComponentsInitialized fills urisToCMPs, urisToPackages and packageDescriptions.
 * ensureInitialized then walks each provider's schema map to fill classesToTableMaps and adds a
 * Contributor-only map. After the first use, a registry listener keeps the package maps and
 * descriptions current as component extensions come and go. Component, service URI and service
 * version queries go straight to the component registry.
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
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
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
 * Every lazily built map and the generic mediator are guarded by the monitor of this instance; the
 * mediator dependencies use an atomic reference instead.
 */
public class ComponentMetadataProviderManagerService extends AbstractService implements IComponentMetadataProviderManagerService, IMappingService,
        IComponentService {

    /**
     * Maps URIs to ComponentMetadataProviders.
     */
    private Map<String, IComponentMetadataProvider> urisToCMPs;

    /**
     * Maps EClasses to ItemTableMaps. The key set is all the root Item EClasses in the Schema, plus
     * any subclasses that contribute to a SubclassMap.
     */
    private Map<EClass, ItemTableMap> classesToTableMaps;
    /**
     * Set to true only after classesToTableMaps has been filled. Being volatile lets the unlocked
     * first check in ensureInitialized see a finished map without taking the lock. deactivate
     * resets it to false.
     */
    private volatile boolean initialized;

    /**
     * Maps URIs to packages.
     */
    private Map<String, EPackage> urisToPackages;

    /**
     * Our own copy of the package description.
     */
    private PackageDescription[] packageDescriptions;
    /**
     * The same listener instance is added in activate and removed in deactivate, so removeListener
     * finds it.
     */
    private ExtensionRegistryReaderListener<IComponentElementDescriptor> componentRegistryListener;

    /**
     * Started in activate and stopped in deactivate. createComponentMetadataProvider asks it for
     * an override factory for each model URI.
     */
    private final InternalComponentMetadataProviderFactoryRegistry registry = new InternalComponentMetadataProviderFactoryRegistry();

    /**
     * Holds the single MediatorDependencies built by getMediatorDependencies; it is null before
     * the first call and again after deactivate.
     */
    private final AtomicReference<MediatorDependencies> dependencies = new AtomicReference<MediatorDependencies>();

    /**
     * Built on first request in getGenericMediatorService, under the instance lock.
     */
    private GenericDocumentMediatorService genericDocumentMediator;

    /**
     * Only the table-map cache is created here; urisToCMPs stays null, so the component maps are
     * read on the first query rather than at activation. Until that happens, the listener ignores
     * added extensions.
     */
    @Override
    protected void activate() {
        classesToTableMaps = new HashMap<EClass, ItemTableMap>(255);
        registry.start();
        componentRegistryListener = createComponentRegistryListener();
        ComponentRegistry.INSTANCE.addListener(componentRegistryListener);
    }

    /**
     * The listener is detached first so no extension callback runs against maps that are being
     * cleared. Nulling urisToCMPs and clearing the flag and dependency reference make the next
     * activation rebuild everything lazily.
     */
    @Override
    protected void deactivate() {
        ComponentRegistry.INSTANCE.removeListener(componentRegistryListener);
        registry.stop();
        urisToCMPs = null;
        classesToTableMaps = null;
        genericDocumentMediator = null;
        initialized = false;
        dependencies.set(null);
    }

    /**
     * Lazy setup without a lock. Two racing threads may each build a MediatorDependencies, but
     * only the first one stored is kept. The query rewriter is built from the schemas of the core
     * repository and links packages, so it needs those two providers.
     */
    public MediatorDependencies getMediatorDependencies() throws InternalRepositoryException {
        MediatorDependencies elements = dependencies.get();
        if (elements != null)
            return elements;

        Schema repoSchema = getSchema("com.ibm.team.repository"); //$NON-NLS-1$
        Schema linksSchema = getSchema("com.ibm.team.links"); //$NON-NLS-1$
        RepositoryQueryRewriter rewriter = new RepositoryQueryRewriter(repoSchema, linksSchema);
        ITimeService timeService = getService(ITimeService.class);
        elements = new MediatorDependencies(this, getDbProvider(), rewriter, timeService);

        // Returning the stored value instead of the local one makes every racing caller share the
        // same instance, whichever thread won.
        dependencies.compareAndSet(null, elements);
        return dependencies.get();
    }

    public RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException {
        return getMediatorDependencies().getQueryRewriter();
    }

    /**
     * Returns null when no provider is registered for the URI.
     */
    public IRepositoryInitializer getInitializer(String packageNsUri) {
        ensureComponentsInitialized();
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null)
            return null;
        return vmp.getInitializer();
    }

    /**
     * For a package without a provider, null is returned.
     */
    public String getJavaURI(String packageNsUri) {
        ensureComponentsInitialized();
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null)
            return null;
        return vmp.getJavaURI();
    }

    /**
     * Classes for which ItemHandle is neither the class itself nor a supertype are rejected with
     * IllegalArgumentException. Any Throwable from the provider lookup or mediator creation is
     * logged and swallowed. The caller therefore gets null both on failure and when the class's
     * package has no provider.
     */
    public IMediatorService getMediatorService(EClass classifier) {
        ensureComponentsInitialized();
        boolean valid = RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(classifier);
        if (!valid) {
            String message = createIllegalSuperTypeErrorMessage(classifier);
            throw new IllegalArgumentException(message);
        }

        IComponentMetadataProvider provider = null;
        IMediatorService result = null;
        try {
            provider = getProviderFor(classifier);
            if (provider != null) {
                result = provider.getMediatorService(classifier);
            }
        } catch (Throwable e) {
            getLog().error(NLS.bind(Messages.getServerString("ComponentMetadataProviderManagerService.FailedToLoadMediator"), classifier), e); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * If getMediatorDependencies throws, the field stays null and the next call tries again. Once
     * built, the same mediator is returned until deactivate.
     */
    public GenericDocumentMediatorService getGenericMediatorService() throws InternalRepositoryException {
        synchronized (this) {
            if (genericDocumentMediator == null)
                genericDocumentMediator = new GenericDocumentMediatorService(getMediatorDependencies());
            return genericDocumentMediator;
        }
    }

    /**
     * The provider is found by the namespace URI of the class's EPackage, so all classes of one
     * package share a provider.
     */
    public IComponentMetadataProvider getProviderFor(EClass classifier) {
        ensureComponentsInitialized();
        return getProviderForPackage(classifier.getEPackage().getNsURI());
    }

    public boolean isValidComponent(String componentId) {
        return ComponentRegistry.INSTANCE.isComponent(componentId);
    }

    /**
     * Returns null for any URI with no stored provider, including packages whose provider creation
     * failed.
     */
    public IComponentMetadataProvider getProviderForPackage(String packageNsUri) {
        ensureComponentsInitialized();
        return urisToCMPs.get(packageNsUri);
    }

    /**
     * Returns null when no provider exists; a MappingException raised while the provider builds
     * its schema map reaches the caller.
     */
    public Schema getSchema(String packageNsUri) throws MappingException {
        ensureComponentsInitialized();
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null)
            return null;
        return vmp.getSchemaMap().getSchema();
    }

    public Schema getSchemaForCustomTables(String packageNsUri) throws MappingException {
        ensureComponentsInitialized();
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null)
            return null;
        return vmp.getSchemaMapForCustomTables().getSchema();
    }

    /**
     * Unlike the schema getters, an unknown package yields an empty array rather than null.
     */
    public String[] getObsoleteCustomTableNames(String packageNsUri) {
        ensureComponentsInitialized();
        IComponentMetadataProvider vmp = getProviderForPackage(packageNsUri);
        if (vmp == null)
            return new String[0];
        return vmp.getObsoleteCustomTableNames();
    }

    /**
     * Gets the GenerationContext for the given logical schema name from the persistent mapping service.
     */
    public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) {
        return getPersistentMappingService().getGenerationContext(logicalSchemaName, packageUri);
    }

    /**
     * Each call looks up the persistent mapping service again through getService, so nothing is
     * cached here.
     */
    public IDbProvider getDbProvider() {
        return getPersistentMappingService().getDbProvider();
    }

    private IPersistentMappingService getPersistentMappingService() {
        return getService(IPersistentMappingService.class);
    }

    private String createIllegalSuperTypeErrorMessage(EClass classifier) {
        String name = classifier.getName();
        return NLS.bind("EClass {0} does not have super type Item. Cannot provide metadata for non-Item classes.", name); //$NON-NLS-1$
    }

    /**
     * A non-null urisToCMPs marks that component packages have been read. initComponentPackages
     * assigns it before filling it, so the nested calls made by initPackageDescriptions return at
     * once instead of recursing. Java monitors are reentrant, so re-entering the lock on the same
     * thread does not block.
     */
    private void ensureComponentsInitialized() {
        synchronized (this) {
            if (urisToCMPs != null)
                return;
            initComponentPackages();
        }
    }

    /**
     * Reads the registry's current list; each descriptor is added under its own short lock.
     */
    private void addPackagesFromComponentRegistry() {
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        for (IComponentElementDescriptor descriptor : descriptors) {
            addPackagesFromComponentRegistryDescriptor(descriptor);
        }
    }

    /**
     * The anonymous listener only forwards each added or removed descriptor to the matching
     * handler method.
     */
    private ExtensionRegistryReaderListener<IComponentElementDescriptor> createComponentRegistryListener() {
        return new BasicExtensionRegistryReaderListener<IComponentElementDescriptor>() {

            public void handleExtensionAdded(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
                handleComponentRegistryExtensionAdded(descriptor);
            }

            public void handleExtensionRemoved(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
                handleComponentRegistryExtensionRemoved(descriptor);
            }
        };
    }

    /**
     * Components without a model element contribute nothing. urisToPackages is keyed by the
     * package's own nsURI, while urisToCMPs is keyed by the descriptor's model URI. Lookups by
     * package nsURI therefore find a provider only when the two strings are equal.
     */
    private void addPackagesFromComponentRegistryDescriptor(IComponentElementDescriptor descriptor) {
        IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
        if (modelElementDescriptor == null)
            return;
        String modelUri = modelElementDescriptor.getUriAttribute();
        synchronized (this) {
            // This will be the EMF (Ecore) pakage
            EPackage nextPackage = addPackage(modelUri);
            if (nextPackage == null)
                return;
            // This will be the namepace URI of the EMF package, e.g.
            // com.ibm.team.repository
            String nameSpaceUri = nextPackage.getNsURI();
            // The package is recorded before its provider is created. A package whose provider
            // fails still appears in getComponentPackages and in the package descriptions, but
            // without a Java URI.
            urisToPackages.put(nameSpaceUri, nextPackage);

            IComponentMetadataProvider cmp = createComponentMetadataProvider(modelUri);
            if (cmp == null)
                return;
            // A repeated add for the same model URI replaces the earlier provider.
            urisToCMPs.put(modelUri, cmp);
        }
    }

    /**
     * The version comes from the component registry, looked up by the package's nsURI, not from
     * the package object itself.
     */
    @Override
    public String getModelVersion(EPackage pkg) {
        if (pkg == null)
            throw new IllegalArgumentException("pkg must not be null"); //$NON-NLS-1$
        String modelUri = pkg.getNsURI();
        return ComponentRegistry.INSTANCE.getModelVersion(modelUri);
    }

    /**
     * An override factory registered for the model URI wins. Otherwise the default ORM provider is
     * built, with this service passed for two of its constructor arguments. A registry failure is
     * logged and null is returned, so the caller stores no provider.
     */
    private IComponentMetadataProvider createComponentMetadataProvider(String modelURI) {
        IComponentMetadataProviderFactoryService factory = null;
        IComponentMetadataProvider provider = null;
        try {
            factory = registry.getOverrideProviderFactory(modelURI);
            if (factory == null) {
                provider = new ComponentORMProvider(this, this, modelURI);
            } else {
                provider = factory.createProvider(modelURI);
            }
        } catch (TeamServiceRegistryException exception) {
            String message = NLS.bind(Messages.getServerString("ComponentMetadataProviderManagerService.FailedToLoadMetadataProvider"), modelURI); //$NON-NLS-1$
            getLog().error(message, exception);
        }
        return provider;
    }

    /**
     * Resolves the feature path with getMapForPath and requires exactly one column. A path ending
     * in a feature that maps to no column or to several columns throws IllegalStateException.
     */
    @Override
    public String getColumnDbNameForPath(IItemType itemType, EStructuralFeature... features) {
        AbstractORMap map = getMapForPath(itemType, features);
        List<ColumnMap> colMaps = map.getColumnMaps();
        if (colMaps.size() != 1)
            throw new IllegalStateException(NLS.bind("Only expected one column map from {0}", map.toString())); //$NON-NLS-1$
        return colMaps.get(0).getDbName();
    }

    /**
     * Starts at the item type's table map and steps into the feature map of each feature in turn.
     * The features must form a chain in which each one belongs to the map reached before it. With
     * no features, the table map itself is returned.
     */
    @Override
    public AbstractORMap getMapForPath(IItemType itemType, EStructuralFeature... features) {
        AbstractORMap map = getTableMapFor(itemType);
        for (EStructuralFeature feature : features)
            map = map.getFeatureMap(feature);
        return map;
    }

    /**
     * The item type must be a Type, because it is cast before its EClass is looked up. A type with
     * no known EClass throws IllegalStateException.
     */
    @Override
    public ItemTableMap getTableMapFor(IItemType itemType) {
        if (itemType == null)
            throw new IllegalArgumentException("Item type should not be null"); //$NON-NLS-1$
        EClass eClass = ItemUtil.getTypeEClass((Type) itemType);
        if (eClass == null)
            throw new IllegalStateException(NLS.bind("Unknown itemType: {0}", itemType)); //$NON-NLS-1$
        return getTableMapForEClass(eClass);
    }

    /**
     * Triggers the second setup stage. Returns null for classes that are neither a root item class
     * nor a registered contributing subclass.
     */
    @Override
    public ItemTableMap getTableMapForEClass(EClass itemClass) {
        ensureInitialized();
        return classesToTableMaps.get(itemClass);
    }

    /**
     * Compares by identity. Two subclasses that contribute to the same root table map share a
     * table. Two types that both have no map also both yield null and so compare as sharing.
     */
    @Override
    public boolean sharesTable(IItemType typeA, IItemType typeB) {
        if (getTableMapFor(typeA) == getTableMapFor(typeB))
            return true;
        return false;
    }

    /**
     * A later registration for the same class overwrites the earlier one. This is how the
     * Contributor map built at the end of ensureInitialized takes precedence.
     */
    private void registerMap(EClass eClass, ItemTableMap tableMap) {
        classesToTableMaps.put(eClass, tableMap);
    }

    /**
     * Double-checked locking on the volatile flag. A MappingException in one package is logged and
     * only that package is skipped. The flag is still set at the end, so failed packages are not
     * retried before deactivate.
     */
    private void ensureInitialized() {
        if (initialized)
            return;
        synchronized (this) {
            if (initialized)
                return;
            Collection<EPackage> packages = getComponentPackages();
            for (EPackage ePackage : packages) {
                try {
                    // If a package has no provider (creation failed or was overridden to null),
                    // it has no data mapping and is skipped.
                    IComponentMetadataProvider provider = getProviderForPackage(ePackage.getNsURI());
                    if (provider == null)
                        continue;
                    SchemaMap schemaMap = provider.getSchemaMap();
                    // Each root item class maps to its own table map. Every subclass that
                    // contributes columns to that root is mapped to the same table map, so looking
                    // up the subclass resolves to the parent's table.
                    for (ItemTableMap itemMap : schemaMap.getRoots()) {
                        registerMap(itemMap.getItemClass(), itemMap);
                        for (SubclassContributionMap subclassMap : itemMap.getSubclassContributions())
                            registerMap(subclassMap.getSubClass(), itemMap);
                    }
                } catch (MappingException e) {
                    getLog().error(NLS.bind("Failed to generate data mapping for package URI {0}", ePackage.getNsURI()), e); //$NON-NLS-1$
                }
            }

            /*
             * Registers a table map for Contributor, built by a provider that maps only the Contributor item type and its
             * contributor features onto the contributor view of the core repository schema.
             */
            try {
                // An anonymous ORM provider over the core repository package produces a table map
                // for Contributor alone. Only the Contributor entry of its schema map is
                // registered.
                registerMap(RepositoryPackage.eINSTANCE.getContributor(), new ComponentORMProvider(this, this, RepositoryPackage.eINSTANCE) {

                    @Override
                    protected void mapItemType(EClass itemClass) throws MappingException {
                        // All item types in the package other than Contributor are skipped, so
                        // this provider's schema holds only the Contributor mapping.
                        if (itemClass != RepositoryPackage.eINSTANCE.getContributor())
                            return;
                        super.mapItemType(itemClass);
                    }

                    @Override
                    protected boolean shouldMapFeature(EStructuralFeature feature) {
                        // These five Contributor features are always mapped; every other feature
                        // follows the default rule of the superclass.
                        if (feature == RepositoryPackage.eINSTANCE.getContributor_EmailAddress()
                                || feature == RepositoryPackage.eINSTANCE.getContributor_UserId()
                                || feature == RepositoryPackage.eINSTANCE.getContributor_Name()
                                || feature == RepositoryPackage.eINSTANCE.getContributor_Details()
                                || feature == RepositoryPackage.eINSTANCE.getContributor_Archived())
                            return true;
                        return super.shouldMapFeature(feature);
                    }

                    // The new table takes the database name of the core schema view whose logical
                    // name equals baseName. Contributor queries therefore read through that view.
                    // If no such view exists, IllegalStateException is thrown, and a
                    // MappingException is rethrown wrapped in the same type.
                    @Override
                    protected Table createNewTable(String baseName) {
                        try {
                            Table table = RdbFactory.eINSTANCE.createTable();
                            getSchemaMap().getSchema().getTables().add(table);
                            // Use the db name of the matching view from the core repository schema.
                            IComponentMetadataProvider provider = urisToCMPs.get("com.ibm.team.repository"); //$NON-NLS-1$
                            View contributorView = null;
                            for (View v : provider.getSchemaMap().getSchema().getViews()) {
                                if (v.getLogicalName().equals(baseName)) {
                                    contributorView = v;
                                    break;
                                }
                            }
                            if (contributorView == null)
                                throw new IllegalStateException("No contributor view"); //$NON-NLS-1$
                            String uniqueName = contributorView.getDbName();
                            table.setLogicalName(baseName);
                            table.setDbName(uniqueName);
                            return table;
                        } catch (MappingException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    // Reuses the core repository schema's database name, so the Contributor table
                    // resolves within the same database schema as the core tables.
                    @Override
                    protected Schema createSchema() throws MappingException {
                        String repoDbName = getProviderForPackage(RepositoryPackage.eINSTANCE.getNsURI()).getSchemaMap().getSchema().getDbName();
                        return genContext.createSchema(repoDbName);
                    }
                }.getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getContributor()));
            } catch (MappingException e) {
                getLog().error(NLS.bind("Failed to generate data mapping for package URI {0}", "com.ibm.team.repository"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Set last so that other threads see true only after every map has been registered.
            initialized = true;
        }
    }

    /**
     * Returns a new list copied from the map values, so callers can change or iterate it without
     * touching the cache. Its order is the hash map's iteration order, not registry order.
     */
    public Collection<EPackage> getComponentPackages() {
        ensureComponentsInitialized();
        Collection<EPackage> values = urisToPackages.values();
        int size = values.size();
        Collection<EPackage> result = new ArrayList<EPackage>(size);
        result.addAll(values);
        return result;
    }

    /**
     * Keyed by package nsURI; returns null for an unknown URI.
     */
    public EPackage getPackage(String modelUri) {
        ensureComponentsInitialized();
        return urisToPackages.get(modelUri);
    }

    public PackageDescription[] listPackageDescriptions() {
        return listPackageDescriptionsForClient(null);
    }

    /**
     * With a null map, or client versions that all match the server, plain copies are returned.
     * Otherwise every description goes through getEvolvedDescription. For example, client {c1: 2}
     * against server {c1: 3} evolves each description, and only models of component c1 get a
     * different version. Copies keep callers from altering the cached descriptions.
     */
    public PackageDescription[] listPackageDescriptionsForClient(Map<String, String> configVersions) {
        ensureComponentsInitialized();
        PackageDescription[] clientDescriptions = new PackageDescription[packageDescriptions.length];
        if (configVersions!=null && !configVersionsMatchServer(configVersions)) {
            for (int i = 0; i < packageDescriptions.length; i++) {
                clientDescriptions[i] = getEvolvedDescription(packageDescriptions[i], configVersions);
            }
        } else {
            for (int i = 0; i < packageDescriptions.length; i++) {
                clientDescriptions[i] = EcoreUtil.copy(packageDescriptions[i]);
            }
        }
        return clientDescriptions;
    }
    
    /**
     * Resolves the provider by package URI, which also triggers lazy component setup, then
     * delegates the index update to it.
     */
    public void updateConditionalIndexes(TableMap parentMap, FeatureMap feature, String packageNsUri) throws InternalRepositoryException {
        IComponentMetadataProvider provider = getProviderForPackage(packageNsUri);
        provider.updateConditionalIndexes(parentMap, feature);
    }

    /**
     * Only component ids the server knows are compared; ids sent only by the client are ignored,
     * and an empty map matches. Client {a: 1, b: 2} matches server {a: 1}, but not server {a: 1,
     * b: 3}.
     */
    private boolean configVersionsMatchServer(Map<String, String> configVersions) {
        Map<String, String> serverVersionsMap = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurationsVersionMap();
        for (Iterator<Map.Entry<String, String>> iter = configVersions.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> versionEntry = iter.next();
            String serverVersion = serverVersionsMap.get(versionEntry.getKey());
            if (serverVersion!=null && !serverVersion.equals(versionEntry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Always works on a copy. The version is replaced only when the model's component declares a
     * configuration and both client and server give versions for it that differ. For example,
     * server 3 and client 2 give the model version that the model descriptor lists for component
     * version 2.
     */
    private PackageDescription getEvolvedDescription(PackageDescription packageDescription, Map<String, String> configVersions) {
        PackageDescription evolved = EcoreUtil.copy(packageDescription);
        String modelUri = packageDescription.getNsURI();
        IComponentElementDescriptor componentDescriptor = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelUri);
        // For this model's contributing component, get the id and then the versions
        String componentId = componentDescriptor.getComponentConfigurationAttribute();
        if (componentId == null)
            // No component configuration declared for this model: return the original descriptor
            return evolved;

        String serverVersion = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurationsVersionMap().get(componentId);
        String clientVersion = configVersions.get(componentId);
        if (serverVersion == null || clientVersion == null) {
            // If a version wasn't specified either by the client or the server, then just return the original package description
            return evolved;
        } else if (clientVersion.equals(serverVersion)) {
            // If the versions match then the original package description is correct
            return evolved;
        } else {
            // need to evolve the package description
            String clientModel = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelUri).getModelElementDescriptor().getModelVersionForComponentVersion(clientVersion);
            evolved.setVersion(clientModel);
            return evolved;
        }
    }

    /**
     * Must run under the instance lock. Packages are added before descriptions are built, because
     * createPackageDescriptor reads both the package and provider maps.
     */
    private void initComponentPackages() {
        urisToCMPs = new HashMap<String, IComponentMetadataProvider>(211);
        urisToPackages = new HashMap<String, EPackage>(16);
        addPackagesFromComponentRegistry();
        initPackageDescriptions();
    }

    /**
     * The null check takes the lock briefly and releases it;
     * addPackagesFromComponentRegistryDescriptor takes the lock again for its own update. The
     * description array is then rebuilt in full.
     */
    private void handleComponentRegistryExtensionAdded(IComponentElementDescriptor descriptor) {
        synchronized (this) {
            if (urisToCMPs == null)
                return; // have not been initialized yet: the first use reads every component
        }
        addPackagesFromComponentRegistryDescriptor(descriptor);
        initPackageDescriptions();
    }

    /**
     * Descriptions are rebuilt only when the removal reports that something changed.
     */
    private void handleComponentRegistryExtensionRemoved(IComponentElementDescriptor descriptor) {
        boolean removed = removePackagesFromComponentRegistryDescriptor(descriptor);
        if (!removed)
            return;
        initPackageDescriptions();
    }

    /**
     * Updates the in-memory registry data to remove packages that were previously from loaded extensions.
     * 
     * @return true if packages were removed; false otherwise
     */
    private boolean removePackagesFromComponentRegistryDescriptor(IComponentElementDescriptor descriptor) {
        IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
        if (modelElementDescriptor == null)
            return false;
        String modelUri = modelElementDescriptor.getUriAttribute();
        synchronized (this) {
            if (urisToCMPs == null)
                return false; // have not been initialized yet
            // This will be the EMF (Ecore) pakage
            EPackage nextPackage = removePackage(modelUri);
            if (nextPackage == null)
                return true;
            // This will be the namepace URI of the EMF package, e.g.
            // com.ibm.team.repository
            String nameSpaceUri = nextPackage.getNsURI();
            Object value = urisToPackages.remove(nameSpaceUri);
            if (value == null)
                return false; // nothing was removed
            value = urisToCMPs.remove(modelUri);
            if (value == null)
                return false; // nothing was removed
        }
        return true;
    }

    /**
     * Updates our own copy of the package description information.
     */
    private void initPackageDescriptions() {
        Collection<EPackage> extensionPackages = getComponentPackages();
        int size = extensionPackages.size();
        packageDescriptions = new PackageDescription[size];
        int i = 0;
        for (Iterator<EPackage> iterator = extensionPackages.iterator(); iterator.hasNext();) {
            EPackage ePackage = iterator.next();
            packageDescriptions[i] = createPackageDescriptor(ePackage);
            i++;
        }
    }

    /**
     * The package must already be present in the global EMF package registry. Otherwise an error
     * is logged and null is returned, and the descriptor adds nothing.
     */
    private EPackage addPackage(String nsURI) {
        checkAndFixEcorePlugin();
        boolean valid = EPackage.Registry.INSTANCE.containsKey(nsURI);
        if (!valid) {
            String message = createComponentPackageIsNotPreRegisteredErrorMessage(nsURI);
            getLog().error(message);
            return null;
        }
        return EPackage.Registry.INSTANCE.getEPackage(nsURI);
    }

    /**
     * Acts only when the Ecore bundle is resolved but not started and the property is still unset.
     * Once the property has been set, later calls skip the block. Bundle states are bit flags, so
     * the mask test accepts a resources bundle that is active, starting or resolved.
     */
    private void checkAndFixEcorePlugin() {
        Bundle ecoreBundle = Platform.getBundle("org.eclipse.emf.ecore"); //$NON-NLS-1$
        if (ecoreBundle.getState() == Bundle.RESOLVED) {
            // The Ecore bundle is only resolved: if the resources bundle is available, tell EcorePlugin not to load
            // the resources plugin and start the Ecore bundle.
            String propertyName = "org.eclipse.emf.ecore.plugin.EcorePlugin.doNotLoadResourcesPlugin"; //$NON-NLS-1$
            if (System.getProperty(propertyName) == null) {
                Bundle resourcesBundle = Platform.getBundle("org.eclipse.core.resources"); //$NON-NLS-1$
                boolean isResourceBundlePresent =
                        resourcesBundle != null && (resourcesBundle.getState() & (Bundle.ACTIVE | Bundle.STARTING | Bundle.RESOLVED)) != 0;
                if (isResourceBundlePresent) {
                    System.setProperty(propertyName, "true"); //$NON-NLS-1$
                    try {
                        ecoreBundle.start();
                    } catch (BundleException e) {
                        getLog().error(MessageFormat.format("The EMF Ecore plugin was resolved, and setting the \"{0}\" to true did not fix the problem", propertyName), e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    private String createComponentPackageIsNotPreRegisteredErrorMessage(String nameSpaceUri) {
        return NLS.bind("Component package is not pre-registered in package registry.  Check that a \"generated_package\"  extension exists and is correct.  Package URI: {0}", nameSpaceUri); //$NON-NLS-1$
    }

    /**
     * Fills in the namespace URI and the registry's model version; the Java URI is set only when
     * the package has a provider.
     */
    private PackageDescription createPackageDescriptor(EPackage aPackage) {
        PackageDescription packageDescription = RepositoryFactory.eINSTANCE.createPackageDescription();
        String nameSpaceUri = aPackage.getNsURI();
        packageDescription.setNsURI(nameSpaceUri);
        String version = getModelVersion(aPackage);
        packageDescription.setVersion(version);
        IComponentMetadataProvider provider = getProviderForPackage(nameSpaceUri);
        if (provider != null)
            packageDescription.setJavaURI(provider.getJavaURI());
        return packageDescription;
    }

    /**
     * Only looks the package up; the global EMF package registry is left unchanged.
     */
    private EPackage removePackage(String nsURI) {
        return EPackage.Registry.INSTANCE.getEPackage(nsURI);
    }

    /**
     * Lists the ids in the order the registry returns its descriptors; the initial capacity is
     * only a sizing hint.
     */
    public String[] getInstalledComponents() {
        List<String> components = new ArrayList<String>(29);
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        for (IComponentElementDescriptor descriptor : descriptors) {
            components.add(descriptor.getIdAttribute());
        }
        String[] array = new String[components.size()];
        return components.toArray(array);
    }

    /**
     * Uses the first descriptor whose id matches. Returns null when no component matches, and an
     * empty array for a component with no services.
     */
    public String[] getServiceURIs(String componentId) {
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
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

    /**
     * Returns the version of the first service whose URI matches within a component of that id, or
     * null when no component or service matches.
     */
    public String getServiceVersion(String componentId, String serviceURI) {
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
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
