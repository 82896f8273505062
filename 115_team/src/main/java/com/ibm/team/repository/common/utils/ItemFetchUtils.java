package com.ibm.team.repository.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * The properties an item state was fetched with, in the form the fetch methods take them.
 */
public final class ItemFetchUtils {

    private ItemFetchUtils() {
    }

    /**
     * Returns the names of the properties present in the given item, or null when the item is
     * complete (all properties present). The item id, state id and context id are always among
     * them.
     */
    public static String[] getFetchItemProperties(IItem item) {
        if (item.isComplete()) {
            return null;
        }
        RepositoryPackage pkg = RepositoryPackage.eINSTANCE;
        EObject object = (EObject) item;
        List<String> names = new ArrayList<String>();
        for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
            // The three ids are named whether or not they are set; any other feature is named only
            // when it is set on this item.
            if (feature == pkg.getItemHandle_ItemId() || feature == pkg.getItemHandle_StateId()
                    || feature == pkg.getItem_ContextId() || object.eIsSet(feature)) {
                names.add(feature.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
