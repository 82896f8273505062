/*
 * Looks up the object-relational maps of item types and EClasses and tells whether two item types
 * share a table. It also resolves a feature path of an item type to its map or column name.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
public interface IMappingService {

    ItemTableMap getTableMapForEClass(EClass itemClass);

    ItemTableMap getTableMapFor(IItemType itemType);

    boolean sharesTable(IItemType typeA, IItemType typeB);

    AbstractORMap getMapForPath(IItemType itemType, EStructuralFeature[] features);

    /**
     * Gives the model version recorded for an EPackage.
     */
    String getModelVersion(EPackage pkg);

    String getColumnDbNameForPath(IItemType itemType, EStructuralFeature[] features);
}
