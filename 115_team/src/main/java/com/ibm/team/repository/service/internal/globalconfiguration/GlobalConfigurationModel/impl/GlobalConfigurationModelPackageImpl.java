/*
 * Builds and registers the Ecore metamodel for global configurations and URI pairs. It defines
 * eight classes: GlobalConfiguration and UriPair carry attributes and a many-valued children
 * reference, while the handle and facade classes only serve as supertypes. init() is the entry
 * point. It creates the feature objects, then wires supertypes, types, bounds and annotations,
 * freezes the package and puts it in the EMF registry under its namespace URI. The feature getters
 * look features up by list position, so they work only after createPackageContents has run, and
 * they must stay in step with its creation order.
 */
package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfiguration;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfigurationHandle;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPair;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPairHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfiguration;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelFactory;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPair;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPairHandle;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Each EClass field stays null until createPackageContents fills it; the public getters return
 * these fields directly, so a caller that runs before init() has finished sees null.
 */
public class GlobalConfigurationModelPackageImpl extends EPackageImpl implements GlobalConfigurationModelPackage {

    private EClass globalConfigurationEClass = null;
    private EClass globalConfigurationHandleEClass = null;
    private EClass globalConfigurationHandleFacadeEClass = null;
    private EClass globalConfigurationFacadeEClass = null;
    private EClass uriPairEClass = null;
    private EClass uriPairHandleEClass = null;
    private EClass uriPairHandleFacadeEClass = null;
    private EClass uriPairFacadeEClass = null;

    /**
     * Private so that instances come only from init(); it hands the namespace URI and the factory
     * singleton to EPackageImpl.
     */
    private GlobalConfigurationModelPackageImpl() {
        super("com.ibm.team.globalconfiguration", GlobalConfigurationModelFactory.eINSTANCE); //$NON-NLS-1$
    }

    /**
     * Set once init() has started; later calls skip building and return whatever the global
     * registry holds for the namespace URI.
     */
    private static boolean isInited = false;

