package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Visits the pending (deferred) changes of a transaction and keeps the handles of the saved states
 * and the deleted handles whose item types a query reads: the query's root type, the root types of its feature
 * paths (also in sub-queries), and their subtypes.
 */
public class ItemsModifiedByTxnAndQueried implements IRepositoryDataMediator.PendingChangesVisitor {

    private final Set<EClass> queriedTypes = new HashSet<EClass>();
    private final List<IItemHandle> itemsSaved;
    private final List<IItemHandle> itemsDeleted;

    /**
     * @param query the query
     * @param itemsSaved the list to add the handles of the matching saved states to, or null for a new one
     * @param itemsDeleted the list to add the matching deleted handles to, or null for a new one
     */
    public ItemsModifiedByTxnAndQueried(IQuery query, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted) {
        // A caller's list is filled in place, so matches reach the caller directly; null gets a
        // new list instead.
        this.itemsSaved = itemsSaved != null ? itemsSaved : new ArrayList<IItemHandle>();
        this.itemsDeleted = itemsDeleted != null ? itemsDeleted : new ArrayList<IItemHandle>();
        // A query of another kind registers no type, so every state and delete is then skipped.
        if (query instanceof AstQuery) {
            addType(((AstQuery) query).getRootItemType());
            // eAllContents walks the whole query tree, so feature paths inside sub-queries count
            // too.
            for (Iterator<EObject> it = ((EObject) query).eAllContents(); it.hasNext();) {
                EObject each = it.next();
                if (each instanceof FeaturePath) {
                    addType(((FeaturePath) each).getPathRootItemType());
                }
            }
        }
    }

    /**
     * Types that are not model Types, or have no EClass, add nothing.
     */
    private void addType(IItemType type) {
        if (type instanceof Type) {
            EClass eClass = ItemUtil.getTypeEClass((Type) type);
            if (eClass != null) {
                queriedTypes.add(eClass);
            }
        }
    }

    private boolean isQueried(IItemType type) {
        if (!(type instanceof Type)) {
            return false;
        }
        EClass eClass = ItemUtil.getTypeEClass((Type) type);
        if (eClass == null) {
            return false;
        }
        for (EClass queried : queriedTypes) {
            // isSuperTypeOf also holds for the class itself, so both an exact match and any
            // subtype count.
            if (queried.isSuperTypeOf(eClass)) {
                return true;
            }
        }
        return false;
    }

    public void acceptState(IItem item, boolean delete) {
        if (isQueried(item.getItemType())) {
            itemsSaved.add(item.getItemHandle());
        }
    }

    public void acceptDelete(IItemHandle deletedStateHandle) {
        if (isQueried(deletedStateHandle.getItemType())) {
            itemsDeleted.add(deletedStateHandle);
        }
    }

    public List<IItemHandle> getItemsSaved() {
        return itemsSaved;
    }

    public List<IItemHandle> getItemsDeleted() {
        return itemsDeleted;
    }
}
