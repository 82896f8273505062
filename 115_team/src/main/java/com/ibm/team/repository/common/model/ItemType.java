package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.DynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * An item type backed by the item class of a model. Its handle class is the class of the same
 * model named after it with the suffix <code>Handle</code>. Read access comes from the
 * <code>readAccessPolicy</code> entry of the class's <code>teamClass</code> annotation, or of the
 * package's <code>teamPackage</code> annotation where the class defers to its package.
 */
public class ItemType implements IItemType, Type {

    /** The namespace URI of the repository's own model. */
    public static final String REPOSITORY_NS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

    private static final String TEAM_CLASS = "teamClass"; //$NON-NLS-1$
    private static final String TEAM_ATTRIBUTE = "teamAttribute"; //$NON-NLS-1$
    private static final String TEAM_PACKAGE = "teamPackage"; //$NON-NLS-1$
    private static final String READ_ACCESS_POLICY = "readAccessPolicy"; //$NON-NLS-1$
    private static final String USE_PACKAGE_POLICY = "USE_READ_ACCESS_POLICY_OF_PACKAGE"; //$NON-NLS-1$
    private static final String STOREABLE_IN_COMMON_CONFIGURATION = "storeableInCommonConfiguration"; //$NON-NLS-1$

    private final EClass eClass;

    public ItemType(EClass eClass) {
        this.eClass = eClass;
    }