    public static GlobalConfigurationModelPackage init() {
        if(isInited) return (GlobalConfigurationModelPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.globalconfiguration"); //$NON-NLS-1$

        // Reuses an instance already registered under the URI if it is of this class, otherwise
        // constructs a fresh one.
        GlobalConfigurationModelPackageImpl theGlobalConfigurationModelPackage = (GlobalConfigurationModelPackageImpl)(EPackage.Registry.INSTANCE.get("com.ibm.team.globalconfiguration") instanceof GlobalConfigurationModelPackageImpl ? EPackage.Registry.INSTANCE.get("com.ibm.team.globalconfiguration") : new GlobalConfigurationModelPackageImpl()); //$NON-NLS-1$ //$NON-NLS-2$

        // Flagged before building, so a call to init() made while the contents are still being
        // created returns at once instead of building a second time.
        isInited = true;

        // Touching the repository package ensures it is initialized, because
        // initializePackageContents fetches it from the registry to take SimpleItem and
        // SimpleItemHandle as supertypes.
        RepositoryPackage.eINSTANCE.eClass();

        // Creation must come before initialization: initializePackageContents reaches the features
        // through the index-based getters, which need the feature lists filled by
        // createPackageContents.
        theGlobalConfigurationModelPackage.createPackageContents();
        theGlobalConfigurationModelPackage.initializePackageContents();

        theGlobalConfigurationModelPackage.freeze();

        // Registration comes last, after the package is complete and frozen.
        EPackage.Registry.INSTANCE.put("com.ibm.team.globalconfiguration", theGlobalConfigurationModelPackage); //$NON-NLS-1$
        return theGlobalConfigurationModelPackage;
    }

    public EClass getGlobalConfiguration() {
        return globalConfigurationEClass;
    }

    /**
     * Features are read by position in the class's local feature list, not by feature ID: etag is
     * index 0 because it is the first feature created for GlobalConfiguration.
     */
    public EAttribute getGlobalConfiguration_Etag() {
        return (EAttribute) globalConfigurationEClass.getEStructuralFeatures().get(0);
    }

    /**
     * componentURI is index 4 because it is the fifth feature created, even though its getter is
     * declared here before those for children and mutable.
     */
    public EAttribute getGlobalConfiguration_ComponentURI() {
        return (EAttribute) globalConfigurationEClass.getEStructuralFeatures().get(4);
    }

    public EReference getGlobalConfiguration_Children() {
        return (EReference) globalConfigurationEClass.getEStructuralFeatures().get(2);
    }

    public EAttribute getGlobalConfiguration_Mutable() {
        return (EAttribute) globalConfigurationEClass.getEStructuralFeatures().get(3);
    }

    public EAttribute getGlobalConfiguration_ConfigurationURI() {
        return (EAttribute) globalConfigurationEClass.getEStructuralFeatures().get(1);
    }

    public EClass getGlobalConfigurationHandle() {
        return globalConfigurationHandleEClass;
    }

    public EClass getGlobalConfigurationHandleFacade() {
        return globalConfigurationHandleFacadeEClass;
    }

    public EClass getGlobalConfigurationFacade() {
        return globalConfigurationFacadeEClass;
    }

    public EClass getUriPair() {
        return uriPairEClass;
    }

    /**
     * UriPair's list holds componentURI, configurationURI and children in that order, matching
     * indexes 0 to 2.
     */
    public EAttribute getUriPair_ComponentURI() {
        return (EAttribute) uriPairEClass.getEStructuralFeatures().get(0);
    }

    public EAttribute getUriPair_ConfigurationURI() {
        return (EAttribute) uriPairEClass.getEStructuralFeatures().get(1);
    }

    public EReference getUriPair_Children() {
        return (EReference) uriPairEClass.getEStructuralFeatures().get(2);
    }

    public EClass getUriPairHandle() {
        return uriPairHandleEClass;
    }

    public EClass getUriPairHandleFacade() {
        return uriPairHandleFacadeEClass;
    }

    public EClass getUriPairFacade() {
        return uriPairFacadeEClass;
    }

    /**
     * Returns the factory passed to the constructor, cast to its model-specific type.
     */
    public GlobalConfigurationModelFactory getGlobalConfigurationModelFactory() {
        return (GlobalConfigurationModelFactory) getEFactoryInstance();
    }

    /**
     * Guards createPackageContents so that a repeat call cannot append duplicate classes or
     * features.
     */
    private boolean isCreated = false;

    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;

        // The numbers passed to createEAttribute and createEReference are feature IDs.
        // GlobalConfiguration uses 17 to 21, and UriPair reuses 17 to 19, the same IDs UriPairImpl
        // switches on. Changing the creation order here shifts the list positions the getters rely
        // on.
        globalConfigurationEClass = createEClass(0);
        createEAttribute(globalConfigurationEClass, 17);
        createEAttribute(globalConfigurationEClass, 18);
        createEReference(globalConfigurationEClass, 19);
        createEAttribute(globalConfigurationEClass, 20);
        createEAttribute(globalConfigurationEClass, 21);

        globalConfigurationHandleEClass = createEClass(1);

        globalConfigurationHandleFacadeEClass = createEClass(2);

        globalConfigurationFacadeEClass = createEClass(3);

        uriPairEClass = createEClass(4);
        createEAttribute(uriPairEClass, 17);
        createEAttribute(uriPairEClass, 18);
        createEReference(uriPairEClass, 19);

        uriPairHandleEClass = createEClass(5);

        uriPairHandleFacadeEClass = createEClass(6);

        uriPairFacadeEClass = createEClass(7);
    }

    private boolean isInitialized = false;

