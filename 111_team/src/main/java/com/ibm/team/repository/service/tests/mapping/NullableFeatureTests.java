/*
 * Checks that an item reference with lower bound 0 is mapped only to nullable columns. It builds
 * an in-memory package with one item class holding a reference to itself and lets a
 * ComponentORMProvider derive the SchemaMap. It then asserts isNullable on every column map of
 * that reference's feature map.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

public class NullableFeatureTests extends AbstractRepositoryServiceTest {

    public NullableFeatureTests(String name) {
		super(name);
	}

	public void testNullableItemReference() {
        // The package uses the test class name as namespace URI and the test method name as
        // package name, matching the other mapping tests.
        String nsURI = getClass().getCanonicalName();
        
        EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
        pack.setNsURI(nsURI);
        pack.setName(getName());

        EClass clazz = Helpers.createSimpleItem(pack, "clazz");
        EReference ref = Helpers.createReference(clazz, "ref", clazz);
        // A lower bound of 0 makes the reference optional, which is the condition whose column
        // mapping is checked.
        ref.setLowerBound(0);

        ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class),
                pack);
        SchemaMap map;
        try {
            map = provider.getSchemaMap();
        } catch (MappingException e) {
            e.printStackTrace();
            fail("Unexpected MappingExpception: " + e.getLocalizedMessage());
            // fail always throws; the return only lets the compiler treat map as assigned below.
            return;
        }

        ItemTableMap tableMap = map.getTableMap(clazz);
        FeatureMap featureMap = tableMap.getFeatureMap(ref);
        EList columns = featureMap.getColumnMaps();
        // Each column of the reference's mapping must be nullable; a feature map with no columns
        // passes the loop without any assertion.
        for (int i = 0; i < columns.size(); i++) {
            ColumnMap columnMap = (ColumnMap) columns.get(i);
            assertEquals("Column map " + columnMap + " is nullable", true, columnMap.isNullable());
        }
    }
}
