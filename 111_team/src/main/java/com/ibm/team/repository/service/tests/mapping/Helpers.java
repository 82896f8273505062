/*
 * Static utilities for mapping tests that build Ecore classes, attributes and references and check
 * built schemas. New classes get the repository's SimpleItem, UnmanagedItem or Helper class as a
 * supertype, and features can carry "queryableProperty" and "teamPackage" annotations. Each
 * builder attaches the new element to its container at once: classes go into the given package and
 * features into the given class, so a class must exist before features are added to it. Extending
 * JUnit's Assert lets the checks call assertNotNull and fail directly, so a broken rule ends the
 * calling test.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class Helpers extends Assert {

	/**
	 * Walks the table's columns in order and remembers each name in a set. A null name or a name
	 * already seen fails at once; for example, columns A, B, A fail on the third column with
	 * "Column name "A" is used more than once".
	 */
	public static void assertColumnNamesAreUnique(Table table) {
		Set columnNames = new HashSet();
		assertNotNull("table name", table.getDbName());
		for (Iterator iterator = table.getColumns().iterator(); iterator.hasNext();) {
			Column column = (Column) iterator.next();
			String columnName = column.getDbName();
			assertNotNull("column name", columnName);
			if (columnNames.contains(columnName)) {
				fail("Column name \"" + columnName + "\" is used more than once");
			}
			columnNames.add(columnName);
		}
	}

	/**
	 * Works the same way as the column check, but over the schema's tables, failing on the first
	 * repeated or null table name.
	 */
	public static void assertTableNamesAreUnique(Schema schema) {
		Set tableNames = new HashSet();
		assertNotNull("table name", schema.getDbName());
		for (Iterator iterator = schema.getTables().iterator(); iterator.hasNext();) {
			Table table = (Table) iterator.next();
			String tableName = table.getDbName();
			assertNotNull("column name", tableName);
			if (tableNames.contains(tableName)) {
				fail("Table name \"" + tableName + "\" is used more than once");
			}
			tableNames.add(tableName);
		}
	}
	
	/**
	 * Defaults to one attribute named "helperAttrib".
	 */
	public static EClass createHelper(EPackage pack, String name) {
		return createHelper(pack, name, new String[] { "helperAttrib" });
	}
	/**
	 * Each listed name becomes an int attribute with no queryable annotation, unlike those that
	 * createAttribute makes. An empty array gives a Helper subtype with no features of its own.
	 */
	public static EClass createHelper(EPackage pack, String name, String[] attribNames) {
		EClass helper = EcoreFactory.eINSTANCE.createEClass();
		helper.setName(name);
		helper.getESuperTypes().add(RepositoryPackage.eINSTANCE.getHelper());

		List features = helper.getEStructuralFeatures();
		for (int i = 0; i < attribNames.length; i++) {
			EAttribute attrib = EcoreFactory.eINSTANCE.createEAttribute();
			attrib.setName(attribNames[i]);
			attrib.setEType(EcorePackage.eINSTANCE.getEInt());
			features.add(attrib);
		}

		pack.getEClassifiers().add(helper);

		return helper;
	}

	/**
	 * Every attribute built here is marked with a "queryableProperty" annotation before it is
	 * attached to the class.
	 */
	public static EAttribute createAttribute(EClass clazz, String name,
			EClassifier classifier) {
		EAttribute attrib = EcoreFactory.eINSTANCE.createEAttribute();
		attrib.setName(name);
		attrib.setEType(classifier);
		addQueriableAnnotation(attrib);

		clazz.getEStructuralFeatures().add(attrib);
		return attrib;
	}
	
	public static EAttribute createAttribute(EClass clazz, String name)
	{
		return createAttribute(clazz, name, EcorePackage.eINSTANCE.getEInt());
	}

	/**
	 * The reference is single-valued until the caller raises its upper bound, and it is marked
	 * queryable the same way as attributes.
	 */
	public static EReference createReference(EClass clazz, String name,
			EClass type) {
		EReference ref = EcoreFactory.eINSTANCE.createEReference();
		ref.setName(name);
		ref.setEType(type);

		addQueriableAnnotation(ref);

		clazz.getEStructuralFeatures().add(ref);
		return ref;
	}

	public static EReference createContainedReference(EClass clazz, String name,
			EClass type) {
		EReference ref = createReference(clazz, name, type);
		ref.setContainment(true);
		return ref;
	}
	
	public static EClass createSimpleItem(EPackage pack, String name) {
		return createSubclass(pack, name, RepositoryPackage.eINSTANCE.getSimpleItem());
	}
	
	public static EClass createUnmanagedItem(EPackage pack, String name)
	{
		return createSubclass(pack, name, RepositoryPackage.eINSTANCE.getUnmanagedItem());
	}

	public static EClass createSubclass(EPackage pack, String name, EClass parent) {
		EClass clazz = EcoreFactory.eINSTANCE.createEClass();
		clazz.setName(name);

		clazz.getESuperTypes().add(parent);

		pack.getEClassifiers().add(clazz);

		return clazz;
	}
	
	/**
	 * The annotation has a source but no details, and it is appended on every call. Calling this
	 * twice on one feature leaves two annotations.
	 */
	public static EAnnotation addQueriableAnnotation(EStructuralFeature feature) {
		EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		annotation.setSource("queryableProperty"); //$NON-NLS-1$
		feature.getEAnnotations().add(annotation);
		return annotation;
	}
	
	/**
	 * Reuses an existing "teamPackage" annotation, so repeated calls add no second one. The put
	 * overwrites any earlier value for the key.
	 */
	public static void markPackageQueriable(EPackage pack)
	{
		EAnnotation teamPackage = pack.getEAnnotation("teamPackage");
		if (teamPackage == null) {
			teamPackage = EcoreFactory.eINSTANCE.createEAnnotation();
			teamPackage.setSource("teamPackage");
			pack.getEAnnotations().add(teamPackage);
		}

		EMap details = teamPackage.getDetails();
		details.put("dbMapQueryablePropertiesOnly", "true");
	}
	
	public static List<Index> findIndicesFor(ItemTableMap tableMap, String featureName)
	{
		// Ecore returns null when the item class has no feature of that name, and that null is
		// passed on unchanged.
		EStructuralFeature feature = tableMap.getItemClass().getEStructuralFeature(featureName);
		return findIndicesFor(tableMap, feature);
	}
	
	/**
	 * Searches the indices of the table that holds the feature's map, which need not be the item's
	 * own table. It keeps each index that contains the feature's first attribute column, comparing
	 * columns by identity. An index is added once for each time that column appears in it.
	 */
	public static List<Index> findIndicesFor(ItemTableMap tableMap, EStructuralFeature feature)
	{
		FeatureMap featureMap = tableMap.getFeatureMap(feature);
		TableMap table = featureMap.getTableMap();
		List<Index> allIndicies = new ArrayList<Index>();
		List indicies = table.getTable().getIndices();
		for (int i = 0; i < indicies.size(); i++) {
			Index index = (Index) indicies.get(i);
			List<Column> columns = index.getColumns();
			for (Column column : columns) {
				if (column == featureMap.getFirstAttributeColumn().getColumn()) {
					allIndicies.add(index);
				}
			}
		}
		return allIndicies;
	}
	
    /**
     * Matches logical names case-insensitively and returns the first match, or null when no index
     * matches. An Index is returned where an IIndex is declared, so Index must implement IIndex.
     */
    static IIndex findIndex(List<Index> indices, String name) {
        for (Index index : indices) {
            if (name.equalsIgnoreCase(index.getLogicalName())) {
                return index;
            }
        }
        return null;
    }


}