    public void initializePackageContents() {
        if (isInitialized) return;
        isInitialized = true;

        setName("GlobalConfigurationModel"); //$NON-NLS-1$
        setNsPrefix("GlobalConfigurationModel"); //$NON-NLS-1$
        setNsURI("com.ibm.team.globalconfiguration"); //$NON-NLS-1$

        // Looked up from the registry, so the repository package must already be initialized,
        // which init() arranges.
        RepositoryPackage theRepositoryPackage = (RepositoryPackage) EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository"); //$NON-NLS-1$

        // Each item class extends SimpleItem plus its own handle and facade classes, and each
        // handle class extends SimpleItemHandle plus its handle facade.
        globalConfigurationEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
        globalConfigurationEClass.getESuperTypes().add(this.getGlobalConfigurationHandle());
        globalConfigurationEClass.getESuperTypes().add(this.getGlobalConfigurationFacade());
        globalConfigurationHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
        globalConfigurationHandleEClass.getESuperTypes().add(this.getGlobalConfigurationHandleFacade());
        uriPairEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
        uriPairEClass.getESuperTypes().add(this.getUriPairHandle());
        uriPairEClass.getESuperTypes().add(this.getUriPairFacade());
        uriPairHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
        uriPairHandleEClass.getESuperTypes().add(this.getUriPairHandleFacade());

        // The flags (false, false, true) mark the item and handle classes as concrete,
        // non-interface and generated. The four facades below use (true, true, false): abstract
        // interfaces bound to the public I-interfaces.
        initEClass(globalConfigurationEClass, GlobalConfiguration.class, "GlobalConfiguration", false, false, true); //$NON-NLS-1$
        // Each scalar attribute has bounds 1..1. It is changeable, unsettable, unique and ordered,
        // and it is not transient, volatile, an ID or derived. The unsettable flag lets
        // implementations such as UriPairImpl track set state separately from the value.
        initEAttribute(getGlobalConfiguration_Etag(), ecorePackage.getEString(), "etag",  null, 1, 1, GlobalConfiguration.class, false, false, true, true, false, true, false, true); //$NON-NLS-1$
        initEAttribute(getGlobalConfiguration_ConfigurationURI(), ecorePackage.getEString(), "configurationURI", null, 1, 1, GlobalConfiguration.class, false, false, true, true, false, true, false, true); //$NON-NLS-1$
        // children has bounds 0..-1, meaning unbounded, and targets UriPairHandleFacade. It is not
        // a containment reference, resolves proxies and is unsettable, so a configuration refers
        // to pair handles rather than owning the pairs.
        initEReference(getGlobalConfiguration_Children(), this.getUriPairHandleFacade(), null, "children", null, 0, -1, GlobalConfiguration.class, false, false, true, false, true, true, true, false, true); //$NON-NLS-1$
        initEAttribute(getGlobalConfiguration_Mutable(), ecorePackage.getEBoolean(), "mutable", null, 1, 1, GlobalConfiguration.class, false, false, true, true, false, true, false, true); //$NON-NLS-1$
        initEAttribute(getGlobalConfiguration_ComponentURI(), ecorePackage.getEString(), "componentURI", null, 1, 1, GlobalConfiguration.class, false, false, true, true, false, true, false, true); //$NON-NLS-1$

        initEClass(globalConfigurationHandleEClass, GlobalConfigurationHandle.class, "GlobalConfigurationHandle", false, false, true); //$NON-NLS-1$

        initEClass(globalConfigurationHandleFacadeEClass, IGlobalConfigurationHandle.class, "GlobalConfigurationHandleFacade", true, true, false); //$NON-NLS-1$

        initEClass(globalConfigurationFacadeEClass, IGlobalConfiguration.class, "GlobalConfigurationFacade", true, true, false); //$NON-NLS-1$

        initEClass(uriPairEClass, UriPair.class, "UriPair", false, false, true); //$NON-NLS-1$
        initEAttribute(getUriPair_ComponentURI(), ecorePackage.getEString(), "componentURI", null, 1, 1, UriPair.class, false, false, true, true, false, true, false, true); //$NON-NLS-1$
        initEAttribute(getUriPair_ConfigurationURI(), ecorePackage.getEString(), "configurationURI", null, 1, 1, UriPair.class, false, false, true, true, false, true, false, true); //$NON-NLS-1$
        initEReference(getUriPair_Children(), this.getUriPairHandleFacade(), null, "children", null, 0, -1, UriPair.class, false, false, true, false, true, true, true, false, true); //$NON-NLS-1$

        initEClass(uriPairHandleEClass, UriPairHandle.class, "UriPairHandle", false, false, true); //$NON-NLS-1$

        initEClass(uriPairHandleFacadeEClass, IUriPairHandle.class, "UriPairHandleFacade", true, true, false); //$NON-NLS-1$

        initEClass(uriPairFacadeEClass, IUriPair.class, "UriPairFacade", true, true, false); //$NON-NLS-1$

        // Creates a resource for the package under its namespace URI.
        createResource("com.ibm.team.globalconfiguration"); //$NON-NLS-1$

        // Annotations are added last, once every feature and class exists, since each one is
        // attached to an object obtained from the getters.
        createTeamPackageAnnotations();
        createQueryablePropertyAnnotations();
        createTeamAttributeAnnotations();
        createTeamClassAnnotations();
    }

