package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * EMF helpers for item states: copies of their persistent part, ids of their helpers, and the form
 * in which references to other items are stored.
 */
public final class ItemEmfUtils {

    /**
     * Holds no state; the static helpers need no instance, but
     * dissolveAndBundleReferencesDepthZero is called on this one.
     */
    public static final ItemEmfUtils INSTANCE = new ItemEmfUtils();

    private ItemEmfUtils() {
    }

    /**
     * Copies only the persistent features (those stored in the repository).
     */
    private static class PersistentCopier extends EcoreUtil.Copier {

        private static final long serialVersionUID = 1L;

        /**
         * False leaves the internal id of every helper in the copy unset, so the copy can be given
         * ids of its own.
         */
        private final boolean copyInternalIds;

        PersistentCopier(boolean copyInternalIds) {
            this.copyInternalIds = copyInternalIds;
        }

        private boolean copies(EObject eObject, EStructuralFeature feature) {
            if (!ItemUtil.isPersistent(eObject.eClass(), feature)) {
                return false;
            }
            // Only the helper internal id depends on the flag; every other persistent feature is
            // always copied.
            return this.copyInternalIds || feature != RepositoryPackage.eINSTANCE.getHelper_InternalId();
        }

        @Override
        protected void copyAttribute(EAttribute eAttribute, EObject eObject, EObject copyEObject) {
            if (copies(eObject, eAttribute)) {
                super.copyAttribute(eAttribute, eObject, copyEObject);
            }
        }

        @Override
        protected void copyContainment(EReference eReference, EObject eObject, EObject copyEObject) {
            // A containment that is not stored is not copied, so the objects it holds are absent
            // from the copy.
            if (copies(eObject, eReference)) {
                super.copyContainment(eReference, eObject, copyEObject);
            }
        }

        @Override
        protected void copyReference(EReference eReference, EObject eObject, EObject copyEObject) {
            if (copies(eObject, eReference)) {
                super.copyReference(eReference, eObject, copyEObject);
            }
        }
    }

    /**
     * @return a copy of the object with only its persistent features (references to objects outside
     *         the copy stay as they are)
     */
    public static EObject copyPersistent(EObject eObject) {
        return copy(eObject, new PersistentCopier(true));
    }

    /**
     * @return like {@link #copyPersistent(EObject)}, but helpers in the copy have no internal id
     */
    public static EObject copyPersistentExceptInternalId(EObject eObject) {
        return copy(eObject, new PersistentCopier(false));
    }

    private static EObject copy(EObject eObject, EcoreUtil.Copier copier) {
        // A null object gives null.
        if (eObject == null) {
            return null;
        }
        EObject result = copier.copy(eObject);
        // Must run after copy: it sets non-containment references, pointing those inside the
        // copied tree at the copies. Without it the copy has no such references.
        copier.copyReferences();
        return result;
    }

    /**
     * @return whether no feature that is not stored is set on the item or anything it contains
     */
    public static boolean hasOnlyPersistentValues(Item item) {
        // Checked on its own because eAllContents does not include the object itself.
        EObject root = (EObject) item;
        if (!onlyPersistent(root)) {
            return false;
        }
        for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
            if (!onlyPersistent(it.next())) {
                return false;
            }
        }
        return true;
    }

    private static boolean onlyPersistent(EObject eObject) {
        for (EStructuralFeature feature : eObject.eClass().getEAllStructuralFeatures()) {
            // Derived features hold no value of their own; a feature that is not stored but is
            // still unset does not count.
            if (!feature.isDerived() && !ItemUtil.isPersistent(eObject.eClass(), feature) && eObject.eIsSet(feature)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the helpers held by the item their internal ids.
     * 
     * @param newIds <code>true</code>: every helper gets a new id (a new item's state);
     *            <code>false</code>: only helpers without an id get one
     */
    public static void setIdOfAllHelpers(Item item, boolean newIds) {
        for (Iterator<EObject> it = ((EObject) item).eAllContents(); it.hasNext();) {
            EObject eObject = it.next();
            if (eObject instanceof Helper) {
                Helper helper = (Helper) eObject;
                // True replaces ids helpers already have. The item itself is never visited, since
                // eAllContents yields only what it contains.
                if (newIds || helper.getInternalId() == null) {
                    helper.setInternalId(UUID.generate());
                }
            }
        }
    }

    /**
     * Puts the references of the object itself (not those of its helpers) to other items in the
     * form they are stored in: a handle to the item, without a state id.
     * 
     * @param unchanged references left as they are, or <code>null</code>
     */
    @SuppressWarnings("unchecked")
    public void dissolveAndBundleReferencesDepthZero(EObject eObject, Collection<EReference> unchanged) {
        // Containments, derived and unchangeable references, those in unchanged, and unset ones
        // are all left alone.
        for (EReference reference : eObject.eClass().getEAllReferences()) {
            if (reference.isContainment() || reference.isDerived() || !reference.isChangeable()
                    || (unchanged != null && unchanged.contains(reference)) || !eObject.eIsSet(reference)) {
                continue;
            }
            if (reference.isMany()) {
                // The list is changed in place; an entry is set only when its handle is a new
                // object, so unchanged entries raise no notification.
                List<Object> values = (List<Object>) eObject.eGet(reference);
                for (int i = 0; i < values.size(); i++) {
                    Object handle = itemHandle(values.get(i));
                    if (handle != values.get(i)) {
                        values.set(i, handle);
                    }
                }
            } else {
                Object value = eObject.eGet(reference);
                Object handle = itemHandle(value);
                if (handle != value) {
                    eObject.eSet(reference, handle);
                }
            }
        }
    }

    /**
     * Non-handles and handles that have no state id and are not items are already in stored form
     * and are returned as they are.
     */
    private static Object itemHandle(Object value) {
        if (!(value instanceof IItemHandle)) {
            return value;
        }
        IItemHandle handle = (IItemHandle) value;
        // A full item is always replaced by a bare handle, even when its state id is null.
        if (handle.getStateId() == null && !(value instanceof Item)) {
            return value;
        }
        // Same item type and id, with a null state id.
        return handle.getItemType().createItemHandle(handle.getItemId(), null);
    }
}
