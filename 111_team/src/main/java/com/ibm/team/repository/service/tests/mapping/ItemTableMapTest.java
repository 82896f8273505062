/*
 * Tests how ItemTableMap exposes feature maps and the top-level class. testGetFeatureMaps builds
 * an in-memory EPackage with a parent item class and two sibling subclasses, each adding one
 * attribute. It lets a ComponentORMProvider derive the SchemaMap, then checks that the parent's
 * table map gives each class its own and inherited attributes but not a sibling's.
 * testGetTopLevelEClass starts from a registered package's root item table map and walks two
 * multivalued features down to nested child table maps. It checks that every level reports the
 * same top-level class, and the two private helpers fail the test when a lookup finds nothing.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;

public class ItemTableMapTest extends AbstractRepositoryServiceTest {

    public ItemTableMapTest(String name) {
        super(name);
    }

    public void testGetFeatureMaps() {
        // The package takes the test class name as its namespace URI and the running test method's
        // name as its package name.
        String nsURI = getClass().getCanonicalName();

        EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
        pack.setNsURI(nsURI);
        pack.setName(getName());

        EClass parent = Helpers.createSimpleItem(pack, "parent");
        EAttribute pAttribute = Helpers.createAttribute(parent, "pAttribute");
        EClass child = Helpers.createSubclass(pack, "child", parent);
        EAttribute cAttribute = Helpers.createAttribute(child, "cAttribute");
        EClass child2 = Helpers.createSubclass(pack, "child2", parent);
        EAttribute c2Attribute = Helpers.createAttribute(child2, "cAttribute2");

        // The provider gets the two registered services plus the in-memory package, so the
        // SchemaMap is derived from the classes built above.
        ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class),
                pack);
        SchemaMap map;
        try {
            map = provider.getSchemaMap();
        } catch (MappingException e) {
            e.printStackTrace();
            fail("Unexpected MappingExpception: " + e.getLocalizedMessage());
            // fail always throws, so this return only lets the compiler see that map is assigned
            // on every path that reaches the lookups below.
            return;
        }

        // All three classes are looked up through the parent's table map, so the assertions expect
        // subclass features to be reachable from it.
        ItemTableMap tableMap = map.getTableMap(parent);
        // For the parent class only its own attribute is expected; neither subclass attribute may
        // appear.
        List pFeatureMaps = tableMap.getFeatureMaps(parent);
        assertEquals("pAttribute in parent maps", true, pFeatureMaps.contains(tableMap.getFeatureMap(pAttribute)));
        assertEquals("cAttribute in parent maps", false, pFeatureMaps.contains(tableMap.getFeatureMap(cAttribute)));
        assertEquals("c2Attribute in parent maps", false, pFeatureMaps.contains(tableMap.getFeatureMap(c2Attribute)));

        // The child expects the inherited pAttribute plus its own cAttribute, but not the
        // sibling's cAttribute2.
        List cFeatureMaps = tableMap.getFeatureMaps(child);
        assertEquals("pAttribute in child maps", true, cFeatureMaps.contains(tableMap.getFeatureMap(pAttribute)));
        assertEquals("cAttribute in child maps", true, cFeatureMaps.contains(tableMap.getFeatureMap(cAttribute)));
        assertEquals("c2Attribute in child maps", false, cFeatureMaps.contains(tableMap.getFeatureMap(c2Attribute)));

        // child2 mirrors the child case: inherited attribute and its own, never the other
        // sibling's.
        List c2FeatureMaps = tableMap.getFeatureMaps(child2);
        assertEquals("pAttribute in child 2 maps", true, c2FeatureMaps.contains(tableMap.getFeatureMap(pAttribute)));
        assertEquals("cAttribute in child 2 maps", false, c2FeatureMaps.contains(tableMap.getFeatureMap(cAttribute)));
        assertEquals("c2Attribute in child 2 maps", true, c2FeatureMaps.contains(tableMap.getFeatureMap(c2Attribute)));
    }

    public void testGetTopLevelEClass() throws MappingException {
        // level 1 ItemTableMap
        TableMap cLibraryMap = getItemTableMap("com.ibm.team.repository.tests.configaware", "CLibrary");
        assertEquals("CLibrary", cLibraryMap.getTopLevelEClass().getName());

        // level 2 child table map reached through the "events" feature
        TableMap cLibraryEventMap = getChildTableMap(cLibraryMap, "events");
        assertEquals("CLibrary", cLibraryEventMap.getTopLevelEClass().getName());

        TableMap cLibraryEventPeopleMap = getChildTableMap(cLibraryEventMap, "people");
        assertEquals("CLibrary", cLibraryEventPeopleMap.getTopLevelEClass().getName());
    }

    /**
     * Scans the schema's root maps in list order, casting each to ItemTableMap, and returns the
     * first whose item class has the given simple name.
     */
    private ItemTableMap getItemTableMap(String schemaName, String className) throws MappingException {
        IComponentMetadataProviderManagerService provider = getService(IComponentMetadataProviderManagerService.class);
        SchemaMap schemaMap = provider.getProviderForPackage(schemaName).getSchemaMap();
        for (Iterator iterator = schemaMap.getRoots().iterator(); iterator.hasNext();) {
            ItemTableMap itemTableMap = (ItemTableMap) iterator.next();
            if (itemTableMap.getItemClass().getName().equals(className)) {
                return itemTableMap;
            }
        }
        // fail throws, so the throw below is only there to satisfy the method's return
        // requirement.
        fail("Did not find item table map " + schemaName + "->" + className);
        // not reached
        throw new RuntimeException("test failed");
    }

    /**
     * Returns the child table map of the first feature map whose feature has the given name. A
     * match that is not multivalued fails the test before the cast could throw ClassCastException.
     */
    private TableMap getChildTableMap(TableMap tableMap, String featureName) {
        for (Iterator iterator = tableMap.getFeatureMaps().iterator(); iterator.hasNext();) {
            FeatureMap featureMap = (FeatureMap) iterator.next();
            if (featureMap.getFeature().getName().equals(featureName)) {
                if (!(featureMap instanceof MultivaluedFeatureMap)) {
                    fail("Feature was not multivalued: " + featureMap.toString());
                }
                return ((MultivaluedFeatureMap) featureMap).getChildTableMap();
            }
        }
        fail("Did not find child table map " + tableMap.getDbName() + "->" + featureName);
        // not reached
        throw new RuntimeException("test failed");
    }
}