    protected void createTeamPackageAnnotations() {
        String source = "teamPackage"; //$NON-NLS-1$
        // The string array alternates keys and values: here it gives the client base package and
        // the query facade package.
        addAnnotation(this, source, new String[] {
            "clientBasePackage", "com.ibm.team.repository.service.internal.globalconfiguration", //$NON-NLS-1$ //$NON-NLS-2$
            "queryFacadePackage", "com.ibm.team.repository.service.globalconfiguration.query" //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    protected void createQueryablePropertyAnnotations() {
        String source = "queryableProperty"; //$NON-NLS-1$
        // Only GlobalConfiguration's etag and configurationURI are marked queryable, each with
        // unique set to false.
        addAnnotation(getGlobalConfiguration_Etag(), source, new String[] {
            "unique", "false" //$NON-NLS-1$ //$NON-NLS-2$
        });
        addAnnotation(getGlobalConfiguration_ConfigurationURI(), source, new String[] {
            "unique", "false" //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    protected void createTeamAttributeAnnotations() {
        String source = "teamAttribute"; //$NON-NLS-1$
        // The SMALL string size is applied to GlobalConfiguration's etag and configurationURI and
        // to UriPair's componentURI; no other attribute gets a teamAttribute annotation.
        addAnnotation(getGlobalConfiguration_Etag(), source, new String[] {
            "dbStringSize", "SMALL" //$NON-NLS-1$ //$NON-NLS-2$
        });
        addAnnotation(getGlobalConfiguration_ConfigurationURI(), source, new String[] {
            "dbStringSize", "SMALL" //$NON-NLS-1$ //$NON-NLS-2$
        });
        addAnnotation(getUriPair_ComponentURI(), source, new String[] {
            "dbStringSize", "SMALL" //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    protected void createTeamClassAnnotations() {
        String source = "teamClass"; //$NON-NLS-1$
        // Links each facade class to the name of the item or handle class it stands for.
        addAnnotation(globalConfigurationHandleFacadeEClass, source, new String[] {
            "facadeForClass", "GlobalConfigurationHandle" //$NON-NLS-1$ //$NON-NLS-2$
        });
        addAnnotation(globalConfigurationFacadeEClass, source, new String[] {
            "facadeForClass", "GlobalConfiguration" //$NON-NLS-1$ //$NON-NLS-2$
        });
        addAnnotation(uriPairHandleFacadeEClass, source, new String[] {
            "facadeForClass", "UriPairHandle" //$NON-NLS-1$ //$NON-NLS-2$
        });
        addAnnotation(uriPairFacadeEClass, source, new String[] {
            "facadeForClass", "UriPair" //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

}
