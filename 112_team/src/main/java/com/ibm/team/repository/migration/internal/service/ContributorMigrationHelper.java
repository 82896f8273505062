package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;

import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * Rewrites the contributor references of an imported item: every reference (of the item and of
 * the objects it contains) to a contributor whose identity was replaced by a primary identity
 * (see {@link IContributorIdentityMappingService}) is set to the primary contributor. The match
 * is by item id, whatever role the reference plays.
 */
public class ContributorMigrationHelper {

    private final IContributorIdentityMappingService identityMappingService;

    public ContributorMigrationHelper(IContributorIdentityMappingService identityMappingService) {
        this.identityMappingService = identityMappingService;
    }

    /**
     * Replaces, in place, the references of the item (which must be mutable) to replaced
     * contributors.
     */
    public void replaceContributorReferenceWithItsPrimaryIdentity(IItem item) {
        EObject root = (EObject) item;
        replaceIn(root);
        for (TreeIterator<EObject> it = root.eAllContents(); it.hasNext();) {
            replaceIn(it.next());
        }
    }

    @SuppressWarnings("unchecked")
    private void replaceIn(EObject object) {
        for (EReference reference : object.eClass().getEAllReferences()) {
            if (reference.isContainment() || reference.isDerived() || !reference.isChangeable()
                    || !object.eIsSet(reference)) {
                continue;
            }
            Object value = object.eGet(reference);
            if (reference.isMany()) {
                List<Object> values = (List<Object>) value;
                for (int i = 0; i < values.size(); i++) {
                    IContributorHandle replacement = replacementOf(values.get(i));
                    if (replacement != null) {
                        values.set(i, replacement);
                    }
                }
            } else {
                IContributorHandle replacement = replacementOf(value);
                if (replacement != null) {
                    object.eSet(reference, replacement);
                }
            }
        }
    }

    private IContributorHandle replacementOf(Object value) {
        if (!(value instanceof IContributorHandle)) {
            return null;
        }
        return identityMappingService.getReplacementContributorHandle((IContributorHandle) value);
    }
}