    /**
     * Whether the class is an item class: the repository's <code>Item</code> class or a
     * subclass of it (handle classes are not).
     */
    public static boolean isItemClass(EClass eClass) {
        // Matches on both name and repository namespace, so a same-named Item class in another
        // package does not count.
        return isRepositoryClass(eClass, "Item") || hasRepositorySuperType(eClass, "Item"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static boolean isRepositoryClass(EClass eClass, String name) {
        return name.equals(eClass.getName()) && eClass.getEPackage() != null
                && REPOSITORY_NS_URI.equals(eClass.getEPackage().getNsURI());
    }

    private static boolean hasRepositorySuperType(EClass eClass, String name) {
        for (EClass superType : eClass.getEAllSuperTypes()) {
            if (isRepositoryClass(superType, name)) {
                return true;
            }
        }
        return false;
    }

    private boolean is(String repositoryClassName) {
        return isRepositoryClass(eClass, repositoryClassName) || hasRepositorySuperType(eClass, repositoryClassName);
    }

    @Override
    public String getName() {
        return eClass.getName();
    }

    @Override
    public String getNamespaceURI() {
        return eClass.getEPackage().getNsURI();
    }

    @Override
    public IItem createItem() {
        IItem item = (IItem) eClass.getEPackage().getEFactoryInstance().create(eClass);
        // Only Item instances get initNew; any other created object is returned as the factory
        // built it.
        if (item instanceof Item) {
            ((Item) item).initNew();
        }
        return item;
    }

    @Override
    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        // The handle class must sit in the same package, e.g. ContributorRecord pairs with
        // ContributorRecordHandle.
        EClassifier handleClass = eClass.getEPackage().getEClassifier(eClass.getName() + "Handle"); //$NON-NLS-1$
        // Also rejects a classifier of that name that is a data type rather than a class.
        if (!(handleClass instanceof EClass)) {
            throw new IllegalStateException("No handle class for item type " + getName()); //$NON-NLS-1$
        }
        EObject handle = eClass.getEPackage().getEFactoryInstance().create((EClass) handleClass);
        set(handle, "itemId", itemId); //$NON-NLS-1$
        // A null stateId leaves the feature unset rather than set to null.
        if (stateId != null) {
            set(handle, "stateId", stateId); //$NON-NLS-1$
        }
        return (IItemHandle) handle;
    }

    private static void set(EObject object, String featureName, Object value) {
        // Looked up by name so one helper serves every handle class; a class lacking the feature
        // fails loudly.
        EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
        if (feature == null) {
            throw new IllegalStateException("No feature " + featureName + " in " + object.eClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        object.eSet(feature, value);
    }

    @Override
    public boolean isAbstract() {
        // Interfaces count as abstract because the factory cannot instantiate them.
        return eClass.isAbstract() || eClass.isInterface();
    }

    @Override
    public boolean isAuditable() {
        return is("Auditable"); //$NON-NLS-1$
    }

    @Override
    public boolean isSimple() {
        return is("SimpleItem"); //$NON-NLS-1$
    }

    @Override
    public boolean isUnmanaged() {
        return is("UnmanagedItem"); //$NON-NLS-1$
    }

    @Override
    public boolean isConfigurationAware() {
        return is("ConfigurationAwareAuditable"); //$NON-NLS-1$
    }

    @Override
    public boolean isStoreableInCommonConfiguration() {
        // Only the exact string "true" counts; no annotation or any other value means false.
        return "true".equals(classAnnotation(STOREABLE_IN_COMMON_CONFIGURATION)); //$NON-NLS-1$
    }

    @Override
    public boolean allowsStateExtensions() {
        return "true".equals(classAnnotation("allowsStateExtensions")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private String classAnnotation(String key) {
        EAnnotation annotation = eClass.getEAnnotation(TEAM_CLASS);
        return annotation == null ? null : annotation.getDetails().get(key);
    }

    private String readAccessPolicy() {
        String policy = classAnnotation(READ_ACCESS_POLICY);
        // A class value other than the package marker wins; a missing value or the marker falls
        // back to the package's teamPackage entry.
        if (policy == null || USE_PACKAGE_POLICY.equals(policy)) {
            EAnnotation packageAnnotation = eClass.getEPackage().getEAnnotation(TEAM_PACKAGE);
            policy = packageAnnotation == null ? null : packageAnnotation.getDetails().get(READ_ACCESS_POLICY);
        }
        // Null when neither annotation supplies a policy, so every isPublic-style check then
        // returns false.
        return policy;
    }

    @Override
    public boolean isPublic() {
        return "PUBLIC".equals(readAccessPolicy()); //$NON-NLS-1$
    }

    @Override
    public boolean isApplicationManaged() {
        return "APPLICATION_MANAGED".equals(readAccessPolicy()); //$NON-NLS-1$
    }

    @Override
    public boolean isProtected() {
        return "PROTECTED".equals(readAccessPolicy()); //$NON-NLS-1$
    }

    @Override
    public boolean isInternal() {
        return "INTERNAL".equals(readAccessPolicy()); //$NON-NLS-1$
    }

    /**
     * Returns the name of the attribute that names an item of this type (the attribute whose
     * teamAttribute annotation has id=true), or null when the type has none.
     */
    public String idPropertyName() {
        // Inherited attributes are included, and the first one marked id=true wins.
        for (EAttribute attribute : eClass.getEAllAttributes()) {
            EAnnotation annotation = attribute.getEAnnotation(TEAM_ATTRIBUTE);
            if (annotation != null && "true".equals(annotation.getDetails().get("id"))) { //$NON-NLS-1$ //$NON-NLS-2$
                return attribute.getName();
            }
        }
        return null;
    }

    /**
     * Returns the query model of this type: the ROOT of the generated model
     * {@code <package>.query.Base<Name>QueryModel.<Name>QueryModel}, or null when there is none.
     */
    @Override
    public IDynamicItemQueryModel getQueryModel() {
        Class<?> instanceClass = eClass.getInstanceClass();
        if (instanceClass == null) {
            return null;
        }
        String name = eClass.getName();
        // For ContributorRecord in com.ibm.team.repository.common.model this gives
        // com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel$ContributorRecordQueryModel;
        // the dollar sign is the binary name of the nested class.
        String className = instanceClass.getPackage().getName() + ".query.Base" + name + "QueryModel$" + name + "QueryModel"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try {
            // Initializing the class runs its static initializers, so ROOT is set before it is
            // read; the instance class's loader keeps the lookup in the model's own bundle.
            Class<?> model = Class.forName(className, true, instanceClass.getClassLoader());
            // ROOT is read as a static field, hence the null receiver.
            Object root = model.getField("ROOT").get(null); //$NON-NLS-1$
            // A ROOT of any other type yields no query model rather than an error.
            return root instanceof AbstractQueryPathModel ? new DynamicQueryModel((AbstractQueryPathModel) root) : null;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Returns the EClass of the items of this type.
     */
    public EClass getAssociatedEClass() {
        return eClass;
    }

    @Override
    public Object getAdapter(Class adapter) {
        // A null adapter or one the EClass is not an instance of yields null.
        return adapter != null && adapter.isInstance(eClass) ? eClass : null;
    }

    @Override
    public String toString() {
        return getNamespaceURI() + '#' + getName();
    }
}
