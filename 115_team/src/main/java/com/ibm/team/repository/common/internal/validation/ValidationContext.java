package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Where the {@link GenericItemValidator} is in the walk of an item: the objects (the item, then the
 * contained helpers or referenced handles) and the features that lead to the current value, and
 * the errors found so far.
 */
class ValidationContext {

    private final IItemType rootType;
    private final List<EObject> eObjects = new ArrayList<EObject>();
    private final List<EStructuralFeature> features = new ArrayList<EStructuralFeature>();
    private MultiStatus result;

    ValidationContext(IItem item) {
        this.rootType = item.getItemType();
        // The item is the bottom of the object stack, so getCurrentEObject works as long as pushes
        // and pops are paired. The item must be an EObject, or the cast fails.
        eObjects.add((EObject) item);
    }

    EObject getCurrentEObject() {
        return eObjects.get(eObjects.size() - 1);
    }

    EStructuralFeature getCurrentFeature() {
        // No feature is pushed at the start, so this throws IndexOutOfBoundsException until
        // pushFeature has been called.
        return features.get(features.size() - 1);
    }

    /**
     * Every push must be matched by a pop, or later paths and types describe the wrong object.
     */
    void pushEObject(EObject eObject) {
        eObjects.add(eObject);
    }

    void popEObject() {
        eObjects.remove(eObjects.size() - 1);
    }

    void pushFeature(EStructuralFeature feature) {
        features.add(feature);
    }

    void popFeature() {
        features.remove(features.size() - 1);
    }

    /**
     * @return whether the current object is a helper (helpers have their required features checked
     *         even when unset)
     */
    boolean isCurrentHelperType() {
        // Also true for subclasses of Helper.
        return RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(getCurrentEObject().eClass());
    }

    IItemType getRootType() {
        return rootType;
    }

    /**
     * @return the type of the current object: its item type, or for a helper its class name and
     *         namespace
     */
    IType getCurrentType() {
        final EClass eClass = getCurrentEObject().eClass();
        // Classes with a registered item type return it. Other classes, such as helpers, get a
        // type built from the EClass.
        IType itemType = ItemUtil.itemTypeFor(eClass);
        if (itemType != null) {
            return itemType;
        }
        return new IType() {
            public String getName() {
                return eClass.getName();
            }

            public String getNamespaceURI() {
                return eClass.getEPackage().getNsURI();
            }

            @Override
            public String toString() {
                // For example, namespace "ns" and name "Task" give "ns#Task".
                return getNamespaceURI() + '#' + getName();
            }
        };
    }

    /**
     * @return the names of the features from the item to the current one
     */
    String[] computeFeaturePath() {
        // One name per pushed feature, item side first, for example {"logEntries", "who"}.
        String[] path = new String[features.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = features.get(i).getName();
        }
        return path;
    }

    /**
     * @return the feature path joined by '.', e.g. "logEntries.who"
     */
    String computeFeaturePathLabel() {
        StringBuilder b = new StringBuilder();
        for (EStructuralFeature feature : features) {
            if (b.length() > 0) {
                b.append('.');
            }
            b.append(feature.getName());
        }
        return b.toString();
    }

    void appendStatus(IStatus status) {
        // The MultiStatus is created on the first error only, so getResult stays null for a valid
        // item.
        if (result == null) {
            result = new MultiStatus(PropertyConstraintErrorStatus.PLUGIN_ID, 0,
                    "Item of type " + ItemUtil.itemType2String(rootType) + " violates constraints", null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        result.add(status);
    }

    /**
     * @return the errors found, null when none
     */
    IStatus getResult() {
        return result;
    }
}
