/*
 * Builds item types from the EMF global package registry and caches them. getItemType finds the
 * package by namespace URI and the class by name, keeps only EClasses that ItemType.isItemClass
 * accepts, and stores each new ItemType under a combined key so later calls get the same instance.
 * getAllItemTypes walks every registered package and sends each item class through getItemType, so
 * both paths share one cache and one set of instances.
 */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * The registry of item types. An item type is an item class of a model registered in the EMF
 * package registry; each type is made once and then shared.
 */
public class ItemTypeRegistry implements IItemType.IRegistry {

    /**
     * Keyed by namespace URI, '#', class name; a concurrent map, so lookups and inserts need no
     * lock.
     */
    private final Map<String, ItemType> types = new ConcurrentHashMap<String, ItemType>();

    @Override
    public IItemType getItemType(String name, String namespaceURI) {
        if (name == null || namespaceURI == null) {
            return null;
        }
        // For example, name Foo in namespace urn:a gives the key urn:a#Foo.
        String key = namespaceURI + '#' + name;
        ItemType type = types.get(key);
        if (type != null) {
            return type;
        }
        EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
        if (ePackage == null && RepositoryPackage.eNS_URI.equals(namespaceURI)) {
            // the repository's own package registers itself when first used
            ePackage = RepositoryPackage.eINSTANCE;
        }
        if (ePackage == null) {
            return null;
        }
        EClassifier classifier = ePackage.getEClassifier(name);
        // Unknown names, data types and EClasses that are not item classes all give null and are
        // not cached.
        if (!(classifier instanceof EClass) || !ItemType.isItemClass((EClass) classifier)) {
            return null;
        }
        ItemType created = new ItemType((EClass) classifier);
        // Two threads may both build a type for the same key; putIfAbsent keeps the first one
        // stored, and both callers return that one.
        ItemType existing = types.putIfAbsent(key, created);
        return existing != null ? existing : created;
    }

    @Override
    public IItemType[] getAllItemTypes() {
        List<IItemType> result = new ArrayList<IItemType>();
        // Walks a copy of the registry's keys, so packages registered during the walk are not
        // visited.
        for (String nsURI : new ArrayList<String>(EPackage.Registry.INSTANCE.keySet())) {
            EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURI);
            if (ePackage == null) {
                continue;
            }
            for (EClassifier classifier : ePackage.getEClassifiers()) {
                if (classifier instanceof EClass && ItemType.isItemClass((EClass) classifier)) {
                    IItemType type = getItemType(classifier.getName(), nsURI);
                    if (type != null) {
                        result.add(type);
                    }
                }
            }
        }
        return result.toArray(new IItemType[result.size()]);
    }
}
