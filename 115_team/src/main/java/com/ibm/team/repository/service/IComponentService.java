/*
 * Lookups over the component model: the EMF packages of the components, the model version of a
 * package, a package by its URI, and the relational mapping of item types. That mapping gives
 * table maps by item type or EClass, a column name or map for a feature path, and whether two
 * types share a table.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import java.util.Collection;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
public interface IComponentService {

    Collection<EPackage> getComponentPackages();

    boolean isValidComponent(String componentId);

    String getModelVersion(EPackage pkg);

    EPackage getPackage(String modelUri);

    String getColumnDbNameForPath(IItemType itemType, EStructuralFeature[] features);

    AbstractORMap getMapForPath(IItemType itemType, EStructuralFeature[] features);

    ItemTableMap getTableMapFor(IItemType itemType);

    ItemTableMap getTableMapForEClass(EClass itemClass);

    boolean sharesTable(IItemType typeA, IItemType typeB);
}
